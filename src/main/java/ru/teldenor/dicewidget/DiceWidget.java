/*
 * Hosts the dice widgets. Every update, including the broadcast that a tap on a widget sends,
 * rebuilds that widget's RemoteViews with a click handler and passes it to the shared Anima task.
 * If no task is running, a new one is created and started; otherwise the widget joins the running
 * one. The task calls drawView once per frame, and drawView picks a face value and switches image
 * views on or off to show it. The static fields are shared by all widgets of this provider.
 */
package ru.teldenor.dicewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Random;

/**
 * Implementation of App Widget functionality.
 */
public class DiceWidget extends AppWidgetProvider {
    /**
     * The task currently or most recently running; newDrop is only called on it while animation is
     * true.
     */
    private static Anima anima;
    public static int randNew;
    /**
     * Last face drawn for any widget; 0 is never rolled, so the first roll is always accepted.
     */
    public static int randOld = 0;
    /**
     * Set by Anima.onPreExecute and cleared in Anima.onPostExecute; decides whether
     * updateAppWidget starts a task or joins one.
     */
    public static boolean animation = false;
    /**
     * Builds fresh RemoteViews on each call, so no view state carries over from a previous roll.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dice_widget);
        setOnClick(context, appWidgetId, views);
        if(!animation){
            // A new Anima is needed for each run because an AsyncTask instance can be executed
            // only once.
            anima = new Anima();
            anima.setInfo(context,appWidgetManager,appWidgetId,views);
            anima.execute();
        } else{
            anima.newDrop(appWidgetManager,appWidgetId,views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    static void setOnClick(Context context, int appWidgetId, RemoteViews views){
        //Create an intent to start our class
        Intent updateIntent = new Intent(context, DiceWidget.class);
        // Add the action (UPDATE) for this intent
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Add the widget id to the intent so the class knows which widget updated
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        //The pending intent to deliver to broadcast when player clicked on widget is set here
        PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetId,
                updateIntent, 0);
        // Using appWidgetId as the request code keeps one PendingIntent per widget; intents that
        // differ only in extras would otherwise match and share the first widget's id array.
        views.setOnClickPendingIntent(R.id.dice_layout, pIntent);
    }

    /**
     * Rolls a face from 1 to 6 and shows it by setting every one of the seven image views in each
     * case, so nothing from the previous frame stays visible, then pushes the views to the widget.
     */
    static void drawView(RemoteViews views, AppWidgetManager appWidgetManager, int appWidgetId){
        Random r = new Random();
        randNew = r.nextInt(6)+1;
        // Rerolls until the value differs from the last face drawn; after a 4, a new 4 is
        // rejected, so each frame visibly changes. randOld is static, so with several widgets
        // animating, the comparison is against whichever widget was drawn last.
        while (randNew == randOld){
            randNew = r.nextInt(6)+1;
        }
        randOld = randNew;
        switch (randOld){
            // iv8 alone shows for 1; it is also on for 3 and 5 and off for every even value.
            case 1: {
                views.setViewVisibility(R.id.iv8,View.VISIBLE);
                views.setViewVisibility(R.id.iv1,View.INVISIBLE);
                views.setViewVisibility(R.id.iv2,View.INVISIBLE);
                views.setViewVisibility(R.id.iv3,View.INVISIBLE);
                views.setViewVisibility(R.id.iv4,View.INVISIBLE);
                views.setViewVisibility(R.id.iv5,View.INVISIBLE);
                views.setViewVisibility(R.id.iv6,View.INVISIBLE);
                break;
            }
            case 2: {
                // A coin flip chooses between the iv3/iv4 pair and the iv1/iv6 pair, so a 2 or a 3
                // can appear in either of two layouts.
                if(1 == r.nextInt(2)){
                    views.setViewVisibility(R.id.iv3,View.VISIBLE);
                    views.setViewVisibility(R.id.iv4,View.VISIBLE);
                    views.setViewVisibility(R.id.iv1,View.INVISIBLE);
                    views.setViewVisibility(R.id.iv6,View.INVISIBLE);
                } else{
                    views.setViewVisibility(R.id.iv3,View.INVISIBLE);
                    views.setViewVisibility(R.id.iv4,View.INVISIBLE);
                    views.setViewVisibility(R.id.iv1,View.VISIBLE);
                    views.setViewVisibility(R.id.iv6,View.VISIBLE);
                }
                views.setViewVisibility(R.id.iv2,View.INVISIBLE);
                views.setViewVisibility(R.id.iv5,View.INVISIBLE);
                views.setViewVisibility(R.id.iv8,View.INVISIBLE);
                break;
            }
            case 3: {
                if(1 == r.nextInt(2)){
                    views.setViewVisibility(R.id.iv3,View.VISIBLE);
                    views.setViewVisibility(R.id.iv4,View.VISIBLE);
                    views.setViewVisibility(R.id.iv1,View.INVISIBLE);
                    views.setViewVisibility(R.id.iv6,View.INVISIBLE);
                } else{
                    views.setViewVisibility(R.id.iv3,View.INVISIBLE);
                    views.setViewVisibility(R.id.iv4,View.INVISIBLE);
                    views.setViewVisibility(R.id.iv1,View.VISIBLE);
                    views.setViewVisibility(R.id.iv6,View.VISIBLE);
                }
                views.setViewVisibility(R.id.iv8,View.VISIBLE);
                views.setViewVisibility(R.id.iv2,View.INVISIBLE);
                views.setViewVisibility(R.id.iv5,View.INVISIBLE);
                break;
            }
            // 4 and 5 share the views iv1, iv3, iv4 and iv6; 5 also shows iv8.
            case 4: {
                views.setViewVisibility(R.id.iv1,View.VISIBLE);
                views.setViewVisibility(R.id.iv3,View.VISIBLE);
                views.setViewVisibility(R.id.iv4,View.VISIBLE);
                views.setViewVisibility(R.id.iv6,View.VISIBLE);
                views.setViewVisibility(R.id.iv2,View.INVISIBLE);
                views.setViewVisibility(R.id.iv5,View.INVISIBLE);
                views.setViewVisibility(R.id.iv8,View.INVISIBLE);
                break;
            }
            case 5: {
                views.setViewVisibility(R.id.iv1,View.VISIBLE);
                views.setViewVisibility(R.id.iv3,View.VISIBLE);
                views.setViewVisibility(R.id.iv4,View.VISIBLE);
                views.setViewVisibility(R.id.iv6,View.VISIBLE);
                views.setViewVisibility(R.id.iv2,View.INVISIBLE);
                views.setViewVisibility(R.id.iv5,View.INVISIBLE);
                views.setViewVisibility(R.id.iv8,View.VISIBLE);
                break;
            }
            // Only 6 shows iv2 and iv5.
            case 6: {
                views.setViewVisibility(R.id.iv1,View.VISIBLE);
                views.setViewVisibility(R.id.iv3,View.VISIBLE);
                views.setViewVisibility(R.id.iv4,View.VISIBLE);
                views.setViewVisibility(R.id.iv6,View.VISIBLE);
                views.setViewVisibility(R.id.iv2,View.VISIBLE);
                views.setViewVisibility(R.id.iv5,View.VISIBLE);
                views.setViewVisibility(R.id.iv8,View.INVISIBLE);
                break;
            }
        }
        // Sends the whole RemoteViews to the host, including the click handler set by setOnClick.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}

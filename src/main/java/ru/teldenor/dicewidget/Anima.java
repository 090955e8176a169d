/*
 * Plays a dice-rolling sound and animates one or more dice widgets on a background thread. setInfo
 * must run before execute. It registers the first widget, builds a SoundPool and starts loading
 * eight samples, and onLoadComplete counts each completion. doInBackground waits for those loads,
 * plays one sample, then every 150 ms redraws each registered widget through DiceWidget.drawView
 * until that widget's frame budget is spent. While the task runs, DiceWidget.animation is true, so
 * further updates call newDrop, which adds a widget to the same four parallel lists under the
 * object's lock. onPostExecute clears the flag and frees the pool.
 */
package ru.teldenor.dicewidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Anima extends AsyncTask implements SoundPool.OnLoadCompleteListener{
    /**
     * Parallel lists: index i in alappWidgetManager, alviews, quantity and alappWidgetId all
     * describe the same widget, so every add and remove must touch all four together.
     */
    ArrayList<AppWidgetManager> alappWidgetManager;
    Context context;
    ArrayList<RemoteViews> alviews;
    /**
     * Frames still owed to each widget; an entry of n gives n-1 redraws before the widget is
     * removed.
     */
    ArrayList<Integer> quantity;
    ArrayList<Integer> alappWidgetId;
    int[] sId = new int[8];
    ArrayList<Integer> sLoaded;
    volatile int sCompleted;
    Random r;
    SoundPool sp;
    int rand;



    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        DiceWidget.animation = true;
    }

    public void setInfo(Context _context, AppWidgetManager _appWidgetManager,int appWidgetId, RemoteViews views) {
                r = new Random();
                context = _context;
                alappWidgetManager = new ArrayList<>();
                alappWidgetManager.add(_appWidgetManager);
                alappWidgetId = new ArrayList<>();
                alappWidgetId.add(appWidgetId);
                alviews = new ArrayList<>();
                alviews.add(views);
                quantity = new ArrayList<>();
                // 5 to 7, so the first widget gets 4 to 6 redraws; for 5 the pass sees 4, 3, 2, 1
                // and draws each, then sees 0 and removes.
                quantity.add(r.nextInt(3) + 5);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    createOldSoundPool();
                } else {
                    createNewSoundPool();
                }
                // The listener is set before any load starts, so each completion reaches
                // onLoadComplete and is counted in sCompleted.
                sp.setOnLoadCompleteListener(this);
                sLoaded = new ArrayList<Integer>();
                sId[0] = sp.load(context, R.raw.ds1 , 1 );
                sId[1] = sp.load(context, R.raw.ds2 , 1 );
                sId[2] = sp.load(context, R.raw.ds3 , 1 );
                sId[3] = sp.load(context, R.raw.ds4 , 1 );
                sId[4] = sp.load(context, R.raw.ds5 , 1 );
                sId[5] = sp.load(context, R.raw.ds6 , 1 );
                sId[6] = sp.load(context, R.raw.ds7 , 1 );
                sId[7] = sp.load(context, R.raw.ds8 , 1 );
        }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Wait until all eight loads have finished, failed ones included
        while (sCompleted < 8){
            try{
                TimeUnit.MILLISECONDS.sleep(15);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        play();
        // Redraw each widget until its remaining frame count runs out
        do{
            try {
                TimeUnit.MILLISECONDS.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                for(int i = 0; i < quantity.size(); i++){
                    int q = quantity.get(i) - 1;
                    if(q > 0){
                        quantity.set(i,q);
                        DiceWidget.drawView(alviews.get(i), alappWidgetManager.get(i),alappWidgetId.get(i));
                    } else {
                        // remove(int) removes by position, not by value, on these Integer lists;
                        // i-- then revisits the element that shifted into slot i.
                        quantity.remove(i);
                        alviews.remove(i);
                        alappWidgetManager.remove(i);
                        alappWidgetId.remove(i);
                        i--;
                    }
                }
            }
        } while (quantity.size() > 0);
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Clearing the flag makes the next update start a new task instead of adding to this one.
        // The pool is released here, so this task plays nothing after this point. A widget that
        // joined after the last redraw starts the next task.
        DiceWidget.animation = false;
        sp.release();
        for(int i = 0; i < alappWidgetId.size(); i++){
            // execute runs onPreExecute on the calling thread, so the first call here starts a new
            // task and sets the flag again, and any later call in this loop joins that task
            // through newDrop.
            DiceWidget.updateAppWidget(context, alappWidgetManager.get(i), alappWidgetId.get(i));
        }
    }

    public synchronized void newDrop(AppWidgetManager _appWidgetManager,int appWidgetId, RemoteViews views){
        // Plays from whatever samples have loaded so far, which may be none if no load has
        // succeeded yet.
        play();
        alappWidgetManager.add(_appWidgetManager);
        alappWidgetId.add(appWidgetId);
        alviews.add(views);
        // 7 to 11, that is 6 to 10 redraws, longer than the 4 to 6 of the widget that started the
        // task.
        quantity.add(r.nextInt(5) + 7);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most 16 samples can sound at once on this pool.
        sp = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(16)
                .build();
    }

    private void createOldSoundPool(){
        // Constructor for versions before Lollipop: 16 streams on the music stream.
        sp = new SoundPool(16, AudioManager.STREAM_MUSIC,0);
    }

    private void play(){
        // Picks uniformly among the successfully loaded sample ids; with an empty list nothing
        // plays.
        int position = sLoaded.size();
        if (position > 0) {
            sp.play(sLoaded.get(r.nextInt(position)), 1, 1, 0, 0, 1);
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Status 0 means the load succeeded, and only those sample ids are played.
        if(status == 0){
            sLoaded.add(sampleId);
        }
        sCompleted++;
    }
}

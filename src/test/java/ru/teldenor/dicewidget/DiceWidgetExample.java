/*
 * Plays a launcher's part against DiceWidget under Robolectric and prints face changes instead of
 * asserting them. Two widgets are placed, then watch drains the main looper and prints each widget
 * whose visible-pip count differs from the last one printed, until DiceWidget.animation is false.
 * The first widget is then clicked and watched the same way. Both watch calls share the shown
 * array, so after the tap only faces that differ from where the first roll left them are printed.
 */
package ru.teldenor.dicewidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Does a launcher's part: places two dice widgets, prints each widget's face (its count of pips)
 * whenever it changes until the roll ends, then taps the first widget and does the same.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceSoundPool.class)
public class DiceWidgetExample {
    @Test
    public void placeTwoWidgetsAndTapTheFirst() throws InterruptedException {
        ShadowAppWidgetManager launcher =
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int[] ids = launcher.createWidgets(DiceWidget.class, R.layout.dice_widget, 2);
        // Starts at zero for each widget, so the first nonzero face seen is printed.
        int[] shown = new int[ids.length];
        System.out.println("Placed widgets " + ids[0] + " and " + ids[1]);
        watch(launcher, ids, shown);
        System.out.println("Tapped widget " + ids[0]);
        launcher.getViewFor(ids[0]).performClick();
        watch(launcher, ids, shown);
    }

    private static void watch(ShadowAppWidgetManager launcher, int[] ids, int[] shown)
            throws InterruptedException {
        // The loop is a do-while, so at least one pass runs even if DiceWidget.animation is
        // already false.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < ids.length; i++) {
                int face = DiceWidgetTest.pips(launcher.getViewFor(ids[i])).length();
                if (face != shown[i]) {
                    System.out.println("  widget " + ids[i] + " shows " + face);
                    shown[i] = face;
                }
            }
            Thread.sleep(10);
        } while (DiceWidget.animation);
        System.out.println("Roll over");
    }
}

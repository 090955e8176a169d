/*
 * Robolectric tests of DiceWidget, driven through a shadow AppWidgetManager that records each
 * widget's visible pips at every updateAppWidget call. Each test creates widgets and drains the
 * main looper until DiceWidget.animation clears, with a 20 s cap. It then checks the frame counts,
 * which widgets were updated, the sound playbacks and which pip patterns are valid. The recorded
 * frames and the failing-sound set are static, so they are cleared before every test; some tests
 * clear the frames again partway through to count only what follows.
 */
package ru.teldenor.dicewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Installs both FrameRecorder and ShadowDeviceSoundPool; the latter is what lets sound loads
 * finish, so a roll can start at all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceSoundPool.class, DiceWidgetTest.FrameRecorder.class})
public class DiceWidgetTest {
    // Parallel to PIP_NAMES: the view at index i is named by character i, and there is no iv7. For
    // example, iv1, iv6 and iv8 visible gives "168", face 3.
    private static final int[] PIPS = {R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5, R.id.iv6,
            R.id.iv8};
    private static final String PIP_NAMES = "1234568";
    /** The visible pips each face may show, by face. */
    private static final String[] FACES = {"", "8", "16 34", "168 348", "1346", "13468", "123456"};

    /** The launcher's AppWidgetManager, recording each widget's face at every frame. */
    @Implements(AppWidgetManager.class)
    public static class FrameRecorder extends ShadowAppWidgetManager {
        /**
         * Static so the tests can read it without a shadow instance. The concurrent collections
         * allow appends while a test reads.
         */
        static final Map<Integer, List<String>> frames = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // Super runs first, so getViewFor returns the view with these RemoteViews applied;
            // recording before it would capture the previous frame.
            super.updateAppWidget(appWidgetId, views);
            // A list is created only on a widget's first update, so framesOf returns null for a
            // widget that was not updated since the last clear.
            frames.computeIfAbsent(appWidgetId, id -> new CopyOnWriteArrayList<>())
                    .add(pips(getViewFor(appWidgetId)));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));

    /** The names of the pips that a widget's view shows; their count is the face. */
    static String pips(View view) {
        StringBuilder shown = new StringBuilder();
        // Walks the views in PIPS order, so the result is in the same canonical order as the FACES
        // entries.
        for (int i = 0; i < PIPS.length; i++) {
            if (view.findViewById(PIPS[i]).getVisibility() == View.VISIBLE) {
                shown.append(PIP_NAMES.charAt(i));
            }
        }
        return shown.toString();
    }

    /** Lets the main looper run until the running roll has ended. */
    private static void rollOut() throws InterruptedException {
        // The wall-clock limit makes a roll that never ends fail the assertion below instead of
        // hanging the test.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (DiceWidget.animation && System.currentTimeMillis() < end);
        assertFalse("the roll ends", DiceWidget.animation);
    }

    private static List<String> framesOf(int appWidgetId) {
        return FrameRecorder.frames.get(appWidgetId);
    }

    private static void assertFrameCount(int min, int max, int appWidgetId) {
        int count = framesOf(appWidgetId).size();
        // Both bounds are inclusive.
        assertTrue(count + " frames", count >= min && count <= max);
    }

    @Before
    public void clearFrames() {
        FrameRecorder.frames.clear();
        ShadowDeviceSoundPool.failing.clear();
    }

    @Test
    public void placedWidgetRollsToAFaceThatStays() throws InterruptedException {
        int id = launcher.createWidget(DiceWidget.class, R.layout.dice_widget);
        rollOut();

        assertFrameCount(4, 6, id);
        List<String> frames = framesOf(id);
        View view = launcher.getViewFor(id);
        assertEquals(frames.get(frames.size() - 1), pips(view));
        assertTrue("tap registered", view.findViewById(R.id.dice_layout).hasOnClickListeners());
    }

    @Test
    public void tapRollsOnlyThatWidgetAgain() throws InterruptedException {
        int[] ids = launcher.createWidgets(DiceWidget.class, R.layout.dice_widget, 2);
        rollOut();
        String otherFace = pips(launcher.getViewFor(ids[1]));
        // Leaves only the frames recorded after the tap.
        FrameRecorder.frames.clear();

        launcher.getViewFor(ids[0]).performClick();
        rollOut();

        assertFrameCount(4, 6, ids[0]);
        // Null means the second widget got no update at all during the tap's roll.
        assertNull(framesOf(ids[1]));
        assertEquals(otherFace, pips(launcher.getViewFor(ids[1])));
    }

    @Test
    public void widgetUpdatedDuringARollJoinsIt() throws InterruptedException {
        int first = launcher.createWidget(DiceWidget.class, R.layout.dice_widget);
        // Created before rollOut, while the first widget's roll is still running, so it gets
        // frames from that roll as well as its own.
        int joined = launcher.createWidget(DiceWidget.class, R.layout.dice_widget);
        rollOut();

        assertFrameCount(4, 6, first);
        assertFrameCount(6, 10, joined);
    }

    @Test
    public void soundWaitsForAllLoadsAndPlaysOnStartAndJoin() throws Exception {
        launcher.createWidget(DiceWidget.class, R.layout.dice_widget);
        // Reads the private static anima field by reflection to reach the SoundPool it holds.
        Field running = DiceWidget.class.getDeclaredField("anima");
        running.setAccessible(true);
        SoundPool pool = ((Anima) running.get(null)).sp;
        ShadowSoundPool sounds = shadowOf(pool);
        // The main looper is not idled, so the shadow's posted load-finished callbacks cannot run
        // yet and no frame may appear.
        Thread.sleep(300);
        assertTrue("no frame before the sounds load", FrameRecorder.frames.isEmpty());
        assertEquals(0, played(sounds));

        // Delivers the load callbacks; the loop below then waits up to 5 s for the first playback.
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        while (played(sounds) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals("played as the roll starts", 1, played(sounds));
        launcher.createWidget(DiceWidget.class, R.layout.dice_widget);
        // Checked without idling the looper, so the join sound must play within createWidget
        // itself.
        assertEquals("played as a widget joins", 2, played(sounds));
        rollOut();

        // The shadow returns 0 from play once native_release has run. The unchanged count on the
        // next line shows that this call recorded no playback.
        assertEquals("released", 0, pool.play(1, 1, 1, 0, 0, 1));
        assertEquals(2, played(sounds));
    }

    @Test
    public void rollGoesOnWhenASoundFailsToLoad() throws InterruptedException {
        ShadowDeviceSoundPool.failing.add(R.raw.ds1);
        int id = launcher.createWidget(DiceWidget.class, R.layout.dice_widget);
        rollOut();

        assertFrameCount(4, 6, id);
    }

    /** How many of ds1 to ds8 have been played. */
    private static int played(ShadowSoundPool sounds) {
        int count = 0;
        for (int res : new int[]{R.raw.ds1, R.raw.ds2, R.raw.ds3, R.raw.ds4, R.raw.ds5, R.raw.ds6,
                R.raw.ds7, R.raw.ds8}) {
            count += sounds.getResourcePlaybacks(res).size();
        }
        return count;
    }

    @Test
    public void eachFaceShowsItsPipsAndNeverRepeats() throws InterruptedException {
        int id = launcher.createWidget(DiceWidget.class, R.layout.dice_widget);
        rollOut();
        FrameRecorder.frames.clear();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dice_widget);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        String previous = "";
        for (int i = 0; i < 300; i++) {
            DiceWidget.drawView(views, manager, id);
            // The frames were cleared above, so frame i comes from call i; the test expects
            // exactly one update per drawView call.
            String frame = framesOf(id).get(i);
            assertEquals(DiceWidget.randNew, frame.length());
            // FACES, indexed by face, holds the allowed patterns separated by spaces. For example,
            // frame "348" has length 3, and "168 348" splits to ["168", "348"], which contains it.
            assertTrue(frame, Arrays.asList(FACES[frame.length()].split(" ")).contains(frame));
            // Consecutive faces must differ. Since previous starts as "", the first face must also
            // be nonzero.
            assertNotEquals(previous.length(), frame.length());
            previous = frame;
        }
    }
}

/*
 * Stand-in for the device's audio service, which Robolectric does not have. Robolectric's SoundPool
 * never finishes a load, so Anima would wait for ever; a device reports each finished load to the
 * listener on the main looper, and this shadow does the same. A released pool plays nothing, as on
 * a device. A test may list resources that fail to load, as a damaged file would on a device.
 */
package ru.teldenor.dicewidget;

import android.content.Context;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class ShadowDeviceSoundPool extends ShadowSoundPool {
    static final Set<Integer> failing = new HashSet<>();
    private boolean released;

    @Implementation
    @Override
    protected int load(Context context, int resId, int priority) {
        int sampleId = super.load(context, resId, priority);
        new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId,
                !failing.contains(resId)));
        return sampleId;
    }

    @Implementation
    protected void native_release() {
        released = true;
    }

    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    @Override
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop,
                        float rate, int playerIId) {
        return released ? 0 : super._play(soundId, leftVolume, rightVolume, priority, loop, rate,
                playerIId);
    }
}

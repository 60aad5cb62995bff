/*
 * Holds a SoundPool that exists only if the level sound setting was on when initializeIfEnabled
 * ran. While it is absent, loadSound returns 0 and playSound does nothing; release drops it again.
 */
package org.calbetec.bubblelevelpro;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class Sound {
    private SoundPool soundPool;

    private void createPool() {
        // Allows one playing stream at a time, on the music stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    public void initializeIfEnabled(Context context) {
        if (!Settings.getInstance(context).isLevelSound()) {
            return;
        }
        createPool();
    }

    public int loadSound(Context context, int resourceId, int priority) {
        if (soundPool != null) {
            return soundPool.load(context, resourceId, priority);
        }
        return 0;
    }

    public int playSound(int sound) {
        // Id 0, returned by loadSound when there is no pool, is never played.
        if (sound > 0 && soundPool != null) {
            soundPool.play(sound, 1, 1, 1, 0, 1f);
        }
        return 0;
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}

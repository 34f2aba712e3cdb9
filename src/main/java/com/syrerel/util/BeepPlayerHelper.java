/*
 * Plays short cue sounds from one shared SoundPool on the voice-call stream. Call loadSounds
 * first: it maps the three TIP_ constants to loaded sample IDs. The play methods then look up a
 * tip and fire it at fixed volume, and playBeepSync also blocks the caller for a fixed time.
 */
package com.syrerel.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.syrerel.R;

/**
 * Helper of beep sound player.
 *  You should call {@link #loadSounds(android.content.Context)} at start, and {@link #release()} before destroy.
 *
 *
 */
public class BeepPlayerHelper {

    /**
     * Created eagerly, so the pool exists as soon as the class loads.
     */
    static BeepPlayerHelper mInstance = new BeepPlayerHelper();
    SparseIntArray mSoundIdMap;
    SoundPool mSoundPool;

    /**
     * Used both to presize the ID map and as the pool's limit on streams playing at once.
     */
    static final int CAPACITY = 3;

    private BeepPlayerHelper() {
        mSoundIdMap = new SparseIntArray(CAPACITY);
        mSoundPool = new SoundPool(CAPACITY, AudioManager.STREAM_VOICE_CALL, 0);
    }

    public static BeepPlayerHelper getInsance() {
        return mInstance;
    }

    public void loadSounds(Context context) {
        if (mSoundPool != null) {
            // SoundPool loads asynchronously, so a beep played right after this call may not sound
            // yet.
            mSoundIdMap.append(TIP_SPEAK, mSoundPool.load(context, R.raw.open, 1));
            mSoundIdMap.append(TIP_RECORD_END, mSoundPool.load(context, R.raw.success, 1));
            mSoundIdMap.append(TIP_GOODBYE, mSoundPool.load(context, R.raw.no_input, 1));
        }
    }

    public static final int TIP_SPEAK = 1;
    public static final int TIP_RECORD_END = 2;
    public static final int TIP_GOODBYE = 3;
    public static final int MAX_LENGTH_OF_BEEP = 200;


    public void playBeepAsync(int tip) {
        if (mSoundPool != null) {
            // SparseIntArray returns 0 for a tip that was never loaded, so play is then given
            // sound ID 0.
            int soundId = mSoundIdMap.get(tip);
            // start the beep
            mSoundPool.play(soundId, 0.65f, 0.65f, 1, 0, 1.0f);
        }
    }


    public void playBeepSync(int tip) {
        if (mSoundPool != null) {
            int soundId = mSoundIdMap.get(tip);
            //start the beep
            mSoundPool.play(soundId, 0.65f, 0.65f, 1, 0, 1.0f);
            //wait for it to finish
            try {
                // This does not track the real beep length. It just sleeps MAX_LENGTH_OF_BEEP (200
                // ms).
                Thread.sleep(MAX_LENGTH_OF_BEEP);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * release resource before destroy.
     */
    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
        }
    }
}

/*
 * Controls whichever media player is listening by broadcasting synthetic media-button key events,
 * and tells a handler when playback is started. One instance is created on the first getInstance
 * call, and later calls return it. playMusic first posts MSG_MUSIC_START to the handler, then
 * sends a play press. pauseMusic sends a pause press without any notification. isMusicActive asks
 * the system AudioManager whether any app is playing.
 */
package com.syrerel.music;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.syrerel.FlowHandler;

/**
 * 音乐模块，处理一些对音乐直接的操作（播放、暂停）。
 *
 */
public class MusicModule {
    private Context mContext;
    private Handler mHandler;

    private static MusicModule mInstance;

    private MusicModule(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * The context and handler from the first call are kept for the life of the process; arguments
     * of later calls are ignored.
     */
    public static synchronized MusicModule getInstance(Context context, Handler handler) {
        if (mInstance == null) {
            mInstance = new MusicModule(context, handler);
        } //if
        return mInstance;
    }

    public void playMusic() {
        onBeginResponse();
        // A down event followed by an up event forms one complete button press for receivers.
        sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    public void pauseMusic() {
        sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    public void pauseMusicIfActive() {
        if (this.isMusicActive()) {
            pauseMusic();
        } //if
    }

    private void onBeginResponse() {
        Message.obtain(mHandler, FlowHandler.MSG_MUSIC_START).sendToTarget();
    }

    /**
     * 下面的方法判断了，当前是否有app正处于播放状态（包括我们的app）
     */
    public boolean isMusicActive() {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return am.isMusicActive();
    }

    private void sendKeyEvent(int action, int entercode) {
        Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
        KeyEvent keyEvent = new KeyEvent(action, entercode);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        // As an ordered broadcast it reaches receivers one at a time, so any receiver may abort
        // delivery to the rest.
        mContext.sendOrderedBroadcast(intent, null);
    }



}

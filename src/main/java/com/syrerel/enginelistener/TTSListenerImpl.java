/*
 * Forwards text-to-speech engine callbacks to a Handler as DialogHandler messages. An
 * AtomicBoolean records whether the "will end" message has already been sent for the current
 * playback. onReady, onCompletion and onError clear it, so each playback sends that message at
 * most once.
 */
package com.syrerel.enginelistener;

import android.os.Handler;
import android.os.Message;

import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.DialogHandler;
import com.syrerel.MyApplication;
import com.syrerel.common.util.AILog;
import com.quavador.AIError;
import com.quavador.export.listeners.AITTSListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class TTSListenerImpl implements AITTSListener {

    private static final String TAG = "TTSListenerImpl";
    private Handler mHandler;
	public TTSListenerImpl(Handler handler){
        mHandler = handler;
    }

    /**
     * Shared between progress callbacks; it is set by the first message that fires and cleared at
     * each playback boundary.
     */
    private AtomicBoolean hasSendProgressMessage = new AtomicBoolean(false);

    @Override
    public void onInit(int status) {
        AILog.d(TAG, "tts init:" + status);
        // Only status 0 counts as success; every other value is reported as a failure.
        if (status == 0) {
            Message.obtain(mHandler, DialogHandler.MSG_TTS_INIT_SUCCESS).sendToTarget();
        } else {
            Message.obtain(mHandler, DialogHandler.MSG_TTS_INIT_FAILED).sendToTarget();
        }
    }
	
	@Override
	public void onCompletion() {
		AILog.d(TAG, "onCompletion=====>");
        hasSendProgressMessage.set(false);
		Message.obtain(mHandler, DialogHandler.MSG_TTS_COMPLETE).sendToTarget();
	}

	@Override
	public void onError(AIError error) {
		AILog.d(TAG, "onError=====>");
        hasSendProgressMessage.set(false);
		// An error sends the same completion message as onCompletion, so the handler treats both
		// in the same way.
		Message.obtain(mHandler, DialogHandler.MSG_TTS_COMPLETE).sendToTarget();
	}
	
	@Override
	public void onReady() {
		AILog.d(TAG, "onReady=====>");
        hasSendProgressMessage.set(false);
		Message.obtain(mHandler, DialogHandler.MSG_TTS_READY).sendToTarget();
	}

    /**
     * 当refText的TTS播放完毕且接近结尾时，只发送一次进度消息
     */
    @Override
    public void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {
        if (isRefTextTTSFinished){
            // With a headset-type audio channel, the message fires 500 units early. With totalTime
            // 3000, for example, it fires once currentTime reaches 2500; with no headset, the
            // offset is 0 and it fires only at 3000.
            int offset = 500;
            if (MyApplication.getApplication().getAudioChanManager().getPriorType() == AudioChanManager.HEADSET_TYPE_NONE) {
                offset = 0;
            }
            // compareAndSet changes the flag only once the threshold is reached and sends only for
            // the caller that flips it from false to true. The offset is boxed as the message
            // object.
            if (currentTime >= totalTime-offset && hasSendProgressMessage.compareAndSet(false, true)){
                Message.obtain(mHandler, DialogHandler.MSG_TTS_WILL_END, offset).sendToTarget();
            }
        }
    }
}

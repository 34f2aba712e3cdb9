/*
 * Tells the current time aloud and then signals the end of the interaction. One shared instance
 * registers itself with the shared TTSModule as the listener for speak type 7, using the looper of
 * the Handler passed on first creation. tellTime() speaks text from DateUtil.tellTime(), and when
 * the TTS engine reports completion or an error, a FlowHandler.MSG_INTERACTION_EXIT message is
 * posted to that same Handler so the flow can move on.
 */
package com.syrerel.time;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syrerel.FlowHandler;
import com.syrerel.common.util.DateUtil;
import com.syrerel.module.TTSModule;
import com.quavador.AIError;
import com.quavador.export.listeners.AITTSListener;

public class TimePeekingModule implements AITTSListener {

	private Context mContext;
	/**
	 * Lazily created singleton; later getInstance calls return it and ignore their own context and
	 * Handler arguments.
	 */
	private static TimePeekingModule mInstance;
	private TTSModule mTtsModule;
	private Handler mHandler;

	private TimePeekingModule(Context context, Handler Handler) {
		mContext = context;
		mHandler = Handler;
		mTtsModule = TTSModule.getInstance(context, Handler.getLooper());
		// speak type 7: time telling
		mTtsModule.initTTS(
				7, this);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance and register only one
	 * TTS listener.
	 */
	public synchronized static TimePeekingModule getInstance(Context context, Handler Handler) {
		if (mInstance == null) {
			mInstance = new TimePeekingModule(context, Handler);
		}
		return mInstance;
	}
	
	/**
	 * Speaks under the same type that was registered with initTTS in the constructor, so the
	 * callbacks below fire for this speech.
	 */
	public void tellTime() {
		String tellTime = DateUtil.tellTime(mContext);
   	 
		mTtsModule.speak(7, tellTime,
				25);

	}
	

    /**
     * Posts to the Handler given on first creation; it is reached both on normal completion and on
     * error, so the flow always gets an exit message for each utterance that ends either way.
     */
    private void finishResponse() {
    	Message.obtain(mHandler, FlowHandler.MSG_INTERACTION_EXIT).sendToTarget();
	}
    

	@Override
	public void onInit(int status) {
	}

	@Override
	public void onError(AIError error) {
		finishResponse();
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onCompletion() {
		finishResponse();
	}

	@Override
	public void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {
	}

}

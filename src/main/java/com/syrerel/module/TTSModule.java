/*
 * Wraps a local text-to-speech engine behind one event loop. Public calls from the rest of the
 * program and the engine's own callbacks are both turned into Messages on a single Handler, and
 * its handleMessage runs a small state machine over TTSState. Each caller registers a
 * TTSModListener under an integer type with initTTS, then calls speak, stop or destroy with that
 * type. Only the listener that owns the current utterance, held in mTTSModListener, gets the
 * playback callbacks. A timer task turns a playback that never starts into a timeout, and a
 * wait/notify pair on the handler lets a navigation prompt wait for the previous one instead of
 * cutting it off.
 */
package com.syrerel.module;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.MyApplication;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.util.Constant;
import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.AITimer;
import com.quavador.export.engines.AILocalTTSEngine;
import com.quavador.export.listeners.AITTSListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

public class TTSModule {

	private static final String TAG = "TTSModule";

	/**
	 * These are the keys of the listeners map; in this class only TYPE_NAVI changes behaviour,
	 * through useWaitTTSComplete.
	 */
	public static final int TYPE_DLG = 1;
	public static final int TYPE_SMS = 2;
	public static final int TYPE_WEIXIN = 3;
	public static final int TYPE_NAVI = 4;
	public static final int TYPE_NOTIFICATION = 5;
	public static final int TYPE_GUIDE = 6;
	public static final int TYPE_TIME = 7;
	public static final int TYPE_INCOMINGCALL = 8;
	public static final int TYPE_AUTODETECTENV_CONNE = 9;

	/**播报状态共用Key*/
	public static final String EVT_KEY_STATUS = "TTS_STATUS";
	/**
	 * speak packs the text, type and right margin into one Bundle, so an EVENT_START that is
	 * posted again, and its EVENT_CANCEL, carry the same request.
	 */
	public static final String EVT_KEY_TXT = "TTS_REF_TEXT";
	/** type TTS 类型 */
	public static final String EVT_KEY_TYPE = "TTS_TYPE";
	public static final String EVT_RIGHT_MARGIN = "TTS_RIGHT_MARGIN";
	/** 当前进度 */
	public static final String EVT_KEY_CUR_TIME = "TTS_CURRENT_TIME";
	/** 总进度 */
	public static final String EVT_KEY_TOL_TIME = "TTS_TOTAL_TIME";
	/** 是否合成完成 */
	public static final String EVT_KEY_TTL_FIN = "TTS_IS_REFTEX_TTTS_FINISHED";

	/**
	 * Created by the first getInstance call; later calls return it and ignore their context and
	 * looper.
	 */
	private static TTSModule mInstance = null;
	private Context mContext;

	private AILocalTTSEngine mTtsEngine;
	/**
	 * Owner of the utterance being requested or played, set only in the EVENT_START branch that
	 * starts from a ready or waiting-init state; it is null until the first such start.
	 */
	private TTSModListener mTTSModListener;
	/**
	 * One listener per type; a type must be registered here before speak or stop do anything for
	 * it.
	 */
	private HashMap<Integer, TTSModListener> listeners = new HashMap<Integer, TTSModListener>();

	/**
	 * Changed only through transferState, and every call to that is inside handleMessage, so
	 * transitions happen on the looper's thread.
	 */
	private TTSState mState = TTSState.STATE_IDLE;

	private TtsTimerTask mTtsTimerTask = null;

	/**
	 * Guarded by innerHandler's monitor: playTTS clears it just before each speak and
	 * notifyTTSComplete sets it, so a waiter can skip waiting if completion already arrived.
	 */
	private boolean mTTSCompleted = false;

	// 语速档位，下标取自 PrefHelper.getTTSSpeedMode()
	private final float[] mSpeechRates = {1.0f,1.2f,1.5f};
	/**
	 * Also used as the lock object for mTTSCompleted and the wait/notify pair.
	 */
	private Handler innerHandler;// 内部消息队列处理

	private void trackInvalidState(Object msg) {
		AILog.w(TAG, "Invalid State：" + mState.name() + " when EVENT: " + msg);
	}

	private void transferState(TTSState state) {
		mState = state;
	}

	/**
	 * Only a navigation prompt queues behind a navigation prompt that is already playing; every
	 * other case interrupts the current speaker.
	 */
	private boolean useWaitTTSComplete(int type) {
		return type == TYPE_NAVI;
	}

	/**
	 * Every engine callback becomes a queued Message, so state changes run on the handler thread
	 * whichever thread the engine calls from.
	 */
	private class TTSListenerImpl implements AITTSListener {

		@Override
		public void onCompletion() {
			// Notifies directly instead of through the queue, because the thread that blocks in
			// waitTTSComplete is the handler thread itself, and it would not reach a queued
			// message until its wait ended.
			notifyTTSComplete();
			sendEvent(TTSEvent.EVENT_COMPLETE_PLAY);
		}

		@Override
		public void onError(AIError arg0) {
			sendEvent(TTSEvent.EVENT_ERROR);
		}

		@Override
		public void onInit(int status) {
			Bundle bundle = new Bundle();
			bundle.putInt(EVT_KEY_STATUS, status);

			// A status of 0 means success; either way the status goes on in the Bundle to every
			// registered listener.
			if (status == 0) {
				sendEvent(TTSEvent.EVENT_INIT_SUCCESS, bundle);
			} else {
				sendEvent(TTSEvent.EVENT_INIT_FAILED, bundle);
			}
		}

		@Override
		public void onReady() {
			AILog.d(TAG, "onReady....");
			sendEvent(TTSEvent.EVENT_START_PLAY);
		}

		@Override
		public void onProgress(int currentTime, int totalTime,
							   boolean isRefTextTTSFinished) {
			Bundle bundle = new Bundle();
			bundle.putInt(EVT_KEY_CUR_TIME, currentTime);
			bundle.putInt(EVT_KEY_TOL_TIME, totalTime);
			bundle.putBoolean(EVT_KEY_TTL_FIN, isRefTextTTSFinished);
			sendEvent(TTSEvent.EVENT_PROGRESS, bundle);
		}
	}

	/**
	 * Reached only from EVENT_INIT in the idle state; the engine's init result comes back later
	 * through onInit.
	 */
	private void initTtsEngine(Context context) {
		AILog.d(TAG, "initTtsEngine");
		if (mTtsEngine == null) {
			mTtsEngine = AILocalTTSEngine.createInstance();
			mTtsEngine.setSampleRate(AISampleRate.SAMPLE_RATE_16K);
			mTtsEngine.setResource("tts.imy", "voices_zhilingf_female_5M_0.2.8.bin2");
			mTtsEngine.setUseCahce(true, 300);
			mTtsEngine.init(context, new TTSListenerImpl(), Constant.APPKEY,Constant.SECRETKEY);
			//设置左边界
			mTtsEngine.setLeftMargin(100);
		}
	}

	private void destroyTtsEngine() {
		AILog.d(TAG, "destroyTtsEngine");
		if (mTtsEngine != null) {
			mTtsEngine.destory();
			mTtsEngine = null;
		}
	}

	/**
	 * A new TtsTimerTask is made each time because a java.util.TimerTask cannot be scheduled
	 * twice; cancelling the old one keeps its timeout from firing during the new utterance.
	 */
	private void startTtsTimer() {
		if (mTtsTimerTask != null) {
			mTtsTimerTask.cancel();
		}

		mTtsTimerTask = new TtsTimerTask();
		try {
			 AITimer.getInstance().schedule(mTtsTimerTask, 10000);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void cancelTtsTimer() {
		if (mTtsTimerTask != null) {
			mTtsTimerTask.cancel();
		}
	}

	/**
	 * The looper chosen here decides which thread runs the whole state machine.
	 */
	TTSModule(Context context, Looper looper) {
		mContext = context;
		innerHandler = createInnerHandler(looper);
	}

	public enum TTSEvent {

		EVENT_INIT(0),
		EVENT_INIT_SUCCESS(1),
		EVENT_INIT_FAILED(2),
		EVENT_START_PLAY(3),
		EVENT_COMPLETE_PLAY(4),

		EVENT_START(5),
		EVENT_STOP(6),
		EVENT_CANCEL(7),
		EVENT_TIMEOUT(8),
		EVENT_ERROR(9),
		EVENT_PROGRESS(10),
		EVENT_RELEASE(11);

		private int value;

		private TTSEvent(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Maps a Message.what code back to its event by a linear scan and returns null for unknown
		 * codes.
		 */
		public static TTSEvent getEventByValue(int value) {
			for (TTSEvent evt : TTSEvent.values()) {
				if (value == evt.getValue()) {
					return evt;
				}
			}
			return null;
		}

	}

	/**
	 * Transitions: IDLE to WAITING_INIT on init; WAITING_INIT to INIT_READY or ERROR on the init
	 * result; INIT_READY or WAITING_INIT to WAITING_PLAY_START on start; then PLAY_START on
	 * onReady; back to INIT_READY on completion, stop, cancel or timeout; and IDLE on release.
	 */
	public enum TTSState {

		STATE_IDLE(0), STATE_WAITING_INIT(1), STATE_INIT_READY(2), STATE_WAITING_PLAY_START(3), STATE_PLAY_START(4), STATE_ERROR(5);

		private int value;

		private TTSState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	}

	/**
	 * 发送消息到队列
	 */
	private void sendEvent(TTSEvent evt) {
		Message msg = Message.obtain(innerHandler, evt.getValue());
		msg.sendToTarget();
	}

	private void sendEvent(TTSEvent evt, Bundle bundle) {
		// The Bundle travels as msg.obj; arg1 and arg2 are unused.
		Message msg = Message.obtain(innerHandler, evt.getValue(), 0, 0, bundle);
		msg.sendToTarget();
	}

	private void sendEvent(TTSEvent evt, Object obj) {
		Message msg = Message.obtain(innerHandler, evt.getValue());
		msg.obj = obj;
		msg.sendToTarget();
	}

	/**
	 * 用作init功能的回调，通知所有已注册的监听器
	 */
	private void sendToAllListeners(int status) {
		for (Iterator<TTSModListener> iter = listeners.values().iterator(); iter
				.hasNext(); ) {
			TTSModListener listener = (TTSModListener) iter.next();
			listener.onInit(status);
		}
	}

	/**
	 * If the handler waited out prompt A, A's queued EVENT_COMPLETE_PLAY would otherwise reset the
	 * state to INIT_READY and call onCompletion on B's owner just after B starts; removing it
	 * stops that.
	 */
	private void removeSurplusEvents() {
		for (TTSEvent evt : TTSEvent.values()) {
			if (evt == TTSEvent.EVENT_START_PLAY
					|| evt == TTSEvent.EVENT_COMPLETE_PLAY
					|| evt == TTSEvent.EVENT_PROGRESS) {
				if (innerHandler.hasMessages(evt.value)) {
					innerHandler.removeMessages(evt.value);
				}
			}
		}
	}

	/**
	 * 等待TTS播放完
	 */
	private void waitTTSComplete() {
		// Blocks the handler thread for up to 15 s or until notifyTTSComplete. The flag is checked
		// under the lock so a completion that came first is not missed. An interrupt ends the wait
		// early.
		if (innerHandler != null) {
			synchronized (innerHandler) {
				try {
					if (!mTTSCompleted) {
						innerHandler.wait(15 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void notifyTTSComplete() {
		if (innerHandler != null) {
			synchronized (innerHandler) {
				AILog.d(TAG, "notifyAll");
				mTTSCompleted = true;
				innerHandler.notifyAll();
			}
		}
	}

	private Handler createInnerHandler(Looper looper) {
		Handler handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// An unknown code is logged as a printed exception and then ignored.
				TTSEvent ttsEvent = TTSEvent.getEventByValue(msg.what);
				if (ttsEvent == null) {
					try {
						throw new Exception("ERROR: TTSEvent is NULL, msg.what:" + msg.what);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					switch (ttsEvent) {
						case EVENT_INIT:
						{
							// In WAITING_INIT this caller gets no direct answer; it is already in
							// listeners, so the coming init broadcast covers it.
							TTSModListener initMod = (TTSModListener) msg.obj;
							if (TTSState.STATE_IDLE== mState ) {
								transferState(TTSState.STATE_WAITING_INIT);
								initTtsEngine(mContext);
							} else if (TTSState.STATE_INIT_READY == mState
									|| TTSState.STATE_WAITING_PLAY_START== mState
									|| TTSState.STATE_PLAY_START == mState) {
								initMod.onInit(0);
							} else if (TTSState.STATE_ERROR == mState) {
								initMod.onInit(-1);
							} else {
								trackInvalidState(ttsEvent);
							}
							break;
						}
						case EVENT_INIT_SUCCESS:
							// Both branches send the same broadcast; only the state change depends
							// on being in WAITING_INIT.
							if (TTSState.STATE_WAITING_INIT == mState) { //初始化成功
								transferState(TTSState.STATE_INIT_READY);
								Bundle bundle = (Bundle) msg.obj;
								sendToAllListeners(bundle.getInt(EVT_KEY_STATUS));
							} else {
								Bundle bundle = (Bundle) msg.obj;
								sendToAllListeners(bundle.getInt(EVT_KEY_STATUS));
							}
							break;
						case EVENT_INIT_FAILED:
							if (TTSState.STATE_WAITING_INIT == mState) { //初始化失败
								transferState(TTSState.STATE_ERROR);
								Bundle bundle = (Bundle) msg.obj;
								sendToAllListeners(bundle.getInt(EVT_KEY_STATUS));
							} else {
								Bundle bundle = (Bundle) msg.obj;
								sendToAllListeners(bundle.getInt(EVT_KEY_STATUS));
							}
							break;
						case EVENT_START_PLAY: //开始播放
							// onReady counts only while a start is pending; cancelling the timer
							// keeps a timeout from following a playback that did begin.
							if (TTSState.STATE_WAITING_PLAY_START == mState) { //播放TTS
								transferState(TTSState.STATE_PLAY_START);
								cancelTtsTimer();
								mTTSModListener.onReady();
							} else {
								trackInvalidState(ttsEvent);
							}
							break;
						case EVENT_COMPLETE_PLAY: //播放TTS完成
							if (TTSState.STATE_PLAY_START == mState) {//播放TTS
								transferState(TTSState.STATE_INIT_READY);
								mTTSModListener.onCompletion();
							} else {
								trackInvalidState(ttsEvent);
							}
							break;
						case EVENT_START: //开始播放
						{
							Bundle bundle = (Bundle) msg.obj;
							int type = bundle.getInt(EVT_KEY_TYPE);
							String refText = bundle.getString(EVT_KEY_TXT);
							int rightMargin = bundle.getInt(EVT_RIGHT_MARGIN);

							TTSModListener tgt = listeners.get(type);
							// A request that arrives after a failed init is dropped and only
							// logged.
							if (TTSState.STATE_ERROR == mState) {
								trackInvalidState(ttsEvent);
							} else if (TTSState.STATE_WAITING_INIT != mState
									&& TTSState.STATE_INIT_READY != mState) { //当前在等待播放或者正在播放
								// When a navigation prompt arrives while a navigation prompt is
								// playing, the handler waits, purges stale events, and speaks at
								// once without changing state.
								if (listeners.get(type) == mTTSModListener //新的等于原来的
										&& useWaitTTSComplete(type)) {
									cancelTtsTimer();
									waitTTSComplete();
									removeSurplusEvents(); //移除 start playing，complete，progress等事件
									playTTS(refText, rightMargin);
								} else {//原来的停掉，开始自己的
									// For example, an SMS during navigation queues CANCEL and then
									// START. CANCEL stops the engine and returns to INIT_READY, so
									// the START that is posted again takes the branch below and
									// plays.
									sendEvent(TTSEvent.EVENT_CANCEL, bundle); //强制停止原来的，然后自己播放
									sendEvent(TTSEvent.EVENT_START, bundle);
								}
							} else {
								// From INIT_READY or WAITING_INIT, the requester becomes the
								// owner, the timeout is armed, and the text goes to the engine.
								transferState(TTSState.STATE_WAITING_PLAY_START);
								mTTSModListener = tgt;
								startTtsTimer();
								playTTS(refText, rightMargin);
							}
							break;
						}
						case EVENT_STOP: {
							if (TTSState.STATE_INIT_READY == mState || TTSState.STATE_WAITING_PLAY_START == mState ||
									TTSState.STATE_PLAY_START == mState) {
								TTSModListener stopMod = (TTSModListener) msg.obj;
								// A stop from a type that does not own playback is ignored.
								if (stopMod == mTTSModListener) {
									transferState(TTSState.STATE_INIT_READY);
									cancelTtsTimer();
									mTtsEngine.stop();
								}
							} else {
								trackInvalidState(ttsEvent);
							}
							break;
						}
						case EVENT_CANCEL: {
							if (TTSState.STATE_WAITING_PLAY_START == mState || TTSState.STATE_PLAY_START == mState) {
								Bundle bundle = (Bundle) msg.obj;
								int tgtType = bundle.getInt(EVT_KEY_TYPE);
								TTSModListener tgt = listeners.get(tgtType);
								transferState(TTSState.STATE_INIT_READY);
								mTtsEngine.stop();

								// The interrupted owner hears onError(null) only when the new
								// request belongs to a different listener.
								if (tgt != mTTSModListener) {
									mTTSModListener.onError(null);
								}
							} else {
								trackInvalidState(ttsEvent);
							}
							break;
						}
						case EVENT_TIMEOUT:
							// Posted by TtsTimerTask; it counts only while playback has not
							// started, and otherwise it is just logged.
							if (TTSState.STATE_INIT_READY == mState || TTSState.STATE_WAITING_PLAY_START == mState) {
								transferState(TTSState.STATE_INIT_READY);
								AIError errTimeout = new AIError(72602);
								mTTSModListener.onError(errTimeout);
							} else {
								trackInvalidState(ttsEvent);
							}
							break;
						case EVENT_ERROR: {
							AIError error = null;
							// Forwarded in any state; the listener gets null, not the engine's
							// AIError.
							mTTSModListener.onError(error);
							break;
						}
						case EVENT_PROGRESS: {
							Bundle bundle = (Bundle) msg.obj;
							mTTSModListener.onProgress(bundle.getInt(EVT_KEY_CUR_TIME), bundle.getInt(EVT_KEY_TOL_TIME), bundle.getBoolean(EVT_KEY_TTL_FIN));
							break;
						}

						case EVENT_RELEASE:
							// Returning to IDLE lets a later EVENT_INIT create the engine again.
							transferState(TTSState.STATE_IDLE);
							cancelTtsTimer();
							destroyTtsEngine();
							break;
						default:
							break;
					}

				}
			}
		};
		return handler;
	}

	private void playTTS(String words, int rightMargin) {
		// 优先类型为 4 时使用流类型 6，否则使用 3
		int streamType = 6;
		// Stream type 6 is used when the audio channel manager reports the Bluetooth headset type,
		// and 3 otherwise.
		if(MyApplication.getApplication().getAudioChanManager().getPriorType() != AudioChanManager.HEADSET_TYPE_BT){
			streamType = 3;
		}
		AILog.d(TAG,"playTTS(), streamType="+streamType);
		mTtsEngine.setStreamType(streamType);
		// For example, speak(type, text, 0) ends up with a right margin of 25.
		if(rightMargin <= 0){
			rightMargin = 25;
		}
		mTtsEngine.setRightMargin(rightMargin);
		// The speed mode indexes mSpeechRates: 0 gives 1.0, 1 gives 1.2 and 2 gives 1.5.
		int modeIndex = PrefHelper.getTTSSpeedMode(MyApplication.getContext());
		mTtsEngine.setSpeechRate(mSpeechRates[modeIndex]);
		synchronized (innerHandler) {
			mTTSCompleted = false;
		}
		mTtsEngine.speak(words);
	}

	//-----------------------------------------各个地方调用的api------------------------------------------//

	/**
	 * 初始化
	 */
	public void initTTS(int type,com.quavador.export.listeners.AITTSListener ttslistener)throws RuntimeException{
		// The first registration for a type is kept, and a repeat call ignores its ttslistener.
		// EVENT_INIT is still posted so the caller gets onInit.
		TTSModListener tgt = listeners.get(type);
		if (tgt == null) {
			tgt = new TTSModListener(ttslistener);
			listeners.put(type, tgt);
		}else{
			AILog.w(TAG, "The listener with same type["+type+"] has been register!");
		}
		AILog.d(TAG,"init tts type:" + type);
		sendEvent(TTSEvent.EVENT_INIT, tgt);
	}


	public static TTSModule getInstance(Context context, Looper looper) {
		if (mInstance == null) {
			mInstance = new TTSModule(context, looper);
		}

		return mInstance;
	}

	/**
	 * 将 obj 保存到对应类型的监听器后播放
	 */
	public void speak(int type, String refText, Object obj) {
		AILog.d(TAG, "type:" + type + ", speak text:" + refText);
		TTSModListener tgt = listeners.get(type);
		if (tgt == null) {
			AILog.w(TAG, "the type:"+type+" not init");
		} else {
			tgt.setObj(obj);
			speak(type,refText,25);
		}

	}
	/**
	 * Only enqueues the request; an unregistered type is just logged.
	 */
	public void speak(int type, String refText, int rightMarginMS) {
		AILog.d(TAG, "type:" + type + ", speak text:" + refText);
		TTSModListener tgt = listeners.get(type);
		if (tgt == null) {
			AILog.w(TAG, "the type:"+type+" not init");
		} else {
			Bundle obj = new Bundle();
			obj.putInt(EVT_KEY_TYPE,type);
			obj.putString(EVT_KEY_TXT,refText);
			obj.putInt(EVT_RIGHT_MARGIN,rightMarginMS);
			sendEvent(TTSEvent.EVENT_START,obj);
		}
	}

	/**
	 * 停止上一轮的播放
	 */
	public void stop(int type) {
		AILog.d(TAG, "stop type:" + type);
		TTSModListener tgt = listeners.get(type);
		if (tgt != null) {
			sendEvent(TTSEvent.EVENT_STOP, tgt);
		}
	}

	/**
	 * Removes the type, stops the engine on the caller's thread and releases any waiter. A
	 * runnable at the front of the queue then clears pending messages and the timer, and posts a
	 * release when no types remain.
	 */
	public void destroy(final int type) {
		TTSModListener tgt = listeners.get(type);
		if (tgt != null) {//已注册则删除
			listeners.remove(type);
			if (mTtsEngine != null) {
				mTtsEngine.stop();
			}
			notifyTTSComplete();
			// 清空事件队列并取消超时计时
			innerHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					innerHandler.removeCallbacksAndMessages(null);
					cancelTtsTimer();
					if (listeners.size() <= 0) {
						sendEvent(TTSEvent.EVENT_RELEASE);
					}
				}
			});
		}
		// A release is also posted when no listeners remain, even if this type was never
		// registered.
		if (listeners.size() <= 0) {//没有监听器时释放引擎
			sendEvent(TTSEvent.EVENT_RELEASE, tgt);
		}
	}

	/**
	 * Runs on the timer's thread. It stops the engine directly, then lets the handler decide
	 * through EVENT_TIMEOUT whether the owner is told.
	 */
	class TtsTimerTask extends TimerTask {

		@Override
		public void run() {

			if (mTtsEngine != null) {
				mTtsEngine.stop();
			}

			sendEvent(TTSEvent.EVENT_TIMEOUT);
			AILog.d(TAG, "fail to play tts\n");
		}
	}

}

/*
 * Runs a voice-driven flow for sending a spoken message through WeChat, as a state machine
 * advanced by TTS and ASR callbacks. sendWeiXin plays a prompt in STATE_TTS_WX_TIPS, and when that
 * playback completes, recognition starts. A final recognition result either exits on the exit
 * command or plays a second prompt in STATE_TTS_WX_SETCONTENT. When that prompt completes, the
 * module either launches WeiXinMsgSendActivity with the result's audio URL and text, or plays a
 * not-installed notice. mState, mContext and resultJsonParser are shared across the callbacks, and
 * sendWeiXin must run first because it sets the context, TTS module and dialog handler that later
 * calls use.
 */
package com.syrerel.wechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.syrerel.UIEventHandler;
import com.syrerel.DialogHandler;
import com.syrerel.FlowHandler;
import com.syrerel.R;
import com.syrerel.UIMessageHelper;
import com.syrerel.common.util.AILog;
import com.syrerel.module.ASRModule;
import com.syrerel.module.TTSModule;
import com.syrerel.util.AIErrorConverter;
import com.syrerel.wxapi.WeiXinShareUtil;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.export.listeners.AITTSListener;

public class WeiXinModule {
	private final String TAG = WeiXinModule.class.getSimpleName();
	private ASRModule mASRModule;
	
	private TTSModule ttsModule;
	private WeiXinTTSListenerImpl ttsListener;
	private DialogHandler mDialogHandler;

	public enum WeiXinModuleState {
		STATE_IDLE,
		STATE_TTS_WX_TIPS,
		STATE_TTS_WX_SETCONTENT,
		STATE_TTS_WX_NOTINSTALL,
		STATE_WX_SEND,

		STATE_ERROR
	}

	/**
	 * Set by speak before each prompt and read by the TTS completion callback to pick the next
	 * step; STATE_IDLE marks the flow as not running.
	 */
	private WeiXinModuleState mState = WeiXinModuleState.STATE_IDLE;
	private static WeiXinModule mWeiXinModule;
	private Context mContext;
	/**
	 * Holds the last final JSON recognition result so onCompletion can read its audio URL and text
	 * after the second prompt; cleared on exit.
	 */
	private JSONResultParser resultJsonParser = null;

	private WeiXinModule() {
	}

	public synchronized static WeiXinModule getInstance() {
		if (mWeiXinModule == null) {
			mWeiXinModule = new WeiXinModule();
		}
		return mWeiXinModule;
	}

	/**
	 * The ASR engine is fetched and initialized once and reused until destroyWeiXinModule clears
	 * the field.
	 */
	private void initASRModule(Context ctx) {
		if (mASRModule == null) {
			mASRModule = ASRModule.getInstance(ctx);
			mASRModule.initASR(2,new AICloudASRListenerImpl()); 
		}
	}

	private void startASR() {
		// The start UI event is sent only when startASR returns 0.
		if (mASRModule.startASR(2) == 0) {
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_START, null);
		}
	}

	private void stopASR() {
		mASRModule.stopASR();
	}

	/**
	 * The TTS module and dialog handler are refreshed on every call, but initTTS runs only while
	 * ttsListener is null, that is on the first call or after destroyWeiXinModule.
	 */
	private void initWeiXinTtsEngine(Context ctx, DialogHandler logicHandler) {
		mDialogHandler = logicHandler;
		ttsModule = TTSModule.getInstance(ctx,logicHandler.getLooper());
		if (ttsListener == null) {
			ttsListener = new WeiXinTTSListenerImpl();
			ttsModule.initTTS(3,ttsListener);
		}
	}

	public void sendWeiXin(Context ctx, FlowHandler flowHandler) {
		mContext = ctx;
		initWeiXinTtsEngine(mContext, (DialogHandler) flowHandler.getmLogicHandler());
		initASRModule(mContext);
		speak("请说内容", null, WeiXinModuleState.STATE_TTS_WX_TIPS);
	}

	private void speak(String word, Object obj, WeiXinModuleState weiXinModuleState) 
	{
		// Set before playback so this prompt's completion callback reads the new state.
		mState = weiXinModuleState;
		AILog.d(TAG, "weixin tts:" + word + ",state=" + mState);
		UIMessageHelper.getInstance().sendInfoToDebugView(
				mContext,
				"speak:" + word + ",state=" + mState);
		UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_START, word);
		ttsModule.speak(3, word, obj);
	}

	public void destroyWeiXinModule() {
		// Stops first so nothing is left running, and clears the listener so the next sendWeiXin
		// initializes TTS again.
		stopWeiXinModule();
		if (ttsModule != null) {
			ttsModule.destroy(3);
			ttsModule = null;
			ttsListener = null;
		}

		if (mASRModule != null) {
			mASRModule.destroyASR(2);
			mASRModule = null;
		}
	}

	public void stopWeiXinModule() {
		// The state goes to idle before stopping, so any TTS completion that follows matches no
		// branch in onCompletion and starts nothing.
		mState = WeiXinModuleState.STATE_IDLE;
		if (ttsModule != null)
			ttsModule.stop(3);

		if (mASRModule != null)
			mASRModule.cancelASR();
	}

	public void exitWeiXinModuleAndgotoMainFlow() {
		AILog.d(TAG, "exitWeiXinModuleAndgotoMainFlow:" + mState);
		resultJsonParser = null;
		// Only a running flow posts MSG_INTERACTION_EXIT; stopWeiXinModule resets the state to
		// idle, so a second call posts nothing.
		if (mState != WeiXinModuleState.STATE_IDLE) {
			stopWeiXinModule();
			Message.obtain(mDialogHandler.getmFlowHandler(),
					FlowHandler.MSG_INTERACTION_EXIT).sendToTarget();
		}
	}

	private class AICloudASRListenerImpl implements AIASRListener {

		@Override
		public void onInit(int status) {
			if (status == 0) {
				AILog.d(TAG, "初始化成功!");
			} else {
				AILog.d(TAG, "初始化失败!code:" + status);
			}
		}

		@Override
		public void onBeginningOfSpeech() {
			AILog.d(TAG, "检测到说话");			
		}

		@Override
		public void onEndOfSpeech() {
			AILog.d(TAG, "检测到语音停止，开始识别...\n");
			UIMessageHelper.getInstance().sendUIEvent(
					UIEventHandler.MSG_UIEVENT_ASR_STOP, null);
		}

		@Override
		public void onReadyForSpeech() {
			AILog.d(TAG, "请说话...");
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_VOLUME, rmsdB);
		}

		@Override
		public void onError(AIError error) {
			AILog.d(TAG, error.toString());
			String toast = AIErrorConverter.convertAIError(error.getErrId());
			// Spoken in STATE_ERROR, so when playback ends onCompletion exits to the main flow.
			WeiXinModule.this.speak(toast, null, WeiXinModuleState.STATE_ERROR);
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext,
					"微信：" + error);
		}

		@Override
		public void onResults(final AIResult result) {
			// Only JSON results with eof equal to 1 are acted on; partial results and a null rec
			// are ignored.
			if(result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON){
				AILog.e(TAG, "results:" + result);
				resultJsonParser = new JSONResultParser(result.getResultObject().toString());
				if (resultJsonParser.getEof() == 1) {
					String rec = resultJsonParser.getRec();
					if (rec != null) {
						// strip punctuation before comparing with the exit command
						String text = rec.replaceAll("[，。！？,.!?]", "");
						// Exact match after stripping, so the exit command followed by a
						// full-width or ASCII stop still exits, while any other text goes on to
						// the contact prompt.
						if (text.equals("退出")) {
							exitWeiXinModuleAndgotoMainFlow();
						} else {
							speak("请选择联系人",
									null, WeiXinModuleState.STATE_TTS_WX_SETCONTENT);
						}
					}
				}
			}        
		}

		@Override
		public void onRecordReleased() {

		}

	}

	class WeiXinTTSListenerImpl implements AITTSListener {
		public WeiXinTTSListenerImpl() {
		}

		@Override
		public void onError(AIError error) {
			AILog.d(TAG,
					"onError state=" + String.valueOf(mState) + "error= + "
							+ error);

			// A TTS error counts as finished playback, so the state machine still advances.
			onCompletion();
		}

		@Override
		public void onInit(int status) {
			AILog.d(TAG, "weixin tts init:" + status);
		}

		@Override
		public void onProgress(int currentTime, int totalTime,
				boolean isRefTextTTSFinished) {

		}

		@Override
		public void onCompletion() {
			AILog.w(TAG, "onCompletion state=" + String.valueOf(mState));
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_END, null);
			if (mState == WeiXinModuleState.STATE_TTS_WX_TIPS) {
				startASR();
			} else if (mState == WeiXinModuleState.STATE_TTS_WX_SETCONTENT) {
				if (WeiXinShareUtil.getInstance(mContext).isWXAppInstalled()) {
					// After this, later completions match no branch; the flow is ended by
					// WXEntryActivity's response handler.
					mState = WeiXinModuleState.STATE_WX_SEND;
					
					String url = resultJsonParser.getAudioUrl();
					String rec = resultJsonParser.getRec();
					AILog.w(TAG,
							resultJsonParser + " , url:" + url + " ,rec" + rec);
					Intent intent = new Intent(mContext, WeiXinMsgSendActivity.class);
					// Android requires this flag when starting an activity from a context that is
					// not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					Bundle bundle = new Bundle();
					bundle.putString(WeiXinMsgSendActivity.AUDIO_URL, url);
					bundle.putString(WeiXinMsgSendActivity.REC, rec);
					intent.putExtras(bundle);
					
					mContext.startActivity(intent);
				} else {
					// Spoken in STATE_TTS_WX_NOTINSTALL, whose completion exits to the main flow.
					String notInstall = mContext
							.getString(R.string.not_install_weixin);
					WeiXinModule.this.speak(notInstall, null,
							WeiXinModuleState.STATE_TTS_WX_NOTINSTALL);
				}
			} else if (mState == WeiXinModuleState.STATE_TTS_WX_NOTINSTALL
					|| mState == WeiXinModuleState.STATE_ERROR) {
				exitWeiXinModuleAndgotoMainFlow();
			}
		}

		@Override
		public void onReady() {
			AILog.w(TAG, "onReady state=" + String.valueOf(mState));
		}

	}

}

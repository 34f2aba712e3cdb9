/*
 * Announces an incoming call by voice and lets the user answer, reject or, when enabled, reply by
 * SMS, using wake words instead of touch. The single instance starts a looping ringtone, mutes the
 * ring stream and raises media volume, then after 3 s stops the ringtone and shows a confirm
 * dialog. Through the adaptor overrides the dialog speaks via startTTS and listens via
 * startWakeup. Each TTS completion restores audio and schedules the dialog again 5 s later, until
 * interrupt, incomingOffHook, callEnd or dismissal cancels the repeat and restores ring mute and
 * media volume.
 */
package com.syrerel.phone;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.text.TextUtils;

import com.syrerel.UIEventHandler;
import com.syrerel.DialogHandler;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIMessageHelper;
import com.syrerel.bean.ContactInfo;
import com.syrerel.bean.TTSContentInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.common.widget.VoiceDialog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.module.TTSModule;
import com.syrerel.sms.SMSSendModule;
import com.syrerel.util.CallUtils;
import com.syrerel.util.TTSContentParser;
import com.syrerel.wakeup.LocalWakeupEngineFactory;
import com.syrerel.wakeup.WakeupEngine;
import com.syrerel.wakeup.WakeupManagerContext;
import com.syrerel.wakeup.WakeupModListener;
import com.quavador.AIError;
import com.quavador.export.listeners.AITTSListener;

/**
 * 来电接听相关辅助类
 */
public class IncomingCallModule extends VoiceDialog.VoiceAdaptor {
	private final String TAG = "IncomingCallModule";
	/**
	 * Set by startWakeup; the wake-up listener reports results, errors and timeouts to it, and
	 * stopWakeup clears it only when no dialog is showing.
	 */
	private VoiceDialog.OnWakeupCallback mWakeupCallback;// 唤醒完成时的回调
	/**
	 * Dialog of the current call; its token and dismiss listeners act only when the dialog they
	 * receive is this field, so a dialog from an earlier call that fires late does nothing.
	 */
	private VoiceDialog mVoiceDialog;// <确定|取消>
	private static IncomingCallModule mPhoneModule;

	/**
	 * Creates a local wake-up engine and client from the application's wake-up manager and
	 * attaches one listener that lives as long as the singleton.
	 */
	private IncomingCallModule() {
		mAudioManager = (AudioManager) MyApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
		WakeupManagerContext wm = MyApplication.getApplication().getWakeupManager();
		mWakeupEngine = new WakeupEngine(wm, MyApplication.getContext(),
				LocalWakeupEngineFactory.LocalWakeupEngineType.AI_LOCAL_WAKEUP);
		mWakeupModListener = new WakeupModListenerImpl();
		mWakeupClient = wm.getWakeupClient(mWakeupEngine);
		mWakeupClient.setWakeupListener(mWakeupModListener);
	}

	/**
	 * mDialogHandler is assigned here after construction, and initPhoneModuleTtsEngine takes its
	 * looper, so the instance must be obtained through this method before incomingCall.
	 */
	public static synchronized IncomingCallModule getInstance() {
		if (mPhoneModule == null) {
			mPhoneModule = new IncomingCallModule();
			mPhoneModule.mDialogHandler = MyApplication.getApplication().getDialogHandler();
		}
		return mPhoneModule;
	}

	private Context mContext;
	private DialogHandler mDialogHandler;
	private Handler delayHandler = new Handler();

	/**
	 * mContext must be set before generateConfirmVoiceDialog, which reads a resource flag from it;
	 * an empty name becomes "陌生人", so the prompt reads "接听陌生人的电话，".
	 */
	public void incomingCall(Context context, final ContactInfo contactInfo, final String incomingNumber) {
		mContext = context;
		//TTS内容收集
		mTTSContentInfo = TTSContentParser.getInstance().getTTSContentInfo();
		mTTSContentInfo.reset();
		mTTSContentInfo.setDomain("来电");
		TTSContentInfo.ContactBean contactBean = new TTSContentInfo.ContactBean();
		contactBean.name = contactInfo.getName();
		contactBean.num = incomingNumber;
		contactBean.photoThumbUrl = contactInfo.getPhotoThumbUri();
		TTSContentParser.getInstance().incomingCallReceived(contactBean);

		initPhoneModuleTtsEngine(context);
		String name = contactInfo.getName();
		if (TextUtils.isEmpty(name)) {
			name = "陌生人";
		}
		mVoiceDialog = generateConfirmVoiceDialog("接听" + name + "的电话，", incomingNumber);

		playRingTone(mContext, RingtoneManager.TYPE_RINGTONE);
		adjustRingtoneMode(name);
		adjustMediaSystemVolume();
	}

	private TTSContentInfo mTTSContentInfo;

	/**
	 * Unlike callEnd, keeps mTTSContentInfo, so a later callEnd still reports the end of the
	 * answered call.
	 */
	public void incomingOffHook() {
		if (mTTSContentInfo != null) {
			mTTSContentInfo.reset();//重置
			TTSContentParser.getInstance().incomingCallOffHook();
		}
		interrupt();
	}

	public void callEnd() {
		if (mTTSContentInfo != null) {
			mTTSContentInfo.reset();//重置
			TTSContentParser.getInstance().incomingCallEnd();
			mTTSContentInfo = null;//end
		}
		interrupt();
	}

	/**
	 * Removing repeatRunnable before dropping the dialog stops a scheduled re-show from reaching a
	 * dialog that is being torn down.
	 */
	public void interrupt() {

		restoreMediaSystemVolume();

		restoreRingtoneMode();

		stopRingTone();

		delayHandler.removeCallbacks(repeatRunnable);

		if (mVoiceDialog != null) {
			if (mVoiceDialog.isShowing()) {
				mVoiceDialog.dismiss();
			}
			mVoiceDialog = null;
		}
	}

	/**
	 * Runs 3 s after ringing starts and 5 s after each finished prompt; it re-mutes the ring
	 * stream because TTS completion unmuted it, then showing the dialog speaks the prompt again.
	 */
	private Runnable repeatRunnable = new Runnable() {//延迟重复播报
		@Override
		public void run() {
			AILog.d(TAG, "repeatRunnable");
			stopRingTone();
			if (mVoiceDialog.isShowing()) {
				mVoiceDialog.dismiss();
			}
			mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
			mVoiceDialog.show();
		}
	};

	private AudioManager mAudioManager;
	/**
	 * -1 marks "not saved"; only the media value is written back, while ring volume and mode are
	 * saved but only logged.
	 */
	private int currentStreamMusicVolume = -1, currentStreamRingtoneVolume = -1, currentRingtoneMode = -1;

	private void adjustRingtoneMode(String name) {//响铃
		// The name argument does not affect this method; it only saves ring state, mutes the ring
		// stream and gives the ringtone 3000 ms before repeatRunnable takes over.
		currentStreamRingtoneVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		currentRingtoneMode = mAudioManager.getRingerMode();
		mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);//设置为静音，播放语音通知

		delayHandler.postDelayed(repeatRunnable, 3000); // 延迟后停止铃声并显示语音对话框
	}

	private MediaPlayer mRingToneMediaPlayer;

	private void playRingTone(Context context, int type) {
		// Only one player exists at a time; MediaPlayer.create returns null when it cannot prepare
		// the ringtone URI, and then no ringtone plays.
		if (mRingToneMediaPlayer == null) {
			mRingToneMediaPlayer = MediaPlayer.create(context, RingtoneManager.getActualDefaultRingtoneUri(context, type));
			if (mRingToneMediaPlayer != null) {
				mRingToneMediaPlayer.setLooping(true);
				mRingToneMediaPlayer.start();
			}
		}
	}

	private void stopRingTone() {
		if (mRingToneMediaPlayer != null) {
			if (mRingToneMediaPlayer.isPlaying()) {
				mRingToneMediaPlayer.stop();
			}
			// Releasing and nulling lets the next playRingTone build a fresh player.
			mRingToneMediaPlayer.release();
			mRingToneMediaPlayer = null;
		}
	}

	private void restoreRingtoneMode() {
		AILog.d(TAG, "restoreRingtoneVolume currentStreamRingtoneVolume:" + currentStreamRingtoneVolume);
		// Only unmutes the ring stream; the saved ring mode is not applied.
		mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
	}

	/** 当后台播报时，如果媒体音量过小，则调整到预定大小 **/
	private void adjustMediaSystemVolume() {
		// Example: max 15 gives suggestVolume 9 (15 × 0.6); a current volume of 5 is raised to 9
		// and later restored to 5, while 12 is left alone but still saved.
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentStreamMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int suggestVolume = (int) ((float) max * 0.6f);
		AILog.d(TAG, "currentStreamMusicVolume:" + currentStreamMusicVolume + " ,suggestVolume:" + suggestVolume + " ,max:" + max);
		if (currentStreamMusicVolume < suggestVolume) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, suggestVolume, 0);
		}
	}

	private void restoreMediaSystemVolume() {
		// Called from interrupt, TTS completion and error and dialog dismissal, so it can run
		// several times per call; each run writes the same saved value.
		if (currentStreamMusicVolume != -1) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentStreamMusicVolume, 0);
		}
	}

	/**
	 * One instance serves every prompt; startTTS swaps its callback before each speak.
	 */
	class PhoneTTSListenerImpl implements AITTSListener {// TTSListener

		private VoiceDialog.OnTTSCallback mCallback;

		public void setOnTTSCallback(VoiceDialog.OnTTSCallback callback) {
			this.mCallback = callback;
		}

		@Override
		public void onCompletion() {
			AILog.d(TAG, "PhoneTTSListenerImpl -- onCompletion(), mCallback=" + mCallback);
			if (mCallback != null) {
				mCallback.onStart();
			}

			restoreRingtoneMode();
			restoreMediaSystemVolume();

			//这里做5s延时后，重复播报，直到通话结束
			if (mVoiceDialog != null) {
				delayHandler.postDelayed(repeatRunnable, 5000);
			}

			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_END, null);
		}

		@Override
		public void onError(AIError error) {
			AILog.d(TAG, "PhoneTTSListenerImpl --  onError(), mCallback=" + mCallback + "error= + " + error);
			if (mCallback != null) {
				mCallback.onStart();
			}

			// Restores audio but schedules no repeat, so a failed prompt ends the repeating
			// announcement.
			restoreRingtoneMode();
			restoreMediaSystemVolume();
		}

		@Override
		public void onReady() {
			AILog.d(TAG, "PhoneTTSListenerImpl onReady()");
		}

		@Override
		public void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {
		}

		@Override
		public void onInit(int status) {
			AILog.d(TAG, "PhoneTTSListenerImpl tts init:" + status);
		}
	}

	private PhoneTTSListenerImpl mTTSListener;

	private TTSModule mTTSModule;

	private void initPhoneModuleTtsEngine(Context context) {
		// TTSModule is fetched on every call, but the listener is created and the engine
		// initialised only the first time; id 8 here is the same id speak and stop use.
		mTTSModule = TTSModule.getInstance(context, mDialogHandler.getLooper());
		if (mTTSListener == null) {
			mTTSListener = new PhoneTTSListenerImpl();
			mTTSModule.initTTS(8, mTTSListener);
		}
	}

	@Override
	protected boolean startTTS(String uttId, VoiceDialog.OnTTSCallback callback) {
		UIMessageHelper.getInstance().sendInfoToDebugView(mContext, "speak:" + uttId);

		// The callback is bound before speak so completion and error reach the dialog that asked
		// for this prompt.
		mTTSListener.setOnTTSCallback(callback);
		UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_START, uttId);
		mTTSModule.speak(8, uttId, null);
		return true;
	}

	@Override
	protected boolean stopTTS() {
		// Requests are ignored while the confirm dialog is showing so its prompt is not cut off;
		// the result is true in both branches.
		if (mVoiceDialog != null && mVoiceDialog.isShowing()) {
			AILog.d(TAG, "stopTTS(), cannot stop, used by mVoiceDialog=" + mVoiceDialog);
		} else {
			AILog.d(TAG, "stopTTS()");
			if (mTTSModule != null) {
				mTTSModule.stop(8);
			}
		}
		return true;
	}

	/**
	 * Maps engine events to the dialog callback: errors become ERROR, a tick becomes TIMEOUT and
	 * stops the client, and a detected word becomes onResult followed by SUCCESS.
	 */
	class WakeupModListenerImpl implements WakeupModListener{

		@Override
		public void onError(AIError error) {
			AILog.e(TAG, "onError(), mWakeupCallback=" + mWakeupCallback);
			if (mWakeupCallback != null) {
				mWakeupCallback.onStop(VoiceDialog.ErrorCode.ERROR);
			}
		}

		@Override
		public void onWakeup(int id, String word, String score, String info, double confidence) {
			wakeUpSuccess(word);
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_WAKEUP_SUCCESS, null);
		}

		@Override
		public void onWakeupStart(int type) {
			// Type 0 is reported as a successful start with the hint text; any other value as a
			// failed start.
			if(type==0){
				String wakeupTips = mContext.getString(R.string.wakeup_playorcancel_sms);
				UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_WAKEUP_START_SUCCESSED, wakeupTips);
			}else{
				UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_WAKEUP_START_FAILED, null);
			}
		}

		@Override
		public void onWakeupStop() {
		}

		@Override
		public void onNoVoice() {
		}

		@Override
		public void onTick() {
			AILog.d(TAG, "onTick(), mWakeupCallback=" + mWakeupCallback);
			if (mWakeupCallback != null) {
				mWakeupCallback.onStop(VoiceDialog.ErrorCode.TIMEOUT);
			}

			mWakeupClient.stop();
		}

	}

	private WakeupModListenerImpl mWakeupModListener;
	private WakeupEngine mWakeupEngine;
	private WakeupManagerContext.IWakeupClient mWakeupClient;

	public void wakeUpSuccess(String result) {
		AILog.d(TAG, "wakeUpSuccess result:" + result + ", mWakeupCallback=" + mWakeupCallback);
		// onResult() releases the dialog, and its stopWakeup() clears mWakeupCallback.
		VoiceDialog.OnWakeupCallback callback = mWakeupCallback;
		// Using the local copy, onStop still reaches the callback that received the result.
		if (callback != null) {
			callback.onResult(result);
			callback.onStop(VoiceDialog.ErrorCode.SUCCESS);
		}
	}

	@Override
	protected boolean startWakeup(int timeout, VoiceDialog.OnWakeupCallback callback) {
		mWakeupCallback = callback;

		// 先停掉再重新启动
		mWakeupClient.stop();
		mWakeupClient.start(timeout);
		if (mWakeupCallback != null) {
			mWakeupCallback.onStart();
		}
		return true;
	}

	@Override
	protected boolean stopWakeup() {
		// While the dialog is showing, listening continues and the callback is kept, so wake words
		// still answer or reject the call.
		if (mVoiceDialog != null && mVoiceDialog.isShowing()) {
			AILog.d(TAG, "stopWakeup(), cannot stop, used by mVoiceDialog=" + mVoiceDialog);
		} else {
			AILog.d(TAG, "stopWakeup()");
			mWakeupClient.stop();
			mWakeupCallback = null;
		}

		return true;
	}

	/**
	 * The positive word answers, the negative word ends the call and the neutral word, only when
	 * the resource flag is true, ends the call and sends the stored auto-reply text.
	 */
	private VoiceDialog generateConfirmVoiceDialog(String desc, final String number) {
		final boolean smsReplayCmdEnable = mContext.getResources().getBoolean(
				R.bool.config_incomingcall_smsreplay_cmd_enable);
		VoiceDialog voiceDialog = new VoiceDialog.Builder(this).setMessage(desc, null)
				.setPositiveToken("确定", new VoiceDialog.OnTokenListener() {

					@Override
					public void onWakeup(VoiceDialog dialog, Object usrObject) {
						if (dialog == mVoiceDialog) {
							CallUtils.answerRingingCall(mContext);
						}
					}
				}).setNegativeToken("取消", new VoiceDialog.OnTokenListener() {
					@Override
					public void onWakeup(VoiceDialog dialog, Object usrObject) {
						if (dialog == mVoiceDialog) {
							CallUtils.endCall(mContext);
						}
					}
				}).setNeutralToken(smsReplayCmdEnable ? "短信回复" : null, smsReplayCmdEnable ? new VoiceDialog.OnTokenListener() {
					@Override
					public void onWakeup(VoiceDialog dialog, Object usrObject) {
						if (dialog == mVoiceDialog) {
							// 结束通话
							CallUtils.endCall(mContext);
							// 发送短信
							String sms = PrefHelper.getSMSAutoReplyContent(MyApplication.getContext());
							AILog.d(TAG, "wakeupword 短信回复 active. endCall and send sms:" + sms);
							// The receiver is registered before sending, and the number is the one
							// captured when this dialog was built.
							SMSSendModule sendModule = SMSSendModule.getInstance(mContext, MyApplication.getApplication()
									.getDialogHandler());
							sendModule.registerSendSmsReceiver();
							sendModule.sendSMS(number, sms);
						}
					}
				} : null).setDismissListener(new VoiceDialog.OnDismissListener() {
					@Override
					public void onDismiss(VoiceDialog dialog, Object usrObject, VoiceDialog.ErrorCode err) {
						if (dialog == mVoiceDialog) {
							// The TIMEOUT and other error branches do nothing, so every dismiss
							// code leads to the same cleanup.
							if (err == VoiceDialog.ErrorCode.TIMEOUT) {
							} else if (err != VoiceDialog.ErrorCode.SUCCESS) {
							}
							AILog.d(TAG, "ConfirmVoiceDialog Dismiss.");

							delayHandler.removeCallbacks(repeatRunnable);

							//恢复相关铃声状态等
							restoreRingtoneMode();
							restoreMediaSystemVolume();
						}
					}
				}).create();
		AILog.d(TAG, "generateConfirmVoiceDialog(), voiceDialog=" + voiceDialog);
		return voiceDialog;
	}
}

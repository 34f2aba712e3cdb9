/*
 * Speaks queued notifications to the user one at a time through a voice dialog, and hands control
 * back to the main flow when none are left. getInstance creates one shared instance. That instance
 * binds to NotificationPeekerService, registers itself as its callback, and forwards each
 * new-notification signal to the flow handler as MSG_NOTIFICATION_ARISE. performAction prepares
 * text-to-speech and pops the newest record into a dialog built on this object as its
 * VoiceAdaptor, so the dialog's speech and wakeup hooks run here. When that dialog ends or hears
 * the cancel word, handleNext pops the next record or posts MSG_INTERACTION_EXIT.
 */
package com.syrerel.notification;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;

import com.syrerel.UIEventHandler;
import com.syrerel.DialogHandler;
import com.syrerel.FlowHandler;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIMessageHelper;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.AppUtils;
import com.syrerel.common.widget.VoiceDialog;
import com.syrerel.common.widget.VoiceDialog.ErrorCode;
import com.syrerel.common.widget.VoiceDialog.OnDismissListener;
import com.syrerel.common.widget.VoiceDialog.OnTTSCallback;
import com.syrerel.common.widget.VoiceDialog.OnTokenListener;
import com.syrerel.common.widget.VoiceDialog.OnWakeupCallback;
import com.syrerel.common.widget.VoiceDialog.VoiceAdaptor;
import com.syrerel.module.TTSModule;
import com.syrerel.notification.NotificationPeekerService.ServiceCallback;
import com.syrerel.wakeup.LocalWakeupEngineFactory;
import com.syrerel.wakeup.WakeupEngine;
import com.syrerel.wakeup.WakeupManagerContext;
import com.syrerel.wakeup.WakeupModListener;
import com.quavador.AIError;
import com.quavador.export.listeners.AITTSListener;

public class NotificationPeeker extends VoiceAdaptor implements
		ServiceCallback {

	private static final String TAG = "NotificationPeeker";
	/**
	 * Spoken word registered as the dialog's negative token; hearing it moves on to the next
	 * notification.
	 */
	private static final String WAKEUP_WRD_CANCEL = "取消";
	private static final String WAKEUP_WRD_CONF = "确定";
	/**
	 * Single instance returned by getInstance; valueChanged forwards the signal only while this is
	 * set.
	 */
	private static NotificationPeeker mNotificationPeeker;
	private Context mContext;
	private Service mNotificationPeekerService;
	/**
	 * Dialog currently speaking a notification, or null. Its callbacks compare against this field,
	 * so events from a dialog that has already been replaced are ignored.
	 */
	private VoiceDialog mVoiceDialog;
	private TTSModule mTTSManager;
	/**
	 * Created together with mTTSManager in initTtsEngine and cleared with it in destroy; startTTS
	 * reaches the dialog's callback through it.
	 */
	private TTSListenerImpl mTTSListener;
	private WakeupModListenerImpl mWakeupModListener;
	/**
	 * Callback of the session started by startWakeup; wakeup results, timeouts and errors are
	 * reported to it, and stopWakeup clears it.
	 */
	private OnWakeupCallback mWakeupCallback;
	private WakeupEngine mWakeupEngine;
	private WakeupManagerContext.IWakeupClient mWakeupClient;
	private DialogHandler mDialogHandler;
	/**
	 * Set as soon as a bind is requested and cleared on disconnect or unbind, so doUnbindService
	 * only unbinds after a bind request.
	 */
	private boolean mIsBound;
	private ServiceConnection mConnection;

	/**
	 * The dialog handler taken from the flow handler supplies two things: the looper used for TTS,
	 * and the flow handler that receives MSG_NOTIFICATION_ARISE and MSG_INTERACTION_EXIT.
	 */
	private NotificationPeeker(Context context, FlowHandler flowHandler) {
		mContext = context;
		mDialogHandler = (DialogHandler) flowHandler.getmLogicHandler();

		WakeupManagerContext wakeupManager = MyApplication.getApplication().getWakeupManager();
		mWakeupEngine = new WakeupEngine(wakeupManager, context,
				LocalWakeupEngineFactory.LocalWakeupEngineType.AI_LOCAL_WAKEUP);
		mWakeupModListener = new WakeupModListenerImpl();
		mWakeupClient = wakeupManager.getWakeupClient(mWakeupEngine);
		mWakeupClient.setWakeupListener(mWakeupModListener);

		doBindService();
	}

	/**
	 * Synchronized so concurrent first calls create one instance; later calls ignore their
	 * arguments and return the existing one.
	 */
	public static synchronized NotificationPeeker getInstance(Context context,
			FlowHandler flowHandler) {
		if (mNotificationPeeker == null) {
			mNotificationPeeker = new NotificationPeeker(context, flowHandler);
		}

		return mNotificationPeeker;
	}

	/**
	 * Dismisses any dialog and stops wakeup, then releases TTS. Nulling mTTSManager lets a later
	 * performAction initialise it again.
	 */
	public void destroy() {
		AILog.d(TAG, "destroy(), dialog is showing? "
				+ (mVoiceDialog != null && mVoiceDialog.isShowing()));
		cancelAction();
		if (mTTSManager != null) {
			mTTSManager.destroy(5);
			mTTSManager = null;
			mTTSListener = null;
		}
	}

	@Override
	public void valueChanged(NotificationRecord value) {
		if (mNotificationPeeker != null) {
			Message.obtain(mDialogHandler.getmFlowHandler(),
					FlowHandler.MSG_NOTIFICATION_ARISE).sendToTarget();
		}
	}

	/**
	 * create connection to NotificationPeekerService
	 */
	void doBindService() {
		AILog.d(TAG, "doBindService(), SDK=" + Build.VERSION.SDK_INT
				+ ", mIsBound=" + mIsBound);
		// When notification listening is not supported nothing is bound, so
		// mNotificationPeekerService stays null and performInternalAction keeps returning false.
		if (AppUtils.isSupportNotificationListener(mContext)) {
			// The connection object is created once and reused by later binds, so unbind receives
			// the same instance that was bound.
			if (mConnection == null) {
				mConnection = new ServiceConnection() {
					public void onServiceConnected(ComponentName className,
							IBinder service) {
						AILog.d(TAG, "onServiceConnected(), mIsBound ? "
								+ mIsBound);
						// The service's onBind returns its LocalBinder for this explicit intent,
						// which is what makes this cast hold.
						mNotificationPeekerService = ((NotificationPeekerService.LocalBinder) service)
								.getService();
						((NotificationPeekerService.LocalBinder) service)
								.registerCallback(NotificationPeeker.this);
					}

					public void onServiceDisconnected(ComponentName className) {
						AILog.d(TAG, "onServiceDisconnected(), mIsBound ? "
								+ mIsBound);
						// This is called when the connection with the service
						// has been unexpectedly disconnected.
						mNotificationPeekerService = null;
						// With the flag cleared, doUnbindService does nothing, and the null
						// service makes the next performInternalAction request a new bind.
						mIsBound = false;
					}
				};
			}

			mContext.bindService(new Intent(mContext,
					NotificationPeekerService.class), mConnection,
					Context.BIND_AUTO_CREATE);
			// Marked bound right after the request, before onServiceConnected arrives; until then
			// the service reference is still null.
			mIsBound = true;
		}
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			if (mConnection != null) {
				mContext.unbindService(mConnection);
			}
			mIsBound = false;
		}
	}

	/**
	 * Called from performAction before any dialog exists, so startTTS, which uses mTTSListener and
	 * mTTSManager, finds them ready.
	 */
	private void initTtsEngine() {
		if (mTTSManager == null) {
			mTTSManager = TTSModule.getInstance(mContext,
					mDialogHandler.getLooper());
			mTTSListener = new TTSListenerImpl();
			mTTSManager.initTTS(5, mTTSListener);
		}
	}

	/**
	 * Returns true when a notification is being spoken, and false when the service is not
	 * connected yet or nothing is queued.
	 */
	public boolean performAction() {
		AILog.d(TAG, "performAction()");
		initTtsEngine();
		return performInternalAction();
	}

	public void interrupt() {
		if (mVoiceDialog != null) {
			AILog.d(TAG, "interrupt(), dialog is showing? "
					+ mVoiceDialog.isShowing() + " , mVoiceDialog="
					+ mVoiceDialog);
		} else {
			AILog.d(TAG, "interrupt() mVoiceDialog is null.");
		}
		cancelAction();
	}

	/**
	 * Order of checks: a showing dialog returns true without popping; a missing service requests a
	 * bind and returns false; an empty archive returns false. Only after all three is the newest
	 * record popped and shown.
	 */
	private boolean performInternalAction() {
		AILog.d(TAG, "performInternalAction(), mVoiceDialog=" + mVoiceDialog);
		if (mVoiceDialog != null && mVoiceDialog.isShowing()) {
			AILog.d(TAG, "performAction(), currently the SMS has been brocasting!");
			return true;
		}

		if (mNotificationPeekerService == null) {
			AILog.d(TAG,
					"performInternalAction(), mNotificationPeekerService loss connect");
			doBindService();
			return false;
		}

		NotificationRecord nr = ((NotificationPeekerService) mNotificationPeekerService)
				.popRecord();
		if (nr == null) {
			AILog.d(TAG,
					"performInternalAction(), not notification need to be notified, bye bye!");
			return false;
		}

		// The ticker text is not null here, because the service archives only records whose
		// isInterested check passed, and that check rejects null text.
		mVoiceDialog = generateBroadcastVoiceDialog(nr.mTickerText);
		mVoiceDialog.show();
		return true;
	}

	/**
	 * generate a VoiceDialog
	 * 
	 * @param message text to broadcast
	 * @return the created dialog
	 */
	private VoiceDialog generateBroadcastVoiceDialog(final String message) {
		AILog.d(TAG, "generateBroadcastVoiceDialog(), message=" + message);
		// This object is passed as the dialog's VoiceAdaptor, so startTTS, stopTTS, startWakeup
		// and stopWakeup below serve this dialog.
		VoiceDialog voiceDialog = new VoiceDialog.Builder(this)
				.setMessage(message, null)
				.setNegativeToken(WAKEUP_WRD_CANCEL, new OnTokenListener() {
					@Override
					public void onWakeup(VoiceDialog dialog, Object usrObj) {
						// Ignoring tokens from a dialog other than the current one keeps a stale
						// dialog from advancing the queue.
						if (dialog == mVoiceDialog) {
							handleNext();
						}
					}
				}).setDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(final VoiceDialog dialog,
							Object usrObj, ErrorCode err) {
						if (dialog != mVoiceDialog) {
							return;
						}

						// An ABORT end does not advance; any other error code, success included,
						// moves on to the next notification.
						if (err == ErrorCode.ABORT) {
							// do nothing
						} else {
							handleNext();
						}
					}
				}).setVADTimeout(-1).setAutoDismiss(true).create();

		AILog.d(TAG, "generateBroadcastVoiceDialog(), voiceDialog="
				+ voiceDialog);
		return voiceDialog;
	}

	private void handleNext() {
		AILog.d(TAG, "handleNextSMS(), mVoiceDialog=" + mVoiceDialog);
		// Each step pops one more record, so notifications are read newest first until the archive
		// is empty, after which control returns to the main flow.
		if (!performInternalAction()) {
			exitAndGotoMainFlow();
		}
	}

	/**
	 * Works with no dialog present and stops the wakeup client every time, so repeated calls are
	 * harmless.
	 */
	private void cancelAction() {
		AILog.d(TAG, "stopAction(), mVoiceDialog=" + mVoiceDialog);
		if (mVoiceDialog != null) {
			if (mVoiceDialog.isShowing()) {
				mVoiceDialog.dismiss();
			}
			mVoiceDialog = null;
		}
		mWakeupClient.stop();
	}

	/**
	 * Clears the dialog and wakeup before posting MSG_INTERACTION_EXIT, so nothing from this flow
	 * keeps running after the hand-off.
	 */
	private void exitAndGotoMainFlow() {
		AILog.d(TAG, "exitAndGotoMainFlow()");
		cancelAction();
		// to main flow
		Message.obtain(mDialogHandler.getmFlowHandler(),
				FlowHandler.MSG_INTERACTION_EXIT).sendToTarget();
	}

	// for WakeupModListener
	class WakeupModListenerImpl implements WakeupModListener {
		@Override
		public void onWakeup(int command, String word, String result,
				String score, double wakeupValue) {
			// Reports the heard word to the dialog's wakeup callback before notifying the UI.
			wakeUpSuccess(word);
			UIMessageHelper.getInstance().sendUIEvent(
					UIEventHandler.MSG_UIEVENT_WAKEUP_SUCCESS,
					null);
		}

		@Override
		public void onTick() {
			AILog.d(TAG, "onTick(), mWakeupCallback=" + mWakeupCallback);
			// A tick is handled as the end of the listening window: the callback gets TIMEOUT and
			// the client is stopped.
			if (mWakeupCallback != null) {
				mWakeupCallback.onStop(ErrorCode.TIMEOUT);
			}
			mWakeupClient.stop();
		}

		@Override
		public void onWakeupStart(int status) {
			// Status 0 counts as a successful start and shows the prompt text; any other value is
			// reported as a failed start.
			if (status == 0) {
				String wakeupTips = mContext
						.getString(R.string.wakeup_playorcancel_sms);
				UIMessageHelper
						.getInstance()
						.sendUIEvent(
								UIEventHandler.MSG_UIEVENT_WAKEUP_START_SUCCESSED, wakeupTips);
			} else {
				UIMessageHelper.getInstance()
						.sendUIEvent(
								UIEventHandler.MSG_UIEVENT_WAKEUP_START_FAILED, null);
			}
		}

		@Override
		public void onWakeupStop() {
			// nothing to do
		}

		@Override
		public void onError(AIError error) {
			AILog.e(
					TAG,
					"onError(), mWakeupCallback="
							+ mWakeupCallback);
			// Errors end the session for the callback with ERROR but, unlike onTick, leave the
			// client running.
			if (mWakeupCallback != null) {
				mWakeupCallback.onStop(ErrorCode.ERROR);
			}
		}

		@Override
		public void onNoVoice() {
		}
	}

	public void wakeUpSuccess(String wakeupWord) {
		AILog.d(TAG, "wakeUpSuccess wakeupWord:" + wakeupWord
				+ ", mWakeupCallback=" + mWakeupCallback);
		// onResult may clear mWakeupCallback through stopWakeup, so keep a local reference
		OnWakeupCallback wakeupCallback = mWakeupCallback;
		if (wakeupCallback != null) {
			wakeupCallback.onResult(wakeupWord);
			wakeupCallback.onStop(ErrorCode.SUCCESS);
		}
	}

	/**
	 * Passes TTS engine events to whichever dialog callback startTTS set last: onReady becomes
	 * onStart, and completion or error becomes onStop.
	 */
	class TTSListenerImpl implements AITTSListener {

		private OnTTSCallback mCallback;

		public TTSListenerImpl() {
		}

		public void setOnTTSCallback(OnTTSCallback callback) {
			mCallback = callback;
		}

		@Override
		public void onCompletion() {
			AILog.d(TAG, "SMSTTSListenerImpl -- onCompletion(), mCallback="
					+ mCallback);
			if (mCallback != null) {
				mCallback.onStop(ErrorCode.SUCCESS);
			}

		}

		@Override
		public void onError(AIError error) {
			AILog.d(TAG, "SMSTTSListenerImpl --  onError(), mCallback="
					+ mCallback + "error= + " + error);
			if (mCallback != null) {
				mCallback.onStop(ErrorCode.ERROR);
			}
		}

		@Override
		public void onInit(int status) {
			AILog.d(TAG, "sms tts init:" + status);
		}

		@Override
		public void onReady() {
			AILog.d(TAG, "SMSTTSListenerImpl onReady() mCallback=" + mCallback);
			if (mCallback != null) {
				mCallback.onStart();
			}

		}

		@Override
		public void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {
		}
	}

	@Override
	protected boolean startTTS(String text, OnTTSCallback callback) {
		UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
				"speak:" + text);

		// The callback is swapped before speaking so that events from this utterance reach the new
		// dialog callback; this relies on initTtsEngine having run.
		mTTSListener.setOnTTSCallback(callback);
		mTTSManager.speak(5, text, null);
		return true;
	}

	@Override
	protected boolean stopTTS() {
		// While the dialog is on screen the request is ignored and true is still returned, so
		// speech keeps playing.
		if (mVoiceDialog != null && mVoiceDialog.isShowing()) {
			AILog.d(TAG,
					"stopTTS(), cannot stop, used by mVoiceDialog=" + mVoiceDialog);
		} else {
			AILog.d(TAG, "stopTTS()");
			if (mTTSManager != null) {
				mTTSManager.stop(5);
			}
		}
		return true;
	}

	@Override
	protected boolean startWakeup(int durationMs, OnWakeupCallback callback) {
		mWakeupCallback = callback;
		// A running session is stopped first, so each call restarts listening with the new
		// duration and callback; onStart fires right after start returns.
		mWakeupClient.stop();
		mWakeupClient.start(durationMs);

		if (mWakeupCallback != null) {
			mWakeupCallback.onStart();
		}
		return true;
	}

	@Override
	protected boolean stopWakeup() {
		// As in stopTTS, the request is refused while the dialog is showing, and in that case the
		// callback is kept.
		if (mVoiceDialog != null && mVoiceDialog.isShowing()) {
			AILog.d(TAG,
					"stopWakeup(), cannot stop, used by mVoiceDialog=" + mVoiceDialog);
		} else {
			AILog.d(TAG, "stopWakeup()");
			mWakeupClient.stop();
			mWakeupCallback = null;
		}
		return true;
	}
}

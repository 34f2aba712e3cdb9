/*
 * Runs the app's voice-assistant session as a state machine on one Looper. Callers, ResManager,
 * the phone-call receiver, the wake-up engine and config changes all deliver events as Messages,
 * and handleMessage acts on each one according to the current FlowState. From idle, startup waits
 * for ResManager to report ready. It then either announces a pending incoming call, SMS or
 * notification, or starts wake-up listening. A recognised wake-up word hands off to the dialog
 * handler or a feature module, and ending an interaction returns to waiting for resources. Phone
 * calls suspend the session, and shutdown releases everything and returns to idle.
 */
package com.syrerel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.auidoChan.ResManager;
import com.syrerel.bean.ContactInfo;
import com.syrerel.bean.SMSInfo;
import com.syrerel.carkitdetect.DetectConnCarKitService;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.DeviceUtil;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.model.ContactsData;
import com.syrerel.music.MusicModule;
import com.syrerel.navi.AMapNaviModule;
import com.syrerel.notification.NotificationPeeker;
import com.syrerel.phone.IncomingCallModule;
import com.syrerel.phone.PhoneCallReceiverImpl;
import com.syrerel.sms.SMSReceivedModule;
import com.syrerel.time.TimePeekingModule;
import com.syrerel.util.BeepPlayerHelper;
import com.syrerel.util.Constant;
import com.syrerel.util.EnhanStatsEventUtils;
import com.syrerel.util.StatisticsEventUtils;
import com.syrerel.util.Tools;
import com.syrerel.util.UsageStorage;
import com.syrerel.util.WakeLockHelper;
import com.syrerel.wakeup.LocalWakeupEngineFactory;
import com.syrerel.wakeup.WakeupEngine;
import com.syrerel.wakeup.WakeupManagerContext;
import com.syrerel.wakeup.WakeupModListener;
import com.syrerel.wechat.WeiXinModule;
import com.quavador.AIError;
import com.quavador.common.Util;

/**
 * Every listener here posts to this handler instead of acting directly, so mState is only changed
 * on the handler's Looper. State checks and transitions in handleMessage therefore never
 * interleave.
 */
public class FlowHandler extends Handler implements GlobalProperty.ConfigChangeListener{
	private static String TAG = FlowHandler.class.getSimpleName();
	/**
	 * MSG_APP_STARTUP needs an Integer start method in obj. MSG_RES_FAILED carries an AIError in
	 * obj, and MSG_AUDIO_CHAN_CHANGED carries an Integer channel type in obj.
	 */
	public static final int MSG_APP_STARTUP = 0;
	public static final int MSG_APP_STOP = 1;
	public static final int MSG_APP_RESTART = 2;
	public static final int MSG_APP_SHUTDOWN = -1;
	public static final int MSG_RES_READY = 3;
	public static final int MSG_RES_FAILED = 4;
	public static final int MSG_AUDIO_CHAN_CHANGED = 5;
	public static final int MSG_CONTACTS_UPDATE = 11;
	public static final int MSG_CALLLOGS_UPDATE = 12;
	public static final int MSG_RES_UPDATE_COMPLETED = 13;
	public static final int MSG_RES_HAS_READY = 14;
	public static final int MSG_GETCONTACTS_EMPTY = 15;
	public static final int MSG_SMS_RECEIVEED = 20;
	public static final int MSG_NOTIFICATION_ARISE = 21;
	public static final int MSG_UI_DISMISS = 34;
	public static final int MSG_MUSIC_START = 35;

	/**
	 * Each of these is only relayed to the debug view and to the UI as a text message.
	 */
	public static final int MSG_SYSTEM_NOTSUPPORT_BLUETOOTH = -100;
	public static final int MSG_SYSTEM_NOTSUPPORT_BLUETOOTH_SCO = -101;
	
	/**
	 * WakeupModListenerImpl posts INIT_FAILED, SUC, START_SUCCESSED, START_FAILED, STOPPED,
	 * NO_VOICE and ONTICK. handleResReady posts MSG_WAKEUP_START.
	 */
	public static final int MSG_WAKEUP_INIT_SUC = 60;
	public static final int MSG_WAKEUP_INIT_FAILED = 61;
	public static final int MSG_WAKEUP_SUC = 62;
	public static final int MSG_WAKEUP_START = 63;
	public static final int MSG_WAKEUP_START_FAILED = 64;
	public static final int MSG_WAKEUP_START_SUCCESSED = 65;
	public static final int MSG_WAKEUP_STOPPED = 67;
	public static final int MSG_WAKEUP_NO_VOICE = 68;
	public static final int MSG_WAKEUP_ONTICK = 69;
	
	// Message for interactive info
	public static final int MSG_INTERACTION_ENTER = 71;
	
	/**
	 * Besides marking the end of an interaction, this is posted by the SMS and notification branch
	 * when neither module takes the event.
	 */
	public static final int MSG_INTERACTION_EXIT = 72;
	public static final int MSG_REGISTER_HEADSET_CLICK = 73;
	public static final int MSG_UNREGISTER_HEADSET_CLICK = 74;	

	public static final int MSG_EXIT_HELP_PAGE = 80;
	
	public static final int MOD_CALL = 0;
	public static final int MOD_SND_SMS = 1;
	public static final int MOD_RCV_SMS = 2;

	/**
	 * In handleMessage, MISSED falls through into INCOMING_CALL_END, which falls through into
	 * OUTGOING_CALL_END's resume logic.
	 */
	public static final int MSG_INCOMING_CALL_START = 51;
	public static final int MSG_INCOMING_OFFHOOK = 56;
	public static final int MSG_INCOMING_CALL_END = 52;
	public static final int MSG_INCOMING_CALL_MISSED = 55;
	public static final int MSG_OUTGOING_CALL_START = 53;
	public static final int MSG_OUTGOING_CALL_END = 54;	

	/**
	 * Within this class, states are compared by identity and logged by name. getValue only returns
	 * the number fixed in the constructor and is not called here.
	 */
	public enum FlowState {
		STATE_IDLE(1000), 
		STATE_WAITING_RES_READY(1001 +23), 
		STATE_RES_READY(1001 + 24), 
		STATE_WAITING_WAKEUP(1001 + 25),
		STATE_INTERACTING(1001 + 26), 
		STATE_OUTGOING_CALLING(1001 + 27), 
		STATE_INCOMING_CALLING(1001 + 9223),
		STATE_WAITING_WAKEUP_READY(1001 + 28);

		public int getValue() {
			return value;
		}

		private int value;

		private FlowState(int v) {
			value = v;
		}
	}

	Context mContext;
	/**
	 * Starts idle and is changed only through transferState, so every transition is logged.
	 */
	private FlowState mState = FlowState.STATE_IDLE;
	/**
	 * Built once in the constructor and reused each time a wake-up client is obtained at startup.
	 */
	private WakeupEngine mWakeupEngine;
	private WakeupModListenerImpl mWakeupModListener;
	/**
	 * Bound to this handler. It is registered with the application context at startup and
	 * unregistered at shutdown. Its stored incoming number decides whether a call alert runs when
	 * resources become ready.
	 */
	public PhoneCallReceiverImpl mPhonecallReceiver;
	private ResManager mResManager;
	/**
	 * Null until the first startup from idle. It is set back to null at shutdown, so the next
	 * startup obtains a fresh client with the wake-up listener attached. Branches that use it are
	 * gated on a non-idle state.
	 */
	private WakeupManagerContext.IWakeupClient mWakeupClient;
	private MusicModule mMusicModule;
	private Handler mLogicHandler;
	private Vibrator mVibrator;
	/**
	 * Held only while a session runs with the keep-running config on; released and cleared at
	 * shutdown.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Wires collaborators only; no session starts until MSG_APP_STARTUP. Because the config
	 * listener is registered here, onConfigChanged can fire before startup. The resulting
	 * MSG_UI_DISMISS then either does nothing or is logged as invalid in the idle state.
	 */
	public FlowHandler(Context context, Looper looper) {
		super(looper);
		mContext = context;		
		WakeupManagerContext wakeupManager = MyApplication.getApplication().getWakeupManager();		
		mWakeupEngine = new WakeupEngine(wakeupManager,
				context, LocalWakeupEngineFactory.LocalWakeupEngineType.AI_LOCAL_WAKEUP_LOCAL_ASR);		
		mWakeupModListener = new WakeupModListenerImpl();
		mPhonecallReceiver = new PhoneCallReceiverImpl(mContext, this);
		mResManager = MyApplication.getApplication().getResManager();
		mMusicModule = MusicModule.getInstance(context, this);
		mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);		
		MyApplication.getApplication().getGlobalProperty().registerChangeListener(this);
	}

	/**
	 * Sets the state without any validation; callers check the current state first where it
	 * matters.
	 */
	private void transferState(FlowState next_state) {
		AILog.d(TAG, "transfer:" + mState + " to:" + next_state);
		mState = next_state;
	}

	/**
	 * Logs the event and the state before and after. Cases that require a particular state log a
	 * mismatch through trackInvalidState and otherwise leave the state alone.
	 */
	@Override
	public void handleMessage(Message msg) {
		AILog.d(TAG, "Event: " + msg.what);
		AILog.d(TAG, "Current: " + mState.name());
		super.handleMessage(msg);
		switch (msg.what) {
		case MSG_APP_SHUTDOWN:
			// Shutdown from idle does nothing, so a repeated shutdown is a no-op.
			if (mState == FlowState.STATE_IDLE) break;
			EnhanStatsEventUtils.exitApp(mContext);
			EnhanStatsEventUtils.upload(mContext, "uid", Util.getDid(mContext),
					"app_id", Constant.APPKEY ,"verson",DeviceUtil.getPackageVersion(mContext)
					);
			BeepPlayerHelper.getInsance().playBeepSync(3);
			UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
					"主流程退出");
			UIMessageHelper.getInstance().sendUIEvent(
					UIEventHandler.MSG_UIEVENT_DIALOG_SHUTDOWN, null);
			
			// Teardown order matters. Modules are stopped while mState still shows whether an
			// interaction was running, then the dialog handler is told to exit. Finally the
			// wake-up client is stopped, released and dropped, so the next startup builds a new
			// one.
			unregisterPhoneCallReceiver();			
			stopAllModules(mState);
			Message.obtain(mLogicHandler, DialogHandler.MSG_INTERACTIVE_EXIT).sendToTarget();
			mWakeupClient.stop();
			mWakeupClient.release();
			mWakeupClient=null;
			mResManager.disConnectAudioChan();
			mResManager.destroy();
			SMSReceivedModule.getInstance(mContext, this).destroySMSReceivedModule();
			NotificationPeeker.getInstance(mContext, this).destroy();
			
			MyApplication.getApplication().getAudioChanManager().clean();						
			
			// A repeating incoming-call vibration would otherwise outlive the session.
			vibrateCancel();
			if(wakeLock != null){
				WakeLockHelper.releaseWakeLock(wakeLock);
				wakeLock = null;
			}
			transferState(FlowState.STATE_IDLE);
			break;
		case MSG_APP_STARTUP:
			// obj must be an Integer start method: null is rejected here, and any other type fails
			// the cast below.
			if(msg.obj == null){
				throw new RuntimeException("MSG_APP_STARTUP must specify the start method!");
			}
			int startMethod = (Integer) msg.obj;
			// A startup while already waiting for resources skips the one-time setup below. It
			// only reconnects the audio channel and re-adds the flags.
			if (mState == FlowState.STATE_IDLE
					|| mState == FlowState.STATE_WAITING_RES_READY) {
				if (mState == FlowState.STATE_IDLE) {
					EnhanStatsEventUtils.enterApp(mContext, ""+(Integer)msg.obj);
					boolean keepRunning = mContext.getResources().getBoolean(R.bool.config_screen_off_cpu_keep_running);
					if(keepRunning){
						wakeLock = WakeLockHelper.acquireKeepCPURunningWakeLockWhenScreenOff(mContext);
					}					
					
					UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
							"主流程启动");
					transferState(FlowState.STATE_WAITING_RES_READY);
					// Registered only on the idle-to-waiting transition and unregistered only in
					// shutdown from a non-idle state, so each registration is paired with one
					// unregistration.
					registerPhoneCallReceiver();
					Message.obtain(mLogicHandler, DialogHandler.MSG_TTS_INIT).sendToTarget();
					// The callbacks only post messages, so ResManager results are handled on this
					// Looper in order with other events. The one exception is the carkit service
					// start for Bluetooth, which runs directly inside the callback.
					mResManager.setResReadyListener(new ResManager.onResChangeListener() {
						
						@Override
						public void onResReady() {
							Message.obtain(FlowHandler.this, MSG_RES_READY).sendToTarget();
						}
						
						@Override
						public void onResFailed(AIError error) {
							Message.obtain(FlowHandler.this, MSG_RES_FAILED, error).sendToTarget();
						}

						@Override
						public void onAudioChanChange(int channelType) {
							Message.obtain(FlowHandler.this, MSG_AUDIO_CHAN_CHANGED, channelType).sendToTarget();
							// 4: bluetooth headset
							if(channelType == AudioChanManager.HEADSET_TYPE_BT){
								boolean config_carkit_detect_enable = mContext.getResources().getBoolean(R.bool.config_carkit_detect_enable);
								if(config_carkit_detect_enable){
									Intent intent = new Intent(MyApplication.getContext(),DetectConnCarKitService.class);
									intent.setAction("com.syrerel.syrerel.aciton_detect_conn_carkit");
									mContext.startService(intent);
								}
							}
						}
					});
					mResManager.init();
					// Created only when absent, so one client lives from startup until shutdown
					// clears it.
					if (mWakeupClient == null) {
						WakeupManagerContext wakeupManager = MyApplication.getApplication().getWakeupManager();
						mWakeupClient = wakeupManager.getWakeupClient(mWakeupEngine);
						mWakeupClient.setWakeupListener(mWakeupModListener);
					}
					SMSReceivedModule.getInstance(mContext, this);
					NotificationPeeker.getInstance(mContext, this);
				}								
				mResManager.connectAudioChan();				
				// Flag 4 is added for every accepted startup, and flag 2 only for start methods 0
				// to 5. For example, the value 3 posted for an incoming call adds both flags,
				// while a value of 6 would add only flag 4.
				mResManager.addResFlag(4);
				if(startMethod == 0 ||
						startMethod == 1 ||
						startMethod == 2 ||
						startMethod == 3 ||
						startMethod == 4 ||
						startMethod == 5) {
					mResManager.addResFlag(2);
				}
				MyApplication.getApplication().getLogUploadHelper().setDeviceInfo(Tools.getHeadsetDeviceInfo(mContext));
			} else {
				trackInvalidState(msg.what);
			}
			break;
		case MSG_APP_RESTART:
			// Restart re-adds flag 4, and only while waiting for resources.
			if (mState == FlowState.STATE_WAITING_RES_READY) {
				mResManager.addResFlag(4);
			}else{
				trackInvalidState(msg.what);
			}
			break;
		case MSG_APP_STOP:
			// Stop removes flag 4 but keeps the session and its current state.
			if (mState != FlowState.STATE_IDLE) {
				mResManager.rmResFlag(4);
			}
			break;
		case MSG_RES_READY:
			// Ready is acted on only while waiting, so a duplicate ready report in any other state
			// is logged and ignored.
			if (mState == FlowState.STATE_WAITING_RES_READY) {
				AILog.i(TAG, "Res is Ready...");
				transferState(FlowState.STATE_RES_READY);
				handleResReady();
			}else{
				AILog.w(TAG, "on flag ready, state:" + mState);
				trackInvalidState(msg.what);
			}
			break;

		// Accepted in every state; handleResFailed decides what to do from the error id.
		case MSG_RES_FAILED:
			AILog.i(TAG, "Res is lost...");
			AIError error = (AIError)msg.obj;
			handleResFailed(error);
			break;
		case MSG_AUDIO_CHAN_CHANGED:
			if (mState == FlowState.STATE_IDLE){
				trackInvalidState(msg.what);
				break;
			}
			// Holds the Integer channel type posted by onAudioChanChange.
			int channelType = (Integer)msg.obj;			
			
			// 4: bluetooth, 2: wired, 1: no headset
			if(channelType == AudioChanManager.HEADSET_TYPE_BT){
				StatisticsEventUtils.connectedBluetoothHeadset(mContext);
				UsageStorage.instance(mContext).incConnHeadsetCnt();
			}else if(channelType == AudioChanManager.HEADSET_TYPE_WIRED){
				StatisticsEventUtils.connectedWiredHeadset(mContext);
				UsageStorage.instance(mContext).incConnHeadsetCnt();
			}else if(channelType == AudioChanManager.HEADSET_TYPE_NONE){
				StatisticsEventUtils.connectedNoneHeadset(mContext);
			}
			MyApplication.getApplication().getLogUploadHelper().setDeviceInfo(Tools.getHeadsetDeviceInfo(mContext));
			// Flag 4 is cleared and then set again, in that order; swapping the two calls would
			// leave it cleared.
			mResManager.rmResFlag(4);
			mResManager.addResFlag(4);
			
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_AUDIO_CHAN_CHANGED, null);
			
			break;	

		case MSG_SMS_RECEIVEED:
		case MSG_NOTIFICATION_ARISE:
			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "来短信了 or Notification arise " + mState);
			// While waiting for resources, the event just adds flag 2. While listening, it stops
			// wake-up and offers the event to the SMS module first, then the notification peeker,
			// and posts MSG_INTERACTION_EXIT if neither takes it. From idle, it starts a session
			// with method 2 so that handleResReady handles the event later.
			if (mState == FlowState.STATE_WAITING_RES_READY) {
				mResManager.addResFlag(2);
			} else if (mState == FlowState.STATE_WAITING_WAKEUP) {
				mWakeupClient.stop();
				transferState(FlowState.STATE_INTERACTING);
				boolean bProcessing = SMSReceivedModule
						.getInstance(mContext, this).performAction();
				AILog.d(TAG, "SMS Received Module is processing ? "
						+ bProcessing);
				if(!bProcessing){
					bProcessing = NotificationPeeker
							.getInstance(mContext, this).performAction();
					AILog.d(TAG, "Notification Peeker Module is processing ? "
							+ bProcessing);
				}
				if(!bProcessing){
					AILog.d(TAG,"NOTICE: No SMS or Notification is processing, exit interfacting state");					
					Message.obtain(this, MSG_INTERACTION_EXIT).sendToTarget();
				}
				
			} else if (mState == FlowState.STATE_IDLE) {
				Message.obtain(this, MSG_APP_STARTUP, 2).sendToTarget();				
			} else {
				trackInvalidState(msg.what);
			}
			break;
		
		case MSG_UI_DISMISS:
			// Acts only when wake-up should not continue. If the session was waiting for a wake-up
			// word, it stops listening, releases audio and drops flag 2.
			if(!isWakeupContinue(mContext)){
				if (mState == FlowState.STATE_WAITING_WAKEUP) {									
					transferState(FlowState.STATE_WAITING_RES_READY);
					rollBackToWaitingRes();
				} else {
					trackInvalidState(msg.what);
				}				
			}
			break;
		
		case MSG_MUSIC_START:/** 播放音乐音乐 音乐模块  */
			// The state moves to waiting only after shutdown is posted. The posted shutdown
			// therefore later sees a non-idle state and does tear down, and its stopAllModules
			// call skips because the state is no longer interacting.
			if (mState == FlowState.STATE_INTERACTING) {
				if(MyApplication.getApplication().getGlobalProperty().isUIShowing()){
					Tools.sendUIFinishBroadcast(mContext);
				}else{
					Message.obtain(this, MSG_APP_SHUTDOWN).sendToTarget();
				}
				transferState(FlowState.STATE_WAITING_RES_READY);			
			} else {
				trackInvalidState(msg.what);
			}
			break;
		case MSG_INCOMING_CALL_START:			
			if(mState == FlowState.STATE_INCOMING_CALLING){
				trackInvalidState(msg.what);
				break;
			}
			// With no headset, the call is ignored unless the foreground-call config is on and the
			// app is in the foreground.
			int headsetType = MyApplication.getApplication().getAudioChanManager().getPriorType();
			boolean ignore = false;
			// 1: no headset plugged
			if(AudioChanManager.HEADSET_TYPE_NONE == headsetType){
				ignore = !(MyApplication.getContext().getResources().getBoolean(R.bool.config_apponforeground_incoming_call_without_headset_enabled) 
		    			&& Tools.isAppOnForeground(mContext));
			}
			if(ignore){
				AILog.i(TAG, "ignore MT call when no headset plugged ");
				break;
			}
			
			// From idle, a session is started with method 3 instead. handleResReady picks the call
			// up later through isIncommingCallAlertNeedActivated, as long as the receiver still
			// holds the number.
			if(mState == FlowState.STATE_IDLE){
				AILog.d(TAG,"incoming call ,state is STATE_IDLE, app startup");				
				Message.obtain(FlowHandler.this, MSG_APP_STARTUP, 3).sendToTarget();
				break;
			}			
			
			stopAllModules(mState);//暂停正在进行的所有模块
			// stopAllModules only acts if an interaction was running, but the UI dialog is closed
			// in every case that reaches here.
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_DIALOG_SHUTDOWN, null);
			incomingCallProcess(); // 振动手机，进行来电提醒
			
			break;	
		case MSG_OUTGOING_CALL_START:
			/*
			 * 声音通道已经被占用，此时需要关闭UI
			 */
			if(mState == FlowState.STATE_IDLE){
				trackInvalidState(msg.what);
				break;
			}	
			
			UIMessageHelper.getInstance().sendInfoToDebugView(mContext, "检测到呼出电话");
			// The audio channel is released before modules and wake-up are stopped. The state then
			// stays outgoing-calling until a call-end message resumes the session.
			mResManager.disConnectAudioChan();
			
			stopAllModules(mState);
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_DIALOG_SHUTDOWN, null);
			
			mWakeupClient.stop();
			transferState(FlowState.STATE_OUTGOING_CALLING);
			break;
		case MSG_INCOMING_OFFHOOK:
			if(mState == FlowState.STATE_IDLE){
				trackInvalidState(msg.what);
				break;
			}	
			// Answering only stops the vibration and the dialog; the state stays incoming-calling
			// until the call ends.
			vibrateCancel();
			IncomingCallModule.getInstance().incomingOffHook();
			UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
					"检测到来电摘机");
			Message.obtain(mLogicHandler,
					DialogHandler.MSG_INTERACTIVE_STOP).sendToTarget();
			break;

		case MSG_INCOMING_CALL_MISSED:
			// No break: a missed call also runs the call-end steps, and both continue into the
			// shared resume logic below.
			UIMessageHelper.getInstance().sendInfoToDebugView(mContext, "未接来电");
			
		case MSG_INCOMING_CALL_END:
			vibrateCancel();
			IncomingCallModule.getInstance().callEnd();
			UIMessageHelper.getInstance().sendInfoToDebugView(mContext, "来电停止");
		
		case MSG_OUTGOING_CALL_END:
			if(mState == FlowState.STATE_IDLE){
				trackInvalidState(msg.what);				
			}else{				
				AudioManager am = (AudioManager)mContext.getSystemService(
						Context.AUDIO_SERVICE);
				AILog.d(TAG,"am.getmode():"+am.getMode()+" isBluetoothScoOn():"+am.isBluetoothScoOn()+" ,isBluetoothA2dpOn():"+am.isBluetoothA2dpOn()+" ,am.isMusicActive():"+am.isMusicActive() 
						+" , isWiredHeadsetOn():"+am.isWiredHeadsetOn());
				
				UIMessageHelper.getInstance().sendInfoToDebugView(mContext, "检测到停止通话");
				// A call end arriving from an unexpected non-idle state is logged, but it still
				// resumes the session by moving to waiting and adding flag 2.
				if((mState != FlowState.STATE_OUTGOING_CALLING)
						&& (mState != FlowState.STATE_INCOMING_CALLING)){
					trackInvalidState(msg.what);
				}
				transferState(FlowState.STATE_WAITING_RES_READY);
				mResManager.addResFlag(2);			
			}			
			break;

		
		case MSG_WAKEUP_SUC:
			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "唤醒成功 " + mState);
			UsageStorage.instance(mContext).incRecordCnt();
			// The bundle comes from WakeupModListenerImpl.onWakeup and holds the word under
			// wakeupWord. Two words set a dialog domain and forward the bundle to start a dialog.
			// Others hand off to WeiXinModule, AMapNaviModule, TimePeekingModule or MusicModule.
			// The find-phone word vibrates for 10000 ms and, like the last word, restarts
			// listening through WAITING_WAKEUP_READY.
			if (mState == FlowState.STATE_WAITING_WAKEUP) {
				transferState(FlowState.STATE_INTERACTING);
				Bundle bundle = (Bundle)msg.obj;
				String wakeupWord = bundle.getString("wakeupWord");
				EnhanStatsEventUtils.wakeupSuccess(mContext, wakeupWord);
				if("打电话".equals(wakeupWord)){
					EnhanStatsEventUtils.callFun(mContext, "enter");
					((DialogHandler)mLogicHandler).setDomain("打电话");
					Message.obtain(mLogicHandler, DialogHandler.MSG_INTERACTIVE_START, bundle).sendToTarget();
				}else if("发微信".equals(wakeupWord)){
					EnhanStatsEventUtils.sndWechatFun(mContext, "enter");
					WeiXinModule.getInstance().sendWeiXin(mContext, this);
				}else if("发短信".equals(wakeupWord)){
					EnhanStatsEventUtils.sndSMSFun(mContext, "enter");
					((DialogHandler)mLogicHandler).setDomain("发短信");
					Message.obtain(mLogicHandler, DialogHandler.MSG_INTERACTIVE_START,bundle).sendToTarget();
				}else if("导航".equals(wakeupWord)){
					EnhanStatsEventUtils.naviFun(mContext, "enter");
					AMapNaviModule.getInstance().startNavi(mContext, this);	
				}else if("几点了".equals(wakeupWord)){
					EnhanStatsEventUtils.expFun(mContext, "tell_time", "enter");
					TimePeekingModule.getInstance(mContext, this).tellTime();
				}else if("播放音乐".equals(wakeupWord)){
					EnhanStatsEventUtils.expFun(mContext, "play_music", "enter");
					mMusicModule.playMusic();
				}else if("查找我的手机".equals(wakeupWord)){
					EnhanStatsEventUtils.expFun(mContext, "find_dev", "enter");
					vibrateController(10000);
					transferState(FlowState.STATE_WAITING_WAKEUP_READY);					
					mWakeupClient.start(10000L);																			
				}else if("异常唤醒".equals(wakeupWord)){					
					transferState(FlowState.STATE_WAITING_WAKEUP_READY);					
					mWakeupClient.start(10000L);																			
				}					
				UIMessageHelper.getInstance().sendUIEvent(
						UIEventHandler.MSG_UIEVENT_WAKEUP_SUCCESS, wakeupWord);
			} else {
				trackInvalidState(msg.what);
			}							
			break;	
		case MSG_WAKEUP_START_SUCCESSED:
			EnhanStatsEventUtils.wakeupStart(mContext, "suc");
			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "唤醒启动成功 " + mState);
			UIMessageHelper.getInstance().sendUIEvent(
					UIEventHandler.MSG_UIEVENT_WAKEUP_START_SUCCESSED, null);
			UsageStorage.instance(mContext).incStartWakeupSuccessCnt();
			// Only a start awaited in WAITING_WAKEUP_READY beeps and moves to listening; the
			// success counter is bumped in any state.
			if (mState == FlowState.STATE_WAITING_WAKEUP_READY) {
				BeepPlayerHelper.getInsance().playBeepAsync(1);
				transferState(FlowState.STATE_WAITING_WAKEUP);				
			}else{
				trackInvalidState(msg.what);
			}
			break;
		case MSG_WAKEUP_START_FAILED:
			EnhanStatsEventUtils.wakeupStart(mContext, "fail");
			if(mState == FlowState.STATE_WAITING_WAKEUP_READY){				
				UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "唤醒启动失败");						
				transferState(FlowState.STATE_WAITING_WAKEUP_READY);
			}else{
				trackInvalidState(msg.what);
			}
			UsageStorage.instance(mContext).incStartWakeupFailedCnt();
			UIMessageHelper.getInstance().sendUIEvent(
					UIEventHandler.MSG_UIEVENT_WAKEUP_START_FAILED, null);			
			break;
		case MSG_WAKEUP_STOPPED:
			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "唤醒停止 " + mState);
			break;
		case MSG_WAKEUP_START:
			// Reached from RES_READY via handleResReady, or while already waiting for the engine.
			// The state is set to WAITING_WAKEUP_READY before the start call, so the onWakeupStart
			// report finds the expected state.
			if (mState == FlowState.STATE_RES_READY
					|| mState == FlowState.STATE_WAITING_WAKEUP_READY) {							
				UIMessageHelper.getInstance().sendInfoToDebugView(
						mContext, "唤醒启动：" + "TYPE_ENTRY");
				transferState(FlowState.STATE_WAITING_WAKEUP_READY);
				mWakeupClient.start(10000L);
			} else {
				trackInvalidState(msg.what);
			}
			break;			
		case MSG_WAKEUP_NO_VOICE:
			break;
		case MSG_WAKEUP_ONTICK:
			// Each tick while listening re-evaluates isWakeupContinue. Once it turns false,
			// listening stops, the channel is released and the UI exits. For example, this happens
			// with wake-up mode off, power disconnected and neither extra config set.
			if (mState == FlowState.STATE_WAITING_WAKEUP) {
				if(!isWakeupContinue(mContext)){
					transferState(FlowState.STATE_WAITING_RES_READY);
					rollBackToWaitingRes();
					UIMessageHelper.getInstance().sendUIEvent(
							UIEventHandler.MSG_UIEVENT_EXIT_DIALOG, null);
				}
			} else {
				trackInvalidState(msg.what);
			}
			
			break;
		/*
    	//***** Interact Message *****/
		case MSG_INTERACTION_ENTER:
			if (mState == FlowState.STATE_INTERACTING) {
				
				// Only arg1 1 with an SMSInfo in obj is handled: the sender's number and name
				// become reply keys for the dialog handler. Any other arg1 keeps the interacting
				// state with nothing started.
				if(msg.arg1 == 1){
					Bundle bundle = new Bundle();
					SMSInfo smsInfo = (SMSInfo)msg.obj;
					bundle.putString("DialogHandler.ReplyNum", smsInfo.getNumber());
					bundle.putString("DialogHandler.ReplyName", smsInfo.getName());
					((DialogHandler)mLogicHandler).setDomain("回复短信");
					Message.obtain(mLogicHandler, DialogHandler.MSG_INTERACTIVE_START, bundle).sendToTarget();
					UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_INTERACTION_ENTER,"回复短信");
				}				
			} else {
				trackInvalidState(msg.what);
			}
			break;
		case MSG_INTERACTION_EXIT:
			if (mState == FlowState.STATE_INTERACTING) {
				UIMessageHelper.getInstance().sendInfoToDebugView(
						mContext, "对话结束");			
				AILog.d(TAG, "Get Intractive Exit");
				transferState(FlowState.STATE_WAITING_RES_READY);
				// If wake-up continues, flag 2 is re-added so the ready-and-listen cycle can run
				// again. Otherwise the audio channel is released and the UI exits, and the state
				// stays WAITING_RES_READY rather than idle.
				if(isWakeupContinue(mContext)){
					mResManager.addResFlag(2);
				}else{
					BeepPlayerHelper.getInsance().playBeepSync(3);
					mResManager.disConnectAudioChan();
					UIMessageHelper.getInstance().sendUIEvent(
							UIEventHandler.MSG_UIEVENT_EXIT_DIALOG, null);
				}				
			} else {
				trackInvalidState(msg.what);
			}
			break;	
		case MSG_REGISTER_HEADSET_CLICK:
			break;
		case MSG_UNREGISTER_HEADSET_CLICK:
			break;
		case MSG_SYSTEM_NOTSUPPORT_BLUETOOTH:
			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "您的设备不支持蓝牙");
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_SYSTEM_NOTSUPPORT_BLUETOOTH, "您的设备不支持蓝牙");	
			break;
		case MSG_SYSTEM_NOTSUPPORT_BLUETOOTH_SCO:
			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "您的设备不支持非电话下的SCO");
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_SYSTEM_NOTSUPPORT_BLUETOOTH_SCO, "您的设备不支持非电话下的SCO");			
			break;
		default:
			break;
		}
		AILog.d(TAG, "Next: " + mState.name());
	}
	
	/**
	 * Error 80001 signals empty contacts and moves to waiting from any state. Errors 80003 and
	 * 80005 stop modules and wake-up and fall back to waiting, but only from the listening or
	 * interacting states; 80003 also sends the SCO-connect-failed UI event. Other ids are ignored.
	 */
	private void handleResFailed(AIError error){		
		switch (error.getErrId()) {
		case 80001:
			transferState(FlowState.STATE_WAITING_RES_READY);
			EnhanStatsEventUtils.resError(mContext, "contact_empty", null);
			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "联系人为空");
			UIMessageHelper.getInstance().sendUIEvent(
					UIEventHandler.MSG_UIEVENT_GETCONTACTS_EMPTY, null);
			break;
		case 80003:
			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "语音信道建立失败");
			UIMessageHelper.getInstance().sendUIEvent(
					UIEventHandler.MSG_UIEVENT_SCO_CONNECT_FAILED, null);
			if( (mState == FlowState.STATE_WAITING_WAKEUP) || ( mState == FlowState.STATE_INTERACTING) || (mState == FlowState.STATE_WAITING_WAKEUP_READY)){
				stopAllModules(mState);
				mWakeupClient.stop();
				transferState(FlowState.STATE_WAITING_RES_READY);
			}else{				
				AILog.w(TAG, "invaild state: " + mState +" when handle Error: 80003");				
			}
			break;
		case 80005:
			if((mState == FlowState.STATE_WAITING_WAKEUP) || ( mState == FlowState.STATE_INTERACTING) || (mState == FlowState.STATE_WAITING_WAKEUP_READY)){				
				stopAllModules(mState);
				mWakeupClient.stop();			
				transferState(FlowState.STATE_WAITING_RES_READY);				
			}else{
				AILog.w(TAG, "invaild state: " + mState +" when handle Error: 80005");				
			}			
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Undoes the listening phase: beep, stop wake-up, release the audio channel and drop flag 2.
	 * Callers set WAITING_RES_READY first.
	 */
	private void rollBackToWaitingRes() {
		BeepPlayerHelper.getInsance().playBeepSync(3);
		mWakeupClient.stop();
		mResManager.disConnectAudioChan();		
		mResManager.rmResFlag(2);		
	}
	
	/**
	 * The pattern {1000, 10, 10, 1000} with repeat index 0 waits 1000 ms, vibrates 10 ms, pauses
	 * 10 ms, vibrates 1000 ms, then loops, giving a 2020 ms cycle. A timer other than -1 posts
	 * vibrateCancel on this handler after that many milliseconds, e.g. 10000 for the find-phone
	 * word. Devices without a vibrator get nothing.
	 */
	private void vibrateController(int timer){		
		if(mVibrator.hasVibrator()){
			mVibrator.vibrate(new long[]{1000, 10, 10, 1000}, 0);
			// -1: vibrate until cancelled
			if(timer != -1){
				postDelayed(new Runnable() {					
					@Override
					public void run() {
						vibrateCancel();
					}
				}, timer);
			}			
		}
	}
	
	/**
	 * Checks for null in case getSystemService returned no vibrator; also called at shutdown and
	 * on call end when nothing may be vibrating.
	 */
	private void vibrateCancel(){		
		if(mVibrator != null && mVibrator.hasVibrator()){
			mVibrator.cancel();
		}			
	}
	

	/**
	 * An empty number leaves the state unchanged and only prints a stack trace. Otherwise the
	 * state becomes incoming-calling and vibration runs until cancelled. With a Bluetooth headset
	 * the audio channel is released; otherwise IncomingCallModule announces the caller. The stored
	 * number is then cleared so handleResReady does not raise the same call again.
	 */
	private void incomingCallProcess(){
		String number = mPhonecallReceiver.getIncomingNumber();//获取来电号码
		if (TextUtils.isEmpty(number)) {
			try {
				throw new Exception("incoming number is NULL .");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			transferState(FlowState.STATE_INCOMING_CALLING);
			vibrateController(-1);//振动一直进行，一直响到对话结束
			UIMessageHelper.getInstance()
					.sendInfoToDebugView(mContext, "来电");

			ContactInfo contactInfo = ContactsData.getInstance()
					.queryContactsByNumber(mContext, number);

			if (MyApplication.getApplication().getAudioChanManager().getPriorType() == AudioChanManager.HEADSET_TYPE_BT) {
				mResManager.disConnectAudioChan();
			} else {// 来电播报，或者蓝牙耳机未连接
				IncomingCallModule.getInstance().incomingCall(mContext,
						contactInfo, number);
			}
			mPhonecallReceiver.setIncomingNubmer(null);
		}
	}
	
	/**
	 * Takes the state as a parameter so callers can pass it before changing mState. Outside
	 * INTERACTING it only logs a warning.
	 */
	private void stopAllModules(FlowState state){
		AILog.d(TAG, "FlowHandler cancelEngines, state:" + state);
		if (state == FlowState.STATE_INTERACTING) {			
			AMapNaviModule.getInstance().exitNavi();
			SMSReceivedModule.getInstance(mContext,this).interrupt();
			NotificationPeeker.getInstance(mContext, this).interrupt();
			WeiXinModule.getInstance().stopWeiXinModule();
			mWakeupClient.stop();
			Message.obtain(mLogicHandler, DialogHandler.MSG_INTERACTIVE_STOP).sendToTarget();
		} else {
			AILog.w(TAG,
					"Unnecessory to stop all module because it isn't in Intraction!");
		}
	}
	
	public
	FlowState getState() {
		return mState;
	}
	/**
	 * Initialises the dialog engines first, then takes exactly one path. The paths are: a pending
	 * call alert, an SMS or notification announcement that moves to INTERACTING, or a posted
	 * MSG_WAKEUP_START.
	 */
	private void handleResReady(){
		Message.obtain(mLogicHandler, DialogHandler.MSG_INIT_ENGINES).sendToTarget();

		// 如果正在响铃，那么
		if (isIncommingCallAlertNeedActivated()) {
			incomingCallProcess();			
		} else {
			boolean bProcessing = SMSReceivedModule.getInstance(mContext,
					this).performAction();
			AILog.d(TAG, "SMS Received Module is processing ? " + bProcessing);
			if(!bProcessing){
				bProcessing = NotificationPeeker
						.getInstance(mContext, this).performAction();
				AILog.d(TAG, "Notification Peeker Module is processing ? "
						+ bProcessing);
			}
			
			if(bProcessing){
				transferState(FlowState.STATE_INTERACTING);
				AILog.i(TAG, "start sms or notification when handle res ready");
				UIMessageHelper.getInstance().sendInfoToDebugView(
						mContext, "有短信播报 or Notification " + mState);
			}else{
				AILog.i(TAG, "start wakeup when handle res ready");
				Message.obtain(this, MSG_WAKEUP_START).sendToTarget();
			}
		}
	}
	
	/**
	 * True only when the receiver holds a number and one of two things holds: the headset type is
	 * not 1, or, with type 1, the foreground-call config is on and the app is in the foreground.
	 */
	private boolean isIncommingCallAlertNeedActivated() {
		boolean bNeedActivated = false;
		int headsetType = MyApplication.getApplication()
				.getAudioChanManager().getPriorType();
		if (mPhonecallReceiver.getIncomingNumber() != null) {
			if (1 != headsetType) {
				bNeedActivated = true;
			} else {
				if (MyApplication
						.getContext()
						.getResources()
						.getBoolean(
								R.bool.config_apponforeground_incoming_call_without_headset_enabled)
						&& Tools.isAppOnForeground(mContext)) {
					bNeedActivated = true;
				}
				if (!bNeedActivated) {
					AILog.i(TAG, "ignore MT call when no headset plugged ");
				}
			}
		}
		return bNeedActivated;
	}
	

	/**
	 * Registered on the application context, so unregisterPhoneCallReceiver must use that same
	 * context, which it does.
	 */
	private void registerPhoneCallReceiver(){		
		IntentFilter callFilter = new IntentFilter();
		callFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		callFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		callFilter.setPriority(1000);
		mContext.getApplicationContext().registerReceiver(mPhonecallReceiver, callFilter);
	}
	
	private void unregisterPhoneCallReceiver(){
		mContext.getApplicationContext().unregisterReceiver(mPhonecallReceiver);
	}

	public Handler getmLogicHandler() {
		return mLogicHandler;
	}

	/**
	 * Must be called before MSG_APP_STARTUP, which posts MSG_TTS_INIT to this handler; several
	 * branches also cast it to DialogHandler.
	 */
	public void setDialogHandler(Handler mLogicHandler) {
		this.mLogicHandler = mLogicHandler;
	}

	/**
	 * Logs only; it never changes the state.
	 */
	private void trackInvalidState(int msg) {
		AILog.w(TAG, "Invalid State：" + mState.name() + " when MSG: " + msg);
	}
	/**
	 * Turns wake-up engine callbacks into messages on the enclosing handler, so the engine never
	 * touches mState directly. onWakeup is the only callback that can act itself, by restarting
	 * listening instead of posting.
	 */
	class WakeupModListenerImpl implements WakeupModListener{

		@Override
		public void onError(AIError error) {				
			AILog.e(TAG, "onError()");			
			obtainMessage(MSG_WAKEUP_INIT_FAILED).sendToTarget();
		}

		@Override
		public void onWakeup(int wakeupValue, String wakeupWord, String wakeupOrder,
				String wakeupOrderPy, double conf) {
			// A wakeupValue of 5 with any of the five listed words is dropped and listening
			// restarts. Every other result is packed into a bundle for MSG_WAKEUP_SUC.
			if( (wakeupValue == 5) && ("发微信".equals(wakeupWord) 
					|| "发短信".equals(wakeupWord) 
					|| "导航".equals(wakeupWord)
					|| "几点了".equals(wakeupWord)
					|| "播放音乐".equals(wakeupWord))){
				AILog.w(TAG, "wakeup 5 while not in calling phone, skip it.");
				mWakeupClient.start(10000L);
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("wakeupWord", wakeupWord);
				bundle.putString("wakeupOrder", wakeupOrder);
				bundle.putString("wakeupOrderPy", wakeupOrderPy);
				bundle.putDouble("wakeupASRConf", conf);
				bundle.putInt("wakeupValue", wakeupValue);
				obtainMessage(MSG_WAKEUP_SUC, bundle).sendToTarget();
			}						
		}

		@Override
		public void onWakeupStart(int status) {
			// Status 0 means started; any other status is reported as a start failure.
			if(status == 0){
				Message.obtain(FlowHandler.this, MSG_WAKEUP_START_SUCCESSED).sendToTarget();
			}else{
				Message.obtain(FlowHandler.this, MSG_WAKEUP_START_FAILED).sendToTarget();
			}
		}

		@Override
		public void onWakeupStop() {
			Message.obtain(FlowHandler.this, MSG_WAKEUP_STOPPED).sendToTarget();
		}

		@Override
		public void onNoVoice() {
			Message.obtain(FlowHandler.this, MSG_WAKEUP_NO_VOICE).sendToTarget();
		}
		

		@Override
		public void onTick() {
			Message.obtain(FlowHandler.this, MSG_WAKEUP_ONTICK).sendToTarget();
		}				
	}
	
	/**
	 * Wake-up mode on or power connected gives true under every config. With both false, the
	 * result depends on the configs. It follows UI showing when
	 * config_use_globalconfig_param_decide_wakeup_continue is set, and app foreground when only
	 * the second config is set. With neither set, it is false.
	 */
	public boolean isWakeupContinue(Context context) {
		boolean baseCondition = PrefHelper.isWakeupModeOpen(context)
				|| MyApplication.getApplication().getGlobalProperty()
						.isPowerConnected();
		boolean bUseUIStateCondition = context
				.getResources()
				.getBoolean(
						R.bool.config_use_globalconfig_param_decide_wakeup_continue);
		boolean bUseAppOnForegroundCondition;						
		boolean bWakeupContinue = false;
		if(bUseUIStateCondition){
			bWakeupContinue = baseCondition  || MyApplication.getApplication().getGlobalProperty().isUIShowing();
		}else{
			bUseAppOnForegroundCondition = context
					.getResources()
					.getBoolean(
							R.bool.config_use_app_on_forground_decide_wakeup_continue);
			if(bUseAppOnForegroundCondition){
				bWakeupContinue  = baseCondition  || Tools.isAppOnForeground(context);
			}else{
				bWakeupContinue = baseCondition;
			}
		}	
		return bWakeupContinue;
	}

	/**
	 * Posts MSG_UI_DISMISS only when the UI is not showing and background running is enabled.
	 * Handling it on the Looper keeps its state check in step with other events.
	 */
	@Override
	public void onConfigChanged(boolean bUIShowing,
			boolean bBackgroundRunningEnabled  ) {
		if(bUIShowing == false && bBackgroundRunningEnabled == true){
			Message.obtain(this, FlowHandler.MSG_UI_DISMISS).sendToTarget();					
		}		
	}
}

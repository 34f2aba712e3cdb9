/*
 * Turns numbered engine, speech, wake-up, TTS and headset messages into one shared UI state and
 * passes it to registered listeners. Producers send Messages to the singleton; handleMessage runs
 * on the Looper thread the instance was created on. It updates the inner UIContext (task, tip
 * text, ASR state, error, headset status, usage-tip index) and then calls notifyUI or
 * notifyHeadsetStatus, which invoke every non-null MessageCallBack. TTS parse results come back
 * through mParserResultCB, which the constructor registers with TTSContentParser; it either fills
 * call data into UIContext or forwards incoming-call alerts. Headset connect and disconnect
 * requests and listener registration refreshes are posted to the same handler thread.
 */
package com.syrerel;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.auidoChan.HeadsetConnector;
import com.syrerel.auidoChan.HeadsetListener;
import com.syrerel.bean.TTSContentInfo;
import com.syrerel.bean.TTSContentInfo.ContactBean;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.AppUtils;
import com.syrerel.phone.IncomingCallFloatWindowManager;
import com.syrerel.util.BugReporter;
import com.syrerel.util.Constant;
import com.syrerel.util.TTSContentParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * 界面事件消息
 */
public class UIEventHandler extends Handler {
    private static final String TAG = "UIEventHandler";

    //messages definition
    public static final int MSG_UIEVENT_ENGINEINIT_ERR               = -1;
    /**
     * Each id is matched against Message.what in handleMessage. RECORDER_ERR shares its branch
     * with WAKEUP_START_FAILED, and an id with no case falls to the default branch and changes
     * nothing.
     */
    public static final int MSG_UIEVENT_RECORDER_ERR                 = -2;
    public static final int MSG_UIEVENT_ENGINEINIT_START             =  1;
    public static final int MSG_UIEVENT_ENGINEINIT_SUCCESS           =  2;
    public static final int MSG_UIEVENT_ASR_START                    = 10;
    public static final int MSG_UIEVENT_ASR_STOP                     = 11;
    public static final int MSG_UIEVENT_ASR_CANCEL                   = 12;
    public static final int MSG_UIEVENT_ASR_VOLUME                   = 13;
    public static final int MSG_UIEVENT_ASR_ERROR                    = 14;
    public static final int MSG_UIEVENT_ASR_RESULT                   = 15;

    public static final int MSG_UIEVENT_INTERACTION_ENTER            = 20;
    public static final int MSG_UIEVENT_INTERACTION_EXIT             = 21;

    public static final int MSG_UIEVENT_WAKEUP_SUCCESS               = 22;
    public static final int MSG_UIEVENT_WAKEUP_START_FAILED          = 23;
    public static final int MSG_UIEVENT_WAKEUP_START_SUCCESSED       = 24;

    public static final int MSG_UIEVENT_EXIT_DIALOG                  = 25;

    //TTS启动与结束的消息
    public static final int MSG_UIEVENT_TTS_START                    = 30;
    public static final int MSG_UIEVENT_TTS_END                      = 31;

    public static final int MSG_UIEVENT_DIALOG_SHUTDOWN              = 40;
    public static final int MSG_UIEVENT_DIALOG_PAUSE                 = 41;

    public static final int MSG_UIEVENT_SCO_START                    = 50;
    public static final int MSG_UIEVENT_SCO_CONNECTED                = 51;
    /**
     * HEADSET_CONNECTED, HEADSET_DISCONNECTED and AUDIO_CHAN_CHANGED share one branch, which
     * rereads headset info from AudioChanManager instead of reading it from the message.
     */
    public static final int MSG_UIEVENT_HEADSET_CONNECTED            = 52;
    public static final int MSG_UIEVENT_HEADSET_DISCONNECTED         = 53;
    public static final int MSG_UIEVENT_SCO_CONNECT_FAILED           = 54;
    public static final int MSG_UIEVENT_AUDIO_CHAN_CHANGED           = 55;

    //提示系统不支持某功能的错误消息
    public static final int MSG_UIEVENT_SYSTEM_NOTSUPPORT_BLUETOOTH  = 60;
    public static final int MSG_UIEVENT_SYSTEM_NOTSUPPORT_BLUETOOTH_SCO  = 61;

    //通讯录为空的提示
    public static final int MSG_UIEVENT_GETCONTACTS_EMPTY            = 70;

    /**
     * The int given to each constant is what getValue returns and is separate from the ordinal.
     * Moving to a different task through UIContext.setTask resets the tip text, error, ASR state
     * and TTS flag.
     */
    public static enum UITask {
        TASK_INITIALIZE(0),                         //初始化
        TASK_STANDBY(1),                            //待命模式
        TASK_CALL(201),                             //[打电话]交互任务
        TASK_SMS(202),                              //[发短信]交互任务
        TASK_NAVI(203),                             //[导航]交互任务
        TASK_WECHAT(204),                           //[发微信]交互任务
        TASK_OTHER(205),                            //其他交互
        TASK_ERROR(3),
        TASK_TERMINATED(4);

        private int mValue = 0;
        private UITask(int value) {
            mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }

    /**
     * ASR_START moves to RECORDING and ASR_STOP to RECOGNIZING; error, cancel and result each go
     * back to IDLE.
     */
    public static enum ASRState {
        ASR_IDLE,
        ASR_RECORDING,
        ASR_RECOGNIZING
    }

    /**
     * Derived by UIContext.getHeadsetState from the connected type: 0 maps to DISCONNECTED and any
     * other value to CONNECTED.
     */
    public static enum HeadsetState {
        HEADSET_DISCONNECTED,
        HEADSET_CONNECTED
    }

    /**
     * handleMessage sets this together with TASK_ERROR. setTask resets it to ERR_NONE whenever the
     * task changes, so it must be set after the task.
     */
    public static enum ErrType {
        ERR_NONE,
        ERR_CONTACTS_EMPTY, //通讯录为空
        ERR_RECORDER_OCCUPIED, //录音机不可用
        ERR_OTHER
    }

    /**
     * Listener fed by notifyUI, notifyHeadsetStatus and notifyIncomingCall. onUpdated receives the
     * live UIContext object itself, and bTaskChanged is true only when the message moved the task.
     */
    public static interface MessageCallBack {
        public void onUpdated(UIContext context, boolean bTaskChanged);
        public void onHeadsetStatusUpdated(UIContext context, int headsetState, String name);
        public void onIncomingCallAlert(TTSContentParser.IncomingCallState callCmd, String ttsText, ContactBean callInfo);
    }

    private static UIEventHandler mUIEventHandler;
    private UIContext mUIContext;
    /**
     * Starts with two slots. registerMessageCallback reuses null slots and grows the array by one
     * only when every slot is taken.
     */
    private MessageCallBack[] mMessageCallbacks = new MessageCallBack[2];
    /**
     * Taken from the application in the constructor and used only inside runnables posted to this
     * handler.
     */
    private HeadsetConnector mHeadsetConnector;

    /**
     * Receives TTSContentParser results; the constructor registers it, so parse() results reach
     * this instance.
     */
    private TTSContentParser.ParserResultCallback mParserResultCB = new TTSContentParser.ParserResultCallback() {
        @Override
        public void makeCallDomain(TTSContentParser.MakeCallState callState, String ttsText, ArrayList<ContactBean> callInfo) {
            // Call-domain results are dropped unless the UI is currently in the call task, so they
            // never overwrite another task's state.
            if (UIEventHandler.this.mUIContext.getTask() != UITask.TASK_CALL) {
                return;
            }
            // The call state is stored for every result. The branches below decide whether the tip
            // text, the contact list or both are refreshed; any other state leaves both unchanged.
            UIEventHandler.this.mUIContext.setMoCallState(callState);
            if (callState == TTSContentParser.MakeCallState.STATE_SHOW_TIP || callState == TTSContentParser.MakeCallState.STATE_INTERACTIVE) {
                UIEventHandler.this.mUIContext.setTickText(ttsText);
            } else if (callState == TTSContentParser.MakeCallState.STATE_ASK) {
                UIEventHandler.this.mUIContext.setCallInfo(callInfo);
            } else if (callState == TTSContentParser.MakeCallState.STATE_ASK_MULTIPLE) {
                UIEventHandler.this.mUIContext.setCallInfo(callInfo);
            } else if (callState == TTSContentParser.MakeCallState.STATE_SELECT) {
                UIEventHandler.this.mUIContext.setCallInfo(callInfo);
            } else if (callState == TTSContentParser.MakeCallState.STATE_CALL_CANCELABLE) {
                UIEventHandler.this.mUIContext.setTickText(ttsText);
                UIEventHandler.this.mUIContext.setCallInfo(callInfo);
            }

            AILog.d(TAG, "[makeCallDomain] state:"+callState + " ,output:" + ttsText + " ," + callInfo);
        }

        // Listeners are told on whatever thread delivers the result, while the floating call
        // window is created or removed later on the handler thread through post.
        @Override
        public void incomingCallDomain(TTSContentParser.IncomingCallState callState, String ttsText, ContactBean callInfo) {
            AILog.d(TAG, "[incomingCallDomain] state:"+callState + " ,output:" + ttsText + " ," + callInfo);
            UIEventHandler.this.notifyIncomingCall(callState, ttsText, callInfo);
            // The call card shows while the call rings and goes once it is answered or ends.
            post(new Runnable() {
                @Override
                public void run() {
                    if (callState == TTSContentParser.IncomingCallState.STATE_WAITING) {
                        IncomingCallFloatWindowManager.getInstance().createFloatWindow(MyApplication.getContext(), callInfo);
                    } else {
                        IncomingCallFloatWindowManager.getInstance().removeFloatWindow(MyApplication.getContext());
                    }
                }
            });
        }
    };

    /**
     * 用户主动请求蓝牙耳机连接
     */
    public void requestBTHeadsetConnect() {
    	// Runs on the handler thread. The connector is stopped first so that each request starts a
    	// fresh connection session.
    	post(new Runnable() {
			@Override
			public void run(){
				mHeadsetConnector.stopConnector();
		        mHeadsetConnector.startConnector(new HeadsetListener(){
		            @Override
		            public void onDevBonded(Set<BluetoothDevice> devList)  {
		            }
		            @Override
		            public void onDevFound(BluetoothDevice dev) {
		                // Every device the connector reports is passed straight to connect; the
		                // other listener hooks do nothing.
		                mHeadsetConnector.connect(dev);
		            }
		            @Override
		            public void onStateChange(HeadsetConnector.ConnState fromState, HeadsetConnector.ConnState toState) {
		            }
		            @Override
		            public void onGetEvent(BluetoothDevice dev, HeadsetConnector.ConnEvent event) {
		            }

					@Override
					public void onWiredDevFound(String name, int state) {
					}

					@Override
					public void onError(int error) {
					}
		            
		        });
		        notifyUI(false); //立即通知一次
			}
    	});
    }

    /**
     * 用户主动请求蓝牙耳机断开通讯，
     * @see #requestBTHeadsetConnect
     */
    public void requestBTHeadsetDisconnect() {
    	// Posted like the connect request, so it runs after any connect request that was posted
    	// before it.
    	post(new Runnable() {
			@Override
			public void run() {
				 mHeadsetConnector.stopConnector();
				 notifyUI(false); //立即通知一次
			}
    	});
    }

    /**
     * The refresh is posted before the duplicate check, so even a repeated registration leads to
     * current UI and headset state being pushed, on the handler thread, to every registered
     * listener.
     */
    public void registerMessageCallback(MessageCallBack uiCallback) {
        // -1 means no free slot has been found. The scan records the first null slot but keeps
        // going, so a duplicate further on in the array is still detected.
        int iAvailableIndex = -1;
        int i = 0;
        synchronized (mMessageCallbacks) {
            post(new Runnable() {
                @Override
                public void run() {
                    refreshUIState();
                }
            });
            for (i = 0 ; i < mMessageCallbacks.length; i++) {
                if (mMessageCallbacks[i] == uiCallback) {
                    return; //已经注册过
                } else if (mMessageCallbacks[i] == null && iAvailableIndex == -1) {
                    iAvailableIndex = i;
                }
            }

            // i equals the length whenever the loop finished without returning on a duplicate.
            if (i == mMessageCallbacks.length) {
                if (iAvailableIndex == -1) { //mMessageCallbacks数组已经满了，需要扩展数组长度
                    // Checked before the array grows: with six full slots a new callback is
                    // rejected without being stored, while a freed slot can still be reused.
                    if (i > 5) {
                        throw new RuntimeException("registerMessageCallback call too much " +
                                "and unregisterMessageCallback miss invoke!");
                    }
                    // Growth is one slot at a time: with two full slots the array becomes three
                    // long, and so on up to six.
                    MessageCallBack[] tempMessageCallbacks = new MessageCallBack[i+1]; //之前的mMessageCallbacks数组长度+1
                    System.arraycopy(mMessageCallbacks, 0, tempMessageCallbacks, 0, i);

                    mMessageCallbacks = tempMessageCallbacks;
                    mMessageCallbacks[i] = uiCallback;
                } else {
                    mMessageCallbacks[iAvailableIndex] = uiCallback;
                }
            }
        }
    }

    /**
     * Clears only the first matching slot. The array never shrinks, and the freed slot is reused
     * by the next registration.
     */
    public void unregisterMessageCallback(MessageCallBack uiCallback) {
        synchronized (mMessageCallbacks) {
            for (int i = 0; i < mMessageCallbacks.length; i++) {
                if (mMessageCallbacks[i] == uiCallback) {
                    mMessageCallbacks[i] = null;
                    break;
                }
            }
        }
    }

    /**
     * Pushes both the general state and the headset state; used when a listener registers.
     */
    private void refreshUIState() {
        notifyUI(false);
        notifyHeadsetStatus();
    }

    /**
     * True only while the contacts-empty error is set. Any task change resets it, because setTask
     * resets the error.
     */
    public boolean isUIShowContactsEmpty() {
        return mUIContext.getError() == ErrType.ERR_CONTACTS_EMPTY;
    }

    public UIContext getUIContext() {
        return mUIContext;
    }

    /**
     * Created lazily. Handler's no-argument constructor binds to the calling thread's Looper, so
     * the first call must come from a thread with a Looper; that thread then runs handleMessage
     * and every posted runnable.
     */
    public static synchronized UIEventHandler getInstance() {
        if (mUIEventHandler == null) {
            mUIEventHandler = new UIEventHandler();
        }
        return mUIEventHandler;
    }

    /**
     * Builds the UIContext first, which reads headset info and the stored tip index, then
     * registers the parser callback.
     */
    private UIEventHandler() {
        mUIContext = new UIContext();
        mHeadsetConnector = ((MyApplication) MyApplication.getContext()).getHeadsetConnector();
        TTSContentParser.getInstance().setTTSParserResultCallback(mParserResultCB);
    }

    //界面状态更新通知
    private void notifyUI(boolean bTaskChanged) {
        // Null slots left by unregisterMessageCallback are skipped; listeners are called in slot
        // order.
        for(int i = 0; i < mMessageCallbacks.length; i++) {
            if (mMessageCallbacks[i] != null) {
                mMessageCallbacks[i].onUpdated(mUIContext, bTaskChanged);
            }
        }
    }

    //耳机连接状态事件通知
    private void notifyHeadsetStatus() {
        for(int i = 0; i < mMessageCallbacks.length; i++) {
            if (mMessageCallbacks[i] != null) {
                // Passes the raw connected type together with the name chosen by setHeadsetStatus,
                // which for some types is a fixed label.
                mMessageCallbacks[i].onHeadsetStatusUpdated(mUIContext,mUIContext.mHeadsetConnectedType,mUIContext.mHeadsetName);
            }
        }
    }

    //来电事件通知
    private void notifyIncomingCall(TTSContentParser.IncomingCallState callState, String ttsText, ContactBean callInfo) {
        for(int i = 0; i < mMessageCallbacks.length; i++) {
            if (mMessageCallbacks[i] != null) {
                mMessageCallbacks[i].onIncomingCallAlert(callState, ttsText, callInfo);
            }
        }
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // The task is read before any change, so each branch can tell listeners whether the
        // message moved the task.
        final UITask lastUITask = mUIContext.getTask();
        // Volume updates are not logged; every other id is.
        if (MSG_UIEVENT_ASR_VOLUME != msg.what) {
            AILog.i(TAG, "handleMessage(), current task " + lastUITask + ", recv message id " + msg.what);
        }

        switch (msg.what) {
            case MSG_UIEVENT_ENGINEINIT_START:
                mUIContext.setTask(UITask.TASK_INITIALIZE);
                notifyUI(lastUITask != mUIContext.getTask());
                break;

            case MSG_UIEVENT_RECORDER_ERR:
            case MSG_UIEVENT_WAKEUP_START_FAILED:
                // Before the switch to the error task, a logcat dump is taken and all thread stack
                // traces are written to traces.log in the cache directory, tagged with the version
                // name, the recorder-error tip and the message id.
                new BugReporter(MyApplication.getContext()).dumpLogcat();
                AppUtils.printAllStackTraces(new File(MyApplication.getContext().getCacheDir(), "traces.log"),
                        AppUtils.getVersionName(MyApplication.getContext()),
                        MyApplication.getContext().getString(R.string.scen_tip_recorder_error) + ", msg id " + msg.what);

                // setTask comes first because a task change clears the error and tip text; setting
                // them earlier would have them wiped.
                mUIContext.setTask(UITask.TASK_ERROR);
                mUIContext.setError(ErrType.ERR_RECORDER_OCCUPIED);
                mUIContext.setTickText(MyApplication.getContext().getString(R.string.scen_tip_recorder_error));

                notifyUI(lastUITask != mUIContext.getTask());
                break;

            case MSG_UIEVENT_ENGINEINIT_ERR:
                mUIContext.setTask(UITask.TASK_ERROR);
                mUIContext.setError(ErrType.ERR_OTHER);
                mUIContext.setTickText(MyApplication.getContext().getString(R.string.scen_tip_init_failed));
                notifyUI(lastUITask != mUIContext.getTask());
                break;

            case MSG_UIEVENT_ASR_START:
                mUIContext.setASRState(ASRState.ASR_RECORDING);
                mUIContext.setTickText(MyApplication.getContext().getString(R.string.scen_tip_recording));
                notifyUI(false);
                break;

            case MSG_UIEVENT_ASR_STOP:
                mUIContext.setASRState(ASRState.ASR_RECOGNIZING);
                mUIContext.setTickText(MyApplication.getContext().getString(R.string.scen_tip_recognizing));
                notifyUI(false);
                break;

            case MSG_UIEVENT_ASR_VOLUME:
                // msg.obj must hold a Float; it is unboxed into the volume without a null check.
                mUIContext.setASRVolume((Float) msg.obj);
                notifyUI(false);
                break;

            case MSG_UIEVENT_ASR_ERROR:
                // Error, cancel and result all return ASR to idle without changing the tip text.
                mUIContext.setASRState(ASRState.ASR_IDLE);
                notifyUI(false);
                break;

            case MSG_UIEVENT_ASR_CANCEL:
                mUIContext.setASRState(ASRState.ASR_IDLE);
                notifyUI(false);
                break;

            case MSG_UIEVENT_ASR_RESULT:
                mUIContext.setASRState(ASRState.ASR_IDLE);
                notifyUI(false);
                break;

            case MSG_UIEVENT_INTERACTION_ENTER: {
                // Only the reply-SMS domain string changes the task. Any other domain, or a null
                // obj, leaves the task as it is and notifies with bTaskChanged false.
                String domain = null;
                if (null != msg.obj) {
                    domain = msg.obj.toString();
                }
                if ("回复短信".equals(domain)) {
                    mUIContext.setTask(UITask.TASK_SMS);
                }
                notifyUI(lastUITask != mUIContext.getTask());
                break;
            }
            case MSG_UIEVENT_WAKEUP_SUCCESS: {
                String keyword = null;
                if (null != msg.obj) {
                    keyword = msg.obj.toString();
                }
                // The wake-up keyword selects the task. An unknown keyword is only logged, and the
                // notify below still runs with bTaskChanged false.
                if ("打电话".equals(keyword)) {
                    mUIContext.setTask(UITask.TASK_CALL);
                    // The first call wake-up with no stored tip index (-1) starts the usage tips
                    // at 0 and persists that value.
                    if (mUIContext.getCurrentUsageTipIndex() == -1) {
                        mUIContext.setCurrentUsageTipIndex(0);
                    }

                } else if ("发微信".equals(keyword)) {
                    mUIContext.setTask(UITask.TASK_WECHAT);
                } else if ("发短信".equals(keyword)) {
                    mUIContext.setTask(UITask.TASK_SMS);
                } else if ("导航".equals(keyword)) {
                    mUIContext.setTask(UITask.TASK_NAVI);
                } else {
                    AILog.i(TAG, "handleMessage(), other wakeup word:" + keyword);
                }

                notifyUI(lastUITask != mUIContext.getTask());
                break;
            }
            case MSG_UIEVENT_WAKEUP_START_SUCCESSED: //进入待命模式
                // TTS and ASR are reset here because setTask resets them only when the task
                // actually changes, which it does not if the UI is already in standby.
                mUIContext.setTTSActive(false);
                mUIContext.setASRState(ASRState.ASR_IDLE);
                mUIContext.setTask(UITask.TASK_STANDBY);

                // The standby tip depends on whether AudioChanManager reports HEADSET_TYPE_NONE as
                // the prior type.
                if(MyApplication.getApplication().getAudioChanManager().getPriorType() == AudioChanManager.HEADSET_TYPE_NONE){
                    mUIContext.setTickText(MyApplication.getContext().getString(R.string.scen_tip_wakup_started_noneheadset));
                }else {
                    mUIContext.setTickText(MyApplication.getContext().getString(R.string.scen_tip_wakup_started));
                }

                notifyUI(lastUITask != mUIContext.getTask());
                break;

            case MSG_UIEVENT_EXIT_DIALOG:
                AILog.d(TAG, "MSG_UIEVENT_EXIT_DIALOG");
                // In the error task the exit is ignored, so the error tip stays on screen.
                if (lastUITask == UITask.TASK_ERROR) {
                    AILog.e(TAG, "handleMessage(), current task " + lastUITask + ", ignore message MSG_UIEVENT_EXIT_DIALOG");
                } else {
                    mUIContext.setTask(UITask.TASK_TERMINATED);
                    mUIContext.setTickText(MyApplication.getContext().getString(R.string.scen_tip_power_saving_mode));
                    notifyUI(lastUITask != mUIContext.getTask());
                }
                break;

            case MSG_UIEVENT_TTS_START: {
                // A null obj becomes an empty tip. parse() runs after the tip is set, and its
                // results arrive through mParserResultCB, which in the call task can replace that
                // tip.
                String ttsRefText = msg.obj != null ? (String)msg.obj : "";
                mUIContext.setTickText(ttsRefText);
                mUIContext.setTTSActive(true);
                AILog.e(TAG, "ttsRefText >> " + ttsRefText);
                AILog.d(TAG, TTSContentParser.getInstance().getTTSContentInfo().toString());
                TTSContentParser.getInstance().parse();

                notifyUI(false);
                break;
            }
            case MSG_UIEVENT_TTS_END:
                mUIContext.setTTSActive(false);
                notifyUI(false);
                break;

            case MSG_UIEVENT_DIALOG_SHUTDOWN: //模拟shutdown => init
                // Like exit, shutdown is ignored in the error task; in any other task the UI
                // returns to initialize.
                if (lastUITask == UITask.TASK_ERROR) {
                    AILog.e(TAG, "handleMessage(), current task " + lastUITask + ", ignore message MSG_UIEVENT_DIALOG_SHUTDOWN");
                } else {
                    mUIContext.setTask(UITask.TASK_INITIALIZE);
                    notifyUI(lastUITask != mUIContext.getTask());
                }
                break;

            case MSG_UIEVENT_DIALOG_PAUSE:
            	// Pause has no error-task guard, unlike exit and shutdown, so it leaves the error
            	// task too.
            	mUIContext.setTask(UITask.TASK_TERMINATED);
                notifyUI(lastUITask != mUIContext.getTask());
                break;

            case MSG_UIEVENT_HEADSET_CONNECTED:
            case MSG_UIEVENT_HEADSET_DISCONNECTED:
            case MSG_UIEVENT_AUDIO_CHAN_CHANGED:
                // The message carries no data; the type and name come from the bundle that
                // AudioChanManager returns.
                Bundle headsetInfo = MyApplication.getApplication().getAudioChanManager().getHeadsetDeviceInfo();
                int type = headsetInfo.getInt("type");
                String name = headsetInfo.getString("name");

                mUIContext.setHeadsetStatus(type, name);
                // During INITIALIZE the tip changes only when a headset is connected. Any other task except ERROR moves to
                // INITIALIZE, which clears the tick text. In ERROR the task and its tip stay, and
                // only the headset status is updated.
                if (lastUITask == UITask.TASK_INITIALIZE) {
                    if (msg.what != MSG_UIEVENT_HEADSET_DISCONNECTED && type != AudioChanManager.HEADSET_TYPE_NONE) {
                        mUIContext.setTickText(MyApplication.getContext().getString(R.string.scen_tip_headset_connect_success));
                    }
                } else if (lastUITask != UITask.TASK_ERROR) {
                    mUIContext.setTask(UITask.TASK_INITIALIZE);
                }
                notifyUI(lastUITask != mUIContext.getTask());
                // Headset listeners are told after the general update, in every task.
                notifyHeadsetStatus();
                break;

            case MSG_UIEVENT_SYSTEM_NOTSUPPORT_BLUETOOTH:
            	// msg.obj is cast to String and shown in a system alert.
            	alertDialog((String)msg.obj);
            	break;
            	
            case MSG_UIEVENT_SYSTEM_NOTSUPPORT_BLUETOOTH_SCO:
            	alertDialog((String)msg.obj);
            	break;
            	
            case MSG_UIEVENT_GETCONTACTS_EMPTY:
                // Accepted only while initializing; in any other task the message is logged and
                // the state is left untouched.
                if (lastUITask == UITask.TASK_INITIALIZE) {
                    mUIContext.setTask(UITask.TASK_ERROR);
                    mUIContext.setError(ErrType.ERR_CONTACTS_EMPTY);
                    mUIContext.setTickText(MyApplication.getContext().getResources().getString(R.string.scen_tip_contacts_empty));
                    notifyUI(lastUITask != mUIContext.getTask());
                } else {
                    AILog.e(TAG, "handleMessage(), current task " + lastUITask + ", unexpected message MSG_UIEVENT_GETCONTACTS_EMPTY");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds a dialog from the application context with a single button that dismisses it.
     */
    private void alertDialog(String msg){
    	AlertDialog dialog = new AlertDialog.Builder(MyApplication.getContext())
    	.setTitle("提示")
    	.setMessage(msg)
    	.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
    	.create();
    	// The application context has no window token, so the dialog is a system alert window.
    	dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	dialog.show();
    }

    /**
     * 界面状态描述
     *
     */
    public class UIContext {
        /**
         * Mutable UI state handed to listeners. It starts in the initialize task with an empty tip
         * and idle ASR.
         */
        private UITask mUITask = UITask.TASK_INITIALIZE;
        private ASRState mASRState = ASRState.ASR_IDLE;
        private float mASRVolume;
        private boolean mIsTTSActive;
        private String mTickText = "";

        /**
         * Null until setError or the first task change, so getError can return null.
         */
        private ErrType mErr;
        /**
         * Raw type from AudioChanManager: 0 is read as disconnected, and a set 4 bit is read as
         * Bluetooth.
         */
        private int mHeadsetConnectedType;
        private String mHeadsetName;

        private TTSContentParser.MakeCallState mMoCallState;
        private ArrayList<TTSContentInfo.ContactBean> mCallInfo;
        
        /**
         * Loaded from the usage_tips string array resource in the constructor.
         */
        private String[] mUsageTips;
        //最终显示的下标: -1 初始化; [0, n) 正常; Integer.MAX_VALUE 表示已经使用清楚过
        private int mCurrentTipIndex;
        /**
         * Stores the tip index across runs; setCurrentUsageTipIndex and clearCurrentUsageTip write
         * it.
         */
        public static final String PREF_KEY_USAGE_TIP_SHOW_INDEX = "usage_tip_show_index";

        /**
         * Reads the current headset info and the stored tip index, which is -1 if none was saved.
         */
        public UIContext() {
        	super();
        	
        	Bundle headsetInfo = MyApplication.getApplication().getAudioChanManager().getHeadsetDeviceInfo();
            int type = headsetInfo.getInt("type");
            String name = headsetInfo.getString("name");
            setHeadsetStatus(type, name);
            
            Resources res = MyApplication.getContext().getResources();
            
            mUsageTips = res.getStringArray(R.array.usage_tips);
            mCurrentTipIndex = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getInt(PREF_KEY_USAGE_TIP_SHOW_INDEX, -1);
        }

        public void setTask(UITask task) {
            AILog.d(TAG, "UIContext, setTask(" + task + ")");
            // Only a real task change resets the tick text to null, the error to ERR_NONE, ASR to
            // idle and TTS to inactive. Callers therefore set the error and tip after this call.
            if (mUITask != task) {
                AILog.d(TAG, "UIContext, setTask(), task from " + mUITask + " to " + task);
                AILog.d(TAG, "UIContext, setTask(), last tick text: " + mTickText);
                // The tip becomes null here, not empty, so readers of getTickText must handle
                // null.
                mTickText = null;
                mErr = ErrType.ERR_NONE;
                mASRState = ASRState.ASR_IDLE;
                mIsTTSActive = false;
            }
            mUITask = task;
        }

        public UITask getTask() {
            return mUITask;
        }

        public void setTickText(String text) {
            mTickText = text;
        }

        public String getTickText() {
            return mTickText;
        }

        public void setError(ErrType err) {
            mErr = err;
        }

        public ErrType getError() {
            return mErr;
        }

        public void setASRState(ASRState asrState) {
            mASRState = asrState;
        }

        public ASRState getASRState()
        {
            return mASRState;
        }

        public void setASRVolume(float value) {
            mASRVolume = value;
        }

        public float getASRVolume() {
            return mASRVolume;
        }

        public void setTTSActive(boolean bActive) {
            mIsTTSActive = bActive;
        }

        public boolean isTTSActive() {
            return mIsTTSActive;
        }

        /**
         * Types 2 and 1 replace the supplied name with fixed labels, and any other type keeps it.
         * For example, type 2 with any name stores the fixed label.
         */
        public void setHeadsetStatus(int connectedType, String name) {
            AILog.i(TAG, "setHeadsetStatus(), mHeadsetConnectedType=" + mHeadsetConnectedType + ", new connectedType=" + connectedType);
            mHeadsetConnectedType = connectedType;
            mHeadsetName = name;
            if(mHeadsetConnectedType == 2){
                mHeadsetName = "线控耳机";
            }else if(mHeadsetConnectedType == 1){
                mHeadsetName = "手机";
            }
        }

        public HeadsetState getHeadsetState() {
            return mHeadsetConnectedType == 0
                    ? HeadsetState.HEADSET_DISCONNECTED
                    : HeadsetState.HEADSET_CONNECTED;
        }
        
        /**
         * Tests only the 4 bit, so a type of 5 or 6 also counts as Bluetooth.
         */
        public boolean isBTHeadsetConnected(){
        	return (mHeadsetConnectedType & 4)
        			== 4;
        }

        /**
         * Any nonzero type without the 4 bit counts as wired, including types 1 and 2.
         */
        public boolean isWiredHeadsetConnected(){
        	return mHeadsetConnectedType != 0 &&
        			!isBTHeadsetConnected();
        }
        
        /**
         * 废除当前正在展示的使用技巧
         */
        public void clearCurrentUsageTip(){
            // A tip in range advances the stored index by one, so the next reload shows the next
            // tip. The in-memory index becomes Integer.MAX_VALUE, which getCurrentUsageTip treats
            // as out of range. Example: clearing while at 2 stores 3.
            if(mCurrentTipIndex >= 0  && mCurrentTipIndex < mUsageTips.length){
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
                sp.edit().putInt(PREF_KEY_USAGE_TIP_SHOW_INDEX, mCurrentTipIndex + 1).commit();
            }
            mCurrentTipIndex = Integer.MAX_VALUE;
        }

        public void setCurrentUsageTipIndex(int index){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
            // commit writes synchronously before the in-memory index is updated.
            sp.edit().putInt(PREF_KEY_USAGE_TIP_SHOW_INDEX, index).commit();
            mCurrentTipIndex = index;
        }

        public int getCurrentUsageTipIndex() {
            return mCurrentTipIndex;
        }

        public String getCurrentUsageTip(boolean isActivityFirst){
            //如果在主界面, 那么就需要选下一条
            if(isActivityFirst && mCurrentTipIndex == Integer.MAX_VALUE){
                mCurrentTipIndex = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).getInt(PREF_KEY_USAGE_TIP_SHOW_INDEX, -1);
            }

            //非小米，第1条不适用
            if (mCurrentTipIndex == 1 && !Constant.IS_MIUI){
                mCurrentTipIndex = 2;
            }

            //不支持notificationlistener, 第3条不适用
            if (!AppUtils.isSupportNotificationListener(MyApplication.getContext()) && mCurrentTipIndex == 3) {
                mCurrentTipIndex = 4;
            }

            // Returns null for -1, for MAX_VALUE and for any index past the end of the array.
            String result = null;
            if(mCurrentTipIndex >= 0 && mCurrentTipIndex < mUsageTips.length){
                result = mUsageTips[mCurrentTipIndex];
            }
            return result;
        }

        public void setMoCallState(TTSContentParser.MakeCallState state) {
            mMoCallState = state;
        }

        public TTSContentParser.MakeCallState getMoCallState() {
            return mMoCallState;
        }

        public void setCallInfo(ArrayList<ContactBean> callInfo) {
            // Keeps the caller's list itself rather than a copy.
            mCallInfo = callInfo;
        }

        public ArrayList<ContactBean> getCallProcessInfo() {
            return mCallInfo;
        }

        @Override
        public String toString() {
            // Leaves out the volume, headset name, call data and tip index.
            return "[UIContext]"   + "mUITask=" + mUITask
                                    + ", mASRState=" + mASRState + ", mIsTTSActive=" + mIsTTSActive
                                    + ", mErr=" + mErr
                                    + ", mHeadsetConnectedType=" + mHeadsetConnectedType
                                    + ", mTickText=" + mTickText;
        }

    }
}

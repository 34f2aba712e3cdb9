/*
 * Runs a voice-command session as a state machine on the looper it is given. Engine callbacks, UI
 * requests and its own follow-up messages all arrive as Message codes, and handleMessage checks
 * each one against the current IntractiveState and the TTS state stored in mTTSContentInfo. The
 * usual path goes from engine init to a spoken prompt, then local or cloud speech recognition,
 * then the dialog engine's parsed result. From there it leads to another prompt, a phone call, an
 * SMS, a contact picker or a goodbye. Each prompt records a TTS state before it plays, and the
 * TTS-complete message uses that state to choose the next step. Delayed self-messages provide a
 * 30-second inactivity exit, a 3-second recognition-retry watchdog and an optional countdown
 * before dialing.
 */
package com.syrerel;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syrerel.activity.ContactSelectActivity;
import com.syrerel.bean.ContactInfo;
import com.syrerel.bean.TTSContentInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.FileUtil;
import com.syrerel.enginelistener.ASRListenerImpl;
import com.syrerel.enginelistener.DlgListenerImpl;
import com.syrerel.enginelistener.TTSListenerImpl;
import com.syrerel.model.CallLogsData;
import com.syrerel.model.ContactsData;
import com.syrerel.module.TTSModule;
import com.syrerel.phone.util.DelayCallCountDownTimer;
import com.syrerel.sms.SMSSendModule;
import com.syrerel.util.AIErrorConverter;
import com.syrerel.util.CallUtils;
import com.syrerel.util.Constant;
import com.syrerel.util.EnhanStatsEventUtils;
import com.syrerel.util.StatisticsEventUtils;
import com.syrerel.util.TTSContentParser;
import com.syrerel.util.Tools;
import com.syrerel.util.UsageStorage;
import com.syrerel.wechat.WeiXinModule;
import com.quavador.AIError;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Util;
import com.quavador.export.engines.AILocalASREngine;
import com.quavador.export.engines.AILocalDialogEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交互流程Handler,包括ASR,语义,TTS 三路状态的流转
 */
public class DialogHandler extends Handler {

    static final String TAG = "DialogHandler";

    /**
     * Can be replaced through setContext; it is used for system services, resources, activity
     * launch and the singleton modules.
     */
    private Context mContext;
    /**
     * Set through setFlowHandler and not by the constructor. handleIntractiveExit posts to it, and
     * the MSG_CALL runnable reads mPhonecallReceiver from it, so it must be set before either
     * runs.
     */
    private FlowHandler mFlowHandler;

    /**
     * One of the DOMAIN_ strings. It picks the branch in dlgEnterGuide and the cloud-result and
     * contact-select handling, and it is sent as the "domain" field to the dialog engine.
     */
    private String mDomain;
    /**
     * Last non-null bundle given to MSG_INTERACTIVE_START. It is replayed when a start has to wait
     * for init or update, and when recognition is retried.
     */
    private Bundle mEnterBundle;

    // 超时退出任务标记
    private AtomicBoolean startedTimeOutTask = new AtomicBoolean(false);
    // 语音识别失败后重试的任务标记
    private AtomicBoolean startedASRRetryTask = new AtomicBoolean(false);
    // 一次交互的计数
    private int mInteractiveCount = 0;

    //识别引擎
    private AILocalASREngine mAsrEngine;
    //对话引擎
    private AILocalDialogEngine mDlgEngine;
    //语音合成
    private TTSModule ttsModule;
    /**
     * Created once and reused by later initTtsEngine calls; destroyTtsEngine clears it with the
     * module.
     */
    private TTSListenerImpl ttsListener;

    /**
     * Each flag is set by its own init-success message and cleared just before that engine's init
     * call. All three true means init is complete; the ASR flag alone signals update completion.
     */
    private AtomicBoolean mASRInitSuccessed = new AtomicBoolean(false);
    private AtomicBoolean mDLGInitSuccessed = new AtomicBoolean(false);
    private AtomicBoolean mTTSInitSuccessed = new AtomicBoolean(false);
    /**
     * Written by handleMessage and the helpers it calls. Most message cases act only when it holds
     * one of their expected values and otherwise just log through trackInvalidState.
     */
    IntractiveState state = IntractiveState.STATE_IDLE;
    /**
     * When true, startAsr and cancelAsr go to SMSSendModule instead of the local engine. It is set
     * for reply-SMS and SMS-content turns and cleared at each interaction start and on each cloud
     * result.
     */
    private boolean useCloudASRFlag;

    // 交互流程状态枚举
    public enum IntractiveState {
        // 初始状态
        STATE_IDLE(0),
        // 初始化中
        STATE_INITIALIZING(1),
        // 初始化完毕
        STATE_INITILIZED(2),
        // 初始化过程中收到交互开始，等待初始化完成后进入交互
        STATE_TTS_WAITING_INIT(3),
        // 等待初始化完成
        STATE_WAITING_INIT_COMPLETE(4),
        // 进入语音识别
        STATE_ASR(5),
        // 进入语义理解
        STATE_DLG(6),
        // 引擎出错
        STATE_INITIALIZE_ERROR(12),
        // tts更新, 暂不使用
        STATE_TTS_UPDATE(17),
        // 引擎更新状态
        STATE_UPDATING(18),
        // 等待更新完成
        STATE_WAITING_UPDATE_COMPLETE(19),
        // 更新过程中收到交互开始，等待更新完成后进入交互
        STATE_TTS_WAITING_UPDATE(20);

        IntractiveState(int value) {
            this.value = value;
        }

        /**
         * Numeric code exposed by getValue. handleMessage compares the enum constants themselves,
         * not these numbers.
         */
        private int value;

        public int getValue() {
            return value;
        }

    }


    /**
     * 倒数拨号计时器
     */
    private DelayCallCountDownTimer mDelayCallCountDownTimer = new DelayCallCountDownTimer(5000,1000);
    /**
     * Registered only by startCancelableCallTask and removed by cancelCallTask, so onFinish fires
     * only for a countdown that was not cancelled first.
     */
    private DelayCallCountDownTimer.CountDownTickListener mCountDownTickListener = new DelayCallCountDownTimer.CountDownTickListener() {

        @Override
        public void onCanceled() {

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish(String number) {
            // Recognition was restarted when the countdown began so the user could still speak; it
            // is stopped before the call message is posted.
            cancelAsr();
            Message.obtain(DialogHandler.this, MSG_CALL, number).sendToTarget();
        }
    };

    /**
     * Shared per-turn data: contacts, output text, operation, SMS body and TTS state. The
     * constructor hands it to the parser singleton, and it is reset at interaction start, after an
     * SMS is sent, after a call and on goodbye.
     */
    private TTSContentInfo mTTSContentInfo = new TTSContentInfo();

    // 引擎初始化成功
    public static final int MSG_ENGINES_INIT_SUCCESS = 7;
    // 识别引擎初始化失败
    public static final int MSG_ASR_INIT_FAILED = 30;
    public static final int MSG_ASR_INIT_SUCCESS = 31;
    public static final int MSG_ASR_START = 32;
    public static final int MSG_ASR_STOP = 33;
    public static final int MSG_ASR_BEGINING_OF_SPEECH = 39;
    public static final int MSG_ASR_VOLUME = 37;
    public static final int MSG_ASR_RESULT_OK = 34;
    public static final int MSG_ASR_RESULT_ERR = 35;
    public static final int MSG_RECORDER_ERR = 36;
    public static final int MSG_ASR_START_SUCCESS = 38;
    // 云端识别结果
    public static final int MSG_CLOUD_ASR_RESULT_OK = 341;

    /**
     * MSG_DLG_CALL, MSG_DLG_ASR, MSG_DLG_SMS, MSG_DLG_UI and MSG_DLG_EXIT are posted by
     * handleDlgResult from the result's operation field; they are accepted only in STATE_DLG
     * except the exit code.
     */
    public static final int MSG_DLG_INIT_FAILED = 20;
    public static final int MSG_DLG_INIT_SUCCESS = 21;
    public static final int MSG_DLG_START = 22;
    public static final int MSG_DLG_RESULT = 23;
    public static final int MSG_DLG_ERR = 24;
    public static final int MSG_DLG_CALL = 25;
    public static final int MSG_DLG_ASR = 26;
    public static final int MSG_DLG_UI = 27;
    public static final int MSG_DLG_EXIT = 28;
    public static final int MSG_DLG_SMS = 29;

    /**
     * 语音合成
     */
    // TTS初始化成功
    public static final int MSG_TTS_INIT_SUCCESS = 40;
    // TTS开始播放
    public static final int MSG_TTS_START = 41;
    // TTS播放停止
    public static final int MSG_TTS_STOP = 42;
    // TTS播放完成
    public static final int MSG_TTS_COMPLETE = 43;
    // TTS初始化失败
    public static final int MSG_TTS_INIT_FAILED = 44;
    // TTS准备就绪
    public static final int MSG_TTS_READY = 45;
    // 初始化TTS
    public static final int MSG_TTS_INIT = 46;
    // TTS完成前一段时间通知
    public static final int MSG_TTS_WILL_END = 47;

    // 开始交互
    public static final int MSG_INTERACTIVE_START = 5;
    // 暂停交互
    public static final int MSG_INTERACTIVE_STOP = 8;
    // 退出交互
    public static final int MSG_INTERACTIVE_EXIT = 9;

    /**
     * Accepted only in STATE_INITILIZED; updateEngines then rebuilds the ASR engine alone.
     */
    public static final int MSG_UPDATE_ENGINES = 10;
    //引擎更新成功，只检查ASR
    public static final int MSG_ENGINES_UPDATE_SUCCESS = 11;
    // 识别开始后超时未完成则退出
    public static final int MSG_INCORRECT_OPERATE_TIMEOUT = 80;
    /**
     * Posted 3 seconds after a retryable recognition error; MSG_ASR_START_SUCCESS removes it, and
     * if it fires the recorder-error prompt is spoken.
     */
    public static final int MSG_ASR_RETRY_TIMEOUT = 81;
    public static final int MSG_SMS_PLAY_TIMEOUT = 70;

    public static final int MSG_CANCEL = 6;

    // 初始化引擎
    public static final int MSG_INIT_ENGINES = 4;
    // 推送通知
    public static final int MSG_ANDROIDPUSH_NOTIFICATION = 90;
    /*
     * 与语义处理结果有关的消息
     */
    // 拨号
    public static final int MSG_CALL = 51;
    // 可取消的延迟拨号
    public static final int MSG_CALL_CANCELABLE = 50;
    // 短信内容
    public static final int MSG_SMS = 52;
    // 短信发送成功
    public static final int MSG_SMS_SND_SUC = 53;
    // 短信发送超时
    public static final int MSG_SMS_SND_TIMEOUT = 54;
    // 语义选择联系人
    public static final int MSG_SELECT_CONTACT = 55;
    // 来短信
    public static final int MSG_SMS_RECEIVEED = 60;

    /**
     * Domain strings are compared with mDomain and passed unchanged to the dialog engine as the
     * "domain" parameter.
     */
    public static final String DOMAIN_DIAL = "打电话";

    public static final String DOMAIN_SMS = "发短信";

    public static final String DOMAIN_RESMS = "回复短信";

    /**
     * Checked in handleAsrResult only when the local recognizer's confidence is at least 0.65.
     */
    public static final String CMD_REDIAL = "重拨";

    /**
     * Delay in milliseconds before MSG_CALL actually dials: 1000 when Constant.IS_MIUI, otherwise
     * 0. Being static, the value set by the most recently constructed handler applies to every
     * instance.
     */
    private static int mCallDelay = 0;

    /**
     * Compared with the "operation" field of the dialog result in handleDlgResult. OPT_EXIT and
     * OPT_CALL are also written into mTTSContentInfo, and OPT_SEND_SMS is fed in as recognized
     * text for the SMS domain.
     */
    public static final String OPT_INTERACTIVE = "交互";
    public static final String OPT_EXIT = "退出";
    public static final String OPT_SEND_SMS = "发短信";
    public static final String OPT_SCREEN_SELECT = "屏幕选择";
    public static final String OPT_CALL = "拨号";
    public static final String OPT_SMS_CONTENT = "短信内容";

    /**
     * Bundle keys for the reply-SMS entry; dlgEnterGuide reads the same literal strings, so both
     * must stay identical.
     */
    public static final String REPLY_NAME = "DialogHandler.ReplyName";
    public static final String REPLY_NUM = "DialogHandler.ReplyNum";

    /**
     * Returns true, meaning the message is logged, for every code except MSG_ASR_VOLUME, which
     * keeps volume updates out of the Event, Current and Next log lines.
     */
    private boolean isFliterMsg(int msgWhat) {
        boolean filtered = true;
        switch (msgWhat) {
            case MSG_ASR_VOLUME:
                filtered = false;
                break;
        }
        return filtered;
    }

    public DialogHandler(Context context, Looper looper) {
        super(looper);
        // Points the parser singleton at this handler's info object, so what handleDlgResult
        // parses is read back here through mTTSContentInfo.
        TTSContentParser.getInstance().setTTSContentInfo(mTTSContentInfo);
        mContext = context;
        // Dialing is the default domain until setDomain is called with another one.
        setDomain(DOMAIN_DIAL);
        if (Constant.IS_MIUI) {// 需要延迟拨号
            mCallDelay = 1000;
        } else {
            mCallDelay = 0;
        }
    }

    public void setDomain(String domain) {
        // Keeps mDomain and the info object's domain in step. It should be called before
        // MSG_INTERACTIVE_START, because dlgEnterGuide branches on mDomain when the start is
        // handled.
        mDomain = domain;
        mTTSContentInfo.setDomain(domain);
    }

    /**
     * 交互处理主流程
     */
    @Override
    public void handleMessage(Message msg) {
        // State is logged before and after the switch, so each handled message leaves an Event,
        // Current, Next trace.
        if (isFliterMsg(msg.what)) {
            AILog.d(TAG, "Event: " + msg.what);
            AILog.d(TAG, "Current: " + state);
        }

        super.handleMessage(msg);

        switch (msg.what) {
            // 初始化引擎，成功后开始初始化交互流程
            case MSG_INIT_ENGINES:
                // Accepted only from IDLE. The dialog engine is created only when its resource
                // file exists, and TTS is skipped when an earlier MSG_TTS_INIT already brought it
                // up.
                if (state == IntractiveState.STATE_IDLE) {
                    state = IntractiveState.STATE_INITIALIZING;
                    initEngines();
                    if (!mTTSInitSuccessed.get()) {
                        initTtsEngine();
                    }
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_ASR_INIT_FAILED: // ASR初始化失败
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ENGINEINIT_ERR, null);
                UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                        "识别引擎初始化失败");
                // Any of the three init failures parks the machine in STATE_INITIALIZE_ERROR and
                // notifies the UI; the success flags of the other engines are left unchanged.
                state = IntractiveState.STATE_INITIALIZE_ERROR;
                break;

            case MSG_ASR_INIT_SUCCESS: // ASR初始化成功
                // Each success message sets its own flag and then runs both checks. During first
                // init the ASR flag alone makes checkUpdateState post MSG_ENGINES_UPDATE_SUCCESS,
                // which then arrives in STATE_INITIALIZING and is only logged as invalid.
                mASRInitSuccessed.set(true);
                UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                        "识别引擎初始化成功");
                checkInitState();
                checkUpdateState();
                break;

            case MSG_DLG_INIT_FAILED:// 语义初始化失败
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ENGINEINIT_ERR, null);
                UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                        "对话引擎初始化失败");
                state = IntractiveState.STATE_INITIALIZE_ERROR;
                break;

            case MSG_DLG_INIT_SUCCESS: // 语义初始化成功
                mDLGInitSuccessed.set(true);
                UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                        "对话引擎初始化成功");
                checkInitState();
                checkUpdateState();
                break;

            case MSG_TTS_INIT_FAILED: // TTS初始化失败
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ENGINEINIT_ERR, null);
                UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                        "合成引擎初始化失败");
                state = IntractiveState.STATE_INITIALIZE_ERROR;
                break;

            case MSG_TTS_INIT_SUCCESS:// TTS 初始化成功
                mTTSInitSuccessed.set(true);
                UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                        "合成引擎初始化成功");
                checkInitState();
                checkUpdateState();
                break;

            case MSG_TTS_INIT: // 初始化TTS
                // Only from IDLE, so TTS can be prepared ahead of the other engines.
                if (state == IntractiveState.STATE_IDLE) {
                    initTtsEngine();
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            // 引擎初始化成功
            case MSG_ENGINES_INIT_SUCCESS:
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ENGINEINIT_SUCCESS, null);
                UIMessageHelper
                        .getInstance()
                        .sendInfoToDebugView(mContext, "所有引擎已经初始化完毕,等待交互开始...");
                // If a start arrived while engines were loading (STATE_TTS_WAITING_INIT), it is
                // replayed now with the saved bundle and reaches MSG_INTERACTIVE_START in
                // STATE_INITILIZED.
                if (state == IntractiveState.STATE_INITIALIZING
                        || state == IntractiveState.STATE_WAITING_INIT_COMPLETE) {
                    state = IntractiveState.STATE_INITILIZED;
                } else if (state == IntractiveState.STATE_TTS_WAITING_INIT) {
                    state = IntractiveState.STATE_INITILIZED;
                    handleIntractiveEnter(mEnterBundle);
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            // 开始交互
            case MSG_INTERACTIVE_START:
                MyApplication.getApplication().getLogUploadHelper().generateContextId();//产生contextId
                Tools.recordDeviceInfo(mContext);
                // resetDialogHandler clears mEnterBundle, so a start with a null bundle runs
                // without wakeup data even if an earlier start carried some.
                resetDialogHandler();
                Bundle bundle = (Bundle) msg.obj;
                if (bundle != null) {
                    mEnterBundle = bundle;
                }
                TTSContentInfo.TTSIntractiveState ttsState = mTTSContentInfo
                        .getTTSState();

                // STATE_INITILIZED is tested first, so a normal start always goes through
                // dlgEnterGuide. A start while already in STATE_ASR, such as the retry after a
                // recognition error, just restarts recognition.
                if (state == IntractiveState.STATE_INITILIZED) {
                    setUseCloudASR(false);
                    resetInteractiveCount();
                    dlgEnterGuide(mDomain, mEnterBundle); // 引擎初始化成功之后才通过此消息开始交互
                } else if (state == IntractiveState.STATE_INITIALIZING) {
                    state = IntractiveState.STATE_TTS_WAITING_INIT;
                } else if (state == IntractiveState.STATE_ASR
                        || ttsState == TTSContentInfo.TTSIntractiveState.STATE_TTS_NORMAL
                        || ttsState == TTSContentInfo.TTSIntractiveState.STATE_TTS_NOSIM) {
                    state = IntractiveState.STATE_ASR;
                    startAsr();
                } else if (state == IntractiveState.STATE_UPDATING) {
                    state = IntractiveState.STATE_TTS_WAITING_UPDATE;
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            // 暂停交互
            case MSG_INTERACTIVE_STOP:
                // Stops every active part of the turn, including a pending dial countdown, but
                // keeps the engines loaded. The next start therefore goes straight to
                // dlgEnterGuide from STATE_INITILIZED.
                if (state != IntractiveState.STATE_IDLE) {
                    cancelAsr();
                    cancelDlg();
                    cancelTts();
                    dlgModuleReset();
                    cancelCallTask();
                    state = IntractiveState.STATE_INITILIZED;
                    UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                            "对话已暂停");
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            // 退出交互
            case MSG_INTERACTIVE_EXIT:
                // The state is set to IDLE before the engines are destroyed; a new
                // MSG_INIT_ENGINES is needed before the next interaction.
                if (state != IntractiveState.STATE_IDLE) {
                    state = IntractiveState.STATE_IDLE;
                    handleIntractiveDestroy();
                    UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                            "对话已退出");
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_UPDATE_ENGINES:// 更新引擎
                if (state == IntractiveState.STATE_INITILIZED) {
                    state = IntractiveState.STATE_UPDATING;
                    updateEngines();
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_ENGINES_UPDATE_SUCCESS: // 更新引擎成功
                UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                        "识别引擎已更新完毕,等待交互开始...");
                // Mirrors the init-success handling, replaying a start that arrived during the
                // update.
                if (state == IntractiveState.STATE_UPDATING
                        || state == IntractiveState.STATE_WAITING_UPDATE_COMPLETE) {
                    state = IntractiveState.STATE_INITILIZED;
                } else if (state == IntractiveState.STATE_TTS_WAITING_UPDATE) {
                    state = IntractiveState.STATE_INITILIZED;
                    handleIntractiveEnter(mEnterBundle);
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_ASR_START_SUCCESS: // 语音识别启动成功
                // A successful recognizer start cancels the 3-second retry watchdog armed by
                // startRetryASRTaskMessage.
                removeRetryASRTaskMessage();
                break;

            // ASR输出语音识别结果
            case MSG_ASR_RESULT_OK:
                // Local results count only while listening; late results in other states are
                // dropped with a log entry.
                if (state == IntractiveState.STATE_ASR) {
                    JSONResultParser asrParser = (JSONResultParser) msg.obj;
                    handleAsrResult(asrParser, mDomain);
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_ASR_RESULT_ERR:// ASR语音识别出错
                if (state == IntractiveState.STATE_ASR) {
                    AIError error = (AIError) msg.obj;
                    handleAsrError(error);
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_RECORDER_ERR: // 录音机出错
                // Also reached from MSG_ASR_RETRY_TIMEOUT. Speaking with STATE_TTS_ON_ERROR makes
                // the TTS completion end the interaction.
                if (state == IntractiveState.STATE_ASR) {
                    speak("录音机被其他程序占用，请关闭其他程序后再试", TTSContentInfo.TTSIntractiveState.STATE_TTS_ON_ERROR);
                    UIMessageHelper.getInstance()
                            .sendUIEvent(UIEventHandler.MSG_UIEVENT_RECORDER_ERR, null);
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_CLOUD_ASR_RESULT_OK://云端识别结果
                if (state == IntractiveState.STATE_ASR) {
                    // Cleared before handling, so the next startAsr uses the local engine unless a
                    // later step sets cloud mode again.
                    setUseCloudASR(false);
                    String[] array = (String[]) msg.obj;
                    // Expects a String array of recordId then recognized text; arrays shorter than
                    // two elements are ignored.
                    if (array != null && array.length > 1) {
                        String recordId = array[0];
                        String asrResult = array[1];
                        // Reply SMS skips the dialog engine: the spoken text, spaces removed,
                        // becomes the SMS body for the contact added in dlgEnterGuide. The
                        // confirmation uses the name, or the number when the name is null, and
                        // STATE_TTS_SMS makes TTS completion post MSG_SMS.
                        if (mDomain.equals(DOMAIN_RESMS)) {// 回复短信
                            mTTSContentInfo.setmSMSContent(asrResult.replaceAll(
                                    " ", ""));
                            TTSContentInfo.ContactBean bean = mTTSContentInfo
                                    .getContactLists().get(0);
                            String s = bean.name != null ? bean.name : bean.num;
                            speak("正在发给" + s + "。",
                                    TTSContentInfo.TTSIntractiveState.STATE_TTS_SMS);
                        } else {
                            handleCloudAsrResult(recordId, asrResult, mDomain);
                        }
                    }
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_ASR_STOP: // 语音识别停止
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_STOP, null);
                break;

            case MSG_ASR_VOLUME: // 识别音量
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_VOLUME, msg.obj);
                break;

            case MSG_TTS_WILL_END: { // 播放结束前
                // msg.obj counts units of 100 ms; for example 5 is shown as "500ms".
                UIMessageHelper
                        .getInstance()
                        .sendInfoToDebugView(mContext,
                                "播放结束前:" + (((Integer) msg.obj).intValue() * 100) + "ms");
                ttsState = mTTSContentInfo
                        .getTTSState();
                // For the greeting and ordinary follow-up prompts, recognition starts before
                // playback has fully ended.
                if (ttsState == TTSContentInfo.TTSIntractiveState.STATE_TTS_HELLO
                        || ttsState == TTSContentInfo.TTSIntractiveState.STATE_TTS_NORMAL) {
                    state = IntractiveState.STATE_ASR;
                    startAsr();
                } else {
                    trackInvalidState(msg.what);
                }
                break;
            }

            case MSG_TTS_COMPLETE: // 播放完成后处理
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_END, null);
                TTSContentInfo.TTSIntractiveState
                        ttsState2 = mTTSContentInfo.getTTSState();
                // Next step after a prompt, chosen by its TTS state. HELLO and NORMAL are not
                // listed here, because their recognition already began on MSG_TTS_WILL_END, so
                // their completion only logs an invalid state.
                if (ttsState2 == TTSContentInfo.TTSIntractiveState.STATE_TTS_CALL) {
                    // Confirmed call: the first contact's number goes to the cancelable-call path.
                    String num = mTTSContentInfo.getContactLists().get(0).num;
                    Message.obtain(this, MSG_CALL_CANCELABLE, num).sendToTarget();
                } else if (ttsState2 == TTSContentInfo.TTSIntractiveState.STATE_TTS_SMS) {
                    Message.obtain(this, MSG_SMS).sendToTarget();
                } else if (ttsState2 == TTSContentInfo.TTSIntractiveState.STATE_TTS_UI_INPUT) {
                    // A resource flag decides whether several contacts are offered in a picker
                    // activity or chosen by voice through another round of recognition.
                    boolean multiContactsShowSelectDialog = mContext.getResources().getBoolean(R.bool.config_multi_contacts_show_select_dialog);
                    if (multiContactsShowSelectDialog) {
                        ArrayList<TTSContentInfo.ContactBean> contactListArray = mTTSContentInfo.getContactLists();
                        popUpContactList(contactListArray);
                    } else {
                        state = IntractiveState.STATE_ASR;
                        startAsr();
                    }
                } else if (ttsState2 == TTSContentInfo.TTSIntractiveState.STATE_TTS_GOODBYE
                        || ttsState2 == TTSContentInfo.TTSIntractiveState.STATE_TTS_NOSIM
                        || ttsState2 == TTSContentInfo.TTSIntractiveState.STATE_TTS_SMS_SNT
                        || ttsState2 == TTSContentInfo.TTSIntractiveState.STATE_TTS_ON_ERROR) {
                    // Terminal prompts end the session: pause the handler and tell the flow
                    // handler.
                    handleIntractiveExit();
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_SMS: // 送出短信内容
                // The state leaves ASR or DLG before sending. The info object is reset only after
                // the number and body have been read from it.
                state = IntractiveState.STATE_INITILIZED;
                String sendToNum = mTTSContentInfo.getContactLists().get(0).num;
                UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                        "num:" + sendToNum);
                // Sends to the first contact only.
                SMSSendModule.getInstance(mContext, this).sendSMS(sendToNum,
                        mTTSContentInfo.getmSMSContent()); // 发送短信
                mTTSContentInfo.reset();
                break;

            case MSG_SMS_SND_SUC: // 短信发送成功
                // A successful send ends the interaction and bumps the stored SMS counter.
                handleIntractiveExit();
                UsageStorage.instance(mContext).incSmsCnt();
                break;

            case MSG_SMS_SND_TIMEOUT: // 短信发送失败
                // Uses STATE_TTS_SMS_SNT, so the failure prompt ends the interaction just as a
                // successful send does.
                speak("短信发送失败",
                        TTSContentInfo.TTSIntractiveState.STATE_TTS_SMS_SNT);
                break;

            case MSG_DLG_CALL: // 拨号操作
                if (state == IntractiveState.STATE_DLG) {
                    // Without a SIM the prompt is the SIM state text with STATE_TTS_NOSIM, and its
                    // completion exits instead of dialing.
                    if (CallUtils.hasSimCard(mContext)) {
                        handleDlgCallEvent();
                    } else {
                        speak(CallUtils.getSimCardState(mContext),
                                TTSContentInfo.TTSIntractiveState.STATE_TTS_NOSIM);
                    }
                } else {
                    trackInvalidState(msg.what);
                }

                break;

            case MSG_DLG_ASR: // 对话引擎语音输出
                if (state == IntractiveState.STATE_DLG) {
                    // Follow-up turn: speak the dialog output and listen again, unless too many
                    // turns have passed.
                    handleDlgAsrEent();
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_DLG_SMS: // 发短信： 确认是否发送
                if (state == IntractiveState.STATE_DLG) {
                    if (CallUtils.hasSimCard(mContext)) {
                        handleDlgSMSEvent();
                    } else {
                        speak(CallUtils.getSimCardState(mContext),
                                TTSContentInfo.TTSIntractiveState.STATE_TTS_NOSIM);
                    }
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_DLG_UI: // 屏幕选择
                if (state == IntractiveState.STATE_DLG) {
                    // Multiple matches: speak the prompt, then show the picker or listen,
                    // depending on the completion step.
                    handleDlgUIEvent();
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_SELECT_CONTACT: // 语义选择联系人
                // msg.obj is the chosen Integer index. There is no state check here; only the dial
                // and SMS domains act on the choice, and other domains do nothing.
                Integer selectIndex = (Integer) msg.obj;
                TTSContentInfo.ContactBean bean = mTTSContentInfo
                        .selectContacts(selectIndex);
                if (mDomain.equals(DOMAIN_DIAL)) {
                    Message.obtain(this, MSG_CALL_CANCELABLE, bean.num).sendToTarget();
                } else if (mDomain.equals(DOMAIN_SMS)) {
                    Message.obtain(this, MSG_SMS).sendToTarget();
                }
                break;

            // Goodbye or an error from the dialog engine reuses the timeout exit path.
            case MSG_DLG_ERR:
            case MSG_DLG_EXIT: //再见
                Message.obtain(this, MSG_INCORRECT_OPERATE_TIMEOUT)
                        .sendToTarget();
                break;

            case MSG_DLG_RESULT:// 返回语义结果
                AILog.d(TAG, "dlg onResults:" + state);
                // Moving to STATE_DLG here is what lets the MSG_DLG_ codes posted by
                // handleDlgResult pass their state checks.
                if (state == IntractiveState.STATE_ASR) {
                    state = IntractiveState.STATE_DLG;
                    JSONResultParser dlgParser = (JSONResultParser) msg.obj;
                    AILog.d(TAG, "dlg onResults json:" + dlgParser.toString());
                    handleDlgResult(dlgParser);
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_INCORRECT_OPERATE_TIMEOUT: // 超时或收到再见，退出交互
                // Example: 30 s after startAsr with no result of confidence 0.4 or more, this
                // fires. It clears both watchdogs and any dial countdown, then says goodbye, and
                // the completion of that prompt ends the session.
                if (state != IntractiveState.STATE_IDLE) {
                    StatisticsEventUtils.byeBye(mContext);
                    removeRetryASRTaskMessage();
                    removeTimeOutTaskMessage();
                    cancelCallTask();

                    mTTSContentInfo.reset();
                    mTTSContentInfo.setOperation(OPT_EXIT);
                    speak("再见", TTSContentInfo.TTSIntractiveState.STATE_TTS_GOODBYE);
                    UIMessageHelper.getInstance().sendInfoToDebugView(
                            mContext, "退出");
                } else {
                    trackInvalidState(msg.what);
                }
                break;

            case MSG_ASR_RETRY_TIMEOUT: // 识别重试超时
                // No successful recognizer start within 3 s after a retry, so the recorder-error
                // prompt is used instead.
                removeRetryASRTaskMessage();
                Message.obtain(this, MSG_RECORDER_ERR).sendToTarget();
                break;

            case MSG_CALL:// 拨打电话
                // The state is set to STATE_INITILIZED at once, so late ASR or dialog messages are
                // ignored. The audio channel is released before the phone app takes over.
                state = IntractiveState.STATE_INITILIZED;
                MyApplication.getApplication().getResManager()//拨号前先断开音频通道
                        .disConnectAudioChan();
                AILog.d(TAG, "Make call delay (milli): " + mCallDelay);
                final String num = msg.obj.toString();
                // Runs on this handler's looper after mCallDelay, for example 1000 ms on MIUI. It
                // reports the interaction count for this task and then zeroes it.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AILog.d(TAG, "run(), make call here, current state=" + state);
                        UIMessageHelper.getInstance().sendInfoToDebugView(mContext, "num:" + num);
                        CallUtils.call(mContext, num);
                        dlgModuleReset();//重置语义模块
                        mTTSContentInfo.reset();
                        // Calls startTimer on mPhonecallReceiver, which is read from mFlowHandler,
                        // so setFlowHandler must already have run.
                        mFlowHandler.mPhonecallReceiver.startTimer();
                        StatisticsEventUtils.taskSuccess(mContext,
                                StatisticsEventUtils.TASK.TASK_CALL,
                                mInteractiveCount);
                        EnhanStatsEventUtils.callFun(mContext, "suc");
                        resetInteractiveCount();
                    }
                }, mCallDelay);
                // The call counter increases when the message is handled, before the delayed
                // runnable actually dials.
                UsageStorage.instance(mContext).incCallCnt();//统计数据：拨打电话的次数
                break;

            case MSG_CALL_CANCELABLE:// 可取消拨打电话
                // With the resource flag on, a countdown runs while the user can still speak to
                // cancel; otherwise dialing is immediate.
                if (mContext.getResources().getBoolean(R.bool.config_call_delay_enable)) {
                    startCancelableCallTask(msg.obj.toString());
                } else {//不延迟，直接拨号
                    Message.obtain(this, MSG_CALL, msg.obj).sendToTarget();
                }
                break;

            default:
                break;
        }

        if (isFliterMsg(msg.what)) {
            AILog.d(TAG, "Next: " + state);
        }
    }

    public IntractiveState getState() {
        return state;
    }

    /**
     * Clears per-interaction data: contact info, saved entry bundle and the turn counter.
     */
    private void resetDialogHandler() {
        mTTSContentInfo.reset();
        mEnterBundle = null;
        resetInteractiveCount();
    }

    /**
     * 初始化引擎
     */
    private void initEngines() {
        // Engines report back through their listener objects, so completion arrives later as
        // messages, not as a return value.
        initAsrEngine();//初始化语音识别引擎
        File f = new File(Util.getResourceDir(mContext), Constant.DLG_RES);//初始化对话引擎
        // Without this file the dialog engine is never created, mDLGInitSuccessed stays false, and
        // checkInitState never posts the all-ready message.
        if (f.exists()) {
            AILog.d(TAG, "dlgres: " + f.getAbsolutePath() + " exist");
            initDialogEngine();
        } else {
            AILog.w(TAG, "dlgres: " + f.getAbsolutePath() + " not exist");
        }
        UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ENGINEINIT_START, null);
    }

    /**
     * 初始化语音合成引擎
     */
    private void initTtsEngine() {
        // The module is a singleton bound to this handler's looper. Its flag is cleared before
        // init so a value left from an earlier run does not count toward the new one.
        ttsModule = TTSModule.getInstance(mContext, getLooper());
        if (ttsListener == null) {
            ttsListener = new TTSListenerImpl(this);
        }

        mTTSInitSuccessed.set(false);
        ttsModule.initTTS(1, ttsListener);
    }

    /**
     * Clears the module, listener and flag together, so a later initTtsEngine rebuilds all three.
     */
    private void destroyTtsEngine() {
        if (ttsModule != null) {
            ttsModule.destroy(1);
            ttsModule = null;
            ttsListener = null;
            mTTSInitSuccessed.set(false);
        }

    }

    /**
     * 初始化识别引擎
     */
    private void initAsrEngine() {
        // Builds the engine only when none exists, so repeated calls do nothing until destroy or
        // updateEngines sets mAsrEngine to null.
        AILog.d(TAG, "initAsrEngine");
        ASRListenerImpl asrListenerImpl = null;
        if (mAsrEngine == null) {
            mAsrEngine = AILocalASREngine.createInstance();
            mAsrEngine.setResBin(Constant.EBNFR_NAME);
            mAsrEngine.setNetBin("local.call.net.bin", true);
            mAsrEngine.setUseConf(true);
            // Confirm score 30 and cancel score 40 are passed straight to the engine along with
            // the no-speech timeout of 8000 ms set below.
            mAsrEngine.setConfirmScore(30f);
            mAsrEngine.setCancelScore(40f);
            mAsrEngine.setSampleRate(Constant.ASR_SAMPLE_RATE);
            mAsrEngine.setVadEnable(true);
            mAsrEngine.setUploadEnable(true);
            mAsrEngine.setUsePinyin(GlobalProperty.CONFIG_PINYIN_ENABLED);
            mAsrEngine.setVadResource(Constant.VAD_RESOURCE);
            // The temp directory is set only when the external cache directory is available;
            // otherwise the engine keeps its default.
            if (Util.getExternalCacheDir(mContext, "dlgCache") != null) {
                mAsrEngine.setTmpDir(Util.getExternalCacheDir(mContext, "dlgCache").getAbsolutePath());
            }
            mAsrEngine.setUploadInterval(1000);
            // 无语音超时时间，单位ms（毫秒）
            mAsrEngine.setNoSpeechTimeOut(8000);
            asrListenerImpl = new ASRListenerImpl(this);

            // The flag is cleared before init, so only the success message from this init call can
            // set it true again.
            mASRInitSuccessed.set(false);
            mAsrEngine.init(mContext, asrListenerImpl, Constant.APPKEY, Constant.SECRETKEY);
        }
    }

    /**
     * 初始化语义引擎
     */
    private void initDialogEngine() {
        AILog.d(TAG, "initDialogEngine");
        // Created once; later calls are no-ops until destoryEngines clears the field.
        if (mDlgEngine == null) {
            mDlgEngine = AILocalDialogEngine.createInstance();//离线语义
            mDLGInitSuccessed.set(false);
            mDlgEngine.init(mContext, new DlgListenerImpl(DialogHandler.this), Constant.APPKEY, Constant.SECRETKEY);
        }
    }

    /**
     * 程序退出时，销毁所有引擎
     */
    private void destoryEngines() {
        // Tears down both engines, TTS and the SMS and WeChat singletons. Only
        // MSG_INTERACTIVE_EXIT reaches it, through handleIntractiveDestroy.
        AILog.d(TAG, "destoryEngines");
        if (mAsrEngine != null) {
            mAsrEngine.destroy();
            mAsrEngine = null;
        }
        if (mDlgEngine != null) {
            mDlgEngine.destory();
            mDlgEngine = null;
        }
        destroyTtsEngine();
        SMSSendModule.getInstance(mContext, this).destroySMSSendModule();
        WeiXinModule.getInstance().destroyWeiXinModule();
    }

    /**
     * 引擎初始化成功后，朝事件队列投递初始化成功消息
     */
    private boolean checkInitState() {
        // Posts MSG_ENGINES_INIT_SUCCESS only when all three flags are true, so whichever success
        // message arrives last triggers it.
        boolean bl = mDLGInitSuccessed.get() && mASRInitSuccessed.get()
                && mTTSInitSuccessed.get();
        if (bl) {
            Message.obtain(this, MSG_ENGINES_INIT_SUCCESS).sendToTarget();
        }

        return bl;
    }

    /**
     * Rebuilds the ASR engine alone. Its success message then satisfies checkUpdateState, which
     * moves STATE_UPDATING back to STATE_INITILIZED.
     */
    private void updateEngines() {
        if (mAsrEngine != null) {
            mAsrEngine.destroy();
            mAsrEngine = null;
        }
        initAsrEngine();
    }

    private boolean checkUpdateState() {
        // The ASR flag alone decides, so this fires on every ASR init success, not only during an
        // update.
        boolean bl = mASRInitSuccessed.get();
        if (bl) {
            Message.obtain(this, MSG_ENGINES_UPDATE_SUCCESS)
                    .sendToTarget();
        }
        return bl;
    }

    /**
     * Chooses the recognizer for the next startAsr and cancelAsr calls.
     */
    private void setUseCloudASR(boolean flag) {
        useCloudASRFlag = flag;
    }

    /**
     * 引擎开始语音识别
     */
    private void startAsr() {
        // Logs the current audio routing and volumes before listening, then starts cloud or local
        // recognition.
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        AILog.d(TAG, "volume voice_call:" + am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        AILog.d(TAG, "volume system:" + am.getStreamVolume(AudioManager.STREAM_SYSTEM));
        AILog.d(TAG, "volume music:" + am.getStreamVolume(AudioManager.STREAM_MUSIC));
        AILog.d(TAG, "getMode():" + am.getMode());
        AILog.d(TAG, " isBluetoothScoOn():" + am.isBluetoothScoOn() + " ,isBluetoothA2dpOn():" + am.isBluetoothA2dpOn() + " ,am.isMusicActive():" + am.isMusicActive()
                + " , isWiredHeadsetOn():" + am.isWiredHeadsetOn()
        );
        // The cloud path does not arm the 30-second inactivity exit; only the local path below
        // does.
        if (useCloudASRFlag) {
            SMSSendModule.getInstance(mContext, this).startASR();
        } else if (mAsrEngine != null) {
            // Context, grammar and device identifiers from the log helper are attached to each
            // recognition session.
            mAsrEngine.setContextId(MyApplication.getApplication().getLogUploadHelper().getContextId());
            mAsrEngine.setGrammarId(MyApplication.getApplication().getLogUploadHelper().getGrammarId());
            mAsrEngine.setDeviceInfo(MyApplication.getApplication().getLogUploadHelper().getDeviceInfo());
            mAsrEngine.setDeviceId(Util.getDid(mContext));
            mAsrEngine.start();
            UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_START, null);
            // Arms the 30-second exit once; further starts do not push the deadline back while it
            // is still pending.
            startTimeOutTaskMessage();
        }else {
            UIMessageHelper.getInstance().sendInfoToDebugView(mContext, "mAsrEngine=null");
        }
    }

    /**
     * On the local path the UI is notified and both watchdog messages are removed before the
     * engine is cancelled; the cloud path only stops SMSSendModule recognition.
     */
    private void cancelAsr() {
        if (useCloudASRFlag) {
            SMSSendModule.getInstance(mContext, this).stopASR();
        } else {
            if (mAsrEngine != null) {
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_CANCEL, null);
                removeTimeOutTaskMessage();
                removeRetryASRTaskMessage();
                mAsrEngine.cancel();
            }
        }
    }

    private void cancelDlg() {
        if (mDlgEngine != null) {
            mDlgEngine.cancel();
        }
    }

    /**
     * Stops playback on channel 1, the same channel used for init, speak and destroy.
     */
    private void cancelTts() {
        if (ttsModule != null) {
            ttsModule.stop(1);
        }
    }

    /**
     * 上报语音合成播放的文本
     *
     * @param refText 合成文本
     */
    private void speak(String refText,
                       TTSContentInfo.TTSIntractiveState ttsState) {
        // Does nothing when TTS is not set up or the text is empty. Otherwise it stores the text
        // and TTS state before playback, so MSG_TTS_COMPLETE can choose the next step from them.
        if (ttsModule != null && !TextUtils.isEmpty(refText)) {
            mTTSContentInfo.setOutput(refText, ttsState);
            UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_START, refText);
            UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                    "tts:  " + refText);
            ttsModule.speak(1, refText, null);
        }
    }

    // 开始辅助交互
    private void dlgEnterGuide(String domain, Bundle bundle) {
        // Wakeup data may come in the entry bundle. Bundle.getDouble returns 0.0 when the
        // confidence key is missing.
        String name = null;
        String name_py = null;
        Double conf = null;
        if (bundle != null) {
            name = bundle.getString("wakeupOrder");
            name_py = bundle.getString("wakeupOrderPy");
            conf = bundle.getDouble("wakeupASRConf");
        }
        // Dial: a wakeup phrase with a name skips the greeting and goes straight to the dialog
        // engine as if it had been recognized. Without one, the HELLO prompt is spoken and
        // recognition starts near its end.
        if (domain.equals(DOMAIN_DIAL)) {
            if (bundle != null && name != null) {
                state = IntractiveState.STATE_ASR;
                handleWakeupASRResult(name, name_py, conf, mDomain);
            } else {
                speak("你好，请说联系人名字。",
                        TTSContentInfo.TTSIntractiveState.STATE_TTS_HELLO);
            }
        } else if (domain.equals(DOMAIN_SMS)) {
            // SMS always goes straight to the dialog engine. Without a wakeup name it is fed the
            // text OPT_SEND_SMS with confidence 1.0.
            if (bundle != null && name != null) {
                state = IntractiveState.STATE_ASR;
                handleWakeupASRResult(name, name_py, conf, mDomain);
            } else {
                state = IntractiveState.STATE_ASR;
                handleWakeupASRResult(DialogHandler.OPT_SEND_SMS, name_py, 1.0, domain);
            }
        } else if (domain.equals(DOMAIN_RESMS)) {// 回复短信：直接请用户说短信内容
            // Reply SMS: the bundle supplies the target, which becomes the only contact. Cloud
            // mode is switched on so the spoken body is recognized by SMSSendModule after the
            // prompt.
            String phoneNumber = bundle.getString("DialogHandler.ReplyNum");//回复短信的电话
            String replyName = bundle.getString("DialogHandler.ReplyName");
            mTTSContentInfo.addContacts(replyName, phoneNumber, null, null);
            setUseCloudASR(true);
            speak("请说短信内容。",
                    TTSContentInfo.TTSIntractiveState.STATE_TTS_NORMAL);
        }
    }

    /**
     * 超时退出任务
     */
    private void startTimeOutTaskMessage() {
        // The flag keeps at most one pending timeout message; removeTimeOutTaskMessage clears it.
        if (!startedTimeOutTask.get()) {
            startedTimeOutTask.set(true);
            this.sendEmptyMessageDelayed(MSG_INCORRECT_OPERATE_TIMEOUT, 30 * 1000);
        }
    }

    /**
     * Removing the message only when the flag is set keeps the flag and the queue in step.
     */
    private void removeTimeOutTaskMessage() {
        if (startedTimeOutTask.get()) {
            startedTimeOutTask.set(false);
            this.removeMessages(MSG_INCORRECT_OPERATE_TIMEOUT);
        }
    }

    /**
     * 语音识别重试操作
     */
    private void startRetryASRTaskMessage() {
        // Replays the start with the saved bundle. The caller runs in STATE_ASR, so
        // MSG_INTERACTIVE_START restarts recognition after resetting the turn data, while a
        // 3-second watchdog waits for MSG_ASR_START_SUCCESS.
        handleIntractiveEnter(mEnterBundle);
        if (!startedASRRetryTask.get()) {
            startedASRRetryTask.set(true);
            this.sendEmptyMessageDelayed(MSG_ASR_RETRY_TIMEOUT, 3 * 1000);
        }
    }

    /**
     * 删除语音识别重试操作的所有任务
     */
    private void removeRetryASRTaskMessage() {
        // Clears the watchdog flag and message together.
        if (startedASRRetryTask.get()) {
            startedASRRetryTask.set(false);
            this.removeMessages(MSG_ASR_RETRY_TIMEOUT);
        }
    }

    /**
     * 处理已结束的语音引擎识别反馈结果
     *
     * @param parser  识别结果
     * @param dialogType 标识不同对话类型
     */
    private void handleAsrResult(JSONResultParser parser, String dialogType) {
        // Confidence handling: a missing (negative) value counts as 1. At 0.4 or more the
        // inactivity exit is cancelled and the recognition counter grows; at 0.65 or more a redial
        // command is handled here. Everything else goes to the dialog engine.
        UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_RESULT, null);
        double conf = parser.getConf();
        // 没有置信度时按可信处理
        if (conf < 0) {
            conf = 1;
        }

        // Spaces are removed only for the redial match; the dialog request below reads the raw
        // text again.
        String rec = parser.getRec().replaceAll(" ", "");

        // Example: conf 0.5 with the redial text clears the timeout but still goes to the dialog
        // engine. Conf 0.3 goes there with the 30-second timeout still pending.
        if (conf >= 0.4f) {
            removeTimeOutTaskMessage();//识别成功清除超时任务
            UsageStorage.instance(mContext).incRecordCnt();//统计数据:识别总次数

            if (conf >= 0.65f) {
                // This matches when rec ends with CMD_REDIAL, e.g. the whole word.
                if (rec.endsWith(CMD_REDIAL)) {//处理重拨
                    // Redial uses the last call-log number. An empty log falls back to the
                    // greeting prompt instead of calling.
                    String num = CallLogsData.getLastCallLog(mContext);
                    mTTSContentInfo.reset();
                    if (!TextUtils.isEmpty(num)) {
                        ContactInfo info = ContactsData.getInstance()
                                .queryContactsByNumber(mContext, num);
                        String name = info.getName();
                        mTTSContentInfo.setOperation(OPT_CALL);
                        // The redial target becomes the only contact, and STATE_TTS_CALL makes the
                        // prompt's completion post the cancelable call.
                        mTTSContentInfo.addContacts(name, num,
                                info.getPhotoThumbUri(), null);
                        speak("正在拨打" + name,
                                TTSContentInfo.TTSIntractiveState.STATE_TTS_CALL);
                        UIMessageHelper
                                .getInstance()
                                .sendInfoToDebugView(
                                        mContext,
                                        "\nMe-> " + rec + " (num:" + conf + ",conf:"
                                                + parser.getConf() + ")");
                    } else {
                        UIMessageHelper.getInstance().sendInfoToDebugView(
                                mContext, "号码为空!");
                        speak("没有获取到通话记录，请说联系人名字",
                                TTSContentInfo.TTSIntractiveState.STATE_TTS_HELLO);
                    }
                    return;
                }
            }
        }

        JSONObject dlgParam = new JSONObject();
        String[] nbestRec;
        String nRec;
        String rec_pinyin = null;
        double[] nbestConf = null;
        JSONArray nbest_rec = new JSONArray();
        JSONArray nbest_py = new JSONArray();
        JSONArray nbest_conf = new JSONArray();
        try {
            AILog.d(TAG, "asr parser:" + parser);
            // rec is reset to the parser's text, spaces included, for the "rec" field; only the
            // n-best entries have spaces removed.
            rec = parser.getRec();
            rec_pinyin = parser.getPinyin();
            dlgParam.put("rec", rec);
            dlgParam.put("rec_py", rec_pinyin);
            dlgParam.put("conf", conf);
            nbestRec = parser.getNBestRec();
            nbestConf = parser.getNbestconf();
            // Each n-best text gets a pinyin string computed by Tools.getPingYinFillBlank, at the
            // same index as its text.
            for (int i = 0; i < nbestRec.length; i++) {
                nRec = nbestRec[i];
                nRec = nRec.replaceAll(" ", "");
                nbest_rec.put(nRec);
                nbest_py.put(Tools.getPingYinFillBlank(nRec));
            }

            // The three n-best arrays are sent only when confidences exist, so a result without
            // them sends just rec, rec_py and conf.
            if (nbestConf != null && nbestConf.length > 0) {
                for (int i = 0; i < nbestConf.length; i++) {
                    double nC = nbestConf[i];
                    nbest_conf.put(nC);
                }

                dlgParam.put("nbest_rec", nbest_rec);
                dlgParam.put("nbest_rec_py", nbest_py);
                dlgParam.put("nbest_conf", nbest_conf);
            }

            dlgParam.put("recordId", parser.getRecordId());

            // Fixed thresholds handed to the dialog engine; th_conf matches the 0.4 local cut-off
            // used above.
            dlgParam.put("th_conf", 0.4f);
            dlgParam.put("th_num_conf", 0.5);
            dlgParam.put("th_yesno_conf", 0.4f);

            dlgParam.put("domain", dialogType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent even if a JSON put failed, in which case the request just lacks the later fields.
        dlgModuleStart(dlgParam);

        UIMessageHelper
                .getInstance()
                .sendInfoToDebugView(
                        mContext,
                        "\nMe-> " + rec + " (py:" + rec_pinyin + ",conf:"
                                + conf + ",nbest_rec:" + nbest_rec
                                + ",nbest_rec_py:" + nbest_py + ",nbest_conf:"
                                + nbest_conf + ")");
    }

    /**
     * Cloud results carry no confidence or pinyin, so only recordId, the space-stripped text and
     * the domain are sent.
     */
    private void handleCloudAsrResult(String recordId, String asrResult, String domain) {
        UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_RESULT, null);
        UsageStorage.instance(mContext).incRecordCnt();
        String rec = asrResult.replaceAll(" ", "");
        JSONObject dlgParam = new JSONObject();
        try {
            dlgParam.put("recordId", recordId);
            dlgParam.put("rec", rec);

            dlgParam.put("domain", domain);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dlgModuleStart(dlgParam);
    }

    /**
     * Feeds a wakeup phrase to the dialog engine as if the recognizer had produced it, with the
     * given confidence.
     */
    private void handleWakeupASRResult(String name, String name_py, double conf, String dialogType) {
        JSONObject dlgParam = new JSONObject();
        AILog.d(TAG, "wakeup asr rec:" + name + " ,rec_py:" + name_py);
        try {
            String rec_pinyin = name_py;
            // With pinyin enabled, a missing pinyin is reported by printing a stack trace; the
            // flow continues.
            if (TextUtils.isEmpty(rec_pinyin) && GlobalProperty.CONFIG_PINYIN_ENABLED) {
                try {
                    throw new Exception("ERROR: name_py is empty! please check code");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Pinyin is computed from the name whenever none was supplied, whatever the config
            // flag says.
            if (TextUtils.isEmpty(rec_pinyin))
                rec_pinyin = Tools.getPingYinFillBlank(name);

            dlgParam.put("rec", name);
            dlgParam.put("rec_py", rec_pinyin);
            dlgParam.put("conf", conf);
            dlgParam.put("domain", dialogType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dlgModuleStart(dlgParam);
    }

    /**
     * 处理语音识别错误代码
     *
     * @param error 识别引擎错误代码
     */
    private boolean handleAsrError(AIError error) {
        // Every error is appended to rec_error.log in the external cache directory and shown in
        // the debug view.
        AILog.d(TAG, "rec error :" + error);
        boolean ret = true;
        int errorID = error.getErrId();
        String errStr = AIErrorConverter.convertAIError(errorID);

        UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_ERROR, null);
        FileUtil.saveStringToFile(Util.getExternalCacheDir(mContext)
                        + File.separator + "rec_error.log",
                "rec error result:" + error.toString() + "\n", true);
        UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                "识别出错：" + error);
        // These two codes trigger a silent retry instead of a spoken error, and return false; all
        // other codes return true.
        if (errorID == 70903
                || errorID == 70901) {
            removeTimeOutTaskMessage();//取消超时任务
            startRetryASRTaskMessage();
            ret = false;
        } else {
            // Codes the converter has no text for get no prompt, so the session waits for the
            // inactivity timeout.
            if (errStr != null) {
                mTTSContentInfo.reset();
                speak(errStr, TTSContentInfo.TTSIntractiveState.STATE_TTS_ON_ERROR);
            }
        }
        return ret;
    }

    /**
     * 处理语义引擎识别结果
     *
     * @param parser 语义解析结果
     */
    private void handleDlgResult(JSONResultParser parser) {
        // Parses the dialog result into mTTSContentInfo, uploads it, and maps the operation field
        // to one follow-up message. Any exception is caught and printed, which leaves the state at
        // STATE_DLG.
        try {
            JSONObject resultJso = parser.getResultJSON();
            TTSContentParser.getInstance().parserJson(resultJso, mDomain);
            MyApplication.getApplication().getLogUploadHelper().setDlgResult(parser.getJSON());
            MyApplication.getApplication().getLogUploadHelper().uploadDialogResult(mContext);//上传日志

            String operation = resultJso.optString("operation");
            // A new operation while the info still holds STATE_TTS_CALL, for example speech during
            // the dial countdown, cancels the pending call.
            if (!TextUtils.isEmpty(operation)) {
                if (mTTSContentInfo.getTTSState() == TTSContentInfo.TTSIntractiveState.STATE_TTS_CALL) {
                    cancelCallTask();
                }
            }

            // Call, screen-select and interactive turns add to the interaction count reported when
            // a call succeeds.
            if (TextUtils.equals(operation, OPT_CALL)) {
                addInteractiveCount();
                Message.obtain(this, MSG_DLG_CALL).sendToTarget();
            } else if (TextUtils.equals(operation, OPT_SEND_SMS)) {
                Message.obtain(this, MSG_DLG_SMS).sendToTarget();
            } else if (TextUtils.equals(operation, OPT_SMS_CONTENT)) {
                // The SMS body is taken by cloud recognition on the next listening turn, which
                // also yields a recordId.
                setUseCloudASR(true);//use cloud asr, then get recordId.
                Message.obtain(this, MSG_DLG_ASR).sendToTarget();// 短信内容用云端识别
            } else if (TextUtils.equals(operation, OPT_SCREEN_SELECT)) {
                addInteractiveCount();
                Message.obtain(this, MSG_DLG_UI).sendToTarget();
            } else if (TextUtils.equals(operation, OPT_INTERACTIVE)) {
                addInteractiveCount();
                Message.obtain(this, MSG_DLG_ASR).sendToTarget();
            } else if (TextUtils.equals(operation, OPT_EXIT)) {
                Message.obtain(this, MSG_DLG_EXIT).sendToTarget();
            }

            UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                    "She=>> " + mTTSContentInfo.getOutput() + " (opt:"
                            + operation + ")");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 处理语义结果中需要继续交互的结果：播报输出后继续识别
     */
    private void handleDlgAsrEent() {
        // Example: seq_inv 3 speaks the output and listens again; seq_inv 4 or more says goodbye.
        int seq_inv = mTTSContentInfo.getSeq_inv();
        AILog.d(TAG, "seq_inv=" + seq_inv);
        //交互轮数过多时退出
        if (seq_inv >= 4) {
            Message.obtain(this, MSG_INCORRECT_OPERATE_TIMEOUT).sendToTarget();
        } else {
            // With no output text, the completion step is triggered directly.
            if (!speakOutput(TTSContentInfo.TTSIntractiveState.STATE_TTS_NORMAL)) {
                Message.obtain(this, MSG_TTS_COMPLETE).sendToTarget();
            }
        }
    }

    /**
     * Empty contact lists are only logged, leaving the state at STATE_DLG.
     */
    private void handleDlgCallEvent() {
        ArrayList<TTSContentInfo.ContactBean> contactListArray = mTTSContentInfo
                .getContactLists();
        if (contactListArray.size() == 0) {
            AILog.w(TAG, "handleDlgCallEvent result项为空");
        } else {
            String num = mTTSContentInfo.getContactLists().get(0).num;
            UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                    "num=" + num);
            // If nothing can be spoken, the TTS state is set by hand and completion is posted, so
            // the call still proceeds without a prompt.
            if (!speakOutputWithDelay(0,
                    TTSContentInfo.TTSIntractiveState.STATE_TTS_CALL)) {
                mTTSContentInfo.setTTSState(TTSContentInfo.TTSIntractiveState.STATE_TTS_CALL);
                Message.obtain(this, MSG_TTS_COMPLETE, num).sendToTarget();
            }
        }
    }

    /**
     * Same pattern as the call event; completion in STATE_TTS_SMS posts MSG_SMS.
     */
    private void handleDlgSMSEvent() {
        ArrayList<TTSContentInfo.ContactBean> contactListArray = mTTSContentInfo
                .getContactLists();
        if (contactListArray.size() == 0) {
            AILog.w(TAG, "handleDlgSMSEvent result项为空");
        } else {
            String num = mTTSContentInfo.getContactLists().get(0).num;
            UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                    "num=" + num);
            AILog.d(TAG, "SMS Content:" + mTTSContentInfo.getmSMSContent());
            if (!speakOutput(TTSContentInfo.TTSIntractiveState.STATE_TTS_SMS)) {
                mTTSContentInfo.setTTSState(TTSContentInfo.TTSIntractiveState.STATE_TTS_SMS);
                Message.obtain(this, MSG_TTS_COMPLETE, num).sendToTarget();
            }
        }
    }

    /**
     * Completion in STATE_TTS_UI_INPUT opens the picker or listens for a choice.
     */
    private void handleDlgUIEvent() {
        ArrayList<TTSContentInfo.ContactBean> contactListArray = mTTSContentInfo
                .getContactLists();
        if (contactListArray.size() == 0) {
            AILog.w(TAG, "result项为空");
        } else {
            if (!speakOutput(TTSContentInfo.TTSIntractiveState.STATE_TTS_UI_INPUT)) {
                mTTSContentInfo.setTTSState(TTSContentInfo.TTSIntractiveState.STATE_TTS_UI_INPUT);
                Message.obtain(this, MSG_TTS_COMPLETE, contactListArray)
                        .sendToTarget();
            }
        }
    }

    /**
     * Checks only for output text; the TTS-module check happens inside speak.
     */
    private boolean speakOutput(TTSContentInfo.TTSIntractiveState ttsIntractiveState) {
        boolean run = true;
        String output = mTTSContentInfo.getOutput();
        if (!TextUtils.isEmpty(output)) {
            speak(output, ttsIntractiveState);
        } else {
            run = false;
            AILog.w(TAG, "output项为空");
        }

        return run;
    }

    /**
     * Also requires the TTS module and passes the delay to the module's speak call. It sets the
     * TTS state itself instead of going through speak.
     */
    private boolean speakOutputWithDelay(int ms, TTSContentInfo.TTSIntractiveState ttsIntractiveState) {
        boolean run = true;
        String output = mTTSContentInfo.getOutput();
        if (!TextUtils.isEmpty(output) && ttsModule != null) {
            UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_START, output);
            UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
                    "tts:  " + output);
            mTTSContentInfo.setTTSState(ttsIntractiveState);
            ttsModule.speak(1, output, ms);
        } else {
            run = false;
            AILog.w(TAG, "output项为空");
        }

        return run;
    }

    private void handleIntractiveEnter(Bundle paramBundle) {
        // Goes through the queue, so the start is handled after the current message finishes.
        Message.obtain(this, MSG_INTERACTIVE_START, paramBundle).sendToTarget();
    }

    private void handleIntractiveExit() {
        // Pauses this handler and tells the flow handler in the same step; mFlowHandler must be
        // set.
        Message.obtain(this, MSG_INTERACTIVE_STOP).sendToTarget();
        Message.obtain(mFlowHandler, FlowHandler.MSG_INTERACTION_EXIT).sendToTarget();
    }

    private void handleIntractiveDestroy() {
        destoryEngines();
    }

    /**
     * Only logs: the message is dropped and the state is left unchanged.
     */
    private void trackInvalidState(int msg) {
        AILog.w(TAG, "Invalid State：" + state.name() + " when MSG: " + msg);
    }

    private void popUpContactList(ArrayList<TTSContentInfo.ContactBean> contactListArray) {
        Intent intent = new Intent(mContext, ContactSelectActivity.class);
        intent.putParcelableArrayListExtra("contact_array", contactListArray);
        // Needed because mContext need not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    // / GETTER AND SETTER

    public void setContext(Context context) {
        // Replaces the context used for every later call, including the singleton module lookups.
        this.mContext = context;
    }

    public FlowHandler getmFlowHandler() {
        return mFlowHandler;
    }

    /**
     * Must be called before a session can end or a call can be placed, since both read this field.
     */
    public void setFlowHandler(FlowHandler mFlowHandler) {
        this.mFlowHandler = mFlowHandler;
    }

    /**
     * Reset at each interaction start and after a successful call.
     */
    private synchronized void resetInteractiveCount() {
        mInteractiveCount = 0;
    }

    /**
     * Incremented only for call, screen-select and interactive operations.
     */
    private synchronized void addInteractiveCount() {
        mInteractiveCount++;
    }

    /**
     * 语义开始识别
     *
     * @param param 识别结果参数
     */
    private void dlgModuleStart(JSONObject param) {
        // Does nothing when the dialog engine was never created; otherwise the request is also
        // kept for log upload.
        AILog.d(TAG, "dlgModuleStart:" + param.toString());
        if (mDlgEngine != null) {
            MyApplication.getApplication().getLogUploadHelper().setDlgRecResult(param);
            mDlgEngine.start(param);
        }
    }

    /**
     * 重置语义模块
     */
    private void dlgModuleReset() {
        // Called on pause and after dialing so the next session starts with fresh dialog context.
        AILog.d(TAG, "dlgModuleReset");
        if (mDlgEngine != null) {
            mDlgEngine.reset();
        }
    }

    /**
     * 倒计时结束后拨打电话，倒计时期间继续识别
     */
    private void startCancelableCallTask(String phoneNumber) {
        // The countdown runs while recognition stays open, so a new spoken command can cancel the
        // call through handleDlgResult.
        mDelayCallCountDownTimer.registerCountDownTickListener(mCountDownTickListener);
        mDelayCallCountDownTimer.startTimer(phoneNumber);
        state = IntractiveState.STATE_ASR;
        startAsr();
    }

    /**
     * 取消倒计时拨号任务
     */
    private void cancelCallTask() {
        // Unregistering before cancelling ensures onFinish cannot post MSG_CALL afterwards.
        AILog.d(TAG, "cancelCallTask");
        mDelayCallCountDownTimer.unregisterCountDownTickListener(mCountDownTickListener);
        mDelayCallCountDownTimer.cancelTimer();
    }

    /**
     * Exposes the same timer instance the cancelable call uses.
     */
    public DelayCallCountDownTimer getDelayCallCountDownTimer() {
        return mDelayCallCountDownTimer;
    }
}

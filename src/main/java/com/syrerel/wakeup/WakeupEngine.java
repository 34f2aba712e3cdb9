/*
 * Runs one local wake-word session as a state machine. The start, stop and release calls only post
 * messages to a Handler that runs on the wakeup manager's Looper, and every state change happens
 * inside that Handler. The local engine adapter reports through WakeupListenerImpl, which turns
 * its callbacks into the same messages, keeps recent audio in a ring buffer, watches for all-zero
 * input and parses the follow-up ASR result. AITimer tasks add an 8 s no-speech restart, a 5 s
 * wait for ASR after a wakeup and an optional repeating tick. A finished session reports to
 * WakeupManagerContext and then calls onExit.
 */
package com.syrerel.wakeup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syrerel.GlobalProperty;
import com.syrerel.common.util.AILog;
import com.syrerel.util.Constant;
import com.syrerel.util.PinYinUtils;
import com.syrerel.util.StatisticsEventUtils;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.AITimer;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Util;
import com.quavador.common.WavFileWriter;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.export.listeners.AILocalWakeupListener;

import java.io.File;
import java.util.TimerTask;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.json.JSONArray;

/**语音唤醒引擎
 */
public class WakeupEngine {

    public static final String TAG = "WakeupEngine";
    /**
     * Per-instance tag exposed through setTag/getTag; the logging in this class still uses the
     * static TAG.
     */
    private String mTag = TAG;
    private Context mContext;

    private WakeupManagerContext mWakeupManager;
    private WakeupListenerImpl mWakeupListenerImpl;
    private Handler mHandler;
    private LocalWakeupEngineFactory.LocalWakeupEngineAdapter mLocalWakeupEngineAdapter;
    /**
     * The default of -1 disables ticking, because startTickTask schedules only when the duration
     * is above zero.
     */
    private long mTickDurationMS = -1;
    private WakeupVadTimerTask mWakeupVadTask = null;

    private WakeupExcpTimerTask mExcpTask = null;
    private WakeupTickTask mWakeupTickTask = null;

    /**
     * Read and written only inside the inner Handler, so the state changes one message at a time
     * on the manager's Looper thread.
     */
    private WakeupState mState = WakeupState.STATE_IDLE;
    /**
     * Set on MSG_START and passed to every manager callback; WakeupTickTask also reads it from the
     * timer thread.
     */
    private long mSessionId = 0;
    /**
     * Cleared on each MSG_START and set on MSG_WAKEUP_SUCCESS; MSG_ASR_RESULT and MSG_ASR_TIMEOUT
     * later report it to the manager.
     */
    private String mWakeupWord;
    public static final String WAKEUP_VALUE = "wakeupValue";
    public static final String WAKEUP_WORD = "wakeupWord";
    /**
     * The listener writes these Bundle keys into MSG_ASR_RESULT and the Handler reads them back:
     * the spoken name, its pinyin and the confidence.
     */
    public static final String WAKEUP_ORDER = "wakeupOrder";
    public static final String WAKEUP_ORDER_PINYIN = "wakeupOrderPy";
    public static final String WAKEUP_CONF = "wakeupASRConf";


    protected void setTag(String tag) {
        this.mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    /**
     * The long session id is boxed into msg.obj as a Long, and MSG_START casts it back.
     */
    protected void start(long sessionId) {
        AILog.d(TAG, "start()");
        Message.obtain(mHandler, WakeupMsg.MSG_START.getValue(), sessionId).sendToTarget();
    }

    protected void setTickDuration(long tickDurationMS) {
        this.mTickDurationMS = tickDurationMS;
    }

    protected void stop() {
        AILog.d(TAG, "stop()");
        Message.obtain(mHandler, WakeupMsg.MSG_STOP.getValue()).sendToTarget();
    }

    /** 释放语音唤醒资源
     *
     */
    protected void release() {
        AILog.d(TAG, "release()");
        Message.obtain(mHandler, WakeupMsg.MSG_RELEASE.getValue()).sendToTarget();
    }

    private void trackInvalidState(WakeupMsg msg){
        AILog.w(TAG, "Invalid State："+mState.name()+" when MSG: "+msg.name());
    }

    /**
     * Builds the message loop. It needs mWakeupManager to be set first, because the Handler
     * borrows that manager's Looper.
     */
    private Handler createInnerHandler() {

        Handler innerHandler = new Handler(this.mWakeupManager.getHandler().getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Maps msg.what back to its enum constant, and the switch below dispatches on that
                // constant.
                WakeupMsg wakeupMsg = WakeupMsg.getMsgByValue(msg.what);
                // VAD start and end messages are left out of the per-message log lines.
                if (msg.what != WakeupMsg.MSG_VAD_START.getValue() && msg.what != WakeupMsg.MSG_VAD_END.getValue()) {
                    AILog.d(TAG, "WakeupEvent: " + wakeupMsg.name());
                    AILog.d(TAG, "Current:" + mState.name());
                }

                switch (wakeupMsg) {

                    case MSG_START:

                        // A fresh start is allowed only from IDLE or ERROR. The state becomes
                        // WAITING_WAKEUP_READY until the listener's onReadyForSpeech posts
                        // MSG_WAKEUP_START_SUCCESSED.
                        if (mState == WakeupState.STATE_IDLE || mState == WakeupState.STATE_ERROR) {
                            mWakeupWord = null;
                            mState = WakeupState.STATE_WAITING_WAKEUP_READY;
                            mLocalWakeupEngineAdapter.start();
                            mSessionId = (Long) msg.obj;

                        } else {
                            // 已在唤醒流程中，先执行stop唤醒，再重新开始
                            Message.obtain(this, WakeupMsg.MSG_STOP.getValue()).sendToTarget();
                            // Both messages go to the back of the same queue, with STOP first.
                            // STOP returns the state to IDLE, so the re-posted START then takes
                            // the first branch, using the same session id from msg.obj.
                            Message.obtain(this, WakeupMsg.MSG_START.getValue(), msg.obj).sendToTarget();
                        }

                        break;

                    case MSG_STOP:
                        if (mState != WakeupState.STATE_IDLE && mState != WakeupState.STATE_ERROR) {
                            // 只要不是空闲和错误状态，都发停止语音唤醒事件，但底层不一定有语音唤醒，所以要做安全处理
                            cancelWakeupVadTimer();
                            cancelTickTask();
                            AILog.d(TAG, "stop()");
                            mLocalWakeupEngineAdapter.stop();
                            // The state is reset before the callbacks run, so a start issued from
                            // inside onWakeupStop or onExit finds IDLE.
                            mState = WakeupState.STATE_IDLE;
                            mWakeupManager.onWakeupStop(WakeupEngine.this, mSessionId);
                            mWakeupManager.onExit(WakeupEngine.this, mSessionId);
                        } else {
                            trackInvalidState(wakeupMsg);
                        }
                        break;

                    // Release runs in any state and ends the session with onExit only;
                    // onWakeupStop is not reported.
                    case MSG_RELEASE:
                        cancelWakeupVadTimer();
                        cancelTickTask();
                        mLocalWakeupEngineAdapter.release();
                        mState = WakeupState.STATE_IDLE;
                        mWakeupManager.onExit(WakeupEngine.this, mSessionId);
                        break;

                    case MSG_WAKEUP_ERROR:
                        // 唤醒启动过程中的错误统一称为启动失败
                        if (mState == WakeupState.STATE_WAITING_WAKEUP_READY) {
                            // 需要将之前启动的vad超时timer取消
                            cancelTickTask();
                            cancelWakeupVadTimer();
                            mState = WakeupState.STATE_ERROR;
                            // A result of -1 reports a failed start, while
                            // MSG_WAKEUP_START_SUCCESSED reports 0 through the same callback.
                            mWakeupManager.onWakeupStart(WakeupEngine.this,mSessionId, -1);
                            //直接抛出退出事件
                            mWakeupManager.onExit(WakeupEngine.this, mSessionId);
                            AILog.e(TAG, "wakeup start failed due to recorder not start!");
                        } else {
                            trackInvalidState(wakeupMsg);
                        }

                        break;

                    case MSG_WAKEUP_START_SUCCESSED:
                        // When the engine is ready, the no-speech timer and the optional tick
                        // begin, and the manager is told the start succeeded.
                        if (mState == WakeupState.STATE_WAITING_WAKEUP_READY) {
                            mState = WakeupState.STATE_WAITING_WAKEUP;
                            startWakeupVadTimer();
                            startTickTask();
                            mWakeupManager.onWakeupStart(WakeupEngine.this,mSessionId, 0);
                        }
                        else{
                            trackInvalidState(wakeupMsg);
                        }

                        break;

                    case MSG_WAKEUP_SUCCESS:
                        if (mState == WakeupState.STATE_WAITING_WAKEUP) {
                            mWakeupWord = (String) msg.obj;
                            StatisticsEventUtils.wakeupSuccess(mContext,mWakeupWord);
                            // The listener packs arg1 with the wakeup value and arg2 with isLast ?
                            // 1 : 0. An arg2 of 0 means more results are coming, so an ASR result
                            // is expected next.
                            final int wakeupResultType = msg.arg1;
                            boolean bHasAsrResult = msg.arg2 == 0? true: false;
                            AILog.d(TAG, "MSG_WAKEUP_SUCCESS, mWakeupWord="+mWakeupWord+
                                        ", wakeupResultType="+wakeupResultType+", bHasAsrResult="+bHasAsrResult);
                            if(bHasAsrResult) {
                                mState = WakeupState.STATE_WAKEUP_SUCCESS;
                                //唤醒成功5s收不到ASR结果，走退出事件
                                startWakeupExcpTimer();
                            } else {
                                // With isLast set, no ASR follows: the session ends here and
                                // reports the wakeup word with null order, null pinyin and 0.0
                                // confidence.
                                cancelTickTask();
                                cancelWakeupVadTimer();
                                mLocalWakeupEngineAdapter.stop();
                                mState = WakeupState.STATE_IDLE;
                                mWakeupManager.onWakeup(WakeupEngine.this,mSessionId, wakeupResultType ,mWakeupWord,null,null,0.0);
                                mWakeupManager.onExit(WakeupEngine.this, mSessionId);
                            }
                        }
                        else{
                            trackInvalidState(wakeupMsg);
                        }

                        break;

                    /** VAD超时消息处理：VAD超时第一时间停止唤醒，然后重新启动唤醒
                     */
                    case MSG_VAD_TIMEOUT:
                        // vad超时之前，也要检测下当前语音唤醒状态
                        if (mState == WakeupState.STATE_WAITING_WAKEUP) {
                            // The state stays WAITING_WAKEUP while the adapter is stopped and
                            // started again; the manager first learns of the silence through
                            // onNoVoice.
                            mWakeupManager.onNoVoice(WakeupEngine.this,mSessionId);
                            mLocalWakeupEngineAdapter.stop();
                            mLocalWakeupEngineAdapter.start();
                            // The 8000 ms in this log line matches the delay used in
                            // startWakeupVadTimer.
                            AILog.w(TAG, "wakeup detect no voice after 8000 ms! Restart wakeup");
                        }else{
                            trackInvalidState(wakeupMsg);
                        }
                        break;

                    case MSG_VAD_START:
                        // Each detected speech onset re-arms the 8 s timer, so MSG_VAD_TIMEOUT
                        // fires only after 8 s without a new onset.
                        startWakeupVadTimer();
                        break;

                    case MSG_WAKEUP_INIT_FAILED:
                        AILog.e(TAG, "Receive init error " + wakeupMsg.name());
                        // An init failure counts only while waiting for the engine to become
                        // ready; in other states it is only logged.
                        if (mState == WakeupState.STATE_WAITING_WAKEUP_READY) {
                            mLocalWakeupEngineAdapter.stop();
                            mState = WakeupState.STATE_ERROR;
                            mWakeupManager.onInit(WakeupEngine.this,mSessionId, -1); //初始化失败
                            mWakeupManager.onExit(WakeupEngine.this, mSessionId);
                        }
                        break;

                    case MSG_NO_DATA_TIMEOUT:
                        // The listener posts this after 160000 bytes arrive with every byte zero.
                        // Here it ends the session as a failed start (-1) rather than as an init
                        // failure.
                        if (mState == WakeupState.STATE_WAITING_WAKEUP) {
                            mLocalWakeupEngineAdapter.stop();
                            cancelWakeupVadTimer();
                            cancelTickTask();
                            mState = WakeupState.STATE_ERROR;
                            mWakeupManager.onWakeupStart(WakeupEngine.this,mSessionId, -1);
                            //直接抛出退出事件
                            mWakeupManager.onExit(WakeupEngine.this, mSessionId);
                            AILog.e(TAG, "wakeup start failed due to recorder always get empty data!");
                        }
                        break;

                    case MSG_ASR_RESULT:
                        // Normal path: an ASR result after a wakeup that had isLast false. All
                        // three timers are cancelled before the session is reported and closed.
                        if (mState == WakeupState.STATE_WAKEUP_SUCCESS) {
                            // 收到ASR识别结果
                            cancelWakeupExcpTimer();
                            cancelTickTask();
                            cancelWakeupVadTimer();
                            mLocalWakeupEngineAdapter.stop();
                            mState = WakeupState.STATE_IDLE;
                            Bundle bundle = msg.getData();
                            String wakeupOrder = bundle.getString(WAKEUP_ORDER);
                            String wakeupOrderPy = bundle.getString(WAKEUP_ORDER_PINYIN);
                            // When the listener sends a message with no data, getData returns an
                            // empty Bundle, so the order and pinyin are null and the confidence is
                            // 0.0.
                            double conf = bundle.getDouble(WAKEUP_CONF);
                            mWakeupManager.onWakeup(WakeupEngine.this,mSessionId, 0, mWakeupWord, wakeupOrder, wakeupOrderPy, conf);
                            mWakeupManager.onExit(WakeupEngine.this, mSessionId);
                            AILog.d(TAG, "wakeup word:" + mWakeupWord + ", wakeup order:" + wakeupOrder + ", asr result:" + conf);

                        } else {
                            // An ASR result that arrives before any wakeup is reported as a wakeup
                            // with the fixed word "异常唤醒" and no order.
                            if (mState == WakeupState.STATE_WAITING_WAKEUP) {
                                cancelTickTask();
                                cancelWakeupVadTimer();
                                mLocalWakeupEngineAdapter.stop();
                                mState = WakeupState.STATE_IDLE;
                                mWakeupManager.onWakeup(WakeupEngine.this,mSessionId, 0, "异常唤醒", null, null, 0.0);
                                mWakeupManager.onExit(WakeupEngine.this, mSessionId);
                                AILog.e(TAG, "Receive " + wakeupMsg.name() + " -- 异常唤醒");
                            }
                        }

                        break;

                    case MSG_ASR_TIMEOUT:
                        // Fired by WakeupExcpTimerTask 5 s after a wakeup that expected ASR. It
                        // reports the wakeup word alone and ends the session.
                        if (mState == WakeupState.STATE_WAKEUP_SUCCESS) {
                            cancelTickTask();
                            mLocalWakeupEngineAdapter.stop();
                            mState = WakeupState.STATE_IDLE;
                            mWakeupManager.onWakeup(WakeupEngine.this, mSessionId, 0, mWakeupWord, null, null, 0.0);
                            mWakeupManager.onExit(WakeupEngine.this, mSessionId);
                            AILog.e(TAG, "ASR Timeout, wakeupWord:" + mWakeupWord);
                        }
                        break;

                    // MSG_RECORDER_RELEASED, MSG_WAKEUP_FAILED, MSG_VAD_END, MSG_WAKEUP_INIT_SUC
                    // and MSG_START_FAILED_TIMEOUT land here and change no state.
                    default:
                        break;
                }
            }

        };

        return innerHandler;
    }

    /**
     * Cancels any pending task before creating a new one, because a cancelled TimerTask cannot be
     * scheduled again.
     */
    private void startWakeupVadTimer() {
        if (mWakeupVadTask != null) {
            mWakeupVadTask.cancel();
        }

        AILog.d(TAG, "cancel and start vad timer");
        mWakeupVadTask = new WakeupVadTimerTask();
        try {
            // java.util.Timer-style scheduling throws IllegalStateException for a task or timer
            // that is already cancelled; it is logged and the timeout is simply not armed.
            AITimer.getInstance().schedule(mWakeupVadTask, 8000L);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void cancelWakeupVadTimer() {
        if (mWakeupVadTask != null) {
            AILog.d(TAG, "cancel vad timer");
            mWakeupVadTask.cancel();
        }
    }

    /**
     * The duration is read before cancelling. With 1000 ms, the tick task runs after 1000 ms and
     * reschedules itself each time, so onTick repeats about once a second until cancelTickTask
     * runs.
     */
    private synchronized void startTickTask() {
        long delay = mTickDurationMS;
        cancelTickTask();
        if (delay > 0) {
            mWakeupTickTask = new WakeupTickTask();
            try {
                AITimer.getInstance().schedule(mWakeupTickTask, delay);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Synchronized with startTickTask and with the tick task's own check. Setting the field to
     * null is what stops a tick that is already running from scheduling another.
     */
    private synchronized void cancelTickTask() {
        if (mWakeupTickTask != null) {
            mWakeupTickTask.cancel();
            mWakeupTickTask = null;
        }
    }

    /**
     * Arms the 5 s wait for an ASR result after a wakeup; any earlier task is cancelled first.
     */
    private void startWakeupExcpTimer() {
        if (mExcpTask != null) {
            mExcpTask.cancel();
        }

        mExcpTask = new WakeupExcpTimerTask();

        try {
            AITimer.getInstance().schedule(mExcpTask, 5000L);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * The field is not cleared after cancelling; startWakeupExcpTimer always creates a new task
     * anyway.
     */
    private void cancelWakeupExcpTimer() {
        if (mExcpTask != null) {
            mExcpTask.cancel();
        }
    }


    /**
     * Bridges the engine callbacks, which arrive on the engine's threads, into Handler messages.
     * It also owns the audio ring buffer and the no-data detection.
     */
    class WakeupListenerImpl implements AILocalWakeupListener,AILocalWakeupASRListener {

        private final static String TAG = "WakeupListenerImpl";
        /**
         * The listener's own copy of the word, kept so the later ASR text can be compared with it;
         * it is separate from the engine's mWakeupWord.
         */
        private String mWakeupWord;
        /**
         * When the queue is full, add drops the oldest buffer, so writeAudioToFile saves at most
         * the last 600 buffers.
         */
        private CircularFifoQueue<byte[]> mFifoQueue = null;
        private Handler mHandler;
        private Context mContext;

        /**
         * Becomes true when any nonzero byte is seen; it stays set until onReadyForSpeech resets
         * it.
         */
        boolean isHasData = false;

        /**
         * Makes sure MSG_NO_DATA_TIMEOUT is sent at most once per ready cycle.
         */
        boolean isReportNoData = false;

        /**
         * Bytes received since the last onReadyForSpeech, compared with the 160000-byte limit.
         */
        long length = 0;

        public WakeupListenerImpl(Handler handler, Context context) {

            this.mHandler = handler;
            this.mContext = context;
            // 内存缓存,容量为600
            mFifoQueue = new CircularFifoQueue<byte[]>(600);
        }

        @Override
        public void onBeginningOfSpeech() {
            Message.obtain(this.mHandler, WakeupMsg.MSG_VAD_START.getValue()).sendToTarget();

        }

        @Override
        public void onEndOfSpeech() {
            Message.obtain(this.mHandler, WakeupMsg.MSG_VAD_END.getValue()).sendToTarget();
        }

        @Override
        public void onReadyForSpeech() {

            // Each ready cycle starts with a zero byte count, cleared flags and an empty buffer,
            // so the no-data check and the saved audio cover only this run.
            this.length = 0;
            this.resetNoDataTimeout();
            Message.obtain(this.mHandler, WakeupMsg.MSG_WAKEUP_START_SUCCESSED.getValue()).sendToTarget();

            // clear buffer
            this.mFifoQueue.clear();
        }

        @Override
        public void onRecordReleased() {
            Message.obtain(this.mHandler, WakeupMsg.MSG_RECORDER_RELEASED.getValue()).sendToTarget();
            AILog.d(TAG, "onRecordReleased()");
        }

        @Override
        public void onError(AIError error) {
            AILog.e(TAG, error.toString());
            Message.obtain(this.mHandler, WakeupMsg.MSG_WAKEUP_ERROR.getValue()).sendToTarget();
        }

        @Override
        public void onRmsChanged(float volume) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            this.length += buffer.length;
            this.mFifoQueue.add(buffer);
            // Example: 100 all-zero buffers of 1600 bytes reach 160000 on the last one and report
            // no data once. A single nonzero byte sets isHasData, so later calls go here but
            // reportNoDataTimeout sends nothing.
            if (this.length >= 160000 || this.isHasData) {
                this.reportNoDataTimeout();

            } else {

                if (buffer != null && buffer.length > 0) {
                    // The loop keeps scanning after the first nonzero byte; the result is only
                    // whether any byte is nonzero.
                    for (byte b : buffer) {
                        if (b != 0) {
                            this.isHasData = true;
                        }
                    }
                    if (!this.isHasData) {
                        AILog.w(TAG, "data is empty, sum length: " + this.length);
                    }
                }
            }
        }

        @Override
        public void onInit(int status) {
            AILog.d(TAG, "wakeup init:" + status);
            // Status 0 means success; any other value posts MSG_WAKEUP_INIT_FAILED.
            if (status == 0) {
                Message.obtain(this.mHandler, WakeupMsg.MSG_WAKEUP_INIT_SUC.getValue()).sendToTarget();
            } else {
                Message.obtain(this.mHandler, WakeupMsg.MSG_WAKEUP_INIT_FAILED.getValue()).sendToTarget();
                AILog.e(TAG, "wakeup init failed!");
            }
        }

        @Override
        public void onWakeup(String recordId, int wakeupValue, String wakeupWord, boolean isLast) {
            AILog.d(TAG, "onWakeup(), wakeupValue=" +wakeupValue+ ", wakeupWord="+wakeupWord+", isLast=" +isLast);
            // Values of 4 or more count as a wakeup. Lower values post MSG_WAKEUP_FAILED, which
            // the Handler does not act on.
            if (wakeupValue >= 4) {
                this.mWakeupWord = wakeupWord;
                Message.obtain(this.mHandler, WakeupMsg.MSG_WAKEUP_SUCCESS.getValue(),
                        wakeupValue, isLast? 1: 0,  wakeupWord).sendToTarget();
                AILog.d(TAG, "wakeup success(" + wakeupValue + ") wakeupword:" + wakeupWord);
                // When this is the last result, the audio is saved now; otherwise onAsrResult
                // saves it when the ASR result arrives.
                if(isLast){
                    writeAudioToFile(recordId);
                }
            } else {
                Message.obtain(this.mHandler, WakeupMsg.MSG_WAKEUP_FAILED.getValue()).sendToTarget();
                AILog.d(TAG, "wakeup failed.");
            }
        }


        /**
         * report no data
         */
        private void reportNoDataTimeout() {

            if (!this.isReportNoData && !this.isHasData) {

                Message.obtain(this.mHandler, WakeupMsg.MSG_NO_DATA_TIMEOUT.getValue()).sendToTarget();
                this.isReportNoData = true;
            }
        }

        /**
         * reset
         */
        private void resetNoDataTimeout() {

            this.isHasData = false;
            this.isReportNoData = false;
        }

        @Override
        public void onAsrResult(AIResult result) {

            JSONResultParser parser = new JSONResultParser(result.getResultObject().toString());
            // Spaces are removed so the recognised text can be compared with the wakeup word
            // character for character.
            String rec = parser.getRec().replaceAll(" ", "");
            writeAudioToFile(parser.getRecordId());
            AILog.d(TAG, "rec:" + rec + " ,py:" + parser.getPinyin());

            // A real command needs text that is non-empty and is neither the wakeup word alone nor
            // the word followed by "给". Any other case sends a bare MSG_ASR_RESULT.
            if (!TextUtils.isEmpty(rec) && !TextUtils.equals(this.mWakeupWord, rec) &&
                    !TextUtils.equals(rec, this.mWakeupWord + "给")) {

                // Example: with wakeup word "W" and rec "W给abc", cmd is "W给" and name becomes
                // "abc".
                if (rec.contains(this.mWakeupWord + "给")) {

                    Message msg = Message.obtain(this.mHandler, WakeupMsg.MSG_ASR_RESULT.getValue());
                    Bundle bundle = msg.getData();
                    bundle.clear();
                    double conf = parser.getConf();
                    String cmd = this.mWakeupWord + "给";
                    // replaceAll treats cmd as a regular expression and removes every occurrence
                    // of it, not only the first.
                    String name = rec.replaceAll(cmd, "");
                    String pinyin = parser.getPinyin();

                    if (GlobalProperty.CONFIG_PINYIN_ENABLED) {
                        // Builds every pinyin reading of cmd and removes the first reading found
                        // in the recognised pinyin, leaving the pinyin of the name.
                        JSONArray cmd_pinyinLists = PinYinUtils.combinationOf(PinYinUtils.convertToPinyins(cmd));
                        for (int i = 0; i < cmd_pinyinLists.length(); i++) {
                            String py = cmd_pinyinLists.optString(i).trim();
                            if (pinyin.contains(py)) {
                                pinyin = pinyin.replaceAll(py, "");
                                break;
                            }
                        }
                        AILog.d(TAG, "name:" + name + " ,py:" + pinyin + " ,cmd_pinyinLists:" + cmd_pinyinLists);
                    }

                    bundle.putString(WAKEUP_ORDER, name);
                    bundle.putString(WAKEUP_ORDER_PINYIN, pinyin);
                    bundle.putDouble(WAKEUP_CONF, conf);
                    msg.sendToTarget();

                } else {
                    // The text contains the wakeup word but not the "给" form, so it is sent with
                    // no order data.
                    Message.obtain(this.mHandler, WakeupMsg.MSG_ASR_RESULT.getValue()).sendToTarget();
                }

            } else {
                Message.obtain(this.mHandler, WakeupMsg.MSG_ASR_RESULT.getValue()).sendToTarget();
            }

        }


        /**
         * save audio to file
         *
         * @param recordId  record id
         */
        private void writeAudioToFile(String recordId) {

            // Nothing is written when there is no external cache directory, and in that case the
            // buffer is not cleared either.
            if (Util.getExternalCacheDir(this.mContext) != null) {

                // The file name joins the record id, the resource short name and the resource
                // version, for example wakeup_<recordId>_<res>_<version>.wav in the cache
                // directory.
                String wakeupWavPath = Util.getExternalCacheDir(this.mContext) + File.separator +
                        "wakeup_" + recordId +
                        "_" + mLocalWakeupEngineAdapter.getResShortName() +
                        "_" + Constant.WAKEUP_RES_VERSION + ".wav";

                WavFileWriter wavFileWriter = WavFileWriter.createWavFileWriter(new File(wakeupWavPath),
                        Constant.WAKEUP_SAMPLE_RATE, 1, 2);
                if (wavFileWriter != null) {

                    // Buffers are written oldest first, in the order they arrived.
                    for (int i = 0; i < this.mFifoQueue.size(); i++) {

                        wavFileWriter.writeWavData(this.mFifoQueue.get(i));
                    }

                    wavFileWriter.closeWav();
                }
                // Clearing after writing keeps the same audio out of the next saved file.
                this.mFifoQueue.clear();
            }
        }
    }

    /**
     * The order matters: the Handler must exist before the listener that posts to it, and the
     * listener must exist before the adapter that reports to it.
     */
    public WakeupEngine(WakeupManagerContext wakeupManager,Context context,
                        LocalWakeupEngineFactory.LocalWakeupEngineType engineType) {
        this.mWakeupManager = wakeupManager;
        this.mContext = context;
        mHandler = createInnerHandler();

        mWakeupListenerImpl = new WakeupListenerImpl(mHandler,context);
        mLocalWakeupEngineAdapter = LocalWakeupEngineFactory.creator(context,mWakeupListenerImpl,engineType);
    }


    class WakeupVadTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread and only posts a message, so the state change still happens
            // on the Handler thread.
            Message.obtain(mHandler, WakeupMsg.MSG_VAD_TIMEOUT.getValue()).sendToTarget();
            AILog.w(TAG, "vad timer fired");
        }
    }

    //唤醒成功超过exception时间没有收到ASR结果走退出消息，防止异常
    class WakeupExcpTimerTask extends TimerTask {
        @Override
        public void run() {
            // Posts MSG_ASR_TIMEOUT, which acts only while the state is still
            // STATE_WAKEUP_SUCCESS.
            Message.obtain(mHandler, WakeupMsg.MSG_ASR_TIMEOUT.getValue()).sendToTarget();
            AILog.w(TAG, "asr timeout");
        }
    }

    class WakeupTickTask extends TimerTask {
        @Override
        public void run() {
            // Unlike the other tasks, this one calls the manager directly on the timer thread
            // rather than through the Handler.
            mWakeupManager.onTick(WakeupEngine.this, mSessionId);
            synchronized (WakeupEngine.this) {
                // A task that has been cancelled or replaced fails this identity check and does
                // not reschedule, so there is at most one tick chain at a time.
                if (mWakeupTickTask == this) {
                    startTickTask();
                }
            }
            AILog.d(TAG, "wakeup tick.. (" + mTickDurationMS + ")");
        }
    }

    /**
     * Session states handled by the inner Handler; getValue exposes the numeric code of each
     * state.
     */
    private enum WakeupState {
        STATE_IDLE(0),
        STATE_WAITING_WAKEUP_READY(1),
        STATE_WAITING_WAKEUP(2),
        STATE_WAKEUP_SUCCESS(3),
        STATE_ERROR(5);


        private int value;

        private WakeupState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Message codes used as Message.what between the listener, the timer tasks and the inner
     * Handler.
     */
    public enum WakeupMsg {
        MSG_START(1),
        MSG_STOP(2),
        MSG_RELEASE(3),
        MSG_RECORDER_RELEASED(4),
        MSG_WAKEUP_ERROR(5),
        MSG_WAKEUP_START_SUCCESSED(6),
        MSG_START_FAILED_TIMEOUT(7),
        MSG_WAKEUP_SUCCESS(8),
        MSG_WAKEUP_FAILED(9),
        MSG_VAD_TIMEOUT(10),
        MSG_VAD_START(11),
        MSG_VAD_END(12),
        MSG_WAKEUP_INIT_SUC(13),
        MSG_WAKEUP_INIT_FAILED(14),
        MSG_NO_DATA_TIMEOUT(15),
        MSG_ASR_RESULT(16),
        MSG_ASR_TIMEOUT(17);

        private int value;

        private WakeupMsg(int value) {
            this.value = value;
        }

        public int getValue() {

            return value;
        }

        /**
         * Linear search over all constants; a code that matches no constant returns null.
         */
        public static WakeupMsg getMsgByValue(int value) {
            WakeupMsg[] msgs = WakeupMsg.values();
            for (WakeupMsg msg : msgs) {
                if (value == msg.value) {
                    return msg;
                }
            }
            return null;
        }
    }

}

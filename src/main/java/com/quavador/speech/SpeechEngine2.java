/*
 * Public face of the speech engine. init, start, feed, stop, cancel and release only post
 * EngineMessages to an EngineHandler on the engine looper. The callbacks it implements for the
 * native engine, the recorder and the local helpers post messages the same way, so EngineHandler
 * makes every state change on that one thread. run maps each recordId to the query type stored at
 * start and routes JSON results to a helper or to MSG_AIENGINE_RESULT. Listener events return
 * through a ListenerHandler on a second looper. init must come first.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AsrServerConfig;
import com.quavador.JsonUtil;
import com.quavador.LocalAsrHelper;
import com.quavador.LocalWakeupHelper;
import com.quavador.audio.AudioSource;
import com.quavador.audio.FeedListener;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.common.LooperHolder;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.local.LocalEngineHelper;
import com.quavador.local.LocalEngineListener;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class SpeechEngine2 implements AIEngine.aiengine_callback, FeedListener, LocalAsrHelper.Listener, LocalEngineListener, LocalWakeupHelper.Listener {


    /**
     * Also used by EngineHandler through a static import, so both classes log under the same tag.
     */
    static final String TAG = SpeechEngine2.class.getSimpleName();


    /*
     *  使用的主类型引擎
     */
    AIEngine engine;
    /*
       初始化Config
     */
    AsrServerConfig config;
    /*
       启动Engine的参数
     */
    SpeechParams params;
    /*
       使用的录音设备
     */
    AudioSource recorder;

    /*
       生成recordId与对应的结果类型的map
     */
    Map<String, String> recordIdTypes = new HashMap<String, String>();
    /**
     * 用于外部处理事件的listener
     */
    RecognizerListener listener;
    Context context;
    /**
     * 引擎状态机流转的枚举值
     * IDLE->NEWED->RUNNING->STOPPED->...->IDLE
     */
    EngineState state = EngineState.STATE_IDLE;
    /**
     * 引擎处理事件的handler
     */
    Handler handler;
    /**
     * 处理handler的线程looper
     */
    Looper looper;
    /**
     * 调用外部接口事件触发的handler
     */
    Handler callbackHandler;
    /**
     * 无语音超时检测timer
     */
    NoSpeechTimeoutTask noSpeechTimer = null;

    /**
     * Posts MSG_ERROR 70904 when no speech starts in time. EngineHandler creates one per
     * MSG_RECORD_START and cancels it on speech start, recorder release or release. The error goes
     * through the queue like any other, so it cleans up only if the session is RUNNING or STOPPED.
     */
    final class NoSpeechTimeoutTask extends TimerTask {

        private SpeechEngine2 owner;

        NoSpeechTimeoutTask() {
            super();
            this.owner = SpeechEngine2.this;
        }

        @Override
        public final void run() {
            owner.sendMessage(EngineMessage.MSG_ERROR, new AIError(70904, "没有检测到语音"));
            Logger.warn(TAG, "no speech timeout!");

        }

    }

    /**
     * Used in run: with audio enabled, JSON results go to it first, and a true return marks them
     * consumed.
     */
    private LocalEngineHelper localHelper;
    private JsonUtil resultChecker;
    /**
     * Gets JSON results whose recordId was started with query type LocalWakeupParams.
     */
    private LocalWakeupHelper localWakeupHandler;
    /**
     * Gets JSON results for LocalWakeupLocalASRParams and LocalWakeupCloudASRParams.
     */
    private LocalAsrHelper localAsrHandler;

    /**
     * 初始化SpeechEngine
     *
     * @param listener 事件监听类
     * @param config   初始化参数
     */
    public final void init(RecognizerListener listener, AsrServerConfig config) {
        // The listener and config are stored before the handlers exist, and the MSG_NEW posted at
        // the end finishes setup on the engine looper, reported through onInit.
        this.listener = listener;
        this.config = config;

        context = this.config.getContext();
        if (context == null) {
            Logger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
        }

        localHelper = new LocalEngineHelper(this);
        resultChecker = new JsonUtil();
        localWakeupHandler = new LocalWakeupHelper(this);
        localAsrHandler = new LocalAsrHelper(this);

        // With an own thread, a dedicated HandlerThread is started and its looper is later quit by
        // MSG_RELEASE. Otherwise the shared looper from LooperHolder is used and left running.
        if (this.config.isOwnThread()) {
            HandlerThread handlerThread = new HandlerThread(this.config.getThreadName() + " msg handle th");
            handlerThread.start();
            looper = handlerThread.getLooper();
        } else {
            looper = LooperHolder.getInstance().getLooper();
        }

        // looper is set before the handler is built, and both exist before MSG_NEW is posted,
        // because sendMessage posts nothing while looper is null.
        handler = new EngineHandler(this, looper);

        // helper for junit-test, avoid using main-looper
        boolean isUnitTest = Util.isUnitTesting();
        // Listener callbacks run on the main looper, except in unit tests, where a separate
        // HandlerThread takes its place.
        Looper callbackLooper = context.getMainLooper();
        if (isUnitTest) {
            HandlerThread mMainHandlerThread = new HandlerThread(
                    "handlerThread-SpeechEngine");
            mMainHandlerThread.start();
            callbackLooper = mMainHandlerThread.getLooper();
        }

        callbackHandler = new ListenerHandler(this, callbackLooper);

        // Engine creation is asynchronous: init returns before the engine exists, and the outcome
        // arrives later as onInit.
        sendMessage(EngineMessage.MSG_NEW, null);
    }

    /**
     * 启动引擎
     *
     * @param params 启动引擎所需的参数
     */
    public final void start(SpeechParams params) {
        // params is stored before posting because the handler thread reads it when MSG_START is
        // processed; a start before init stores params but posts nothing.
        this.params = params;
        if (handler != null) {
            sendMessage(EngineMessage.MSG_START, null);
        } else {
            Logger.error(TAG, "must init engine before call start!");
        }
    }

    /**
     * 不启动录音，直接发送文本
     *
     * @param text 需要发送的文本
     */
    public final void sendText(String text) {
        // Bypasses the message queue and calls the engine on the caller's thread. Null or empty
        // text is ignored, and the text is encoded with the platform default charset.
        if (engine != null && !TextUtils.isEmpty(text)) {
            engine.feedText(text.getBytes());
        }
    }

    /**
     * 用于实时喂入音频
     *
     * @param buffer 实时音频数据
     */
    public final void feed(byte[] buffer) {
        // The caller's array is queued as is, not copied, and is fed to the engine only while
        // RUNNING.
        if (handler != null) {
            sendMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, buffer);
        } else {
            Logger.error(TAG, "must init engine before call feed!");
        }
    }

    /*
     *@param buffer 录音数据
     *@param size  录音数据长度
     */
    @Override
    public final void onData(byte[] buffer, int size) {
        // Copies exactly size bytes into a new array, so the queued message does not depend on
        // later writes to the recorder's buffer; size 640 queues a 640-byte array whatever
        // buffer's length.
        byte[] tempBuffer = new byte[size];
        System.arraycopy(buffer, 0, tempBuffer, 0, size);
        sendMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, tempBuffer);
    }

    @Override
    public final void onError(AIError error) {
        sendMessage(EngineMessage.MSG_ERROR, error);
    }

    @Override
    public final void onWakeupVadStart() {
        sendMessage(EngineMessage.MSG_WAKEUP_VAD_START, null);
    }

    @Override
    public final void onWakeupRecVadStart() {
        sendMessage(EngineMessage.MSG_WAKEUP_REC_VAD_START, null);
    }

    @Override
    public final void onWakeupVadEnd(int nextStep) {
        sendMessage(EngineMessage.MSG_WAKEUP_VAD_END, null);
    }

    @Override
    public final void onWakeupRecVadEnd(int nextStep) {
        // nextStep above 4 posts true, exactly 4 posts false, and below 4 posts nothing; 5 gives
        // true, while 3 gives no message.
        if (nextStep > 4) {
            sendMessage(EngineMessage.MSG_WAKEUP_REC_VAD_END, true);
        } else if (nextStep == 4) {
            sendMessage(EngineMessage.MSG_WAKEUP_REC_VAD_END, false);
        }
    }


    @Override
    public final void onWakeupResult(AIResult result) {
        sendMessage(EngineMessage.MSG_WAKEUP_RESULT, result);
    }

    @Override
    public final void onWakeupRecResult(AIResult result) {
        sendMessage(EngineMessage.MSG_WAKEUP_REC_RESULT, result);
    }

    @Override
    public final void onVadStart() {
        sendMessage(EngineMessage.MSG_VAD_START, null);
    }

    @Override
    public final void onVadEnd() {
        sendMessage(EngineMessage.MSG_VAD_END, null);
    }


    public final void stop() {
        if (handler != null) {
            sendMessage(EngineMessage.MSG_STOP, null);
        } else {
            Logger.error(TAG, "must init engine before call stop!");
        }
    }

    /**
     * 取消引擎处理过程
     */
    public final void cancel() {
        if (handler != null) {
            sendMessage(EngineMessage.MSG_CANCEL, null);
        } else {
            Logger.error(TAG, "must init engine before call cancel!");
        }
    }

    /**
     * 释放引擎资源
     */
    public final void release() {
        if (handler != null) {
            sendMessage(EngineMessage.MSG_RELEASE, null);
        } else {
            Logger.error(TAG, "must init engine before call release!");
        }
    }

    public final String getStringParam(int key) {
        // Reads the engine directly on the caller's thread; engine is assigned while MSG_NEW is
        // handled, so this must come after that.
        return engine.getOption(key);
    }

    public final long getEngineValue() {
        return engine.getEngineId();
    }

    @Override
    public final void onStart() {
        sendMessage(EngineMessage.MSG_RECORD_START, null);
    }

    @Override
    public final void onStop() {
        sendMessage(EngineMessage.MSG_RECORDER_STOPPED, null);
    }

    @Override
    public final void onComplete() {
        // 这里必须写同步代码块
        synchronized (handler) {
            // Wakes EngineHandler, which may be blocked for up to 10000 ms on this handler's
            // monitor after recorder.stop(). Java requires holding the monitor to call notifyAll.
            handler.notifyAll();
        }
        // The release is also posted, so EngineHandler cancels the no-speech timer and tells the
        // listener, unless a purge removes it first.
        sendMessage(EngineMessage.MSG_RECORDER_RELEASED, null);
    }

    @Override
    public final void onVolumeChanged(float volume) {
        sendMessage(EngineMessage.MSG_VOLUME_CHANGED, volume);
    }

    /**
     * 向引擎处理事件的handler发出一个事件
     *
     * @param msgType 事件类型
     * @param content 事件携带的内容
     */
    private void sendMessage(EngineMessage msgType, Object content) {
        // Posts only while looper is non-null; before init and after an own-thread release, every
        // event, callback or API call is silently dropped.
        if (looper != null) {
            Message.obtain(handler, msgType.getCode(), content)
                    .sendToTarget();
        }
    }

    /**
     * 事件的枚举类型
     */
    public enum EngineMessage {
        /**
         * 初始化
         */
        MSG_NEW(1, 1),
        /**
         * 启动引擎
         */
        MSG_START(2, 1),
        /**
         * 取消操作
         */
        MSG_CANCEL(3, 1),
        /**
         * 停止
         */
        MSG_STOP(4, 1),
        /**
         * 释放引擎
         */
        MSG_RELEASE(5, 1),
        /**
         * 录音机停止录音
         */
        MSG_RECORDER_STOPPED(6, -1),
        /**
         * 录音机释放
         */
        MSG_RECORDER_RELEASED(7, -1),
        /**
         * vad检测到语音
         */
        MSG_VAD_START(9, -1),
        /**
         * vad检测到静音
         */
        MSG_VAD_END(10, -1),
        /**
         * 声音level改变
         */
        MSG_VOLUME_CHANGED(11, -1),
        /**
         * 错误回调接口
         */
        MSG_ERROR(12, -1),
        /**
         * 识别结果
         */
        MSG_AIENGINE_RESULT(13, -1),
        /**
         * 录音开始
         */
        MSG_RECORD_START(14, -1),
        /**
         * 录音数据回调
         */
        MSG_RECORD_RECEIVE_DATA(15, -1),
        /**
         * 唤醒结果
         */
        MSG_WAKEUP_RESULT(16, -1),
        /**
         * 唤醒vad开始
         */
        MSG_WAKEUP_VAD_START(17, -1),
        /**
         * 唤醒vad结束
         */
        MSG_WAKEUP_VAD_END(18, -1),
        /**
         * 唤醒录音vad开始
         */
        MSG_WAKEUP_REC_VAD_START(19, -1),
        /**
         * 唤醒录音vad结束
         */
        MSG_WAKEUP_REC_VAD_END(20, -1),
        /**
         * 唤醒录音结果
         */
        MSG_WAKEUP_REC_RESULT(21, -1);

        /**
         * code is the Message.what value. group 1 marks API commands and -1 marks engine, recorder
         * and result events, which EngineHandler purges from the queue when a session ends.
         */
        private int code;
        private int group;

        EngineMessage(int code, int group) {
            this.code = code;
            this.group = group;
        }

        public final int getCode() {
            return code;
        }

        public final int getGroup() {
            return group;
        }

        /**
         * Linear search over the values; a code with no match, such as 8, returns null.
         */
        public static EngineMessage fromCode(int code1) {
            for (EngineMessage service : values()) {
                if (code1 == service.code) {
                    return service;
                }
            }
            return null;
        }
    }

    /**
     * 引擎内部状态
     */
    public enum EngineState {
        /**
         * 初始状态 IDLE
         */
        STATE_IDLE,
        /**
         * 创建之后的状态 NEW
         */
        STATE_NEWED,
        /**
         * 正常运行状态 RUNNING
         */
        STATE_RUNNING,
        /**
         * 停止状态 STOPPED
         */
        STATE_STOPPED,
        /**
         * 错误状态 ERROR
         */
        STATE_ERROR
    }

    /**
     * 监听器事件类型枚举类
     */
    public enum ListenerEvent {
        /**
         * 初始化
         */
        MSG_INIT(1),
        /**
         * vad检测到语音
         */
        MSG_BEGINNING_OF_SPEECH(2),
        /**
         * vad检测到静音
         */
        MSG_END_OF_SPEECH(3),
        /**
         * 录音数据回调
         */
        MSG_BUFFER_RECEIVED(4),
        /**
         * 录音机释放
         */
        MSG_RECORED_RELEASED(5),
        /**
         * 错误回调接口
         */
        MSG_ERROR(6),
        /**
         * 引擎准备好
         */
        MSG_READY_FOR_SPEECH(7),
        /**
         * 识别结果
         */
        MSG_RESULTS(8),
        /**
         * 声音level改变
         */
        MSG_RMS_CHANGED(9);

        /**
         * Codes 1 to 9 are numbered apart from EngineMessage and are posted to callbackHandler.
         */
        private int code;

        ListenerEvent(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        public static ListenerEvent fromCode(int code) {
            for (ListenerEvent service : values()) {
                if (code == service.code) {
                    return service;
                }
            }
            return null;
        }

    }


    /**
     * AIEngine在触发回调时回调此接口
     *
     * @param recordIdBuffer 生成的recordid
     * @param what           是与AIENGINE_MESSAGE_TYPE_JSON对应的
     * @param buffer         结果的buffer，根据传入的格式
     * @param size           结果buffer的长度
     */
    @Override
    public int run(byte[] recordIdBuffer, int what, byte[] buffer, int size) {
        // Returns 0 when the result was routed and -1 when it was consumed by localHelper, was an
        // error, or had an unknown recordId.
        int callbackStatus = 0;

        // The recordId bytes are decoded with the platform default charset. trim strips
        // surrounding characters up to U+0020, NUL padding included, so padded ids can match the
        // keys stored after engine.start.
        String recordId = new String(recordIdBuffer).trim();
        byte[] tempBuffer = new byte[size];

        // Only the first size bytes are copied, so later use of the native buffer cannot change
        // them.
        System.arraycopy(buffer, 0, tempBuffer, 0, size);
        Logger.debug(TAG, "size():" + size);
        String resultType;

        // Same lock as the start calls in EngineHandler, so a recordId being started is mapped
        // before it is looked up here.
        synchronized (recordIdTypes) {
            resultType = recordIdTypes.get(recordId);

            // An unknown recordId, such as one cleared by a cancel or an error, returns -1; only a
            // JSON error for it is still reported.
            if (TextUtils.isEmpty(resultType)) {
                Logger.warn(TAG, "recordid not found in recordId-queryType map, unknown type!");
                if (what == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    String info = Util.newUTF8String(tempBuffer);
                    if (resultChecker.isError(info)) {
                        sendMessage(EngineMessage.MSG_ERROR,
                                new AIError(Util.newUTF8String(tempBuffer),
                                        recordId));
                        return -1;
                    }
                }
                return -1;
            }
        }

        if (what == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            Logger.debug(TAG, "callback:" + new String(tempBuffer).trim());
            String info = Util.newUTF8String(tempBuffer);
            // With audio enabled, localHelper sees each JSON result for a known recordId first; if
            // it handles it, nothing is posted here.
            if (params.isAudioEnabled() && localHelper.handleResult(info)) {
                callbackStatus = -1;
            } else if (resultChecker.isError(info)) {
                sendMessage(EngineMessage.MSG_ERROR, new AIError(Util.newUTF8String(tempBuffer), recordId));
                callbackStatus = -1;
            } else {
                // Wakeup and local ASR results go to helpers that were given this class as their
                // listener; every other type becomes an AIResult.
                if (TextUtils.equals(resultType, "LocalWakeupParams")) {
                    localWakeupHandler.handleResult(info);
                } else if (TextUtils.equals(resultType, "LocalWakeupLocalASRParams")
                        || TextUtils.equals(resultType, "LocalWakeupCloudASRParams")) {
                    localAsrHandler.handleResult(info);
                } else {
                    AIResult result = AIResult.bundleResults(what, recordId, tempBuffer);
                    JSONResultParser parser = new JSONResultParser(result.getResultObject().toString());
                    // An eof of 1 marks the last result: eof 0 keeps the session running, while
                    // eof 1 lets EngineHandler end it.
                    int eof = parser.getEof();
                    result.setLast(eof == 1);
                    sendMessage(EngineMessage.MSG_AIENGINE_RESULT, result);
                    Logger.debug(TAG, result.getResultObject().toString());
                }
            }
        } else if (what == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            AIResult result = AIResult.bundleResults(what, recordId, tempBuffer);
            // A binary callback with size 0 marks the last result; any non-empty chunk is partial.
            result.setLast(size == 0);
            sendMessage(EngineMessage.MSG_AIENGINE_RESULT, result);
            Logger.debug(TAG, result.getResultObject().toString());
        }

        // 0 is also returned for message types other than JSON and binary, which post nothing.
        return callbackStatus;
    }

}

/*
 * Runs text-to-speech as a state machine on one looper thread. Public calls such as start, pause
 * and release only post EngineCommand messages through sendEvent, and msgHandler applies them
 * against the current State. On start the request text is split into a queue of pieces, and
 * SpeechEngine2 synthesizes one piece at a time. EngineCallback posts each piece's audio back as a
 * feed command, and the handler passes it to the FeedSink the session plays from. Session and
 * engine callbacks become SpeechEvent messages on eventHandler, which calls the SynthListener.
 */
package com.quavador.synthesis;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AsrServerConfig;
import com.quavador.audio.ProgressListener;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.ThreadManager;
import com.quavador.common.Util;
import com.quavador.speech.RecognizerListener;
import com.quavador.speech.SpeechEngine2;

import java.util.ArrayList;
import java.util.Queue;

public final class SpeechSynthesizer {
    private static final String TAG = "SpeechSynthesizer";
    /**
     * Changed only inside msgHandler. It starts as IDLE, and MSG_NEW from the constructor moves it
     * to INITIALIZED before any other command is handled.
     */
    State state = State.STATE_IDLE;
    AsrServerConfig config;
    /**
     * Delivers SpeechEvent messages to the SynthListener, so listener callbacks never run on the
     * command thread.
     */
    Handler eventHandler;
    private SynthListener listener;
    /**
     * Turns the request text into the textQueue pieces, using the engine type as a split input.
     */
    RefTextSplitter textSplitter;
    /**
     * TTS SDK 引擎
     */
    SpeechEngine2 engine;
    /**
     * Created together with the engine. Its chunks buffer is cleared on every start so blocks left
     * by a cancelled run are not joined into the next piece.
     */
    private EngineCallback engineCallback;
    /**
     * 语音合成会话控制
     */
    SpeechControl session;
    /**
     * 语音合成端内部引擎：{@link SynthesisEngine}
     * 1）cloud 语音合成
     * 2）native 语音合成
     */
    SynthesisEngine synthEngine;
    /**
     * 接收合成音频数据
     */
    FeedSink feeder;
    /**
     * 合成参数
     */
    SpeechRequest params;
    /**
     * 持有所有的合成文本
     */
    Queue<SynthEngine> textQueue;
    /**
     * 控制TTS操作流程的线程 Looper
     */
    Looper looper;
    /**
     * 应用上下文
     */
    Context context;

    /**
     * 语音合成构造函数
     *
     * @param listener {@link SynthListener}
     * @param config   {@link AsrServerConfig}
     */
    public SpeechSynthesizer(SynthListener listener, AsrServerConfig config) {
        this.context = config.getContext();
        this.config = config;
        this.listener = listener;
        this.textSplitter = new RefTextSplitter();
        // Listener callbacks go to the main looper. Under unit tests a dedicated HandlerThread
        // looper is used instead.
        Looper tmpLooper = context.getMainLooper();
        if (Util.isUnitTesting()) {
            HandlerThread handlerThread = new HandlerThread("handlerThread-" + "SpeechEngine");
            handlerThread.start();
            tmpLooper = handlerThread.getLooper();
        }
        eventHandler = new Handler(tmpLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each case unpacks msg.obj in the shape its sender posted: an Integer status, an
                // AIError, an Object array or nothing.
                SpeechEvent event = SpeechEvent.fromCode(msg.what);
                Logger.info(TAG, "event: " + event.name());
                switch (event) {
                    case MSG_INIT:
                        listener.onInit((Integer) msg.obj);
                        break;
                    case MSG_ERROR:
                        listener.onError((AIError) msg.obj);
                        break;
                    case MSG_SPEAK_READY:
                        listener.onSpeakReady();
                        break;
                    case MSG_SPEAK_PROGRESS:
                        // The array comes from SynthesisListener.onProgress in the order current
                        // time, total time, edge flag.
                        Object[] params1 = (Object[]) msg.obj;
                        listener.onSpeakProgress((Integer) params1[0], (Integer) params1[1], (Boolean) params1[2]);
                        break;
                    case MSG_BUFFER_PROGRESS:
                        Object[] params2 = (Object[]) msg.obj;
                        int beginPos = (Integer) params2[0];
                        int endPos = (Integer) params2[1];
                        int progress = (Integer) params2[2];
                        break;
                    case MSG_COMPLETED:
                        listener.onCompleted();
                        break;
                }
            }
        };
        // Commands run on a private HandlerThread when config asks for one or under unit tests,
        // and otherwise on the looper shared through ThreadManager.
        if (this.config.isOwnThread() || Util.isUnitTesting()) {
            HandlerThread handlerThread = new HandlerThread(config.getThreadName() + " msg handle th");
            handlerThread.start();
            this.looper = handlerThread.getLooper();
        } else {
            this.looper = ThreadManager.getInstance().getLooper();
        }
        // Every engine and session call, and every state change, happens here one message at a
        // time in posting order.
        msgHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                EngineCommand command = EngineCommand.fromCode(msg.what);
                Logger.info(TAG, ">>>>>>Event: " + command.name());
                Logger.info(TAG, "[Current]:" + state.name());
                switch (command) {
                    case MSG_NEW:
                        //创建引擎
                        if (state == State.STATE_IDLE) {
                            // The engine is created once and reused. Its init status comes back as
                            // MSG_INIT through EngineCallback.onInit.
                            if (engine == null) {
                                engine = new SpeechEngine2();
                                engineCallback = new EngineCallback();
                                engine.init(engineCallback, config);
                            }
                            Logger.info(TAG, "transfer:" + state + " to:" + State.STATE_INITIALIZED);
                            state = State.STATE_INITIALIZED;
                        } else {
                            Logger.error(TAG, "Invalid State：" + state.name() + " when MSG: " + command.name());
                        }
                        break;
                    case MSG_START:
                        // Start is accepted only after MSG_NEW or a stop. A start while STARTED or
                        // PAUSED is logged and dropped, so a running request must be stopped
                        // before another is started.
                        if (state == State.STATE_INITIALIZED || state == State.STATE_STOPPED) {
                            params = (SpeechRequest) msg.obj;
                            // For example, if the splitter yields three pieces, the first is sent
                            // to the engine now. Each later piece is started when the audio of the
                            // one before it arrives.
                            textQueue = textSplitter.split(params.getText(), params.getEngineType());
                            // An empty queue goes through MSG_ERROR, which sets state to
                            // INITIALIZED and forwards the error to the listener. State never
                            // reaches STARTED here.
                            if (textQueue.isEmpty()) {
                                sendEvent(EngineCommand.MSG_ERROR, new AIError(72603, "无效的合成文本"));
                                break;
                            }
                            // The engine, session and feeder are built only on the first start.
                            // Later starts reuse them, so the engine type and the sample rate
                            // given to configure come from that first request.
                            if (synthEngine == null) {
                                if ("cloud".equals(params.getEngineType())) {
                                    synthEngine = new CloudEngine();
                                } else if ("native".equals(params.getEngineType())) {
                                    synthEngine = new NativeEngine();
                                }
                                session = synthEngine.createSession();
                                if (feeder == null) {
                                    feeder = new FeedSink();
                                }
                                session.setOptions(feeder);
                                session.setCallback(new SynthesisListener());
                                session.configure(context, params.getPriority(), params.getSampleRate().getValue());
                            }
                            // Each start copies the request's enabled flag and play mode to the
                            // session and restarts it before any text reaches the engine.
                            session.setEnabled(params.getEnabled());
                            session.setMode(params.getPlayMode());
                            session.start();
                            if (engineCallback != null) {
                                engineCallback.chunks.clear();
                            }
                            // The head piece is only peeked. The feed handlers remove it once its
                            // audio has arrived.
                            SynthEngine synthEngine = textQueue.peek();
                            if (synthEngine != null && !TextUtils.isEmpty(synthEngine.getText())) {
                                // setText replaces the request's full text with the current piece.
                                // After this, getText on the caller's request returns the last
                                // piece sent, not the original text.
                                params.setText(synthEngine.getText());
                                engine.start(params);
                            }
                            Logger.info(TAG, "transfer:" + state + " to:" + State.STATE_STARTED);
                            state = State.STATE_STARTED;
                        } else {
                            Logger.error(TAG, "Invalid State：" + state.name() + " when MSG: " + command.name());
                        }
                        break;
                    case MSG_STOP:// 中断会话
                        // Stops playback and cancels engine work. The queue and params are left as
                        // they are, and the next start splits its own text again.
                        if (state == State.STATE_STARTED || state == State.STATE_PAUSED) {
                            if (session != null) {
                                session.stop();
                            }
                            if (engine != null) {
                                engine.cancel();
                            }
                            Logger.info(TAG, "transfer:" + state + " to:" + State.STATE_STOPPED);
                            state = State.STATE_STOPPED;
                        } else {
                            Logger.error(TAG, "Invalid State：" + state.name() + " when MSG: " + command.name());
                        }
                        break;
                    case MSG_RESUME:
                        // Resume only restarts session playback. Nothing is sent to the engine
                        // here.
                        if (state == State.STATE_PAUSED) {
                            if (session != null) {
                                session.resume();
                            }
                            Logger.info(TAG, "transfer:" + state + " to:" + State.STATE_STARTED);
                            state = State.STATE_STARTED;
                        } else {
                            Logger.error(TAG, "Invalid State：" + state.name() + " when MSG: " + command.name());
                        }
                        break;
                    case MSG_PAUSE:
                        // Pausing affects only session playback. The engine keeps synthesizing,
                        // and both feed commands still accept audio while PAUSED.
                        if (state == State.STATE_STARTED) {
                            if (session != null) {
                                session.pause();
                            }
                            Logger.info(TAG, "transfer:" + state + " to:" + State.STATE_PAUSED);
                            state = State.STATE_PAUSED;
                        } else {
                            Logger.error(TAG, "Invalid State：" + state.name() + " when MSG: " + command.name());
                        }
                        break;
                    case MSG_RELEASE:// 释放会话资源, 线程结束
                        // Release is accepted from any state except IDLE. The engine and session
                        // are released but the fields keep their objects, so a later start would
                        // reuse them.
                        if (state != State.STATE_IDLE) {
                            if (session != null) {
                                session.release();
                            }
                            if (engine != null) {
                                engine.release();
                            }
                            // With its own thread the looper quits and looper becomes null, so
                            // sendEvent drops every later command. On the shared ThreadManager
                            // looper nothing is quit.
                            if (config.isOwnThread()) {
                                getLooper().quit();
                                looper = null;
                            }
                            Logger.info(TAG, "transfer:" + state + " to:" + State.STATE_IDLE);
                            state = State.STATE_IDLE;
                        } else {
                            Logger.error(TAG, "Invalid State：" + state.name() + " when MSG: " + command.name());
                        }
                        break;
                    case MSG_ERROR:
                        // Errors from the session, the engine or an empty queue all arrive here.
                        // Playback and synthesis stop, state goes back to INITIALIZED so a new
                        // start is accepted, and the error goes on to the listener. In IDLE the
                        // error is dropped and not forwarded.
                        if (state != State.STATE_IDLE) {
                            if (session != null) {
                                session.stop();
                            }
                            engine.cancel();
                            Logger.info(TAG, "transfer:" + state + " to:" + State.STATE_INITIALIZED);
                            state = State.STATE_INITIALIZED;
                            Message.obtain(eventHandler, SpeechEvent.MSG_ERROR.getCode(), msg.obj).sendToTarget();
                        }
                        break;
                    case MSG_COMPLETED:
                        // Comes from the session's onEnd. It counts only in STARTED, so an end
                        // that arrives while paused or stopped is logged and ignored.
                        if (state == State.STATE_STARTED) {
                            Message.obtain(eventHandler, SpeechEvent.MSG_COMPLETED.getCode(), null).sendToTarget();
                            Logger.info(TAG, "transfer:" + state + " to:" + State.STATE_INITIALIZED);
                            state = State.STATE_INITIALIZED;
                        } else {
                            Logger.error(TAG, "Invalid State：" + state.name() + " when MSG: " + command.name());
                        }
                        break;
                    case MSG_FEED_DATA_BY_STREAM:
                        // Native streaming delivers each audio block as it is produced. An empty
                        // block closes the current piece.
                        if (state == State.STATE_STARTED || state == State.STATE_PAUSED) {
                            byte[] data = (byte[]) msg.obj;
                            // 如果audio数据长度为0，表示该词条音频已完成合成，进度切换到textQueue里的下一个词条
                            if (data.length == 0) {
                                textQueue.poll();
                                SynthEngine synthEngine = textQueue.peek();
                                if (synthEngine != null && !TextUtils.isEmpty(synthEngine.getText())) {
                                    params.setText(synthEngine.getText());
                                    engine.start(params);
                                } else {
                                    // Submitted once the queue is exhausted, after the last
                                    // piece's audio. The session flag is set true here and false
                                    // while audio is being fed.
                                    FeedRequest req = new FeedRequest(null, null);
                                    feeder.submit(req);
                                    session.setEnabled(true);
                                }
                            } else {
                                // Non-empty blocks are tagged with the head piece, which stays
                                // queued until its empty block arrives.
                                SynthEngine synthEngine = textQueue.peek();
                                if (synthEngine != null) {
                                    FeedRequest req = new FeedRequest(synthEngine, data);
                                    feeder.submit(req);
                                    session.setEnabled(false);
                                }
                            }
                        }
                        break;
                    case MSG_FEED_DATA_BY_CHUNK:
                        if (state == State.STATE_STARTED || state == State.STATE_PAUSED) {
                            // Here a piece's joined audio arrives all at once, so the head is
                            // removed as soon as it is fed. For example, with pieces A and B, A's
                            // audio polls A and starts B. B's audio then polls B, finds the queue
                            // empty and submits the end marker.
                            SynthEngine synthEngine = textQueue.poll();
                            if (synthEngine != null) {
                                FeedRequest req = new FeedRequest(synthEngine, (byte[]) msg.obj);
                                feeder.submit(req);
                                session.setEnabled(false);
                            }
                            SynthEngine tmp = textQueue.peek();
                            if (tmp != null && !TextUtils.isEmpty(tmp.getText())) {
                                params.setText(tmp.getText());
                                engine.start(params);
                            } else {
                                FeedRequest req = new FeedRequest(null, null);
                                feeder.submit(req);
                                session.setEnabled(true);
                            }
                        } else {
                            Logger.error(TAG, "Invalid State：" + state.name() + " when MSG: " + command.name());
                        }
                        break;
                }
                Logger.info(TAG, "[Next]:\t" + state.name());
            }
        };
        sendEvent(EngineCommand.MSG_NEW, null);
    }


    private Handler msgHandler;

    /**
     * 向 TTS SDK内部线程发送命令
     *
     * @param command {@link EngineCommand}
     * @param obj     {@link Object}
     */
    final void sendEvent(EngineCommand command, Object obj) {
        // Messages are posted only while looper is non-null. Release clears it only when the
        // synthesizer owns its thread.
        if (looper != null) {
            Message.obtain(msgHandler, command.getCode(), obj).sendToTarget();
        }
    }

    /**
     * 暂停播放音频
     */
    public final void pause() {
        sendEvent(EngineCommand.MSG_PAUSE, null);
    }

    /**
     * 开始合成
     *
     * @param params {@link SpeechRequest}
     */
    public final void start(SpeechRequest params) {
        // Returns at once. The command thread later rewrites this request's text piece by piece.
        sendEvent(EngineCommand.MSG_START, params);
    }

    /**
     * 恢复播放音频
     */
    public final void resume() {
        sendEvent(EngineCommand.MSG_RESUME, null);
    }

    /**
     * 停止合成
     */
    public final void stop() {
        sendEvent(EngineCommand.MSG_STOP, null);
    }

    /**
     * 释放合成资源
     */
    public final void release() {
        sendEvent(EngineCommand.MSG_RELEASE, null);
    }


    /**
     * 向主线程回传 SynthListener 事件回调
     */
    public enum SpeechEvent {
        MSG_INIT(0),              // 语音合成实例初始化
        MSG_SPEAK_READY(1),       // 可以进行音频播报
        MSG_COMPLETED(2),         // 合成完毕
        MSG_ERROR(3),             // 合成错误
        MSG_BUFFER_PROGRESS(4),   // 待播报 buffer 进度回调
        MSG_SPEAK_PROGRESS(5)    // 音频播报进度回调
        ;

        private int code;

        SpeechEvent(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants. An unknown code returns null.
         */
        public static SpeechEvent fromCode(int code) {
            for (SpeechEvent type : SpeechEvent.values()) {
                if (code == type.getCode()) {
                    return type;
                }
            }
            return null;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * SpeechSynthesizer 内部状态机
     */
    public enum State {
        /**
         * IDLE before MSG_NEW and after release. STOPPED is reached only through stop, and
         * completion and errors both return to INITIALIZED.
         */
        STATE_IDLE, STATE_INITIALIZED, STATE_STARTED, STATE_STOPPED, STATE_PAUSED
    }

    /**
     * SpeechSynthesizer 内部事件机
     */
    public enum EngineCommand {
        MSG_NEW(0x01),
        MSG_START(0x02),
        MSG_STOP(0x03),
        MSG_PAUSE(0x04),
        MSG_RESUME(0x05),
        MSG_RELEASE(0x06),
        MSG_ERROR(0x07),
        MSG_FEED_DATA_BY_CHUNK(0x08),  // 整段合成音频一次送入
        MSG_FEED_DATA_BY_STREAM(0x09), // 合成音频边收边送入
        /**
         * These codes share values with SpeechEvent codes, and each enum's messages are posted to
         * a different handler.
         */
        MSG_COMPLETED(0x0a);

        private int code;

        EngineCommand(int code) {
            this.code = code;
        }

        public static EngineCommand fromCode(int code) {
            for (EngineCommand command : EngineCommand.values()) {
                if (code == command.getCode()) {
                    return command;
                }
            }
            return null;
        }

        public final int getCode() {
            return code;
        }

    }

    /**
     * 合成回调监听
     */
    final class SynthesisListener implements ProgressListener {
        private SpeechSynthesizer outer = SpeechSynthesizer.this;


        /**
         * Start and progress from session playback go straight to eventHandler. Error and end go
         * through msgHandler so the state changes before the listener is told.
         */
        @Override
        public final void onStart() {
            Message.obtain(outer.eventHandler, SpeechEvent.MSG_SPEAK_READY.getCode(), null).sendToTarget();
        }

        @Override
        public final void onProgress(int currentTime, int totalTime, boolean isEdgeFreeSpace) {
            // Packed in the order the eventHandler case reads back: current time, total time, edge
            // flag.
            Object[] params = new Object[3];
            params[0] = currentTime;
            params[1] = totalTime;
            params[2] = isEdgeFreeSpace;
            Message.obtain(outer.eventHandler, SpeechEvent.MSG_SPEAK_PROGRESS.getCode(), params).sendToTarget();
        }

        @Override
        public final void onError(AIError error) {
            outer.sendEvent(EngineCommand.MSG_ERROR, error);
        }

        @Override
        public final void onEnd() {
            outer.sendEvent(EngineCommand.MSG_COMPLETED, null);
        }
    }

    /**
     * TTS SDK 回调监听
     */
    final class EngineCallback implements RecognizerListener {
        private SpeechSynthesizer outer = SpeechSynthesizer.this;
        /**
         * Collects the blocks of the piece in progress until a block marked last arrives. It is
         * cleared after joining and on each start.
         */
        private ArrayList<byte[]> chunks;

        EngineCallback() {
            this.chunks = new ArrayList<>();
        }

        @Override
        public final void onBeginningOfSpeech() {

        }

        @Override
        public final void onEndOfSpeech() {

        }

        @Override
        public final void onReadyForSpeech() {
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
        }

        @Override
        public final void onBufferReceived(byte[] bytes) {

        }

        @Override
        public final void onInit(int status) {
            // The status is handed to listener.onInit as an Integer on eventHandler.
            Message.obtain(outer.eventHandler, SpeechEvent.MSG_INIT.getCode(), status).sendToTarget();
        }

        @Override
        public final void onResults(AIResult results) {
            // Only binary audio results are handled, and other result types are ignored.
            if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
                // The native engine with a streamed request forwards each block at once. Every
                // other case joins a piece's blocks. For example, blocks of 100, 200 and 50 bytes,
                // the last marked final, give a total of 350 and are copied at offsets 0, 100 and
                // 300.
                if (TextUtils.equals(outer.params.getEngineType(), "native") && outer.params.isStreamed()) {
                    outer.sendEvent(EngineCommand.MSG_FEED_DATA_BY_STREAM, (byte[]) results.getResultObject());
                } else {
                    chunks.add((byte[]) results.getResultObject());
                    if (results.isLast()) {
                        int total = 0;
                        for (byte[] chunk : chunks) {
                            total += chunk.length;
                        }
                        byte[] audio = new byte[total];
                        int pos = 0;
                        for (byte[] chunk : chunks) {
                            System.arraycopy(chunk, 0, audio, pos, chunk.length);
                            pos += chunk.length;
                        }
                        chunks.clear();
                        outer.sendEvent(EngineCommand.MSG_FEED_DATA_BY_CHUNK, audio);
                    }
                }
            }

        }

        @Override
        public final void onError(AIError error) {
            // Engine errors follow the same MSG_ERROR path as session errors.
            outer.sendEvent(EngineCommand.MSG_ERROR, error);
        }

        @Override
        public final void onRecorderReleased() {

        }
    }
}

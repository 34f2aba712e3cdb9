/*
 * Runs the speech session state machine on the engine looper. Each message that SpeechEngine2
 * posts is checked against owner.state, acted on, and usually relayed as a ListenerEvent to
 * owner.callbackHandler, where ListenerHandler calls the user listener; the message may be an API
 * call, a recorder or VAD callback, an engine result or an error. The usual path is IDLE to NEWED
 * on MSG_NEW, then to RUNNING on MSG_START, and to STOPPED when input stops. It goes back to NEWED
 * after the last result, a cancel or an error, and to IDLE on MSG_RELEASE. Most messages that do
 * not fit the current state are only logged.
 */
package com.quavador.speech;

import static com.quavador.speech.SpeechEngine2.TAG;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.audio.AudioSource;
import com.quavador.audio.AudioSourceFactory;
import com.quavador.audio.SimulatedAudioSource;
import com.quavador.common.AITimer;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.speech.SpeechEngine2.EngineMessage;
import com.quavador.speech.SpeechEngine2.EngineState;
import com.quavador.speech.SpeechEngine2.ListenerEvent;

import java.io.File;

/**
 * Holds no state beyond owner: every field it reads or changes belongs to SpeechEngine2, so the
 * public methods, recorder and engine callbacks see the state this handler moves. It is
 * owner.handler itself, so everything SpeechEngine2.sendMessage posts lands here.
 */
final class EngineHandler extends Handler {

    private SpeechEngine2 owner;

    EngineHandler(SpeechEngine2 owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    /**
     * The body runs on the looper thread, so the state changes here never overlap. Some branches
     * block this thread for up to 10000 ms while waiting for the recorder to release, which delays
     * every message queued behind them.
     */
    @Override
    public final void handleMessage(Message msg) {
        AudioSource audioSource;
        super.handleMessage(msg);
        EngineMessage msgType = EngineMessage.fromCode(msg.what);
        // Data and volume messages arrive once per audio buffer, so they are left out of the event
        // and state trace.
        if (msgType != EngineMessage.MSG_RECORD_RECEIVE_DATA && msgType != EngineMessage.MSG_VOLUME_CHANGED){
            Logger.debug(TAG, ">>>>>>Event: " + msgType.name());
            Logger.debug(TAG, "[Current]:" + owner.state.name());
        }
        switch (msgType) {
            case MSG_NEW:
                // MSG_NEW is accepted only from IDLE; in any other state it is logged and no
                // MSG_INIT reaches the listener.
                if (owner.state == EngineState.STATE_IDLE) {
                    // The engine object is created even when config is null; status then stays -1,
                    // so the listener gets onInit(-1) and the state stays IDLE.
                    owner.engine = new AIEngine();
                    int status = -1;
                    if (owner.config != null) {
                        //将资源文件copy到可用目录
                        String[] assets = owner.config.getResourceFiles();
                        // Each extra resource file listed by the config is copied before the main
                        // resource; a null or empty list copies nothing.
                        if (assets != null && assets.length > 0) {
                            for (String asset : assets) {
                                Util.copyResource(owner.context, asset);
                            }
                        }

                        //将资源copy到工作目录
                        Util.copyResource(owner.context, owner.config.getMainResourceFile());

                        //设置lib库路径
                        String nativeLibPath = Util.getResourceDir(owner.context) + File.separator + "lib";
                        // Native libraries are looked up in a lib folder under the resource
                        // directory. This path is set before config.toString() runs below, so the
                        // JSON passed to create is built afterwards.
                        owner.config.setNativeLibPath(nativeLibPath);

                        // Resources are prepared only when VAD is enabled. On failure the engine
                        // is not created, status stays -1 and error 70912 is queued on this
                        // handler. MSG_INIT is posted first, so the listener sees onInit(-1)
                        // before onError. The error is handled while the state is still IDLE, so
                        // it is forwarded without any cleanup.
                        if (owner.config.isVadEnabled() && owner.config.getVadConfig().prepareResource(owner.context) == -1) {
                            // owner.looper is null before init and after a release that quit an
                            // own thread; posting is skipped then.
                            if (owner.looper != null) {
                                Message.obtain(owner.handler, EngineMessage.MSG_ERROR.getCode(), new AIError(70912, "VAD资源准备失败，请检查是否存放在assets目录下")).sendToTarget();
                            }
                        } else {
                            String jsonConfig = owner.config == null ? null : owner.config.toString();
                            Logger.debug(TAG, "config" + jsonConfig);
                            long instance = owner.engine.create(jsonConfig, owner.context);
                            Logger.debug(TAG, "AIEngine create return " + instance + ".");
                            // A nonzero native handle counts as success: create returning 0 gives
                            // status -1, any other value gives 0.
                            status = instance != 0 ? 0 : -1;
                        }
                    }
                    // Only success moves to NEWED; on failure the state stays IDLE, so a later
                    // MSG_NEW is still accepted.
                    if (status == 0) {
                        owner.state = EngineState.STATE_NEWED;
                    }
                    // status travels boxed as an Integer in msg.obj; ListenerHandler unboxes it
                    // for onInit.
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_INIT.getCode(), status).sendToTarget();

                } else {
                    Logger.warn(TAG, "Invalid State：" + owner.state.name()
                            + " when MSG: " + msgType.name());
                }
                break;
            case MSG_START:
                // MSG_START needs NEWED, reached after a successful MSG_NEW or when a previous
                // session ended.
                if (owner.state == EngineState.STATE_NEWED) {
                    // There are three start modes. Audio with custom feed starts the engine now.
                    // Audio from a recorder defers the engine start to MSG_RECORD_START. With
                    // audio disabled, the engine is started and at once stopped for text input.
                    if (owner.params.isAudioEnabled()) {
                        // RUNNING is set before any input starts, so the data, VAD and recorder
                        // events that follow pass their state checks.
                        owner.state = EngineState.STATE_RUNNING;
                        if (owner.params.isUseCustomFeed()) {
                            // Only the engine type "native" counts as embedded; for any other type
                            // the network quality is filled in below.
                            boolean embeddedServer = owner.params.getEngineType().equals("native");
                            // An empty device id is replaced by the one from Util.getDid before
                            // the parameters are serialized.
                            if (owner.params.getDeviceId().equals("")) {

                                owner.params.setDeviceId(Util.getDid(owner.context));
                            }
                            if (!embeddedServer && owner.params.isAudioEnabled()) {
                                String codec = Util.getNetworkQuality(owner.context);
                                owner.params.setNetworkQuality(codec);
                            }

                            String jsonParams = owner.params.toString();
                            Logger.debug(TAG, "SpeechParams:\t" + jsonParams);
                            String recordId;
                            // start and the map update share the recordIdTypes lock with
                            // SpeechEngine2.run. A result that arrives on another thread while
                            // start is still running therefore waits in run until its recordId is
                            // mapped, instead of being dropped as unknown.
                            synchronized (owner.recordIdTypes) {
                                recordId = owner.engine.start(jsonParams, owner);

                                Logger.debug(TAG, "recordId:" + recordId);
                                // A null recordId means the engine did not start: error 70902 is
                                // queued, and handling it in RUNNING or STOPPED cancels the engine
                                // and returns the state to NEWED before the listener hears of it.
                                if (recordId == null) {
                                    if (owner.looper != null) {
                                        Message.obtain(owner.handler, EngineMessage.MSG_ERROR.getCode(), new AIError(70902, "无法启动引擎!"))
                                                .sendToTarget();
                                    }
                                } else {
                                    // The query type stored per recordId decides in run whether
                                    // results go to the wakeup helper, the local ASR helper or
                                    // straight to MSG_AIENGINE_RESULT.
                                    owner.recordIdTypes.put(recordId, owner.params.getQueryType());
                                }
                            }
                        } else {
                            // With a recorder, the engine is not started here; it starts on
                            // MSG_RECORD_START once the source calls owner.onStart().
                            if (owner.params.isUseSimulatedAudio()) {
                                audioSource = SimulatedAudioSource.create(owner.params);
                            } else {
                                audioSource = AudioSourceFactory.create(
                                        owner.params.getAudioSourceType(), owner.params.getSampleRate(),
                                        owner.params.getChannels());
                            }
                            // The listener is owner, whose FeedListener callbacks turn recorded
                            // data, volume, start, stop and completion into messages on this
                            // handler.
                            audioSource.setListener(owner);
                            audioSource.start2();
                            // Kept on owner so STOP, CANCEL, VAD end, errors, last results and
                            // RELEASE can stop it later.
                            owner.recorder = audioSource;
                        }
                    } else {
                        // Audio disabled: the engine is started and stopped right away and the
                        // state goes to STOPPED. Audio fed later is dropped and input goes through
                        // sendText, while results are still accepted in STOPPED.
                        boolean embeddedServer = owner.params.getEngineType().equals("native");
                        if (owner.params.getDeviceId().equals("")) {

                            owner.params.setDeviceId(Util.getDid(owner.context));
                        }
                        if (!embeddedServer && owner.params.isAudioEnabled()) {
                            String codec = Util.getNetworkQuality(owner.context);
                            owner.params.setNetworkQuality(codec);
                        }

                        String jsonParams = owner.params.toString();
                        Logger.debug(TAG, "SpeechParams:\t" + jsonParams);

                        String recordId;
                        synchronized (owner.recordIdTypes) {
                            recordId = owner.engine.start(jsonParams,
                                    owner);
                            Logger.debug(TAG, "recordId:" + recordId);

                            if (recordId == null) {
                                if (owner.looper != null) {
                                    Message.obtain(owner.handler, EngineMessage.MSG_ERROR.getCode(), new AIError(70902, "无法启动引擎!"))
                                            .sendToTarget();
                                }
                            } else {
                                owner.recordIdTypes.put(recordId, owner.params.getQueryType());
                            }
                        }
                        if (owner.engine != null) {
                            owner.engine.stop();
                        }
                        owner.state = EngineState.STATE_STOPPED;
                    }
                } else {
                    Logger.warn(TAG, "Invalid State：" + owner.state.name()
                            + " when MSG: " + msgType.name());
                }
                break;
            case MSG_STOP:
                // STOP is accepted only while RUNNING.
                if (owner.state == EngineState.STATE_RUNNING) {

                    // A running recorder is stopped, and this thread waits up to 10000 ms for
                    // owner.onComplete to call notifyAll on the handler monitor.
                    if (owner.recorder != null && owner.recorder.isRunning()) {
                        Logger.debug(TAG, "detect recording , stop recorder!");
                        // The monitor is held from recorder.stop() until wait() releases it. If
                        // onComplete runs on another thread, it blocks on its synchronized block
                        // until this thread is waiting, so the notification cannot be lost. The
                        // nested block on the same object is reentrant.
                        synchronized (owner.handler) {
                            owner.recorder.stop();
                            owner.recorder = null;
                            long now = System.currentTimeMillis();
                            long waitTime = 10000;
                            synchronized (owner.handler) {
                                try {
                                    // wait releases the monitor and returns on notifyAll, on the
                                    // timeout, or spuriously; all three go on the same way.
                                    owner.handler.wait(waitTime);
                                } catch (InterruptedException e) {
                                    // An interrupt ends the wait early; it is only printed and the
                                    // stop goes on.
                                    e.printStackTrace();
                                }
                            }
                            // An elapsed time of at least waitTime is taken as a timeout:
                            // returning after 10000 ms or more logs the warning, even if notifyAll
                            // came right at the limit.
                            if (System.currentTimeMillis() - now >= waitTime) {
                                Logger.warn(TAG, "wait recorder release timeout !");
                            }
                        }
                    }
                    // With custom feed there is no recorder to report its stop, so the state and
                    // the engine are stopped here. In recorder mode the state stays RUNNING until
                    // the recorder's onStop posts MSG_RECORDER_STOPPED.
                    if (owner.params.isUseCustomFeed()) {
                        owner.state = EngineState.STATE_STOPPED;
                        if (owner.engine != null)
                            owner.engine.stop();
                    }

                } else {
                    Logger.warn(TAG, "Invalid State：" + owner.state.name()
                            + " when MSG: " + msgType.name());
                }
                break;
            case MSG_CANCEL:
                // Cancel is accepted from RUNNING, STOPPED or NEWED and always ends in NEWED; IDLE
                // or ERROR only logs.
                if (owner.state == EngineState.STATE_RUNNING
                        || owner.state == EngineState.STATE_STOPPED
                        || owner.state == EngineState.STATE_NEWED) {
                    // The engine is cancelled before the map is cleared. Once it is cleared, any
                    // later callback in run finds no query type for its recordId and returns -1
                    // without posting a result.
                    if (owner.engine != null)
                        owner.engine.cancel();
                    owner.recordIdTypes.clear();
                    if (owner.recorder != null && owner.recorder.isRunning()) {
                        Logger.debug(TAG, "detect recording , stop recorder!");
                        synchronized (owner.handler) {
                            owner.recorder.stop();
                            owner.recorder = null;
                            long now = System.currentTimeMillis();
                            long waitTime = 10000;
                            synchronized (owner.handler) {
                                try {
                                    owner.handler.wait(waitTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (System.currentTimeMillis() - now >= waitTime) {
                                Logger.warn(TAG, "wait recorder release timeout !");
                            }
                        }
                    }
                    // Removes every queued message whose group is -1, which covers all engine,
                    // recorder, VAD and result events (codes 6 to 21), while group 1 API calls
                    // such as START or RELEASE stay queued. Because it runs after the wait, it
                    // also removes events the recorder posted while stopping, such as
                    // MSG_RECORDER_RELEASED.
                    for (EngineMessage en : EngineMessage.values()) {
                        if (en.getGroup() == -1) {
                            if (owner.handler.hasMessages(en.getCode())) {
                                owner.handler.removeMessages(en.getCode());
                                Logger.debug(TAG, "clear message: " + en.name());
                            }
                        }
                    }
                    // NEWED lets a new MSG_START begin another session without re-creating the
                    // engine.
                    owner.state = EngineState.STATE_NEWED;
                } else {
                    Logger.warn(TAG, "Invalid State：" + owner.state.name()
                            + " when MSG: " + msgType.name());
                }
                break;
            case MSG_RELEASE:
                // Release is accepted from every state except IDLE, so a second release only logs.
                if (owner.state != EngineState.STATE_IDLE) {
                    if (owner.state == EngineState.STATE_RUNNING) {
                        if (owner.recorder != null && owner.recorder.isRunning()) {
                            Logger.debug(TAG, "detect recording , stop recorder!");
                            synchronized (owner.handler) {
                                owner.recorder.stop();
                                owner.recorder = null;
                                long now = System.currentTimeMillis();
                                long waitTime = 10000;
                                synchronized (owner.handler) {
                                    try {
                                        owner.handler.wait(waitTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (System.currentTimeMillis() - now >= waitTime) {
                                    Logger.warn(TAG, "wait recorder release timeout !");
                                }
                            }
                        }
                    }
                    // The no-speech timer is cancelled so it does not fire after the engine is
                    // destroyed.
                    if (owner.noSpeechTimer != null) {
                        owner.noSpeechTimer.cancel();
                    }
                    if (owner.engine != null)
                        owner.engine.destroy();
                    owner.state = EngineState.STATE_IDLE;
                    // With its own thread, the looper is quit and owner.looper set to null, which
                    // turns later SpeechEngine2.sendMessage calls into no-ops. A looper shared
                    // through LooperHolder is left running.
                    if (owner.config.isOwnThread()) {
                        getLooper().quit();
                        owner.looper = null;
                    }
                } else {
                    Logger.warn(TAG, "Invalid State：" + owner.state.name()
                            + " when MSG: " + msgType.name());
                }
                break;

            case MSG_RECORD_START:
                // Posted when the recorder reports onStart; the engine is started here, in RUNNING
                // or STOPPED.
                if (owner.state == EngineState.STATE_RUNNING
                        || owner.state == EngineState.STATE_STOPPED) {
                    boolean embeddedServer = owner.params.getEngineType().equals("native");
                    if (owner.params.getDeviceId().equals("")) {

                        owner.params.setDeviceId(Util.getDid(owner.context));
                    }
                    if (!embeddedServer && owner.params.isAudioEnabled()) {
                        String codec = Util.getNetworkQuality(owner.context);
                        owner.params.setNetworkQuality(codec);
                    }
                    String jsonParams = owner.params.toString();
                    Logger.debug(TAG, "SpeechParams:\t" + jsonParams);

                    String recordId;
                    // Same locking around start and the recordId map as in MSG_START, for the same
                    // reason.
                    synchronized (owner.recordIdTypes) {
                        recordId = owner.engine.start(jsonParams,
                                owner);
                        Logger.debug(TAG, "recordId:" + recordId);
                        if (recordId == null) {
                            if (owner.looper != null) {
                                Message.obtain(owner.handler, EngineMessage.MSG_ERROR.getCode(), new AIError(70902, "无法启动引擎!"))
                                        .sendToTarget();
                            }
                        } else {
                            owner.recordIdTypes.put(recordId, owner.params.getQueryType());
                        }
                    }

                    // Any earlier timer is cancelled and replaced by a fresh task, so only the
                    // latest start can time out.
                    if (owner.params.isNoSpeechTimeoutEnabled()) {
                        if (owner.noSpeechTimer != null) {
                            owner.noSpeechTimer.cancel();
                        }
                        // owner.new is needed because NoSpeechTimeoutTask is an inner class bound
                        // to owner; when it fires it posts MSG_ERROR 70904 to this handler.
                        owner.noSpeechTimer = owner.new NoSpeechTimeoutTask();
                        try {
                            // A timeout of zero or less leaves the new task unscheduled, so no
                            // no-speech error is raised.
                            if (owner.params.getNoSpeechTimeout() > 0) {
                                AITimer.getInstance().schedule(owner.noSpeechTimer, owner.params.getNoSpeechTimeout());
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    // Ready is reported after the engine start and the timer, whether or not start
                    // returned a recordId.
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_READY_FOR_SPEECH.getCode(), null).sendToTarget();
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;
            case MSG_RECORD_RECEIVE_DATA:
                // Data is accepted only while RUNNING; in any other state the buffer is dropped
                // with a warning. The same array is fed to the engine and passed on to
                // onBufferReceived.
                if (owner.state == EngineState.STATE_RUNNING) {
                    if (owner.engine != null)
                        owner.engine.feed((byte[]) msg.obj);
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_BUFFER_RECEIVED.getCode(), msg.obj).sendToTarget();
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;
            case MSG_RECORDER_STOPPED:
                // The recorder has stopped: RUNNING becomes STOPPED and the engine is stopped,
                // while results can still arrive and are accepted in STOPPED.
                if (owner.state == EngineState.STATE_RUNNING) {
                    owner.state = EngineState.STATE_STOPPED;
                    if (owner.engine != null)
                        owner.engine.stop();
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;
            case MSG_RECORDER_RELEASED:
                // Handled in any state; the no-speech timer is cancelled before the release is
                // forwarded.
                if (owner.noSpeechTimer != null) {
                    owner.noSpeechTimer.cancel();
                }
                Message.obtain(owner.callbackHandler, ListenerEvent.MSG_RECORED_RELEASED.getCode(), null).sendToTarget();
                break;
            case MSG_VAD_START:
            case MSG_WAKEUP_VAD_START:
            case MSG_WAKEUP_REC_VAD_START:
                // Speech was detected, so the no-speech timer is cancelled before
                // onBeginningOfSpeech.
                if (owner.state == EngineState.STATE_RUNNING) {
                    if (owner.noSpeechTimer != null) {
                        owner.noSpeechTimer.cancel();
                    }
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_BEGINNING_OF_SPEECH.getCode(), null).sendToTarget();
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;
            case MSG_VAD_END:
                if (owner.state == EngineState.STATE_RUNNING) {
                    // The recorder is stopped at VAD end only when the params enable VAD;
                    // otherwise recording goes on and only the event is forwarded.
                    if (owner.params.isVadEnabled()) {
                        if (owner.recorder != null && owner.recorder.isRunning()) {
                            Logger.debug(TAG, "detect recording , stop recorder!");
                            synchronized (owner.handler) {
                                owner.recorder.stop();
                                owner.recorder = null;
                                long now = System.currentTimeMillis();
                                long waitTime = 10000;
                                synchronized (owner.handler) {
                                    try {
                                        owner.handler.wait(waitTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (System.currentTimeMillis() - now >= waitTime) {
                                    Logger.warn(TAG, "wait recorder release timeout !");
                                }
                            }
                        }
                    }
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_END_OF_SPEECH.getCode(), null).sendToTarget();
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;
            case MSG_WAKEUP_REC_VAD_END:
            case MSG_WAKEUP_VAD_END:
                // Only the event is forwarded; the Boolean that onWakeupRecVadEnd attaches is not
                // read.
                if (owner.state == EngineState.STATE_RUNNING) {
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_END_OF_SPEECH.getCode(), null).sendToTarget();
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;

            case MSG_VOLUME_CHANGED:
                if (owner.state == EngineState.STATE_RUNNING) {
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_RMS_CHANGED.getCode(), msg.obj).sendToTarget();
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;
            case MSG_ERROR:
                // What happens to an error depends on the state. In RUNNING or STOPPED the engine
                // is cancelled, the recorder stopped, events purged, the state returned to NEWED
                // and the error forwarded. In IDLE it is forwarded with no cleanup, as with the
                // VAD resource error from MSG_NEW. In NEWED or ERROR it is logged and dropped.
                if (owner.state != EngineState.STATE_IDLE) {
                    if (owner.state == EngineState.STATE_RUNNING
                            || owner.state == EngineState.STATE_STOPPED) {

                        if (owner.engine != null)
                            owner.engine.cancel();
                        owner.recordIdTypes.clear();
                        if (owner.recorder != null && owner.recorder.isRunning()) {
                            Logger.debug(TAG, "detect recording , stop recorder!");
                            synchronized (owner.handler) {
                                owner.recorder.stop();
                                owner.recorder = null;
                                long now = System.currentTimeMillis();
                                long waitTime = 10000;
                                synchronized (owner.handler) {
                                    try {
                                        owner.handler.wait(waitTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (System.currentTimeMillis() - now >= waitTime) {
                                    Logger.warn(TAG, "wait recorder release timeout !");
                                }
                            }
                        }
                        for (EngineMessage en : EngineMessage.values()) {
                            if (en.getGroup() == -1) {
                                if (owner.handler.hasMessages(en.getCode())) {
                                    owner.handler.removeMessages(en.getCode());
                                    Logger.debug(TAG, "clear message: " + en.name());
                                }
                            }
                        }

                        owner.state = EngineState.STATE_NEWED;
                    } else {
                        Logger.warn(TAG, "Invalid State："
                                + owner.state.name() + " when MSG: " + msgType.name());
                        // This break skips the forwarding below, so the listener never sees an
                        // error that arrives in NEWED.
                        break;
                    }
                }
                // msg.obj is the AIError from the sender, passed unchanged to onError.
                Message.obtain(owner.callbackHandler, ListenerEvent.MSG_ERROR.getCode(), msg.obj).sendToTarget();
                break;
            case MSG_AIENGINE_RESULT:
                // Results are accepted in RUNNING or STOPPED; a result arriving after the session
                // returned to NEWED is logged and dropped.
                if (owner.state == EngineState.STATE_RUNNING
                        || owner.state == EngineState.STATE_STOPPED) {
                    AIResult result = (AIResult) msg.obj;
                    // The result is forwarded before any cleanup, so the listener gets the last
                    // result even though the purge below removes later events.
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_RESULTS.getCode(), result).sendToTarget();
                    // Only the last result ends the session; partial results are forwarded and the
                    // state is unchanged.
                    if (result.isLast()) {

                        // In STOPPED the engine was already stopped by MSG_RECORDER_STOPPED,
                        // MSG_STOP or the text-only start, so stop is called only from RUNNING.
                        if (owner.state == EngineState.STATE_RUNNING) {
                            if (owner.engine != null) {
                                owner.engine.stop();
                            }
                        }

                        if (owner.recorder != null && owner.recorder.isRunning()) {
                            Logger.debug(TAG, "detect recording , stop recorder!");
                            synchronized (owner.handler) {
                                owner.recorder.stop();
                                owner.recorder = null;
                                long now = System.currentTimeMillis();
                                long waitTime = 10000;

                                synchronized (owner.handler) {
                                    try {
                                        owner.handler.wait(waitTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (System.currentTimeMillis() - now >= waitTime) {
                                    Logger.warn(TAG, "wait recorder release timeout !");
                                }
                            }
                        }

                        for (EngineMessage en : EngineMessage.values()) {
                            if (en.getGroup() == -1) {
                                if (owner.handler.hasMessages(en.getCode())) {
                                    owner.handler.removeMessages(en.getCode());
                                    Logger.debug(TAG, "clear message: " + en.name());
                                }
                            }
                        }
                        owner.state = EngineState.STATE_NEWED;
                    }
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;
            case MSG_WAKEUP_REC_RESULT:
                if (owner.state == EngineState.STATE_RUNNING
                        || owner.state == EngineState.STATE_STOPPED) {
                    AIResult result = (AIResult) msg.obj;
                    // A partial result is only delivered. The last one also stops the engine and
                    // the recorder, purges the queue and returns to NEWED.
                    if (result.isLast()) {
                        // Unlike MSG_AIENGINE_RESULT, the engine is stopped before forwarding, in
                        // RUNNING and STOPPED alike.
                        if (owner.engine != null) {
                            owner.engine.stop();
                        }
                    }
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_RESULTS.getCode(), result).sendToTarget();
                    if (!result.isLast()) {
                        break;
                    }

                    if (owner.recorder != null && owner.recorder.isRunning()) {
                        Logger.debug(TAG, "detect recording , stop recorder!");
                        synchronized (owner.handler) {
                            owner.recorder.stop();
                            owner.recorder = null;
                            long now = System.currentTimeMillis();
                            long waitTime = 10000;

                            synchronized (owner.handler) {
                                try {
                                    owner.handler.wait(waitTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (System.currentTimeMillis() - now >= waitTime) {
                                Logger.warn(TAG, "wait recorder release timeout !");
                            }
                        }
                    }

                    for (EngineMessage en : EngineMessage.values()) {
                        if (en.getGroup() == -1) {
                            if (owner.handler.hasMessages(en.getCode())) {
                                owner.handler.removeMessages(en.getCode());
                                Logger.debug(TAG, "clear message: " + en.name());
                            }
                        }
                    }
                    owner.state = EngineState.STATE_NEWED;
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;
            case MSG_WAKEUP_RESULT:
                if (owner.state == EngineState.STATE_RUNNING
                        || owner.state == EngineState.STATE_STOPPED) {
                    AIResult result = (AIResult) msg.obj;
                    // A wakeup result ends the session in two ways. Query type LocalWakeupParams
                    // with VAD enabled ends it on any result, last or not.
                    // LocalWakeupLocalASRParams or LocalWakeupCloudASRParams end it only on a
                    // result marked last, so a partial result under LocalWakeupCloudASRParams is
                    // just forwarded.
                    boolean isWakeupResultLast = TextUtils.equals(owner.params.getQueryType(), "LocalWakeupParams")
                            && owner.params.isVadEnabled();
                    boolean isWakeupAsrLast = (TextUtils.equals(owner.params.getQueryType(), "LocalWakeupLocalASRParams")
                            || TextUtils.equals(owner.params.getQueryType(), "LocalWakeupCloudASRParams")) && result.isLast();
                    if (isWakeupResultLast || isWakeupAsrLast) {

                        // The engine is not stopped here; only the recorder is stopped and queued
                        // events are purged.
                        if (owner.recorder != null && owner.recorder.isRunning()) {
                            Logger.debug(TAG, "detect recording , stop recorder!");
                            synchronized (owner.handler) {
                                owner.recorder.stop();
                                owner.recorder = null;
                                long now = System.currentTimeMillis();
                                long waitTime = 10000;

                                synchronized (owner.handler) {
                                    try {
                                        owner.handler.wait(waitTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (System.currentTimeMillis() - now >= waitTime) {
                                    Logger.warn(TAG, "wait recorder release timeout !");
                                }
                            }
                        }

                        for (EngineMessage en : EngineMessage.values()) {
                            if (en.getGroup() == -1) {
                                if (owner.handler.hasMessages(en.getCode())) {
                                    owner.handler.removeMessages(en.getCode());
                                    Logger.debug(TAG, "clear message: " + en.name());
                                }
                            }
                        }
                        owner.state = EngineState.STATE_NEWED;
                    }
                    // Here the result is forwarded after the cleanup, so it is sent once the state
                    // has already gone back to NEWED.
                    Message.obtain(owner.callbackHandler, ListenerEvent.MSG_RESULTS.getCode(), result).sendToTarget();
                } else {
                    Logger.warn(TAG, "Invalid State："
                            + owner.state.name() + " when MSG: " + msgType.name());
                }
                break;
        }
        // The resulting state is logged under the same filter as the entry trace.
        if (msgType != EngineMessage.MSG_RECORD_RECEIVE_DATA && msgType != EngineMessage.MSG_VOLUME_CHANGED){
            Logger.debug(TAG, "[Next]:\t" + owner.state.name());
        }
    }

}

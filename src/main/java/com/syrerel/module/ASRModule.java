/*
 * Shares one cloud speech-recognition engine among several callers, each keyed by an integer type,
 * and forwards the engine's callbacks to whichever caller's listener is current. Callers fetch the
 * single instance and register with initASR, which creates and configures the engine on first use.
 * startASR then picks the listener and recognition mode and starts the engine, while stopASR and
 * cancelASR act on the running session. The asrStarted flag is set on start and cleared by result
 * or error callbacks, and it decides whether a start for another type may take over. destroyASR
 * drops a type's listener and releases the engine once no listeners remain.
 */
package com.syrerel.module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrerel.common.util.AILog;
import com.syrerel.util.Constant;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.export.engines.AICloudASREngine;
import com.quavador.export.listeners.AIASRListener;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ASRModule {

    /**
     * Tag passed to AILog for this module's messages.
     */
    private final String TAG = "ASRModule";

    public final static int TYPE_SMS = 1;
    public final static int TYPE_WEIXIN = 2;
    public final static int TYPE_NAVI = 3;
    /**
     * Context from the first getInstance call, later handed to the engine's init.
     */
    private Context mContext;
    private static ASRModule mInstance = null;
    /**
     * Receives every engine callback; it is read at call time, so switching it redirects later
     * callbacks.
     */
    private AIASRListener mNowListener;
    private AICloudASREngine mCloudASREngine;
    /**
     * True from a start until a result or error callback arrives; it is not cleared by stopASR or
     * cancelASR themselves.
     */
    private AtomicBoolean asrStarted = new AtomicBoolean(false);
    /**
     * One listener per type; a later initASR for the same type keeps the first listener.
     */
    private HashMap<Integer, AIASRListener> listeners = new HashMap<>();

    private ASRModule(Context context) {
        mContext = context;
    }

    /**
     * Each event carries the int used as a Message's what field, from 0 to 9.
     */
    public enum ASREvent {
        EVENT_INIT(0),
        EVENT_INIT_SUCCESS(1),
        EVENT_INIT_FAILED(2),
        EVENT_RESULT(3),
        EVENT_START(4),
        EVENT_STOP(5),
        EVENT_CANCEL(6),
        EVENT_TIMEOUT(7),
        EVENT_ERROR(8),
        EVENT_RELEASE(9);

        private int value;

        ASREvent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over all values; a value outside 0..9 returns null.
         */
        public static ASREvent getEventByValue(int value) {
            for (ASREvent event : ASREvent.values()) {
                if (value == event.getValue()) {
                    return event;
                }
            }
            return null;
        }

    }

    /**
     * Builds a Handler on the given looper that maps msg.what to an ASREvent and logs its name;
     * every case then just breaks.
     */
    private Handler createInnerHandler(Looper looper) {
        Handler handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ASREvent asrEvent = ASREvent.getEventByValue(msg.what);
                AILog.d(TAG, "ASREvent: " + asrEvent.name());
                switch (asrEvent) {
                    case EVENT_INIT:
                        break;
                    case EVENT_INIT_SUCCESS:
                        break;
                    case EVENT_INIT_FAILED:
                        break;
                    case EVENT_RESULT:
                        break;
                    case EVENT_START:
                        break;
                    case EVENT_STOP:
                        break;
                    case EVENT_CANCEL:
                        break;
                    case EVENT_TIMEOUT:
                        break;
                    case EVENT_ERROR:
                        break;
                    case EVENT_RELEASE:
                        break;
                }
            }
        };
        return handler;
    }

    /**
     * Creates and configures the engine only while none exists, so repeated initASR calls reuse
     * one engine until destroyASR clears it.
     */
    private void initASREngine(Context context) {
        if (mCloudASREngine == null) {
            mCloudASREngine = AICloudASREngine.createInstance();
            mCloudASREngine.setAttachAudioUrl(true);
            mCloudASREngine.setSampleRate(Constant.ASR_SAMPLE_RATE);
            mCloudASREngine.setVadEnable(true);
            mCloudASREngine.setPauseTime(1500);
            mCloudASREngine.setNoSpeechTimeOut(8000);
            mCloudASREngine.setVadResource(Constant.VAD_RESOURCE);
            mCloudASREngine.setHttpTransferTimeout(10);
            mCloudASREngine.init(context, new AICloudASRListenerImpl(), Constant.APPKEY, Constant.SECRETKEY);
            AILog.d(TAG, "initASREngine");
        }
    }

    // Real-time recognition with text post-processing for message dictation
    private boolean useRTMode(int type) {
        if (type == TYPE_SMS || type == TYPE_WEIXIN) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example type 3 (TYPE_NAVI) makes useRTMode false, so RT mode 0 is set and text
     * post-processing is turned off; types 1 and 2 get mode 2 with post-processing.
     */
    private void setASRMode(int type) {
        if (useRTMode(type)) {
            AILog.d("ASR_DEBUG", "rt mode");
            mCloudASREngine.setRTMode(2);
            mCloudASREngine.setUseTxtPost(true);
        } else {
            AILog.d("ASR_DEBUG", "no rt mode");
            mCloudASREngine.setRTMode(0);
            mCloudASREngine.setUseTxtPost(false);
        }
    }

    /**
     * The current listener changes here only when the type had no listener yet, and the start flag
     * is reset every time.
     */
    public void initASR(int type, AIASRListener listener) {
        AIASRListener tgt = listeners.get(type);
        if (tgt == null) {
            listeners.put(type, listener);
            mNowListener = listener;
        }
        initASREngine(mContext);
        asrStarted.set(false);
        AILog.d(TAG, "init ASR type:" + type);
    }

    /**
     * The engine is destroyed only once the last registered type is removed; destroying while
     * other types remain would cut off their sessions.
     */
    public void destroyASR(int type) {
        Object obj = listeners.get(type);
        if (obj != null) {
            listeners.remove(type);
        }
        if (listeners.size() <= 0 && mCloudASREngine != null) {
            mCloudASREngine.destroy();
            mCloudASREngine = null;
            AILog.d(TAG, "destroyASR");
        }
    }

    /**
     * Any context passed after the first call is ignored.
     */
    public static ASRModule getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ASRModule(context);
        }
        return mInstance;
    }

    /**
     * Returns 0 only when the type's listener is already current; the other branch leaves -1 even
     * when it starts the engine.
     */
    public int startASR(int type) {
        int ret = -1;
        Object obj = listeners.get(type);
        // Same listener: a running session is stopped and a new one started with this type's mode.
        if (obj == mNowListener) {
            if (asrStarted.get()) {
                stopASR();
                asrStarted.set(false);
            }
            setASRMode(type);
            mCloudASREngine.start();
            asrStarted.set(true);
            ret = 0;
        } else {
            // Different listener: it takes over only when no session is running; otherwise nothing
            // happens.
            if (!asrStarted.get()) {
                mNowListener = (AIASRListener) obj;
                setASRMode(type);
                mCloudASREngine.start();
                asrStarted.set(true);
            }
        }
        return ret;
    }

    /**
     * Needs an engine created by initASR and not yet destroyed.
     */
    public void stopASR() {
        mCloudASREngine.stopRecording();
    }

    public void cancelASR() {
        mCloudASREngine.cancel();
    }


    /**
     * Engine-facing listener that relays each callback to mNowListener.
     */
    private class AICloudASRListenerImpl implements AIASRListener {

        @Override
        public void onReadyForSpeech() {
            mNowListener.onReadyForSpeech();
        }

        @Override
        public void onBeginningOfSpeech() {
            mNowListener.onBeginningOfSpeech();
        }

        @Override
        public void onEndOfSpeech() {
            mNowListener.onEndOfSpeech();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            mNowListener.onRmsChanged(rmsdB);
        }

        @Override
        public void onError(AIError error) {
            // The flag is cleared before forwarding, so the listener may call startASR from inside
            // this callback and get a new session.
            asrStarted.set(false);
            mNowListener.onError(error);
        }

        @Override
        public void onResults(AIResult results) {
            asrStarted.set(false);
            mNowListener.onResults(results);
        }

        @Override
        public void onInit(int status) {
            AILog.d(TAG, "mASRModListener = " + mNowListener);
            mNowListener.onInit(status);
        }

        @Override
        public void onRecordReleased() {
            mNowListener.onRecordReleased();
        }
    }
}

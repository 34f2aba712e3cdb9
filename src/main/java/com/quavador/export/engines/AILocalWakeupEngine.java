/*
 * Runs on-device wakeup detection alone. The constructor creates a recognizer config (second
 * argument false), a wakeup model config, a per-start parameter object and the pipeline. init
 * fills the recognizer config, resolves the model paths under the resource directory, attaches the
 * wakeup config as the engine config, and initialises the pipeline with a listener adapter. start
 * hands the parameter object to the pipeline and stop cancels it, while the adapter turns each
 * JSON result into a wakeup event for the caller.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.AsrServerConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.config.WakeupConfig;
import com.quavador.export.listeners.AILocalWakeupListener;
import com.quavador.params.LocalWakeupParams;
import com.quavador.speech.RecognizerListener;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地唤醒
 */
public class AILocalWakeupEngine {
    static {
        AILocalWakeupEngine.class.getName();
    }
    private SpeechEngine2 pipeline;
    private AsrServerConfig recognizerCore;
    private WakeupConfig wakeupConfig;
    /**
     * Per-session options and audio; start passes this object to the pipeline, so its setters
     * apply at the next start.
     */
    private LocalWakeupParams localParams;
    /**
     * Bare names read by init for both the resource-name list and the resolved paths.
     */
    private String resBin;
    private String netBin;
    private String dbable;

    /** 
     * @deprecated  getInstance() 每次调用都会创建新实例，请使用createInstance()
     */
    @Deprecated
    public static AILocalWakeupEngine getInstance() {
        // Behaves like createInstance; each call returns a fresh engine.
        return new AILocalWakeupEngine();
    }
    
    public static AILocalWakeupEngine createInstance() {
        return new AILocalWakeupEngine();
    }

    private AILocalWakeupEngine() {
        recognizerCore = new AsrServerConfig(null, false);
        recognizerCore.setTag("localWakeup");
        wakeupConfig = new WakeupConfig();
        localParams = new LocalWakeupParams();
        pipeline = new SpeechEngine2();
    }

    /**
     * 请在使用完本引擎实例后调用，以释放资源。
     */
    public void destroy() {
        // Releases the pipeline and clears the model names, so init would see none unless they are
        // set again.
        if (pipeline != null) {
            pipeline.release();
        }
        netBin = null;
        resBin = null;
    }


    /**
     * 初始化识别引擎
     *
     * @param context                  应用的context
     * @param wakeupListener           唤醒回调
     * @param apikey                   注册apikey
     * @param profileId                注册appkey
     */
    public void init(Context context, AILocalWakeupListener wakeupListener, String apikey, String profileId) {
        recognizerCore.setContext(context);
        recognizerCore.setApiKey(apikey);
        recognizerCore.setProfileId(profileId);
        recognizerCore.setDBable(dbable);

        String resIndexName = "";
        // A missing name is only logged and init continues.
        if (TextUtils.isEmpty(netBin) || TextUtils.isEmpty(resBin)) {
            resIndexName = "res/net file name not set!";
            Logger.d("Engine Error", resIndexName);
        }

        recognizerCore.setResourceNames(new String[]{netBin, resBin});
        // These overwrite the bare paths written by setNetBin and setResBin with full ones, e.g.
        // "n.bin" becomes the resource directory + "/n.bin".
        wakeupConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + netBin);
        wakeupConfig.setResBinPath(Util.getResourceDir(context) + File.separator + resBin);
        recognizerCore.setEngineConfig(wakeupConfig);

        // The caller's listener is wrapped so JSON results are parsed before they reach it; null
        // is allowed because each adapter method checks for it.
        pipeline.init(new WakeupListenerAdapter(wakeupListener), recognizerCore);
    }


    /**
     * 设定唤醒网络
     * @param netBin 唤醒网络
     */
    public void setNetBin(String netBin) {
        // The bare name is also written as the config path; init later replaces it with the path
        // resolved under the resource directory.
        this.netBin = netBin;
        wakeupConfig.setNetBinPath(netBin);
    }
    /**
     * 设定唤醒资源
     * @param resBin 唤醒资源
     */
    public void setResBin(String resBin) {
        this.resBin = resBin;
        wakeupConfig.setResBinPath(resBin);
    }


    /**
     * @param lua 设定语法识别lua名称
     */
    public void setLuaResName(String lua) {
        recognizerCore.setLuaResName(lua);
    }


    /**
     * 指定引擎使用的音频数据的采样率
     *
     * @param sampleRate 采样率
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // The same rate goes to the model config and to the params sent at start.
        wakeupConfig.setSampleRate(sampleRate);
        localParams.setSampleRate(sampleRate);
    }
    /**
     * 设置唤醒成功之后是否立即终止音频
     * @param stopAfterWakeup 是否终止音频
     */
    public void setStopOnWakeupSuccess(boolean stopAfterWakeup) {
        localParams.setStopOnWakeupSuccess(stopAfterWakeup);
    }

    /**
     * 设置是否使用独立线程
     * @param useIndivThread 是否使用独立线程
     */
    public void setUseIndividualThread(boolean useIndivThread){
        // This goes to recognizerCore rather than to the per-start params.
        recognizerCore.setUseIndividualThread(useIndivThread);
    }
      
    /**
     * 设定唤醒结果返回模式
     * @param mode 唤醒模式
     */
    public void setWakeupRetMode(int mode){
        wakeupConfig.setWakeupRetMode(mode);
    }



    /**
     * 设定账户ID
     *
     * @param userId 账户ID
     */
    public void setUserId(String userId) {
        localParams.setUserId(userId);
    }

    /**
     * 设置引擎使用的音频保存路径
     *
     * @param recordPath 保存路径，请保证app有此路径的读写权限
     */
    public void setSaveAudioPath(String recordPath) {
        localParams.setSaveAudioPath(recordPath);
    }


    /**
     * 指定引擎使用的dbable参数
     *
     * @param dbable dbable参数
     */
    public void setDBable(String dbable) {
        // Read only by init, which copies it into recognizerCore.
        this.dbable = dbable;
    }


    /**
     * 为识别引擎传入音频数据
     *
     * @param data 音频数据
     */
    public void setData(byte[] data) {
        localParams.setData(data);
    }

    /**
     * 是否使用VOL，ON-使能VOL模式，OFF-使能非VOL模式
     *
     * @param enable 是否使能VOL模式
     */
    public void setVolEnable(boolean enable) {
        localParams.setVolEnable(enable);
    }

    /**
     * <p>设置数据是否模拟实时传输
     *
     * @param isSimulateSpeed
     */
    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        localParams.setIsSimulateSpeed(isSimulateSpeed);
    }

    public void setUseMock(boolean useMock) {
        localParams.setUseMock(useMock);
    }


    /**
     * 开启识别
     */
    public void start() {
        if (pipeline != null){
            pipeline.start(localParams);
        }
    }

    /**
     * 停止识别
     */
    public void stop() {
        if (pipeline != null) {
            // stop maps to the pipeline's cancel call.
            pipeline.cancel();
        }
    }

    /**
     * Forwards every pipeline callback to the caller's listener when it is non-null, with
     * onRecorderReleased passed on as onRecordReleased.
     */
    final class WakeupListenerAdapter implements RecognizerListener {
        private AILocalWakeupListener listener;
        public WakeupListenerAdapter(AILocalWakeupListener listener){
            this.listener = listener;
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (null != listener) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onEndOfSpeech() {
            if (null != listener) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onRmsChanged(float rmsDb) {
            if (null != listener) {
                listener.onRmsChanged(rmsDb);
            }
        }

        @Override
        public final void onError(AIError engineError) {
            if (null != listener) {
                listener.onError(engineError);
            }
        }

        @Override
        public final void onInit(int status) {
            if (null != listener) {
                listener.onInit(status);
            }
        }


        @Override
        public final void onRecorderReleased() {
            if (null != listener) {
                listener.onRecordReleased();
            }
        }

        @Override
        public final void onReadyForSpeech() {
            if (null != listener) {
                listener.onReadyForSpeech();
            }
        }


        /**
         * Only JSON results are parsed. recordId comes from the top level, and wakeupValue and
         * wakeupWord come from the "result" object, e.g.
         * {"recordId":"r2","result":{"wakeupValue":3,"wakeupWord":"w"}} gives onWakeup("r2", 3,
         * "w", isLast). Because getJSONObject is used, a missing "result" throws JSONException,
         * which is printed and swallowed, so no callback happens; missing inner fields default to
         * 0 and "".
         */
        @Override
        public final void onResults(AIResult result) {
            //解析唤醒结果
            if (AIConstant.AIENGINE_MESSAGE_TYPE_JSON == result.getResultType()) {
                try {
                    JSONObject RecJson = new JSONObject(result.getResultObject().toString());
                    String recordId = RecJson.optString("recordId");
                    int wakeupValue = RecJson.getJSONObject("result").optInt("wakeupValue");
                    String wakeupWord = RecJson.getJSONObject("result").optString("wakeupWord");

                    if (null != listener) {
                        listener.onWakeup(recordId, wakeupValue, wakeupWord, result.isLast());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
            if (null != listener) {
                listener.onBufferReceived(buffer);
            }
        }
    }
}

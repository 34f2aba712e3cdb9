/*
 * Runs on-device wakeup together with cloud speech recognition through one pipeline. The
 * constructor builds a recognizer config, a combined wakeup/recognition config, a wakeup model
 * config, a per-start parameter object and the pipeline. init links them: the model config and the
 * recognizer config go into the combined config, the combined config becomes the recognizer
 * config's engine config, and the pipeline is initialised with it and a listener adapter. The
 * model-name and dbable setters only take effect if called before init, because init is the only
 * place those fields are read, while the cloudParams setters are picked up when start hands
 * cloudParams to the pipeline. The adapter splits each JSON result into either a recognition
 * result or a wakeup event.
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
import com.quavador.config.WakeupRecCloudConfig;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.params.LocalWakeupCloudASRParams;
import com.quavador.speech.RecognizerListener;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地唤醒+云端ASR
 */
public class AILocalWakeupCloudASREngine {
    static {
        AILocalWakeupCloudASREngine.class.getName();
    }
    /**
     * Set to null by destory, after which start and stop skip their calls and a second destory
     * does nothing.
     */
    private SpeechEngine2 pipeline;
    /**
     * Created with a null first argument and true; init fills in context, keys, dbable and
     * resource names, attaches wakeupConfig as its engine config, and passes it to the pipeline.
     */
    private AsrServerConfig recognizerCore;
    private WakeupRecCloudConfig wakeupConfig;
    /**
     * Receives the wakeup model paths resolved in init and the rate from setSampleRate.
     */
    private WakeupConfig resourceConfig;
    /**
     * Per-session options and audio, passed whole to the pipeline on each start, so changes made
     * between starts apply to the next start.
     */
    private LocalWakeupCloudASRParams cloudParams;
    /**
     * Bare file names, resolved against Util.getResourceDir(context) when init runs and read
     * nowhere else.
     */
    private String wakeupResBin;
    private String wakeupNetBin;
    private String dbable;

    @Deprecated
    /**
     * 已废弃，每次调用都会创建新实例，请使用createInstance()
     */
    public static AILocalWakeupCloudASREngine getInstance() {
        // Behaves like createInstance: no instance is cached, so two calls give two independent
        // engines.
        return new AILocalWakeupCloudASREngine();
    }

    public static AILocalWakeupCloudASREngine createInstance() {
        return new AILocalWakeupCloudASREngine();
    }


    private AILocalWakeupCloudASREngine() {
        recognizerCore = new AsrServerConfig(null, true);
        recognizerCore.setTag("AILocalWakeupCloudASREngine");
        wakeupConfig = new WakeupRecCloudConfig();
        resourceConfig = new WakeupConfig();
        cloudParams = new LocalWakeupCloudASRParams();
        pipeline = new SpeechEngine2();
    }

    /**
     * 请在使用完本引擎实例后调用，以释放资源。
     */
    public void destory() {
        if (pipeline != null) {
            pipeline.release();
            pipeline = null;
        }
        // With the names cleared, init would read null unless the setters are called again.
        wakeupNetBin = null;
        wakeupResBin = null;
    }



    /**
     * 初始化识别引擎
     *
     * @param context                   应用的context
     * @param wakeupListener            回调
     * @param apikey                    注册apikey
     * @param profileId                 注册appkey
     */
    public void init(Context context, AILocalWakeupASRListener wakeupListener, String apikey, String profileId) {
        recognizerCore.setContext(context);
        recognizerCore.setApiKey(apikey);
        recognizerCore.setProfileId(profileId);
        recognizerCore.setDBable(dbable);
        String resIndexName = "";
        // A missing name is only logged; init carries on with whatever the fields hold.
        if (TextUtils.isEmpty(wakeupNetBin) || TextUtils.isEmpty(wakeupResBin)) {
            resIndexName = "res file name not set!";
            Logger.d("Engine Error", resIndexName);
        }

        // The recognizer config gets the bare names, while the two lines below give the wakeup
        // model config full paths, e.g. "w.bin" becomes the resource directory + "/" + "w.bin".
        recognizerCore.setResourceNames(new String[]{wakeupNetBin, wakeupResBin});

        resourceConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + wakeupNetBin);
        resourceConfig.setResBinPath(Util.getResourceDir(context) + File.separator + wakeupResBin);

        // Both sub-configs are nested before the combined config is set as the engine config, so
        // the pipeline receives all of them through recognizerCore.
        wakeupConfig.setWakeupConfig(resourceConfig);
        wakeupConfig.setAsrConfig(recognizerCore);
        recognizerCore.setEngineConfig(wakeupConfig);

        // The adapter wraps the caller's listener; a null listener is accepted because every
        // forwarding method checks for null first.
        pipeline.init(new CloudWakeupListenerAdapter(wakeupListener), recognizerCore);
    }

    /**是否使用情感识别功能
     * @param enable 是否使能该功能
     */
    public void setUseEmotion(boolean enable) {
        cloudParams.setUseEmotion(enable);
    }
    /**除了返回唤醒词外，是否返回音频数据的URL
     * @param enable 是否使能该功能
     */
    public void setAttachAudioUrl(boolean enable) {
        cloudParams.setAttachAudioUrl(enable);
    }


    /**
     * 设定vad模式
     *
     * @param rtMode vad模式
     */
    public void setRTMode(int rtMode) {
        cloudParams.setVadMode(rtMode);
    }

    /**
     * 设定唤醒引擎使用的资源
     * @param netBin 唤醒网络
     */
    public void setWakeupNetBin(String netBin) {
        this.wakeupNetBin = netBin;
    }
    /**
     * 设定唤醒引擎使用的资源
     * @param resBin 唤醒资源
     */
    public void setWakeupResBin(String resBin) {
        this.wakeupResBin = resBin;
    }

    /**
     * 设定ASR引擎使用的资源
     * @param res ASR资源
     */
    public void setRes(String res) {
        cloudParams.setRes(res);
    }

    /**
     * <p>
     * @param luaName 设定语法识别lua名称
     * </p>
     */
    public void setLuaResName(String luaName) {
        recognizerCore.setLuaResName(luaName);
    }


    /**
     * 指定引擎使用的音频数据的采样率
     *
     * @param sampleRate 采样率
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // The rate is written both to the wakeup model config and to the params sent at start.
        resourceConfig.setSampleRate(sampleRate);
        cloudParams.setSampleRate(sampleRate);
    }
    
    /**
     * 指定引擎使用的dbable参数
     *
     * @param dbable dbable参数
     */
    public void setDBable(String dbable) {
        // Only stored here; init copies it into recognizerCore, so a call made after init does not
        // reach that config.
        this.dbable = dbable;
    }


    /**
     * 为识别引擎传入音频数据
     *
     * @param data 音频数据
     */
    public void setData(byte[] data) {
        cloudParams.setData(data);
    }

    /**
     * 是否使用VOL，ON-使能VOL模式，OFF-使能非VOL模式
     *
     * @param enable 是否使能VOL模式
     */
    public void setVolEnable(boolean enable) {
        cloudParams.setVolEnable(enable);
    }

    /**
     * 设定引擎自定义信息
     *
     * @param custom 自定义信息
     */
    public void setCustom(String custom) {
        cloudParams.setCustom(custom);
    }

    /**
     * @param userId 设定用户ID
     */
    public void setUserId(String userId) {
        cloudParams.setUserId(userId);
    }


    /**
     * 是否启动标点符号
     *
     * @param usetxtpost 是否启动标点符号
     */
    public void setUseTxtPost(boolean usetxtpost) {
        cloudParams.setUseTxtPost(usetxtpost);
    }


    /**
     * 是否使用性别识别
     *
     * @param useSex 是否使用性别识别
     */
    public void setUseSex(boolean useSex) {
        cloudParams.setUseSex(useSex);
    }

    /**
     * 设置最长超时时间
     *
     * @param sendPauseIntervals 最长超时时间
     */
    public void setPauseInterval(int sendPauseIntervals) {
        cloudParams.setPauseInterval(sendPauseIntervals);
    }

    /**
     * 数字规则化分隔符
     *
     * @param wordSeperator 分隔符
     */

    public void setUseRecWrdSep(String wordSeperator) {
        cloudParams.setWordSeparator(wordSeperator);
    }

    /**
     * @param isent 是否启用Mock测试数据
     */
    public void setUseMock(boolean isent) {
        cloudParams.setUseMock(isent);
    }


    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        cloudParams.setIsSimulateSpeed(isSimulateSpeed);
    }

    /**
     * 设置识别引擎是否覆盖唤醒
     */
    public void setCoverWakeup(boolean coverWakeup){
        wakeupConfig.setCoverWakeup(coverWakeup?1:0);
    }

    /**
     * 开启识别
     */
    public void start() {
        if (pipeline != null){
            pipeline.start(cloudParams);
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
     * Bridges the pipeline's RecognizerListener callbacks to the caller's listener, forwarding
     * each one when the listener is non-null; onRecorderReleased is not forwarded.
     */
    final class CloudWakeupListenerAdapter implements RecognizerListener {
        private AILocalWakeupASRListener listener;
        public CloudWakeupListenerAdapter(AILocalWakeupASRListener listener){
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

        }

        @Override
        public final void onReadyForSpeech() {
            if (null != listener) {
                listener.onReadyForSpeech();
            }
        }


        /**
         * Only JSON results are handled. A "result" object containing a "rec" key goes to the
         * listener unchanged as a recognition result. Otherwise recordId is read from the top
         * level and wakeupValue and wakeupWord from "result", e.g.
         * {"recordId":"r1","result":{"wakeupValue":1,"wakeupWord":"w"}} gives onWakeup("r1", 1,
         * "w", isLast). Missing fields default to "" or 0, a missing "result" gives no callback,
         * and a parse failure is printed and swallowed.
         */
        @Override
        public final void onResults(AIResult result) {
            //解析唤醒结果
            if (AIConstant.AIENGINE_MESSAGE_TYPE_JSON == result.getResultType()) {
                try {
                    JSONObject RecJson = new JSONObject(result.getResultObject().toString());
                    JSONObject resultJson = RecJson.optJSONObject("result");
                    if (null != resultJson) {
                        if (resultJson.has("rec")) {
                            if (null != listener) {
                                listener.onAsrResult(result);
                            }
                        } else {
                            String recordId = RecJson.optString("recordId");
                            int wakeupValue = resultJson.optInt("wakeupValue");
                            String wakeupWord = resultJson.optString("wakeupWord");

                            if (null != listener) {
                                listener.onWakeup(recordId, wakeupValue, wakeupWord, result.isLast());
                            }
                        }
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

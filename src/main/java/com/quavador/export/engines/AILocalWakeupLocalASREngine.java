/*
 * Runs on-device wakeup followed by on-device recognition in one pipeline. The constructor creates
 * a recognizer config, a combined wakeup/recognition config, a wakeup model config, a recognition
 * model config, a per-start parameter object and the pipeline. init resolves all four model names
 * under the resource directory, nests both model configs in the combined config, sets that
 * combined config as the recognizer config's engine config, and initialises the pipeline with a
 * listener adapter. The model-name, shared-net and dbable setters are read only by init, so they
 * belong before it, while the parameter-object setters apply at each start.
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
import com.quavador.config.AsrRecConfig;
import com.quavador.config.WakeupConfig;
import com.quavador.config.WakeupRecLocalConfig;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.params.LocalWakeupLocalASRParams;
import com.quavador.speech.RecognizerListener;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *本地唤醒+本地ASR
 */
public class AILocalWakeupLocalASREngine {
    static {
        AILocalWakeupLocalASREngine.class.getName();
    }
    private SpeechEngine2 pipeline;
    private AsrServerConfig recognizerCore;
    private WakeupRecLocalConfig wakeupConfig;
    //唤醒引擎模型
    private WakeupConfig resourceConfig;
    /**
     * Recognition model paths, resolved and nested into wakeupConfig by init.
     */
    private AsrRecConfig modelFiles;
    /**
     * Per-session recognition options and audio, passed whole to the pipeline on each start, so
     * its setters apply at the next start.
     */
    private LocalWakeupLocalASRParams localAsrParams;

    private String wakeupResBin;
    private String wakeupNetBin;

    private String asrResBin;
    private String asrNetBin;
    /**
     * When true, init leaves the recognition net out of the resource-name list; destroy resets it
     * to false.
     */
    private boolean asrNetShared;

    private String dbable;

    /**
     * @deprecated getInstance() 每次调用都会创建新实例，请使用createInstance()
     */
    @Deprecated
    public static AILocalWakeupLocalASREngine getInstance() {
        // Behaves like createInstance; each call returns a new engine.
        return new AILocalWakeupLocalASREngine();
    }
    
    public static AILocalWakeupLocalASREngine createInstance() {
        return new AILocalWakeupLocalASREngine();
    }

    private AILocalWakeupLocalASREngine() {
        recognizerCore = new AsrServerConfig(null, true);
        recognizerCore.setTag("AILocalWakeupLocalASREngine");
        wakeupConfig = new WakeupRecLocalConfig();
        //唤醒引擎模型
        resourceConfig = new WakeupConfig();
        modelFiles = new AsrRecConfig();
        localAsrParams = new LocalWakeupLocalASRParams();
        pipeline = new SpeechEngine2();
    }

    /**
     * Releases the pipeline and clears all four model names and the shared-net flag, so a later
     * init would need them set again.
     */
    public void destroy() {
        if (pipeline != null) {
            pipeline.release();
        }
        wakeupNetBin = null;
        wakeupResBin = null;
        asrNetBin = null;
        asrResBin = null;
        asrNetShared = false;
    }


    /**
     * 初始化识别引擎
     *
     * @param context                   应用的context
     * @param wakeupListener            唤醒及asr回调
     * @param apikey                    注册apikey
     * @param profileId                 注册appkey
     */
    public void init(Context context, AILocalWakeupASRListener wakeupListener, String apikey, String profileId) {
        recognizerCore.setContext(context);
        recognizerCore.setApiKey(apikey);
        recognizerCore.setProfileId(profileId);
        recognizerCore.setDBable(dbable);

        String resIndexName = "";
        // If any of the four names is missing, it is only logged and init continues.
        if (TextUtils.isEmpty(wakeupNetBin) || TextUtils.isEmpty(wakeupResBin) || TextUtils.isEmpty(asrNetBin) || TextUtils.isEmpty(asrResBin)) {
            resIndexName = "res file name not set!";
            Logger.d("Engine Error", resIndexName);
        }
        // 设置模型加载接口
        if (asrNetShared){
            recognizerCore.setResourceNames(new String[]{wakeupNetBin, wakeupResBin,asrResBin});
        }else {
            recognizerCore.setResourceNames(new String[]{wakeupNetBin, wakeupResBin, asrNetBin, asrResBin});
        }
        // 设置模型路径
        resourceConfig.setResBinPath(Util.getResourceDir(context) + File.separator + wakeupResBin);
        resourceConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + wakeupNetBin);
        // The recognition net path is built from asrNetBin whether or not the net is shared.
        modelFiles.setNetBinPath(Util.getResourceDir(context) + File.separator + asrNetBin);
        modelFiles.setResBinPath(Util.getResourceDir(context) + File.separator + asrResBin);
        // 设置配置文件
        wakeupConfig.setWakeupConfig(resourceConfig);
        wakeupConfig.setAsrConfig(modelFiles);
        recognizerCore.setEngineConfig(wakeupConfig);

        // The adapter wraps the caller's listener; null is accepted because every forwarding
        // method checks for it.
        pipeline.init(new LocalWakeupAsrListenerAdapter(wakeupListener), recognizerCore);
    }

    /**
     * 指定是否在唤醒以后覆盖唤醒词，如果覆盖，引擎会把唤醒词从音频里面屏蔽掉以后，送给识别引擎识别，
     * 如果不覆盖，把唤醒词也送给识别引擎
     *
     * @param coverWakeup 语音是否覆盖
     */
    public void setCoverWakeup(boolean coverWakeup) {
        wakeupConfig.setCoverWakeup(coverWakeup ? 1 : 0);
    }

    /**
     * 设定唤醒引擎使用的资源
     * @param wakeupNetBin 唤醒网络
     */
    public void setWakeupNetBin(String wakeupNetBin) {
        this.wakeupNetBin = wakeupNetBin;
    }
    /**
     * 设定唤醒引擎使用的资源
     * @param wakeupResBin 唤醒资源
     */
    public void setWakeupResBin(String wakeupResBin) {
        this.wakeupResBin = wakeupResBin;
    }

    /**
     * 设定ASR引擎使用的资源
     * @param asrNetBin ASR网络
     */
    public void setASRNetBin(String asrNetBin) {
        // Leaves the shared-net flag as it was; the two-argument form sets both.
        this.asrNetBin = asrNetBin;
    }

    /**
     * 设定ASR引擎使用的资源
     * @param asrResBin ASR资源
     */
    public void setASRResBin(String asrResBin) {
        this.asrResBin = asrResBin;
    }

    /**
     *  设定ASR引擎使用的资源
     * @param asrNetBin ASR网络
     * @param netShared 表明asr和唤醒引擎共用网络
     */
    public void setASRNetBin(String asrNetBin, boolean netShared) {
        // A true netShared makes init omit this net from the resource names, although its path is
        // still set.
        this.asrNetBin = asrNetBin;
        asrNetShared = netShared;
    }

    /**设置最终输出的候选数
     * @param nbest 最终输出的候选数
     */
    public void setNBest(int nbest) {
        localAsrParams.setNbest(nbest);
    }
    /**use configuration dnn
     * @param isent 使用配置网络
     */
    public void setUseConf(boolean isent) {
        localAsrParams.setUseConfDnn(isent);
    }

    /**
     * @param luaName 设定语法识别lua名称
     */
    public void setLuaResName(String luaName) {
        recognizerCore.setLuaResName(luaName);
    }

    /**
     * @param s 设定语法识别是否出拼音标识
     */
    public void setUsePinyin(boolean s) {
        localAsrParams.setUsePinyin(s);
    }

    /**
     * 设定是否使用xbnf语法识别
     *
     * @param rescoreEngine 是否使用xbnf语法识别
     */
    public void setUseXbnfRec(boolean rescoreEngine) {
        localAsrParams.setUseXbnfRec(rescoreEngine);
    }

    /**
     * 指定引擎使用的音频数据的采样率
     *
     * @param sampleRate 采样率
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // Written to the wakeup model config and to the per-start params.
        resourceConfig.setSampleRate(sampleRate);
        localAsrParams.setSampleRate(sampleRate);
    }


    /**设置最长等待时间
     * @param pauseTime 最长等待时间
     */
    public void setPauseTime(int pauseTime) {
        // Stored on recognizerCore, unlike setPauseInterval below, which goes into the per-start
        // params.
        recognizerCore.setPauseTime(pauseTime);
    }

    /**
     * 设定VAD资源
     *
     * @param vadres VAD资源
     */
    public void setVadResource(String vadres) {
        recognizerCore.setVadResource(vadres);
    }

    /**
     * 设置是否使用独立线程
     *
     * @param useIndivThread 是否使用独立线程
     */
    public void setUseIndividualThread(boolean useIndivThread) {
        recognizerCore.setUseIndividualThread(useIndivThread);
    }


    /**
     * 设定账户ID
     *
     * @param userId 账户ID
     */
    public void setUserId(String userId) {
        localAsrParams.setUserId(userId);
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
     * 低置信度自动终止识别阈值，低于此值就自动终止识别
     *
     * @param cancelScore 低置信度自动终止识别阈值
     */
    public void setCancelScore(float cancelScore) {
        localAsrParams.setCancelScore(cancelScore);
    }


    /**
     * 结果返回路径上的高置信度阈值
     *
     * @param confirmScore 置信度阈值
     */
    public void setConfirmScore(float confirmScore) {
        localAsrParams.setConfirmScore(confirmScore);
    }

    /**
     * 设置是否启用Mock测试数据
     *
     * @param useMock
     *            是否启用Mock测试数据
     */
    public void setUseMock(boolean useMock) {
        localAsrParams.setUseMock(useMock);
    }


    /**
     * 为识别引擎传入音频数据
     *
     * @param data 音频数据
     */
    public void setData(byte[] data) {
        localAsrParams.setData(data);
    }

    /**
     * 是否使用VOL，ON-使能VOL模式，OFF-使能非VOL模式
     *
     * @param enable 是否使能VOL模式
     */
    public void setVolEnable(boolean enable) {
        localAsrParams.setVolEnable(enable);
    }


    /**
     * <p>设置数据是否模拟实时传输
     *
     * @param isSimulateSpeed
     */
    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        localAsrParams.setIsSimulateSpeed(isSimulateSpeed);
    }

    /**
     * 是否开启RT标志位，即是否结果实时返回
     *
     * @param rtMode RT模式
     */
    public void setRTMode(int rtMode) {
        // The RT mode value is stored as the params' VAD mode.
        localAsrParams.setVadMode(rtMode);
    }

    /**设置最长超时时间
     * @param sendPauseIntervals 最长超时时间
     */
    public void setPauseInterval(int sendPauseIntervals) {
        localAsrParams.setPauseInterval(sendPauseIntervals);
    }

    /**
     * 开启识别
     */
    public void start() {
        if (pipeline != null){
            pipeline.start(localAsrParams);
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
     * Forwards pipeline callbacks to the caller's listener when it is non-null, except
     * onRecorderReleased, which is dropped.
     */
    final class LocalWakeupAsrListenerAdapter implements RecognizerListener {
        private AILocalWakeupASRListener listener;
        public LocalWakeupAsrListenerAdapter(AILocalWakeupASRListener listener){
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
         * Only JSON results are parsed. If the "result" object has a "rec" key, e.g.
         * {"result":{"rec":"x"}}, the whole result is sent unchanged to onAsrResult. Otherwise it
         * is treated as a wakeup, with recordId taken from the top level and wakeupValue and
         * wakeupWord from "result" (defaults 0 and ""). A missing "result" gives no callback, and
         * a parse error is printed and swallowed.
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

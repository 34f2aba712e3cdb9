package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.AsrServerConfig;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.config.AsrRecConfig;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.LocalASRParams;
import com.quavador.speech.RecognizerListener;
import com.quavador.speech.SpeechEngine2;

import org.json.JSONObject;

import java.io.File;

/**
 * 本地语法识别引擎
 */
public class AILocalASREngine {
    private SpeechEngine2 pipeline;
    private AsrServerConfig recognizerCore;
    private AsrRecConfig modelFiles;
    private LocalASRParams localAsrParams;

    private String resBin;
    private String netBin;
    private boolean netShared;

    public static AILocalASREngine createInstance() {
        return new AILocalASREngine();
    }

    private AILocalASREngine() {
        recognizerCore = new AsrServerConfig(null, true);
        recognizerCore.setTag("AILocalASREngine");
        modelFiles = new AsrRecConfig();
        localAsrParams = new LocalASRParams();
        pipeline = new SpeechEngine2();
    }

    /**
     * 请在使用完本引擎实例后调用，以释放资源。
     */
    public void destroy() {
        if (pipeline != null) {
            pipeline.release();
        }
        netBin = null;
        resBin = null;
        netShared = false;
    }

    /**
     * 初始化识别引擎，资源文件名需在此之前设置
     *
     * @param context   应用的context
     * @param listener  asr回调
     * @param apikey    注册apikey
     * @param profileId 注册appkey
     */
    public void init(Context context, AIASRListener listener, String apikey, String profileId) {
        recognizerCore.setContext(context);
        recognizerCore.setApiKey(apikey);
        recognizerCore.setProfileId(profileId);
        if (TextUtils.isEmpty(netBin) || TextUtils.isEmpty(resBin)) {
            Logger.d("Engine Error", "asr res/net bin file name not set!");
        }
        // 共用的网络文件由语法编译生成，不在assets中
        if (netShared) {
            recognizerCore.setResourceNames(new String[]{resBin});
        } else {
            recognizerCore.setResourceNames(new String[]{netBin, resBin});
        }
        modelFiles.setNetBinPath(Util.getResourceDir(context) + File.separator + netBin);
        modelFiles.setResBinPath(Util.getResourceDir(context) + File.separator + resBin);
        recognizerCore.setEngineConfig(modelFiles);
        pipeline.init(new AsrListenerAdapter(listener), recognizerCore);
    }

    /**
     * @param resBin ASR资源
     */
    public void setResBin(String resBin) {
        this.resBin = resBin;
    }

    /**
     * @param netBin    ASR网络
     * @param netShared 网络文件是否由语法编译生成（不从assets拷贝）
     */
    public void setNetBin(String netBin, boolean netShared) {
        this.netBin = netBin;
        this.netShared = netShared;
    }

    /**
     * use configuration dnn
     */
    public void setUseConf(boolean useConf) {
        localAsrParams.setUseConfDnn(useConf);
    }

    /**
     * 结果返回路径上的高置信度阈值
     */
    public void setConfirmScore(float confirmScore) {
        localAsrParams.setConfirmScore(confirmScore);
    }

    /**
     * 低置信度自动终止识别阈值
     */
    public void setCancelScore(float cancelScore) {
        localAsrParams.setCancelScore(cancelScore);
    }

    public void setSampleRate(AISampleRate sampleRate) {
        localAsrParams.setSampleRate(sampleRate);
    }

    public void setVadEnable(boolean isVadOn) {
        recognizerCore.setVadEnable(isVadOn);
        localAsrParams.setVadEnable(isVadOn);
    }

    public void setUploadEnable(boolean isUploadOn) {
        recognizerCore.setUploadEnable(isUploadOn);
    }

    public void setUsePinyin(boolean usePinyin) {
        localAsrParams.setUsePinyin(usePinyin);
    }

    public void setVadResource(String vadres) {
        recognizerCore.setVadResource(vadres);
    }

    public void setTmpDir(String tmpdir) {
        recognizerCore.setTmpDir(tmpdir);
    }

    public void setUploadInterval(int uploadInterval) {
        recognizerCore.setUploadInterval(uploadInterval);
    }

    /**
     * @param noSpeechTimeOut 无语音超时时间，单位ms
     */
    public void setNoSpeechTimeOut(int noSpeechTimeOut) {
        localAsrParams.setNoSpeechTimeOut(noSpeechTimeOut);
    }

    public void setContextId(String contextId) {
        localAsrParams.setContextId(contextId);
    }

    /**
     * @param grammarId 语法编译返回的recordId
     */
    public void setGrammarId(String grammarId) {
        localAsrParams.setGrammarRecordId(grammarId);
    }

    public void setDeviceInfo(JSONObject deviceInfo) {
        localAsrParams.setDeviceInfo(deviceInfo);
    }

    public void setDeviceId(String deviceId) {
        localAsrParams.setDeviceId(deviceId);
    }

    /**
     * 开启识别
     */
    public void start() {
        if (pipeline != null) {
            pipeline.start(localAsrParams);
        }
    }

    /**
     * 取消本次识别
     */
    public void cancel() {
        if (pipeline != null) {
            pipeline.cancel();
        }
    }

    /**
     * 将识别回调转发给 {@link AIASRListener}，录音数据不转发（云端识别引擎也用它）
     */
    static final class AsrListenerAdapter implements RecognizerListener {
        private AIASRListener listener;

        AsrListenerAdapter(AIASRListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onInit(int status) {
            if (null != listener) {
                listener.onInit(status);
            }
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
        public final void onBufferReceived(byte[] buffer) {
        }

        @Override
        public final void onRmsChanged(float rmsDb) {
            if (null != listener) {
                listener.onRmsChanged(rmsDb);
            }
        }

        @Override
        public final void onError(AIError error) {
            if (null != listener) {
                listener.onError(error);
            }
        }

        @Override
        public final void onResults(AIResult result) {
            if (null != listener) {
                listener.onResults(result);
            }
        }

        @Override
        public final void onReadyForSpeech() {
            if (null != listener) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onRecorderReleased() {
            if (null != listener) {
                listener.onRecordReleased();
            }
        }
    }
}

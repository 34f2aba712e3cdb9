package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AISampleRate;
import com.quavador.AsrServerConfig;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.CloudASRParams;
import com.quavador.speech.SpeechEngine2;

/**
 * 云端识别引擎
 */
public class AICloudASREngine {
    private SpeechEngine2 pipeline;
    private AsrServerConfig recognizerCore;
    private CloudASRParams cloudParams;

    public static AICloudASREngine createInstance() {
        return new AICloudASREngine();
    }

    private AICloudASREngine() {
        recognizerCore = new AsrServerConfig(null, true);
        recognizerCore.setTag("AICloudASREngine");
        cloudParams = new CloudASRParams();
        pipeline = new SpeechEngine2();
    }

    /**
     * 请在使用完本引擎实例后调用，以释放资源。
     */
    public void destroy() {
        if (pipeline != null) {
            pipeline.release();
        }
    }

    /**
     * 初始化识别引擎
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
        pipeline.init(new AILocalASREngine.AsrListenerAdapter(listener), recognizerCore);
    }

    /**
     * @param attachAudioUrl 结果中是否附带音频的URL
     */
    public void setAttachAudioUrl(boolean attachAudioUrl) {
        cloudParams.setAttachAudioUrl(attachAudioUrl);
    }

    public void setSampleRate(AISampleRate sampleRate) {
        cloudParams.setSampleRate(sampleRate);
    }

    public void setVadEnable(boolean isVadOn) {
        recognizerCore.setVadEnable(isVadOn);
        cloudParams.setVadEnable(isVadOn);
    }

    /**
     * @param pauseTime 语音结束判定的静音时长，单位ms
     */
    public void setPauseTime(int pauseTime) {
        recognizerCore.setPauseTime(pauseTime);
    }

    /**
     * @param noSpeechTimeOut 无语音超时时间，单位ms
     */
    public void setNoSpeechTimeOut(int noSpeechTimeOut) {
        cloudParams.setNoSpeechTimeOut(noSpeechTimeOut);
    }

    public void setVadResource(String vadres) {
        recognizerCore.setVadResource(vadres);
    }

    /**
     * @param timeout 与服务器传输数据的超时时间，单位s
     */
    public void setHttpTransferTimeout(int timeout) {
        recognizerCore.setServerTimeout(timeout);
    }

    /**
     * 是否开启RT标志位，即是否结果实时返回
     */
    public void setRTMode(int rtMode) {
        cloudParams.setVadMode(rtMode);
    }

    /**
     * @param useTxtPost 是否启动标点符号
     */
    public void setUseTxtPost(boolean useTxtPost) {
        cloudParams.setUseTxtPost(useTxtPost);
    }

    /**
     * 开启识别
     */
    public void start() {
        if (pipeline != null) {
            pipeline.start(cloudParams);
        }
    }

    /**
     * 停止录音，等待识别结果
     */
    public void stopRecording() {
        if (pipeline != null) {
            pipeline.stop();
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
}

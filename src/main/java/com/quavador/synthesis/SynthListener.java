package com.quavador.synthesis;

import com.quavador.AIError;

/**
 * {@link SpeechSynthesizer} 的事件回调，在主线程上调用
 */
public interface SynthListener {
    void onInit(int status);

    void onError(AIError error);

    /**
     * 开始播放
     */
    void onSpeakReady();

    /**
     * 播放进度
     *
     * @param currentTime 已播放时长 ms
     * @param totalTime   已送入播放的时长 ms
     * @param finished    文本是否已全部合成
     */
    void onSpeakProgress(int currentTime, int totalTime, boolean finished);

    /**
     * 播放完毕
     */
    void onCompleted();
}

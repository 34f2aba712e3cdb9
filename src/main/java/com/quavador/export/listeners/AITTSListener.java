package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 语音合成回调，由 {@link com.quavador.export.engines.AILocalTTSEngine} 调用
 */
public interface AITTSListener {
    /**
     * @param status 0 成功，其它失败
     */
    void onInit(int status);

    /**
     * 开始播放
     */
    void onReady();

    /**
     * 播放进度
     *
     * @param currentTime          已播放时长
     * @param totalTime            已合成时长
     * @param isRefTextTTSFinished 文本是否已全部合成
     */
    void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished);

    /**
     * 播放结束
     */
    void onCompletion();

    void onError(AIError error);
}

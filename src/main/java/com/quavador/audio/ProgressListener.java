package com.quavador.audio;

import com.quavador.AIError;

/**
 * Playback callbacks. onProgress carries the current and total time plus whether all audio has
 * arrived.
 */
public interface ProgressListener {
    /**
     * 开始
     */
    void onStart();

    /**
     * 播放进度
     * @param cur 当前时长
     * @param total 总时长
     * @param isPlay 是否已收到全部音频
     */
    void onProgress(int cur, int total, boolean isPlay);

    /**
     * 播放错误
     */
    void onError(AIError error);

    /**
     * 播放结束
     */
    void onEnd();
}

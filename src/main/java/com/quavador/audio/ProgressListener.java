package com.quavador.audio;

import com.quavador.AIError;

/**
 * Playback callbacks. onProgress carries the total and current time plus whether playback is still
 * running.
 */
public interface ProgressListener {
    /**
     * 开始
     */
    void onStart();

    /**
     * 播放进度
     * @param total 总时长
     * @param cur 当前时长
     * @param isPlay 是否正在播放
     */
    void onProgress(int total, int cur, boolean isPlay);

    /**
     * 播放错误
     */
    void onError(AIError error);

    /**
     * 播放结束
     */
    void onEnd();
}

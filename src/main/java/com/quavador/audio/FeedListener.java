package com.quavador.audio;

import com.quavador.AIError;

/**
 * 声音监听(录音)
 */

public interface FeedListener {

    /**
     * onStart
     */
    void onStart();

    /**
     * 录音stop
     */
    void onStop();

    /**
     * onComplete
     */
    void onComplete();

    /**
     * 录音异常
     */
    void onError(AIError error);

    /**
     * 返回录音数据
     */
    void onData(byte[] buffer, int size);
}

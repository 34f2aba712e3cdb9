/*
 * Contract for an audio feed: callers register a FeedListener, start the feed with start2, poll
 * isRunning, and end it with stop.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;

public interface AudioSource {

    /**
     * get audioSourceConf Sample Rate
     */
    AISampleRate getSampleRate();

    /**
     * 设置录音监听
     */
    void setListener(FeedListener listener);

    int getChannelCount();

    int getSampleSize();

    /**
     * 当前是否在播放或者录音
     */
    boolean isRunning();

    /**
     * 启动播放(录音)
     */
    void start2();

    /**
     * 停止
     */
    void stop();

}

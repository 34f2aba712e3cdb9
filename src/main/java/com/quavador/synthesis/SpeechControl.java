package com.quavador.synthesis;

import android.content.Context;

import com.quavador.audio.ProgressListener;

/**
 * 音频播放器
 * <ul>
 * <li>可暂停</li>
 * <li>可恢复</li>
 * </ul>
 */
public interface SpeechControl {

    /**
     * 设置上下文，数据格式和 sample rate
     */
    public void configure(Context context, int format, int sampleRate);

    /**
     * Sets the listener that playback progress is reported to. This interface does not fix an
     * order for the setters, so callers should register it before start() if they need the
     * progress of that playback.
     */
    public void setCallback(ProgressListener callback);

    /**
     * 设置该播放器播放音频数据源
     *
     * @param feedSink 数据源
     */
    public void setOptions(FeedSink feedSink);

    /**
     * 设置模式
     *
     * @param mode 模式
     */
    public void setMode(int mode);

    /**
     * 开始播放
     */
    public void start();

    /**
     * 暂停当前播放
     */
    public void pause();

    /**
     * 恢复播放
     */
    public void resume();

    /**
     * 停止当前播放
     */
    public void stop();

    /**
     * 设置当前text
     *
     * @param refText 参考文本
     */
    public void setText(String refText);

    /**
     * 是否用停顿
     *
     * @param e true有停顿，false 无停顿
     */
    public void setEnabled(boolean e);

    /**
     * 释放播放器资源
     */
    public void release();
}

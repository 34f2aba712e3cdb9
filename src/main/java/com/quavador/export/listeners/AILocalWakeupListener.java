package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地唤醒回调
 */
public interface AILocalWakeupListener {
    void onInit(int status);

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onRmsChanged(float rmsdB);

    void onError(AIError error);

    void onReadyForSpeech();

    void onRecordReleased();

    /**
     * @param recordId    会话id
     * @param wakeupValue 唤醒分值
     * @param wakeupWord  唤醒词
     * @param isLast      是否为本次会话最后的结果
     */
    void onWakeup(String recordId, int wakeupValue, String wakeupWord, boolean isLast);

    /**
     * 录音数据
     */
    void onBufferReceived(byte[] buffer);
}

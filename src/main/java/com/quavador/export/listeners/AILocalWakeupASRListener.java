package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 本地唤醒+识别回调
 */
public interface AILocalWakeupASRListener {
    void onInit(int status);

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onRmsChanged(float rmsdB);

    void onError(AIError error);

    void onReadyForSpeech();

    void onWakeup(String recordId, int wakeupValue, String wakeupWord, boolean isLast);

    void onBufferReceived(byte[] buffer);

    /**
     * 唤醒后的识别结果
     */
    void onAsrResult(AIResult result);
}

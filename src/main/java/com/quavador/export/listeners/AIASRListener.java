package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 识别回调，由识别引擎 AILocalASREngine、AICloudASREngine、AIMixASREngine 调用
 */
public interface AIASRListener {
    void onInit(int status);

    void onReadyForSpeech();

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onRmsChanged(float rmsdB);

    void onError(AIError error);

    void onResults(AIResult results);

    /**
     * 录音机已释放
     */
    void onRecordReleased();
}

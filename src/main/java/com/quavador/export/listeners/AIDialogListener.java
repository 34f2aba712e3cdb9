package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 本地对话及对话资源引擎回调
 */
public interface AIDialogListener {
    void onInit(int status);

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onRmsChanged(float rmsdB);

    void onReadyForSpeech();

    void onResults(AIResult results);

    void onError(AIError error);

    void onRecordReleased();
}

package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 识别/合成引擎的回调
 */
public interface RecognizerListener {
    void onInit(int status);

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onBufferReceived(byte[] buffer);

    void onRmsChanged(float rmsdB);

    void onError(AIError error);

    void onReadyForSpeech();

    void onResults(AIResult results);

    void onRecorderReleased();
}

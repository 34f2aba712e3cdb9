/*
 * Wraps another text-to-speech listener, passing each callback to it unchanged, and carries one
 * caller-chosen object that can be set and read back.
 */
package com.syrerel.module;

import com.quavador.AIError;
import com.quavador.export.listeners.AITTSListener;

public class TTSModListener implements AITTSListener {
    private static final String TAG = "TTSModListener";

    private AITTSListener listener;

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    /**
     * Not used by any callback; it only holds what setObj stored.
     */
    private Object obj;

    /**
     * Package-private, so only code in this package can create the wrapper.
     */
    TTSModListener(AITTSListener listener){
        this.listener = listener;
    }

    @Override
    public void onCompletion() {
        listener.onCompletion();
    }

    @Override
    public void onError(AIError aiError) {
        listener.onError(aiError);
    }

    @Override
    public void onInit(int status) {
        listener.onInit(status);
    }

    @Override
    public void onReady() {
        listener.onReady();
    }

    @Override
    public void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {
        listener.onProgress(currentTime, totalTime, isRefTextTTSFinished);
    }
}

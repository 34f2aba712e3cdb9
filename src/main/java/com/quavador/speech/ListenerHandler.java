/*
 * Delivers the ListenerEvent messages that EngineHandler posts to owner.callbackHandler. It calls
 * one owner.listener method per event on the callback looper, which is the main looper unless
 * Util.isUnitTesting() is true.
 */
package com.quavador.speech;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.speech.SpeechEngine2.ListenerEvent;

/**
 * Holds only owner and reads owner.listener at dispatch time, so the listener stored by init is
 * the one called.
 */
final class ListenerHandler extends Handler {

    private SpeechEngine2 owner;

    ListenerHandler(SpeechEngine2 owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        ListenerEvent msgType = ListenerEvent.fromCode(msg.what);
        switch (msgType) {
            case MSG_INIT:
                // msg.obj is the boxed status from MSG_NEW, 0 on success and -1 on failure.
                owner.listener.onInit((int) msg.obj);
                break;
            case MSG_BEGINNING_OF_SPEECH:
                owner.listener.onBeginningOfSpeech();
                break;
            case MSG_END_OF_SPEECH:
                owner.listener.onEndOfSpeech();
                break;
            case MSG_BUFFER_RECEIVED:
                // The same array the engine was fed; when it came from feed() it is the caller's
                // own array.
                byte[] buffer = (byte[]) msg.obj;
                owner.listener.onBufferReceived(buffer);
                break;
            case MSG_RMS_CHANGED:
                // Unboxes the Float posted by onVolumeChanged.
                float db = (float) msg.obj;
                owner.listener.onRmsChanged(db);
                break;
            case MSG_ERROR:
                AIError error = (AIError) msg.obj;
                owner.listener.onError(error);
                break;
            case MSG_RESULTS:
                AIResult results = (AIResult) msg.obj;
                owner.listener.onResults(results);
                break;
            case MSG_READY_FOR_SPEECH:
                owner.listener.onReadyForSpeech();
                break;
            case MSG_RECORED_RELEASED:
                owner.listener.onRecorderReleased();
                break;
            default:
                break;
        }
    }

}

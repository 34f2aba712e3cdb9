/*
 * Turns speech-recognition engine callbacks into Messages for a Handler, so the DialogHandler
 * codes are handled in order on the Handler's thread. Recognition results are parsed once into a
 * JSONResultParser, which is passed on as the message object. A result with empty recognized text
 * is sent as an error with code 44001 instead.
 */
package com.syrerel.enginelistener;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syrerel.DialogHandler;
import com.syrerel.common.util.AILog;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.JSONResultParser;
import com.quavador.export.listeners.AIASRListener;

public class ASRListenerImpl implements AIASRListener {

    private static final String TAG = "ASRListenerImpl";
    private Handler mHandler;
    public ASRListenerImpl(Handler handler){
        mHandler=handler;
    }

    @Override
    public void onBeginningOfSpeech() {
        AILog.d(TAG, "onBeginningOfSpeech....");
        // Message.obtain takes a pooled message addressed to mHandler, and sendToTarget queues it
        // on that Handler.
        Message.obtain(mHandler, DialogHandler.MSG_ASR_BEGINING_OF_SPEECH).sendToTarget();
    }

    @Override
    public void onEndOfSpeech() {
        AILog.d(TAG, "onEndOfSpeech...");
        Message.obtain(mHandler, DialogHandler.MSG_ASR_STOP).sendToTarget();
    }


    @Override
    public void onError(AIError error) {
        AILog.d("TAG","-------------------------------------onError");
        Message.obtain(mHandler, DialogHandler.MSG_ASR_RESULT_ERR,
                error).sendToTarget();
    }


    @Override
    public void onInit(int status) {
        AILog.d("ASR", "asr init:" + status);
        // Only -1 counts as a failure. Any other status, including positive values, is reported as
        // success.
        if (status == -1) {
            Message.obtain(mHandler, DialogHandler.MSG_ASR_INIT_FAILED).sendToTarget();
        }else{
            Message.obtain(mHandler, DialogHandler.MSG_ASR_INIT_SUCCESS).sendToTarget();
        }
    }

    @Override
    public void onReadyForSpeech() {
        AILog.d(TAG, "onReadyForSpeech....");
        Message.obtain(mHandler, DialogHandler.MSG_ASR_START_SUCCESS).sendToTarget();
    }

    @Override
    public void onResults(AIResult results) {
        AILog.d(TAG, "asr onResult: "+results.getResultObject().toString());
        JSONResultParser resultHelper = new JSONResultParser(results.getResultObject().toString());
        // The handler receives the parser that was already built, so it does not have to parse the
        // JSON again.
        if (!TextUtils.isEmpty(resultHelper.getRec())) {
            AILog.d(TAG, "Asr result received");
            Message.obtain(mHandler, DialogHandler.MSG_ASR_RESULT_OK,
                    resultHelper).sendToTarget();
        }else{
            // empty recognition text is reported as an error
            Message.obtain(mHandler, DialogHandler.MSG_ASR_RESULT_ERR,
                    new AIError(44001,"结果为空",results.getRecordId())).sendToTarget();
        }
    }


    @Override
    public void onRmsChanged(float rmsdB) {
        // rmsdB is boxed to a Float as the message object, and a message is sent for every level
        // change.
        Message.obtain(mHandler, DialogHandler.MSG_ASR_VOLUME, rmsdB).sendToTarget();
    }

    @Override
    public void onRecordReleased() {
        // Only logs this event; no message is sent.
        AILog.d("TAG","-------------------------------------onRecordReleased LocalASR");
    }
}

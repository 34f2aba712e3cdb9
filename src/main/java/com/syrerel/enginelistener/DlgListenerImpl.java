/*
 * Forwards the dialog engine's init, error and result callbacks to a Handler as DialogHandler
 * messages. The speech-timing and volume callbacks are left empty, so they reach the handler only
 * through other listeners.
 */
package com.syrerel.enginelistener;

import android.os.Handler;
import android.os.Message;

import com.syrerel.DialogHandler;
import com.syrerel.common.util.AILog;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.JSONResultParser;
import com.quavador.export.listeners.AIDialogListener;

/**
 * 对话引擎的回调监听器
 */
public class DlgListenerImpl implements AIDialogListener {
    private static final String TAG = "DlgListenerImpl";

    private Handler mHandler;

    public DlgListenerImpl(Handler handler){
        mHandler=handler;
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(AIError error) {
        // Sends the value returned by getError() as the message object, not the AIError itself.
        Message.obtain(mHandler, DialogHandler.MSG_DLG_ERR, error.getError()).sendToTarget();
    }

    @Override
    public void onInit(int status) {
        AILog.d(TAG,"dlg init:"+status);
        // -1 means failure and 0 means success. Any other status sends nothing, unlike the ASR
        // listener, which treats every other status as success.
        if (status == -1) {
            Message.obtain(mHandler, DialogHandler.MSG_DLG_INIT_FAILED).sendToTarget();
        }else if(status == 0){
            Message.obtain(mHandler, DialogHandler.MSG_DLG_INIT_SUCCESS).sendToTarget();
        }
    }

    @Override
    public void onReadyForSpeech() {
    }

    /**
     * 收到交互的语义信息
     */
    @Override
    public void onResults(AIResult results) {
        // Unlike the ASR listener, there is no check for empty text: every result is parsed and
        // forwarded.
        JSONResultParser resultHelper = new JSONResultParser(results.getResultObject().toString());
        Message.obtain(mHandler, DialogHandler.MSG_DLG_RESULT, resultHelper).sendToTarget();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onRecordReleased() {
    }
}

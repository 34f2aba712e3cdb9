package com.syrerel.common.widget;

import com.syrerel.common.util.AILog;

/**
 * Speaks a message and its token choices through the VoiceAdaptor's TTS, then listens through its
 * wakeup for one of the token texts. A showing ends through release(), which clears mShowing so
 * that only the first ending reaches the guarded handlers.
 */
public class VoiceDialog {
    private final static String TAG = "VoiceDialog" ;

    public enum ErrorCode{
        SUCCESS,
        TIMEOUT,
        ABORT,
        ERROR
    }

    public enum VADWakeupPattern {
        ALIGN_TTS_BEGIN,
        ALIGN_TTS_END
    }

    static class DialogParams {
        CharSequence mMessage;
        CharSequence mPositiveTokenText ;
        OnTokenListener mPositiveTokenListener ;
        CharSequence mNegativeTokenText ;
        OnTokenListener mNegativeTokenListener ;
        CharSequence mNeutralTokenText ;
        OnTokenListener mNeutralTokenListener ;
        OnDismissListener mDismissListener ;
        VoiceAdaptor mVoiceAdaptor ;
        /**
         * The default of -1 is passed to startWakeup unchanged when setVADTimeout is never called;
         * the adaptor decides what it means.
         */
        int mVADDurationMS = -1;
        VADWakeupPattern mVADWakeupPattern = VADWakeupPattern.ALIGN_TTS_BEGIN;
        /**
         * When true, a successful TTS end closes the dialog with SUCCESS. No token listener runs,
         * and under ALIGN_TTS_END wakeup never starts.
         */
        boolean bAutoDismiss = false ;
    }

    VoiceDialog.DialogParams mParam;
    /**
     * Holds this so the anonymous callbacks can pass the dialog itself, because this inside them
     * is the callback.
     */
    VoiceDialog mDialog;
    boolean mShowing = false;
    Object mUsrObject = null ;

    public VoiceDialog(VoiceDialog.DialogParams param) {
        mParam = param;
        mDialog = this ;
    }

    public VoiceDialog(VoiceDialog.DialogParams param, Object usrObject) {
        mParam = param;
        mDialog = this ;
        mUsrObject = usrObject ;
    }

    public boolean isShowing() {
        return mShowing;
    }

    private boolean startVADWakup(){
        boolean bSuccess;
        bSuccess = mParam.mVoiceAdaptor.startWakeup(mParam.mVADDurationMS, new OnWakeupCallback() {
            @Override
            public void onStart() {
                AILog.i(TAG, "OnWakeupCallback -- onStart()");
            }

            @Override
            public void onStop(ErrorCode err) {
                AILog.i(TAG, "OnWakeupCallback -- onStop("+err+"), mShowing="+mShowing);
                // Results that arrive after release() or dismiss() are dropped, so listeners never
                // fire for a dialog that already ended.
                if(mShowing) {
                    // Release runs before the listeners, so a listener that calls dismiss() sees
                    // mShowing false and gets no second ABORT.
                    release();
                    if(mParam.mDismissListener != null){
                        mParam.mDismissListener.onDismiss(mDialog, mUsrObject, err);
                    }
                }
            }

            @Override
            public void onResult(String text) {
                AILog.i(TAG, "OnWakeupCallback -- onResult(" + text + "), mShowing="+mShowing);
                if(mShowing) {
                    release();
                    // String.equals matches only another String with the same characters. A null
                    // token text never matches. If tokens share text, every matching listener
                    // fires.
                    if(text.equals(mParam.mPositiveTokenText)) {
                        if(mParam.mPositiveTokenListener != null) {
                            mParam.mPositiveTokenListener.onWakeup(mDialog, mUsrObject);
                        }
                    }
                    if(text.equals(mParam.mNegativeTokenText)){
                        if(mParam.mNegativeTokenListener != null){
                            mParam.mNegativeTokenListener.onWakeup(mDialog, mUsrObject);
                        }
                    }
                    if(text.equals(mParam.mNeutralTokenText)){
                        if(mParam.mNeutralTokenListener != null){
                            mParam.mNeutralTokenListener.onWakeup(mDialog, mUsrObject);
                        }
                    }

                    // This reports SUCCESS for any recognised result, even one that matched no
                    // token.
                    if(mParam.mDismissListener != null){
                        mParam.mDismissListener.onDismiss(mDialog, mUsrObject, ErrorCode.SUCCESS);
                    }
                }
            }
        });
        AILog.i(TAG, "startVADWakup(), start voice Wakeup(duration "+mParam.mVADDurationMS+") " + bSuccess);
        return bSuccess;
    }

    public boolean show(){
        // The spoken text is the message followed by the choices. For example, "Open?" with tokens
        // "Yes" and "No" gives "Open?Yes还是No?". With a positive token alone, the choices are not
        // spoken.
        String text = "" ;
        if(mParam.mMessage != null){
            text += mParam.mMessage ;
        }

        if(mParam.mPositiveTokenText != null && mParam.mNegativeTokenText!=null && mParam.mNeutralTokenText!=null){
            text += mParam.mPositiveTokenText + "，" +mParam.mNegativeTokenText + "，还是" +mParam.mNeutralTokenText ;
        }else if(mParam.mPositiveTokenText != null && mParam.mNegativeTokenText!=null) {
            text += mParam.mPositiveTokenText + "还是" + mParam.mNegativeTokenText + "?";
        }

        AILog.i(TAG, "show(), tts text:"+text);

        boolean bSuccess = mParam.mVoiceAdaptor.startTTS(text, new OnTTSCallback() {
            @Override
            public void onStart() {
                AILog.i(TAG, "OnTTSCallback -- onStart(), mVADActivePattern="+mParam.mVADWakeupPattern);
                // Under ALIGN_TTS_BEGIN, listening overlaps the prompt. If wakeup cannot start,
                // the dialog ends with ERROR.
                if(mParam.mVADWakeupPattern == VADWakeupPattern.ALIGN_TTS_BEGIN){
                    if (!startVADWakup()) {
                        //Wakeup could not be started, abort the dialog
                        release();
                        if(mParam.mDismissListener != null){
                            mParam.mDismissListener.onDismiss(mDialog, mUsrObject, ErrorCode.ERROR);
                        }
                    }
                }

             }

            @Override
            public void onStop(ErrorCode err) {
                AILog.i(TAG, "OnTTSCallback -- onStop("+err+"), mShowing="+mShowing);

                // A failed or cancelled prompt ends the dialog with the TTS error code. Wakeup is
                // then never started under ALIGN_TTS_END.
                if (!mShowing) {
                    return;
                }
                if (err != ErrorCode.SUCCESS) {
                    release();
                    if (mParam.mDismissListener != null) {
                        mParam.mDismissListener.onDismiss(mDialog, mUsrObject, err);
                    }
                } else {
                    if(mParam.bAutoDismiss) {
                        release();
                        if (mParam.mDismissListener != null) {
                            mParam.mDismissListener.onDismiss(mDialog, mUsrObject, ErrorCode.SUCCESS);
                        }
                    }else{
                        // Listening starts only after the whole prompt was spoken successfully.
                        if (mParam.mVADWakeupPattern == VADWakeupPattern.ALIGN_TTS_END) {
                            if (!startVADWakup()) {
                                //Wakeup could not be started, abort the dialog
                                release();
                                if (mParam.mDismissListener != null) {
                                    mParam.mDismissListener.onDismiss(mDialog, mUsrObject, ErrorCode.ERROR);
                                }
                            }
                        }
                    }
                }
            }
        });
        AILog.i(TAG, "show(), the result to start TTS is "+bSuccess);
        AILog.i(TAG, "show(), dialog="+mDialog);
        // mShowing becomes true only after startTTS returns. Callbacks delivered during startTTS
        // still see it false, and release() does nothing for them.
        mShowing = bSuccess;

        return mShowing;
    }

    /**
     * This does nothing unless showing. Otherwise the dialog stops and the listener receives
     * ABORT.
     */
    public void dismiss(){
        AILog.i(TAG, "dismiss(), dialog="+mDialog);
        if(mShowing){
            release();
            if(mParam.mDismissListener != null){
                mParam.mDismissListener.onDismiss(mDialog, mUsrObject, ErrorCode.ABORT);
            }
        }
    }

    /**
     * Calling this again has no effect. mShowing is cleared before stopping TTS and wakeup, so
     * guarded callbacks that those stops trigger are ignored.
     */
    private void release(){
        if(mShowing){
            AILog.i(TAG, "release(), dialog="+mDialog);
            mShowing = false;
            mParam.mVoiceAdaptor.stopTTS();
            mParam.mVoiceAdaptor.stopWakeup();
        }
    }

    /**
     -------------------interfaces-------------------
     */
    public interface OnTokenListener{
        /**
         * Wakeup callback
         * @param dialog the voice dialog
         * @param usrObject the user private data
         */
        void onWakeup(VoiceDialog dialog, Object usrObject);
    }

    public interface OnDismissListener{
        /**
         * Dismiss callback
         * @param dialog the voice dialog
         * @param usrObject the user private data
         * @param err the reason of the dismissal
         */
        void onDismiss(VoiceDialog dialog, Object usrObject, ErrorCode err);
    }

    public interface OnTTSCallback {
        /**
         * Called when TTS play start
         */
        void onStart();

        /**
         * Called when TTS play stop no matter success, error or cancel
         * @param err the result
         */
        void onStop(ErrorCode err);
    }

    public interface OnWakeupCallback {
        /**
         * Called when voice wakeup ready
         */
        void onStart();

        /**
         * Called when voice wakeup stop no matter success, error or cancel
         * @param err the result
         */
        void onStop(ErrorCode err);

        /**
         * Called when voice wakeup result concluded
         * @param text the result text
         */
        void onResult(String text);
    }

    /**
     -------------------the interface to the voice channel-------------------
     */
    public static abstract class VoiceAdaptor {
        /**
         * Start wakeup
         * @param durationMS the wakeup duration in milliseconds
         * @param listener the callback for the wakeup
         * @return true if success, otherwise false
         */
        protected abstract boolean startWakeup(int durationMS, OnWakeupCallback listener);
        /**
         * @return true if success, otherwise false
         */
        protected abstract boolean stopWakeup();

        /**
         * Start TTS
         * @param text tts text
         * @param listener TTS callback
         * @return result of starting TTS
         */
        protected abstract boolean startTTS(String text, OnTTSCallback listener);

        /**
         * stop TTS
         * @return true if success, otherwise false
         */
        protected abstract boolean stopTTS();
    };

    /**
     -------------------class for creating the instance of VoiceDialog-------------------
     */
    public static class Builder {
        private final VoiceDialog.DialogParams mDialogParam;
        private Object mUsrObject = null ;

        public Builder(VoiceAdaptor voiceAdaptor) {
            mDialogParam = new VoiceDialog.DialogParams();
            mDialogParam.mVoiceAdaptor = voiceAdaptor;
        }

        /**
         * Sets the message to speak.
         *
         * @param message The string to use in the message.
         * @param usrObject the user private data passed to the callbacks
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public VoiceDialog.Builder setMessage(String message, Object usrObject) {
            mDialogParam.mMessage = message;
            // The user object can only be set here and is passed to every listener of the created
            // dialogs.
            mUsrObject = usrObject ;
            return this;
        }

        /**
         * Creates and returns the VoiceDialog with the arguments supplied to this builder.
         * <p>Calling this method does not start the dialog. If no additional
         * processing is needed, {@link VoiceDialog#show()} may be called to start the dialog.
         */
        public VoiceDialog create() {
            // Every dialog created by this builder shares one DialogParams. Setter calls made
            // after create() also change dialogs that already exist.
            VoiceDialog dialog = new VoiceDialog(mDialogParam, mUsrObject);
            return dialog;
        }

        /**
         * Set the Dialog token.
         * @param text The token text to recognize.
         * @param listener wakeup listener
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setPositiveToken(String text, OnTokenListener listener) {
            mDialogParam.mPositiveTokenText = text;
            mDialogParam.mPositiveTokenListener = listener;
            return this;
        }

        /**
         * Set the Dialog token.
         * @param text The token text to recognize.
         * @param listener wakeup listener
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setNegativeToken(String text, OnTokenListener listener) {
            mDialogParam.mNegativeTokenText = text;
            mDialogParam.mNegativeTokenListener = listener;
            return this;
        }

        /**
         * Set the Dialog token.
         * @param text The token text to recognize.
         * @param listener wakeup listener
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setNeutralToken(String text, OnTokenListener listener) {
            mDialogParam.mNeutralTokenText = text;
            mDialogParam.mNeutralTokenListener = listener;
            return this;
        }

        /**
         * Sets the callback that will be called when the dialog is dismissed.
         *
         * @param listener The {@link OnDismissListener}
         *            whose {@link OnDismissListener#onDismiss(VoiceDialog, Object, ErrorCode)} method will be
         *            called when the user wakeup a token, the dialog is aborted or the
         *            vad dialog timeout.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setDismissListener(OnDismissListener listener) {
            mDialogParam.mDismissListener = listener;
            return this;
        }

        /**
         * The value goes straight to VoiceAdaptor.startWakeup with no range check.
         */
        public Builder setVADTimeout(int durationMS) {
            mDialogParam.mVADDurationMS = durationMS;
            return this;
        }

        /**
         * The default is ALIGN_TTS_BEGIN.
         */
        public Builder setVADWakeupPattern(VADWakeupPattern pattern) {
            mDialogParam.mVADWakeupPattern = pattern;
            return this;
        }

        public Builder setAutoDismiss(boolean bAuto) {
            mDialogParam.bAutoDismiss = bAuto;
            return this;
        }
    }
}

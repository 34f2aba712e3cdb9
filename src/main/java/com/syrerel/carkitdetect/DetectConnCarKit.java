/*
 * Decides what happens when a car kit connection is reported: it launches the main UI action
 * directly, stays silent, or asks the user both through CarKitModeOpenDialogActivity and through a
 * spoken VoiceDialog. The single shared instance is the VoiceDialog's adaptor. The dialog speaks
 * through TTSModule and listens through this class's own wakeup client, and the two inner listener
 * classes route engine events back to the dialog's callbacks. mVoiceDialog marks the live dialog:
 * callbacks from any other dialog are ignored, and stop requests are refused while it shows.
 * Ending the question by the cancel token or by dismissal also sends ACTION_DETECT_EXIT, which
 * stops DetectConnCarKitService.
 */
package com.syrerel.carkitdetect;

import android.content.Context;
import android.content.Intent;

import com.syrerel.UIEventHandler;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIMessageHelper;
import com.syrerel.bean.TTSContentInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.common.widget.VoiceDialog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.module.TTSModule;
import com.syrerel.util.TTSContentParser;
import com.syrerel.util.Tools;
import com.syrerel.wakeup.LocalWakeupEngineFactory;
import com.syrerel.wakeup.WakeupEngine;
import com.syrerel.wakeup.WakeupManagerContext;
import com.syrerel.wakeup.WakeupModListener;
import com.quavador.AIError;
import com.quavador.export.listeners.AITTSListener;

/**
 * 该类的功能是 检测手机连接上了车机
 */
public class DetectConnCarKit extends VoiceDialog.VoiceAdaptor{

    /**
     * Created lazily by getInstance. That method is synchronized, so concurrent first calls build
     * only one wakeup engine and client.
     */
    private static DetectConnCarKit mDetectConnCarKit;
    private static final String TAG = "DetectConnCarKit";
    private WakeupEngine mWakeupEngine;
    private WakeupModListenerImpl mWakeupModListener;
    private WakeupManagerContext.IWakeupClient mWakeupClient;
    private AutoDetectTTSListenerImpl mTTSListener;
    private VoiceDialog.OnWakeupCallback mWakeupCallback;
    /**
     * Obtained from TTSContentParser. reset and setOutput here act on whatever instance that call
     * returned.
     */
    private TTSContentInfo mTTSContentInfo;
    private TTSModule mTTSModule;

    private Context mContext;
    private VoiceDialog mVoiceDialog;

    /**
     * Builds a local wakeup engine and registers the inner listener on its client once. Every
     * later wakeup session reuses this client through startWakeup.
     */
    private DetectConnCarKit() {
        mTTSContentInfo = TTSContentParser.getInstance().getTTSContentInfo();
        WakeupManagerContext wakeupManagerContext = MyApplication.getApplication().getWakeupManager();
        mWakeupEngine = new WakeupEngine(wakeupManagerContext,
                MyApplication.getContext(), LocalWakeupEngineFactory.LocalWakeupEngineType.AI_LOCAL_WAKEUP);
        mWakeupModListener = new WakeupModListenerImpl();
        mWakeupClient = wakeupManagerContext.getWakeupClient(mWakeupEngine);
        mWakeupClient.setWakeupListener(mWakeupModListener);
    }

    public static synchronized DetectConnCarKit getInstance() {
        if (mDetectConnCarKit == null) {
            mDetectConnCarKit = new DetectConnCarKit();
        }
        return mDetectConnCarKit;
    }

    /**
     * The listener is created and passed to initTTS only on the first call. Later dialogs keep the
     * same listener and only swap its callback in startTTS. The module is fetched on every call
     * with the dialog handler's looper.
     */
    private void initAutoDetectModuleTtsEngine(Context context) {
        mTTSContentInfo.reset();
        mTTSModule = TTSModule.getInstance(context, MyApplication.getApplication().getDialogHandler().getLooper());
        if (mTTSListener == null) {
            mTTSListener = new AutoDetectTTSListenerImpl();
            mTTSModule.initTTS(9, mTTSListener);
        }
    }

    private VoiceDialog generateConfirmVoiceDialog(Context context, String msg) {

        // Must run before the dialog can speak, because startTTS uses the mTTSModule and
        // mTTSListener set here.
        initAutoDetectModuleTtsEngine(context);
        VoiceDialog voiceDialog = new VoiceDialog.Builder(this)
                .setMessage(msg, null)
                .setPositiveToken("确定", new VoiceDialog.OnTokenListener() {
                    @Override
                    public void onWakeup(VoiceDialog dialog, Object userObj) {
                        // Comparing with the current field makes a token from an earlier, replaced
                        // dialog do nothing.
                        if (dialog == mVoiceDialog) {
                            confirmed();
                        }
                    }
                }).setNegativeToken("取消", new VoiceDialog.OnTokenListener() {
                    @Override
                    public void onWakeup(VoiceDialog dialog, Object userObj) {
                        if (dialog == mVoiceDialog) {
                            wakeupCancelOrTimeout();
                        }
                    }
                }).setDismissListener(new VoiceDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(VoiceDialog dialog, Object userObj, VoiceDialog.ErrorCode error) {
                        if (dialog == mVoiceDialog) {
                            // 无论何种结束原因都退出检测
                            AILog.d(TAG, "ConfirmVoiceDialog Dismiss.");
                            wakeupCancelOrTimeout();
                        }
                    }
                })
                .create();
        AILog.d(TAG, "generateConfirmVoiceDialog(), voiceDialog=" + voiceDialog);
        return voiceDialog;
    }

    /**
     * Stops detection in the service through ACTION_DETECT_EXIT, then clears the dialog state
     * here.
     */
    private void wakeupCancelOrTimeout() {

        Intent intent = new Intent(MyApplication.getContext(), DetectConnCarKitService.class);
        intent.setAction(DetectConnCarKitService.ACTION_DETECT_EXIT);
        MyApplication.getContext().startService(intent);

        interrupt();
    }

    /**
     * Starts the activity that answers the action named by the action_main_ui string resource. It
     * is reached from the voice token, from the dialog activity, and from the auto-start branch of
     * start.
     */
    public void confirmed(){
        Intent intent=new Intent(MyApplication.getContext().getString(R.string.action_main_ui));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//非activity的上下文启动activity必须加这个flag
        MyApplication.getContext().startActivity(intent);
    }

    /**
     * interrupt first drops any previous dialog. Only a background app is handled; in the
     * foreground nothing more happens. In the background, auto-start launches car mode directly. A
     * remembered choice without auto-start does nothing. Otherwise both the on-screen and the
     * spoken question are shown.
     */
    public void start(Context context, String msg){
        mContext = context;
        interrupt();
        boolean onForeground = Tools.isAppOnForeground(MyApplication.getContext());
        AILog.d(TAG, "isAppOnForeground:" + onForeground);

        if (!onForeground) { // APP在后台
            if(PrefHelper.isAutoStartUpCarKitModeWhenDetectEnv(mContext)){//是否自动启动车载模式
                confirmed();//直接启动车载模式
                AILog.d(TAG, "isAutoStartUpCarKitModeWhenDetectEnv");
            } else if(PrefHelper.isRememberAutoStartUpCarKitModeWhenDetectEnv(context)){//是否记住选择
                AILog.d(TAG, "isRememberAutoStartUpCarKitModeWhenDetectEnv");
            } else {
                Intent intentt=new Intent(mContext,CarKitModeOpenDialogActivity.class);//弹出询问框
                intentt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//非activity的上下文启动activity必须加这个flag
                mContext.startActivity(intentt);
                // An answer given in the activity calls interrupt, which dismisses this spoken
                // dialog as well.
                mVoiceDialog = generateConfirmVoiceDialog(context, msg);//语音询问一声
                mVoiceDialog.show();
            }
        }
    }


    /**
     * With no dialog it only resets the content info. Otherwise it dismisses a showing dialog and
     * drops the reference. After that, callbacks from the old dialog fail their dialog ==
     * mVoiceDialog checks.
     */
    public void interrupt(){
        mTTSContentInfo.reset();
        if (mVoiceDialog != null) {
            if (mVoiceDialog.isShowing()) {
                mVoiceDialog.dismiss();
            }
            mVoiceDialog = null;
        }
    }


    /**
     * Reports a timeout to the dialog's wakeup callback without stopping the client, unlike the
     * listener's onTick.
     */
    public void wakeUpTick() {
        AILog.d(TAG, "wakeUpTick(), mWakeupCallback=" + mWakeupCallback);
        if (mWakeupCallback != null) {
            mWakeupCallback.onStop(VoiceDialog.ErrorCode.TIMEOUT);
        }
    }

    public void wakeUpSuccess(String wakeupWord) {
        AILog.d(TAG, "wakeUpSuccess wakeupWord:" + wakeupWord + ", mWakeupCallback=" + mWakeupCallback);
        // Copied to a local so onResult and onStop reach the same callback, even if handling the
        // result clears mWakeupCallback through stopWakeup.
        VoiceDialog.OnWakeupCallback wakecb = mWakeupCallback;
        if (wakecb != null) {
            wakecb.onResult(wakeupWord);
            wakecb.onStop(VoiceDialog.ErrorCode.SUCCESS);
        }
    }

    // VoiceDialog.VoiceAdaptor
    // -----------------------------------------------------------------------------------------------------------------


    @Override
    protected boolean startTTS(String string, VoiceDialog.OnTTSCallback callback) {
        // The callback is stored on the listener so the completion or error of this utterance
        // reaches this dialog. The text is also recorded in the content info and announced as a UI
        // event before speaking starts.
        UIMessageHelper.getInstance().sendInfoToDebugView(mContext, "speak:" + string);
        mTTSListener.setOnTTSCallback(callback);
        mTTSContentInfo.setOutput(string);
        UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_START, string);
        mTTSModule.speak(9, string, null);
        return true;
    }

    @Override
    protected boolean stopTTS() {
        // While the live dialog shows, the stop is ignored but still reported as success.
        if(mVoiceDialog!=null && mVoiceDialog.isShowing()){
            AILog.d(TAG, "stopTTS(), cannot stop, used by mVoiceDialog=" + mVoiceDialog);
            return true;
        }
        AILog.d(TAG, "stopTTS()");
        if(mTTSModule!=null) {
            mTTSModule.stop(9);
        }
        return true;
    }

    @Override
    protected boolean startWakeup(int duration, VoiceDialog.OnWakeupCallback callback) {
        mWakeupCallback = callback;
        // Stopping first restarts the client with the new duration instead of stacking on a
        // running session. onStart is signalled right after start, not when the engine reports
        // onWakeupStart.
        mWakeupClient.stop();
        mWakeupClient.start(duration);
        if (mWakeupCallback != null) {
            mWakeupCallback.onStart();
        }
        return true;
    }

    @Override
    protected boolean stopWakeup() {

        if (mVoiceDialog != null && mVoiceDialog.isShowing()){ // DO NOT stop wakeup, which is started by mVoiceDialog, override mVoiceDialog.
            AILog.d(TAG, "stopWakeup(), cannot stop, used by mVoiceDialog=" + mVoiceDialog);
            return true;
        }

        AILog.d(TAG, "stopWakeup()");
        mWakeupClient.stop();
        // Clearing the callback turns later onTick, onError and wakeUpTick calls into no-ops for
        // the dialog.
        mWakeupCallback = null;
        return true;
    }

    /**
     * 唤醒模块的回调Impl
     */
    class WakeupModListenerImpl implements WakeupModListener {
        @Override
        public void onNoVoice() {
        }

        @Override
        public void onError(AIError error) {
            AILog.e(TAG, "onError(), mWakeupCallback=" + mWakeupCallback);
            if (mWakeupCallback != null) {
                mWakeupCallback.onStop(VoiceDialog.ErrorCode.ERROR);
            }
        }

        @Override
        public void onWakeup(int id, String word, String json, String s1, double confidence) {
            wakeUpSuccess(word);
            UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_WAKEUP_SUCCESS, null);
        }

        @Override
        public void onWakeupStart(int status) {
            // Status 0 counts as a started session. The success event carries the prompt text from
            // wakeup_playorcancel_sms, which needs the mContext that start sets.
            if (status == 0) {
                String message = mContext.getString(R.string.wakeup_playorcancel_sms);
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_WAKEUP_START_SUCCESSED, message);
            } else {
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_WAKEUP_START_FAILED, null);
            }
        }

        @Override
        public void onWakeupStop() {
        }

        @Override
        public void onTick() {
            // The engine's timeout: the dialog is told TIMEOUT, and the client is also stopped
            // here.
            AILog.d(TAG, "onTick(), mWakeupCallback=" + mWakeupCallback);
            if (mWakeupCallback != null) {
                mWakeupCallback.onStop(VoiceDialog.ErrorCode.TIMEOUT);
            }
            mWakeupClient.stop();
        }
    }

    /**
     * tts模块的回调Impl
     */
    class AutoDetectTTSListenerImpl implements AITTSListener {
        /**
         * Replaced on each startTTS, so it holds only the callback of the latest utterance.
         */
        private VoiceDialog.OnTTSCallback mCallback;

        public void setOnTTSCallback(final VoiceDialog.OnTTSCallback callback) {
            mCallback = callback;
        }

        public AutoDetectTTSListenerImpl() {
        }

        @Override
        public void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {
        }

        @Override
        public void onInit(int status) {
            AILog.d(TAG, "AutoDetectTTSListenerImpl tts init:" + status);
        }

        @Override
        public void onCompletion() {
            AILog.d(TAG, "AutoDetectTTSListenerImpl -- onCompletion(), mCallback=" + mCallback);
            // The callback's onStart is the signal the dialog gets when speech ends. onError sends
            // the same signal, so the dialog cannot tell a failed utterance from a finished one.
            // Only completion posts MSG_UIEVENT_TTS_END.
            if (mCallback != null) {
                mCallback.onStart();
            }
            UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_END, null);
        }

        @Override
        public void onError(AIError error) {
            AILog.d(TAG, "AutoDetectTTSListenerImpl --  onError(), mCallback=" + mCallback + "error= + " + error);
            if (mCallback != null) {
                mCallback.onStart();
            }
        }

        @Override
        public void onReady() {
            AILog.d(TAG, "AutoDetectTTSListenerImpl onReady()");
        }
    }
}

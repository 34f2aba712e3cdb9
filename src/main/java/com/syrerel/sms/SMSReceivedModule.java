/*
 * Announces newly received text messages by voice and offers to reply to them.
 * SMSInboxContentReader finds the oldest received message newer than a stored timestamp and
 * advances that timestamp. notifySMS() then builds a chain of VoiceDialogs: a play-or-cancel
 * prompt, a dialog that reads the content, and a reply prompt. Any cancel, skip or finish calls
 * handleNextSMS(), which shows the next message or sends MSG_INTERACTION_EXIT to the flow handler.
 * The dialogs drive speech and listening through the startTTS/stopTTS/startWakeup/stopWakeup
 * overrides, and the two inner listeners pass engine events back to the dialog callbacks. The
 * field mVoiceDialog is the shared state: each callback first checks that its dialog is still the
 * current one, and performAction() must run before any dialog is shown because startTTS() uses the
 * TTS module it creates.
 */
package com.syrerel.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;

import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.UIEventHandler;
import com.syrerel.DialogHandler;
import com.syrerel.FlowHandler;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIMessageHelper;
import com.syrerel.bean.ContactInfo;
import com.syrerel.bean.SMSInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.common.widget.VoiceDialog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.model.ContactsData;
import com.syrerel.module.TTSModule;
import com.syrerel.util.Tools;
import com.syrerel.wakeup.LocalWakeupEngineFactory;
import com.syrerel.wakeup.WakeupEngine;
import com.syrerel.wakeup.WakeupManagerContext;
import com.syrerel.wakeup.WakeupModListener;
import com.quavador.AIError;
import com.quavador.export.listeners.AITTSListener;

/**
 *
 *  该类用于朗读新收到的短信，处理朗读前的播放、取消确认，以及播报结束后回复短信的流程。
 *  getInstance(Context context, FlowHandler handler)：单例实现；
 *  initSMSTtsEngine()：初始化 TTS引擎；
 *  performAction()：初始化 TTS引擎后调用 notifySMS()播报短信，并返回是否有短信需要播报；
 *  notifySMS()：读取需要播报的短信，通过 generateConfirmVoiceDialog()创建确认对话框并显示；
 *  destroySMSReceivedModule()：销毁 TTS引擎并停止唤醒；
 *  SMSTTSListenerImpl：监听TTS状态（初始化、错误、ready、进度、完成），回调给 VoiceDialog；
 *  WakeupModListenerImpl：监听唤醒结果，回调给 VoiceDialog；
 *
 */
public class SMSReceivedModule extends VoiceDialog.VoiceAdaptor {
    private static final String TAG = "SMSReceivedModule";
    public static final String WAKEUP_WRD_CANCEL = "取消";
    public static final String WAKEUP_WRD_CONF = "确定";
    public static final String WAKEUP_WRD_SMSREPLY = "短信回复";
    /**
     * Process-wide instance created on the first getInstance() call; the arguments of any later
     * call are ignored.
     */
    private static SMSReceivedModule mSMSTTSModule = null;
    private Context mContext;
    private DialogHandler mDialogHandler;
    /**
     * Callback of the wakeup session currently running. startWakeup() sets it, stopWakeup() clears
     * it, and the wakeup listener reads it to report a result, a timeout or an error.
     */
    private VoiceDialog.OnWakeupCallback mWakeupCallback;
    private WakeupEngine mWakeupEngine;
    private WakeupManagerContext.IWakeupClient mWakeupClient;
    private WakeupModListenerImpl mWakeupModListener;
    /**
     * This field and mTTSListener are created together in initSMSTtsEngine() and reset together in
     * destroySMSReceivedModule().
     */
    private TTSModule mTTSModule = null;
    private SMSTTSListenerImpl mTTSListener = null;
    private SMSInboxContentReader mSMSInboxContentReader = null;


    /**
     * 属性：
     * WakeupEngine对象：mWakeupEngine, listener：mWakeupModListener,
     * 销毁唤醒接口：mWakeupClient.stop();
     * SMSInboxContentReader对象：mSMSInboxContentReader;
     * Handler ：mDialogHandler
     *
     */

    public static synchronized SMSReceivedModule getInstance(Context context, FlowHandler flowHandler) {
        // The method is synchronized, so concurrent first calls still produce a single instance.
        if (mSMSTTSModule == null) {
            mSMSTTSModule = new SMSReceivedModule(context, flowHandler);
        }
        return mSMSTTSModule;
    }

    private SMSReceivedModule(Context context, FlowHandler flowHandler) {
        WakeupManagerContext wakeupManager = MyApplication.getApplication().getWakeupManager();
        // One local wakeup engine is registered with the application's wakeup manager, and its
        // client gets the listener before any start() call, so no event is lost.
        this.mWakeupEngine = new WakeupEngine(wakeupManager, context, LocalWakeupEngineFactory.LocalWakeupEngineType.AI_LOCAL_WAKEUP);
        this.mWakeupModListener = new WakeupModListenerImpl();
        this.mWakeupClient = wakeupManager.getWakeupClient(this.mWakeupEngine);
        this.mWakeupClient.setWakeupListener(this.mWakeupModListener);

        this.mSMSInboxContentReader = new SMSInboxContentReader(context);
        this.mContext = context;
        // The cast assumes the flow handler's logic handler is a DialogHandler. Its looper drives
        // TTS, and its flow handler receives the enter and exit messages.
        this.mDialogHandler = (DialogHandler) flowHandler.getmLogicHandler();
    }

    private void initSMSTtsEngine() {
        // The listener is only created when the module is new. After destroySMSReceivedModule()
        // both are null, so the next call builds them again.
        if (this.mTTSModule == null) {
            this.mTTSModule = TTSModule.getInstance(this.mContext, this.mDialogHandler.getLooper());
            if (this.mTTSListener == null) {
                this.mTTSListener = new SMSTTSListenerImpl();
                // Channel 2 is used for every TTS call in this class: initTTS, speak, stop and
                // destroy.
                this.mTTSModule.initTTS(2, this.mTTSListener);
            }
        }
    }

    public void destroySMSReceivedModule() {
        if (this.mTTSModule != null) {
            this.mTTSModule.destroy(2);
            this.mTTSModule = null;
            this.mTTSListener = null;
        }
        // Wakeup is stopped whether or not TTS was ever initialised.
        this.mWakeupClient.stop();
    }

    /**
     * Only checks; it does not move the stored timestamp, so the same message is still found by
     * the next readInterestedSMS().
     */
    public boolean receiveNewSMS() {
        SMSInfo smsInfo = this.mSMSInboxContentReader.checkNewSMS();
        return smsInfo != null;
    }

    /**
     * True only when the inbox query succeeds and returns at least one received message.
     */
    public boolean checkPermissionGrant() {
        boolean grant = this.mSMSInboxContentReader.checkPermissionGrant();
        return grant;
    }

    /**
     * The TTS engine must exist before notifySMS() shows a dialog, because startTTS() dereferences
     * mTTSModule and mTTSListener.
     */
    public boolean performAction() {
        AILog.d(TAG, "performAction()");
        initSMSTtsEngine();
        return notifySMS();
    }

    /**
     * Dismisses and forgets the current dialog and stops wakeup, but sends no exit message to the
     * flow handler.
     */
    public void interrupt() {
        if (this.mVoiceDialog != null) {
            AILog.d(TAG, "interrupt(), dialog is showing? " + this.mVoiceDialog.isShowing() + " , mVoiceDialog=" + this.mVoiceDialog);
        } else {
            AILog.d(TAG, "interrupt() mVoiceDialog is null.");
        }
        stopSMSModule();
    }

    /**
     * Returns true when a dialog is already showing or a new confirm dialog was shown. It returns
     * false only when no message qualifies, which handleNextSMS() treats as the end of the
     * session.
     */
    private boolean notifySMS() {
        String name;
        SMSInfo info;
        AILog.d(TAG, "notifySMS(), mVoiceDialog=" + this.mVoiceDialog);
        if (this.mVoiceDialog != null && this.mVoiceDialog.isShowing()) {
            AILog.d(TAG, "performAction(), currently the SMS has been brocasting!");
            return true;
        }
        // readInterestedSMS() stores the message's timestamp before returning it, so each message
        // is offered at most once.
        SMSInfo info2 = this.mSMSInboxContentReader.readInterestedSMS();
        if (info2 == null) {
            AILog.d(TAG, "notifySMS(), not message need to be notified, bye bye!");
            return false;
        }
        String name2 = info2.getName();
        String body = info2.getContent();
        // When the contacts lookup found no name, a name is parsed from the number and body
        // instead.
        if (name2 != null) {
            name = name2;
        } else {
            name = SMSParser.getInstance(this.mContext).parserName(info2.getNumber(), body);
        }
        AILog.d(TAG, "notifySMS(), parserName:" + name + ", content:" + body);
        // Long bodies get an estimated reading time in the prompt. For a 200-character body the
        // prompt becomes "播报" + name + "的短信，大约需要" + estimate + "。". Only the spoken prompt
        // replaces body; info still carries the full content for the next dialog.
        if (body.length() >= 140) {
            String needTTStime = SMSParser.getInstance(this.mContext).caculateTimer(body);
            info = info2;
            body = "播报" + name + "的短信，大约需要" + needTTStime + "。";
        } else {
            info = info2;
            body = "播报" + name + "的短信。";
        }
        this.mVoiceDialog = generateConfirmVoiceDialog(body, info);
        this.mVoiceDialog.show();
        return true;
    }

    /**
     * Builds the play-or-cancel prompt, which listens for 8000 ms. Without a headset it uses
     * ALIGN_TTS_END instead of ALIGN_TTS_BEGIN.
     */
    private VoiceDialog generateConfirmVoiceDialog(String message, final SMSInfo info) {
        VoiceDialog.VADWakeupPattern wakeupPattern = VoiceDialog.VADWakeupPattern.ALIGN_TTS_BEGIN;
        if (MyApplication.getApplication().getAudioChanManager().getPriorType() == AudioChanManager.HEADSET_TYPE_NONE) {
            wakeupPattern = VoiceDialog.VADWakeupPattern.ALIGN_TTS_END;
        }
        VoiceDialog voiceDialog = new VoiceDialog.Builder(this).setMessage(message, info).setPositiveToken("确定", new VoiceDialog.OnTokenListener() {
            public void onWakeup(VoiceDialog dialog, Object userObject) {
                // The identity check drops callbacks from a dialog that has already been replaced
                // or cleared by stopSMSModule().
                if (dialog == SMSReceivedModule.this.mVoiceDialog) {
                    SMSInfo i = (SMSInfo) userObject;
                    SMSReceivedModule.this.mVoiceDialog = SMSReceivedModule.this.generateBroadcastVoiceDialog(i.getContent(), i);
                    SMSReceivedModule.this.mVoiceDialog.show();
                }
            }
        }).setNegativeToken("取消", new VoiceDialog.OnTokenListener() {
            public void onWakeup(VoiceDialog dialog, Object userObject) {
                if (dialog == SMSReceivedModule.this.mVoiceDialog) {
                    SMSReceivedModule.this.handleNextSMS();
                }
            }
        }).setDismissListener(new VoiceDialog.OnDismissListener() {
            public void onDismiss(VoiceDialog dialog, Object userObject, VoiceDialog.ErrorCode errorCode) {
                // Only a TIMEOUT dismissal acts here. Without a headset a timeout skips to the
                // next message; with a headset, silence is taken as consent and the content dialog
                // is shown.
                if (dialog == SMSReceivedModule.this.mVoiceDialog && errorCode != VoiceDialog.ErrorCode.ABORT && errorCode == VoiceDialog.ErrorCode.TIMEOUT) {
                    if (MyApplication.getApplication().getAudioChanManager().getPriorType() == AudioChanManager.HEADSET_TYPE_NONE) {
                        SMSReceivedModule.this.handleNextSMS();
                        return;
                    }
                    SMSInfo i = (SMSInfo) userObject;
                    SMSReceivedModule.this.mVoiceDialog = SMSReceivedModule.this.generateBroadcastVoiceDialog(i.getContent(), i);
                    SMSReceivedModule.this.mVoiceDialog.show();
                }
            }
        }).setVADTimeout(8000).setVADWakeupPattern(wakeupPattern).create();
        AILog.d(TAG, "generateConfirmVoiceDialog(), voiceDialog=" + voiceDialog);
        return voiceDialog;
    }

    /**
     * Reads the message content itself. It offers only a cancel token, uses a VAD timeout of -1
     * and dismisses automatically.
     */
    private VoiceDialog generateBroadcastVoiceDialog(String message, final SMSInfo info) {
        VoiceDialog voiceDialog = new VoiceDialog.Builder(this).setMessage(message, info).setNegativeToken("取消", new VoiceDialog.OnTokenListener() {
            public void onWakeup(VoiceDialog dialog, Object userObject) {
                if (dialog == SMSReceivedModule.this.mVoiceDialog) {
                    SMSReceivedModule.this.handleNextSMS();
                }
            }
        }).setDismissListener(new VoiceDialog.OnDismissListener() {
            public void onDismiss(VoiceDialog dialog, Object userObject, VoiceDialog.ErrorCode errorCode) {
                // Every non-ABORT dismissal leads on, either to the reply prompt or to the next
                // message.
                if (dialog == SMSReceivedModule.this.mVoiceDialog && errorCode != VoiceDialog.ErrorCode.ABORT) {
                    SMSInfo info = (SMSInfo) userObject;
                    // A reply is offered only after the content was spoken to the end (SUCCESS)
                    // and the sender's number parses as TYPE_NORMAL. An error or any other number
                    // type goes straight to the next message.
                    if (errorCode == VoiceDialog.ErrorCode.SUCCESS && SMSReceivedModule.this.mSMSInboxContentReader.isReplyNumber(info.getNumber())) {
                        SMSReceivedModule.this.mVoiceDialog = SMSReceivedModule.this.generateReplyConfirmVoiceDialog("回复短信。", info);
                        SMSReceivedModule.this.mVoiceDialog.show();
                        return;
                    }
                    SMSReceivedModule.this.handleNextSMS();
                }
            }
        }).setVADTimeout(-1).setAutoDismiss(true).create();
        AILog.d(TAG, "generateBroadcastVoiceDialog(), voiceDialog=" + voiceDialog);
        return voiceDialog;
    }

    /**
     * Asks whether to reply, with the same 8000 ms window and headset-dependent pattern as the
     * first prompt.
     */
    private VoiceDialog generateReplyConfirmVoiceDialog(String message, final SMSInfo info) {
        VoiceDialog.VADWakeupPattern wakeupPattern = VoiceDialog.VADWakeupPattern.ALIGN_TTS_BEGIN;
        if (MyApplication.getApplication().getAudioChanManager().getPriorType() == AudioChanManager.HEADSET_TYPE_NONE) {
            wakeupPattern = VoiceDialog.VADWakeupPattern.ALIGN_TTS_END;
        }
        VoiceDialog voiceDialog = new VoiceDialog.Builder(this).setMessage(message, info).setPositiveToken("确定", new VoiceDialog.OnTokenListener() {
            @Override
            public void onWakeup(VoiceDialog dialog, Object userObject) {
                if (dialog == SMSReceivedModule.this.mVoiceDialog) {
                    AILog.d(SMSReceivedModule.TAG, "reply sms confirm is ok");
                    // The module is stopped before the handoff, so this dialog and the wakeup
                    // client no longer compete with the reply interaction.
                    SMSReceivedModule.this.stopSMSModule();
                    // MSG_INTERACTION_ENTER carries arg1 = 1 and the SMSInfo being replied to.
                    Message.obtain(SMSReceivedModule.this.mDialogHandler.getmFlowHandler(), FlowHandler.MSG_INTERACTION_ENTER, 1, 0, (SMSInfo) userObject).sendToTarget();
                }
            }
        }).setNegativeToken("取消", new VoiceDialog.OnTokenListener() {
            @Override
            public void onWakeup(VoiceDialog dialog, Object userObject) {
                if (dialog == SMSReceivedModule.this.mVoiceDialog) {
                    SMSReceivedModule.this.handleNextSMS();
                }
            }
        }).setDismissListener(new VoiceDialog.OnDismissListener() {
            @Override
            public void onDismiss(VoiceDialog dialog, Object userObject, VoiceDialog.ErrorCode errorCode) {
                // A timeout or error here counts as declining the reply, so the next message is
                // tried.
                if (dialog == SMSReceivedModule.this.mVoiceDialog && errorCode != VoiceDialog.ErrorCode.ABORT) {
                    SMSReceivedModule.this.handleNextSMS();
                }
            }
        }).setVADTimeout(8000).setVADWakeupPattern(wakeupPattern).create();
        AILog.d(TAG, "generateReplyConfirmVoiceDialog(), voiceDialog=" + voiceDialog);
        return voiceDialog;
    }

    /**
     * The dialog currently on screen. Callbacks compare against it, and stopTTS()/stopWakeup()
     * ignore requests while it is showing.
     */
    private VoiceDialog mVoiceDialog;

    private void handleNextSMS() {
        AILog.d(TAG, "handleNextSMS(), mVoiceDialog=" + this.mVoiceDialog);
        // Keeps the chain going: each finished message pulls the next one. When none remain, the
        // flow returns to the main interaction.
        if (!notifySMS()) {
            exitSMSModuleAndgotoMainFlow();
        }
    }

    private void stopSMSModule() {
        AILog.d(TAG, "stopSMSModule(), mVoiceDialog=" + this.mVoiceDialog);
        // Nulling the field makes any late callback from the dismissed dialog fail its identity
        // check.
        if (this.mVoiceDialog != null) {
            if (this.mVoiceDialog.isShowing()) {
                this.mVoiceDialog.dismiss();
            }
            this.mVoiceDialog = null;
        }
        this.mWakeupClient.stop();
    }

    private void exitSMSModuleAndgotoMainFlow() {
        AILog.d(TAG, "exitSMSModuleAndgotoMainFlow()");
        stopSMSModule();
        // Sent after stopSMSModule(), so the main flow starts with no SMS dialog or wakeup session
        // active.
        Message.obtain(this.mDialogHandler.getmFlowHandler(), FlowHandler.MSG_INTERACTION_EXIT).sendToTarget();
    }

    public void wakeUpSuccess(String keyword) {
        AILog.d(TAG, "wakeUpSuccess wakeupWord:" + keyword + ", mWakeupCallback=" + this.mWakeupCallback);
        // onResult() may reset mWakeupCallback, so keep a local reference
        VoiceDialog.OnWakeupCallback wakeupCallback = this.mWakeupCallback;
        if (wakeupCallback != null) {
            wakeupCallback.onResult(keyword);
            // onResult() hands the keyword to the dialog first; onStop(SUCCESS) then ends that
            // wakeup session.
            wakeupCallback.onStop(VoiceDialog.ErrorCode.SUCCESS);
        }
    }


    @Override // com.syrerel.common.widget.VoiceDialog.VoiceAdaptor
    protected boolean startTTS(String text, VoiceDialog.OnTTSCallback callback) {

        // Shows the spoken text in the debug view.
        UIMessageHelper.getInstance().sendInfoToDebugView(this.mContext, "speak:" + text);
        // The callback is installed before speak(), so onReady/onCompletion/onError events for
        // this utterance reach the requesting dialog.
        this.mTTSListener.setOnTTSCallback(callback);
        this.mTTSModule.speak(2, text, null);
        return true;
    }

    @Override // com.syrerel.common.widget.VoiceDialog.VoiceAdaptor
    protected boolean stopTTS() {
        // Requests are honoured only when no dialog is showing. While one is, the TTS keeps
        // playing, yet true is still returned.
        if (this.mVoiceDialog == null || !this.mVoiceDialog.isShowing()) {
            AILog.d(TAG, "stopTTS()");
            if (this.mTTSModule != null) {
                this.mTTSModule.stop(2);
                return true;
            }
            return true;
        }
        AILog.d(TAG, "stopTTS(), cannot stop, used by mVoiceDialog=" + this.mVoiceDialog);
        return true;
    }

    @Override // com.syrerel.common.widget.VoiceDialog.VoiceAdaptor
    protected boolean startWakeup(int durationMS, VoiceDialog.OnWakeupCallback callback) {
        this.mWakeupCallback = callback;
        // Stopping first restarts listening, so a session left from the previous dialog cannot
        // leak into this one.
        this.mWakeupClient.stop();
        this.mWakeupClient.start(durationMS);

        if (this.mWakeupCallback != null) {
            // The dialog learns that listening has started only after start() has been issued.
            this.mWakeupCallback.onStart();
        }
        return true;
    }

    @Override // com.syrerel.common.widget.VoiceDialog.VoiceAdaptor
    protected boolean stopWakeup() {
        // Like stopTTS(), this refuses while the current dialog is showing and keeps the callback
        // so later wakeup events still reach it.
        if (this.mVoiceDialog == null || !this.mVoiceDialog.isShowing()) {
            AILog.d(TAG, "stopWakeup()");
            this.mWakeupClient.stop();
            this.mWakeupCallback = null;
            return true;
        }
        AILog.d(TAG, "stopWakeup(), cannot stop, used by mVoiceDialog=" + this.mVoiceDialog);
        return true;
    }

    class WakeupModListenerImpl implements WakeupModListener {
        WakeupModListenerImpl() {
        }

        @Override // com.syrerel.wakeup.WakeupModListener
        public void onWakeup(int pos, String word, String info, String zhhWord, double wuScore) {
            // The recognised word goes to the dialog through wakeUpSuccess(), and the UI is
            // notified separately.
            SMSReceivedModule.this.wakeUpSuccess(word);
            UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_WAKEUP_SUCCESS, null);
        }

        @Override // com.syrerel.wakeup.WakeupModListener
        public void onWakeupStart(int trackId) {
            // A trackId of 0 counts as a successful start, and the UI shows the play-or-cancel
            // tip. Any other value is reported as a failed start.
            if (trackId == 0) {
                String wakeupTips = SMSReceivedModule.this.mContext.getString(R.string.wakeup_playorcancel_sms);
                UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_WAKEUP_START_SUCCESSED, wakeupTips);
                return;
            }
            UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_WAKEUP_START_FAILED, null);
        }

        @Override // com.syrerel.wakeup.WakeupModListener
        public void onWakeupStop() {
        }

        @Override // com.syrerel.wakeup.WakeupModListener
        public void onNoVoice() {
        }

        @Override // com.syrerel.wakeup.WakeupModListener
        public void onError(AIError ex) {
            AILog.e(SMSReceivedModule.TAG, "onError(), mWakeupCallback=" + SMSReceivedModule.this.mWakeupCallback);
            if (SMSReceivedModule.this.mWakeupCallback != null) {
                // Wakeup errors end the session with ERROR. The confirm dialogs' dismiss listeners
                // skip non-TIMEOUT codes, but the reply and content dialogs move on to the next
                // message.
                SMSReceivedModule.this.mWakeupCallback.onStop(VoiceDialog.ErrorCode.ERROR);
            }
        }

        @Override // com.syrerel.wakeup.WakeupModListener
        public void onTick() {
            AILog.d(SMSReceivedModule.TAG, "onTick(), mWakeupCallback=" + SMSReceivedModule.this.mWakeupCallback);
            if (SMSReceivedModule.this.mWakeupCallback != null) {
                // A tick is reported as a timeout. This is what triggers the TIMEOUT branch in the
                // confirm dialog's dismiss listener.
                SMSReceivedModule.this.mWakeupCallback.onStop(VoiceDialog.ErrorCode.TIMEOUT);
            }
            // The client is stopped here even if no callback was registered.
            SMSReceivedModule.this.mWakeupClient.stop();
        }
    }

    /**
     * Queries the system SMS provider. It stores the timestamp of the last announced received
     * message under KEY_LAST_RECEIVED_SMS_TIME in the default shared preferences.
     */
    class SMSInboxContentReader implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String KEY_LAST_RECEIVED_SMS_TIME = "last_received_sms_time";
        private final String TAG = "SMSInboxContentReader";
        private final Uri SMS_CONTENT_URI = Uri.parse("content://sms/");
        private Context mContext = null;
        private SharedPreferences mSharedPref = null;

        public SMSInboxContentReader(Context context) {
            this.mContext = context;
            this.mSharedPref = PreferenceManager.getDefaultSharedPreferences(this.mContext);
            this.mSharedPref.registerOnSharedPreferenceChangeListener(this);
            // Seeds the stored time with the newest inbox date, so messages already present at
            // construction are never announced. With nothing stored and an empty inbox, the
            // current time is stored.
            this.mSharedPref.edit().putLong(KEY_LAST_RECEIVED_SMS_TIME, getLatestMessageTimestamp(this.mSharedPref.getLong(KEY_LAST_RECEIVED_SMS_TIME, 0))).commit();
        }

        public boolean checkPermissionGrant() {
            Cursor cursor = null;
            try {
                // The selection type=1 limits the query to received messages.
                cursor = this.mContext.getContentResolver().query(this.SMS_CONTENT_URI, new String[]{"date"}, "type=1", null, "date DESC");
                if (cursor == null || cursor.getCount() == 0) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Returns the newest received message's date. If there is none or the query fails, it
         * returns the current time, but never less than the given value: with 1000 stored and a
         * clock reading 900, it returns 1000.
         */
        private long getLatestMessageTimestamp(long lastBroadcastedTimestamp) {
            long date = 0;
            Cursor cursor = null;
            try {
                cursor = this.mContext.getContentResolver().query(this.SMS_CONTENT_URI, new String[]{"date"}, "type=1", null, "date DESC");
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    date = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("date")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (date == 0) {
                date = System.currentTimeMillis();
                if (date < lastBroadcastedTimestamp) {
                    AILog.e(this.TAG, "getLatestMessageTimestamp(" + lastBroadcastedTimestamp + "), currentTimeMillis " + date + " is incorrect.");
                    date = lastBroadcastedTimestamp;
                }
            }
            AILog.d(this.TAG, "getLatestMessageTimestamp(" + lastBroadcastedTimestamp + "), return " + date);
            return date;
        }

        public SMSInfo checkNewSMS() {
            SMSInfo lastSms = null;
            // If nothing is stored, the current time is the baseline, so only messages arriving
            // after now qualify.
            long lastTime = this.mSharedPref.getLong(KEY_LAST_RECEIVED_SMS_TIME, System.currentTimeMillis());
            AILog.d(this.TAG, "checkNewSMS(), the last brocasted msg, timestamp:" + lastTime);
            Cursor cursor = null;
            try {
                // The strict date > lastTime excludes the message whose timestamp was just stored.
                // Ascending order puts the oldest unannounced message first.
                cursor = this.mContext.getContentResolver().query(this.SMS_CONTENT_URI, new String[]{"address", "body", "date"}, "type=1 and date>" + lastTime + " ", null, "date ASC");
                if (cursor == null) {
                    AILog.d(this.TAG, "checkNewSMS(), cursor is null");
                } else {
                    AILog.d(this.TAG, "checkNewSMS(), sms count is " + cursor.getCount());
                }
                if (cursor != null && cursor.getCount() > 0) {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    int i = 0;
                    // Each iteration reads the same current row, so the first row's result is
                    // returned unless getSmsInfo() returns null.
                    while (i < count) {
                        lastSms = getSmsInfo(cursor);
                        if (lastSms != null) {
                            break;
                        }
                        i++;
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return lastSms;
        }

        /**
         * Logs the date, address and body of every row in the cursor, starting from the first.
         */
        private void dumpUnreadMessages(Cursor cursor) {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    String number = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                    String content = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                    long timestamp = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("date")));
                    AILog.d(this.TAG, "dumpUnreadMessages(), date:" + timestamp + ", address:" + number + ", body:" + content);
                    cursor.moveToNext();
                }
            }
        }

        /**
         * Returns the next message to announce, or null. It returns null when the broadcast switch
         * is off, when nothing is new, or when there is no headset and no foreground exception
         * applies.
         */
        public SMSInfo readInterestedSMS() {
            SMSInfo info = null;
            if (!isMessageSwichOn()) {
                AILog.d(this.TAG, "readInterestedSMS(), Message swich off, nothing to do");
            } else {
                SMSInfo recentSMS = checkNewSMS();
                if (recentSMS != null) {
                    AILog.d(this.TAG, "readInterestedSMS(), " + recentSMS.getTimestemp() + ":" + recentSMS.getName() + ":" + recentSMS.getContent());
                    // The timestamp is stored even when the message is then ignored for lack of a
                    // headset, so that message is never offered again.
                    this.mSharedPref.edit().putLong(KEY_LAST_RECEIVED_SMS_TIME, recentSMS.getTimestemp()).commit();
                    if (MyApplication.getApplication().getAudioChanManager().getPriorType() != AudioChanManager.HEADSET_TYPE_NONE) {
                        info = recentSMS;
                    } else {
                        boolean ignore = true;
                        // Without a headset, a message is announced only if the config flag is set
                        // and the app is in the foreground.
                        if (MyApplication.getContext().getResources().getBoolean(R.bool.config_apponforeground_incoming_sms_without_headset_enabled) && Tools.isAppOnForeground(this.mContext)) {
                            ignore = false;
                        }
                        if (!ignore) {
                            info = recentSMS;
                        } else {
                            AILog.d(this.TAG, "readInterestedSMS(), ignore SMS broadcast ");
                        }
                    }
                } else {
                    AILog.d(this.TAG, "readInterestedSMS(), return null");
                }
            }
            return info;
        }

        private SMSInfo getSmsInfo(Cursor cursor) {
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            String number = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            String content = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            long timestamp = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("date")));
            SMSInfo info = new SMSInfo();
            // The stored content is the parser's output from queryVerifyFromContent(), not
            // necessarily the raw body.
            info.setContent(SMSParser.getInstance(this.mContext).queryVerifyFromContent(content));
            info.setNumber(number);
            ContactInfo contactInfo = ContactsData.getInstance().queryContactsByNumber(this.mContext, number);
            // The name comes from the contacts lookup and may be null. notifySMS() then falls back
            // to parsing a name.
            String name = contactInfo.getName();
            info.setName(name);
            info.setTimestemp(timestamp);
            return info;
        }

        private boolean isReplyNumber(String number) {
            // Only TYPE_NORMAL numbers can be replied to, which is the check the content dialog
            // uses before offering a reply.
            return SMSParser.getInstance(this.mContext).getNumberType(number) == SMSParser.PHONENUMBER_TYPE.TYPE_NORMAL;
        }

        @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            AILog.d(this.TAG, "onSharedPreferenceChanged(), key:" + key);
            // Runs only when the broadcast switch changes and reads as enabled afterwards. The
            // stored time then jumps to the newest message, so the backlog received while it was
            // off is not read.
            if ("sms_broadcast_switch".equals(key) && PrefHelper.isSMSReadEnable(this.mContext)) {
                AILog.d(this.TAG, "onSharedPreferenceChanged(), update last received sms time");
                this.mSharedPref.edit().putLong(KEY_LAST_RECEIVED_SMS_TIME, getLatestMessageTimestamp(this.mSharedPref.getLong(KEY_LAST_RECEIVED_SMS_TIME, 0))).commit();
            }
        }

        public boolean isMessageSwichOn() {
            return PrefHelper.isSMSReadEnable(this.mContext);
        }

        public void release() {
            // Undoes the listener registration made in the constructor.
            this.mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Relays TTS engine events to whichever dialog callback startTTS() last installed.
     */
    class SMSTTSListenerImpl implements AITTSListener {
        private VoiceDialog.OnTTSCallback mCallback;

        public SMSTTSListenerImpl() {
        }

        public void setOnTTSCallback(VoiceDialog.OnTTSCallback callback) {
            this.mCallback = callback;
        }

        @Override // com.quavador.export.listeners.AITTSListener
        public void onInit(int status) {
            AILog.d(SMSReceivedModule.TAG, "sms tts init:" + status);
        }

        @Override // com.quavador.export.listeners.AITTSListener
        public void onReady() {
            AILog.d(SMSReceivedModule.TAG, "SMSTTSListenerImpl onReady() mCallback=" + this.mCallback);
            // With a headset, the dialog's onStart arrives as soon as the engine is ready.
            if (MyApplication.getApplication().getAudioChanManager().getPriorType() != AudioChanManager.HEADSET_TYPE_NONE && this.mCallback != null) {
                this.mCallback.onStart();
            }
        }

        @Override // com.quavador.export.listeners.AITTSListener
        public void onProgress(int pro, int len, boolean isPlaying) {
        }

        @Override // com.quavador.export.listeners.AITTSListener
        public void onCompletion() {
            AILog.d(SMSReceivedModule.TAG, "SMSTTSListenerImpl -- onCompletion(), mCallback=" + this.mCallback);
            if (this.mCallback != null) {
                this.mCallback.onStop(VoiceDialog.ErrorCode.SUCCESS);
            }
            // Without a headset, onStart comes after playback, so the callback gets
            // onStop(SUCCESS) followed by onStart. This pairs with the ALIGN_TTS_END pattern
            // chosen for headset-less prompts.
            if (MyApplication.getApplication().getAudioChanManager().getPriorType() == AudioChanManager.HEADSET_TYPE_NONE && this.mCallback != null) {
                this.mCallback.onStart();
            }
        }

        @Override // com.quavador.export.listeners.AITTSListener
        public void onError(AIError error) {
            AILog.d(SMSReceivedModule.TAG, "SMSTTSListenerImpl --  onError(), mCallback=" + this.mCallback + "error= + "+error);
            if (this.mCallback != null) {
                // TTS failures end the utterance with ERROR. The content dialog's dismiss listener
                // then moves on to the next message.
                this.mCallback.onStop(VoiceDialog.ErrorCode.ERROR);
            }
        }
    }
}

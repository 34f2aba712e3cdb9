/*
 * Regenerates the speech-engine resources when contacts or the call log change.
 * ACTION_CONTACTS_UPDATE and ACTION_CALLLOG_UPDATE only set persisted dirty flags.
 * ACTION_RES_UPDATE reads those flags on a pool thread and, if anything changed, starts a
 * dialog-resource engine and, for contact changes, a grammar engine as well. Each engine's
 * listener drives the next step from its init and completion callbacks: the dialog side sends a
 * JSON of contacts and call log, and the grammar side compiles the call grammar and then the
 * contact grammar. Only when both completion flags are true does checkResUpdateEnd broadcast
 * completion and stop the service; failures set the consumed dirty flags again so a later run
 * retries.
 */
package com.syrerel.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.syrerel.MyApplication;
import com.syrerel.bean.ContactInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.DateUtil;
import com.syrerel.common.util.FileUtil;
import com.syrerel.common.util.ThreadPoolManager;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.model.CallLogsData;
import com.syrerel.model.ContactsData;
import com.syrerel.phone.CallLogContentObserver;
import com.syrerel.util.Constant;
import com.syrerel.util.GrammarHelper;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.Util;
import com.quavador.export.engines.AILocalDialogResEngine;
import com.quavador.export.engines.AILocalGrammarEngine;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.export.listeners.AILocalGrammarListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 资源更新服务
 */
public class ResUpdateService extends Service {
    private static final String TAG = "ResUpdateService";
    /**
     * Preference key in the default SharedPreferences, set to true once the dialog engine reports
     * results.
     */
    public static final String IS_RES_UPDATED = "is_res_updated";
    /**
     * ACTION_GETCONTACTS_EMPTY is broadcast when no cached contacts exist. The contacts, call-log
     * and res-update actions are received through onStartCommand. The two completion actions are
     * broadcast when a run ends.
     */
    public final static String ACTION_GETCONTACTS_EMPTY = "com.syrerel.syrerel.contacts_empty";// 未获取到通讯录信息
    public final static String ACTION_CONTACTS_UPDATE = "com.syrerel.syrerel.contactsupdate";// 通讯录更新
    public final static String ACTION_CALLLOG_UPDATE = "com.syrerel.syrerel.calllogupdate";// 通话记录更新
    public final static String ACTION_RES_UPDATE = "com.syrerel.syrerel.update_res";// 开始资源生成
    public final static String ACTION_DLGRES_UPDATE_COMPLETED = "com.syrerel.syrerel.update_dlgres_completed";// 对话资源生成完成
    public final static String ACTION_GRAM_UPDATE_COMPLETED = "com.syrerel.syrerel.update_gram_completed";// 语法资源生成完成
    /**
     * Grammar file names passed to GrammarHelper; GRAM_FILE_CALL also decides whether the
     * generated EBNF goes to the log upload helper.
     */
    public final static String GRAM_FILE_CONTACT = "contact.gram";
    public final static String GRAM_FILE_CALL = "call.gram";

    private SharedPreferences shp;
    /**
     * Start times in milliseconds, read by the listeners only to log how long each generation
     * took.
     */
    private long startGenResTimestemp;
    private long startGrammTimestemp;

    /******************** dlgres *******************************/
    private AILocalDialogResEngine mDlgResEngine;

    /******************** gram *******************************/
    private AILocalGrammarEngine mGrammarEngine;

    /**
     * Copies of the persisted dirty flags, refreshed at the start of each queued task; the
     * PrefHelper values are what survive between starts.
     */
    boolean isContactsChanged = false;
    boolean isCallLogChanged = false;

    /**
     * Completion flags for the two engines; a run ends only when both are true.
     */
    boolean mIsDlgGenEnd = false;
    boolean mIsGramGenEnd = false;

    /**
     * Blocks a second ACTION_RES_UPDATE while engines are running; it goes back to IDLE on every
     * path that broadcasts and stops.
     */
    private ResUpServState mState = ResUpServState.RES_STATE_IDLE;

    public enum ResUpServState {
        RES_STATE_IDLE(0), RES_STATE_RES_UPING(1);// 通讯录更新中

        private int value;

        ResUpServState(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        shp = PreferenceManager.getDefaultSharedPreferences(this);
        mState = ResUpServState.RES_STATE_IDLE;
        AILog.d(TAG, "res update service created");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A null intent queues no work and returns 0.
        if (intent == null) {
            return 0;
        }
        final String action = intent.getAction();
        AILog.d(TAG, "onStartCommand:" + action + ", state:" + mState);

        AILog.d(TAG, "isContactsChanged:" + isContactsChanged + "  , isCallLogChanged:" + isCallLogChanged);

        // Captured so the anonymous Runnable can pass the service as a Context to PrefHelper.
        final ResUpdateService service = this;

        // All handling runs on the thread pool, so onStartCommand returns immediately.
        ThreadPoolManager.getInstance().addAsyncTask(new Runnable(){

            @Override
            public void run() {
                // 获取缓存到数据库的状态
                isContactsChanged = PrefHelper.getIsContactUpdated(service);
                // Read from storage rather than from the fields, because the update actions only
                // write the persisted values.
                isCallLogChanged = PrefHelper.getIsCallLogUpdated(service);

                if (ACTION_RES_UPDATE.equals(action)) { // 如果是开始更新语法资源
                    // A request that arrives while the state is RES_STATE_RES_UPING is dropped
                    // without a broadcast.
                    if (mState != ResUpServState.RES_STATE_RES_UPING) // 同一时间单例模式控制仅能进行一次状态更新
                    {
                        // 进行语法资源更新
                        if (isContactsEmpty()) {
                            // With no contacts, the dirty flags are left untouched, so they are
                            // still set when a later request runs.
                            mState = ResUpServState.RES_STATE_IDLE;
                            sendBroadcastAndExitService(new Intent(ACTION_GETCONTACTS_EMPTY));
                        } else if (isContactsChanged || isCallLogChanged) {
                            mState = ResUpServState.RES_STATE_RES_UPING;
                            mIsDlgGenEnd = false;
                            // Local copies are taken before the persisted flags are cleared, so
                            // the listener can restore exactly what this run consumed. Example:
                            // contacts changed and call log unchanged gives DlgResListener(true,
                            // false), so a failure sets only the contact flag again.
                            boolean _isContactsChanged = isContactsChanged;
                            boolean _isCallLogChanged = isCallLogChanged;
                            // The flags are cleared before generation, so a change that arrives
                            // during the run sets them again and is picked up by the next run.
                            PrefHelper.getAndSetIsContactUpdated(service, false);
                            PrefHelper.getAndSetIsCallLogUpdated(service, false);
                            AILog.d(TAG, "--->> contacts:" + _isContactsChanged + "--->> calllog:" + _isCallLogChanged);
                            AILog.d(TAG, "init dlgResEngine");
                            // 实例化
                            mDlgResEngine = AILocalDialogResEngine.createInstance();
                            // 设置用户词资源名称
                            mDlgResEngine.setResName(Constant.DLG_RES);
                            // 初始化
                            mDlgResEngine.init(ResUpdateService.this, new DlgResListener(_isContactsChanged,
                                    _isCallLogChanged), Constant.APPKEY, Constant.SECRETKEY);
                            // Without contact changes no grammar engine is created, so the grammar
                            // side counts as already finished. Example: only the call log changed
                            // gives mIsGramGenEnd = true, and the dialog result alone ends the
                            // run.
                            mIsGramGenEnd = !_isContactsChanged;
                            if (_isContactsChanged) {
                                AILog.d(TAG, "grammar init");
                                // 初始化语法引擎
                                mGrammarEngine = AILocalGrammarEngine.createInstance();
                                // 设置资源名称
                                mGrammarEngine.setResFileName(Constant.EBNFC_NAME);
                                // 初始化
                                mGrammarEngine.init(ResUpdateService.this, new GrammarListener(), Constant.APPKEY,
                                        Constant.SECRETKEY);
                            }
                        } else {
                            // Nothing changed, so the service reports the dialog resources as
                            // current and stops.
                            mState = ResUpServState.RES_STATE_IDLE;
                            sendBroadcastAndExitService(new Intent(ACTION_DLGRES_UPDATE_COMPLETED));
                        }
                    }
                } else if (ACTION_CONTACTS_UPDATE.equals(action)) {
                    // This only records the change; generation waits for an ACTION_RES_UPDATE
                    // start.
                    PrefHelper.getAndSetIsContactUpdated(service, true);
                } else if (ACTION_CALLLOG_UPDATE.equals(action)) {
                    PrefHelper.getAndSetIsCallLogUpdated(service, true);
                }

            }
        
        });

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every path that ends a run goes through here, so the service stops right after announcing
     * the outcome.
     */
    private void sendBroadcastAndExitService(Intent intent) {
        AILog.d(TAG, "sendBroadcastAndExitService: " + intent);
        sendBroadcast(intent);
        stopSelf();
    }

    /**
     * 检查通讯录是否为空
     *
     * @return true:通讯录为空
     */
    private boolean isContactsEmpty() {
        // Reads the same cached contacts that queryContacts and the grammar generation use.
        LongSparseArray<ContactInfo> contactInfosCombo = ContactsData.getInstance().getCachedContacts(this);
        return contactInfosCombo.size() == 0;
    }

    /**
     * 执行语法更新
     */
    private void startASRResGen(String grammarFileName, String netBinFileName) {
        // Builds EBNF text from the city list and the contact grammar, then compiles it into
        // netBinFileName under the engine resource directory. Completion arrives in
        // GrammarListener.onUpdateCompleted with the output path. This needs mGrammarEngine, which
        // exists only when contacts changed. It runs once for the call grammar and once for the
        // contact grammar.
        GrammarHelper gh = GrammarHelper.getInstance();
        String ebnf = gh.generateEbnfFile(ResUpdateService.this, querycityList(), ContactsData.getInstance()
                .getContactGram(), null, grammarFileName);
        AILog.d(TAG, "ebnf:" + ebnf);

        // querycityList is called a second time here just for this log line.
        AILog.d(TAG, "city:" + querycityList());

        mGrammarEngine.setEbnf(ebnf);
        mGrammarEngine.setOutputPath(Util.getResourceDir(ResUpdateService.this) + File.separator + netBinFileName);
        mGrammarEngine.update();
        startGrammTimestemp = System.currentTimeMillis();
        // Only the call grammar's EBNF is handed to the log upload helper.
        if (TextUtils.equals(grammarFileName, GRAM_FILE_CALL)) {
            MyApplication.getApplication().getLogUploadHelper().setEbnf(ebnf);
        }
    }

    /**
     * 执行对话资源生成
     *
     * @param updateContacts 通讯录是否更新
     * @param updateCallLog  通话记录是否更新
     */
    private void startDlgResGen(boolean updateContacts, boolean updateCallLog) {
        // "contacts" is added only when contacts changed, while "calllog" is added when either
        // flag is set. If both are false, an empty JSON object is still passed to the engine.
        AILog.d(TAG, "updateContacts:" + updateContacts + " , updateCallLog:" + updateCallLog);
        try {
            // 构造JsonObject对象
            JSONObject json = new JSONObject();

            if (updateContacts) {
                // 通讯录 === JSONArray
                JSONArray jsonContacts = queryContacts();
                json.put("contacts", jsonContacts);
            }
            if (updateContacts || updateCallLog) {
                // 通话记录 === JSONArray
                JSONArray jsonCallLog = queryCallLog(CallLogContentObserver
                        .getCallLogGapTimestemp(ResUpdateService.this));
                json.put("calllog", jsonCallLog);
            }

            // Writes a summary of the request to res.log in the external cache dir, replacing the previous one.
            FileUtil.saveStringToFile(Util.getExternalCacheDir(this) + File.separator + "res.log",
                    DateUtil.getCurrentTimeStamp() + "--\tdlg res gen: contacts=" + updateContacts + ", calllog="
                            + updateCallLog + "\n\n", false);

            /**********************************************************
             * 更新数据 || 新一轮的资源更新
             ***********************************************************/
            startGenResTimestemp = System.currentTimeMillis();
            // Asynchronous: the outcome arrives in DlgResListener.onResults or onError.
            mDlgResEngine.start(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取通讯录
     *
     * @return
     */
    private JSONArray queryContacts() throws JSONException {

        // Stores the first contact name shorter than 5 characters in array order, then stops.
        // Nothing is stored if no name qualifies. Example: "Alexander" then "Li" stores "Li". The
        // returned array comes from ContactsData and does not depend on this loop.
        LongSparseArray<ContactInfo> contactInfosCombo = ContactsData.getInstance().getCachedContacts(this);
        int size = contactInfosCombo.size();
        for (int i = 0; i < size; i++) {
            ContactInfo value = contactInfosCombo.valueAt(i);
            if (value.getName().length() < 5) {
                PrefHelper.setFirstGrammarContactsName(ResUpdateService.this, value.getName());
                break;
            }
        }

        return ContactsData.getInstance().getJsonArray(this);
    }

    /**
     * 城市列表
     *
     * @return
     */
    private String querycityList() {
        return ContactsData.getInstance().getCityList();
    }

    /**
     * 获取通话记录
     *
     * @param afterTimestemp
     * @return
     * @throws JSONException
     */
    private JSONArray queryCallLog(long afterTimestemp) throws JSONException {
        JSONArray jarray = CallLogsData.queryCallLog(this, afterTimestemp);
        return jarray;
    }

    @Override
    public void onDestroy() {

        // Engine teardown is queued to the pool; super.onDestroy runs without waiting for it.
        ThreadPoolManager.getInstance().addAsyncTask(new Runnable(){

            @Override
            public void run() {
                AILog.d(TAG, "onDestroy");
                if (mGrammarEngine != null) {
                    mGrammarEngine.destroy();
                    mGrammarEngine = null;
                }

                if (mDlgResEngine != null) {
                    mDlgResEngine.destroy();
                    mDlgResEngine = null;
                }
            }
        
        });
        

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service, so binding returns no interface.
        return null;
    }

    /**
     * 对话资源及语法资源更新结束发送广播
     */
    private void checkResUpdateEnd() {
        // Both listeners call this, and whichever finishes second triggers the completion
        // broadcast.
        if (mIsGramGenEnd && mIsDlgGenEnd) {
            mState = ResUpServState.RES_STATE_IDLE;
            sendBroadcastAndExitService(new Intent(ACTION_GRAM_UPDATE_COMPLETED));
        }
    }

    class GrammarListener implements AILocalGrammarListener {

        @Override
        public void onUpdateCompleted(String recordId, String path) {
            AILog.d(TAG, "onUpdateCompleted, gram gen result:" + path);
            long endGrammTimestemp = System.currentTimeMillis();
            AILog.d(TAG, "gen gramm time cost:" + (endGrammTimestemp - startGrammTimestemp) + " ,path:" + path);

            // The output path shows which grammar finished, by matching the file names given in
            // startASRResGen. When the call grammar is done, the contact grammar is started; when
            // the contact grammar is done, the grammar side is finished.
            if (path.contains("local.call.net.bin")) {
                // 生成contact语法
                ThreadPoolManager.getInstance().addAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        startASRResGen(GRAM_FILE_CONTACT, "local.contact.net.bin");
                    }
                });

            } else if (path.contains("local.contact.net.bin")) {
                // The state goes back to idle once both listeners have finished.
                mIsGramGenEnd = true;
                checkResUpdateEnd();
                // The record id and the upload use the contact grammar, which is the last one
                // built.
                MyApplication.getApplication().getLogUploadHelper().setGrammarId(recordId);
                MyApplication.getApplication().getLogUploadHelper().uploadGrammar(
                        ResUpdateService.this);
            }
        }

        @Override
        public void onInit(final int status) {
            AILog.d(TAG, "gram engine init:" + status);
            // The grammar engine treats only status 0 as success, while the dialog listener
            // accepts any status above -1.
            if (status == 0) {
                ThreadPoolManager.getInstance().addAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        // 先生成call语法，完成后再生成contact语法
                        startASRResGen(GRAM_FILE_CALL, "local.call.net.bin");
                    }
                });
            } else {
                Log.w(TAG, "LocalGrammarEngine init failed.");
                failGrammarGen();
            }
        }

        @Override
        public void onError(AIError arg0) {
            AILog.d(TAG, "gram engine error: " + arg0);
            failGrammarGen();
        }

        private void failGrammarGen() {
            // Sets the contact flag again so the next run rebuilds it, and marks the grammar side
            // done so the dialog result can still end this run.
            PrefHelper.getAndSetIsContactUpdated(ResUpdateService.this, true);
            mIsGramGenEnd = true;
            checkResUpdateEnd();
        }

    }

    class DlgResListener implements AIDialogListener {
        /**
         * Flags consumed by this run, fixed when the listener is created.
         */
        private boolean isUpdateContacts;
        private boolean isUpdateCallLog;

        public DlgResListener(boolean _updateContacts, boolean _updateCallLog) {
            isUpdateContacts = _updateContacts;
            isUpdateCallLog = _updateCallLog;
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(AIError error) {
            AILog.d(TAG, "dlgres engine error: " + error);
            failDlgResGen();
        }

        private void failDlgResGen() {
            // Only the flags this run cleared are set again.
            if (isUpdateContacts) {
                PrefHelper.getAndSetIsContactUpdated(ResUpdateService.this, true);
            }
            if (isUpdateCallLog) {
                PrefHelper.getAndSetIsCallLogUpdated(ResUpdateService.this, true);
            }
            mIsDlgGenEnd = true;
            checkResUpdateEnd();
        }

        @Override
        public void onReadyForSpeech() {
        }

        @Override
        public void onResults(AIResult results) {
            AILog.d(TAG, "dlg engine result");
            long endGenResTimestemp = System.currentTimeMillis();
            AILog.d(TAG, "gen res time cost:" + (endGenResTimestemp - startGenResTimestemp));
            FileUtil.saveStringToFile(Util.getExternalCacheDir(ResUpdateService.this) + File.separator + "res.log",
                    DateUtil.getCurrentTimeStamp() + "--\tdlgres gen result: " + results.getResultObject().toString()
                            + "\n\n", true);

            // commit writes synchronously before the completion check.
            shp.edit().putBoolean(ResUpdateService.IS_RES_UPDATED, true).commit(); // 更新资源完成

            // The gap timestamp is saved only when the call log was part of the request and
            // checkCallLogGap still holds.
            if (isUpdateCallLog && CallLogContentObserver.checkCallLogGap(ResUpdateService.this)) {
                CallLogContentObserver.saveCallLogGapTimestemp(ResUpdateService.this);
            }
            mIsDlgGenEnd = true;
            checkResUpdateEnd();
        }

        @Override
        public void onRecordReleased() {

        }

        @Override
        public void onRmsChanged(float volume) {
        }

        @Override
        public void onInit(int status) {
            AILog.d(TAG, "dlgres engine init: " + status);
            // The call log is included only if the gap check passes at this moment, so a
            // contacts-only request can carry no call log.
            if (status > -1) {
                ThreadPoolManager.getInstance().addAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        startDlgResGen(isUpdateContacts, isUpdateCallLog
                                && CallLogContentObserver.checkCallLogGap(ResUpdateService.this));
                    }
                });
            } else {
                failDlgResGen();
            }
        }
    }

}

/*
 * Tracks which resources are ready as bit flags in a FlagSetter and tells one onResChangeListener
 * when the set needed for the current audio channel is complete. Resource-update broadcasts set or
 * clear RES_KEL_READY, while audio channel events set or clear RES_AUDIO_CHANNEL_READY and switch
 * the channel type. Each flag addition may start the audio channel connection, then rechecks
 * readiness; each removal first reports a matching AIError. Call setResReadyListener and init
 * before events arrive, and destroy to clear all flags.
 */
package com.syrerel.auidoChan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.syrerel.DialogHandler;
import com.syrerel.MyApplication;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.receiver.ResUpdatedReceiver;
import com.syrerel.service.ResUpdateService;
import com.syrerel.util.FlagSetter;
import com.quavador.AIError;

public class ResManager {
    public static final String TAG = "ResManager";

    private Context mContext;
    private AudioChanManager mAudioChannelManager;

    private ResUpdatedReceiver mResUpdateReceiver;
    private FlagSetter mResChecker = new FlagSetter();
    private int mChannelType;

    private onResChangeListener mCallback;

    private volatile boolean mAudioChanListenerActive;

    private static ResManager mInstance;

    /**
     * Each flag is one bit so flags can be OR-ed together. Wired and phone channels both need
     * 0x07, which is contacts plus both grants; Bluetooth also needs the audio channel bit, giving
     * 0x0F.
     */
    public static final int RES_KEL_READY           = 0x01;
    public static final int RES_USER_GRANT_READY    = 0x02;
    public static final int RES_FLOW_GRANT_READY    = 0x04;
    public static final int RES_AUDIO_CHANNEL_READY = 0x08;
    public static final int RES_WIRED_ALL_READY     = RES_KEL_READY | RES_USER_GRANT_READY | RES_FLOW_GRANT_READY;
    public static final int RES_PHONE_ALL_READY     = RES_KEL_READY | RES_USER_GRANT_READY | RES_FLOW_GRANT_READY;
    public static final int RES_BT_ALL_READY        = RES_WIRED_ALL_READY | RES_AUDIO_CHANNEL_READY;

    public static final int ERRID_CONTACT_EMPTY     = 80001;
    public static final int ERRID_SCO_FAILED        = 80002;
    public static final int ERRID_AUDIO_CHANNEL_FAILED  = 80003;
    public static final int ERRID_USER_GRANT_LOSS   = 80004;
    public static final int ERRID_FLOW_GRANT_LOSS   = 80005;

    public static final String ERRDES_CONTACT_EMPTY = "联系人为空";
    public static final String ERRDES_SCO_FAILED    = "SCO连接断开";
    public static final String ERRDES_AUDIO_CHANNEL_FAILED  = "音频通道断开";
    public static final String ERRDES_USER_GRANT_LOSS = "用户授权丢失";
    public static final String ERRDES_FLOW_GRANT_LOSS = "流程授权丢失";

    public interface onResChangeListener {
        void onResReady();
        void onResFailed(AIError error);
        void onAudioChanChange(int chanType);
    }

    private AudioChanManager.AudioChanListener mOnAudioChanChangeListener = new AudioChanManager.AudioChanListener() {
        @Override
        public void onChanged(int chanType, int eventType, int extraCode) {
            // destroy clears this guard, so channel events arriving after it change nothing.
            if (!mAudioChanListenerActive) {
                return;
            }
            AILog.d(TAG, "channel:" + chanType + ", action:" + eventType);
            // Event type 2 is a channel switch. The new type is stored before the recheck because
            // isResReady picks its mask from mChannelType. Types 0 and 1 set or clear the audio
            // channel bit, and any other type is ignored.
            if (eventType == 2) {
                mChannelType = chanType;
                mCallback.onAudioChanChange(chanType);
                trigerResReadyCheck();
            } else if (eventType == 0) {
                addResFlag(RES_AUDIO_CHANNEL_READY);
            }
            else if (eventType == 1) {
                rmResFlag(RES_AUDIO_CHANNEL_READY);
            }
        }
    };

    private ResUpdatedReceiver.OnResUpdateListener mOnResUpdateListener
            = new ResUpdatedReceiver.OnResUpdateListener() {

        @Override
        public void onResUpdate(int type) {
            // Code 13 marks resources ready and also posts MSG_UPDATE_ENGINES to the application's
            // dialog handler. Code 14 only marks them ready. Code 15 clears the flag, which
            // reports ERRID_CONTACT_EMPTY through rmResFlag. Other codes are ignored.
            switch (type) {
                case 13: {
                    addResFlag(RES_KEL_READY);
                    Message.obtain(
                            MyApplication.getApplication().getDialogHandler(),
                            DialogHandler.MSG_UPDATE_ENGINES
                    ).sendToTarget();
                    break;
                }
                case 14: {
                    addResFlag(RES_KEL_READY);
                    break;
                }
                case 15: {
                    rmResFlag(RES_KEL_READY);
                    break;
                }
            }
        }
    };

    private ResManager(Context context) {
        mContext = context;
        mResUpdateReceiver = new ResUpdatedReceiver();
        mResUpdateReceiver.setOnResUpdateListener(mOnResUpdateListener);
        mAudioChannelManager = MyApplication.getApplication().getAudioChanManager();
    }

    /**
     * Creates the single instance on first use. The context passed in that first call is kept, and
     * contexts from later calls are ignored.
     */
    public static synchronized ResManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ResManager(context);
        }
        return mInstance;
    }

    public void init() {
        // The receiver is registered before any service is started below, so matching broadcasts
        // sent while those services run are caught.
        registerResupdateObserver();
        // start resUpdateService
        if (PrefHelper.isFirstStartedAfterUpgrade(mContext)) {
            // The first-start flag is cleared before the contact and call-log jobs start, so those
            // two jobs run only on the first init after an upgrade.
            PrefHelper.setIsFirstStartedAfterUpgrade(mContext, false);
            // start job for updating contacts
            mContext.startService(
                    new Intent("com.syrerel.syrerel.contactsupdate")
                            .setClassName(mContext.getPackageName(), ResUpdateService.class.getName())
            );
            // start job for updating call logs
            mContext.startService(
                    new Intent("com.syrerel.syrerel.calllogupdate")
                            .setClassName(mContext.getPackageName(), ResUpdateService.class.getName())
            );
        }
        // The guard is raised before registering, so events delivered during regListener are not
        // dropped.
        mAudioChanListenerActive = true;
        mAudioChannelManager.regListener(mOnAudioChanChangeListener);
        mContext.startService(
                new Intent("com.syrerel.syrerel.update_res")
                        .setClassName(mContext.getPackageName(), ResUpdateService.class.getName())
        );
        AILog.d(TAG, "ResUpdateService called!");
    }

    public void destroy() {
        // The guard is lowered first so no channel event can re-add the audio channel bit after
        // clearFlag.
        mAudioChanListenerActive = false;
        mResChecker.clearFlag();
        unregisterResupdateObserver();
    }

    public void connectAudioChan() {
        mAudioChannelManager.connect();
    }

    public void disConnectAudioChan() {
        mAudioChannelManager.disConnect();
    }

    public void setResReadyListener(onResChangeListener listener) {
        mCallback = listener;
    }

    /**
     * Example: with 0x02 already held, adding 0x04 lets the grant mask 0x06 pass, so connect runs
     * unless a connection is already up, and then readiness is rechecked.
     */
    public void addResFlag(int resFlag) {
        mResChecker.setFlag(resFlag);
        trigerGrantForScoCheck(resFlag);
        trigerResReadyCheck();
    }

    private void trigerGrantForScoCheck(int resFlag) {
        if (mResChecker.checkFlag(RES_USER_GRANT_READY | RES_FLOW_GRANT_READY)) {
            if (!mAudioChannelManager.isConnected()) {
                connectAudioChan();
            }
        }
    }

    /**
     * onResReady fires on every passing check, so repeated flag additions can report readiness
     * more than once.
     */
    private void trigerResReadyCheck() {
        boolean isResReady = isResReady();
        AILog.i(TAG, "is Res ready ? " + isResReady);
        if (isResReady && mCallback != null)
            mCallback.onResReady();
    }

    private boolean isResReady() {

        // Channel types 1 and 2 need 0x07 and type 4 needs 0x0F. Any other type, including 0
        // before the first switch event, needs only RES_KEL_READY.
        int checkFlag = RES_KEL_READY;
        switch (mChannelType) {
            case 1:
                checkFlag = RES_PHONE_ALL_READY;
                break;
            case 2:
                checkFlag = RES_WIRED_ALL_READY;
                break;
            case 4:
                checkFlag = RES_BT_ALL_READY;
                break;

        }

        return mResChecker.checkFlag(checkFlag);
    }

    public void rmResFlag(int resFlag) {
        // The failure is reported while the flag is still set. Removing RES_USER_GRANT_READY maps
        // to no error, so it stays silent.
        AIError error = getRequiredError(resFlag);
        if (error != null)
            mCallback.onResFailed(error);
        mResChecker.rmFlag(resFlag);
    }

    private AIError getRequiredError(int resFlag) {
        AIError error = null;
        // Only single-flag values match a case; combined masks return null.
        switch (resFlag) {
            case RES_KEL_READY:
                error = new AIError(ERRID_CONTACT_EMPTY, ERRDES_CONTACT_EMPTY);
                break;
            case RES_AUDIO_CHANNEL_READY:
                error = new AIError(ERRID_AUDIO_CHANNEL_FAILED, ERRDES_AUDIO_CHANNEL_FAILED);
                break;
            case RES_FLOW_GRANT_READY:
                error = new AIError(ERRID_FLOW_GRANT_LOSS, ERRDES_FLOW_GRANT_LOSS);
                break;
        }

        return error;
    }

    private void registerResupdateObserver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syrerel.syrerel.update_dlgres_completed");
        intentFilter.addAction("com.syrerel.syrerel.update_gram_completed");
        intentFilter.addAction("com.syrerel.syrerel.contacts_empty");
        // Registered on the application context, which unregisterResupdateObserver also uses, so
        // init must run before destroy.
        mContext.getApplicationContext().registerReceiver(mResUpdateReceiver, intentFilter);
    }

    private void unregisterResupdateObserver() {
        mContext.getApplicationContext().unregisterReceiver(mResUpdateReceiver);
    }

    /**
     * Returns the type from the last channel switch event, or 0 if none has arrived.
     */
    public int getConnectedHeadsetType() {
        return mChannelType;
    }
}

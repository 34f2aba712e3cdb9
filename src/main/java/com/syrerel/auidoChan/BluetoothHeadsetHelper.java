/*
 * Tracks Bluetooth headset connections and brings up the SCO voice audio link to a connected
 * headset, reporting each change both to a single BTHeadsetListener and as ordered app broadcasts.
 * A headset receiver watches connection state and vendor-specific events (a battery level among
 * them) and keeps mBluetoothDevice and mIsHeadsetConnected current. connecBluetoothSCO starts a
 * retry countdown, and each retry tick reopens the HEADSET profile proxy; once that proxy
 * connects, voice recognition is started on the first connected device and a separate receiver
 * watches SCO audio state. SCO audio events move the BluetoothState machine (idle, waiting,
 * connected) that decides whether a dropped link is retried, and the countdown reports failure
 * when it runs out.
 */
package com.syrerel.auidoChan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syrerel.common.util.AILog;
import com.syrerel.common.util.AndroidAPIUtils;
import com.syrerel.common.util.FileUtil;
import com.syrerel.util.Constant;
import com.syrerel.util.EnhanStatsEventUtils;
import com.syrerel.util.FlagSetter;
import com.quavador.common.Util;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class BluetoothHeadsetHelper {
    private static final String TAG = "BluetoothHeadsetHelper";
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothDevice mBluetoothDevice;
    private AudioManager mAudioManager;
    /**
     * True once a HEADSET profile-proxy request was accepted by the adapter, not once audio is
     * flowing; stopSco and startSco use it so the proxy is opened and closed only once.
     */
    private boolean mIsStarted = false;
    private boolean mIsScoConnected = false;
    private boolean mIsHeadsetConnected = false;
    /**
     * These two flags guard register and unregister calls, since unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private boolean mIsHeadsetReceiverReg = false;
    private boolean mIsSCOReceiverReg = false;
    private FlagSetter mProfileChecker = new FlagSetter();

    public static String ACTION_HEADSET_CONNECTED = "com.quavador.action.headset_connected";
    public static String ACTION_HEADSET_DISCONNECTED = "com.quavador.action.headset_disconnected";
    public static String ACTION_BLUETOOTH_SCO_CONNECTED = "com.quavador.action.bluetooth_sco_connected";
    public static String ACTION_BLUETOOTH_SCO_DISCONNECTED = "com.quavador.action.bluetooth_sco_disconnected";
    public static String ACTION_HEADSET_STATE_CHANGED = "com.quavador.action.headset_state_changed";
    public static String ACTION_HEADSET_BATTERY_LEVEL_CHANGED = "com.quavador.action.headset_battery_level_changed";
    /**
     * Stays at this value until the first battery vendor event arrives; getBatteryLevel returns it
     * as is.
     */
    private int mBatteryLevel = 10; // 初始值

    /**
     * FLAG_PROFILE_HEADSET is passed to onHeadsetConnected, which only writes it to the log.
     */
    private static final int FLAG_PROFILE_HEADSET = 1;
    private static final int FLAG_PROFILE_A2DP = 1 << 1;
    private static final int FLAG_PROFILE_ALL = FLAG_PROFILE_HEADSET
            | FLAG_PROFILE_A2DP;

    BTHeadsetListener mBTHeadsetListener;

    private static BluetoothHeadsetHelper mInstance;

    /**
     * Lazily creates a single shared instance; later calls return it and ignore their context and
     * listener arguments, so the first caller's listener receives all callbacks.
     */
    public static synchronized BluetoothHeadsetHelper getInstance(Context context, BTHeadsetListener listener) {
        if (mInstance == null) {
            mInstance = new BluetoothHeadsetHelper(context,listener);
        }
        return mInstance;
    }

    /**
     * getHeadSetDevice runs in the constructor, so a headset that is already connected is picked
     * up without waiting for a connection broadcast.
     */
    private BluetoothHeadsetHelper(Context context ,BTHeadsetListener listener) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mBTHeadsetListener=listener;
        getHeadSetDevice();
    }

    /**
     * Accepts a device as a headset only if its full device class is wearable headset, handsfree,
     * or equals the uncategorized major constant; any other class is ignored by the connect paths.
     */
    private boolean checkDevClass(BluetoothClass devClass) {
        if (Constant.ISDEBUG) {
            // The debug log reads mBluetoothDevice rather than the argument, so both callers
            // assign mBluetoothDevice before calling.
            FileUtil.saveStringToFile(Util.getExternalCacheDir(mContext) + File.separator + "bt_devices.log", "device name:" + mBluetoothDevice.getName() + " , device major class:" + mBluetoothDevice.getBluetoothClass().getMajorDeviceClass() + " , device class: " + mBluetoothDevice.getBluetoothClass().getDeviceClass() + "\n", true);
        }
        int classType = devClass.getDeviceClass();

        return (classType == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                || classType == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                || classType == BluetoothClass.Device.Major.UNCATEGORIZED);
    }

    /**
     * STATE_WAITING_SCO_CONNECT and STATE_SCO_CONNECTED both make an SCO drop start a retry;
     * STATE_IDLE means the link was released on purpose and a drop is ignored.
     */
    public enum BluetoothState {
        STATE_IDLE(0), //初始状态
        STATE_WAITING_SCO_CONNECT(1), //等待SCO连接上
        STATE_SCO_CONNECTED(2);//SCO已连接上

        private int value = 0;

        BluetoothState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Stays null until the first transferState call; onScoAudioDisconnected reads it.
     */
    BluetoothState mState;

    private void transferState(BluetoothState state) {
        AILog.d(TAG, "bluetooth module transfer to state:" + state);
        mState = state;
    }


    /**
     * Queries the current profile proxy rather than any cached flag; it returns false whenever
     * stopBluetooth11 has cleared the proxy.
     */
    private boolean checkConntedDev() {
        BluetoothHeadset headset = mBluetoothHeadset;
        if (headset == null) {
            AILog.e(TAG,"headset is null");
            return false;
        } else {

            List<BluetoothDevice> curDevList = headset.getConnectedDevices();

            return curDevList != null && curDevList.size() > 0;
        }
    }

    /**
     * Opens a HEADSET proxy only to detect a headset that was already connected at startup; it
     * does not register the SCO receiver or start audio.
     */
    private void getHeadSetDevice() {
        if (mBluetoothAdapter != null && mAudioManager.isBluetoothScoAvailableOffCall()) {
            mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                    AILog.d(TAG, "Profile listener onServiceDisconnected");
                }

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    AILog.d(TAG, "Profile listener onServiceConnected");
                    // Stores this proxy in the shared field, where mBluetoothProfileListener later
                    // closes it if a different proxy arrives.
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                    List<BluetoothDevice> lists = mBluetoothHeadset.getConnectedDevices();
                    // Only the first connected device is used; a class that fails the check leaves
                    // mBluetoothDevice set but does not mark the headset connected.
                    if (lists.size() > 0) {
                        mBluetoothDevice = lists.get(0);
                        BluetoothClass mBluetoothDeviceClass = mBluetoothDevice.getBluetoothClass();
                        AILog.i(TAG, "device name:" + mBluetoothDevice.getName() + " , device major class:" + (mBluetoothDeviceClass == null ? null : mBluetoothDeviceClass.getMajorDeviceClass()) + " , device class: " + (mBluetoothDeviceClass == null ? null : mBluetoothDeviceClass.getDeviceClass()));
                        if (mBluetoothDeviceClass != null) {
                            if (checkDevClass(mBluetoothDeviceClass)) {
                                onHeadsetConnected2();
                            }
                        }
                        onHeadsetServiceConnected();
                    }

                }
            }, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Marks the headset connected and moves to STATE_WAITING_SCO_CONNECT so a later SCO drop is
     * retried, then tells the listener and broadcasts.
     */
    private void onHeadsetConnected(int profile) {
        AILog.d(TAG, "profile:" + profile + " onnected");
        mIsHeadsetConnected = true;
        transferState(BluetoothState.STATE_WAITING_SCO_CONNECT);
        mBTHeadsetListener.onHeadsetConnected();
        Intent stateIntent = new Intent(ACTION_HEADSET_CONNECTED);
        // The extra is keyed by the ACTION_HEADSET_STATE_CHANGED string and carries true;
        // onHeadsetConnected2 sends the same broadcast without it.
        stateIntent.putExtra(ACTION_HEADSET_STATE_CHANGED, true);
        mContext.sendOrderedBroadcast(stateIntent, null);
    }

    private void onHeadsetConnected2() {
        AILog.d(TAG, "headsetConnected2");
        mIsHeadsetConnected = true;
        transferState(BluetoothState.STATE_WAITING_SCO_CONNECT);
        mBTHeadsetListener.onHeadsetConnected();
        Intent stateIntent = new Intent(ACTION_HEADSET_CONNECTED);
        mContext.sendOrderedBroadcast(stateIntent, null);
    }

    /**
     * Goes back to STATE_IDLE so a following SCO drop is not retried.
     */
    private void onHeadsetDisconnected() {
        AILog.d(TAG, "headsetDisconnected");
        mIsHeadsetConnected = false;
        transferState(BluetoothState.STATE_IDLE);
        sendHeadsetDisconnectedEvent();
    }

    private void onHeadsetServiceDisconnected() {
        AILog.i(TAG, "onHeadsetServiceDisConnected");
    }

    private void sendHeadsetDisconnectedEvent() {
        mBTHeadsetListener.onHeadsetDisConnected();
        Intent stateIntent = new Intent(ACTION_HEADSET_DISCONNECTED);
        mContext.sendOrderedBroadcast(stateIntent, null);
    }


    /**
     * Used both when an established SCO link drops and when the caller releases SCO on purpose.
     */
    private void sendSCODisconnectedEvent() {
        mBTHeadsetListener.onSCODisConnected();
        Intent stateIntent = new Intent(ACTION_BLUETOOTH_SCO_DISCONNECTED);
        mContext.sendOrderedBroadcast(stateIntent, null);
    }

    /**
     * The broadcast carries no level; receivers read it through getBatteryLevel.
     */
    private void onBatteryLevelChanged() {
        AILog.d(TAG, "batteryLevelChanged. level:" + mBatteryLevel);

        Intent stateIntent = new Intent(ACTION_HEADSET_BATTERY_LEVEL_CHANGED);
        mContext.sendOrderedBroadcast(stateIntent, null);
    }

    /**
     * Handles headset connection changes and vendor-specific headset events;
     * registerHeadsetReceiver decides which actions reach it.
     */
    private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action
                    .equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra defaults to disconnected, which clears the device.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                AILog.d(TAG, " Action = " + action + " State = " + state);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    // The device is stored before the class check, so getConnectedHeadsetName can
                    // name a device that was never reported as connected.
                    mBluetoothDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothClass bc = mBluetoothDevice.getBluetoothClass();

                    if (bc != null) {
                        if (checkDevClass(bc)) {
                            onHeadsetConnected(FLAG_PROFILE_HEADSET);
                        }
                    }

                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    // Any headset disconnect clears the device and state, whichever device sent
                    // it.
                    mBluetoothDevice = null;
                    onHeadsetDisconnected();
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE,
                        BluetoothA2dp.STATE_DISCONNECTED);
                if (state == BluetoothA2dp.STATE_CONNECTED) {
                }
            } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                Bundle myBundle = intent.getExtras();

                String aString = myBundle.getString(
                        BluetoothDevice.EXTRA_DEVICE);
                String aString1 = myBundle.getString(
                        BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
                int aInteger1 = myBundle.getInt(
                        BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE);
                Object[] avl = (Object[]) myBundle.get(
                        BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                // Needs at least two arguments: a keyword first and a value second.
                if (avl != null && avl.length > 1) {
                    String event = (String) avl[0];

                    Log.i(TAG, "EXTRA_DEVICE:" + aString + "\n " + "EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD:" + aString1 + "\n " + "EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE:" + aInteger1);
                    Log.i(TAG, "args:" + (avl != null ? avl.length : null) + "event:" + event);
                    // The first argument is lowercased with Locale.US so the match does not depend
                    // on the user's locale; only this keyword updates the battery level.
                    if (TextUtils.equals("foo", (avl[0] + "").toLowerCase(Locale.US))) {
                        try {
                            // A second argument that is not an Integer throws ClassCastException,
                            // which is caught, so the stored level and the broadcast are left
                            // unchanged.
                            int level = (Integer) avl[1];
                            mBatteryLevel = level;
                            onBatteryLevelChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    /**
     * Idempotent while registered; unregisterHeadsetReceiver clears the flag so a later call
     * registers again.
     */
    public void registerHeadsetReceiver() {
        if (!mIsHeadsetReceiverReg) {
            AILog.d(TAG, "registerHeadsetReceiver");
            mIsHeadsetReceiverReg = true;
            IntentFilter headsetFilter = new IntentFilter();
            // An intent matches a filter only if all of its categories are in the filter, so this
            // category lets vendor-specific events that carry it through, while connection
            // broadcasts without categories still match.
            headsetFilter.addCategory("android.bluetooth.headset.intent.category.companyid.10");

            headsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            headsetFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);

            mContext.registerReceiver(mHeadsetBroadcastReceiver, headsetFilter);
        }
    }

    /**
     * Receives SCO audio state changes; registerSCOReceiver adds it only once a profile proxy from
     * startBluetooth11 connects.
     */
    private BroadcastReceiver mBluetoothScoBroadcastReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing state extra counts as audio disconnected, which drives the retry logic.
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
            AILog.d(TAG, " Action = " + action + " State = " + state);

            // Intermediate states such as connecting match neither branch and are ignored.
            if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                onScoAudioConnected();
            } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                onScoAudioDisconnected();
            }
        }
    };

    /**
     * Called from mBluetoothProfileListener.onServiceConnected and undone in stopBluetooth11, so
     * SCO events are received only while that proxy is held.
     */
    private void registerSCOReceiver() {
        if (!mIsSCOReceiverReg) {
            AILog.d(TAG, "registerSCOReceiver");
            mIsSCOReceiverReg = true;
            mContext.registerReceiver(
                    mBluetoothScoBroadcastReceiver, new IntentFilter(
                            BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        }
    }

    private void unregisterSCOReceiver() {
        if (mIsSCOReceiverReg) {
            AILog.d(TAG, "unregisterSCOReceiver");
            mIsSCOReceiverReg = false;
            mContext.unregisterReceiver(mBluetoothScoBroadcastReceiver);
        }
    }

    /**
     * Unlike unregisterSCOReceiver, this path does not catch IllegalArgumentException; the flag is
     * what prevents a second unregister.
     */
    public void unregisterHeadsetReceiver() {
        if (mIsHeadsetReceiverReg) {
            mIsHeadsetReceiverReg = false;
            mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
        }
    }

    /**
     * Returns true if the proxy request was accepted; the audio link itself is reported later
     * through the SCO receiver.
     */
    private boolean startSco() {
        AILog.i(TAG, "startSco()," + mIsStarted);
        if (!mIsStarted) {
            mIsStarted = true;
            // The flag is overwritten with the request result, so a refused request leaves it
            // false and the next retry tick tries again.
            mIsStarted = startBluetooth11();
        }
        return mIsStarted;
    }

    /**
     * Closing the proxy also stops voice recognition and unregisters the SCO receiver, through
     * stopBluetooth11.
     */
    private void stopSco() {
        AILog.i(TAG, "stopSco()," + mIsStarted);
        if (mIsStarted) {
            mIsStarted = false;
            stopBluetooth11();
        }
    }

    public boolean isScoConnnected() {
        AILog.d(TAG, "isScoConnected:" + mIsScoConnected);
        return mIsScoConnected;
    }

    /**
     * If the flag is false but the current proxy lists a connected device, the flag is corrected
     * to true; it is never corrected to false here.
     */
    public boolean isHeadsetConnected() {
        if (!mIsHeadsetConnected && checkConntedDev()) {
            AILog.w(TAG, "isHeadsetConnected:" + mIsHeadsetConnected + ", but there are connected device");
            mIsHeadsetConnected = true;
        }


        return mIsHeadsetConnected;
    }

    /**
     * Both checks must pass; the SCO flag is set as soon as audio connects, before the delayed
     * listener callback.
     */
    public boolean isHeadsetAndScoConnected() {
        return isHeadsetConnected() && isScoConnnected();
    }

    /**
     * Returns null when no device is known.
     */
    public String getConnectedHeadsetName() {
        return mBluetoothDevice == null ? null : mBluetoothDevice.getName();
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Returns an empty Bundle when no device is known; otherwise name and address, class values
     * when present, and type on API 18 and above.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public Bundle getConnectedHeadsetInfo() {
        Bundle bundle = new Bundle();
        if (mBluetoothDevice != null) {
            bundle.putString("name", mBluetoothDevice.getName());
            BluetoothClass bluetoothClass = mBluetoothDevice.getBluetoothClass();
            if (bluetoothClass != null) {
                bundle.putInt("major class", bluetoothClass.getMajorDeviceClass());
                bundle.putInt("device class", bluetoothClass.getDeviceClass());
            } else {
                // A missing class is only logged as a stack trace; the bundle is still returned
                // without class keys.
                try {
                    throw new Exception("ERROR:BluetoothHeadsetHelper BluetoothDevice getBluetoothClass is null.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bundle.putString("address", mBluetoothDevice.getAddress());
            if (AndroidAPIUtils.isAboveAPI18()) {
                bundle.putInt("type", mBluetoothDevice.getType());
            }
        }
        return bundle;
    }

    /**
     * Turns SCO routing on and forces MODE_NORMAL only if the current mode differs.
     */
    public void setModeNormal() {
        mAudioManager.setBluetoothScoOn(true);
        if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Created while the helper is constructed, so it posts to that thread's Looper; it delivers
     * only the delayed SCO-connected notification.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCO_CONNECT:
                    notifyScoAudioConnected();
                    break;

                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    private static final int MSG_SCO_CONNECT = 0;

    /**
     * Does not connect anything; it only repeats the connected callback when isHeadsetConnected
     * reports a headset.
     */
    public void conncetBluetoothHeadset() {
        if (isHeadsetConnected()) {
            mBTHeadsetListener.onHeadsetConnected();
        }
    }

    /**
     * Runs 800 ms after the audio-connected event, from mHandler.
     */
    private void notifyScoAudioConnected() {
        mBTHeadsetListener.onSCOConnected();
        Intent stateIntent = new Intent(ACTION_BLUETOOTH_SCO_CONNECTED);
        mContext.sendOrderedBroadcast(stateIntent, null);
        EnhanStatsEventUtils.resError(mContext, "sco_ok", null);
    }

    /**
     * Marks SCO connected and stops the retry countdown so no further stop/start cycles reset the
     * new link.
     */
    private void onScoAudioConnected() {
        AILog.d(TAG, "onScoAudioConnected");
        transferState(BluetoothState.STATE_SCO_CONNECTED);
        mScoCountDownRetry.stopRetryTimer();
        // 延迟处理
        mHandler.removeMessages(MSG_SCO_CONNECT);
        // Removing any pending message first means repeated audio-connected events within 800 ms
        // produce one notification, and an audio drop in that window cancels it.
        mHandler.sendEmptyMessageDelayed(MSG_SCO_CONNECT, 800);

        mIsScoConnected = true;
    }

    /**
     * Tears the link down first, then the current state decides whether to retry.
     */
    private void onScoAudioDisconnected() {
        // Cancels a pending connected notification so a link that dropped within 800 ms is never
        // reported as connected.
        mHandler.removeMessages(MSG_SCO_CONNECT);
        mIsScoConnected = false;
        AILog.d(TAG, "ScoDisconnected, state:" + mState);
        mScoCountDownRetry.stopRetryTimer();
        // Closes the proxy and unregisters the SCO receiver; a retry tick opens them again.
        stopSco();
        // Both non-idle states restart the countdown with a 600 ms delay; only a drop after the
        // link was up also tells the listener and broadcasts.
        if (mState.equals(BluetoothState.STATE_WAITING_SCO_CONNECT)) {
            // 正在等待连接上SCO
            mScoCountDownRetry.startRetryTimer(600);
        } else if (mState.equals(BluetoothState.STATE_SCO_CONNECTED)) {
            // SCO连接上后断掉，可能是蓝牙出问题了
            mScoCountDownRetry.startRetryTimer(600);
            sendSCODisconnectedEvent();
        } else if (mState.equals(BluetoothState.STATE_IDLE)) {
            // 主动断开SCO，后者用户场景，all is fine
        }
    }

    /**
     * Reached when the countdown runs out without onScoAudioConnected stopping it; back in
     * STATE_IDLE, later drops are not retried.
     */
    private void onScoRetryFailed() {
        mIsScoConnected = false;
        transferState(BluetoothState.STATE_IDLE);
        mBTHeadsetListener.onSCOConnectFaild();
        AILog.e(TAG, "Sco Retry Failed");
    }

    private void onHeadsetServiceConnected() {
        AILog.i(TAG, "onHeadsetServiceConnected");
    }


    /**
     * getProfileProxy returns whether the request was accepted; the proxy arrives later in
     * mBluetoothProfileListener.
     */
    @TargetApi(11)
    private boolean startBluetooth11() {
        AILog.i(TAG, "startBluetooth11");
        // Short-circuits to false without an adapter or when off-call SCO is not supported, so no
        // proxy is requested.
        return mBluetoothAdapter != null && mAudioManager.isBluetoothScoAvailableOffCall()
                && mBluetoothAdapter.getProfileProxy(mContext, mBluetoothProfileListener, BluetoothProfile.HEADSET);
    }


    /**
     * Receives the proxy opened by startBluetooth11, and starts the audio link by starting voice
     * recognition on the headset.
     */
    private BluetoothProfile.ServiceListener mBluetoothProfileListener = new BluetoothProfile.ServiceListener() {

        // Losing the profile service closes the proxy state through stopSco; the retry countdown,
        // if running, will reopen it.
        @Override
        public void onServiceDisconnected(int profile) {
            AILog.d(TAG, "Profile listener onServiceDisconnected");
            onHeadsetServiceDisconnected();
            stopSco();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            AILog.d(TAG, "Profile listener onServiceConnected");
            // Registered before voice recognition starts so the resulting audio state change is
            // not missed.
            registerSCOReceiver();
            // A different proxy left over, such as one opened by getHeadSetDevice, is closed
            // before the field is replaced.
            if (mBluetoothHeadset != null && mBluetoothHeadset != proxy) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            }
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> lists = mBluetoothHeadset.getConnectedDevices();
            if (lists.size() > 0) {
                mBluetoothDevice = lists.get(0);
                BluetoothClass mBluetoothDeviceClass = mBluetoothDevice.getBluetoothClass();
                AILog.i(TAG, "device name:" + mBluetoothDevice.getName() + " , device major class:" + (mBluetoothDeviceClass == null ? null : mBluetoothDeviceClass.getMajorDeviceClass()) + " , device class: " + (mBluetoothDeviceClass == null ? null : mBluetoothDeviceClass.getDeviceClass()));
                // Voice recognition is started only for a device that passes the class check; on
                // Android this also opens the SCO audio link, reported through the SCO receiver.
                if (mBluetoothDeviceClass != null && checkDevClass(mBluetoothDeviceClass)) {

                    if (mBluetoothHeadset != null) {
                        mBluetoothHeadset.startVoiceRecognition(mBluetoothDevice);

                    }
                }
                onHeadsetServiceConnected();
            }
        }
    };


    /**
     * Safe to call with no proxy held; it does nothing in that case.
     */
    @TargetApi(11)
    protected void stopBluetooth11() {
        AILog.i(TAG, "stopBluetooth11");
        if (mBluetoothHeadset != null) {

            // Cleared here too because the receiver is unregistered next and will not see the
            // audio-disconnected event.
            mIsScoConnected = false;
            mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
            try {
                unregisterSCOReceiver();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // After closing, the proxy field is null, so checkConntedDev returns false until a new
            // proxy connects.
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
    }


    /**
     * Triangular schedule: n = 1, 2, 3, 4, 5, 6 gives 1, 2, 4, 7, 11, 16, so the gap between retry
     * points grows by one tick each time.
     */
    private int getTickCount(int n) {
        return (n - 1) * n / 2 + 1;
    }

    /**
     * getTickCount(6) is 16, so the countdown runs 16 × 200 = 3200 ms with a 200 ms tick.
     */
    private SCOCountDownTimer mScoCountDownRetry = new SCOCountDownTimer(getTickCount(6) * 200, 200);

    /**
     * Retries SCO by closing and reopening the profile proxy at growing tick gaps, and reports
     * failure when the countdown ends.
     */
    class SCOCountDownTimer extends CountDownTimer {

        private int tickCount = 0;
        private int fireCount = 0;
        private int lastTickCount = 0;
        private long mDelayMilli = 0;
        private long mMillisInFuture = 0;
        private boolean mIsCountDownOn = false;

        /**
         * The total length is kept because onTick gets only the remaining time, and elapsed time
         * is derived from it.
         */
        public SCOCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mMillisInFuture = millisInFuture;
        }

        /**
         * Does nothing while already running, so the delay of a second call is ignored; otherwise
         * it resets all counters and restarts from the full duration.
         */
        public void startRetryTimer(long delayMilli) {
            if (!mIsCountDownOn) {
                mIsCountDownOn = true;
                fireCount = 0;
                tickCount = 0;
                lastTickCount = 0;
                mDelayMilli = delayMilli;
                super.start();
            }
        }

        /**
         * Cancelling does not call onFinish, so a stopped timer never reports failure.
         */
        public void stopRetryTimer() {
            if (mIsCountDownOn) {
                mIsCountDownOn = false;
                super.cancel();
            }
        }

        /**
         * Returns 0 when tickCount reaches the next schedule point; e.g. with fireCount 2 the next
         * point is getTickCount(3) = 4, and fireCount becomes 3.
         */
        private int checkFire() {
            int ret = -1;
            int shouldTick = getTickCount(fireCount + 1);
            if (tickCount >= shouldTick) {
                fireCount += 1;
                ret = 0;
            }
            return ret;
        }

        /**
         * The first retry always passes; later ones need at least 3 ticks (600 ms) since the last
         * one, since two ticks give only 400 ms, below 500.
         */
        private boolean checkFireInterval(int tickCount, int lastTickCount) {
            boolean ret = false;
            if (lastTickCount == 0) {
                ret = true;
            } else {
                if ((tickCount - lastTickCount) * 200 >= 500) {
                    ret = true;
                }
            }

            return ret;
        }

        /**
         * Called from onFinish.
         */
        private void finishFire() {
            mIsCountDownOn = false;
            onScoRetryFailed();
            AILog.d(TAG, "SCO连不上了！！");
        }

        /**
         * Trace with delay 0: ticks 1, 2, 4, 7 and 11 hit schedule points; tick 1 retries, tick 2
         * is only 1 tick after it and is skipped, then ticks 4, 7 and 11 retry (gaps of 3, 3 and 4
         * ticks).
         */
        @TargetApi(11)
        @Override
        public void onTick(long milli) {
            // checkFire runs before the delay check, so schedule points that fall in the delay
            // window are used up rather than postponed.
            tickCount += 1;
            int ret = checkFire();
            // Elapsed time is total minus remaining; ticks before mDelayMilli has passed do
            // nothing.
            if (mMillisInFuture - milli < mDelayMilli) {
                AILog.d(TAG, "onTick, ingore this time");
            } else if (ret == 0) {
                if (checkFireInterval(tickCount, lastTickCount)) {
                    // stopSco first closes any proxy still held, so startSco always makes a fresh
                    // request.
                    stopSco();
                    startSco();
                    lastTickCount = tickCount;
                    AILog.d(TAG, "tickCount:" + tickCount + ", fireCount:" + fireCount + ", escapeTime:" + (mMillisInFuture - milli));
                }
            }
        }

        /**
         * Reports failure unless stopRetryTimer cancelled the countdown first.
         */
        @Override
        public void onFinish() {
            finishFire();
        }
    }

    /**
     * Does nothing when off-call SCO is not supported; otherwise a retry countdown with no delay
     * is started, and its first tick opens the proxy.
     */
    public void connecBluetoothSCO() {
        AILog.i(TAG, "connectBluetoothSco");

        if (mAudioManager.isBluetoothScoAvailableOffCall()) {
            if (!isScoConnnected()) {
                transferState(BluetoothState.STATE_WAITING_SCO_CONNECT);
                // Already connected: the state is fixed up and the listener told right away,
                // without the 800 ms delay.
                mScoCountDownRetry.startRetryTimer(0);
            } else {
                transferState(BluetoothState.STATE_SCO_CONNECTED);

                mBTHeadsetListener.onSCOConnected();
            }
        }
    }

    /**
     * State goes to STATE_IDLE so any later SCO drop is treated as intentional and not retried.
     */
    private void disconnBluetoothSCO() {
        transferState(BluetoothState.STATE_IDLE);

        mScoCountDownRetry.stopRetryTimer();
    }

    /**
     * The disconnected event is sent first, then the link is closed, then state goes idle and any
     * retry countdown is cancelled.
     */
    public void releaseBluetoothSCO() {
        sendSCODisconnectedEvent();
        stopSco();
        disconnBluetoothSCO();
    }

    /**
     * Uses a temporary proxy of its own that is closed at once, leaving mBluetoothHeadset
     * untouched; it starts and then stops voice recognition on the current device.
     */
    public void  forceMockResponseVoiceCommand(){
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int i) {
                }

                @Override
                public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                    BluetoothHeadset mTmpHeadset = (BluetoothHeadset)bluetoothProfile;
                    if(mTmpHeadset != null) {
                        mTmpHeadset.startVoiceRecognition(mBluetoothDevice);
                        mTmpHeadset.stopVoiceRecognition(mBluetoothDevice);
                        AILog.d(TAG, "stop Voice Recognition");
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mTmpHeadset);
                    }

                }
            },BluetoothProfile.HEADSET);
        }
    }
    
    /**
     * All callbacks go to the single listener given to the first getInstance call.
     */
    public interface BTHeadsetListener {

        void onHeadsetConnected();

        void onHeadsetDisConnected();

        void onSCOConnected();

        void onSCOConnectFaild();

        void onSCODisConnected();

    }
}

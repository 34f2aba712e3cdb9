/*
 * Tracks which audio route is available (no headset, wired or Bluetooth) and whether the resources
 * that route needs are held, and reports changes to one registered AudioChanListener. Bluetooth
 * helper callbacks, audio-focus callbacks and the public connect, disConnect and clean calls all
 * become ChannelEvent messages posted to a Handler on the looper given at first getInstance, so
 * event-driven changes run one at a time on that looper. Available routes are bits in one
 * FlagSetter and getPriorType picks the highest, so Bluetooth wins over wired and wired over none.
 * Held resources (the SCO link and audio focus) are bits in a second FlagSetter, and each change
 * there re-evaluates readiness for the current route. Device info, battery level and voice-command
 * type are read through the headset helpers and HeadsetDataProvider.
 */
package com.syrerel.auidoChan;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrerel.common.util.AILog;
import com.syrerel.util.AudioAgent;
import com.syrerel.util.FlagSetter;

public class AudioChanManager {

    public static final String TAG = "AudioChanManager";

    /**
     * The only error code passed to onChanged in this class; every callback here reports it.
     */
    public static final int CHAN_ERR_NONE = 0;

    /**
     * Action codes sent with onChanged: ENABLE and DISABLE come from checkChanReady after each
     * resource change, and CHANGED comes from onAudioChanChanged when the preferred route
     * switches.
     */
    public static final int CHAN_ACTION_ENABLE = 0;
    public static final int CHAN_ACTION_DISABLE = 1;
    public static final int CHAN_ACTION_CHANGED = 2;

    /**
     * Route bits whose numeric order also serves as priority: getPriorType returns the highest set
     * bit, and the wired handlers compare types with < and >, so BT 4 outranks WIRED 2, which
     * outranks NONE 1.
     */
    public static final int HEADSET_TYPE_NONE = 1;
    public static final int HEADSET_TYPE_WIRED = 1 << 1;
    public static final int HEADSET_TYPE_BT = 1 << 2;

    /**
     * Number of route bits getPriorType scans, bit positions 2 down to 0.
     */
    private static final int HEADSET_TYPE_NUM = 3;

    /**
     * Resource bits kept in mChanResChecker; the READY masks below are what checkChanReady
     * compares per route: Bluetooth uses SCO plus focus (1|2 = 3), while none and wired use focus
     * alone (2).
     */
    private static final int CHAN_RES_SCO = 1;
    private static final int CHAN_RES_AUDIO_FOCUS = 1 << 1;
    private static final int CHAN_RES_NONE_READY = CHAN_RES_AUDIO_FOCUS;
    private static final int CHAN_RES_BT_READY = CHAN_RES_SCO | CHAN_RES_AUDIO_FOCUS;
    private static final int CHAN_RES_WIRED_READY = CHAN_RES_AUDIO_FOCUS;

    /**
     * chanType is a HEADSET_TYPE value, or 0 when getPriorType finds no route bit; action is a
     * CHAN_ACTION value.
     */
    public interface AudioChanListener {
        void onChanged(int chanType, int action, int errCode);
    }

    public enum ChannelState {
        STATE_IDLE(0),
        STATE_ERROR(0X5);

        private int value;
        ChannelState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values double as Message.what codes for mHandler, so they must stay distinct;
     * getEventByValue maps a code back to its constant.
     */
    public enum ChannelEvent {
        EVENT_INIT(0),

        EVENT_CONNECT(1),
        EVENT_DISCONNECT(2),
        EVENT_HEADSET_CONNECTED(3),
        EVENT_HEADSET_DISCONNECTED(4),
        EVENT_SCO_CONNECTED(5),
        EVENT_SCO_DISCONNECTED(6),
        EVENT_SCO_CONNECT_FAIL(7),
        EVENT_WIRED_CONNECTED(8),
        EVENT_WIRED_DISCONNECTED(9),
        EVENT_AUDIO_FOCUS_GAIN(10),
        EVENT_AUDIO_FOCUS_LOST(11),
        EVENT_CLEAN(12),
        EVENT_MAX(13);

        private int value;
        ChannelEvent(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over values(); an unknown code returns null, which the handler logs and
         * then drops.
         */
        public static ChannelEvent getEventByValue(int value) {
            for (ChannelEvent event : ChannelEvent.values()) {
                if (value == event.getValue()) {
                    return event;
                }
            }
            return null;
        }
    }

    /**
     * Created by the two-argument getInstance; the no-argument overload returns null until that
     * has run.
     */
    private static AudioChanManager mInstance;
    private AudioChanListener mAudioChanListener;
    private BluetoothHeadsetHelper mBtHeadsetHelper;
    private WiredHeadsetHelper mWiredHeadsetHelper;
    private AudioManager mAudioManager;
    /**
     * Mask of available routes; init sets NONE, and the code here only ever removes the WIRED and
     * BT bits.
     */
    private FlagSetter mTypeChecker = new FlagSetter();
    /**
     * One mask of held resources shared by all routes, not kept per route, so a route switch keeps
     * whatever bits were already set.
     */
    private FlagSetter mChanResChecker = new FlagSetter();
    private ChannelState mState;
    private AudioAgent  mAudioAgent;
    private HeadsetDataProvider mHeadsetDataProvider;
    private Handler mHandler;
    /**
     * A field initializer runs before the constructor body, so this listener already exists when
     * it is handed to BluetoothHeadsetHelper.getInstance.
     */
    private BluetoothHeadsetHelper.BTHeadsetListener mBTHeadsetListener = createBTHeadsetListener();

    /**
     * Routes focus callbacks through the handler so focus changes are applied on the same looper
     * as every other event.
     */
    private class AudioAgentListener implements AudioAgent.OnAudioAgentListener {
        @Override
        public void onAudioFocusLoss() {
            sendEvent(ChannelEvent.EVENT_AUDIO_FOCUS_LOST);
        }

        @Override
        public void onAudioFocusGain() {
            sendEvent(ChannelEvent.EVENT_AUDIO_FOCUS_GAIN);
        }
    };

    /**
     * Context and looper are used only on the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static synchronized AudioChanManager getInstance(Context context, Looper looper){
        if (mInstance == null) {
            mInstance = new AudioChanManager(context, looper);
        }

        return mInstance;
    }

    public static synchronized AudioChanManager getInstance(){
        return mInstance;
    }

    /**
     * The handler is created first because init calls chanRequestAudioFocus, which posts through
     * sendEvent and therefore needs mHandler.
     */
    private AudioChanManager(Context context, Looper looper){
        mHandler = createInnerHandler(looper);
        mAudioAgent = new AudioAgent(context, new AudioAgentListener());
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mBtHeadsetHelper = BluetoothHeadsetHelper.getInstance(context, mBTHeadsetListener);
        mWiredHeadsetHelper = WiredHeadsetHelper.getInstance(context, mHandler);
        mHeadsetDataProvider = HeadsetDataProvider.getInstance(context);

        init();
    }

    private Handler createInnerHandler(Looper looper) {
        Handler handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // A what value outside ChannelEvent prints a stack trace and the message is
                // ignored.
                ChannelEvent event = ChannelEvent.getEventByValue(msg.what);
                if (null == event) {
                    try
                    {
                        throw new Exception("ERROR: TTSEvent is NULL, msg.what:" + msg.what);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    return;
                }

                // The route is captured before the switch so that cases can compare it with the
                // route after they change the mask.
                int headsetType = getPriorType();
                AILog.d(TAG, "Event: " + event.name());
                switch (event) {
                    case EVENT_INIT: {
                    }
                    break;

                    // Bluetooth opens SCO, while none and wired both go to the wired helper; focus
                    // is requested in every case, and a granted request posts
                    // EVENT_AUDIO_FOCUS_GAIN.
                    case EVENT_CONNECT: {
                        if (headsetType == HEADSET_TYPE_BT) {
                            // 创建SCO连接
                            mBtHeadsetHelper.connecBluetoothSCO();
                        } else if (headsetType == HEADSET_TYPE_NONE || headsetType == HEADSET_TYPE_WIRED) {
                            // 切换有线耳机
                            mWiredHeadsetHelper.connectHeadset();
                        }
                        chanRequestAudioFocus();
                    }
                    break;

                    case EVENT_DISCONNECT: {
                        // Clearing the focus bit triggers a DISABLE callback for the route; focus
                        // itself is not abandoned here, whereas EVENT_CLEAN does abandon it.
                        rmChanResFlag(getPriorType(), CHAN_RES_AUDIO_FOCUS);
                        if (headsetType == HEADSET_TYPE_BT) {
                            // 释放SCO连接
                            AILog.i(TAG, "release bt sco !!!");
                            mBtHeadsetHelper.releaseBluetoothSCO();
                        } else {
                            trackInvalidState(event);
                        }
                    }
                    break;

                    // Each bit cleared produces its own readiness callback, and both happen before
                    // SCO is released and focus is abandoned.
                    case EVENT_CLEAN: {
                        rmChanResFlag(getPriorType(), CHAN_RES_SCO);
                        rmChanResFlag(getPriorType(), CHAN_RES_AUDIO_FOCUS);
                        if (headsetType == HEADSET_TYPE_BT) {
                            // 释放SCO连接
                            mBtHeadsetHelper.releaseBluetoothSCO();
                        }
                        mAudioAgent.abandonAudioFocus();
                    }
                    break;

                    // Marks Bluetooth available, reports the route change, then queues
                    // EVENT_CONNECT so that SCO and focus are requested for the new route.
                    case EVENT_HEADSET_CONNECTED: {
                        addHeadsetType(HEADSET_TYPE_BT);
                        onAudioChanChanged(getPriorType());
                        sendEvent(ChannelEvent.EVENT_CONNECT);
                    }
                    break;

                    case EVENT_HEADSET_DISCONNECTED: {
                        rmHeadsetType(HEADSET_TYPE_BT);
                        onAudioChanChanged(getPriorType());
                    }
                    break;

                    // SCO counts toward readiness only while Bluetooth is the preferred route;
                    // otherwise the event is only logged.
                    case EVENT_SCO_CONNECTED: {
                        if (headsetType == HEADSET_TYPE_BT) {
                            addChanResFlag(headsetType, CHAN_RES_SCO);
                        } else {
                            trackInvalidState(event);
                        }
                    }
                    break;

                    case EVENT_SCO_DISCONNECTED:
                    case EVENT_SCO_CONNECT_FAIL: {
                        if (headsetType == HEADSET_TYPE_BT) {
                            rmChanResFlag(headsetType, CHAN_RES_SCO);
                        } else {
                            // Clears the SCO bit directly, skipping the readiness callback,
                            // because the none and wired ready masks do not include SCO.
                            mChanResChecker.rmFlag(CHAN_RES_SCO);
                            trackInvalidState(event);
                        }
                    }
                    break;

                    case EVENT_WIRED_CONNECTED: {
                        addHeadsetType(HEADSET_TYPE_WIRED);
                        int nowHeadsetType = getPriorType();
                        // Reports only when plugging in raised the priority, e.g. NONE 1 to WIRED
                        // 2; with BT 4 already preferred the result stays 4 and nothing is
                        // reported.
                        if (nowHeadsetType > headsetType) {
                            onAudioChanChanged(getPriorType());
                        }
                    }
                    break;

                    case EVENT_WIRED_DISCONNECTED: {
                        rmHeadsetType(HEADSET_TYPE_WIRED);
                        int nowHeadsetType = getPriorType();
                        // Reports only when unplugging lowered the priority, e.g. WIRED 2 to NONE
                        // 1; if Bluetooth stays preferred, nothing is reported.
                        if (nowHeadsetType < headsetType) {
                            onAudioChanChanged(getPriorType());
                        }
                    }
                    break;

                    case EVENT_AUDIO_FOCUS_GAIN: {
                        addChanResFlag(getPriorType(), CHAN_RES_AUDIO_FOCUS);
                    }
                    break;

                    case EVENT_AUDIO_FOCUS_LOST: {
                        rmChanResFlag(getPriorType(), CHAN_RES_AUDIO_FOCUS);
                    }
                    break;

                    default:
                        break;
                }

                AILog.d(TAG, "change to headsetType:" + getPriorType());
            }
        };

        return handler;
    }

    /**
     * Each Bluetooth helper callback maps to one ChannelEvent and is posted, which leaves every
     * state change to the handler.
     */
    private BluetoothHeadsetHelper.BTHeadsetListener createBTHeadsetListener(){
        BluetoothHeadsetHelper.BTHeadsetListener listener = new BluetoothHeadsetHelper.BTHeadsetListener(){
            @Override
            public void onHeadsetConnected() {
                sendEvent(ChannelEvent.EVENT_HEADSET_CONNECTED);
            }
            @Override
            public void onHeadsetDisConnected() {
                // 蓝牙耳机已断开
                sendEvent(ChannelEvent.EVENT_HEADSET_DISCONNECTED);
            }
            @Override
            public void onSCOConnected() {
                // sco已连接
                sendEvent(ChannelEvent.EVENT_SCO_CONNECTED);
            }
            @Override
            public void onSCODisConnected() {
                // sco已断开
                sendEvent(ChannelEvent.EVENT_SCO_DISCONNECTED);
            }
            @Override
            public void onSCOConnectFaild() {
                sendEvent(ChannelEvent.EVENT_SCO_CONNECT_FAIL);
            }
        };
        return listener;
    }

    /**
     * Seeds the route mask synchronously from the current device state, with NONE always set, and
     * then asks for focus.
     */
    private void init() {
        addHeadsetType(HEADSET_TYPE_NONE);
        if (mWiredHeadsetHelper.isWiredHeadsetPlugin()) {
            addHeadsetType(HEADSET_TYPE_WIRED);
        }
        if (mBtHeadsetHelper.isHeadsetConnected()) {
            addHeadsetType(HEADSET_TYPE_BT);
        }

        chanRequestAudioFocus();
    }

    /**
     * Only a granted request posts EVENT_AUDIO_FOCUS_GAIN; a refusal leaves the focus bit clear
     * and sends no callback.
     */
    private void chanRequestAudioFocus() {
        if (mAudioAgent.requestAudioFocus()) {
            sendEvent(ChannelEvent.EVENT_AUDIO_FOCUS_GAIN);
        }
    }

    /**
     * Events are queued behind any that are already pending, so they are handled in the order they
     * were posted.
     */
    private void sendEvent(ChannelEvent evt) {
        Message msg = Message.obtain(mHandler, evt.getValue());
        msg.sendToTarget();
    }

    /**
     * Removing pending copies first keeps at most one delayed instance of the event in the queue.
     */
    private void sendEventDelay(ChannelEvent evt,long milliSec) {
        mHandler.removeMessages(evt.getValue());
        mHandler.sendEmptyMessageDelayed(evt.getValue(), milliSec);
    }

    private void trackInvalidState(ChannelEvent event) {
        AILog.w(TAG, "Invalid Type：" + getPriorType() + " when EVENT: " + event);
    }

    /**
     * Each add or remove runs checkChanReady again, so the listener hears ENABLE or DISABLE after
     * every change, even when readiness did not flip.
     */
    private void addChanResFlag(int chanID, int flag) {
        mChanResChecker.setFlag(flag);
        checkChanReady(chanID);
    }

    private void rmChanResFlag(int chanID, int flag) {
        mChanResChecker.rmFlag(flag);
        checkChanReady(chanID);
    }

    /**
     * An unmatched chanID such as 0 leaves ready false and reports DISABLE; for Bluetooth with
     * only focus held, mask 2 is checked against the ready mask 3.
     */
    private void checkChanReady(int chanID) {
        boolean ready = false;
        if (chanID == AudioChanManager.HEADSET_TYPE_NONE) {
            ready = mChanResChecker.checkFlag(CHAN_RES_NONE_READY);
        } else if (chanID == AudioChanManager.HEADSET_TYPE_WIRED) {
            ready = mChanResChecker.checkFlag(CHAN_RES_WIRED_READY);
        } else if (chanID == AudioChanManager.HEADSET_TYPE_BT) {
            ready = mChanResChecker.checkFlag(CHAN_RES_BT_READY);
        }

        AILog.i(TAG, "channel res check:" + ready);
        if (ready) {
            if (mAudioChanListener != null) {
                mAudioChanListener.onChanged(chanID, CHAN_ACTION_ENABLE, CHAN_ERR_NONE);
            }
        } else {
            if (mAudioChanListener != null) {
                mAudioChanListener.onChanged(chanID, CHAN_ACTION_DISABLE, CHAN_ERR_NONE);
            }
        }
    }

    /**
     * Does nothing when no listener is registered; the change is then visible only through
     * getPriorType.
     */
    private void onAudioChanChanged(int headsetType) {
        if (mAudioChanListener != null) {
            AILog.i(TAG, "change to chanType:" + headsetType);
            mAudioChanListener.onChanged(headsetType, CHAN_ACTION_CHANGED, CHAN_ERR_NONE);
        }
    }

    private void addHeadsetType(int type) {
        mTypeChecker.setFlag(type);
    }

    private void rmHeadsetType(int type) {
        mTypeChecker.rmFlag(type);
    }

    /**
     * Scans bit positions 2 down to 0 and stops at the first position where shifting leaves
     * exactly 1, which is the highest set bit. Example: mask 0b011 gives 3>>2 = 0 and then 3>>1 =
     * 1, so the result is 2 (WIRED); mask 0b101 gives 5>>2 = 1, so the result is 4 (BT). An empty
     * mask returns 0.
     */
    public int getPriorType() {
        int prior = mTypeChecker.getFlag();
        int ret = 0;

        for(int i = HEADSET_TYPE_NUM - 1; i >=0; i--) {
            if (prior>>i == 1) {
                ret = 1<<i;
                break;
            }
        }
        return ret;
    }

    /**
     * For Bluetooth the helper's bundle replaces the empty one, and a null result is replaced
     * again below. "type" and "voiceCmdType" are always added; the latter is looked up by the
     * "name" entry and comes back as 0 when that entry is absent.
     */
    public Bundle getHeadsetDeviceInfo() {
        Bundle bundle = new Bundle();
        switch (getPriorType()) {
            case HEADSET_TYPE_BT: {
                bundle = mBtHeadsetHelper.getConnectedHeadsetInfo();
            }
            break;

            case HEADSET_TYPE_WIRED: {
                bundle.putString("name", mWiredHeadsetHelper.getConnectedHeadsetName());
            }
            break;

            case HEADSET_TYPE_NONE:
        }

        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("type", getPriorType());

        bundle.putInt("voiceCmdType", mHeadsetDataProvider.getVoiceCmdTypeByName(bundle.getString("name")));
        return bundle;
    }

    /**
     * Returns an empty string when no named device is preferred, which getVoiceCmdTypeByName turns
     * into 0.
     */
    private String getHeadsetName() {
        String name = "";
        switch (getPriorType()) {
            case HEADSET_TYPE_BT: {
                name = mBtHeadsetHelper.getConnectedHeadsetName();
            }
            break;

            case HEADSET_TYPE_WIRED: {
                name = mWiredHeadsetHelper.getConnectedHeadsetName();
            }
            break;

            case HEADSET_TYPE_NONE:
        }
        return name;
    }

    /**
     * Only the name and the type are set on the bean before it is passed to the provider.
     */
    public void setHeadsetVoiceCmdType(int type) {
        HeadsetVoiceCmdBean bean = new HeadsetVoiceCmdBean();
        bean.setName(getHeadsetName());
        bean.setVoiceCmdType(type);
        mHeadsetDataProvider.updateVoiceCmdTypeToLocalDB(bean);
    }


    /**
     * -1 means Bluetooth is not the preferred route; otherwise the helper's value is returned
     * unchanged.
     */
    public int getHeadsetBatteryLevel() {
        if(getPriorType() == HEADSET_TYPE_BT ){
            return mBtHeadsetHelper.getBatteryLevel();
        }
        return -1;
    }

    /**
     * Holds a single listener, and a new call replaces the old one. A listener that registers
     * after init found wired or Bluetooth gets an immediate CHANGED callback, because init itself
     * sends none.
     */
    public void regListener(AudioChanListener listener) {
        mAudioChanListener = listener;
        int chanType = getPriorType();
        if (chanType != HEADSET_TYPE_NONE) {
            onAudioChanChanged(chanType);
        }
    }

    /**
     * connect, disConnect and clean only post events; the work runs later on the handler's looper.
     */
    public void connect() {
        sendEvent(ChannelEvent.EVENT_CONNECT);
    }

    public void disConnect() {
        sendEvent(ChannelEvent.EVENT_DISCONNECT);
    }

    public void registerReceiver() {
        mBtHeadsetHelper.registerHeadsetReceiver();
        mWiredHeadsetHelper.registerHeadsetReceiver();
    }

    public void unregisterReceiver() {
        mBtHeadsetHelper.unregisterHeadsetReceiver();
        mWiredHeadsetHelper.unregisterHeadsetReceiver();
    }

    public void clean() {
        sendEvent(ChannelEvent.EVENT_CLEAN);
    }

    public int getConnectedHeadsetVoiceCmdType() {
        return mHeadsetDataProvider.getVoiceCmdTypeByName(getHeadsetName());
    }

    @Override
    public String toString() {
        String description = "Connected Headset Type: " + getPriorType();
        String deviceInfo = ", getHeadsetDeviceInfo(): " + getHeadsetDeviceInfo().toString();
        description = description.concat(deviceInfo);
        return description;
    }

    /**
     * Bluetooth uses the helper's SCO state instead of the resource mask, none and wired check
     * their focus mask, and a type of 0 gives false.
     */
    public boolean isConnected() {
        int type = getPriorType();
        if (type == HEADSET_TYPE_BT) {
            return mBtHeadsetHelper.isScoConnnected();
        } else if (type == HEADSET_TYPE_NONE) {
            return mChanResChecker.checkFlag(CHAN_RES_NONE_READY);
        } else if (type == HEADSET_TYPE_WIRED) {
            return mChanResChecker.checkFlag(CHAN_RES_WIRED_READY);
        }
        return false;
    }

    public void audioManagerDebug() {
        AILog.d(TAG, "volume voice_call:" + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        AILog.d(TAG, "volume system:" + mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
        AILog.d(TAG, "volume music:" + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        AILog.d(TAG, "getMode():" + mAudioManager.getMode());
    }
}

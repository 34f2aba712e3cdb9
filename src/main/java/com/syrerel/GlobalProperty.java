/*
 * Holds process-wide flags: whether any UI is showing, whether background running is allowed,
 * whether wake-up is hijacked and whether external power is connected. The two showing statuses
 * combine into one UI-showing value. When that value flips, or background running is enabled, a
 * debounced notification is posted on the flow handler. After 500 ms without further changes, each
 * registered listener receives the current pair of flags. Listeners sit in a small array that
 * reuses null slots and grows by one; a lock guards it because the array reference is replaced.
 */
package com.syrerel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.syrerel.common.util.AILog;

/**
 * Class GlobalProperty: 负责管理全局属性。 
 */
public class GlobalProperty {

    /** 日志TAG */
    private static final String TAG = "GlobalConfig";

    /** 是否在配置文件中开启Pinyin功能 */
    public static boolean CONFIG_PINYIN_ENABLED = true;
    
    // UI显示状态：0表示显示，1表示隐藏
    private int mUIShowingStatus = 1;
    /**
     * Same encoding as the other status: 0 shows and any other value hides; both start at 1, so
     * isUIShowing() starts false.
     */
    private int mMainUIShowingStatus = 1;
    private ConfigChangeListener[] mConfigChangeListeners = new ConfigChangeListener[2];

    /** Guards mConfigChangeListeners, whose array reference changes when it grows. */
    private final Object mListenerLock = new Object();

    /**
     * Last combined showing value seen by the setters; listeners are only scheduled when
     * isUIShowing() differs from it.
     */
    private boolean mIsUIShowing = false;
    private boolean mBackgroundRunningEnabled = false;

    // 是否唤醒被拦截
    private boolean mIsHijacked = false;

    // 是否连接了电源
    private boolean mIsPowerConnected = false;

    /**
     * Constructor GlobalProperty:Default constructor.
     * 
     * @param context
     */
    public GlobalProperty(Context context) {
        // Static and reloaded from resources on each construction, so the latest instance decides
        // the value for all readers.
        CONFIG_PINYIN_ENABLED = context.getResources().getBoolean(R.bool.config_pinyin_enabled);

        // Read once from the sticky battery broadcast; after that it only changes through
        // setPowerConnected.
        this.mIsPowerConnected = isExternallyPowered(context);
        AILog.i(TAG, "GlobalConfig(), mIsPowerConnected=" + this.mIsPowerConnected);
    }

    /**
     * 描述是否处在UI操作模式，测试界面被开启或者可以接受用户输入可认为是UI处理模式。
     * 
     * @return
     */
    public boolean isUIShowing() {
        // True if either status is exactly 0, e.g. other UI 1 and main UI 0 gives true.
        return mUIShowingStatus == 0
                || mMainUIShowingStatus == 0;
    }

    /**
     * 后台运行被允许。
     */
    public void enableBackgroundRunning() {
        mBackgroundRunningEnabled = true;
        delayNotifyUIStatus();
    }

    /**
     * 是否允许后台运行状态。
     * 
     * @return
     */
    public boolean isBackgroundRunningEnabled() {
        return mBackgroundRunningEnabled;
    }

    /**
     * 改变其它UI显示状态。
     * 
     * @param UIShowingStatus
     *        UI显示状态
     */
    public void setUIShowingStatus(int UIShowingStatus) {
        this.mUIShowingStatus = UIShowingStatus;

        // Setting the other UI to 0 while the main UI is already 0 leaves the combined value
        // unchanged and posts nothing.
        if (isUIShowing() != mIsUIShowing) {
            mIsUIShowing = isUIShowing();
            delayNotifyUIStatus();
        }
    }

    /**
     * 改变主UI显示状态。
     * 
     * @param UIShowingStatus
     *        UI显示状态 
     */
    public void setMainUIShowingStatus(int UIShowingStatus) {
        this.mMainUIShowingStatus = UIShowingStatus;

        // 取消后台允许
        if (UIShowingStatus == 0) {
            // Clearing the flag posts nothing by itself; listeners only hear of it if the combined
            // showing value also flips.
            mBackgroundRunningEnabled = false;
        }

        if (isUIShowing() != mIsUIShowing) {
            mIsUIShowing = isUIShowing();
            delayNotifyUIStatus();
        }
    }

    /**
     * Reads both flags when it runs, not when posted, so listeners see the state after the delay.
     * It holds the listener lock during callbacks; the lock is reentrant, so a callback may
     * register or unregister on the same thread.
     */
    private Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mListenerLock) {
                AILog.d(TAG, "Runnable run(): isUIShowing=" + isUIShowing()
                        + ", mBackgroundRunningEnabled=" + mBackgroundRunningEnabled);
                for (int i = 0; i < mConfigChangeListeners.length; ++i) {
                    if (mConfigChangeListeners[i] != null) {
                        AILog.d(TAG, "ConfigChangeListener:" + mConfigChangeListeners[i]);
                        mConfigChangeListeners[i].onConfigChanged(isUIShowing(),
                                mBackgroundRunningEnabled);
                    }
                }
            }
        }
    };

    /**
     * Removing the pending runnable before reposting turns a burst of changes into one callback
     * 500 ms after the last one. With no flow handler the change is not delivered later.
     */
    private void delayNotifyUIStatus() {
        Handler handler = MyApplication.getApplication().getFlowHandler();
        if (handler != null) {
            handler.removeCallbacks(mNotifyRunnable);
            handler.postDelayed(mNotifyRunnable,
                    500L);
        }
    }

    /**
     * 注册配置改变回调。
     * 
     * @param listener
     *        ConfigChangeListener
     */
    public void registerChangeListener(ConfigChangeListener listener) {
        // i is declared outside the loop so that afterwards it equals the old array length.
        int freeIndex = -1;
        int i = 0;
        synchronized (mListenerLock) {
            for (i = 0; i < mConfigChangeListeners.length; ++i) {
                // Identity check: registering the same instance again is a no-op.
                if (mConfigChangeListeners[i] == listener)
                    return;
                if (mConfigChangeListeners[i] == null && freeIndex == -1) {
                    freeIndex = i;
                }
            }

            if (freeIndex == -1) {
                // With no null slot, the array grows by one and the listener goes at the old
                // length, e.g. a full length-2 array becomes length 3 with the listener at index
                // 2.
                ConfigChangeListener[] configChangeListeners = new ConfigChangeListener[i + 1];
                System.arraycopy(mConfigChangeListeners, 0, configChangeListeners,
                        0, i);
                mConfigChangeListeners = configChangeListeners;
                mConfigChangeListeners[i] = listener;
            } else {
                mConfigChangeListeners[freeIndex] = listener;
            }
        }

        // Thrown only when growing from an array of 6 or more slots; the listener is already
        // stored at that point.
        if (freeIndex == -1 && i > 5) {
            throw new RuntimeException(
                    "registerChangeListener call too much and unregisterChangeListener miss invoke!");
        }
    }

    /**
     * 取消注册配置改变回调。
     * 
     * @param listener
     *        ConfigChangeListener
     */
    public void unregisterChangeListener(ConfigChangeListener listener) {
        synchronized (mListenerLock) {
            for (int i = 0; i < mConfigChangeListeners.length; ++i) {
                if (mConfigChangeListeners[i] == listener) {
                    // Only the first match is cleared; an unknown listener is ignored and the
                    // array never shrinks.
                    mConfigChangeListeners[i] = null;
                    break;
                }
            }
        }
    }
    
    /**
     * 设置唤醒是否被拦截。
     * 
     * @param isHijacked
     *        唤醒是否被拦截
     */
    public void setVCmdHijacked(boolean isHijacked) {
        this.mIsHijacked = isHijacked;
    }
    
    /**
     * 唤醒是否被拦截。
     * 
     * @return 唤醒是否被拦截
     */
    public boolean isVCmdHijacked() {
        return this.mIsHijacked;
    }
    
    /**
     * Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
     * subscribing. Only AC or USB counts as powered; the -1 default for a missing extra does not.
     */
    private boolean isExternallyPowered(Context context) {
        // It is a sticky broadcast, and we don't wait for it.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * 设置电源是否连接上
     * 
     * @param bConnected 是否连接
     */
    public void setPowerConnected(boolean bConnected) {
        AILog.i(TAG, "setPowerConnected(" + bConnected + ")");
        this.mIsPowerConnected = bConnected;
    }
    
    /**
     * 电源是否连接了。
     * 
     * @return 电源连接状态
     */
    public boolean isPowerConnected() {
        return this.mIsPowerConnected;
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("uiShowingStatus: ").append(mUIShowingStatus);
        buffer.append(", ").append("mMainUIShowingStatus:").append(mMainUIShowingStatus);

        return buffer.toString();
    }

    /**
     * Interface ConfigChangeListener: UI状态回调接口。
     */
    public interface ConfigChangeListener {

        /**
         * UI状态改变回调接口。
         * 
         * @param isUIShowing
         *        是否UI输出模式。
         * @param isBackgroundRunningEnabled
         *        是否后台运行被允许。
         */
        public void onConfigChanged(boolean isUIShowing, boolean isBackgroundRunningEnabled);
    }
}

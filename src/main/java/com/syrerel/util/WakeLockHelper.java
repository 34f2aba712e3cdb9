package com.syrerel.util;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

public class WakeLockHelper {
    private static final String TAG = "syrerel:WakeLockHelper";

    /**
     * Shows the activity over the keyguard, dismisses it and turns the screen on.
     */
    public static void setUnlocked(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public static PowerManager.WakeLock acquireBrightWakeLock(Context context) {
        return acquire(context, PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
    }

    public static PowerManager.WakeLock acquireKeepCPURunningWakeLockWhenScreenOff(Context context) {
        return acquire(context, PowerManager.PARTIAL_WAKE_LOCK);
    }

    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private static PowerManager.WakeLock acquire(Context context, int levelAndFlags) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(levelAndFlags, TAG);
        wakeLock.acquire();
        return wakeLock;
    }
}

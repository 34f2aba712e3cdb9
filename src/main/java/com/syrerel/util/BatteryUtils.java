/*
 * Reads the battery-status broadcast once to tell whether the device is charging, without staying
 * subscribed.
 */
package com.syrerel.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.syrerel.common.util.AILog;

public class BatteryUtils {

    private static final String TAG = "BatteryUtils";

    /**
     * 检测设备是否在充电
     */
    public static boolean isCharging(Context context) {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver only fetches the current sticky ACTION_BATTERY_CHANGED intent, and
        // nothing has to be unregistered later.
        Intent battery = context.registerReceiver(null, mFilter);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only the CHARGING status counts. The -1 default and other statuses such as FULL return
        // false.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        AILog.d(TAG, "isCharging:" + isCharging);
        return isCharging;
    }
}

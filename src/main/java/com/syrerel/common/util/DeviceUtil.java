package com.syrerel.common.util;

import android.content.Context;
import android.os.Build;

public class DeviceUtil {

    public static int getCPUNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getOSversion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getPackageVersion(Context context) {
        return AppUtils.getVersionName(context);
    }
}

package com.syrerel.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.syrerel.util.Constant;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

public class AppUtils {
    private static final String TAG = "AppUtils";

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * Huawei's EMUI.
     */
    public static boolean isEmotionUI() {
        return "Huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMIUI() {
        return Constant.IS_MIUI;
    }

    /**
     * NotificationListenerService exists from API 18.
     */
    public static boolean isSupportNotificationListener(Context context) {
        return AndroidAPIUtils.isAboveAPI18();
    }

    /**
     * Opens the system details screen of the package; works from a non-activity context.
     */
    public static void showAppDetails(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Writes the stack of every live thread to the file, headed by the version and the reason.
     */
    public static void printAllStackTraces(File file, String versionName, String reason) {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(file, "UTF-8");
            writer.println("version: " + versionName + ", reason: " + reason + ", time: " + DateUtil.getCurrentTimeStamp());
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                writer.println();
                writer.println("\"" + entry.getKey().getName() + "\" state=" + entry.getKey().getState());
                for (StackTraceElement element : entry.getValue()) {
                    writer.println("    at " + element);
                }
            }
        } catch (IOException e) {
            AILog.e(TAG, "printAllStackTraces failed: " + e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}

// Stand-in for Umeng's update check (com.umeng.update.UmengUpdateAgent). There is no update server: a check answers
// "no update" (status 1, no response) through the listener on the main thread, so nothing is ever offered or
// downloaded.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener sListener;

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateCheckConfig(boolean checkConfig) {
    }

    public static void update(Context context) {
        final UmengUpdateListener listener = sListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(STATUS_NO_UPDATE, null);
            }
        });
    }

    /** Only reached with a response from the listener, which never offers one. */
    public static void startDownload(Context context, UpdateResponse updateInfo) {
    }
}

/*
 * Watches the call log and, once a burst of changes settles, starts ResUpdateService with the
 * call-log update action, but only if a day has passed since a timestamp kept in default shared
 * preferences. onChange only reschedules a delayed message, and the handler then asks
 * checkCallLogGap whether the stored time is missing or old enough.
 */
package com.syrerel.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.syrerel.common.util.AILog;
import com.syrerel.service.ResUpdateService;

public class CallLogContentObserver extends ContentObserver{
    private String TAG = CallLogContentObserver.class.getSimpleName();
    private final int MSG_UPDATE_CALLLOGS = 0;
    private final int DELAY = 2500;
    private Context mContext;
    public static final String CALLLOG_TIME_GAP = "calllog_time_gap";
    private static final int ONE_DAY_GAP = 24 * 60 * 60 * 1000;

    public CallLogContentObserver(Context context) {
        // A null handler means onChange is not posted to any Handler; the work is moved onto
        // mHandlerDelay, whose no-argument constructor binds to the looper of the thread that
        // builds this object, so it must be built on a looper thread.
        super(null);
        mContext = context;
    }

    private Handler mHandlerDelay = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_CALLLOGS:
                    AILog.d(TAG, "calllog-------------------->onChange " + System.currentTimeMillis());
                    if (checkCallLogGap(mContext)) {
                        AILog.d(TAG, "do calllog change");
                        mContext.startService(new Intent("com.syrerel.syrerel.calllogupdate")
                                .setClassName(mContext.getPackageName(),
                                        ResUpdateService.class.getName())
                        );
                    }
                    break;
            }
        }
    };

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Removing the pending message before re-posting debounces: ten changes 100 ms apart yield
        // one check 2500 ms after the last one.
        mHandlerDelay.removeMessages(MSG_UPDATE_CALLLOGS);
        mHandlerDelay.sendEmptyMessageDelayed(MSG_UPDATE_CALLLOGS, DELAY);
    }

    public static boolean checkCallLogGap(Context context) {
        long preTimestemp = getCallLogGapTimestemp(context);
        long currentTimestemp = System.currentTimeMillis();
        // Passes when nothing is stored (default 0) or at least 86,400,000 ms have elapsed; with a
        // save at T, a change at T+23h is ignored and one at T+25h starts the service. Checking
        // records nothing, so the window moves only when saveCallLogGapTimestemp runs.
        if (preTimestemp <= 0 || currentTimestemp - preTimestemp >= ONE_DAY_GAP) {
            return true;
        }
        return false;
    }

    public static void saveCallLogGapTimestemp(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putLong(CALLLOG_TIME_GAP, System.currentTimeMillis()).commit();
    }

    public static long getCallLogGapTimestemp(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        long saveTimestemp = shp.getLong(CALLLOG_TIME_GAP, 0);
        return saveTimestemp;
    }
}

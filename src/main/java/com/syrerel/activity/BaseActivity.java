/*
 * Serves as the base of the app's activities. It applies the saved day or night theme, reports
 * page enter and exit to analytics, and listens for three broadcasts: home presses, a whole-app
 * finish, and theme changes. It registers all three receivers in onCreate and unregisters them in
 * onDestroy, so subclasses must call through to both. onResume and onPause set the global
 * UI-showing status to 0 and 1, and onResume also removes any visible float window.
 */
package com.syrerel.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.ui.floatwindow.FloatWindowManager;
import com.syrerel.util.EnhanStatsEventUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    protected static final String ACTION_THEME_MODE_CHANGED = "com.syrerel.action.theme_mode_changed";

    private Activity mActivity;
    /**
     * Indexed by PrefHelper.getThemeMode, so mode 0 selects NightTheme and mode 1 selects
     * DayTheme; any other value would be out of range.
     */
    private int[] mThemes = { R.style.NightTheme, R.style.DayTheme };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        // The theme must be set before super.onCreate so that views inflated afterwards pick it
        // up.
        setTheme(mThemes[PrefHelper.getThemeMode(this)]);
        super.onCreate(savedInstanceState);
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homePressReceiver, iFilter);
        registerReceiver(mFinishBroadcastReceiver, new IntentFilter("com.quavador.syrerel.ui_finish"));
        registerReceiver(mThemeModeChangeBroadcastReceiver, new IntentFilter(ACTION_THEME_MODE_CHANGED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AILog.d(TAG, "onresume");
        if (FloatWindowManager.getInstance().isShowing()) {
            FloatWindowManager.getInstance().removeFloatWindow(this);
        }
        MyApplication.getApplication().getGlobalProperty().setUIShowingStatus(0);
        MobclickAgent.onResume(this);
        String simpleName = this.getClass().getSimpleName();
        // The page name is the runtime subclass name, for example "DebugActivity", not
        // "BaseActivity".
        EnhanStatsEventUtils.pageBehavor(this.getApplication(), simpleName,"enter",null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.getApplication().getGlobalProperty().setUIShowingStatus(1);
        MobclickAgent.onPause(this);
        String simpleName = this.getClass().getSimpleName();
        EnhanStatsEventUtils.pageBehavor(this.getApplication(), simpleName,"exit",null);
    }

    @Override
    protected void onDestroy() {
        // Only this unregister is guarded; the two below throw if their receivers were never
        // registered.
        if (homePressReceiver != null) {
             try {
                 unregisterReceiver(homePressReceiver);
             } catch (Exception e) {
                 e.printStackTrace();
             }
        }
        unregisterReceiver(mFinishBroadcastReceiver);
        unregisterReceiver(mThemeModeChangeBroadcastReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
        final String   SYSTEM_DIALOG_REASON_KEY = "reason";
        final String   SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The system sends ACTION_CLOSE_SYSTEM_DIALOGS for several reasons; only the "homekey"
            // reason switches on background running.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {//按了HOME键
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    MyApplication.getApplication().getGlobalProperty().enableBackgroundRunning();
                }
            }
        }
    };

    // 整个应用退出广播接收
    BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AILog.i(TAG, "action: com.quavador.syrerel.ui_finish");
            BaseActivity.this.finish();
        }
    };

    /**
     * Finishes the activity when the theme mode changes. Only MainActivity restarts itself with
     * CLEAR_TOP, so its new onCreate applies the new theme; other screens simply close.
     */
    BroadcastReceiver mThemeModeChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // mActivity is the same object as this, assigned in onCreate.
            AILog.d(TAG, mActivity.getComponentName().toString());
            mActivity.finish();
            if (mActivity instanceof MainActivity) {
                Intent i = new Intent();
                i.setComponent(mActivity.getComponentName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                BaseActivity.this.startActivity(i);
            }
        }
    };
}

/*
 * Builds the settings screen and sends each row to its action. onCreate inflates the layout, looks
 * up rows inside their containers, shows or hides some rows by device support or a debug flag, and
 * sets two checkboxes from PrefHelper before attaching listeners. The activity is the single
 * checked-change, click and long-click listener, and each callback tells views apart by comparing
 * references with the stored fields. The permission rows open a system settings page and then
 * start SettingFloatDialogActivity with a type extra that picks the tip text. A long press on the
 * debug row copies three database files into the external cache directory.
 */
package com.syrerel.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.activity.AboutusActivity;
import com.syrerel.activity.AppsChoiceActivity;
import com.syrerel.activity.BaseActivity;
import com.syrerel.activity.BugReportTipActivity;
import com.syrerel.activity.DebugActivity;
import com.syrerel.activity.HeadsetClickDetectActivity;
import com.syrerel.activity.NavDialog;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.AppUtils;
import com.syrerel.common.util.FileUtil;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.notification.NotificationPeekerService;
import com.syrerel.util.Constant;
import com.syrerel.util.StatisticsEventUtils;
import com.quavador.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnLongClickListener, View.OnClickListener {

    private static final String TAG = "SettingActivity";

    private CheckBox headsetModeSwitch;
    private CheckBox ttsSMSInfoSwitch;
    private TextView ttsSMSInfoTitle;
    private LinearLayout debugLayout;
    private LinearLayout naviDefaultLinear;
    private TextView naviDefaultText;
    private TextView floatWindowSettingText;
    private TextView headsetBtnWakeupSettingText;
    private TextView aboutusText;
    private TextView buyHeadsetText;
    private TextView reportBugText;

    private View headsetModeContainer;
    private View ttsSMSInfoContainer;
    private View otherContainer;
    private View mNotificationAppEnableEntry;

    /**
     * Loaded once in onCreate from a string-array resource and passed to the navigation dialog in
     * amapNav. It is null until onCreate runs.
     */
    private String[] mAMapStrategyMethods = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate");

        setContentView(R.layout.activity_setting);

        mAMapStrategyMethods = getResources().getStringArray(R.array.amap_drive_mode);


        debugLayout = (LinearLayout) findViewById(R.id.debug);
        debugLayout.setOnLongClickListener(this);
        debugLayout.setOnClickListener(this);
        // The debug row is gone unless Constant.DEBUG_SETTING is true, so its DebugActivity click
        // and database-copy long click are reachable only with that flag set.
        if (Constant.DEBUG_SETTING) {
            debugLayout.setVisibility(View.VISIBLE);
        } else {
            debugLayout.setVisibility(View.GONE);
        }

        View baseSettingView = findViewById(R.id.baseSettingContainer);
        headsetModeContainer = baseSettingView.findViewById(R.id.headsetModeContainer);
        headsetModeSwitch = (CheckBox) headsetModeContainer.findViewById(R.id.switchCheckBox);
        final TextView settingSummary = (TextView) headsetModeContainer.findViewById(R.id.settingSummary);
        settingSummary.setVisibility(View.VISIBLE);

        mNotificationAppEnableEntry = baseSettingView.findViewById(R.id.appSettingText);
        mNotificationAppEnableEntry.setOnClickListener(this);
        // Without notification listener support the row is both hidden and disabled. onClick
        // checks support again, so the row never acts on such a device.
        if (AppUtils.isSupportNotificationListener(this)) {
            mNotificationAppEnableEntry.setVisibility(View.VISIBLE);
            mNotificationAppEnableEntry.setEnabled(true);
        } else {
            mNotificationAppEnableEntry.setVisibility(View.GONE);
            mNotificationAppEnableEntry.setEnabled(false);
        }

        floatWindowSettingText = (TextView) baseSettingView.findViewById(R.id.floatWindowSettingText);
        floatWindowSettingText.setOnClickListener(this);
        // This row is shown only when AppUtils.isMIUI returns true.
        if (AppUtils.isMIUI()) {
            floatWindowSettingText.setVisibility(View.VISIBLE);
        } else {
            floatWindowSettingText.setVisibility(View.GONE);
        }
        headsetBtnWakeupSettingText = (TextView) baseSettingView.findViewById(R.id.headsetBtnWakeupText);
        headsetBtnWakeupSettingText.setOnClickListener(this);

        ttsSMSInfoContainer = findViewById(R.id.ttsSMSInfoContainer);
        // Both switch rows reuse the same child ids, so each lookup is scoped to its own container
        // rather than the activity root.
        ttsSMSInfoSwitch = (CheckBox) ttsSMSInfoContainer.findViewById(R.id.switchCheckBox);
        ttsSMSInfoTitle = (TextView) ttsSMSInfoContainer.findViewById(R.id.settingTitle);
        ttsSMSInfoTitle.setText(getResources().getText(R.string.setting_sms_item_broadcast));


        naviDefaultLinear = (LinearLayout) findViewById(R.id.naviContainer);
        naviDefaultText = (TextView) naviDefaultLinear.findViewById(R.id.naviDefaultText);
        naviDefaultText.setOnClickListener(this);

        otherContainer = findViewById(R.id.othersContainer);
        buyHeadsetText = (TextView) otherContainer.findViewById(R.id.buyHeadsetText);
        aboutusText = (TextView) otherContainer.findViewById(R.id.aboutusText);
        reportBugText = (TextView) otherContainer.findViewById(R.id.reportBugText);

        buyHeadsetText.setOnClickListener(this);
        aboutusText.setOnClickListener(this);
        reportBugText.setOnClickListener(this);

        // 设置switch初始值
        boolean powersaver = true;
        boolean bSMSBroadcast = true;

        // The headset switch shows as on if either the stored wakeup preference is set or power is
        // connected. For example, a false preference with a charger plugged in still shows
        // checked, but toggling it writes only the preference.
        powersaver = PrefHelper.isWakeupModeOpen(this) || MyApplication.getApplication().getGlobalProperty().isPowerConnected();
        bSMSBroadcast = PrefHelper.isSMSReadEnable(this);

        AILog.d(TAG, "powersaver:" + powersaver + ", bSMSBroadcast:" + bSMSBroadcast);

        headsetModeSwitch.setChecked(powersaver);
        ttsSMSInfoSwitch.setChecked(bSMSBroadcast);

        // Listeners are attached after setChecked, so setting the initial values does not fire
        // onCheckedChanged and write them back to preferences.
        headsetModeSwitch.setOnCheckedChangeListener(this);
        ttsSMSInfoSwitch.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, " onCheckedChanged:" + isChecked);
        if (headsetModeSwitch == buttonView) {
            PrefHelper.setWakeupModeOpen(this, isChecked);
        } else if (ttsSMSInfoSwitch == buttonView) {
            PrefHelper.setSMSReadEnable(this, isChecked);
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Returning true consumes the long press, so the same press does not also deliver onClick,
        // which would open DebugActivity.
        Toast.makeText(this, "调试已开启", Toast.LENGTH_SHORT).show();
        copyDlgDB();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mNotificationAppEnableEntry) {
            // If notification access is already granted, the app picker opens. Otherwise the user
            // goes to the system access settings with the tip window.
            if (AppUtils.isSupportNotificationListener(this)){
                if (NotificationPeekerService.isAccessibilityEnabled(this)) {
                    Intent intent = new Intent(this, AppsChoiceActivity.class);
                    startActivity(intent);
                } else {
                    goToOpenAppNotificationPermission(this);
                }
            }
        } else if (v == floatWindowSettingText){
            goToOpenFloatWindowPermission(this);
        } else if (v == naviDefaultText) {
            amapNav();
        } else if (v == debugLayout) {
            Intent intent = new Intent(this, DebugActivity.class);
            startActivity(intent);
        }
        else if (v == headsetBtnWakeupSettingText) {
            Intent intent = new Intent(this, HeadsetClickDetectActivity.class);
            startActivity(intent);
        }
        else if (v == buyHeadsetText) {
            // The statistics event is recorded before the browser intent, so it counts even when
            // no browser can handle the link. The catch turns a failed startActivity into a toast.
            StatisticsEventUtils.buyHeadset(this);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://m.jd.com/ware/search.action?keyword=qcy"));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.no_web_browser, Toast.LENGTH_SHORT).show();
            }
        } else if (v == aboutusText) {
            startActivity(new Intent(this, AboutusActivity.class));
        } else if (v == reportBugText) {
            startActivity(new Intent(this, BugReportTipActivity.class));
        }
    }

    /**
     * 开浮窗权限页
     * @param context
     */
    public static void goToOpenFloatWindowPermission(Context context) {
        // The settings page is started first and the tip second, so the tip is the last activity
        // launched. No FLAG_ACTIVITY_NEW_TASK is set, so callers of this static helper should pass
        // an Activity context.
        AppUtils.showAppDetails(context, context.getPackageName());
        Intent floatIntent = new Intent(context, SettingFloatDialogActivity.class);
        floatIntent.putExtra(SettingFloatDialogActivity.KEY_DIALOG_TYPE, SettingFloatDialogActivity.MIUI_OPEN_FLOAT_PERMISSION);
        context.startActivity(floatIntent);
    }

    /**
     * 开启App通知权限页
     * @param context
     */
    public static void goToOpenAppNotificationPermission(Context context) {
        // This follows the same order as the float-window helper, but it uses the
        // notification-access tip type.
        NotificationPeekerService.goToSettingOpenAccess(context);
        Intent floatIntent = new Intent(context, SettingFloatDialogActivity.class);
        floatIntent.putExtra(SettingFloatDialogActivity.KEY_DIALOG_TYPE, SettingFloatDialogActivity.APP_NOTIFICATION_PERMISSION);
        context.startActivity(floatIntent);
    }

    private void amapNav() {
        // The navigation-type dialog lists the strategy labels loaded in onCreate.
        NavDialog dialog = new NavDialog(this, NavDialog.TYPE.TYPE_NAVI);
        dialog.show(this, mAMapStrategyMethods);
    }

    /**
     * Copies kdb.sqlite and lex.sqlite from the resource directory and apps_config.db from the
     * app's databases folder into the external cache directory. Each file is copied only if its
     * source exists, and any earlier copy is deleted first.
     */
    private void copyDlgDB() {
        String dir = Util.getResourceDir(this);
        String kdb = "kdb.sqlite";
        String lex = "lex.sqlite";

        String appdbDir = this.getApplicationInfo().dataDir + "/databases/";
        String appdb = "apps_config.db";

        File destDir = this.getExternalCacheDir();

        File kdb_sqlite = new File(dir, kdb);
        File lex_sqlite = new File(dir, lex);
        File apps_sqlite = new File(appdbDir, appdb);

        if (kdb_sqlite != null && kdb_sqlite.exists()) {
            File dest_kdb = new File(destDir, kdb);
            if (dest_kdb != null && dest_kdb.exists()) {
                dest_kdb.delete();
            }
            copy(kdb_sqlite, dest_kdb);
        }
        if (lex_sqlite != null && lex_sqlite.exists()) {

            File dest_lex = new File(destDir, lex);
            if (dest_lex != null && dest_lex.exists()) {
                dest_lex.delete();
            }
            copy(lex_sqlite, dest_lex);
        }

        if (apps_sqlite != null && apps_sqlite.exists()) {

            File dest_apps_sqlite = new File(destDir, appdb);
            if (dest_apps_sqlite != null && dest_apps_sqlite.exists()) {
                dest_apps_sqlite.delete();
            }
            copy(apps_sqlite, dest_apps_sqlite);
        }

    }

    /**
     * Streams the file in chunks of 1024 * 100 = 102400 bytes. read returns the byte count of each
     * chunk, so a short last chunk is written exactly, and it returns -1 at end of file, which
     * ends the loop. Exceptions are only printed, so a failed copy can leave a partial or missing
     * file with no success log. The finally block closes both streams on every path.
     */
    private void copy(File orignal, File dest) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(orignal);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[1024 * 100];
            int temp = 0;
            while ((temp = in.read(buffer)) != -1) {
                out.write(buffer, 0, temp);
            }
            out.flush();
            out.close();
            in.close();
            AILog.d(TAG, "copy success:" + dest.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(out);
            FileUtil.closeQuietly(in);
        }
    }
}

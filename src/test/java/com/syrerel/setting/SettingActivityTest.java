package com.syrerel.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syrerel.Device;
import com.syrerel.R;
import com.syrerel.activity.AboutusActivity;
import com.syrerel.activity.AppsChoiceActivity;
import com.syrerel.activity.BugReportTipActivity;
import com.syrerel.activity.HeadsetClickDetectActivity;
import com.syrerel.datastorage.AppDBHelper;
import com.syrerel.datastorage.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static CheckBox switchIn(Activity settings, int container) {
        return (CheckBox) settings.findViewById(container).findViewById(R.id.switchCheckBox);
    }

    @Test
    public void switchesAreSavedAndShownWhenSettingsOpenAgain() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(switchIn(settings, R.id.headsetModeContainer).isChecked());
        assertTrue(switchIn(settings, R.id.ttsSMSInfoContainer).isChecked());
        switchIn(settings, R.id.headsetModeContainer).performClick();
        switchIn(settings, R.id.ttsSMSInfoContainer).performClick();
        assertTrue(PrefHelper.isWakeupModeOpen(settings));
        assertFalse(PrefHelper.isSMSReadEnable(settings));

        Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(switchIn(again, R.id.headsetModeContainer).isChecked());
        assertFalse(switchIn(again, R.id.ttsSMSInfoContainer).isChecked());
    }

    @Test
    public void driveModeIsChosenInTheNavigationDialog() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.naviDefaultText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertEquals(6, list.getChildCount());
        list.getChildAt(2).performClick();
        assertEquals(2, PrefHelper.getAMapDriveMode(settings));
        assertFalse(dialog.isShowing());

        settings.findViewById(R.id.naviDefaultText).performClick();
        list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.radioButton)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.radioButton)).isChecked());
    }

    @Test
    public void entriesOpenTheirScreens() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertOpens(settings, R.id.headsetBtnWakeupText, HeadsetClickDetectActivity.class);
        assertOpens(settings, R.id.reportBugText, BugReportTipActivity.class);
        Activity about = assertOpens(settings, R.id.aboutusText, AboutusActivity.class);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());

        // Without notification access the system page opens with the tip over it.
        settings.findViewById(R.id.appSettingText).performClick();
        Intent tip = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingFloatDialogActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals(SettingFloatDialogActivity.APP_NOTIFICATION_PERMISSION, tip.getIntExtra("dialogType", 0));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void appsChosenForNotificationsAreStored() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Settings.Secure.putString(settings.getContentResolver(), "enabled_notification_listeners",
                settings.getPackageName() + "/com.syrerel.notification.NotificationPeekerService");
        Activity apps = assertOpens(settings, R.id.appSettingText, AppsChoiceActivity.class);
        ListView list = (ListView) apps.findViewById(R.id.applist);
        View progress = apps.findViewById(R.id.progressBar);
        Device.waitFor("the installed apps listed", () -> progress.getVisibility() == View.GONE);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Syrerel", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
        CheckBox check = (CheckBox) row.findViewById(R.id.check);
        assertFalse(check.isChecked());
        check.performClick();
        assertTrue(AppDBHelper.getInstance(apps).queryEnableApps().contains(apps.getPackageName()));
    }

    private static Activity assertOpens(Activity from, int id, Class<? extends Activity> type) {
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

package com.syrerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.MyApplication;
import com.syrerel.UIEventHandler;
import com.syrerel.activity.LaunchActivity;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.notification.NotificationPeekerService;
import com.syrerel.syrerel.R;
import com.syrerel.syrerel.UIActivity;
import com.syrerel.ui.view.MoreItemView;
import com.syrerel.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program's start, with Robolectric as the host: not a test (it asserts nothing and is not in the
 * default test run). It creates the real HeadsetApplication from the manifest, launches LaunchActivity,
 * follows each activity that is started, prints the texts on each screen and saves it as a PNG under
 * target/screens/. A first start, then a later one, then every other screen from where the program opens it.
 *
 *     mvn -B test -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
    private static final File SCREENS = new File("target/screens");
    private int shot;

    @Test
    public void start() throws Exception {
        System.out.println("== first start");
        List<Activity> first = launch();
        for (Activity a : first) a.finish();
        PrefHelper.setIsFirstStartedAfterUpgrade(RuntimeEnvironment.getApplication(), false);
        PrefHelper.setIsFirstStartedPermissionGrantActivity(RuntimeEnvironment.getApplication(), false);
        System.out.println("== later start");
        List<Activity> later = launch();
        System.out.println("== screens");
        screens(later.get(0), later.get(1));
    }

    /**
     * From the main screen and the first-run tutorial splash, opens each screen where the program
     * opens it (tutorial button, more-menu entries, settings and its entries, a double tap in the
     * error state, the welcome picture) and shows it with the dialog it opens.
     */
    private void screens(Activity main, Activity splash) throws Exception {
        open(splash.findViewById(R.id.gotoBtn));
        for (int id : new int[] {R.id.connectNewHeadset, R.id.tutorial, R.id.feedback, R.id.help, R.id.personalInfo, R.id.share}) {
            main.findViewById(R.id.more_button).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View content = menu.getContentView();
            content.measure(View.MeasureSpec.makeMeasureSpec(menu.getWidth(), View.MeasureSpec.EXACTLY), 0);
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
            if (id == R.id.connectNewHeadset) show("MorePopWindow", content);
            open(((MoreItemView) content.findViewById(id)).contentText);
        }
        Activity settings = open(main.findViewById(R.id.setting_button));
        for (int id : new int[] {R.id.appSettingText, R.id.naviDefaultText, R.id.headsetBtnWakeupText, R.id.aboutusText,
                R.id.reportBugText, R.id.debug /* shown in debug builds */}) {
            open(settings.findViewById(id));
        }
        // Once the user has allowed notification access, the same entry lists the apps to read out.
        Settings.Secure.putString(main.getContentResolver(), "enabled_notification_listeners",
                main.getPackageName() + "/" + NotificationPeekerService.class.getName());
        open(settings.findViewById(R.id.appSettingText));
        // The engine fails to start: in that error state a double tap on the scenario reports a bug.
        Message.obtain(MyApplication.getApplication().getUIEventHanler(), UIEventHandler.MSG_UIEVENT_ENGINEINIT_ERR).sendToTarget();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.scen_layout).performClick();
        open(main.findViewById(R.id.scen_layout));
        File picture = new File(FileUtils.getWelcomeDir(main), "1700000000.welcome");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap welcome = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
            welcome.eraseColor(0xFFFF8F00);
            welcome.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        show(Robolectric.buildActivity(UIActivity.class).setup().get());
        open(null);
    }

    /** Clicks the view, then shows each activity started and the dialog opened since; returns the last activity. */
    private Activity open(View view) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        if (view != null) view.performClick();
        ShadowLooper.idleMainLooper();
        Activity last = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            Activity activity = follow(intent);
            if (activity == null) continue;
            ShadowLooper.idleMainLooper();
            show(activity);
            last = activity;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != before && dialog.isShowing()) {
            show(dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
        }
        return last;
    }

    /** Launches LaunchActivity and follows the activities started from it; returns those still open. */
    public List<Activity> launch() throws Exception {
        List<Activity> open = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        for (int i = 0; activity != null && i < 8; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            show(activity);
            if (!activity.isFinishing()) open.add(activity);
            activity = follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        return open;
    }

    /** Starts the activity that an intent of the app names or resolves to, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws Exception {
        if (intent == null) return null;
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("   (no activity for " + intent + ")");
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        ActivityInfo activity = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
        String name = activity.targetActivity != null ? activity.targetActivity : activity.name; // an alias starts its target
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Prints the texts of the activity's screen and saves it as a PNG. */
    public void show(Activity activity) throws Exception {
        show(activity.getClass().getName(), activity.getWindow().getDecorView());
    }

    /** Prints the texts of a window's view tree and saves it as a PNG. */
    private void show(String name, View root) throws Exception {
        System.out.println("-- " + name);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) System.out.println("   " + text);
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shot, name.substring(name.lastIndexOf('.') + 1)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}

package com.syrerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrerel.activity.LaunchActivity;
import com.syrerel.datastorage.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start, with Robolectric as the host: not a test (it asserts nothing and is not in the
 * default test run). It creates the real HeadsetApplication from the manifest, launches LaunchActivity,
 * follows each activity that is started, prints the texts on each screen and saves it as a PNG under
 * target/screens/. A first start, then a later one.
 *
 *     mvn test -Dtest=ProgramStart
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
        launch();
    }

    /** Launches LaunchActivity and follows the activities started from it; returns those still open. */
    public List<Activity> launch() throws Exception {
        List<Activity> open = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        for (int i = 0; activity != null && i < 8; i++) {
            ShadowLooper.idleMainLooper();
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
        View root = activity.getWindow().getDecorView();
        System.out.println("-- " + activity.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) System.out.println("   " + text);
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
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

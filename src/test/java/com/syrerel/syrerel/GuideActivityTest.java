package com.syrerel.syrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.syrerel.Device;
import com.syrerel.UIMessageHelper;
import com.syrerel.activity.HeadsetDiscoveryActivity;
import com.syrerel.datastorage.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> played = new ArrayList<>();

    private int indicator(Activity guide, int id) {
        return shadowOf(((ImageView) guide.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void threePagesAndThePermissionPageSpeaksOnce() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        Activity guide = controller.get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.pager_indicator_highlight, indicator(guide, R.id.goto_third));
        assertEquals(R.drawable.pager_indicator, indicator(guide, R.id.goto_first));
        assertEquals(1, played.size());
        assertEquals(R.raw.permission_apply_tip, played.get(0).getSourceResId());
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, played.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void permissionPageGrantsThenDiscoveryThenMainScreenWithSpokenTip() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        // A security app is installed, so the grant tries each permission before going on.
        ResolveInfo lbe = new ResolveInfo();
        lbe.activityInfo = new ActivityInfo();
        lbe.activityInfo.packageName = "com.lbe.security";
        lbe.activityInfo.name = "com.lbe.security.ui.MainActivity";
        lbe.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), lbe);
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        Activity guide = controller.get();
        ((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        guide.findViewById(R.id.clickableView).performClick();
        assertFalse(guide.findViewById(R.id.clickableView).isEnabled());
        Device.waitFor("the grant done", () -> shadowOf(guide).peekNextStartedActivityForResult() != null);
        assertFalse(PrefHelper.isFirstStartedPermissionGrantActivity(app));

        ShadowActivity.IntentForResult discovery = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(HeadsetDiscoveryActivity.class.getName(), discovery.intent.getComponent().getClassName());
        assertEquals(100, discovery.requestCode);
        assertTrue(discovery.intent.getBooleanExtra("headset_guide_step", false));
        assertTrue(discovery.intent.getBooleanExtra("extra_audio_tip_enabled", false));

        shadowOf(guide).receiveResult(discovery.intent, Activity.RESULT_OK, null);
        Intent main = shadowOf(guide).getNextStartedActivity();
        assertEquals(app.getString(R.string.action_main_ui), main.getAction());
        assertTrue(main.getBooleanExtra("extra_audio_tip_enabled", false));
        assertTrue(guide.isFinishing());
        controller.pause().stop().destroy();

        // The main screen speaks its tip 2 s after the assistant is on standby.
        PrefHelper.setIsFirstStartedTutorial(app, false);
        main.setClassName(app, UIActivity.class.getName());
        ActivityController<UIActivity> ui = Robolectric.buildActivity(UIActivity.class, main).setup();
        try {
            played.clear();
            UIMessageHelper.getInstance().sendUIEvent(24, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
            assertTrue(played.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(R.raw.wakeup_started_without_headset_tip, played.get(0).getSourceResId());
        } finally {
            ui.pause().stop().destroy();
        }
    }

    /** Back from discovery without a headset, the guide stays and its button can be tapped again. */
    @Test
    public void permissionButtonWorksAgainAfterDiscoveryIsLeft() throws Exception {
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        Activity guide = controller.get();
        ((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        guide.findViewById(R.id.clickableView).performClick();
        Device.waitFor("the grant done", () -> shadowOf(guide).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult discovery = shadowOf(guide).getNextStartedActivityForResult();
        controller.pause().stop();
        shadowOf(guide).receiveResult(discovery.intent, Activity.RESULT_CANCELED, null);
        controller.start().resume();
        assertFalse(guide.isFinishing());
        assertTrue(guide.findViewById(R.id.clickableView).isEnabled());
        controller.pause().stop().destroy();
    }
}

package com.syrerel.syrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.PopupWindow;

import com.syrerel.Device;
import com.syrerel.UIMessageHelper;
import com.syrerel.activity.BugReportTipActivity;
import com.syrerel.activity.FeedbackConversationActivity;
import com.syrerel.activity.HeadsetDiscoveryActivity;
import com.syrerel.activity.PersonalActivity;
import com.syrerel.activity.ShareActivity;
import com.syrerel.activity.TutorialActivity;
import com.syrerel.activity.TutorialSplashActivity;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.help.HelpActivity;
import com.syrerel.service.SyreRelMonitorService;
import com.syrerel.setting.SettingActivity;
import com.syrerel.ui.view.MoreItemView;
import com.syrerel.ui.view.ScenarioSwitcher;
import com.syrerel.ui.view.ScenarioView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UIActivityTest {
    private final List<ActivityController<UIActivity>> mains = new ArrayList<>();

    /** Leaves the main screens as a user would, so the app-wide UI handler forgets them. */
    @After
    public void leave() {
        for (ActivityController<UIActivity> main : mains) main.pause().stop().destroy();
    }

    private Activity launchMain() {
        ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class).setup();
        mains.add(main);
        return main.get();
    }

    private Activity main() {
        PrefHelper.setIsFirstStartedTutorial(RuntimeEnvironment.getApplication(), false);
        Activity main = launchMain();
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    private static String next(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void moreMenuAndSettingsButtonOpenTheirScreens() {
        Activity main = main();
        PrefHelper.setHasNewNotification(main, true);
        int[] entries = {R.id.connectNewHeadset, R.id.tutorial, R.id.feedback, R.id.help, R.id.personalInfo, R.id.share};
        Class<?>[] screens = {HeadsetDiscoveryActivity.class, TutorialActivity.class, FeedbackConversationActivity.class,
                HelpActivity.class, PersonalActivity.class, ShareActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(R.id.more_button).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            ((MoreItemView) menu.getContentView().findViewById(entries[i])).contentText.performClick();
            assertFalse(menu.isShowing());
            assertEquals(screens[i].getName(), next(main));
        }
        assertFalse("opening feedback clears its badge flag", PrefHelper.getHasNewNotification(main));
        main.findViewById(R.id.setting_button).performClick();
        assertEquals(SettingActivity.class.getName(), next(main));
    }

    @Test
    public void scenarioStateAndHelpRowFollowTheAssistant() {
        Activity main = main();
        UIMessageHelper.getInstance().sendUIEvent(22, "打电话"); // the wake word is heard
        UIMessageHelper.getInstance().sendUIEvent(10, null); // recording
        ShadowLooper.idleMainLooper();
        ScenarioView scenario = ((ScenarioSwitcher) main.findViewById(R.id.switcher)).getActiveScenarioView();
        assertEquals(ScenarioView.Scenario.SCEN_MAKE_CALL, scenario.getScenario());
        assertEquals(ScenarioView.State.STATE_ASR, scenario.getState());
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.help_list);
        assertEquals(4, rows.getChildCount());
        assertEquals(1.0f, rows.getChildAt(0).getAlpha(), 0.001f);
        assertEquals(0.3f, rows.getChildAt(1).getAlpha(), 0.001f);

        View detail = main.findViewById(R.id.help_main_item_detail);
        rows.getChildAt(0).findViewById(R.id.arrow).performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());
        main.findViewById(R.id.pager_back).performClick();
        assertEquals(View.GONE, detail.getVisibility());
    }

    @Test
    public void headsetNameAndIconFollowTheWiredHeadset() throws Exception {
        Activity main = main();
        Robolectric.buildService(SyreRelMonitorService.class).create(); // the app's service watches the audio channels
        main.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        TextView name = (TextView) main.findViewById(R.id.Headset_name);
        Device.waitFor("the wired headset shown", () -> "线控耳机".equals(name.getText().toString()));
        assertEquals(R.drawable.wired_headset_normal,
                shadowOf(main.findViewById(R.id.headset_button).getBackground()).getCreatedFromResId());
    }

    @Test
    public void doubleTapOpensTheBugReportOnlyInTheErrorState() {
        Activity main = main();
        UIMessageHelper.getInstance().sendUIEvent(24, null); // on standby
        ShadowLooper.idleMainLooper();
        View scenario = main.findViewById(R.id.scen_layout);
        scenario.performClick();
        scenario.performClick();
        assertNull(next(main));
        assertEquals("请先连接耳机", ShadowToast.getTextOfLatestToast());

        UIMessageHelper.getInstance().sendUIEvent(-2, null); // the recorder is taken
        ShadowLooper.idleMainLooper();
        scenario.performClick();
        assertNull(next(main));
        scenario.performClick();
        assertEquals(BugReportTipActivity.class.getName(), next(main));
    }

    @Test
    public void secondBackWithinTwoSecondsExits() {
        Activity main = main();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse("the window has passed", main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstRunOpensTheTutorialOnce() {
        Activity main = launchMain();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TutorialSplashActivity.class.getName(), splash.getComponent().getClassName());
        Activity splashScreen = Robolectric.buildActivity(TutorialSplashActivity.class, splash).setup().get();
        splashScreen.findViewById(R.id.gotoBtn).performClick();
        assertEquals(TutorialActivity.class.getName(), next(splashScreen));
        assertTrue(splashScreen.isFinishing());

        launchMain();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertNull(next(main));
    }
}

package com.syrerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.syrerel.ProgramStart;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.syrerel.GuideActivity;
import com.syrerel.syrerel.UIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the guide on a first start and the main screen on a later one. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() throws Exception {
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return ProgramStart.follow(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstStartOpensGuide() throws Exception {
        Activity guide = launch();
        assertEquals(GuideActivity.class, guide.getClass());
        assertTrue(guide.getWindow().getDecorView().getHeight() > 0);
    }

    @Test
    public void laterStartOpensMainScreen() throws Exception {
        PrefHelper.setIsFirstStartedAfterUpgrade(app, false);
        PrefHelper.setIsFirstStartedPermissionGrantActivity(app, false);
        Activity main = launch();
        assertEquals(UIActivity.class, main.getClass());
        // the main screen's help rows come from assets/help.xml
        assertTrue(((ViewGroup) main.findViewById(com.syrerel.syrerel.R.id.help_main)).getChildCount() > 0);
    }
}

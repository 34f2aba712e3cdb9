package com.syrerel;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The packaged resource apk answers the ids of the checked-in R classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePackagingTest {
    @Test
    public void checkedInIdsResolveInPackagedApk() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Syrerel", app.getString(R.string.app_name));
        assertEquals(app.getString(com.syrerel.syrerel.R.string.action_main_ui),
                app.getResources().getString(0x7f090000));
    }
}

package com.syrerel.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.quavador.common.Util;
import com.syrerel.Device;
import com.syrerel.R;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.server.LocalServer;
import com.syrerel.syrerel.UIActivity;
import com.syrerel.util.UsageStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUidAndTotalsFromTheServerAndTheDeviceId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefHelper.setIsFirstStartedTutorial(app, false);
        ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class).setup(); // sends the usage
        UsageStorage usage = UsageStorage.instance(app);
        Device.waitFor("a uid from the server", () -> usage.getUid() != null);
        Map<String, Integer> totals = LocalServer.start().usage.get(usage.getUid());

        Activity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals(usage.getUid(), text(personal, R.id.userIdText));
        assertEquals(String.valueOf(totals.get("record_cnt")), text(personal, R.id.statisticRecordNum));
        assertEquals(String.valueOf(totals.get("call_cnt")), text(personal, R.id.statisticCallNum));
        assertEquals("手机标识码: " + Util.getDid(app), text(personal, R.id.deviceTokenText));
        main.pause().stop().destroy();
    }
}

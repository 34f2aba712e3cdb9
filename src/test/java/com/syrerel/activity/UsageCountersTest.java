package com.syrerel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.quavador.common.Util;
import com.syrerel.Device;
import com.syrerel.R;
import com.syrerel.server.LocalServer;
import com.syrerel.syrerel.UIActivity;
import com.syrerel.util.UsageStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The main screen commits the usage counters to the server; the personal page shows the server's totals. */
@RunWith(RobolectricTestRunner.class)
public class UsageCountersTest {
    @Test
    public void mainScreenCommitsCountersAndPersonalPageShowsServerTotals() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        LocalServer server = LocalServer.start();
        UsageStorage usage = UsageStorage.instance(app);
        usage.setUid(null);
        usage.clearData();
        usage.incRecordCnt();
        usage.incRecordCnt();
        usage.incCallCnt();

        Robolectric.buildActivity(UIActivity.class).setup().destroy();
        Device.waitFor("uid from the server", () -> usage.getUid() != null);
        String uid = usage.getUid();
        Map<String, Integer> totals = server.usage.get(uid);
        assertEquals(2, (int) totals.get("record_cnt"));
        assertEquals(1, (int) totals.get("call_cnt"));
        assertEquals(0, usage.getValue("record_cnt"));
        assertPersonalPage(uid, "2", "1");

        // The next start sends the stored uid: the server adds to the same totals and the page shows them.
        usage.incRecordCnt();
        Robolectric.buildActivity(UIActivity.class).setup().destroy();
        Device.waitFor("server totals read back", () -> usage.getValue("server_record_cnt") == 3);
        assertEquals(3, (int) server.usage.get(uid).get("record_cnt"));
        assertPersonalPage(uid, "3", "1");
    }

    private static void assertPersonalPage(String uid, String records, String calls) {
        PersonalActivity page = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals(uid, ((TextView) page.findViewById(R.id.userIdText)).getText().toString());
        assertEquals(records, ((TextView) page.findViewById(R.id.statisticRecordNum)).getText().toString());
        assertEquals(calls, ((TextView) page.findViewById(R.id.statisticCallNum)).getText().toString());
        assertEquals("手机标识码: " + Util.getDid(page), ((TextView) page.findViewById(R.id.deviceTokenText)).getText().toString());
    }
}

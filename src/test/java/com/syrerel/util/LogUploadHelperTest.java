package com.syrerel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quavador.common.Util;
import com.syrerel.VoiceSession;
import com.syrerel.server.LocalServer;
import com.syrerel.syrerel.UIActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The grammar built from the contacts is logged to the log server through the upload engine. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadHelperTest {
    @Rule
    public final VoiceSession phone = new VoiceSession();

    @Test
    public void grammarLogReachesTheLogServer() throws Exception {
        phone.addContact("张三", "13800138000");
        LocalServer server = LocalServer.start();
        server.logs.clear();

        ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class).setup();
        phone.await("grammar log", () -> !server.logs.isEmpty());
        JSONObject log = server.logs.get(0);
        assertEquals(Util.getDid(phone.app), log.getString("userId"));
        JSONObject request = log.getJSONObject("params").getJSONObject("request");
        assertEquals("cn.grammar", request.getString("coreType"));
        assertEquals(log.getString("recordId"), request.getString("recordId"));
        assertFalse(request.getString("ebnf").isEmpty());
        main.destroy();
    }
}

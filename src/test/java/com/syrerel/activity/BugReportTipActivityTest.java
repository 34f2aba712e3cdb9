package com.syrerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;

import com.quavador.common.Util;
import com.syrerel.Device;
import com.syrerel.R;
import com.syrerel.UIMessageHelper;
import com.syrerel.server.LocalServer;
import com.syrerel.service.DataProvideService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BugReportTipActivityTest {
    @Test
    public void describedReportUploadsTheLogsToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UIMessageHelper.getInstance().sendUIEvent(-2, null); // the recorder is taken: its traces are logged
        ShadowLooper.idleMainLooper();
        Activity host = Robolectric.buildActivity(BugReportTipActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText description = (EditText) dialog.findViewById(R.id.description);

        dialog.findViewById(R.id.ok_btn).performClick();
        assertTrue("no description, no report", dialog.isShowing());
        assertEquals(app.getString(R.string.bug_report_not_add_description), description.getError().toString());

        shadowOf(app).clearStartedServices();
        description.setText("说了打电话没有反应");
        dialog.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(host.isFinishing());
        assertEquals(DataProvideService.ACTION_REPORT_BUG, shadowOf(app).peekNextStartedService().getAction());

        Device.runStartedServices(DataProvideService.class, null);
        File uploaded = new File(LocalServer.start().storageDir, "syrerel/" + Util.getDid(app));
        Device.waitFor("the traces on the server", () -> uploaded.list() != null && uploaded.list().length > 0);
        File traces = uploaded.listFiles()[0];
        assertTrue(traces.getName().endsWith("_traces.log"));
        assertTrue(new String(Files.readAllBytes(traces.toPath()), StandardCharsets.UTF_8).startsWith("version: "));
        Device.waitFor("the uploaded log removed", () -> !new File(app.getCacheDir(), traces.getName()).exists());
    }
}

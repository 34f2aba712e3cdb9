package com.syrerel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;

import com.syrerel.Device;
import com.syrerel.ProgramStart;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.server.LocalServer;
import com.syrerel.syrerel.AdSplashActivity;
import com.syrerel.syrerel.R;
import com.syrerel.syrerel.UIActivity;
import com.syrerel.util.Constant;
import com.syrerel.util.FileUtils;
import com.quavador.common.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The monitor service's server jobs: the welcome picture update, and the behaviour upload at shutdown. */
@RunWith(RobolectricTestRunner.class)
public class SyreRelMonitorServiceTest {
    @Test
    public void welcomePictureIsDownloadedAndShownOnTheNextMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PrefHelper.setIsFirstStartedTutorial(app, false);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("1414112345.welcome"));
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalServer.start().setWelcomeZip(zip.toByteArray());

        // No picture yet: the main screen opens no splash.
        ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        main.pause().stop().destroy();

        Device.runStartedServices(SyreRelMonitorService.class, null);
        Device.waitFor("welcome picture unpacked", () -> FileUtils.getWelcomePicture(app) != null);
        assertEquals("1414112345.welcome", FileUtils.getWelcomePicture(app).getName());

        main = Robolectric.buildActivity(UIActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AdSplashActivity splash = (AdSplashActivity) ProgramStart.follow(shadowOf(app).getNextStartedActivity());
        Bitmap shown = ((BitmapDrawable) splash.findViewById(R.id.adImage).getBackground()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        main.destroy();
        LocalServer.start().setWelcomeZip(null);
    }

    @Test
    public void behaviourRowsAreUploadedAtShutdownAndThenCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        LocalServer server = LocalServer.start();
        server.behaviours.clear();

        ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().destroy();
        ServiceController<SyreRelMonitorService> service = Device.runStartedServices(SyreRelMonitorService.class, null);
        Device.waitFor("behaviour rows", () -> rows(server).contains("app_launch/exit"));
        List<String> rows = rows(server);
        assertTrue(rows.toString(), rows.containsAll(List.of("app_launch/enter", "UIActivity/enter", "UIActivity/exit")));
        assertEquals(Util.getDid(app), server.behaviours.get(0).getString("uid"));
        assertEquals(Constant.APPKEY, server.behaviours.get(0).getString("app_id"));

        // The rows were removed once sent: the next shutdown sends only what happened since.
        int sent = server.behaviours.size();
        main = Robolectric.buildActivity(UIActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().destroy();
        Device.runStartedServices(SyreRelMonitorService.class, service);
        Device.waitFor("second upload", () -> rows(server).lastIndexOf("app_launch/exit") >= sent);
        for (JSONObject row : server.behaviours.subList(sent, server.behaviours.size())) {
            assertNotEquals("MyApplication", row.optString("result"));
        }
    }

    private static List<String> rows(LocalServer server) {
        List<String> rows = new ArrayList<>();
        synchronized (server.behaviours) {
            for (JSONObject row : server.behaviours) rows.add(row.optString("catg") + "/" + row.optString("oprt"));
        }
        return rows;
    }
}

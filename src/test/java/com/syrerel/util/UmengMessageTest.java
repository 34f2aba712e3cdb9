package com.syrerel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syrerel.Device;
import com.syrerel.R;
import com.syrerel.push.MyPushIntentService;
import com.syrerel.syrerel.UIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Push messages and the update check, as set up by the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UmengMessageTest {
    @Test
    public void pushMessagesShowTheAppsNotificationOrItsCustomText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class).setup();

        push(app, "{\"display_type\":\"notification\",\"builder_id\":1,\"title\":\"新功能\",\"text\":\"试试语音导航\","
                + "\"ticker\":\"有新消息\",\"custom\":\"打开看看\"}");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Device.waitFor("push notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("有新消息", notification.tickerText.toString());
        View shown = notification.contentView.apply(app, null);
        assertEquals("新功能", ((TextView) shown.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("试试语音导航", ((TextView) shown.findViewById(R.id.notification_text)).getText().toString());

        // A tap on it comes back to the app's click handler, which shows the message's custom text.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(MyPushIntentService.class, tap).create().startCommand(0, 1);
        Device.waitFor("tap handled", () -> "打开看看".equals(ShadowToast.getTextOfLatestToast()));

        push(app, "{\"display_type\":\"custom\",\"custom\":\"今晚维护\"}");
        Device.waitFor("custom message toast", () -> "今晚维护".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, shadowOf(manager).size());
        main.destroy();
    }

    @Test
    public void updateCheckEndsWithNoUpdate() {
        ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        main.destroy();
        assertTrue(ShadowLog.getLogsForTag("UmengUpdate").stream().anyMatch(l -> l.msg.startsWith("checkVersion: 1")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A push arriving: the push channel hands the message to the app's push service. */
    private static void push(Application app, String body) {
        Intent intent = new Intent(app, MyPushIntentService.class).putExtra("body", body);
        Robolectric.buildService(MyPushIntentService.class, intent).create().startCommand(0, 1);
    }
}

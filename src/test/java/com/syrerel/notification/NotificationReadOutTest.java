package com.syrerel.notification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;

import com.syrerel.R;
import com.syrerel.VoiceSession;
import com.syrerel.activity.AppsChoiceActivity;
import com.syrerel.bean.AppInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** Notifications of the apps chosen in AppsChoiceActivity are read out; 取消 skips to the next. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReadOutTest {
    private static final String CHAT = "com.example.chat", SHOP = "com.example.shop";

    @Rule
    public final VoiceSession s = new VoiceSession();

    @Test
    public void enabledAppsNotificationsReadCancelSkipsDisabledAppsNot() {
        ShadowPackageManager pm = shadowOf(s.app.getPackageManager());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String pkg : new String[] {CHAT, SHOP}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            pm.addIntentFilterForActivity(main, launcher);
        }
        // Speech plays in real time, as on a device (Robolectric's AudioTrack takes it at once), so that
        // the user can answer while a notification is read.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> play(data.length * 500L / format.getSampleRate()));
        ActivityController<AppsChoiceActivity> screen = Robolectric.buildActivity(AppsChoiceActivity.class).setup();
        AppsChoiceActivity choice = screen.get();
        s.await("apps listed", () -> choice.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ListView list = choice.findViewById(R.id.applist);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((AppInfo) list.getItemAtPosition(i)).getPkgName().equals(CHAT)) {
                list.getChildAt(i).findViewById(R.id.check).performClick();
            }
        }
        screen.pause().stop().destroy();

        // The system binds the listener; the app's own bindService gets the same service's local binder.
        NotificationPeekerService service = Robolectric.buildService(NotificationPeekerService.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().bind().get();
        service.onListenerConnected();
        Intent local = new Intent(s.app, NotificationPeekerService.class);
        shadowOf(s.app).setComponentNameAndServiceForBindService(local.getComponent(), service.onBind(local));

        s.addContact("张三", "13800138000");
        s.longPress();
        s.awaitListening();
        // 取消, said while the first notification is read
        s.say("cn.wakeup", "{\"eof\":1,\"result\":{\"wakeupWord\":\"取消\",\"wakeupValue\":4}}");
        service.onNotificationPosted(posted(CHAT, 1, "李四：明天上午九点在公司门口等你，记得带上合同和发票"));
        service.onNotificationPosted(posted(SHOP, 1, "商店：今日特价"));
        service.onNotificationPosted(posted(CHAT, 2, "王五：晚上一起吃饭"));
        s.await("first read", () -> s.spoken("李四："));
        s.await("second read", () -> s.spoken("王五："));
        s.await("read-out ends", () -> s.flowState().equals("STATE_WAITING_RES_READY"));
        // 取消 stopped the first read-out: only the second one was read to its end
        assertEquals(1, ShadowLog.getLogsForTag("NotificationPeeker").stream()
                .filter(log -> log.msg.contains("onCompletion()")).count());
        assertFalse(s.spoken("商店"));
    }

    private static void play(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private StatusBarNotification posted(String pkg, int id, String ticker) {
        Notification n = new Notification.Builder(s.app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setTicker(ticker).build();
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }
}

package com.syrerel.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.syrerel.Device;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.auidoChan.AudioChanManager;
import com.syrerel.auidoChan.HeadsetDataProvider;
import com.syrerel.auidoChan.HeadsetVoiceCmdBean;
import com.syrerel.service.SyreRelMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HeadsetClickDetectActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> played = new ArrayList<>();
    private ServiceController<SyreRelMonitorService> monitor;

    /** With no headset connected (only the phone's own channel) the screen says so; presses still count. */
    @Test
    public void headsetButtonPressesAreCountedWithTheSuccessSound() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        Activity detect = Robolectric.buildActivity(HeadsetClickDetectActivity.class).setup().get();
        assertEquals("没有连接耳机", ((TextView) detect.findViewById(R.id.content_tv)).getText().toString());
        TextView tip = (TextView) detect.findViewById(R.id.voice_cmd_press_tip);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("请长按耳机按键", tip.getText().toString());
        assertEquals(R.raw.headset_button_detect_tip, played.get(played.size() - 1).getSourceResId());

        pressHeadsetButton();
        assertEquals("检测成功 1 次", tip.getText().toString());
        assertEquals(R.raw.headset_button_detected_success_tip, played.get(played.size() - 1).getSourceResId());
        pressHeadsetButton();
        assertEquals("检测成功 2 次", tip.getText().toString());
    }

    /** A headset whose voice command type is stored as a short press is asked for short presses. */
    @Test
    public void storedShortPressTypeOfTheConnectedHeadsetIsAskedFor() throws Exception {
        HeadsetVoiceCmdBean stored = new HeadsetVoiceCmdBean();
        stored.setName("线控耳机");
        stored.setMacAddr("wired");
        stored.setVoiceCmdType(2);
        HeadsetDataProvider.getInstance(app).addVoiceCmdTypeToLocalDB(stored);
        monitor = Device.runStartedServices(SyreRelMonitorService.class, monitor);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        Device.waitFor("the wired headset connected", () -> MyApplication.getApplication().getAudioChanManager()
                .getPriorType() == AudioChanManager.HEADSET_TYPE_WIRED);
        Activity detect = Robolectric.buildActivity(HeadsetClickDetectActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("请短按耳机按键", ((TextView) detect.findViewById(R.id.voice_cmd_press_tip)).getText().toString());
    }

    /** A long press as the headset sends it: the media-button key, then the service it starts. */
    private void pressHeadsetButton() {
        shadowOf(app).clearStartedServices();
        long down = SystemClock.uptimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(down, down + 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0)));
        ShadowLooper.idleMainLooper();
        monitor = Device.runStartedServices(SyreRelMonitorService.class, monitor);
        ShadowLooper.idleMainLooper();
    }
}

package com.syrerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The wake words 几点了, 播放音乐 and 查找我的手机, as FlowHandler hands them on. Each test is a
 * new start of the app in one JVM; in name order 播放音乐 comes after another start.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WakeWordJobsTest {
    @Rule
    public final VoiceSession s = new VoiceSession();

    /** 几点了 speaks the time of the phone's clock; with power connected the session listens on. */
    @Test
    public void timeQuerySpeaksTimeAndListensOn() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        SystemClock.setCurrentTimeMillis(1797404700000L); // 2026-12-16 15:05 in Beijing
        s.addContact("张三", "13800138000");
        s.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        s.awaitListening();
        s.wake("几点了", null, null);
        s.await("time spoken", () -> s.spoken("\"现在时刻,下午3点5分\""));
        s.awaitListening();
        assertFalse(s.beeped(R.raw.no_input));
    }

    /** 播放音乐 sends a press of the play key to the music players, then the session ends. */
    @Test
    public void playMusicSendsPlayKeyToPlayers() {
        s.addContact("张三", "13800138000");
        s.longPress();
        s.awaitListening();
        // Robolectric hands both ordered key broadcasts to one receiver instance at once and fails (a device
        // queues them and makes a receiver per broadcast); the app's own receiver only logs this key.
        for (BroadcastReceiver own : shadowOf(s.app).getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON))) {
            s.app.unregisterReceiver(own);
        }
        s.wake("播放音乐", null, null);
        s.await("session ended", () -> s.flowState().equals("STATE_IDLE"));
        List<KeyEvent> keys = new ArrayList<>();
        for (Intent sent : shadowOf(s.app).getBroadcastIntents()) {
            KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction()) && sent.getComponent() == null) keys.add(key);
        }
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        for (KeyEvent key : keys) assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, key.getKeyCode());
    }

    /** 查找我的手机 vibrates in a repeated pattern for 10 s while the session listens again. */
    @Test
    public void findPhoneVibratesTenSecondsAndListensAgain() {
        ShadowVibrator vibrator = shadowOf((Vibrator) s.app.getSystemService(Context.VIBRATOR_SERVICE));
        s.addContact("张三", "13800138000");
        s.longPress();
        s.awaitListening();
        s.wake("查找我的手机", null, null);
        s.await("vibrating", vibrator::isVibrating);
        long start = SystemClock.uptimeMillis();
        assertArrayEquals(new long[] {1000, 10, 10, 1000}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        s.awaitListening();
        assertFalse(vibrator.isCancelled());
        s.await("vibration stopped", vibrator::isCancelled);
        assertTrue(SystemClock.uptimeMillis() - start > 9000);
    }
}

package com.syrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;

import com.quavador.common.Util;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.syrerel.UIActivity;
import com.syrerel.ui.floatwindow.FloatWindowManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A voice session from its triggers through resources to listening for the wake word, and its end. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSessionTest {
    @Rule
    public final VoiceSession s = new VoiceSession();

    @Test
    public void longPressBuildsResourcesFromContactsAndListensWithFloatWindow() throws Exception {
        FloatWindowManager floatWindow = FloatWindowManager.getInstance();
        assertFalse(floatWindow.isShowing());
        s.addContact("张三", "13800138000");
        s.longPress();
        s.awaitListening();
        assertTrue(s.beeped(R.raw.open));
        String dir = Util.getResourceDir(s.app);
        assertTrue(read(new File(dir, "local.contact.net.bin")).contains("张三"));
        String resLog = read(new File(Util.getExternalCacheDir(s.app), "res.log"));
        assertTrue(resLog.substring(resLog.indexOf("dlgres gen result")).contains("13800138000"));

        assertTrue(floatWindow.isShowing());
        ((View) VoiceSession.field(floatWindow, "mFloatWindowLayout")).performClick();
        Intent next = shadowOf(s.app).getNextStartedActivity();
        Activity main = ProgramStart.follow(next);
        assertEquals(UIActivity.class, main.getClass());
        assertFalse(floatWindow.isShowing());
    }

    @Test
    public void voiceCommandStartsSession() throws Exception {
        s.addContact("张三", "13800138000");
        ProgramStart.follow(new Intent(Intent.ACTION_VOICE_COMMAND));
        s.awaitListening();
    }

    @Test
    public void powerConnectedStartsSession() {
        s.addContact("张三", "13800138000");
        s.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        s.awaitListening();
    }

    /** The main screen starts a session; while it shows, listening goes on past the 10 s tick. */
    @Test
    public void mainScreenStartsSessionThatListensOnWhileShown() {
        s.addContact("张三", "13800138000");
        Robolectric.buildActivity(UIActivity.class).setup();
        s.awaitListening();
        s.await("first tick", () -> s.logged("wakeup tick"));
        long tick = System.currentTimeMillis();
        s.await("tick handled", () -> System.currentTimeMillis() - tick > 500);
        assertEquals("STATE_WAITING_WAKEUP", s.flowState());
        assertFalse(s.beeped(R.raw.no_input));
    }

    /** Nothing heard: the first tick (10 s) ends listening with the end beep; a new press listens again. */
    @Test
    public void silentSessionEndsWithEndBeepAndRestarts() {
        s.addContact("张三", "13800138000");
        s.longPress();
        s.awaitListening();
        s.await("end beep", () -> s.beeped(R.raw.no_input));
        assertEquals("STATE_WAITING_RES_READY", s.flowState());
        s.longPress();
        s.awaitListening();
    }

    /** A later start, after an earlier build, when only the call log changed: resources complete, listening starts. */
    @Test
    public void callLogOnlyChangeCompletesResources() {
        s.addContact("张三", "13800138000");
        PrefHelper.setIsFirstStartedAfterUpgrade(s.app, false);
        PrefHelper.getAndSetIsContactUpdated(s.app, false);
        PrefHelper.getAndSetIsCallLogUpdated(s.app, false);
        s.pump();
        s.addCall("13800138000", "张三", CallLog.Calls.OUTGOING_TYPE);
        s.await("call log change noted", () -> PrefHelper.getIsCallLogUpdated(s.app));
        s.longPress();
        s.awaitListening();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

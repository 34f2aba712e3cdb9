package com.syrerel.wechat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syrerel.R;
import com.syrerel.VoiceSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 发微信 with no WeChat installed: after the dictation it says so and the flow closes. */
@RunWith(RobolectricTestRunner.class)
public class WeChatNotInstalledTest {
    @Rule
    public final VoiceSession s = new VoiceSession();

    @Test
    public void notInstalledSpokenAndFlowClosed() {
        s.addContact("张三", "13800138000");
        s.longPress();
        s.awaitListening();
        s.wake("发微信", null, null);
        s.say("cn.asr.rec", "{\"eof\":1,\"audioUrl\":\"http://asr.example/1.mp3\",\"result\":{\"rec\":\"今晚一起吃饭\"}}");
        s.await("not installed spoken", () -> s.spoken(s.app.getString(R.string.not_install_weixin)));
        assertTrue(s.spoken("请选择联系人"));
        s.await("flow closed", () -> !s.flowState().equals("STATE_INTERACTING"));
        assertNull(shadowOf(s.app).getNextStartedActivity());
    }
}

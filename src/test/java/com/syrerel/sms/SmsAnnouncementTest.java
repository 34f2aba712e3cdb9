package com.syrerel.sms;

import static org.junit.Assert.assertFalse;

import com.syrerel.VoiceSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the announcement, for SMS arriving while the session listens: a long SMS is announced with its reading time; 取消 skips to
 * the next new SMS; an SMS with a verification code is read as the code alone; a service number is
 * offered no reply, and the session ends after the last SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsAnnouncementTest {
    @Rule
    public final VoiceSession s = new VoiceSession();

    @Test
    public void longSmsTellsReadingTimeAndCodeIsReadAlone() {
        s.addContact("李四", "13900139000");
        s.addContact("银行", "1069012345");
        s.longPress();
        s.awaitListening();
        s.addSms("13900139000", "堵车".repeat(86)); // 172 characters, read in about 40 s
        s.await("sender and reading time announced", () -> s.spoken("播报李四的短信") && s.spoken("大约需要四十秒。"));
        s.addSms("1069012345", "【银行】您的验证码是 386912，五分钟内有效。");
        say("取消");
        s.await("next SMS announced", () -> s.spoken("播报银行的短信"));
        say("确定");
        s.await("code read", () -> s.spoken("验证码是386912"));
        s.await("session ended", () -> s.flowState().equals("STATE_WAITING_RES_READY"));
        assertFalse(s.spoken("五分钟内有效"));
        assertFalse(s.spoken("堵车堵车"));
        assertFalse(s.spoken("回复短信"));
    }

    /** The user says a word to the SMS prompt's word spotter. */
    private void say(String word) {
        s.say("cn.wakeup", "{\"eof\":1,\"result\":{\"wakeupWord\":\"" + word + "\",\"wakeupValue\":5}}");
    }
}

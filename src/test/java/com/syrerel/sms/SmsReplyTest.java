package com.syrerel.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.syrerel.VoiceSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * With the app idle, a new SMS arrives; it is announced by its sender's contact name, read
 * after 确定, and answered by a dictated reply sent to the sender.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReplyTest {
    @Rule
    public final VoiceSession s = new VoiceSession();

    @Test
    public void newSmsIsAnnouncedReadAndAnswered() {
        s.addContact("李四", "13900139000");
        s.pump(); // the app's services start: the phone monitor watches the SMS inbox
        s.addSms("13900139000", "晚上一起吃饭吗");
        s.await("sender announced", () -> s.spoken("播报李四的短信"));
        confirm();
        s.await("body read", () -> s.spoken("晚上一起吃饭吗"));
        s.await("reply offered", () -> s.spoken("回复短信"));
        confirm();
        s.await("reply asked", () -> s.spoken("请说短信内容"));
        s.say("cn.asr.rec", "{\"eof\":1,\"result\":{\"rec\":\"好的\"}}");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        s.await("reply sent", () -> s.spoken("正在发给李四") && sms.getLastSentTextMessageParams() != null);
        assertEquals("13900139000", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("好的。【发自耳机精灵】", sms.getLastSentTextMessageParams().getText());
    }

    /** The user says 确定 to the SMS prompt's word spotter. */
    private void confirm() {
        s.say("cn.wakeup", "{\"eof\":1,\"result\":{\"wakeupWord\":\"确定\",\"wakeupValue\":5}}");
    }
}

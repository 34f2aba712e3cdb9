package com.syrerel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.syrerel.VoiceSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * An SMS dictated by voice to a contact chosen by name. One test per class: the app's SMS
 * modules are process singletons that keep the first session's handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {
    @Rule
    public final VoiceSession s = new VoiceSession();

    /** 发短信 to 张三: the body by cloud recognition, the confirmation spoken, sent to his number, a copy in the sent box. */
    @Test
    public void dictatedSmsIsSentToTheChosenContact() throws Exception {
        ShadowSmsManager.TextSmsParams sent = dictate(s);
        assertEquals("13800138000", sent.getDestinationAddress());
        assertEquals("明天见。【发自耳机精灵】", sent.getText());
        try (Cursor c = s.app.getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI,
                new String[]{"address", "body"}, null, null, null)) {
            boolean copy = false;
            while (c.moveToNext()) copy |= c.getString(0).equals("13800138000") && c.getString(1).equals(sent.getText());
            assertTrue(copy);
        }
        sent.getSentIntent().send(Activity.RESULT_OK);
        s.await("session ended", () -> s.flowState().equals("STATE_WAITING_RES_READY"));
        assertFalse(s.spoken("短信发送失败"));
    }

    /**
     * With a SIM ready, the user says 发短信, then the contact's name (local recognition), then
     * dictates "明天见。" (cloud recognition); returns what was handed to the radio.
     */
    static ShadowSmsManager.TextSmsParams dictate(VoiceSession s) {
        TelephonyManager phone = (TelephonyManager) s.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        s.addContact("张三", "13800138000");
        s.longPress();
        s.awaitListening();
        s.say("cn.sds", "{\"eof\":1,\"result\":{\"operation\":\"交互\",\"output\":\"请说联系人名字\"}}");
        s.say("cn.sds", "{\"eof\":1,\"result\":{\"operation\":\"短信内容\",\"output\":\"请说短信内容\"}}");
        s.say("cn.sds", "{\"eof\":1,\"result\":{\"operation\":\"发短信\",\"output\":\"发给张三，明天见\","
                + "\"contacts\":[{\"name\":\"张三\",\"num\":\"13800138000\"}],\"msg\":\"明天见\"}}");
        s.wake("发短信", null, null);
        s.await("name asked", () -> s.spoken("请说联系人名字"));
        s.say("cn.asr.rec", "{\"eof\":1,\"result\":{\"rec\":\"张三\",\"pinyin\":\"zhang san\",\"conf\":0.8}}");
        s.await("body asked", () -> s.spoken("请说短信内容"));
        assertTrue(s.logged("\"cn.sds\"", "\"rec\":\"张三\"", "\"domain\":\"发短信\""));
        s.say("cn.asr.rec", "{\"eof\":1,\"result\":{\"rec\":\"明天见。\"}}");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        s.await("confirmation spoken and SMS sent", () -> s.spoken("发给张三") && sms.getLastSentTextMessageParams() != null);
        return sms.getLastSentTextMessageParams();
    }
}

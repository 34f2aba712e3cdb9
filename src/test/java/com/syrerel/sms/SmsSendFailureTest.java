package com.syrerel.sms;

import android.telephony.SmsManager;

import com.syrerel.VoiceSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A dictated SMS that the radio fails to send is spoken as failed, and the session ends. */
@RunWith(RobolectricTestRunner.class)
public class SmsSendFailureTest {
    @Rule
    public final VoiceSession s = new VoiceSession();

    @Test
    public void failedSendIsSpoken() throws Exception {
        SmsSendTest.dictate(s).getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        s.await("failure spoken", () -> s.spoken("短信发送失败"));
        s.await("session ended", () -> s.flowState().equals("STATE_WAITING_RES_READY"));
    }
}

package com.syrerel.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.VoiceSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * A ringing call, seen by the app's call-state listener, is shown on the call
 * card and asked about by voice; the user answers, rejects or rejects with the auto-reply SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private static final String NUMBER = "13800138000";

    @Rule
    public final VoiceSession s = new VoiceSession();

    /** The card and the prompt with the caller's name; 确定 presses the answer key; off-hook and hang-up end it. */
    @Test
    public void ringShowsCardAndAsksWithNameAndConfirmAnswers() {
        ring(NUMBER);
        s.await("prompt", () -> s.spoken("接听张三的电话") && s.spoken("短信回复"));
        assertEquals("STATE_INCOMING_CALLING", s.flowState());
        View card = card();
        assertEquals("张三", ((TextView) card.findViewById(R.id.txtContactName)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.buttonContainer).getVisibility());

        say("确定");
        s.await("answer key down and up", () -> hookKeys() == 2);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, NUMBER);
        s.await("card gone", () -> !IncomingCallFloatWindowManager.getInstance().isShowing());
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        s.awaitListening();
    }

    @Test
    public void cancelEndsCall() {
        ring(NUMBER);
        s.await("prompt", () -> s.spoken("接听张三的电话"));
        say("取消");
        s.await("call ended", () -> s.logged("endCall:"));
        assertEquals(0, hookKeys());
        hungUp();
    }

    @Test
    public void smsReplyEndsCallAndSendsAutoReply() {
        ring(NUMBER);
        s.await("prompt", () -> s.spoken("接听张三的电话"));
        say("短信回复");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        s.await("auto-reply sent", () -> sms.getLastSentTextMessageParams() != null);
        assertEquals(NUMBER, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms.getLastSentTextMessageParams().getText().startsWith(s.app.getString(R.string.sms_auto_reply_default)));
        assertTrue(s.logged("endCall:"));
        hungUp();
    }

    /** A number not in the contacts is announced by the number; the prompt repeats until the caller hangs up. */
    @Test
    public void unknownNumberIsAnnouncedByNumberUntilCallerHangsUp() {
        ring("02161234567");
        s.await("prompt", () -> s.spoken("接听02161234567的电话"));
        s.await("prompt repeated", () -> spokenTimes("接听02161234567的电话") >= 2);
        hungUp();
        s.awaitListening();
    }

    @Test
    public void cardRejectButtonEndsCall() {
        ring(NUMBER);
        s.await("card", () -> IncomingCallFloatWindowManager.getInstance().isShowing());
        card().findViewById(R.id.askCancelLabel).performClick();
        assertTrue(s.logged("endCall:"));
        hungUp();
    }

    private void ring(String number) {
        s.addContact("张三", NUMBER);
        callState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    /** The call ends (rejected, or the caller hung up): the card goes. */
    private void hungUp() {
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        s.await("card gone", () -> !IncomingCallFloatWindowManager.getInstance().isShowing());
    }

    private void callState(int state, String number) {
        shadowOf(s.app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        s.pump();
    }

    /** What the user says while the call's dialog listens. */
    private void say(String word) {
        s.say("cn.wakeup", "{\"eof\":1,\"result\":{\"wakeupWord\":\"" + word + "\",\"wakeupValue\":5}}");
    }

    private View card() {
        return (View) VoiceSession.field(IncomingCallFloatWindowManager.getInstance(), "mMoCallScenView");
    }

    private static int spokenTimes(String part) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains("\"cn.sent.syn\"") && item.msg.contains(part)) n++;
        }
        return n;
    }

    private int hookKeys() {
        int n = 0;
        for (Intent i : shadowOf(s.app).getBroadcastIntents()) {
            KeyEvent key = Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_KEY_EVENT) : null;
            if (key != null && key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) n++;
        }
        return n;
    }
}

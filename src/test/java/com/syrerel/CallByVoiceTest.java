package com.syrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;
import android.widget.ListView;

import com.syrerel.activity.ContactSelectActivity;
import com.syrerel.phone.util.DelayCallCountDownTimer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCallLogCalls;

import java.util.ArrayList;
import java.util.List;

/** Call a contact by voice (wake word 打电话, local recognition, dialog result, countdown, call). */
@RunWith(RobolectricTestRunner.class)
public class CallByVoiceTest {
    private static final String CALL_ZHANGSAN = "{\"eof\":1,\"result\":{\"operation\":\"拨号\",\"output\":\"呼叫张三\","
            + "\"contacts\":[{\"name\":\"张三\",\"num\":\"13800138000\"}]}}";
    @Rule
    public final VoiceSession s = new VoiceSession();
    private final List<Intent> started = new ArrayList<>();

    /** One address book for every test: the app keeps its contacts cache between the tests of a class. */
    @Before
    public void addressBook() {
        s.addContact("张三", "13800138000");
        s.addContact("李四", "13900139000");
        s.addContact("王五", "13700137000");
        s.addContact("王五", "13600136000");
    }

    /**
     * 打电话给张三: the dialog's confirmation is spoken, then after the 5 s countdown (its ticks, as the
     * call screen's listener gets them) 张三's number is called.
     */
    @Test
    public void nameInWakeWordIsConfirmedAndDialedAfterCountdown() {
        List<Long> ticks = new ArrayList<>();
        MyApplication.getApplication().getDialogHandler().getDelayCallCountDownTimer()
                .registerCountDownTickListener(new DelayCallCountDownTimer.CountDownTickListener() {
                    public void onTick(long millisUntilFinished) {
                        ticks.add(millisUntilFinished);
                    }

                    public void onFinish(String number) {
                        ticks.add(0L);
                    }

                    public void onCanceled() {
                    }
                });
        s.longPress();
        s.awaitListening();
        s.say("cn.sds", CALL_ZHANGSAN);
        s.wake("打电话", "打电话给张三", "da dian hua gei zhang san");
        s.await("call prompt", () -> s.spoken("呼叫张三"));
        assertEquals("tel:13800138000", awaitCall().getDataString());
        assertTrue(ticks.get(0) > 4000);
        assertEquals(0L, (long) ticks.get(ticks.size() - 1));
    }

    /** A dialog result that dials without a reply text still calls the contact. */
    @Test
    public void callResultWithoutReplyTextStillDials() {
        s.longPress();
        s.awaitListening();
        s.say("cn.sds", CALL_ZHANGSAN.replace("呼叫张三", ""));
        s.wake("打电话", "打电话给张三", "da dian hua gei zhang san");
        assertEquals("tel:13800138000", awaitCall().getDataString());
    }

    /**
     * 打电话 alone asks for a name; a recognition that is only part of 重拨 ("拨") goes to the dialog,
     * whose 交互 answer is spoken and listened after; then 重拨 calls the last outgoing number, which is
     * in no contact and so is said as the number.
     */
    @Test
    public void interactionThenRedialCallsLastOutgoingNumber() {
        s.addCall("02088886666", null, CallLog.Calls.OUTGOING_TYPE);
        ShadowCallLogCalls.setLastOutgoingCall("02088886666"); // what the system call log answers (Robolectric shadows it)
        s.longPress();
        s.awaitListening();
        s.wake("打电话", null, null);
        s.await("name prompt", () -> s.spoken("请说联系人名字"));
        s.say("cn.sds", "{\"eof\":1,\"result\":{\"operation\":\"交互\",\"output\":\"没有听清，请再说一遍\"}}");
        s.say("cn.asr.rec", "{\"eof\":1,\"result\":{\"rec\":\"拨\",\"pinyin\":\"bo\",\"conf\":0.7}}");
        s.await("dialog answer", () -> s.spoken("请再说一遍"));
        s.say("cn.asr.rec", "{\"eof\":1,\"result\":{\"rec\":\"重拨\",\"pinyin\":\"chong bo\",\"conf\":0.7}}");
        s.await("redial prompt", () -> s.spoken("正在拨打02088886666"));
        assertEquals("tel:02088886666", awaitCall().getDataString());
    }

    /** Two contacts of one name: the dialog's 屏幕选择 opens the picker, and the chosen one is called. */
    @Test
    public void choiceInContactPickerIsCalled() {
        s.longPress();
        s.awaitListening();
        s.say("cn.sds", "{\"eof\":1,\"result\":{\"operation\":\"屏幕选择\",\"output\":\"找到两个王五，请选择\","
                + "\"contacts\":[{\"name\":\"王五\",\"num\":\"13700137000\"},{\"name\":\"王五\",\"num\":\"13600136000\"}]}}");
        s.wake("打电话", "打电话给王五", "da dian hua gei wang wu");
        s.await("picker", () -> next(ContactSelectActivity.class) != null);
        ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class,
                next(ContactSelectActivity.class)).setup().get();
        assertTrue(s.spoken("找到两个王五"));
        ListView list = picker.findViewById(R.id.contactChoiceList);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals("tel:13600136000", awaitCall().getDataString());
    }

    /** Speaking during the countdown (the dialog answers 退出) cancels the call: goodbye, nothing dialed. */
    @Test
    public void speakingDuringCountdownCancelsCall() {
        s.longPress();
        s.awaitListening();
        s.say("cn.sds", CALL_ZHANGSAN);
        s.wake("打电话", "打电话给张三", "da dian hua gei zhang san");
        s.await("call prompt", () -> s.spoken("呼叫张三"));
        long prompt = System.currentTimeMillis();
        s.say("cn.sds", "{\"eof\":1,\"result\":{\"operation\":\"退出\",\"output\":\"\"}}");
        s.say("cn.asr.rec", "{\"eof\":1,\"result\":{\"rec\":\"取消\",\"pinyin\":\"qu xiao\",\"conf\":0.7}}");
        s.await("goodbye", () -> s.spoken("再见"));
        s.await("interaction ended", () -> !s.flowState().equals("STATE_INTERACTING"));
        s.await("countdown time over", () -> System.currentTimeMillis() - prompt > 7000);
        assertNull(call());
    }

    /** A dialog engine error ends the dialog with a goodbye instead of leaving it waiting. */
    @Test
    public void dialogErrorEndsInteraction() {
        s.longPress();
        s.awaitListening();
        s.say("cn.sds", "{\"errId\":72200,\"error\":\"dialog failed\"}");
        s.wake("打电话", "打电话给张三", "da dian hua gei zhang san");
        s.await("interaction ended", () -> !s.flowState().equals("STATE_INTERACTING") && s.spoken("再见"));
        assertNull(call());
    }

    private Intent awaitCall() {
        s.await("ACTION_CALL", () -> call() != null);
        return call();
    }

    private Intent call() {
        collect();
        for (Intent i : started) if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        return null;
    }

    private Intent next(Class<?> activity) {
        collect();
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) return i;
        }
        return null;
    }

    private void collect() {
        for (Intent i; (i = shadowOf(s.app).getNextStartedActivity()) != null; ) started.add(i);
    }
}

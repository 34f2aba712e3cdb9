package com.syrerel.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.syrerel.ProgramStart;
import com.syrerel.VoiceSession;
import com.syrerel.util.BehavorDB;
import com.syrerel.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 发微信, the dictated message sent to WeChat as a music link, and WeChat's answer.
 * One test: WeiXinShareUtil keeps the Application of the first test of a run (one per process on a
 * device), so WeChat's answers reach only that test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatMessageTest {
    private static final String AUDIO = "http://asr.example/audio/1.mp3";

    @Rule
    public final VoiceSession s = new VoiceSession();

    /** WeChat answers OK: the flow closes, the send counts; then a cancelled send closes it uncounted. */
    @Test
    public void dictatedTextSentToWeChatAndAnswerClosesFlow() throws Exception {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(s.app.getPackageManager()).installPackage(wx);
        s.addContact("张三", "13800138000");

        Activity entry = ProgramStart.follow(send("今晚一起吃饭"));
        assertEquals(WXEntryActivity.class, entry.getClass());
        assertTrue(entry.isFinishing());
        s.await("flow closed", () -> !s.flowState().equals("STATE_INTERACTING"));
        assertEquals(1, successes());

        ProgramStart.follow(send("不去了").putExtra("wxapi_resp_errcode", BaseResp.ErrCode.ERR_USER_CANCEL));
        s.await("flow closed", () -> !s.flowState().equals("STATE_INTERACTING"));
        assertEquals(1, successes());
    }

    /**
     * A session: 发微信, the text dictated to the cloud recogniser; follows the send activity, checks
     * the request WeChat got and returns WeChat's answer (the intent it starts).
     */
    private Intent send(String text) throws Exception {
        WXAPIFactory.SENT.clear();
        s.longPress();
        s.awaitListening();
        s.wake("发微信", null, null);
        s.say("cn.asr.rec", "{\"eof\":1,\"audioUrl\":\"" + AUDIO + "\",\"result\":{\"rec\":\"" + text + "\",\"conf\":0.8}}");
        s.await("content prompt", () -> s.spoken("请说内容"));
        s.await("send activity started", () -> shadowOf(s.app).peekNextStartedActivity() != null);
        assertTrue(s.spoken("请选择联系人"));
        Activity sender = ProgramStart.follow(shadowOf(s.app).getNextStartedActivity());
        assertEquals(WeiXinMsgSendActivity.class, sender.getClass());
        assertTrue(sender.isFinishing());
        assertEquals(1, WXAPIFactory.SENT.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(0);
        assertEquals(text, req.message.title);
        assertEquals(AUDIO + "?format=mp3", ((WXMusicObject) req.message.mediaObject).musicUrl);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.message.thumbData.length > 0);
        return shadowOf(s.app).getNextStartedActivity();
    }

    /** The WeChat sends recorded as successful in the behaviour log. */
    private int successes() {
        int n = 0;
        for (BehavorDB.BehaviourInfo b : BehavorDB.getInstance(s.app).queryBehavrInfo()) {
            if ("snd_wechat".equals(b.getOprt()) && "suc".equals(b.getResult())) n++;
        }
        return n;
    }
}

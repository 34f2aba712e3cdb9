package com.syrerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.util.UsageStorage;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing the usage counts (server totals plus the local ones) to Sina, WeChat and Moments. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Test
    public void sharesCountsAndShowsProgressThenResult() {
        Application app = RuntimeEnvironment.getApplication();
        UsageStorage usage = UsageStorage.instance(app);
        usage.setServerRecordCnt(10);
        usage.setServerCallCnt(4);
        usage.clearData();
        usage.incRecordCnt();
        usage.incCallCnt();
        UMSocialService.POSTED.clear();

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        TextView title = share.findViewById(R.id.title);
        share.findViewById(R.id.btn_share_weibo).performClick();
        assertEquals(app.getString(R.string.share_popup_title_proccessing), title.getText().toString());
        assertFalse(share.findViewById(R.id.btn_share_wechat).isEnabled());
        assertTrue(UMSocialService.POSTED.get(0), UMSocialService.POSTED.get(0).startsWith("SINA\n")
                && UMSocialService.POSTED.get(0).contains("我已用语音说了11次话，打了5个电话"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.share_popup_title_succes), title.getText().toString());
        assertTrue(share.isFinishing());

        // WeChat friends get the counts in the text, Moments in the title; both close the page at once.
        share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.btn_share_wechat).performClick();
        assertTrue(share.isFinishing());
        share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.btn_share_wechat_timeline).performClick();
        assertTrue(UMSocialService.POSTED.get(1), UMSocialService.POSTED.get(1).startsWith("WEIXIN\n")
                && UMSocialService.POSTED.get(1).endsWith("我已用语音说了11次话，打了5个电话"));
        assertTrue(UMSocialService.POSTED.get(2), UMSocialService.POSTED.get(2).startsWith("WEIXIN_CIRCLE\n语音11次，电话5个\n"));
    }
}

/*
 * Shares the user's usage totals to WeChat friends, WeChat Moments or Sina Weibo through the
 * social share SDK. onCreate registers the two WeChat handlers and the Sina SSO handler. Each
 * button tap in onClick builds or reuses that platform's content, fills in the current record and
 * call totals, stores the platform in mShareMediaType and calls directShare. The shared
 * mSnsPostListener then reads mShareMediaType to decide whether to close at once or disable the
 * buttons, and it closes the screen when the post completes. onActivityResult hands SSO login
 * results back to the SDK.
 */
package com.syrerel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.common.util.AILog;
import com.syrerel.util.Constant;
import com.syrerel.util.UsageStorage;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareActivity extends BaseActivity {
    private static final String TAG = "ShareActivity";

    Context mContext;

    /**
     * The social service that carries the Sina SSO handler set in onCreate and the content set in
     * onClick.
     */
    UMSocialService mController;

    /**
     * Platform of the share in progress. onClick sets it before directShare, and
     * mSnsPostListener.onStart reads it.
     */
    SHARE_MEDIA mShareMediaType;

    TextView mTitle;

    /**
     * Each platform's content object is created on its first tap and kept, so later taps only
     * replace the text or title that carries the counts.
     */
    private WeiXinShareContent mWeixinContent;

    private CircleShareContent mCircleContent;

    private SinaShareContent mSinaContent;

    private SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {
            AILog.i(TAG, "postShare(), onStart");
            // 微信和朋友圈直接退出，其他平台禁用分享按钮
            if (mShareMediaType == SHARE_MEDIA.WEIXIN
                    || mShareMediaType == SHARE_MEDIA.WEIXIN_CIRCLE) {
                finish();
            } else {
                disableAllButtons();
            }
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            // Only code 200 counts as success. Any other code is appended to the title text, and
            // -101 is logged separately as missing authorization.
            if (eCode == 200) {
                AILog.i(TAG, "postShare(), onComplete successfully");
                mTitle.setText(R.string.share_popup_title_succes);
            } else {
                mTitle.setText(getResources().getString(R.string.share_popup_title_failed) +
                                ",错误码:" + eCode);
                if (eCode == -101) {
                    AILog.e(TAG, "postShare(), onComplete miss authorized!");
                } else {
                    AILog.e(TAG, "postShare(), onComplete return errCode=" + eCode);
                }
            }
            // The screen closes after every result, whether it succeeded or failed.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        mTitle = (TextView) this.findViewById(R.id.title);

        mContext = this;

        mController = UMServiceFactory.getUMSocialService("com.umeng.share");

        // 添加微信好友平台
        UMWXHandler wxHandler = new UMWXHandler(this, Constant.WEIXIN_APP_ID, Constant.WEIXIN_APP_SECRECT);
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(this, Constant.WEIXIN_APP_ID, Constant.WEIXIN_APP_SECRECT);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // 设置新浪SSO handler
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AILog.i(TAG, "onActivityResult(), requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Results are forwarded only when their request code maps to a registered SSO handler; any
        // other result is just logged.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Public and taking a View, the signature Android needs for a click handler named in a layout.
     */
    public void onClose(View v) {
        finish();
    }

    /**
     * Disables all three share buttons. The post listener calls it on start, and only for Weibo
     * shares.
     */
    public void disableAllButtons() {
        ImageButton wechat = (ImageButton) findViewById(R.id.btn_share_wechat);
        wechat.setEnabled(false);

        ImageButton wechat_timeline = (ImageButton) findViewById(R.id.btn_share_wechat_timeline);
        wechat_timeline.setEnabled(false);

        ImageButton weibo = (ImageButton) findViewById(R.id.btn_share_weibo);
        weibo.setEnabled(false);
    }

    public void onClick(View v) {
        int viewId = v.getId();
        AILog.i(TAG, "onClick(), viewId=" + viewId);

        // 统计分享内容中的使用次数
        UsageStorage usage = UsageStorage.instance(this);
        // Server and local counters are added, e.g. 40 server records plus 2 local records gives
        // 42. Each total is passed as a string into the chosen platform's format string.
        int recordCnt = usage.getValue("server_record_cnt") + usage.getValue("record_cnt");
        int callCnt = usage.getValue("server_call_cnt") + usage.getValue("call_cnt");
        // The title shows a processing state until mSnsPostListener replaces it or closes the
        // screen.
        mTitle.setText(R.string.share_popup_title_proccessing);

        if (viewId == R.id.btn_share_wechat) {
            if (mWeixinContent == null) {
                mWeixinContent = new WeiXinShareContent();
                mWeixinContent.setTitle(getString(R.string.share_to_wechat_title));
                mWeixinContent.setTargetUrl(getString(R.string.share_to_wechat_url));
                mWeixinContent.setShareMedia(new UMImage(this, R.drawable.ic_share));
            }
            String shareContent = String.format(getString(R.string.share_to_wechat_content),
                    Integer.toString(recordCnt), Integer.toString(callCnt));
            mWeixinContent.setShareContent(shareContent);
            mController.setShareMedia(mWeixinContent);

            mShareMediaType = SHARE_MEDIA.WEIXIN;

        } else if (viewId == R.id.btn_share_wechat_timeline) {
            if (mCircleContent == null) {
                mCircleContent = new CircleShareContent();
                mCircleContent.setShareContent(getString(R.string.share_to_wechat_title));
                mCircleContent.setShareImage(new UMImage(this, R.drawable.ic_share));
                mCircleContent.setTargetUrl(getString(R.string.share_to_wechat_url));
            }
            String title = String.format(getString(R.string.share_to_wechat_circle_title),
                    Integer.toString(recordCnt), Integer.toString(callCnt));
            // For Moments the counts go into the title, while the fixed title string is used as
            // the content.
            mCircleContent.setTitle(title);
            mController.setShareMedia(mCircleContent);

            mShareMediaType = SHARE_MEDIA.WEIXIN_CIRCLE;

        } else if (viewId == R.id.btn_share_weibo) {
            if (mSinaContent == null) {
                mSinaContent = new SinaShareContent(
                        new UMImage(this, R.drawable.img_weibo_ad));
            }
            String shareContent = String.format(getString(R.string.share_to_weibo_content),
                    Integer.toString(recordCnt), Integer.toString(callCnt));
            AILog.i(TAG, "onClick(), weibo share: " + shareContent);
            mSinaContent.setShareContent(shareContent);
            mController.setShareMedia(mSinaContent);

            mShareMediaType = SHARE_MEDIA.SINA;

        } else {
            // Any other view id throws, so directShare is never reached with a platform left over
            // from an earlier tap.
            throw new RuntimeException("Unknown View ID " + viewId);
        }

        // 开始分享
        mController.directShare(this, mShareMediaType, mSnsPostListener);
    }
}

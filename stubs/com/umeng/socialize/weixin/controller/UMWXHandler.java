// Stand-in for Umeng social's WeChat platform handler (com.umeng.socialize.weixin.controller.UMWXHandler). Shares
// go nowhere here, so adding the platform (friends, or Moments after setToCircle(true)) changes nothing.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {

    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void setToCircle(boolean toCircle) {
    }

    public void addToSocialSDK() {
    }
}

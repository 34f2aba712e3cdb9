// Stand-in for the common part of Umeng social's share contents (WeChat, Moments, Sina). A share goes nowhere here,
// so the content is not kept.
package com.umeng.socialize.media;

public abstract class BaseShareContent {

    public void setShareContent(String text) {
    }

    public void setTitle(String title) {
    }

    public void setTargetUrl(String url) {
    }

    public void setShareImage(UMImage image) {
    }
}

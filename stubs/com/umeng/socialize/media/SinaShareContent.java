// Stand-in for Umeng social's Sina Weibo share content (com.umeng.socialize.media.SinaShareContent).
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {

    public SinaShareContent(UMImage image) {
        setShareImage(image);
    }
}

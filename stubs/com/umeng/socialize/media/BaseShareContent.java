// Stand-in for the common part of Umeng social's share contents (WeChat, Moments, Sina): the title and text a
// share posts.
package com.umeng.socialize.media;

public abstract class BaseShareContent {
    private String mTitle = "";
    private String mText = "";

    public void setShareContent(String text) {
        mText = text;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTargetUrl(String url) {
    }

    public void setShareImage(UMImage image) {
    }

    @Override
    public String toString() {
        return mTitle + "\n" + mText;
    }
}

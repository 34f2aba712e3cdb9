// Stand-in for Umeng social's WeChat friend share content (com.umeng.socialize.weixin.media.WeiXinShareContent).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class WeiXinShareContent extends BaseShareContent {

    public void setShareMedia(UMImage image) {
        setShareImage(image);
    }
}

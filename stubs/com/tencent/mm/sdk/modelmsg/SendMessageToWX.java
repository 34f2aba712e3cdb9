// Stand-in for the WeChat SDK's "send a message" request (com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

    public static class Req extends BaseReq {
        /** Scenes: a chat session or the timeline (Moments). */
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}

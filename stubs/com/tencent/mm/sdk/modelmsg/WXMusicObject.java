// Stand-in for the WeChat SDK's music link media (com.tencent.mm.sdk.modelmsg.WXMusicObject).
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;
}

// Stand-in for the WeChat SDK's message (com.tencent.mm.sdk.modelmsg.WXMediaMessage): title, description, thumbnail and media object of a share.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** The media a message carries (music link, web page). */
    public interface IMediaObject {
    }
}

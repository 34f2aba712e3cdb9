// Stand-in for Umeng feedback's developer reply (com.umeng.fb.model.DevReply): a reply from the app's makers.
package com.umeng.fb.model;

public class DevReply extends Reply {

    public DevReply(String content) {
        super(content);
    }
}

// Stand-in for Umeng social's Sina Weibo sign-in handler (com.umeng.socialize.sso.SinaSsoHandler).
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
    private static final int REQUEST_CODE = 0x5100;

    public SinaSsoHandler() {
        super(REQUEST_CODE);
    }
}

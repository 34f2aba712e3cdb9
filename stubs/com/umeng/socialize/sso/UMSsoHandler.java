// Stand-in for Umeng social's sign-in handler (com.umeng.socialize.sso.UMSsoHandler). Nothing signs in here, so
// an activity result handed back is dropped.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
    private final int mRequestCode;

    protected UMSsoHandler(int requestCode) {
        mRequestCode = requestCode;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}

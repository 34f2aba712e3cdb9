// Stand-in for the WeChat SDK's response (com.tencent.mm.sdk.modelbase.BaseResp): what WeChat answers to a request, read in WXEntryActivity.onResp.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }
}

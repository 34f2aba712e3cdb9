// Stand-in for the WeChat SDK's request base class (com.tencent.mm.sdk.modelbase.BaseReq): a request the app hands to IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}

// Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi.WXAPIFactory) and the API it makes.
// There is no WeChat here: "installed" means a package named like WeChat's is installed, and a request sent to it
// is kept in SENT (as WeChat would receive it) and answered the way WeChat answers, by starting the app's
// <package>.wxapi.WXEntryActivity with the response in the extras, which handleIntent turns back into a BaseResp
// for onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
    /** The requests sent to WeChat, in order. */
    public static final List<BaseReq> SENT = Collections.synchronizedList(new ArrayList<BaseReq>());

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context);
    }

    private static class WXApi implements IWXAPI {
        private static final String WX_PACKAGE = "com.tencent.mm";
        private static final String EXTRA_ERR_CODE = "wxapi_resp_errcode";

        private final Context mContext;

        WXApi(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
            handler.onResp(resp);
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return getWXAppSupportAPI() != -1;
        }

        /** The installed WeChat package's version code, -1 when none is installed. */
        @Override
        public int getWXAppSupportAPI() {
            try {
                return mContext.getPackageManager().getPackageInfo(WX_PACKAGE, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled()) {
                return false;
            }
            SENT.add(req);
            String pkg = mContext.getPackageName();
            Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            mContext.startActivity(intent);
            return true;
        }
    }
}

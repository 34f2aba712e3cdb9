package com.syrerel.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syrerel.R;
import com.syrerel.activity.BaseActivity;
import com.syrerel.common.util.AILog;
import com.syrerel.util.EnhanStatsEventUtils;
import com.syrerel.util.StatisticsEventUtils;
import com.syrerel.wechat.WeiXinModule;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements
		IWXAPIEventHandler {
	private String TAG = "WXEntryActivity";
	public IWXAPI api = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WeiXinShareUtil.getInstance(this).getIWXAPI();
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() in step with the intent just handled.
		setIntent(intent);
		// handleIntent dispatches the WeChat request or response to onReq or onResp.
		api.handleIntent(intent, this);
		AILog.d(TAG, "onNewIntent");
	}

	@Override
	public void onReq(BaseReq req) {
		AILog.d(TAG, "onReq");
	}

	@Override
	public void onResp(BaseResp resp) {
		AILog.d(TAG, "onResp");
		int result;

		// The toast text depends on errCode, and only a success is counted. Any code not listed shows
		// the unknown message.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.share_errcode_success;
			StatisticsEventUtils.taskSuccess(this,
					StatisticsEventUtils.TASK.TASK_SEND_WX, -1);
			EnhanStatsEventUtils.sndWechatFun(this, "suc");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.share_errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.share_errcode_deny;
			break;
		default:
			result = R.string.share_errcode_unknown;
			break;
		}
		// The module exit runs for every errCode, including cancel and deny.
		// Returns the voice flow to the main flow once WeChat has answered. The state check in the
		// module keeps this from posting twice.
		WeiXinModule.getInstance().exitWeiXinModuleAndgotoMainFlow();
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void onDestroy() {
		AILog.d(TAG, "onDestroy");
		super.onDestroy();
	}
}

/*
 * Short-lived activity that turns the voice flow's extras into a WeChat music-link share and
 * closes itself at once.
 */
package com.syrerel.wechat;

import android.content.Intent;
import android.os.Bundle;

import com.syrerel.activity.BaseActivity;
import com.syrerel.common.util.AILog;
import com.syrerel.util.UsageStorage;
import com.syrerel.wxapi.WeiXinShareUtil;

public class WeiXinMsgSendActivity extends BaseActivity {
	public static final String AUDIO_URL = "audio_url";
	public static final String REC = "rec";
	private static final String TAG = "WeiXinMsgSendActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String audioUrl = bundle.getString(AUDIO_URL);
		String rec = bundle.getString(REC);
		audioUrl += "?format=mp3";
		
		AILog.d(TAG, "audioUrl="+audioUrl);
		// The recognized text becomes the share title; the usage counter is incremented whatever
		// the share call returns.
		WeiXinShareUtil.getInstance(this).sendMusicLinkAndTextToWX(this, audioUrl, rec, "desc" ); 
		UsageStorage.instance(this).incWeixinCnt();

    	finish();
	}
	
}

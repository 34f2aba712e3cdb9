/*
 * Wraps one WeChat SDK API object, created with the app id and the first context passed to
 * getInstance, and builds share requests on it. Both send methods check that WeChat is installed,
 * showing a toast and returning false if not. Otherwise they build a message with a 108-pixel
 * square PNG thumbnail, tag it with a timestamped transaction and return true, whatever sendReq
 * reports.
 */
package com.syrerel.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.syrerel.R;
import com.syrerel.util.Constant;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WeiXinShareUtil {
	public IWXAPI api;
    private static WeiXinShareUtil mWeiXinShareUtil;
	private String tag = WeiXinShareUtil.class.getSimpleName();
	// minimum WeChat API level that supports sharing to the timeline
	private final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private final int THUMB_SIZE = 108;

	private WeiXinShareUtil(Context context){
		api = WXAPIFactory.createWXAPI(context, Constant.WEIXIN_APP_ID, false);
	}

	public synchronized static WeiXinShareUtil getInstance(Context context){
		if(mWeiXinShareUtil == null){
			mWeiXinShareUtil = new WeiXinShareUtil(context);
		}
		return mWeiXinShareUtil;
	}

	public void registerApp() {
		api.registerApp(Constant.WEIXIN_APP_ID);
	}

	public IWXAPI getIWXAPI() {
		return api;
	}

	public boolean sendImageAndTextToWX(Context context, File file, String message) {
	    boolean result = false;
		boolean isWXAppInstalled = isWXAppInstalled();
		if (!isWXAppInstalled) {
		    Toast.makeText(context, R.string.not_install_weixin, Toast.LENGTH_SHORT).show();
		} else {
            result = true;
			int wxSdkVersion = api.getWXAppSupportAPI();
			boolean timeLineSupported = false;
			// The installed WeChat's supported API level picks the scene: at or above the constant
			// the share goes to the timeline, below it to a chat session.
			if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
				timeLineSupported = true;
			}
			Log.d(tag, "----isWXAppInstalled");
			Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://open.example";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = message;
			msg.description = message;

			// createScaledBitmap can return the source itself when no scaling is needed, so the
			// original is recycled only when a new bitmap was made.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			if (thumbBmp != bmp) {
				bmp.recycle();
			}
			// bmpToByteArray recycles the thumbnail after encoding, so it must not be used
			// afterwards.
			msg.thumbData = bmpToByteArray(thumbBmp, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = timeLineSupported ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		}

		return result;
	}

	public boolean sendMusicLinkAndTextToWX(Context context, String dataUrl, String title, String description) {
        boolean result = false;
		boolean isWXAppInstalled = isWXAppInstalled();
		if (!isWXAppInstalled) {
	           Toast.makeText(context, R.string.not_install_weixin, Toast.LENGTH_SHORT).show();
		} else {
	        result = true;
			WXMusicObject music = new WXMusicObject();
			music.musicUrl = dataUrl;
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = title;
			
			Bitmap tmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_weixin_share);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(tmp, THUMB_SIZE, THUMB_SIZE, true);
			msg.thumbData = bmpToByteArray(thumbBmp, true);
			tmp.recycle();
			thumbBmp.recycle();
				
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
			req.message = msg;
			// Music links always go to a chat session, unlike image shares.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		}

		return result;
	}
	
	public boolean isWXAppInstalled() {
		return api.isWXAppInstalled();
	}

	/**
	 * A null type yields just the millisecond time; otherwise the type is prefixed, e.g. "music"
	 * at time 1234 gives "music1234".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	public static byte[] bmpToByteArray(final Bitmap bmp,
			final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value 100.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycling before toByteArray does not change the result, since compress has already
		// written all bytes into the stream.
		if (needRecycle) {
			bmp.recycle();
		}
		
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}

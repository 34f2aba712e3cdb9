// Stand-in for Umeng social's share service (com.umeng.socialize.controller.UMSocialService). There is no share
// server: a share is kept in POSTED (platform, title and text, as the platform would receive it) and answers the
// listener with onStart, then onComplete with success (200) on the main thread.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMSocialService {
    private static final int STATUS_SUCCESS = 200;

    private final Config mConfig = new Config();
    private final SocializeEntity mEntity = new SocializeEntity();
    private BaseShareContent mContent;

    /** What the shares posted, one entry per share: the platform, then the content's title and text. */
    public static final List<String> POSTED = Collections.synchronizedList(new ArrayList<String>());

    public Config getConfig() {
        return mConfig;
    }

    public void setShareMedia(BaseShareContent content) {
        mContent = content;
    }

    public void directShare(Context context, final SHARE_MEDIA platform,
                            final SocializeListeners.SnsPostListener listener) {
        POSTED.add(platform + "\n" + mContent);
        listener.onStart();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, STATUS_SUCCESS, mEntity);
            }
        });
    }

    /** The sign-in handlers, found again by the request code of their activity result. */
    public static class Config {
        private final List<UMSsoHandler> mSsoHandlers = new ArrayList<UMSsoHandler>();

        public void setSsoHandler(UMSsoHandler handler) {
            mSsoHandlers.add(handler);
        }

        public UMSsoHandler getSsoHandler(int requestCode) {
            for (UMSsoHandler handler : mSsoHandlers) {
                if (handler.getRequestCode() == requestCode) {
                    return handler;
                }
            }
            return null;
        }
    }
}

// Stand-in for Umeng feedback's conversation (com.umeng.fb.model.Conversation). The replies are kept on the device;
// there is no feedback server, so a sync passes the user's replies not yet synced to onSendUserReply and the
// developer replies not yet synced (only ones added to getReplyList()) to onReceiveDevReply, on the main thread.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final List<Reply> mReplies = new ArrayList<Reply>();

    /** The live list of replies, oldest first. */
    public List<Reply> getReplyList() {
        return mReplies;
    }

    public void sync(final SyncListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Reply> userReplies = new ArrayList<Reply>();
                List<DevReply> devReplies = new ArrayList<DevReply>();
                for (Reply reply : mReplies) {
                    if (!reply.synced) {
                        reply.synced = true;
                        if (reply instanceof DevReply) {
                            devReplies.add((DevReply) reply);
                        } else {
                            userReplies.add(reply);
                        }
                    }
                }
                listener.onReceiveDevReply(devReplies);
                listener.onSendUserReply(userReplies);
            }
        });
    }

    public interface SyncListener {
        void onReceiveDevReply(List<DevReply> devReplies);

        void onSendUserReply(List<Reply> userReplies);
    }
}

// Stand-in for Umeng feedback's reply (com.umeng.fb.model.Reply): one message of a feedback conversation, written by
// the user unless it is a DevReply.
package com.umeng.fb.model;

public class Reply {
    public final String content;
    /** Set once a sync has passed this reply on. */
    boolean synced;

    public Reply(String content) {
        this.content = content;
    }
}

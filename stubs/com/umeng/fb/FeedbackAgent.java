// Stand-in for Umeng feedback (com.umeng.fb.FeedbackAgent): hands out the app's one feedback conversation, kept in
// this process. There is no feedback server to fetch from, so sync() has nothing to do; replies move through
// Conversation.sync.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
    private static final Conversation sDefaultConversation = new Conversation();

    public FeedbackAgent(Context context) {
    }

    public void sync() {
    }

    public Conversation getDefaultConversation() {
        return sDefaultConversation;
    }
}

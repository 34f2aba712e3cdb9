package com.syrerel.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.List;

/**
 * 意见反馈会话界面: 用户的留言在右, 开发者的回复在左. 发送后与反馈服务同步.
 */
public class FeedbackConversationActivity extends BaseActivity {
    private Conversation mConversation;
    private ArrayAdapter<Reply> mAdapter;
    private EditText mReplyContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umeng_fb_activity_conversation);

        mConversation = new FeedbackAgent(this).getDefaultConversation();
        mAdapter = new ArrayAdapter<Reply>(this, R.layout.umeng_fb_list_item,
                R.id.umeng_fb_reply_content, mConversation.getReplyList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Reply reply = getItem(position);
                TextView content = (TextView) view.findViewById(R.id.umeng_fb_reply_content);
                content.setText(reply.content);
                content.setGravity(reply instanceof DevReply ? Gravity.LEFT : Gravity.RIGHT);
                return view;
            }
        };
        ((ListView) findViewById(R.id.umeng_fb_reply_list)).setAdapter(mAdapter);

        mReplyContent = (EditText) findViewById(R.id.umeng_fb_reply_content);
        findViewById(R.id.umeng_fb_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mReplyContent.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                mConversation.getReplyList().add(new Reply(text));
                mReplyContent.setText("");
                sync();
            }
        });
        sync();
    }

    private void sync() {
        mConversation.sync(new Conversation.SyncListener() {
            @Override
            public void onReceiveDevReply(List<DevReply> devReplies) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSendUserReply(List<Reply> userReplies) {
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}

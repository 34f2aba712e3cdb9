package com.syrerel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.syrerel.UIActivity;
import com.syrerel.ui.view.MoreItemView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.DevReply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedbackConversationActivityTest {
    @Test
    public void developerReplyBadgesTheMainScreenAndShowsInTheConversation() {
        Application app = RuntimeEnvironment.getApplication();
        PrefHelper.setIsFirstStartedTutorial(app, false);
        new FeedbackAgent(app).getDefaultConversation().getReplyList().add(new DevReply("已收到，下个版本修复"));
        ActivityController<UIActivity> controller = Robolectric.buildActivity(UIActivity.class).setup();
        try {
            Activity main = controller.get();
            ShadowLooper.idleMainLooper();
            main.findViewById(R.id.more_button).performClick();
            MoreItemView feedback = (MoreItemView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.feedback);
            assertEquals(View.VISIBLE, feedback.nImage.getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.nImage).getVisibility());

            shadowOf(app).clearNextStartedActivities();
            feedback.contentText.performClick();
            assertEquals(View.INVISIBLE, feedback.nImage.getVisibility());
            Intent opened = shadowOf(app).getNextStartedActivity();
            Activity conversation = Robolectric.buildActivity(FeedbackConversationActivity.class, opened).setup().get();
            ShadowLooper.idleMainLooper();
            ListView replies = (ListView) conversation.findViewById(R.id.umeng_fb_reply_list);
            shadowOf(replies).populateItems();
            TextView devReply = (TextView) replies.getChildAt(0).findViewById(R.id.umeng_fb_reply_content);
            assertEquals("已收到，下个版本修复", devReply.getText().toString());
            assertEquals(Gravity.LEFT, devReply.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

            ((EditText) conversation.findViewById(R.id.umeng_fb_reply_content)).setText("谢谢");
            conversation.findViewById(R.id.umeng_fb_send).performClick();
            ShadowLooper.idleMainLooper();
            shadowOf(replies).populateItems();
            TextView userReply = (TextView) replies.getChildAt(1).findViewById(R.id.umeng_fb_reply_content);
            assertEquals("谢谢", userReply.getText().toString());
            assertEquals(Gravity.RIGHT, userReply.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        } finally {
            controller.pause().stop().destroy();
        }
    }
}

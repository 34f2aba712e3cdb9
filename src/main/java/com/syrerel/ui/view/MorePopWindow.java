/*
 * Builds a dismissable popup menu from the popwd_more layout, with six MoreItemView rows that each
 * open an activity when their text is tapped. The constructor inflates the layout and wires every
 * row's contentText to this one listener. It also makes the window focusable and
 * outside-touchable. onClick closes the popup first, then picks the target activity by comparing
 * the clicked view against each row's contentText. The two display methods switch a row's nImage
 * badge between visible and invisible, so a caller can mark feedback or help rows.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.syrerel.R;
import com.syrerel.activity.FeedbackConversationActivity;
import com.syrerel.activity.HeadsetDiscoveryActivity;
import com.syrerel.activity.PersonalActivity;
import com.syrerel.activity.ShareActivity;
import com.syrerel.activity.TutorialActivity;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.help.HelpActivity;

public class MorePopWindow extends PopupWindow implements View.OnClickListener {

	private Context mContext;

	private MoreItemView connectHeadset;
	private MoreItemView tutorial;
	private MoreItemView feedback;
	private MoreItemView help;
	private MoreItemView share;
	private MoreItemView personalInfo;

	public MorePopWindow(Context context, int width, int height) {
		super(width, height);
		mContext = context;
		// Inflated with a null parent, so the row views exist only inside this popup's content
		// view.
		View popView = View.inflate(context, R.layout.popwd_more, null);
		connectHeadset = (MoreItemView) popView
				.findViewById(R.id.connectNewHeadset);
		tutorial = (MoreItemView) popView.findViewById(R.id.tutorial);
		feedback = (MoreItemView) popView.findViewById(R.id.feedback);
		help = (MoreItemView) popView.findViewById(R.id.help);
		personalInfo = (MoreItemView) popView.findViewById(R.id.personalInfo);
		share = (MoreItemView) popView.findViewById(R.id.share);

		// Listeners go on contentText rather than on the row itself, so onClick must compare
		// against these same contentText views.
		connectHeadset.contentText.setOnClickListener(this);
		tutorial.contentText.setOnClickListener(this);
		feedback.contentText.setOnClickListener(this);
		help.contentText.setOnClickListener(this);
		personalInfo.contentText.setOnClickListener(this);
		share.contentText.setOnClickListener(this);

		setContentView(popView);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background drawable is set together with outside-touchable so that touches outside the
		// popup can close it.
		setBackgroundDrawable(new BitmapDrawable());
	}

	@Override
	public void onClick(View v) {
		// Closing first means the popup goes away whichever row was tapped, even for a view that
		// matches no branch below.
		if (isShowing()) {
			dismiss();
		}

		if (v == connectHeadset.contentText) {
			Intent intent = new Intent(mContext, HeadsetDiscoveryActivity.class);
			mContext.startActivity(intent);

		} else if (v == tutorial.contentText) {
			Intent intent = new Intent(mContext, TutorialActivity.class);
			mContext.startActivity(intent);
		} else if (v == feedback.contentText) {

			// Clears the stored new-notification flag before opening feedback, so the flag reads
			// false once the user has gone there.
			PrefHelper.setHasNewNotification(mContext, false);
			Intent intent = new Intent(mContext,
					FeedbackConversationActivity.class);
			mContext.startActivity(intent);

		} else if (v == help.contentText) {
			mContext.startActivity(new Intent(mContext, HelpActivity.class));
		} else if (v == personalInfo.contentText) {
			mContext.startActivity(new Intent(mContext, PersonalActivity.class));
		} else if (v == share.contentText) {
			mContext.startActivity(new Intent(mContext, ShareActivity.class));
		}
	}

	public void displayFeedbackNIcon(boolean display) {

		if (display) {
			feedback.nImage.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
			// when the badge toggles.
			feedback.nImage.setVisibility(View.INVISIBLE);

		}

	}
	
	public void displayHelpNIcon(boolean display) {

		if (display) {
			help.nImage.setVisibility(View.VISIBLE);
		} else {
			help.nImage.setVisibility(View.INVISIBLE);

		}

	}

}

/*
 * Builds a title bar by inflating the common title layout into itself and configuring it from XML
 * attributes. The back image, and the title text when a boolean resource enables it, close the
 * hosting activity when clicked.
 */
package com.syrerel.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.common.util.AILog;

/**
 * Customized common TitleBar which contains the return button and title text.
 */
public class TitleBarView extends FrameLayout implements View.OnClickListener {
	
	private static final String TAG = "TitleBarView";

	public TitleBarView(Context context) {
		this(context, null);
	}
	
	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = View.inflate(context, R.layout.common_title, this);
		// Attributes are read by index in the TitleBarView styleable order; a title that is not
		// set gives null text.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TitleBarView);
		// index 0: title text
		String text = a.getString(0);
		AILog.d(TAG, "text:" + text);
		TextView textView = (TextView) view.findViewById(R.id.titleText);
		textView.setText(text);
		ImageView leftImageView = (ImageView) view.findViewById(R.id.backImage);
		leftImageView.setOnClickListener(this);
		boolean textclickenable = getResources().getBoolean(R.bool.config_titlebar_textclick_enable);
		if (textclickenable) {
			textView.setOnClickListener(this);
		}
		// index 1: whether the back image is shown
		boolean showleft = a.getBoolean(1,true);
		// Defaults to shown; INVISIBLE rather than GONE keeps the back image's layout space.
		leftImageView.setVisibility(showleft?VISIBLE:INVISIBLE);
		// Recycled after the last read; the TypedArray must not be used after this.
		a.recycle();
	}

	@Override
	public void onClick(View v) {
		AILog.d(TAG, "onBackClick");
		// Both registered views land here; nothing happens when the view was created with a
		// context that is not an Activity.
		if(getContext() instanceof Activity){
			((Activity)getContext()).finish();
		}
	}
}

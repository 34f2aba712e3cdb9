/*
 * Fills one guide row whose child views already exist in the inflated layout. The type picks the
 * title text, the left bubble or the right bubble, and the chosen text gets the content, a fade-in
 * animation and visibility.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.R;

public class GuideSubItemView extends LinearLayout {
	/**
	 * Row kinds passed to setAttributes; any value other than 0 or 1 is handled as TYPE_SHE_SAID.
	 */
	public static final int TYPE_TITLE	= 0;
	public static final int TYPE_ME_SAID = 1;
	public static final int TYPE_SHE_SAID = 2;

	public GuideSubItemView(Context context) {
		this(context, null);
	}

	public GuideSubItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}		
	
	/**
	 * Returns this so the call can be chained after inflation; drawableId is used only for the
	 * title type.
	 */
	public GuideSubItemView setAttributes(String content, int type, int drawableId) {
		TextView tv = null;
		if (type == TYPE_TITLE) {
			tv = (TextView) findViewById(R.id.guideTitleText);
			tv.setBackgroundResource(drawableId);
		} else if (type == TYPE_ME_SAID) {
			((RelativeLayout)findViewById(R.id.itemLayoutLeft)).setVisibility(View.VISIBLE);
			tv = (TextView) findViewById(R.id.titleTextLeft);
		} else {
			((RelativeLayout)findViewById(R.id.itemLayoutRight)).setVisibility(View.VISIBLE);
			tv = (TextView) findViewById(R.id.titleTextRight);
		}
		
		tv.setText(content);
			
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		tv.startAnimation(anim);
									
		tv.setVisibility(View.VISIBLE);
		
		return this;
	}

}

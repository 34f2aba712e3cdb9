/*
 * Passes this layout's pressed or focused drawable state on to the background of its child arrow
 * image, so the arrow highlights when the whole row is touched.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrerel.R;

public class HelpBackArrow extends RelativeLayout {
	private ImageView mArrowView;
	private static final String TAG = "HelpBackArrow";

	public HelpBackArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}		
	
	@Override
	protected void drawableStateChanged() {
		// Looked up on the first state change, because the constructor runs before the children
		// are inflated.
		if (mArrowView == null) {
			mArrowView = (ImageView) findViewById(R.id.prev_arrow);
		}
		
		// Forward the pressed/focused state to the arrow's background
		Drawable bg = mArrowView.getBackground();
		if(bg!=null && bg.isStateful()) {
			bg.setState(getDrawableState());
		}
		
		super.drawableStateChanged();
	}
}

/*
 * Shows a level-list image clamped to levels 1 through 10, and hides itself for negative levels.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class BatteryLevelView extends ImageView {

	public BatteryLevelView(Context context) {
		this(context, null);
	}
	
	public BatteryLevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setImageLevel(int level) {
		if (level < 0) {
			setVisibility(View.INVISIBLE);
			return;
		} else {
			setVisibility(View.VISIBLE);
		}
		
		// Clamps before passing the level on: 15 becomes 10 and 0 becomes 1, so a zero level still
		// shows as level 1.
		if (level > 10) {
			level = 10;
		} else if (level == 0) {
			level = 1;
		}
		
		super.setImageLevel(level);
	}

}

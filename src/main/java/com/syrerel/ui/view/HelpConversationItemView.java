/*
 * Shows one help conversation line in either the left or the right bubble of its inflated layout,
 * and hides the other one so a reused row never shows both.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.R;

public class HelpConversationItemView extends LinearLayout {
	
	public HelpConversationItemView(Context context) {
		this(context, null);
	}

	public HelpConversationItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}		
	
	public void setAttributes(String content, boolean bOftenCommand) {
		RelativeLayout leftLayout, rightLayout;
		TextView tv = null;
		
		leftLayout = (RelativeLayout) findViewById(R.id.itemLayoutLeft);
		rightLayout = (RelativeLayout) findViewById(R.id.itemLayoutRight);
		
		// Ordinary lines go on the left and often-used commands on the right; the text view lookup
		// follows the same choice.
		if (!bOftenCommand) {			 
			leftLayout.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.GONE);
			tv = (TextView) findViewById(R.id.titleTextLeft);				
		} else {			 
			leftLayout.setVisibility(View.GONE);
			rightLayout.setVisibility(View.VISIBLE);
			tv = (TextView) findViewById(R.id.titleTextRight);
		}
		
		tv.setText(content);
	}
}

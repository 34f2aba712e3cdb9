package com.syrerel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the wired and Bluetooth headsets shown by HeadsetDiscoveryActivity.
 */
public class BTDevListView extends ListView {

	public BTDevListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

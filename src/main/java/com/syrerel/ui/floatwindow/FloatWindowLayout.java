/*
 * A floating status window view that inflates its layout into itself and records the root view's
 * width and height from the layout's params, so the window manager can size the window the same
 * way. Callers change the status text and set the headset icon from a drawable resource id.
 */
package com.syrerel.ui.floatwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerel.R;

public class FloatWindowLayout extends LinearLayout {

    /**
     * 记录悬浮小窗口宽度
     */
	public int width;

    /**
     * 记录悬浮小窗口高度
     */
	public int height;


    private TextView statusTextView;
    private ImageView headsetStateImageView;



    public FloatWindowLayout(Context context) {
        this(context, null);
    }

    public FloatWindowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_float_window, this);

		View view = findViewById(R.id.root);
		// These are the root's layout param values, so a MATCH_PARENT or WRAP_CONTENT size comes
		// through as that constant rather than as pixels.
		width = view.getLayoutParams().width;
		height = view.getLayoutParams().height;

        statusTextView = (TextView) findViewById(R.id.statusTextView);
        headsetStateImageView = (ImageView) findViewById(R.id.headsetStateImageView);
	}

    public void updateStatusText(String text) {
        statusTextView.setText(text);
    }


    /**
     * The argument is used directly as a drawable resource id.
     */
    public void updateHeadsetStatus(int headsetStatus) {
        headsetStateImageView.setImageResource(headsetStatus);
    }

}

/*
 * An expandable list without dividers or group indicators. It can optionally measure to its full
 * content height, and it does not intercept horizontal drags, which leaves them to its children.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class HelpListView extends ExpandableListView {
	private boolean isChangeMeasure = false;

	public HelpListView(Context context) {
		this(context, null);
	}

	public HelpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDividerHeight(0);
		setDivider(null);
		setGroupIndicator(null);
	}
	
	public void setIsChangeMeasure(boolean isChangeMeasure) {
		this.isChangeMeasure = isChangeMeasure;
	}

	
	@Override    
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = widthMeasureSpec;
		int heightSize = heightMeasureSpec;
		if (isChangeMeasure) {
			// Let the list take its full height, e.g. inside a scroll container
			heightSize = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		}
		
		super.onMeasure(widthSize, heightSize);
	}
    
    private boolean isHolizontalMove = true;
	private float xDistance, yDistance, xLast, yLast;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            	// Each gesture starts as not horizontal with its distances reset, so the decision
            	// from one drag does not carry into the next.
            	isHolizontalMove = false;
                xDistance = yDistance = 0f;
                xLast = ev.getX();
                yLast = ev.getY();
            break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();

                xDistance += Math.abs(curX - xLast);
                yDistance += Math.abs(curY - yLast);
                xLast = curX;
                yLast = curY;

                // Totals over the whole gesture decide. After moves of (5,2) and (3,1), x is 8 and
                // y is 3, so interception stops for the rest of the drag.
                if(xDistance > yDistance)
                {
                	isHolizontalMove = true;
                }
        }

        // Horizontal gestures are left to the children
        return isHolizontalMove ? false : super.onInterceptTouchEvent(ev);
    }
}

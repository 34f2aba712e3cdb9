/*
 * Converts sp to pixels using scaledDensity capped at 250; adding 0.5 before truncating rounds, so
 * 15sp at 1.5 gives 23.
 */
package com.syrerel.common.util;

import android.content.Context;

public class LayoutUtil {
	
	public static int sp2px(Context context,float spValue) {
	    final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
	    float dens;
	    if(fontScale > 250f){
	    	dens = 250f;
	    }else{
	    	dens = fontScale;
	    }
	    return (int) (spValue * dens + 0.5f);
} 
}

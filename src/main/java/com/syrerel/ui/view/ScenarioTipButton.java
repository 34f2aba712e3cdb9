/*
 * Image button whose background shows a state icon chosen by tip type.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.syrerel.R;

public class ScenarioTipButton extends ImageButton
{
	public enum TipType
	{
		TIP_NONE, TIP_ERROR, TIP_CONTACTS_EMPTY, TIP_HEADSET_DISCONNECT
	}

	public ScenarioTipButton(Context context)
	{
		this(context, null);
	}

	public ScenarioTipButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setTipType(TipType type)
	{
		// Headset-disconnect and empty-contacts share one icon; TIP_NONE changes nothing, so an
		// earlier icon stays in place.
		if (type == TipType.TIP_HEADSET_DISCONNECT
				|| type == TipType.TIP_CONTACTS_EMPTY)
		{
			setBackgroundResource(R.drawable.ic_headset_disconnected);
		}
		else if (type == TipType.TIP_ERROR)
		{
			setBackgroundResource(R.drawable.ic_error_state);
		}
	}
}

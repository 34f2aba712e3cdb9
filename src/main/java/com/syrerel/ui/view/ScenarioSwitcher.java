/*
 * Holds one ScenarioView for each ScenarioView.Scenario value as a child of a ViewAnimator, so one
 * scenario is shown at a time. init inflates the scenario layout for each value in declaration
 * order. The list and the child index are both looked up by scen.getValue(), which therefore has
 * to match that order. setDisplayedScenario notifies the listener with the old and new views
 * before switching, and release forwards onRelease to every scenario view.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.syrerel.R;

import java.util.ArrayList;

public class ScenarioSwitcher extends ViewAnimator
{
	private ScenarioChangedListener mScenarioListener;
	private ArrayList<ScenarioView> mScenViews = new ArrayList<ScenarioView>();

	public ScenarioSwitcher(Context context)
	{
		this(context, null);
	}

	public ScenarioSwitcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < ScenarioView.Scenario.values().length; ++i)
		{
			ScenarioView scenView = (ScenarioView) inflater.inflate(
					R.layout.scenario, null);
			scenView.setScenario(ScenarioView.Scenario.values()[i]);
			// Stored at index i, so mScenViews and the animator's children share indexes.
			mScenViews.add(i, scenView);
			addChildView(scenView);
		}
	}

	public void release()
	{
		for (ScenarioView scenView : mScenViews)
		{
			scenView.onRelease();
		}
	}

	private void addChildView(View v)
	{
		// Each child takes full width and its content height.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(v, lp);
	}

	public ScenarioView getScenarioView(ScenarioView.Scenario scen)
	{
		return mScenViews.get(scen.getValue());
	}

	public ScenarioView getActiveScenarioView()
	{
		return mScenViews.get(getDisplayedChild());
	}

	public void setDisplayedScenario(ScenarioView.Scenario scen)
	{
		// The listener fires only on a real change; selecting the scenario already shown reports
		// nothing.
		if (mScenarioListener != null && getDisplayedChild() != scen.getValue())
		{
			// Runs before setDisplayedChild, so getDisplayedChild here still gives the old view.
			mScenarioListener.onChanged(mScenViews.get(getDisplayedChild()),
					mScenViews.get(scen.getValue()));
		}

		setDisplayedChild(scen.getValue());
	}

	public void setScenarioChangedListener(ScenarioChangedListener listener)
	{
		this.mScenarioListener = listener;
	}

	public interface onReleaseCallback
	{
		public void onRelease();
	}

	public interface ScenarioChangedListener
	{
		public void onChanged(ScenarioView oldView, ScenarioView newView);
	}

}

/*
 * Runs a one-shot countdown tied to a phone number and relays each tick, the finish and any cancel
 * to registered listeners. startTimer stores the number and starts the underlying CountDownTimer
 * only when no countdown is running. onFinish hands that number to every listener and then clears
 * it. cancelTimer stops the countdown, clears the number and posts onCanceled through a Handler,
 * so cancel callbacks arrive after cancelTimer has returned.
 */
package com.syrerel.phone.util;

import android.os.CountDownTimer;
import android.os.Handler;

import com.syrerel.common.util.AILog;

import java.util.ArrayList;

public class DelayCallCountDownTimer extends CountDownTimer {
	
	private static final String       TAG                          = "DelayCallCountDownTimer";
	/**
	 * Set by startTimer and cleared by cancelTimer or onFinish; a second startTimer while this is
	 * true is ignored, so the first number is kept.
	 */
	private boolean					  mIsCountDownOn               = false;
	private String					  mNumber					   = null;
	private ArrayList<CountDownTickListener> mCountDownTickListenerList   = new ArrayList<CountDownTickListener>();
	/**
	 * Built without a Looper argument, so it binds to the thread that constructs this timer, and
	 * that thread must have a Looper.
	 */
	private Handler                   mMainHandler                 = new Handler();

	public DelayCallCountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
	
	public void registerCountDownTickListener(CountDownTickListener listener) {
		// Null and already-registered listeners are skipped, so each listener gets each callback
		// once.
		if (listener != null && !mCountDownTickListenerList.contains(listener)) {
			mCountDownTickListenerList.add(listener);
		}
	}
	
	public void unregisterCountDownTickListener(CountDownTickListener listener) {
		mCountDownTickListenerList.remove(listener);
	}
	
	public void startTimer(String number) {
		if (!mIsCountDownOn) {
			mIsCountDownOn = true;
			mNumber        = number;
			super.start();
		}
	}
	
	public void cancelTimer() {
		if (mIsCountDownOn) {
			super.cancel();
			mIsCountDownOn = false;
			mNumber        = null;
			
			mMainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					AILog.d(TAG, "onCanceled");
					for (CountDownTickListener listener : mCountDownTickListenerList) {
						if (listener != null) {
							listener.onCanceled();
						}
					}
				}
			});
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		AILog.d(TAG, "DelayCallCountDownTimer onTick:" + millisUntilFinished);
		for (CountDownTickListener listener : mCountDownTickListenerList) {
			if (listener != null) {
				listener.onTick(millisUntilFinished);
			}
		}
	}

	@Override
	public void onFinish() {
		mIsCountDownOn = false;
		AILog.d(TAG, "DelayCallCountDownTimer onFinish, num:" + mNumber);
		for (CountDownTickListener listener : mCountDownTickListenerList) {
			if (listener != null) {
				listener.onFinish(mNumber);
			}
		}
		mNumber = null;
	}
	
	public interface CountDownTickListener {
		
		public void onTick(long millisUntilFinished);
		
		public void onFinish(String number);
		
		public void onCanceled();
		
	}
	

}

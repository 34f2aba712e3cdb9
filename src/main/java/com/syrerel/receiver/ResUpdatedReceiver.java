/*
 * Maps three resource broadcast actions to integer codes for a single listener:
 * update_dlgres_completed gives 14, update_gram_completed gives 13 and contacts_empty gives 15.
 * Other actions do nothing, and so does any action while no listener is set.
 */
package com.syrerel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 资源更新广播接收者
 */

public class ResUpdatedReceiver extends BroadcastReceiver {
	
	private OnResUpdateListener     mListener;
	
	public ResUpdatedReceiver() {
	}
	
	public ResUpdatedReceiver(OnResUpdateListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Replaces any earlier listener, so only the last one set here or passed to the constructor is
	 * called.
	 */
	public void setOnResUpdateListener(OnResUpdateListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.syrerel.syrerel.update_dlgres_completed".equals(action)) {
			if (mListener != null) {
				mListener.onResUpdate(14);
			}
		} else if ("com.syrerel.syrerel.update_gram_completed".equals(action)) {
			if (mListener != null) {
				mListener.onResUpdate(13);
			}
		} else if ("com.syrerel.syrerel.contacts_empty".equals(action)) {
			if (mListener != null) {
				mListener.onResUpdate(15);
			}
		}
	}
	
	public interface OnResUpdateListener {
		public void onResUpdate(int result);
	}

}

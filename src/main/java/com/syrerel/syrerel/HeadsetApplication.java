package com.syrerel.syrerel;

import android.content.Intent;

import com.syrerel.MyApplication;
import com.syrerel.phone.AIPhoneMonitorServices;

public class HeadsetApplication extends MyApplication {
	@Override
	public void onCreate() {
		super.onCreate();

		// Starts the phone monitor service on every process start where the platform allows it,
		// because Application.onCreate runs before any activity.
		Intent phoneMonitorServicesIntent = new Intent(this, AIPhoneMonitorServices.class);
		try {
			startService(phoneMonitorServicesIntent);
		} catch (IllegalStateException e) {
			// Background service starts are not allowed in this process state.
		}
	}
}

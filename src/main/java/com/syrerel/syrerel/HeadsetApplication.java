package com.syrerel.syrerel;

import android.content.Intent;

import com.syrerel.MyApplication;
import com.syrerel.phone.AIPhoneMonitorServices;

public class HeadsetApplication extends MyApplication {
	@Override
	public void onCreate() {
		super.onCreate();

		// Starts the phone monitor service on every process start, because Application.onCreate
		// runs before any activity.
		Intent phoneMonitorServicesIntent = new Intent(this, AIPhoneMonitorServices.class);
		startService(phoneMonitorServicesIntent);
	}
}

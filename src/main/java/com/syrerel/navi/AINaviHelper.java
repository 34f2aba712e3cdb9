/*
 * Requests one location fix from the AMap location service and reports the outcome to the caller's
 * handler as a message whose what is LOC_STATE_SUC or LOC_STATE_TIMEOUT. findmyLocation starts
 * updates and schedules a ten-second check. onLocationChanged stores the first fix, marks success,
 * logs it and stops updates. The check acts only while the state is still ONGOING, so an earlier
 * success suppresses the timeout. getMyLocation returns the stored fix, which is null until one
 * arrives.
 */
package com.syrerel.navi;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

public class AINaviHelper implements AMapLocationListener {

	public static final String TAG = "AINaviHelper"; 

	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Created without a looper argument, so it binds to the constructing thread's looper; that
	 * thread must have one.
	 */
	private Handler handler = new Handler();

	boolean locationed = false;
	
	Context mCtx;
	
	Handler locationHandler;
	
	public AINaviHelper(Context ctx, Handler locationHandler) {
		this.locationHandler = locationHandler;
		mCtx = ctx;
	}

	/**
	 * These values are both the state held in loctionState and the what codes sent to
	 * locationHandler.
	 */
	public static final int LOC_STATE_IDLE = 1;
	public static final int LOC_STATE_ONGOING = 2;
	public static final int LOC_STATE_TIMEOUT = 3;
	public static final int LOC_STATE_SUC = 4;
	int loctionState = LOC_STATE_IDLE;
	
	public void findmyLocation() {
		
		locationed = false;
		aMapLocManager = LocationManagerProxy.getInstance(mCtx);

		// Uses the "lbs" provider with a minimum interval of 2000 ms and a minimum distance of 10
		// m between updates.
		aMapLocManager.requestLocationUpdates(
				"lbs", 2000, 10, this);

		loctionState = LOC_STATE_ONGOING;
		
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (loctionState == LOC_STATE_ONGOING) {
					stopLocation();
					
					loctionState = LOC_STATE_TIMEOUT;
					locationHandler.obtainMessage(LOC_STATE_TIMEOUT).sendToTarget();

				}
			}
		}, 1000 * 10);
	}

	AMapLocation myLocation;

	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		// Nulling the proxy makes a second stopLocation call skip removeUpdates and destroy.
		aMapLocManager = null;
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// locationed is reset by each findmyLocation call, so only the first non-null fix of each
		// request is taken.
		if (!locationed && location != null) {
			myLocation = location;
			loctionState = LOC_STATE_SUC;
			locationHandler.obtainMessage(LOC_STATE_SUC).sendToTarget();

			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			String cityCode = "";
			String desc = "";
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				cityCode = locBundle.getString("citycode");
				desc = locBundle.getString("desc");
			}
			String str = ("定位成功:(" + geoLng + "," + geoLat + ")" + "\n精    度    :"
					+ location.getAccuracy() + "米" + "\n定位方式:"
					+ location.getProvider() + "\n定位时间:"
					+ "\n城市编码:" + cityCode
					+ "\n位置描述:" + desc + "\n省:" + location.getProvince()
					+ "\n市:" + location.getCity() + "\n区(县):"
					+ location.getDistrict() + "\n区域编码:"
					+ location.getAdCode());
			Log.d(TAG, str);

			locationed = true;

			stopLocation();
		}
	}
	
	

	/**
	 * Only AMapLocation fixes are handled; the plain Location overload and provider callbacks do
	 * nothing.
	 */
	@Override
	public void onLocationChanged(Location value) {
	}

	@Override
	public void onProviderDisabled(String value) {

	}

	@Override
	public void onProviderEnabled(String value) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public AMapLocation getMyLocation() {
		return myLocation;
	}
	
	

	public int getLoctionState() {
		return loctionState;
	}

	/**
	 * Moving the state off ONGOING before the ten-second check runs stops that check from ending
	 * updates or sending the timeout message.
	 */
	public void setLoctionState(int loctionState) {
		this.loctionState = loctionState;
	}

}

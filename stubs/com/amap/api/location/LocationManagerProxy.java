package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.poisearch.PoiSearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AMap location SDK's LocationManagerProxy. It hands on to Android's
 * LocationManager ("lbs" is the network provider) and names the place of each fix through the
 * Geocoder that the POI search stand-in uses.
 */
public class LocationManagerProxy {
    private final Context context;
    private final LocationManager locationManager;
    private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<>();

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        String androidProvider = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
        final LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(toAMapLocation(location));
            }

            @Override
            public void onProviderDisabled(String p) {
                listener.onProviderDisabled(p);
            }

            @Override
            public void onProviderEnabled(String p) {
                listener.onProviderEnabled(p);
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
                listener.onStatusChanged(p, status, extras);
            }
        };
        listeners.put(listener, forward);
        locationManager.requestLocationUpdates(androidProvider, minTime, minDistance, forward);
        // A known fix is answered first, as a cached network position would be, once this call
        // has returned.
        final Location last = locationManager.getLastKnownLocation(androidProvider);
        if (last != null) {
            new Handler(Looper.myLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.get(listener) == forward) {
                        forward.onLocationChanged(last);
                    }
                }
            });
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    public void destroy() {
        for (LocationListener forward : listeners.values()) {
            locationManager.removeUpdates(forward);
        }
        listeners.clear();
    }

    private AMapLocation toAMapLocation(Location location) {
        Address address = null;
        try {
            List<Address> addresses = PoiSearch.getGeocoder(context)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new AMapLocation(location, address);
    }
}

package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;

/**
 * Stand-in for the AMap maps SDK's AMapUtils: the distance along the earth's surface, in metres,
 * as Android computes it.
 */
public class AMapUtils {

    public static float calculateLineDistance(LatLng p1, LatLng p2) {
        float[] results = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results);
        return results[0];
    }
}

package com.amap.api.maps.model;

/**
 * Stand-in for the AMap maps SDK's LatLng: a point in degrees, as AMapNaviModule builds it for the
 * distance check between POI results.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

package com.amap.api.services.core;

/**
 * Stand-in for the AMap search SDK's PoiItem: one place found by the POI search stand-in.
 */
public class PoiItem {
    private final String poiId;
    private final LatLonPoint point;
    private final String title;

    public PoiItem(String poiId, LatLonPoint point, String title) {
        this.poiId = poiId;
        this.point = point;
        this.title = title;
    }

    public String getPoiId() {
        return poiId;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }
}

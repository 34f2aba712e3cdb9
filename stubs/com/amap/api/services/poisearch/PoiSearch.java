package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap search SDK's PoiSearch. It hands the keyword (with the city before it) on
 * to Android's Geocoder and answers the listener on the main thread; rCode 0 is success. All AMap
 * stand-ins share one Geocoder, so a result set on it (in Robolectric, through its shadow) reaches
 * the app.
 */
public class PoiSearch {
    private static Geocoder geocoder;

    private final Context context;
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public static synchronized Geocoder getGeocoder(Context context) {
        if (geocoder == null) {
            geocoder = new Geocoder(context.getApplicationContext());
        }
        return geocoder;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final Handler main = new Handler(Looper.getMainLooper());
        String name = TextUtils.isEmpty(query.city) ? query.keyword : query.city + " " + query.keyword;
        getGeocoder(context).getFromLocationName(name, (query.pageNum + 1) * query.pageSize,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(final List<Address> addresses) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                answer(addresses);
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPoiSearched(null, 1);
                            }
                        });
                    }
                });
    }

    private void answer(List<Address> addresses) {
        ArrayList<PoiItem> pois = new ArrayList<>();
        for (int i = query.pageNum * query.pageSize; i < addresses.size(); i++) {
            Address a = addresses.get(i);
            String title = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
            pois.add(new PoiItem(String.valueOf(i), new LatLonPoint(a.getLatitude(), a.getLongitude()), title));
        }
        listener.onPoiSearched(new PoiResult(query, pois), 0);
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    /** A keyword search in a city; the category is not used by the Geocoder. */
    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public String getQueryString() {
            return keyword;
        }
    }
}

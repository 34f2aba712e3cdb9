package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap navigation SDK's AMapNavi. A drive route is the straight line from the
 * start through the waypoints to the end, whatever the strategy. Emulated guidance drives along it
 * at 60 km/h, one step a second, and tells the listener the guidance text at the start, at each
 * whole kilometre left and 200 m before the end, then the arrival. Callbacks run on the main thread.
 */
public class AMapNavi {
    public static final int DrivingDefault = 0;
    public static final int DrivingSaveMoney = 1;
    public static final int DrivingShortDistance = 2;
    public static final int DrivingNoExpressways = 3;
    public static final int DrivingFastestTime = 4;
    public static final int DrivingAvoidCongestion = 5;

    public static final int EmulatorNaviMode = 2;

    private static final float EMULATOR_STEP_M = 60 / 3.6f;
    private static final int STEP_MS = 1000;

    private static AMapNavi instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapNaviListener listener;
    /** The route's points and the distance from the start to each, read by AMapNaviView. */
    List<NaviLatLng> route;
    private float[] along;
    float driven;
    boolean emulating;

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void setAMapNaviListener(AMapNaviListener listener) {
        this.listener = listener;
    }

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to,
            List<NaviLatLng> wayPoints, int strategy) {
        stopNavi();
        final boolean ok = from != null && !from.isEmpty() && from.get(0) != null
                && to != null && !to.isEmpty() && to.get(0) != null;
        if (ok) {
            List<NaviLatLng> points = new ArrayList<>();
            points.add(from.get(0));
            if (wayPoints != null) {
                points.addAll(wayPoints);
            }
            points.add(to.get(0));
            along = new float[points.size()];
            for (int i = 1; i < points.size(); i++) {
                along[i] = along[i - 1] + AMapUtils.calculateLineDistance(
                        toLatLng(points.get(i - 1)), toLatLng(points.get(i)));
            }
            route = points;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onCalculateRouteSuccess();
                } else {
                    // 1: no start or end point.
                    listener.onCalculateRouteFailure(1);
                }
            }
        });
        return ok;
    }

    /** Starts the emulated drive from the route's start; a drive already under way goes on. */
    public boolean startNavi(final int mode) {
        if (route == null) {
            return false;
        }
        if (!emulating) {
            emulating = true;
            driven = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStartNavi(mode);
                    listener.onGetNavigationText(1, "全程" + distanceText(length()) + "，沿直线行驶");
                    handler.postDelayed(step, STEP_MS);
                }
            });
        }
        return true;
    }

    public void stopNavi() {
        emulating = false;
        handler.removeCallbacksAndMessages(null);
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            float before = length() - driven;
            driven = Math.min(length(), driven + EMULATOR_STEP_M);
            float left = length() - driven;
            if (left <= 0) {
                emulating = false;
                listener.onArriveDestination();
                return;
            }
            if ((int) (left / 1000) < (int) (before / 1000)) {
                listener.onGetNavigationText(1, "距离目的地还有" + (int) (before / 1000) + "公里");
            } else if (left <= 200 && before > 200) {
                listener.onGetNavigationText(1, "前方200米到达目的地");
            }
            handler.postDelayed(this, STEP_MS);
        }
    };

    float length() {
        return along[along.length - 1];
    }

    /** The emulated position: the point at the driven distance along the route. */
    NaviLatLng position() {
        int i = 1;
        while (i < along.length - 1 && along[i] < driven) {
            i++;
        }
        NaviLatLng a = route.get(i - 1);
        NaviLatLng b = route.get(i);
        float leg = along[i] - along[i - 1];
        double f = leg > 0 ? Math.min(1, (driven - along[i - 1]) / leg) : 1;
        return new NaviLatLng(a.getLatitude() + f * (b.getLatitude() - a.getLatitude()),
                a.getLongitude() + f * (b.getLongitude() - a.getLongitude()));
    }

    private static LatLng toLatLng(NaviLatLng p) {
        return new LatLng(p.getLatitude(), p.getLongitude());
    }

    private static String distanceText(float metres) {
        return metres >= 1000 ? String.format("%.1f公里", metres / 1000) : (int) metres + "米";
    }
}

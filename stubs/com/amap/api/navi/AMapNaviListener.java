package com.amap.api.navi;

import com.amap.api.navi.model.AMapNaviLocation;

/**
 * Stand-in for the AMap navigation SDK's listener: the callbacks AMapNaviModule implements.
 */
public interface AMapNaviListener {
    void onArriveDestination();

    void onArrivedWayPoint(int index);

    void onCalculateRouteFailure(int errorInfo);

    void onCalculateRouteSuccess();

    void onEndEmulatorNavi();

    void onGetNavigationText(int type, String text);

    void onInitNaviFailure();

    void onInitNaviSuccess();

    void onLocationChange(AMapNaviLocation location);

    void onReCalculateRouteForTrafficJam();

    void onReCalculateRouteForYaw();

    void onStartNavi(int mode);

    void onTrafficStatusUpdate();

    void onGpsOpenStatus(boolean enabled);
}

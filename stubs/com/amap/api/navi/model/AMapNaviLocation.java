package com.amap.api.navi.model;

/**
 * Stand-in for the AMap navigation SDK's position during guidance. The app only names the type
 * in its listener; the emulated drive reports its position to the navigation view instead.
 */
public class AMapNaviLocation {
}

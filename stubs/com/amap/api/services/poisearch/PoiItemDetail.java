package com.amap.api.services.poisearch;

/**
 * Stand-in for the AMap search SDK's POI detail answer. The app only names the type in its
 * listener; the stand-in runs no detail search.
 */
public class PoiItemDetail {
}

/*
 * Converts between the map's LatLng and the search service's LatLonPoint by copying latitude and
 * longitude; a null argument throws NullPointerException.
 */
package com.valtaza.comehere.util;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 地图坐标与搜索服务坐标之间的转换
 */
public class AMapUtil {

    /**
     * 把搜索服务的LatLonPoint转成地图的LatLng
     */
    public static LatLng convertToLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * 把地图的LatLng转成搜索服务的LatLonPoint
     */
    public static LatLonPoint convertToLatLonPoint(LatLng latlng) {
        return new LatLonPoint(latlng.latitude, latlng.longitude);
    }
}

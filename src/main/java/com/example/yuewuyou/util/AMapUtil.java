/*
 * Converts an AMap search LatLonPoint into a map LatLng by copying its latitude and longitude.
 */
package com.example.yuewuyou.util;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 高德地图坐标转换
 */
public class AMapUtil {

	/** 搜索结果的坐标转为地图坐标 */
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}
}

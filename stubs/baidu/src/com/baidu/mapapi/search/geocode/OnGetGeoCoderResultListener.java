package com.baidu.mapapi.search.geocode;

/**
 * Stand-in for the map SDK's OnGetGeoCoderResultListener: receives GeoCoder's answers on the
 * main thread.
 */
public interface OnGetGeoCoderResultListener {
	void onGetGeoCodeResult(GeoCodeResult result);

	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}

package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the map SDK's GeoCodeResult: the point an address was found at (null with
 * RESULT_NOT_FOUND).
 */
public class GeoCodeResult extends SearchResult {
	private final LatLng location;

	GeoCodeResult(LatLng location) {
		this.location = location;
		error = location != null ? ERRORNO.NO_ERROR : ERRORNO.RESULT_NOT_FOUND;
	}

	public LatLng getLocation() {
		return location;
	}
}

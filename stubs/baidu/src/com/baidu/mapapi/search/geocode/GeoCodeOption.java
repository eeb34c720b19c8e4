package com.baidu.mapapi.search.geocode;

/**
 * Stand-in for the map SDK's GeoCodeOption: the city and address to look up, set by chained
 * calls.
 */
public class GeoCodeOption {
	String city;
	String address;

	public GeoCodeOption city(String city) {
		this.city = city;
		return this;
	}

	public GeoCodeOption address(String address) {
		this.address = address;
		return this;
	}
}

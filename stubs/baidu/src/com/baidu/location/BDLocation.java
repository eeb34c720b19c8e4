package com.baidu.location;

/**
 * Stand-in for the location SDK's BDLocation: one fix from LocationClient, with its loc type
 * (161 for a network fix, 61 for gps, 62 when there is no fix, then with 4.9E-324
 * coordinates) and the city and address of the place nearest it.
 */
public class BDLocation {
	static final int GPS_FIX = 61;
	static final int NO_FIX = 62;
	static final int NETWORK_FIX = 161;

	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String city;
	private final String addrStr;

	BDLocation(int locType, double latitude, double longitude, String city, String addrStr) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.addrStr = addrStr;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}

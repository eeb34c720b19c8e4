package com.baidu.location;

/**
 * Stand-in for the location SDK's BDLocationListener: receives LocationClient's fixes on the
 * main thread.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}

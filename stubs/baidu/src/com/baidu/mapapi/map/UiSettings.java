package com.baidu.mapapi.map;

/**
 * Stand-in for the map SDK's UiSettings: the gesture and compass switches of a map. Nothing is
 * drawn, so the switches are only kept.
 */
public class UiSettings {
	boolean rotateGesturesEnabled = true;
	boolean overlookingGesturesEnabled = true;
	boolean compassEnabled = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
		overlookingGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}

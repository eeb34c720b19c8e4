package com.baidu.mapapi.map;

/**
 * Stand-in for the map SDK's BitmapDescriptor: the image of a marker, kept as its drawable
 * resource id (nothing is drawn).
 */
public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}

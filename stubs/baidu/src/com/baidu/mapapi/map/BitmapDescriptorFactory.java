package com.baidu.mapapi.map;

/**
 * Stand-in for the map SDK's BitmapDescriptorFactory: marker images from drawable resources.
 */
public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}

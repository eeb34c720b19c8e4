package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the map SDK's MapStatusUpdate: a change of centre and, when zoom is a number, of
 * zoom level, applied by BaiduMap.animateMapStatus.
 */
public class MapStatusUpdate {
	final LatLng target;
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus status) {
		return new MapStatus(target != null ? target : status.target,
				Float.isNaN(zoom) ? status.zoom : zoom);
	}
}

package com.baidu.mapapi.map;

/**
 * Stand-in for the map SDK's OverlayOptions: the description of something added on top of the
 * map with BaiduMap.addOverlay.
 */
public abstract class OverlayOptions {
}

package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the map SDK's BaiduMap, the map held by a MapView. Nothing is rendered: it keeps
 * the map type, the location layer and its data, the overlays and the map status (centre and
 * zoom). animateMapStatus sets the new status at once and then tells the
 * OnMapStatusChangeListener (start, change, finish) on the main thread, as the end of an
 * animation would.
 */
public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private static final float MAX_ZOOM = 21f;
	private static final float MIN_ZOOM = 3f;

	private final UiSettings uiSettings = new UiSettings();
	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private MapStatus mapStatus = new MapStatus(new LatLng(39.915, 116.404), 12f);
	private OnMapStatusChangeListener statusListener;

	BaiduMap() {
	}

	/** Told of each change of the map status. */
	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** Shown only while the location layer is enabled. */
	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		MapStatus status = update.applyTo(mapStatus);
		mapStatus = new MapStatus(status.target, Math.max(MIN_ZOOM,
				Math.min(MAX_ZOOM, status.zoom)));
		final MapStatus reached = mapStatus;
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener listener = statusListener;
				if (listener != null) {
					listener.onMapStatusChangeStart(reached);
					listener.onMapStatusChange(reached);
					listener.onMapStatusChangeFinish(reached);
				}
			}
		});
	}

	/** Called by MapView.onDestroy: pending notices are dropped and nothing is kept. */
	void destroy() {
		handler.removeCallbacksAndMessages(null);
		statusListener = null;
		overlays.clear();
		myLocationData = null;
	}
}

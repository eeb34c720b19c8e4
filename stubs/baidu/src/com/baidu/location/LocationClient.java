package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.PlaceTable;
import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the location SDK's LocationClient (a device): reports the Android host's last
 * known fix (the "network" provider, then "gps" when the option opens it) to the registered
 * listeners on the main thread, as a BDLocation of type 161 (network) or 61 (gps) with the city
 * and address of the nearest place in com/baidu/mapapi/places.tsv; with no fix, type 62. The
 * coordinates are passed on as the host gives them. start() reports once, and again every
 * scanSpan ms (when 1000 or more) until stop(); requestLocation() reports while started.
 */
public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = locate();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(report);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		if (started) {
			handler.removeCallbacks(report);
			handler.post(report);
		}
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
		int type = BDLocation.NETWORK_FIX;
		if (fix == null && option.openGps) {
			fix = lastKnown(manager, LocationManager.GPS_PROVIDER);
			type = BDLocation.GPS_FIX;
		}
		if (fix == null) {
			return new BDLocation(BDLocation.NO_FIX, Double.MIN_VALUE,
					Double.MIN_VALUE, null, null);
		}
		String city = null, address = null;
		if (option.isNeedAddress) {
			PlaceTable.Place place = PlaceTable.nearest(new LatLng(fix.getLatitude(),
					fix.getLongitude()));
			if (place != null) {
				city = place.city;
				address = place.address;
			}
		}
		return new BDLocation(type, fix.getLatitude(), fix.getLongitude(), city, address);
	}

	private static Location lastKnown(LocationManager manager, String provider) {
		try {
			return manager == null ? null : manager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

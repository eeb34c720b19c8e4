package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.PlaceTable;

/**
 * Stand-in for the map SDK's GeoCoder (a server lookup): answers from the place table shipped
 * with the stand-ins (com/baidu/mapapi/places.tsv). geocode finds a place by name or address in
 * the city; reverseGeoCode gives the address of the place nearest the point, within
 * PlaceTable.NEAR_METRES. Answers reach the listener later on the main thread, with
 * SearchResult.ERRORNO.RESULT_NOT_FOUND when nothing matches. destroy releases the listener, and
 * answers still pending are dropped.
 */
public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	public void geocode(final GeoCodeOption option) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				PlaceTable.Place place = PlaceTable.find(option.city, option.address);
				GeoCodeResult result = new GeoCodeResult(place != null ? place.location : null);
				if (listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
	}

	public void reverseGeoCode(final ReverseGeoCodeOption option) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				PlaceTable.Place place = option.location != null ? PlaceTable
						.nearest(option.location) : null;
				ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.location,
						place != null ? place.address : null);
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
	}
}

package com.baidu.mapapi.search.sug;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.PlaceTable;

/**
 * Stand-in for the map SDK's SuggestionSearch (a server lookup): suggests the places of the
 * shipped place table (com/baidu/mapapi/places.tsv) in the city whose names contain the keyword,
 * at most MAX_SUGGESTIONS, answered later on the main thread. destroy releases the listener, and
 * answers still pending are dropped.
 */
public class SuggestionSearch {
	private static final int MAX_SUGGESTIONS = 10;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetSuggestionResultListener listener;

	private SuggestionSearch() {
	}

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	public void requestSuggestion(final SuggestionSearchOption option) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
				for (PlaceTable.Place p : PlaceTable.suggest(option.city, option.keyword)) {
					if (list.size() == MAX_SUGGESTIONS) {
						break;
					}
					list.add(new SuggestionResult.SuggestionInfo(p.name, p.city));
				}
				if (listener != null) {
					listener.onGetSuggestionResult(new SuggestionResult(list));
				}
			}
		});
	}
}

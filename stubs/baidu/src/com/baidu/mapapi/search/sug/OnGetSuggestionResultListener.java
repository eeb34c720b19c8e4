package com.baidu.mapapi.search.sug;

/**
 * Stand-in for the map SDK's OnGetSuggestionResultListener: receives SuggestionSearch's answers
 * on the main thread.
 */
public interface OnGetSuggestionResultListener {
	void onGetSuggestionResult(SuggestionResult result);
}

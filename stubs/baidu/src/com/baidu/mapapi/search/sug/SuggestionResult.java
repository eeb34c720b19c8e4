package com.baidu.mapapi.search.sug;

import java.util.List;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the map SDK's SuggestionResult: the suggested places, each a name (key) and its
 * city. getAllSuggestions() is null when nothing matched (error RESULT_NOT_FOUND).
 */
public class SuggestionResult extends SearchResult {
	private final List<SuggestionInfo> suggestions;

	public static class SuggestionInfo {
		public final String key;
		public final String city;

		SuggestionInfo(String key, String city) {
			this.key = key;
			this.city = city;
		}
	}

	SuggestionResult(List<SuggestionInfo> suggestions) {
		this.suggestions = suggestions.isEmpty() ? null : suggestions;
		error = suggestions.isEmpty() ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
	}

	public List<SuggestionInfo> getAllSuggestions() {
		return suggestions;
	}
}

package com.baidu.mapapi.search.sug;

/**
 * Stand-in for the map SDK's SuggestionSearchOption: the typed keyword and the city to suggest
 * places in, set by chained calls.
 */
public class SuggestionSearchOption {
	String keyword;
	String city;

	public SuggestionSearchOption keyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	public SuggestionSearchOption city(String city) {
		this.city = city;
		return this;
	}
}

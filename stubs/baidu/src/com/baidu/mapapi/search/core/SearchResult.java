package com.baidu.mapapi.search.core;

/**
 * Stand-in for the map SDK's SearchResult: the base of the search results, carrying whether the
 * lookup found anything.
 */
public class SearchResult {
	public ERRORNO error = ERRORNO.NO_ERROR;

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND
	}
}

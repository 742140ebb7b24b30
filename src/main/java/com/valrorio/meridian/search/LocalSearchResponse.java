package com.valrorio.meridian.search;

import java.util.List;

/**
 * The hits of a local search, nearest first when the search had a location.
 */
public class LocalSearchResponse {
	private final List<LocalSearchResult> results;

	/**
	 * Keeps the list it is given; getResults returns that same list, not a copy.
	 */
	LocalSearchResponse(List<LocalSearchResult> results) {
		this.results = results;
	}

	public List<LocalSearchResult> getResults() {
		return results;
	}
}

// Stand-in for the panorama viewer library: a loader that only records its URL.
package com.tortelio.loaders;

public class PLJSONLoader implements PLILoader {

	private final String url;

	public PLJSONLoader(String url) {
		this.url = url;
	}
}

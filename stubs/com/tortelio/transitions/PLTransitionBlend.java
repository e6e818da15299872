// Stand-in for the panorama viewer library: a blend transition that only records its duration.
package com.tortelio.transitions;

public class PLTransitionBlend {

	private final float duration;

	public PLTransitionBlend(float duration) {
		this.duration = duration;
	}
}

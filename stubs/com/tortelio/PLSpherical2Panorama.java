// Stand-in for the panorama viewer library: a spherical panorama that only holds its image.
package com.tortelio;

public class PLSpherical2Panorama {

	private PLImage image;

	public void setImage(PLImage image) {
		this.image = image;
	}

	public PLImage getImage() {
		return image;
	}
}

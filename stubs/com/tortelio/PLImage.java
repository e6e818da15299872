// Stand-in for the panorama viewer library: an image that keeps its own copy of the pixels, so
// the caller may recycle the bitmap it was built from.
package com.tortelio;

import android.graphics.Bitmap;

public class PLImage {

	private final Bitmap bitmap;

	public PLImage(Bitmap bitmap) {
		this.bitmap = bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}

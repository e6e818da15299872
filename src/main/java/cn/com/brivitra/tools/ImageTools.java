package cn.com.brivitra.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawable helpers.
 */
public class ImageTools {

	/**
	 * Draws the drawable into a bitmap of w by h pixels and returns it as a new drawable.
	 */
	public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		// w and h must be positive, or createBitmap throws. The drawable's bounds stay set to w by
		// h afterwards.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return new BitmapDrawable(null, bitmap);
	}
}

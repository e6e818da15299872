/*
 * Decodes drawable resources into bitmaps and frees bitmaps that are set as view backgrounds or
 * image contents. getDrawable returns null instead of throwing when decoding runs out of memory.
 * The recycle methods first detach the drawable from its view and then recycle its bitmap, so that
 * bitmap must not be shown anywhere else afterwards.
 */
package cn.com.brivitra.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class ImageCache {

	/**
	 * 获取图片
	 * @param context
	 * @param res
	 * @return
	 */
	public static Drawable getDrawable(Context context,int res) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options bfOptions=new BitmapFactory.Options();
	       bitmap  =  BitmapFactory.decodeResource(context.getResources(),res,bfOptions);
	       
		} catch (OutOfMemoryError e) {
			// On out-of-memory the error is logged, collection is requested, and bitmap stays
			// null, so null is returned.
			Log.e("getSDCardImageBitmapByUrl","OutOfMemoryError");
			System.gc();
			System.runFinalization();
		}
		// Null also comes back when decodeResource itself returns null.
		if (bitmap != null && !bitmap.isRecycled()) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
			return bitmapDrawable;
		} else {
			return null;
		}
	}

	/**
	 * 回收view背景
	 * @param view 要回收的view
	 */
	public static void recycleDrawable(View view) {
		// The background must be a BitmapDrawable; a null background makes setCallback throw a
		// NullPointerException.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getBackground();
		// The background is cleared before recycling so the view never draws a recycled bitmap.
		view.setBackgroundResource(0);
		bitmapDrawable.setCallback(null);
		bitmapDrawable.getBitmap().recycle();
	}
	/**
	 * 回收ImageView
	 * @param imageView
	 */
	public static void recycleImageView(ImageView imageView) {
		BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
		imageView.setImageResource(0);
		bitmapDrawable.setCallback(null);
		bitmapDrawable.getBitmap().recycle();
	}

}

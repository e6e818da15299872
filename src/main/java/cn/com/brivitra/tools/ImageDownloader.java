/*
 * Each download starts its own thread, which opens the URL and decodes the stream into a bitmap.
 * The bitmap is then posted to the view, so setImageBitmap runs on the UI thread. In
 * NO_DOWNLOADED_DRAWABLE mode the view is cleared first; otherwise it keeps its old image until
 * the new one arrives.
 */
package cn.com.brivitra.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads images from URLs into image views off the main thread.
 */
public class ImageDownloader {

	public enum Mode {
		/** The view shows nothing while its image downloads. */
		NO_DOWNLOADED_DRAWABLE
	}

	private Mode mode;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void download(final String url, final ImageView imageView) {
		if (mode == Mode.NO_DOWNLOADED_DRAWABLE) {
			imageView.setImageDrawable(null);
		}
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream input = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					imageView.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}

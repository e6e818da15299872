/*
 * Shows a spherical panorama decoded from a raw image resource, under a title bar whose first
 * child closes the screen. onContentViewCreated reworks the view tree the panorama base class
 * builds. It lifts the first child out of the root RelativeLayout and stacks it under the title
 * bar in a vertical LinearLayout. It then puts that layout back at index 0 and passes the root on.
 * onCreate decodes the bitmap, wraps it in a PLImage set on a PLSpherical2Panorama, and hands the
 * panorama to setPanorama.
 */
package cn.com.brivitra.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.tortelio.PLImage;
import com.tortelio.PLSpherical2Panorama;
import com.tortelio.PLView;
import com.tortelio.loaders.PLILoader;
import com.tortelio.loaders.PLJSONLoader;
import com.tortelio.transitions.PLTransitionBlend;

import java.io.IOException;
import java.io.InputStream;

public class FullImageActivity extends PLView {
	
	private ZoomControls mZoomControls;

	protected View onContentViewCreated(View contentView) {
		RelativeLayout titlebar= (RelativeLayout) getLayoutInflater().inflate(R.layout.titlebar, null);
		titlebar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FullImageActivity.this.finish();
			}
		});
		
		RelativeLayout container = (RelativeLayout)contentView;
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 20;
		l.addView(titlebar, params);
		// The root's first child is taken as the panorama view; it must be removed from the root
		// before it is added to the new layout, since a view can have only one parent and addView
		// throws otherwise.
		View plView = container.getChildAt(0);
		container.removeView(plView);
		params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the panorama take the height left below the title bar.
		params.weight = 1f;
		l.addView(plView, params);
		container.addView(l, 0);
		return super.onContentViewCreated(container);		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        Options opt = new Options();
		// RGB_565 stores two bytes per pixel instead of four, halving the memory of the large
		// panorama bitmap.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream raw = getApplication().getResources().openRawResource(R.raw.ladybug_panoramic1);
		Bitmap bitmap = BitmapFactory.decodeStream(raw, null, opt);
		try {
			raw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        PLSpherical2Panorama panorama = new PLSpherical2Panorama();
		PLImage image = new PLImage(bitmap);
		panorama.setImage(image);
		
		// decodeStream returns null when the stream cannot be decoded, hence the null check before
		// recycle.
		if(bitmap !=null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
		setPanorama(panorama);		
	}

	private void loadImage() {
		PLILoader loader = new PLJSONLoader("res://raw/json_spherical2");
        load(loader, true, new PLTransitionBlend(2.0f));		
	}
	
	private void setControlsEnabled(final boolean isEnabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mZoomControls.setIsZoomInEnabled(isEnabled);
				mZoomControls.setIsZoomOutEnabled(isEnabled);
			}
		});
	}
	
}

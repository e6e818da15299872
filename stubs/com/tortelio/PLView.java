// Stand-in for the panorama viewer library: an Activity showing the panorama image flat in an
// ImageView. onCreate builds a RelativeLayout whose child 0 is the viewer, passes it through
// onContentViewCreated and sets the result as the content view.
package com.tortelio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tortelio.loaders.PLILoader;
import com.tortelio.transitions.PLTransitionBlend;

public class PLView extends Activity {

	private ImageView viewer;
	private PLSpherical2Panorama panorama;
	private PLILoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout container = new RelativeLayout(this);
		viewer = new ImageView(this);
		container.addView(viewer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(onContentViewCreated(container));
	}

	protected View onContentViewCreated(View contentView) {
		return contentView;
	}

	public void setPanorama(PLSpherical2Panorama panorama) {
		this.panorama = panorama;
		PLImage image = panorama == null ? null : panorama.getImage();
		viewer.setImageBitmap(image == null ? null : image.getBitmap());
	}

	/** Only records the loader; nothing is fetched. */
	public void load(PLILoader loader, boolean cleanPanorama, PLTransitionBlend transition) {
		this.loader = loader;
	}
}

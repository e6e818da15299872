// Stand-in for the ArcGIS-style map SDK: the map view's single callout; show() adds the content
// view to the MapView with its bottom centre at the map point. The style resource is only
// recorded.
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;

import com.esri.core.geometry.Point;

public class Callout {

	private final MapView map;
	private int style;
	private View content;
	Point anchor;

	Callout(MapView map) {
		this.map = map;
	}

	public void setStyle(int xmlResId) {
		style = xmlResId;
	}

	public void setContent(View view) {
		if (content != null && content != view && content.getParent() == map) {
			map.removeView(content);
		}
		content = view;
	}

	public void show(Point mapPoint) {
		anchor = mapPoint;
		if (content == null) {
			return;
		}
		if (content.getParent() != map) {
			if (content.getParent() != null) {
				((ViewGroup) content.getParent()).removeView(content);
			}
			map.addView(content);
		}
		content.setVisibility(View.VISIBLE);
		map.requestLayout();
	}

	View getContent() {
		return content;
	}
}

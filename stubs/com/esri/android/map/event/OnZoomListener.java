// Stand-in for the ArcGIS-style map SDK: called by MapView around each pinch step; factor > 1
// zooms in (the resolution is divided by it) about the pivot in screen pixels.
package com.esri.android.map.event;

public interface OnZoomListener {

	void preAction(float pivotX, float pivotY, double factor);

	void postAction(float pivotX, float pivotY, double factor);
}

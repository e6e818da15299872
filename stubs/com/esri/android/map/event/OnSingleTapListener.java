// Stand-in for the ArcGIS-style map SDK: called by MapView for a tap, with the screen x,y.
package com.esri.android.map.event;

public interface OnSingleTapListener {

	void onSingleTap(float x, float y);
}

// Stand-in for the ArcGIS-style map SDK: base of the layers a MapView holds; a layer is
// initialized once it has been added to a map.
package com.esri.android.map;

public abstract class Layer {

	MapView map;

	public boolean isInitialized() {
		return map != null;
	}

	/**
	 * Always true and no setter exists, unlike SDK layers, whose visibility can be switched off.
	 */
	public boolean isVisible() {
		return true;
	}
}

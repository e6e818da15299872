// Stand-in for the ArcGIS-style map SDK: a geometry with its picture symbol and a map of
// attributes, held by a GraphicsLayer.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.HashMap;
import java.util.Map;

public class Graphic {

	private final Geometry geometry;
	private final PictureMarkerSymbol symbol;
	private final Map<String, Object> attributes;

	public Graphic(Geometry geometry, PictureMarkerSymbol symbol, Map<String, Object> attributes) {
		this.geometry = geometry;
		this.symbol = symbol;
		this.attributes = attributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>(attributes);
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public PictureMarkerSymbol getSymbol() {
		return symbol;
	}

	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}
}

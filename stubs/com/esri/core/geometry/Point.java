// Stand-in for the ArcGIS-style map SDK: a point in map units (Web Mercator metres) or, where the
// map view converts to the screen, in screen pixels.
package com.esri.core.geometry;

public class Point extends Geometry {

	private final double x;
	private final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public void queryEnvelope(Envelope out) {
		out.set(x, y, x, y);
	}
}

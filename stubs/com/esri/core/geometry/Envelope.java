// Stand-in for the ArcGIS-style map SDK: an axis-aligned rectangle in map units; the map view's
// getExtent() returns one, and queryEnvelope copies its bounds into another.
package com.esri.core.geometry;

public class Envelope extends Geometry {

	private double xMin, yMin, xMax, yMax;

	public Envelope() {
	}

	public Envelope(double xMin, double yMin, double xMax, double yMax) {
		set(xMin, yMin, xMax, yMax);
	}

	void set(double xMin, double yMin, double xMax, double yMax) {
		this.xMin = xMin;
		this.yMin = yMin;
		this.xMax = xMax;
		this.yMax = yMax;
	}

	public double getXMin() {
		return xMin;
	}

	public double getYMin() {
		return yMin;
	}

	public double getXMax() {
		return xMax;
	}

	public double getYMax() {
		return yMax;
	}

	@Override
	public void queryEnvelope(Envelope out) {
		out.set(xMin, yMin, xMax, yMax);
	}
}

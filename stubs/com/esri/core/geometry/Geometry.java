// Stand-in for the ArcGIS-style map SDK: base of the geometries; queryEnvelope copies the bounds
// into the given envelope.
package com.esri.core.geometry;

public abstract class Geometry {

	public abstract void queryEnvelope(Envelope out);
}

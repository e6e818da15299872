// Stand-in for the ArcGIS-style map SDK: a layer of graphics kept by id in the order they were
// added; hit-testing uses the picture rectangles the MapView draws.
package com.esri.android.map;

import android.graphics.Rect;

import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphicsLayer extends Layer {

	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int nextId = 1;

	public int addGraphic(Graphic graphic) {
		int id = nextId++;
		graphics.put(id, graphic);
		if (map != null) {
			map.invalidate();
		}
		return id;
	}

	public Graphic getGraphic(int id) {
		return graphics.get(id);
	}

	public int[] getGraphicIDs() {
		int[] ids = new int[graphics.size()];
		int i = 0;
		for (Integer id : graphics.keySet()) {
			ids[i++] = id;
		}
		return ids;
	}

	/**
	 * Ids of the graphics whose drawn picture, grown by tolerance pixels, contains the screen
	 * point; the last added (topmost) comes first.
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance) {
		List<Integer> hits = new ArrayList<Integer>();
		if (map != null) {
			for (Map.Entry<Integer, Graphic> e : graphics.entrySet()) {
				Rect r = map.pictureRect(e.getValue());
				if (r != null && x >= r.left - tolerance && x <= r.right + tolerance
						&& y >= r.top - tolerance && y <= r.bottom + tolerance) {
					hits.add(0, e.getKey());
				}
			}
		}
		int[] ids = new int[hits.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = hits.get(i);
		}
		return ids;
	}

	Iterable<Graphic> graphics() {
		return graphics.values();
	}
}

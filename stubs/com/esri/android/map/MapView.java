// Stand-in for the ArcGIS-style map SDK: a plain map view holding layers. Map units are Web
// Mercator metres; the view keeps a centre and a resolution (metres per pixel), draws a plain
// background and each GraphicsLayer's pictures centred at their screen points, shows the callout
// as a child view, and turns touches into taps, pinch zooms and drags.
package com.esri.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/** Initial resolution: Web Mercator zoom level 12, 2 * PI * 6378137 / 256 / 2^12 metres per pixel. */
	public static final double INITIAL_RESOLUTION = 38.21851414258813;
	private static final double EARTH_RADIUS = 6378137;
	private static final int BACKGROUND = 0xFFEFEBE4;

	private final List<Layer> layers = new ArrayList<Layer>();
	private final Callout callout = new Callout(this);
	private double centerX, centerY;
	private double resolution = INITIAL_RESOLUTION;
	private OnSingleTapListener tapListener;
	private OnZoomListener zoomListener;
	private boolean paused;

	private final int touchSlop;
	private float downX, downY, lastX, lastY, lastSpan;
	private boolean moved;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addLayer(Layer layer) {
		layer.map = this;
		layers.add(layer);
		invalidate();
	}

	/** Centres the map on a latitude/longitude in degrees, converted to Web Mercator. */
	public void centerAt(double lat, double lon, boolean animated) {
		// The animated flag is ignored here and the centre jumps at once, whereas the ArcGIS map
		// view can animate the move.
		centerX = Math.toRadians(lon) * EARTH_RADIUS;
		centerY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH_RADIUS;
		mapMoved();
	}

	public Envelope getExtent() {
		double hw = getWidth() / 2.0 * resolution, hh = getHeight() / 2.0 * resolution;
		return new Envelope(centerX - hw, centerY - hh, centerX + hw, centerY + hh);
	}

	public boolean isLoaded() {
		return !layers.isEmpty() && getWidth() > 0 && getHeight() > 0;
	}

	public Point toScreenPoint(Point mapPoint) {
		return new Point(getWidth() / 2.0 + (mapPoint.getX() - centerX) / resolution,
				getHeight() / 2.0 - (mapPoint.getY() - centerY) / resolution);
	}

	public Point toMapPoint(Point screenPoint) {
		return new Point(centerX + (screenPoint.getX() - getWidth() / 2.0) * resolution,
				centerY - (screenPoint.getY() - getHeight() / 2.0) * resolution);
	}

	public Callout getCallout() {
		return callout;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		tapListener = listener;
	}

	public void setOnZoomListener(OnZoomListener listener) {
		zoomListener = listener;
	}

	/**
	 * Here this only sets a flag that neither drawing nor touch handling reads, so the view keeps
	 * working, unlike ArcGIS, where pausing stops the map's rendering.
	 */
	public void pause() {
		paused = true;
	}

	public void unpause() {
		paused = false;
	}

	/** Screen rectangle of a graphic's picture, centred at its point; null when it has none. */
	Rect pictureRect(Graphic g) {
		PictureMarkerSymbol s = g.getSymbol();
		if (s == null || s.getDrawable() == null || !(g.getGeometry() instanceof Point)) {
			return null;
		}
		Drawable d = s.getDrawable();
		int w = Math.max(d.getIntrinsicWidth(), 0), h = Math.max(d.getIntrinsicHeight(), 0);
		Point p = toScreenPoint((Point) g.getGeometry());
		int left = (int) Math.round(p.getX() - w / 2.0), top = (int) Math.round(p.getY() - h / 2.0);
		return new Rect(left, top, left + w, top + h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only GraphicsLayer pictures are painted over a plain colour. A tiled service layer draws
		// nothing here, unlike ArcGIS, which renders its map tiles.
		canvas.drawColor(BACKGROUND);
		for (Layer layer : layers) {
			if (layer instanceof GraphicsLayer) {
				for (Graphic g : ((GraphicsLayer) layer).graphics()) {
					Rect r = pictureRect(g);
					if (r != null) {
						Drawable d = g.getSymbol().getDrawable();
						d.setBounds(r);
						d.draw(canvas);
					}
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = 0, y = 0;
			if (child == callout.getContent() && callout.anchor != null) {
				Point p = toScreenPoint(callout.anchor);
				x = (int) Math.round(p.getX()) - w / 2;
				y = (int) Math.round(p.getY()) - h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			moved = false;
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			moved = true;
			lastSpan = span(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float s = span(event);
				if (lastSpan > 0 && s > 0) {
					zoom((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2, s / lastSpan);
				}
				lastSpan = s;
			} else {
				float x = event.getX(), y = event.getY();
				if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
					moved = true;
				}
				if (moved) {
					centerX -= (x - lastX) * resolution;
					centerY += (y - lastY) * resolution;
					mapMoved();
				}
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger that stays becomes the drag finger
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(keep);
			lastY = event.getY(keep);
			return true;
		case MotionEvent.ACTION_UP:
			if (!moved && tapListener != null) {
				tapListener.onSingleTap(event.getX(), event.getY());
			}
			return true;
		default:
			return true;
		}
	}

	private static float span(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	/** Divides the resolution by factor, keeping the map point under the pivot in place. */
	private void zoom(float pivotX, float pivotY, double factor) {
		if (zoomListener != null) {
			zoomListener.preAction(pivotX, pivotY, factor);
		}
		Point fixed = toMapPoint(new Point(pivotX, pivotY));
		resolution /= factor;
		centerX = fixed.getX() - (pivotX - getWidth() / 2.0) * resolution;
		centerY = fixed.getY() + (pivotY - getHeight() / 2.0) * resolution;
		mapMoved();
		if (zoomListener != null) {
			zoomListener.postAction(pivotX, pivotY, factor);
		}
	}

	private void mapMoved() {
		requestLayout();
		invalidate();
	}
}

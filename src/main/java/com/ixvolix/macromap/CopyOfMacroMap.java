/*
 * Renders indoor mall floor plans as a scrollable, pannable and pinch-zoomable Android view, with
 * a floor spinner, a shop popup and route buttons laid over the map. Floor lists and floor
 * geometry are fetched as JSON over HTTP on a background thread and cached in files under external
 * storage. They are then parsed on the UI thread, through a Handler, into a Mall that holds
 * Floors, and each Floor holds shape units (frames, shops) and point units (public services).
 * Callers register a mall with setMall(id, name) and load its floor list with setMall(id);
 * visiting a floor whose JSON is not loaded yet starts its download. Touch gestures change the
 * current floor's offset and scale, and the shared mRedraw flag decides whether onDraw rebuilds
 * the cached bitmaps or stretches the previous ones.
 */
package com.ixvolix.macromap;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view paints the map itself in onDraw. Its single ScrollView child is mRelativeLayout, which
 * carries the floor spinner, the shop popup and the route buttons, so those overlays are drawn
 * after the map and sit above it.
 */
public class CopyOfMacroMap extends ScrollView {
	/**
	 * Simple method for logd Log and printStackTrace
	 * 
	 * @param log
	 */
	static void logd(String log) {
		// Index 0 of the stack trace is this method, so index 1 is the caller. The caller's class
		// becomes the log tag, and its method, file and line number prefix the message.
		StackTraceElement ste = new Throwable().getStackTrace()[1];
		Log.d(ste.getClassName(),
				"at " + ste.getMethodName() + "(" + ste.getFileName() + ":"
						+ ste.getLineNumber() + ")  " + log);
	}

	/**
	 * Unlike the String overload, this one writes the stack trace to standard error rather than
	 * through Log.
	 */
	static void logd(Throwable e) {
		e.printStackTrace();
	}

	private String base_url;

	/**
	 * Floor id switched to once the floor list has been applied. Mall.setFloor(id, name, index)
	 * sets it to any newly created floor whose index is 0, and setDefaultFloor lets callers set it
	 * directly.
	 */
	private String mDefaultFloor;
	/**
	 * Backs the floor spinner. setJson(JSONArray) refills it sorted by floor index, and
	 * setFloor(String, ...) scans it by position to keep the spinner selection in step with the
	 * current floor.
	 */
	ArrayAdapter<Mall.Floor> mFloorsAdapter;

	/**
	 * Finger distance of the previous two-pointer event, used as the denominator of each pinch
	 * scale ratio.
	 */
	float mLastScale;
	/**
	 * Last single-finger position in view pixels, or the last two-finger midpoint during a pinch.
	 */
	float mLastX;
	float mLastY;

	/**
	 * Mall currently shown; every public getter and setter that touches map data returns early or
	 * returns null while it is null.
	 */
	private Mall mMall;

	/**
	 * Receives tap selection events and popup button clicks, each carrying a shop's numeric id.
	 */
	OnMapEventListener mOnMapEventListener;

	OnMapFloorChangedListener mOnMapFloorChangedListener;
	OnSetFloorEventListener mOnSetFloorEventListener;

	OnSetMallEventListener mOnSetMallEventListener;
	private Drawable mPublicServiceAtmIcon;

	private Drawable mPublicServiceToiletIcon;

	/**
	 * Popup anchored above the selected shop. Its mShow flag records whether it should be visible
	 * once a cached frame is painted, separately from its current visibility.
	 */
	ShopPosition mShopPosition;

	Spinner mSpinner;

	private int mAnnotationTextColor;

	private int mAnnotationTextHighlightColor;

	private int mAssistantBorderColor;

	private int mAssistantBorderHightlightColor;

	private int mAssistantBorderSize;

	private int mAssistantFilledColor;

	private int mAssistantFilledHighlightColor;

	private int mAssistantTextColor;

	/**
	 * Per-shop-type border colors, read only when a Shop is constructed, so changes apply only to
	 * floors parsed afterwards.
	 */
	HashMap<String, Integer> mBorderColors;
	/**
	 * Style overrides read once, when the view is built, from a JSON file at a fixed path under
	 * external storage. Frame and Shop constructors consult it after the view defaults and the
	 * per-type maps, so its values win.
	 */
	ConfigureFile mConfigure;

	private int mEscalatorTextColor;

	private int mEscalatorTextHighlightColor;

	HashMap<String, Integer> mFilledColors;

	private int mFrameBorderColor;

	private int mFrameBorderSize;

	private int mFrameFilledColor;

	/**
	 * Created on the thread that builds the view, so DownloadJson can post its parsing work back
	 * to that thread.
	 */
	Handler mHandler;
	/**
	 * True once the current single-finger gesture has moved past the 10-pixel threshold; an
	 * ACTION_UP while this is still false is treated as a tap.
	 */
	boolean mHasMoved;
	/**
	 * True from a single-finger ACTION_DOWN until the drag ends; two-finger events clear it so a
	 * pinch cannot turn into a drag.
	 */
	boolean mIsMove;

	/**
	 * True after the first two-finger event has seeded mLastScale and the midpoint; any
	 * single-finger event clears it.
	 */
	boolean mIsScale;

	private HashMap<String, Mall> mMalls;

	private int mMapBackgroundColor;
	/**
	 * Smallest text or icon size in pixels that is drawn. Smaller labels are skipped unless
	 * highlighted, and highlighted block labels are raised to this size.
	 */
	int mMiniumSize;
	/**
	 * Orientation at construction or at the last configuration change, compared in
	 * onConfigurationChanged to detect a rotation.
	 */
	int mOrientation;

	/**
	 * Maps a public-service type string to the text drawn for it with mTypeface; Dot.drawText
	 * stops drawing any unit whose type has no entry.
	 */
	HashMap<String, String> mPublicServiceIcons;

	private int mPublicServiceTextColor;

	private int mPublicServiceTextHighlightColor;

	/**
	 * When true, the next Mall.draw renders the floor afresh into its cached bitmaps and clears
	 * the flag. When false, it only stretches and shifts the bitmaps from the last full render,
	 * which keeps drags and pinches cheap.
	 */
	boolean mRedraw;
	RelativeLayout mRelativeLayout;
	private int mShopBorderColor;

	private int mShopBorderHightlightColor;

	private int mShopBorderSize;

	private int mShopFilledColor;

	private int mShopFilledHighlightColor;

	private int mShopTextColor;
	/**
	 * Per-type text colors, read when a Shop or PublicService is constructed.
	 */
	HashMap<String, Integer> mTextColors;

	/**
	 * Font loaded from the app's assets, used only for public-service glyphs in Dot.drawText.
	 */
	Typeface mTypeface;
	NavigationButtons mNavigationButtons;

	/**
	 * Monitor notified after each floor's JSON has been applied, for any thread waiting on it.
	 */
	private Object lock;

	/**
	 * Starts as the string "-1".
	 */
	private String shopid;

	/**
	 * All three constructors assign the same defaults before calling init. init must run after
	 * them because its styled-attribute lookups use these fields as fallback values.
	 */
	public CopyOfMacroMap(Context context) {
		super(context);
		mAnnotationTextColor = Color.BLACK;
		mAnnotationTextHighlightColor = Color.YELLOW;
		mAssistantBorderColor = Color.MAGENTA;
		mAssistantBorderHightlightColor = Color.GREEN;
		mAssistantBorderSize = 3;
		mAssistantFilledColor = Color.GREEN;
		mAssistantFilledHighlightColor = Color.YELLOW;
		mAssistantTextColor = Color.BLACK;
		mBorderColors = new HashMap<String, Integer>();
		// The configuration file is read immediately here, so it has to exist before the view is
		// created for its values to apply.
		mConfigure = new ConfigureFile(new File(
				Environment.getExternalStorageDirectory(),
				"/Palmap/configure.json"));
		mEscalatorTextColor = Color.BLACK;
		mEscalatorTextHighlightColor = Color.YELLOW;
		mFilledColors = new HashMap<String, Integer>();
		mFrameBorderColor = Color.BLUE;
		mFrameBorderSize = 5;
		mFrameFilledColor = Color.LTGRAY;
		mHandler = new Handler();
		mHasMoved = false;
		mIsMove = false;
		mIsScale = false;
		mMalls = new HashMap<String, Mall>();
		mMapBackgroundColor = Color.WHITE;
		mMiniumSize = 16;
		mOrientation = getResources().getConfiguration().orientation;
		mPublicServiceIcons = new HashMap<String, String>();
		mPublicServiceTextColor = Color.BLACK;
		mPublicServiceTextHighlightColor = Color.YELLOW;
		mRedraw = true;
		mRelativeLayout = new RelativeLayout(this.getContext());
		mShopBorderColor = Color.MAGENTA;
		mShopBorderHightlightColor = Color.GREEN;
		mShopBorderSize = 3;
		mShopFilledColor = Color.YELLOW;
		mShopFilledHighlightColor = Color.YELLOW;
		mShopTextColor = Color.BLACK;
		mTextColors = new HashMap<String, Integer>();

		mTypeface = Typeface.createFromAsset(this.getContext().getAssets(),
				"PalmapPublic.ttf");
		mNavigationButtons = null;

		this.lock = new Object();
		this.shopid = "-1";

		init(null, 0);
	}

	public CopyOfMacroMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAnnotationTextColor = Color.BLACK;
		mAnnotationTextHighlightColor = Color.YELLOW;
		mAssistantBorderColor = Color.MAGENTA;
		mAssistantBorderHightlightColor = Color.GREEN;
		mAssistantBorderSize = 3;
		mAssistantFilledColor = Color.GREEN;
		mAssistantFilledHighlightColor = Color.YELLOW;
		mAssistantTextColor = Color.BLACK;
		mBorderColors = new HashMap<String, Integer>();
		mConfigure = new ConfigureFile(new File(
				Environment.getExternalStorageDirectory(),
				"/Palmap/configure.json"));
		mEscalatorTextColor = Color.BLACK;
		mEscalatorTextHighlightColor = Color.YELLOW;
		mFilledColors = new HashMap<String, Integer>();
		mFrameBorderColor = Color.BLUE;
		mFrameBorderSize = 5;
		mFrameFilledColor = Color.LTGRAY;
		mHandler = new Handler();
		mHasMoved = false;
		mIsMove = false;
		mIsScale = false;
		mMalls = new HashMap<String, Mall>();
		mMapBackgroundColor = Color.WHITE;
		mMiniumSize = 16;
		mOrientation = getResources().getConfiguration().orientation;
		mPublicServiceIcons = new HashMap<String, String>();
		mPublicServiceTextColor = Color.BLACK;
		mPublicServiceTextHighlightColor = Color.YELLOW;
		mRedraw = true;
		mRelativeLayout = new RelativeLayout(this.getContext());
		mShopBorderColor = Color.MAGENTA;
		mShopBorderHightlightColor = Color.GREEN;
		mShopBorderSize = 3;
		mShopFilledColor = Color.YELLOW;
		mShopFilledHighlightColor = Color.YELLOW;
		mShopTextColor = Color.BLACK;
		mTextColors = new HashMap<String, Integer>();

		mTypeface = Typeface.createFromAsset(this.getContext().getAssets(),
				"PalmapPublic.ttf");
		mNavigationButtons = null;

		this.lock = new Object();
		this.shopid = "-1";
		init(attrs, 0);
	}

	public CopyOfMacroMap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mAnnotationTextColor = Color.BLACK;
		mAnnotationTextHighlightColor = Color.YELLOW;
		mAssistantBorderColor = Color.MAGENTA;
		mAssistantBorderHightlightColor = Color.GREEN;
		mAssistantBorderSize = 3;
		mAssistantFilledColor = Color.GREEN;
		mAssistantFilledHighlightColor = Color.YELLOW;
		mAssistantTextColor = Color.BLACK;
		mBorderColors = new HashMap<String, Integer>();
		mConfigure = new ConfigureFile(new File(
				Environment.getExternalStorageDirectory(),
				"/Palmap/configure.json"));
		mEscalatorTextColor = Color.BLACK;
		mEscalatorTextHighlightColor = Color.YELLOW;
		mFilledColors = new HashMap<String, Integer>();
		mFrameBorderColor = Color.BLUE;
		mFrameBorderSize = 5;
		mFrameFilledColor = Color.LTGRAY;
		mHandler = new Handler();
		mHasMoved = false;
		mIsMove = false;
		mIsScale = false;
		mMalls = new HashMap<String, Mall>();
		mMapBackgroundColor = Color.WHITE;
		mMiniumSize = 16;
		mOrientation = getResources().getConfiguration().orientation;
		mPublicServiceIcons = new HashMap<String, String>();
		mPublicServiceTextColor = Color.BLACK;
		mPublicServiceTextHighlightColor = Color.YELLOW;
		mRedraw = true;
		mRelativeLayout = new RelativeLayout(this.getContext());
		mShopBorderColor = Color.MAGENTA;
		mShopBorderHightlightColor = Color.GREEN;
		mShopBorderSize = 3;
		mShopFilledColor = Color.YELLOW;
		mShopFilledHighlightColor = Color.YELLOW;
		mShopTextColor = Color.BLACK;
		mTextColors = new HashMap<String, Integer>();

		mTypeface = Typeface.createFromAsset(this.getContext().getAssets(),
				"PalmapPublic.ttf");
		mNavigationButtons = null;

		this.lock = new Object();
		this.shopid = "-1";
		init(attrs, defStyle);
	}

	/**
	 * Clears only the current floor of the current mall; other floors keep their public-service
	 * state.
	 */
	public void clearPublicService() {
		if (mMall != null) {
			mMall.clearPublicService();
		}
	}

	/**
	 * Distinct public-service types of the current floor, filled by Floor.setJson; null when no
	 * mall or floor is current or the floor has not loaded.
	 */
	public List<String> getCurPublicService() {
		return mMall == null ? null : mMall.getCurPublicService();
	}

	/**
	 * Height of the current floor's bounding rectangle in map units, not pixels; 0 when no mall or
	 * floor is current.
	 */
	public float getFloorHeight() {
		return (mMall != null) && (mMall.mFloor != null) ? mMall.mFloor.mBorder
				.height() : 0;
	}

	public String getFloorid() {
		return mMall == null ? null : mMall.getFloorid();
	}

	public String getFloorname() {
		return mMall == null ? null : mMall.getFloorname();
	}

	/**
	 * Width in map units, with the same fallback of 0.
	 */
	public float getFloorWidth() {
		return (mMall != null) && (mMall.mFloor != null) ? mMall.mFloor.mBorder
				.width() : 0;
	}

	public String getMallid() {
		return mMall == null ? null : mMall.mId;
	}

	public String getMallname() {
		return mMall == null ? null : mMall.mName;
	}

	/**
	 * Hit-tests shops only, in view pixel coordinates, against the clipped regions saved by the
	 * latest draw pass. Returns null when the point misses every shop or before the first draw.
	 */
	public Poi getPoi(int x, int y) {
		return (mMall != null) && (mMall.mFloor != null) ? mMall.mFloor
				.getPoi(x, y) : null;
	}

	/**
	 * Builds one Poi per shop on the current floor in HashMap iteration order, not in drawing or
	 * id order. Returns null when no floor is current and an empty array before the floor's JSON
	 * arrives.
	 */
	public Poi[] getPoiList() {
		if ((mMall != null) && (mMall.mFloor != null)) {
			List<Poi> pois = new ArrayList<Poi>();
			Poi poi;
			for (Mall.Floor.Shop shop : mMall.mFloor.mShops.values()) {
				poi = new Poi(shop.mId, shop.mName, shop.mType, shop.mHighlight);
				pois.add(poi);
			}
			return pois.toArray(new Poi[pois.size()]);
		}
		return null;
	}

	/**
	 * Handles one-finger drag and tap and two-finger pinch. One finger: ACTION_DOWN records the
	 * start, later events pan once the finger has moved more than 10 pixels, and an ACTION_UP with
	 * no pan counts as a tap. Two fingers: the first event records distance and midpoint, and
	 * later MOVE and POINTER_UP events scale by the distance ratio and pan so the map follows the
	 * midpoint. Every event is still passed on to ScrollView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() == 1) {
			float ex = event.getX();
			float ey = event.getY();
			// Any one-finger event ends a pinch, so the next two-finger event starts a fresh one
			// instead of scaling against a stale distance.
			this.mIsScale = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.mIsMove = true;
				this.mHasMoved = false;
				this.mLastX = ex;
				this.mLastY = ey;
			} else if (this.mIsMove) {
				// Skips this branch only for an ACTION_UP with no pan so far, which is the tap
				// case handled below.
				if ((this.mHasMoved) || (event.getAction() != MotionEvent.ACTION_UP)) {
					// Manhattan distance from the last recorded point. For example, dx 6 and dy 5
					// give 11 and start a pan, while dx 4 and dy 5 give 9 and are ignored. Because
					// mLastX and mLastY are not updated in that case, small moves add up until
					// they cross the threshold.
					double l1 = Math.abs(ex - this.mLastX)
							+ Math.abs(ey - this.mLastY);
					if ((l1 <= 10.0D)
							|| ((event.getAction() != MotionEvent.ACTION_MOVE) && (event.getAction() != MotionEvent.ACTION_UP))) {
						// An ACTION_UP after a pan ends the gesture and asks the next draw for a
						// full render.
						if ((this.mHasMoved) && (event.getAction() == MotionEvent.ACTION_UP)) {
							this.mIsMove = false;
							this.mRedraw = true;
						}
					} else {
						this.mHasMoved = true;
						// During ACTION_MOVE the flag stays false, so onDraw only shifts the
						// cached bitmaps; on the final ACTION_UP it becomes true so the map is
						// rendered sharply at its new position.
						this.mRedraw = (event.getAction() == MotionEvent.ACTION_UP);
						// The popup is hidden because its layout margins were computed for the old
						// offset.
						this.mShopPosition.setVisibility(View.INVISIBLE);
						this.mShopPosition.mShow = false;
						logd("mRedraw=" + this.mRedraw);
						// Deltas are in pixels; Floor.addOffset divides them by the scale to get
						// map units.
						addOffset(ex - this.mLastX, ey - this.mLastY);
						this.mLastX = ex;
						this.mLastY = ey;
					}
				} else {
					// A tap first updates the selected shop and the popup, then reports the shop
					// under the same point, if any.
					changeHighlight(ex - getLeft(), ey - getTop());
					if (this.mOnMapEventListener != null) {
						Poi poi = getPoi((int) ex - getLeft(), (int) ey
								- getTop());
						if (poi != null) {
							// The event type follows the shop's highlight flag, not whether the
							// tap selected or cleared the shop in changeHighlight.
							this.mOnMapEventListener.OnMapEvent(
									poi.mId,
									poi.mSelected ? OnMapEventType.MapSelected
											: OnMapEventType.MapUnselected);
						}
					}
				}
			}
		} else {
			// A second finger cancels any drag in progress.
			this.mIsMove = false;
			this.mHasMoved = false;
			if (!this.mIsScale) {
				this.mIsScale = true;
				// First two-finger event: stores the pointer distance and midpoint only, without
				// moving the map.
				float x = event.getX(1) - event.getX(0);
				float y = event.getY(1) - event.getY(0);
				float r = (float) Math.sqrt(x * x + y * y);
				this.mLastScale = r;
				this.mLastX = ((event.getX(1) + event.getX(0)) / 2.0F);
				this.mLastY = ((event.getY(1) + event.getY(0)) / 2.0F);
			} else if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_POINTER_UP)) {
				// As with dragging, intermediate frames reuse the cached bitmaps, and a lifted
				// finger triggers a full render.
				this.mRedraw = (event.getAction() == MotionEvent.ACTION_POINTER_UP);
				this.mShopPosition.setVisibility(View.INVISIBLE);
				this.mShopPosition.mShow = false;
				float x = event.getX(1) - event.getX(0);
				float y = event.getY(1) - event.getY(0);
				float r = (float) Math.sqrt(x * x + y * y);
				// Scale changes by the ratio of finger distances. Fingers going from 200 to 300
				// pixels apart multiply the scale by 1.5, before Floor.setScale applies its lower
				// bound.
				addScale(r / this.mLastScale);
				x = (event.getX(1) + event.getX(0)) / 2.0F;
				y = (event.getY(1) + event.getY(0)) / 2.0F;
				// Predicts where the previous midpoint lands after scaling about the view centre,
				// then pans by its difference from the new midpoint. With getLeft 0, width 1000,
				// previous midpoint x 700 and ratio 1.5, the prediction is (700 - 500) * 1.5 + 500
				// = 800, so a midpoint that stays at 700 pans the map by -100 pixels.
				addOffset(
						x
								- ((this.mLastX - getLeft() - getWidth() / 2)
										* r / this.mLastScale + getLeft() + getWidth() / 2),
						y
								- ((this.mLastY - getTop() - getHeight() / 2)
										* r / this.mLastScale + getTop() + getHeight() / 2));
				// Stored after each step so the next event scales and pans relative to this one,
				// not to the start of the pinch.
				this.mLastX = x;
				this.mLastY = y;
				this.mLastScale = r;
			} else if (this.mIsScale) {
				if ((event.getAction() == MotionEvent.ACTION_POINTER_UP)
						|| ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)) {
					this.mRedraw = true;
				}
			}
		}
		// Passing the event on keeps the ScrollView's own touch handling.
		return super.onTouchEvent(event);
	}

	/**
	 * Forces a full render on the next onDraw instead of reusing the cached bitmaps.
	 */
	public void redraw() {
		this.mRedraw = true;
		invalidate();
	}

	public void scrollIntoView(int poid) {
	}

	public void scrollIntoView(int x, int y) {
	}

	/**
	 * Frame border color, copied into each Frame when it is constructed, so it affects only floors
	 * parsed after the call.
	 */
	public void setBorderColor(int color) {
		this.mFrameBorderColor = color;
	}

	public void setBorderColor(String type, int color) {
		this.mBorderColors.put(type, Integer.valueOf(color));
	}

	/**
	 * Frame border width, likewise applied when Frame units are constructed.
	 */
	public void setBorderSize(int size) {
		this.mFrameBorderSize = size;
	}

	/**
	 * Sets the floor chosen after the floor list loads. While setJson(JSONArray) registers floors,
	 * a newly created floor with index 0 replaces this value.
	 */
	public void setDefaultFloor(String floor) {
		this.mDefaultFloor = floor;
	}

	/**
	 * Fill color for shops of one type, applied when a Shop is constructed; the configuration
	 * file's shop fill and category colors still override it.
	 */
	public void setFilledColor(String type, int color) {
		this.mFilledColors.put(type, Integer.valueOf(color));
	}

	public int setFloor(String id) {
		return setFloor(id, null);
	}

	/**
	 * Returns -1 when no mall is current or id is null, otherwise Mall.setFloor's result, which is
	 * -1 for an unknown floor. The spinner moves to the matching item first; choosing a different
	 * position fires the spinner listener, which calls setFloor again for the same id.
	 */
	public int setFloor(String id, FloorChangeCallback callback) {
		if ((this.mMall == null) || (id == null)) {
			return -1;
		}
		for (int i = 0; i < this.mFloorsAdapter.getCount(); i++) {
			String floorid = this.mFloorsAdapter.getItem(i).mId;
			if (floorid.equals(id)) {
				this.mSpinner.setSelection(i);
				break;
			}
		}

		return this.mMall.setFloor(id);
	}

	/**
	 * Registers a floor or updates its name and index, and makes it current without touching the
	 * spinner, the listeners or the floor's JSON.
	 */
	public int setFloor(String id, String name, int index) {
		return (this.mMall == null) || (id == null) ? -1 : this.mMall.setFloor(
				id, name, index);
	}

	/**
	 * Switches to a mall registered earlier with setMall(id, name) and returns -1 for an unknown
	 * or null id. When the mall's mJson is null the floor-list download starts. Its result reaches
	 * setJson(JSONArray) asynchronously, so the floor list is not ready when this returns 0.
	 */
	public int setMall(String id) {
		int i = -1;
		if (id != null) {
			if ((!id.equals(getMallid())) || (this.mMall == null)) {
				Mall mall = this.mMalls.get(id);
				if (mall == null) {
					return i;
				} else {
					this.mMall = mall;
				}
			}
			if (this.mMall.mJson == null) {
				setJson(id);
			}
			i = 0;
		}
		return i;
	}

	/**
	 * Registers a mall or renames it and makes it current, but starts no download; call
	 * setMall(id) afterwards to load its floors. Returns -1 only for a null id.
	 */
	public int setMall(String id, String name) {
		int i = 0;
		if (id == null) {
			i = -1;
		} else if ((!id.equals(getMallid())) || (this.mMall == null)) {
			Mall mall = this.mMalls.get(id);
			if (mall == null) {
				mall = new Mall(id, name);
				this.mMalls.put(id, mall);
			} else {
				mall.mName = name;
			}
			this.mMall = mall;
		} else {
			this.mMall.mName = name;
		}

		return i;
	}

	/**
	 * Stores a route made of objects carrying floor_id, x and y; a null array clears the route.
	 * When a first point exists, the map switches to that point's floor and renders it in full.
	 */
	public void setNavigation(JSONArray json) {
		if (this.mMall != null) {
			this.mMall.setNavigation(json);
			if (json != null) {
				JSONObject obj = json.optJSONObject(0);
				if (obj != null) {
					String floorid = obj.optString("floor_id");
					setFloor(floorid);
					redraw();
				}
			}
		}
	}

	/**
	 * Relative despite the name: the pixel deltas are added to the current offset and clamped like
	 * a drag.
	 */
	public void setOffset(float x, float y) {
		addOffset(x, y);
	}

	public void setOnMapEventListener(OnMapEventListener onMapEventListener) {
		this.mOnMapEventListener = onMapEventListener;
	}

	public void setOnMapFloorChangedListener(
			OnMapFloorChangedListener onMapFloorChangedListener) {
		this.mOnMapFloorChangedListener = onMapFloorChangedListener;
	}

	public void setOnSetFloorEventListener(
			OnSetFloorEventListener onSetFloorEventListener) {
		this.mOnSetFloorEventListener = onSetFloorEventListener;
	}

	public void setOnSetMallEventListener(
			OnSetMallEventListener onSetMallEventListener) {
		this.mOnSetMallEventListener = onSetMallEventListener;
	}

	/**
	 * The y value is negated because Unit.getPoint negates the y of every JSON point, so callers
	 * pass positions in the JSON's coordinate system. When setFloor fails, the marker goes to
	 * whatever floor is current, and Floor.setPosition centres the view on it.
	 */
	public void setPosition(String floorid, float x, float y) {
		setFloor(floorid);
		if (this.mMall != null) {
			this.mMall.setPosition(x, -y);
			redraw();
		}
	}

	/**
	 * Applies the highlight to every public service of the current floor without changing whether
	 * each one is drawn.
	 */
	public void setPublicService(boolean highlight) {
		if (this.mMall != null) {
			this.mMall.setPublicService(highlight);
			redraw();
		}
	}

	/**
	 * Types are compared case-insensitively.
	 */
	public void setPublicService(String type, boolean highlight) {
		if (this.mMall != null) {
			this.mMall.setPublicService(type, highlight);
			redraw();
		}
	}

	/**
	 * Multiplies the current scale instead of replacing it: 2 doubles it, and Floor.setScale
	 * raises results below the fit-to-view scale.
	 */
	public void setScale(float scale) {
		addScale(scale);
	}

	/**
	 * Highlights every shop of the given type on the current floor, compared case-insensitively,
	 * and repaints in full.
	 */
	public void setShop(String type, boolean highlight) {
		if (this.mMall != null) {
			this.mMall.setShop(type, highlight);
			redraw();
		}
	}

	/**
	 * Switches floor, then zooms and centres on the shop whose numeric id matches shopid as a
	 * string. When the floor's JSON has not arrived yet, its shop map is empty and the zoom does
	 * nothing.
	 */
	public void setShop(String floorid, String shopid) {
		if (this.mMall != null) {
			setFloor(floorid);
			this.mMall.setShop(shopid);
			redraw();
		}
	}

	/**
	 * Like setShop(floorid, shopid), but stays on the current floor.
	 */
	public void setShopOl(String shopid) {
		if (this.mMall != null) {
			this.mMall.setShop(shopid);
			redraw();
		}
	}

	public void setTextColor(String type, int color) {
		this.mTextColors.put(type, Integer.valueOf(color));
	}

	/**
	 * Makes public services of one type drawable again and sets their highlight;
	 * clearPublicService is what hides them.
	 */
	public void showPublicService(String type, boolean isHg) {
		if (this.mMall != null) {
			this.mMall.showPublicService(type, isHg);
			redraw();
		}
	}

	/**
	 * Doubles the scale; no upper bound is applied.
	 */
	public void zoomin() {
		setScale(2.0F);
		redraw();
	}

	/**
	 * Halves the scale, but never below the scale at which the whole floor fits the view less the
	 * map margin.
	 */
	public void zoomout() {
		setScale(0.5F);
		redraw();
	}

	/**
	 * On rotation the view size changes, so a full render is requested and addScale(1) reapplies
	 * the fit-to-view lower bound and the offset clamp for the new size.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		logd("mOrientation=" + this.mOrientation + ", newConfig.orientation="
				+ newConfig.orientation);
		if (this.mOrientation != newConfig.orientation) {
			this.mOrientation = newConfig.orientation;
			redraw();
			addScale(1.0F);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.mMall != null) {
			this.mMall.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * These package helpers serve gestures and public setters alike, and each does nothing while
	 * no mall is current.
	 */
	void addOffset(float x, float y) {
		if (this.mMall != null) {
			this.mMall.addOffset(x, y);
		}
	}

	void addScale(float scale) {
		if (this.mMall != null) {
			this.mMall.addScale(scale);
		}
	}

	void changeHighlight(float x, float y) {
		if (mMall != null) {
			mMall.changeHighlight(x, y);
		}
	}

	/**
	 * Streams a GET response into file in 1024-byte chunks. Any failure deletes the file so
	 * DownloadJson treats it as absent next time; this includes a body shorter than the
	 * Content-Length header. A missing header gives -1, which the length check always passes. The
	 * method returns 0 whether or not the download succeeded.
	 */
	int downloadJson(String u, File file) {
		try {
			URL url = new URL(u);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();

			int contentLength = urlConnection.getContentLength();
			int downloadedSize = 0;

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			FileOutputStream fileOutput = new FileOutputStream(file);

			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;

			}
			fileOutput.close();
			inputStream.close();
			if (downloadedSize < contentLength) {
				throw new IOException("downloaded " + downloadedSize + " of " + contentLength);
			}
		} catch (Throwable e) {
			file.delete();
			logd(e);
		}

		return 0;
	}

	/**
	 * Applies a floor list whose items carry id, name and index. Each floor is registered through
	 * setFloor(id, name, index), which makes it current in turn, so the default floor selected at
	 * the end decides which floor is shown. The adapter is refilled sorted by index, and the mall
	 * listener fires before the default floor is selected, which may start that floor's download.
	 */
	int setJson(JSONArray jsonArray) {
		mFloorsAdapter.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			String id = json.optString("id");
			String name = json.optString("name");
			int index = json.optInt("index");
			setFloor(id, name, index);
		}
		mFloorsAdapter.addAll(mMall.mFloors.values());
		mFloorsAdapter.sort(new Comparator<Mall.Floor>() {
			@Override
			public int compare(Mall.Floor lhs, Mall.Floor rhs) {
				return lhs.mIndex - rhs.mIndex;
			}
		});
		if (this.mOnSetMallEventListener != null) {
			this.mOnSetMallEventListener.OnSetMall(mMall.mId);
		}
		setFloor(mDefaultFloor);
		return 0;
	}

	/**
	 * Starts a background download of the mall's floor list. The parse happens later on the UI
	 * thread, so the return value is always 0 and says nothing about success.
	 */
	int setJson(String mallid) {
		String url = "http://" + this.base_url + "/mall/" + mallid + "/floors";
		new Thread(new DownloadJson(mallid, url)).start();

		return 0;
	}

	/**
	 * Reads the whole cached file into a buffer sized by available(), decodes it as UTF-8 and
	 * applies it as the floor list. Returns -1 when the file is missing or not a JSON array, which
	 * leaves the adapter unchanged.
	 */
	int setJson(String mallid, File file) {
		try {
			FileInputStream input = new FileInputStream(file);
			byte[] buf = new byte[input.available()];
			input.read(buf);
			input.close();
			String json = EncodingUtils.getString(buf, "UTF-8");
			JSONArray obj = new JSONArray(json);
			setJson(obj);
			logd("file.length()=" + file.length());
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Starts the background download of one floor's geometry; setJson(mallid, floorid, file)
	 * applies the result on the UI thread.
	 */
	int setJson(String mallid, String floorid) {
		String url = "http://" + this.base_url + "/mall/" + mallid + "/floor/"
				+ floorid;
		new Thread(new DownloadJson(mallid, floorid, url)).start();

		return 0;
	}

	/**
	 * Parses one floor's JSON into the matching Floor of the given mall, where floorid must name a
	 * floor already registered from the floor list, then wakes waiters on lock. For the current
	 * mall it forces a full render and calls addScale(1) so the new floor border sets the scale.
	 * Starting from the initial 0.01 in a 1080 by 1920 view with a 2000 by 3000 border, the scale
	 * becomes max(0.01, min(980 / 2000, 1820 / 3000)) = 0.49.
	 */
	int setJson(String mallid, String floorid, File file) {
		try {
			FileInputStream input = new FileInputStream(file);
			byte[] buf = new byte[input.available()];
			input.read(buf);
			input.close();
			String json = EncodingUtils.getString(buf, "UTF-8");
			JSONObject obj = new JSONObject(json);
			Mall mall = this.mMalls.get(mallid);
			mall.setJson(floorid, obj);
			synchronized (this.lock) {
				this.lock.notifyAll();
			}
			if (mall == this.mMall) {
				this.mRedraw = true;
				addScale(1.0F);
				logd("file.length()=" + file.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Reads the host from resources, fills the public-service glyph table and builds the overlay
	 * widgets inside mRelativeLayout. Last, it lets styled attributes from the layout override the
	 * defaults set by the constructor.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		this.base_url = getResources().getString(R.string.base_url);
		// Type codes 9100 to 9199 map to the single characters whose codes are 20 to 119, drawn
		// with mTypeface.
		for (int i = 0; i < 100; i++) {
			this.mPublicServiceIcons.put(String.valueOf(9100 + i), (char) (20 + i)
					+ "");
		}
		// Further type codes map to single glyph characters, and several codes share the same
		// character.
		this.mPublicServiceIcons.put("27108", "%");
		this.mPublicServiceIcons.put("27125", "#");
		this.mPublicServiceIcons.put("27124", "$");
		this.mPublicServiceIcons.put("27126", "\"");
		this.mPublicServiceIcons.put("27052", "'");

		this.mPublicServiceIcons.put("27114", "y");
		this.mPublicServiceIcons.put("27010", "(");
		this.mPublicServiceIcons.put("27066", "-");
		this.mPublicServiceIcons.put("27096", "{");
		this.mPublicServiceIcons.put("27055", "{");

		this.mPublicServiceIcons.put("25118", "%");
		this.mPublicServiceIcons.put("25135", "#");
		this.mPublicServiceIcons.put("25134", "$");
		this.mPublicServiceIcons.put("25136", "\"");
		this.mPublicServiceIcons.put("25062", "'");

		this.mPublicServiceIcons.put("25124", "y");
		this.mPublicServiceIcons.put("25020", "(");
		this.mPublicServiceIcons.put("25076", "-");
		this.mPublicServiceIcons.put("25106", "{");
		this.mPublicServiceIcons.put("25065", "{");

		// The floor spinner is the first child of the overlay layout and lists floors through
		// Floor.toString.
		this.mSpinner = new Spinner(getContext());
		this.mSpinner.setBackgroundResource(R.drawable.spinner_bg);
		mSpinner.setSelected(false);
		mSpinner.setPrompt("Floors:");

		// Starts empty; setJson(JSONArray) fills it.
		this.mFloorsAdapter = new ArrayAdapter(this.getContext(),
				android.R.layout.simple_spinner_item, 0, new ArrayList());
		this.mFloorsAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.mSpinner.setAdapter(this.mFloorsAdapter);
		this.mRelativeLayout.addView(this.mSpinner);
		addView(this.mRelativeLayout);

		// Choosing a floor hides the popup, asks for a full render and switches floors. setFloor
		// then selects the same spinner position again, which leaves the selection unchanged.
		this.mSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String floorid = CopyOfMacroMap.this.mFloorsAdapter
								.getItem(position).mId;
						CopyOfMacroMap.this.mRedraw = true;
						CopyOfMacroMap.this.mShopPosition.mShow = false;
						CopyOfMacroMap.this.mShopPosition.setVisibility(View.INVISIBLE);
						CopyOfMacroMap.this.setFloor(floorid);
						CopyOfMacroMap.this.invalidate();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		LinearLayout linear = new LinearLayout(this.getContext());
		linear.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(getContext());
		image.setImageResource(R.drawable.logo);
		image.setAlpha(0.3F);
		linear.addView(image);
		image = new ImageView(this.getContext());
		image.setImageResource(R.drawable.logo);
		image.setAlpha(0.3F);
		linear.addView(image);

		// Starts hidden. changeHighlight and Floor.draw later position it through its margins,
		// which is why it is added with RelativeLayout.LayoutParams.
		this.mShopPosition = new ShopPosition(getContext(), attrs, defStyle);
		this.mShopPosition.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		this.mRelativeLayout.addView(this.mShopPosition, params);

		this.mNavigationButtons = new NavigationButtons(getContext(), attrs,
				defStyle);

		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (getWidth() - this.mNavigationButtons.getWidth() / 2);
		params.topMargin = (getHeight() - this.mNavigationButtons.getHeight());
		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Stays hidden until drawNavigation passes floor ids that name known floors.
		this.mNavigationButtons.setVisibility(View.INVISIBLE);

		this.mRelativeLayout.addView(this.mNavigationButtons, params);

		// Each attribute falls back to the current field value, so colors absent from the layout
		// keep the constructor defaults.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs,
				R.styleable.MacroMap, defStyle, 0);

		this.mMapBackgroundColor = attributes.getColor(R.styleable.MacroMap_mapBackgroundColor,
				this.mMapBackgroundColor);

		this.mFrameBorderColor = attributes.getColor(R.styleable.MacroMap_frameBorderColor, this.mFrameBorderColor);

		this.mFrameFilledColor = attributes.getColor(R.styleable.MacroMap_frameFilledColor, this.mFrameFilledColor);

		this.mFrameBorderSize = attributes.getInt(R.styleable.MacroMap_frameBorderSize, this.mFrameBorderSize);

		this.mAssistantBorderColor = attributes.getColor(R.styleable.MacroMap_assistantBorderColor,
				this.mAssistantBorderColor);

		this.mAssistantBorderHightlightColor = attributes.getColor(R.styleable.MacroMap_assistantBorderHighlightColor,
				this.mAssistantBorderHightlightColor);

		this.mAssistantFilledColor = attributes.getColor(R.styleable.MacroMap_assistantFilledColor,
				this.mAssistantFilledColor);

		this.mAssistantFilledHighlightColor = attributes.getColor(R.styleable.MacroMap_assistantFilledHighlightColor,
				this.mAssistantFilledHighlightColor);

		this.mAssistantTextColor = attributes.getColor(R.styleable.MacroMap_assistantTextColor,
				this.mAssistantTextColor);

		this.mAssistantBorderSize = attributes.getInt(R.styleable.MacroMap_assistantBorderSize,
				this.mAssistantBorderSize);

		this.mShopBorderColor = attributes.getColor(R.styleable.MacroMap_shopBorderColor, this.mShopBorderColor);

		this.mShopBorderHightlightColor = attributes.getColor(R.styleable.MacroMap_shopBorderHighlightColor,
				this.mShopBorderHightlightColor);

		this.mShopFilledColor = attributes.getColor(R.styleable.MacroMap_shopFilledColor, this.mShopFilledColor);

		this.mShopFilledHighlightColor = attributes.getColor(R.styleable.MacroMap_shopFilledHighlightColor,
				this.mShopFilledHighlightColor);

		this.mShopTextColor = attributes.getColor(R.styleable.MacroMap_shopTextColor, this.mShopTextColor);

		this.mShopBorderSize = attributes
				.getInt(R.styleable.MacroMap_shopBorderSize, this.mShopBorderSize);

		this.mPublicServiceTextColor = attributes.getColor(R.styleable.MacroMap_publicServiceTextColor,
				this.mPublicServiceTextColor);

		this.mPublicServiceTextHighlightColor = attributes.getColor(R.styleable.MacroMap_publicServiceTextHighlightColor,
				this.mPublicServiceTextHighlightColor);

		this.mPublicServiceAtmIcon = attributes.getDrawable(R.styleable.MacroMap_publicServiceAtmIcon);

		this.mPublicServiceToiletIcon = attributes.getDrawable(R.styleable.MacroMap_publicServiceToiletIcon);

		this.mEscalatorTextColor = attributes.getColor(R.styleable.MacroMap_escalatorTextColor,
				this.mEscalatorTextColor);

		this.mEscalatorTextHighlightColor = attributes.getColor(R.styleable.MacroMap_escalatorTextHighlightColor,
				this.mEscalatorTextHighlightColor);

		this.mAnnotationTextColor = attributes.getColor(R.styleable.MacroMap_annotationTextColor,
				this.mAnnotationTextColor);

		this.mAnnotationTextHighlightColor = attributes.getColor(R.styleable.MacroMap_annotationTextHighlightColor,
				this.mAnnotationTextHighlightColor);

		// TypedArray must be recycled after use.
		attributes.recycle();
	}

	/**
	 * Holds the style object of the configuration file and answers string lookups from its frame,
	 * shop, shop category and facility sections. Every lookup returns an empty string when the
	 * file could not be read.
	 */
	class ConfigureFile {
		JSONObject mConfigures;

		/**
		 * Any read or parse error is printed and leaves mConfigures null.
		 */
		ConfigureFile(File file) {
			try {
				FileInputStream input = new FileInputStream(file);
				byte[] buf = new byte[input.available()];
				input.read(buf);
				input.close();
				String json = EncodingUtils.getString(buf, "UTF-8");
				JSONObject obj = new JSONObject(json);
				this.mConfigures = obj.optJSONObject("style");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Parses a hex string through Long so that eight-digit ARGB values such as FF336699, which
		 * exceed Integer.MAX_VALUE, keep all 32 bits when narrowed to int. Empty or non-hex input
		 * yields null, which callers treat as no override.
		 */
		Integer getColor(String cs) {
			Integer c = null;
			try {
				c = Integer.valueOf(Long.valueOf(cs, 16).intValue());
			} catch (Throwable e) {
			}
			return c;
		}

		String getFacilityConfigure(String name) {
			return this.mConfigures == null ? ""
					: this.mConfigures.optJSONObject("facility").optString(name,
							"");
		}

		String getFrameConfigure(String name) {
			return this.mConfigures == null ? ""
					: this.mConfigures.optJSONObject("frame")
							.optString(name, "");
		}

		/**
		 * Decimal parse used for border widths; empty or invalid input yields null.
		 */
		Integer getInt(String cs) {
			Integer c = null;
			try {
				c = Integer.valueOf(cs);
			} catch (Throwable e) {
			}
			return c;
		}

		/**
		 * Looks up a color string by shop type under shop.category. Returns an empty string for a
		 * null type or a missing category object.
		 */
		String getShopCategoryConfigure(String name) {
			if ((this.mConfigures == null) || (name == null)) {
				return "";
			}
			JSONObject json = this.mConfigures.optJSONObject("shop")
					.optJSONObject("category");
			if (json == null) {
				return "";
			}
			return json.optString(name, "");
		}

		String getShopConfigure(String name) {
			return this.mConfigures == null ? "" : this.mConfigures
					.optJSONObject("shop").optString(name, "");
		}
	}

	/**
	 * Background job that fetches one URL into a cache file unless a usable copy exists, then
	 * hands the file to the matching setJson overload on the UI thread. A null mFloorid means the
	 * URL is a mall's floor list; otherwise it is one floor's geometry.
	 */
	class DownloadJson implements Runnable {
		File mFile;
		String mMallid;
		String mFloorid;
		String mUrl;

		DownloadJson(String mallid, String url) {
			this.mMallid = mallid;
			this.mFloorid = null;
			this.mUrl = url;
		}

		DownloadJson(String mallid, String floorid, String url) {
			this.mMallid = mallid;
			this.mFloorid = floorid;
			this.mUrl = url;
		}

		@Override
		public void run() {
			try {
				this.mFile = Environment.getExternalStorageDirectory();
				// The file name is the URL in URL-safe Base64 without padding or line breaks, so
				// it contains no path separators and each URL maps to its own cache file.
				this.mFile = new File(this.mFile, "/Palmap/MacroMap/"
						+ Base64.encodeToString(this.mUrl.getBytes(),
								Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

				logd("url=" + this.mUrl + ", file="
						+ this.mFile.getAbsolutePath());

				// Files shorter than 4 bytes count as absent, including a missing file, whose
				// length reports as 0. Anything longer is used as cached, with no expiry.
				if (this.mFile.length() < 4L) {
					this.mFile.getParentFile().mkdirs();
					this.mFile.createNewFile();

					CopyOfMacroMap.this.downloadJson(this.mUrl, this.mFile);
				}
				// Parsing is posted to the Handler because it updates the adapter, the listeners
				// and the views, which belong to the UI thread. It runs even when the download
				// failed, in which case the setJson overloads print the error.
				CopyOfMacroMap.this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (CopyOfMacroMap.DownloadJson.this.mFloorid != null) {
							CopyOfMacroMap.this.setJson(
									CopyOfMacroMap.DownloadJson.this.mMallid,
									CopyOfMacroMap.DownloadJson.this.mFloorid,
									CopyOfMacroMap.DownloadJson.this.mFile);
						} else {
							CopyOfMacroMap.this.setJson(
									CopyOfMacroMap.DownloadJson.this.mMallid,
									CopyOfMacroMap.DownloadJson.this.mFile);
						}
					}
				});
			} catch (Throwable e) {
				logd(e);
			}
		}
	}

	/**
	 * Render state for units and floors: Draw recomputes a unit's clipped screen geometry and
	 * label, ReDraw reuses what the last Draw pass cached, and NoDraw skips the unit.
	 */
	static enum DrawType {
		Draw, NoDraw, ReDraw;
		private DrawType() {
		}
	}

	/**
	 * Callback type accepted by setFloor(String, FloorChangeCallback).
	 */
	public static abstract interface FloorChangeCallback {
		public abstract void onFloorChangeCallback();
	}

	/**
	 * One mall: its floors by id, the current floor, an optional route, and two cached renders of
	 * the current floor used between full redraws.
	 */
	class Mall {
		/**
		 * Full-scale render covering screen positions from a third of the view beyond the left and
		 * top edges to a third beyond the right and bottom edges.
		 */
		Bitmap mBitmap;
		/**
		 * Same-sized render at half the scale, so it covers twice the map area. It fills the area
		 * around mBitmap while the user zooms out or pans before the next full render.
		 */
		Bitmap mBmp;
		Floor mFloor;
		JSONArray mJson;
		/**
		 * Route points as set by setNavigation, drawn on every floor that appears in them.
		 */
		JSONArray mNavigation;
		int mDrawTimes = 0;
		
		HashMap<String, Floor> mFloors = new HashMap<String, Floor>();
		String mId;
		String mName;
		Mall(String mallid, String mallname) {
			this.mId = mallid;
			this.mName = mallname;
		}

		public void clearPublicService() {
			if (this.mFloor != null) {
				this.mFloor.clearPublicService();
			}
		}

		public List<String> getCurPublicService() {
			return this.mFloor == null ? null : this.mFloor
					.getCurPublicService();
		}

		public void setPublicService(boolean highlight) {
			if (this.mFloor != null) {
				this.mFloor.setPublicService(highlight);
			}
		}

		public void setPublicService(String type, boolean highlight) {
			if (this.mFloor != null) {
				this.mFloor.setPublicService(type, highlight);
			}
		}

		public void setShop(String type, boolean highlight) {
			if (this.mFloor != null) {
				this.mFloor.setShop(type, highlight);
			}
		}

		public void showPublicService(String type, boolean isHg) {
			if (this.mFloor != null) {
				this.mFloor.showPublicService(type, isHg);
			}
		}

		void addOffset(float x, float y) {
			if (this.mFloor != null) {
				this.mFloor.addOffset(x, y);
			}
		}

		void addScale(float scale) {
			if (this.mFloor != null) {
				this.mFloor.addScale(scale);
			}
		}

		void changeHighlight(float x, float y) {
			if (this.mFloor != null) {
				this.mFloor.changeHighlight(x, y);
			}
		}
		
		/**
		 * Full render when mRedraw is set: the floor is drawn at half scale into mBmp and at full
		 * scale into mBitmap, both translated by a third of the view so they cover the same margin
		 * the units clip to. mBitmap is then drawn at minus that third. Otherwise both bitmaps are
		 * stretched onto the canvas from the scale and offset of the last full render to the
		 * current ones. For a 900 by 1500 view, each bitmap is 1500 by 2500 pixels, or 15,000,000
		 * bytes in ARGB_8888.
		 */
		void draw(Canvas canvas) {
			if (this.mFloor != null) {
				Paint paint = new Paint();
					if (CopyOfMacroMap.this.mRedraw) {
						CopyOfMacroMap.this.mRedraw = false;
						
						if (this.mBmp != null) {
							this.mBmp.recycle();
							this.mBmp = null;
						}
						this.mBmp = Bitmap.createBitmap(
								CopyOfMacroMap.this.getWidth() * 5 / 3,
								CopyOfMacroMap.this.getHeight() * 5 / 3,
								Config.ARGB_8888);
						Canvas cc = new Canvas(this.mBmp);
						cc.translate(CopyOfMacroMap.this.getWidth() / 3,
								CopyOfMacroMap.this.getHeight() / 3);
						{
							float scale = this.mFloor.mScale;
							// Draw mode makes every unit recompute its clipped region in this
							// pass. Floor.draw leaves the floor in ReDraw, so the mode is set to
							// Draw again and the full-scale pass recomputes as well; the regions
							// used by hit tests therefore match the true scale.
							mFloor.mDrawType = DrawType.Draw;
							this.mFloor.mScale = scale / 2F;
							this.mFloor.draw(cc);
							this.mFloor.mScale = scale;
							mFloor.mDrawType = DrawType.Draw;
						}
						
						if (this.mBitmap != null) {
							this.mBitmap.recycle();
							this.mBitmap = null;
							System.gc();
						}
						// On OutOfMemoryError, it keeps running garbage collection and
						// finalization and retries the allocation until one succeeds.
						try {
							this.mBitmap = Bitmap.createBitmap(
								CopyOfMacroMap.this.getWidth() * 5 / 3,
								CopyOfMacroMap.this.getHeight() * 5 / 3,
								Config.ARGB_8888);
						} catch (OutOfMemoryError e) {
							while (this.mBitmap == null) {
								System.gc();
								System.runFinalization();
								this.mBitmap = Bitmap.createBitmap(
										CopyOfMacroMap.this.getWidth() * 5 / 3,
										CopyOfMacroMap.this.getHeight() * 5 / 3,
										Config.ARGB_8888);
							}
						}
						Canvas c = new Canvas(this.mBitmap);
						c.translate(CopyOfMacroMap.this.getWidth() / 3,
								CopyOfMacroMap.this.getHeight() / 3);
						this.mFloor.draw(c);
						canvas.drawBitmap(this.mBitmap, -getWidth() / 3,
								-getHeight() / 3, paint);
						// Recorded so later frames can map the cached bitmaps from this scale and
						// offset to the current ones.
						this.mFloor.mLastScale = this.mFloor.mScale;
						this.mFloor.mLastOffset = new PointF(this.mFloor.mOffset.x,
								this.mFloor.mOffset.y);
					} else {
						// Half, because mBmp was rendered at half the remembered scale.
						float lastScale = this.mFloor.mLastScale / 2F;
						Rect rect = new Rect(0, 0, CopyOfMacroMap.this.getWidth() * 5
								/ 3, CopyOfMacroMap.this.getHeight() * 5 / 3);
						float x;
						float y;
						RectF rectf;
						// Screen position of mBmp's left edge, where s is the current scale and l
						// the bitmap's scale. A bitmap pixel at x lands on screen at x * s / l,
						// plus the pan (offset change times s), minus W / 2 * (s - l) / l for
						// scaling about the centre, minus the W / 3 translation scaled by s / l.
						// With no pan and s equal to l, the edge is at -W / 3, exactly where the
						// full render placed its bitmap.
						x = (this.mFloor.mOffset.x - this.mFloor.mLastOffset.x)
								* this.mFloor.mScale
								- CopyOfMacroMap.this.getWidth()
								/ 2
								* (this.mFloor.mScale - lastScale) / lastScale
								- CopyOfMacroMap.this.getWidth() / 3 * this.mFloor.mScale
								/ lastScale;
						y = (this.mFloor.mOffset.y - this.mFloor.mLastOffset.y)
								* this.mFloor.mScale
								- CopyOfMacroMap.this.getHeight()
								/ 2
								* (this.mFloor.mScale - lastScale) / lastScale
								- CopyOfMacroMap.this.getHeight() / 3
								* this.mFloor.mScale / lastScale;
						
						// Destination width and height are the bitmap size times s / l, so
						// doubling the scale doubles the drawn size.
						rectf = new RectF(x, y,
								x + CopyOfMacroMap.this.getWidth() * 5 / 3
										* this.mFloor.mScale / lastScale, y
										+ CopyOfMacroMap.this.getHeight() * 5 / 3
										* this.mFloor.mScale / lastScale);
						
						// mBmp goes down first as the background, and mBitmap is drawn over it.
						canvas.drawBitmap(this.mBmp, rect, rectf, paint);
						{
							// mBitmap is drawn with a 5-pixel border trimmed from its source. The
							// destination is moved in and shrunk by 5 times the current scale on
							// each side and otherwise follows the same formula, with l equal to
							// the last full scale.
							float w = 5F;
							rect = new Rect((int) w, (int) w,
									CopyOfMacroMap.this.getWidth() * 5 / 3
											- (int) w,
									CopyOfMacroMap.this.getHeight() * 5 / 3 - (int) w);
							x = (this.mFloor.mOffset.x - this.mFloor.mLastOffset.x)
									* this.mFloor.mScale
									- CopyOfMacroMap.this.getWidth()
									/ 2
									* (this.mFloor.mScale - this.mFloor.mLastScale)
									/ this.mFloor.mLastScale
									- CopyOfMacroMap.this.getWidth() / 3
									* this.mFloor.mScale / this.mFloor.mLastScale
									+ this.mFloor.mScale * w;
							y = (this.mFloor.mOffset.y - this.mFloor.mLastOffset.y)
									* this.mFloor.mScale - CopyOfMacroMap.this.getHeight()
									/ 2 * (this.mFloor.mScale - this.mFloor.mLastScale)
									/ this.mFloor.mLastScale
									- CopyOfMacroMap.this.getHeight() / 3
									* this.mFloor.mScale / this.mFloor.mLastScale
									+ this.mFloor.mScale * w;
							
							rectf = new RectF(x, y, x + CopyOfMacroMap.this.getWidth() * 5
											/ 3 * this.mFloor.mScale
									/ this.mFloor.mLastScale - 2.0F * w
									* this.mFloor.mScale, y + CopyOfMacroMap.this.getHeight()
									* 5 / 3 * this.mFloor.mScale / this.mFloor.mLastScale - 2.0F
									* w * this.mFloor.mScale);
							canvas.drawBitmap(this.mBitmap, rect, rectf, paint);
						}
						
						// The popup was hidden when the gesture started; frames drawn from the
						// cache bring it back when mShow is still set.
						if (CopyOfMacroMap.this.mShopPosition.mShow) {
							CopyOfMacroMap.this.mShopPosition.setVisibility(View.VISIBLE);
						}
					}
			}
		}
		
		String getFloorid() {
			return this.mFloor == null ? null : this.mFloor.mId;
		}

		String getFloorname() {
			return this.mFloor == null ? null : this.mFloor.mName;
		}

		/**
		 * Makes a registered floor current and returns -1 for an unknown id. A floor whose JSON
		 * has not arrived starts its download, and OnFloorIned fires only for floors already
		 * loaded. On an actual floor change, the new floor's position marker is cleared and
		 * OnMapFloorChanged reports the previous and new ids, the previous one null when no floor
		 * was current.
		 */
		int setFloor(String id) {
			CopyOfMacroMap.logd("id=" + id);
			String from = getFloorid();
			Floor floor = this.mFloors.get(id);
			int i;
			if (floor == null) {
				i = -1;
			} else {
				this.mFloor = floor;
				if (this.mFloor.mJson == null) {
					CopyOfMacroMap.this.setJson(getMallid(), id);
				} else if (CopyOfMacroMap.this.mOnSetFloorEventListener != null) {
					CopyOfMacroMap.this.mOnSetFloorEventListener.OnSetFloor(
							this.mFloor.mId,
							CopyOfMacroMap.MapLoadStatus.OnFloorIned);
				}
				if (!id.equals(from)) {
					this.mFloor.mPosition = null;
					if (CopyOfMacroMap.this.mOnMapFloorChangedListener != null) {
						CopyOfMacroMap.this.mOnMapFloorChangedListener
								.OnMapFloorChanged(from, id);
					}
				}
				i = 0;
			}
			return i;
		}

		/**
		 * Registers a floor or updates its name and index, and always makes it current; a newly
		 * created floor with index 0 becomes the view's default floor. Returns -1 only for a null
		 * id.
		 */
		int setFloor(String id, String name, int index) {
			int i;
			if (id == null) {
				i = -1;
			} else {
				if ((id.equals(getFloorid())) && (this.mFloor != null)) {
					this.mFloor.mName = name;
					this.mFloor.mIndex = index;
				} else {
					Floor floor = this.mFloors.get(id);
					if (floor == null) {
						floor = new Floor(id, name, index);
						this.mFloors.put(id, floor);
						if (index == 0) {
							CopyOfMacroMap.this.setDefaultFloor(id);
						}
					} else {
						floor.mName = name;
						floor.mIndex = index;
					}
					this.mFloor = floor;
				}
				i = 0;
			}
			return i;
		}

		/**
		 * floorid must name a floor already registered from the floor list.
		 */
		void setJson(String floorid, JSONObject json) {
			Floor floor = this.mFloors.get(floorid);
			floor.setJson(json);
		}

		void setNavigation(JSONArray json) {
			this.mNavigation = json;
		}

		void setOffset(float x, float y) {
			if (this.mFloor != null) {
				this.mFloor.setOffset(x, y);
			}
		}

		void setPosition(float x, float y) {
			if (this.mFloor != null) {
				this.mFloor.setPosition(x, y);
			}
		}

		void setScale(float scale) {
			if (this.mFloor != null) {
				this.mFloor.setScale(scale);
			}
		}

		void setShop(String shopid) {
			if (this.mFloor != null) {
				this.mFloor.setShop(shopid);
			}
		}

		/**
		 * One floor: its parsed units keyed by start point, the current pan and zoom, and the
		 * paints shared by all units. A map point p appears on screen at (p + mOffset) * mScale +
		 * centre * (1 - mScale): it is offset in map units, then scaled about the view centre.
		 * Every drawing and hit-test routine repeats this transform.
		 */
		class Floor {
			String mAlias;
			private List<String> mCurPublicServiceList;
			JSONObject mJson;
			/**
			 * Position marker in map coordinates, null when hidden. It is cleared whenever
			 * Mall.setFloor switches to this floor from another.
			 */
			PointF mPosition;
			/**
			 * Shop currently selected by a tap or by setShop; it anchors the popup.
			 */
			Mall.Floor.Shop mShop;
			/**
			 * Unit maps are keyed by each unit's start point, so two units with equal start points
			 * would collide; Floor.setJson nudges shop keys to avoid that.
			 */
			HashMap<PointF, Mall.Floor.Annotation> mAnnotations = new HashMap();
			HashMap<PointF, Mall.Floor.Assistant> mAssistants = new HashMap();
			/**
			 * Union of all frame rectangles in map units, set by Frame.setPath. It is null until a
			 * floor with frames is parsed, and setOffset and setScale do nothing while it is null.
			 */
			RectF mBorder = null;
			PointF mDeltaOffset = new PointF(0.0F, 0.0F);
			float mDeltaScale = 1.0F;
			/**
			 * Draw makes units recompute their geometry on the next pass. setOffset and Mall.draw
			 * set it, and Floor.draw sets ReDraw once a pass completes.
			 */
			CopyOfMacroMap.DrawType mDrawType = CopyOfMacroMap.DrawType.Draw;
			HashMap<PointF, Mall.Floor.Escalator> mEscalators = new HashMap();
			HashMap<PointF, Mall.Floor.Frame> mFrames = new HashMap();
			String mId;
			int mIndex;
			String mName;
			/**
			 * Offset and scale at the last full render, the reference for stretching the cached
			 * bitmaps.
			 */
			PointF mLastOffset = new PointF(0.0F, 0.0F);
			float mLastScale = 1.0F;
			/**
			 * Slack in pixels kept between the map edge and the view when clamping the offset and
			 * computing the fit scale.
			 */
			int mMapMargin = 100;
			/**
			 * Pan in map units, added to map coordinates before scaling.
			 */
			PointF mOffset = new PointF(0.0F, 0.0F);
			/**
			 * Paints shared by every unit of the floor. Each draw routine sets the color, style
			 * and size it needs before use, since other units leave different settings behind.
			 */
			Paint mPaintBlock = new Paint();
			Paint mPaintLine = new Paint();
			Paint mPaintText = new Paint();
			HashMap<PointF, Mall.Floor.PublicService> mPublicServices = new HashMap();
			/**
			 * Pixels per map unit; the small initial value is raised by the fit-to-view bound the
			 * first time setScale runs after the border is known.
			 */
			float mScale = 0.01F;
			HashMap<PointF, Mall.Floor.Shop> mShops = new HashMap();

			Floor(String id, String name, int index) {
				this.mId = id;
				this.mName = name;
				this.mIndex = index;
			}

			/**
			 * Hides every public service and removes its highlight; showPublicService makes a type
			 * visible again.
			 */
			public void clearPublicService() {
				for (Entry<PointF, Mall.Floor.PublicService> entry : this.mPublicServices
						.entrySet()) {
					Mall.Floor.PublicService ps = entry
							.getValue();
					ps.mDrawType = CopyOfMacroMap.DrawType.NoDraw;
					ps.setHighlight(false);
				}
			}

			public List<String> getCurPublicService() {
				return this.mCurPublicServiceList;
			}

			public void setPublicService(boolean highlight) {
				for (Entry<PointF, Mall.Floor.PublicService> entry : this.mPublicServices
						.entrySet()) {
					Mall.Floor.PublicService ps = entry
							.getValue();
					ps.setHighlight(highlight);
				}
			}

			public void setPublicService(String type, boolean highlight) {
				for (Entry<PointF, Mall.Floor.PublicService> entry : this.mPublicServices
						.entrySet()) {
					Mall.Floor.PublicService ps = entry
							.getValue();
					if ((ps.mType != null) && (ps.mType.equalsIgnoreCase(type))) {
						ps.setHighlight(highlight);
					}
				}
			}

			public void setShop(String type, boolean highlight) {
				for (Entry<PointF, Mall.Floor.Shop> entry : this.mShops
						.entrySet()) {
					Mall.Floor.Shop ps = entry.getValue();
					if (ps.mType.equalsIgnoreCase(type)) {
						ps.setHighlight(highlight);
					}
				}
			}

			public void showPublicService(String type, boolean isHg) {
				for (Entry<PointF, Mall.Floor.PublicService> entry : this.mPublicServices
						.entrySet()) {
					Mall.Floor.PublicService ps = entry
							.getValue();
					if ((ps.mType != null) && (ps.mType.equalsIgnoreCase(type))) {
						ps.mDrawType = CopyOfMacroMap.DrawType.Draw;
						ps.setHighlight(isHg);
					}
				}
			}

			@Override
			public String toString() {
				return CopyOfMacroMap.this.mMall.mName + " —— " + this.mName;
			}

			/**
			 * Pixel deltas become map units by dividing by the scale, so a 50-pixel drag at scale
			 * 0.5 moves the offset by 100 units; setOffset then clamps the result.
			 */
			void addOffset(float x, float y) {
				this.mDeltaOffset = new PointF(x, y);
				setOffset(
						this.mOffset.x + x / this.mScale,
						this.mOffset.y + y
								/ this.mScale);
			}

			/**
			 * The factor multiplies the current scale, and setScale applies the lower bound and
			 * re-clamps the offset.
			 */
			void addScale(float scale) {
				this.mDeltaScale = scale;
				setScale(this.mScale * scale);
			}

			/**
			 * Hit-tests public services, then shops, then frames, using regions from the last
			 * draw. A public service or frame clears the selected shop, and tapping a shop toggles
			 * its selection. While a shop with a display name stays selected, the popup goes above
			 * the shop's label anchor, or failing that halfway between the anchor and the top of
			 * the shop's region. If both points fall outside the region, the map zooms to the shop
			 * and repaints, and Floor.draw places the popup.
			 */
			void changeHighlight(float x, float y) {
				Unit u = null;
				Mall.Floor.Shop shop;
				if (u == null) {
					for (Map.Entry<PointF, Mall.Floor.PublicService> s : this.mPublicServices
							.entrySet()) {
						Mall.Floor.PublicService s_unit = s
								.getValue();
						if ((s_unit.mRegion != null)
								&& (s_unit.mRegion.contains((int) x, (int) y))) {
							u = s_unit;
							this.mShop = null;
							break;
						}
					}
				}
				if (u == null) {
					for (Map.Entry<PointF, Mall.Floor.Shop> s : this.mShops
							.entrySet()) {
						shop = s.getValue();
						if ((shop.mRegion != null)
								&& (shop.mRegion.contains((int) x, (int) y))) {
							u = shop;
							if (this.mShop == shop) {
								this.mShop = null;
							} else {
								this.mShop = shop;
							}
							break;
						}
					}
				}
				if (u == null) {
					for (Map.Entry<PointF, Mall.Floor.Frame> f : this.mFrames
							.entrySet()) {
						Mall.Floor.Frame f_unit = f
								.getValue();
						if ((f_unit.mRegion != null)
								&& (f_unit.mRegion.contains((int) x, (int) y))) {
							u = f_unit;
							this.mShop = null;
							break;
						}
					}
				}
				// A tap outside every region changes nothing, including the popup.
				if (u == null) {
					return;
				}

				// No selection, no region yet, or no usable name hides the popup; the literal
				// string null counts as no name.
				if ((this.mShop == null) || (this.mShop.mRegion == null)
						|| (this.mShop.mDisplay == null)
						|| (this.mShop.mDisplay.trim().equals(""))
						|| (this.mShop.mDisplay.equalsIgnoreCase("null"))) {
					CopyOfMacroMap.this.mShopPosition.setVisibility(View.INVISIBLE);
					CopyOfMacroMap.this.mShopPosition.mShow = false;

					return;
				}
				// The anchor is the text centre from the JSON, else the centre of the shop's
				// bounds, in map units.
				PointF p = this.mShop.mTextCenter;
				if (p == null) {
					p = new PointF(this.mShop.mRect.centerX(),
							this.mShop.mRect.centerY());
				}
				PointF p1 = new PointF(p.x, p.y);
				p1.offset(this.mOffset.x, this.mOffset.y);
				// Same map-to-screen transform as drawing.
				x = (p1.x - CopyOfMacroMap.this.getWidth() / 2)
						* this.mScale + CopyOfMacroMap.this.getWidth() / 2;
				y = (p1.y - CopyOfMacroMap.this.getHeight() / 2) * this.mScale
						+ CopyOfMacroMap.this.getHeight() / 2;

				// Clamps so the whole popup stays in the view: x within half the popup width of
				// each side, and y at least one popup height from the top and bottom. With a
				// 1080-pixel view and a 300-pixel popup, x 1000 becomes 930.
				x = Math.min(
						Math.max(x, CopyOfMacroMap.this.mShopPosition.getWidth() / 2),
						CopyOfMacroMap.this.getWidth()
								- CopyOfMacroMap.this.mShopPosition.getWidth()
								/ 2);
				y = Math.min(
						Math.max(y, CopyOfMacroMap.this.mShopPosition.getHeight()),
						CopyOfMacroMap.this.getHeight()
								- CopyOfMacroMap.this.mShopPosition.getHeight());
				// The popup is shown only where its anchor lies inside the shop's visible region,
				// so it never points at empty space.
				if (this.mShop.mRegion.contains((int) x, (int) y)) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CopyOfMacroMap.this.mShopPosition
							.getLayoutParams();
					// Centres the popup horizontally on the anchor and puts its bottom edge on the
					// anchor.
					params.leftMargin = ((int) x - CopyOfMacroMap.this.mShopPosition
							.getWidth() / 2);
					params.topMargin = ((int) y - CopyOfMacroMap.this.mShopPosition
							.getHeight());
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					CopyOfMacroMap.this.mShopPosition.setShop(this.mShop);
					CopyOfMacroMap.this.mShopPosition.setLayoutParams(params);
					CopyOfMacroMap.this.mShopPosition.mShow = true;
					CopyOfMacroMap.this.mShopPosition.setVisibility(View.VISIBLE);
				} else {
					// Second try: halfway between the anchor and the region's top; anchor y 800
					// and top 600 give 700.
					Rect rect = this.mShop.mRegion.getBounds();
					float top = rect.top;
					if (this.mShop.mRegion.contains((int) x,
							(int) ((y + top) / 2.0F))) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CopyOfMacroMap.this.mShopPosition
								.getLayoutParams();
						params.leftMargin = ((int) x - CopyOfMacroMap.this.mShopPosition
								.getWidth() / 2);
						params.topMargin = ((int) ((y + rect.top) / 2.0F) - CopyOfMacroMap.this.mShopPosition
								.getHeight());
						params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						CopyOfMacroMap.this.mShopPosition.setShop(this.mShop);
						CopyOfMacroMap.this.mShopPosition.setLayoutParams(params);
						CopyOfMacroMap.this.mShopPosition.mShow = true;
						CopyOfMacroMap.this.mShopPosition.setVisibility(View.VISIBLE);
					} else {
						// Neither point lies in the region, so the map zooms and centres on the
						// shop and a full render follows.
						Mall.this.mFloor.setShop(this.mShop.mId + "");
						CopyOfMacroMap.this.redraw();
						return;
					}
				}
			}

			/**
			 * Paints one complete frame in layers: background, frame fills, fills of ordinary
			 * units, fills of highlighted units, and the position marker. Then come outlines in
			 * the same order with frames last, then the route, then labels, ordinary before
			 * highlighted. Highlighted units come after ordinary ones so they sit on top.
			 * Mall.draw calls this twice per full render, so the onFloorDrawed event fires twice.
			 */
			void draw(Canvas canvas) {
				CopyOfMacroMap.logd("canvas=" + canvas);
				Paint paint = new Paint();
				paint.setColor(CopyOfMacroMap.this.mMapBackgroundColor);
				canvas.drawPaint(paint);

				List<Unit> units = new ArrayList<Unit>();
				List<Unit> hlunits = new ArrayList<Unit>();
				List<Unit> frams = new ArrayList<Unit>();
				for (Map.Entry<PointF, Mall.Floor.Frame> frame : this.mFrames
						.entrySet()) {
					frams.add(frame.getValue());
				}
				for (Map.Entry<PointF, Mall.Floor.Shop> shop : this.mShops
						.entrySet()) {
					if (shop.getValue().isHightlight()) {
						hlunits.add(shop.getValue());
					} else {
						units.add(shop.getValue());
					}
				}
				for (Map.Entry<PointF, Mall.Floor.PublicService> ps : this.mPublicServices
						.entrySet()) {
					// Public services in NoDraw are left out before the floor-wide reset below. A
					// public service set to NoDraw therefore stays hidden, even after panning or
					// zooming, until showPublicService sets it back to Draw.
					if (ps.getValue().mDrawType == CopyOfMacroMap.DrawType.NoDraw) {
						continue;
					}
					if (ps.getValue()
							.isHightlight()) {
						hlunits.add(ps.getValue());
					} else {
						units.add(ps.getValue());
					}
				}
				for (Map.Entry<PointF, Mall.Floor.Escalator> e : this.mEscalators
						.entrySet()) {
					if (e.getValue().isHightlight()) {
						hlunits.add(e.getValue());
					} else {
						units.add(e.getValue());
					}
				}
				for (Map.Entry<PointF, Mall.Floor.Annotation> a : this.mAnnotations
						.entrySet()) {
					if (a.getValue().isHightlight()) {
						hlunits.add(a.getValue());
					} else {
						units.add(a.getValue());
					}
				}
				for (Unit unit : frams) {
					// In a Draw pass every listed unit is reset to Draw, so units left as NoDraw
					// by earlier clipping are tested again.
					if (this.mDrawType == CopyOfMacroMap.DrawType.Draw) {
						unit.mDrawType = CopyOfMacroMap.DrawType.Draw;
					}
					unit.drawBlock(canvas);
				}
				for (Unit unit : units) {
					if (this.mDrawType == CopyOfMacroMap.DrawType.Draw) {
						unit.mDrawType = CopyOfMacroMap.DrawType.Draw;
					}
					if ((this.mShop != null)
							&& (this.mShop.mId == unit.mId)) {
							this.mShop.mRegion = unit.mRegion;
					}
					unit.drawBlock(canvas);
				}
				for (Unit unit : hlunits) {
					if (this.mDrawType == CopyOfMacroMap.DrawType.Draw) {
						unit.mDrawType = CopyOfMacroMap.DrawType.Draw;
					}
					unit.drawBlock(canvas);
				}
				// The marker is drawn over fills but under outlines, the route and labels.
				if (this.mPosition != null) {
					drawPosition(canvas);
				}
				for (Unit unit : units) {
					unit.drawLine(canvas);
				}
				for (Unit unit : hlunits) {
					unit.drawLine(canvas);
				}
				for (Unit unit : frams) {
					unit.drawLine(canvas);
				}
				if (Mall.this.mNavigation != null) {
					drawNavigation(canvas);
				}
				for (Unit unit : units) {
					unit.drawText(canvas);
				}
				for (Unit unit : hlunits) {
					unit.drawText(canvas);
				}

				// Later passes reuse the geometry just cached until setOffset or Mall.draw sets
				// Draw again.
				this.mDrawType = CopyOfMacroMap.DrawType.ReDraw;
				// Same popup placement as changeHighlight, except that a hit at the anchor only
				// positions the popup and sets mShow; Mall.draw shows it on the next cached frame.
				if ((this.mShop == null) || (this.mShop.mRegion == null)
						|| (this.mShop.mDisplay == null)
						|| (this.mShop.mDisplay.trim().equals(""))
						|| (this.mShop.mDisplay.equalsIgnoreCase("null"))) {
					CopyOfMacroMap.this.mShopPosition.setVisibility(View.INVISIBLE);
					CopyOfMacroMap.this.mShopPosition.mShow = false;
				} else {
					PointF p = this.mShop.mTextCenter;
					if (p == null) {
						p = new PointF(this.mShop.mRect.centerX(),
								this.mShop.mRect.centerY());
					}
					PointF p1 = new PointF(p.x, p.y);
					p1.offset(CopyOfMacroMap.Mall.Floor.this.mOffset.x,
							CopyOfMacroMap.Mall.Floor.this.mOffset.y);
					float x = (p1.x - CopyOfMacroMap.this.getWidth() / 2)
							* CopyOfMacroMap.Mall.Floor.this.mScale
							+ CopyOfMacroMap.this.getWidth() / 2;
					float y = (p1.y - CopyOfMacroMap.this.getHeight() / 2)
							* CopyOfMacroMap.Mall.Floor.this.mScale
							+ CopyOfMacroMap.this.getHeight() / 2;
					x = Math
							.max(x, CopyOfMacroMap.this.mShopPosition.getWidth() / 2);
					x = Math.min(x, CopyOfMacroMap.this.getWidth()
							- CopyOfMacroMap.this.mShopPosition.getWidth() / 2);
					y = Math.max(y,
							CopyOfMacroMap.this.mShopPosition.getHeight());
					y = Math
							.min(
									y,
									CopyOfMacroMap.this.getHeight()
											- CopyOfMacroMap.this.mShopPosition
													.getHeight());

					if (this.mShop.mRegion.contains((int) x, (int) y)) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CopyOfMacroMap.this.mShopPosition
								.getLayoutParams();
						params.leftMargin = ((int) x - CopyOfMacroMap.this.mShopPosition
								.getWidth() / 2);
						params.topMargin = ((int) y - CopyOfMacroMap.this.mShopPosition
								.getHeight());
						params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						CopyOfMacroMap.this.mShopPosition.setShop(this.mShop);
						CopyOfMacroMap.this.mShopPosition
								.setLayoutParams(params);
						CopyOfMacroMap.this.mShopPosition.mShow = true;
					} else {
						Rect rect = this.mShop.mRegion.getBounds();
						float newy = (rect.top + y) / 2.0F;
						if (this.mShop.mRegion.contains((int) x, (int) newy)) {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) CopyOfMacroMap.this.mShopPosition
									.getLayoutParams();
							params.leftMargin = ((int) x - CopyOfMacroMap.this.mShopPosition
									.getWidth() / 2);
							params.topMargin = ((int) newy - CopyOfMacroMap.this.mShopPosition
									.getHeight());
							params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
							params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
							CopyOfMacroMap.this.mShopPosition.setShop(this.mShop);
							CopyOfMacroMap.this.mShopPosition
									.setLayoutParams(params);
							CopyOfMacroMap.this.mShopPosition.mShow = true;
							CopyOfMacroMap.this.mShopPosition.setVisibility(View.VISIBLE);
						} else {
							CopyOfMacroMap.this.mShopPosition.setVisibility(View.INVISIBLE);
							CopyOfMacroMap.this.mShopPosition.mShow = false;
						}
					}
				}
				if (CopyOfMacroMap.this.mOnSetFloorEventListener != null) {
					CopyOfMacroMap.this.mOnSetFloorEventListener.OnSetFloor(
							Mall.this.mFloor.mId,
							CopyOfMacroMap.MapLoadStatus.onFloorDrawed);
				}
			}

			/**
			 * Draws the part of the route on this floor as a polyline, with a circle at its first
			 * point and a blue circle at its last. It then tells the route buttons which floors
			 * come before and after. For floors A, A, B, B, C viewed on B, this yields previous A,
			 * current B, next C. On A, previous is null and next is B; on a floor not in the
			 * route, all three are null.
			 */
			void drawNavigation(Canvas canvas) {
				Paint paint = this.mPaintText;
				paint.setColor(-30720);
				paint.setStrokeWidth(3.0F);
				paint.setStyle(Paint.Style.STROKE);
				int i = 0;
				int n = 0;
				JSONObject json;
				float lastx = 0.0F;
				float lasty = 0.0F;
				for(i = 0; i < Mall.this.mNavigation.length(); i++){
					json = Mall.this.mNavigation.optJSONObject(i);
					String floorid = json.optString("floor_id");
					if(this.mId.equals(floorid)){
						float x = (float) json.optDouble("x");
						float y = (float) json.optDouble("y");
						x = x + this.mOffset.x;
						y = y + this.mOffset.y;
						// Same map-to-screen transform as the units use.
						x = x * this.mScale + CopyOfMacroMap.this.getWidth() / 2 * (1 - this.mScale);
						y = y * this.mScale + CopyOfMacroMap.this.getHeight() / 2 * (1 - this.mScale);
						if(n == 0){
							canvas.drawCircle(x, y, 5, paint);
						} else {
							canvas.drawLine(lastx, lasty, x, y, paint);
						}
						lastx = x;
						lasty = y;
						n++;
					}
				}
				if(n > 0){
					paint.setColor(Color.BLUE);
					canvas.drawCircle(lastx, lasty, 5, paint);
				}
				String previous = null;
				String current = null;
				String next = null;
				for(i = 0; i < Mall.this.mNavigation.length(); i++){
					json = Mall.this.mNavigation.optJSONObject(i);
					String floorid = json.optString("floor_id");
					if(this.mId.equals(floorid)){
						current = floorid;
						break;
					} else {
						previous = floorid;
					}
				}
				for(; i < Mall.this.mNavigation.length(); i++){
					json = Mall.this.mNavigation.optJSONObject(i);
					String floorid = json.optString("floor_id");
					if(!this.mId.equals(floorid)){
						next = floorid;
						break;
					}
				}
				// When this floor is absent from the route, the first loop ran to the end with
				// previous set to the last floor, so previous is cleared.
				if(current == null){
					previous = null;
				}
				CopyOfMacroMap.this.mNavigationButtons.setText(previous, current, next);
			}

			/**
			 * Draws the position marker as a filled circle of radius 50 with a centre dot and an
			 * outline ring. It is skipped when it falls outside the area the cached bitmaps cover,
			 * one third of the view beyond each edge.
			 */
			void drawPosition(Canvas canvas) {
				float x = this.mPosition.x + this.mOffset.x;
				float y = this.mPosition.y + this.mOffset.y;
				x = x * this.mScale + CopyOfMacroMap.this.getWidth() / 2
						* (1.0F - this.mScale);
				y = y * this.mScale + CopyOfMacroMap.this.getHeight() / 2
						* (1.0F - this.mScale);
				
				if ((x < -CopyOfMacroMap.this.getWidth() / 3) || (x > CopyOfMacroMap.this.getWidth() * 4 / 3)
						|| (y < -CopyOfMacroMap.this.getHeight() / 3)
						|| (y > CopyOfMacroMap.this.getHeight() * 4 / 3)) {
					return;
				}
				Paint paint = this.mPaintText;
				paint.setColor(-1433892609);
				canvas.drawCircle(x, y, 50.0f, paint);
				paint.setColor(-301981082);
				canvas.drawCircle(x, y, 5.0f, paint);
				paint.setStrokeWidth(2.0f);
				paint.setColor(-587176312);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(x, y, 50.0f, paint);
			}

			/**
			 * Hit-tests shops only, against regions from the last draw, and copies the hit into a
			 * new Poi using the shop's display text.
			 */
			Poi getPoi(float x, float y) {
				Unit u = null;
				if (u == null) {
					for (Map.Entry<PointF, Mall.Floor.Shop> s : this.mShops
							.entrySet()) {
						Mall.Floor.Shop shop = s.getValue();
						if ((shop.mRegion != null)
								&& (shop.mRegion.contains((int) x, (int) y))) {
							u = shop;
							break;
						}
					}
				}
				return u == null ? null : new Poi(u.mId, u.mDisplay, u.mType,
						u.mHighlight);
			}
			
			/**
			 * Expects layers.frame, layers.shop and layers.public_service, each an array whose
			 * element 1 is the list of unit arrays, and each unit array is parsed by its unit's
			 * constructor. The frame, shop and public-service maps are cleared first, and the
			 * distinct public-service types are collected for getCurPublicService. OnFloorInit is
			 * reported with the current floor's id.
			 */
			int setJson(JSONObject json) {
				this.mJson = json;
				this.mId = this.mJson.optString("id");
				this.mName = this.mJson.optString("name");
				this.mAlias = this.mJson.optString("alias");
				this.mIndex = this.mJson.optInt("index");
				JSONObject layers = this.mJson.optJSONObject("layers");
				JSONArray layer = layers.optJSONArray("frame");
				layer = layer.optJSONArray(1);
				this.mFrames.clear();
				this.mShops.clear();
				this.mPublicServices.clear();
				for (int i = 0; i < layer.length(); i++) {
					JSONArray unitJson = layer.optJSONArray(i);
					Mall.Floor.Frame frame = new Mall.Floor.Frame(unitJson);
					this.mFrames.put(frame.mStart, frame);
				}
				layer = layers.optJSONArray("shop");
				layer = layer.optJSONArray(1);
				for (int i = 0; i < layer.length(); i++) {
					JSONArray unitJson = layer.optJSONArray(i);
					Mall.Floor.Shop shop = new Mall.Floor.Shop(unitJson);
					// A second shop with the same start point is moved right by 0.01 map units
					// before insertion, so it does not replace the first in the map.
					if (this.mShops.get(shop.mStart) != null) {
						shop.mStart.x = (float) (shop.mStart.x + 0.01D);
					}
					this.mShops.put(shop.mStart, shop);
				}
				this.mCurPublicServiceList = new ArrayList<String>();
				layer = layers.optJSONArray("public_service");
				layer = layer.optJSONArray(1);
				for (int i = 0; i < layer.length(); i++) {
					JSONArray unitJson = layer.optJSONArray(i);
					Mall.Floor.PublicService publicservice = new Mall.Floor.PublicService(unitJson);
					if (!this.mCurPublicServiceList
							.contains(publicservice.mType)) {
						this.mCurPublicServiceList.add(publicservice.mType);
					}
					this.mPublicServices.put(publicservice.mStart,
							publicservice);
				}
				if (CopyOfMacroMap.this.mOnSetFloorEventListener != null) {
					CopyOfMacroMap.this.mOnSetFloorEventListener.OnSetFloor(
							Mall.this.mFloor.mId,
							CopyOfMacroMap.MapLoadStatus.OnFloorInit);
				}
				return 0;
			}

			/**
			 * Sets the pan in map units with clamping. Horizontally, a request of (0, 0) on a
			 * floor narrower than the view centres it. Otherwise x is clamped between -right + W /
			 * 2 + margin / scale and -left + W / 2 - margin / scale. With W 1000, left 0, right
			 * 4000 and scale 0.5, that range is -3300 to 300, so 500 becomes 300.
			 */
			void setOffset(float x, float y) {
				if (this.mBorder == null) {
					return;
				}
				float f;
				if ((this.mBorder.width() * this.mScale <= CopyOfMacroMap.this.getWidth())
						&& (x == 0.0F) && y == 0.0F)
					f = -this.mBorder.left + (getWidth() - this.mBorder.width())
							/ 2.0F;
				else
					f = Math.max(
							Math.min(
									x,
									-this.mBorder.left + CopyOfMacroMap.this.getWidth()
											/ 2 - this.mMapMargin / this.mScale),
							-this.mBorder.right + CopyOfMacroMap.this.getWidth() / 2
									+ this.mMapMargin / this.mScale);
				// A floor shorter than the view is always centred vertically, whatever y was
				// requested: H 1800, top -2000 and height 1000 give y = 2000 + 400 = 2400.
				if (this.mBorder.height() * this.mScale <= CopyOfMacroMap.this
						.getHeight())
					y = -this.mBorder.top
							+ (CopyOfMacroMap.this.getHeight() - this.mBorder.height()) / 2.0F;
				else
					y = Math.max(
							Math.min(
									y,
									-this.mBorder.top + CopyOfMacroMap.this.getHeight()
											/ 2 - this.mMapMargin / this.mScale),
							-this.mBorder.bottom + CopyOfMacroMap.this.getHeight() / 2
									+ this.mMapMargin / this.mScale);
				// Marks the floor for a full geometry pass. The view is invalidated but mRedraw is
				// not set, so callers decide whether the cached bitmaps are rebuilt.
				this.mOffset = new PointF(f, y);
				this.mDrawType = CopyOfMacroMap.DrawType.Draw;
				CopyOfMacroMap.this.invalidate();
			}

			/**
			 * Stores the marker and requests an offset of W / 2 - x and H / 2 - y, which the
			 * transform maps to the view centre: (x + W / 2 - x) * s + W / 2 * (1 - s) = W / 2.
			 * Near the map's edges, clamping may leave the marker off centre.
			 */
			void setPosition(float x, float y) {
				this.mPosition = new PointF(x, y);
				setOffset(-x + CopyOfMacroMap.this.getWidth() / 2, -y + CopyOfMacroMap.this.getHeight() / 2);
				CopyOfMacroMap.this.invalidate();
			}

			/**
			 * Applies a lower bound only: the scale never drops below the one that fits the whole
			 * border into the view minus mMapMargin. For a 1080 by 1920 view and a 2000 by 3000
			 * border, that bound is min(980 / 2000, 1820 / 3000) = 0.49. Infinite or NaN results,
			 * as from a zero-sized border, leave the scale unchanged.
			 */
			void setScale(float scale) {
				if (this.mBorder == null) {
					return;
				}
				float s = Math.max(scale,
						Math.min((CopyOfMacroMap.this.getWidth() - this.mMapMargin)
								/ this.mBorder.width(),
								(CopyOfMacroMap.this.getHeight() - this.mMapMargin)
										/ this.mBorder.height()));

				if ((Float.isInfinite(s)) || (Float.isNaN(s)))
					return;

				this.mScale = s;
				setOffset(this.mOffset.x, this.mOffset.y);
			}

			/**
			 * Selects the shop whose numeric id, as a string, equals shopid, then zooms so its
			 * on-screen bounds fill at most a third of the view and centres it. A 100 by 50 pixel
			 * shop in a 900 by 1500 view gives min(300 / 100, 500 / 50) = 3, tripling the scale.
			 * Nothing happens for a null or empty id, or before the floor's shops are loaded.
			 */
			void setShop(String shopid) {
				if ((shopid == null) || (this.mShops == null) || (shopid.isEmpty())
						|| (this.mShops.isEmpty()))
					return;

				Iterator shopiter = this.mShops.values().iterator();
				while (shopiter.hasNext()) {
					Mall.Floor.Shop shop = (Mall.Floor.Shop) shopiter.next();
					if (shopid.equals(shop.mId + "")) {
						CopyOfMacroMap.Mall.Floor.this.mShop = shop;
						RectF rectf = new RectF();
						// When the shop has no cached screen path yet, one is built with the
						// current transform.
						if (CopyOfMacroMap.Mall.Floor.this.mShop.mDrawPath == null) {
							Path path = new Path(CopyOfMacroMap.Mall.Floor.this.mShop.mPath);
							Matrix matrix = new Matrix();
							matrix.setTranslate(CopyOfMacroMap.Mall.Floor.this.mOffset.x, CopyOfMacroMap.Mall.Floor.this.mOffset.y);
							path.transform(matrix);
							float scale = CopyOfMacroMap.Mall.Floor.this.mScale;
							matrix.setScale(scale, scale,
									CopyOfMacroMap.this.getWidth() / 2,
									CopyOfMacroMap.this.getHeight() / 2);
							path.transform(matrix);
							Rect rect = new Rect(-CopyOfMacroMap.this.getWidth() / 3,
									-CopyOfMacroMap.this.getHeight() / 3, CopyOfMacroMap.this
											.getWidth() * 4 / 3,
									CopyOfMacroMap.this.getHeight() * 4 / 3);
							path.computeBounds(rectf, false);
							path.close();
							CopyOfMacroMap.Mall.Floor.this.mShop.mDrawPath = path;
						}
						CopyOfMacroMap.Mall.Floor.this.mShop.mDrawPath.computeBounds(
								rectf, false);
						float scale = CopyOfMacroMap.Mall.Floor.this.mScale
								* Math.min(CopyOfMacroMap.this.getWidth() / 3
										/ rectf.width(),
										CopyOfMacroMap.this.getHeight() / 3
												/ rectf.height());
						setScale(scale);
						// Centres on the centre of the shop's bounds, using the same offset rule
						// as setPosition.
						setOffset(
								-CopyOfMacroMap.Mall.Floor.this.mShop.mRect.centerX()
										+ CopyOfMacroMap.this.getWidth() / 2,
								-CopyOfMacroMap.Mall.Floor.this.mShop.mRect.centerY()
										+ CopyOfMacroMap.this.getHeight() / 2);
						break;
					}
				}
			}

			/**
			 * Point label whose info is [angle, text].
			 */
			class Annotation extends CopyOfMacroMap.Mall.Floor.Dot {
				String mAngle;

				Annotation(JSONArray json) {
					super(json);
					CopyOfMacroMap.Mall.Floor.Annotation.this.mTextColor = CopyOfMacroMap.this.mAnnotationTextColor;
					CopyOfMacroMap.Mall.Floor.Annotation.this.mTextHighlightColor = CopyOfMacroMap.this.mAnnotationTextHighlightColor;
				}

				void setInfo(JSONArray jsonArray) {
					CopyOfMacroMap.Mall.Floor.Annotation.this.mAngle = jsonArray
							.optString(0);
					CopyOfMacroMap.Mall.Floor.Annotation.this.mDisplay = jsonArray
							.optString(1);
				}
			}

			/**
			 * Block with the assistant colors; its info is [text, type].
			 */
			class Assistant extends CopyOfMacroMap.Mall.Floor.Block {
				String mType;

				Assistant(JSONArray json) {
					super(json);
					CopyOfMacroMap.Mall.Floor.Assistant.this.mBorderColor = CopyOfMacroMap.this.mAssistantBorderColor;
					
					CopyOfMacroMap.Mall.Floor.Assistant.this.mBorderHightlightColor = CopyOfMacroMap.this.mAssistantBorderHightlightColor;

					CopyOfMacroMap.Mall.Floor.Assistant.this.mFilledColor = CopyOfMacroMap.this.mAssistantFilledColor;
					
					CopyOfMacroMap.Mall.Floor.Assistant.this.mFilledHightlightColor = CopyOfMacroMap.this.mAssistantFilledHighlightColor;
					
					CopyOfMacroMap.Mall.Floor.Assistant.this.mTextColor = CopyOfMacroMap.this.mAssistantTextColor;
					
					CopyOfMacroMap.Mall.Floor.Assistant.this.mBorderSize = CopyOfMacroMap.this.mAssistantBorderSize;
				}

				void setInfo(JSONArray jsonArray) {
					CopyOfMacroMap.Mall.Floor.Assistant.this.mDisplay = jsonArray.optString(0);
					CopyOfMacroMap.Mall.Floor.Assistant.this.mType = jsonArray.optString(1);
				}
			}

			/**
			 * Shape unit: an outline path in map units, its bounds, an optional label line and
			 * that line's length. The fields filled by setPath have no initializers and must not
			 * get any, because Unit's constructor calls setPath before these initializers run and
			 * an initializer would overwrite what setPath stored.
			 */
			class Block extends CopyOfMacroMap.Mall.Floor.Unit {
				Path mPath;
				RectF mRect;
				PointF mTextCenter;
				Path mTextPath;
				float mTextWidth;
				int mBorderColor = Color.BLACK;
				
				int mBorderHightlightColor = Color.BLUE;
				
				int mBorderSize = 3;
				
				int mFilledColor = Color.LTGRAY;
				
				int mFilledHightlightColor = 1157627903;
				

				Block(JSONArray json) {
					super(json);
				}

				/**
				 * Returns the squared distance; callers only compare values, so skipping the
				 * square root keeps the ordering.
				 */
				float distance(PointF p, PointF q) {
					float x = p.x - q.x;
					float y = p.y - q.y;
					return x * x + y * y;
				}

				/**
				 * In Draw mode, the map path is offset, scaled about the view centre and clipped
				 * to the area reaching a third of the view beyond each edge, matching the cached
				 * bitmaps. An empty result marks the unit NoDraw with no region, so it is neither
				 * drawn nor hit. Otherwise the region becomes the hit-test area, and its boundary
				 * becomes the path filled here and stroked by drawLine. ReDraw reuses that path.
				 */
				void drawBlock(Canvas canvas) {
					if (mDrawType == CopyOfMacroMap.DrawType.NoDraw) {
						return;
					}
					if (mDrawType == CopyOfMacroMap.DrawType.Draw) {
						Path path = new Path(mPath);
						Matrix matrix = new Matrix();
						matrix.setTranslate(Floor.this.mOffset.x,
								Floor.this.mOffset.y);
						path.transform(matrix);
						float scale = Floor.this.mScale;
						matrix.setScale(scale, scale, CopyOfMacroMap.this
								.getWidth() / 2,
								CopyOfMacroMap.this.getHeight() / 2);
						path.transform(matrix);
						Rect rect = new Rect(-CopyOfMacroMap.this.getWidth() / 3,
								-CopyOfMacroMap.this.getHeight() / 3,
								CopyOfMacroMap.this.getWidth() * 4 / 3,
								CopyOfMacroMap.this.getHeight() * 4 / 3);

						RectF rectf = new RectF();
						path.computeBounds(rectf, false);

						Region region = new Region(rect);
						region.setPath(path, region);
						region.op(rect, region, Region.Op.INTERSECT);

						if (region.isEmpty()) {
							mRegion = null;
							mDrawType = CopyOfMacroMap.DrawType.NoDraw;
							return;
						} else {
							mRegion = region;
						}
						path = mRegion.getBoundaryPath();
						path.close();
						mDrawPath = path;
					}
					Paint paint = Floor.this.mPaintBlock;
					paint.setColor(mHighlight ? mFilledHightlightColor
							: mFilledColor);
					canvas.drawPath(mDrawPath, paint);
				}

				/**
				 * Relies on drawBlock having set mDrawPath in the same pass, which Floor.draw
				 * ensures by filling all units before outlining any.
				 */
				void drawLine(Canvas canvas) {
					if (mDrawType == CopyOfMacroMap.DrawType.NoDraw) {
						return;
					}
					if (mDrawType == CopyOfMacroMap.DrawType.Draw && mRegion == null) {
						return;
					}
					Paint paint = Floor.this.mPaintLine;
					paint.setAntiAlias(true);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(mBorderSize);
					paint.setColor(mHighlight ? mBorderHightlightColor : mBorderColor);
					canvas.drawPath(mDrawPath, paint);
				}

				/**
				 * Fits the label inside the unit's visible region once per Draw pass and caches
				 * the size and baseline; ReDraw passes only repaint. Blank text or the literal
				 * null draws nothing. Labels below mMiniumSize are dropped unless highlighted, in
				 * which case they use that size.
				 */
				void drawText(Canvas canvas) {
					if (mDrawType == CopyOfMacroMap.DrawType.NoDraw) {
						return;
					}
					if ((mDisplay == null) || (mDisplay.trim().equals(""))
							|| (mDisplay.equalsIgnoreCase("null"))) {
						mDrawType = CopyOfMacroMap.DrawType.ReDraw;
						return;
					}
					Paint paint = Floor.this.mPaintText;
					paint.setTypeface(Typeface.DEFAULT);
					if (mDrawType == CopyOfMacroMap.DrawType.Draw) {
						mDrawType = CopyOfMacroMap.DrawType.ReDraw;
						Region region = new Region(mRegion);
						Rect rect = region.getBounds();
						float size;
						// If the bounding box centre lies outside the region, as in an L-shaped
						// unit, the box is halved along its longer side and the label is fitted
						// into the region's part of that half.
						if (!region.contains(rect.centerX(), rect.centerY())) {
							Rect r = new Rect(rect);
							Region rg = new Region(region);
							if (rect.width() > rect.height()) {
								r.right = (r.right - rect.width() / 2);
							} else {
								r.bottom = (r.bottom - rect.height() / 2);
							}
							rg.op(r, region, Region.Op.INTERSECT);
							r = rg.getBounds();
							rect = r;
							region = rg;
						}
						// Text is measured at 100 pixels, and the size is scaled from there.
						size = 100F;
						Path path = new Path();
						paint.setTextSize(size);
						float width = paint.measureText(mDisplay);
						if (mTextPath == null) {
							PointF point = new PointF(rect.centerX(), rect
									.centerY());
							float w = rect.width();
							float h = rect.height();
							boolean dir = true;
							// The label runs vertically when the box is less than 0.9 times as
							// wide as it is tall; w then holds the long side and h the short side.
							if (rect.width() < rect.height() * 0.9) {
								w = rect.height();
								h = rect.width();
								dir = false;
							}
							// Size grows with the square root of the room per unit of text width.
							// With w 400 and a width of 500 at size 100, sqrt(100 * 400 / 500 /
							// 20) * 20 = 40 pixels, then capped at 0.9 of h.
							size = (float) Math.sqrt(size * w / width / 20F) * 20F;
							if (size > h * 0.9) {
								size = h * 0.9F;
							}

							Rect r;
							{
								// A 2-pixel strip through the centre, along the label direction,
								// intersected with the region gives the length actually free for
								// text.
								if (rect.width() > rect.height() * 0.9) {
									r = new Rect(rect.left,
											(int) (point.y - 1.0F), rect.right,
											(int) (point.y + 1.0F));
								} else {
									r = new Rect((int) (point.x - 1.0F),
											rect.top, (int) (point.x + 1.0F),
											rect.bottom);
								}
								Region rg = new Region(region);
								rg.op(r, region, Region.Op.INTERSECT);
								r = rg.getBounds();
								rect = r;
							}
							if (rect.width() > rect.height() * 0.9) {
								w = w / rect.width();
							} else {
								w = w / rect.height();
							}
							// Shrinks the size by the square root of how much shorter that free
							// length is than the box; a free length half the box gives w 2 and
							// divides the size by about 1.41.
							size = size / (float) Math.sqrt(w);
							point = new PointF(rect.centerX(), rect.centerY());

							{

								paint.setTextSize(size);
								width = paint.measureText(mDisplay);

								Rect textRect;
								// Text box as wide as the measured text and eight sizes across,
								// centred on the strip, then intersected with the region again.
								if (rect.width() > rect.height() * 0.8) {
									textRect = new Rect((int) (point.x - width / 2.0F),
											(int) (point.y - 4F * size),
											(int) (point.x + width / 2.0F),
											(int) (point.y + 4F * size));
								} else {
									textRect = new Rect((int) (point.x - 4F * size),
											(int) (point.y - width / 2.0F),
											(int) (point.x + 4F * size),
											(int) (point.y + width / 2.0F));
								}
								Region textRegion = new Region(region);
								textRegion.op(textRect, region, Region.Op.INTERSECT);
								textRect = textRegion.getBounds();
								rect = textRect;
							}

							{
								w = rect.width() > rect.height() * 0.8 ? 
										rect.width()
										: rect.height();
								width = paint.measureText(mDisplay);
								// Text wider than the available length is shrunk in proportion.
								if (width > w) {
									size *= w / width;
								}
								point = new PointF(rect.centerX(), rect.centerY());
								// The baseline path crosses the fitted box through its centre,
								// left to right or top to bottom.
								if (dir) {
									path.moveTo(rect.left, point.y);
									path.lineTo(rect.right, point.y);
									h = rect.height();
								} else {
									path.moveTo(point.x, rect.top);
									path.lineTo(point.x, rect.bottom);
									h = rect.width();
								}
								if (size > h * 0.9) {
									size = h * 0.9F;
								}
								if (size < CopyOfMacroMap.this.mMiniumSize) {
									if (!mHighlight) {
										mDrawTextSize = 0F;
										return;
									}
									size = CopyOfMacroMap.this.mMiniumSize;
								}
							}
						} else {
							// Precomputed label line from setPath, transformed like the outline.
							// The size follows the square root of the line's pixel length, which
							// is mTextWidth times the scale, relative to the text width measured
							// at 100.
							path = new Path(mTextPath);
							Matrix matrix = new Matrix();
							matrix.setTranslate(Floor.this.mOffset.x,
									Floor.this.mOffset.y);
							path.transform(matrix);
							float scale = Floor.this.mScale;
							matrix.setScale(scale, scale,
									CopyOfMacroMap.this.getWidth() / 2,
									CopyOfMacroMap.this.getHeight() / 2);
							path.transform(matrix);
							size = (float) Math.sqrt(this.mTextWidth * size
									* scale / width / 20F) * 20F;
							if (size < CopyOfMacroMap.this.mMiniumSize) {
								if (!mHighlight) {
									mDrawTextSize = 0F;
									return;
								}
								size = CopyOfMacroMap.this.mMiniumSize;
							}
						}
						mDrawTextSize = size;
						{
							mDrawTextPath = path;
						}
					}
					// Also stops labels dropped during the Draw pass from being painted on ReDraw
					// passes.
					if (mDrawTextSize < CopyOfMacroMap.this.mMiniumSize) {
						return;
					}
					paint.setStrokeWidth(1.0F);
					paint.setTextSize(mDrawTextSize);
					paint.setAntiAlias(true);
					paint.setStyle(Paint.Style.FILL);
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setColor(mHighlight ? mTextHighlightColor : mTextColor);
					// Centred along the path, with the baseline lowered by size / 2.4 so the
					// glyphs sit roughly across the line.
					canvas.drawTextOnPath(mDisplay, mDrawTextPath, 0.0F, mDrawTextSize / 2.4F, paint);
				}

				/**
				 * Info layout: [text, [x, y] label centre, element 2 not read here, type, numeric
				 * id].
				 */
				void setInfo(JSONArray jsonArray) {
					mDisplay = jsonArray.optString(0);
					JSONArray json = jsonArray.optJSONArray(1);
					if (json != null) {
						mTextCenter = getPoint(json);
					}
					mType = jsonArray.optString(3);
					mId = jsonArray.optInt(4);
				}

				/**
				 * Builds the outline from the commands M [x, y], L [x, y], A rx ry rotation [cx,
				 * cy] start sweep, and Z, with y and the angles negated like every JSON point. It
				 * also records the vertex list, merging a vertex that is nearly in line with its
				 * neighbours, so a four-sided outline can get a label line along its long axis.
				 */
				void setPath(JSONArray jsonArray) {
					this.mPath = new Path();
					PointF start = new PointF(0.0f, 0.0f);
					
					int linecount = 0;
					PointF[] points = new PointF[jsonArray.length()];
					int index = 0;
					float length = 0.0F;
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray json = jsonArray.optJSONArray(i);
						String t = json.optString(0);
						PointF point;
						if (t.equals("M")) {
							point = getPoint(json.optJSONArray(1));
							this.mStart = point;
							this.mPath.moveTo(point.x, point.y);
							points[0] = point;
						} else if (t.equals("Z")) {
							this.mPath.lineTo(this.mStart.x, this.mStart.y);
							this.mPath.close();
						} else if (t.equals("A")) {
							float rx = (float) json.optDouble(1);
							float ry = (float) json.optDouble(2);
							if (rx != ry) {
								CopyOfMacroMap
										.logd("rx = " + rx + ", ry = " + ry);
							}
							float rotation = (float) json.optDouble(3);
							// Rotated arcs are only logged and not added to the path; unequal
							// radii are logged but still drawn as an ellipse.
							if (rotation != 0.0F) {
								CopyOfMacroMap.logd("rotation=" + rotation);
							} else {
								PointF center = getPoint(json.optJSONArray(4));
								float startAngle = -(float) json.optDouble(5);
								float sweepAngle = -(float) json.optDouble(6);
								RectF oval = new RectF(center.x - rx, center.y
										- ry, center.x + rx, center.y + ry);
								
								{
									linecount++;
									if (linecount > 0) {
										// Arc end point for the vertex list, computed in radians
										// before the angles are converted to degrees for
										// Path.arcTo.
										point = new PointF(
												(float) (center.x + rx
														* Math.cos(startAngle
																+ sweepAngle)),
												(float) (center.y + ry
														* Math.sin(startAngle
																+ sweepAngle)));
										
										points[linecount] = point;
										// When the newest vertex is nearly in line with the two
										// before it, it replaces the middle one, so a straight
										// edge split into pieces counts as one segment.
										if ((linecount > 1)
												&& (threepointsoneline(
														points[linecount],
														points[(linecount - 1)],
														points[(linecount - 2)]))) {
											points[(linecount - 1)] = points[linecount];
											linecount--;
										}
										if (linecount > 0) {
											float len = distance(
													points[(linecount - 1)],
													points[linecount]);
											if (len > length) {
												index = linecount;
												length = len;
											}
										}
									}
								}

								startAngle = (float) (180.0F * startAngle / Math.PI);
								sweepAngle = (float) (180.0F * sweepAngle / Math.PI);
								// The arc is added as two consecutive half sweeps.
								this.mPath.arcTo(oval, startAngle,
										sweepAngle / 2.0F);
								this.mPath.arcTo(oval, sweepAngle / 2.0F
										+ startAngle, sweepAngle / 2.0F);
							}
						} else if (t.equals("L")) {
							point = getPoint(json.optJSONArray(1));
							this.mPath.lineTo(point.x, point.y);
							{
								linecount++;
								if (linecount > 0) {
									points[linecount] = point;
									if ((linecount > 1)
											&& (threepointsoneline(
													points[linecount],
													points[(linecount - 1)],
													points[(linecount - 2)]))) {
										points[(linecount - 1)] = points[linecount];
										linecount--;
									}
									if (linecount > 0) {
										float len = distance(
												points[(linecount - 1)],
												points[linecount]);
										if (len > length) {
											index = linecount;
											length = len;
										}
									}
								}
							}
						}
					}
					// When the outline starts in the middle of an edge, the start vertex lies in
					// line with its neighbours and is replaced by the last vertex, so a rectangle
					// begun mid-edge still reaches the four-segment case below.
					if ((linecount == 6)
							&& (threepointsoneline(points[0], points[1],
									points[5]))) {
						points[0] = points[5];
						linecount--;
					}
					if ((linecount == 5)
							&& (threepointsoneline(points[0], points[1],
									points[4]))) {
						points[0] = points[4];
						linecount--;
					}
					// Four segments: the label line joins the midpoints of the two shorter sides,
					// running left to right, or top to bottom when vertical. For corners (0,0),
					// (10,0), (10,-4), (0,-4), sides 1-2 and 3-0 are shorter, giving a line from
					// (0,-2) to (10,-2) and an mTextWidth of 10.
					if (linecount == 4) {
						this.mTextPath = new Path();
						float x1;
						float y1;
						float x2;
						float y2;
						if (distance(points[0], points[1]) < distance(
								points[1], points[2])) {
							x1 = (points[0].x + points[1].x) / 2.0F;
							y1 = (points[0].y + points[1].y) / 2.0F;
							x2 = (points[2].x + points[3].x) / 2.0F;
							y2 = (points[2].y + points[3].y) / 2.0F;
						} else {
							x1 = (points[2].x + points[1].x) / 2.0F;
							y1 = (points[2].y + points[1].y) / 2.0F;
							x2 = (points[0].x + points[3].x) / 2.0F;
							y2 = (points[0].y + points[3].y) / 2.0F;
						}
						if ((x1 < x2) || (x1 == x2 && y1 < y2)) {
							mTextPath.moveTo(x1, y1);
							mTextPath.lineTo(x2, y2);
						} else {
							mTextPath.moveTo(x2, y2);
							mTextPath.lineTo(x1, y1);
						}
						mTextWidth = (float) Math.sqrt((x1 - x2) * (x1 - x2)
								+ (y1 - y2) * (y1 - y2));
					}
					else if ((index > 0)
							&& (this.mDisplay != null)
							&& (!this.mDisplay.trim().equals(""))
							&& (!this.mDisplay.equalsIgnoreCase("null"))) {
						Path path = new Path();
						float x1 = points[index].x;
						float y1 = points[index].y;
						float x2 = points[(index - 1)].x;
						float y2 = points[(index - 1)].y;
						path.moveTo(x1 - ((y2 - y1)) * 10F, (x2 - x1) * 10F
								+ y1);
						path.lineTo((y2 - y1) * 10F + x1, y1 - (x2 - x1) * 10F);
						path.lineTo((y2 - y1) * 10F + x2, y2 - (x2 - x1) * 10F);
						path.lineTo(x2 - (y2 - y1) * 10F, (x2 - x1) * 10F + y2);
						path.lineTo(x1 - (y2 - y1) * 10F, (x2 - x1) * 10F + y1);
						Path mp = new Path(this.mPath);
						Matrix matrix = new Matrix();
						matrix.setScale(0.1F, 0.1F);
						mp.transform(matrix);
						path.transform(matrix);
						RectF rf = new RectF();
						Rect rect = new Rect();
						path.computeBounds(rf, false);
						rf.round(rect);
						Region rg = new Region(rect);
						rg.setPath(path, rg);
						path.close();
						mp.computeBounds(rf, false);
						rf.round(rect);
						Region region = new Region(rect);
						region.setPath(mp, region);
						mp.close();
						rg.op(region, rg, Region.Op.INTERSECT);
						rect = rg.getBounds();

						float dx=1, dy=0;
						if(y2-y1 < 0.01){
							dy=1;
						}
						Path p = new Path();
						p.moveTo(rect.centerX() - (x2 - x1) / 10f, rect.centerY()
								- (y2 - y1) / 10f);
						p.lineTo(rect.centerX() + (x2 - x1) / 10f, rect.centerY()
								+ (y2 - y1) / 10f);
						p.lineTo(rect.centerX() + (x2 - x1) / 10f + dx, rect.centerY()
								+ (y2 - y1) / 10f + dy);
						p.lineTo(rect.centerX() - (x2 - x1) / 10f + dx, rect.centerY()
								- (y2 - y1) / 10f + dy);

						Region lineRegion = new Region(rect);
						lineRegion.setPath(p, region);
						p.close();
						lineRegion.op(region, lineRegion, Region.Op.INTERSECT);
						rect = lineRegion.getBounds();

						
						boolean k = (x2 - x1) * (y2 - y1) < 0;
						this.mTextPath = new Path();
						this.mTextPath.moveTo(rect.left, (k) ? rect.bottom
								: rect.top);
						this.mTextPath.lineTo(rect.right, (k) ? rect.top
								: rect.bottom);
						matrix.setScale(10, 10);
						this.mTextPath.transform(matrix);
						this.mTextWidth = 10f * (float) Math.sqrt(
								rect.width() * rect.width() +
								rect.height() * rect.height()
								);
						this.mTextPath = null;
					}
					// Exact bounds of the outline; for frames, they feed the floor border.
					this.mRect = new RectF();
					this.mPath.computeBounds(this.mRect, true);
					// A label line shorter than 0.01 map units is discarded.
					if (this.mTextWidth < 0.01){
						this.mTextPath = null;
					}
				}

				/**
				 * Near-collinearity test on the cross-product terms kl and kr. Equal terms mean
				 * exactly in line, and a sum more than five times their difference counts as
				 * nearly in line. For (0,0), (10,1), (20,2.1), kl is 11 and kr is 10, and 21 / 1
				 * exceeds 5, so the points count as in line; for (0,0), (10,0), (20,1) the ratio
				 * is 1 and they do not.
				 */
				boolean threepointsoneline(PointF p, PointF q, PointF r) {
					float kl = (p.x - q.x) * (q.y - r.y);
					float kr = (p.y - q.y) * (q.x - r.x);
					return ((kl == kr) || (Math.abs((kr + kl) / (kr - kl)) > 5));
				}
			}

			/**
			 * Point unit drawn as a single glyph from the public-service table at its start point;
			 * it has no fill or outline.
			 */
			class Dot extends CopyOfMacroMap.Mall.Floor.Unit {
				Dot(JSONArray json) {
					super(json);
				}

				void drawBlock(Canvas canvas) {
				}

				void drawLine(Canvas canvas) {
				}

				/**
				 * In Draw mode, the glyph size is 400 times the scale, capped at 120 and at least
				 * 32 when highlighted. Scale 0.1 gives 40 pixels; scale 0.03 gives 12, below the
				 * minimum, so an unhighlighted unit becomes NoDraw. Units outside the
				 * cached-bitmap area also become NoDraw. The hit region is a square of the glyph
				 * size around the point.
				 */
				void drawText(Canvas canvas) {
					if (mDrawType == CopyOfMacroMap.DrawType.NoDraw) {
						return;
					}
					String text = CopyOfMacroMap.this.mPublicServiceIcons
							.get(this.mType);
					// A type without a glyph is never drawn, so every dot type meant to be visible
					// needs an entry in the icon table.
					if (text == null) {
						mDrawType = CopyOfMacroMap.DrawType.NoDraw;
						return;
					}
					if (mDrawType == CopyOfMacroMap.DrawType.Draw) {
						float size = Math.min(400F
								* CopyOfMacroMap.Mall.Floor.this.mScale, 120F);
						if (this.mHighlight) {
							size = Math.max(size, 32);
						}
						if (size < CopyOfMacroMap.this.mMiniumSize) {
							mDrawType = CopyOfMacroMap.DrawType.NoDraw;
							return;
						}
						float x = this.mStart.x + CopyOfMacroMap.Mall.Floor.this.mOffset.x;
						float y = this.mStart.y + CopyOfMacroMap.Mall.Floor.this.mOffset.y;
						x = x * CopyOfMacroMap.Mall.Floor.this.mScale
								+ CopyOfMacroMap.this.getWidth() / 2
								* (1.0F - CopyOfMacroMap.Mall.Floor.this.mScale);
						y = y
								* CopyOfMacroMap.Mall.Floor.this.mScale
								+ CopyOfMacroMap.this.getHeight() / 2
								* (1.0F - CopyOfMacroMap.Mall.Floor.this.mScale);
						if ((x < -CopyOfMacroMap.this.getWidth() / 3)
								|| (x > CopyOfMacroMap.this.getWidth() * 4 / 3)
								|| (y < -CopyOfMacroMap.this.getHeight() / 3)
								|| (y > CopyOfMacroMap.this.getHeight() * 4 / 3)) {
							mDrawType = CopyOfMacroMap.DrawType.NoDraw;
							return;
						}
						this.mDrawTextSize = size;
						this.mDrawTextPoint = new PointF(x, y);
						mRegion = new Region();
						mRegion.set((int) (this.mDrawTextPoint.x - size / 2F),
								(int) (this.mDrawTextPoint.y - size / 2F),
								(int) (this.mDrawTextPoint.x + size / 2F),
								(int) (this.mDrawTextPoint.y + size / 2F));
					}
					Paint paint = CopyOfMacroMap.Mall.Floor.this.mPaintText;
					paint.setColor(mHighlight ? mTextHighlightColor : mTextColor);
					paint.setTypeface(CopyOfMacroMap.this.mTypeface);
					paint.setTextSize(this.mDrawTextSize);
					paint.setTextAlign(Paint.Align.CENTER);
					// The baseline sits 0.4 of the size below the point, so the glyph is roughly
					// centred on it.
					canvas.drawText(text, this.mDrawTextPoint.x,
							this.mDrawTextPoint.y + this.mDrawTextSize * 0.4F,
							paint);
					mDrawType = CopyOfMacroMap.DrawType.ReDraw;
				}

				/**
				 * Info layout for plain dots: [text, type]. The path is just the [x, y] start
				 * point.
				 */
				void setInfo(JSONArray jsonArray) {
					mDisplay = jsonArray.optString(0);
					mType = jsonArray.optString(1);
				}

				void setPath(JSONArray jsonArray) {
					mStart = getPoint(jsonArray);
				}
			}

			/**
			 * Info layout: [mTomap, mName, display text, mDbid, type, mTopoint], all kept as
			 * strings.
			 */
			class Escalator extends CopyOfMacroMap.Mall.Floor.Dot {
				String mDbid;
				String mName;
				String mTomap;
				String mTopoint;

				Escalator(JSONArray json) {
					super(json);
					CopyOfMacroMap.Mall.Floor.Escalator.this.mTextColor = CopyOfMacroMap.this.mEscalatorTextColor;
					CopyOfMacroMap.Mall.Floor.Escalator.this.mTextHighlightColor = CopyOfMacroMap.this.mEscalatorTextHighlightColor;
				}

				void setInfo(JSONArray jsonArray) {
					CopyOfMacroMap.Mall.Floor.Escalator.this.mTomap = jsonArray
							.optString(0);
					CopyOfMacroMap.Mall.Floor.Escalator.this.mName = jsonArray
							.optString(1);
					CopyOfMacroMap.Mall.Floor.Escalator.this.mDisplay = jsonArray
							.optString(2);
					CopyOfMacroMap.Mall.Floor.Escalator.this.mDbid = jsonArray
							.optString(3);
					CopyOfMacroMap.Mall.Floor.Escalator.this.mType = jsonArray
							.optString(4);
					CopyOfMacroMap.Mall.Floor.Escalator.this.mTopoint = jsonArray
							.optString(5);
				}
			}

			/**
			 * Floor outline block. Colors start from the view's frame settings, then the
			 * configuration file's frame fillColor and borderColor (hex strings) and borderWidth
			 * (a decimal string) override them.
			 */
			class Frame extends CopyOfMacroMap.Mall.Floor.Block {
				Frame(JSONArray json) {
					super(json);
					CopyOfMacroMap.Mall.Floor.Frame.this.mBorderColor = CopyOfMacroMap.this.mFrameBorderColor;
					
					CopyOfMacroMap.Mall.Floor.Frame.this.mFilledColor = CopyOfMacroMap.this.mFrameFilledColor;
					
					CopyOfMacroMap.Mall.Floor.Frame.this.mBorderSize = CopyOfMacroMap.this.mFrameBorderSize;
					
					String cs = CopyOfMacroMap.this.mConfigure
							.getFrameConfigure("fillColor");
					Integer color = CopyOfMacroMap.this.mConfigure.getColor(cs);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Frame.this.mFilledColor = color.intValue();
					}
					
					cs = CopyOfMacroMap.this.mConfigure
							.getFrameConfigure("borderColor");
					color = CopyOfMacroMap.this.mConfigure.getColor(cs);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Frame.this.mBorderColor = color.intValue();
					}

					cs = CopyOfMacroMap.this.mConfigure
							.getFrameConfigure("borderWidth");
					color = CopyOfMacroMap.this.mConfigure.getInt(cs);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Frame.this.mBorderSize = color.intValue();
					}
				}

				void setInfo(JSONArray jsonArray) {
				}

				/**
				 * The first frame's bounds object itself becomes the floor border, so later unions
				 * also enlarge that frame's mRect.
				 */
				void setPath(JSONArray jsonArray) {
					super.setPath(jsonArray);
					if (CopyOfMacroMap.Mall.Floor.this.mBorder == null) {
						CopyOfMacroMap.Mall.Floor.this.mBorder = this.mRect;
					}else {
						CopyOfMacroMap.Mall.Floor.this.mBorder.union(this.mRect);
					}
				}
			}

			class Line extends CopyOfMacroMap.Mall.Floor.Unit {
				Line(JSONArray json) {
					super(json);
				}

				void setInfo(JSONArray jsonArray) {
				}

				void setPath(JSONArray jsonArray) {
				}
			}

			class MPath {
				List<MPath.MShape> mShapes;

				void lineTo(PointF point) {
					if (mShapes.size() < 1) {
						logd("point=" + point);
					}
					MPath.MShape prev = mShapes.get(mShapes.size() - 1);
					MShapeLine shape;
					if (prev instanceof MShapeDot) {
						MShapeDot dot = (MShapeDot)mShapes.remove(mShapes.size() - 1);
						shape = new MShapeLine(dot.mStart);
					} else if (prev instanceof MShapeLine) {
						MShapeLine line = (MShapeLine)prev;
						shape = new MShapeLine(line.mStop);
					} else if (prev instanceof MShapeArc) {
						MShapeLine line = (MShapeLine)prev;
						shape = new MShapeLine(line.mStop);
					} else {
						shape = new MShapeLine(new PointF(0, 0));
					}
					shape.lineTo(point);
				}

				void moveTo(PointF point) {
					MShapeDot shape = new MShapeDot(point);
					mShapes.add(shape);
				}
				class MShape {
					PointF mStart;

					MShape(PointF start) {
						this.mStart = start;
					}

					void setStart(PointF start) {
						this.mStart = start;
					}
				}

				class MShapeArc extends MPath.MShapeLine {
					float mAngleStart;
					float mAngleSweep;
					PointF mCenter;
					float mRadiusX;
					float mRadiusY;

					MShapeArc(PointF start) {
						super(start);

					}

					void arcTo(PointF center, float rx, float ry,
							float angleStart, float angleSweep) {
						this.mCenter = center;
						this.mRadiusX = rx;
						this.mRadiusY = ry;
						this.mAngleStart = angleStart;
						this.mAngleSweep = angleSweep;
					}
				}

				class MShapeDot extends MPath.MShape {
					MShapeDot(PointF start) {
						super(start);
					}
				}

				class MShapeLine extends MPath.MShape {
					PointF mStop;

					MShapeLine(PointF start) {
						super(start);
					}

					void lineTo(PointF stop) {
						this.mStop = stop;
					}
				}
			}

			/**
			 * Starts as NoDraw, so public services stay hidden until showPublicService enables
			 * their type. A per-type entry in mTextColors replaces the default text color; mType
			 * is already set here because Unit's constructor ran setInfo.
			 */
			class PublicService extends CopyOfMacroMap.Mall.Floor.Dot {
				String mDbid;
				String mName;

				PublicService(JSONArray json) {
					super(json);

					CopyOfMacroMap.Mall.Floor.PublicService.this.mDrawType = CopyOfMacroMap.DrawType.NoDraw;

					CopyOfMacroMap.Mall.Floor.PublicService.this.mTextColor = CopyOfMacroMap.this.mPublicServiceTextColor;

					CopyOfMacroMap.Mall.Floor.PublicService.this.mTextHighlightColor = CopyOfMacroMap.this.mPublicServiceTextHighlightColor;
					Integer color = CopyOfMacroMap.this.mTextColors
							.get(this.mType);
					if (color != null)
						CopyOfMacroMap.Mall.Floor.PublicService.this.mTextColor = color.intValue();
				}
			}

			/**
			 * Shop fill color is decided in order, each later source replacing the earlier: view
			 * default, a random light color, mFilledColors for the type, the configuration file's
			 * shop fillColor, then its category color for the type. Border and text colors take
			 * the view default, then the per-type map, then the configuration file.
			 */
			class Shop extends CopyOfMacroMap.Mall.Floor.Block {
				String mName;

				Shop(JSONArray json) {
					super(json);
					// mDisplay was set by setInfo during Unit's constructor, so it can be copied
					// here.
					this.mName = this.mDisplay;

					CopyOfMacroMap.Mall.Floor.Shop.this.mBorderColor = CopyOfMacroMap.this.mShopBorderColor;
					
					CopyOfMacroMap.Mall.Floor.Shop.this.mBorderHightlightColor = CopyOfMacroMap.this.mShopBorderHightlightColor;
					
					CopyOfMacroMap.Mall.Floor.Shop.this.mFilledColor = CopyOfMacroMap.this.mShopFilledColor;
					
					// Each of the four bytes is Math.round(random * 32 + 224), so alpha and every
					// channel start at 224 or more, giving a mostly opaque light color that
					// differs per shop and per parse.
					CopyOfMacroMap.Mall.Floor.Shop.this.mFilledColor = (int) Math
							.round(Math.random() * 32.0D + 224.0D)
							+ (int) Math.round(Math.random() * 32.0D + 224.0D)
							* 256
							+ (int) Math.round(Math.random() * 32.0D + 224.0D)
							* 256 * 256
							+ (int) Math.round(Math.random() * 32.0D + 224.0D)
							* 256 * 256 * 256;
					
					CopyOfMacroMap.Mall.Floor.Shop.this.mFilledHightlightColor = CopyOfMacroMap.this.mShopFilledHighlightColor;
					
					CopyOfMacroMap.Mall.Floor.Shop.this.mTextColor = CopyOfMacroMap.this.mShopTextColor;
					
					CopyOfMacroMap.Mall.Floor.Shop.this.mBorderSize = CopyOfMacroMap.this.mShopBorderSize;

					Integer color = CopyOfMacroMap.this.mBorderColors
							.get(this.mType);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Shop.this.mBorderColor = color.intValue();
					}
					color = CopyOfMacroMap.this.mFilledColors
							.get(this.mType);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Shop.this.mFilledColor = color.intValue();
					}
					color = CopyOfMacroMap.this.mTextColors
							.get(this.mType);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Shop.this.mTextColor = color.intValue();

					}
					String cs = CopyOfMacroMap.this.mConfigure
							.getShopConfigure("fillColor");
					color = CopyOfMacroMap.this.mConfigure.getColor(cs);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Shop.this.mFilledColor = color.intValue();
					}

					cs = CopyOfMacroMap.this.mConfigure
							.getShopCategoryConfigure(this.mType);
					color = CopyOfMacroMap.this.mConfigure.getColor(cs);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Shop.this.mFilledColor = color.intValue();
					}

					cs = CopyOfMacroMap.this.mConfigure
							.getShopConfigure("textColor");
					color = CopyOfMacroMap.this.mConfigure.getColor(cs);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Shop.this.mTextColor = color.intValue();
					}

					cs = CopyOfMacroMap.this.mConfigure
							.getShopConfigure("borderColor");
					color = CopyOfMacroMap.this.mConfigure.getColor(cs);
					if (color != null) {
						CopyOfMacroMap.Mall.Floor.Shop.this.mBorderColor = color.intValue();
					}

					cs = CopyOfMacroMap.this.mConfigure
							.getShopConfigure("borderWidth");
					color = CopyOfMacroMap.this.mConfigure.getInt(cs);
					if (color != null)
						CopyOfMacroMap.Mall.Floor.Shop.this.mBorderSize = color.intValue();
				}
			}

			/**
			 * Base of all map units. The JSON is [path, info], and setInfo runs before setPath
			 * because Block.setPath reads mDisplay. Arrays of any other length leave the unit
			 * without geometry or a start point. Both methods are called from this constructor, so
			 * subclass overrides run before the subclass's own field initializers and constructor
			 * body.
			 */
			class Unit {
				Path mDrawPath;
				Path mDrawTextPath;
				PointF mDrawTextPoint;
				float mDrawTextSize;
				/**
				 * Numeric id from the info array, used to match shops in setShop and reported
				 * through Poi and the map event listener.
				 */
				int mId;
				/**
				 * Screen-space hit-test region from the last Draw pass; null when clipped away or
				 * never drawn.
				 */
				Region mRegion;
				/**
				 * First point of the path in map units, also used as the key in the floor's unit
				 * maps.
				 */
				PointF mStart;
				String mType;
				String mDisplay = "";
				CopyOfMacroMap.DrawType mDrawType = CopyOfMacroMap.DrawType.Draw;
				boolean mHighlight = false;
				int mTextColor = Color.BLACK;
				
				int mTextHighlightColor = Color.RED;
				
				JSONArray mJson;
				Unit(JSONArray json) {
					mJson = json;
					if (mJson.length() == 2) {
						CopyOfMacroMap.Mall.Floor.Unit.this.setInfo(mJson
								.optJSONArray(1));
						CopyOfMacroMap.Mall.Floor.Unit.this.setPath(mJson
								.optJSONArray(0));
					}
				}

				void drawBlock(Canvas canvas) {
				}

				void drawLine(Canvas canvas) {
				}

				void drawText(Canvas canvas) {
				}

				/**
				 * Negates y so the JSON's upward y becomes the canvas's downward y: [3, 5] becomes
				 * (3, -5).
				 */
				PointF getPoint(JSONArray jsonArray) {
					double x = jsonArray.optDouble(0);
					double y = -jsonArray.optDouble(1);
					PointF point = new PointF((float) x, (float) y);
					return point;
				}

				boolean isHightlight() {
					return this.mHighlight;
				}

				void setHighlight(boolean highlight) {
					this.mHighlight = highlight;
				}

				void setInfo(JSONArray jsonArray) {
				}

				void setPath(JSONArray jsonArray) {
				}
			}
		}
	}

	/**
	 * OnFloorInit fires after a floor's JSON is parsed, OnFloorIned when switching to a floor
	 * already loaded, and onFloorDrawed after each Floor.draw pass.
	 */
	public static enum MapLoadStatus {
		OnFloorInit, OnFloorIned, onFloorDrawed;
		private MapLoadStatus() {
		}
	}

	/**
	 * Route bar with three buttons for the previous, current and next floor of the route. Each
	 * click calls setFloor with its id, which returns -1 for null.
	 */
	class NavigationButtons extends RelativeLayout{
		String mFloorPrevious;
		String mFloorCurrent;
		String mFloorNext;
		public NavigationButtons(Context context) {
			super(context);
			mFloorPrevious = null;
			mFloorCurrent = null;
			mFloorNext = null;
			init();
		}

		public NavigationButtons(Context context, AttributeSet attrs) {
			super(context, attrs);
			mFloorPrevious = null;
			mFloorCurrent = null;
			mFloorNext = null;
			init();
		}

		public NavigationButtons(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			mFloorPrevious = null;
			mFloorCurrent = null;
			mFloorNext = null;
			init();
		}

		void init() {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.navigation, this, true);
			Button button = (Button) findViewById(R.id.button_prev);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CopyOfMacroMap.this.setFloor(mFloorPrevious);
				}
			});
			button = (Button) findViewById(R.id.button_curr);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CopyOfMacroMap.this.setFloor(mFloorCurrent);
				}
			});
			button = (Button) findViewById(R.id.button_next);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CopyOfMacroMap.this.setFloor(mFloorNext);
				}
			});
		}
		/**
		 * Each button is shown when its id is non-null. It is labelled with that floor's name
		 * inside fixed phrases when the floor is known, and left blank otherwise. The bar becomes
		 * visible only when at least one id names a known floor. Its final position is the left
		 * edge, 200 pixels above the view's bottom.
		 */
		void setText(String prev, String floorid, String next) {
			this.mFloorPrevious = prev;
			this.mFloorCurrent = floorid;
			this.mFloorNext = next;
			mNavigationButtons.setVisibility(View.INVISIBLE);
			Button button = (Button) findViewById(R.id.button_prev);
			button.setVisibility(mFloorPrevious ==null?View.INVISIBLE:View.VISIBLE);
			button.setText("");
			if (CopyOfMacroMap.this.mMall != null) {
				Mall.Floor floor = CopyOfMacroMap.this.mMall.mFloors.get(mFloorPrevious);
				if (floor != null) {
					button.setText("从" + floor.mName + "来，");
					mNavigationButtons.setVisibility(View.VISIBLE);
				}
			}
			button = (Button) findViewById(R.id.button_curr);
			button.setVisibility(mFloorCurrent ==null?View.INVISIBLE:View.VISIBLE);
			button.setText("");
			if (CopyOfMacroMap.this.mMall != null) {
				Mall.Floor floor = CopyOfMacroMap.this.mMall.mFloors.get(mFloorCurrent);
				if (floor != null) {
					button.setText("当前是" + floor.mName);
					mNavigationButtons.setVisibility(View.VISIBLE);
				}
			}
			button = (Button) findViewById(R.id.button_next);
			button.setVisibility(mFloorNext !=null?View.VISIBLE:View.INVISIBLE);
			button.setText("");
			if (CopyOfMacroMap.this.mMall != null) {
				Mall.Floor floor = CopyOfMacroMap.this.mMall.mFloors.get(mFloorNext);
				if (floor != null) {
					button.setText("，　前往" + floor.mName);
					mNavigationButtons.setVisibility(View.VISIBLE);
				}
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = (CopyOfMacroMap.this.getWidth() - CopyOfMacroMap.this.mNavigationButtons.getWidth()) / 2;
			params.topMargin = CopyOfMacroMap.this.getHeight() - CopyOfMacroMap.this.mNavigationButtons.getHeight();
			params.leftMargin = 0;
			params.topMargin = CopyOfMacroMap.this.getHeight() - 200;
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			CopyOfMacroMap.this.mNavigationButtons.setLayoutParams(params);
		}
	}

	/**
	 * Receives a shop's numeric id, with MapSelected or MapUnselected after a tap, or with
	 * MapClickedLeft or MapClickedRight from the popup buttons.
	 */
	public static abstract interface OnMapEventListener {
		public abstract void OnMapEvent(int id, CopyOfMacroMap.OnMapEventType type);
	}

	public static enum OnMapEventType {
		MapClickedLeft, MapClickedRight, MapSelected, MapUnselected;
	}

	/**
	 * Reports the previous floor id, null if there was none, and the new one whenever
	 * Mall.setFloor switches floors.
	 */
	public static abstract interface OnMapFloorChangedListener {
		public abstract void OnMapFloorChanged(String from,
				String to);
	}

	public static abstract interface OnSetFloorEventListener {
		public abstract void OnSetFloor(String floorid,
				CopyOfMacroMap.MapLoadStatus status);
	}

	/**
	 * Called once a mall's floor list has been applied, before the default floor is selected.
	 */
	public static abstract interface OnSetMallEventListener {
		public abstract void OnSetMall(String mallid);
	}

	/**
	 * Copy of a shop's id, name, type and highlight flag.
	 */
	public class Poi {
		
		public int mId;
		public String mName;
		public boolean mSelected;
		public String mType;

		public Poi(int id, String name, String type, boolean selected) {
			this.mId = id;
			this.mName = name;
			this.mType = type;
			this.mSelected = selected;
		}
	}

	/**
	 * Popup over the selected shop showing its name and two buttons. Both report the shop's id,
	 * the share button as MapClickedLeft and the other as MapClickedRight, and neither does
	 * anything while no shop is set.
	 */
	class ShopPosition extends RelativeLayout {
		CopyOfMacroMap.Mall.Floor.Shop mShop;
		boolean mShow = false;

		public ShopPosition(Context context) {
			super(context);
			init();
		}

		public ShopPosition(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public ShopPosition(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		void init() {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.shopposition, this, true);
			
			ImageButton share = (ImageButton) findViewById(R.id.shop_share);
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((CopyOfMacroMap.this.mOnMapEventListener != null)
							&& (CopyOfMacroMap.ShopPosition.this.mShop != null)) {
						CopyOfMacroMap.this.mOnMapEventListener
								.OnMapEvent(
										CopyOfMacroMap.ShopPosition.this.mShop.mId,
										CopyOfMacroMap.OnMapEventType.MapClickedLeft);
					}
				}
			});
			ImageButton more = (ImageButton) findViewById(R.id.shop_more);
			more
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if ((CopyOfMacroMap.this.mOnMapEventListener != null)
									&& (CopyOfMacroMap.ShopPosition.this.mShop != null)) {
								CopyOfMacroMap.this.mOnMapEventListener
										.OnMapEvent(
												CopyOfMacroMap.ShopPosition.this.mShop.mId,
												CopyOfMacroMap.OnMapEventType.MapClickedRight);
							}
						}
					});
		}

		/**
		 * Remembers the shop for the buttons and shows its display text.
		 */
		void setShop(CopyOfMacroMap.Mall.Floor.Shop shop) {
			this.mShop = shop;
			setText(this.mShop.mDisplay);
		}

		void setText(String display) {
			TextView text = (TextView) findViewById(R.id.shop_display);
			text.setText(display);
		}
	}
}

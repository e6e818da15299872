package cn.com.brivitra.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.com.brivitra.tools.Constant;
import cn.com.brivitra.tools.Data;
import cn.com.brivitra.tools.OffsetDialog;

import com.ixvolix.macromap.CopyOfMacroMap;
import com.ixvolix.macromap.TitlebarActivity;
import com.ixvolix.macromap.location.WifiPositionController;
import com.obrilio.locationservice.IndoorLocation;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Indoor map of the mall Data.MALL_ID under the screen's title. A tapped shop's popup opens its
 * detail page or shares its name; a shop handed over by the detail page is marked on its floor. On
 * screens with positioning the Wi-Fi position is drawn, moved by the mall's offsets and the user's
 * correction.
 */
public class MapRenderActivity extends TitlebarActivity implements CopyOfMacroMap.OnMapEventListener,
		CopyOfMacroMap.OnSetMallEventListener, CopyOfMacroMap.OnSetFloorEventListener,
		WifiPositionController.PositionListenerDelegate {

	private CopyOfMacroMap macroMap;
	private WifiPositionController positionController;
	/**
	 * Handed over by the detail page; cleared once its shop is marked, so later loads of that
	 * floor mark nothing.
	 */
	private String shopId;
	private String shopFloorId;
	/**
	 * Read once from the getMapOffset asset and added to every position; both stay 0 if reading
	 * fails.
	 */
	private float mapOffsetX;
	private float mapOffsetY;
	/**
	 * Null until the first position inside this mall arrives, so a correction made before then
	 * draws nothing.
	 */
	private IndoorLocation location;
	private String locationFloorId;

	public String getMapTitle() {
		return "";
	}

	public boolean isPosition() {
		return false;
	}

	/** Asset holding {"x":..,"y":..}, added to every position. */
	public String getMapOffset() {
		return null;
	}

	public String getDefaultFloor() {
		return null;
	}

	/** Building-floor ids of the positioning server to floor ids; null when they are the same. */
	public Map<String, Integer> getPositionMapping() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		macroMap = new CopyOfMacroMap(this);
		setContentView(macroMap);
		setTitle(getMapTitle());
		Bundle bundle = getIntent().getBundleExtra("bundle");
		if (bundle != null) {
			shopId = bundle.getString("shopid");
			shopFloorId = bundle.getString("floorid");
		}
		// Listeners are set before setMall is called, so its callbacks reach this activity.
		macroMap.setOnMapEventListener(this);
		macroMap.setOnSetMallEventListener(this);
		macroMap.setOnSetFloorEventListener(this);
		macroMap.setMall(Data.MALL_ID, getMapTitle());
		// Loads the mall's floors.
		macroMap.setMall(Data.MALL_ID);
		if (isPosition()) {
			readMapOffset();
			positionController = new WifiPositionController(getApplication());
			positionController.setOnPositionListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (positionController != null) {
			positionController.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (positionController != null) {
			positionController.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (positionController != null) {
			positionController.destory();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isPosition()) {
			menu.add("位置校正");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item opens the correction dialog, since the correction is the only item added. The
		// dialog's values are not used here; showPosition rereads the correction from the
		// OFFSETCONFIG preferences.
		new OffsetDialog(this, "位置校正", new OffsetDialog.OnCustomDialogListener() {
			@Override
			public void back(float offsetX, float offsetY) {
				if (location != null) {
					showPosition();
				}
			}
		}).show();
		return true;
	}

	/**
	 * The floor the map opens on: the handed-over shop's, else the screen's default, else the one
	 * the mall gives index 0.
	 */
	@Override
	public void OnSetMall(String mallid) {
		String floor = shopFloorId != null ? shopFloorId : getDefaultFloor();
		if (floor != null) {
			macroMap.setDefaultFloor(floor);
		}
	}

	/**
	 * A floor shown: its public services are drawn, and the handed-over shop is marked on its floor.
	 */
	@Override
	public void OnSetFloor(String floorid, CopyOfMacroMap.MapLoadStatus status) {
		// The work is done for every status except onFloorDrawed.
		if (status == CopyOfMacroMap.MapLoadStatus.onFloorDrawed) {
			return;
		}
		// Null while the floor on screen is still loading, when another floor's load ends first.
		if (macroMap.getCurPublicService() != null) {
			for (String type : macroMap.getCurPublicService()) {
				macroMap.showPublicService(type, false);
			}
		}
		if (shopId != null && floorid.equals(shopFloorId)) {
			String shop = shopId;
			// Cleared before setShop, so the shop is marked only once.
			shopId = null;
			macroMap.setShop(floorid, shop);
		}
	}

	@Override
	public void OnMapEvent(int id, CopyOfMacroMap.OnMapEventType type) {
		if (type == CopyOfMacroMap.OnMapEventType.MapClickedRight) {
			Intent intent = new Intent(this, PageActivity.class);
			intent.putExtra("shopid", String.valueOf(id));
			startActivity(intent);
		} else if (type == CopyOfMacroMap.OnMapEventType.MapClickedLeft) {
			// Shares the name of the POI with the tapped id; an id with no POI shares nothing.
			for (CopyOfMacroMap.Poi poi : macroMap.getPoiList()) {
				if (poi.mId == id) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, poi.mName);
					startActivity(Intent.createChooser(intent, "分享"));
				}
			}
		}
	}

	@Override
	public void onPositionReceived(final IndoorLocation indoorLocation, final String macroId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example: with mapping {"B1": 3}, a position on "B1" is drawn on floor "3".
				Map<String, Integer> mapping = getPositionMapping();
				if (mapping == null) {
					locationFloorId = macroId;
				} else if (mapping.get(macroId) != null) {
					locationFloorId = String.valueOf(mapping.get(macroId));
				} else {
					// Another building than this mall's.
					return;
				}
				location = indoorLocation;
				showPosition();
			}
		});
	}

	@Override
	public void onError(final int code) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MapRenderActivity.this, "定位失败，错误码：" + code, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onNotification(int code) {
	}

	private void showPosition() {
		SharedPreferences sp = getSharedPreferences(Constant.OFFSETCONFIG, MODE_PRIVATE);
		// Example: x 10, asset offset 2.5 and stored correction -1 give 11.5. No stored correction
		// counts as 0.
		macroMap.setPosition(locationFloorId, location.x + mapOffsetX + sp.getFloat(Constant.OFFSET_X, 0),
				location.y + mapOffsetY + sp.getFloat(Constant.OFFSET_Y, 0));
	}

	private void readMapOffset() {
		try {
			InputStream input = getAssets().open(getMapOffset());
			// The "\\A" delimiter reads the whole asset as one token. An empty asset throws here,
			// which leaves the offsets at 0.
			JSONObject offset = new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
			input.close();
			mapOffsetX = (float) offset.optDouble("x", 0);
			mapOffsetY = (float) offset.optDouble("y", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

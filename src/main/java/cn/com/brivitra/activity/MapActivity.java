/*
 * Shows a map inside a sliding menu container. onCreate builds a two-child horizontal scroller (a
 * transparent placeholder and the map page), unpacks a bundled tile cache to external storage when
 * needed, adds a tiled basemap, and places picture markers on a lazily created graphics layer.
 * Each marker carries a "mallid" string and a "mallname" drawable resource id. A tap shows a
 * callout for the marker under the finger, and tapping the callout stores the id in Data.MALL_ID
 * and opens the activity that Data.getMallActivity returns. The back key closes an open menu
 * first, and otherwise needs a second press within one second to end the process.
 */
package cn.com.brivitra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.brivitra.tools.Back;
import cn.com.brivitra.tools.Data;
import cn.com.brivitra.tools.ImageTools;
import cn.com.brivitra.tools.MenuHorizontalScrollView;
import cn.com.brivitra.tools.MenuListAdapter;

import com.esri.android.map.Callout;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class MapActivity extends Activity {
    
    /**
     * Static and volatile because the UI thread and the Timer thread both write it; true means a
     * first back press happened less than one second ago, and the flag outlives any single
     * activity instance.
     */
    private static volatile Boolean backIsExit = false;// 记录返回键是否已经按过一次了
    
    private Button activity_map_view_btn_build_list;// 地图页面建筑物列表按钮
    private ProgressDialog activity_map_view_loading;// 加载提示框
    /**
     * Its background thread runs the one-second reset of backIsExit; it is created in onCreate and
     * cancelled in onDestroy.
     */
    private Timer backTimer;

    /**
     * Index 0 is the transparent left view and index 1 the map page, in the order
     * scrollView.initViews receives them.
     */
    private View[] children;// 保存左菜单和右菜单两个视图
    private Callout mCallout;
    private Button menuBtn;// 获得顶部的菜单按钮
    /**
     * Created on first use by GetGraphicLayer; selectPop reads this field directly, so initOverlay
     * must have run in onCreate before any tap arrives.
     */
    private GraphicsLayer mGraphicsLayer;// 定义一个图层
    private Intent intent;
    private LayoutInflater inflater;
    private MenuHorizontalScrollView scrollView;// 创建MenuHorizontalScrollView对象
                                                // ，为左右滑动的那个对象
    private MenuListAdapter menuListAdapter;// 创建MenuListAdapter对象，用于左滑动页面的listview的适配器
    private ListView menuList;
    /**
     * A TimerTask can be scheduled only once, so onKeyDown installs a new instance here before
     * each call to schedule.
     */
    private TimerTask timerTask;
    
    private View page_map_view;

    double map_anime_garden_a_longitude = 117.751844;
    double map_anime_garden_a_latitude = 39.126923;
    double map_anime_garden_b_longitude = 117.743642;
    double map_anime_garden_b_latitude = 39.131072;
    double map_anime_garden_c_longitude = 117.746966;
    double map_anime_garden_c_latitude = 39.129827;
    double map_business_street_longitude = 117.751997;
    double map_business_street_latitude = 39.127371;
    double map_control_center_longitude = 117.803782;
    double map_control_center_latidude = 39.164946;

    /**
     * Found inside page_map_view in onCreate; every lifecycle and listener method below assumes it
     * is set.
     */
    private MapView mMapView = null;

    public MenuHorizontalScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Adds five markers, each at projected x/y with the same pin drawable, a string id, and a
     * drawable id that later becomes the callout image. Nothing checks for existing graphics, so a
     * second call would duplicate every marker.
     */
    public void initOverlay() {
        GraphicsLayer tempLayer = GetGraphicLayer();

        Graphic g2 = creGraphic(13107397.446529325,
                4738975.204062711, R.drawable.map_poi, "5",
                R.drawable.activity_map_building_happy_mall_bussiness_street);
         Graphic g3 = creGraphic(13106399.970679617,
                 4739736.312042684, R.drawable.map_poi, "6",
                 R.drawable.activity_map_building_successfully_building);
         Graphic g4 = creGraphic(13106855.165942144,
                 4739509.883303855, R.drawable.map_poi, "7",
                 R.drawable.activity_map_building_animation_industrial_park);
         Graphic g5 = creGraphic(13107334.61120226,
                 4739023.447605102, R.drawable.map_poi, "8",
                 R.drawable.activity_map_building_happy_mall);
         Graphic g6 = creGraphic(13108599.836396478,
                 4739020.266298402, R.drawable.map_poi, "10",
                 R.drawable.activity_map_building_service_building);
        
        tempLayer.addGraphic(g2);
        tempLayer.addGraphic(g3);
        tempLayer.addGraphic(g4);
        tempLayer.addGraphic(g5);
        tempLayer.addGraphic(g6);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 首先为scrollview加载布局文件
        inflater = LayoutInflater.from(this);
        // The scroll container becomes the content view; the map page is inflated on its own and
        // passed to the scroller as a child rather than set directly.
        setContentView(inflater.inflate(R.layout.menu_scroll_view, null));

        scrollView = (MenuHorizontalScrollView) findViewById(R.id.mScrollView);
        // 向左拉动后打开的页面菜单的适配器
        menuListAdapter = new MenuListAdapter(this, 1);
        menuList = (ListView) findViewById(R.id.menuList);
        menuList.setAdapter(menuListAdapter);

        // 向右拉动后打开的页面
        page_map_view = inflater.inflate(R.layout.map_view, null);

        // 获得顶部的btn
        menuBtn = (Button) page_map_view.findViewById(R.id.activity_map_view_btn_menu);
        // Both top buttons share one listener that dispatches on view id.
        menuBtn.setOnClickListener(onClickListener);

        activity_map_view_btn_build_list = (Button)page_map_view.findViewById(R.id.activity_map_view_btn_build_list);
        activity_map_view_btn_build_list.setOnClickListener(onClickListener);
        
        // 建立两个视图，一个是左滑动后视图，一个是默认初始化时候的视图
        View leftView = new View(this);
        leftView.setBackgroundColor(Color.TRANSPARENT);
        children = new View[] { leftView, page_map_view };
        // children must be built before this call, because the scroller receives the array as it
        // stands at this point.
        scrollView.initViews(children, new Back(menuBtn), menuList);
        // 设置按钮，方便滑动的速度
        scrollView.setMenuBtn(menuBtn);

        mMapView = (MapView) page_map_view.findViewById(R.id.map);
        // Runs synchronously on the main thread before any layer is added, so a first launch waits
        // for the asset copy and unzip to finish.
        createCache();
        mMapView.addLayer(new ArcGISTiledMapServiceLayer("http://cache1.arcgisonline.cn/arcgis/rest/services/ChinaOnlineCommunity/MapServer"));
        // centerAt takes latitude and longitude in degrees; the markers in initOverlay are in the
        // map's projected units.
        mMapView.centerAt(39.147, 117.778, true);
        // Only postAction does work, logging the visible extent in map units after each zoom;
        // preAction is empty.
        mMapView.setOnZoomListener(new OnZoomListener() {
            @Override
            public void preAction(float pivotX, float pivotY, double factor) {
            }

            @Override
            public void postAction(float pivotX, float pivotY, double factor) {
                Envelope rExtent = new Envelope();
                mMapView.getExtent().queryEnvelope(rExtent);
                Log.w("ddddddddddd", rExtent.getXMin() + "--"
                        + rExtent.getYMin() + "--" + rExtent.getXMax() + "--"
                        + rExtent.getYMax());
            }
        });
        
        /**
         * 单击地图时为选中的标注物弹出泡泡
         */
        mMapView.setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public void onSingleTap(float x, float y) {
                Envelope rExtent = new Envelope();
                mMapView.getExtent().queryEnvelope(rExtent);
                // Raw screen pixels from the tap go to selectPop, which does the hit test against
                // the graphics layer.
                selectPop(x, y);
            }
        });
        //创建图层
        initOverlay();

        //返回建计时器
        backTimer = new Timer();
        // When it fires on the timer thread, it clears the exit flag and so closes the
        // double-press window.
        timerTask = new TimerTask() {
            
            @Override
            public void run() {
                backIsExit = false;
            }
        };
    }

    /**
     * 按下返回键后进行的操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: a press at 0 s sets the flag and schedules a reset at 1 s, so a press at 0.6 s
        // ends the process, while a press at 1.2 s finds the flag cleared and only shows the toast
        // again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (scrollView.menuOut) {
                scrollView.clickMenuBtn();
                return true;
            } else {
                if (!backIsExit) {
                    backIsExit = true;
                    Toast toast = Toast.makeText(MapActivity.this, "再按一次返回键退出程序！", Toast.LENGTH_SHORT);
                    toast.show();
                    if (timerTask == null) {
                        timerTask.cancel();                        
                    }
                    
                    // Timer.schedule throws IllegalStateException for a task that was already
                    // scheduled, so a fresh task is made before each schedule.
                    if (timerTask != null) {
                        timerTask = new TimerTask() {
                            
                            @Override
                            public void run() {
                                backIsExit = false;
                            }
                        };
                    }
                    // 1000 ms is the window in which a second back press exits.
                    backTimer.schedule(timerTask, 1000L);
                } else {
                    // 用户退出处理
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    finish();
                }
            }
            // Back is consumed in every branch, so the default handling in super.onKeyDown never
            // finishes the activity on its own.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 选中楼盘弹出泡泡
     * 
     * @param screenX
     * @param screenY
     */
    public void selectPop(float screenX, float screenY) {
        // Taps before the map reports loaded are ignored, so no callout appears.
        if (mMapView.isLoaded()) {// 这里判断数据是否已加载完成
            // Tolerance is 2 pixels around the tap; when several markers overlap, only the first
            // returned id is used.
            int[] iDs = mGraphicsLayer.getGraphicIDs(screenX, screenY, 2);
            if ((iDs != null) && (iDs.length > 0)) {
                int firstHitID = iDs[0];
                Graphic gr = mGraphicsLayer.getGraphic(firstHitID);
                // The cast holds for graphics built by creGraphic, which always uses a Point
                // geometry.
                Point pointVar = (Point) gr.getGeometry();
                // The point goes to screen coordinates here and back through toMapPoint in show,
                // so the callout is anchored at the marker's map position.
                pointVar = mMapView.toScreenPoint(pointVar);

                mCallout = mMapView.getCallout();
                mCallout.setStyle(R.xml.countypop);
                String mallId = (String) gr.getAttributeValue("mallid");
                // "mallname" holds a drawable resource id that creGraphic stored as an int, not
                // text; getPopView sets it as an image.
                Integer mallName = (Integer) gr.getAttributeValue("mallname");
                mCallout.setContent(getPopView( mallId, mallName));
                mCallout.show(mMapView.toMapPoint(pointVar));
            }
        }
    }

    public void setScrollView(MenuHorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * The back timer's thread ends with the screen, and with it any pending reset of the flag.
     */
    protected void onDestroy() {
        super.onDestroy();
        // backIsExit is static, so it is cleared here so that a later MapActivity again needs two
        // presses to exit.
        backTimer.cancel();
        backIsExit = false;
    }

    /**
     * mapview暂停
     */
    protected void onPause() {
        super.onPause();
        // MapView pause and unpause are tied to the activity lifecycle, here and in onResume.
        mMapView.pause();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
        mMapView.unpause();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Converts the tap to map units and adds a marker that uses the business-street drawable as
     * its pin and 0 as its mallname.
     */
    private void AddNewGraphic(float screenX, float screenY) {
        GraphicsLayer tempLayer = GetGraphicLayer();
        // make sure it's initialized and still visible
        if (tempLayer == null || !tempLayer.isInitialized()
                || !tempLayer.isVisible())
            return;

        Point pt = mMapView.toMapPoint(new Point(screenX, screenY));

        Map<String, Object> attr = new HashMap<String, Object>();
        Graphic gp1 = creGraphic(pt.getX(), pt.getY(),
                R.drawable.activity_map_building_happy_mall_bussiness_street,
                "5", 0);
        Log.w("AddNewGraphic", pt.getX() + "--" + pt.getY());
        tempLayer.addGraphic(gp1);
    }

    /**
     * Extracts when the target folder is missing or holds at most two entries: a folder with 2
     * entries counts as incomplete and is refilled, while 3 or more skips the work. The asset is
     * copied in 1 KB chunks, unzipped into the folder, and then deleted. On IOException the stack
     * trace is printed and the File is still returned.
     */
    private File createCache() {
        File file = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/arcgis/layer");
            if (!file.exists() || (file.exists() && file.listFiles().length <= 2)) {
                file.mkdirs();
                File cacheZip = new File(file, "cache.zip");
                input = getAssets().open("cache.zip");
                output = new FileOutputStream(cacheZip);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                Unzip(cacheZip, file.getAbsolutePath() + "/");
                // Removing the archive keeps it out of the entry count that the check above uses
                // on the next launch.
                cacheZip.delete();
            } 
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Loads the drawable, passes 70 and 96 to ImageTools.zoomDrawable for the marker symbol, and
     * attaches both values under the attribute keys that selectPop and SelectOneGraphic read back.
     */
    private Graphic creGraphic(double x, double y, int drawable,
            String mallId, int mallName) {
        Map<String, Object> attr = new HashMap<String, Object>();
        Drawable image = getBaseContext().getResources().getDrawable(drawable);
        PictureMarkerSymbol sms = new PictureMarkerSymbol(ImageTools.zoomDrawable(image, 70, 96));

        Point pt = new Point(x, y);
        attr.put("mallid", mallId);
        attr.put("mallname", mallName);
        Graphic g = new Graphic(pt, sms, attr);

        return g;
    }

    /**
     * Get overlay layer from map.
     */
    private GraphicsLayer GetGraphicLayer() {
        // The layer is added on top of the layers already present, and onCreate adds the basemap
        // before initOverlay, so markers draw above the tiles.
        GraphicsLayer layer = mGraphicsLayer;
        if (layer == null) {
            layer = new GraphicsLayer();
            mMapView.addLayer(layer);
            mGraphicsLayer = layer;
        }
        return layer;
    }

    /**
     * Get Graphics from a given position.
     * 
     * @param xScreen
     * @param yScreen
     * @param layer
     */
    private Graphic GetGraphicsFromLayer(double xScreen, double yScreen,
            GraphicsLayer layer) {
        try {
            Graphic returnGr = null;

            int[] idsArr = layer.getGraphicIDs();

            double x = xScreen;
            double y = yScreen;
            for (int i = 0; i < idsArr.length; i++) {
                Graphic gpVar = layer.getGraphic(idsArr[i]);
                if (gpVar != null) {
                    Point pointVar = (Point) gpVar.getGeometry();
                    pointVar = mMapView.toScreenPoint(pointVar);
                    double x1 = pointVar.getX();
                    double y1 = pointVar.getY();
                    double w = 60;
                    double h = 150;

                    Log.w("pointVar", x1 + "----" + y1);

                    if ((x < (x1 + h) && x > (x1 - h))
                            && (y < (y1 + w) && y > (y1 - w))) {
                        returnGr = gpVar;
                        break;
                    }
                }
            }
            return returnGr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据数据动态生成泡泡内容
     * 
     * @param mallId
     * @param mallName
     */
    private View getPopView(final String mallId, int mallName) {
        // Builds a fresh callout view on each call; mallName must be a valid drawable resource id
        // for setImageResource.
        View view = LayoutInflater.from(this).inflate(R.layout.sqmi, null);
        ImageView number = (ImageView) view.findViewById(R.id.family_photo);
        number.setImageResource(mallName);

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Data.MALL_ID is set before the Intent is built, so the chosen activity class and
                // the next screen both see the tapped id.
                Data.MALL_ID = mallId;
                Log.w("sdf", Data.MALL_ID);
                Intent intent = new Intent(MapActivity.this, Data.getMallActivity(Data.MALL_ID));
                startActivity(intent);
            }
        });
        return view;
    }

    /**
	 * 初始化并显示加载提示框
	 * @param context
	 */
	private void initProgressDialogLoading(Context context) {
        // Each call creates and shows a new dialog and keeps it in activity_map_view_loading;
        // nothing here dismisses it.
        activity_map_view_loading = new ProgressDialog(context);
        activity_map_view_loading.setMessage("正在加载地图，请稍后...");
        activity_map_view_loading.show();
	}

    /**
     * 选中楼盘标注物响应事件
     * 
     * @param screenX
     * @param screenY
     */
    private void SelectOneGraphic(float screenX, float screenY) {

        // Unlike selectPop, this uses the pixel-box hit test and opens the mall screen directly
        // without showing a callout.
        GraphicsLayer tempLayer = GetGraphicLayer();
        // make sure it's initialized and still visible
        if (tempLayer == null || !tempLayer.isInitialized()
                || !tempLayer.isVisible())
            return;

        Graphic result = GetGraphicsFromLayer(screenX, screenY, tempLayer);
        if (result != null) {
            Data.MALL_ID = (String) result.getAttributeValue("mallid");
            Log.w("sdf", Data.MALL_ID);
            Intent intent = new Intent(this, Data.getMallActivity(Data.MALL_ID));
            startActivity(intent);
        }
    }

    /**
     * 解压zip文件
     * 
     * @param zipFile
     * @param descDir
     */
    @SuppressWarnings("rawtypes")
    private void Unzip(File zipFile, String descDir) {
        try {
            File pathFile = new File(descDir);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            ZipFile zip = new ZipFile(zipFile);
            for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                InputStream in = zip.getInputStream(entry);

                // 指定解压后的文件夹+当前条目的名称
                String outPath = (descDir + zipEntryName).replaceAll("\\*", "/");
                // 判断路径是否存在,不存在则创建文件路径
                File file = new File(outPath.contains("/") ? outPath
                        .substring(0, outPath.lastIndexOf('/')) : outPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // 判断文件全路径是否为文件夹,如果是上面已经创建,不需要解压
                if (new File(outPath).isDirectory()) {
                    continue;
                }
                System.out.println(outPath);

                OutputStream out = new FileOutputStream(outPath);
                byte[] buf1 = new byte[1024];
                int len;
                while ((len = in.read(buf1)) > 0) {
                    out.write(buf1, 0, len);
                }
                in.close();
                out.close();
            }
            zip.close();
            return;
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opening the building list also finishes this activity, so going back from the list does not
     * return to this map instance.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.activity_map_view_btn_menu:
                scrollView.clickMenuBtn();
                break;
            case R.id.activity_map_view_btn_build_list:
                intent = new Intent(MapActivity.this, ListActivity.class);
                startActivity(intent);
                finish();
            default:
                break;
            }
        }
    };
}

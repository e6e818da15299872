/*
 * Checks the map view's rules. Floors are listed by their index values, and setFloor and setMall
 * return -1 for unknown or null ids, leaving the selection as it was. Colours are read from
 * Palmap/configure.json on external storage, and defaults come back when that file is missing or
 * broken. A download cut short leaves no cache file. draw() lays out a 300x300 view, loads one
 * floor from a file and renders it into a bitmap so that single pixels can be checked.
 */
package com.ixvolix.macromap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The map's rules: floors in index order, unknown ids ignored, colours from the configure file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CopyOfMacroMapTest {
	/**
	 * The colour test writes this file and deletes it again.
	 */
	private final File config = new File(Environment.getExternalStorageDirectory(), "Palmap/configure.json");

	@Test
	public void floorsListInIndexOrderAndUnknownIdsChangeNothing() throws Exception {
		CopyOfMacroMap map = new CopyOfMacroMap(RuntimeEnvironment.getApplication());
		map.setMall("5", "M");
		// The index values 1, 2 and 0 sort the floors as 20, 18, 19; org.json accepts the unquoted
		// keys and single quotes.
		map.setJson(new JSONArray("[{id:'18',name:'1F',index:1},{id:'19',name:'2F',index:2},{id:'20',name:'B1',index:0}]"));
		String order = "";
		for (int i = 0; i < map.mFloorsAdapter.getCount(); i++) {
			order += map.mFloorsAdapter.getItem(i).mId + " ";
		}
		assertEquals("20 18 19 ", order);
		// After setJson the first floor in index order is selected.
		assertEquals("20", map.getFloorid());
		// 0 means the floor was found; the spinner moves to its place in index order, 2.
		assertEquals(0, map.setFloor("19"));
		assertEquals(2, map.mSpinner.getSelectedItemPosition());
		// An unknown id and null both return -1 and leave floor 19 selected.
		assertEquals(-1, map.setFloor("77"));
		assertEquals(-1, map.setFloor(null));
		assertEquals("19", map.getFloorid());
		assertEquals(2, map.mSpinner.getSelectedItemPosition());
		// Unknown and null mall ids return -1 and keep mall 5 and floor 19.
		assertEquals(-1, map.setMall("99"));
		assertEquals(-1, map.setMall(null));
		assertEquals("5", map.getMallid());
		assertEquals("19", map.getFloorid());
	}

	@Test
	public void configuredColoursAreUsedAndAMissingOrBrokenFileLeavesDefaults() throws Exception {
		// Sets the frame fill, the default shop fill and an override for shop category 7.
		write(config, "{style:{frame:{fillColor:'ff112233'},shop:{fillColor:'ff445566',category:{'7':'ff778899'}}}}");
		Bitmap map = draw();
		// (150, 150) lies in the category-7 shop, (90, 150) in the category-8 shop and (220, 150)
		// in the frame outside both shops.
		assertEquals(0xff778899, map.getPixel(150, 150));
		assertEquals(0xff445566, map.getPixel(90, 150));
		assertEquals(0xff112233, map.getPixel(220, 150));
		// Without the file the frame falls back to LTGRAY, and category 7 loses its colour.
		config.delete();
		map = draw();
		assertEquals(Color.LTGRAY, map.getPixel(220, 150));
		assertNotEquals(0xff778899, map.getPixel(150, 150));
		// A truncated file also leaves the defaults instead of failing the draw.
		write(config, "{style:");
		assertEquals(Color.LTGRAY, draw().getPixel(220, 150));
	}

	@Test
	public void aDownloadCutShortLeavesNoCacheBehind() throws Exception {
		// Each reply promises 100 bytes, as Content-Length: 100 or as a chunk of size 0x64 = 100,
		// but sends only a few bytes before closing.
		final String[] cut = { "Content-Length: 100\r\n\r\n[{id:'18',", "Transfer-Encoding: chunked\r\n\r\n64\r\n[{id:'18'," };
		// Port 0 lets the system pick a free port.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			@Override
			public void run() {
				try {
					for (String head : cut) {
						Socket s = server.accept();
						BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Reads the request headers up to the blank line before answering.
						while (!request.readLine().isEmpty()) {
						}
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + head).getBytes());
						s.close();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "floors");
		for (int i = 0; i < cut.length; i++) {
			// The file exists before each download, so its absence afterwards shows the download
			// removed it.
			file.createNewFile();
			new CopyOfMacroMap(RuntimeEnvironment.getApplication()).downloadJson("http://127.0.0.1:" + server.getLocalPort() + "/mall/5/floors", file);
			assertFalse(file.exists());
		}
		// Closing the socket also stops the server thread if it is still waiting in accept().
		server.close();
	}

	/**
	 * A 300x300 map of a 1000x600 frame holding a shop of category 7 in its middle and one of
	 * category 8 to the left, drawn after loading the floor the way a download does.
	 */
	private static Bitmap draw() throws Exception {
		CopyOfMacroMap map = new CopyOfMacroMap(RuntimeEnvironment.getApplication());
		// An exact 300x300 measure and layout give the view a size to draw into.
		int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		map.measure(size, size);
		map.layout(0, 0, 300, 300);
		map.setMall("5", "M");
		map.setFloor("18", "B1", 0);
		File floor = new File(RuntimeEnvironment.getApplication().getCacheDir(), "floor.json");
		// Each layer is [name, list of shapes], and each shape pairs a path with a list whose
		// fourth entry is the category id, 7 or 8.
		write(floor, "{id:'18',layers:{frame:['frame',[[" + rect(0, 0, 1000, 600) + ",[]]]],shop:['shop',[["
				+ rect(400, 250, 200, 100) + ",['','','','7',1]],[" + rect(100, 250, 200, 100)
				+ ",['','','','8',2]]]],public_service:['public_service',[]]}}");
		// 0 means the floor file was loaded for mall 5, floor 18.
		assertEquals(0, map.setJson("5", "18", floor));
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static String rect(int x, int y, int w, int h) {
		// Moves to the top-left corner, draws lines to the other three corners and closes the
		// path.
		return "[['M',[" + x + "," + y + "]],['L',[" + (x + w) + "," + y + "]],['L',[" + (x + w) + "," + (y + h)
				+ "]],['L',[" + x + "," + (y + h) + "]],['Z']]";
	}

	private static void write(File file, String text) throws Exception {
		// Creates the Palmap directory or the cache directory when it is missing.
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}

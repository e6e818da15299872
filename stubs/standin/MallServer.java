// Stand-in for the HTTP servers the app calls (mallapi.example, mallmap.example, m.weather.com.cn):
// one loopback server reached as the JVM's HTTP proxy, answering from the data files in stubs/data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallServer implements HttpHandler {
	private static final Pattern WEATHER = Pattern.compile("/atad/(\\w+)\\.html");
	private static final Pattern SHOPS = Pattern.compile("/mall/(\\w+)/shops");
	private static final Pattern SHOP = Pattern.compile("/shop/(\\w+)");
	private static final Pattern FLOORS = Pattern.compile("/mall/(\\w+)/floors");
	private static final Pattern FLOOR = Pattern.compile("/mall/(\\w+)/floor/(\\w+)");

	private final HttpServer server;
	private final File dataDir = new File(System.getProperty("standin.data", "stubs/data"));

	private MallServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static MallServer start(int port) throws IOException {
		return new MallServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Object body;
		try {
			body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
		} catch (Exception e) {
			body = null;
		}
		int status = body == null ? 404 : 200;
		byte[] bytes = (body == null ? "{\"error\":\"not found\"}" : body.toString()).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The JSON answer for a path, or null when the thing asked for is unknown. */
	private Object answer(String path, Map<String, String> q) throws IOException, JSONException {
		Matcher m;
		if ((m = WEATHER.matcher(path)).matches()) {
			JSONObject city = object("weather.json").optJSONObject(m.group(1));
			return city == null ? null : new JSONObject().put("weatherinfo", city);
		}
		if (path.equals("/category"))
			return array("categories.json");
		if ((m = SHOPS.matcher(path)).matches())
			return shops(m.group(1), q);
		if ((m = SHOP.matcher(path)).matches()) {
			JSONArray shops = array("shops.json");
			for (int i = 0; i < shops.length(); i++)
				if (shops.getJSONObject(i).optString("id").equals(m.group(1)))
					return withoutRect(shops.getJSONObject(i));
			return null;
		}
		if ((m = FLOORS.matcher(path)).matches()) {
			JSONArray floors = object("floors.json").optJSONArray(m.group(1));
			if (floors == null)
				return null;
			JSONArray result = new JSONArray();
			for (int i = 0; i < floors.length(); i++) {
				JSONObject f = floors.getJSONObject(i);
				result.put(new JSONObject().put("id", f.getString("id")).put("name", f.getString("name"))
						.put("index", f.getInt("index")));
			}
			return result;
		}
		if ((m = FLOOR.matcher(path)).matches())
			return floor(m.group(1), m.group(2));
		return null;
	}

	private JSONObject shops(String mallId, Map<String, String> q) throws IOException, JSONException {
		JSONObject floors = object("floors.json");
		boolean all = "1".equals(q.get("fromall"));
		if (!all && !floors.has(mallId))
			return null;
		String keywords = q.containsKey("keywords") ? q.get("keywords").toLowerCase() : "";
		String categoryId = q.containsKey("categoryid") ? q.get("categoryid") : "-1";
		int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
		int start = q.containsKey("start") ? Integer.parseInt(q.get("start")) : 0;
		// Category names of the chosen category: a shop matches its own id or any sub-category of it.
		JSONArray categories = array("categories.json");
		String topName = null;
		Map<String, String> parentOf = new HashMap<String, String>();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject c = categories.getJSONObject(i);
			parentOf.put(c.getString("id"), c.getString("category"));
			if (c.getString("id").equals(categoryId) && c.getString("category").equals(c.getString("sub_category")))
				topName = c.getString("category");
		}
		// Display names of every floor, by floor id.
		Map<String, String> floorNames = new HashMap<String, String>();
		for (Iterator<String> it = floors.keys(); it.hasNext();) {
			JSONArray list = floors.getJSONArray(it.next());
			for (int i = 0; i < list.length(); i++)
				floorNames.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i).getString("name"));
		}
		JSONArray shops = array("shops.json");
		JSONArray result = new JSONArray();
		int matched = 0;
		for (int i = 0; i < shops.length(); i++) {
			JSONObject s = shops.getJSONObject(i);
			if (!all && !s.optString("mall_id").equals(mallId))
				continue;
			if (!keywords.isEmpty() && !s.optString("show_name").toLowerCase().contains(keywords)
					&& !s.optString("english_name").toLowerCase().contains(keywords))
				continue;
			String cat = s.optString("category");
			if (!categoryId.equals("-1") && !cat.equals(categoryId)
					&& (topName == null || !topName.equals(parentOf.get(cat))))
				continue;
			if (matched++ < start || result.length() >= count)
				continue;
			JSONObject item = withoutRect(s);
			String floorId = s.optString("floor_id");
			if (floorId.isEmpty())
				floorId = s.optString("flooor_id");
			item.put("floor", floorNames.containsKey(floorId) ? floorNames.get(floorId) : "");
			result.put(item);
		}
		return new JSONObject().put("shops", result);
	}

	private JSONObject floor(String mallId, String floorId) throws IOException, JSONException {
		JSONArray floors = object("floors.json").optJSONArray(mallId);
		JSONObject f = null;
		for (int i = 0; floors != null && i < floors.length(); i++)
			if (floors.getJSONObject(i).getString("id").equals(floorId))
				f = floors.getJSONObject(i);
		if (f == null)
			return null;
		JSONArray frames = new JSONArray().put(unit(rectPath(f.getJSONArray("frame")), new JSONArray()));
		JSONArray shopUnits = new JSONArray();
		JSONArray shops = array("shops.json");
		for (int i = 0; i < shops.length(); i++) {
			JSONObject s = shops.getJSONObject(i);
			JSONArray r = s.optJSONArray("rect");
			if (r == null || !s.optString("mall_id").equals(mallId) || !s.optString("floor_id").equals(floorId))
				continue;
			String name = s.optString("show_name");
			if (name.isEmpty())
				name = s.optString("english_name");
			JSONArray center = new JSONArray().put(r.getDouble(0) + r.getDouble(2) / 2).put(r.getDouble(1) + r.getDouble(3) / 2);
			JSONArray info = new JSONArray().put(name).put(center).put("").put(s.optString("category")).put(s.getInt("id"));
			shopUnits.put(unit(rectPath(r), info));
		}
		JSONArray services = new JSONArray();
		JSONArray ps = f.optJSONArray("services");
		for (int i = 0; ps != null && i < ps.length(); i++) {
			JSONObject p = ps.getJSONObject(i);
			services.put(unit(new JSONArray().put(p.getDouble("x")).put(p.getDouble("y")),
					new JSONArray().put(p.getString("name")).put(p.getString("type"))));
		}
		JSONObject layers = new JSONObject().put("frame", new JSONArray().put("frame").put(frames))
				.put("shop", new JSONArray().put("shop").put(shopUnits))
				.put("public_service", new JSONArray().put("public_service").put(services));
		return new JSONObject().put("id", f.getString("id")).put("name", f.getString("name"))
				.put("alias", f.optString("alias")).put("index", f.getInt("index")).put("layers", layers);
	}

	private static JSONArray unit(JSONArray path, JSONArray info) {
		return new JSONArray().put(path).put(info);
	}

	/** [x,y,w,h] as a closed path: M, four L (the last back to the start), Z. */
	private static JSONArray rectPath(JSONArray r) throws JSONException {
		double x = r.getDouble(0), y = r.getDouble(1), x2 = x + r.getDouble(2), y2 = y + r.getDouble(3);
		return new JSONArray().put(cmd("M", x, y)).put(cmd("L", x2, y)).put(cmd("L", x2, y2)).put(cmd("L", x, y2))
				.put(cmd("L", x, y)).put(new JSONArray().put("Z"));
	}

	private static JSONArray cmd(String c, double x, double y) throws JSONException {
		return new JSONArray().put(c).put(new JSONArray().put(x).put(y));
	}

	private static JSONObject withoutRect(JSONObject s) throws JSONException {
		JSONObject copy = new JSONObject(s.toString());
		copy.remove("rect");
		return copy;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8");
	}

	private JSONObject object(String name) throws IOException, JSONException {
		return new JSONObject(read(name));
	}

	private JSONArray array(String name) throws IOException, JSONException {
		return new JSONArray(read(name));
	}
}

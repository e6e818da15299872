package cn.com.brivitra.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrilio.locationservice.services.LocationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.MallServer;
import standin.PositionServer;

/**
 * The host's part for runs and tests on Robolectric: the stand-in servers on loopback, HTTP routed
 * to them through the JVM proxy settings, activities and services started the way Android starts
 * them, and the main looper run while the app's background threads work in real time.
 */
public class Host {
	/**
	 * Controllers of services created by runServices and not yet destroyed, kept so a later stop
	 * intent can find the one it names.
	 */
	private static final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	/** Starts the servers once per JVM; the system property marks them across Robolectric sandboxes. */
	public static void startServers() throws Exception {
		// A set http.proxyPort means the servers already run in this JVM; system properties
		// outlive a Robolectric sandbox, static fields do not.
		if (System.getProperty("http.proxyPort") != null) {
			return;
		}
		// Port 0 lets the system pick a free port, read back below for the proxy setting.
		MallServer mall = MallServer.start(0);
		Application app = RuntimeEnvironment.getApplication();
		// Listens at the address and port the app reads from its own resources.
		PositionServer.start(app.getString(R.string.position_server_adress),
				Integer.parseInt(app.getString(R.string.position_server_port)));
		// Sends the app's plain HTTP requests to the mall server whatever host they name. Set
		// last, so the guard above sees it only once both servers run.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mall.getPort()));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		// The class comes from the intent's component, so an intent without one throws here.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Launches the activity the app started last, or returns null when it started none. */
	public static <T extends Activity> T follow() throws ClassNotFoundException {
		// Each call consumes one started intent, so every started activity is followed at most
		// once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Intents without a component, such as a chooser, are consumed and give null.
		return intent == null || intent.getComponent() == null ? null : Host.<T>launch(intent);
	}

	/** Creates the services the app started and destroys the ones it stopped, as Android would. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		// Stops are applied before starts within one call, so a stop and a restart in the same
		// step leave one new instance.
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			// Iterates over a copy because matching controllers are removed inside the loop. Every
			// instance of the named class is destroyed.
			for (ServiceController<? extends Service> service : new ArrayList<ServiceController<? extends Service>>(services)) {
				if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
					service.destroy();
					services.remove(service);
				}
			}
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// Only LocationService is created; other started services are consumed and dropped.
			if (LocationService.class.getName().equals(intent.getComponent().getClassName())) {
				services.add(Robolectric.buildService(LocationService.class, intent).create());
			}
		}
	}

	/** Runs the main looper in 50 ms steps of app time until done is true or the real timeout ends. */
	public static boolean waitFor(Callable<Boolean> done, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Advances the looper's clock 50 ms and runs what came due, so delayed posts fire
			// although little real time passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			runServices();
			// done is checked before the deadline, so a timeout of 0 still makes one step and one
			// check.
			if (done.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Real time for the worker threads whose results are posted back to the main looper.
			Thread.sleep(10);
		}
	}

	/** Runs the main looper for ms of real time. */
	public static void run(long ms) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/** The texts of the visible text views of the activity's window, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false when the view or any ancestor is hidden, so a hidden group drops its
		// whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}

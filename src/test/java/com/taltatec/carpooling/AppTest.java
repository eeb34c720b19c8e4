package com.taltatec.carpooling;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.taltatec.carpooling.passengers.CustomWebView;
import com.taltatec.server.CarpoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Base of the app's tests: a fresh replacement server per test, and the steps a person takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected CarpoolServer server;

	@Before
	public void startServer() {
		// Robolectric otherwise runs the loading dialog's endless rotation inside every idle(), which never returns.
		ShadowView.setUseRealViewAnimations(true);
		server = CarpoolServer.start(0);
		System.setProperty("carpool.server", server.baseUrl());
	}

	/** Every screen a test started: their onDestroy stops the app's Timer polls, which finish() alone does not reach here. */
	private static final List<Activity> started = new ArrayList<Activity>();

	@After
	public void stopServer() {
		for (Activity a : started) {
			try {
				ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
			} catch (RuntimeException e) {
				// already destroyed
			}
		}
		started.clear();
		server.stop();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs() {
		return app().getSharedPreferences("mConfig", Context.MODE_PRIVATE);
	}

	/** The manifest's LAUNCHER activity, started as the launcher starts it. */
	protected static Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertNotNull("no launcher activity", intent);
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T a = Robolectric.buildActivity(cls, intent).setup().get();
			started.add(a);
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity that {@code from} started last, started in turn. */
	protected static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		return start(intent);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's timers run for that long. */
	protected static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds: the app's server calls run on threads of their own. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out waiting for " + what);
	}

	protected static void waitForToast(final String text) {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The device's position, as the location service reports it. */
	protected static void position(double latitude, double longitude) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	/**
	 * Logs in through the app's own login screen: the page's SMS code comes from the server, and the page's
	 * HostApp.Login call goes to the screen's bridge. yonghu_lx "0" is a passenger, "1" a driver.
	 */
	protected String login(String mobile, String yonghu_lx) {
		ShadowToast.reset(); // a second login waits for its own "登录成功"
		// What the page's "get code" button asks of the server.
		com.taltatec.entity.Helper.HttpGet(server.baseUrl() + "/api/sms?mobile=" + mobile);
		String code = server.lastCode(mobile);
		Intent intent = new Intent(app(), CustomWebView.class);
		intent.putExtra("mUrl", yonghu_lx.equals("0") ? com.taltatec.entity.Helper.getChengkezucheUrl()
				: com.taltatec.entity.Helper.getSijizucheUrl());
		CustomWebView page = start(intent);
		WebView web = (WebView) page.findViewById(R.id.mCustomWebView);
		CustomWebView.CustomHostJsScope.Login(web, mobile, code, yonghu_lx, "web");
		waitForToast("登录成功");
		return prefs().getString(yonghu_lx.equals("0") ? "id" : "siji_id", null);
	}

	/** An account made through the server's own login call, as another device would make it; answers its id. */
	protected String register(String mobile, String yonghu_lx) throws Exception {
		com.taltatec.entity.Helper.HttpGet(server.baseUrl() + "/api/sms?mobile=" + mobile);
		String reply = com.taltatec.entity.Helper.HttpGet(com.taltatec.entity.Helper.getChengkezuchePostUrl(mobile,
				server.lastCode(mobile), yonghu_lx, "web"));
		return new org.json.JSONObject(reply).getJSONObject("items").getString("id");
	}

	/** The texts a screen shows, in order. */
	protected static String screenText(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}

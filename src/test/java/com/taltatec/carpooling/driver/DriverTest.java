package com.taltatec.carpooling.driver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.taltatec.carpooling.AppTest;
import com.taltatec.carpooling.MainActivity;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/** Driver screens: a driver with a vehicle logged in at Shenzhen, and a passenger who publishes near him. */
abstract class DriverTest extends AppTest {
	static final String DRIVER = "13900000001", PASSENGER = "13800000001";
	String sijiId, pid;
	ServiceController<OrderService> service;

	@After
	public void stopOrderService() {
		if (service != null) service.destroy();
		for (ActivityController<?> c : screens) c.destroy();
	}

	private final List<ActivityController<?>> screens = new ArrayList<>();

	/** Starts the screen as start() does, to be destroyed once it finishes, as the system does (its timers stop). */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Intent intent) throws Exception {
		reap();
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		screens.add(c.setup());
		return c.get();
	}

	<T extends Activity> T openNext(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", i);
		return open(i);
	}

	/** Destroys the screens that finished. */
	void reap() {
		for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext();) {
			ActivityController<?> c = it.next();
			if (c.get().isFinishing()) {
				c.destroy();
				it.remove();
			}
		}
	}

	/** The driver (named or not, with a vehicle) logged in through the app's login screen. */
	void driver(boolean named) throws Exception {
		String id = register(DRIVER, "1");
		if (named) Helper.HttpGet(Helper.get_gerenxinximod(id, "王师傅", "老王", "1"));
		Helper.HttpGet(Helper.get_gerenxinxi_cheliang(id, "大众", "粤B12345"));
		sijiId = login(DRIVER, "1");
		prefs().edit().putString("isFirstOpen", "not").commit();
		position(22.54, 114.06);
		pid = register(PASSENGER, "0");
	}

	/** Launcher -> chooser -> driver tile -> HomeDriver, once it has reported its position. */
	ActivityController<HomeDriver> home() {
		MainActivity chooser = next(launch());
		click(chooser, R.id.home5_driver);
		ActivityController<HomeDriver> home = Robolectric.buildActivity(HomeDriver.class,
				shadowOf(chooser).getNextStartedActivity()).setup();
		waitFor("position report", new Callable<Boolean>() {
			public Boolean call() {
				return Helper.HttpGet(Helper.get_fujinren_lt("114.06", "22.54", "0")).contains("\"" + sijiId + "\"");
			}
		});
		try {
			Thread.sleep(300); // the report's reply reaches the home's handler, which then reads today's orders
		} catch (InterruptedException e) {
		}
		idle();
		return home;
	}

	/** The driver's position as HomeDriver reports it, for tests that start deeper in. */
	void located() {
		Helper.HttpGet(Helper.get_weizhixinxi(sijiId, "x", "114.06", "22.54", "x"));
	}

	/** The passenger publishes a request of that type (0 booked, 1 now, 3 goods) near the driver; its xinxi_id. */
	String publish(String type, String from, String to, String juli) throws Exception {
		String c = enc("深圳市"), qj = "114.061", qw = "22.541", zj = "114.1", zw = "22.58";
		String url = type.equals("0") ? Helper.get_0_pc_yuyue_fb(pid, PASSENGER, enc(from), enc(to), "0", enc("2030-01-02 8:30"),
				juli, c, qj, qw, zj, zw) : type.equals("1") ? Helper.get_1_pc_yuyue_fb(pid, PASSENGER, enc(from), enc(to), "1", juli,
				c, qj, qw, zj, zw) : Helper.get_3_pc_yuyue_fb(pid, PASSENGER, enc(from), enc(to), "3", enc("书"), "50", juli, c, qj,
				qw, zj, zw);
		return new JSONObject(Helper.HttpGet(url)).getJSONObject("items").getString("id");
	}

	/** The driver's row of the first open request, as get_qudingdan lists it. */
	JSONObject openOrder() throws Exception {
		return new JSONObject(Helper.HttpGet(Helper.get_qudingdan(sijiId, "all"))).getJSONArray("items").getJSONObject(0);
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The passenger's side: the quoted row of request xinxi, as get_yixiangsiji lists it. */
	String quotedRow(String xinxi) throws Exception {
		String r = Helper.HttpGet(Helper.get_yixiangsiji(xinxi, pid));
		return new JSONObject(r).getJSONArray("items").getJSONObject(0).getString("id");
	}

	/** OrderService as the system runs it: made on the first start request, given every later one, listed as running. */
	OrderService runService() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(OrderService.class, i).create();
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(app(), OrderService.class);
				shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
						.setServices(new ArrayList<>(Collections.singletonList(info)));
			}
			service.get().onStartCommand(i, 0, 1);
		}
		return service.get();
	}

	static Notification notification(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** The intent a tap on the notification starts. */
	static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** waitFor for the service's polls, which come every 5 or 20 s. */
	static void await(String what, Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}
}

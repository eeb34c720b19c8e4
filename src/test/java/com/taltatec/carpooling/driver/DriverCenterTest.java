/*
 * Drives the driver's side: the personal centre reached from HomeDriver, the pushed-orders list,
 * vehicle editing, and the vehicle completion screen for a new account. The driver set up by
 * driver(true) has a name, a vehicle and a location that these screens read back. Checks follow
 * started intents, toasts and shared preferences, and some ask the server directly to confirm what
 * was saved.
 */
package com.taltatec.carpooling.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.taltatec.carpooling.MainActivity;
import com.taltatec.carpooling.R;
import com.taltatec.carpooling.chat.Chat;
import com.taltatec.carpooling.common.Line;
import com.taltatec.carpooling.common.More;
import com.taltatec.carpooling.common.MyOrder;
import com.taltatec.carpooling.common.MyWallet;
import com.taltatec.carpooling.passengers.CustomWebView;
import com.taltatec.entity.Helper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The driver centre, pushed orders and the vehicle screens. */
public class DriverCenterTest extends DriverTest {

	/**
	 * Fills brand and plate and submits; each field is refused when given only one character.
	 */
	private static void type(android.app.Activity a, String brand, String plate) {
		((EditText) a.findViewById(R.id.driver_vehicle_cheliang_pp)).setText(brand);
		((EditText) a.findViewById(R.id.driver_vehicle_chepai_hao)).setText(plate);
		click(a, R.id.driver_vehicle_submit);
	}

	@Test
	public void centreShowsTheDriverConnectsChatAndOpensEachRow() throws Exception {
		driver(true);
		HomeDriver home = home().get();
		click(home, R.id.home_driver_grzx);
		DriverCenter centre = openNext(home);
		assertEquals("王师傅", text(centre, R.id.personal_info_text));
		// The chat token arrives in the background; a value longer than 7 characters means it
		// replaced the "null" default.
		waitFor("chat token", new Callable<Boolean>() {
			public Boolean call() {
				return prefs().getString("siji_token", "null").length() > 7;
			}
		});
		assertEquals("Login Success " + prefs().getString("siji_token", ""), ShadowLog.getLogsForTag("Connect:").get(0).msg);

		// The two arrays are parallel, and three targets also get their extra checked: the city,
		// the longitude and the web page URL.
		int[] rows = {R.id.personal_order, R.id.personal_money, R.id.personal_jsq, R.id.personal_line, R.id.personal_msg,
				R.id.personal_pushorder, R.id.personal_invoice, R.id.personal_more};
		Class<?>[] opens = {MyOrder.class, MyWallet.class, DriverVehicle.class, Line.class, Chat.class, DriverPushOrder.class,
				CustomWebView.class, More.class};
		for (int i = 0; i < rows.length; i++) {
			click(centre, rows[i]);
			Intent next = shadowOf(centre).getNextStartedActivity();
			assertEquals(opens[i].getName(), next.getComponent().getClassName());
			if (opens[i] == Line.class) assertEquals("深圳市", next.getStringExtra("cityName"));
			if (opens[i] == Chat.class) assertEquals("114.06", next.getStringExtra("jd"));
			if (opens[i] == CustomWebView.class) assertEquals(Helper.get_gzh(), next.getStringExtra("mUrl"));
		}

		// With the real name blank, the centre shows the account number instead.
		prefs().edit().putString("siji_zhenshi_xm", "").commit();
		click(home, R.id.home_driver_grzx);
		DriverCenter unnamed = openNext(home);
		assertEquals(DRIVER, text(unnamed, R.id.personal_info_text));
		// Offline, a centre row starts nothing and shows the network toast.
		offline();
		click(unnamed, R.id.personal_order);
		assertEquals("网络不可用,请重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unnamed).getNextStartedActivity());
	}

	@Test
	public void pushedOrdersShowTheListOrTheNoDataText() throws Exception {
		driver(true);
		located();
		// Before any order is published, the no-data text shows and the list stays hidden.
		final DriverPushOrder none = open(new Intent(app(), DriverPushOrder.class));
		waitFor("no data", new Callable<Boolean>() {
			public Boolean call() {
				return none.findViewById(R.id.driver_push_order_nodata).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, none.findViewById(R.id.driver_push_order_listview).getVisibility());

		// Two orders are published, and the list keeps them in that order.
		publish("1", "福田站", "深圳北站", "8000");
		publish("0", "华强北", "深圳站", "5000");
		final DriverPushOrder pushed = open(new Intent(app(), DriverPushOrder.class));
		final ListView list = (ListView) pushed.findViewById(R.id.driver_push_order_listview);
		waitFor("the list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, pushed.findViewById(R.id.driver_push_order_nodata).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// The second row shows the second order's two places and its status text.
		assertEquals("华强北\n深圳站\n已评价\n", screenText(list.getAdapter().getView(1, null, list)));
	}

	@Test
	public void vehicleEditSavesForTheDriverAfterAVisitToThePassengerHome() throws Exception {
		driver(true);
		ActivityController<HomeDriver> home = home();
		click(home.get(), R.id.hd_chengke);
		// The passenger home writes currType 0, and restarting the driver home checks that the
		// vehicle edit below still saves for the driver.
		prefs().edit().putInt("currType", 0).commit(); // what the passenger home writes
		home.pause().stop().restart().start().resume(); // Back to the driver home
		click(home.get(), R.id.home_driver_grzx);
		DriverCenter centre = openNext(home.get());
		click(centre, R.id.personal_jsq);
		DriverVehicle vehicle = openNext(centre);
		assertEquals("大众", text(vehicle, R.id.driver_vehicle_cheliang_pp));
		assertEquals("粤B12345", text(vehicle, R.id.driver_vehicle_chepai_hao));
		type(vehicle, "丰田", "粤");
		assertEquals("车牌号码不能少于1个字符", ShadowToast.getTextOfLatestToast());
		type(vehicle, "丰", "粤B54321");
		assertEquals("车辆类型名称不能少于1个字符", ShadowToast.getTextOfLatestToast());
		type(vehicle, "丰田", "粤B54321");
		waitForToast("修改车辆信息成功");
		assertTrue(vehicle.isFinishing());
		assertEquals("粤B54321", prefs().getString("chepai_hao", ""));
		// A new SMS code and login fetch the account again, and the reply must carry the new
		// plate.
		Helper.HttpGet(server.baseUrl() + "/api/sms?mobile=" + DRIVER); // a later login brings the new vehicle
		assertTrue(Helper.HttpGet(Helper.getChengkezuchePostUrl(DRIVER, server.lastCode(DRIVER), "1", "web")).contains("粤B54321"));
	}

	@Test
	public void newDriverCompletesTheVehicleOrSwitchesAccount() throws Exception {
		register(DRIVER, "1");
		login(DRIVER, "1");
		// Marking the app as opened before skips the first-open screens, so launch leads to the
		// role chooser.
		prefs().edit().putString("isFirstOpen", "not").commit();
		MainActivity chooser = next(launch());
		click(chooser, R.id.home5_driver);
		DriverVehicleChange change = openNext(chooser);
		assertEquals("账户：" + DRIVER + "\n补充车辆信息后可成为司机", text(change, R.id.driver_vehicle_account));
		// A one-character plate is refused before anything is sent.
		type(change, "大众", "B");
		assertEquals("车牌号码不能少于1个字符", ShadowToast.getTextOfLatestToast());
		type(change, "大众", "粤B12345");
		waitForToast("修改车辆信息成功");
		assertTrue(change.isFinishing());
		// Once the vehicle is saved, the same driver button goes straight to HomeDriver.
		click(chooser, R.id.home5_driver);
		assertEquals(HomeDriver.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());

		DriverVehicleChange other = open(new Intent(app(), DriverVehicleChange.class));
		// Switching account clears the driver id and plate to empty strings, opens the
		// registration web page, and closes the screen.
		click(other, R.id.driver_vehicle_newlogin);
		assertEquals("", prefs().getString("siji_id", null));
		assertEquals("", prefs().getString("chepai_hao", null));
		Intent page = shadowOf(other).getNextStartedActivity();
		assertEquals(CustomWebView.class.getName(), page.getComponent().getClassName());
		assertEquals(Helper.getSijizucheUrl(), page.getStringExtra("mUrl"));
		assertTrue(other.isFinishing());
	}
}

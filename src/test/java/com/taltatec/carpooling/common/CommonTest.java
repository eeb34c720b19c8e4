package com.taltatec.carpooling.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.PlaceTable;
import com.baidu.mapapi.model.LatLng;
import com.taltatec.carpooling.AppTest;
import com.taltatec.carpooling.R;
import com.taltatec.carpooling.passengers.SearchLocation;
import com.taltatec.entity.Helper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Set;

/** Steps shared by the tests of the routes, orders, wallet and profile screens. */
public abstract class CommonTest extends AppTest {
	static final String CITY = "深圳市";

	/** Logs in; the role's home then stores currType as it opens (passengers/HomePassengers.java:172, driver/HomeDriver.java:100). */
	protected String as(String mobile, int type) {
		String id = login(mobile, String.valueOf(type));
		role(type);
		return id;
	}

	protected static void role(int type) {
		prefs().edit().putInt("currType", type).commit();
	}

	protected static Intent screen(Class<?> c, String... extras) {
		Intent i = new Intent(app(), c);
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return i;
	}

	/** Waits until the screen's loading dialog has closed. */
	protected static void loaded() {
		waitFor("the loading dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	protected static void toast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	protected static int rows(Activity a, int list) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	/** Row i of a list, as its adapter builds it. */
	protected static View row(Activity a, int list, int i) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getView(i, null, lv);
	}

	/**
	 * Runs a step that starts a reload, without running the UI thread, and waits for the server calls it started: until
	 * the UI thread takes their replies, the list's adapter must still hold the rows the list shows.
	 */
	protected static void rowsChangeOnTheUiThread(Activity a, int list, Runnable step) throws InterruptedException {
		String shown = rowsText(a, list);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		step.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(5000);
			}
		}
		assertEquals("rows changed off the UI thread", shown, rowsText(a, list));
	}

	private static String rowsText(Activity a, int list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < rows(a, list); i++) {
			b.append(screenText(row(a, list, i)));
		}
		return b.toString();
	}

	protected static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** Opens an address field's saved-address list (LineAdd) and taps entry i. */
	protected static void saved(Activity a, int field, int i) {
		click(a, field);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		idle();
	}

	/** SearchLocation's answer, handed back as it gives it: result 12/13/15/17 with "locationText" (passengers/SearchLocation.java:88-101). */
	protected static Intent searched(Activity a, int result, String place) {
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchLocation.class.getName(), search.getComponent().getClassName());
		shadowOf(a).receiveResult(search, result, new Intent().putExtra("locationText", place));
		idle();
		return search;
	}

	protected static void time(Activity a, int field, int hour, int minute) {
		click(a, field);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Adds a route on LineAdd for the current role: seats (passenger) or fare and two waypoints (driver). */
	protected static void route(String from, String to, String value, String... via) {
		LineAdd a = start(screen(LineAdd.class, "cityName", CITY)); // common/Line.java:99-102
		loaded();
		saved(a, R.id.line_add_begin, 4); // 点击输入地址
		searched(a, 12, from);
		saved(a, R.id.line_add_end, 4);
		searched(a, 13, to);
		for (int i = 0; i < via.length; i++) {
			saved(a, i == 0 ? R.id.line_add_center1 : R.id.line_add_center2, 4);
			searched(a, i == 0 ? 15 : 17, via[i]);
		}
		time(a, R.id.line_add_time_begin, 7, 5);
		time(a, R.id.line_add_time_end, 9, 30);
		a.<android.widget.EditText>findViewById(via.length > 0 ? R.id.line_add_pcf : R.id.line_add_zw).setText(value);
		click(a, R.id.line_add_submit);
		waitForToast("固定线路添加成功");
	}

	protected static JSONObject call(String url) {
		try {
			return new JSONObject(Helper.HttpGet(url));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The values of the keys, joined by "|". */
	protected static String keys(JSONObject o, String keys) {
		StringBuilder b = new StringBuilder();
		for (String k : keys.split(" ")) {
			b.append(b.length() == 0 ? "" : "|").append(o.optString(k));
		}
		return b.toString();
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A ride the passenger asked for (type "1" real-time, "3" parcel) and the driver won, made on the server with the calls
	 * the ride screens make; paid in cash when asked. Returns the order's id.
	 */
	protected static String ride(String p, String mobile, String d, String type, String from, String to, String price,
			boolean pay) throws Exception {
		LatLng q = PlaceTable.find(CITY, from).location, z = PlaceTable.find(CITY, to).location;
		String qj = "" + q.longitude, qw = "" + q.latitude, zj = "" + z.longitude, zw = "" + z.latitude;
		call(Helper.get_weizhixinxi(d, enc(from), qj, qw, enc(CITY)));
		String xinxi = call(type.equals("3") ? Helper.get_3_pc_yuyue_fb(p, mobile, enc(from), enc(to), type, enc("文件"),
				"100", "", enc(CITY), qj, qw, zj, zw) : Helper.get_1_pc_yuyue_fb(p, mobile, enc(from), enc(to), type, "",
				enc(CITY), qj, qw, zj, zw)).getJSONObject("items").getString("id");
		JSONArray offers = call(Helper.get_qudingdan(d, "all")).getJSONArray("items");
		String id = null;
		for (int i = 0; i < offers.length(); i++) {
			if (offers.getJSONObject(i).getString("xinxi_id").equals(xinxi)) {
				id = offers.getJSONObject(i).getString("id");
			}
		}
		call(Helper.get_baojia(id, price));
		call(Helper.get_xuanzesiji(id, xinxi));
		if (pay) {
			call(Helper.get_xianjinzhifu(xinxi, p));
		}
		return id;
	}
}

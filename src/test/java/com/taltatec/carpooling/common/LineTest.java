/*
 * Drives the route screens under Robolectric against the test server, using CommonTest helpers to
 * sign in, start screens with the city extra, and click or fill widgets. Each result is checked on
 * screen (texts, toasts, started intents) and on the server through call(Helper…). Each test signs
 * in its own phone number and builds its own addresses and routes, so the steps inside a test
 * depend on their order. The passenger (role 0) and driver (role 1) forms differ in which fields
 * LineAdd shows and requires.
 */
package com.taltatec.carpooling.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The routes menu, saved addresses, adding, editing, listing and deleting routes. */
public class LineTest extends CommonTest {

	@Test
	public void routesMenuOpensItsThreeScreensWithTheCity() throws Exception {
		as("13800000001", 0);
		// passengers/PersonalCenter.java:283-286 (driver/DriverCenter.java:295-297 alike)
		Line menu = start(screen(Line.class, "cityName", CITY));
		// The two arrays are parallel: index i pairs a menu button with the screen it must start,
		// and every one of them must forward the city name.
		int[] ids = { R.id.line_1, R.id.line_2, R.id.line_3 };
		Class<?>[] to = { LineAddress.class, LineAdd.class, LineList.class };
		for (int i = 0; i < 3; i++) {
			click(menu, ids[i]);
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(to[i].getName(), next.getComponent().getClassName());
			assertEquals(CITY, next.getStringExtra("cityName"));
		}
		// With the network marked unavailable, the add-route button starts nothing, so
		// getNextStartedActivity returns null and only a toast appears.
		offline();
		click(menu, R.id.line_2);
		assertNull(shadowOf(menu).getNextStartedActivity());
		toast("网络不可用,请重试");
	}

	@Test
	public void savedAddressesAreSearchedGeocodedStoredAndReloaded() throws Exception {
		// The returned id is the signed-in user's id, used below to query the server directly.
		String id = as("13800000002", 0);
		LineAddress a = start(screen(LineAddress.class, "cityName", CITY)); // common/Line.java:77-81
		// Waits for the screen's first load, so the labels read next are the loaded ones and not
		// the layout defaults.
		loaded();
		assertEquals("设置家的地址", text(a, R.id.home));
		click(a, R.id.home1);
		// The intent returned for the home slot carries type 10 and the shared
		// Helper.searchLocationText, so the search screen knows which slot it fills.
		Intent search = searched(a, 12, "深圳北站");
		assertEquals(10, search.getIntExtra("type", 0));
		assertEquals(Helper.searchLocationText, search.getStringExtra("locationText"));
		waitForToast("设置成功");
		click(a, R.id.xuexiao1);
		searched(a, 17, "深圳大学");
		waitForToast("设置成功");
		click(a, R.id.laojia1);
		searched(a, 15, "火星基地"); // a place the map does not know: nothing is stored
		toast("抱歉，请重新选择地址");
		assertEquals("设置老家地址", text(a, R.id.laojia));
		click(a, R.id.gongsi1);
		// The type extra differs per slot: 11 for the gongsi button and 14 for the laojia button,
		// while the home slot used 10.
		assertEquals(11, searched(a, 13, "深圳市民中心").getIntExtra("type", 0));
		waitForToast("设置成功");
		click(a, R.id.laojia1);
		assertEquals(14, searched(a, 15, "华强北").getIntExtra("type", 0));
		waitForToast("设置成功");

		// A second screen loads the addresses from the server, so waiting until the home label
		// shows the saved name proves the load finished before the other three are compared.
		LineAddress again = start(screen(LineAddress.class, "cityName", CITY));
		waitFor("addresses", () -> text(again, R.id.home).equals("深圳北站"));
		assertEquals("深圳大学|深圳市民中心|华强北", text(again, R.id.xuexiao) + "|" + text(again, R.id.gongsi) + "|" + text(again, R.id.laojia));
		click(again, R.id.home1);
		// Tapping a slot that is already set opens the search prefilled with the stored name.
		assertEquals("深圳北站", String.valueOf(shadowOf(again).getNextStartedActivity().getExtras().get("locationText")));
		// keys joins the named fields with "|", so this checks that the server kept the gongsi and
		// laojia entries under their own keys.
		JSONObject items = call(Helper.get_changyong_dz_lb(id)).getJSONObject("items");
		assertEquals("深圳市民中心|华强北", keys(items, "gongsi laojia"));

		LineAdd add = start(screen(LineAdd.class, "cityName", CITY)); // the picker offers each under its own name
		loaded();
		// Picking item 1 for the start and item 3 for the end selects the gongsi and laojia
		// addresses, as the stored line below confirms.
		saved(add, R.id.line_add_begin, 1);
		CharSequence[] offered = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertEquals("深圳北站|深圳市民中心|深圳大学|华强北", offered[0] + "|" + offered[1] + "|" + offered[2] + "|" + offered[3]);
		saved(add, R.id.line_add_end, 3);
		time(add, R.id.line_add_time_begin, 7, 5);
		time(add, R.id.line_add_time_end, 9, 30);
		((EditText) add.findViewById(R.id.line_add_zw)).setText("1");
		click(add, R.id.line_add_submit);
		waitForToast("固定线路添加成功");
		JSONObject line = call(Helper.get_chuxing_lb(id, "0")).getJSONArray("items").getJSONObject(0);
		// The route stores the saved addresses' coordinates, so no new search was needed for
		// either end.
		assertEquals("深圳市民中心|华强北|22.5485|114.066|22.547|114.0915", keys(line, "qidian zhongdian qd_weidu qd_jingdu zd_weidu zd_jingdu"));

		// Addresses are kept per role, so the driver account starts with the home slot unset
		// again.
		as("13900000002", 1); // the driver's own addresses
		LineAddress d = start(screen(LineAddress.class, "cityName", CITY));
		loaded();
		assertEquals("设置家的地址", text(d, R.id.home));
	}

	@Test
	public void passengerAddsARouteCheckingEachField() throws Exception {
		// Only the home address is saved, so the picker can offer that one but not the company.
		String id = as("13800000003", 0);
		LineAddress home = start(screen(LineAddress.class, "cityName", CITY));
		loaded();
		click(home, R.id.home1);
		searched(home, 12, "深圳北站");
		waitForToast("设置成功");

		LineAdd a = start(screen(LineAdd.class, "cityName", CITY)); // common/Line.java:99-102
		loaded();
		// A passenger form shows the seat field and hides the fare and waypoint fields.
		assertEquals(View.VISIBLE, a.findViewById(R.id.line_add_zw_bg).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.line_add_pcf_bg).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.line_add_center_bg).getVisibility());
		// Submit checks start, end, start time, end time and then seats, showing the toast for the
		// first field that fails and sending nothing.
		click(a, R.id.line_add_submit);
		toast("请选择出发地");
		// Choosing the unset company slot only toasts and leaves the dialog open, so another item
		// (0, the home) can still be picked from it.
		saved(a, R.id.line_add_begin, 1);
		toast("不能选择,因为您还未设置公司地址");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("深圳北站", text(a, R.id.line_add_begin));
		click(a, R.id.line_add_submit);
		toast("请选择目的地");
		// Item 4 leads to a search, and the searched place fills the end.
		saved(a, R.id.line_add_end, 4);
		searched(a, 13, "福田站");
		click(a, R.id.line_add_submit);
		toast("请设置起始时间");
		time(a, R.id.line_add_time_begin, 7, 5);
		// Hours are shown without a leading zero and minutes with two digits: 7 and 5 become
		// "7:05".
		assertEquals("7:05", text(a, R.id.line_add_time_begin));
		click(a, R.id.line_add_submit);
		toast("请设置结束时间");
		time(a, R.id.line_add_time_end, 9, 30);
		// Each row is a seat value and the toast it must produce: empty, zero and a non-integer
		// are all refused.
		String[][] seats = { { "", "请输入需要的座位数(1人/个)" }, { "0", "座位数不能少于1个(1人/个)" }, { "1.234", "您输入的座位数无效" } };
		for (String[] s : seats) {
			((EditText) a.findViewById(R.id.line_add_zw)).setText(s[0]);
			click(a, R.id.line_add_submit);
			toast(s[1]);
		}
		((EditText) a.findViewById(R.id.line_add_zw)).setText("2");
		click(a, R.id.line_add_submit);
		waitForToast("固定线路添加成功");
		// A successful save closes the form.
		assertTrue(a.isFinishing());
		JSONObject line = call(Helper.get_chuxing_lb(id, "0")).getJSONArray("items").getJSONObject(0);
		assertEquals("深圳北站|福田站|2|7:05|9:30|22.6155|114.0625", keys(line, "qidian zhongdian xuqiu_zws sj1 sj2 qd_weidu zd_jingdu"));
	}

	@Test
	public void driverAddsARouteWithFareAndTwoWaypoints() throws Exception {
		String id = as("13900000004", 1);
		LineAdd a = start(screen(LineAdd.class, "cityName", CITY));
		loaded();
		// A driver form hides the seat field and shows the fare field.
		assertEquals(View.GONE, a.findViewById(R.id.line_add_zw_bg).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.line_add_pcf_bg).getVisibility());
		saved(a, R.id.line_add_begin, 4);
		searched(a, 12, "深圳北站");
		saved(a, R.id.line_add_end, 4);
		searched(a, 13, "深圳市民中心");
		time(a, R.id.line_add_time_begin, 8, 0);
		time(a, R.id.line_add_time_end, 18, 0);
		// Drivers must also give two waypoints, which are checked after both times.
		click(a, R.id.line_add_submit);
		toast("请选择途径点1");
		saved(a, R.id.line_add_center1, 4);
		searched(a, 15, "华强北");
		click(a, R.id.line_add_submit);
		toast("请选择途径点2");
		saved(a, R.id.line_add_center2, 4);
		// The unknown place leaves waypoint 2 without coordinates, so the next submit repeats the
		// same toast.
		searched(a, 17, "火星基地"); // a place the map does not know: the waypoint has no point
		click(a, R.id.line_add_submit);
		toast("请选择途径点2");
		saved(a, R.id.line_add_center2, 4);
		searched(a, 17, "福田站");
		click(a, R.id.line_add_submit);
		toast("请输入拼车费(元/人)");
		EditText fare = (EditText) a.findViewById(R.id.line_add_pcf);
		// A fare of 0 is refused with its own toast.
		fare.setText("0");
		click(a, R.id.line_add_submit);
		toast("拼车费不能少于元(元/人)");
		fare.setText("15");
		click(a, R.id.line_add_submit);
		waitForToast("固定线路添加成功");
		JSONObject line = call(Helper.get_chuxing_lb(id, "1")).getJSONArray("items").getJSONObject(0);
		// The stored route keeps the fare, the start time and both waypoints with the first
		// waypoint's latitude.
		assertEquals("15|8:00|华强北|22.547|福田站", keys(line, "pinchejia sj1 tujing1 tujing1_weidu tujing2"));
	}

	@Test
	public void myRoutesAreListedEditedAndDeleted() throws Exception {
		String id = as("13800000005", 0);
		// Two routes are created on the server for this passenger before the list opens.
		route("深圳北站", "福田站", "2");
		route("深圳大学", "海岸城", "1");
		LineList list = start(screen(LineList.class, "cityName", CITY)); // common/Line.java:118-121
		waitFor("routes", () -> rows(list, R.id.line_list) == 2);
		View r = row(list, R.id.line_list, 0);
		// A row lists the time span, the seats, both ends and the match and driver actions, one
		// text per line.
		assertEquals("7:05 - 9:30\n需座位2/个\n深圳北站\n福田站\n匹配\n司机\n", screenText(r));

		// A long press opens a dialog whose negative button edits the route and whose neutral
		// button deletes it.
		longPress(list, 0);
		button(DialogInterface.BUTTON_NEGATIVE); // 修改
		Intent edit = shadowOf(list).getNextStartedActivity();
		// The edit screen is the add form, started with the intent the list built and prefilled
		// from the route.
		LineAdd a = start(edit);
		assertEquals("深圳北站", text(a, R.id.line_add_begin));
		assertEquals("9:30", text(a, R.id.line_add_time_end));
		((EditText) a.findViewById(R.id.line_add_zw)).setText("3");
		saved(a, R.id.line_add_end, 4);
		// An end that the map does not know leaves the end without a point, so the submit is
		// refused instead of saving the new name with the old coordinates.
		searched(a, 13, "火星基地"); // not found: the route is not saved under it with the old end's point
		click(a, R.id.line_add_submit);
		toast("请选择目的地");
		saved(a, R.id.line_add_end, 4);
		searched(a, 13, "深圳市民中心");
		click(a, R.id.line_add_submit);
		waitForToast("固定线路更新成功");
		// An update finishes with result code 13, and handing that result back to the list makes
		// it reload from the server.
		assertEquals(13, shadowOf(a).getResultCode());
		rowsChangeOnTheUiThread(list, R.id.line_list, () -> shadowOf(list).receiveResult(edit, 13, null));
		// The reload is complete only once the first row shows the new end, not just when two rows
		// are back.
		waitFor("reload", () -> rows(list, R.id.line_list) == 2
				&& ((TextView) row(list, R.id.line_list, 0).findViewById(R.id.line_item_end)).getText().equals("深圳市民中心"));
		assertEquals("需座位3/个", ((TextView) row(list, R.id.line_list, 0).findViewById(R.id.line_item_info)).getText());

		longPress(list, 0);
		button(DialogInterface.BUTTON_NEUTRAL); // 删除
		waitForToast("删除成功");
		waitFor("one route left", () -> rows(list, R.id.line_list) == 1);
		assertEquals("深圳大学", ((TextView) row(list, R.id.line_list, 0).findViewById(R.id.line_item_begin)).getText());
		// Deleting the last route leaves the list empty and shows the no-routes toast.
		longPress(list, 0);
		button(DialogInterface.BUTTON_NEUTRAL);
		waitForToast("您还没添加过路线");
		assertEquals(0, rows(list, R.id.line_list));
		// The server may answer with no items array at all or with an empty one, and both mean no
		// routes.
		JSONArray left = call(Helper.get_chuxing_lb(id, "0")).optJSONArray("items");
		assertTrue(left == null || left.length() == 0);
	}

	/**
	 * Calls the list's long-click listener directly with a null view, position i and id 0, then
	 * idles so the dialog it posts is shown.
	 */
	private static void longPress(LineList list, int i) {
		android.widget.ListView lv = (android.widget.ListView) list.findViewById(R.id.line_list);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, 0);
		idle();
	}
}

/*
 * Drives the passenger home screen in Robolectric against the test server and a simulated
 * location. The first test walks from the chooser through the login and profile gates to locating,
 * dragging the map and locating again. Along the way it checks the address bar, the extras of the
 * RealtimeCarpool intent and the position the server stores. The other tests use
 * PassengerTest.home to reach an already located home, then check the typed-start result and the
 * address search screen's suggestions. map() reaches the BaiduMap inside the home layout so tests
 * can read or move its centre.
 */
package com.taltatec.carpooling.passengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.taltatec.carpooling.R;
import com.taltatec.carpooling.common.PeopleUpdate;
import com.taltatec.entity.Helper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The passenger home, the typed start and the address search. */
public class HomePassengersTest extends PassengerTest {

	static BaiduMap map(Activity home) {
		return ((MapView) home.findViewById(R.id.home_bmapView)).getMap();
	}

	@Test
	public void homeChecksLoginAndProfileThenLocatesReportsAndFollowsTheMap() {
		prefs().edit().putString("isFirstOpen", "not").commit();
		Activity chooser = next(launch());
		click(chooser, R.id.home5_passengers);
		final HomePassengers home = next(chooser);
		// Before login, this entry opens the login web page at Helper.getChengkezucheUrl()
		// instead.
		click(home, R.id.linearLayout1);
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(CustomWebView.class.getName(), page.getComponent().getClassName());
		assertEquals(Helper.getChengkezucheUrl(), page.getStringExtra("mUrl"));

		final String id = login("13800000001", "0");
		// Logged in but with no name in prefs, the booked-ride button sends the user to
		// PeopleUpdate first.
		click(home, R.id.home_later_carpool);
		assertEquals(PeopleUpdate.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		prefs().edit().putString("zhenshi_xm", "张三").putString("nicheng", "小张").commit();
		// The fixes so far failed (no position yet): they are skipped, and the 2 s polling finds this one.
		position(LAT, LNG);
		// Advancing the clock by one polling period makes the home read the position that was just
		// set.
		advance(2000);
		waitFor("located", () -> START.equals(text(home, R.id.home_location_text)) && !loading());
		assertEquals(LAT, map(home).getMapStatus().target.latitude, 1e-9);

		// Dragging the map to 世界之窗 makes it the start of a ride.
		map(home).animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(22.5405, 113.9795)));
		idle();
		assertEquals("广东省深圳市南山区深南大道9037号", text(home, R.id.home_location_text));
		click(home, R.id.home_carpool);
		Intent ride = shadowOf(home).getNextStartedActivity();
		assertEquals(RealtimeCarpool.class.getName(), ride.getComponent().getClassName());
		assertEquals("广东省深圳市南山区深南大道9037号", ride.getStringExtra("mBeginLocationText"));
		assertEquals(22.5405, ride.getDoubleExtra("mBeginLocationLat", 0), 1e-9);
		assertEquals("深圳市", ride.getStringExtra("cityName"));

		// "Locate me" at 深圳北站: the bar and the server follow.
		position(22.6155, 114.0360);
		click(home, R.id.home_btn_location);
		// The position report is asynchronous, so the server's nearby list is polled until it
		// shows this user at the new coordinates.
		waitFor("re-located", () -> "广东省深圳市龙华区民治街道致远中路".equals(text(home, R.id.home_location_text)));
		waitFor("position reported", () -> Helper.HttpGet(Helper.get_fujinren_lt("114.036", "22.6155", "0"))
				.contains("\"id\":\"" + id + "\""));
	}

	@Test
	public void typedStartMovesTheMapOrSaysNotFoundAndClosesTheDialog() {
		HomePassengers home = home("13800000002");
		click(home, R.id.home_location);
		// A typed start opens SearchLocation with type 14 and the current address, and the result
		// moves the map centre to the found place.
		Intent req = pick(home, "福田", 0);
		assertEquals(14, req.getIntExtra("type", 0));
		assertEquals(START, req.getStringExtra("locationText"));
		assertEquals("广东省深圳市福田区益田路与深南大道交汇处", text(home, R.id.home_location_text));
		assertEquals(22.5395, map(home).getMapStatus().target.latitude, 1e-9);

		click(home, R.id.home_location);
		req = shadowOf(home).getNextStartedActivity();
		// A result carrying text the lookup cannot resolve shows the not-found text and leaves no
		// loading dialog open.
		shadowOf(home).receiveResult(req, 15, new Intent().putExtra("locationText", "火星基地"));
		idle();
		assertEquals("抱歉，未能找到结果", text(home, R.id.home_location_text));
		assertFalse(loading());
	}

	@Test
	public void searchSuggestsPlacesOfTheCityAsTheTextChanges() {
		HomePassengers home = home("13800000003");
		click(home, R.id.home_carpool);
		RealtimeCarpool form = next(home);
		click(form, R.id.realtime_end);
		SearchLocation s = next(form);
		idle();
		click(s, R.id.mTitle_Search);
		// Searching with empty text only shows a toast.
		assertEquals("请输入地址后搜索", ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) s.findViewById(R.id.searchListView);
		type(s, "深圳");
		// Suggestions refresh on each text change; "深圳" yields six rows.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("深圳市深圳北站", list.getAdapter().getItem(0));
		type(s, "广州塔");
		// No match fills a single placeholder row, and tapping that row does not close the screen.
		assertEquals("未搜索到结果", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertFalse(s.isFinishing());
		type(s, "大学"); // 中山大学 and 北京大学 lie in other cities
		click(s, R.id.mTitle_Search);
		// Only places in the current city are kept, so one row remains; tapping it returns result
		// code 13 with that row's text.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(s.isFinishing());
		assertEquals(13, shadowOf(s).getResultCode());
		assertEquals("深圳市深圳大学", shadowOf(s).getResultIntent().getStringExtra("locationText"));
	}

	private static void type(SearchLocation s, String text) {
		((android.widget.EditText) s.findViewById(R.id.mTitle_Text)).setText(text);
		// idle() lets the search triggered by the text change run before the list is read.
		idle();
	}
}

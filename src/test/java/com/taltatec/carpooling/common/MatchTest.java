/*
 * Creates routes for both roles on the test server and checks what the match screens show.
 * matches() opens the signed-in user's route list and taps the match action on its first row to
 * reach LineDriver, whose rows list matching routes of the other role with a chat or call action.
 * role(...) switches the active role between route creations, so which role is active when each
 * route is made decides whose route it is. LineMonitoring is given the raw server reply for the
 * driver's recommended passengers, shows it, and counts down to close.
 */
package com.taltatec.carpooling.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import org.junit.Test;

/** The matches of a route, and the driver's route-match alert. */
public class MatchTest extends CommonTest {

	@Test
	public void passengerRouteFindsNoDriverThenTheMatchingOneAndChats() throws Exception {
		as("13800000011", 0);
		String d = as("13900000012", 1); // after the passenger: her login also fills siji_id while it is unset
		// The five-argument form also gives a fare and two waypoints, as used for driver routes.
		route("蛇口港", "深圳湾公园", "10", "海岸城", "世界之窗");
		role(0);
		route("深圳北站", "福田站", "2");
		// The only driver route so far does not fit this passenger route, so the no-data text
		// shows instead of rows.
		LineDriver none = matches();
		waitFor("no match", () -> none.findViewById(R.id.lien_nodata).getVisibility() == View.VISIBLE);
		assertEquals("没有符合当前线路的司机", text(none, R.id.lien_nodata));

		role(1);
		route("深圳北站", "深圳市民中心", "15", "华强北", "福田站");
		role(0);
		LineDriver m = matches();
		// After the second driver route, exactly one row appears: that route.
		waitFor("a match", () -> rows(m, R.id.line_list) == 1);
		assertEquals("匹配司机", text(m, R.id.mTitle_Text));
		View r = row(m, R.id.line_list, 0);
		assertEquals("深圳北站\n深圳市民中心\n7:05 - 9:30\n拼车费\n15元/人\n聊天\n", screenText(r));
		r.findViewById(R.id.line_item_1_msg).performClick();
		// The chat start is waited for because the tap may open it only after background work.
		waitFor("the chat", () -> shadowOf(m).peekNextStartedActivity() != null);
		Intent chat = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, chat.getAction());
		// The chat intent is a VIEW on a URI whose targetId is the driver's id.
		assertEquals(d, chat.getData().getQueryParameter("targetId"));
	}

	@Test
	public void driverRouteFindsThePassengerToCall() throws Exception {
		as("13800000013", 0);
		route("深圳北站", "福田站", "3");
		as("13900000014", 1);
		route("深圳北站", "深圳市民中心", "15", "华强北", "福田站");
		LineDriver m = matches();
		waitFor("a match", () -> rows(m, R.id.line_list) == 1);
		assertEquals("匹配乘客", text(m, R.id.mTitle_Text));
		View r = row(m, R.id.line_list, 0);
		// For a passenger row the price slot shows the seats needed instead of a fare.
		assertEquals("需座位\n3/个", text(r, R.id.line_item_1_price));
		r.findViewById(R.id.line_item_1_call).performClick();
		// The call button dials the passenger's number through a tel: URI.
		assertEquals("tel:13800000013", shadowOf(m).getNextStartedActivity().getData().toString());
	}

	@Test
	public void routeMatchAlertShowsThePassengerAndClosesAfterItsCountdown() throws Exception {
		String p = as("13800000015", 0);
		// The passenger's profile gets names first, so the alert has a name to show.
		call(Helper.get_gerenxinximod(p, "王小明", "小明", "1"));
		route("深圳北站", "福田站", "3");
		String d = as("13900000016", 1);
		route("深圳北站", "深圳市民中心", "15", "华强北", "福田站");
		// What the driver's route watch fetches and puts in the alert's intent (driver/OrderService.java:112-121, 204-211)
		String alert = Helper.HttpGet(Helper.get_tuijian_chengke_jk(d));
		LineMonitoring m = start(new Intent(app(), LineMonitoring.class).putExtra("mResult", alert));
		assertEquals("王小明|深圳北站|福田站|7:05 - 9:30|需座位\n3/个", text(m, R.id.my_order_item_info_name) + "|"
				+ text(m, R.id.my_order_item_info_begin) + "|" + text(m, R.id.my_order_item_info_end) + "|"
				+ text(m, R.id.my_order_item_info_time) + "|" + text(m, R.id.my_order_item_info_price));
		// A countdown reading between 20 and 29 seconds shows the timer is running from its start.
		waitFor("the countdown", () -> text(m, R.id.my_order_item_info_state).matches("2[0-9]秒后自动关闭"));
		click(m, R.id.my_order_item_info_call);
		assertEquals("tel:13800000015", shadowOf(m).getNextStartedActivity().getData().toString());
		// The rest of the 30 s countdown, shortened
		java.lang.reflect.Field left = LineMonitoring.class.getDeclaredField("oldTime");
		left.setAccessible(true);
		left.setInt(m, 3);
		waitFor("the alert to close", m::isFinishing);
		// The screen already told the server the match was seen: a second report finds nothing to mark.
		assertEquals("0", call(Helper.get_tuijian_siji_zt(d)).getString("zt_jg"));

		// A reply that cannot be read gives the no-connection toast, and the screen is then
		// finished by hand.
		LineMonitoring broken = start(new Intent(app(), LineMonitoring.class).putExtra("mResult", "unknown"));
		toast(Helper.NO_INTERNET_CONNECTION);
		broken.finish();
	}

	/** My routes, then 匹配 on the first route (LineList opens LineDriver, common/LineList.java:114-137). */
	private static LineDriver matches() {
		// The list is loaded from the server, so at least one row must appear before the first
		// row's match button can be tapped.
		LineList list = start(screen(LineList.class, "cityName", CITY));
		waitFor("routes", () -> rows(list, R.id.line_list) > 0);
		row(list, R.id.line_list, 0).findViewById(R.id.line_item_go).performClick();
		return next(list);
	}

	/**
	 * Reads a TextView under any view, so the same call works on list rows and whole screens.
	 */
	private static String text(View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}
}

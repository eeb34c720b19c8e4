/*
 * Checks the driver home screen against a running server: today's order count and income, the
 * order-type selector, the monitoring switch, and how OrderService hands new requests and route
 * matches back. While the home is in front, matches start activities on it. While it is paused,
 * they arrive as notifications whose tap intents carry the same mResult. Each test turns
 * monitoring on, runs the service through runService, and waits on real polls with await.
 */
package com.taltatec.carpooling.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import com.taltatec.carpooling.R;
import com.taltatec.carpooling.common.LineMonitoring;
import com.taltatec.carpooling.common.MyOrder;
import com.taltatec.carpooling.common.PeopleUpdate;
import com.taltatec.carpooling.passengers.HomePassengers;
import com.taltatec.entity.Helper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The driver home, its order type, the monitoring switch and OrderService's hand-overs. */
public class HomeDriverTest extends DriverTest {

	private static int bg(View v) {
		// Compares backgrounds by the drawable resource they were inflated from, which is how the
		// screen marks selected and on or off states.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static String started(HomeDriver home) {
		Intent i = shadowOf(home).getNextStartedActivity();
		// Consumes the next started activity, so each call checks only the newest start.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void homeShowsTodaysOrdersAndIncomeAndSendsAnUnnamedDriverToTheProfile() throws Exception {
		driver(true);
		located();
		// Two requests are quoted at 12 and 8.5, chosen and paid in cash, so the home should show
		// 2 orders and 12 + 8.5 = 20.5 income.
		for (String price : new String[] {"12", "8.5"}) {
			String x = publish("1", "福田站", "深圳北站", "8000"), row = openOrder().getString("id");
			Helper.HttpGet(Helper.get_baojia(row, price));
			Helper.HttpGet(Helper.get_xuanzesiji(row, x));
			Helper.HttpGet(Helper.get_xianjinzhifu(x, pid));
		}
		final HomeDriver home = home().get();
		waitFor("today's orders", new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.home_driver_d).equals("2") && text(home, R.id.home_driver_y).equals("20.5");
			}
		});
		click(home, R.id.hd_myorder);
		assertEquals(MyOrder.class.getName(), started(home));
		click(home, R.id.hd_chengke);
		assertEquals(HomePassengers.class.getName(), started(home));

		// With the nickname cleared, the switch sends the driver to the profile screen and
		// monitoring stays off.
		prefs().edit().putString("siji_nicheng", "").commit();
		click(home, R.id.home_driver_kg);
		assertEquals(PeopleUpdate.class.getName(), started(home));
		assertEquals("已关", text(home, R.id.home_driver_kg_text));
	}

	@Test
	public void orderTypeCyclesOnlyWhileMonitoringIsOff() throws Exception {
		driver(true);
		HomeDriver home = home().get();
		click(home, R.id.hd_jishi);
		// Choosing the now type highlights its button and sets the all-types label to its
		// unselected background.
		assertEquals(R.drawable.hd_jishi1, bg(home.findViewById(R.id.hd_jishi)));
		assertEquals(R.drawable.hd_quanbu, bg(home.findViewById(R.id.home_driver_type_text)));
		// From the now type, the selector cycles now, booked, goods, all, and back to now.
		// Reaching all in that cycle clears the now button's highlight.
		for (String t : new String[] {"即时", "预约", "稍物", "全部", "即时"}) {
			click(home, R.id.home_driver_type);
			assertEquals(t, text(home, R.id.home_driver_type_text));
		}
		assertEquals(R.drawable.hd_quanbu1, bg(home.findViewById(R.id.home_driver_type_text)));
		assertEquals(R.drawable.hd_jishi, bg(home.findViewById(R.id.hd_jishi)));

		click(home, R.id.home_driver_kg);
		// Turning monitoring on starts the service with the chosen type, here 1 for now.
		assertEquals("1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("leixing"));
		click(home, R.id.home_driver_type);
		// While monitoring is on, the type is locked and the label keeps its value.
		assertEquals("请先关闭监控后在更改订单类型", ShadowToast.getTextOfLatestToast());
		assertEquals("即时", text(home, R.id.home_driver_type_text));
	}

	@Test
	public void switchRunsOrderServiceWhoseNewOrdersOpenDriverOrder() throws Exception {
		driver(true);
		final HomeDriver home = home().get();
		publish("1", "福田站", "深圳北站", "8000");
		publish("0", "华强北", "深圳站", "5000");
		click(home, R.id.home_driver_kg);
		assertEquals("已开", text(home, R.id.home_driver_kg_text));
		assertEquals(R.drawable.homedriver_on, bg(home.findViewById(R.id.home_driver_kg)));
		runService();
		await("new orders", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(home).peekNextStartedActivity() != null;
			}
		}, 8000);
		Intent list = shadowOf(home).getNextStartedActivity();
		assertEquals(DriverOrder.class.getName(), list.getComponent().getClassName());
		// Both the now and the booked request reach the list, since the type filter is left at its
		// default.
		assertEquals(2, ((android.widget.ListView) start(list).findViewById(R.id.driver_order_list)).getAdapter().getCount());

		click(home, R.id.home_driver_kg);
		assertEquals("已关", text(home, R.id.home_driver_kg_text));
		assertEquals(R.drawable.homedriver_off, bg(home.findViewById(R.id.home_driver_kg)));
		// Turning the switch off must stop the service, not only change the label.
		assertEquals(OrderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void whileHomeIsPausedNewOrdersComeAsNotificationsAndMonitoringShowsOnAgain() throws Exception {
		driver(true);
		ActivityController<HomeDriver> home = home();
		click(home.get(), R.id.home_driver_kg);
		runService();
		home.pause();
		// Pausing the home leaves an ongoing notification with id 1999 while monitoring runs.
		Notification ongoing = notification(1999);
		assertEquals("正在监控订单中...", ongoing.tickerText);
		assertEquals(R.drawable.rr_ico_not, ongoing.icon);
		runService();
		for (final String from : new String[] {"福田站", "华强北"}) {
			publish("1", from, "深圳北站", "8000");
			await("notification of " + from, new Callable<Boolean>() {
				public Boolean call() {
					// New requests use notification id 11. The loop waits until its intent carries
					// each new start in turn.
					Notification n = notification(11);
					return n != null && opens(n).getStringExtra("mResult").contains(from);
				}
			}, 8000);
		}
		Intent tap = opens(notification(11));
		assertEquals(DriverOrder.class.getName(), tap.getComponent().getClassName());
		// After both publishes, the intent still carries the first start, so the list it hands
		// over keeps the earlier request too.
		assertTrue(tap.getStringExtra("mResult").contains("福田站"));

		HomeDriver again = start(opens(ongoing));
		assertEquals("已开", text(again, R.id.home_driver_kg_text));
		assertEquals(R.drawable.homedriver_on, bg(again.findViewById(R.id.home_driver_kg)));
		// Reopening from the ongoing notification shows monitoring on, restarts the service with
		// push type 2, and removes notification 1999.
		assertEquals("2", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra("mPustType"));
		assertNull(notification(1999));
	}

	@Test
	public void routeMatchesOpenLineMonitoringInFrontAndANotificationBehind() throws Exception {
		driver(true);
		// The driver saves a route as type 1 and the passenger the same route as type 0. Matching
		// the two is what starts LineMonitoring.
		route(sijiId, "1");
		route(pid, "0");
		ActivityController<HomeDriver> home = home();
		final HomeDriver h = home.get();
		click(h, R.id.home_driver_kg);
		runService();
		await("route match", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(h).peekNextStartedActivity() != null;
			}
		}, 25000);
		Intent match = shadowOf(h).getNextStartedActivity();
		assertEquals(LineMonitoring.class.getName(), match.getComponent().getClassName());
		assertTrue(match.getStringExtra("mResult").contains(PASSENGER));

		home.pause();
		runService();
		// A new passenger's route after the pause must arrive as notification 22, not as a started
		// activity.
		route(register("13800000002", "0"), "0");
		await("route notification", new Callable<Boolean>() {
			public Boolean call() {
				return notification(22) != null;
			}
		}, 25000);
		Intent tap = opens(notification(22));
		assertEquals(LineMonitoring.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getStringExtra("mResult").contains("13800000002"));
	}

	private void route(String user, String leixing) throws Exception {
		// Driver and passenger routes fill different fields: the type 1 call sends 10 in one slot
		// and leaves the next empty, and the type 0 call does the reverse with 2. Every other
		// field is shared.
		Helper.HttpGet(Helper.get_chuxing_lx_add(user, "福田站", "深圳北站", "7:30", "8:30", leixing.equals("1") ? "10" : "",
				leixing.equals("1") ? "" : "2", leixing, "114.0625", "22.5395", "114.036", "22.6155", "", "", "", "", "", "", "深圳市"));
	}
}

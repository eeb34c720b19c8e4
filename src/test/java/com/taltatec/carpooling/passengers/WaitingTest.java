/*
 * Drives the passenger's waiting flow through the WaitingPerson, WaitingPersonChoose and
 * WaitingPersonPay activities against a running test server. Before each test, three drivers are
 * registered at fixed coordinates. Each test publishes a request under its own passenger number
 * (…21 to …26), then checks both the screens and the server's state, read back with
 * Helper.HttpGet. Some tests briefly point the "carpool.server" property elsewhere to make
 * requests fail or hang, then restore server.baseUrl() so later polls reach the real server again.
 */
package com.taltatec.carpooling.passengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

/** Publishing and waiting for quotes, cancelling, choosing a driver, boarding, paying and rating. */
public class WaitingTest extends PassengerTest {
	/**
	 * The values driver(...) returns for the first two drivers, used to send quotes and to query
	 * those drivers' orders; the third driver's value is not kept.
	 */
	String li, wang;

	/** Two drivers near the start (李 0.4 km off, 王 5.7 km north) and one in 广州, out of reach. */
	@Before
	public void drivers() throws Exception {
		li = driver("13900000001", "李师傅", 22.5485, 114.07);
		wang = driver("13900000002", "王师傅", 22.5995, 114.066);
		driver("13900000003", "赵师傅", 23.1385, 113.3295);
	}

	@Test
	public void publishTellsNearbyDriversListsTheirQuotesAndCountsDown() throws Exception {
		final WaitingPerson w = request("13800000021");
		// 2 is the two drivers set up near the start; the driver in 广州 must not be counted.
		assertEquals("2", text(w, R.id.waiting_yfssj_count));
		assertEquals("0", text(w, R.id.waiting_count));
		quote(li, "35");
		waitFor("a quote", () -> "1".equals(text(w, R.id.waiting_count)));
		ListView list = (ListView) w.findViewById(R.id.waiting_listview);
		quote(wang, "28.5");
		Thread.sleep(5500); // a poll runs on its timer's thread: the shown list changes only on the UI thread
		// Although the second quote has arrived by now, the adapter still shows one row; the wait
		// below then sees the count reach 2.
		assertEquals(1, list.getAdapter().getCount());
		waitFor("two quotes", () -> "2".equals(text(w, R.id.waiting_count)));
		assertEquals(View.GONE, w.findViewById(R.id.waiting_msg).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		// Each row is built afresh with getView and flattened by screenText, so these strings
		// compare the row's visible text in order, one line per text.
		assertEquals("李师傅\n大众粤B00001\n￥35\n距离0.001公里\n选择\n", screenText(list.getAdapter().getView(0, null, list)));
		assertEquals("王师傅\n大众粤B00002\n￥28.5\n距离5.7公里\n选择\n", screenText(list.getAdapter().getView(1, null, list)));
		int left = Integer.parseInt(text(w, R.id.waiting_oldtime));
		// The countdown starts near 180 and only a few seconds of sleeping and waiting have
		// passed, so a value such as 174 falls inside the open range 160 to 180.
		assertTrue(left < 180 && left > 160);
	}

	@Test
	public void countdownEndSaysNoDriverAndCancelsTheRequest() throws Exception {
		WaitingPerson w = request("13800000022");
		// The countdown position is a private field reached by reflection; if WaitingPerson
		// renames it, getDeclaredField throws NoSuchFieldException.
		Field index = WaitingPerson.class.getDeclaredField("mTimerTaskIndex");
		index.setAccessible(true);
		index.setInt(w, 3); // instead of waiting 177 s
		waitFor("the end of the countdown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您附近没有司机，请稍后在来。", shadowOf(end).getMessage());
		// The countdown field still shows its last value, 1, when the dialog appears.
		assertEquals("1", text(w, R.id.waiting_oldtime));
		end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForToast("已取消此次拼车");
		assertTrue(w.isFinishing());
		// Once the request is withdrawn, the nearby driver's order list must report
		// "sijiqudan_jg":"0".
		assertTrue(Helper.HttpGet(Helper.get_qudingdan(li, "all")).contains("\"sijiqudan_jg\":\"0\""));
	}

	@Test
	public void cancelAsksFirstThenWithdrawsTheRequest() throws Exception {
		WaitingPerson w = request("13800000023");
		w.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要取消拼车吗？", shadowOf(ask).getMessage());
		// In this question dialog the negative button keeps the request, unlike the countdown
		// dialog above, where it cancels.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(w.isFinishing());
		// The title's right button asks the same question; its positive button confirms the
		// cancel.
		click(w, R.id.mTitle_right);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("已取消此次拼车");
		assertTrue(w.isFinishing());
		assertTrue(Helper.HttpGet(Helper.get_qudingdan(wang, "all")).contains("\"sijiqudan_jg\":\"0\""));
	}

	/** The passenger picks 李's quote on the waiting screen: the WaitingPersonChoose screen it opens, loaded. */
	private WaitingPersonChoose choose(String mobile) throws Exception {
		final WaitingPerson w = request(mobile);
		quote(li, "35");
		waitFor("the quote", () -> "1".equals(text(w, R.id.waiting_count)));
		ListView list = (ListView) w.findViewById(R.id.waiting_listview);
		// The click goes to a fresh row view from getView, not the one on screen, so the select
		// handler must be bound inside the adapter.
		list.getAdapter().getView(0, null, list).findViewById(R.id.waiting_person_item_select).performClick();
		assertTrue(w.isFinishing());
		final WaitingPersonChoose c = next(w);
		waitFor("the driver", () -> "李师傅".equals(text(c, R.id.waiting_person_choose_name)));
		return c;
	}

	@Test
	public void chosenDriverShowsOnTheMapAndCanBeCalled() throws Exception {
		WaitingPersonChoose c = choose("13800000024");
		assertEquals("大众粤B00001", text(c, R.id.waiting_person_choose_carInfo));
		assertEquals("￥35", text(c, R.id.waiting_person_choose_price));
		// The map stub's animateMapStatus sets the status at once, so the centre can be read
		// without waiting and must equal 李's coordinates exactly.
		LatLng at = ((MapView) c.findViewById(R.id.waiting_person_choose_mapview)).getMap().getMapStatus().target;
		assertEquals(22.5485, at.latitude, 1e-9);
		assertEquals(114.07, at.longitude, 1e-9);
		click(c, R.id.waiting_person_choose_call);
		Intent call = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());
		// The other driver is no longer asked to quote.
		assertTrue(Helper.HttpGet(Helper.get_qudingdan(wang, "all")).contains("\"sijiqudan_jg\":\"0\""));
	}

	@Test
	public void driverCancellingIsNoticedByThePoll() throws Exception {
		WaitingPersonChoose c = choose("13800000025");
		// Polls that get a page instead of the order's state (a proxy's, say) tell nothing.
		System.setProperty("carpool.server", server.baseUrl() + "/page/about?x=");
		// Polls during these 4.1 s get the page; the checks after the property is restored show
		// that none of them opened a dialog or closed the screen.
		Thread.sleep(4100);
		System.setProperty("carpool.server", server.baseUrl());
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
		assertFalse(c.isFinishing());
		// The driver cancels directly on the server, using the order id this screen was started
		// with and the passenger id from prefs, so only the screen's poll can report it.
		Helper.HttpGet(Helper.get_quxiaodingdan_sj(c.getIntent().getStringExtra("xinxi_id"), prefs().getString("id", ""), "堵车"));
		waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog gone = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("司机已取消拼车,快去寻找新的司机吧", shadowOf(gone).getMessage());
		gone.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(c.isFinishing());
	}

	@Test
	public void boardPayCashAndRateBeforeLeaving() throws Exception {
		WaitingPersonChoose c = choose("13800000026");
		// A slow boarding request keeps its dialog while the status poll goes on, then fails.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("carpool.server", "http://127.0.0.1:" + slow.getLocalPort());
			click(c, R.id.waiting_person_choose_shangche);
			// The property is restored right after the click, so the status poll keeps reaching
			// the real server while the boarding request hangs.
			System.setProperty("carpool.server", server.baseUrl());
			Thread.sleep(2500);
			idle();
			assertTrue(loading());
		}
		// Once the try block closes the socket, the hanging request fails and the screen shows the
		// failure toast.
		waitForToast("乘客上车处理失败，请重试");
		click(c, R.id.waiting_person_choose_shangche);
		waitForToast("您已上车，快去支付和评价司机吧");
		final WaitingPersonPay p = next(c);
		waitFor("the driver", () -> "￥35".equals(text(p, R.id.waiting_person_pay_price)));
		assertEquals("李师傅", text(p, R.id.waiting_person_pay_name));
		// The rating button stays hidden until payment is made.
		assertEquals(View.GONE, p.findViewById(R.id.waiting_person_pay_pingjia).getVisibility());
		p.onBackPressed();
		assertEquals("请完成评价与支付", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		click(p, R.id.waiting_person_pay_xszf);
		assertEquals("即将开放", ShadowToast.getTextOfLatestToast());

		click(p, R.id.waiting_person_pay_xjzf);
		waitForToast("您已现金支付，赶快评价司机吧");
		assertEquals(View.GONE, p.findViewById(R.id.waiting_person_pay_xjzf).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.waiting_person_pay_pingjia).getVisibility());
		// The cash payment is recorded on the server with the quoted amount, 35.
		assertTrue(Helper.HttpGet(Helper.get_pc_yhzx_czjl(prefs().getString("id", ""))).contains("\"chongzhi_je\":\"35\""));
		((RatingBar) p.findViewById(R.id.waiting_person_pay_rating)).setRating(4);
		// The rating is set on the bar before submitting; a successful rating finishes the screen.
		click(p, R.id.waiting_person_pay_pingjia);
		waitForToast("评价成功，祝您一路平安");
		assertTrue(p.isFinishing());
	}
}

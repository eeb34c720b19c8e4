/*
 * Drives the driver's order screens end to end against a running carpool server: the list of
 * pushed requests, the quote screen, the custom-price screen and the accepted-order screen. Each
 * test logs a driver in, has a passenger publish requests through Helper, then taps through the
 * screens and checks toasts, dialogs and started intents. Server-side events such as the
 * passenger's choice, boarding or cancellation are made with direct Helper calls while a screen
 * waits. The screens poll on real-time timers, so the helpers here wait on the wall clock rather
 * than on a scheduler.
 */
package com.taltatec.carpooling.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** The pushed requests, the quote and the accepted order. */
public class DriverOrderTest extends DriverTest {

	/** DriverOrder as OrderService hands it the polled requests. */
	private DriverOrder list() throws Exception {
		// Builds the list the way the service hands it over, with the raw get_qudingdan reply for
		// all types as the mResult extra, so the list shows whatever the server has open at that
		// moment.
		return open(new Intent(app(), DriverOrder.class).putExtra("mResult", Helper.HttpGet(Helper.get_qudingdan(sijiId, "all"))));
	}

	private static ListView rows(DriverOrder list) {
		// Every row check goes through this one list view.
		return (ListView) list.findViewById(R.id.driver_order_list);
	}

	/** A tap on the list's row. */
	private <T extends android.app.Activity> T tap(DriverOrder list, int row) throws Exception {
		ListView lv = rows(list);
		// The adapter builds a real row view for the click, so the listener sees the same view the
		// screen would show. The list must finish on a tap, or openNext would pick up a stale
		// intent.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, 0);
		assertTrue(list.isFinishing());
		return openNext(list);
	}

	private static android.content.Context of(android.content.Context c) {
		// A dialog's context can be a wrapper around its activity, so this unwraps base contexts
		// until it reaches an activity or a context that is not a wrapper. The owner check in
		// shown compares against that result.
		return c instanceof android.app.Activity || !(c instanceof ContextWrapper) ? c : of(((ContextWrapper) c).getBaseContext());
	}

	/** The dialog with that message that the screen shows, or null. */
	private static AlertDialog shown(android.app.Activity owner, String message) {
		// Dialogs from earlier screens stay in the shadow's list, so a match also needs the dialog
		// to be showing and owned by this screen, not only to carry the message.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && of(d.getContext()) == owner
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
		}
		return null;
	}

	/** The dialog with that message that the screen shows, once it shows; its button pressed. */
	private static void press(final android.app.Activity owner, final String message, int button) {
		waitFor(message, new Callable<Boolean>() {
			public Boolean call() {
				return shown(owner, message) != null;
			}
		});
		// The dialog is looked up again after the wait because the wait only reports that it
		// exists.
		shown(owner, message).getButton(button).performClick();
		idle();
	}

	/** Lets the screens' timers, which run in real time, go on for that long. */
	private static void settle(long ms) throws InterruptedException {
		// Calls idle() between 20 ms sleeps until the wall clock passes ms, so real-time timers
		// get to fire and their posted work runs on the main thread.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) idle();
	}

	/** Quote on the first open request and let the passenger choose it: the success screen's intent. */
	private Intent accepted(String xinxi) throws Exception {
		// The quote screen's price is left at its starting value, so the success intent carries
		// that price.
		final DriverOrderOffer offer = tap(list(), 0);
		click(offer, R.id.driver_order_offer_bj);
		waitForToast("报价成功,请等待乘客选择...");
		// The passenger's choice needs the quoted row id from the passenger side, which exists
		// only once the quote succeeded. That is why the toast is awaited first.
		Helper.HttpGet(Helper.get_xuanzesiji(quotedRow(xinxi), xinxi));
		waitFor("the choice", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(offer).peekNextStartedActivity() != null;
			}
		});
		Intent success = shadowOf(offer).getNextStartedActivity();
		// The offer finishes once it starts the success screen. reap destroys it so its timer
		// stops before the caller opens the next screen.
		reap();
		return success;
	}

	@Test
	public void orderListShowsARowPerRequestByTypeAndOpensTheQuote() throws Exception {
		driver(true);
		located();
		// Types 0, 1 and 3 are published in that order, and the list keeps it: booked, then now,
		// then goods. Each row reads type label, start, end.
		publish("0", "华强北", "深圳站", "5000");
		publish("1", "福田站", "深圳北站", "8000");
		publish("3", "世界之窗", "深圳大学", "3000");
		DriverOrder list = list();
		ListView lv = rows(list);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			shown.append(screenText(lv.getAdapter().getView(i, null, lv)));
		}
		assertEquals("预约\n华强北\n深圳站\n即时\n福田站\n深圳北站\n捎物\n世界之窗\n深圳大学\n", shown.toString());

		DriverOrderOffer offer = tap(list, 0);
		assertEquals("华强北", offer.getIntent().getStringExtra("qidian"));
		// A booked request's type line joins the type name with its publish time.
		assertEquals("预约拼车2030-01-02 8:30", text(offer, R.id.driver_order_offer_type));

		list = list();
		offline();
		// Network is off, so the click is checked with a null row view. The list must toast and
		// start nothing instead of opening a quote.
		rows(list).performItemClick(null, 1, 0);
		assertEquals("网络不可用,请重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void quoteStartsFromTheDistanceTakesACustomPriceAndWaitsForTheChoice() throws Exception {
		driver(true);
		located();
		String gone = publish("1", "华强北", "深圳站", "2500");
		DriverOrderOffer first = tap(list(), 0);
		// The starting quote follows the distance. 2500 gives 5 here, 4600 gives 6 below, and 8000
		// gives 10 in the accepted test.
		assertEquals("5", text(first, R.id.driver_order_offer_bj_text));
		Helper.HttpGet(Helper.get_quxiaodingdan(gone, pid));
		// Cancelling the request while its quote screen is open must raise the cancel dialog. Its
		// negative button closes the screen.
		press(first, "乘客已取消拼车,快去寻找新的乘客吧", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());

		String x = publish("1", "福田站", "深圳北站", "4600");
		final DriverOrderOffer offer = tap(list(), 0);
		assertEquals("即时拼车", text(offer, R.id.driver_order_offer_type));
		assertEquals("6", text(offer, R.id.driver_order_offer_bj_text));
		click(offer, R.id.driver_order_offer_jia);
		click(offer, R.id.driver_order_offer_jia);
		click(offer, R.id.driver_order_offer_jian);
		// Each plus or minus moves the price by one: 6 + 1 + 1 - 1 = 7.
		assertEquals("7", text(offer, R.id.driver_order_offer_bj_text));

		click(offer, R.id.driver_order_offer_ggjg);
		Intent asked = shadowOf(offer).getNextStartedActivity();
		DriverOrderOfferPrice price = open(asked);
		assertEquals("7", text(price, R.id.driver_order_offer_price_text));
		((EditText) price.findViewById(R.id.driver_order_offer_price_text)).setText("12.5");
		click(price, R.id.driver_order_offer_price_submit);
		// Robolectric does not hand the price screen's result back on its own. Delivering it here
		// is what puts 12.5 into the quote.
		shadowOf(offer).receiveResult(asked, shadowOf(price).getResultCode(), shadowOf(price).getResultIntent());
		assertEquals("12.5", text(offer, R.id.driver_order_offer_bj_text));

		click(offer, R.id.driver_order_offer_bj);
		waitForToast("报价成功,请等待乘客选择...");
		assertEquals("等待乘客选择", text(offer, R.id.driver_order_offer_bj_head));
		// After quoting, the price buttons are hidden, so the price cannot change while the driver
		// waits.
		assertEquals(View.GONE, offer.findViewById(R.id.driver_order_offer_jia).getVisibility());
		waitFor("countdown", new Callable<Boolean>() {
			public Boolean call() {
				// The label becomes a seconds countdown. The pattern accepts 100 to 179 seconds,
				// so it matches only once the countdown has started from its top value.
				return text(offer, R.id.driver_order_offer_bj_text).matches("1[0-7]\\d秒");
			}
		});
		// The server must have stored the custom price and not the distance-based one.
		assertTrue(Helper.HttpGet(Helper.get_yixiangsiji(x, pid)).contains("\"baojia\":\"12.5\""));
		Helper.HttpGet(Helper.get_xuanzesiji(quotedRow(x), x));
		waitForToast("接单成功，快于乘客联系吧");
		Intent done = shadowOf(offer).getNextStartedActivity();
		assertEquals(DriverOrderOfferSuccess.class.getName(), done.getComponent().getClassName());
		// The success screen receives the quoted price, not the starting one.
		assertEquals("12.5", done.getStringExtra("baojia"));
	}

	@Test
	public void customPriceRejectsEmptyZeroNegativeAndBadFormats() {
		DriverOrderOfferPrice price = start(new Intent(app(), DriverOrderOfferPrice.class).putExtra("qidian", "福田站")
				.putExtra("zhongdian", "深圳北站").putExtra("baojia", "6"));
		EditText input = (EditText) price.findViewById(R.id.driver_order_offer_price_text);
		String bad = "拼车价格错误(正确格式如：99.99)";
		// A blank price counts as empty. Zero and negative numbers fail the minimum. More than two
		// decimals, 0.00 and non-numbers fail the format.
		String[][] cases = {{" ", "拼车价格不能为空"}, {"0", "拼车价格不能少于1元"}, {"-3", "拼车价格不能少于1元"}, {"12.345", bad},
				{"0.00", bad}, {"1a", bad}};
		for (String[] c : cases) {
			input.setText(c[0]);
			click(price, R.id.driver_order_offer_price_submit);
			// The input goes into the assertion message, so a failure names the case. On a bad
			// price the screen must stay open.
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
			assertTrue(!price.isFinishing());
		}
		input.setText("8");
		click(price, R.id.driver_order_offer_price_submit);
		// A valid price closes the screen with result code 13 and returns the text, as typed, in
		// mPrice.
		assertEquals(13, shadowOf(price).getResultCode());
		assertEquals("8", shadowOf(price).getResultIntent().getStringExtra("mPrice"));
	}

	@Test
	public void acceptedOrderCallsNavigatesConfirmsBoardingOrIsCancelled() throws Exception {
		driver(true);
		located();
		String a = publish("1", "福田站", "深圳北站", "8000");
		Intent quoted = accepted(a);
		assertEquals("10", quoted.getStringExtra("baojia"));
		DriverOrderOfferSuccess ride = open(quoted);
		assertEquals("福田站", text(ride, R.id.driver_order_offer_success_begin));
		click(ride, R.id.driver_order_offer_success_call);
		Intent call = shadowOf(ride).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes straight to the passenger's phone number, not to a dialer screen.
		assertEquals("tel:" + PASSENGER, call.getDataString());
		click(ride, R.id.driver_order_offer_success_navigation);
		Intent navi = shadowOf(ride).getNextStartedActivity();
		// Navigation starts at the published start coordinates and ends at the destination, both
		// written as latitude,longitude.
		assertEquals("22.541,114.061", navi.getStringExtra("start"));
		assertEquals("22.58,114.1", navi.getStringExtra("end"));
		click(ride, R.id.driver_order_offer_success_sc);
		// Before boarding is recorded, the button only reminds the driver where to pick up. After
		// get_shangche, the same button finishes the screen.
		waitForToast("乘客还没上车,快去[ 福田站 ]接TA吧");
		Helper.HttpGet(Helper.get_shangche(quotedRow(a)));
		click(ride, R.id.driver_order_offer_success_sc);
		waitForToast("乘客已上车,祝您一路平安。");
		assertTrue(ride.isFinishing());

		String c = publish("1", "华强北", "深圳站", "5000");
		DriverOrderOfferSuccess left = open(accepted(c));
		Helper.HttpGet(Helper.get_quxiaodingdan(c, pid));
		// The accepted-order screen's cancel dialog is worded differently from the quote screen's,
		// so each test matches its own text.
		press(left, "乘客已取消拼车,快去寻找新的拼车吧", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(left.isFinishing());

		String b = publish("1", "世界之窗", "深圳大学", "3000");
		DriverOrderOfferSuccess cancel = open(accepted(b));
		click(cancel, R.id.mTitle_right);
		// The driver's own cancel needs a confirming positive press before the server call and its
		// toast.
		press(cancel, "您确定要取消订单吗？", DialogInterface.BUTTON_POSITIVE);
		waitForToast("已取消此次订单。");
		assertTrue(cancel.isFinishing());
	}

	@Test
	public void quoteWaitEndsWithItsCountdownAndASlowQuoteKeepsItsLoadingDialog() throws Exception {
		driver(true);
		located();
		String x = publish("1", "福田站", "深圳北站", "8000");
		final DriverOrderOffer offer = tap(list(), 0);
		// Port 0 lets the system pick a free port. The socket accepts the connection but is never
		// read, so the quote hangs.
		ServerSocket silent = new ServerSocket(0); // takes the quote and never answers
		System.setProperty("carpool.server", "http://127.0.0.1:" + silent.getLocalPort());
		click(offer, R.id.driver_order_offer_bj);
		// The setting is restored right after the click, which suggests the request has already
		// read the address. Later calls go to the real server.
		System.setProperty("carpool.server", server.baseUrl());
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		settle(2500);
		// 2.5 s on, the loading dialog must still show. Only closing the socket makes the quote
		// fail with its toast.
		assertTrue(loading.isShowing());
		silent.close();
		waitForToast("报价失败，请重试");

		click(offer, R.id.driver_order_offer_bj);
		waitForToast("报价成功,请等待乘客选择...");
		java.lang.reflect.Field left = DriverOrderOffer.class.getDeclaredField("mTimerTaskIndex");
		left.setAccessible(true);
		// Pushing the remaining count down makes the countdown end within seconds instead of
		// minutes.
		left.setInt(offer, 4); // the last seconds of the 180 s countdown
		waitFor("the countdown's end", new Callable<Boolean>() {
			public Boolean call() {
				return shown(offer, "乘客已选择其他司机，快去寻找新的拼车吧") != null;
			}
		});
		Helper.HttpGet(Helper.get_xuanzesiji(quotedRow(x), x));
		settle(3500);
		// Once the end dialog shows, the label stays at 2秒 and the late choice starts no success
		// screen, so the countdown and the wait have stopped.
		assertEquals("2秒", text(offer, R.id.driver_order_offer_bj_text));
		assertNull(shadowOf(offer).getNextStartedActivity());
	}

	@Test
	public void aReplyThatIsNotTheOrderStateLeavesTheQuoteAndTheOrderOpen() throws Exception {
		driver(true);
		located();
		DriverOrderOfferSuccess ride = open(accepted(publish("1", "福田站", "深圳北站", "8000")));
		publish("1", "华强北", "深圳站", "5000");
		DriverOrderOffer offer = tap(list(), 0);
		// The '#' turns everything after the page path into a URL fragment, so every poll gets the
		// about page instead of JSON.
		System.setProperty("carpool.server", server.baseUrl() + "/page/about#"); // every call answers a web page
		settle(2500);
		System.setProperty("carpool.server", server.baseUrl());
		// Neither screen may treat an unparseable reply as a cancellation.
		assertNull(shown(ride, "乘客已取消拼车,快去寻找新的拼车吧"));
		assertNull(shown(offer, "乘客已取消拼车,快去寻找新的乘客吧"));
	}
}

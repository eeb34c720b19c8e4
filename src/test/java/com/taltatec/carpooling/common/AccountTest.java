/*
 * Checks the account screens that both roles share, using CommonTest. as() logs in and stores
 * currType, ride() creates orders on the server with the calls the ride screens make, and screen()
 * opens each activity with the extras the personal centres pass. More opens fixed web pages and
 * logs out, clearing the stored keys of the current role. MyOrder lists orders per tab, and
 * MyOrderInfo shows who to call. MyWallet lists cash records for each role or shows a toast when
 * there are none.
 */
package com.taltatec.carpooling.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.taltatec.carpooling.R;
import com.taltatec.carpooling.driver.OrderService;
import com.taltatec.entity.Helper;

import org.junit.Test;

/** More (log out), my orders, order details and the wallet. */
public class AccountTest extends CommonTest {

	@Test
	public void morePagesAndPassengerLogout() throws Exception {
		// currType 0 hides the driver-only item on More.
		String p = as("13800000021", 0);
		More m = start(screen(More.class)); // passengers/PersonalCenter.java:312-314
		assertEquals(View.GONE, m.findViewById(R.id.line_3).getVisibility());
		click(m, R.id.line_1);
		assertEquals(Helper.get_about(), shadowOf(m).getNextStartedActivity().getStringExtra("mUrl"));
		click(m, R.id.line_2);
		assertEquals(Helper.get_yonghuxieyi(), shadowOf(m).getNextStartedActivity().getStringExtra("mUrl"));
		click(m, R.id.line_4);
		toast("即将上线");
		click(m, R.id.line_outlogin);
		// Cancelling the dialog keeps the passenger logged in.
		button(DialogInterface.BUTTON_NEGATIVE); // 取消
		assertEquals(p, prefs().getString("id", null));
		click(m, R.id.line_outlogin);
		button(DialogInterface.BUTTON_POSITIVE);
		// Confirming logout writes "unknown" into the id and token, stops OrderService and
		// finishes More.
		assertEquals("unknown|unknown", prefs().getString("id", null) + "|" + prefs().getString("token", null));
		assertEquals(OrderService.class.getName(), shadowOf(m).getNextStoppedService().getComponent().getClassName());
		assertTrue(m.isFinishing());
	}

	@Test
	public void driverLogoutClearsOnlyTheDriversKeys() throws Exception {
		String p = as("13800000022", 0);
		// The second as() leaves currType at 1, so More shows the driver's items and logout clears
		// the driver's keys.
		as("13900000022", 1);
		More m = start(screen(More.class)); // driver/DriverCenter.java:305-307
		click(m, R.id.line_3);
		assertEquals(Helper.get_cengfazhidu(), shadowOf(m).getNextStartedActivity().getStringExtra("mUrl"));
		click(m, R.id.line_outlogin);
		button(DialogInterface.BUTTON_POSITIVE);
		// The driver id becomes "unknown", the brand key is null, and the passenger id from the
		// first login is kept.
		assertEquals("unknown|null|" + p, prefs().getString("siji_id", null) + "|" + prefs().getString("cheliang_pp", null)
				+ "|" + prefs().getString("id", null));
		assertTrue(m.isFinishing());
	}

	@Test
	public void ordersPerTabForPassengerAndDriverAndTheirDetails() throws Exception {
		String p = as("13800000023", 0), d = as("13900000023", 1);
		// The driver's vehicle and name are stored so the order detail has something to show.
		call(Helper.get_gerenxinxi_cheliang(d, "大众", "粤B12345"));
		call(Helper.get_gerenxinximod(d, "李师傅", "老李", "1"));
		// The first ride is real-time and paid; the second is a parcel ride and unpaid. Only the
		// first one's id is kept for the detail screens.
		String order = ride(p, "13800000023", d, "1", "深圳北站", "福田站", "20", true);
		ride(p, "13800000023", d, "3", "华强北", "深圳站", "12", false);
		// Resets currType to 0, because the driver login left it at 1.
		role(0);
		MyOrder o = start(screen(MyOrder.class, "walletType", "Passengers")); // passengers/PersonalCenter.java:255-258
		waitFor("real-time orders", () -> rows(o, R.id.my_order_listview) == 1);
		// screenText joins the row's texts with line breaks: start, end, price and status.
		assertEquals("深圳北站\n福田站\n￥20\n已评价\n", screenText(row(o, R.id.my_order_listview, 0)));
		// The selected tab is marked by the order_per_bg colour; after a switch it turns white.
		assertEquals(o.getResources().getColor(R.color.order_per_bg), background(o, R.id.my_order_ssdd));
		// Switching to the booking tab reloads the list; the rows must not change before the main
		// thread takes the reply, and the tab has no orders.
		rowsChangeOnTheUiThread(o, R.id.my_order_listview, () -> o.findViewById(R.id.my_order_yydd).performClick());
		waitForToast("暂无订单");
		assertEquals(0, rows(o, R.id.my_order_listview));
		assertEquals(o.getResources().getColor(R.color.white), background(o, R.id.my_order_ssdd));
		click(o, R.id.my_order_swdd);
		waitFor("parcel orders", () -> rows(o, R.id.my_order_listview) == 1);
		assertEquals("华强北\n深圳站\n￥12\n已评价\n", screenText(row(o, R.id.my_order_listview, 0)));
		click(o, R.id.my_order_ssdd);
		waitFor("real-time orders again", () -> rows(o, R.id.my_order_listview) == 1
				&& screenText(row(o, R.id.my_order_listview, 0)).startsWith("深圳北站"));
		ListView lv = (ListView) o.findViewById(R.id.my_order_listview);
		lv.performItemClick(null, 0, 0);
		// A tap on a row passes the order's id as the "id" extra.
		assertEquals(order, shadowOf(o).getNextStartedActivity().getStringExtra("id"));

		MyOrderInfo i = start(screen(MyOrderInfo.class, "id", order)); // common/MyOrder.java:112-118
		loaded();
		// The replaceAll drops everything before the driver's name, so only the text from the name
		// onwards is compared.
		assertEquals("李师傅\n大众 粤B12345\n深圳北站\n福田站\n20\n交易成功\n拨打电话\n", screenText(i.findViewById(R.id.my_order_item_info_info).getRootView()).replaceAll("(?s)^.*?李师傅", "李师傅"));
		click(i, R.id.my_order_item_info_call);
		// The passenger's detail dials the driver's mobile.
		assertEquals("tel:13900000023", shadowOf(i).getNextStartedActivity().getData().toString());

		role(1);
		MyOrder so = start(screen(MyOrder.class, "walletType", "Driver")); // driver/DriverCenter.java:268-270
		waitFor("the driver's orders", () -> rows(so, R.id.my_order_listview) == 1);
		assertEquals("深圳北站\n福田站\n￥20\n已评价\n", screenText(row(so, R.id.my_order_listview, 0)));
		MyOrderInfo si = start(screen(MyOrderInfo.class, "id", order));
		loaded();
		// For the driver the info block is hidden, and the call button dials the passenger.
		assertEquals(View.GONE, si.findViewById(R.id.my_order_item_info_info).getVisibility());
		click(si, R.id.my_order_item_info_call);
		assertEquals("tel:13800000023", shadowOf(si).getNextStartedActivity().getData().toString());

		// No order has id "0", so the detail shows the failure toast and finishes.
		MyOrderInfo bad = start(screen(MyOrderInfo.class, "id", "0"));
		waitForToast("加载订单详情失败");
		assertTrue(bad.isFinishing());
	}

	@Test
	public void walletListsCashRecordsOfEachRoleOrSaysNone() throws Exception {
		String p = as("13800000024", 0), d = as("13900000024", 1);
		role(0);
		start(screen(MyWallet.class, "walletType", "Passengers")); // passengers/PersonalCenter.java:263-267
		// No paid rides exist yet, so the wallet shows this toast.
		waitForToast("暂无交易记录");
		ride(p, "13800000024", d, "1", "深圳北站", "福田站", "20", true);
		ride(p, "13800000024", d, "1", "华强北", "深圳站", "12", true);
		MyWallet w = start(screen(MyWallet.class, "walletType", "Passengers"));
		waitFor("records", () -> rows(w, R.id.wallet_listview) == 2);
		// Row 1 is the 12 ride, so records appear in the order the rides were paid.
		assertEquals("现金支付", ((android.widget.TextView) row(w, R.id.wallet_listview, 1)
				.findViewById(R.id.my_wallet_item_title)).getText());
		assertTrue(screenText(row(w, R.id.wallet_listview, 1)).endsWith("\n12\n"));
		role(1);
		MyWallet dw = start(screen(MyWallet.class, "walletType", "Driver")); // driver/DriverCenter.java:281-284
		waitFor("records", () -> rows(dw, R.id.wallet_listview) == 2);
		// The driver's record has its own title and starts with the operation time.
		assertTrue(screenText(row(dw, R.id.wallet_listview, 0)).startsWith("现金收款\n操作时间："));
	}

	/**
	 * Only works while the view's background is a ColorDrawable; any other drawable makes the cast
	 * fail.
	 */
	private static int background(MyOrder o, int id) {
		return ((ColorDrawable) o.findViewById(id).getBackground()).getColor();
	}
}

/*
 * Fills the three request forms reachable from the passenger home and checks the refusal toasts
 * and the extras handed to WaitingPerson. Each test starts from PassengerTest.home with a new
 * phone and uses pick to send an address through SearchLocation and wait for the coordinate
 * lookup. Places that cannot be found are injected directly with receiveResult. The booked ride
 * also drives the date and time pickers of LaterCarpoolTime, and the parcel form's name and value
 * rules are checked from a table.
 */
package com.taltatec.carpooling.passengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import com.taltatec.carpooling.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The real-time ride, the booked ride and the parcel, each up to the request it hands to WaitingPerson. */
public class RequestTest extends PassengerTest {

	@Test
	public void realtimeRideNeedsAFoundDestinationAndSendsTheStraightLineDistance() {
		HomePassengers home = home("13800000011");
		click(home, R.id.home_carpool);
		RealtimeCarpool form = next(home);
		assertEquals(START, text(form, R.id.realtime_begin_text));
		click(form, R.id.realtime_submit);
		assertEquals("请选择目的地", ShadowToast.getTextOfLatestToast());

		click(form, R.id.realtime_end);
		Intent req = shadowOf(form).getNextStartedActivity();
		// 13 is the result code SearchLocation returns for a chosen row; an unknown place makes
		// the lookup fail, and submit then refuses both addresses.
		shadowOf(form).receiveResult(req, 13, new Intent().putExtra("locationText", "火星基地"));
		waitFor("the lookup", () -> !loading());
		assertEquals("抱歉，请重新选择地址", ShadowToast.getTextOfLatestToast());
		click(form, R.id.realtime_submit);
		assertEquals("抱歉，请重新选择出发地和目的地", ShadowToast.getTextOfLatestToast());

		click(form, R.id.realtime_end);
		pick(form, "世界之窗", 0);
		click(form, R.id.realtime_begin);
		// Choosing the start uses type 10, while the home's typed start uses 14.
		assertEquals(10, pick(form, "福田", 0).getIntExtra("type", 0));
		click(form, R.id.realtime_submit);
		Intent w = shadowOf(form).getNextStartedActivity();
		assertEquals(WaitingPerson.class.getName(), w.getComponent().getClassName());
		assertEquals("1", w.getStringExtra("leixing"));
		assertEquals("深圳市福田站", w.getStringExtra("qidian"));
		assertEquals("深圳市世界之窗", w.getStringExtra("zhongdian"));
		assertEquals("22.5395", w.getStringExtra("qd_weidu"));
		assertEquals("113.9795", w.getStringExtra("zd_jingdu"));
		// 福田站 -> 世界之窗: 0.083 degrees of longitude at 22.54 N, about 8.53 km
		assertEquals(8530, Double.parseDouble(w.getStringExtra("juli")), 30);
		assertTrue(form.isFinishing());
	}

	@Test
	public void bookedRideNeedsATimeAndSendsIt() {
		HomePassengers home = home("13800000012");
		click(home, R.id.home_later_carpool);
		LaterCarpool form = next(home);
		click(form, R.id.realtime_submit);
		assertEquals("请设置出发时间", ShadowToast.getTextOfLatestToast());

		click(form, R.id.realtime_sj);
		Intent req = shadowOf(form).getNextStartedActivity();
		// No time is set yet, so the picker receives an empty mTime and shows today's date.
		assertEquals("", req.getStringExtra("mTime"));
		LaterCarpoolTime time = start(req);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(time, R.id.later_carpool_time_rq_text));
		click(time, R.id.later_carpool_time_rq);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 0 is January; the form then shows the hour
		// unpadded (9) and the minute padded (05).
		date.updateDate(2030, 0, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(time, R.id.later_carpool_time_sj);
		TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
		clock.updateTime(9, 5);
		clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(time, R.id.later_carpool_time_submit);
		// The picker screen was started on its own, so its result is delivered to the form by
		// hand.
		shadowOf(form).receiveResult(req, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		assertEquals("2030-01-05 9:05", text(form, R.id.realtime_sj_text));

		click(form, R.id.realtime_submit);
		assertEquals("请选择目的地", ShadowToast.getTextOfLatestToast());
		click(form, R.id.realtime_end);
		pick(form, "深圳湾", 0);
		// A destination not found, then a start found: the old destination point is not sent with the new text.
		click(form, R.id.realtime_end);
		req = shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(req, 13, new Intent().putExtra("locationText", "火星基地"));
		waitFor("the lookup", () -> !loading());
		click(form, R.id.realtime_begin);
		pick(form, "福田", 0);
		click(form, R.id.realtime_submit);
		// Submit stays refused until the destination is picked again.
		assertEquals("抱歉，请重新选择出发地和目的地", ShadowToast.getTextOfLatestToast());
		click(form, R.id.realtime_end);
		pick(form, "深圳湾", 0);
		click(form, R.id.realtime_submit);
		Intent w = shadowOf(form).getNextStartedActivity();
		assertEquals("0", w.getStringExtra("leixing"));
		assertEquals("2030-01-05 9:05", w.getStringExtra("yuyue_shijian"));
		assertEquals("深圳市福田站", w.getStringExtra("qidian"));
		assertEquals("深圳市深圳湾公园", w.getStringExtra("zhongdian"));
	}

	@Test
	public void parcelStartsFromTheHomeAndChecksNameValueAndAddresses() {
		HomePassengers home = home("13800000013");
		// The form's fix fails: it has no city, and a tap locates again.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		click(home, R.id.linearLayout1);
		final TakeThings form = next(home);
		idle();
		position(LAT, LNG);
		click(form, R.id.take_things_submit);
		waitFor("the located start", () -> START.equals(text(form, R.id.take_things_begin)) && !loading());

		// Each row holds a name, a value and the expected toast, in the order the checks fire:
		// name length, value present, value at least 1, value format (1e3 and three decimals
		// fail), then the delivery address.
		String[][] wrong = { { "文", "", "物品名称不能少于2个字符" }, { "文件", "", "物品价值不能为空" },
				{ "重要文件", "0", "物品价值不能少于1元" }, { "重要文件", "-5", "物品价值不能少于1元" },
				{ "重要文件", "12.345", "物品价值输入错误(正确格式：99.99)" }, { "重要文件", "1e3", "物品价值输入错误(正确格式：99.99)" },
				{ "重要文件", "99.99", "收货地址不能少于2个字符" } };
		for (String[] w : wrong) {
			((EditText) form.findViewById(R.id.take_things_name)).setText(w[0]);
			((EditText) form.findViewById(R.id.take_things_price)).setText(w[1]);
			click(form, R.id.take_things_submit);
			// The value doubles as the assertion's failure message.
			assertEquals(w[1], w[2], ShadowToast.getTextOfLatestToast());
		}
		click(form, R.id.take_things_end_right);
		pick(form, "深圳湾", 0);
		click(form, R.id.take_things_submit);
		Intent w = shadowOf(form).getNextStartedActivity();
		assertEquals(WaitingPerson.class.getName(), w.getComponent().getClassName());
		assertEquals("3", w.getStringExtra("leixing"));
		assertEquals("重要文件", w.getStringExtra("wupin_leixing"));
		assertEquals("99.99", w.getStringExtra("wupin_jiazhi"));
		assertEquals("深圳市深圳湾公园", w.getStringExtra("zhongdian"));
		// The destination's longitude from the lookup is sent as text.
		assertEquals("113.961", w.getStringExtra("zd_jingdu"));
	}
}

package com.taltatec.carpooling.passengers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.taltatec.carpooling.AppTest;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

/** Steps of the passenger jobs: the located passenger home, picking an address, and a driver on the server. */
public abstract class PassengerTest extends AppTest {
	/** 深圳市民中心 of the place table, and its address. */
	static final double LAT = 22.5485, LNG = 114.066;
	static final String START = "广东省深圳市福田区福中三路";

	/** A logged-in passenger with a profile, from the app's start to the passenger home once it has located. */
	protected HomePassengers home(String mobile) {
		prefs().edit().putString("isFirstOpen", "not").commit();
		position(LAT, LNG);
		login(mobile, "0");
		prefs().edit().putString("zhenshi_xm", "张三").putString("nicheng", "小张").commit();
		Activity chooser = next(launch());
		click(chooser, R.id.home5_passengers);
		final HomePassengers home = next(chooser);
		waitFor("the start address", () -> START.equals(text(home, R.id.home_location_text)) && !loading());
		return home;
	}

	static boolean loading() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/**
	 * On the SearchLocation screen that {@code from} has just opened: types the text, taps the row and hands the
	 * result back, then waits for the lookup. Returns the opening intent.
	 */
	protected static Intent pick(Activity from, String text, int row) {
		Intent req = shadowOf(from).getNextStartedActivity();
		SearchLocation s = start(req);
		((EditText) s.findViewById(R.id.mTitle_Text)).setText(text);
		idle();
		ListView list = (ListView) s.findViewById(R.id.searchListView);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(from).receiveResult(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		waitFor("the lookup", () -> !loading());
		return req;
	}

	/** A driver with a car, signed up and standing at the point, through the server's own calls. */
	protected String driver(String mobile, String name, double lat, double lng) throws Exception {
		String id = register(mobile, "1");
		Helper.HttpGet(Helper.get_gerenxinximod(id, name, name, "1"));
		Helper.HttpGet(Helper.get_gerenxinxi_cheliang(id, "大众", "粤B" + mobile.substring(6)));
		Helper.HttpGet(Helper.get_weizhixinxi(id, "wz", String.valueOf(lng), String.valueOf(lat), URLEncoder.encode("深圳市", "UTF-8")));
		return id;
	}

	/** The driver's quote on the request he was told of. */
	protected static void quote(String siji_id, String price) throws Exception {
		String id = new JSONObject(Helper.HttpGet(Helper.get_qudingdan(siji_id, "all"))).getJSONArray("items")
				.getJSONObject(0).getString("id");
		Helper.HttpGet(Helper.get_baojia(id, price));
	}

	/** A real-time request from the home to 世界之窗: the WaitingPerson screen it opens, published. */
	protected WaitingPerson request(String mobile) {
		HomePassengers home = home(mobile);
		click(home, R.id.home_carpool);
		RealtimeCarpool form = next(home);
		click(form, R.id.realtime_end);
		pick(form, "世界之窗", 0);
		click(form, R.id.realtime_submit);
		final WaitingPerson w = next(form);
		waitFor("the request published", () -> !loading() && text(w, R.id.waiting_msg).startsWith("请稍后"));
		return w;
	}
}

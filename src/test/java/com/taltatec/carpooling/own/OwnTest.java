package com.taltatec.carpooling.own;

import com.taltatec.carpooling.AppTest;
import com.taltatec.entity.Helper;

import org.json.JSONArray;
import org.json.JSONObject;

/** Server calls as the app makes them: a Helper builder, Helper.HttpGet, org.json. */
abstract class OwnTest extends AppTest {
	static final String SZ_LNG = "114.06", SZ_LAT = "22.54";

	static JSONObject get(String url) throws Exception {
		return new JSONObject(Helper.HttpGet(url));
	}

	static JSONArray items(String url) throws Exception {
		return get(url).getJSONArray("items");
	}

	/** What a login page does for a phone: ask for the code, then the login call; answers the reply. */
	JSONObject signIn(String mobile, String yonghu_lx) throws Exception {
		Helper.HttpGet(server.baseUrl() + "/api/sms?mobile=" + mobile);
		return get(Helper.getChengkezuchePostUrl(mobile, server.lastCode(mobile), yonghu_lx, "web"));
	}

	/** A user of that role at (lng, lat), as the home screens report it; answers the id. */
	String user(String mobile, String yonghu_lx, String lng, String lat) throws Exception {
		String id = register(mobile, yonghu_lx);
		Helper.HttpGet(Helper.get_weizhixinxi(id, "wz", lng, lat, "city"));
		return id;
	}
}

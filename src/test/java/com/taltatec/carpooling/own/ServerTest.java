/*
 * Checks server rules through the URLs that Helper builds, parsing each reply with org.json via
 * the get and items helpers. user() registers a user and reports their position, so which users
 * match depends on the coordinates passed. The tests cover SMS login with one id per phone across
 * both roles, which drivers a published request reaches, and the order lifecycle from quote
 * through choice, boarding, cash payment and rating. They also cover cancellation by either side
 * and route recommendation with a one-time push. The status fields asserted answer "1" for success
 * and "0" for a refusal or an empty result.
 */
package com.taltatec.carpooling.own;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.taltatec.entity.Helper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The replacement server's rules, through the app's own Helper calls. */
public class ServerTest extends OwnTest {

	@Test
	public void loginChecksTheCodeAndKeepsOneIdPerPhoneForBothRoles() throws Exception {
		// Before any SMS has been requested for the phone, every code fails with yzmyz 0.
		assertEquals("0", get(Helper.getChengkezuchePostUrl("13800000001", "1234", "0", "web")).getString("yzmyz")); // no code sent
		Helper.HttpGet(server.baseUrl() + "/api/sms?mobile=13800000001");
		String code = server.lastCode("13800000001");
		// The wrong code is chosen to differ from the real one; the refusal carries no items.
		JSONObject bad = get(Helper.getChengkezuchePostUrl("13800000001", code.equals("1111") ? "2222" : "1111", "0", "web"));
		assertEquals("0", bad.getString("yzmyz"));
		assertFalse(bad.has("items"));
		// Codes are kept per phone: the first phone's code does not log in the second phone.
		assertEquals("0", get(Helper.getChengkezuchePostUrl("13900000002", code, "0", "web")).getString("yzmyz")); // another phone's code

		JSONObject p = get(Helper.getChengkezuchePostUrl("13800000001", code, "0", "web"));
		assertEquals("1", p.getString("dljg"));
		JSONObject it = p.getJSONObject("items");
		assertEquals("13800000001", it.getString("shouji_hm"));
		assertEquals("0", it.getString("yonghu_lx"));
		// Signing in again with type 1 returns the same id, now with yonghu_lx 1, and the profile
		// call reports the role as an integer.
		JSONObject d = signIn("13800000001", "1").getJSONObject("items");
		assertEquals(it.getString("id"), d.getString("id"));
		assertEquals("1", d.getString("yonghu_lx"));
		assertEquals(1, get(Helper.get_yonghu_zl(d.getString("id"))).getJSONObject("items").getInt("yonghu_lx"));
		// A different phone gets a different id.
		assertFalse(it.getString("id").equals(signIn("13900000002", "1").getJSONObject("items").getString("id")));
	}

	@Test
	public void requestReachesOnlyDriversWithinTheRadius() throws Exception {
		String p = user("13800000001", "0", SZ_LNG, SZ_LAT);
		String near = user("13900000002", "1", "114.08", "22.55"); // ~2 km
		String far = user("13900000003", "1", "113.26", "23.13"); // Guangzhou, ~100 km
		user("13800000004", "0", "114.06", "22.55"); // a passenger close by: no driver
		// fujisjs counts the drivers reached: 1, because the close passenger is no driver and the
		// far driver is out of range.
		JSONObject pub = publish(p);
		assertEquals("1", pub.getString("fujisjs"));
		// The near driver's pending list holds one row whose xinxi_id is the published request;
		// filtering by "1" keeps it and filtering by "0" empties it.
		JSONArray rows = items(Helper.get_qudingdan(near, "all"));
		assertEquals(1, rows.length());
		assertEquals(pub.getJSONObject("items").getString("id"), rows.getJSONObject(0).getString("xinxi_id"));
		assertEquals(near, rows.getJSONObject(0).getString("siji_id"));
		assertEquals(1, items(Helper.get_qudingdan(near, "1")).length());
		assertEquals("0", get(Helper.get_qudingdan(near, "0")).getString("sijiqudan_jg")); // other type
		assertEquals("0", get(Helper.get_qudingdan(far, "all")).getString("sijiqudan_jg"));
		// A new position near the passenger brings the far driver into range, so the second
		// publication reaches two drivers.
		Helper.HttpGet(Helper.get_weizhixinxi(far, "wz", "114.07", "22.54", "city")); // the far driver comes close
		assertEquals("2", publish(p).getString("fujisjs"));
	}

	@Test
	public void orderGoesFromQuoteToRatingAndEitherSideCancels() throws Exception {
		// Each publish below creates a new request that reaches driver d as a fresh row.
		String p = user("13800000001", "0", SZ_LNG, SZ_LAT), d = user("13900000002", "1", "114.07", "22.55");
		String x = publish(p).getJSONObject("items").getString("id");
		// row is the driver's order row id and x is the passenger's request id; each later call
		// takes one or the other.
		String row = items(Helper.get_qudingdan(d, "all")).getJSONObject(0).getString("id");
		// A choice needs a quote first, and the passenger's list of interested drivers stays empty
		// until a quote exists.
		assertEquals("0", get(Helper.get_xuanzesiji(row, x)).getString("xuanze_jg")); // nothing quoted yet
		assertEquals(0, items(Helper.get_yixiangsiji(x, p)).length());
		assertEquals("1", get(Helper.get_baojia(row, "12.5")).getString("baojia_jg"));
		JSONObject q = items(Helper.get_yixiangsiji(x, p)).getJSONObject(0);
		assertEquals(row, q.getString("id"));
		assertEquals("12.5", q.getString("baojia"));
		assertEquals("0", get(Helper.get_qudingdan_xz(d)).getJSONObject("items").getString("is_xuanzhe"));
		// Boarding is refused until the passenger has chosen this row.
		assertEquals("0", get(Helper.get_shangche(row)).getString("shangche_jg")); // not chosen yet
		assertEquals("1", get(Helper.get_xuanzesiji(row, x)).getString("xuanze_jg"));
		assertEquals("1", get(Helper.get_qudingdan_xz(d)).getJSONObject("items").getString("is_xuanzhe"));
		// Once chosen, the row leaves the driver's pending list.
		assertEquals("0", get(Helper.get_qudingdan(d, "all")).getString("sijiqudan_jg")); // taken
		assertEquals(0, get(Helper.get_shangche_sj(row)).getJSONObject("items").getInt("is_shangche"));
		assertEquals("1", get(Helper.get_shangche(row)).getString("shangche_jg"));
		assertEquals(1, get(Helper.get_shangche_sj(row)).getJSONObject("items").getInt("is_shangche"));
		// Cash payment puts the quoted 12.5 into the driver's takings for the day, and cancelling
		// is refused after it.
		assertEquals("1", get(Helper.get_xianjinzhifu(x, p)).getString("zhifu_jg"));
		assertEquals("12.5", get(Helper.get_jinrijiedan(d)).getJSONObject("items").getString("jiedanjine"));
		assertEquals("0", get(Helper.get_quxiaodingdan_sj(x, p, "个人原因")).getString("quxiao_jg")); // paid: too late
		assertEquals("1", get(Helper.get_pingjia(x, p, "4")).getString("pingjia_jg"));
		// zt stays 1 on the paid and rated order, while each cancellation in the blocks below sets
		// it to 0.
		assertEquals(1, zt(row));

		// The passenger cancels a request the driver is quoting for.
		x = publish(p).getJSONObject("items").getString("id");
		row = items(Helper.get_qudingdan(d, "all")).getJSONObject(0).getString("id");
		assertEquals(1, zt(row));
		assertEquals("1", get(Helper.get_quxiaodingdan(x, p)).getString("quxiao_jg"));
		assertEquals(0, zt(row));
		// After the passenger cancels, the row's status drops to 0 and a new quote on it is
		// refused.
		assertEquals("0", get(Helper.get_baojia(row, "8")).getString("baojia_jg"));

		// The driver cancels a chosen ride.
		x = publish(p).getJSONObject("items").getString("id");
		row = items(Helper.get_qudingdan(d, "all")).getJSONObject(0).getString("id");
		Helper.HttpGet(Helper.get_baojia(row, "6"));
		Helper.HttpGet(Helper.get_xuanzesiji(row, x));
		assertEquals("0", get(Helper.get_quxiaodingdan_sj(x, d, "个人原因")).getString("quxiao_jg")); // fbr_id is the passenger
		assertEquals(1, zt(row));
		// Only the passenger's id cancels here; afterwards the row's status is 0 and paying is
		// refused.
		assertEquals("1", get(Helper.get_quxiaodingdan_sj(x, p, "个人原因")).getString("quxiao_jg"));
		assertEquals(0, zt(row));
		assertEquals("0", get(Helper.get_xianjinzhifu(x, p)).getString("zhifu_jg"));
	}

	@Test
	public void routesMatchTheOtherRoleNearbyAndArePushedOnce() throws Exception {
		// All three users report the same point, so matching depends on the route ends: the
		// passenger's ends lie near the driver's, and farP's destination does not.
		String d = user("13900000002", "1", SZ_LNG, SZ_LAT), p = user("13800000001", "0", SZ_LNG, SZ_LAT);
		String farP = user("13800000003", "0", SZ_LNG, SZ_LAT);
		// With no routes stored, the push call answers 0.
		assertEquals("0", get(Helper.get_tuijian_chengke_jk(d)).getString("gdlx_jk_jg")); // no routes yet
		route(d, "1", "114.06", "22.54", "113.95", "22.53");
		route(p, "0", "114.07", "22.55", "113.94", "22.53"); // starts and ends ~1.5 km from the driver's
		route(farP, "0", "114.07", "22.55", "113.26", "23.13"); // same start, ends in Guangzhou
		// The driver's search returns only p, because farP's route ends far away.
		JSONArray forD = items(Helper.get_tuijian_chengke("114.06", "22.54", "113.95", "22.53", "", "", "", "", d));
		assertEquals(1, forD.length());
		assertEquals(p, forD.getJSONObject(0).getString("userid"));
		// The passenger's own stored route id is passed to the driver search.
		String xlid = items(Helper.get_chuxing_lb(p, "0")).getJSONObject(0).getString("id");
		JSONArray forP = items(Helper.get_tuijian_siji("114.07", "22.55", "113.94", "22.53", p, xlid));
		assertEquals(1, forP.length());
		assertEquals(d, forP.getJSONObject(0).getString("userid"));
		// farP's route finds no driver and answers fujinren_jg 0 instead of an items list.
		assertEquals("0", get(Helper.get_tuijian_siji("114.07", "22.55", "113.26", "23.13", farP, "")).getString("fujinren_jg"));

		// The push delivers the matched passenger once, and the repeated call answers 0.
		JSONObject push = get(Helper.get_tuijian_chengke_jk(d));
		assertEquals("1", push.getString("gdlx_jk_jg"));
		assertEquals("13800000001", push.getJSONObject("items").getString("shouji_hm"));
		assertEquals("0", get(Helper.get_tuijian_chengke_jk(d)).getString("gdlx_jk_jg"));
	}

	private static JSONObject publish(String p) throws Exception {
		// Every publish uses the same phone, start and end whatever p is, so every call reaches
		// the drivers near SZ_LNG, SZ_LAT.
		return get(Helper.get_1_pc_yuyue_fb(p, "13800000001", "A", "B", "1", "9000.0", "C", SZ_LNG, SZ_LAT, "113.95", "22.54"));
	}

	private static int zt(String row) throws Exception {
		return get(Helper.get_qudingdan_zt(row)).getJSONObject("items").getInt("zt");
	}

	private static void route(String u, String leixing, String qj, String qw, String zj, String zw) throws Exception {
		// A driver route (leixing "1") passes "10" in the field that passengers leave empty; every
		// add must answer lx_jg 1.
		assertEquals(1, get(Helper.get_chuxing_lx_add(u, "起点", "终点", "7:30", "8:30", leixing.equals("1") ? "10" : "", "2", leixing,
				qj, qw, zj, zw, "", "", "", "", "", "", "深圳市")).getInt("lx_jg"));
	}
}

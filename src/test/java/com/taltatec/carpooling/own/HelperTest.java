/*
 * Pins Helper behaviour the screens depend on, against a running carpool server. It covers how
 * arguments are encoded into request URLs, that every failed request yields the string unknown,
 * the phone and price validators, the token and image-upload web services, and the loading dialog
 * factory. Each test creates its users through OwnTest and checks the server's stored values
 * through Helper's own getters.
 */
package com.taltatec.carpooling.own;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.entity.WebService;
import com.taltatec.server.CarpoolServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;

/** Rules of com.taltatec.entity.Helper that the screens rest on. */
public class HelperTest extends OwnTest {

	@Test
	public void rawArgumentsAreEncodedAndPreEncodedOnesPassedAsTheyAre() throws Exception {
		String p = user("13800000001", "0", SZ_LNG, SZ_LAT), d = user("13900000002", "1", "114.07", "22.55");
		// Raw user text (common/PeopleUpdate.java:200) arrives as typed.
		assertEquals("1", get(Helper.get_gerenxinximod(p, "张 三&b=1+2", "小王%20", "1")).getString("xiugai_jg"));
		assertEquals("小王%20", get(Helper.get_yonghu_zl(p)).getJSONObject("items").getString("nicheng"));
		assertEquals("张 三&b=1+2", signIn("13800000001", "0").getJSONObject("items").getString("zhenshi_xm"));
		// Names WaitingPerson has already encoded (passengers/WaitingPerson.java:419-432) are decoded once.
		String from = "福田区 会展中心&北门+1";
		// These names are encoded before the call. The stored start and end match the originals,
		// so Helper does not encode them again.
		JSONObject pub = get(Helper.get_1_pc_yuyue_fb(p, "13800000001", URLEncoder.encode(from), URLEncoder.encode("南山区 科技园"), "1",
				"9000.0", URLEncoder.encode("深圳市"), SZ_LNG, SZ_LAT, "113.95", "22.54"));
		// The driver set up nearby is counted as a nearby driver for the new request.
		assertEquals("1", pub.getString("fujisjs"));
		JSONObject row = items(Helper.get_qudingdan(d, "all")).getJSONObject(0);
		assertEquals(from, row.getString("qidian"));
		assertEquals("南山区 科技园", row.getString("zhongdian"));
		// Null arguments are sent empty (passengers/WaitingPerson.java:515 cancels with xinxi_id null).
		assertTrue(Helper.get_quxiaodingdan(null, p).contains("xinxi_id=&fbr_id=" + p));
		assertEquals("0", get(Helper.get_quxiaodingdan(null, p)).getString("quxiao_jg"));
	}

	@Test
	public void anyFailureGivesUnknown() throws Exception {
		HashMap<String, String> f = new HashMap<String, String>();
		f.put("userId", "1");
		// HTTP errors, an unknown host, a malformed URL and a SOAP fault all collapse into the
		// same unknown string. Callers cannot tell these failures apart.
		assertEquals("unknown", Helper.HttpGet(server.baseUrl() + "/page/none")); // 404
		assertEquals("unknown", Helper.HttpGet(server.baseUrl() + "/api/no_such_call")); // 404 with a JSON body
		assertEquals("unknown", Helper.HttpGet("http://nohost.invalid/api/get_yonghu_zl?userId=1"));
		assertEquals("unknown", Helper.HttpGet("not a url"));
		assertEquals("unknown", Helper.ConnectWebService(Helper.getWebService("NoSuchMethod"), f).toString()); // SOAP fault
		CarpoolServer gone = CarpoolServer.start(0);
		gone.stop();
		// The stopped server's address is used so its port is known to refuse connections.
		System.setProperty("carpool.server", gone.baseUrl()); // the setting Helper reads: a server that is down
		assertEquals("unknown", Helper.HttpGet(Helper.get_yonghu_zl("1")));
		assertEquals("unknown", Helper.ConnectWebService(Helper.getWebService("UploadImg"), f).toString());
	}

	@Test
	public void phoneAndPriceChecks() {
		for (String good : new String[] {"13800138000", "15912345678", "19900000000"})
			assertTrue(good, Helper.isMobileNO(good));
		// A valid number has 11 digits and starts with 1. Leading spaces, letters, extra digits,
		// empty and null are rejected.
		for (String bad : new String[] {"12345", "23800138000", "1380013800a", "138001380001", " 13800138000", "", null})
			assertFalse(bad, Helper.isMobileNO(bad));
		for (String good : new String[] {"6", "2", "12.5", "99.99", "0.5"})
			assertTrue(good, Helper.isPrice(good));
		// A price needs digits before any point and at most two after it. It must be above zero,
		// so 0.00 fails but 0.5 passes. Exponents, commas, empty and null are rejected.
		for (String bad : new String[] {"12.345", "abc", "0.00", "1.", ".5", "1e3", "1,5", "", null})
			assertFalse(bad, Helper.isPrice(bad));
	}

	@Test
	public void webServicesGiveATokenAndStoreTheUploadedImage() throws Exception {
		String id = user("13800000001", "0", SZ_LNG, SZ_LAT);
		// As passengers/PersonalCenter.java:204-207 calls GetToken.
		WebService rong = new WebService(Helper.getRongyunHost(), Helper.getRongyunHost() + "RongService.asmx", "GetToken");
		HashMap<String, String> f = new HashMap<String, String>();
		f.put("userId", id);
		// The name carries characters that XML escapes, so the SOAP body must encode them.
		f.put("name", "小<王>&\"");
		f.put("iconURL", Helper.getImg("null"));
		String token = new JSONObject(Helper.ConnectWebService(rong, f).toString()).getString("token");
		assertTrue(token, token.length() > 7);
		// A second call for the same user returns the same token.
		assertEquals(token, new JSONObject(Helper.ConnectWebService(rong, f).toString()).getString("token"));

		// As common/PeopleUpdate.java:528-539 uploads an avatar; getImg then serves the same bytes.
		File png = File.createTempFile("head", ".png");
		byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 10, 13, 26};
		Files.write(png.toPath(), bytes);
		f.clear();
		f.put("mUserId", id);
		f.put("mImgFileName", "20240305093000123.png");
		f.put("mImgFile", Helper.ImageTobase64(png.getPath()).toString());
		JSONObject up = new JSONObject(Helper.ConnectWebService(Helper.getWebService("UploadImg"), f).toString());
		assertEquals(1, up.getInt("shangchuan_jg"));
		assertEquals("20240305093000123.png", up.getString("imageName"));
		// The served image must match the uploaded bytes exactly, so the base64 round trip loses
		// nothing.
		try (InputStream in = new URL(Helper.getImg(up.getString("imageName"))).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		assertEquals("20240305093000123.png", get(Helper.get_yonghu_zl(id)).getJSONObject("items").getString("touxiang"));
		// An image name that was never uploaded gives unknown, like any other failed request.
		assertEquals("unknown", Helper.HttpGet(Helper.getImg("other.png")));
	}

	@Test
	public void loadingDialogIsReturnedNotShownWithItsMessage() {
		Dialog d = Helper.createLoadingDialog(app(), "正在登录，请稍后");
		// The factory returns the dialog unshown. Callers must show it themselves.
		assertFalse(d.isShowing());
		assertEquals("正在登录，请稍后", ((TextView) d.findViewById(R.id.tipTextView)).getText().toString());
	}
}

/*
 * Drives the app's web screens in Robolectric: a CustomWebView loads a server URL, and the test
 * plays the page's side by handing the WebChromeClient the JSON prompt messages that the injected
 * HostApp shim sends. Each test starts the screen from the launch chooser or from an intent
 * carrying mUrl. It then reads the outcome from the shadow WebView (last loaded URL, last
 * evaluated script), from ShadowToast and from the shared preferences. bridge builds each message
 * and returns what the prompt was answered with, while loginPage fetches the served HTML itself
 * and checks the Login call's arguments. Per-phone SMS codes come from the inherited server.
 */
package com.taltatec.carpooling.own;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.taltatec.carpooling.R;
import com.taltatec.carpooling.passengers.CustomWebView;
import com.taltatec.entity.Helper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Login through the page's HostApp bridge, the information pages, and the bridge's rules. */
public class PagesTest extends OwnTest {

	@Test
	public void driverTileLoginPageRegistersThroughTheBridge() throws Exception {
		// isFirstOpen is set so the launched activity leads straight to the chooser screen, whose
		// driver tile is clicked below.
		prefs().edit().putString("isFirstOpen", "not").commit();
		Activity chooser = next(launch());
		click(chooser, R.id.home5_driver);
		CustomWebView page = next(chooser);
		WebView web = web(page);
		// The served page must pass yonghu_lx '0' to Login, so this first login is stored with
		// type 0, as the prefs checks below confirm.
		String html = loginPage(web, "0");

		// A five-digit phone is refused on the app side: the bridge answers an empty string and
		// only a toast appears.
		assertEquals("", bridge(web, "Login", "12345", "1234", "0", "web"));
		assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast());
		assertTrue(html.contains("'/api/sms?mobile='")); // the page's "get code" button
		// The test repeats the request the page's button makes, then reads the code the server
		// recorded for that phone.
		assertEquals("{\"fasong_jg\":\"1\"}", Helper.HttpGet(server.baseUrl() + "/api/sms?mobile=13800000001"));
		String code = server.lastCode("13800000001");
		// Picks a code that always differs from the real one: 2222 when the real code is 1111,
		// otherwise 1111.
		bridge(web, "Login", "13800000001", code.equals("1111") ? "2222" : "1111", "0", "web");
		// The login reply arrives asynchronously, so the test waits for the toast rather than
		// reading it at once; the page must stay open after a refused code.
		waitForToast("您输入的验证码无效");
		assertFalse(page.isFinishing());
		bridge(web, "Login", "13800000001", code, "0", "web");
		waitForToast("登录成功");
		assertTrue(page.isFinishing());
		String id = prefs().getString("id", null);
		assertEquals("13800000001", prefs().getString("shouji_hm", null));
		// No driver account was stored before, so siji_id is filled with the same id as the
		// passenger login.
		assertEquals(id, prefs().getString("siji_id", null)); // no driver stored yet: the same account
		assertEquals("0", prefs().getString("yonghu_lx", null));

		// A passenger is stored, no driver: the tile opens the driver page, which stores only the driver keys.
		prefs().edit().remove("siji_id").commit();
		// The second pass reuses the same chooser; this time the served page carries yonghu_lx
		// '1'.
		click(chooser, R.id.home5_driver);
		web = web(page = next(chooser));
		loginPage(web, "1");
		Helper.HttpGet(server.baseUrl() + "/api/sms?mobile=13900000002");
		// Without the reset, waitForToast could match the identical success toast left over from
		// the first login.
		ShadowToast.reset(); // wait for this login's own toast
		bridge(web, "Login", "13900000002", server.lastCode("13900000002"), "1", "web");
		waitForToast("登录成功");
		assertTrue(page.isFinishing());
		// id keeps the first account while siji_shouji_hm and siji_id take the second phone's
		// account, and yonghu_lx switches to 1.
		assertEquals(id, prefs().getString("id", null));
		assertEquals("13900000002", prefs().getString("siji_shouji_hm", null));
		assertFalse(id.equals(prefs().getString("siji_id", id)));
		assertEquals("1", prefs().getString("yonghu_lx", null));
	}

	@Test
	public void bridgeCallsTheScopeOnlyWithStringArguments() throws Exception {
		WebView web = web(start(new Intent(app(), CustomWebView.class).putExtra("mUrl", Helper.get_about())));
		// The shim the page gets defines HostApp with the scope's methods, each sending one prompt message.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		String shim = shadowOf(web).getLastEvaluatedJavascript();
		assertTrue(shim, shim.contains("prompt(JSON.stringify({obj:'HostApp',method:m,args:Array.prototype.slice.call(a)}))"));
		assertTrue(shim.contains("o.Toast=") && shim.contains("o.Login="));

		// A valid call is answered with an empty string.
		assertEquals("", bridge(web, "Toast", "请先登录"));
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// A number argument, a missing argument and a method outside the scope such as getClass
		// each answer a string starting with "error" and show no toast; the count of one below
		// proves this.
		assertTrue(bridge(web, "Toast", 5).startsWith("error"));
		assertTrue(bridge(web, "Login", "13800000001", 1234, "0", "web").startsWith("error"));
		assertTrue(bridge(web, "Login", "13800000001", "1234", "0").startsWith("error"));
		assertTrue(bridge(web, "getClass").startsWith("error"));
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		// A prompt that is not a bridge call is left to the WebView.
		JsPromptResult r = new JsPromptResult(null);
		assertFalse(shadowOf(web).getWebChromeClient().onJsPrompt(web, "u", "Your name?", "", r));
		assertFalse(shadowOf(web).getWebChromeClient().onJsPrompt(web, "u", "{\"obj\":\"Other\",\"method\":\"Toast\",\"args\":[\"x\"]}", "", r));
	}

	@Test
	public void informationPagesShowTheirTitleOrTheOfflinePage() throws Exception {
		// The intents common/More.java:65-67 (and :78-80, :91-93) and passengers/PersonalCenter.java:303-306 build.
		for (String url : Arrays.asList(Helper.get_about(), Helper.get_yonghuxieyi(), Helper.get_cengfazhidu(), Helper.get_gzh())) {
			CustomWebView page = start(new Intent(app(), CustomWebView.class).putExtra("mUrl", url));
			WebView web = web(page);
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
			// The HTML is fetched separately because the shadow WebView renders nothing and
			// reports no title by itself.
			Matcher t = Pattern.compile("<title>([^<]+)</title>").matcher(Helper.HttpGet(url));
			assertTrue(url, t.find());
			shadowOf(web).getWebChromeClient().onReceivedTitle(web, t.group(1)); // as the WebView reports the page
			assertEquals(t.group(1), text(page, R.id.mTitle_Text));
		}

		// A load error (the server gone) and no network at all both end on the offline page.
		CustomWebView page = start(new Intent(app(), CustomWebView.class).putExtra("mUrl", Helper.get_gzh()));
		WebView web = web(page);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the client answers by loading the bundled asset
		// page and toasting Helper.NO_INTERNET_CONNECTION.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR", Helper.get_gzh());
		assertEquals("file:///android_asset/no_internet.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(Helper.NO_INTERNET_CONNECTION, ShadowToast.getTextOfLatestToast());
		// After offline(), a newly started screen loads the asset page directly instead of the
		// requested URL.
		offline();
		web = web(start(new Intent(app(), CustomWebView.class).putExtra("mUrl", Helper.get_about())));
		assertEquals("file:///android_asset/no_internet.html", shadowOf(web).getLastLoadedUrl());
		// Confirms that the asset the client points to exists and is not empty.
		assertTrue(app().getAssets().open("no_internet.html").available() > 0);
	}

	@Test
	public void linksStayOnTheServersPagesAndOthersOpenInTheBrowser() {
		CustomWebView page = start(new Intent(app(), CustomWebView.class).putExtra("mUrl", Helper.get_gzh()));
		WebView web = web(page);
		// A server page URL is consumed (true) and loaded into the same WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Helper.get_about()));
		assertEquals(Helper.get_about(), shadowOf(web).getLastLoadedUrl());
		// Any other host is also consumed but is not loaded: the last loaded URL stays the about
		// page, and an ACTION_VIEW intent goes out instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/news"));
		assertEquals(Helper.get_about(), shadowOf(web).getLastLoadedUrl());
		Intent out = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://www.example.com/news", out.getDataString());
	}

	private static WebView web(Activity page) {
		return (WebView) page.findViewById(R.id.mCustomWebView);
	}

	/** The served login page: its Login call passes four JS strings, yonghu_lx as given. */
	private static String loginPage(WebView web, String yonghu_lx) {
		// The page is fetched from whatever URL the WebView last loaded, which here is the login
		// page.
		String html = Helper.HttpGet(shadowOf(web).getLastLoadedUrl());
		// Captures the text inside HostApp.Login(...); excluding ';', '{' and '}' keeps the match
		// to a single call's argument list.
		Matcher m = Pattern.compile("HostApp\\.Login\\(([^;{}]*)\\)").matcher(html);
		assertTrue(html, m.find());
		// Splitting on commas assumes no argument contains a comma; the third piece must be the
		// quoted user type literal.
		String[] args = m.group(1).split(",");
		assertEquals(4, args.length);
		assertEquals("'" + yonghu_lx + "'", args[2]);
		// The page's v helper trims each input field's value before it is passed to Login.
		assertTrue(html.contains("function v(i){return document.getElementById(i).value.trim()}"));
		return html;
	}

	/** A call as the injected shim sends it: prompt(JSON.stringify({obj, method, args})); answers the prompt's value. */
	private static String bridge(WebView web, String method, Object... args) throws Exception {
		// A JSONArray of the raw args keeps their JSON types, so a number stays a number and the
		// bridge's string-only rule can be exercised.
		String msg = new JSONObject().put("obj", "HostApp").put("method", method).put("args", new JSONArray(Arrays.asList(args))).toString();
		final String[] out = new String[1];
		// The receiver captures the string the handler confirms the prompt with; out is an array
		// so the anonymous class can write to it.
		JsPromptResult r = new JsPromptResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult res) {
				out[0] = ((JsPromptResult) res).getStringResult();
			}
		});
		// onJsPrompt must claim the message (true). idle() then runs any posted work so out[0] is
		// set before returning; a call that is never confirmed returns null.
		assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, shadowOf(web).getLastLoadedUrl(), msg, "", r));
		idle();
		return out[0];
	}
}

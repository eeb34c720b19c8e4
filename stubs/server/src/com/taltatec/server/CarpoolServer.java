// Small working replacement of the app's server (HTTP routing, login and info pages, ASMX, images), for tests and the start command.
package com.taltatec.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves GET /api/&lt;call&gt; (JSON, state in {@link Store}), /page/&lt;name&gt;, /img/&lt;name&gt; and
 * POST /RongService.asmx (GetToken), /Service.asmx (UploadImg) on 127.0.0.1, as the README's stubs/ section says.
 */
public class CarpoolServer {
	private static final String JSON = "application/json; charset=utf-8";
	private static final Pattern CALL = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)(?:\\s+xmlns=\"([^\"]*)\")?"),
			FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
	private static final Map<String, String> PAGES = new HashMap<>();
	static {
		PAGES.put("chengkezuche", login("乘客登录", "0"));
		PAGES.put("sijizuche", login("司机登录", "1"));
		PAGES.put("about", info("关于我们", "拼车：乘客发布行程，附近的司机报价，乘客选择司机后上车、支付并评价。"));
		PAGES.put("yonghuxieyi", info("用户协议", "使用本服务即表示您同意如实填写个人与车辆信息，并遵守交通法规。"));
		PAGES.put("cengfazhidu", info("惩罚制度", "无故取消订单、虚假报价或被多次投诉的用户将被暂停使用。"));
		PAGES.put("gzh", info("微信公众号", "关注公众号，获取拼车优惠与最新消息。"));
	}

	private final Store store = new Store();
	private final HttpServer http;
	private final ExecutorService pool;

	private CarpoolServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "carpool-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port). */
	public static CarpoolServer start(int port) {
		try {
			return new CarpoolServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() { return http.getAddress().getPort(); }

	public String baseUrl() { return "http://127.0.0.1:" + port(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The last SMS code sent to mobile, or null. */
	public String lastCode(String mobile) { return store.lastCode(mobile); }

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = JSON, s = null;
		byte[] body = null;
		int code = 200;
		try {
			if (path.startsWith("/api/")) {
				s = store.call(path.substring(5), query(ex.getRequestURI().getRawQuery()));
				if (s == null) {
					code = 404;
					s = "{\"jg\":\"0\",\"cuowu\":\"unknown method\"}";
				}
			} else if (path.startsWith("/page/") && PAGES.containsKey(path.substring(6))) {
				type = "text/html; charset=utf-8";
				s = PAGES.get(path.substring(6));
			} else if (path.startsWith("/img/") && (body = store.img(path.substring(5))) != null) {
				type = "image/" + (path.endsWith(".png") ? "png" : path.endsWith(".gif") ? "gif" : "jpeg");
			} else if (path.endsWith(".asmx") && "POST".equals(ex.getRequestMethod())) {
				type = "text/xml; charset=utf-8";
				s = soap(path, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				if (s.contains("<soap:Fault>")) code = 500;
			} else {
				code = 404;
				type = "text/plain; charset=utf-8";
				s = "not found";
			}
		} catch (RuntimeException e) {
			code = path.startsWith("/api/") ? 400 : 500;
			type = JSON;
			s = "{\"jg\":\"0\",\"cuowu\":" + Store.js(String.valueOf(e)) + "}";
		}
		if (s != null) body = s.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** SOAP 1.1 call: GetToken on RongService.asmx, UploadImg on Service.asmx. */
	private String soap(String path, String xml) {
		Matcher m = CALL.matcher(xml);
		boolean ok = m.find();
		String method = ok ? m.group(1) : "", ns = ok && m.group(2) != null ? m.group(2) : "";
		if (!(path.equals("/RongService.asmx") && method.equals("GetToken") || path.equals("/Service.asmx") && method.equals("UploadImg")))
			return envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>unknown method</faultstring></soap:Fault>");
		Map<String, String> f = new HashMap<>();
		for (Matcher fm = FIELD.matcher(xml.substring(m.end())); fm.find();)
			f.put(fm.group(1), fm.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
		return envelope("<" + method + "Response xmlns=\"" + ns + "\"><" + method + "Result>" + esc(store.soap(method, f)) + "</" + method
				+ "Result></" + method + "Response>");
	}

	private static String envelope(String in) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ in + "</soap:Body></soap:Envelope>";
	}

	private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	/** Query string decoded as UTF-8 with + as space. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			try {
				q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	private static String head(String title) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title></head><body><h3>" + title + "</h3>";
	}

	private static String info(String title, String text) { return head(title) + "<p>" + text + "</p></body></html>"; }

	/** Login page: phone, code, get-code (XHR to /api/sms) and login (HostApp.Login with four strings). */
	private static String login(String title, String lx) {
		return head(title) + "<p><input id=\"m\" type=\"tel\" placeholder=\"手机号码\"></p>"
				+ "<p><input id=\"c\" type=\"tel\" maxlength=\"4\" placeholder=\"短信验证码\"> <button id=\"g\" onclick=\"g()\">获取验证码</button></p>"
				+ "<p><button id=\"l\" onclick=\"l()\">登录</button></p><script>"
				+ "function v(i){return document.getElementById(i).value.trim()}"
				+ "function t(s){if(window.HostApp)HostApp.Toast(s);else alert(s)}"
				+ "function g(){var x=new XMLHttpRequest();x.open('GET','/api/sms?mobile='+encodeURIComponent(v('m')));"
				+ "x.onload=function(){var ok=false;try{ok=JSON.parse(x.responseText).fasong_jg=='1'}catch(e){}t(ok?'验证码已发送':'验证码发送失败')};"
				+ "x.onerror=function(){t('验证码发送失败')};x.send()}"
				+ "function l(){HostApp.Login(v('m'),v('c'),'" + lx + "','web')}</script></body></html>";
	}
}

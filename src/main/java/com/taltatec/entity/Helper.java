/*
 * Gathers static helpers the app's screens share: a network check, a loading dialog, a plain GET
 * and a SOAP 1.1 POST over HttpURLConnection, image file reading and downsampling, input checks,
 * and builders for the server's page and API URLs. Every URL starts from getBaseUrl, which rereads
 * the carpool.server system property on each call, so a changed property applies to the next URL
 * built. The API builders hand name/value pairs to api, which joins them with query; each value is
 * first either URL-encoded by encode or inserted unchanged by asIs when the caller already encoded
 * it. Both network calls share the timeouts and readAll, and turn every failure into the text
 * "unknown" instead of throwing.
 */
package com.taltatec.entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatec.carpooling.R;

/**
 * Shared helpers: network state, the loading dialog, HTTP and SOAP calls, image files, input
 * checks, and the URLs of the server's pages and API calls.
 *
 * The server's base URL comes from the system property "carpool.server" (default
 * http://127.0.0.1:8080). An API call is GET <base>/api/<builder>?<arg>=<value>&..., with the
 * builder's argument names in order.
 */
public class Helper {

	public static final String NO_INTERNET_CONNECTION = "网络不可用,请重试";
	public static final String LOADED_LOCATION = "正在获取当前位置...";
	/** 搜索框为空时传给SearchLocation的标记 */
	public static final String searchLocationText = "";

	/**
	 * Milliseconds for connecting and for each read; package-visible because ImageHelper's
	 * download uses the same limits.
	 */
	static final int CONNECT_TIMEOUT = 5000;
	static final int READ_TIMEOUT = 10000;
	/**
	 * Returned by HttpGet and ConnectWebService for every kind of failure, so callers compare
	 * against this text rather than catch exceptions.
	 */
	private static final String UNKNOWN = "unknown";

	/** 服务器地址 */
	private static String getBaseUrl() {
		// Read on every call instead of being cached, so tests that point the property at a fresh
		// server per test get URLs for that server.
		String mBase = System.getProperty("carpool.server", "http://127.0.0.1:8080");
		while (mBase.endsWith("/")) {
			mBase = mBase.substring(0, mBase.length() - 1);
		}
		return mBase;
	}

	/** 网络是否可用 */
	public static boolean isOpenNetwork(Context context) {
		// Any exception while looking up the service or its state counts as offline, not only a
		// missing network.
		try {
			ConnectivityManager mManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mInfo = mManager.getActiveNetworkInfo();
			// A null active network means no connection at all; a network that exists but is not
			// yet connected also counts as unavailable.
			return mInfo != null && mInfo.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/** 加载对话框, 未显示 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		// Inflated with no parent view; the dialog becomes its parent through setContentView
		// below.
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		// The animation is started here on the detached view, so the caller only has to show the
		// dialog.
		img.startAnimation(mAnimation);
		tipTextView.setText(msg);

		Dialog mDialog = new Dialog(context, R.style.loading_dialog);
		// Back press can dismiss the dialog, so callers must not assume it stays up until they
		// dismiss it themselves.
		mDialog.setCancelable(true);
		mDialog.setContentView(v);// v 即 dialog_view
		return mDialog;
	}

	/** GET请求, 返回UTF-8正文, 失败返回"unknown" */
	public static String HttpGet(String url) {
		HttpURLConnection mConn = null;
		try {
			// A malformed URL or an unreachable host throws here and ends in the catch below,
			// giving "unknown".
			mConn = (HttpURLConnection) new URL(url).openConnection();
			mConn.setConnectTimeout(CONNECT_TIMEOUT);
			mConn.setReadTimeout(READ_TIMEOUT);
			// Caching off so a repeated GET of the same URL is not answered from a response cache.
			mConn.setUseCaches(false);
			// Any status other than 200 yields "unknown" without reading the error body.
			if (mConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return UNKNOWN;
			}
			// The body is always decoded as UTF-8, whatever charset the response headers name.
			return new String(readAll(mConn.getInputStream()), "UTF-8");
		} catch (Throwable e) {
			return UNKNOWN;
		} finally {
			// Disconnect runs on every path, including the early non-200 return.
			if (mConn != null) {
				mConn.disconnect();
			}
		}
	}

	/** 调用WebService方法(SOAP 1.1), 返回方法结果文本, 失败返回"unknown" */
	public static Object ConnectWebService(WebService service, HashMap<String, String> fields) {
		// Builds the SOAP envelope as text, POSTs it, then parses the reply and returns the text
		// of the first <method>Result element; the return type is Object but every path yields a
		// String.
		HttpURLConnection mConn = null;
		try {
			String mMethod = service.getMethodName();
			StringBuilder mBody = new StringBuilder();
			mBody.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			mBody.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
			mBody.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
			mBody.append(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
			// The method name goes into the tag unescaped, while the namespace is escaped because
			// it sits inside an attribute value.
			mBody.append("<").append(mMethod).append(" xmlns=\"")
					.append(xmlEscape(service.getNameSpace())).append("\">");
			if (fields != null) {
				// Each entry becomes a child element named by its key with the escaped value as
				// text; HashMap gives no fixed order, so parameters appear in whatever order the
				// map iterates. A null map sends the method element empty.
				for (Map.Entry<String, String> mEntry : fields.entrySet()) {
					mBody.append("<").append(mEntry.getKey()).append(">")
							.append(xmlEscape(mEntry.getValue()))
							.append("</").append(mEntry.getKey()).append(">");
				}
			}
			mBody.append("</").append(mMethod).append("></soap:Body></soap:Envelope>");
			// Encoded once so the same byte array both sets the fixed length and is written; with
			// multi-byte UTF-8 text the byte count exceeds the character count, one Chinese
			// character being three bytes.
			byte[] mBytes = mBody.toString().getBytes("UTF-8");

			mConn = (HttpURLConnection) new URL(service.getUrl()).openConnection();
			mConn.setConnectTimeout(CONNECT_TIMEOUT);
			mConn.setReadTimeout(READ_TIMEOUT);
			mConn.setDoOutput(true);
			mConn.setRequestMethod("POST");
			mConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAPAction is the namespace joined directly to the method name, in double quotes;
			// since getWebService's namespace ends in "/", method Foo gives "<base>/Foo".
			mConn.setRequestProperty("SOAPAction", "\"" + service.getNameSpace() + mMethod + "\"");
			// The declared length must match the bytes written exactly, or the write or the
			// request fails.
			mConn.setFixedLengthStreamingMode(mBytes.length);
			OutputStream mOut = mConn.getOutputStream();
			mOut.write(mBytes);
			// Closing the output stream finishes the request body before the response code is
			// read.
			mOut.close();
			if (mConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return UNKNOWN;
			}
			String mReply = new String(readAll(mConn.getInputStream()), "UTF-8");

			DocumentBuilderFactory mFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for getElementsByTagNameNS below, where "*" then
			// matches the result element whatever namespace the service puts it in.
			mFactory.setNamespaceAware(true);
			Document mDoc = mFactory.newDocumentBuilder().parse(
					new InputSource(new StringReader(mReply)));
			// Only an element named <method>Result is read; a SOAP fault or any reply without it
			// returns "unknown", and of several matches only the first is used.
			NodeList mList = mDoc.getElementsByTagNameNS("*", mMethod + "Result");
			if (mList.getLength() == 0) {
				return UNKNOWN;
			}
			// getTextContent joins all text beneath the element, so a structured result comes back
			// as its concatenated text, not as XML.
			return mList.item(0).getTextContent();
		} catch (Throwable e) {
			return UNKNOWN;
		} finally {
			if (mConn != null) {
				mConn.disconnect();
			}
		}
	}

	/** 本应用的WebService */
	public static WebService getWebService(String methodName) {
		// The namespace is the base URL plus a trailing slash and the endpoint is Service.asmx
		// under the same base, both rebuilt from the current property.
		return new WebService(getBaseUrl() + "/", getBaseUrl() + "/Service.asmx", methodName);
	}

	/** 聊天Token服务地址, 以"/"结尾 */
	public static String getRongyunHost() {
		return getBaseUrl() + "/";
	}

	/** 头像图片地址 */
	public static String getImg(String fileName) {
		// The file name is URL-encoded so non-ASCII or reserved characters in it are escaped
		// before joining the path.
		return getBaseUrl() + "/img/" + encode(fileName);
	}

	/** 图片文件转Base64 */
	public static Object ImageTobase64(String path) throws IOException {
		// The stream is opened before the try, so a missing file throws FileNotFoundException to
		// the caller; the finally closes it on every later path.
		InputStream mIn = new FileInputStream(path);
		try {
			// NO_WRAP keeps the whole encoding on one line, with no line breaks inserted every 76
			// characters.
			return Base64.encodeToString(readAll(mIn), Base64.NO_WRAP);
		} finally {
			mIn.close();
		}
	}

	/** 缩略图, 失败返回null */
	public static Bitmap mDecodeFile(String path) {
		try {
			BitmapFactory.Options mOptions = new BitmapFactory.Options();
			// First pass reads only the image's width and height into the options; no pixels are
			// decoded.
			mOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, mOptions);
			int mSize = 1;
			// Doubles the sample size while both sides would still be at least 200 pixels after
			// halving again. For 1000x800, size 2 (500x400) and 4 (250x200) pass, while 8 would
			// give 125 wide, so the image is sampled by 4 to 250x200. An image under 400 on either
			// side decodes at full size.
			while (mOptions.outWidth / (mSize * 2) >= 200
					&& mOptions.outHeight / (mSize * 2) >= 200) {
				mSize *= 2;
			}
			// Fresh options so inJustDecodeBounds is false and the second pass decodes pixels.
			mOptions = new BitmapFactory.Options();
			mOptions.inSampleSize = mSize;
			return BitmapFactory.decodeFile(path, mOptions);
		} catch (Throwable e) {
			// Any failure, including running out of memory while decoding, gives null; a file
			// decodeFile cannot read also gives null from decodeFile itself.
			return null;
		}
	}

	/** 头像图片目录 */
	public static File getHeadThumbnailDirectory() {
		// Prefers carpooling/head on external storage.
		File mDir = new File(Environment.getExternalStorageDirectory(), "carpooling/head");
		// Java precedence reads this as (not a directory and mkdirs failed) or not writable, so
		// the temp-directory fallback is used when the folder can't be created or can't be
		// written. The fallback's own mkdirs result is not checked, so callers get that path
		// either way.
		if (!mDir.isDirectory() && !mDir.mkdirs() || !mDir.canWrite()) {
			mDir = new File(System.getProperty("java.io.tmpdir"), "carpooling_head");
			mDir.mkdirs();
		}
		return mDir;
	}

	/** 手机号码 */
	public static boolean isMobileNO(String mobile) {
		// Exactly 11 digits: a 1, a second digit from 3 to 9, then nine more; matches() requires
		// the whole string to fit, so spaces or a leading country code fail.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	/** 金额: 正数, 最多两位小数 */
	public static boolean isPrice(String s) {
		// The pattern allows no sign, no leading zeros and at most two decimals: "12.5" and "0.30"
		// pass, while "012", "1.234" and "-1" fail.
		if (s == null || !s.matches("(0|[1-9]\\d*)(\\.\\d{1,2})?")) {
			return false;
		}
		// The pattern still accepts zero written as "0" or "0.00"; the sign test rejects it, so
		// only values above zero return true.
		return new java.math.BigDecimal(s).signum() > 0;
	}

	/** 乘客登录/注册页面 */
	public static String getChengkezucheUrl() {
		return getBaseUrl() + "/page/chengkezuche";
	}

	/** 司机登录/注册页面 */
	public static String getSijizucheUrl() {
		return getBaseUrl() + "/page/sijizuche";
	}

	/**
	 * Each page URL is the base plus a fixed path under /page, with no query.
	 */
	public static String get_about() {
		return getBaseUrl() + "/page/about";
	}

	public static String get_yonghuxieyi() {
		return getBaseUrl() + "/page/yonghuxieyi";
	}

	public static String get_cengfazhidu() {
		return getBaseUrl() + "/page/cengfazhidu";
	}

	public static String get_gzh() {
		return getBaseUrl() + "/page/gzh";
	}

	/** 登录 */
	public static String getChengkezuchePostUrl(String mobile, String code, String yonghu_lx,
			String laiyuan) {
		// Every value goes through encode, so a null argument still sends its name with an empty
		// value, e.g. "code=".
		return api("login", "mobile", encode(mobile), "code", encode(code),
				"yonghu_lx", encode(yonghu_lx), "laiyuan", encode(laiyuan));
	}

	public static String get_yonghu_zl(String userId) {
		return api("get_yonghu_zl", "userId", encode(userId));
	}

	public static String get_gerenxinximod(String userId, String zhenshi_xm, String nicheng,
			String xingbie) {
		return api("get_gerenxinximod", "userId", encode(userId), "zhenshi_xm", encode(zhenshi_xm),
				"nicheng", encode(nicheng), "xingbie", encode(xingbie));
	}

	public static String get_gerenxinxi_cheliang(String userId, String cheliang_pp,
			String chepai_hao) {
		return api("get_gerenxinxi_cheliang", "userId", encode(userId),
				"cheliang_pp", encode(cheliang_pp), "chepai_hao", encode(chepai_hao));
	}

	/** wz, city 已编码 */
	public static String get_weizhixinxi(String userId, String wz, String jd, String wd,
			String city) {
		// wz and city are inserted as given because the caller passes them already encoded;
		// encoding them again would turn each "%" into "%25", so "%E5" would arrive as "%25E5".
		return api("get_weizhixinxi", "userId", encode(userId), "wz", asIs(wz),
				"jd", encode(jd), "wd", encode(wd), "city", asIs(city));
	}

	public static String get_fujinren_lt(String jingdu, String weidu, String userId) {
		return api("get_fujinren_lt", "jingdu", encode(jingdu), "weidu", encode(weidu),
				"userId", encode(userId));
	}

	/** qidian, zhongdian, yuyue_shijian, qidian_chengshi 已编码 */
	public static String get_0_pc_yuyue_fb(String fbr_id, String fbr_shouji_hm, String qidian,
			String zhongdian, String leixing, String yuyue_shijian, String juli,
			String qidian_chengshi, String qd_jingdu, String qd_weidu, String zd_jingdu,
			String zd_weidu) {
		// Four values are taken as already encoded and the rest are encoded here; the pairs keep
		// the order written.
		return api("get_0_pc_yuyue_fb", "fbr_id", encode(fbr_id),
				"fbr_shouji_hm", encode(fbr_shouji_hm), "qidian", asIs(qidian),
				"zhongdian", asIs(zhongdian), "leixing", encode(leixing),
				"yuyue_shijian", asIs(yuyue_shijian), "juli", encode(juli),
				"qidian_chengshi", asIs(qidian_chengshi), "qd_jingdu", encode(qd_jingdu),
				"qd_weidu", encode(qd_weidu), "zd_jingdu", encode(zd_jingdu),
				"zd_weidu", encode(zd_weidu));
	}

	/** qidian, zhongdian, qidian_chengshi 已编码 */
	public static String get_1_pc_yuyue_fb(String fbr_id, String fbr_shouji_hm, String qidian,
			String zhongdian, String leixing, String juli, String qidian_chengshi,
			String qd_jingdu, String qd_weidu, String zd_jingdu, String zd_weidu) {
		return api("get_1_pc_yuyue_fb", "fbr_id", encode(fbr_id),
				"fbr_shouji_hm", encode(fbr_shouji_hm), "qidian", asIs(qidian),
				"zhongdian", asIs(zhongdian), "leixing", encode(leixing), "juli", encode(juli),
				"qidian_chengshi", asIs(qidian_chengshi), "qd_jingdu", encode(qd_jingdu),
				"qd_weidu", encode(qd_weidu), "zd_jingdu", encode(zd_jingdu),
				"zd_weidu", encode(zd_weidu));
	}

	/** qidian, zhongdian, wupin_leixing, wupin_jiazhi, qidian_chengshi 已编码 */
	public static String get_3_pc_yuyue_fb(String fbr_id, String fbr_shouji_hm, String qidian,
			String zhongdian, String leixing, String wupin_leixing, String wupin_jiazhi,
			String juli, String qidian_chengshi, String qd_jingdu, String qd_weidu,
			String zd_jingdu, String zd_weidu) {
		// wupin_leixing and wupin_jiazhi are also inserted unchanged here, in addition to the
		// place and city values.
		return api("get_3_pc_yuyue_fb", "fbr_id", encode(fbr_id),
				"fbr_shouji_hm", encode(fbr_shouji_hm), "qidian", asIs(qidian),
				"zhongdian", asIs(zhongdian), "leixing", encode(leixing),
				"wupin_leixing", asIs(wupin_leixing), "wupin_jiazhi", asIs(wupin_jiazhi),
				"juli", encode(juli), "qidian_chengshi", asIs(qidian_chengshi),
				"qd_jingdu", encode(qd_jingdu), "qd_weidu", encode(qd_weidu),
				"zd_jingdu", encode(zd_jingdu), "zd_weidu", encode(zd_weidu));
	}

	public static String get_yixiangsiji(String xinxi_id, String fbr_id) {
		return api("get_yixiangsiji", "xinxi_id", encode(xinxi_id), "fbr_id", encode(fbr_id));
	}

	public static String get_quxiaodingdan(String xinxi_id, String fbr_id) {
		return api("get_quxiaodingdan", "xinxi_id", encode(xinxi_id), "fbr_id", encode(fbr_id));
	}

	public static String get_xuanzesiji(String id, String xinxi_id) {
		return api("get_xuanzesiji", "id", encode(id), "xinxi_id", encode(xinxi_id));
	}

	public static String get_shangche(String id) {
		return api("get_shangche", "id", encode(id));
	}

	public static String get_xianjinzhifu(String xinxi_id, String fbr_id) {
		return api("get_xianjinzhifu", "xinxi_id", encode(xinxi_id), "fbr_id", encode(fbr_id));
	}

	public static String get_pingjia(String xinxi_id, String fbr_id, String pingjia) {
		return api("get_pingjia", "xinxi_id", encode(xinxi_id), "fbr_id", encode(fbr_id),
				"pingjia", encode(pingjia));
	}

	public static String get_qudingdan(String siji_id, String leixing) {
		return api("get_qudingdan", "siji_id", encode(siji_id), "leixing", encode(leixing));
	}

	public static String get_baojia(String id, String price) {
		return api("get_baojia", "id", encode(id), "price", encode(price));
	}

	public static String get_qudingdan_xz(String siji_id) {
		return api("get_qudingdan_xz", "siji_id", encode(siji_id));
	}

	public static String get_qudingdan_zt(String id) {
		return api("get_qudingdan_zt", "id", encode(id));
	}

	public static String get_shangche_sj(String id) {
		return api("get_shangche_sj", "id", encode(id));
	}

	public static String get_quxiaodingdan_sj(String xinxi_id, String fbr_id, String reason) {
		return api("get_quxiaodingdan_sj", "xinxi_id", encode(xinxi_id), "fbr_id", encode(fbr_id),
				"reason", encode(reason));
	}

	public static String get_jinrijiedan(String siji_id) {
		return api("get_jinrijiedan", "siji_id", encode(siji_id));
	}

	public static String get_qudingdan_cx(String siji_id) {
		return api("get_qudingdan_cx", "siji_id", encode(siji_id));
	}

	public static String get_pc_yhzx_dd(String fbr_id, String leixing) {
		return api("get_pc_yhzx_dd", "fbr_id", encode(fbr_id), "leixing", encode(leixing));
	}

	public static String get_siji_yhzx_dd(String siji_id, String leixing) {
		return api("get_siji_yhzx_dd", "siji_id", encode(siji_id), "leixing", encode(leixing));
	}

	public static String get_dingdan_xiangqing_ck(String id) {
		return api("get_dingdan_xiangqing_ck", "id", encode(id));
	}

	public static String get_dingdan_xiangqing_sj(String id) {
		return api("get_dingdan_xiangqing_sj", "id", encode(id));
	}

	public static String get_pc_yhzx_czjl(String userId) {
		return api("get_pc_yhzx_czjl", "userId", encode(userId));
	}

	public static String get_changyong_dz_lb(String userId) {
		return api("get_changyong_dz_lb", "userId", encode(userId));
	}

	public static String get_changyong_dz(String userId, String address, String slot,
			String jingdu, String weidu) {
		// address is encoded here, so it must be passed raw, not pre-encoded like the wz or qidian
		// values above.
		return api("get_changyong_dz", "userId", encode(userId), "address", encode(address),
				"slot", encode(slot), "jingdu", encode(jingdu), "weidu", encode(weidu));
	}

	public static String get_chuxing_lx_add(String userId, String qidian, String zhongdian,
			String sj1, String sj2, String pinchejia, String xuqiu_zws, String leixing,
			String qd_jingdu, String qd_weidu, String zd_jingdu, String zd_weidu,
			String tujing1_jingdu, String tujing1_weidu, String tujing2_jingdu,
			String tujing2_weidu, String tujing1, String tujing2, String cityName) {
		// The 19 route values come from lineArgs, so the add and modify builders send the same
		// names in the same order.
		return api("get_chuxing_lx_add", lineArgs(userId, qidian, zhongdian, sj1, sj2, pinchejia,
				xuqiu_zws, leixing, qd_jingdu, qd_weidu, zd_jingdu, zd_weidu, tujing1_jingdu,
				tujing1_weidu, tujing2_jingdu, tujing2_weidu, tujing1, tujing2, cityName));
	}

	public static String get_chuxing_lx_mod(String lineId, String userId, String qidian,
			String zhongdian, String sj1, String sj2, String pinchejia, String xuqiu_zws,
			String leixing, String qd_jingdu, String qd_weidu, String zd_jingdu, String zd_weidu,
			String tujing1_jingdu, String tujing1_weidu, String tujing2_jingdu,
			String tujing2_weidu, String tujing1, String tujing2, String cityName) {
		// api puts lineId first and the route pairs follow after an "&", giving
		// ?lineId=...&userId=...&...&cityName=...
		return api("get_chuxing_lx_mod", "lineId", encode(lineId)) + "&"
				+ query(lineArgs(userId, qidian, zhongdian, sj1, sj2, pinchejia, xuqiu_zws,
						leixing, qd_jingdu, qd_weidu, zd_jingdu, zd_weidu, tujing1_jingdu,
						tujing1_weidu, tujing2_jingdu, tujing2_weidu, tujing1, tujing2, cityName));
	}

	public static String get_chuxing_lb(String userId, String leixing) {
		return api("get_chuxing_lb", "userId", encode(userId), "leixing", encode(leixing));
	}

	public static String get_chuxing_lx_del(String userId, String lineId) {
		return api("get_chuxing_lx_del", "userId", encode(userId), "lineId", encode(lineId));
	}

	public static String get_tuijian_siji(String qd_jingdu, String qd_weidu, String zd_jingdu,
			String zd_weidu, String userId, String xlid) {
		return api("get_tuijian_siji", "qd_jingdu", encode(qd_jingdu), "qd_weidu", encode(qd_weidu),
				"zd_jingdu", encode(zd_jingdu), "zd_weidu", encode(zd_weidu),
				"userId", encode(userId), "xlid", encode(xlid));
	}

	public static String get_tuijian_chengke(String qd_jingdu, String qd_weidu, String zd_jingdu,
			String zd_weidu, String tj1, String tw1, String tj2, String tw2, String userId) {
		return api("get_tuijian_chengke", "qd_jingdu", encode(qd_jingdu),
				"qd_weidu", encode(qd_weidu), "zd_jingdu", encode(zd_jingdu),
				"zd_weidu", encode(zd_weidu), "tj1", encode(tj1), "tw1", encode(tw1),
				"tj2", encode(tj2), "tw2", encode(tw2), "userId", encode(userId));
	}

	public static String get_tuijian_chengke_jk(String siji_id) {
		return api("get_tuijian_chengke_jk", "siji_id", encode(siji_id));
	}

	public static String get_tuijian_siji_zt(String userId) {
		return api("get_tuijian_siji_zt", "userId", encode(userId));
	}

	public static String get_haoyou_lb(String userId) {
		return api("get_haoyou_lb", "userId", encode(userId));
	}

	public static String get_haoyou_tj(String userId, String targetId, String message) {
		return api("get_haoyou_tj", "userId", encode(userId), "targetId", encode(targetId),
				"message", encode(message));
	}

	public static String get_xiaoxi_lb(String userId) {
		return api("get_xiaoxi_lb", "userId", encode(userId));
	}

	public static String get_haoyou_tj_qr(String requestId) {
		return api("get_haoyou_tj_qr", "requestId", encode(requestId));
	}

	public static String get_haoyou_tj_hl(String requestId) {
		return api("get_haoyou_tj_hl", "requestId", encode(requestId));
	}

	public static String get_haoyou_tj_gdlx(String userId, String otherId) {
		return api("get_haoyou_tj_gdlx", "userId", encode(userId), "otherId", encode(otherId));
	}

	/** 固定线路的19个参数 */
	private static String[] lineArgs(String userId, String qidian, String zhongdian, String sj1,
			String sj2, String pinchejia, String xuqiu_zws, String leixing, String qd_jingdu,
			String qd_weidu, String zd_jingdu, String zd_weidu, String tujing1_jingdu,
			String tujing1_weidu, String tujing2_jingdu, String tujing2_weidu, String tujing1,
			String tujing2, String cityName) {
		// Returns 38 elements, alternating name and encoded value, in the order query will emit
		// them.
		return new String[] { "userId", encode(userId), "qidian", encode(qidian),
				"zhongdian", encode(zhongdian), "sj1", encode(sj1), "sj2", encode(sj2),
				"pinchejia", encode(pinchejia), "xuqiu_zws", encode(xuqiu_zws),
				"leixing", encode(leixing), "qd_jingdu", encode(qd_jingdu),
				"qd_weidu", encode(qd_weidu), "zd_jingdu", encode(zd_jingdu),
				"zd_weidu", encode(zd_weidu), "tujing1_jingdu", encode(tujing1_jingdu),
				"tujing1_weidu", encode(tujing1_weidu), "tujing2_jingdu", encode(tujing2_jingdu),
				"tujing2_weidu", encode(tujing2_weidu), "tujing1", encode(tujing1),
				"tujing2", encode(tujing2), "cityName", encode(cityName) };
	}

	/** <base>/api/<name>?n1=v1&n2=v2..., values already encoded */
	private static String api(String name, String... pairs) {
		// The pairs array runs name, value, name, value; the "?" is added even when there are no
		// pairs.
		return getBaseUrl() + "/api/" + name + "?" + query(pairs);
	}

	private static String query(String[] pairs) {
		StringBuilder mQuery = new StringBuilder();
		// Walks two elements at a time; a final name with no value is skipped because i + 1 must
		// be in range. ["a","1","b","2"] gives "a=1&b=2", and an empty array gives "".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// The separator goes before every pair but the first, so there is no leading or
			// trailing "&".
			if (i > 0) {
				mQuery.append("&");
			}
			mQuery.append(pairs[i]).append("=").append(pairs[i + 1]);
		}
		return mQuery.toString();
	}

	/** 原始参数: UTF-8编码, null为空 */
	private static String encode(String s) {
		// Null becomes an empty value instead of the text "null".
		if (s == null) {
			return "";
		}
		try {
			// URLEncoder applies form encoding: spaces become "+", and non-ASCII characters become
			// %XX of their UTF-8 bytes.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			// Any encoding error also yields an empty value rather than propagating.
			return "";
		}
	}

	/** 调用者已编码的参数, 原样插入, null为空 */
	private static String asIs(String s) {
		// Null gives an empty value; anything else is inserted without any check that it is
		// encoded.
		return s == null ? "" : s;
	}

	private static String xmlEscape(String s) {
		if (s == null) {
			return "";
		}
		// & is replaced first so the & of entities added afterwards is not escaped again; "<"
		// turns into "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Reads to end of stream in 8 KB chunks and closes the stream itself, so HttpGet,
	 * ConnectWebService and ImageHelper.download never close the response stream separately.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream mOut = new ByteArrayOutputStream();
		byte[] mBuffer = new byte[8192];
		int n;
		while ((n = in.read(mBuffer)) != -1) {
			mOut.write(mBuffer, 0, n);
		}
		in.close();
		return mOut.toByteArray();
	}
}

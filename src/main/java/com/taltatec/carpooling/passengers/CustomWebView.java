/*
 * Activity that shows the page named by the "mUrl" extra. Links on that page's host stay inside
 * the WebView, and other links go to an outside app. The "HostApp" object is exposed to the page's
 * JavaScript through InjectedChromeClient, backed by CustomHostJsScope. Its Login method checks
 * the phone number and 4-digit code, runs the request on a worker thread, then parses the reply in
 * a Handler. On success it stores the user and driver profile in "mConfig" and closes the
 * activity. Static fields let these static bridge methods reach the most recently created
 * instance.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.safe.HostJsScope;
import com.taltatec.safe.InjectedChromeClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Function 自定义WebView
 *
 */
public class CustomWebView extends Activity {

	WebView mWebView;
	TextView mTitle;
	String HomePage;
	/**
	 * Static so the static bridge methods can reach them. Each new instance overwrites them with
	 * its own context, dialog and preferences.
	 */
	static Context mContext;
	static Dialog mDialog;
	static SharedPreferences spf;

	/** 以下对象需要在JS中引用 */
	static Activity mCustomWebViewActivity = null;
	/**
	 * Only one toast is kept, so a new message replaces the one showing.
	 */
	private static Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_webview);

		spf = this.getSharedPreferences("mConfig", MODE_PRIVATE);
		mCustomWebViewActivity = this;
		mContext = CustomWebView.this;
		// Requires extras that contain "mUrl". That value becomes HomePage, which later decides
		// which links stay in the WebView.
		initFun(this.getIntent().getExtras());
	}

	private void initFun(Bundle mBundle) {
		
		mTitle = (TextView) findViewById(R.id.mTitle_Text);
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});

		mWebView = (WebView) findViewById(R.id.mCustomWebView);
		
		/** WebView设置 **/
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(true);
		// Every page load goes to the network and skips the cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); 

		WebViewClient mWebViewClient = new WebViewClient() {
			// Hosts are compared ignoring case, so a link to "A.example" stays inside when
			// HomePage is on "a.example". Links with another host or no host go to ACTION_VIEW,
			// and a missing handler is ignored. Returning true means the WebView never loads a
			// link by default.
			public boolean shouldOverrideUrlLoading(WebView mView, String url) {
				/** 只在本站页面内跳转（页面可调用HostApp），其它链接交给浏览器 */
				String mHost = Uri.parse(url).getHost();
				if (mHost != null && mHost.equalsIgnoreCase(Uri.parse(HomePage).getHost())) {
					mView.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
					}
				}
				return true;
			}
			
			/** 加载结束 */
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					// This runs for every finished page, including the offline page, so mDialog is
					// often already null here. The try/catch absorbs that.
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
			}
			
			/** 加载错误 */
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				// Loads the bundled offline page in place of the failed one.
				mToash(Helper.NO_INTERNET_CONNECTION);
				mWebView.loadUrl("file:///android_asset/no_internet.html");
			}
		};

		mWebView.setWebViewClient(mWebViewClient);
		// Page scripts reach CustomHostJsScope's static methods under the name "HostApp".
		mWebView.setWebChromeClient(new CustomChromeClient("HostApp",
				CustomHostJsScope.class));

		
		HomePage = mBundle.getString("mUrl");
		mLog("mWebViewURL:" + HomePage);

		// When offline, no loading dialog is shown, so there is nothing left to dismiss.
		if (!Helper.isOpenNetwork(mContext)) {
			mToash(Helper.NO_INTERNET_CONNECTION);
			mWebView.loadUrl("file:///android_asset/no_internet.html");
		} else {
			mWebView.loadUrl(HomePage);
			// The dialog is shown after loading starts and is closed by onPageFinished or
			// onReceivedError.
			showDialog("");
		}
	}

	/*** Custom WebChromeClient */
	public class CustomChromeClient extends InjectedChromeClient {

		/** WebView标题 */
		@Override
        public void onReceivedTitle(WebView view,String title) {
            super.onReceivedTitle(view, title);
            // The title bar follows each page's title.
            mTitle.setText(title);
        } 
		

		/***
		 * @param injectedName 注入到JavaScript中的对象名
		 * @param injectedCls 可以被JavaScript调用的主机应用程序对象类
		 */
		public CustomChromeClient(String injectedName, Class injectedCls) {
			super(injectedName, injectedCls);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}

	/***
	 * @function Host js接口类
	 */
	public static class CustomHostJsScope extends HostJsScope {
		/**
		 * Holds the request URL first; the worker thread then replaces it with the response body,
		 * which the Handler parses.
		 */
		static String mResult;
		/**
		 * Saved here because the Handler reads the login type after the request returns.
		 */
		static String yonghu_lx_type;

		public static void Toast(WebView webView, String msg) {
			mToash(msg);
		}

		/**
		 * @function 用户登录
		 * @param String
		 *            mobile,String code,String yonghu_lx,String laiyuan
		 * @return void
		 */
		public static void Login(WebView webView, String mobile, String code,
				String yonghu_lx, String laiyuan) {

			// Checks run in order: empty phone, phone format, empty code, numeric code, length 4.
			// For example, "12a4" fails the numeric check, while "12345" passes it but fails the
			// length check.
			if (mobile.length() == 0) {
				mToash("手机号码不能为空");
			} else if (!Helper.isMobileNO(mobile)) {
				mToash("请输入有效的手机号码");
			} else if (code.length() == 0) {
				mToash("请输入短信验证码");
			} else {

				try {
					Integer.parseInt(code);
				} catch (Exception e) {
					mToash("请输入有效的数字验证码");
					return;
				}

				if (code.length() != 4) {
					mToash("请输入4位数字验证码");
				} else {
					yonghu_lx_type = yonghu_lx;
					mLog("用户注册：" + mobile + "/" + yonghu_lx + "/"
							+ laiyuan);
					
					// The dialog goes into the shared static mDialog, and the Handler closes it
					// whichever way the request ends.
					mDialog = Helper.createLoadingDialog(webView.getContext(),
							"正在登录，请稍后");
					mDialog.show();					
					mResult = Helper.getChengkezuchePostUrl(mobile, code, yonghu_lx, laiyuan);
					mLog("请求地址：" + mResult);
					
					// The Handler is bound to the looper of the thread that calls Login. what 1
					// means a reply arrived, and what 2 means the server could not be reached.
					final Handler mHandler = new Handler() {
						public void handleMessage(Message msg) {
							try {
								mDialog.cancel();
								mDialog = null;
							} catch (Exception e) {
							}
							
							if(msg.what == 1){
								try {
									JSONObject jsonObj = new JSONObject(mResult);
									mLog("短信验证码:"	+ jsonObj.get("yzmyz").toString());
									mLog("登陆结果:" + jsonObj.get("dljg").toString());
									
									// yzmyz "0" means the code was rejected. After that, only dljg
									// "1" counts as success, and any other dljg value does
									// nothing.
									if (jsonObj.get("yzmyz").toString().trim().equals("0")) {
										mToash("您输入的验证码无效");
									} else {
										if (jsonObj.get("dljg").toString().trim().equals("1")) {
											JSONObject jsonObjItem = jsonObj.getJSONObject("items");
											mToash("登录成功");
											mLog("shouji_hm:" + jsonObjItem.getString("shouji_hm").toString());
											mLog("zhenshi_xm:" + jsonObjItem.getString("zhenshi_xm").toString());
											mLog("nicheng:" + jsonObjItem.getString("nicheng").toString());
											mLog("yonghu_lx:" + jsonObjItem.getString("yonghu_lx").toString());
											mLog("touxiang:" + jsonObjItem.getString("touxiang").toString());
											mLog("cheliang_pp:" + jsonObjItem.getString("cheliang_pp").toString());
											mLog("chepai_hao:" + jsonObjItem.getString("chepai_hao").toString());
		
											SharedPreferences.Editor mEditor = spf.edit();
		
											// Type "0" stores the passenger profile and copies it
											// to the driver keys only if no siji_id is stored yet.
											// Any other type writes only the driver keys.
											if (yonghu_lx_type.equals("0")) {
												mLog("类型：乘客/司机");
												mEditor.putString("id", jsonObjItem.getString("id").toString());
												mEditor.putString("shouji_hm", jsonObjItem.getString("shouji_hm").toString());
												mEditor.putString("nicheng", jsonObjItem.getString("nicheng").toString());
												mEditor.putString("zhenshi_xm", jsonObjItem.getString("zhenshi_xm").toString());
												mEditor.putString("touxiang",jsonObjItem.getString("touxiang").toString());
												mEditor.putString("xingbie",jsonObjItem.getString("xingbie").toString());
												mEditor.putString("token", "null");
		
												if (spf.getString("siji_id", "null").equals("null")) {
													mEditor.putString("siji_id", jsonObjItem.getString("id").toString());
													mEditor.putString("siji_shouji_hm", jsonObjItem.getString("shouji_hm").toString());
													mEditor.putString("siji_nicheng", jsonObjItem.getString("nicheng").toString());
													mEditor.putString("siji_zhenshi_xm", jsonObjItem.getString("zhenshi_xm").toString());
													mEditor.putString("siji_touxiang",jsonObjItem.getString("touxiang").toString());
													mEditor.putString("siji_xingbie",jsonObjItem.getString("xingbie").toString());
													mEditor.putString("siji_token", "null");
												}
		
											} else {
												mLog("类型：司机");
												mEditor.putString("siji_id", jsonObjItem.getString("id").toString());
												mEditor.putString("siji_shouji_hm", jsonObjItem.getString("shouji_hm").toString());
												mEditor.putString("siji_nicheng", jsonObjItem.getString("nicheng").toString());
												mEditor.putString("siji_zhenshi_xm", jsonObjItem.getString("zhenshi_xm").toString());
												mEditor.putString("siji_touxiang",jsonObjItem.getString("touxiang").toString());
												mEditor.putString("siji_xingbie",jsonObjItem.getString("xingbie").toString());
												mEditor.putString("siji_token", "null");
											}
		
											// The car brand and plate are kept only when the brand
											// is longer than one character and does not contain
											// "null". For example, "null" or "A" stores blanks for
											// both.
											if (!jsonObjItem.getString("cheliang_pp").toString().trim().contains("null")	&& jsonObjItem.getString("cheliang_pp").toString().trim().length() > 1) {
												mEditor.putString("cheliang_pp",jsonObjItem.getString("cheliang_pp").toString());
												mEditor.putString("chepai_hao", jsonObjItem.getString("chepai_hao").toString());
											} else {
												mEditor.putString("cheliang_pp", "");
												mEditor.putString("chepai_hao", "");
											}
		
											mEditor.putString("yonghu_lx", yonghu_lx_type);
											// commit writes synchronously, so the profile is saved
											// before the activity closes.
											mEditor.commit();
		
											/** 返回到登录前页面 */
											mCustomWebViewActivity.finish();
		
											
										}
									}
								} catch (JSONException e) {
									// Any missing key or malformed reply throws JSONException and
									// is reported as an invalid code.
									mToash("您输入的验证码无效");
								}								
							}
							
							if(msg.what == 2){
								mToash("登录失败，无法连接服务器");
							}							
						}
					};

					// The request runs off the calling thread. The static mResult carries the
					// response to the Handler, and an "unknown" reply or any exception sends what
					// 2.
					new Thread(new Runnable() {
						public void run() {
							try {
								mResult = Helper.HttpGet(mResult);
								if(mResult.equals("unknown")){
									mHandler.obtainMessage(2).sendToTarget();
								}else{
									mLog("返回结果:" + mResult);
									mHandler.obtainMessage(1).sendToTarget();
								}
							} catch (Exception e1) {
								mHandler.obtainMessage(2).sendToTarget();
							}
						}
					}).start();
				}
			}
		}
	}

	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	private static void mToash(Object msg) {
		// Cancelling the previous toast keeps messages from queuing up one behind another.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		// Uses the static mContext, which is the most recently created activity.
		toast = Toast.makeText(mContext, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	private void showDialog(String msg) {
		// Called with an empty message, so the dialog shows no text.
		mDialog = Helper
				.createLoadingDialog(CustomWebView.this, msg);
		mDialog.show();
	}
}

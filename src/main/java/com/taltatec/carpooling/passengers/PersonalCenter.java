/*
 * Shows the user's profile header and a menu of links, and connects the user to the RongIM chat
 * service. onCreate reads the current role from the "mConfig" preferences, using currType 0 for
 * the passenger keys and any other value for the driver keys with the "siji_" prefix. It then
 * loads that role's name, avatar and chat token. A cached token that looks usable is used to
 * connect at once; otherwise a worker thread requests one from the web service, and a main-thread
 * Handler parses it, caches it under the right key and connects. initFun binds the menu rows to
 * onClick, and each tap opens another screen once the network check passes.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.carpooling.chat.Chat;
import com.taltatec.carpooling.common.Line;
import com.taltatec.carpooling.common.More;
import com.taltatec.carpooling.common.MyOrder;
import com.taltatec.carpooling.common.MyWallet;
import com.taltatec.carpooling.common.PeopleUpdate;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;
import com.taltatec.entity.WebService;
import com.taltatec.safe.ActivityManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;

import org.json.JSONObject;

public class PersonalCenter extends Activity implements View.OnClickListener {

	/**
	 * Filled in onCreate with the shared screen manager, onto which this activity is pushed.
	 */
	private ActivityManager mActivityManager;
	public ActivityManager getActivityManager() {
		return mActivityManager;
	}
	public void setActivityManager(ActivityManager activityManager) {
		mActivityManager = activityManager;
	}

	/* 元素属性 */
	private Toast toast;
	/**
	 * The "mConfig" preferences, read for role, profile and token, and written by the token
	 * handler.
	 */
	SharedPreferences spf;
	ImageView personal_info_img;
	TextView personal_info_text;
	String xingbie = null, shouji_hm = null;

	private String nicheng, touxiang;
	
	private String zhenshi_xm;
	
	Intent mIntent;
	private String user_id;
	/**
	 * Passenger id ("id") and driver id ("siji_id"), compared in the token handler to choose which
	 * token keys to write.
	 */
	String m_user_id, siji_user_id;
	private HashMap<String, String> mField;
	/**
	 * mToKenResult is written on the worker thread and read in the handler after message 1 is
	 * posted; TOKEN is the current role's chat token.
	 */
	private String mToKenResult, TOKEN;
	
	/**
	 * Copied from the launch extras in initFun and forwarded to Chat (jd, wd) and Line (cityName).
	 */
	String jd,wd,cityName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_ck);
		// 记录Activity
		setActivityManager(ActivityManager.getScreenManager());
		getActivityManager().pushActivity(this);
		spf = getSharedPreferences("mConfig", MODE_PRIVATE);
		user_id = spf.getString("id", "1");
		m_user_id = user_id;
		
		user_id = spf.getString("siji_id", "1");
		siji_user_id = user_id;
		
		// The driver branch defaults gender to "0", not "null" as the passenger branch does.
		if(spf.getInt("currType", 0)==0) {
			mLog("乘客进入聊天室");
			user_id = spf.getString("id", "1");
			zhenshi_xm = spf.getString("zhenshi_xm", "null");
			nicheng = spf.getString("nicheng", "null");
			touxiang = spf.getString("touxiang", "null");
			xingbie = spf.getString("xingbie", "null");
			shouji_hm = spf.getString("shouji_hm", "null");
			TOKEN = spf.getString("token", "null");
		} else {
			mLog("司机进入聊天室");
			user_id = spf.getString("siji_id", "1");
			zhenshi_xm = spf.getString("siji_zhenshi_xm", "null");
			nicheng = spf.getString("siji_nicheng", "null");
			touxiang = spf.getString("siji_touxiang", "null");
			xingbie = spf.getString("siji_xingbie", "0");
			shouji_hm = spf.getString("siji_shouji_hm", "null");
			TOKEN = spf.getString("siji_token", "null");
		}

		
		// The token itself is never logged, only whether it is the "null" default.
		mLog("TOKEN:" + (TOKEN.equals("null") ? "null" : "***"));
		mLog("userid:" + user_id);
		mLog("nicheng:" + nicheng);
		mLog("touxiang:" + Helper.getImg(touxiang));
		
		// 缓存中获取聊天室Token
		if ((!(TOKEN.equals("null"))) && (!(TOKEN.equals("unknown")))
				&& (TOKEN.length() > 7)) {
			mLog("Local Cache Tokeng");
			initRongIM();
		} else {
			mLog("Localhost NO Tokeng");
			this.mConnectService();
		}
		

		
		// The token request is asynchronous, so its handler may run before or after the views are
		// set up here.
		this.initFun(this.getIntent().getExtras());
	}

	/**
	 * The callback only logs the outcome; a failed connect neither retries nor clears the cached
	 * token.
	 */
	private void initRongIM(){
		/** 连接融云并进行链接状态设置。 */
		RongIM.connect(TOKEN,
				new RongIMClient.ConnectCallback() {
					@Override
					public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
						Log.d("Connect:",
								"Login Failed " + errorCode.getValue());
					}

					@Override
					public void onSuccess(String userId) {
						Log.d("Connect:", "Login Success " + userId);
					}
				});
	}
	
	private void mConnectService() {
		/* 处理聊天服务器返回的Token */
		Handler mToKenHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 2) {
						throw new Exception();
					}
					// A reply without a "token" field throws here and shows the toast; nothing is
					// cached.
					JSONObject mObject = new JSONObject(mToKenResult);
					TOKEN = mObject.getString("token");

					/* 缓存返回值 */
					SharedPreferences.Editor mEditor = spf.edit();
					// Equal passenger and driver ids mean one account plays both roles, so both
					// keys are updated; otherwise only the current role's key is written.
					if(m_user_id.equals(siji_user_id)) {
						mEditor.putString("siji_token", TOKEN);
						mEditor.putString("token", TOKEN);
					} else {
						if(spf.getInt("currType", 0)==0) {
							mEditor.putString("token", TOKEN);
						} else {
							mEditor.putString("siji_token", TOKEN);
						}
					}
					// The write is synchronous, so the token is stored before the connect starts.
					mEditor.commit();
					
					initRongIM();

				} catch (Exception e) {
					mToash("无法连接聊天服务器");
				}
			}
		};
		/* 向聊天服务器请求Token */
		Runnable tokenRunnable = new Runnable() {
			public void run() {
				try {
					mLog("Connect Token Service...");
					mField = new HashMap<String, String>();
					mField.put("userId", user_id);
					mField.put("name", nicheng);
					mField.put("iconURL", Helper.getImg(touxiang));
					WebService mService = new WebService(
							Helper.getRongyunHost(), Helper.getRongyunHost()
									+ "RongService.asmx", "GetToken");
					// Blocking web call on the worker thread; a null reply throws on toString and
					// is reported as message 2.
					mToKenResult = Helper.ConnectWebService(mService, mField).toString();
					// A reply of at most one non-blank character, or "unknown", counts as failure
					// and leaves the cached token as it was.
					if ((mToKenResult.toString().trim().length() <= 1)
							|| (mToKenResult.equals("unknown"))) {
						throw new Exception();
					}
					mLog("Get Token Result received");
					mToKenHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mLog("Get Token erro:" + e.getMessage());
					// 更新失败,保留当前Cache文件不变
					mToKenHandler.obtainMessage(2).sendToTarget();
				}
			}
		};
		new Thread(tokenRunnable).start();
	}
	
	
	/**
	 * Cancels the previous toast so only the newest message is visible.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onClick(View view) {
		// Every menu tap is refused while the network is unavailable.
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			switch (view.getId()) {
			case R.id.personal_info_img:
				mIntent = new Intent();
				mIntent.setClass(PersonalCenter.this,
						PeopleUpdate.class);
				// The only screen started for a result; onActivityResult then reloads the avatar
				// in case the profile changed.
				startActivityForResult(mIntent, 11);
				break;
			case R.id.personal_order:
				mIntent = new Intent();
				mIntent.setClass(PersonalCenter.this,
						MyOrder.class);
				mIntent.putExtra("walletType", "Passengers");
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			case R.id.personal_money:
				mIntent = new Intent();
				mIntent.setClass(PersonalCenter.this,
						MyWallet.class);
				mIntent.putExtra("walletType", "Passengers");
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			// personal_jsq and personal_msg both open Chat with the same coordinates; this one
			// builds the intent from the application context.
			case R.id.personal_jsq:
				mIntent = new Intent();
				mIntent.setClass(getApplicationContext(),
						Chat.class);
				mIntent.putExtra("jd", jd);
				mIntent.putExtra("wd", wd);
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			case R.id.personal_line:
				mIntent = new Intent();
				mIntent.setClass(PersonalCenter.this,
						Line.class);
				mIntent.putExtra("cityName", cityName);
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			case R.id.personal_msg:
				mIntent = new Intent();
				mIntent.setClass(PersonalCenter.this,
						Chat.class);
				mIntent.putExtra("jd", jd);
				mIntent.putExtra("wd", wd);
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			case R.id.personal_other:
				mIntent = new Intent();
				mIntent.setClass(PersonalCenter.this,
						CustomWebView.class);
				mIntent.putExtra("mUrl", Helper.get_gzh());
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			case R.id.personal_more:
				mIntent = new Intent();
				mIntent.setClass(PersonalCenter.this,
						More.class);
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				break;
			}

		}
	}

	/** 日志 */
	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}



	/**
	 * Reloads the avatar after any returning activity, whatever the request or result code. It
	 * uses the current role's "touxiang" or "siji_touxiang" key, falling back to "unknown". Load
	 * errors are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			touxiang = spf.getString(spf.getInt("currType", 0) == 0 ? "touxiang" : "siji_touxiang", "unknown");
			ImageHelper.loadHeadImage(personal_info_img, Helper.getImg(touxiang), true);
		}catch(Exception e){
		}
	}




	/**
	 * Requires launch extras: a null bundle throws on the first getString. Missing jd, wd or
	 * cityName are stored as null and passed on as null.
	 */
	private void initFun(Bundle mBundle) {
		jd = mBundle.getString("jd");
		wd = mBundle.getString("wd");
		cityName = mBundle.getString("cityName");
		mLog(jd+"/"+wd);
		
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		LinearLayout personal_info = (LinearLayout) this
				.findViewById(R.id.personal_info);
		personal_info.setOnClickListener(this);
		LinearLayout personal_jsq = (LinearLayout) this
				.findViewById(R.id.personal_jsq);
		personal_jsq.setOnClickListener(this);
		LinearLayout personal_money = (LinearLayout) this
				.findViewById(R.id.personal_money);
		personal_money.setOnClickListener(this);
		LinearLayout personal_more = (LinearLayout) this
				.findViewById(R.id.personal_more);
		personal_more.setOnClickListener(this);
		LinearLayout personal_msg = (LinearLayout) this
				.findViewById(R.id.personal_msg);
		personal_msg.setOnClickListener(this);
		LinearLayout personal_order = (LinearLayout) this
				.findViewById(R.id.personal_order);
		personal_order.setOnClickListener(this);
		LinearLayout personal_other = (LinearLayout) this
				.findViewById(R.id.personal_other);
		personal_other.setOnClickListener(this);
		LinearLayout personal_line = (LinearLayout) this
				.findViewById(R.id.personal_line);
		personal_line.setOnClickListener(this);
		
		personal_info_img = (ImageView) this
				.findViewById(R.id.personal_info_img);
		personal_info_img.setOnClickListener(this);
		
		personal_info_text = (TextView) this
				.findViewById(R.id.personal_info_text);
		// The real name is shown only when both the real name and the nickname are neither "null"
		// nor blank. Otherwise the passenger "shouji_hm" key is shown, even in the driver role, or
		// "未登录" if that key is missing. Example: a real name with an empty nickname falls back to
		// the phone number.
		if (!(zhenshi_xm.equals("null")) && (!(zhenshi_xm.toString().trim().length()==0))
				&& (!(nicheng.equals("null")))
				&& (!(nicheng.toString().trim().length()==0))) {
			personal_info_text.setText(zhenshi_xm);
		} else {
			personal_info_text.setText(spf.getString("shouji_hm",
					"未登录").toString());
		}
		
		// Avatar load errors are ignored and the layout's default image stays.
		try{
			ImageHelper.loadHeadImage(personal_info_img, Helper.getImg(touxiang), true);
		}catch(Exception e){
		}
	
	}
	
}

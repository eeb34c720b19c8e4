/*
 * Shows the "more" screen. Three rows open web pages in CustomWebView, a fourth only shows a
 * toast, and a logout text asks for confirmation before clearing the stored login. In onCreate the
 * activity registers itself with the shared ActivityManager stack, so logout can close every
 * registered activity at once through popAllActivity. Two things depend on the int "currType" in
 * the private "mConfig" preferences, where 0 takes the passenger branch: which identity is cleared
 * and whether the third row is shown.
 */
package com.taltatec.carpooling.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.carpooling.driver.OrderService;
import com.taltatec.carpooling.passengers.CustomWebView;
import com.taltatec.entity.Helper;
import com.taltatec.safe.ActivityManager;

public class More extends Activity {
	private SharedPreferences spf;
	private Toast toast;
	private Intent mIntent;
	private String user_id;
	/**
	 * Set in onCreate from ActivityManager.getScreenManager(); the logout handler calls
	 * popAllActivity on it.
	 */
	private ActivityManager mActivityManager;// 应用程序Activity管理类：用于Activity管理和应用程序的退出

	public ActivityManager getActivityManager() {
		return mActivityManager;
	}

	public void setActivityManager(ActivityManager mActivityManager) {
		this.mActivityManager = mActivityManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		// Registration happens before any logout can run, so this screen is on the stack that
		// popAllActivity closes.
		this.setActivityManager(ActivityManager.getScreenManager());
		getActivityManager().pushActivity(this);// 调用栈管理
		// MyOrder and MyOrderInfo open the same preference file, so the values written at logout
		// are what those screens read next.
		spf = getSharedPreferences("mConfig", MODE_PRIVATE);
		initFun();
	}

	private void initFun() {
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				More.this.finish();
			}
		});
		RelativeLayout line1 = (RelativeLayout) findViewById(R.id.line_1);
		line1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each row builds a fresh Intent whose "mUrl" extra comes from a Helper getter;
				// CustomWebView loads the page from that extra.
				mIntent = new Intent();
				mIntent.setClass(More.this, CustomWebView.class);
				mIntent.putExtra("mUrl", Helper.get_about());
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		RelativeLayout line2 = (RelativeLayout) findViewById(R.id.line_2);
		line2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mIntent = new Intent();
				mIntent.setClass(More.this, CustomWebView.class);
				mIntent.putExtra("mUrl", Helper.get_yonghuxieyi());
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		RelativeLayout line3 = (RelativeLayout) findViewById(R.id.line_3);
		line3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mIntent = new Intent();
				mIntent.setClass(More.this, CustomWebView.class);
				mIntent.putExtra("mUrl", Helper.get_cengfazhidu());
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		RelativeLayout line_4 = (RelativeLayout) findViewById(R.id.line_4);
		line_4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mToash("即将上线");
			}
		});

		TextView line_outlogin = (TextView) findViewById(R.id.line_outlogin);
		line_outlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog is not cancelable, so it closes only through 确定 or 取消; 取消 has a null
				// listener and only dismisses it.
				new AlertDialog.Builder(More.this)
						.setTitle("系统提示")
						.setCancelable(false)
						.setMessage("您确定要退出登录吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										try {
											// A currType of 0 overwrites the passenger keys; any
											// other value overwrites the siji_-prefixed driver
											// keys plus the vehicle brand and plate. Keys are set
											// to the string "unknown" rather than removed, and
											// MyOrder uses the same "unknown" as its read default.
											SharedPreferences.Editor mEditor = spf.edit();

											if (spf.getInt("currType", 0) == 0) {
												mEditor.putString("id",
														"unknown");
												mEditor.putString("shouji_hm",
														"unknown");
												mEditor.putString("nicheng",
														"unknown");
												mEditor.putString(
														"zhenshi_xm",
														"unknown");
												mEditor.putString("touxiang",
														"unknown");
												mEditor.putString("xingbie",
														"unknown");
												mEditor.putString("token",
														"unknown");
											} else {
												mEditor.putString("siji_id",
														"unknown");
												mEditor.putString(
														"siji_shouji_hm",
														"unknown");
												mEditor.putString(
														"siji_nicheng",
														"unknown");
												mEditor.putString(
														"siji_zhenshi_xm",
														"unknown");
												mEditor.putString(
														"siji_touxiang",
														"unknown");
												mEditor.putString(
														"siji_xingbie",
														"unknown");
												mEditor.putString(
														"siji_token",
														"unknown");
												mEditor.putString(
														"cheliang_pp", "null");
												mEditor.putString(
														"chepai_hao", "null");
											}
											// commit writes synchronously, so the cleared values
											// are stored before the activities are closed below.
											mEditor.commit();
											Intent intentService = new Intent(
													More.this,
													OrderService.class);
											// If anything in this try throws, the exception is
											// swallowed and the activities are still closed below.
											stopService(intentService);
										} catch (Exception e) {

										}
										mActivityManager.popAllActivity();
									}
								}).setNegativeButton("取消", null).show();
			}
		});
		// 乘客身份不显示第三项入口
		if (spf.getInt("currType", 0) == 0) {
			line3.setVisibility(View.GONE);
		} else {
			line3.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Cancels any toast still showing from this screen before showing the new one, so repeated
	 * taps replace the message instead of queuing long toasts.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}
}

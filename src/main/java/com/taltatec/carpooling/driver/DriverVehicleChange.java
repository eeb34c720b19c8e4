/*
 * Shows the stored driver phone number with a prompt, and lets the user either add a vehicle type
 * and plate or switch accounts. Submitting validates both fields in the click handler. mSubmit
 * then sends the request from a worker thread, and a main-thread Handler stores the values in the
 * mConfig preferences and finishes on success. The switch-account button clears the stored driver
 * fields and opens CustomWebView at the URL from Helper.getSijizucheUrl().
 */
package com.taltatec.carpooling.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.carpooling.passengers.CustomWebView;
import com.taltatec.entity.Helper;

import org.json.JSONObject;

public class DriverVehicleChange extends Activity {

	private SharedPreferences spf;
	private EditText driver_vehicle_cheliang_pp;
	private EditText driver_vehicle_chepai_hao;
	private String cheliang_pp;
	private String chepai_hao;
	private String shouji_hm;
	private String user_id;
	private TextView driver_vehicle_account;
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_vehicle_change);
		spf = this.getSharedPreferences("mConfig", MODE_PRIVATE);
		mLog("补充车辆信息后可成为司机");
		initFun();
	}

	private void initFun() {
		// The id always comes from siji_id, with "1" when absent, whatever currType holds.
		user_id = spf.getString("siji_id", "1");
		// A missing phone number shows as "0" in the account text.
		shouji_hm = spf.getString("siji_shouji_hm", "0");

		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView driver_vehicle_newlogin = (TextView) this
				.findViewById(R.id.driver_vehicle_newlogin);
		TextView driver_vehicle_submit = (TextView) this
				.findViewById(R.id.driver_vehicle_submit);
		driver_vehicle_cheliang_pp = (EditText) this
				.findViewById(R.id.driver_vehicle_cheliang_pp);
		driver_vehicle_chepai_hao = (EditText) this
				.findViewById(R.id.driver_vehicle_chepai_hao);
		driver_vehicle_account = (TextView) this
				.findViewById(R.id.driver_vehicle_account);

		driver_vehicle_account.setText("账户：" + (shouji_hm)
				+ "\n补充车辆信息后可成为司机");

		// 确认提交
		driver_vehicle_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!Helper.isOpenNetwork(getApplicationContext())) {
					mToash(Helper.NO_INTERNET_CONNECTION);
				} else {
					// Trimmed inputs shorter than two characters are rejected, for example "A",
					// and no request is made.
					if (driver_vehicle_cheliang_pp.getText().toString().trim()
							.length() <= 1) {
						mToash("车辆类型名称不能少于1个字符");
					} else if (driver_vehicle_chepai_hao.getText().toString()
							.trim().length() <= 1) {
						mToash("车牌号码不能少于1个字符");
					} else {
						// 提交修改信息
						mSubmit();
					}
				}
			}
		});

		// 切换账号
		driver_vehicle_newlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Driver keys are overwritten with empty strings rather than removed, so readers
				// that pass defaults such as "1" or "null" get the empty string instead;
				// DriverVehicle skips a blank value when pre-filling.
				SharedPreferences.Editor mEditor = spf.edit();
				mEditor.putString("siji_id", "");
				mEditor.putString("siji_shouji_hm", "");
				mEditor.putString("siji_nicheng", "");
				mEditor.putString("siji_zhenshi_xm", "");
				mEditor.putString("siji_touxiang", "");
				mEditor.putString("siji_xingbie", "");
				mEditor.putString("cheliang_pp", "");
				mEditor.putString("chepai_hao", "");
				mEditor.putString("siji_token","");
				mEditor.commit();

				mIntent = new Intent();
				mIntent.setClass(DriverVehicleChange.this,
						CustomWebView.class);
				// The web page receives its address through the mUrl extra.
				mIntent.putExtra("mUrl",Helper.getSijizucheUrl());
				startActivity(mIntent);
				
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				// Finishing removes this screen from the back stack, so pressing back in the web
				// view does not return here.
				finish();
			}
		});

	}

	private void mLog(String msg) {
		Log.d("Substation", msg);
	}

	private Dialog mDialog;
	private String mResult;

	private void mSubmit() {
		mDialog = Helper.createLoadingDialog(this, "正在保存，请稍后...");
		mDialog.show();
		// mResult holds the request string until the worker replaces it with the reply body.
		mResult = Helper
				.get_gerenxinxi_cheliang(
						user_id,
						driver_vehicle_cheliang_pp.getText().toString().trim(),
						driver_vehicle_chepai_hao.getText().toString().trim());
		mLog("修改车辆信息请求：" + mResult);

		// Runs on the main thread; message 2 means the HTTP step failed, and message 1 means the
		// reply is in mResult.
		final Handler mSubmitHandler = new Handler() {
			private JSONObject jsonObj;

			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 2)
						throw new Exception();
					jsonObj = new JSONObject(mResult);
					// A xiugai_jg of 0, a missing key or invalid JSON leads to the failure toast,
					// leaving the screen open for another try.
					if (jsonObj.getInt("xiugai_jg") == 0) {
						throw new Exception();
					}

					// Values are read from the fields at reply time and saved with commit, which
					// writes synchronously before the screen finishes.
					SharedPreferences.Editor mEditor = spf.edit();
					mEditor.putString("cheliang_pp", driver_vehicle_cheliang_pp
							.getText().toString().trim());
					mEditor.putString("chepai_hao", driver_vehicle_chepai_hao
							.getText().toString().trim());
					mEditor.commit();

					mToash("修改车辆信息成功");
					finish();
				} catch (Exception e) {
					mToash("修改车辆信息失败，请重试");
				}
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e2) {
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mResult = Helper.HttpGet(mResult);
					// A reply that trims to one character or less, or is exactly "unknown", counts
					// as a failure.
					if ((mResult.toString().trim().length() <= 1)
							|| (mResult.equals("unknown"))) {
						throw new Exception();
					}
					mLog("修改车辆信息返回：" + mResult);
					mSubmitHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mSubmitHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}

	private Toast toast;

	/**
	 * Cancels any toast still showing so the new message replaces it at once.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(DriverVehicleChange.this, msg.toString(),
				Toast.LENGTH_LONG);
		toast.show();
	}

}

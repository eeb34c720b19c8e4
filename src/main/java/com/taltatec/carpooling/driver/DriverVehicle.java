/*
 * Lets the signed-in user edit a vehicle type and plate number and save them through an HTTP
 * request. initFun picks the user id from the currType preference, pre-fills both fields from the
 * mConfig preferences, and checks the input on submit. mSubmit builds the request with Helper and
 * runs Helper.HttpGet on a worker thread. A main-thread Handler then parses the reply, stores the
 * new values in the preferences on success, and closes the screen.
 */
package com.taltatec.carpooling.driver;

import android.app.Activity;
import android.app.Dialog;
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
import com.taltatec.entity.Helper;

import org.json.JSONObject;

/**
 * 
 * @Description:司机版修改车辆信息
 * 
 */
public class DriverVehicle extends Activity {
	private SharedPreferences spf;
	private String user_id;
	private EditText driver_vehicle_cheliang_pp;
	private EditText driver_vehicle_chepai_hao;
	private String cheliang_pp;
	private String chepai_hao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_vehicle);
		spf = this.getSharedPreferences("mConfig", MODE_PRIVATE);
		initFun();
	}

	private void initFun() {
		// 判断当前显示身份

		if (spf.getInt("currType", 0) == 0) {
			user_id = spf.getString("id", "1");
		} else {
			user_id = spf.getString("siji_id", "1");
		}

		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView driver_vehicle_submit = (TextView) this
				.findViewById(R.id.driver_vehicle_submit);
		driver_vehicle_cheliang_pp = (EditText) this
				.findViewById(R.id.driver_vehicle_cheliang_pp);
		driver_vehicle_chepai_hao = (EditText) this
				.findViewById(R.id.driver_vehicle_chepai_hao);

		// The default "null" marks a missing key, so the checks below leave a field empty when its
		// key is missing or holds only spaces.
		chepai_hao = spf.getString("chepai_hao", "null");
		cheliang_pp = spf.getString("cheliang_pp", "null");

		mLog("cheliang_pp:" + cheliang_pp);
		mLog("chepai_hao:" + chepai_hao);

		if ((!cheliang_pp.equals("null"))
				&& (cheliang_pp.toString().trim().length() > 0)) {
			driver_vehicle_cheliang_pp.setText(cheliang_pp);
		}

		if ((!chepai_hao.equals("null"))
				&& (chepai_hao.toString().trim().length() > 0)) {
			driver_vehicle_chepai_hao.setText(chepai_hao);
		}

		// 确认提交
		driver_vehicle_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!Helper.isOpenNetwork(getApplicationContext())) {
					mToash(Helper.NO_INTERNET_CONNECTION);
				} else {
					// Both trimmed inputs need at least two characters; a one-letter type such as
					// "A" is rejected and nothing is sent.
					if (driver_vehicle_cheliang_pp.getText().toString().trim()
							.length() <= 1) {
						mToash("车辆类型名称不能少于1个字符");
					} else if (driver_vehicle_chepai_hao.getText().toString()
							.trim().length() <= 1) {
						mToash("车牌号码不能少于1个字符");
					} else {
						mSubmit();// 提交修改信息
					}
				}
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
		// mResult first holds the request string, then the worker overwrites it with the reply
		// that handleMessage parses.
		mResult = Helper
				.get_gerenxinxi_cheliang(
						user_id,
						driver_vehicle_cheliang_pp.getText().toString().trim(),
						driver_vehicle_chepai_hao.getText().toString().trim());
		mLog("修改车辆信息请求：" + mResult);

		// Bound to the main thread, so the preference writes and finish() happen there; message 2
		// means the request itself failed.
		final Handler mSubmitHandler = new Handler() {
			private JSONObject jsonObj;

			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 2)
						throw new Exception();
					jsonObj = new JSONObject(mResult);
					// A xiugai_jg of 0, a missing key or unparsable text all end in the failure
					// toast, and the screen stays open.
					if (jsonObj.getInt("xiugai_jg") == 0) {
						throw new Exception();
					}

					// The saved values are read from the fields again when the reply arrives, so
					// they are whatever the fields hold at that moment.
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
					// A reply that trims to one character or less, or is exactly "unknown", is
					// treated as a failed request.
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
	 * Cancels the previous toast so only the latest message is shown.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(DriverVehicle.this, msg.toString(),
				Toast.LENGTH_LONG);
		toast.show();
	}

}

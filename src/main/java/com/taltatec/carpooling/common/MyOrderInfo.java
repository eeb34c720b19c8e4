/*
 * Shows one order's details for the order "id" passed in the intent extras. The request is the
 * passenger or driver one depending on the int "currType" in the "mConfig" preferences, where 0
 * takes the passenger branch. mLoadOrderInfo builds the URL through Helper, and a worker thread
 * replaces mResult with the response body. It then signals a Handler on the UI thread, which
 * parses the JSON and fills the views. Any failure in fetching or parsing shows a toast and closes
 * the screen, and the call button dials the number parsed from the response.
 */
package com.taltatec.carpooling.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;

import org.json.JSONObject;

public class MyOrderInfo extends Activity {
	SharedPreferences spf;
	private ImageView my_order_item_info_img;// 头像
	private TextView my_order_item_info_begin,my_order_item_info_end,my_order_item_info_price,
	my_order_item_info_call,my_order_item_info_info,my_order_item_info_name,my_order_item_info_state;
	
	

	private Toast toast;
	/**
	 * mTel stays null until the Handler parses a response; it comes from siji_shouji_hm for a
	 * passenger and shouji_hm for a driver.
	 */
	private String id, mTel;
	private String mResult;
	private Dialog mDialog;
	private String user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order_item_info);
		spf = getSharedPreferences("mConfig", MODE_PRIVATE);
		initFun(getIntent().getExtras());
	}

	private void initFun(Bundle mBundle) {
		id = mBundle.getString("id");
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyOrderInfo.this.finish();
			}
		});

		my_order_item_info_img = (ImageView) findViewById(R.id.my_order_item_info_img);
		my_order_item_info_begin = (TextView) findViewById(R.id.my_order_item_info_begin);
		my_order_item_info_call = (TextView) findViewById(R.id.my_order_item_info_call);
		my_order_item_info_end = (TextView) findViewById(R.id.my_order_item_info_end);
		my_order_item_info_name = (TextView) findViewById(R.id.my_order_item_info_name);
		my_order_item_info_price = (TextView) findViewById(R.id.my_order_item_info_price);
		my_order_item_info_state = (TextView) findViewById(R.id.my_order_item_info_state);
		my_order_item_info_info = (TextView) findViewById(R.id.my_order_item_info_info);
		
		// ACTION_CALL dials directly and needs the CALL_PHONE permission; any exception, such as a
		// SecurityException, only shows 读取手机号码失败.
		my_order_item_info_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + mTel));
					startActivity(intent);
				} catch (Exception e) {
					mToash("读取手机号码失败");
				}
			}
		});
		
		mLoadOrderInfo();
	}

	private void mLoadOrderInfo() {
		mDialog = Helper.createLoadingDialog(MyOrderInfo.this, "正在读取详细资料...");
		mDialog.show();
		// currType is read here and again in the Handler, so the response keys parsed there match
		// the request made here.
		if (spf.getInt("currType", 0) == 0) {
		 mResult = Helper.get_dingdan_xiangqing_ck(id);
		} else {
		 mResult = Helper.get_dingdan_xiangqing_sj(id);
		}
		mLog("查看订单详细信息：" + mResult);
		// Created on the UI thread, so parsing and view updates run there. Message 1 means mResult
		// holds a usable body; message 2 means the fetch failed.
		Handler mOrderInfoHandler = new Handler() {
			private JSONObject jsonObj;
			@Override
			public void handleMessage(Message msg) {
				// The dialog is closed first, so every exit path below, including failure,
				// dismisses it.
				try {// 关闭数据加载对话框
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				try {
					// Turning message 2 into an exception sends fetch failures down the same
					// toast-and-finish path as parse errors.
					if(msg.what==2){
						throw new Exception();
					}
					jsonObj = new JSONObject(mResult);
					// **************************乘客留****************************
					if (spf.getInt("currType", 0) == 0) {
						// A result flag of 0 counts as failure, and JSON missing this key throws
						// as well.
						if (jsonObj.getInt("dingdan_xq_ck_jg") == 0) {
							throw new Exception();
						}

						// 截取数据处理
						mTel = jsonObj.getJSONObject("items").getString(
								"siji_shouji_hm").toString();
						// 截取数据处理
						my_order_item_info_info.setText(jsonObj
								.getJSONObject("items")
								.getString("cheliang_pp").toString()
								+ " "
								+ jsonObj.getJSONObject("items")
										.getString("chepai_hao").toString());
					} else {
						// **************************司机留****************************
						if (jsonObj.getInt("dingdan_xq_sj_jg") == 0) {
							throw new Exception();
						}
						// The driver view has no vehicle line, so it is hidden instead of filled.
						my_order_item_info_info.setVisibility(View.GONE);
						mTel = jsonObj.getJSONObject("items").getString("shouji_hm").toString();
					}

					// **************************公共数据处理****************************
					my_order_item_info_name.setText(jsonObj
							.getJSONObject("items").getString("zhenshi_xm")
							.toString().trim().equals("null") ? "未设置" : jsonObj
							.getJSONObject("items").getString("zhenshi_xm")
							.toString());
					my_order_item_info_begin.setText(jsonObj.getJSONObject(
							"items").getString("qidian").toString());
					my_order_item_info_end.setText(jsonObj.getJSONObject(
							"items").getString("zhongdian").toString());

					// The avatar has its own try, so a missing touxiang key or image error does
					// not fail the whole page.
					try {
						String touxiang = jsonObj.getJSONObject("items")
								.getString("touxiang").toString();
						ImageHelper.loadHeadImage(my_order_item_info_img,
								Helper.getImg(touxiang), true);
					} catch (Exception ex) {
					}

					my_order_item_info_price.setText(jsonObj.getJSONObject(
							"items").getString("baojia").toString());
					
					// zt is parsed as a number. "1" gives 1.0 > 0 and 交易成功, "0" or "-1" give 交易失败,
					// and a non-numeric value throws into the failure path.
					Double mState = Double.valueOf(jsonObj.getJSONObject(
							"items").getString("zt").toString().trim());
					if (mState > 0) {
						my_order_item_info_state.setText("交易成功");
					} else {
						my_order_item_info_state.setText("交易失败");
					}
				} catch (Exception e) {
					mToash("加载订单详情失败");
					MyOrderInfo.this.finish();
				}
			};
		};
		// 开启线程读取数据
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// mResult changes from the request URL to the response body, which the Handler
					// then parses.
					mResult = Helper.HttpGet(mResult);
					// A trimmed body of at most one character, or exactly "unknown", is treated as
					// a failed request and sends message 2.
					if ((mResult.toString().trim().length() <= 1)
							|| mResult.equals("unknown")) {
						throw new Exception();
					}
					mOrderInfoHandler.obtainMessage(1).sendToTarget();
				} catch (Exception ex) {
					mOrderInfoHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}


	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	private void mLog(String msg) {
		Log.d("Substation", msg);
	}
}

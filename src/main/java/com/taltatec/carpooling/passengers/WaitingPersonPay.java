/*
 * Passenger screen shown at the end of a ride: it loads the chosen driver's details, takes a cash
 * payment, then sends a star rating and closes. Each of the three server calls works the same way.
 * A Helper method builds a request URL into mResult and a loading dialog is shown. A worker thread
 * then replaces mResult with the HttpGet response and posts message 1 (success) or 2 (failure) to
 * a Handler on the main thread, which parses the JSON and updates the views. The rating button
 * appears only after cash payment succeeds, and a successful rating is the only way this screen
 * finishes.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;

import org.json.JSONObject;

/**
 * 乘客等待支付界面
 */
public class WaitingPersonPay extends Activity implements View.OnClickListener {
	/**
	 * Holds the request URL first and then the response body. The worker thread overwrites it
	 * before posting message 1, so each handler parses the reply and not the URL.
	 */
	private String mResult;
	/**
	 * Kept so mToash can cancel a toast that is still showing before it shows the next one.
	 */
	private Toast toast;
	private Context mContext;
	/**
	 * 司机id，发布人id
	 */
	String siji_id, fbr_id, mId;
	ImageView waiting_person_pay_img;
	TextView waiting_person_pay_carInfo;// 车辆信息
	TextView waiting_person_pay_name;// 司机名
	TextView waiting_person_pay_price;
	TextView waiting_person_pay_xjzf;// 现金支付
	TextView waiting_person_pay_xszf;
	RatingBar waiting_person_pay_rating;// 满意的评价
	TextView waiting_person_pay_pingjia;// 提交评价

	/**
	 * Each handler cancels this and sets it to null, swallowing any exception thrown if it is
	 * already gone.
	 */
	Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiting_person_pay);
		mContext = this;
		// The extras must carry "xinxi_id" and "mId", because initFun calls toString() on both
		// values.
		initFun(getIntent().getExtras());
	}

	String xinxi_id;
	String tel;
	/**
	 * 目前评价星
	 */
	String pingjia;

	private void initFun(Bundle mBundle) {

		LinearLayout mTitle_right = (LinearLayout) findViewById(R.id.mTitle_right);
		mTitle_right.setOnClickListener(this);

		waiting_person_pay_img = (ImageView) findViewById(R.id.waiting_person_pay_img);
		waiting_person_pay_carInfo = (TextView) findViewById(R.id.waiting_person_pay_carInfo);
		waiting_person_pay_name = (TextView) findViewById(R.id.waiting_person_pay_name);
		waiting_person_pay_price = (TextView) findViewById(R.id.waiting_person_pay_price);
		waiting_person_pay_xjzf = (TextView) findViewById(R.id.waiting_person_pay_xjzf);
		waiting_person_pay_xjzf.setOnClickListener(this);
		waiting_person_pay_xszf = (TextView) findViewById(R.id.waiting_person_pay_xszf);
		waiting_person_pay_xszf.setOnClickListener(this);
		waiting_person_pay_rating = (RatingBar) findViewById(R.id.waiting_person_pay_rating);
		waiting_person_pay_pingjia = (TextView) findViewById(R.id.waiting_person_pay_pingjia);
		waiting_person_pay_pingjia.setOnClickListener(this);
		// Stays hidden until a cash payment succeeds in xjzf's handler.
		waiting_person_pay_pingjia.setVisibility(View.GONE);
		xinxi_id = mBundle.get("xinxi_id").toString();
		mId = mBundle.get("mId").toString();
		mLog(mId+"/"+xinxi_id);
		// The driver request uses only mId and xinxi_id, so it can start before fbr_id is read;
		// fbr_id is needed only by the later payment and rating clicks.
		mLoadInfo();
		SharedPreferences msp = getSharedPreferences("mConfig", Context.MODE_PRIVATE);
		fbr_id = msp.getString("id", "unknown");
	}

	/**
	 * 加载司机信息
	 */
	private void mLoadInfo() {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			mDialog = Helper.createLoadingDialog(this, "");
			mDialog.show();
			mResult = Helper.get_xuanzesiji(mId, xinxi_id);
			mLog("获取司机信息请求地址：" + mResult);
			// Created without a Looper argument on the main thread, so handleMessage runs there
			// and may touch views.
			Handler mLoadInfoHandler = new Handler() {
				private JSONObject jsonObj;

				@Override
				public void handleMessage(Message msg) {
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e) {
					}
					if (msg.what == 2) {
						mToash("请求超时，无法连接服务器");
					} else {
						try {
							jsonObj = new JSONObject(mResult);
							// A "xuanze_jg" of "0" is thrown into the catch, so the user sees the
							// same toast as for malformed JSON.
							if (jsonObj.getString("xuanze_jg").toString()
									.trim().equals("0")) {
								throw new Exception();
							}
							JSONObject mItemJsonObj = jsonObj
									.getJSONObject("items");
							waiting_person_pay_name.setText(mItemJsonObj
									.getString("zhenshi_xm").toString());
							waiting_person_pay_carInfo.setText(mItemJsonObj
									.getString("cheliang_pp").toString()+mItemJsonObj.getString("chepai_hao").toString());
							waiting_person_pay_price.setText("￥"+mItemJsonObj
									.getString("baojia").toString());
							String touxiang = mItemJsonObj
									.getString("touxiang").toString();
							ImageHelper.loadHeadImage(waiting_person_pay_img,
									Helper.getImg(touxiang), true);
						} catch (Exception e) {
							mToash("网络不可用,无法连接服务器");
						}
					}
				}
			};
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mResult = Helper.HttpGet(mResult);
						mLog("获取司机信息:" + mResult);
						// A trimmed reply of length 0 or 1, or the literal "unknown", counts as
						// failure. For example, "" or "0" sends message 2.
						if (mResult.toString().trim().length() <= 1
								|| mResult.toString().trim().equals("unknown")) {
							throw new Exception();
						}
						mLoadInfoHandler.obtainMessage(1).sendToTarget();
					} catch (Exception e) {
						mLoadInfoHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * log
	 * 
	 * @param str
	 */
	private static void mLog(String str) {
		Log.d("HostJsScope", str);
	}

	/**
	 * toash
	 * 
	 */
	private void mToash(Object str) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(mContext, str.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onClick(View arg0) {
		// Every click is checked for network first; mTitle_right matches no case and falls to
		// default.
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			switch (arg0.getId()) {
			case R.id.waiting_person_pay_pingjia:
				onPingJia();
				break;
			case R.id.waiting_person_pay_xszf:
				mToash("即将开放");
				break;
			case R.id.waiting_person_pay_xjzf:
				xjzf();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 现金支付
	 */
	private void xjzf() {
		mDialog = Helper.createLoadingDialog(this, "订单处理中,请稍后...");
		mDialog.show();
		// The payment request is keyed by the trip's xinxi_id and the fbr_id read from
		// preferences.
		mResult = Helper.get_xianjinzhifu(xinxi_id, fbr_id);
		mLog("现金支付地址：" + mResult);
		Handler mXjzfHandler = new Handler() {
			private JSONObject jsonObj;

			@Override
			public void handleMessage(Message msg) {
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				if (msg.what == 2) {
					mToash("现金支付失败，请重试");
				} else {
					try {
						jsonObj = new JSONObject(mResult);
						// A "zhifu_jg" of "0" counts as a rejected payment and goes to the catch
						// branch.
						if (jsonObj.getString("zhifu_jg").toString().trim()
								.equals("0")) {
							throw new Exception();
						}
						// On success, both payment choices are hidden and the rating submit button
						// is shown. This prevents a second payment and opens the rating step.
						waiting_person_pay_xjzf
								.setVisibility(View.GONE);
						waiting_person_pay_xszf
								.setVisibility(View.GONE);
						waiting_person_pay_pingjia
								.setVisibility(View.VISIBLE);
						mToash("您已现金支付，赶快评价司机吧");
					} catch (Exception e) {
						mToash("现金支付处理失败，请重试");
					}
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mResult = Helper.HttpGet(mResult);
					mLog("现金支付:" + mResult);
					if (mResult.toString().trim().length() <= 1
							|| mResult.toString().trim().equals("unknown")) {
						throw new Exception();
					}
					mXjzfHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mXjzfHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * 评价
	 */
	private void onPingJia() {
		// Sends the bar's raw progress value as the score, as a string. For example, a progress of
		// 4 becomes "4".
		pingjia = String.valueOf(waiting_person_pay_rating.getProgress());
		mDialog = Helper.createLoadingDialog(this, "正在评价，请稍后");
		mDialog.show();
		mResult = Helper.get_pingjia(xinxi_id, fbr_id, pingjia);
		mLog("评价信息请求地址：" + mResult);
		Handler mPingJiaHandler = new Handler() {
			private JSONObject jsonObj;

			@Override
			public void handleMessage(Message msg) {
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				if (msg.what == 2) {
					mToash("评价失败，请重试");
				} else {
					try {
						jsonObj = new JSONObject(mResult);
						// A "pingjia_jg" of "0" is treated as a rejected rating and shows the
						// retry toast.
						if (jsonObj.getString("pingjia_jg").toString().trim()
								.equals("0")) {
							throw new Exception();
						}
						waiting_person_pay_pingjia
								.setVisibility(View.GONE);
						// The bar is disabled before finish() so the score cannot change while the
						// screen closes.
						waiting_person_pay_rating.setEnabled(false);
						finish();
						mToash("评价成功，祝您一路平安");
					} catch (Exception e) {
						mToash("评价失败，请重试");
					}
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mResult = Helper.HttpGet(mResult);
					mLog("评价信息:" + mResult);
					if (mResult.toString().trim().length() <= 1
							|| mResult.toString().trim().equals("unknown")) {
						throw new Exception();
					}
					mPingJiaHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mPingJiaHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() is not called, so the back key only shows this toast; the screen
		// leaves only through finish() after a successful rating.
		mToash("请完成评价与支付");
	}
}

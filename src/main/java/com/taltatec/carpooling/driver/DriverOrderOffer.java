/*
 * Shows one passenger order to a driver, suggests a price from the distance, lets the driver
 * adjust it and submit it as a quote, then waits for the passenger's choice. From onCreate, a
 * 2-second poll checks whether the order is still valid and shows a dialog when it is cancelled. A
 * successful quote starts a 1-second countdown in the price text and a 3-second poll of the
 * passenger's choice. On a match, the order fields go to DriverOrderOfferSuccess. Background
 * threads and timers report back through Handlers created on the main thread, and onDestroy
 * cancels every timer that was started.
 */
package com.taltatec.carpooling.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverOrderOffer extends Activity implements View.OnClickListener {

	String id;
	String siji_id;
	String fbr_shouji_hm;
	String xinxi_id;
	String leixing;
	String qidian;
	String zhongdian;
	String baojia;
	String qd_jingdu;
	String qd_weidu;
	String zd_jingdu;
	String zd_weidu;
	String fbr_id;
	String juli;
	LinearLayout driver_order_offer_bj;
	LinearLayout driver_order_offer_ggjg;
	TextView driver_order_offer_begin;
	TextView driver_order_offer_end;
	TextView driver_order_offer_bj_head;
	TextView driver_order_offer_bj_text;
	TextView driver_order_offer_type;
	TextView driver_order_offer_jia;
	TextView driver_order_offer_jian;
	Dialog mDialog;
	String baojiaResult;
	int text_value;
	Timer mValidOrderStateTime;
	TimerTask mValidOrderStateTimerTask;
	String mValidOrderResult;
	private Intent mIntent;
	private Toast toast;
	private Timer mOrderPriceTimer;
	private TimerTask mOrderPriceTimerTask;
	String mResult;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * dist is the raw juli value and dis is the same distance converted to km with one decimal;
	 * dis is then reused for the computed price.
	 */
	private double dist=0.0,dis=0.0;
	/**
	 * Seconds left in the wait for the passenger. It is decremented before each message, so the
	 * first shown value is 179.
	 */
	private int mTimerTaskIndex = 180;
	/**
	 * Set on first use so the timeout dialog appears once even if more tick messages arrive.
	 */
	private AlertDialog mOrderCancelDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_order_offer);
		initFun(DriverOrderOffer.this.getIntent().getExtras());
	}

	/**
	 * Must run after setContentView because every view lookup below depends on that layout; order
	 * fields come only from the launching intent's extras.
	 */
	private void initFun(Bundle mBundle) {
		id = mBundle.getString("id");
		siji_id = mBundle.getString("siji_id");
		fbr_shouji_hm = mBundle.getString("fbr_shouji_hm");
		xinxi_id = mBundle.getString("xinxi_id");
		leixing = mBundle.getString("leixing");
		qidian = mBundle.getString("qidian"); 
		zhongdian = mBundle.getString("zhongdian");
		baojia = mBundle.getString("baojia"); 
		qd_jingdu = mBundle.getString("qd_jingdu");
		qd_weidu = mBundle.getString("qd_weidu");
		zd_jingdu = mBundle.getString("zd_jingdu");
		zd_weidu = mBundle.getString("zd_weidu");
		fbr_id = mBundle.getString("fbr_id"); 
		juli = mBundle.getString("juli");
		LinearLayout mLeftbtn = (LinearLayout) DriverOrderOffer.this
				.findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DriverOrderOffer.this.finish();
			}
		});
		// 初始化控件
		driver_order_offer_jia = (TextView) findViewById(R.id.driver_order_offer_jia);
		driver_order_offer_jia.setOnClickListener(this);
		driver_order_offer_jian = (TextView) findViewById(R.id.driver_order_offer_jian);
		driver_order_offer_jian.setOnClickListener(this);
		driver_order_offer_begin = (TextView) findViewById(R.id.driver_order_offer_begin);
		driver_order_offer_end = (TextView) findViewById(R.id.driver_order_offer_end);
		driver_order_offer_bj_head = (TextView) findViewById(R.id.driver_order_offer_bj_head);
		driver_order_offer_bj_text = (TextView) findViewById(R.id.driver_order_offer_bj_text);
		driver_order_offer_type = (TextView) findViewById(R.id.driver_order_offer_type);
		driver_order_offer_bj = (LinearLayout) findViewById(R.id.driver_order_offer_bj);
		driver_order_offer_bj.setOnClickListener(this);
		driver_order_offer_ggjg = (LinearLayout) findViewById(R.id.driver_order_offer_ggjg);
		driver_order_offer_ggjg.setOnClickListener(this);
		// 设置数据
		driver_order_offer_begin.setText(qidian);
		driver_order_offer_end.setText(zhongdian);
		if (leixing.equals("0")) {// 0预约拼车，1即时拼车，其他为捎物
			driver_order_offer_type.setText("预约拼车"
					+ mBundle.getString("yuyue_shijian"));
		} else if (leixing.equals("1")) {
			driver_order_offer_type.setText("即时拼车");
		} else {
			driver_order_offer_type.setText("捎物");
		}
		// 设置默认报价
		/**
		 * 司机报价规则:3公里以内为5元,之后每公里增加1元
		 */
		try {
			// juli is divided by 1000 and rounded to one decimal, e.g. "4560" gives
			// round(45.6)=46, then 4.6.
			dist = Double.valueOf(juli);
			dis = (Math.round(dist/100.0)/10.0);
			if(dis<=3){
				driver_order_offer_bj_text.setText("5");
			}else{
				// Beyond 3 km, one unit is added per km and the cast truncates the fraction. For
				// example, 4.6 km gives 6.6 and shows 6, and 3.9 km shows 5.
				dis = 5.0+(dis-3.0);
				mLog("计算价格结果："+dis);
				driver_order_offer_bj_text.setText(String.valueOf((int) dis));
			}
			
		} catch (Exception e) {
			// A null or non-numeric juli lands here, and the default price 10 is shown instead.
			driver_order_offer_bj_text.setText("10");
			mLog("计算报价失败：");
		}
		//启动订单状态检查
		mValidOrderEffective();
	}

	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	/**
	 * Cancels the previous toast first so only the newest message is visible.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(DriverOrderOffer.this, msg.toString(),
				Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode为13时携带修改后的报价
		if (data != null) {
			// requestCode is not checked. Leaving the price screen with back returns null data, so
			// the shown price stays.
			switch (resultCode) {
			case 13:
				// mPostBaojia takes baojia again from the shown price when the quote is sent.
				baojia = data.getExtras().get("mPrice").toString();
				driver_order_offer_bj_text.setText(baojia);
				break;
			}
		}
	}

	/**
	 * 司机接单后等待乘客确认---状态实时检测
	 * */
	private void orderPrice() {
		// A second successful quote keeps the wait that is already running.
		if (mTimer != null) {
			return;
		}
		// Both timers are created together, and onDestroy relies on their being null until a quote
		// succeeds.
		mToash("报价成功,请等待乘客选择...");
		mTimer = new Timer();
		mOrderPriceTimer = new Timer();
		//一些关闭重置
		driver_order_offer_bj.setEnabled(false);
		driver_order_offer_jia.setVisibility(View.GONE);
		driver_order_offer_jian.setVisibility(View.GONE);
		driver_order_offer_bj_head.setText("等待乘客选择");
		driver_order_offer_bj_head.setTextSize(20);
		// Created on the main thread, so handleMessage runs on the UI thread even though the
		// TimerTasks post from timer threads.
		Handler mOrderPriceHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// The countdown has run out: it and the choice poll stop here.
					mTimer.cancel();
					mOrderPriceTimer.cancel();
					if (mOrderCancelDialog == null) {
						mOrderCancelDialog = new AlertDialog.Builder(
								DriverOrderOffer.this)
								.setTitle("系统提示")
								.setMessage("乘客已选择其他司机，快去寻找新的拼车吧")
								.setNegativeButton(
										"确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												DriverOrderOffer.this.finish();
											}
										}).show();
					}
				}else if (msg.what == 999) {
					 // Sent only by the choice poll. The timers are not cancelled here; finish()
					 // leads to onDestroy, which cancels them.
					 try {
						 //与乘客交单成功，跳转到成功页面
						 Intent mIntent = new Intent();
						 mIntent.setClass(DriverOrderOffer.this,DriverOrderOfferSuccess.class);
						 mIntent.putExtra("id", id);
						 mIntent.putExtra("siji_id", siji_id);
						 mIntent.putExtra("xinxi_id", xinxi_id);
						 mIntent.putExtra("qidian", qidian);
						 mIntent.putExtra("zhongdian", zhongdian);
						 mIntent.putExtra("leixing", leixing);
						 mIntent.putExtra("baojia", baojia);
						 mIntent.putExtra("fbr_shouji_hm", fbr_shouji_hm);
						 mIntent.putExtra("qd_jingdu", qd_jingdu);
						 mIntent.putExtra("qd_weidu", qd_weidu);
						 mIntent.putExtra("zd_jingdu", zd_jingdu);
						 mIntent.putExtra("zd_weidu", zd_weidu);
						 mIntent.putExtra("fbr_id", fbr_id);
						 DriverOrderOffer.this.startActivity(mIntent);
						 mToash("接单成功，快于乘客联系吧");
						 finish();
					} catch (Exception e) {
						mLog("接单成功异常:"+e.getMessage());
					}
				} else {
					// Every other value is a countdown tick, e.g. 179 shows "179秒".
					driver_order_offer_bj_text.setText(msg.what + "秒");
				}
			}
		};
		mTimerTask = new TimerTask() {
			public void run() {
				// After 179 ticks the index reaches 1, which the handler treats as the passenger
				// having picked another driver; it then stops this timer and the choice poll.
				mTimerTaskIndex--;
				mOrderPriceHandler.obtainMessage(mTimerTaskIndex).sendToTarget();
			}
		};
		// 启动计时显示功能
		mTimer.schedule(mTimerTask, 0, 1000);
		mOrderPriceTimerTask = new TimerTask(){
			@Override
			public void run() {
				try {
					// Helper.get_qudingdan_xz builds the request from the driver id and HttpGet
					// performs it on this timer thread.
					mResult = Helper.get_qudingdan_xz(siji_id);
					mResult = Helper.HttpGet(mResult); 
					// Replies that are "unknown" or at most 2 characters are treated as failures
					// and ignored, so the poll simply tries again 3 s later.
					if (mResult.toString().trim().equals("unknown")
							|| mResult.toString().trim().length() <= 2) {
						throw new Exception();
					}
					JSONObject mJsonObject = new JSONObject(mResult);
					 mResult = mJsonObject.get("sijiqudan_jg").toString().trim();
						if(mResult.equals("1")){
							// Success needs both sijiqudan_jg "1" and items.is_xuanzhe "1".
							// Anything else, including parse errors, is silently skipped.
							if(mJsonObject.getJSONObject("items").getString("is_xuanzhe").toString().trim().equals("1")){
								mLog("接单成功订单状态返回:"+mResult);
								mOrderPriceHandler.obtainMessage(999).sendToTarget();
							}
					    }
				} catch (Exception e) {
				}		
			}
			
		};
		mOrderPriceTimer.schedule(mOrderPriceTimerTask, 0, 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If no quote was sent these fields are null and the first cancel throws, which is
		// swallowed. The validity timer has its own try so it is still cancelled.
		try {
			mOrderPriceTimer.cancel();
			mOrderPriceTimerTask.cancel();
			mTimerTask.cancel();
			mTimer.cancel();
		} catch (Exception e) {
		}
		try {
			mValidOrderStateTime.cancel();
			mValidOrderStateTimerTask.cancel();
		} catch (Exception e) {
		}
	}
	@Override
	public void onClick(View arg0) {
		// The network check guards all buttons, including the local +/- ones.
		if (!Helper.isOpenNetwork(DriverOrderOffer.this)) {
			mToash(Helper.NO_INTERNET_CONNECTION);
		}else{
			switch (arg0.getId()) {
			case R.id.driver_order_offer_bj:
				mPostBaojia();
				break;

			case R.id.driver_order_offer_jia:
				// Failure to parse, e.g. a non-integer price from the price screen such as "12.5",
				// leaves the text unchanged with no message.
				try {
					text_value = Integer.valueOf(driver_order_offer_bj_text
							.getText().toString().trim());
					text_value++;
					driver_order_offer_bj_text.setText(String.valueOf(text_value));
				} catch (Exception e) {
				}
				break;

			case R.id.driver_order_offer_jian:
				try {
					text_value = Integer.valueOf(driver_order_offer_bj_text
							.getText().toString().trim());
					text_value--;
					// The price never drops below 1. For example, 1 minus 1 gives 0, which is
					// reset to 1.
					if(text_value<=0){
						text_value = 1;
					}
					driver_order_offer_bj_text.setText(String.valueOf(text_value));
				} catch (Exception e) {
					mToash("价格不能少于1元");
				}
				break;

			case R.id.driver_order_offer_ggjg:
				// Passes the shown price as the starting value; the edited price comes back in
				// onActivityResult with result code 13.
				mIntent = new Intent();
				mIntent.setClass(DriverOrderOffer.this,
						DriverOrderOfferPrice.class);
				mIntent.putExtra("qidian", qidian);
				mIntent.putExtra("zhongdian", zhongdian);
				mIntent.putExtra("baojia", driver_order_offer_bj_text.getText()
						.toString().trim());
				startActivityForResult(mIntent, 10);
				break;

			}
		}
		
	}
	@Override
	public void onBackPressed() {
		// The activity is already finishing; the loading dialog is dismissed afterwards, and a
		// null mDialog is ignored.
		super.onBackPressed();
		try {
			mDialog.cancel();
			mDialog = null;
		} catch (Exception e) {
		}
	}
	
	/**
	 * 提交报价
	 * 
	 */
	private void mPostBaojia() {
		mDialog = Helper.createLoadingDialog(DriverOrderOffer.this,
				"正在提交报价...");
		mDialog.show();
		// Helper.get_baojia builds the request on the UI thread. baojiaResult later holds the raw
		// reply and then the baojia_jg code.
		baojiaResult = Helper.get_baojia(id,
				driver_order_offer_bj_text.getText().toString().trim());
		// The price sent is the one forwarded to DriverOrderOfferSuccess.
		baojia = driver_order_offer_bj_text.getText().toString().trim();
		mLog("司机报价请求：" + baojiaResult);
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				if (msg.what == 1) {
					orderPrice();
				} else {
					mToash("报价失败，请重试");
				}
			}
		};
		// The HTTP call runs off the UI thread, and the outcome is posted to mHandler as 1
		// (accepted) or 2 (failed).
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					baojiaResult = Helper.HttpGet(baojiaResult);
					mLog("提交报价返回结果：" + baojiaResult);
					// "unknown", a reply of 2 characters or fewer, a JSON error, or baojia_jg "0"
					// all count as failure and post 2.
					if (baojiaResult.toString().trim()
							.equals("unknown")
							|| baojiaResult.toString().trim()
									.length() <= 2) {
						throw new Exception();
					}
					JSONObject mJsonObject = new JSONObject(
							baojiaResult);
					baojiaResult = mJsonObject.get("baojia_jg")
							.toString().trim();
					if (baojiaResult.equals("0")) {
						throw new Exception();
					}
					mHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}
	/**
	 * 检查该条信息是否有效
	 */
	private void mValidOrderEffective() {
		// Started once from initFun; polls every 2 s with no initial delay until onDestroy cancels
		// it.
		mValidOrderStateTime = new Timer();
		Handler mValidOrderHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only the "cancelled" 2 dismisses the loading dialog mDialog; a quote in flight
				// keeps it until its own reply.
				try {
					if (msg.what == 2) {
						mDialog.cancel();
						mDialog = null;
					}
				} catch (Exception e) {
				}
				try {
					if (msg.what == 2) {
						// Built once; not cancelable, so the only way out is the button that
						// finishes the screen.
						if (mValidOrderDialog == null) {
							mValidOrderDialog = new AlertDialog.Builder(
									DriverOrderOffer.this)
									.setTitle("系统提示")
									.setCancelable(false)
									.setMessage("乘客已取消拼车,快去寻找新的乘客吧")
									.setNegativeButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													DriverOrderOffer.this.finish();
												}
											}).show();
						}
					}
				} catch (Exception e1) {
				}
			}
		};
		mValidOrderStateTimerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// While offline the task does nothing and retries on the next tick.
					if(Helper.isOpenNetwork(getApplicationContext())){
						mValidOrderResult = Helper.get_qudingdan_zt(id);
						mLog("检查订单是否有效请求：" + mValidOrderResult);
						mValidOrderResult = Helper.HttpGet(mValidOrderResult);
						mLog("检查订单是否有效返回结果："
								+ mValidOrderResult);
						if (mValidOrderResult.toString()
								.trim().equals("unknown")
								|| mValidOrderResult.toString().trim()
										.length() <= 2) {
							
						}else{
							JSONObject mJsonObject = new JSONObject(
									mValidOrderResult);
							mValidOrderResult = mJsonObject.getString(
									"siji_baojia_ddzt_jg").toString()
									.trim();
							// Result code "0" is reported as cancelled only when the network is
							// still up when rechecked.
							if (mValidOrderResult.equals("0")) {
								if (!Helper.isOpenNetwork(getApplicationContext())) {
								}else{
									throw new Exception();
								}
							} else {
								JSONObject mItemJsonObj = mJsonObject.getJSONObject("items");
								// A zt of 0 or less ends in the catch and is reported as
								// cancelled (2). A missing items or zt, or a reply that is not
								// JSON, sends nothing, and the check repeats after 2 s.
								if (mItemJsonObj.getInt("zt") <= 0) {
									throw new Exception();
								}
								// Message 1 means the order is still valid; the handler takes no
								// action for it.
								mValidOrderHandler.obtainMessage(1).sendToTarget();
							}
						}
					}	
				} catch (JSONException e1) {
				} catch (Exception e1) {
					mValidOrderHandler.obtainMessage(2).sendToTarget();
				}
			}
		};
		mValidOrderStateTime.schedule(
				mValidOrderStateTimerTask, 0, 2000);
		mLog("：启动订单状态检查");
	}
	/**
	 * Guard for the cancellation dialog, shared between ticks so repeated "cancelled" results show
	 * only one dialog.
	 */
	AlertDialog mValidOrderDialog=null;
}

/*
 * Shows a driver the ride offer the passenger accepted: the start and end places come from the
 * intent extras, and buttons let the driver call the passenger, check whether they boarded, open
 * Baidu Map navigation or cancel the order. Cancelling and the boarding check each run an HTTP
 * request on a new thread behind the shared loading dialog mDialog, then post a result code to a
 * Handler built on the main thread. A Timer started at the end of initFun polls boarding and order
 * state every 2 seconds and posts to a third Handler, which can show one closing dialog. onDestroy
 * must stop that Timer.
 */
package com.taltatec.carpooling.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverOrderOfferSuccess extends Activity {

	String baojia;
	/**
	 * Set by mCancelOrder and mLoadIsShangche and nulled by whichever handler runs next, including
	 * the poll handler, so every cancel() on it sits in a try that absorbs a null.
	 */
	Dialog mDialog;
	/**
	 * Created in mValidOrderEffective and cancelled in onDestroy; the TimerTask runs on the
	 * Timer's own background thread.
	 */
	Timer mValidOrderStateTime;
	TimerTask mValidOrderStateTimerTask;
	/**
	 * Stays non-null once the first cancelled-or-boarded dialog is shown, so later ticks that
	 * report the same state add no second dialog.
	 */
	private AlertDialog mValidOrderDialog = null;
	/**
	 * Reused by the timer thread in turn for the request URL, the raw reply and the extracted
	 * result flag.
	 */
	String mValidOrderResult;
	private String scResult = "";
	private Toast toast;
	private TextView driver_order_offer_success_begin;
	private TextView driver_order_offer_success_end;
	private TextView driver_order_offer_success_call;
	private TextView driver_order_offer_success_sc;
	private String fbr_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_order_offer_success);
		initFun(getIntent().getExtras());
	}

	/**
	 * Cancels the previous toast first so a new message replaces it instead of queueing behind it;
	 * a null msg would throw on toString().
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(DriverOrderOfferSuccess.this, msg.toString(),
				Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Filled only by initFun; the coordinate strings stay unparsed until the navigation button is
	 * pressed.
	 */
	String id;
	String siji_id;
	String fbr_shouji_hm;
	String xinxi_id;
	String qidian;
	String zhongdian;
	String leixing;
	String qd_jingdu;
	String qd_weidu;
	String zd_jingdu;
	String zd_weidu;

	/**
	 * Needs a non-null extras Bundle, so the activity must be started with extras; a missing key
	 * just leaves its field null.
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

		LinearLayout mRightbtn = (LinearLayout) findViewById(R.id.mTitle_right);
		// Shows the same confirmation as the back key; only the positive button reaches
		// mCancelOrder.
		mRightbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(DriverOrderOfferSuccess.this)
						.setTitle("系统提示").setMessage("您确定要取消订单吗？")
						.setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								mCancelOrder();
							}
						}).setNegativeButton("取消", null).show();
			}
		});

		driver_order_offer_success_begin = (TextView) findViewById(R.id.driver_order_offer_success_begin);
		driver_order_offer_success_end = (TextView) findViewById(R.id.driver_order_offer_success_end);

		driver_order_offer_success_call = (TextView) findViewById(R.id.driver_order_offer_success_call);
		driver_order_offer_success_sc = (TextView) findViewById(R.id.driver_order_offer_success_sc);
		TextView driver_order_offer_success_navigation = (TextView) findViewById(R.id.driver_order_offer_success_navigation);

		driver_order_offer_success_begin.setText(qidian);
		driver_order_offer_success_end.setText(zhongdian);

		driver_order_offer_success_call
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Any failure to start the call, such as a missing phone permission, is
						// caught and shown as a toast.
						try {
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + fbr_shouji_hm));
							startActivity(intent);
						} catch (Exception e) {
							mToash("无法获取乘客司机手机号码");
						}
					}
				});

		driver_order_offer_success_sc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mLoadIsShangche();
			}
		});

		// 生成导航参数对象
		driver_order_offer_success_navigation
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						try {
							// LatLng takes latitude then longitude, so the *_weidu values go
							// first; a null or non-numeric extra throws here and lands in the
							// catch below.
							NaviPara mNaviPara = new NaviPara();
							// 指定导航起点
							mNaviPara.startPoint = new LatLng(Double
									.valueOf(qd_weidu), Double
									.valueOf(qd_jingdu));
							// 指定起点名称
							mNaviPara.startName = qidian;
							// 指定终点
							mNaviPara.endPoint = new LatLng(Double
									.valueOf(zd_weidu), Double
									.valueOf(zd_jingdu));
							// 指定终点名称
							mNaviPara.endName = zhongdian;
							BaiduMapNavigation.openBaiduMapNavi(mNaviPara,
									DriverOrderOfferSuccess.this);
						} catch (Exception e) {
							// Every exception, bad coordinates included, is reported as a missing
							// or outdated Baidu Map app and offers its download.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									DriverOrderOfferSuccess.this);
							builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
							builder.setTitle("提示");
							builder
									.setPositiveButton(
											"确认",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													BaiduMapNavigation
															.getLatestBaiduMapApp(DriverOrderOfferSuccess.this);
												}
											});

							builder
									.setNeutralButton(
											"取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});

							builder.create().show();
						}
					}
				});

		// Runs last so the poll starts only after all views and listeners are set up.
		mValidOrderEffective();// 判断订单是否有效,当前订单是否被撤销

	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this).setTitle("系统提示")
				.setCancelable(false).setMessage("您确定要取消订单吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelOrder();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 取消订单
	 */
	private void mCancelOrder() {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
			return;
		} else {
			mDialog = Helper.createLoadingDialog(DriverOrderOfferSuccess.this,
					"正在取消订单,请稍后...");
			mDialog.show();

			// The request URL and its reply stay local, so a boarding check running at the same
			// time keeps its own.
			final String mUrl = Helper.get_quxiaodingdan_sj(xinxi_id, fbr_id, "个人原因");
			mLog("司机取消订单请求地址：" + mUrl);

			// Runs on the main thread because mCancelOrder is called from a dialog click; code 2
			// means failure and any other code means the order was cancelled.
			Handler mCancelOrderHandler = new Handler() {
				public void handleMessage(Message msg) {
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e) {

					}

					try {
						if (msg.what == 2) {
							mToash("取消订单失败，请重试");
						} else {
							mToash("已取消此次订单。");
							finish();
						}
					} catch (Exception e) {
						mToash(Helper.NO_INTERNET_CONNECTION);
					}
				}

				private JSONObject jsonObj;

			};

			new Thread(new Runnable() {
				public void run() {
					try {
						// A reply of one character or less, or "unknown", counts as failure, as
						// does a quxiao_jg of 0, a parse error or a missing field; each of these
						// sends code 2.
						String mResult = Helper.HttpGet(mUrl);

						if (mResult.toString().trim().length() <= 1
								|| mResult.equals("unknown")) {
							throw new Exception();
						}

						mLog("司机取消订单返回结果:" + mResult);
						jsonObj = new JSONObject(mResult);
						int isSucceed = jsonObj.getInt("quxiao_jg");
						if (isSucceed == 0) {
							throw new Exception();
						}

						mCancelOrderHandler.obtainMessage(1).sendToTarget();
					} catch (Exception e) {
						mCancelOrderHandler.obtainMessage(2).sendToTarget();
					}
				}

				private JSONObject jsonObj;
				private JSONObject mItemJsonObj;
			}).start();
		}
	}

	/**
	 * Every request URL and reply in this class is logged under one fixed tag.
	 */
	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	/**
	 * 再次验证用户是否上车
	 */
	private void mLoadIsShangche() {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
			return;
		} else {
			mDialog = Helper.createLoadingDialog(DriverOrderOfferSuccess.this,
					"处理中,请稍后...");
			mDialog.show();

			// Queries by id, not xinxi_id; the background poll uses the same URL.
			final String mUrl = Helper.get_shangche_sj(id);
			mLog("判断用户是否上车请求地址：" + mUrl);

			Handler mShangcheHandler = new Handler() {
				public void handleMessage(Message msg) {
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e) {

					}

					try {
						// what 2 is is_shangche == 0; what 3 is a failed request or a bad reply.
						if (msg.what == 3) {
							mToash("处理失败，请重试");
						} else if (msg.what == 2) {
							mToash("乘客还没上车,快去[ " + qidian + " ]接TA吧");
						} else {
							mToash("乘客已上车,祝您一路平安。");
							finish();
						}
					} catch (Exception e) {
						mToash(Helper.NO_INTERNET_CONNECTION);
					}
				}

				private JSONObject jsonObj;

			};

			new Thread(new Runnable() {
				public void run() {
					try {
						// Three outcomes: code 1 when is_shangche is non-zero, code 2 when it is
						// 0, and code 3 for a short or "unknown" reply, shangche_jg of 0 or any
						// parse error.
						String mResult = Helper.HttpGet(mUrl);

						if (mResult.toString().trim().length() <= 1
								|| mResult.equals("unknown")) {
							throw new Exception();
						}

						mLog("判断用户是否上车返回结果:" + mResult);
						jsonObj = new JSONObject(mResult);
						int isSucceed = jsonObj.getInt("shangche_jg");
						if (isSucceed == 0) {
							throw new Exception();
						}

						JSONObject mItemJsonObj = jsonObj
								.getJSONObject("items");
						if (mItemJsonObj.getInt("is_shangche") == 0) {
							mShangcheHandler.obtainMessage(2).sendToTarget();
						} else {
							mShangcheHandler.obtainMessage(1).sendToTarget();
						}
					} catch (Exception e) {
						mShangcheHandler.obtainMessage(3).sendToTarget();
					}
				}

				private JSONObject jsonObj;
				private JSONObject mItemJsonObj;
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the 2-second poll; without this the timer thread keeps making requests and posting
		// dialogs for a finished activity. The catch absorbs a timer that was never created.
		try {
			mValidOrderStateTimerTask.cancel();
			mValidOrderStateTime.cancel();
		} catch (Exception e) {
		}

	}

	/**
	 * 取消或订单检测
	 */
	private void mValidOrderEffective() {

		// The schedule call at the end of this method starts the poll; each tick can make two
		// blocking HTTP requests in a row.
		mValidOrderStateTime = new Timer();
		// Built on the UI thread from onCreate, so the dialogs below are shown on the main thread.
		// what 1 has no branch here and does nothing.
		Handler mValidOrderHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					// Only the poll's own dialogs (2, 3) dismiss a loading dialog from cancel or
					// the boarding check. The catch covers the null case when none is open.
					if (msg.what != 1) {
						mDialog.cancel();
						mDialog = null;
					}
				} catch (Exception e) {

				}

				try {
					if (msg.what == 2 && mValidOrderDialog == null) {
						mValidOrderDialog = new AlertDialog.Builder(
								DriverOrderOfferSuccess.this).setTitle("系统提示")
								.setCancelable(false).setMessage("乘客已取消拼车,快去寻找新的拼车吧")
								.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												finish();
											}
										}).show();
					}

					if (msg.what == 3 && mValidOrderDialog == null) {
						mValidOrderDialog = new AlertDialog.Builder(
								DriverOrderOfferSuccess.this).setTitle("系统提示")
								.setCancelable(false).setMessage("乘客已上车,祝您一路平安")
								.setNegativeButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												finish();
											}
										}).show();
					}

				} catch (Exception e) {

				}
			}

		};

		mValidOrderStateTimerTask = new TimerTask() {
			public void run() {
				try {
					if (!Helper.isOpenNetwork(getApplicationContext())) {

					} else {

						// The boarding check has its own catch, so its failure does not stop the
						// order-state check in the same tick.
						try {
							scResult = Helper
									.get_shangche_sj(id);
							scResult = Helper.HttpGet(scResult);
							// Only an empty reply or "unknown" is skipped here, while the manual
							// check also rejects a one-character reply.
							if (scResult.toString().trim().length() < 1
									|| scResult.equals("unknown")) {

							} else {
								JSONObject scjsonObj = new JSONObject(scResult);
								int isSucceed = scjsonObj
										.getInt("shangche_jg");
								if (isSucceed == 0) {
									throw new Exception();
								}

								JSONObject mItemJsonObj = scjsonObj
										.getJSONObject("items");

								int sc = mItemJsonObj.getInt("is_shangche");

								// Non-zero posts code 3 (boarded dialog); zero sends nothing, and
								// the driver keeps waiting.
								if (sc != 0) {
									mValidOrderHandler.obtainMessage(3)
											.sendToTarget();
								}
							}

						} catch (Exception e) {

						}

						mValidOrderResult = Helper
								.get_qudingdan_zt(id);
						mValidOrderResult = Helper
								.HttpGet(mValidOrderResult);

						// Skips the tick quietly; for example "{}" is 2 characters after trimming,
						// so it sends nothing and the next tick retries.
						if (mValidOrderResult.toString().trim().equals(
								"unknown")
								|| mValidOrderResult.toString().trim()
										.length() <= 2) {
							return;
						}

						JSONObject mJsonObject = new JSONObject(
								mValidOrderResult);
						mValidOrderResult = mJsonObject
								.getString("siji_baojia_ddzt_jg").toString()
								.trim();

						// While offline a "0" result sends nothing; online it becomes code 2
						// through the generic catch.
						if (mValidOrderResult.equals("0")) {
							if (Helper.isOpenNetwork(getApplicationContext())) {
								throw new Exception();
							}

						} else {
							JSONObject mItemJsonObj = mJsonObject
									.getJSONObject("items");

							int zt = mItemJsonObj.getInt("zt");

							// zt above 0 posts code 1, which the handler ignores; zt of 0 or less
							// becomes code 2.
							if (zt > 0) {
								mValidOrderHandler.obtainMessage(1)
										.sendToTarget();
							} else {
								throw new Exception();
							}
						}
					}

				} catch (JSONException e) {
					// A reply that is not JSON, or lacks a field, sends nothing; the next tick
					// asks again.
				} catch (Exception e) {
					// A "0" result while online, or zt <= 0, is reported as the passenger having
					// cancelled.
					mValidOrderHandler.obtainMessage(2).sendToTarget();
				}
			}

		};

		// Delay 0 runs the first tick at once; the 2000 ms period is measured from the previous
		// run's start, so a run slowed by its requests pushes later ticks back.
		mValidOrderStateTime.schedule(mValidOrderStateTimerTask, 0, 2000L);

		mLog("：启动订单状态检查");
	}
}

/*
 * Shows the driver picked for a passenger's carpool order, with the driver's details and a map
 * marker. From this screen the passenger can call the driver, confirm boarding or cancel the ride,
 * while a timer checks whether the order is still valid. onCreate hands the intent extras to
 * initFun, which wires the views, starts the driver request and starts the two-second poll. Each
 * request runs on a new Thread, writes its reply into a field, and posts what 1 (success) or what
 * 2 (failure) to a Handler created on the main thread, which reads that field. All requests share
 * the single loading dialog held in mDialog.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for the title cancel button, the call row and the boarding
 * text, so all three go through onClick.
 */
public class WaitingPersonChoose extends Activity implements View.OnClickListener {

	// 以下定义所有控件变量
	// ===========
	// 地图
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private UiSettings mUiSettings;
	private Toast toast;
	private Context mContext;
	/**
	 * Looked up from the same view id as mMapView, so both fields reference one map view.
	 */
	MapView waiting_person_choose_mapview;
	TextView waiting_person_choose_carInfo, waiting_person_choose_name,
			waiting_person_choose_price, waiting_person_choose_shangche;
	ImageView waiting_person_choose_img;
	LinearLayout waiting_person_choose_call;
	String touxiang;
	/**
	 * Set from the driver reply and used as LatLng(weidu, jingdu), so weidu is the latitude and
	 * jingdu the longitude; both stay 0 until a reply parses.
	 */
	double jingdu = 0, weidu = 0;
	/**
	 * Driver phone number, set only after a successful driver reply.
	 */
	String tel;

	// 以下定义所有全局参数
	// ===========
	// 加载框
	Dialog mDialog;
	// 远程请求参数
	String mId, xinxi_id, fbr_id;// 订单ID，信息ID，用户ID
	MapStatusUpdate mMapStatusUpdate;

	/**
	 * Holds the boarding URL until the worker thread overwrites it with the reply body, which the
	 * handler then parses.
	 */
	String mBusUrl;
	String mCancelOrderUrl;
	/**
	 * Filled by the cancel worker thread and read by its handler after message 1.
	 */
	String mCancelOrderResult;
	/**
	 * Holds the driver URL first, then the reply body.
	 */
	private String mResult;
	String mValidOrderResult;

	// 定时器
	Timer mValidOrderStateTime;
	/**
	 * Both the timer and its task are cancelled in onDestroy.
	 */
	TimerTask mValidOrderStateTimerTask;
	// 订单无效对话框
	private AlertDialog mValidOrderDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiting_person_choose);
		mContext = WaitingPersonChoose.this;
		// initFun expects extras holding mId and xinxi_id; a missing key makes toString throw
		// here.
		initFun(this.getIntent().getExtras());
	}

	/***
	 * 初始化数据
	 ***/
	private void initFun(Bundle mBundle) {
		// 初始化地图
		mMapView = (MapView) findViewById(R.id.waiting_person_choose_mapview);
		mBaiduMap = mMapView.getMap();
		mUiSettings = mBaiduMap.getUiSettings();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);// 设置地图类型为普通地图
		mMapView.showZoomControls(false);// 隐藏缩放按钮
		// Child indices shift after each removal: with children 0,1,2,3, removing 1 leaves 0,2,3,
		// so the next removeViewAt(2) removes the child that was at index 3.
		mMapView.removeViewAt(1);// 隐藏百度Logo
		mMapView.removeViewAt(2);// 隐藏比例尺
		mUiSettings.setRotateGesturesEnabled(false);// 禁止地图转动
		mUiSettings.setOverlookingGesturesEnabled(false);// 地图俯视禁用
		mUiSettings.setCompassEnabled(false);// 关闭指南针
		// 退出拼车，取消订单
		LinearLayout mTitle_right = (LinearLayout) findViewById(R.id.mTitle_right);
		mTitle_right.setOnClickListener(this);
		// 控件初始化
		waiting_person_choose_call = (LinearLayout) findViewById(R.id.waiting_person_choose_call);// 打电话
		waiting_person_choose_call.setOnClickListener(this);
		waiting_person_choose_carInfo = (TextView) findViewById(R.id.waiting_person_choose_carInfo);// 车辆信息
		waiting_person_choose_name = (TextView) findViewById(R.id.waiting_person_choose_name);// 司机姓名
		waiting_person_choose_price = (TextView) findViewById(R.id.waiting_person_choose_price);// 报价
		waiting_person_choose_shangche = (TextView) findViewById(R.id.waiting_person_choose_shangche);// 上车打它
		waiting_person_choose_shangche.setOnClickListener(this);
		waiting_person_choose_img = (ImageView) findViewById(R.id.waiting_person_choose_img);// 司机头像
		waiting_person_choose_mapview = (MapView) findViewById(R.id.waiting_person_choose_mapview);// 司机当前位置
		// 接受传入参数：订单ID，信息ID
		mId = mBundle.get("mId").toString();
		xinxi_id = mBundle.get("xinxi_id").toString();
		// 加载数据
		mLoadInfo();
		// 读取用户ID
		fbr_id = this.getSharedPreferences("mConfig", MODE_PRIVATE).getString(
				"id", "unknown");
		// 检查当前订单状态
		mValidOrderEffective();
	}

	/*** 加载司机信息 ***/
	private void mLoadInfo() {
		// 判断网络是否连接
		if (!Helper.isOpenNetwork(this.getApplicationContext())) {
			// Returning here sends no request, so the driver fields, tel and the marker stay
			// unset.
			mToash("网络不可用,请重试");
			return;
		}
		// 提交数据
		mDialog = Helper.createLoadingDialog(this, "正在读取司机信息...");
		mDialog.show();
		// 请求地址
		mResult = Helper.get_xuanzesiji(mId, xinxi_id);
		mLog("获取司机信息请求地址：" + mResult);
		// Handler
		final Handler mLoadInfoHandler = new Handler() {
			private JSONObject jsonObj;

			@Override
			public void handleMessage(Message msg) {
				try {
					// Wrapped in try because another handler may already have cancelled and
					// cleared mDialog.
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				// 请求超时
				if (msg.what == 2) {
					mToash("请求超时，无法连接服务器");
					return;
				}
				// 请求完成
				try {
					jsonObj = new JSONObject(mResult);
					// 司机状态判断
					String isSucceed = jsonObj.getString("xuanze_jg").toString()
							.trim();
					// A result of "0" jumps to the catch below, which disables calling and
					// boarding and leaves cancelling as the only action.
					if (isSucceed.equals("0")) {
						throw new Exception();
					}
					mLog("拼车处理装态 1成功 0失败:" + isSucceed);
					// 填充司机信息
					JSONObject mItemJsonObj = jsonObj.getJSONObject("items");
					waiting_person_choose_name.setText(mItemJsonObj.getString(
							"zhenshi_xm").toString());
					waiting_person_choose_carInfo.setText(mItemJsonObj
							.getString("cheliang_pp").toString()
							+ mItemJsonObj.getString("chepai_hao").toString());
					waiting_person_choose_price.setText("￥"
							+ mItemJsonObj.getString("baojia").toString());
					tel = mItemJsonObj.getString("siji_shouji_hm").toString();
					touxiang = mItemJsonObj.getString("touxiang").toString();
					// A non-numeric coordinate throws NumberFormatException and is handled by the
					// same catch.
					jingdu = Double.valueOf(mItemJsonObj.getString("jingdu")
							.toString());
					weidu = Double.valueOf(mItemJsonObj.getString("weidu")
							.toString());
					ImageHelper.loadHeadImage(waiting_person_choose_img,
							Helper.getImg(touxiang), true);
				} catch (Exception e) {
					mLog(e.getMessage());
					mToash("无法连接服务器,请取消订单");
					waiting_person_choose_call.setEnabled(false);
					waiting_person_choose_shangche.setEnabled(false);
					return;
				}
				// 填充地图
				try {
					// Reached only when every field above parsed.
					LatLng point = new LatLng(weidu, jingdu);
					float f = mBaiduMap.getMaxZoomLevel();
					// Zooms two levels below the map's maximum, e.g. 19 when the maximum is 21.
					mMapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(
							point, f - 2.0f);
					mBaiduMap.animateMapStatus(mMapStatusUpdate);
					// 司机位置覆盖物
					BitmapDescriptor bitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.siji_map_waterdrop);
					OverlayOptions option = new MarkerOptions().position(point)
							.icon(bitmap);
					mBaiduMap.addOverlay(option);
				} catch (Exception e) {
				}
			}
		};
		// The request runs off the main thread; mResult is written before the message is sent, so
		// the handler reads the reply body.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mResult = Helper.HttpGet(mResult);
					mLog("获取司机信息:" + mResult);
					// After trimming, a reply of 0 or 1 characters or the text "unknown" counts as
					// a failure.
					if (mResult.toString().trim().length() <= 1
							|| mResult.toString().trim().equals("unknown"))
						throw new Exception();
					mLoadInfoHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mLoadInfoHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}

	/*** 调试日志 ***/
	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	/*** 友好的Toash提示 ***/
	private void mToash(Object msg) {
		// Cancelling the previous toast makes a new message replace it instead of queueing behind
		// it.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(mContext, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	/*** 点击事件 ***/
	@Override
	public void onClick(View v) {
		// 判断网络是否连接
		if (!Helper.isOpenNetwork(this.getApplicationContext())) {
			mToash("网络不可用,请重试");
			return;
		}
		// 提交数据
		switch (v.getId()) {
		// 顶部取消订单
		case R.id.mTitle_right:
			mExitCancelOrder();
			break;
		// 打电话联系
		case R.id.waiting_person_choose_call:
			try {
				// ACTION_CALL needs the CALL_PHONE permission; a refused call throws and is
				// answered with the toast below.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ tel));
				startActivity(intent);
			} catch (Exception e) {
				mToash("网络不稳定，请重试");
			}
			break;
		// 请求上车
		case R.id.waiting_person_choose_shangche:
			gotBus();
			break;
		default:
			break;
		}
	}

	/*** 请求上车 ***/
	private void gotBus() {
		// 加载框
		mDialog = Helper.createLoadingDialog(mContext, "正在处理中,请稍后...");
		mDialog.show();
		// 地址
		mBusUrl = Helper.get_shangche(mId);
		mLog("我已上车请求地址：" + mBusUrl);
		/*** 请求结果处理 ***/
		final Handler mGotBusHandler = new Handler() {
			private JSONObject jsonObj;

			@Override
			public void handleMessage(Message msg) {
				// 取消加载框
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				try {
					// 如果网络请求超时
					if (msg.what == 2) {
						// Timeouts jump to the catch so that every failure shows the same toast.
						throw new Exception();
					}
					// 解析返回结果
					jsonObj = new JSONObject(mBusUrl);
					// Only "0" counts as failure; any other value is taken as boarded.
					if (jsonObj.getString("shangche_jg").toString().trim()
							.equals("0")) {
						throw new Exception();
					}
					// 已上车，前往支付过渡页
					mToash("您已上车，快去支付和评价司机吧");
					Intent mIntent = new Intent();
					mIntent.setClass(WaitingPersonChoose.this,
							WaitingPersonPay.class);
					mIntent.putExtra("mId", mId);
					mIntent.putExtra("xinxi_id", xinxi_id);
					startActivity(mIntent);
					// Finishing removes this screen from the back stack, so Back from the payment
					// screen does not return here.
					finish();
				} catch (Exception e) {
					mToash("乘客上车处理失败，请重试");
				}
			}
		};
		/*** 请求上车 ***/
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mBusUrl = Helper.HttpGet(mBusUrl);
					if (mBusUrl.toString().trim().length() <= 1
							|| mBusUrl.equals("unknown")) {
						throw new Exception();
					}
					mLog("我已上车:" + mBusUrl);
					mGotBusHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mGotBusHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}

	/*** 确定退出 ***/
	private void mExitCancelOrder() {
		// Not cancelable, so only the two buttons close it; the null listener on the negative
		// button just dismisses.
		new AlertDialog.Builder(this).setTitle("系统提示").setCancelable(false)
				.setMessage("您确定要取消拼车吗？")// 设置内容
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCancelOrder(false);
					}
				}).setNegativeButton("取消",// 设置取消按钮
						null).show();
	}

	/*** 取消订单(取消拼车) ***/
	private void mCancelOrder(final boolean isExit) {
		// 加载框
		mDialog = Helper.createLoadingDialog(mContext, "正在取消拼车...");
		mDialog.show();
		// 地址
		mCancelOrderUrl = Helper.get_quxiaodingdan(xinxi_id, fbr_id);
		mLog("取消拼车请求地址：" + mCancelOrderUrl);
		/*** 请求结果处理 ***/
		final Handler mCancelOrderHandler = new Handler() {
			private JSONObject jsonObj;

			@Override
			public void handleMessage(Message msg) {
				// 取消加载框
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				try {
					// 如果网络请求超时
					if (msg.what == 2) {
						throw new Exception();
					}
					// 解析返回结果
					jsonObj = new JSONObject(mCancelOrderResult);
					if (jsonObj.getString("quxiao_jg").toString().trim()
							.equals("0")) {
						throw new Exception();
					}
					// 退出
					mToash("已取消此次拼车");
					// Finishing leads to onDestroy, which stops the status timer.
					finish();
				} catch (Exception e) {
					// 如果是强制退出
					if (xinxi_id == null) {
						mToash("已取消此次拼车");
						finish();
					}
					mToash("取消拼车失败，请重试");
				}
			}
		};
		/*** 请求取消订单 ***/
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mCancelOrderResult = Helper.HttpGet(mCancelOrderUrl);
					if (mCancelOrderResult.toString().trim().length() <= 1
							|| mCancelOrderResult.equals("unknown")) {
						throw new Exception();
					}
					mLog("取消订单返回结果:" + mCancelOrderResult);
					mCancelOrderHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mCancelOrderHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}

	/*** 返回键 ***/
	@Override
	public void onBackPressed() {
		// 提示是否取消订单
		mExitCancelOrder();
	}

	/*** 活动结束 ***/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 销毁计时器
		try {
			// In a try because the timer fields are null if onCreate failed before
			// mValidOrderEffective; a poll already running may still post once.
			mValidOrderStateTimerTask.cancel();
			mValidOrderStateTime.cancel();
		} catch (Exception e) {
		}
		// 销毁地图
		try {
			mMapView.onDestroy();
		} catch (Exception e) {
		}
	}

	/*** 从后台返回 ***/
	@Override
	protected void onResume() {
		super.onResume();
		// The Baidu MapView needs the activity lifecycle forwarded to it.
		mMapView.onResume();
	}

	/*** 切入后台 ***/
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	// 查看订单是否有效
	private void mValidOrderEffective() {
		// 创建计时器
		mValidOrderStateTime = new Timer();
		// Created on the main thread, so handleMessage runs on the UI thread even though the timer
		// thread posts to it.
		final Handler mValidOrderHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only a cancelled order closes the loading dialog; a boarding or cancel request
				// still running keeps its own.
				try {
					if (msg.what == 2) {
						mDialog.cancel();
						mDialog = null;
					}
				} catch (Exception e) {
				}
				try {
					// 订单已失效
					if (msg.what == 2) {
						// Polls repeat every two seconds, so this check keeps the invalid-order
						// dialog from being shown more than once.
						if (null == mValidOrderDialog) {
							mValidOrderDialog = new AlertDialog.Builder(
									WaitingPersonChoose.this)
									.setTitle("系统提示")
									.setCancelable(false)
									.setMessage("司机已取消拼车,快去寻找新的司机吧")
									.setNegativeButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
						}
					}
				} catch (Exception e) {
				}
			};
		};
		mValidOrderStateTimerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// Without a network connection the poll is skipped and no message is sent.
					if (Helper
							.isOpenNetwork(WaitingPersonChoose.this
									.getApplicationContext())) {
						mValidOrderResult = Helper.get_qudingdan_zt(mId);
						mValidOrderResult = Helper
								.HttpGet(mValidOrderResult);
						// 如果不为空
						if (!mValidOrderResult.toString().trim()
								.equals("unknown")
								&& mValidOrderResult.toString().trim().length() > 2) {
							JSONObject mJsonObject = new JSONObject(
									mValidOrderResult);
							// 司机报价订单状态判断
							mValidOrderResult = mJsonObject.getString(
									"siji_baojia_ddzt_jg").toString().trim();
							// 如果返回错误
							if (mValidOrderResult.equals("0")) {
								// 网络可用时视为订单失效
								if (Helper
										.isOpenNetwork(WaitingPersonChoose.this
												.getApplicationContext())) {
									throw new Exception();
								}
							} else {
								// 订单状态无效
								if (mJsonObject.getJSONObject("items").getInt(
										"zt") <= 0)
									throw new Exception();
								// 发送消息
								mValidOrderHandler.obtainMessage(1)
										.sendToTarget();
							}
						}
					}
				} catch (JSONException e) {
					// An unreadable reply says nothing about the order: this poll is skipped.
				} catch (Exception e) {
					mValidOrderHandler.obtainMessage(2).sendToTarget();
				}
			}
		};
		// 定时器 2秒查询一次
		mValidOrderStateTime.schedule(mValidOrderStateTimerTask, 0l, 2000l);
		mLog("：启动订单状态检查");
	}
}

/*
 * Publishes a carpool request, then shows a countdown and a live list of driver quotes until the
 * user picks a driver or cancels. onCreate hands the intent extras to initFun, which reads the
 * route and the stored account and calls mPush. mPush builds a request URL that depends on
 * leixing, fetches it on a worker thread and, on the UI thread, keeps the returned xinxi_id and
 * starts mReadThread. mReadThread runs two Timers, a one-second countdown and a five-second quote
 * poll, and both post to a single UI-thread Handler by message code. Picking a row opens
 * WaitingPersonChoose; the title button, the back key or the countdown ending lead to
 * mCancelOrder, and onDestroy stops the timers.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaitingPerson extends Activity implements View.OnClickListener {
	// 定义UI控件
	private TextView waiting_count;// 报价司机数量
	private TextView waiting_yfssj_count;// 已发送司机
	private ImageView waiting_viewtime;// 等待转动动画view
	private Animation waiting_viewtime_Animation;// 转动动画
	private ListView waiting_listview;// 司机报价列表
	TextView waiting_msg;// 等待提示信息
	private TextView waiting_oldtime;// 倒计时
	private Timer mTimer;// 报价轮询Timer
	private TimerTask mOrderPriceTimerTask;// 司机报价轮询任务
	Dialog mDialog;// 加载对话框
	JSONObject jsonObj;// 解析用json
	JSONObject mItemJsonObj;// 配置mItemJsonObj
	Map<String, Object> mItem;// json->item
	List<Map<String, Object>> mSJData;// 数据源
	/**
	 * Filled on the poll timer's thread and handed to the UI thread as msg.obj, so the list the
	 * adapter reads is never edited while it is shown.
	 */
	List<Map<String, Object>> mSJNewData;// 轮询解析出的新数据，在UI线程换入mSJData

	private Timer mOldTimer;// 倒计时Timer
	private TimerTask mOldTimerTask;// 倒计时TimerTask
	/**
	 * Counts down from 180, so countdown messages carry 179 down to 1 and never clash with the
	 * codes 997 to 999.
	 */
	private int mTimerTaskIndex = 180;// 倒计时180秒

	// init var
	Context mContext;
	private Toast toast;
	// init param
	String leixing;// 类型：0、1、3
	String yuyue_shijian;// 预约时间
	String qidian;// 起点
	String zhongdian;// 终点
	String juli;// 距离
	String qidian_chengshi;// 起点所属城市
	String qd_jingdu;
	String qd_weidu;
	String zd_jingdu;
	String zd_weidu;

	String wupin_leixing;// 物品类型
	String wupin_jiazhi;// 物品价值

	String xinxi_id;// 信息ID
	String fbr_id;// 发布人ID
	String fbr_shouji_hm;// 发布人手机号
	String fujisjs;// 附近司机
	String mResult;
	/**
	 * These hold the last computed row only; getView overwrites them for every row it binds.
	 */
	private LatLng juli_begin;// 司机坐标
	private LatLng juli_end;// 起点坐标
	private double juli_tmp;// 算法结果

	String mSJResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiting_person);
		mContext = this;
		initFun(getIntent().getExtras());
	}

	// 开始转动动画
	private void setWaiting_viewtime_Animation() {
		waiting_viewtime.startAnimation(waiting_viewtime_Animation);// 开始转动动画
	}

	// 初始化方法
	private void initFun(Bundle mBundle) {
		LinearLayout mTitle_right = (LinearLayout) findViewById(R.id.mTitle_right);// 返回
		mTitle_right.setOnClickListener(this);// 监听

		waiting_viewtime = (ImageView) findViewById(R.id.waiting_viewtime);
		waiting_viewtime_Animation = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
		waiting_count = (TextView) findViewById(R.id.waiting_count);
		waiting_yfssj_count = (TextView) findViewById(R.id.waiting_yfssj_count);
		waiting_msg = (TextView) findViewById(R.id.waiting_msg);
		waiting_listview = (ListView) findViewById(R.id.waiting_listview);
		waiting_oldtime = (TextView) findViewById(R.id.waiting_oldtime);
		// 获得上页值
		qidian = mBundle.getString("qidian");
		zhongdian = mBundle.getString("zhongdian");
		leixing = mBundle.getString("leixing");
		juli = mBundle.getString("juli");
		qidian_chengshi = mBundle.getString("qidian_chengshi");
		qd_jingdu = mBundle.getString("qd_jingdu");
		qd_weidu = mBundle.getString("qd_weidu");
		zd_jingdu = mBundle.getString("zd_jingdu");
		zd_weidu = mBundle.getString("zd_weidu");

		// Only type "0" carries a booking time and only type "3" carries goods fields, so mPush
		// may encode them for those types alone; leixing itself must be present.
		if (leixing.equals("0")) {
			yuyue_shijian = mBundle.getString("yuyue_shijian");
		}
		if (leixing.equals("3")) {
			wupin_leixing = mBundle.getString("wupin_leixing");
			wupin_jiazhi = mBundle.getString("wupin_jiazhi");
		}
		// LatLng takes latitude first, so weidu comes before jingdu; missing or non-numeric
		// coordinates throw here.
		juli_end = new LatLng(Double.valueOf(qd_weidu), Double.valueOf(qd_jingdu));// 设置起点坐标
		// 获取本地帐号信息
		SharedPreferences spf = getSharedPreferences("mConfig", Context.MODE_PRIVATE);
		// "unknown" is stored when no account has been saved, and it is sent to the server as it
		// is.
		fbr_shouji_hm = spf.getString("shouji_hm", "unknown");// 发布人手机号
		fbr_id = spf.getString("id", "unknown");// id
		// 初始化listview
		mSJData = new ArrayList<Map<String, Object>>();
		// 开始推送
		mPush();
	}

	// 日志方法
	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	// 弹出提示框
	private void mToash(Object msg) {
		// The previous toast is cancelled so a new message replaces it at once instead of waiting
		// in the queue.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(mContext, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	// 倒计时并轮询司机报价
	private void mReadThread() {
		// Built while a push handler message is handled on the UI thread, so it runs there and may
		// touch views; 999 means no network, 998 an empty quote list, 997 a new list, and any
		// other value is the countdown.
		final Handler mSJHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 999 /* 无网络 */) {
					waiting_msg.setText("检测到无网络连接，请取消拼车");
				} else if (msg.what == 998 /* 无司机 */) {
					waiting_count.setText("0");// 设置司机数量
					waiting_msg.setText("请稍后，正在等待司机报价...");
					waiting_msg.setVisibility(View.VISIBLE);// 显示
					waiting_listview.setVisibility(View.GONE);// 隐藏
				} else if (msg.what == 997 /* 有司机 */) {
					// The polled list is swapped in here, on the UI thread, so the adapter's list
					// never changes under the ListView. Setting the adapter again redraws every row.
					mSJData = (List<Map<String, Object>>) msg.obj;
					waiting_count.setText(String.valueOf(mSJData.size()));// 设置司机数量
					waiting_msg.setVisibility(View.GONE);// 隐藏
					waiting_listview.setVisibility(View.VISIBLE);// 显示
					waiting_listview.setAdapter(mSJAdapter);// 适配
				} else {
					// The countdown value is the message code itself.
					waiting_oldtime.setText(msg.what + "");
					if (msg.what == 1) {
						// 倒计时结束，停止所有timer
						try {
							// Stops both tasks and timers so no more ticks or polls arrive behind
							// the modal dialog; its only button cancels the order.
							mOrderPriceTimerTask.cancel();
							mOldTimerTask.cancel();
							mTimer.cancel();
							mOldTimer.cancel();
						} catch (Exception e) {
						}
						new AlertDialog.Builder(WaitingPerson.this)
								.setTitle("系统提示")
								.setCancelable(false)
								.setMessage("您附近没有司机，请稍后在来。")
								.setNegativeButton("稍后在来", new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										mCancelOrder(false);
									}
								}).show();
					}
				}
			}
		};
		// 倒计时timetask，每秒减一
		mOldTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Clamps at 1: from 2 the next tick gives 1, which the handler treats as timeout,
				// and any later tick sends 1 again.
				if (mTimerTaskIndex <= 2) {
					mTimerTaskIndex = 1;
				} else {
					mTimerTaskIndex = mTimerTaskIndex - 1;
				}
				mSJHandler.obtainMessage(mTimerTaskIndex).sendToTarget();
			}
		};
		// 初始化倒计时
		mOldTimer = new Timer();
		// No first delay, so 179 shows at once, and then one tick a second.
		mOldTimer.schedule(mOldTimerTask, 0, 1000);
		// 初始化时间间隔
		mTimer = new Timer();
		// 每5秒轮询司机报价
		mOrderPriceTimerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// 查询网络是否可用
					if (!Helper.isOpenNetwork(getApplicationContext())) {
						mSJHandler.obtainMessage(999).sendToTarget();
					} else {
						// The poll needs xinxi_id, which mPush sets before this timer starts.
						mSJResult = Helper.HttpGet(Helper.get_yixiangsiji(xinxi_id, fbr_id));
						mLog("获取司机报价列表:" + mSJResult);
						// An "unknown" reply sends no message, so the screen keeps its last state.
						if (!mSJResult.toString().trim().equals("unknown")) {
							// 解析到新列表，不动列表正在显示的数据
							mSJNewData = new ArrayList<Map<String, Object>>();
							// 解析函数
							mParsingData(mSJResult);
							mLog("解析数据-数据长度：" + mSJNewData.size());
							if (mSJNewData.size() == 0) {
								mSJHandler.obtainMessage(998).sendToTarget();
							} else {
								mSJHandler.obtainMessage(997, mSJNewData).sendToTarget();
							}
						}
					}
				} catch (Exception e) {
					mLog("error:" + e.getMessage());
				}
			}
		};
		// First poll runs at once, then every 5000 ms on the timer's own thread.
		mTimer.schedule(mOrderPriceTimerTask, 0, 5000);
	}

	// listview适配器
	private BaseAdapter mSJAdapter = new BaseAdapter() {
		private String sj_jingdu;// 定义变量
		private String sj_weidu;// 定义变量
		// Shared by all rows and set again on each bind.
		private double dis = 0.0;// 记录距离

		@Override
		public View getView(final int position, View mView, ViewGroup arg2) {
			ViewHolder holder = null;
			if (mView == null) {
				holder = new ViewHolder();
				mView = LayoutInflater.from(WaitingPerson.this).inflate(R.layout.waiting_person_item, null);
				// 关联控件
				holder.waiting_person_item_img = (ImageView) mView.findViewById(R.id.waiting_person_item_img);// 关联控件，头像
				holder.waiting_person_item_juli = (TextView) mView.findViewById(R.id.waiting_person_item_juli);// 关联控件，距离
				holder.waiting_person_item_name = (TextView) mView.findViewById(R.id.waiting_person_item_name);// 关联控件，名字
				holder.waiting_person_item_carInfo = (TextView) mView.findViewById(R.id.waiting_person_item_carInfo);// 关联控件，车辆信息
				holder.waiting_person_item_price = (TextView) mView.findViewById(R.id.waiting_person_item_price);// 关联控件，报价
				holder.waiting_person_item_select = (TextView) mView.findViewById(R.id.waiting_person_item_select);// 关联控件，挑选
				mView.setTag(holder);// 缓存
			} else {
				holder = (ViewHolder) mView.getTag();// 获取缓存
			}
			// 司机位置
			sj_jingdu = mSJData.get(position).get("jingdu").toString().trim();// 经度
			sj_weidu = mSJData.get(position).get("weidu").toString().trim();// 纬度
			try {
				juli_begin = new LatLng(Double.valueOf(sj_weidu), Double.valueOf(sj_jingdu));// 设置司机坐标
				juli_tmp = DistanceUtil.getDistance(juli_begin, juli_end);// 算法结果,单位：米
				// Metres become kilometres to one decimal place: 2345 m gives 23.45, rounds to 23,
				// then 2.3; anything under 1 km, or bad coordinates, shows 0.001.
				dis = Math.round(juli_tmp / 100) / 10.0;
				if (dis < 1) {
					dis = 0.001;// 不足1公里时显示0.001
				}
			} catch (Exception e) {
				dis = 0.001;
			}
			holder.waiting_person_item_juli.setText("距离" + String.valueOf(dis) + "公里");// 设置距离
			holder.waiting_person_item_name.setText(mSJData.get(position).get("zhenshi_xm").toString());// 设置名字
			holder.waiting_person_item_price.setText("￥" + mSJData.get(position).get("baojia").toString());// 设置报价
			holder.waiting_person_item_carInfo.setText(mSJData.get(position).get("cheliang_pp").toString()
					+ mSJData.get(position).get("chepai_hao").toString());
			// Set on every bind so a recycled row sends the id of the position it now shows.
			holder.waiting_person_item_select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// 挑选函数
						mSelectSJ(mSJData.get(position).get("id").toString(), mSJData.get(position).get("xinxi_id")
								.toString());// 调用挑选函数
					} catch (Exception e) {
					}
				}
			});
			// 加载头像
			ImageHelper.loadHeadImage(
					holder.waiting_person_item_img,
					Helper.getImg(mSJData.get(position).get("touxiang").toString().trim()), true);
			return mView;
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0; nothing here asks the ListView for stable ids.
			return 0;
		}

		@Override
		public Object getItem(int arg0) {
			return mSJData.get(arg0);
		}

		@Override
		public int getCount() {
			return mSJData.size();
		}

		class ViewHolder {
			ImageView waiting_person_item_img;// 定义控件，头像
			TextView waiting_person_item_name;// 定义控件，名称
			TextView waiting_person_item_juli;// 定义控件,距离
			TextView waiting_person_item_carInfo;// 定义控件,车辆信息
			TextView waiting_person_item_select;// 定义控件，挑选
			TextView waiting_person_item_price;// 定义控件，报价
		}

	};

	// 挑选司机
	private void mSelectSJ(String mId, String xinxi_id) {
		// Sends the chosen quote's id and its xinxi_id; finish then ends this screen, and
		// onDestroy stops the polling.
		Intent mIntent = new Intent();
		mIntent.setClass(this, WaitingPersonChoose.class);
		mIntent.putExtra("mId", mId);
		mIntent.putExtra("xinxi_id", xinxi_id);
		startActivity(mIntent);
		finish(); // 关闭父页面
	}

	// 解析数据
	private void mParsingData(String mData) throws Exception {
		// A qudan_jg of "0" means the server reports failure, so it is turned into an exception
		// for the caller's catch.
		jsonObj = new JSONObject(mData);
		if (jsonObj.getString("qudan_jg").toString().trim().equals("0")) {
			throw new Exception();
		}
		// 循环解析json,获取items数组
		JSONArray mItems = jsonObj.getJSONArray("items");// 获取
		// Each field is copied as a string; a missing key throws a JSONException and ends the
		// parse partway, leaving earlier rows in mSJNewData, which the caller must create before
		// calling.
		for (int i = 0; i < mItems.length(); i++) {
			mItemJsonObj = mItems.getJSONObject(i);
			mItem = new HashMap<String, Object>();
			mItem.put("id", mItemJsonObj.get("id").toString());// 订单表id
			mItem.put("xinxi_id", mItemJsonObj.get("xinxi_id").toString());// 信息id
			mItem.put("fbr_id", mItemJsonObj.get("fbr_id").toString());// 发布人id
			mItem.put("siji_id", mItemJsonObj.get("siji_id").toString());// 司机id
			mItem.put("siji_shouji_hm", mItemJsonObj.get("siji_shouji_hm").toString());// 司机手机号
			mItem.put("baojia", mItemJsonObj.get("baojia").toString());// 司机报价
			mItem.put("chepai_hao", mItemJsonObj.get("chepai_hao").toString());// 车牌号
			mItem.put("cheliang_pp", mItemJsonObj.get("cheliang_pp").toString());// 车辆品牌
			mItem.put("zhenshi_xm", mItemJsonObj.get("zhenshi_xm").toString());// 真实姓名
			mItem.put("touxiang", mItemJsonObj.get("touxiang").toString());// 头像
			mItem.put("jingdu", mItemJsonObj.get("jingdu").toString());// 经度
			mItem.put("weidu", mItemJsonObj.get("weidu").toString());// 纬度
			mSJNewData.add(mItem);
		}
	}

	// 开始推送
	private void mPush() {
		// With no network only a toast shows; no request is sent and the screen stays open.
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			mDialog = Helper.createLoadingDialog(WaitingPerson.this, "正在推送给附近的司机...");
			mDialog.show();
			// 请求api ,encode 防止乱码
			if (leixing.equals("0")) {
				mResult = Helper.get_0_pc_yuyue_fb(fbr_id, fbr_shouji_hm, URLEncoder.encode(qidian),
						URLEncoder.encode(zhongdian), leixing, URLEncoder.encode(yuyue_shijian), juli,
						URLEncoder.encode(qidian_chengshi), qd_jingdu, qd_weidu, zd_jingdu, zd_weidu);
			}
			if (leixing.equals("1")) {
				mResult = Helper.get_1_pc_yuyue_fb(fbr_id, fbr_shouji_hm, URLEncoder.encode(qidian),
						URLEncoder.encode(zhongdian), leixing, juli, URLEncoder.encode(qidian_chengshi), qd_jingdu,
						qd_weidu, zd_jingdu, zd_weidu);
			}
			if (leixing.equals("3")) {
				mResult = Helper.get_3_pc_yuyue_fb(fbr_id, fbr_shouji_hm, URLEncoder.encode(qidian),
						URLEncoder.encode(zhongdian), leixing, URLEncoder.encode(wupin_leixing),
						URLEncoder.encode(wupin_jiazhi), juli, URLEncoder.encode(qidian_chengshi), qd_jingdu, qd_weidu,
						zd_jingdu, zd_weidu);
			}
			mLog("向服务器提交本次订单请求地址：" + mResult);
			// Code 2 means the request failed or the reply was empty, and the screen closes; code
			// 1 means a reply is in mResult to parse.
			final Handler mPushHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e) {
					}
					if (msg.what == 2) {
						mToash("请求超时，无法连接服务器");
						finish();
					} else {
						mLog("解析数据中");
						try {
							jsonObj = new JSONObject(mResult);
							if (jsonObj.getString("qudan_jg").toString().trim().equals("0")) {
								throw new Exception();
							}
							fujisjs = jsonObj.getString("fujisjs");// 附近司机
							waiting_yfssj_count.setText(fujisjs);// 设置已发送司机值
							// xinxi_id names the published order; polling and cancelling both need
							// it.
							xinxi_id = jsonObj.getJSONObject("items").get("id").toString();// 提取信息id
							mLog("拼车处理装态 :成功,ID：" + xinxi_id);
							waiting_msg.setText("请稍后，正在等待司机报价...");
							// 调用转动动画
							setWaiting_viewtime_Animation();
							// 调用网络线程,获取司机信息
							mReadThread();
						} catch (Exception e) {
							mToash("无法连接服务器");
							// A reply that cannot be used still goes through the cancel request
							// before the screen is left.
							mCancelOrder(true);
						}
					}
				}
			};
			// read_Thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Blocking network call, so it runs off the UI thread; the reply replaces
						// the URL in the same field.
						mResult = Helper.HttpGet(mResult);
						mLog("向服务器提交本次订单返回结果:" + mResult);
						// A reply of one character or less, or "unknown", is treated the same as a
						// timeout.
						if (!(mResult.toString().trim().length() > 1) || mResult.toString().trim().equals("unknown")) {
							throw new Exception();
						}
						mPushHandler.obtainMessage(1).sendToTarget();
					} catch (Exception e) {
						// 超时处理
						mPushHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	// 按钮事件
	@Override
	public void onClick(View arg0) {
		mExitCancelOrder();
	}

	/**
	 * Written by the worker thread and read by the handler once its message arrives.
	 */
	String mCancelOrderUrl;// 定义取消订单URL
	String mCancelOrderResult;// 取消订单结果

	// 取消定单请求
	private void mCancelOrder(final boolean isExit) {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			mDialog = Helper.createLoadingDialog(mContext, "正在取消拼车...");
			mDialog.show();
			mCancelOrderUrl = Helper.get_quxiaodingdan(xinxi_id, fbr_id);
			mLog("取消拼车请求地址：" + mCancelOrderUrl);
			final Handler mCancelOrderHandler = new Handler() {
				// Any failure ends here; when xinxi_id is null no order was ever created, so the
				// screen closes as if cancelled.
				public void handleMessage(Message msg) {
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e1) {
					}
					try {
						if (msg.what == 2) {
							throw new Exception();
						} else {
							jsonObj = new JSONObject(mCancelOrderResult);
							// quxiao_jg "0" means the server refused the cancel, so the user is
							// told to retry.
							if (jsonObj.getString("quxiao_jg").toString().trim().equals("0")) {
								throw new Exception();
							}
						}
						mToash("已取消此次拼车");
						finish();
					} catch (Exception e) {
						if (xinxi_id == null) {
							mToash("已取消此次拼车");
							finish();
						} else {
							mToash("取消拼车失败，请重试");
						}
					}
				};
			};
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs off the UI thread; the handler reads mCancelOrderResult only after
						// code 1 is posted.
						mCancelOrderResult = Helper.HttpGet(mCancelOrderUrl);
						if (!(mCancelOrderResult.toString().trim().length() > 1)
								|| mCancelOrderResult.equals("unknown")) {
							throw new Exception();
						}
						mLog("取消订单返回结果:" + mCancelOrderResult);
						mCancelOrderHandler.obtainMessage(1).sendToTarget();
					} catch (Exception e2) {
						// 超时处理
						mCancelOrderHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	// 监听返回键
	@Override
	public void onBackPressed() {
		mExitCancelOrder();
	}

	// 退出取消订单
	private void mExitCancelOrder() {
		// Not cancellable, so the user must choose; the negative button only closes the dialog and
		// leaves the order open.
		new AlertDialog.Builder(WaitingPerson.this).setTitle("系统提示").setCancelable(false)
				.setMessage("您确定要取消拼车吗？")
				.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelOrder(false);
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timers exist only once mReadThread has run; if the push never got that far they are
		// null, and the exception is swallowed.
		try {
			mOrderPriceTimerTask.cancel();
			mOldTimerTask.cancel();
			mTimer.cancel();
			mOldTimer.cancel();
		} catch (Exception e) {
		}
	}
}

/*
 * Runs the driver home screen. It reads the driver id and names from the "mConfig" preferences and
 * takes a single location fix. Once the city is known, it reports the position to the server and
 * then loads today's order count and earnings. A switch starts or stops OrderService for the
 * selected order type, and the switch's on/off label text is the shared state that onClick,
 * onPause and getDayOrder read to decide what to tell the service. While the screen is visible,
 * two receivers turn broadcasts into DriverOrder or LineMonitoring screens; while paused,
 * monitoring moves to a 20000 period plus an ongoing status-bar notification.
 */
package com.taltatec.carpooling.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.taltatec.carpooling.R;
import com.taltatec.carpooling.common.LineMonitoring;
import com.taltatec.carpooling.common.MyOrder;
import com.taltatec.carpooling.common.PeopleUpdate;
import com.taltatec.carpooling.passengers.HomePassengers;
import com.taltatec.entity.Helper;
import com.taltatec.safe.ActivityManager;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class HomeDriver extends Activity implements OnClickListener {

	private TextView hd_jishi, hd_yuyue; // 即时、预约图标
	private TextView home_driver_d, home_driver_y, home_driver_type_text,
			home_driver_kg_text; // 接单数 收益 类型 开关 文字
	private Button hd_myorder, hd_chengke; // 我的订单 乘客按钮
	private LinearLayout home_driver_grzx, home_driver_type; // 个人中心 选择单类型
	private Button home_driver_kg; // 监控开关
	private Toast toast; // 提示信息
	private SharedPreferences spf; // 配置文件
	String siji_id = null; // 司机用户ID
	private Intent intentService, mIntent; // 意图
	private NotificationManager mNotificationManager; // Notification管理
	private Notification mNotification; // Notification
	private PendingIntent mPendingIntent; // 挂起意图
	private Intent mNotificationIntent; // 挂起意图意图
	/**
	 * mType and mTypeItem are parallel arrays read with the same mTypeIndex, so they must keep
	 * equal length and order. For example, index 2 shows the third label and sends "0" as the
	 * leixing extra.
	 */
	private String[] mType = { "全部", "即时", "预约", "稍物" }; // 服务类型汉字
	private String[] mTypeItem = { "all", "1", "0", "3" }; // 服务类型
	/**
	 * The same notification id is used by notify in sendNotification and by cancel in onResume, so
	 * the two must stay equal for the ongoing notice to be removed.
	 */
	private int mTypeIndex = 0, mNotificationId = 1999; // 服务类型下标,Notification ID
	private LocationClient mLocationClient; // 定位
	public BDLocationListener mBDLocationListener = null; // 百度定位
	private LatLng mLocationLatLng;
	private OrderBroadcastReceiver mOrderBroadcastReceiver; // 抢单监听广播接受者
	private LineBroadcastReceiver mLineBroadcastReceiver; // 线路监听广播接受者
	private String siji_zhenshi_xm, siji_nicheng; // 真实姓名 昵称
	/**
	 * Starts empty so that onClick and the personal-center listener refuse to navigate until the
	 * location listener stores a city name longer than one character.
	 */
	private String cityName = ""; // 所在城市
	Dialog mDialog; // 对话框

	private ActivityManager mActivityManager; // 自定义活动管理类

	public ActivityManager getActivityManager() {
		return mActivityManager;
	}

	public void setActivityManager(ActivityManager mActivityManager) {
		this.mActivityManager = mActivityManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initControl, because every findViewById there depends on
		// it.
		setContentView(R.layout.home_driver1);
		// 活动管理器类
		setActivityManager(ActivityManager.getScreenManager());
		getActivityManager().pushActivity(this);// 压入管理类
		mContext = this;
		// 初始化百度定位控件
		mLocationClient = new LocationClient(getApplicationContext());
		mBDLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mBDLocationListener);
		mOrderBroadcastReceiver = new OrderBroadcastReceiver();
		mLineBroadcastReceiver = new LineBroadcastReceiver();
		// Notification管理
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 初始化配置文件
		spf = getSharedPreferences("mConfig", Context.MODE_PRIVATE);
		// 保存当前页面类型
		SharedPreferences.Editor mEditor = spf.edit();
		mEditor.putInt("currType", 1);
		mEditor.commit();
		// Missing keys fall back to "unknown", which onClick treats the same as having no driver
		// id.
		siji_id = spf.getString("siji_id", "unknown");
		siji_zhenshi_xm = spf.getString("siji_zhenshi_xm", "unknown");
		siji_nicheng = spf.getString("siji_nicheng", "unknown");
		// 初始化控件
		initControl();
	}

	/**
	 * The result of the PeopleUpdate screen (request 11) is not read here, because onClick
	 * re-reads the names from preferences on every click.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected void onPause() {
		mLog(":onPause");
		super.onPause();
		mLog("关闭即时订单监控");
		try {
			// unregisterReceiver throws if the receiver is not registered, for example when
			// registration failed in onResume; the empty catches absorb that so the rest of
			// onPause still runs.
			unregisterReceiver(mOrderBroadcastReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(mLineBroadcastReceiver);
		} catch (Exception e) {
		}
		try {
			// 判断订单监控是否开启
			if (home_driver_kg_text.getText().equals("已开")) {
				mLog("监控模式更改推送模式为：Notification,20秒");
				// Sending a new intent to a running service delivers these extras to it without
				// creating a second instance. Mode "1" and a "20000" period are passed as strings,
				// together with the current order type.
				intentService = new Intent(this, OrderService.class);
				intentService.putExtra("leixing", mTypeItem[mTypeIndex]
						.toString());
				// Notification 方式
				intentService.putExtra("mPustType", "1");
				intentService.putExtra("period", "20000");
				startService(intentService);
				// 开启状态栏提示
				sendNotification();
			}
		} catch (Exception e) {
			mLog("监控模式更改推送模式为：Notification,20秒          失败");
		}
	}

	// 开启状态栏提示
	private void sendNotification() {
		// 图标
		int icon = R.drawable.rr_ico_not;
		try {
			// 滚动显示
			long when = System.currentTimeMillis();
			mNotification = new Notification(icon, "正在监控订单中...", when);
			// 使用全部默认提醒（声音、震动、指示灯）
			mNotification.defaults = Notification.DEFAULT_ALL;
			// 常驻通知栏，不可被清除
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			// 开始一个意图
			mNotificationIntent = new Intent();
			// 设置意图类
			mNotificationIntent.setClass(getApplicationContext(),
					HomeDriver.class);
			// 设置挂起意图
			mPendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, mNotificationIntent, 0);
			mNotification.setLatestEventInfo(getApplicationContext(), "人人顺风车",
					"正在监控附近拼车订单,点击进入车主接单", mPendingIntent);
			// 开启状态栏通知
			mNotificationManager.notify(mNotificationId, mNotification);

		} catch (Exception e) {
			mLog("Notification:" + e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		// 关闭状态栏推送服务
		try {
			// Cancelling first removes the notice posted by onPause. Cancelling an id with nothing
			// posted has no effect, so a first launch is harmless.
			mNotificationManager.cancel(mNotificationId);
		} catch (Exception e) {
		}
		mLog(":onResume");
		super.onResume();
		spf.edit().putInt("currType", 1).commit();
		mLog("开启线路，订单监控");
		try {
			// 开启即时订单监控
			IntentFilter mOrderFilter = new IntentFilter(
					"com.taltatec.carpooling.driver.HomeDriver");
			// Because of the permission argument, only senders holding that permission reach these
			// receivers. They stay registered only until the matching unregister in onPause.
			registerReceiver(mOrderBroadcastReceiver, mOrderFilter,
					"com.taltatec.carpooling.permission.MONITOR", null);
			// 开启线路监控
			IntentFilter mLineFilter = new IntentFilter(
					"com.taltatec.carpooling.common.LineMonitoring");
			registerReceiver(mLineBroadcastReceiver, mLineFilter,
					"com.taltatec.carpooling.permission.MONITOR", null);
		} catch (Exception e) {
			mLog("无法开启线路，订单监控：" + e.getMessage());
		}
		// 获取今日接单数和收益
		getDayOrder();
	}

	// 事件监听
	@Override
	public void onClick(View view) {
		// Checks run in order: network, then a known city, then a driver id, then complete names.
		// When the driver id is null or "unknown", the click does nothing at all.
		if (!Helper.isOpenNetwork(HomeDriver.this)) {
			// 网络不可用提示
			mToash(Helper.NO_INTERNET_CONNECTION);
		} else if (cityName != null && cityName.length() > 1) {
			if (!(siji_id == null) && !(siji_id.equals("unknown"))) {
				// Names are re-read here so that values saved by PeopleUpdate count without
				// recreating the activity. The literal text "null", "unknown" or a blank value all
				// count as missing.
				siji_zhenshi_xm = spf.getString("siji_zhenshi_xm", "unknown");
				siji_nicheng = spf.getString("siji_nicheng", "unknown");
				// 检验是否完善真实姓名和昵称
				if (!(siji_zhenshi_xm.equals("null"))
						&& !(siji_zhenshi_xm.equals("unknown"))
						&& !(siji_zhenshi_xm.toString().trim().length() == 0)
						&& !(siji_nicheng.equals("unknown"))
						&& !(siji_nicheng.equals("null"))
						&& !(siji_nicheng.toString().trim().length() == 0)) {
					switch (view.getId()) {
					// 个人中心
					case R.id.home_driver_grzx:
						mIntent = new Intent();
						mIntent.setClass(this, DriverCenter.class);
						mIntent.putExtra("cityName", cityName);
						startActivity(mIntent);
						break;
					// 接单类型选择按钮
					case R.id.home_driver_type:
						if (home_driver_kg_text.getText().equals("已开")) {
							// 开启状态停止选择
							mToash("请先关闭监控后在更改订单类型");
						} else {
							// Cycles the type. For example, index 3 becomes 4, which equals
							// mType.length, so it wraps to 0 and the first label is shown.
							mTypeIndex++;
							if (mTypeIndex == mType.length) { // 到头后回到原点
								mTypeIndex = 0;
							}
							home_driver_type_text
									.setText(mType[mTypeIndex].toString());
							// 修改文字背景
							home_driver_type_text
									.setBackgroundResource(R.drawable.hd_quanbu1);
							hd_jishi.setBackgroundResource(R.drawable.hd_jishi);
							hd_yuyue.setBackgroundResource(R.drawable.hd_yuyue);
							// 提示文字
							mLog("订单类型:" + mType[mTypeIndex] + "/"
									+ mTypeItem[mTypeIndex]);
						}
						break;
					// 开关按钮
					case R.id.home_driver_kg:
						// The label text, not the service state, decides whether this press turns
						// monitoring on or off.
						if (home_driver_kg_text.getText().equals("已关")) {
							home_driver_kg_text.setText("已开");
							// 开启状态
							home_driver_kg
									.setBackgroundResource(R.drawable.homedriver_on);
							// 启动监控订单Service
							mLog("启动订单监控Service，监控是否有新订单");
							// Mode "2" is sent here, the same value getDayOrder and onResume use
							// while the screen is visible.
							intentService = new Intent(this,
									OrderService.class);
							// 给需要监控的业务类型赋值
							intentService.putExtra("leixing",
									mTypeItem[mTypeIndex].toString());
							// 监听方式
							intentService.putExtra("mPustType", "2");
							startService(intentService);
						} else {
							home_driver_kg_text.setText("已关");
							// 设置成关闭状态
							home_driver_kg
									.setBackgroundResource(R.drawable.homedriver_off);
							// 关闭监控订单Service
							intentService = new Intent(this,
									OrderService.class);
							stopService(intentService);
						}
						break;
					}
				} else {
					// 弹出完善司机信息对话框
					mIntent = new Intent();
					mIntent.setClass(HomeDriver.this, PeopleUpdate.class);
					startActivityForResult(mIntent, 11);
				}
			}
		} else {
			mToash("无法定位当前所在城市");
		}
	}

	// 判断OrderService是否已启动
	public boolean isServiceRunning() {
		// Finds the service by matching class names in the system's running-service list. It
		// returns false when no entry matches.
		String className = "com.taltatec.carpooling.driver.OrderService";
		boolean isRunning = false;
		android.app.ActivityManager activityManager = (android.app.ActivityManager) getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<android.app.ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		// 如果Service队列中为空，说明服务没有开启
		if (!(serviceList.size() <= 0)) {
			for (int i = 0; i < serviceList.size(); i++) {
				if (serviceList.get(i).service.getClassName().equals(className)) {
					isRunning = true;
					break;
				}
			}
		}
		return isRunning;
	}

	private Context mContext;

	// 获取今日接单数和收益
	private void getDayOrder() {
		// 判断网络
		if (!Helper.isOpenNetwork(mContext)) {
			mToash(Helper.NO_INTERNET_CONNECTION);
		} else {
			try {
				// 若OrderService服务在启动，更改为即时推送方式
				if (isServiceRunning()) {
					home_driver_kg_text.setText("已开");
					home_driver_kg.setBackgroundResource(R.drawable.homedriver_on);
					mLog("更新订单监控Service取消推送,改为即时推送");
					intentService = new Intent(this, OrderService.class);
					intentService.putExtra("leixing",
							mTypeItem[mTypeIndex].toString());
					// 即时推送方式
					intentService.putExtra("mPustType", "2");
					startService(intentService);
				} else {
					home_driver_kg_text.setText("已关");
				}
				// 请求路径
				final String mUrl = Helper.get_jinrijiedan(siji_id);
				mLog("获取今日接单数请求:" + mUrl);
				// 监听服务器返回值
				final Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							if (msg.what == 2) {
								throw new Exception();
							}
							JSONObject mItem = new JSONObject((String) msg.obj)
									.getJSONObject("items");
							// 显示接单数
							if (!mItem.getString("jiedanshu").toString().trim()
									.equals("null")) {
								home_driver_d.setText(mItem.getString(
										"jiedanshu").toString());
							}
							// 显示接单总收益
							if (!mItem.getString("jiedanjine").toString()
									.trim().equals("null")) {
								home_driver_y.setText(mItem.getString(
										"jiedanjine").toString());
							}
						} catch (Exception e) {
						}
					}
				};
				// 开启一个线程
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							// 每次请求各用自己的地址和返回值
							String mResult = Helper.HttpGet(mUrl);
							mLog(mResult);
							// A null result or the text "unknown" is treated as a failed request
							// and reported as message 2.
							if (mResult == null || mResult.equals("unknown")) {
								throw new Exception();
							}
							// 获取成功返回
							mHandler.obtainMessage(1, mResult).sendToTarget();
						} catch (Exception e) {
							mHandler.obtainMessage(2).sendToTarget();
						}
					}
				};
				new Thread(runnable).start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Cancels any toast still showing so that quick successive messages replace each other instead
	 * of queuing.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	// 初始化控件
	private void initControl() {
		hd_jishi = (TextView) findViewById(R.id.hd_jishi);
		// 即时图标单击事件 修改图标背景
		hd_jishi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hd_jishi.setBackgroundResource(R.drawable.hd_jishi1);
				hd_yuyue.setBackgroundResource(R.drawable.hd_yuyue);
				home_driver_type_text
						.setBackgroundResource(R.drawable.hd_quanbu);
			}
		});
		hd_yuyue = (TextView) findViewById(R.id.hd_yuyue);
		// 预约图标单机事件
		hd_yuyue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 修改图标背景
				hd_yuyue.setBackgroundResource(R.drawable.hd_yuyue1);
				hd_jishi.setBackgroundResource(R.drawable.hd_jishi);
				home_driver_type_text
						.setBackgroundResource(R.drawable.hd_quanbu);
			}
		});
		home_driver_d = (TextView) findViewById(R.id.home_driver_d);
		home_driver_y = (TextView) findViewById(R.id.home_driver_y);
		hd_myorder = (Button) findViewById(R.id.hd_myorder);
		home_driver_type_text = (TextView) findViewById(R.id.home_driver_type_text);
		home_driver_kg_text = (TextView) findViewById(R.id.home_driver_kg_text);
		hd_chengke = (Button) findViewById(R.id.hd_chengke);
		home_driver_grzx = (LinearLayout) findViewById(R.id.home_driver_grzx);
		hd_chengke.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 切换到乘客页面
				mIntent = new Intent();
				mIntent.setClass(HomeDriver.this, HomePassengers.class);
				startActivity(mIntent);
			};
		});
		// 单击事件
		hd_myorder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIntent = new Intent();
				mIntent.setClass(HomeDriver.this, MyOrder.class);
				mIntent.putExtra("walletType", "Driver");
				startActivity(mIntent);
			}
		});
		// Passes longitude as "jd" and latitude as "wd". It relies on mLocationLatLng, which the
		// location listener sets in the same step as cityName.
		home_driver_grzx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Helper.isOpenNetwork(HomeDriver.this)) {
					// 网络不可用提示
					mToash(Helper.NO_INTERNET_CONNECTION);
				} else if (cityName != null && cityName.length() > 1) {
					mIntent = new Intent();
					mIntent.setClass(HomeDriver.this, DriverCenter.class);
					// 将经纬度分别传进个人中心
					mIntent.putExtra("jd",
							String.valueOf(mLocationLatLng.longitude));
					mIntent.putExtra("wd",
							String.valueOf(mLocationLatLng.latitude));
					mIntent.putExtra("cityName", cityName);
					startActivity(mIntent);
				} else {
					mToash("无法定位当前所在城市");
				}
			}
		});
		// 接单类型选择按钮
		home_driver_type = (LinearLayout) findViewById(R.id.home_driver_type);
		home_driver_type.setOnClickListener(this);

		home_driver_kg = (Button) findViewById(R.id.home_driver_kg);
		home_driver_kg.setOnClickListener(this);
		// 开启定位
		if (!Helper.isOpenNetwork(HomeDriver.this)) {
			mToash(Helper.NO_INTERNET_CONNECTION);
		} else {
			InitLocation();
		}
	}

	private void InitLocation() {
		try {
			// 设置定位条件
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 高精度
			option.setOpenGps(true); // 打开GPS
			option.setIsNeedAddress(true);
			// 返回的定位结果包含地址信息
			option.setAddrType("all");
			// 设置产品名
			option.setProdName("人人顺风车");
			// 设置发起定位请求的间隔时间为2000ms
			option.setScanSpan(2000);
			// 返回的定位结果是百度经纬度
			option.setCoorType("bd09ll");
			// 设置定位参数
			mLocationClient.setLocOption(option);

			// 开启定位
			mLocationClient.requestLocation();
			mLocationClient.start();
			mLog("开始定位");
		} catch (Exception e) {
			mToash("定位失败，请检查您的设置");
			try {
				mDialog.cancel();
				mDialog = null;
			} catch (Exception e2) {
			}
		}
	}

	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				try {
					// cityName and mLocationLatLng are updated together, which is what the
					// personal-center listener needs to read both safely.
					cityName = location.getCity();
					mLocationLatLng = new LatLng(location.getLatitude(),
							location.getLongitude());
					mLog("定位成功");
					// 网络定位成功时向服务器发送当前位置
					if (location.getLocType() == 161) {
						sendLocation(location.getAddrStr(),
								location.getLatitude(), location.getLongitude());
					}
					// Stopping after the first result, including in the catch below, keeps the
					// client from continuing to report at the scan interval.
					mLocationClient.stop();
				} catch (Exception e) {
					mLocationClient.stop();
					mToash("无法定位当前所在城市");
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e2) {
					}
				}
			}
		}
	}

	// 向服务器发送当前位置信息
	private void sendLocation(String wz, double wd, double jd) {
		try {
			// 地址
			final String mUrl = Helper.get_weizhixinxi(siji_id,
					URLEncoder.encode(wz), String.valueOf(jd),
					String.valueOf(wd), URLEncoder.encode(cityName));
			Log.d("sendLocation", "向服务器发送当前位置：" + mUrl);
			// 监听服务器返回值
			final Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e) {
					}
					getDayOrder();
				}
			};
			// 开启一个线程
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// 发送地址
					Helper.HttpGet(mUrl);
					// An empty message is enough here, because the handler only needs to know that
					// the request has finished.
					mHandler.obtainMessage().sendToTarget();
				}
			};
			new Thread(runnable).start();
		} catch (Exception e) {
			mLog("向服务器发送当前位置错误：" + e.getMessage());
			try {
				mDialog.cancel();
				mDialog = null;
			} catch (Exception ee) {
			}
		}
	}

	// Log日志
	private void mLog(String log) {
		// Every log line from this screen uses the tag "Substation", so filtering by that tag
		// shows them all.
		Log.d("Substation", log);
	}

	// 监听抢单广播接受者
	private class OrderBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Forwards the "mResult" string extra unchanged to DriverOrder. Because the receiver
			// is registered only between onResume and onPause, a broadcast sent while paused does
			// not open the screen.
			if (intent.getAction().equals(
					"com.taltatec.carpooling.driver.HomeDriver")) {
				mIntent = new Intent();
				// 接单存在返回给车主信息
				mIntent.putExtra("mResult", intent.getExtras()
						.getString("mResult"));
				// 切换到订单中提示
				mIntent.setClass(HomeDriver.this, DriverOrder.class);
				startActivity(mIntent);
				mLog("获取到数据，打开订单列表");
			}
		}
	}

	// 线路监控广播
	private class LineBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.taltatec.carpooling.common.LineMonitoring")) {
				// Opens LineMonitoring with the broadcast's "mResult" string. Like the order
				// receiver, it only acts while the screen is resumed.
				mIntent = new Intent(HomeDriver.this, LineMonitoring.class);
				mIntent.putExtra("mResult", intent.getExtras().getString("mResult"));
				startActivity(mIntent);
				mLog("获取到数据，打开线路监控列表");
			}
		}
	}
}

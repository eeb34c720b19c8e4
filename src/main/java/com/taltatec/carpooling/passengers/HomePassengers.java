/*
 * Shows a map centred on the device's position, lets a passenger choose a start point, and opens
 * ride, delivery, profile or search screens with that point. onCreate registers a location
 * listener and calls initControl, which wires the map, geocoder and click handlers, then starts
 * location through InitLocation. A position fix moves the map, records cityName and
 * mBeginLocationLatLng, and stops the client. A finished map drag, or an address returned from
 * SearchLocation, goes through geocoding to fill mBeginLocationText. onClick first requires a
 * network, a stored user id and a complete name and nickname, and each navigation also needs a
 * city and a start point.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taltatec.carpooling.R;
import com.taltatec.carpooling.common.PeopleUpdate;
import com.taltatec.entity.Helper;
import com.taltatec.safe.ActivityManager;

import java.net.URLEncoder;

/**
 * 首页乘客端
 */
public class HomePassengers extends Activity implements View.OnClickListener {
	/**
	 * SharedPreferences
	 */
	SharedPreferences spf;
	/**
	 * 下一个Activity
	 */
	Intent mIntent;
	/**
	 * 真实姓名
	 */
	private String zhenshi_xm;
	/**
	 * 识别昵称
	 */
	private String nicheng;
	/**
	 * 地图展示的View控件
	 */
	private MapView mMapView = null;
	/**
	 * 百度地图对象
	 */
	private BaiduMap mBaiduMap = null;
	/**
	 * 对于地图的触摸和手势事件的操作类
	 */
	private UiSettings mUiSettings = null;
	/**
	 * 地理编码（查询经纬度、查询地址）
	 */
	private GeoCoder mSearch = null;
	/**
	 * 是否第一次定位
	 */
	private boolean isFirstLoc = true;
	/**
	 * 定位
	 */
	private LocationClient mLocationClient = null;
	public BDLocationListener mBDLocationListener = null;
	/**
	 * 当前用户所在城市
	 */
	String cityName = "";
	/**
	 * 当前用户的id
	 */
	private String userId = "";
	/**
	 * Loading dialog shared by InitLocation, onActivityResult, the location listener,
	 * sendLocation's handler and both geocoder callbacks; each cancels it and sets it to null, and
	 * onGetReverseGeoCodeResult treats a non-null dialog as the sign that the map should be
	 * recentred.
	 */
	Dialog mDialog;
	/**
	 * 顶部位置栏
	 */
	private LinearLayout home_location;
	/**
	 * 顶部文字
	 */
	private TextView home_location_text;
	/**
	 * 顶部图标
	 */
	private ImageView home_location_ico;
	/**
	 * 顶部箭头
	 */
	private ImageView home_location_arrow;
	/**
	 * 居中显示当前位置按钮
	 */
	private Button home_btn_location;
	/**
	 * 设置地图中心点的对象
	 */
	MapStatusUpdate mMapStatusUpdate;
	/**
	 * 起点经纬度信息
	 */
	private LatLng mBeginLocationLatLng;
	/**
	 * 起点地址信息
	 */
	private String mBeginLocationText;
	/**
	 * 顶部回退图标
	 */
	LinearLayout mTitle_back;
	/**
	 * 实时拼车按钮
	 */
	Button home_carpool;
	/**
	 * 运行上下文
	 */
	private Context mContext;
	/**
	 * Kept so mToash can cancel the previous toast before showing a new one, so rapid messages
	 * replace each other instead of queueing.
	 */
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// 调用onCreate方法
		setContentView(R.layout.home_passengers);// 设置布局

		setActivityManager(ActivityManager.getScreenManager());
		// Adds this activity to the shared screen manager stack right after the manager is stored
		// in mActivityManager.
		getActivityManager().pushActivity(this);

		mContext = this;

		// The "mConfig" preferences hold id, zhenshi_xm and nicheng, which are read here and in
		// onClick, plus currType, which is written below.
		spf = getSharedPreferences("mConfig", MODE_PRIVATE);

		mLocationClient = new LocationClient(getApplicationContext());
		mBDLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mBDLocationListener);// 注册定位监听函数

		SharedPreferences.Editor mEditor = spf.edit();
		mEditor.putInt("currType", 0);
		// commit writes synchronously, so currType is 0 in the preferences before initControl
		// runs.
		mEditor.commit();

		// Must run after mLocationClient is created and its listener registered, because
		// initControl ends by calling InitLocation, which configures and starts that client.
		initControl();
	}

	private ActivityManager mActivityManager;

	public ActivityManager getActivityManager() {
		return mActivityManager;
	}

	public void setActivityManager(ActivityManager mActivityManager) {
		this.mActivityManager = mActivityManager;
	}

	/**
	 * 判断是否登录，如果没有登录，则转向登录页
	 */
	private boolean isLogin() {
		try {
			// The user counts as logged out when id is missing (the "unknown" default) or is the
			// literal string "null". In that case a web view opens with Helper's URL and false
			// makes onClick ignore the click.
			userId = spf.getString("id", "unknown");
			if (userId == null || userId.equals("unknown")
					|| userId.equals("null")) {
				mIntent = new Intent();
				mIntent.setClass(this, CustomWebView.class);
				mIntent.putExtra("mUrl", Helper.getChengkezucheUrl());
				startActivity(mIntent);
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {

		}
		// Reached only when the try block throws; the user is then treated as logged in.
		return true;
	}

	/**
	 * 提示内容
	 * 
	 * @param msg
	 *            需要提示的内容
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * 从其它Activity接收返回参数
	 * 
	 * @param requestCode
	 *            请求码，用于区分是从那个Activity接收的信息
	 * @param resultCode
	 *            响应码，用于区分信息是何种类型的操作接收
	 * @param data
	 *            携带的参
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Without a network the returned data is dropped and only the toast is shown.
			if (!Helper.isOpenNetwork(getApplicationContext())) {
				mToash(Helper.NO_INTERNET_CONNECTION);
			} else {

				if (data != null) {
					Bundle mBundle = data.getExtras();
					/**
					 * 通过用户设置位置服务
					 */
					if (resultCode == 15) {
						/**
						 * 获取起点经纬度
						 */
						mDialog = Helper.createLoadingDialog(mContext,
								"数据处理中...");
						mDialog.show();
						// The address text from the result is shown and forward-geocoded within
						// cityName. onGetGeoCodeResult then reverse-geocodes the found point, so
						// the text and mBeginLocationLatLng come from one lookup. The dialog stays
						// open until a geocoder callback cancels it. requestCode is not checked;
						// only resultCode decides.
						home_location_text.setText(mBundle
								.getString("locationText"));
						mSearch.geocode(new GeoCodeOption().city(cityName)
								.address(home_location_text.getText()
										.toString()));
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 点击事件监听
	 */
	@Override
	public void onClick(View v) {
		try {
			if (!Helper.isOpenNetwork(this)) {
				mToash(Helper.NO_INTERNET_CONNECTION);
			} else {
				/**
				 * 如果已经登录
				 */
				if (isLogin()) {
					/**
					 * 判断真实姓名是否填写正确
					 */
					zhenshi_xm = spf.getString("zhenshi_xm", "unknown");
					nicheng = spf.getString("nicheng", "unknown");
					// A missing, "null" or blank real name or nickname sends the user to
					// PeopleUpdate with request code 11 instead of handling the click, so every
					// button is gated on a complete profile.
					if (zhenshi_xm.equals("null")
							|| zhenshi_xm.equals("unknown")
							|| zhenshi_xm.toString().trim().length() == 0
							|| nicheng.equals("null")
							|| nicheng.equals("unknown")
							|| nicheng.toString().trim().length() == 0) {
						mIntent = new Intent();
						mIntent.setClass(this, PeopleUpdate.class);
						startActivityForResult(mIntent, 11);
					} else {
						switch (v.getId()) {
						/**
						 * 个人中心
						 */
						case R.id.mTitle_right:
							// Every destination needs a city name longer than one character, plus
							// a start point with address text longer than one character. Otherwise
							// the toast says which is still missing. PersonalCenter gets the
							// coordinates as strings under jd (longitude) and wd (latitude), while
							// the carpool screens get doubles.
							if (cityName != null && cityName.length() > 1) {
								if (mBeginLocationLatLng != null && mBeginLocationText != null
										&& mBeginLocationText.length() > 1) {
									mIntent = new Intent();
									mIntent.setClass(this, PersonalCenter.class);
									mIntent.putExtra("jd", String.valueOf(mBeginLocationLatLng.longitude));
									mIntent.putExtra("wd", String.valueOf(mBeginLocationLatLng.latitude));
									mIntent.putExtra("cityName", cityName);
									startActivity(mIntent);
								} else {
									mToash("正在获取您当前位置，请稍后");
								}
							} else {
								mToash("无法定位当前所在城市");
							}
							break;
						/**
						 * 发布预约拼车跳转
						 */
						case R.id.home_later_carpool:
							if (cityName != null && cityName.length() > 1) {
								if (mBeginLocationLatLng != null && mBeginLocationText != null
										&& mBeginLocationText.length() > 1) {
									mIntent = new Intent();
									mIntent.setClass(this, LaterCarpool.class);
									mIntent.putExtra("mBeginLocationText", mBeginLocationText);
									mIntent.putExtra("mBeginLocationLat", mBeginLocationLatLng.latitude);
									mIntent.putExtra("mBeginLocationLng", mBeginLocationLatLng.longitude);
									mIntent.putExtra("cityName", cityName);
									startActivity(mIntent);
								} else {
									mToash("正在获取您当前位置，请稍后");
								}
							} else {
								mToash("无法定位当前所在城市");
							}
							break;
						/**
						 * 实时拼车跳转
						 */
						case R.id.linearLayout1: // 寄送物品 (TakeThings)
						case R.id.home_carpool:
							if (cityName != null && cityName.length() > 1) {
								if (mBeginLocationLatLng != null && mBeginLocationText != null
										&& mBeginLocationText.length() > 1) {
									mIntent = new Intent();
									// linearLayout1 and home_carpool share this branch; only the
									// target class differs, chosen from the clicked view's id.
									mIntent.setClass(this, v.getId() == R.id.linearLayout1 ? TakeThings.class : RealtimeCarpool.class);
									mIntent.putExtra("mBeginLocationText", mBeginLocationText);
									mIntent.putExtra("mBeginLocationLat", mBeginLocationLatLng.latitude);
									mIntent.putExtra("mBeginLocationLng", mBeginLocationLatLng.longitude);
									mIntent.putExtra("cityName", cityName);
									startActivity(mIntent);
								} else {
									mToash("正在获取您当前位置，请稍后");
								}
							} else {
								mToash("无法定位当前所在城市");
							}
							break;
						case R.id.home_location:
							if (cityName != null && cityName.length() > 1) {
								if (mBeginLocationLatLng != null && mBeginLocationText != null
										&& mBeginLocationText.length() > 1) {
									/**
									 * 跳转到设置位置页面
									 */
									mIntent = new Intent();
									mIntent.setClass(this,
											SearchLocation.class);
									mIntent.putExtra("locationText",
											home_location_text.getText());
									mIntent.putExtra("cityName", cityName);
									mIntent.putExtra("type", 14);
									// SearchLocation starts with the current label text and city;
									// its reply is handled in onActivityResult when resultCode is
									// 15.
									startActivityForResult(mIntent, 10);
								} else {
									mToash("正在获取您当前位置，请稍后");
								}
							} else {
								mToash("无法定位当前所在城市");
							}
							break;
						case R.id.home_btn_location:
							/**
							 * 重新定位
							 */
							if (mLocationClient != null
									&& !mLocationClient.isStarted()) {
								/**
								 * 请求位置
								 */
								home_location_text
										.setText(Helper.LOADED_LOCATION);
								// Runs only while the client is stopped. The listener stops it
								// after an accepted fix, so a tap while a request is still running
								// only shows the wait toast.
								mLocationClient.requestLocation();
								mLocationClient.start();
							} else {
								mToash("正在定位中，请稍后");
							}
							break;
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 初始化定位
	 */
	private void InitLocation() {
		try {
			// Shown before the client starts. It is closed by sendLocation's handler, by a
			// geocoder callback, or in the listener's catch block.
			mDialog = Helper.createLoadingDialog(mContext, "正在获取当前位置...");
			mDialog.show();
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式为高精度
			option.setOpenGps(true);// 设置是否使用gps
			option.setIsNeedAddress(true);// 设置需要地址信息
			option.setAddrType("all");// 地址信息，设置地址信息的格式为地址信息全称，如：xx市xx区xx路xx号
			option.setProdName("人人顺风车");// 设置产品线名称
			// With a 2000 ms span the client keeps reporting until the listener stops it after the
			// first accepted fix.
			option.setScanSpan(2000);// 设置发起定位请求的间隔时间为2000ms
			option.setCoorType("bd09ll");
			mLocationClient.setLocOption(option);
			mLocationClient.requestLocation();
			mLocationClient.start();
		} catch (Exception e) {
			mToash("定位失败，请检查您的设置");
		}
	}

	/**
	 * 日志
	 * 
	 * @param msg
	 *            日志内容
	 */
	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	/**
	 * 实现实位定位Listener
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Only a real fix (gps 61, cache 65, offline 66/68, network 161) counts; a failed one
			// (no permission, no network) is skipped and the 2000 ms polling goes on.
			int mLocType = location != null ? location.getLocType() : 0;
			if (mLocType == 61 || mLocType == 65 || mLocType == 66 || mLocType == 68 || mLocType == 161) {
				try {
					// 当前用户所在城市
					cityName = location.getCity();
					// 构造定位数据
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(0).direction(100)
							.latitude(location.getLatitude())
							.longitude(location.getLongitude()).build();
					// 设置定位数据
					mBaiduMap.setMyLocationData(locData);
					// 第一次定位时，将地图位置移动到当前位置
					LatLng ll = new LatLng(location.getLatitude(), location
							.getLongitude());
					// 获取定位点
					float f = mBaiduMap.getMaxZoomLevel(); // 获取地图最大缩放级别

					// The first fix zooms to two levels below the map's maximum (for example, a
					// maximum of 21 gives 19). Later fixes only pan and keep the user's zoom.
					if (isFirstLoc) {
						mMapStatusUpdate = MapStatusUpdateFactory
								.newLatLngZoom(ll, f - 2);
						isFirstLoc = false;
					} else {
						mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(ll);
					}
					mBaiduMap.animateMapStatus(mMapStatusUpdate);
					// Only type 161 fixes are reported to the server, and that path also closes
					// the dialog through sendLocation's handler.
					if (location.getLocType() == 161) {
						sendLocation(location.getAddrStr(),
								location.getLatitude(), location.getLongitude());
					}
					// 记录经纬度位置信息
					mBeginLocationLatLng = new LatLng(location.getLatitude(),
							location.getLongitude());

					// Stopping here makes each start a one-shot fix; home_btn_location relies on
					// isStarted() returning false to allow a retry.
					mLocationClient.stop();
				} catch (Exception e) {
					// If anything above throws, stop is skipped, so the client stays started and
					// the next report 2000 ms later retries; the dialog is closed now.
					mLog("定位失败：" + e.getMessage());
					mToash(Helper.NO_INTERNET_CONNECTION);
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e2) {

					}
				}
			}
		}

	}

	/**
	 * 发送位置信息到服务器
	 * 
	 * @param wz
	 *            位置
	 * @param lat
	 *            纬度
	 * @param lng
	 *            经度
	 */
	private void sendLocation(String wz, double lat, double lng) {
		try {
			final String mUrl;
			// Address and city are URL-encoded with URLEncoder's default-charset overload; userId
			// is whatever initControl or the last isLogin read.
			mUrl = Helper.get_weizhixinxi(userId, URLEncoder.encode(wz),
					String.valueOf(lng), String.valueOf(lat),
					URLEncoder.encode(cityName));
			Log.d("sendLocation", "向服务器发送当前位置：" + mUrl);
			// The no-argument Handler binds to the looper of the thread calling sendLocation, so
			// the dialog is cancelled on that thread once the request returns.
			Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e2) {

					}
				}
			};
			// The GET runs off the calling thread and its response is ignored; the empty message
			// only signals completion.
			new Thread(new Runnable() {

				@Override
				public void run() {
					Helper.HttpGet(mUrl);
					mHandler.obtainMessage().sendToTarget();
				}
			}).start();
		} catch (Exception e) {

		}
	}

	/**
	 * 初始化控件
	 */
	private void initControl() {

		zhenshi_xm = spf.getString("zhenshi_xm", "unknown");
		nicheng = spf.getString("nicheng", "unknown");
		userId = spf.getString("id", "unknown");

		mMapView = (MapView) findViewById(R.id.home_bmapView);
		mBaiduMap = mMapView.getMap();
		mUiSettings = mBaiduMap.getUiSettings();

		/**
		 * 设置普通地图 隐藏缩放控件 移除地图子控件 关闭旋转手势 关闭俯视手势 关闭指南针 显示我的位置
		 */
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mMapView.showZoomControls(false);
		mMapView.removeViewAt(1);
		// Indices shift after the first removal: of children 0 to 3, removing 1 moves the original
		// 3 to index 2, so this removes the original fourth child.
		mMapView.removeViewAt(2);
		mUiSettings.setRotateGesturesEnabled(false);
		mUiSettings.setOverlookingGesturesEnabled(false);
		mUiSettings.setCompassEnabled(false);
		mBaiduMap.setMyLocationEnabled(true);

		home_btn_location = (Button) findViewById(R.id.home_btn_location);
		home_btn_location.setOnClickListener(this);

		// Every finished pan or zoom triggers a reverse-geocode lookup of the new map centre
		// through mMapStatusChange.
		mBaiduMap.setOnMapStatusChangeListener(new mMapStatusChange());

		// 地理编码类初始化
		mSearch = GeoCoder.newInstance();
		// 地理编码监听
		mSearch.setOnGetGeoCodeResultListener(mOnGetGeoCoderResultListener);

		home_location = (LinearLayout) findViewById(R.id.home_location);
		home_location.setOnClickListener(this);
		home_location_text = (TextView) findViewById(R.id.home_location_text);
		home_location_ico = (ImageView) findViewById(R.id.home_location_ico);
		home_location_arrow = (ImageView) findViewById(R.id.home_location_arrow);

		mTitle_back = (LinearLayout) findViewById(R.id.mTitle_back);
		mTitle_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomePassengers.this.finish();
			}
		});
		
		mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Records the map centre as the start point when a touch begins; returning false
				// lets the map still handle the gesture.
				mBeginLocationLatLng = mBaiduMap.getMapStatus().target;
				return false;
			}
		});
		
		/**
		 * 实时拼车按钮
		 */
		home_carpool = (Button) findViewById(R.id.home_carpool);
		home_carpool.setOnClickListener(this);
		LinearLayout mTitle_right = (LinearLayout) findViewById(R.id.mTitle_right);
		mTitle_right.setOnClickListener(this);

		LinearLayout home_later_carpool = (LinearLayout) findViewById(R.id.home_later_carpool);
		home_later_carpool.setOnClickListener(this);
		findViewById(R.id.linearLayout1).setOnClickListener(this);
		
		// Called last because the listener and geocoder callbacks use mBaiduMap, mSearch and the
		// label views set up above.
		InitLocation();
	}

	/**
	 * 位置服务监听
	 */
	private OnGetGeoCoderResultListener mOnGetGeoCoderResultListener = new OnGetGeoCoderResultListener() {
		// 根据地理坐标获取地址
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			try {
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {
					// Coordinate and address are both replaced from the same result, so the pair
					// sent by onClick stays consistent.
					mBeginLocationLatLng = new LatLng(result.getLocation().latitude, result.getLocation().longitude);
					mBeginLocationText = result.getAddress().toString().trim();
					home_location_text.setText(mBeginLocationText);
					// When a loading path opened the dialog, the map is recentred on the found
					// point and the dialog is closed. Without a dialog, the map stays where the
					// user left it.
					if (mDialog != null) {
						mMapStatusUpdate = MapStatusUpdateFactory
								.newLatLng(mBeginLocationLatLng);
						mBaiduMap.animateMapStatus(mMapStatusUpdate);
						mDialog.cancel();
						mDialog = null;
					}
				} else {
					home_location_text.setText("抱歉，未能找到结果");
					// 说明根据经纬度定位失败。清空地址信息
					mBeginLocationLatLng = null;
					mDialog.cancel();
					mDialog = null;
				}
			} catch (Exception e) {

			}
		}

		// 根据地理名称获取坐标
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			try {
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {
					// A successful forward lookup does not store the point itself; it chains into
					// a reverse lookup whose callback sets both coordinate and text.
					home_location_text.setText(Helper.LOADED_LOCATION);
					LatLng mLatLng = new LatLng(result.getLocation().latitude,
							result.getLocation().longitude);
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(mLatLng));
				} else {
					home_location_text.setText("抱歉，未能找到结果");
					mDialog.cancel();
					mDialog = null;
				}
			} catch (Exception e) {

			}
		}
	};

	/**
	 * 地图状态改变事件（拖动捕获最终点击点信息）
	 */
	private class mMapStatusChange implements BaiduMap.OnMapStatusChangeListener {
		@Override
		public void onMapStatusChangeStart(MapStatus status) {
			home_location_text.setText("拖动至新起点");
		}

		/**
		 * 地图状态变化通知
		 * 
		 * @param status
		 *            当前地图状态
		 */
		@Override
		public void onMapStatusChange(MapStatus status) {

		}

		/**
		 * 地图状态改变结束
		 * 
		 * @param status
		 *            地图状态改变结束后的地图状态
		 */
		@Override
		public void onMapStatusChangeFinish(MapStatus status) {
			try {
				if (!Helper.isOpenNetwork(mContext)) {
					// Without a network the location bar shows an info icon, hides its arrow and
					// is disabled, so its click cannot open SearchLocation.
					home_location_ico.setImageResource(R.drawable.mini_info_icon);
					home_location_arrow.setVisibility(View.GONE);
					home_location_text
							.setText(Helper.NO_INTERNET_CONNECTION);
					home_location.setEnabled(false);
				} else {
					/**
					 * 如果箭头不显示。证明是新加载项目，这里停止加载状态，改变item
					 */
					if (home_location_arrow.getVisibility() == View.GONE) {
						home_location.setEnabled(true);
						home_location_ico.setImageResource(R.drawable.ico_from_here);
						home_location_arrow.setVisibility(View.VISIBLE);
					}

					home_location_text.setText(Helper.LOADED_LOCATION);
					/**
					 * 开始逆地址编码，根据经纬度获取地址
					 */
					try {
						mSearch.reverseGeoCode(new ReverseGeoCodeOption()
								.location(status.target));
					} catch (Exception e) {
						home_location_ico
								.setImageResource(R.drawable.mini_info_icon);
						home_location_arrow.setVisibility(View.GONE);
						home_location_text
								.setText(Helper.NO_INTERNET_CONNECTION);
						home_location.setEnabled(false);
					}

					// 记录经纬度
					mBeginLocationLatLng = status.target;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Activity退出时执行的方法
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The client is stopped and set to null only if it is still running; a client stopped
			// by the listener is left as is.
			if (mLocationClient != null && mLocationClient.isStarted()) {
				mLocationClient.stop();
				mLocationClient = null;
			}
			mBaiduMap.setMyLocationEnabled(false);
		} catch (Exception e) {

		}

		try {
			mMapView.onDestroy();
		} catch (Exception e2) {

		}
		// The geocoder is released last, after the location client and map view are shut down.
		mSearch.destroy();
	}

	/**
	 * Activity在后台运行时的暂停，重置等
	 */
	@Override
	protected void onResume() {
		super.onResume();// 调用父类onResume方法
		// The map view must receive the activity's resume and pause calls to keep its rendering in
		// step with the screen.
		mMapView.onResume();// 地图的onResume方法
	}

	@Override
	protected void onPause() {
		super.onPause(); // 调用父类onPause方法
		mMapView.onPause(); // 地图的onPause方法
	}
}

/*
 * Collects a parcel's pickup and delivery addresses, item name and value, and sends them with
 * coordinates and distance to WaitingPerson. On start it locates the device; the location listener
 * fills the city and pickup text and then geocodes that text. Each address button opens
 * SearchLocation with type 10 or 11. onActivityResult geocodes the returned text for the endpoint
 * that isState names, while a loading dialog stays up until onGetGeoCodeResult cancels it. Submit
 * validates the fields, and mPostData sends only when both points are resolved and isPostState is
 * set.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

public class TakeThings extends Activity implements View.OnClickListener,
		OnGetGeoCoderResultListener {
	private Intent mIntent;
	private GeoCoder mSearch;
	/**
	 * Empty until a location fix arrives; onClick treats a name of one character or fewer as
	 * unknown and restarts location instead of acting on the tap.
	 */
	private String cityName = "";
	/**
	 * Names the endpoint the next geocode result belongs to: 1 for pickup, anything else for
	 * delivery. It is set just before each geocode call and read when the result arrives, so two
	 * outstanding calls both land on the later one's endpoint.
	 */
	private int isState = 1;
	/**
	 * Cleared by any failed geocode, which also clears that endpoint's point, so submitting is
	 * blocked until that address resolves again.
	 */
	private boolean isPostState = true;
	/**
	 * Resolved points for each endpoint; null until a geocode succeeds and reset to null when one
	 * fails.
	 */
	private LatLng begin = null;
	private LatLng end = null;
	private Toast toast;

	EditText take_things_begin;
	LinearLayout take_things_begin_right;
	EditText take_things_end;
	LinearLayout take_things_end_right;
	EditText take_things_name;
	EditText take_things_price;
	TextView take_things_submit;
	Dialog mDialog;

	private LocationClient mLocationClient = null;
	public BDLocationListener mBDLocationListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_things);
		// 注册地理编码监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		mLocationClient = new LocationClient(getApplicationContext());
		mBDLocationListener = new MyLocationListener();

		mLocationClient.registerLocationListener(mBDLocationListener); // control
																		// the
																		// receive
																		// of
																		// loc
																		// message
		initFun(getIntent().getExtras());
	}

	/**
	 * Field texts are read again at send time, while the coordinates come from the last successful
	 * geocode of each endpoint.
	 */
	private void mPostData() {
		if (!Helper.isOpenNetwork(getApplicationContext()))
			mToash(Helper.NO_INTERNET_CONNECTION);
		else {
			// 判断起止坐标是否已获取,是则提交
			if (isPostState && begin != null && end != null) {
				// Straight-line distance between the two points from DistanceUtil, sent as text
				// like every other extra.
				double juli = DistanceUtil.getDistance(begin, end);
				Intent mIntent = new Intent();
				mIntent.setClass(TakeThings.this, WaitingPerson.class);
				mIntent.putExtra("qidian", take_things_begin.getText()
						.toString().trim());
				mIntent.putExtra("zhongdian", take_things_end.getText()
						.toString().trim());
				mIntent.putExtra("wupin_leixing", take_things_name.getText()
						.toString().trim());
				mIntent.putExtra("wupin_jiazhi", take_things_price.getText()
						.toString().trim());
				mIntent.putExtra("leixing", "3");
				mIntent.putExtra("juli", String.valueOf(juli));
				mIntent.putExtra("qidian_chengshi", cityName);
				mIntent.putExtra("qd_jingdu", String.valueOf(begin.longitude));
				mIntent.putExtra("qd_weidu", String.valueOf(begin.latitude));
				mIntent.putExtra("zd_jingdu", String.valueOf(end.longitude));
				mIntent.putExtra("zd_weidu", String.valueOf(end.latitude));

				startActivity(mIntent);
				// Finishing removes this form from the back stack once the order is handed to
				// WaitingPerson.
				finish();

			} else
				mToash("抱歉，请重新选择出发地和目的地");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without network the returned address is dropped and the field keeps its old text.
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else if (data != null) {
			// The dialog is cancelled in onGetGeoCodeResult on both success and failure.
			mDialog = Helper.createLoadingDialog(this, "数据处理中...");
			mDialog.show();
			Bundle mBundle = data.getExtras();
			// 获取用户选择地址后返回的数据
			switch (resultCode) {
			case 12:
				take_things_begin.setText(mBundle.get("locationText").toString());
				// isState is set before geocode so the asynchronous result is stored as the pickup
				// point.
				isState = 1;
				mSearch.geocode((new GeoCodeOption())
						.city(cityName)
						.address(take_things_begin.getText().toString().trim()));
				break;
			case 13:
				isState = 2;
				take_things_end.setText(mBundle.get("locationText").toString());
				mSearch.geocode((new GeoCodeOption())
						.city(cityName)
						.address(take_things_end.getText().toString().trim()));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

		// On failure the endpoint's previous coordinates are dropped, so they are never sent with
		// its new text.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，请重新选择地址", Toast.LENGTH_LONG).show();
			try {
				// Cancelling is wrapped because mDialog is set to null after each cancel and may
				// already be null.
				mDialog.cancel();
				mDialog = null;
			} catch (Exception e) {
			}
			isPostState = false;
			// The failed endpoint's old point no longer goes with its new text.
			if (isState == 1) {
				begin = null;
			} else {
				end = null;
			}

		} else {

			// 获取地理编码结果
			mLog(String.format("纬度：%f 经度：%f",
					result.getLocation().latitude,
					result.getLocation().longitude));

			// 出发地经纬度
			if (isState == 1) {
				begin = result.getLocation();
			} else {
				// 目的地经纬度
				end = result.getLocation();
			}
			// Success sets isPostState again even if the other endpoint failed earlier; mPostData
			// still needs both points to be non-null.
			isPostState = true;
			try {
				mDialog.cancel();
				mDialog = null;
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {

	}

	@Override
	public void onClick(View v) {
		if (!Helper.isOpenNetwork(this)) {
			mToash(Helper.NO_INTERNET_CONNECTION);
		} else if (cityName == null || cityName.length() <= 1) {
			InitLocation();
		} else {
			switch (v.getId()) {
			case R.id.take_things_begin_right:
				mIntent = new Intent();
				mIntent.setClass(TakeThings.this, SearchLocation.class);
				// An empty field sends Helper.searchLocationText, which makes SearchLocation leave
				// its own field empty.
				if (take_things_begin.getText().toString().trim().length() <= 0) {
					mIntent.putExtra("locationText", Helper.searchLocationText);
				} else {
					mIntent.putExtra("locationText", take_things_begin
							.getText().toString().trim());
				}
				mIntent.putExtra("cityName", cityName);
				mIntent.putExtra("type", 10);
				// SearchLocation answers type 10 with result code 12, which onActivityResult
				// handles as the pickup.
				startActivityForResult(mIntent, 10);
				break;
			case R.id.take_things_end_right:
				mIntent = new Intent();
				mIntent.setClass(TakeThings.this, SearchLocation.class);
				if (take_things_end.getText().toString().trim().length() <= 0) {
					mIntent.putExtra("locationText", Helper.searchLocationText);
				} else {
					mIntent.putExtra("locationText", take_things_end.getText()
							.toString().trim());
				}
				mIntent.putExtra("cityName", cityName);
				mIntent.putExtra("type", 11);
				// Type 11 comes back as result code 13, the delivery address.
				startActivityForResult(mIntent, 11);
				break;
			// Checks run in order and only the first failure is shown; network is checked again
			// here and once more inside mPostData.
			case R.id.take_things_submit:
				// 物品名称不能小于2个字符
				if (take_things_name.getText().toString().trim().length() < 2) {
					mToash("物品名称不能少于2个字符");
				}
				// 物品价值不能为空
				else if (take_things_price.getText().toString().trim().length() <= 0) {
					mToash("物品价值不能为空");
				}
				// 物品价值不能小于1元（0、0.5、.50 等）
				else if (take_things_price.getText().toString().trim()
						.matches("0*(\\.\\d*)?")
						|| take_things_price.getText().toString().trim()
								.contains("-")) {
					// The pattern matches values made only of zeros with an optional fraction,
					// such as "0.99" or "00", so anything below one is rejected; "10" or "01" do
					// not match and go on to Helper.isPrice.
					mToash("物品价值不能少于1元");
				}
				// 物品价值输入错误
				else if (!Helper.isPrice(take_things_price.getText().toString()
						.trim())) {
					mToash("物品价值输入错误(正确格式：99.99)");
				}
				// 出发地地址不能小于2个字符
				else if (take_things_begin.getText().toString().trim()
						.length() < 2) {
					mToash("发货地址不能少于2个字符");
				}
				// 目的地址不能小于2个字符
				else if (take_things_end.getText().toString().trim().length() < 2) {
					mToash("收货地址不能少于2个字符");
				}
				// 网络不可用
				else if (!Helper.isOpenNetwork(getApplicationContext())) {
					mToash("网络不可用,请重试");
				} else
					// 提交数据
					mPostData();

				break;
			default:
				break;
			}
		}
	}

	/**
	 * 实现实位回调监听
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// Receive Location
			if (location != null) {
				try {
					// City and pickup text come from the fix, then the client is stopped so the
					// 500 ms scan does not keep overwriting the pickup field.
					cityName = location.getCity();
					take_things_begin.setText(location.getAddrStr());
					mLocationClient.stop();
					mLog("定位成功：" + cityName);

				} catch (Exception e) {
					mToash(Helper.NO_INTERNET_CONNECTION);
				}
				// The pickup text just set is geocoded so begin is resolved without the user
				// choosing an address; that callback also closes the location dialog.
				isState = 1;
				try {
					mSearch.geocode((new GeoCodeOption()).city(cityName)
							.address(
									take_things_begin.getText().toString()
											.trim()));
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * 定位当前地址
	 */
	private void InitLocation() {

		try {
			// Closed by the geocode callback that follows a fix, or by the catch below if setup
			// throws.
			mDialog = Helper.createLoadingDialog(this, "正在定位当前城市...");
			mDialog.show();
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
			option.setOpenGps(true);// 打开gps
			option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
			option.setAddrType("all");// 返回的定位结果包含地址信息,返回全部地址
			option.setProdName("人人顺风车");
			option.setScanSpan(500);// 设置发起定位请求的间隔时间为500ms
			option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度

			mLocationClient.setLocOption(option);
			mLocationClient.requestLocation();
			mLocationClient.start();
		} catch (Exception e) {
			mToash("定位失败，请检查您的设置");
			try {
				mDialog.cancel();
				mDialog = null;
			} catch (Exception ea) {
			}
		}
	}

	/**
	 * 离开页面时停止定位，释放地址检索
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location updates and releases the geocoder created in onCreate.
		mLocationClient.stop();
		mSearch.destroy();
	}

	/**
	 * 记录到控制台日志
	 * 
	 * @param msg
	 */
	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	private void initFun(Bundle mBundle) {

		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		take_things_begin = (EditText) findViewById(R.id.take_things_begin);
		take_things_end = (EditText) findViewById(R.id.take_things_end);
		take_things_name = (EditText) findViewById(R.id.take_things_name);
		take_things_price = (EditText) findViewById(R.id.take_things_price);
		take_things_submit = (TextView) findViewById(R.id.take_things_submit);
		take_things_begin_right = (LinearLayout) findViewById(R.id.take_things_begin_right);
		take_things_begin_right.setOnClickListener(this);
		take_things_end_right = (LinearLayout) findViewById(R.id.take_things_end_right);
		take_things_end_right.setOnClickListener(this);
		take_things_submit.setOnClickListener(this);
		// Views are bound before InitLocation because a fix writes into take_things_begin.
		if (!Helper.isOpenNetwork(this)) {
			mToash(Helper.NO_INTERNET_CONNECTION);
		} else {
			InitLocation();
		}

	}

	/**
	 * 显示Toast提示,并取消上一条
	 * 
	 * @param o
	 */
	private void mToash(Object o) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, o.toString(), Toast.LENGTH_LONG);
		toast.show();

	}
}

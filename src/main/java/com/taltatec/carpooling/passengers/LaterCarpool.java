/*
 * Lets a passenger book a later ride: it collects a departure time, a start and a destination,
 * then forwards them with their coordinates to WaitingPerson. Taps in onClick open picker screens
 * for results, and onActivityResult writes the returned text. For either endpoint it also starts a
 * Baidu geocode, whose answer lands in onGetGeoCodeResult. isState carries which endpoint that
 * pending lookup belongs to, and begin, end and isPostState carry its outcome, which mPostData
 * checks before sending. The GeoCoder is created in onCreate before initFun and released in
 * onDestroy.
 */
package com.taltatec.carpooling.passengers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 预约乘车类，可设定出发地以及目的地等数据，然后生成乘客需求信息
 * 
 */
public class LaterCarpool extends Activity implements
		android.view.View.OnClickListener, OnGetGeoCoderResultListener {
	TextView realtime_begin_text, realtime_end_text;
	private Toast toast;
	private Intent mIntent;
	/**
	 * Endpoint the next geocode answer is stored into: 1 for begin, 2 for end. It is overwritten
	 * on every lookup, so an answer is applied to whichever endpoint was asked for last.
	 */
	private int isState = 1;
	/**
	 * Loading dialog shown while a geocode runs; the result callback cancels it and sets it back
	 * to null.
	 */
	private Dialog mDialog;
	// 百度地图检索例
	private GeoCoder mSearch;
	/**
	 * Cleared by a failed geocode, which also clears that endpoint's point, so submission stays
	 * blocked until that endpoint resolves again.
	 */
	private boolean isPostState = true;
	/**
	 * begin is preset in initFun, while end stays null until a destination lookup succeeds; a
	 * failed lookup sets its endpoint back to null.
	 */
	private LatLng begin = null, end = null;
	private TextView realtime_sj_text;
	String cityName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.later_carpool);

		// 地址搜索
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		// initFun reads the caller's extras, so cityName and the starting point must come from the
		// launching Intent.
		initFun(getIntent().getExtras());
	}

	// 提交数据
	private void mPostData() {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash(Helper.NO_INTERNET_CONNECTION);
		} else {

			// Both points must be set and the last lookup must have succeeded; begin is preset in
			// initFun, so this mainly waits for a destination lookup.
			if (isPostState && begin != null && end != null) {

				// Straight-line distance between the two points from the Baidu map utility, sent
				// as a string along with each coordinate.
				double juli = DistanceUtil.getDistance(begin, end);
				Intent mIntent = new Intent();
				mIntent.setClass(com.taltatec.carpooling.passengers.LaterCarpool.this,
						com.taltatec.carpooling.passengers.WaitingPerson.class);
				mIntent.putExtra("qidian", realtime_begin_text.getText());
				mIntent.putExtra("zhongdian", realtime_end_text.getText());
				mIntent.putExtra("yuyue_shijian", realtime_sj_text.getText());
				mIntent.putExtra("leixing", "0");
				mIntent.putExtra("juli", String.valueOf(juli));
				mIntent.putExtra("qidian_chengshi", cityName);
				mIntent.putExtra("qd_jingdu", String.valueOf(begin.longitude));
				mIntent.putExtra("qd_weidu", String.valueOf(begin.latitude));
				mIntent.putExtra("zd_jingdu", String.valueOf(end.longitude));
				mIntent.putExtra("zd_weidu", String.valueOf(end.latitude));
				startActivity(mIntent);
				finish();

			} else {
				mToash("抱歉，请重新选择出发地和目的地");
			}
		}
	}

	// 地址搜索反馈
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			mToash("抱歉，请重新选择地址");
			// mDialog is null when an earlier callback already cleared it; the catch swallows the
			// resulting exception.
			try {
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
			return;
		} else {

			// isState, set just before the geocode call in onActivityResult, decides which
			// endpoint this location belongs to.
			if (isState == 1) {
				begin = result.getLocation();
				
			} else {
				end = result.getLocation();

			}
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When offline, any returned picker result is discarded and the visible text stays
		// unchanged.
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
			return;
		} else {
			if (data != null) {
				Bundle mBundle = data.getExtras();

				// Branches on the result code the called screen sets, not the request code: 12 and
				// 13 carry a location text to geocode, and 17 carries the text built by
				// LaterCarpoolTime.
				switch (resultCode) {
				// 开始位置
				case 12:

					mDialog = Helper.createLoadingDialog(this, "数据处理中...");
					mDialog.show();
					realtime_begin_text.setText(mBundle.get("locationText")
							.toString());
					isState = 1;
					// The lookup is limited to cityName and uses the trimmed text just shown, so
					// the stored point matches the displayed address.
					mSearch.geocode(new GeoCodeOption().city(cityName).address(
							realtime_begin_text.getText().toString().trim()));
					break;
				// 结束位置
				case 13:

					mDialog = Helper.createLoadingDialog(this, "数据处理中...");
					mDialog.show();
					realtime_end_text.setText(mBundle.get("locationText")
							.toString());
					isState = 2;
					mSearch.geocode(new GeoCodeOption().city(cityName).address(
							realtime_end_text.getText().toString().trim()));
					break;
				case 17:
					realtime_sj_text.setText(mBundle.get("mTime").toString());

					break;
				default:
					break;
				}
			}
		}
	}

	// 点击事件
	@Override
	public void onClick(View arg0) {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
			return;
		} else {
			switch (arg0.getId()) {

			case R.id.realtime_sj:
				mIntent = new Intent();
				mIntent.setClass(this,
						com.taltatec.carpooling.passengers.LaterCarpoolTime.class);
				// The placeholder is sent as an empty string so LaterCarpoolTime falls back to the
				// current date and time.
				if (realtime_sj_text.getText().toString().trim()
						.equals("设置出发时间")) {
					mIntent.putExtra("mTime", "");
				} else {
					mIntent.putExtra("mTime", realtime_sj_text.getText()
							.toString().trim());
				}

				startActivityForResult(mIntent, 16);
				break;
			// 开始地址
			case R.id.realtime_begin:
				mIntent = new Intent();
				mIntent.setClass(this,
						com.taltatec.carpooling.passengers.SearchLocation.class);
				mIntent.putExtra("locationText", realtime_begin_text.getText());
				mIntent.putExtra("cityName", cityName);
				mIntent.putExtra("type", 10);
				startActivityForResult(mIntent, 10);

				break;
			// 结束地址
			case R.id.realtime_end:
				mIntent = new Intent();
				mIntent.setClass(this,
						com.taltatec.carpooling.passengers.SearchLocation.class);
				// Text containing this word is treated as the unchosen placeholder, so the search
				// screen opens with Helper.searchLocationText instead.
				if (realtime_end_text.getText().toString().contains("选择")) {
					mIntent.putExtra("locationText",
							Helper.searchLocationText);
				} else {
					mIntent.putExtra("locationText", realtime_end_text.getText());
				}
				mIntent.putExtra("cityName", cityName);
				mIntent.putExtra("type", 11);
				startActivityForResult(mIntent, 11);
				break;
			case R.id.realtime_submit:
				// A time counts as unset when it has two characters or fewer, or still contains
				// the word found in the placeholder checked above.
				if (realtime_sj_text.getText().toString().trim().length() <= 2||realtime_sj_text.getText().toString().contains("时间")) {
					mToash("请设置出发时间");
					return;
				}
				if (realtime_begin_text.getText().toString().trim().length() <= 1) {
					mToash("请选择出发地");
					return;
				}

				if (realtime_end_text.getText().toString().contains("选择")
						|| realtime_end_text.getText().toString().trim()
								.length() <= 1) {
					mToash("请选择目的地");
				} else {

					// mPostData repeats the network check and also requires both resolved
					// coordinates.
					mPostData();
				}

				break;
			}
		}
	}

	/**
	 * Cancels any toast still showing, so repeated messages replace each other rather than
	 * queueing.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	private void initFun(Bundle mBundle) {
		// 左上角返回按钮事件
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		cityName = mBundle.getString("cityName");
		RelativeLayout realtime_sj = (RelativeLayout) findViewById(R.id.realtime_sj);
		realtime_sj.setOnClickListener(this);
		RelativeLayout realtime_begin = (RelativeLayout) findViewById(R.id.realtime_begin);
		realtime_begin.setOnClickListener(this);
		RelativeLayout realtime_end = (RelativeLayout) findViewById(R.id.realtime_end);
		realtime_end.setOnClickListener(this);
		realtime_begin_text = (TextView) findViewById(R.id.realtime_begin_text);
		realtime_end_text = (TextView) findViewById(R.id.realtime_end_text);
		realtime_sj_text = (TextView) findViewById(R.id.realtime_sj_text);
		TextView realtime_submit = (TextView) findViewById(R.id.realtime_submit);
		realtime_submit.setOnClickListener(this);
		// Bundle.getDouble yields 0.0 for a missing key, so without these extras begin becomes the
		// point 0,0 rather than staying null.
		begin = new LatLng(mBundle.getDouble("mBeginLocationLat"), mBundle.getDouble("mBeginLocationLng"));
		realtime_begin_text.setText(mBundle.getString("mBeginLocationText"));

	}

	/**
	 * 退出时释放地址检索
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSearch.destroy();
	}
}

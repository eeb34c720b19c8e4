/*
 * Lets the user pick the start and end of a realtime carpool, turns the addresses into coordinates
 * with the Baidu GeoCoder, and hands both to WaitingPerson. The start text and coordinates arrive
 * in the launch extras. Tapping either endpoint opens SearchLocation, and the address text it
 * returns is geocoded within cityName. isState records which endpoint the pending geocode belongs
 * to, and the callback either stores the point or clears it. Submitting checks the texts, then
 * mPostData measures the straight-line distance, starts WaitingPerson and finishes; the GeoCoder
 * lives from onCreate to onDestroy.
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

public class RealtimeCarpool extends Activity implements View.OnClickListener,
		OnGetGeoCoderResultListener {

	private Toast toast;
	private Dialog mDialog;

	/* 地图服务 */
	private GeoCoder mSearch;
	/**
	 * Set just before each geocode call and read in the callback: 1 means begin, 2 means end.
	 */
	private int isState = 1;
	/**
	 * Set to false by a failed geocode, which also clears that endpoint's point. Submitting stays
	 * blocked until that endpoint resolves again.
	 */
	private boolean isPostState = true;

	/**
	 * begin is preset from the extras; end stays null until the destination first geocodes
	 * successfully.
	 */
	private LatLng begin = null, end = null;
	private TextView realtime_begin_text, realtime_end_text;
	
	private Intent mIntent;
	private String cityName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.realtime_carpool);
		mSearch = GeoCoder.newInstance();
		// The listener is registered before any geocode call, so every result reaches this
		// activity.
		mSearch.setOnGetGeoCodeResultListener(this);
		this.initFun(this.getIntent().getExtras());
	}

	/* 提交出发地和目的地 */
	private void mPostData() {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash(Helper.NO_INTERNET_CONNECTION);
		} else {
			// Example: the start is preset, but the destination has never resolved, so end is null
			// and the reselect toast appears.
			if (isPostState && (!(begin == null)) && (!(end == null))) {
				// Straight-line distance between the two points, sent on as a string.
				double juli = DistanceUtil.getDistance(begin, end);

				Intent mIntent = new Intent();
				mIntent.setClass(RealtimeCarpool.this,
						WaitingPerson.class);
				mIntent.putExtra("qidian", realtime_begin_text.getText());
				mIntent.putExtra("zhongdian", realtime_end_text.getText());
				mIntent.putExtra("leixing", "1");
				mIntent.putExtra("juli", String.valueOf(juli));
				mIntent.putExtra("qidian_chengshi", cityName);
				mIntent.putExtra("qd_jingdu", String.valueOf(begin.longitude));
				mIntent.putExtra("qd_weidu", String.valueOf(begin.latitude));
				mIntent.putExtra("zd_jingdu", String.valueOf(end.longitude));
				mIntent.putExtra("zd_weidu", String.valueOf(end.latitude));
				startActivity(mIntent);
				// Finishing removes this screen from the back stack, so going back from
				// WaitingPerson skips it.
				RealtimeCarpool.this.finish();
			} else {
				mToash("抱歉，请重新选择出发地和目的地");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			// A return without data, such as a cancelled search, changes nothing.
			if(data!=null){
				mDialog = Helper.createLoadingDialog(
						RealtimeCarpool.this,
						"数据处理中...");	
				mDialog.show();
				
				Bundle mBundle = data.getExtras();
				// The result code, not the request code, picks the endpoint: 12 for begin, 13 for
				// end.
				switch (resultCode) {
				case 12:
					realtime_begin_text.setText(mBundle.get("locationText").toString());
					// Must be set before geocode(), because the callback uses it to decide which
					// point to store.
					isState = 1;
					mSearch.geocode(new GeoCodeOption().city(
							cityName).address(realtime_begin_text.getText().toString().trim()));
					break;
				case 13:
					isState = 2;
					realtime_end_text.setText(mBundle.get("locationText").toString());
					mSearch.geocode(new GeoCodeOption().city(
							cityName).address(realtime_end_text.getText().toString().trim()));
					break;
				}
			}
		}
	}



	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(RealtimeCarpool.this, "抱歉，请重新选择地址",
					Toast.LENGTH_LONG).show();
			// The try covers a dialog that is already null or dismissed.
			try {
				mDialog.cancel();
				mDialog = null;
			} catch(Exception e){}
			isPostState = false;
			// The failed endpoint's old point no longer goes with its new text.
			if (isState == 1) {
				begin = null;
			} else {
				end = null;
			}
		} else {
			// 根据标准化地址解析经纬度
			if (isState == 1) {
				begin = result.getLocation();
			} else {
				end = result.getLocation();
			}
			isPostState = true;
			try {
				mDialog.cancel();
				mDialog = null;
			} catch(Exception e){}
		}
	}

	/**
	 * No reverse geocode is ever requested here, so this callback does nothing.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseResult) {
	}


	/**
	 * Cancels the previous toast so only the newest message shows.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onClick(View view) {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			switch (view.getId()) {
			case R.id.realtime_begin:
				mIntent = new Intent();
				mIntent.setClass(RealtimeCarpool.this,
						SearchLocation.class);
				mIntent.putExtra("locationText", realtime_begin_text.getText());
				mIntent.putExtra("cityName", cityName);
				mIntent.putExtra("type",10);
				startActivityForResult(mIntent, 10);
				break;
			case R.id.realtime_end:
				mIntent = new Intent();
				mIntent.setClass(RealtimeCarpool.this,
						SearchLocation.class);
				// While the destination still shows its "选择" prompt, the search starts from
				// Helper.searchLocationText instead of that prompt.
				if (realtime_end_text.getText().toString().contains("选择")) {
					mIntent.putExtra("locationText", Helper.searchLocationText);
				} else {
					mIntent.putExtra("locationText", realtime_end_text.getText());
				}
				mIntent.putExtra("cityName", cityName);
				mIntent.putExtra("type",11);
				startActivityForResult(mIntent, 11);

				break;
			case R.id.realtime_submit:
				// Text of at most one character after trimming counts as empty, so "A" is
				// rejected.
				if (realtime_begin_text.getText().toString().trim().length() <= 1) {
					this.mToash("请选择出发地");
				} else if ((realtime_end_text.getText().toString().contains("选择"))
						|| (realtime_end_text.getText().toString()
								.trim().length() <= 1)) {
					this.mToash("请选择目的地");
				} else {
					this.mPostData();
				}
				break;
			}
		}
	}


	/**
	 * Requires launch extras. Missing coordinate keys make getDouble return 0.0, so begin becomes
	 * (0, 0) rather than null.
	 */
	private void initFun(Bundle mBundle) {
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cityName = mBundle.getString("cityName");
		RelativeLayout realtime_begin = (RelativeLayout) findViewById(R.id.realtime_begin);
		realtime_begin.setOnClickListener(this);
		RelativeLayout realtime_end = (RelativeLayout) findViewById(R.id.realtime_end);
		realtime_end.setOnClickListener(this);

		realtime_begin_text = (TextView) findViewById(R.id.realtime_begin_text);
		realtime_end_text = (TextView) findViewById(R.id.realtime_end_text);

		TextView realtime_submit = (TextView) findViewById(R.id.realtime_submit);
		realtime_submit.setOnClickListener(this);
		
		begin = new LatLng(mBundle.getDouble("mBeginLocationLat"),mBundle.getDouble("mBeginLocationLng"));
		realtime_begin_text.setText(mBundle.getString("mBeginLocationText"));
	}

	/**
	 * 退出时释放地址检索
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the GeoCoder created in onCreate.
		mSearch.destroy();
	}
}

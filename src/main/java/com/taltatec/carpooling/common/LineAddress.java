/*
 * Shows the user's four saved addresses (home, company, school, hometown), loads them from the
 * server and lets the user replace each one. In onCreate, initFun wires up the rows, and mLoadData
 * then fetches the list on a worker thread. A main-thread Handler writes the results into the
 * TextViews. Tapping a row opens SearchLocation; onActivityResult geocodes the chosen name within
 * cityName, onGetGeoCodeResult builds a save request from the coordinates, and setAddress sends
 * it. The field mResult is shared by these steps: it first holds the request passed to
 * Helper.HttpGet and then the raw response.
 */
package com.taltatec.carpooling.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import org.json.JSONObject;

public class LineAddress extends Activity implements View.OnClickListener, //
		OnGetGeoCoderResultListener {
	LinearLayout line_j;
	TextView line_j1;
	private LinearLayout line_gs;
	private TextView line_gs1;
	private LinearLayout line_lj;
	private TextView line_lj1;
	private LinearLayout line_xx;
	private TextView line_xx1;
	private Intent mIntent;
	/**
	 * Created in onCreate and released in onDestroy; its geocode results come back through
	 * onGetGeoCodeResult on this activity.
	 */
	private GeoCoder mSearch = null;
	private int currResultCode = 0;// 记录此次查询结果的请求代码
	private String currResultName = "";// 记录此次查询的地址
	private Dialog mDialog;
	private String user_id,cityName;
	private SharedPreferences spf;
	private Toast toast;
	/**
	 * Holds the request built by Helper, then is overwritten by the worker thread with the
	 * server's response, which the Handler reads afterwards.
	 */
	String mResult;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_address);
		mSearch = GeoCoder.newInstance();
		//通过注册回调来接收geo查询结果
		mSearch.setOnGetGeoCodeResultListener(this);
		spf = this.getSharedPreferences("mConfig", Activity.MODE_PRIVATE);
		// A currType of 0 takes the id under "id", and any other value takes "siji_id"; both
		// default to "1" when missing.
		if(spf.getInt("currType",0)==0){
			user_id = spf.getString("id", "1");
		}else{
			user_id = spf.getString("siji_id", "1");
		}	
		Log.i("cc", "getIntent:"+getIntent().getExtras());
		// initFun reads cityName from these extras, so the launching Intent must carry a Bundle.
		initFun(getIntent().getExtras());
	}
	private void initFun(Bundle mBundle) {
		cityName = mBundle.getString("cityName");
		// 返回主页按钮
		LinearLayout mLeftbtn = (LinearLayout) this.findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LineAddress.this.finish();
			}
		});
		line_j = (LinearLayout) this.findViewById(R.id.home1);
		line_j1 = (TextView) this.findViewById(R.id.home);
		line_j.setOnClickListener(this);
		line_gs = (LinearLayout) this.findViewById(R.id.gongsi1);
		line_gs1 = (TextView) this.findViewById(R.id.gongsi);
		line_gs.setOnClickListener(this);
		line_xx = (LinearLayout) this.findViewById(R.id.xuexiao1);
		line_xx1 = (TextView) this.findViewById(R.id.xuexiao);
		line_xx.setOnClickListener(this);
		line_lj = (LinearLayout) this.findViewById(R.id.laojia1);
		line_lj1 = (TextView) this.findViewById(R.id.laojia);
		line_lj.setOnClickListener(this);
		mLoadData();
	}
	/*
	 * 获取历史地址 
	 */
	private void mLoadData() {
		mDialog = Helper.createLoadingDialog(LineAddress.this, "正在读取数据,请稍后...");
		mDialog.show();
		// Only the request is stored here; the worker thread below replaces it with the response
		// before the Handler parses it.
		mResult = Helper.get_changyong_dz_lb(user_id);
		// 创建Handler，并重写handleMessage(Message msg)方法。
		Handler mLoadDataHandler = new Handler() {
			private JSONObject jsonObj;
			public void handleMessage(Message msg) {
				// 请求结束，关闭dialog
				try { 
					// The try swallows the exception when mDialog is already null, so the parsing
					// below still runs.
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {}
				try {
					// A worker failure (what 2) is sent into the same catch as parse errors, so it
					// only logs and leaves the rows unchanged.
					if (msg.what == 2)
						throw new Exception();	
					jsonObj = new JSONObject(mResult);
					// A cydzb_jg of 0 skips filling every row.
					if (jsonObj.getInt("cydzb_jg") == 0)
						throw new Exception();
					String jia = jsonObj.getJSONObject("items").getString("jia").trim();
					// Blank values and the text "null", which getString returns for a JSON null,
					// keep the row's existing placeholder text.
					if(!jia.equals("null") && jia.length()>0)
						line_j1.setText(jia);
					String gongsi = jsonObj.getJSONObject("items").getString("gongsi").trim();
					if(!gongsi.equals("null") && gongsi.length()>0)
						line_gs1.setText(gongsi);
					String xuexiao = jsonObj.getJSONObject("items").getString("xuexiao").trim();
					if(!xuexiao.equals("null") && xuexiao.length()>0)
						line_xx1.setText(xuexiao);
					String laojia = jsonObj.getJSONObject("items").getString("laojia").trim();
					if(!laojia.equals("null") && laojia.length()>0)
						line_lj1.setText(laojia);
				} catch (Exception e) {
					mLog("解析地址出错："+e.getMessage());
				}
			}
		};
		// 启动线程发送网络请求 
		new Thread(new Runnable() {
			public void run() {
				try {
					mResult = Helper.HttpGet(mResult);
					// A trimmed response of one character or less, such as "" or "0", or the word
					// "unknown", counts as a failure and sends message 2.
					if (mResult.toString().trim().length() <= 1|| mResult.equals("unknown"))
						throw new Exception();
					mLog("获取地址返回："+mResult);
					// The message is sent only after mResult holds the response, so handleMessage
					// parses the reply rather than the request.
					mLoadDataHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mLoadDataHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}
	/**
	 * Expects mResult to already hold the save request from onGetGeoCodeResult and mDialog to be
	 * the dialog shown in onActivityResult, which this Handler closes.
	 */
	private void setAddress() {
		mLog("保存地址请求："+mResult);
		// 创建Handler，并重写handleMessage(Message msg)方法。
		Handler mSetAddressHandler = new Handler() {
			private JSONObject jsonObj;
			public void handleMessage(Message msg) {
				// 请求结束，关闭dialog
				try { 
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {}
				try {
					if (msg.what == 2)
						throw new Exception();	
					jsonObj = new JSONObject(mResult);
					// The save reply uses the key cydz_jg; a value of 0, a missing key or a
					// network failure all show the failure toast.
					if (jsonObj.getInt("cydz_jg") == 0)
						throw new Exception();
					mToash("设置成功");
				} catch (Exception e) {
					mToash("设置失败，请重试");
				}
			}
		};
		// 启动线程发送网络请求 
		new Thread(new Runnable() {
			public void run() {
				try {
					mResult = Helper.HttpGet(mResult);
					if (mResult.toString().trim().length() <= 1|| mResult.equals("unknown"))
						throw new Exception();
					mLog("保存地址返回："+mResult);
					mSetAddressHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mSetAddressHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}
	/**
	 * Any previous toast is cancelled first, so a new message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private void mToash(Object msg) {
		if (toast != null) { 
			toast.cancel(); 
			toast = null; 
		}  
		toast = Toast.makeText(LineAddress.this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}
	private void mLog(String msg){
		Log.d("Substation", msg);
	}
	@Override
	public void onClick(View arg0) {
		// Every case opens SearchLocation with the same extras; only the row and the code differ:
		// home 10, company 11, school 16, hometown 14, used both as the request code and as the
		// "type" extra.
		switch (arg0.getId()) {
		case R.id.home1:
			mIntent = new Intent();
			mIntent.setClass(LineAddress.this, com.taltatec.carpooling.passengers.SearchLocation.class);
			// Row text containing 设置 is the unset placeholder, so Helper.searchLocationText is
			// passed instead of the placeholder itself.
			if (line_j1.getText().toString().contains("设置"))
				mIntent.putExtra("locationText", Helper.searchLocationText);
			else 
				mIntent.putExtra("locationText", line_j1.getText());
			mIntent.putExtra("cityName",cityName);
			mIntent.putExtra("type", 10);
			startActivityForResult(mIntent, 10);
			break;
		case R.id.gongsi1:
			mIntent = new Intent();
			mIntent.setClass(LineAddress.this, com.taltatec.carpooling.passengers.SearchLocation.class);
			if (line_gs1.getText().toString().contains("设置"))
				mIntent.putExtra("locationText", Helper.searchLocationText);
			else 
				mIntent.putExtra("locationText", line_gs1.getText());
			mIntent.putExtra("cityName",cityName);
			mIntent.putExtra("type", 11);
			startActivityForResult(mIntent, 11);
			break;
		case R.id.xuexiao1:
			mIntent = new Intent();
			mIntent.setClass(LineAddress.this, com.taltatec.carpooling.passengers.SearchLocation.class);
			if (line_xx1.getText().toString().contains("设置"))
				mIntent.putExtra("locationText", Helper.searchLocationText);
			else 
				mIntent.putExtra("locationText", line_xx1.getText());
			mIntent.putExtra("cityName",cityName);
			mIntent.putExtra("type", 16);
			startActivityForResult(mIntent, 16);
			break;
		case R.id.laojia1:
			mIntent = new Intent();
			mIntent.setClass(LineAddress.this, com.taltatec.carpooling.passengers.SearchLocation.class);
			if (line_lj1.getText().toString().contains("设置"))
				mIntent.putExtra("locationText", Helper.searchLocationText);
			else 
				mIntent.putExtra("locationText", line_lj1.getText());
			mIntent.putExtra("cityName",cityName);
			mIntent.putExtra("type", 14);
			startActivityForResult(mIntent, 14);
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null Intent, such as when the user backs out of the search, leaves the rows and server
		// untouched.
		if (data != null) {
			mDialog = Helper.createLoadingDialog(LineAddress.this, "数据保存中...");
			mDialog.show();
			Bundle mBundle = data.getExtras();
			currResultCode = resultCode;
			// The returned Intent must carry locationText; the name is kept in currResultName
			// until the geocode callback arrives.
			currResultName = mBundle.get("locationText").toString();// 得到地址的名称
			// 按城市和地址发起查询
			mSearch.geocode(new GeoCodeOption().city(cityName).address(currResultName));
		}
	}
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// Rejects a null result, any search error, a missing location, or a latitude below 3.0 or
		// longitude below 5.0; only this branch closes the dialog, since the other branch leaves
		// it to setAddress.
		if (result == null|| result.error != SearchResult.ERRORNO.NO_ERROR || result.getLocation() == null|| result.getLocation().latitude < 3.0|| result.getLocation().longitude < 5.0) {
			Toast.makeText(LineAddress.this, "抱歉，请重新选择地址", Toast.LENGTH_LONG).show();
			try { 
				mDialog.cancel();
				mDialog = null;
			} catch (Exception e) {}
		}else{
			// Switches on the result code that SearchLocation set, not the request code sent in
			// onClick: 12 home, 13 company, 15 hometown, 17 school.
			switch (currResultCode) {
			case 12:// 家
				line_j1.setText(currResultName);
				// The save request takes the field key "jia" and passes longitude before latitude,
				// both as decimal strings.
				mResult = Helper.get_changyong_dz(user_id, currResultName,"jia", String.valueOf(result.getLocation().longitude),String.valueOf(result.getLocation().latitude));
				break; 
			case 13:// 公司
				line_gs1.setText(currResultName);
				mResult = Helper.get_changyong_dz(user_id, currResultName,"gongsi", String.valueOf(result.getLocation().longitude),String.valueOf(result.getLocation().latitude));
				break; 
			case 15:// 老家
				line_lj1.setText(currResultName);
				mResult = Helper.get_changyong_dz(user_id, currResultName,"laojia", String.valueOf(result.getLocation().longitude),String.valueOf(result.getLocation().latitude));
				break; 
			case 17:// 学校
				line_xx1.setText(currResultName);
				mResult = Helper.get_changyong_dz(user_id, currResultName,"xuexiao", String.valueOf(result.getLocation().longitude),String.valueOf(result.getLocation().latitude));
				break; 
			}
			// Called for every successful geocode; it sends whatever request mResult currently
			// holds.
			setAddress();
		}
	}
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {}

	/**
	 * 退出时释放地址检索
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the geocoder created in onCreate once the activity is gone.
		mSearch.destroy();
	}
}

/*
 * Lets a user add or edit a fixed carpool route: start, end, two times, and either a seat count
 * (passenger) or a fee plus two waypoints (driver), each place kept both as field text and as a
 * Baidu LatLng. On start it reads the role and user ID from preferences, prefills the form when
 * the extras carry a line_id of 1 or more, and loads saved addresses on a worker thread into the
 * picker arrays. Tapping a place field offers those saved addresses or opens SearchLocation. A
 * returned address is geocoded, and the callback stores the point in the slot that isState names.
 * Submit validates the form, builds an add or modify request, sends it on a thread and lets a
 * main-thread Handler parse the JSON reply.
 */
package com.taltatec.carpooling.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taltatec.carpooling.R;
import com.taltatec.carpooling.passengers.SearchLocation;
import com.taltatec.entity.Helper;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Acts as the click listener for every form field and as the geocoder's result listener, so both
 * paths write into the same point fields below.
 */
public class LineAdd extends Activity implements View.OnClickListener,
		OnGetGeoCoderResultListener {
	/**
	 * Preferences file mConfig, read in initFun for currType and the user ID.
	 */
	private SharedPreferences spf;
	private TextView line_add_begin, line_add_end, line_add_time_begin,
			line_add_time_end, line_add_submit, line_add_center1,
			line_add_center2;
	private EditText line_add_pcf, line_add_zw;
	private Dialog mDialog;
	/**
	 * mResult first holds the request built by Helper and then, after Helper.HttpGet on a worker
	 * thread, the raw reply that a Handler parses; both the address load and the save reuse it
	 * this way.
	 */
	private String mResult, user_id;
	private Toast toast;
	private Intent mIntent;
	private LinearLayout line_add_pcf_bg, line_add_zw_bg, line_add_center_bg;
	private String cityName;
	/**
	 * currType 0 selects the passenger form and 1 the driver form, copied from preferences.
	 * line_id 0 means add mode and 1 or more edit mode; it also picks the reply key and whether
	 * result code 13 is returned.
	 */
	private int currType = 0, line_id = 0;
	/**
	 * Six picker labels: indexes 0 to 3 are saved addresses or a 未设置 label, 4 opens manual search
	 * and 5 cancels. It is null when loading failed, and then place taps open search directly.
	 */
	private String[] mLineItem = null;
	/**
	 * Coordinates for picker indexes 0 to 4, where WD supplies the latitude argument of LatLng and
	 * JD the longitude; unset entries hold 0. Index 5 has no slot because the cancel branch never
	 * reads one.
	 */
	private double[] mLineItemJD = null, mLineItemWD = null;
	/**
	 * Route points, where null means not chosen; mSave rejects a null start or end in both roles,
	 * and null waypoints in driver mode.
	 */
	LatLng begin = null, end = null, center1 = null, center2 = null;
	/**
	 * Names the point the pending geocode fills: 1 begin, 2 end, 3 center1, 4 center2. It is set
	 * in onActivityResult just before each geocode call.
	 */
	private int isState = 1;
	private GeoCoder mSearch;
	private boolean isPostState = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_add);
		// 地理编码搜索模块
		mSearch = GeoCoder.newInstance();
		// Results arrive in onGetGeoCodeResult; the geocoder is released in onDestroy.
		mSearch.setOnGetGeoCodeResultListener(this);
		// 读取配置并初始化
		spf = getSharedPreferences("mConfig", MODE_PRIVATE);
		// initFun calls getString on the bundle without a null check, so the starting Intent must
		// carry extras.
		initFun(this.getIntent().getExtras());
	}

	/**
	 * Binds the views, picks the form variant by role, prefills edit data and then starts the
	 * saved-address load. spf must already be open because the role and ID are read from it.
	 */
	private void initFun(Bundle mBundle) {
		// 获取传递值
		cityName = mBundle.getString("cityName");

		// 返回
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In edit mode the caller gets result code 13 even when the user backs out without
				// saving.
				if (line_id != 0)
					LineAdd.this.setResult(13);
				finish();
			}
		});

		// 出发地
		line_add_begin = (TextView) findViewById(R.id.line_add_begin);
		line_add_begin.setOnClickListener(this);
		// 目的地
		line_add_end = (TextView) findViewById(R.id.line_add_end);
		line_add_end.setOnClickListener(this);
		// 每程费用
		line_add_pcf = (EditText) findViewById(R.id.line_add_pcf);
		// 座位数量
		line_add_zw = (EditText) findViewById(R.id.line_add_zw);
		// 开始时间
		line_add_time_begin = (TextView) findViewById(R.id.line_add_time_begin);
		line_add_time_begin.setOnClickListener(this);
		// 结束时间
		line_add_time_end = (TextView) findViewById(R.id.line_add_time_end);
		line_add_time_end.setOnClickListener(this);
		// 提交
		line_add_submit = (TextView) findViewById(R.id.line_add_submit);
		line_add_submit.setOnClickListener(this);
		// 途经点1
		line_add_center1 = (TextView) findViewById(R.id.line_add_center1);
		line_add_center1.setOnClickListener(this);
		// 途经点2
		line_add_center2 = (TextView) findViewById(R.id.line_add_center2);
		line_add_center2.setOnClickListener(this);

		line_add_pcf_bg = (LinearLayout) findViewById(R.id.line_add_pcf_bg);
		line_add_zw_bg = (LinearLayout) findViewById(R.id.line_add_zw_bg);
		line_add_center_bg = (LinearLayout) findViewById(R.id.line_add_center_bg);

		// Both time pickers start at the current hour and minute; edit mode changes only the time
		// text, not these values.
		c = Calendar.getInstance();
		mHour1 = mHour2 = c.get(Calendar.HOUR_OF_DAY);
		mMinute1 = mMinute2 = c.get(Calendar.MINUTE);

		// Role 0 shows the seat field and reads the ID from key id; any other value shows the fee
		// and waypoint fields and reads siji_id. Both default the ID to 1.
		if (spf.getInt("currType", 0) == 0) {
			user_id = spf.getString("id", "1"); // 用户ID
			line_add_zw_bg.setVisibility(View.VISIBLE);
		} else {
			currType = 1;
			user_id = spf.getString("siji_id", "1"); // 用户ID
			line_add_pcf_bg.setVisibility(View.VISIBLE);
			line_add_center_bg.setVisibility(View.VISIBLE);
		}
		// 修改
		try {
			// A missing or non-numeric line_id throws here, and the empty catch leaves line_id at
			// 0, so the screen runs in add mode. A failed coordinate parse stops the block
			// partway: for example, missing waypoint values leave begin and end set but center1
			// and center2 null.
			mLog(mBundle.getString("line_id"));
			line_id = Integer.valueOf(mBundle.getString("line_id"));
			if (line_id >= 1) {
				// 线路信息
				line_add_begin.setText(mBundle.getString("begin"));
				line_add_end.setText(mBundle.getString("end"));
				line_add_pcf.setText(mBundle.getString("pcf"));
				line_add_zw.setText(mBundle.getString("xuqiu_zws"));
				line_add_time_begin.setText(mBundle.getString("tb"));
				line_add_time_end.setText(mBundle.getString("te"));
				line_add_center1.setText(mBundle.getString("tj1_name"));
				line_add_center2.setText(mBundle.getString("tj2_name"));
				// 各点坐标
				begin = new LatLng(Double.valueOf(mBundle.getString("qw")),
						Double.valueOf(mBundle.getString("qj")));
				end = new LatLng(Double.valueOf(mBundle.getString("zw")),
						Double.valueOf(mBundle.getString("zj")));
				center1 = new LatLng(Double.valueOf(mBundle.getString("tw1")),
						Double.valueOf(mBundle.getString("tj1")));
				center2 = new LatLng(Double.valueOf(mBundle.getString("tw2")),
						Double.valueOf(mBundle.getString("tj2")));
			}
		} catch (Exception e) {
		}
		// Runs in both modes, so the saved-address picker is also ready while editing.
		mLoadData();
	}

	/**
	 * Builds the request on the UI thread, sends it on a worker thread, and parses the reply in a
	 * Handler created here on the UI thread, so the picker arrays are only written on that thread.
	 * Without a network it only shows a toast, and mLineItem stays null.
	 */
	private void mLoadData() {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			mDialog = Helper.createLoadingDialog(LineAdd.this, "正在读取数据,请稍后...");
			mDialog.show();
			mResult = Helper.get_changyong_dz_lb(user_id);
			/**
			 * 处理线程返回信息
			 */
			Handler mLoadDataHandler = new Handler() {
				private JSONObject jsonObj;

				// what 2 marks a transport failure from the worker, and 1 means mResult holds a
				// reply. Any exception, including a cydzb_jg of 0 or a missing key, sets mLineItem
				// to null, which turns the picker off.
				@Override
				public void handleMessage(Message msg) {
					// The loading dialog is dismissed first whatever the outcome; the try covers
					// the case where it is already null.
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e) {
					}
					try {
						if (msg.what == 2)
							throw new Exception();
						jsonObj = new JSONObject(mResult);
						if (jsonObj.getInt("cydzb_jg") == 0)
							throw new Exception();
						mLineItem = new String[6];
						mLineItemJD = new double[5];
						mLineItemWD = new double[5];
						String jia = jsonObj.getJSONObject("items")
								.getString("jia").trim();
						// The server may send the text null for an unset address. For example, jia
						// equal to null or blank gives the label 未设置家地址 with coordinates 0, and
						// the picker then refuses to select it.
						if (jia.equals("null") || jia.length() == 0) {
							mLineItem[0] = "未设置家地址";
							mLineItemJD[0] = 0;
							mLineItemWD[0] = 0;
						} else {
							mLineItem[0] = jia;
							mLineItemJD[0] = Double.valueOf(jsonObj.getJSONObject("items").getString("jia_jingdu").trim());
							mLineItemWD[0] = Double.valueOf(jsonObj.getJSONObject("items").getString("jia_weidu").trim());
						}
						String gongsi = jsonObj.getJSONObject("items")
								.getString("gongsi").trim();
						if (gongsi.equals("null") || gongsi.length() == 0) {
							mLineItem[1] = "未设置公司地址";
							mLineItemJD[1] = 0;
							mLineItemWD[1] = 0;
						} else {
							mLineItem[1] = gongsi;
							mLineItemJD[1] = Double.valueOf(jsonObj
									.getJSONObject("items").getString(
											"gongsi_jingdu").trim());
							mLineItemWD[1] = Double.valueOf(jsonObj
									.getJSONObject("items").getString(
											"gongsi_weidu").trim());
						}
						String xuexiao = jsonObj.getJSONObject("items")
								.getString("xuexiao").trim();
						if (xuexiao.equals("null") || xuexiao.length() == 0) {
							mLineItem[2] = "未设置学校地址";
							mLineItemJD[2] = 0;
							mLineItemWD[2] = 0;
						} else {
							mLineItem[2] = xuexiao;
							mLineItemJD[2] = Double.valueOf(jsonObj
									.getJSONObject("items").getString(
											"xuexiao_jingdu").trim());
							mLineItemWD[2] = Double.valueOf(jsonObj
									.getJSONObject("items").getString(
											"xuexiao_weidu").trim());
						}
						String laojia = jsonObj.getJSONObject("items")
								.getString("laojia").trim();
						if (laojia.equals("null") || laojia.length() == 0) {
							mLineItem[3] = "未设置老家地址";
							mLineItemJD[3] = 0;
							mLineItemWD[3] = 0;
						} else {
							mLineItem[3] = laojia;
							mLineItemJD[3] = Double.valueOf(jsonObj
									.getJSONObject("items").getString(
											"laojia_jingdu").trim());
							mLineItemWD[3] = Double.valueOf(jsonObj
									.getJSONObject("items").getString(
											"laojia_weidu").trim());
						}
						// The click handlers match index 4 by its exact text to open manual search
						// and index 5 by the text 取消, so these labels must stay in step with those
						// checks.
						mLineItem[4] = "点击输入地址";
						mLineItemJD[4] = 0;
						mLineItemWD[4] = 0;
						mLineItem[5] = "取消";
					} catch (Exception e) {
						mLineItem = null;
					}
				}
			};

			/**
			 * 开启线程获取数据
			 */
			new Thread(new Runnable() {
				public void run() {
					try {
						// Replaces the request in mResult with the reply. A reply of at most one
						// character after trimming, the text unknown, or any thrown error is
						// reported as message 2.
						mResult = Helper.HttpGet(mResult);
						if (mResult.toString().trim().length() <= 1
								|| mResult.equals("unknown"))
							throw new Exception();
						mLog("获取地址返回：" + mResult);
						mLoadDataHandler.obtainMessage(1).sendToTarget();
					} catch (Exception e) {
						mLoadDataHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Closes the list dialog by setting the private mShowing flag, found through reflection on the
	 * dialog class's superclass, back to true and then dismissing. This undoes an earlier keep. If
	 * the field lookup throws, the exception is ignored and dismiss is never called.
	 */
	private void setDialogInterFaceClose(DialogInterface mDialogInterface) {
		try {
			Field field = mDialogInterface.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(mDialogInterface, true);
			mDialogInterface.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets mShowing to false, so the dismiss that AlertDialog performs after a list item click
	 * finds the dialog not showing and leaves it open for another choice.
	 */
	private void setDialogInterFaceKeep(DialogInterface mDialogInterface) {
		try {
			Field field = mDialogInterface.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(mDialogInterface, false);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.line_add_begin:// 出发1
			// When saved addresses are loaded, a list dialog offers them; otherwise the search
			// screen opens at once. The same flow repeats for both waypoints and the end field
			// below.
			if (mLineItem != null) {
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle("请选择常用地址")
						.setItems(mLineItem,
								new DialogInterface.OnClickListener() {

									@SuppressWarnings({ "static-access" })
									@Override
									public void onClick(DialogInterface dialog,
											final int which) {
										try {
											// The order of checks matters. Cancel closes the list;
											// an 未设置 entry shows a toast and keeps the list open;
											// anything else closes it and either opens search
											// (index 4's text) or stores the label with its saved
											// point. For example, picking index 1 sets begin to
											// LatLng(mLineItemWD[1], mLineItemJD[1]) with no
											// geocode.
											if (mLineItem[which].toString()
													.contains("取消")) {
												setDialogInterFaceClose(dialog);
											} else if (mLineItem[which]
													.toString().contains("未设置")) {
												mToash("不能选择,因为您还"
														+ mLineItem[which]
																.toString());
												setDialogInterFaceKeep(dialog);
											} else {
												setDialogInterFaceClose(dialog);
												mLog(mLineItem[which]);
												mLog(mLineItemJD[which] + "");
												mLog(mLineItemWD[which] + "");
												if (mLineItem[which]
														.toString().equals(
																"点击输入地址"))
													mBeginAddress();
												else {
													line_add_begin
															.setText(mLineItem[which]
																	.toString());
													begin = new LatLng(
															mLineItemWD[which],
															mLineItemJD[which]);
												}
											}
										} catch (Exception e) {
											// Any exception while handling the pick falls back to
											// manual search for the same field.
											mToash("无法选择该地址，请输入地址");
											mBeginAddress();
										}
									}
								}).show();
			} else {
				mBeginAddress();
			}
			break;
		case R.id.line_add_center1:// 途经点1
			// Same picker flow as the start field, writing center1 and falling back to search with
			// request code 14.
			if (mLineItem != null) {
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle("请选择常用地址")
						.setItems(mLineItem,
								new DialogInterface.OnClickListener() {

									@SuppressWarnings({ "static-access" })
									@Override
									public void onClick(DialogInterface dialog,
											final int which) {
										try {
											if (mLineItem[which].toString()
													.contains("取消")) {
												setDialogInterFaceClose(dialog);
											} else if (mLineItem[which]
													.toString().contains("未设置")) {
												mToash("不能选择,因为您还"
														+ mLineItem[which]
																.toString());
												setDialogInterFaceKeep(dialog);
											} else {
												setDialogInterFaceClose(dialog);
												mLog(mLineItem[which]);
												mLog(mLineItemJD[which] + "");
												mLog(mLineItemWD[which] + "");
												if (mLineItem[which]
														.toString().equals(
																"点击输入地址"))
													mCenter1Address();
												else {
													line_add_center1
															.setText(mLineItem[which]
																	.toString());
													center1 = new LatLng(
															mLineItemWD[which],
															mLineItemJD[which]);
												}
											}
										} catch (Exception e) {
											mToash("无法选择该地址，请输入地址");
											mCenter1Address();
										}
									}
								}).show();
			} else {
				mCenter1Address();
			}
			break;
		case R.id.line_add_center2:// 途经点2
			// Same picker flow, writing center2 and falling back to search with request code 16.
			if (mLineItem != null) {
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle("请选择常用地址")
						.setItems(mLineItem,
								new DialogInterface.OnClickListener() {

									@SuppressWarnings({ "static-access" })
									@Override
									public void onClick(DialogInterface dialog,
											final int which) {
										try {
											if (mLineItem[which].toString()
													.contains("取消")) {
												setDialogInterFaceClose(dialog);
											} else if (mLineItem[which]
													.toString().contains("未设置")) {
												mToash("不能选择,因为您还"
														+ mLineItem[which]
																.toString());
												setDialogInterFaceKeep(dialog);
											} else {
												setDialogInterFaceClose(dialog);
												mLog(mLineItem[which]);
												mLog(mLineItemJD[which] + "");
												mLog(mLineItemWD[which] + "");
												if (mLineItem[which]
														.toString().equals(
																"点击输入地址"))
													mCenter2Address();
												else {
													line_add_center2
															.setText(mLineItem[which]
																	.toString());
													center2 = new LatLng(
															mLineItemWD[which],
															mLineItemJD[which]);
												}
											}
										} catch (Exception e) {
											mToash("无法选择该地址，请输入地址");
											mCenter2Address();
										}
									}
								}).show();
			} else {
				mCenter2Address();
			}
			break;
		case R.id.line_add_end:// 目的1
			// Same picker flow, writing end and falling back to search with request code 11.
			if (mLineItem != null) {
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle("请选择常用地址")
						.setItems(mLineItem,
								new DialogInterface.OnClickListener() {

									@SuppressWarnings({ "static-access" })
									@Override
									public void onClick(DialogInterface dialog,
											final int which) {
										try {
											if (mLineItem[which].toString()
													.contains("取消")) {
												setDialogInterFaceClose(dialog);
											} else if (mLineItem[which]
													.toString().contains("未设置")) {
												mToash("不能选择,因为您还"
														+ mLineItem[which]
																.toString());
												setDialogInterFaceKeep(dialog);
											} else {
												setDialogInterFaceClose(dialog);
												mLog(mLineItem[which]);
												mLog(mLineItemJD[which] + "");
												mLog(mLineItemWD[which] + "");
												if (mLineItem[which]
														.toString().equals(
																"点击输入地址"))
													mEndAddress();
												else {
													line_add_end
															.setText(mLineItem[which]
																	.toString());
													end = new LatLng(
															mLineItemWD[which],
															mLineItemJD[which]);
												}
											}
										} catch (Exception e) {
											mToash("无法选择该地址，请输入地址");
											mEndAddress();
										}
									}
								}).show();
			} else {
				mEndAddress();
			}
			break;
		case R.id.line_add_time_begin:

			// Opens a 24-hour picker seeded with the last chosen start time. The text leaves the
			// hour unpadded and pads the minute, so 7 and 5 give 7:05 and midnight gives 0:00.
			TimePickerDialog time1 = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							mHour1 = hourOfDay;
							mMinute1 = minute;
							line_add_time_begin.setText(new StringBuilder()
									.append(mHour1).append(":")
									.append(mMinute1 < 10 ? ("0" + mMinute1)
											: mMinute1));
						}
					}, mHour1, mMinute1, true);
			time1.show();

			break;
		case R.id.line_add_time_end:
			// Same as the start time, using mHour2 and mMinute2.
			TimePickerDialog time2 = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							mHour2 = hourOfDay;
							mMinute2 = minute;
							line_add_time_end.setText(new StringBuilder()
									.append(mHour2).append(":")
									.append(mMinute2 < 10 ? ("0" + mMinute2)
											: mMinute2));
						}
					}, mHour2, mMinute2, true);
			time2.show();
			break;
		case R.id.line_add_submit:
			mSave();
			break;
		}
	}

	/**
	 * Picker state, with index 1 for the start time and 2 for the end time. These values are set
	 * from the current time in initFun and updated on each pick.
	 */
	private Calendar c;
	int mHour1;
	int mHour2;
	int mMinute1;
	int mMinute2;

	/**
	 * Opens SearchLocation for the start point with request code and type 10. It seeds the search
	 * with the field text, or with Helper.searchLocationText while the text still contains 选择. The
	 * address comes back through onActivityResult.
	 */
	private void mBeginAddress() {
		mIntent = new Intent();
		mIntent.setClass(LineAdd.this, SearchLocation.class);
		if (line_add_begin.getText().toString().contains("选择")) {
			mIntent.putExtra("locationText", Helper.searchLocationText);
		} else {
			mIntent.putExtra("locationText", line_add_begin.getText());
		}
		mIntent.putExtra("cityName", cityName);
		mIntent.putExtra("type", 10);
		startActivityForResult(mIntent, 10);
	}

	/**
	 * Same as mBeginAddress for waypoint 1, with request code and type 14.
	 */
	private void mCenter1Address() {
		mIntent = new Intent();
		mIntent.setClass(LineAdd.this, SearchLocation.class);
		if (line_add_center1.getText().toString().contains("选择")) {
			mIntent.putExtra("locationText", Helper.searchLocationText);
		} else {
			mIntent.putExtra("locationText", line_add_center1.getText());
		}
		mIntent.putExtra("cityName", cityName);
		mIntent.putExtra("type", 14);
		startActivityForResult(mIntent, 14);
	}

	/**
	 * Same as mBeginAddress for waypoint 2, with request code and type 16.
	 */
	private void mCenter2Address() {
		mIntent = new Intent();
		mIntent.setClass(LineAdd.this, SearchLocation.class);
		if (line_add_center2.getText().toString().contains("选择")) {
			mIntent.putExtra("locationText", Helper.searchLocationText);
		} else {
			mIntent.putExtra("locationText", line_add_center2.getText());
		}
		mIntent.putExtra("cityName", cityName);
		mIntent.putExtra("type", 16);
		startActivityForResult(mIntent, 16);
	}

	/**
	 * Same as mBeginAddress for the end point, with request code and type 11.
	 */
	private void mEndAddress() {
		mIntent = new Intent();
		mIntent.setClass(LineAdd.this, SearchLocation.class);
		if (line_add_end.getText().toString().contains("选择")) {
			mIntent.putExtra("locationText", Helper.searchLocationText);
		} else {
			mIntent.putExtra("locationText", line_add_end.getText());
		}
		mIntent.putExtra("cityName", cityName);
		mIntent.putExtra("type", 11);
		startActivityForResult(mIntent, 11);
	}

	/**
	 * Cancels any toast still showing, so a new message replaces it instead of queueing behind it.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(LineAdd.this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Validates the start, then the end, then the times, then the role fields, stopping with a
	 * toast at the first failure. Only after all checks pass does it build the add or modify
	 * request, show a saving dialog and send the request the same way mLoadData does.
	 */
	private void mSave() {
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash(Helper.NO_INTERNET_CONNECTION);
		} else {
			// A field still showing placeholder text with 选择, with one character or less after
			// trimming, or without a point (its geocode failed, or an edit passed none), counts as
			// not chosen.
			if (line_add_begin.getText().toString().contains("选择")
					|| line_add_begin.getText().toString().trim().length() <= 1
					|| begin == null) {
				mToash("请选择出发地");
				return;
			}
			if (line_add_end.getText().toString().contains("选择")
					|| line_add_end.getText().toString().trim().length() <= 1
					|| end == null) {
				mToash("请选择目的地");
				return;
			}
			// The picker never writes 00:00 because it leaves the hour unpadded, so this check
			// only catches time text that did not come from a picker, such as text prefilled from
			// edit extras.
			if (line_add_time_begin.getText().toString().contains("00:00"))
				mToash("请设置起始时间");
			else if (line_add_time_end.getText().toString().contains("00:00"))
				mToash("请设置结束时间");
			else {
				if (currType == 0) {// 乘客
					// A seat count that is blank, 0 or contains a minus sign is rejected before
					// Helper.isPrice checks the format. For example, -2 fails on the minus, while
					// 3 goes on to isPrice.
					if (line_add_zw.getText().toString().trim().length() == 0) {
						mToash("请输入需要的座位数(1人/个)");
						return;
					}
					if (line_add_zw.getText().toString().trim().equals("0")
							|| line_add_zw.getText().toString().trim()
									.contains("-")) {
						mToash("座位数不能少于1个(1人/个)");
						return;
					}
					if (!Helper.isPrice(line_add_zw.getText().toString().trim())) {
						mToash("您输入的座位数无效");
						return;
					} else {
						// Passenger requests send empty strings for the four waypoint coordinates
						// and the two waypoint names. Each point's longitude goes before its
						// latitude.
						if (line_id == 0)// 添加
							mResult = Helper.get_chuxing_lx_add(user_id,
									line_add_begin.getText().toString().trim(),
									line_add_end.getText().toString().trim(),
									line_add_time_begin.getText().toString()
											.trim(),
									line_add_time_end.getText().toString()
											.trim(),
									line_add_pcf.getText().toString().trim(),
									line_add_zw.getText().toString().trim(),
									String.valueOf(currType),
									String.valueOf(begin.longitude), String
											.valueOf(begin.latitude), String
											.valueOf(end.longitude), String
											.valueOf(end.latitude), "", "", "",
									"",
									"", "", cityName);
						else
							// 修改
							mResult = Helper.get_chuxing_lx_mod(
									String.valueOf(line_id),
									user_id,
									line_add_begin.getText().toString().trim(),
									line_add_end.getText().toString().trim(),
									line_add_time_begin.getText().toString()
											.trim(),
									line_add_time_end.getText().toString()
											.trim(),
									line_add_pcf.getText().toString().trim(),
									line_add_zw.getText().toString().trim(),
									String.valueOf(currType),
									String.valueOf(begin.longitude), String
											.valueOf(begin.latitude), String
											.valueOf(end.longitude), String
											.valueOf(end.latitude), "", "", "",
									"", "",
									"", cityName);
					}
				} else {// 司机
					// Drivers must choose both waypoints, using the same placeholder and length
					// rules (and the point rule) as the start and end fields.
					if (line_add_center1.getText().toString().contains("选择")
							|| line_add_center1.getText().toString().trim()
									.length() <= 1 || center1 == null) {
						mToash("请选择途径点1");
						return;
					}
					if (line_add_center2.getText().toString().contains("选择")
							|| line_add_center2.getText().toString().trim()
									.length() <= 1 || center2 == null) {
						mToash("请选择途径点2");
						return;
					}
					// The fee goes through the same blank, zero, minus and isPrice checks as the
					// seat count.
					if (line_add_pcf.getText().toString().trim().length() == 0) {
						mToash("请输入拼车费(元/人)");
						return;
					}
					if (line_add_pcf.getText().toString().trim().equals("0")
							|| line_add_pcf.getText().toString().trim()
									.contains("-")) {
						mToash("拼车费不能少于元(元/人)");
						return;
					}
					if (!Helper.isPrice(line_add_pcf.getText().toString().trim())) {
						mToash("您输入的拼车费无效");
						return;
					} else {
						// Driver requests add both waypoints, each as longitude then latitude,
						// followed by the two waypoint names.
						if (line_id == 0)// 添加
							mResult = Helper.get_chuxing_lx_add(
									user_id,
									line_add_begin.getText().toString().trim(),
									line_add_end.getText().toString().trim(),
									line_add_time_begin.getText().toString()
											.trim(),
									line_add_time_end.getText().toString()
											.trim(),
									line_add_pcf.getText().toString().trim(),
									line_add_zw.getText().toString().trim(),
									String.valueOf(currType),
									String.valueOf(begin.longitude),
									String.valueOf(begin.latitude),
									String.valueOf(end.longitude),
									String.valueOf(end.latitude),
									String.valueOf(center1.longitude),
									String.valueOf(center1.latitude),
									String.valueOf(center2.longitude),
									String.valueOf(center2.latitude),
									line_add_center1.getText().toString()
											.trim(), line_add_center2.getText()
											.toString().trim(), cityName);
						else
							// 修改
							mResult = Helper.get_chuxing_lx_mod(
									String.valueOf(line_id),
									user_id,
									line_add_begin.getText().toString().trim(),
									line_add_end.getText().toString().trim(),
									line_add_time_begin.getText().toString()
											.trim(),
									line_add_time_end.getText().toString()
											.trim(),
									line_add_pcf.getText().toString().trim(),
									line_add_zw.getText().toString().trim(),
									String.valueOf(currType),
									String.valueOf(begin.longitude),
									String.valueOf(begin.latitude),
									String.valueOf(end.longitude),
									String.valueOf(end.latitude),
									String.valueOf(center1.longitude),
									String.valueOf(center1.latitude),
									String.valueOf(center2.longitude),
									String.valueOf(center2.latitude),
									line_add_center1.getText().toString()
											.trim(), line_add_center2.getText()
											.toString().trim(), cityName);
					}
				}

				// Reached only once a request has been built: each failed check above either
				// returns or takes an earlier else branch.
				mDialog = Helper.createLoadingDialog(LineAdd.this,
						"数据保存中...");
				mDialog.show();
				mLog("固定线路维护地址：" + mResult);
				/**
				 * 处理线程返回信息
				 */
				Handler mSaveHandler = new Handler() {
					private JSONObject jsonObj;

					@Override
					public void handleMessage(Message msg) {
						try {
							mDialog.cancel();
							mDialog = null;
						} catch (Exception e) {
						}
						try {
							if (msg.what == 2)
								throw new Exception();
							jsonObj = new JSONObject(mResult);
							// The reply key depends on the mode: lx_jg for add, xiugai_jg for
							// modify. A value of 0 or a parse error shows the failure toast and
							// keeps the form open for a retry. Success closes the screen, and a
							// modify also returns result code 13.
							if (line_id == 0) {
								if (jsonObj.getInt("lx_jg") == 0)
									throw new Exception();
								mToash("固定线路添加成功");
							} else {
								if (jsonObj.getInt("xiugai_jg") == 0)
									throw new Exception();
								mToash("固定线路更新成功");
								LineAdd.this.setResult(13);
							}
							finish();
						} catch (Exception e) {
							mToash("固定线路保存失败，请重试");
						}
					}
				};

				/**
				 * 开启线程提交数据
				 */
				new Thread(new Runnable() {
					public void run() {
						try {
							// Uses the same reply rules as the address load: a reply of at most
							// one character, or the text unknown, counts as a failure.
							mResult = Helper.HttpGet(mResult);
							if (mResult.toString().trim().length() <= 1
									|| mResult.equals("unknown"))
								throw new Exception();
							mLog("固定线路维护返回：" + mResult);
							mSaveHandler.obtainMessage(1).sendToTarget();
						} catch (Exception e) {
							mSaveHandler.obtainMessage(2).sendToTarget();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * All debug output goes to the log tag Substation.
	 */
	private void mLog(String msg) {
		Log.d("Substation", msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// The dialog is created here but not shown; the geocode callback cancels it.
			mDialog = Helper.createLoadingDialog(LineAdd.this, "数据处理中..");
			Bundle mBundle = data.getExtras();
			switch (resultCode) {
			case 12:
				line_add_begin.setText(mBundle.get("locationText").toString());
				isState = 1;
				mSearch.geocode(new GeoCodeOption().city(cityName).address(
						line_add_begin.getText().toString().trim()));
				break;
			case 13:
				line_add_end.setText(mBundle.get("locationText").toString());
				isState = 2;
				mSearch.geocode(new GeoCodeOption().city(cityName).address(
						line_add_end.getText().toString().trim()));
				break;
			case 15:
				line_add_center1.setText(mBundle.get("locationText").toString());
				isState = 3;
				mSearch.geocode(new GeoCodeOption().city(cityName).address(
						line_add_center1.getText().toString().trim()));
				break;
			case 17:
				line_add_center2.setText(mBundle.get("locationText").toString());
				isState = 4;
				mSearch.geocode(new GeoCodeOption().city(cityName).address(
						line_add_center2.getText().toString().trim()));
				break;
			}
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		try {
			// On failure, the field text has already been replaced, so its point is cleared and
			// submit asks for that address again.
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(LineAdd.this, "抱歉，请重新选择地址",
						Toast.LENGTH_LONG).show();
				if (isState == 1) {
					begin = null;
				} else if (isState == 2) {
					end = null;
				} else if (isState == 3) {
					center1 = null;
				} else if (isState == 4) {
					center2 = null;
				}
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				isPostState = false;
			} else {
				// Success overwrites any point set earlier for that field, including one taken
				// from a saved address.
				if (isState == 1) {
					begin = result.getLocation();
				} else if (isState == 2) {
					end = result.getLocation();
				} else if (isState == 3) {
					center1 = result.getLocation();
				} else if (isState == 4) {
					center2 = result.getLocation();
				}
				isPostState = true;
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// Any unexpected error only shows the toast; the points and the dialog stay as they
			// were.
			Toast.makeText(LineAdd.this, "抱歉，请重新选择地址", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * No reverse geocode is ever requested here, so this listener method does nothing.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
	}

	/**
	 * 退出时释放地址检索
	 */
	@Override
	protected void onDestroy() {
		// Releases the geocoder created in onCreate.
		super.onDestroy();
		mSearch.destroy();
	}
}

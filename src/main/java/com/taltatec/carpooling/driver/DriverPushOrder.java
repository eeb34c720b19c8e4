/*
 * Shows the current driver's pushed orders in a list, loaded once when the screen opens. onCreate
 * reads siji_id from the mConfig preferences (default "0"). initFun wires the views and the back
 * button, then calls mLoadData, which fetches over HTTP on a worker thread. The worker fills the
 * shared mOrderData list through mParsingData and sends message 1 (show the list) or 2 (show the
 * no-data text) to a main-thread Handler, which also closes the loading dialog. mOrderAdapter
 * renders each map in mOrderData, showing its start and end place.
 */
package com.taltatec.carpooling.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @Description:司机推送订单
 * 
 */
public class DriverPushOrder extends Activity {

	private ListView driver_push_order_listview;
	private TextView driver_push_order_nodata;
	private SharedPreferences spf;
	private Dialog mDialog;
	/**
	 * Holds the request string from Helper.get_qudingdan_cx until the worker thread replaces it
	 * with the HTTP response body.
	 */
	private String mResult;
	private String siji_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_push_order);
		spf = this.getSharedPreferences("mConfig", MODE_PRIVATE);
		siji_id = spf.getString("siji_id", "0");

		initFun();
	}

	private void initFun() {

		driver_push_order_nodata = (TextView) this
				.findViewById(R.id.driver_push_order_nodata);
		driver_push_order_listview = (ListView) this
				.findViewById(R.id.driver_push_order_listview);

		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mLoadData();
	}

	// 控制台打印
	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	/**
	 * 加载我的推送订单数据
	 */
	private void mLoadData() {
		// With no network only a toast appears: no dialog is shown, no request is sent, and the
		// list and no-data views are left untouched.
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			mDialog = Helper.createLoadingDialog(this, "正在载入数据...");
			mDialog.show();

			mResult = Helper.get_qudingdan_cx(siji_id);
			mLog("我的推送订单请求地址：" + mResult);
			// Created here on the main thread, so handleMessage runs there and may touch the
			// views; message 1 attaches the adapter, message 2 hides the list, and either one
			// closes the dialog.
			final Handler mLoadDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						driver_push_order_listview.setAdapter(mOrderAdapter);
						driver_push_order_listview.setVisibility(View.VISIBLE);
						driver_push_order_nodata.setVisibility(View.GONE);
					}

					if (msg.what == 2) {
						driver_push_order_listview.setVisibility(View.GONE);
						driver_push_order_nodata.setVisibility(View.VISIBLE);
					}

					// If mDialog is already null the exception is swallowed, so the view changes
					// made above still stand.
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e2) {
					}
				}
			};

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mResult = Helper.HttpGet(mResult);
						// A reply that trims to one character or less, or is exactly "unknown",
						// counts as failure; for example a reply of "0" has trimmed length 1 and
						// leads to message 2.
						if ((mResult.toString().trim().length() > 1)
								&& (!mResult.toString().trim()
										.equals("unknown"))) {
							mLog("我的推送订单返回结果:" + mResult);
							// Emptied before parsing so a reload does not append to old rows; if
							// parsing throws part way, the rows added so far stay, and message 2
							// then hides the list.
							mOrderData.clear();
							mParsingData(mResult);
							// A valid reply with an empty items array still ends in the no-data
							// view, because the empty list is thrown as a failure.
							if (mOrderData.size() == 0) {
								throw new Exception();
							}
							mLoadDataHandler.obtainMessage(1).sendToTarget();
						} else {
							throw new Exception();
						}
					} catch (Exception e) {
						mLoadDataHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	// 解析订单JSON数据
	private void mParsingData(String mData) throws Exception {
		// Throws on malformed JSON, on a missing key, or when sijiqudan_jg is "0", and the caller
		// treats each of these as no data.
		JSONObject jsonObj = new JSONObject(mData);

		String sijiqudan_jg = jsonObj.getString("sijiqudan_jg").toString()
				.trim();
		if (sijiqudan_jg.equals("0")) {
			throw new Exception();
		}
		JSONArray mItems = jsonObj.getJSONArray("items");
		JSONObject mItemJsonObj = null;
		// Each item becomes a map of string values; get(...).toString() accepts numbers or strings
		// from the JSON, while a missing key throws and stops the loop.
		for (int i = 0; i < mItems.length(); i++) {
			mItemJsonObj = mItems.getJSONObject(i);

			Map<String, Object> mItem = new HashMap<String, Object>();
			mItem.put("id", mItemJsonObj.get("id").toString());
			mItem.put("xinxi_id", mItemJsonObj.get("xinxi_id").toString());
			mItem.put("fbr_id", mItemJsonObj.get("fbr_id").toString());
			mItem.put("siji_id", mItemJsonObj.get("siji_id").toString());
			mItem.put("baojia", mItemJsonObj.get("baojia").toString());
			mItem.put("qidian", mItemJsonObj.get("qidian").toString());
			mItem.put("zhongdian", mItemJsonObj.get("zhongdian").toString());
			mItem.put("qd_jingdu", mItemJsonObj.getString("qd_jingdu")
					.toString());
			mItem.put("qd_weidu", mItemJsonObj.getString("qd_weidu").toString());
			mItem.put("zd_jingdu", mItemJsonObj.getString("zd_jingdu")
					.toString());
			mItem.put("zd_weidu", mItemJsonObj.getString("zd_weidu").toString());
			mItem.put("leixing", mItemJsonObj.get("leixing").toString());
			mOrderData.add(mItem);
		}

	}

	/**
	 * Shared between the worker thread, which fills it, and the adapter, which reads it on the
	 * main thread after message 1.
	 */
	List<Map<String, Object>> mOrderData = new ArrayList<Map<String, Object>>();
	private BaseAdapter mOrderAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mOrderData.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrderData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A row is inflated only when the ListView has none to recycle; a recycled row has its
			// texts overwritten below.
			if (convertView == null) {
				convertView = LayoutInflater.from(DriverPushOrder.this).inflate(
						R.layout.my_order_item, null);
			}

			TextView begin = ((TextView) convertView
					.findViewById(R.id.my_order_item_begin));
			TextView end = ((TextView) convertView
					.findViewById(R.id.my_order_item_end));
			TextView time = ((TextView) convertView
					.findViewById(R.id.my_order_item_time));
			TextView state = ((TextView) convertView
					.findViewById(R.id.my_order_item_state));

			begin.setText(mOrderData.get(position).get("qidian").toString());
			end.setText(mOrderData.get(position).get("zhongdian").toString());

			state.setText("已评价");
			return convertView;
		}
	};

	Toast toast;

	/**
	 * Cancels any toast still showing so a quick repeat replaces the message instead of queueing
	 * behind it.
	 */
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(DriverPushOrder.this, msg.toString(),
				Toast.LENGTH_LONG);
		toast.show();
	}
}

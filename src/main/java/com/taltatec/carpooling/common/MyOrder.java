/*
 * Lists the user's orders in three tabs, for a driver or a passenger as chosen by the "walletType"
 * extra. Each tab click recolors the three tab labels and calls mLoadData with its own leixing
 * code. mLoadData builds the request URL through Helper, fetches it on a worker thread and passes
 * the parsed rows to a Handler on the UI thread. That Handler refills mOrderData, the list
 * mOrderAdapter draws, and a tapped row opens MyOrderInfo with that row's "id".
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class MyOrder extends Activity implements View.OnClickListener {

	/**
	 * Read from the launching intent's extras; only the exact value "Driver" selects the driver
	 * identity, any other value the passenger one.
	 */
	private String walletType;
	private TextView my_order_ssdd, my_order_swdd, my_order_yydd;
	private ListView my_order_listview;

	// 乘客留
	private String fbr_id;
	/**
	 * Overwritten on every parse; only mParsingData writes it.
	 */
	private JSONObject jsonObj;
	private Dialog mDialog;
	/**
	 * Holds the request URL built by mLoadData until the worker thread replaces it with the
	 * response body.
	 */
	private String mResult;
	private Toast toast;

	// 司机
	private String siji_id;

	/**
	 * Scratch fields for the row being built in mParsingData.
	 */
	JSONObject mItemJsonObj;
	Map<String, Object> mItem;
	/**
	 * The rows the list shows; they are cleared and refilled only inside the Handler, on the UI
	 * thread.
	 */
	List<Map<String, Object>> mOrderData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order);
		mOrderData = new ArrayList<Map<String, Object>>();
		initFun(getIntent().getExtras());
	}

	private void initFun(Bundle mBundle) {
		walletType = mBundle.getString("walletType");
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyOrder.this.finish();
			}
		});
		// Only one of siji_id and fbr_id is read here. mLoadData picks its request by the same
		// walletType test, so it uses the same one.
		SharedPreferences spf = getSharedPreferences("mConfig", MODE_PRIVATE);
		// 判定登录状态
		if (walletType.equals("Driver")) {
			siji_id = spf.getString("siji_id", "unknown");
		} else {
			fbr_id = spf.getString("id", "unknown");
		}

		my_order_ssdd = (TextView) findViewById(R.id.my_order_ssdd);
		my_order_yydd = (TextView) findViewById(R.id.my_order_yydd);
		my_order_swdd = (TextView) findViewById(R.id.my_order_swdd);
		my_order_ssdd.setOnClickListener(MyOrder.this);
		my_order_swdd.setOnClickListener(MyOrder.this);
		my_order_yydd.setOnClickListener(MyOrder.this);

		my_order_listview = (ListView) findViewById(R.id.my_order_listview);
		// Initial state matches the ssdd case in onClick: that tab is highlighted and code "1" is
		// loaded.
		my_order_ssdd.setBackgroundColor(getResources().getColor(
				R.color.order_per_bg));
		my_order_ssdd
				.setTextColor(getResources().getColor(R.color.order_pre));
		my_order_swdd
				.setBackgroundColor(getResources().getColor(R.color.white));
		my_order_swdd.setTextColor(getResources().getColor(R.color.order_nor));
		my_order_yydd
				.setBackgroundColor(getResources().getColor(R.color.white));
		my_order_yydd.setTextColor(getResources().getColor(R.color.order_nor));

		mLoadData("1");

		// ListView 点击查看详细信息
		my_order_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent mIntent = new Intent();
				mIntent.setClass(MyOrder.this, MyOrderInfo.class);
				// position indexes mOrderData directly, the same list getView drew the row from.
				mIntent.putExtra("id", mOrderData.get(position).get("id")
						.toString().trim());
				startActivity(mIntent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		// Each case highlights its own tab with order_per_bg/order_pre, resets the other two to
		// white/order_nor, then reloads: ssdd sends "1", yydd "0", swdd "3".
		switch (arg0.getId()) {
		case R.id.my_order_ssdd:
			my_order_ssdd.setBackgroundColor(getResources().getColor(
					R.color.order_per_bg));
			my_order_ssdd.setTextColor(getResources().getColor(
					R.color.order_pre));
			my_order_swdd.setBackgroundColor(getResources().getColor(
					R.color.white));
			my_order_swdd.setTextColor(getResources().getColor(
					R.color.order_nor));
			my_order_yydd.setBackgroundColor(getResources().getColor(
					R.color.white));
			my_order_yydd.setTextColor(getResources().getColor(
					R.color.order_nor));
			mLoadData("1");
			break;

		case R.id.my_order_yydd:
			my_order_ssdd
					.setBackgroundColor(getResources().getColor(R.color.white));
			my_order_ssdd
					.setTextColor(getResources().getColor(R.color.order_nor));
			my_order_swdd
					.setBackgroundColor(getResources().getColor(R.color.white));
			my_order_swdd
					.setTextColor(getResources().getColor(R.color.order_nor));
			my_order_yydd.setTextColor(getResources().getColor(
					R.color.order_pre));
			my_order_yydd.setBackgroundColor(getResources().getColor(
					R.color.order_per_bg));
			mLoadData("0");
			break;
		case R.id.my_order_swdd:
			my_order_swdd.setBackgroundColor(getResources().getColor(
					R.color.order_per_bg));
			my_order_swdd.setTextColor(getResources().getColor(
					R.color.order_pre));
			my_order_ssdd.setTextColor(getResources().getColor(
					R.color.order_nor));
			my_order_ssdd
					.setBackgroundColor(getResources().getColor(R.color.white));
			my_order_yydd
					.setTextColor(getResources().getColor(R.color.order_nor));
			my_order_yydd.setBackgroundColor(getResources().getColor(
					R.color.white));
			mLoadData("3");
			break;

		default:
			break;
		}
	}

	/**
	 * Reads mOrderData directly; getCount follows its size, so the list is only changed on the UI
	 * thread, with setAdapter called after each change.
	 */
	private BaseAdapter mOrderAdapter = new BaseAdapter() {
		@Override
		public View getView(int i, View arg1, ViewGroup arg2) {
			if (arg1 == null) {
				arg1 = LayoutInflater.from(MyOrder.this).inflate(
						R.layout.my_order_item, null);
			}
			TextView begin = (TextView) arg1.findViewById(R.id.my_order_item_begin);
			TextView end = (TextView) arg1.findViewById(R.id.my_order_item_end);
			TextView view = (TextView) arg1.findViewById(R.id.my_order_item_time);
			TextView state = (TextView) arg1.findViewById(R.id.my_order_item_state);
			TextView price = (TextView) arg1.findViewById(R.id.my_order_item_price);
			// Each field reads the string that mParsingData stored under that key; mParsingData
			// requires every key, so all rows have them.
			begin.setText(mOrderData.get(i).get("qidian").toString());
			end.setText(mOrderData.get(i).get("zhongdian").toString());
			price.setText("￥" + mOrderData.get(i).get("baojia").toString());
			// A zt of "0" after trimming shows 无效订单; any other value, such as "1" or "2", shows
			// 已评价.
			if (mOrderData.get(i).get("zt").toString().trim().equals("0")) {
				state.setText("无效订单");
			} else {
				state.setText("已评价");
			}
			return arg1;
		}

		@Override
		public long getItemId(int arg0) {
			// Always 0; item clicks use position, not this id.
			return 0;
		}

		@Override
		public Object getItem(int arg0) {
			return mOrderData.get(arg0);
		}

		@Override
		public int getCount() {
			return mOrderData.size();
		}
	};

	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	private void mLoadData(final String leixing) {
		// Without a network only a toast appears: no dialog, no request, and the current rows
		// stay.
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			// Every message reaches the cancel at the end of handleMessage, so the dialog closes
			// on success, empty result and failure alike.
			mDialog = Helper.createLoadingDialog(MyOrder.this, "正在载入数据...");
			mDialog.show();

			// leixing is passed through unchanged; the tab code decides which orders the request
			// returns.
			if (walletType.equals("Driver")) {
				mResult = Helper.get_siji_yhzx_dd(siji_id, leixing);
			} else {
				mResult = Helper.get_pc_yhzx_dd(fbr_id, leixing);
			}

			mLog("我的订单请求地址：" + mResult);
			// 加载
			Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Message 1 carries the parsed list in obj. Messages 2 (any failure) and 3
					// (empty result) both clear the rows and show 暂无订单.
					if (msg.what == 1) {
						// The worker thread's rows replace the shown ones here on the UI thread.
						mOrderData.clear();
						mOrderData.addAll((List<Map<String, Object>>) msg.obj);
						// Setting the adapter again makes the list redraw from the refilled
						// mOrderData.
						my_order_listview.setAdapter(mOrderAdapter);
					}

					if (msg.what == 2) {
						mOrderData.clear();
						my_order_listview.setAdapter(mOrderAdapter);
						mToash("暂无订单");
					}

					if (msg.what == 3) {
						mOrderData.clear();
						my_order_listview.setAdapter(mOrderAdapter);
						mToash("暂无订单");
					}
					// 关闭数据加载对话框
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception ex) {
					}
				};
			};
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// mResult changes here from the request URL to the response body.
						mResult = Helper.HttpGet(mResult);
						// A body of at most one character after trimming, or exactly "unknown",
						// counts as failure: the catch sends message 2.
						if ((mResult.toString().trim().length() <= 1)
								|| mResult.toString().trim().equals("unknown")) {
							throw new Exception();
						}
						// 处理数据
						mLog("我的订单返回结果:" + mResult);
						// A new list for each load, so a new tab does not add to the previous tab's
						// rows and the shown list is not changed off the UI thread.
						List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
						mParsingData(mResult, mList);

						// An empty list sends message 3, which toasts; message 1 with the same
						// empty list still follows below.
						if (mList.size() == 0) {
							mHandler.obtainMessage(3).sendToTarget();
						}

						// 成功
						mHandler.obtainMessage(1, mList).sendToTarget();
					} catch (Exception ex) {
						// 失败
						mHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Adds the rows to mList. Throws when yhzx_jg is "0" or any expected key is missing; message 2
	 * then clears the shown rows.
	 */
	private void mParsingData(String mData, List<Map<String, Object>> mList) throws Exception {
		jsonObj = new JSONObject(mData);
		// 获取失败
		if (jsonObj.getString("yhzx_jg").toString().trim().equals("0")) {
			throw new Exception();
		}

		// 请求成功 处理
		JSONArray mItems = jsonObj.getJSONArray("items");
		for (int i = 0; i < mItems.length(); i++) {
			mItemJsonObj = mItems.getJSONObject(i);
			mItem = new HashMap<String, Object>();
			// 转配数据
			mItem.put("id", mItemJsonObj.get("id").toString());
			mItem.put("xinxi_id", mItemJsonObj.get("xinxi_id").toString());
			mItem.put("fbr_id", mItemJsonObj.get("fbr_id").toString());
			mItem.put("siji_id", mItemJsonObj.get("siji_id").toString());
			mItem.put("siji_shouji_hm", mItemJsonObj.get("siji_shouji_hm")
					.toString());// 司机手机号码
			mItem.put("baojia", mItemJsonObj.get("baojia").toString());
			mItem.put("qidian", mItemJsonObj.get("qidian").toString());
			mItem.put("zhongdian", mItemJsonObj.get("zhongdian").toString());
			mItem.put("leixing", mItemJsonObj.get("leixing").toString());
			mItem.put("zt", mItemJsonObj.get("zt").toString());
			mList.add(mItem);
		}
	}
}

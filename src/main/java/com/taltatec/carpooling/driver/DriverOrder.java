/*
 * Lists the orders found for a driver from the JSON text passed in the "mResult" extra.
 * getOrderData turns each element of its "items" array into a map of strings in driverData, and an
 * inline adapter renders each map with a row layout chosen by its "leixing" value. Tapping a row
 * copies all fields of that order into the intent for DriverOrderOffer and closes this screen.
 */
package com.taltatec.carpooling.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import org.json.JSONException;
import org.json.JSONObject;

public class DriverOrder extends Activity{
	ListView driver_order_list;
	/**
	 * One map per order, filled once in initFun; it backs the adapter and the click handler by
	 * position.
	 */
	List<Map<String,String>> driverData;
	/**
	 * Overwritten on every getView call, so these point at views of the most recently built row.
	 */
	TextView driver_order_item_begin ,driver_order_item_end,driver_order_item_time;
	String mOrderResult , leixing;
	private JSONObject jsonObj,mItemJsonObj;
	private Map<String,String> mItem;
	Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_order);
		initFun( getIntent().getExtras());
	}
	private void initFun(Bundle mBundle) {
		mOrderResult = mBundle.getString("mResult");
		mLog("司机取单结果："+mOrderResult);

		LinearLayout mLeftbtn=(LinearLayout)findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		driver_order_list = (ListView) findViewById(R.id.driver_order_list);
		driverData = new ArrayList<Map<String,String>>();
		// getOrderData swallows its own errors, so the adapter is still set with whatever items
		// were parsed before a failure.
		try {
			getOrderData(mOrderResult);
			driver_order_list.setAdapter(mDriverAdapter);
		} catch (JSONException e) {
		}
		driver_order_list.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Every tap is refused with a toast while the network is unavailable.
				if(!Helper.isOpenNetwork(getApplicationContext()))
				{
					mToash("网络不可用,请重试");
				}else{
					Intent mIntent = new Intent();
					mIntent.setClass(DriverOrder.this, DriverOrderOffer.class);
					// The 15 keys copied here are the ones getOrderData stores for every item, so
					// each get returns a value for any row shown.
					mIntent.putExtra("id",driverData.get(position).get("id").toString().trim());
					mIntent.putExtra("siji_id",driverData.get(position).get("siji_id").toString().trim());
					mIntent.putExtra("xinxi_id",driverData.get(position).get("xinxi_id").toString().trim());
					mIntent.putExtra("qidian",driverData.get(position).get("qidian").toString().trim());
					mIntent.putExtra("zhongdian",driverData.get(position).get("zhongdian").toString().trim());
					mIntent.putExtra("yuyue_shijian",driverData.get(position).get("yuyue_shijian").toString().trim());
					mIntent.putExtra("leixing",driverData.get(position).get("leixing").toString().trim());
					mIntent.putExtra("baojia",driverData.get(position).get("baojia").toString().trim());
					mIntent.putExtra("fbr_shouji_hm",driverData.get(position).get("fbr_shouji_hm").toString().trim());
					mIntent.putExtra("qd_jingdu",driverData.get(position).get("qd_jingdu").toString().trim());
					mIntent.putExtra("qd_weidu",driverData.get(position).get("qd_weidu").toString().trim());
					mIntent.putExtra("zd_jingdu",driverData.get(position).get("zd_jingdu").toString().trim());
					mIntent.putExtra("zd_weidu",driverData.get(position).get("zd_weidu").toString().trim());
					mIntent.putExtra("fbr_id",driverData.get(position).get("fbr_id").toString().trim());
					mIntent.putExtra("juli",driverData.get(position).get("juli").toString().trim());
					startActivity(mIntent);
					// Finishing here means going back from the offer screen does not return to
					// this list.
					DriverOrder.this.finish();
				}
			}
		});
	}

	private void mToash(Object str)
	{
		if (toast !=null)
		{
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, str.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	private static void mLog(String str)
	{
		Log.d("HostJsScope", str);
	}

	/**
	 * 解析JSON文本
	 * @throws JSONException 
	 */
	private void getOrderData(String mData) throws JSONException {
		try{
			jsonObj=new JSONObject(mData);
			JSONArray mItems =jsonObj.getJSONArray("items");			
			for(int i=0;i<mItems.length(); i++)
			{
				mItemJsonObj=mItems.getJSONObject(i);	
				mItem =new HashMap<String, String>();	
				mItem.put("id", mItemJsonObj.get("id").toString());
				mItem.put("xinxi_id",mItemJsonObj.get("xinxi_id").toString());
				mItem.put("fbr_id",mItemJsonObj.get("fbr_id").toString());
				mItem.put("siji_id",mItemJsonObj.get("siji_id").toString());
				mItem.put("qidian",mItemJsonObj.get("qidian").toString());
				mItem.put("zhongdian",mItemJsonObj.get("zhongdian").toString());
				mItem.put("leixing", mItemJsonObj.get("leixing").toString());
				mItem.put("yuyue_shijian", mItemJsonObj.getString("yuyue_shijian").toString());
				mItem.put("baojia",mItemJsonObj.getString("baojia").toString());
				mItem.put("fbr_shouji_hm",mItemJsonObj.getString("fbr_shouji_hm").toString());
				mItem.put("qd_jingdu",mItemJsonObj.getString("qd_jingdu").toString());
				mItem.put("qd_weidu",mItemJsonObj.getString("qd_weidu").toString());
				mItem.put("zd_jingdu",mItemJsonObj.getString("zd_jingdu").toString());
				mItem.put("zd_weidu",mItemJsonObj.getString("zd_weidu").toString());
				mItem.put("juli",mItemJsonObj.getString("juli").toString());
				driverData.add(mItem);
			}
		}catch(Exception e)
		{}
	}
	/**
	 * Chooses the row layout from "leixing": "0" uses driver_order_item_0, "1" uses
	 * driver_order_item_1, any other value uses driver_order_item_3. Every call inflates a new
	 * view and ignores convertView.
	 */
	private BaseAdapter mDriverAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			leixing=driverData.get(position).get("leixing").toString().trim();
			if(leixing.equals("0"))
			{view = LayoutInflater.from(DriverOrder.this).inflate(R.layout.driver_order_item_0, null);}
			else if(leixing.equals("1"))
			{view = LayoutInflater.from(DriverOrder.this).inflate(R.layout.driver_order_item_1, null);	}
			else
			{view = LayoutInflater.from(DriverOrder.this).inflate(R.layout.driver_order_item_3, null);}

			driver_order_item_begin = (TextView) view.findViewById(R.id.driver_order_item_begin);
			driver_order_item_begin.setText(driverData.get(position).get("qidian").toString().trim());
			driver_order_item_end = (TextView) view.findViewById(R.id.driver_order_item_end);
			driver_order_item_end.setText(driverData.get(position).get("zhongdian").toString().trim());
			return view;
		}

		// Every row reports id 0; the click handler finds the order by position instead.
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return  driverData.get(position);
		}

		@Override
		public int getCount() {
			return driverData.size();
		}
	};
}

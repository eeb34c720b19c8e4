/*
 * Shows a list of drivers or passengers that match a route, chosen by the role saved in shared
 * preferences. onCreate reads the role, the user id and the route coordinates, then mLoadData
 * builds a request URL through Helper and fetches it on a worker thread. The worker parses the
 * JSON items into mLineData and posts code 1 (success) or 2 (failure) to a main-thread Handler,
 * which shows either the list or the empty message. Each row has a chat button, and in driver mode
 * a call button; chat first sends a second request and opens a RongIM private chat only if that
 * request succeeds.
 */
package com.taltatec.carpooling.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineDriver extends Activity {
	/**
	 * Read from preferences in onCreate; any value other than 0 is set to 1 there, so the rest of
	 * the class only sees 0 or 1.
	 */
	int currType=0;//当前选择的类型 0乘客 1司机
	private SharedPreferences spf;
	private String user_id;
	ListView mListView;
	TextView lien_nodata,mTitle_Text;
	private Toast toast;
	private Dialog mDialog;
	/**
	 * mResult is reused by both mLoadData and mChat: it first holds the request URL built by
	 * Helper, then the worker thread overwrites it with the response body. tj1..tw2 are only
	 * filled and sent when currType is 1.
	 */
	private String mResult,xlid,qd_jingdu,qd_weidu,zd_jingdu,zd_weidu,tj1,tw1,tj2,tw2;

	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	/**
	 * Cancels the previous toast so that a new message replaces it instead of waiting in a queue
	 * behind it.
	 */
	private void mToash(Object msg) {
		if(toast!=null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this,msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_driver);
		Bundle mBundle = this.getIntent().getExtras();
		spf=this.getSharedPreferences("mConfig",Context.MODE_PRIVATE);
		// For example, a stored value of 3 takes the else branch: currType becomes 1 and the id is
		// read from "siji_id". If the key is missing, the id defaults to "1".
		currType=spf.getInt("currType",0);
		if(currType==0){
			user_id=spf.getString("id", "1");
		}else{
			currType=1;
			user_id=spf.getString("siji_id","1");
		}
		mListView = (ListView)findViewById(R.id.line_list);
		lien_nodata = (TextView)findViewById(R.id.lien_nodata);
		mTitle_Text = (TextView)findViewById(R.id.mTitle_Text);
		LinearLayout mLeftbtn = (LinearLayout) findViewById (R.id.mTitle_back);
		/* 返回 */
		mLeftbtn.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		xlid=mBundle.getString("xlid");
		qd_jingdu=mBundle.getString("qd_jingdu");
		qd_weidu=mBundle.getString("qd_weidu");
		zd_jingdu=mBundle.getString("zd_jingdu");
		zd_weidu=mBundle.getString("zd_weidu");

		// Driver mode also needs the four tj/tw values, which are passed on to the passenger
		// lookup.
		if(currType==1){
			mTitle_Text.setText("匹配乘客");
			tj1=mBundle.getString("tj1");
			tw1=mBundle.getString("tw1");
			tj2=mBundle.getString("tj2");
			tw2=mBundle.getString("tw2");
		}
		// Runs last because mLoadData reads the role, the id and every coordinate set above.
		mLoadData();
	}

	/**
	 * The worker thread fills this list and the adapter reads it; the handler re-attaches the
	 * adapter after each load.
	 */
	private List<Map<String, Object>> mLineData = new ArrayList<Map<String, Object>>();
	private BaseAdapter mListAdapter = new BaseAdapter() {
		// Rows are recycled through the ViewHolder stored as the view's tag. Every key read here
		// is set by the loader, with defaults for the optional ones.
		public View getView(final int position, View mView, ViewGroup parent) {
			ViewHolder mHolder;
			if(mView==null) {
				mHolder = new ViewHolder();
				mView = LayoutInflater.from(LineDriver.this).inflate(R.layout.line_item_1, null);

				mHolder.line_item_1_begin = (TextView) mView.findViewById(R.id.line_item_1_begin);
				mHolder.line_item_1_end = (TextView) mView.findViewById(R.id.line_item_1_end);
				mHolder.line_item_1_name = (TextView) mView.findViewById(R.id.line_item_1_name);
				mHolder.line_item_1_price = (TextView) mView.findViewById(R.id.line_item_1_price);
				mHolder.line_item_1_time = (TextView) mView.findViewById(R.id.line_item_1_time);
				mHolder.line_item_1_type = (TextView) mView.findViewById(R.id.line_item_1_type);

				mHolder.line_item_1_call = (TextView) mView.findViewById(R.id.line_item_1_call);
				mHolder.line_item_1_msg = (TextView) mView.findViewById(R.id.line_item_1_msg);
				mView.setTag(mHolder);
			}else {
				mHolder = (ViewHolder) mView.getTag();
			}

			mHolder.line_item_1_name.setText(mLineData.get(position).get("zhenshi_xm").toString().trim());//姓名
			mHolder.line_item_1_begin.setText(mLineData.get(position).get("qidian").toString().trim());//起点
			mHolder.line_item_1_end.setText(mLineData.get(position).get("zhongdian").toString().trim());//终点
			mHolder.line_item_1_time.setText(mLineData.get(position).get("sj1").toString().trim()+" - "+mLineData.get(position).get("sj2").toString().trim());//开车时间

			// The listener is set again on each bind, so after a row is recycled the captured
			// position matches the row being shown.
			mHolder.line_item_1_msg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mChat(mLineData.get(position).get("userid").toString().trim(), mLineData.get(position).get("zhenshi_xm").toString().trim());

				}
			});
			// Passenger mode hides the call button and shows the fare, for example "拼车费\n15元/人".
			// Driver mode shows the vehicle brand, the seats needed and the call button.
			if(currType==0){
				mHolder.line_item_1_call.setVisibility(View.GONE);

				mHolder.line_item_1_price.setText("拼车费\n"+mLineData.get(position).get("pinchejia").toString().trim()+"元/人");//价格
			}else{
				mHolder.line_item_1_type.setText(""+mLineData.get(position).get("cheliang_pp").toString().trim());
				mHolder.line_item_1_price.setText("需座位\n"+mLineData.get(position).get("xuqiu_zws").toString().trim()+"/个");
				mHolder.line_item_1_call.setVisibility(View.VISIBLE);
				mHolder.line_item_1_call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// ACTION_CALL dials right away. Any exception, such as a missing call
							// permission, only shows a toast.
							Intent phoneIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+mLineData.get(position).get("shouji_hm").toString().trim()));
							startActivity(phoneIntent);
						}catch (Exception ex){
							mToash("无法获取乘客司机手机号码");
						}

					}
				});
			}

			return mView;
		}

		// Always 0; rows are found by position, not by id.
		public long getItemId(int position) {
			return 0;
		}

		public Object getItem(int position) {
			return mLineData.get(position);
		}

		public int getCount() {
			return mLineData.size();
		}
		class ViewHolder {
			TextView line_item_1_begin;
			TextView line_item_1_end;
			TextView line_item_1_name;
			TextView line_item_1_price;
			TextView line_item_1_time;
			TextView line_item_1_type;

			TextView line_item_1_msg;
			TextView line_item_1_call;

		}
	};

	private void mLoadData() {
		// With no network the method only shows a toast and leaves the current list as it is.
		if(!Helper.isOpenNetwork(getApplicationContext())){
			mToash("网络不可用,请重试");
		}else{
			mDialog = Helper.createLoadingDialog(LineDriver.this,"正在加载数据,请稍后...");
			mDialog.show();
			if(currType==0){
				// Role 0 asks for recommended drivers for route xlid; role 1 asks for passengers
				// and sends the four extra points.
				mResult = Helper.get_tuijian_siji(qd_jingdu,qd_weidu,zd_jingdu,zd_weidu,user_id,xlid);
			}else{
				mResult = Helper.get_tuijian_chengke(qd_jingdu,qd_weidu,zd_jingdu,zd_weidu,tj1,tw1,tj2,tw2,user_id);
			}

			mLog("线路列表匹配司机/乘客请求地址："+mResult);
			// Created on the main thread, so handleMessage runs on the UI thread. Cancelling the
			// dialog is wrapped in try because mDialog may already be null.
			final Handler mLoadDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					try {//捕捉错误
						mDialog.cancel();
						mDialog = null;
					} catch (Exception ex) {
					}
					try {//捕捉错误
						// Code 2 jumps to the catch block so that failure uses the same path as an
						// empty result.
						if(msg.what==2) throw new Exception();

						mListView.setAdapter(mListAdapter);
						lien_nodata.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					} catch (Exception ex) {
						// Clears the data and notifies the adapter so no stale rows stay behind
						// the "no match" message.
						mLineData.clear();
						mListAdapter.notifyDataSetChanged();
						lien_nodata.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						if(currType==1){
							lien_nodata.setText("没有符合当前线路的乘客");
						}else{
							lien_nodata.setText("没有符合当前线路的司机");
						}
					}
				}
			};
			new Thread(new Runnable() {
				private JSONObject jsonObj;
				private JSONArray mItems;
				private JSONObject mItemJsonObj;
				private HashMap<String, Object> mItem;
				@Override
				public void run(){
					try {
						// HttpGet replaces the URL with the response body. A body of length 0 or 1
						// after trimming, or the text "unknown", counts as failure.
						mResult = Helper.HttpGet(mResult);
						if(mResult.toString().trim().length()<=1|| mResult.equals("unknown")) {
							throw new Exception();
						}else {
							mLog("线路列表匹配司机/乘客结果:"+mResult);
							jsonObj = new JSONObject(mResult);
							// A fujinren_jg of "0" is treated as failure and leads to the empty
							// view.
							if(jsonObj.getString("fujinren_jg").toString().trim().equals("0")) throw new Exception();

								mLineData.clear();
								mItems = jsonObj.getJSONArray("items");
								for (int i = 0; i < mItems.length(); i++) {
									mItemJsonObj = mItems.getJSONObject(i);
									mItem = new HashMap<String, Object>();

									mItem.put("qidian", mItemJsonObj.get("qidian").toString());
									mItem.put("zhongdian", mItemJsonObj.get("zhongdian").toString());
									mItem.put("sj1", mItemJsonObj.get("sj1").toString());
									mItem.put("sj2", mItemJsonObj.get("sj2").toString());

										// Optional fields fall back to defaults: pinchejia "1",
										// xuqiu_zws "1", cheliang_pp "", and a placeholder name.
										try {
											mItem.put("pinchejia", mItemJsonObj.get("pinchejia").toString());
										} catch (Exception ex) {
											mItem.put("pinchejia", "1");
										}
										try {
											mItem.put("xuqiu_zws", mItemJsonObj.get("xuqiu_zws").toString());       //需要的座位数
										} catch (Exception ex) {
											mItem.put("xuqiu_zws", "1");
										}
										try {
											mItem.put("cheliang_pp", mItemJsonObj.get("cheliang_pp").toString());
										} catch (Exception ex) {
											mItem.put("cheliang_pp", "");
										}
										try {
											mItem.put("zhenshi_xm", mItemJsonObj.get("zhenshi_xm").toString());
										} catch (Exception ex) {
											mItem.put("zhenshi_xm", "未设置姓名");
										}
										// userid and shouji_hm are both required. If either is
										// missing on any item, the whole load fails with code 2
										// and the list is emptied.
										try {
											mItem.put("userid", mItemJsonObj.get("userid").toString());
											mItem.put("shouji_hm", mItemJsonObj.get("shouji_hm").toString());
										} catch (Exception ex) {
											throw new Exception();
										}
									mLineData.add(mItem);
								}
								// Sent only after every item has parsed.
								mLoadDataHandler.obtainMessage(1).sendToTarget();
						}
					} catch (Exception ex) {
						mLoadDataHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	//发起聊天
	private void mChat(final String haoyouId, final String name) {
		// Uses the same pattern as mLoadData: a loading dialog, a worker-thread HTTP call and a
		// Handler that receives code 1 or 2.
		if (!Helper.isOpenNetwork(getApplicationContext())) {
			mToash("网络不可用,请重试");
		} else {
			mDialog = Helper.createLoadingDialog(LineDriver.this, "数据处理中，请稍候...");
			mDialog.show();
			// Builds the request from the current user and the chosen contact. The response is
			// checked before any chat opens.
			mResult = Helper.get_haoyou_tj_gdlx(user_id,haoyouId);
			final Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {//捕捉错误
						mDialog.cancel();
						mDialog = null;
					} catch (Exception ex) {

					}
					try {//捕捉错误
						// The exception message is shown in the failure toast, for example
						// "启动聊天失败：请重试".
						if (msg.what == 2) throw new Exception("请重试");
						RongIM.getInstance().startPrivateChat(LineDriver.this, haoyouId, name);
					} catch (Exception ex) {
						mToash("启动聊天失败："+ex.getMessage());
					}
				}
			};
			new Thread(new Runnable() {
				private JSONObject jsonObj;

				@Override
				public void run() {
					try {
						mResult = Helper.HttpGet(mResult);
						if (mResult.toString().trim().length() <= 1 || mResult.equals("unknown")) {
							throw new Exception();
						} else {
							mLog("添加好友返回结果:" + mResult);
							jsonObj = new JSONObject(mResult);
							// A liuyan_jg of "0" is failure; any other value posts 1 and opens the
							// chat.
							if (jsonObj.getString("liuyan_jg").toString().trim().equals("0")) {
								throw new Exception();
							} else {
								mHandler.obtainMessage(1).sendToTarget();
							}
						}
					} catch (Exception ex) {
						mHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}


}

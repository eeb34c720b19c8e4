/*
 * Shows the pending friend requests for the user id passed in the launching intent, and lets the
 * user accept or ignore each one through a confirmation dialog. mLoadFriendData gets a request
 * address from Helper and fetches it on a worker thread. It parses the "items" array into maps and
 * signals a Handler on the main thread, which swaps the maps into mRemindData and shows either the
 * list or the empty-state text. Accepting or ignoring stores an address in mResult, and
 * mAddOrIgnore then fetches it on another thread; on a success flag it toasts and reloads the
 * list. Both exits return result code 12 to the caller.
 */
package com.taltatec.carpooling.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRemind extends Activity {

	/**
	 * Read from the "user_id" extra and passed to get_xiaoxi_lb on every load.
	 */
	private String user_id;
	private TextView chat_remind_nodata;
	private ListView chat_remind_list;

	// 接口返回数据
	private String mResult;
	// Toast
	private Toast toast;
	// LoadingDialog
	private Dialog mDialog;
	// 数据对象
	private List<Map<String, Object>> mRemindData = new ArrayList<Map<String, Object>>();
	// 数据对象适配器
	private BaseAdapter mRemindAdapter = new BaseAdapter() {

		// Caches the three child views in the row's tag, so recycled rows skip findViewById.
		class ViewHolder {
			ImageView chat_remind_item_tx;
			TextView chat_remind_item_name;
			TextView chat_remind_item_msg;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;

			if (convertView == null) {
				mHolder = new ViewHolder();

				convertView = LayoutInflater.from(ChatRemind.this).inflate(
						R.layout.chat_remind_item, null);
				mHolder.chat_remind_item_tx = (ImageView) convertView
						.findViewById(R.id.chat_remind_item_tx);
				mHolder.chat_remind_item_name = (TextView) convertView
						.findViewById(R.id.chat_remind_item_name);
				mHolder.chat_remind_item_msg = (TextView) convertView
						.findViewById(R.id.chat_remind_item_msg);
				convertView.setTag(mHolder);

			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// Reads the nicheng, linshi_xiaoxi and touxiang keys, which the loader puts for every
			// item it adds.
			mHolder.chat_remind_item_name.setText(mRemindData.get(position)
					.get("nicheng").toString().trim());
			mHolder.chat_remind_item_msg.setText(mRemindData.get(position)
					.get("linshi_xiaoxi").toString().trim());
			ImageHelper.loadHeadImage(mHolder.chat_remind_item_tx, Helper
					.getImg(mRemindData.get(position).get("touxiang")
							.toString().trim()), true);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handling works from position instead.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mRemindData.get(position);
		}

		@Override
		public int getCount() {
			return mRemindData.size();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_remind);

		// initFun calls getString on this bundle directly, so the activity must be started with
		// extras.
		initFun(getIntent().getExtras());
	}

	@Override
	public void onBackPressed() {
		// Both exit paths set result code 12 for the caller, before finish sends it.
		this.setResult(12);
		super.onBackPressed();

		this.finish();
	}

	private void initFun(Bundle mBundle) {

		user_id = mBundle.getString("user_id");

		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ChatRemind.this.setResult(12);
				ChatRemind.this.finish();
			}
		});

		chat_remind_nodata = (TextView) findViewById(R.id.chat_remind_nodata);
		chat_remind_list = (ListView) findViewById(R.id.chat_remind_list);
		// 加载好友数据
		mLoadFriendData();

		// The listener is set after the load starts, but rows only appear once the load handler
		// attaches the adapter on the main thread.
		chat_remind_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {

						new AlertDialog.Builder(ChatRemind.this)
								.setTitle("系统提示")
								.setMessage(
										"您确定添加"
												+ mRemindData.get(position)
														.get("nicheng")
														.toString().trim()
												+ "为好友吗？")
								.setPositiveButton("确认添加",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Stores the confirm address built from the row's
												// "id" in the shared mResult, which mAddOrIgnore
												// reads and copies into its worker.
												mResult = Helper
														.get_haoyou_tj_qr(mRemindData
																.get(position)
																.get("id")
																.toString()
																.trim());

												mAddOrIgnore();
											}
										})
								.setNegativeButton("忽略",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Same flow as confirming, but with the ignore
												// address from get_haoyou_tj_hl.
												mResult = Helper
														.get_haoyou_tj_hl(mRemindData
																.get(position)
																.get("id")
																.toString()
																.trim());

												mAddOrIgnore();
											}
										}).show();
					}
				});
	}

	// 用来弹出Toast信息
	private void mToash(Object msg) {

		// Cancels the previous toast so that repeated messages replace each other instead of
		// queueing.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}

		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	// 添加/忽略好友
	private void mAddOrIgnore() {
		mLog("添加好友/忽略好友请求地址：" + mResult);

		// Handler
		final Handler resultHandler = new Handler() {
			private JSONObject jsonObj;

			@Override
			public void handleMessage(Message msg) {

				try {

					// what 2 means the worker's fetch failed; throwing here routes it to the
					// failure toast.
					if (msg.what == 2) {
						throw new Exception();
					}

					jsonObj = new JSONObject((String) msg.obj);

					String mString = "";

					// A missing or non-1 confirm flag falls through to the ignore flag. For
					// example, {"tianjiahl_jg":1} fails the first getInt on the missing key and
					// then passes the second. {"tianjiaqr_jg":0} throws, then fails on the missing
					// ignore key and ends in "处理失败".
					try {
						if (jsonObj.getInt("tianjiaqr_jg") != 1) {
							throw new Exception();
						}

						mString = "处理成功";

					} catch (Exception e) {
						if (jsonObj.getInt("tianjiahl_jg") != 1) {
							throw new Exception();
						}

						mString = "处理成功";
					}

					mToash(mString);
					// Refetches the list so the screen reflects the request just handled.
					mLoadFriendData();

				} catch (Exception e) {

					mToash("处理失败");
				}
			}
		};

		// 获取结果
		new Thread(new Runnable() {
			// The worker's own copy: a reload or another request may set the screen's mResult
			// meanwhile.
			private String mResult = ChatRemind.this.mResult;

			@Override
			public void run() {
				try {

					mResult = Helper.HttpGet(mResult);

					// A response of at most one character after trimming, or the literal
					// "unknown", counts as a failure. A null response throws here and is reported
					// the same way.
					if (mResult.toString().trim().length() <= 1
							|| mResult.equals("unknown")) {
						throw new Exception();
					}

					mLog("添加好友/忽略好友返回结果:" + mResult);

					// The response string travels as msg.obj, which handleMessage parses on the
					// main thread.
					resultHandler.obtainMessage(1, mResult).sendToTarget();

				} catch (Exception e) {

					resultHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}

	private static void mLog(String msg) {
		Log.d("HostJsScope", msg);
	}

	private void mLoadFriendData() {
		// Each load creates a new dialog and overwrites the mDialog field.
		mDialog = Helper.createLoadingDialog(this, "加载数据中,请稍后...");
		mDialog.show();

		// Overwrites the shared mResult with the list address; the worker copies it when it is
		// constructed, before start.
		mResult = Helper.get_xiaoxi_lb(user_id);
		mLog("新朋友请求地址：" + mResult);
		// Filled by the worker. It replaces mRemindData on the main thread, so the shown list never
		// changes under the ListView.
		final List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

		// Handler
		final Handler loadHandler = new Handler() {
			private JSONObject jsonObj;
			// This load's own dialog: a second reload, after two handled requests, replaces mDialog.
			private Dialog mDialog = ChatRemind.this.mDialog;

			@Override
			public void handleMessage(Message msg) {
				// Cancels this load's dialog. Any exception is swallowed so the list or empty view
				// still updates.
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}

				try {

					// Only failures reach the empty-state text. A successful response with zero
					// items still attaches the adapter and shows an empty list.
					if (msg.what == 2) {
						throw new Exception();
					}

					// The swap and setAdapter run on the main thread, so the adapter never reads a
					// list the worker is still filling.
					mRemindData = mData;
					chat_remind_list.setAdapter(mRemindAdapter);
					chat_remind_list.setVisibility(View.VISIBLE);
					chat_remind_nodata.setVisibility(View.GONE);

				} catch (Exception e) {
					chat_remind_nodata.setText("暂无好友申请");
					chat_remind_nodata.setVisibility(View.VISIBLE);
					chat_remind_list.setVisibility(View.GONE);
				}
			}
		};

		// 获取结果
		new Thread(new Runnable() {
			private JSONObject jsonObj;
			private HashMap<String, Object> mItem;
			private JSONObject mItemJsonObj;
			// The worker's own copy: a request being handled may set the screen's mResult meanwhile.
			private String mResult = ChatRemind.this.mResult;

			@Override
			public void run() {
				try {

					mResult = Helper.HttpGet(mResult);

					if (mResult.toString().trim().length() <= 1
							|| mResult.equals("unknown")) {
						throw new Exception();
					}

					mLog("新朋友返回结果:" + mResult);

					jsonObj = new JSONObject(mResult);

					// A status of "0", or a missing status key, sends message 2 and so shows the
					// empty-state text.
					if (jsonObj.getString("xiaoxilb_jg").toString().trim()
							.equals("0")) {
						throw new Exception();
					}

					// The shown list is replaced only after the status check passes.
					mData.clear();
					JSONArray mItems = jsonObj.getJSONArray("items");

					// Each field is read with get(), which throws on a missing key. One bad item
					// fails the whole load, and the partly filled mData is never shown.
					for (int i = 0; i < mItems.length(); i++) {
						mItemJsonObj = mItems.getJSONObject(i);

						// Item HashMap
						mItem = new HashMap<String, Object>();
						mItem.put("id", mItemJsonObj.get("id").toString());
						mItem.put("haoyou_id", mItemJsonObj.get("haoyou_id")
								.toString());
						mItem.put("linshi_xiaoxi",
								mItemJsonObj.get("linshi_xiaoxi").toString());

						mItem.put("touxiang", mItemJsonObj.get("touxiang")
								.toString());
						mItem.put("nicheng", mItemJsonObj.get("nicheng")
								.toString());
						mItem.put("xingbie", mItemJsonObj.get("xingbie")
								.toString());

						// 添加到mData
						mData.add(mItem);
					}

					// Sends no payload; the handler reads the captured mData directly.
					loadHandler.obtainMessage(1).sendToTarget();

				} catch (Exception e) {

					loadHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}
}

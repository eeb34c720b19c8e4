/*
 * Shows the chat screen as a four-tab host: a conversation list activity, a friend list, a
 * nearby-people list and the current user's profile. onCreate picks the passenger or driver
 * identity from the "mConfig" preferences by "currType", then initFun registers a user-info
 * provider, builds the tabs and wires the views. Switching tabs starts that tab's loader. Each
 * loader builds a request URL into mResult on the main thread, fetches it on a worker thread, and
 * posts the outcome to a Handler that updates the views on the main thread. The friend loader also
 * fills mFriendsList, which the user-info providers scan to turn chat user ids into names and
 * avatars.
 */
package com.taltatec.carpooling.chat;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;
import com.taltatec.entity.WebService;

import io.rong.imkit.RongIM;
import io.rong.imkit.veiw.ActionBar;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天室：信息、拼友、附近、我 四个标签页
 * */

public class Chat extends ActivityGroup {
	// 定义变量
	Context mContext;
	/**
	 * Holds whichever tab indicator the tab listener or setTabState fetched last; it has no
	 * meaning between those calls.
	 */
	View mTabView;
	// 定义控件
	private TabHost tabHost;
	/**
	 * The toast currently on screen. mToash cancels it before showing the next one, so quick
	 * repeated messages replace each other rather than queue.
	 */
	private Toast toast;
	/**
	 * Each of these rows opens ChatRemind with the current user_id when the network is up.
	 */
	private LinearLayout chat_personal_notice, chat_near_notice,
			chat_friend_notice;
	private ListView chat_friend_list, chat_near_list;
	/**
	 * The "mConfig" preferences. The identity is read from them at start, and the token handler
	 * writes to them.
	 */
	private SharedPreferences spf;

	/**
	 * Loading dialog shared by the profile and nearby loaders. Each handler cancels it and sets it
	 * to null inside a try, so a dialog that is already null there is ignored.
	 */
	Dialog mDialog;

	// 经纬度
	private String jingdu, weidu;
	// 请求参数
	private HashMap<String, String> mField;

	/**
	 * Raw body of the GetToken reply. The worker writes it, and the handler parses it after
	 * message 1.
	 */
	private String mToKenResult;
	// 取得用户ID
	private String user_id;
	// 是否加载
	private boolean isLoadPeopleInfo = false;
	// 个人信息页面

	private TextView chat_people_name, chat_people_tel, chat_people_xinbie,
			chat_people_leixin, chat_people_ms;
	private ImageView chat_people_tx;
	// 当前用户信息

	String zhenshi_xm = null, nicheng = null, touxiang = null, xingbie = null,
			shouji_hm = null, TOKEN = null;

	/**
	 * Set on the main thread to the request URL of the latest loader. Each worker copies it when
	 * the worker is constructed, which also happens on the main thread.
	 */
	String mResult;// 返回结果
	/**
	 * Every click handler rebuilds this before use, so it carries nothing from one click to the
	 * next.
	 */
	Intent mIntent;
	// 好友信息列表
	private List<Map<String, Object>> mFriendData = new ArrayList<Map<String, Object>>();
	// 附近好友信息列表
	private List<Map<String, Object>> mNearData = new ArrayList<Map<String, Object>>();

	ActionBar mActionBar;
	/**
	 * Ids read from "id" and "siji_id". mConnectService compares them to decide which token keys
	 * to store.
	 */
	String m_user_id;
	String siji_user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.chat);
		mContext = this;

		this.spf = getSharedPreferences("mConfig", MODE_PRIVATE);

		// Both chained assignments also write user_id, but the currType branch below sets it
		// again, so only m_user_id and siji_user_id keep these reads. A missing key yields "1".
		m_user_id = user_id = spf.getString("id", "1");
		siji_user_id = user_id = spf.getString("siji_id", "1");

		// currType 0, or a missing key, reads the passenger keys; any other value reads the
		// "siji_"-prefixed keys. Missing strings default to the text "null", except the driver's
		// xingbie, which defaults to "0".
		if (spf.getInt("currType", 0) == 0) {// 乘客进入聊天室
			mLog("乘客进入聊天室");
			user_id = spf.getString("id", "1");
			zhenshi_xm = spf.getString("zhenshi_xm", "null");
			nicheng = spf.getString("nicheng", "null");
			touxiang = spf.getString("touxiang", "null");
			xingbie = spf.getString("xingbie", "null");
			shouji_hm = spf.getString("shouji_hm", "null");
			TOKEN = spf.getString("token", "null");

		} else {// 司机进入聊天室
			mLog("司机进入聊天室");
			user_id = spf.getString("siji_id", "1");
			zhenshi_xm = spf.getString("siji_zhenshi_xm", "null");
			nicheng = spf.getString("siji_nicheng", "null");
			touxiang = spf.getString("siji_touxiang", "null");
			xingbie = spf.getString("siji_xingbie", "0");
			shouji_hm = spf.getString("siji_shouji_hm", "null");
			TOKEN = spf.getString("siji_token", "null");
		}

		// Prints the token only when it is null or the "null" placeholder, otherwise "<hidden>",
		// so a real token never reaches the log.
		mLog("TOKEN:" + (TOKEN == null || TOKEN.equals("null") ? TOKEN : "<hidden>"));
		mLog("userid:" + user_id);
		mLog("nicheng:" + nicheng);
		mLog("touxiang:" + Helper.getImg(touxiang));
		// initFun reads "jd" and "wd" from these extras, so the starting intent must carry a
		// bundle.
		initFun(getIntent().getExtras());
	}

	/**
	 * 初始化融云服务
	 * **/

	private void initRongIM() {
		// Connects with the current TOKEN. On success it registers the same list-scanning provider
		// as initFun; on error it only logs the code.
		RongIM.connect(TOKEN, new RongIMClient.ConnectCallback() {
			@Override
			public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
				Log.d("Connect:", "Login Failed " + errorCode.getValue());
			}

			@Override
			public void onSuccess(String userId) {
				Log.d("Connect:", "Login Success " + userId);
				RongIM.setGetUserInfoProvider(new RongIM.GetUserInfoProvider() {
					@Override
					public RongIMClient.UserInfo getUserInfo(String userid) {
						RongIMClient.UserInfo mUserInfo = null;
						for (Iterator<RongIMClient.UserInfo> iterator = mFriendsList
								.iterator(); iterator.hasNext();) {
							mUserInfo = iterator.next();
							if (mUserInfo.getUserId().equals(userid)) {
								return mUserInfo;
							}
						}
						return null;
					}
				}, true);
			}
		});
	}

	/**
	 * 连接Token服务
	 * 
	 * **/

	private void mConnectService() {

		// Created on the main thread, so handleMessage runs there. Message 2, or a reply without a
		// "token" string, ends in the toast; otherwise the token is stored and the connection
		// starts.
		final Handler mToKenHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 2)
						throw new Exception();
					JSONObject mObject = new JSONObject(mToKenResult);
					TOKEN = mObject.getString("token");

					SharedPreferences.Editor mEditor = spf.edit();
					// When "id" and "siji_id" hold the same value (for example both missing, so
					// both "1"), the token is saved under both keys. Otherwise it goes only under
					// the key of the current role.
					if (m_user_id.equals(siji_user_id)) {
						mEditor.putString("siji_token", TOKEN);
						mEditor.putString("token", TOKEN);
					} else {
						if (spf.getInt("currType", 0) == 0) {
							mEditor.putString("token", TOKEN);
						} else {
							mEditor.putString("siji_token", TOKEN);
						}
					}
					// commit writes synchronously, so the saved token is on disk before initRongIM
					// starts connecting.
					mEditor.commit();

					// initRongIM reads TOKEN, so it has to run after the assignment above.
					initRongIM();

				} catch (Exception e) {
					mToash("无法连接聊天服务器");
				}
			}

		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mLog("Connect Token Service...");
					// Request fields for GetToken: the current user's id, nicheng and full image
					// URL.
					mField = new HashMap<String, String>();
					mField.put("userId", user_id);
					mField.put("name", nicheng);
					mField.put("iconURL", Helper.getImg(touxiang));

					WebService mService = new WebService(
							Helper.getRongyunHost(), Helper.getRongyunHost()
									+ "RongService.asmx", "GetToken");
					mToKenResult = Helper.ConnectWebService(mService, mField)
							.toString();
					// A body whose trimmed length is 0 or 1, or the literal "unknown", counts as a
					// failure and is reported as message 2.
					if (mToKenResult.toString().trim().length() <= 1
							|| mToKenResult.equals("unknown"))
						throw new Exception();
					mLog("Get Token Result：<hidden>");
					// The handler tells only these two codes apart: 2 forces its error path, and
					// anything else parses mToKenResult.
					mToKenHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mLog("Get Token erro:" + e.getMessage());
					mToKenHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Reads the coordinates for the nearby search, then sets up the tabs, lists and click
	 * handlers. It must run after setContentView, because every findViewById here targets the chat
	 * layout.
	 */
	private void initFun(Bundle mBundle) {
		// getString gives null for an absent key. These values are only passed on into the nearby
		// request URL.
		jingdu = mBundle.getString("jd");
		weidu = mBundle.getString("wd");

		// Resolves a chat user id by scanning mFriendsList in order and returning the first match,
		// or null when none matches. The list stays empty until a friend load succeeds.
		RongIM.setGetUserInfoProvider(new RongIM.GetUserInfoProvider() {
			@Override
			public RongIMClient.UserInfo getUserInfo(String userid) {
				RongIMClient.UserInfo mUserInfo = null;
				for (Iterator<RongIMClient.UserInfo> iterator = mFriendsList.iterator(); iterator
						.hasNext();) {
					mUserInfo = iterator.next();
					if (mUserInfo.getUserId().equals(userid)) {
						return mUserInfo;
					}
				}
				return null;
			}
		}, true);

		// 返回
		LinearLayout chat_friend_close = (LinearLayout) this
				.findViewById(R.id.chat_friend_close);
		// The close rows of the friend, nearby and profile tabs all just end this activity.
		chat_friend_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout chat_near_close = (LinearLayout) this
				.findViewById(R.id.chat_near_close);
		chat_near_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout chat_personal_close = (LinearLayout) this
				.findViewById(R.id.chat_personal_close);
		chat_personal_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// tab控制
		// Tab点击切换
		tabHost = (TabHost) findViewById(R.id.chat_tabhost);
		// setup with the local activity manager is required before adding a tab whose content is
		// an Intent, as the first tab here is.
		tabHost.setup(this.getLocalActivityManager());
		// Tabs are added in index order 0 to 3. The listener and setTabState address them by these
		// indices, so reordering means changing both.
		tabHost.addTab(tabHost.newTabSpec("信息")
				.setIndicator(createTabView("信息", R.drawable.alb))
				.setContent(new Intent(mContext, ChatCustomConversationList.class)));
		tabHost.addTab(tabHost.newTabSpec("拼友")
				.setIndicator(createTabView("拼友", R.drawable.ala))
				.setContent(R.id.chat_friend));
		tabHost.addTab(tabHost.newTabSpec("附近")
				.setIndicator(createTabView("附近", R.drawable.ale))
				.setContent(R.id.chat_near));
		tabHost.addTab(tabHost.newTabSpec("我")
				.setIndicator(createTabView("我", R.drawable.alg))
				.setContent(R.id.chat_personal));
		// On each change it resets all four indicators, gives the selected one its own icon and
		// the pressed text color, and starts that tab's loader. Tabs 1 and 2 reload on every
		// visit; tab 3 reloads only until a load succeeds.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			ImageView img;
			TextView msg;

			public void onTabChanged(String arg0) {
				setTabState();
				// The current tab index matches the indicator child index, because the tabs were
				// added in that order.
				mTabView = tabHost.getTabWidget().getChildAt(
						tabHost.getCurrentTab());
				msg = (TextView) mTabView.findViewById(R.id.chat_tabs_text);
				img = (ImageView) mTabView.findViewById(R.id.chat_tabs_img);
				if (tabHost.getCurrentTab() == 0) {
					img.setImageResource(R.drawable.alb);
				}
				if (tabHost.getCurrentTab() == 1) {
					img.setImageResource(R.drawable.al_);
					mLoadFriendData();
				}
				if (tabHost.getCurrentTab() == 2) {
					img.setImageResource(R.drawable.ald);

					mLoadNearData();
				}

				if (tabHost.getCurrentTab() == 3) {
					img.setImageResource(R.drawable.alf);

					// 加载个人详细资料
					if (!isLoadPeopleInfo) {
						// Guarded by isLoadPeopleInfo, so after one success later visits keep the
						// profile already shown.
						mLoadPeopleInfo();
					}
				}
				msg.setTextColor(getResources().getColor(
						R.color.chat_tabs_pre));
			}

		});
		// The first added tab is already current, so switching to 1 fires the listener and starts
		// the friend load during initFun. The list views are looked up below before that loader's
		// Handler can run, because the Handler posts to this main thread, which is still busy
		// here.
		tabHost.setCurrentTab(1);

		this.chat_friend_list = (ListView) this
				.findViewById(R.id.chat_friend_list);
		this.chat_near_list = (ListView) this.findViewById(R.id.chat_near_list);
		this.chat_people_tx = (ImageView) this
				.findViewById(R.id.chat_people_tx);
		this.chat_people_leixin = (TextView) this
				.findViewById(R.id.chat_people_leixin);
		this.chat_people_ms = (TextView) this.findViewById(R.id.chat_people_ms);
		this.chat_people_name = (TextView) this
				.findViewById(R.id.chat_people_name);
		this.chat_people_xinbie = (TextView) this
				.findViewById(R.id.chat_people_xinbie);

		this.chat_people_tel = (TextView) this
				.findViewById(R.id.chat_people_tel);

		chat_personal_notice = (LinearLayout) this
				.findViewById(R.id.chat_personal_notice);
		// All three notice rows run the same network check and open ChatRemind with the current
		// user_id.
		chat_personal_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Helper.isOpenNetwork(getApplicationContext()))
					mToash("网络不可用,请重试");
				else {
					mIntent = new Intent();
					mIntent.putExtra("user_id", user_id);
					mIntent.setClass(Chat.this, ChatRemind.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			}
		});

		chat_near_notice = (LinearLayout) this
				.findViewById(R.id.chat_near_notice);
		chat_near_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Helper.isOpenNetwork(getApplicationContext()))
					mToash("网络不可用,请重试");
				else {
					mIntent = new Intent();
					mIntent.putExtra("user_id", user_id);
					mIntent.setClass(Chat.this, ChatRemind.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}

			}
		});
		chat_friend_notice = (LinearLayout) this
				.findViewById(R.id.chat_friend_notice);
		chat_friend_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Helper.isOpenNetwork(getApplicationContext()))
					mToash("网络不可用,请重试");
				else {
					mIntent = new Intent();
					mIntent.putExtra("user_id", user_id);
					mIntent.setClass(Chat.this, ChatRemind.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			}
		});

		// 读取缓存中的信息
		this.chat_people_tel.setText(shouji_hm);

		// 附近的人列表点击
		this.chat_near_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Opens ChatPeople for the row's "id". Positions match mNearData because
						// the adapter reads that same list.
						if (!Helper.isOpenNetwork(getApplicationContext())) {
							mToash("网络不可用,请重试");
						} else {
							mIntent = new Intent();
							mIntent.setClass(Chat.this, ChatPeople.class);
							mIntent.putExtra(
									"userid",
									mNearData.get(position).get("id").toString()
											.trim());

							startActivity(mIntent);
							overridePendingTransition(R.anim.in_from_right,
									R.anim.out_to_left);
						}
					}

				});

		// 好友列表点击
		this.chat_friend_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (!Helper.isOpenNetwork(getApplicationContext())) {
							mToash("网络不可用,请重试");
						} else {
							mIntent = new Intent();
							mIntent.setClass(Chat.this, ChatPeople.class);
							// Unlike nearby rows, friend rows also pass mType 1 and take the user
							// id from "haoyou_id".
							mIntent.putExtra("mType", 1);
							mIntent.putExtra(
									"userid",
									mFriendData.get(position).get("haoyou_id")
											.toString().trim());
							startActivity(mIntent);
							overridePendingTransition(R.anim.in_from_right,
									R.anim.out_to_left);
						}
					}

				});
	}

	/**
	 * Loads the current user's profile for tab 3. When offline it only toasts, so isLoadPeopleInfo
	 * stays false and the next visit retries.
	 */
	private void mLoadPeopleInfo() {
		if (!Helper.isOpenNetwork(getApplicationContext()))
			mToash("网络不可用,请重试");
		else {
			mDialog = Helper.createLoadingDialog(this, "正在加载详细资料...");
			mDialog.show();
			// mResult holds the request URL here. The worker thread copies it and posts the response
			// body with its message, so another tab's loader can't swap it.
			mResult = Helper.get_yonghu_zl(user_id);
			mLog("正在加载详细资料:" + mResult);
			// Dismisses the dialog before anything else, so the dialog closes on failure too.
			final Handler mLoadPeopleInfoHandler = new Handler() {
				private JSONObject jsonObj;

				public void handleMessage(Message msg) {
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e) {
					}

					try {
						if (msg.what == 2)
							throw new Exception();
						jsonObj = new JSONObject((String) msg.obj);
						// ziliao_jg 0, message 2, unparsable JSON or any missing key all land in
						// the catch, which toasts and leaves isLoadPeopleInfo false.
						if (jsonObj.getInt("ziliao_jg") == 0)
							throw new Exception();
						else {

							chat_people_name.setText(jsonObj.getJSONObject(
									"items").getString("nicheng").toString());

							chat_people_ms.setText(jsonObj.getJSONObject(
									"items").getString("geren_sm").toString());

							// A nonzero yonghu_lx shows 司机 and a nonzero xingbie shows 男; a zero
							// leaves that view's text unchanged.
							if (jsonObj.getJSONObject("items").getInt(
									"yonghu_lx") != 0) {
								chat_people_leixin.setText("司机");
							}
							if (jsonObj.getJSONObject("items")
									.getInt("xingbie") != 0) {
								chat_people_xinbie.setText("男");
							}
							ImageHelper.loadHeadImage(chat_people_tx, Helper.getImg(
									jsonObj.getJSONObject("items").getString("touxiang")), true);

							// Set only after every field above has been filled, so a failure part
							// way through leaves it false.
							isLoadPeopleInfo = true;

						}
					} catch (Exception e) {
						mToash("加载用户信息失败");
						isLoadPeopleInfo = false;
					}
				}
			};

			new Thread(new Runnable() {
				// The worker's own copy: another tab's loader may set the screen's mResult meanwhile.
				private String mResult = Chat.this.mResult;

				@Override
				public void run() {
					try {
						// HttpGet runs here, off the main thread. Any exception, including the
						// empty-body check below, becomes message 2.
						mResult = Helper.HttpGet(mResult);
						if (mResult.toString().trim().length() <= 1
								|| mResult.equals("unknown"))
							throw new Exception();
						mLog("加载详细资料返回结果:" + mResult);

						mLoadPeopleInfoHandler.obtainMessage(1, mResult).sendToTarget();
					} catch (Exception mException) {
						mLoadPeopleInfoHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Time of the last back press that showed the warning. Starting at 0 makes the first press
	 * always warn.
	 */
	private long mExitTime = 0;

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms close the screen. A press at 10,000 warns and stores that
		// time; one at 11,500 gives 1,500, which is not over 2000, so finish runs; one at 12,500
		// would warn again.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			mToash("再按一次退出聊天室");
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
		}

	}

	private long mNearTime = 0;

	/**
	 * Searches for users near jingdu and weidu for tab 2 and shows them through mNearAdapter.
	 */
	private void mLoadNearData() {
		if (!Helper.isOpenNetwork(getApplicationContext()))
			mToash("网络不可用,请重试");
		else {
			mDialog = Helper.createLoadingDialog(mContext, "正在搜索附近的人,请稍后...");
			mDialog.show();
			// mResult holds the request URL, which the worker copies before it fetches.
			mResult = Helper.get_fujinren_lt(jingdu, weidu, user_id);
			mLog("查找附近的人请求地址：" + mResult);
			// Filled by the worker. It replaces mNearData on the main thread, so the shown list
			// never changes under the ListView.
			final List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

			// On message 1 the worker's list becomes mNearData, and setting the adapter again
			// makes the ListView read the new size.
			final Handler mLoadNearDataHandler = new Handler() {
				private JSONObject jsonObj;

				public void handleMessage(Message msg) {
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e) {
					}

					try {
						if (msg.what == 2)
							throw new Exception();

						mNearData = mData;
						chat_near_list.setAdapter(mNearAdapter);
					} catch (Exception e) {
						// Any failure lands here, including fujinren_jg "0" and an unreachable
						// server.
						mToash("您附近暂时没有好友");
					}
				}
			};

			new Thread(new Runnable() {
				private JSONObject jsonObj;
				private JSONObject mItemJsonObj;
				// The worker's own copies: another tab's loader may set the screen's fields meanwhile.
				private String mResult = Chat.this.mResult;
				private Map<String, Object> mItem;

				@Override
				public void run() {
					try {
						mResult = Helper.HttpGet(mResult);
						if (mResult.toString().trim().length() <= 1
								|| mResult.equals("unknown"))
							throw new Exception();
						mLog("查找附近的人返回结果:" + mResult);
						jsonObj = new JSONObject(mResult);

						// fujinren_jg "0" is treated as no results. A nonzero code with an empty
						// items array still reaches message 1 and shows an empty list.
						if (jsonObj.getString("fujinren_jg").toString().trim()
								.equals("0"))
							throw new Exception();
						else {
							// 清空数据集
							mData.clear();
							JSONArray mItems = jsonObj.getJSONArray("items");
							// Every value is stored as its toString, so numeric fields such as id
							// become strings. A missing key throws, and the whole load fails as
							// message 2.
							for (int i = 0; i < mItems.length(); i++) {
								mItemJsonObj = mItems.getJSONObject(i);
								mItem = new HashMap<String, Object>();
								mItem.put("id", mItemJsonObj.get("id")
										.toString());
								mItem.put("nicheng",
										mItemJsonObj.get("nicheng").toString());
								mItem.put("geren_sm", mItemJsonObj
										.get("geren_sm").toString());
								mItem.put("xingbie",
										mItemJsonObj.get("xingbie").toString());
								mItem.put("yonghu_lx",
										mItemJsonObj.get("yonghu_lx")
												.toString());
								mItem.put(
										"touxiang",
										mItemJsonObj.get("touxiang").toString());
								mData.add(mItem);
							}
							mLoadNearDataHandler.obtainMessage(1).sendToTarget();
						}
					} catch (Exception mException) {
						mLoadNearDataHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	// 融云用户信息缓存
	List<RongIMClient.UserInfo> mFriendsList = new ArrayList<RongIMClient.UserInfo>();

	/**
	 * 加载好友列表
	 * 
	 * **/

	private void mLoadFriendData() {
		// Loads tab 1's list without a loading dialog. It also rebuilds mFriendsList for the chat
		// user lookups.
		if (!Helper.isOpenNetwork(getApplicationContext()))
			mToash("网络不可用,请重试");
		else {
			mResult = Helper.get_haoyou_lb(user_id);
			mLog("加载好友列表请求地址：" + mResult);
			// Filled by the worker. They replace mFriendData and mFriendsList on the main thread, so
			// neither the shown list nor the chat's lookups see them change.
			final List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
			final List<RongIMClient.UserInfo> mUsers = new ArrayList<RongIMClient.UserInfo>();

			final Handler mLoadFriendDataHandler = new Handler() {
				private JSONObject jsonObj;

				public void handleMessage(Message msg) {
					try {
						if (msg.what == 2)
							throw new Exception();

						// Both lists are swapped together, so the shown friends and the lookup
						// cache always come from the same response.
						mFriendData = mData;
						mFriendsList = mUsers;
						chat_friend_list.setAdapter(mFriendAdapter);
					} catch (Exception e) {
						mToash("您还没有好友，点击附近添加您的好友吧");
					}
				}
			};

			new Thread(new Runnable() {
				private JSONObject jsonObj;
				private JSONObject mItemJsonObj;
				// The worker's own copies: another tab's loader may set the screen's fields meanwhile.
				private String mResult = Chat.this.mResult;
				private Map<String, Object> mItem;
				private RongIMClient.UserInfo mUserInfo;

				@Override
				public void run() {
					try {
						mResult = Helper.HttpGet(mResult);
						if (mResult.toString().trim().length() <= 1
								|| mResult.equals("unknown"))
							throw new Exception();
						mLog("加载好友列表返回结果:" + mResult);
						jsonObj = new JSONObject(mResult);

						// haoyoulb_jg "0" means there is no list, and the handler then shows the
						// add-friends toast.
						if (jsonObj.getString("haoyoulb_jg").toString().trim()
								.equals("0"))
							throw new Exception();
						else {
							// 清空数据集
							mData.clear();
							mUsers.clear();
							JSONArray mItems = jsonObj.getJSONArray("items");
							for (int i = 0; i < mItems.length(); i++) {
								mItemJsonObj = mItems.getJSONObject(i);
								mItem = new HashMap<String, Object>();
								mItem.put("benren_id",
										mItemJsonObj.get("benren_id")
												.toString());

								mItem.put("haoyou_id",
										mItemJsonObj.get("haoyou_id")
												.toString());

								mItem.put("touxiang",
										mItemJsonObj.get("touxiang").toString());

								mItem.put("geren_sm",
										mItemJsonObj.get("geren_sm").toString());
								mItem.put("nicheng",
										mItemJsonObj.get("nicheng").toString());
								mItem.put("xingbie",
										mItemJsonObj.get("xingbie").toString());

								// Only entries with is_haoyou 1 are shown, but every entry goes
								// into the user cache. With 3 items of which 2 are friends, mData
								// gets 2 and mUsers 3, then 4 once the current user is added
								// below.
								if (mItemJsonObj.getInt("is_haoyou") == 1)
									mData.add(mItem);

								// Id, name and image are trimmed, and the image goes through
								// Helper.getImg as in the row adapters.
								mUserInfo = new RongIMClient.UserInfo(mItemJsonObj.get(
										"haoyou_id").toString().trim(),
										mItemJsonObj.get("nicheng").toString()
												.trim(), Helper
												.getImg(mItemJsonObj.get(
														"touxiang").toString()
														.trim()));
								mUsers.add(mUserInfo);
							}
							mLog("好友个数：" + mData.size());

							// The current user is added last, so a lookup of user_id also
							// resolves.
							mUserInfo = new RongIMClient.UserInfo(user_id, nicheng,
									Helper.getImg(touxiang));
							mUsers.add(mUserInfo);
							mLog("缓存个数：" + mUsers.size());

							mLoadFriendDataHandler.obtainMessage(1).sendToTarget();
						}
					} catch (Exception mException) {
						mLoadFriendDataHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	// 日志
	private static void mLog(String msg) {
		// Every log line uses the debug level and one fixed tag.
		android.util.Log.d("HostJsScope", msg);
	}

	// Toast
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Reads mNearData on each call, so replacing that field and setting the adapter again
	 * refreshes the nearby list. All item ids are 0, and clicks use the position instead.
	 */
	private BaseAdapter mNearAdapter = new BaseAdapter() {
		class ViewHolder {
			TextView chat_friend_item_name;
			ImageView chat_friend_item_tx;
		}

		@Override
		public View getView(int position, View mView, ViewGroup parent) {
			final ViewHolder mHolder;
			// Inflates a row only when no recycled view is passed in, and keeps its two child
			// views in a tag holder so reuse skips the lookups.
			if (mView == null) {
				mHolder = new ViewHolder();
				mView = LayoutInflater.from(mContext).inflate(
						R.layout.chat_friend_item, null);
				mHolder.chat_friend_item_name = (TextView) mView
						.findViewById(R.id.chat_friend_item_name);
				mHolder.chat_friend_item_tx = (ImageView) mView
						.findViewById(R.id.chat_friend_item_tx);
				mView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) mView.getTag();
			}
			// Name and avatar are set in separate tries, so a failure on the name still lets the
			// avatar load, and the reverse.
			try {
				mHolder.chat_friend_item_name.setText(mNearData.get(position)
						.get("nicheng").toString().trim());
			} catch (Exception e) {
			}
			try {
				ImageHelper.loadHeadImage(
						mHolder.chat_friend_item_tx,
						Helper.getImg(mNearData.get(position).get("touxiang")
								.toString().trim()), true);
			} catch (Exception e) {
			}
			return mView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mNearData.get(position);
		}

		@Override
		public int getCount() {
			return mNearData.size();
		}

	};

	/*******************************/
	/** 创建好友、附近、我自定义tab **/
	/*******************************/
	private View createTabView(String text, int ico) {
		// Builds one indicator from the chat_tabs layout. The tab listener and setTabState later
		// find the same two child ids to restyle it.
		View mTabView = LayoutInflater.from(mContext).inflate(
				R.layout.chat_tabs, null);
		ImageView img = (ImageView) mTabView.findViewById(R.id.chat_tabs_img);
		TextView msg = (TextView) mTabView.findViewById(R.id.chat_tabs_text);
		msg.setText(text);
		img.setImageResource(ico);
		return mTabView;

	}

	/**
	 * Restores all four indicators to their normal icon and text color; indices 0 to 3 must match
	 * the tab order in initFun. The tab listener then restyles only the selected one.
	 */
	private void setTabState() {
		mTabView = tabHost.getTabWidget().getChildAt(0);
		TextView msg = (TextView) mTabView.findViewById(R.id.chat_tabs_text);
		ImageView ico = (ImageView) mTabView.findViewById(R.id.chat_tabs_img);
		ico.setImageResource(R.drawable.alc);
		msg.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

		mTabView = tabHost.getTabWidget().getChildAt(1);
		msg = (TextView) mTabView.findViewById(R.id.chat_tabs_text);
		ico = (ImageView) mTabView.findViewById(R.id.chat_tabs_img);
		ico.setImageResource(R.drawable.ala);
		msg.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

		mTabView = tabHost.getTabWidget().getChildAt(2);
		msg = (TextView) mTabView.findViewById(R.id.chat_tabs_text);
		ico = (ImageView) mTabView.findViewById(R.id.chat_tabs_img);
		ico.setImageResource(R.drawable.ale);
		msg.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

		mTabView = tabHost.getTabWidget().getChildAt(3);
		msg = (TextView) mTabView.findViewById(R.id.chat_tabs_text);
		ico = (ImageView) mTabView.findViewById(R.id.chat_tabs_img);
		ico.setImageResource(R.drawable.alg);
		msg.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

	}

	/**
	 * Uses the same row layout and holder pattern as mNearAdapter but reads mFriendData, which
	 * holds only entries with is_haoyou 1.
	 */
	private BaseAdapter mFriendAdapter = new BaseAdapter() {
		class ViewHolder {
			TextView chat_friend_item_name;
			ImageView chat_friend_item_tx;
		}

		@Override
		public View getView(int position, View mView, ViewGroup parent) {
			final ViewHolder mHolder;
			if (mView == null) {
				mHolder = new ViewHolder();
				mView = LayoutInflater.from(mContext).inflate(
						R.layout.chat_friend_item, null);
				mHolder.chat_friend_item_name = (TextView) mView
						.findViewById(R.id.chat_friend_item_name);
				mHolder.chat_friend_item_tx = (ImageView) mView
						.findViewById(R.id.chat_friend_item_tx);
				mView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) mView.getTag();
			}
			try {
				mHolder.chat_friend_item_name
						.setText(mFriendData.get(position).get("nicheng")
								.toString().trim());
			} catch (Exception e) {
			}

			try {
				ImageHelper.loadHeadImage(mHolder.chat_friend_item_tx, Helper
						.getImg(mFriendData.get(position).get("touxiang")
								.toString().trim()), true);
			} catch (Exception e) {
			}

			return mView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mFriendData.get(position);
		}

		@Override
		public int getCount() {
			return mFriendData.size();
		}

	};

}

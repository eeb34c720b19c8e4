/*
 * Shows another user's profile, named by the "userid" extra, and lets the viewer either open a
 * private chat or send a friend request. Both the profile load and the friend request build a
 * request string and fetch it with Helper.HttpGet on a worker thread. Each then posts message 1 or
 * 2 to a Handler that parses the JSON on the main thread. Both flows share the mResult and mDialog
 * fields, which hold first the request and then the response, so only one flow should run at a
 * time. Closing the screen and a successful request both set result code 13.
 */
package com.taltatec.carpooling.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;

import io.rong.imkit.RongIM;

import org.json.JSONObject;

public class ChatPeople extends Activity{
	TextView chat_people_add;
	private SharedPreferences spf;
	private String user_id;
	private ImageView chat_people_tx;
	private TextView chat_people_leixin;
	private TextView chat_people_xinbie;
	private TextView chat_people_ms;
	private TextView chat_people_name;
	private Dialog mDialog;
	private String mResult;
	String userid;
	private Toast toast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_people);
		spf=getSharedPreferences("mConfig", MODE_PRIVATE);
		// A currType of 0 makes the viewer's own id "id", and any other value makes it "siji_id";
		// both default to "1".
		if(spf.getInt("currType", 0)==0){
			user_id=spf.getString("id", "1");
		}else{
			user_id=spf.getString("siji_id", "1");
		}
		initFun(this.getIntent().getExtras());
	}
	private void initFun(Bundle mBundle) {
		userid=mBundle.getString("userid");
		LinearLayout mLeftbtn=(LinearLayout)findViewById(R.id.chat_people_close);
		mLeftbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(13);
				finish();
			}
		});
		chat_people_tx=(ImageView)findViewById(R.id.chat_people_tx);
		chat_people_add=(TextView)findViewById(R.id.chat_people_add);
		chat_people_leixin=(TextView)findViewById(R.id.chat_people_leixin);
		chat_people_ms=(TextView)findViewById(R.id.chat_people_ms);
		chat_people_name=(TextView)findViewById(R.id.chat_people_name);
		chat_people_xinbie=(TextView)findViewById(R.id.chat_people_xinbie);
		chat_people_add.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The label decides the action: 发消息, which is set when the "mType" extra is
				// non-zero, starts a RongIM private chat, and any other label sends a friend
				// request.
				if(chat_people_add.getText().equals("发消息")){
					RongIM.getInstance().startPrivateChat(ChatPeople.this, userid, chat_people_name.getText().toString().trim());
					finish();
				}else{
					addFriend();
				}							
			}
		});
		mLoadPeopleInfo();
		if(mBundle.getInt("mType", 0)!=0){
			chat_people_add.setText("发消息");
		}
	}
	private void mToash(Object msg) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}
	private void mLog(String msg){
		Log.d("Substation",msg);
	}
	private void addFriend() {
		mDialog = Helper.createLoadingDialog(ChatPeople.this,"正在添加好友,请稍后...");
		mDialog.show();
		mResult = Helper.get_haoyou_tj(user_id,userid,"请求加你好友。");
		mLog("请求加你好友请求："+mResult);
		// The Handler is created on the calling UI thread, so handleMessage runs there and may
		// update views.
		Handler mAddFriendHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Closing the dialog is guarded separately, so a failure there cannot skip the
					// result handling.
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				try {
					if (msg.what == 2) {
						throw new Exception();
					}
					JSONObject jsonObj = new JSONObject(mResult);
					// A "liuyan_jg" of 0 is a refusal; it shows the same no-connection toast as
					// any parse or network error.
					if (jsonObj.getInt("liuyan_jg") == 0) {
						throw new Exception();
					}
					mToash("发送好友申请成功");
					setResult(13);
					finish();
				} catch (Exception e) {
					mToash(Helper.NO_INTERNET_CONNECTION);
				}
			}
		};
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mResult = Helper.HttpGet(mResult);
					// A trimmed body of at most one character, or the text "unknown", counts as a
					// failure; for example, "" or "0" posts message 2.
					if (mResult.toString().trim().length() <= 1
							|| mResult.equals("unknown")) {
						throw new Exception();
					}
					mLog("请求加你好友返回："+mResult);
					mAddFriendHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mAddFriendHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}
	private void mLoadPeopleInfo() {
		mDialog = Helper.createLoadingDialog(ChatPeople.this,"正在加载详细资料...");
		mDialog.show();
		mResult = Helper.get_yonghu_zl(userid);
		Handler mLoadPeopleInfoHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					mDialog.cancel();
					mDialog = null;
				} catch (Exception e) {
				}
				try {
					if (msg.what == 2) {
						throw new Exception();
					}
					JSONObject jsonObj = new JSONObject(mResult);
					if (jsonObj.getInt("ziliao_jg") == 0) {
						throw new Exception();
					}
					// The literal text "null" from the server is shown as an empty field.
					chat_people_name.setText(jsonObj.getJSONObject("items").getString("nicheng").toString().trim().equals("null")? "" : jsonObj.getJSONObject("items").getString("nicheng").toString());
					chat_people_ms.setText(jsonObj.getJSONObject("items").getString("geren_sm").toString().trim().equals("null")? "" : jsonObj.getJSONObject("items").getString("geren_sm").toString());
					// Non-zero "yonghu_lx" and "xingbie" set the driver and 男 labels; a zero
					// leaves the layout's default text.
					if(jsonObj.getJSONObject("items").getInt("yonghu_lx")!=0){
						chat_people_leixin.setText("司机");
					}
					if(jsonObj.getJSONObject("items").getInt("xingbie")!=0){
						chat_people_xinbie.setText("男");
					}
					String touxiang = jsonObj.getJSONObject("items").getString("touxiang").toString();
					ImageHelper.loadHeadImage(chat_people_tx, Helper.getImg(touxiang), true);
					// The add/send button appears only after a successful load.
					chat_people_add.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					// Any failure to load closes the screen after the toast.
					mToash("加载用户信息失败");
					finish();
				}
			}
		};
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mResult = Helper.HttpGet(mResult);
					if (mResult.toString().trim().length() <= 1
							|| mResult.equals("unknown")) {
						throw new Exception();
					}
					mLoadPeopleInfoHandler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					mLoadPeopleInfoHandler.obtainMessage(2).sendToTarget();
				}
			}
		}).start();
	}
}

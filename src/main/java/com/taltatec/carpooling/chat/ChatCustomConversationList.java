/*
 * Shows the chat conversation list under the imkit ActionBar with an empty white title; the bar's
 * back button and the close view both finish the screen. When the network is available, the notice
 * view opens ChatRemind and passes the current user id.
 */
package com.taltatec.carpooling.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import io.rong.imkit.veiw.ActionBar;

public class ChatCustomConversationList extends FragmentActivity{
	ActionBar mActionBar;
	TextView mTitle;
	private String user_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences spf=getSharedPreferences("mConfig", MODE_PRIVATE);
		// This call must come before setContentView, or Android rejects the window feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_custom_conversation_list);		
		mActionBar=(ActionBar)findViewById(android.R.id.custom);
		mActionBar.setOnBackClick(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mActionBar.getTitleTextView().setText("");
		mActionBar.getTitleTextView().setTextColor(getResources().getColor(R.color.white));
		LinearLayout chat_near_close=(LinearLayout)findViewById(R.id.chat_near_close);
		chat_near_close.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A currType of 0 selects the passenger "id" and any other value selects the driver
		// "siji_id"; either falls back to "1" when unset.
		if(spf.getInt("currType", 0)==0){
			user_id=spf.getString("id", "1");
		}else{
			user_id=spf.getString("siji_id", "1");
		}
		LinearLayout chat_near_notice=(LinearLayout)findViewById(R.id.chat_near_notice);
		chat_near_notice.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Without a network the tap is ignored and no message is shown.
				if(Helper.isOpenNetwork(getApplicationContext())){
					Intent mIntent=new Intent();
					mIntent.putExtra("user_id", user_id);
					mIntent.setClass(ChatCustomConversationList.this, ChatRemind.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
	}
	
}

/*
 * Shows a chat conversation layout under the imkit ActionBar with the window title removed. It
 * closes on the bar's back button, logs the "Title" extra and colours the bar title white.
 */
package com.taltatec.carpooling.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.taltatec.carpooling.R;

import io.rong.imkit.veiw.ActionBar;

public class ChatCustomConversation extends FragmentActivity{
	ActionBar mActionBar;
	TextView mTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_custom_conversation);		
		mActionBar=(ActionBar)findViewById(android.R.id.custom);
		mActionBar.setOnBackClick(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The launching intent must carry extras, because getExtras() returns null when none were
		// set.
		mLog(getIntent().getExtras().getString("Title"));
		mActionBar.getTitleTextView().setTextColor(getResources().getColor(R.color.white));
	}
	private static void mLog(String msg){
		Log.d("HostJsScope",msg);
	}
}

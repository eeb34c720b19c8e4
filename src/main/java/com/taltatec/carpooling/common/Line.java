/*
 * Shows a menu of three rows, each of which opens another screen and passes along the city name
 * this screen was started with. Before any navigation it checks network availability through
 * Helper.isOpenNetwork and only shows a toast when the network is down. The back control simply
 * finishes the screen.
 */
package com.taltatec.carpooling.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

public class Line extends Activity {

	/**
	 * Taken from the launching extras in initFun and forwarded unchanged to each screen opened
	 * from here.
	 */
	private String cityName;
	private Toast toast;
	private Intent mIntent;
	private SharedPreferences spf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.line);
		
		spf = getSharedPreferences("mConfig", android.content.Context.MODE_PRIVATE);
		
		// If the intent carries no extras, mBundle is null and initFun throws at its first line,
		// so launchers must supply "cityName".
		initFun(getIntent().getExtras());
	}

	/**
	 * Cancels any visible toast first, so repeated taps show one message instead of a queue.
	 */
	private void mToash(Object msg){
		if(toast != null){
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(Line.this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}
	
	
	//初始化方法
	private void initFun(Bundle mBundle) {
		cityName = mBundle.getString("cityName");
		
		

		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		RelativeLayout line1 = (RelativeLayout) findViewById(R.id.line_1);
		
		line1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network is rechecked on every click; all three rows follow the same
				// check-then-navigate pattern.
				if(!Helper.isOpenNetwork(getApplicationContext())){
					mToash("网络不可用,请重试");
				}else{
					mIntent = new Intent();
					mIntent.setClass(Line.this, LineAddress.class);
					mIntent.putExtra("cityName", cityName);
					// Logs the forwarded city name under the tag "cc".
					Log.i("cc", "cityName:" + cityName);
					startActivity(mIntent);
					// Slides the new screen in from the right as the current one moves out to the
					// left.
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		
		
		
		RelativeLayout line2 = (RelativeLayout) findViewById(R.id.line_2);
		
		line2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Helper.isOpenNetwork(getApplicationContext())){
					mToash("网络不可用,请重试");
				}else{
					mIntent = new Intent();
					mIntent.setClass(Line.this, LineAdd.class);
					mIntent.putExtra("cityName", cityName);
					startActivity(mIntent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		
		
		RelativeLayout line3 = (RelativeLayout) findViewById(R.id.line_3);
		
		line3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Helper.isOpenNetwork(getApplicationContext())){
					mToash("网络不可用,请重试");
				}else{
					mIntent = new Intent();
					mIntent.setClass(Line.this, LineList.class);
					mIntent.putExtra("cityName", cityName);
					startActivity(mIntent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
	}
}

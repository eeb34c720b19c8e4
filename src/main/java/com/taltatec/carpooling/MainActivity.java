/*
 * Shows the driver and passenger entry tiles and, after a network check, routes each tap to a
 * screen chosen from identifiers saved in the "mConfig" preferences. A driver tap goes to vehicle
 * details or the driver home when a "siji_id" is stored. Without one, it opens CustomWebView with
 * a URL picked by whether a passenger "id" is stored. A passenger tap opens HomePassengers, and
 * Back must be pressed twice within two seconds to close the screen.
 */
package com.taltatec.carpooling;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltatec.carpooling.driver.DriverVehicleChange;
import com.taltatec.carpooling.driver.HomeDriver;
import com.taltatec.carpooling.passengers.CustomWebView;
import com.taltatec.carpooling.passengers.HomePassengers;
import com.taltatec.entity.Helper;

public class MainActivity extends Activity implements OnClickListener{
	/**
	 * Time of the last Back press that showed the exit hint; starting at 0 means the first press
	 * always shows it.
	 */
	private long mExitTime = 0;
	Intent mIntent;
	private SharedPreferences spf;
	private Toast toast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home5);
		spf=getSharedPreferences("mConfig", MODE_PRIVATE);
		LinearLayout home5_driver=(LinearLayout)findViewById(R.id.home5_driver);
		LinearLayout home5_passengers=(LinearLayout)findViewById(R.id.home5_passengers);
		home5_passengers.setOnClickListener(this);
		home5_driver.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Helper.isOpenNetwork(getApplicationContext())){
					mToash("网络不可用,请重试");
				}else{
					mIntent=new Intent();
					if(isSJLogin()){

						String chepai_hao=spf.getString("chepai_hao", "null");
						String cheliang_pp=spf.getString("cheliang_pp", "null");
						// Vehicle info counts as incomplete when either the brand or the plate is
						// the "null" default or blank after trimming; for example, a plate made
						// only of spaces sends the driver to DriverVehicleChange.
						if((cheliang_pp.equals("null")||cheliang_pp.toString().trim().length()<1)||(chepai_hao.equals("null")||chepai_hao.toString().trim().length()<1)){ // 未完善车辆信息
							mIntent.setClass(getApplicationContext(), DriverVehicleChange.class);
						}else{ // 已完善车辆信息
							mIntent.setClass(getApplicationContext(), HomeDriver.class);
						}

					}else{
						mIntent.setClass(MainActivity.this, CustomWebView.class);
						String id = spf.getString("id","unknown");
						if ( id == null || id.equals("unknown") || id.toString().trim().length() == 0){
							mIntent.putExtra("mUrl",Helper.getChengkezucheUrl());
							mLog("用户登录验证:乘客登录");
						}else{
							mIntent.putExtra("mUrl",Helper.getSijizucheUrl() );
							mLog("用户登录验证:司机登录");
						}
					}
					startActivity(mIntent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
	}
	private static void mLog(String msg){
		Log.d("HostJsScope",msg);
	}
	private boolean isSJLogin(){
		String id = spf.getString("siji_id","unknown");
		if ( id == null || id.equals("unknown") || id.toString().trim().length() == 0){
			return false;
		}
		return true;
	}
	/**
	 * The passenger counts as logged in only when "id" is present and non-blank and "shouji_hm" is
	 * neither missing nor the text "null".
	 */
	private boolean isCKLogin(){
		String id = spf.getString("id","unknown");
		String shouji_hm = spf.getString("shouji_hm","unknown");
		if ( id == null || id.equals("unknown") || id.toString().trim().length() == 0 ||
				shouji_hm.equals("unknown") || shouji_hm.toString().trim().equals("null")
				){
			return false;
		}
		return true;
	}
	@Override
	public void onClick(View v) {		
		if(!Helper.isOpenNetwork(this)){
			mToash(Helper.NO_INTERNET_CONNECTION);
		}else{
			mIntent=new Intent();
			switch(v.getId()){
				case R.id.home5_passengers:{
					mIntent.setClass(getApplicationContext(), HomePassengers.class);
					break;
				}
			}
			startActivity(mIntent);
		}
	}
	/**
	 * Cancels any toast still showing, so rapid messages replace one another instead of queuing.
	 */
	private void mToash(Object msg){
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}
	@Override
	public void onBackPressed() {
		// For example, presses at 10,000 ms and 11,500 ms differ by 1,500, so the second press
		// finishes the activity; a gap over 2,000 ms shows the hint again and restarts the window.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			mToash("再按一次退出程序");
			mExitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}
}

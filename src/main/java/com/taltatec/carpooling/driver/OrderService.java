/*
 * Background service that polls the server on two repeating timers: one checks for orders waiting
 * for this driver, the other for recommended passenger lines every 20 seconds. A response is acted
 * on only when its result flag is not "0" and the same response string has not been seen before.
 * It is then either posted as a system notification or broadcast to an activity, depending on
 * mPustType. onStartCommand fills in the driver id, type and push mode that both timer threads
 * read. Until then the tasks only log, and onDestroy cancels both timers.
 */
package com.taltatec.carpooling.driver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.taltatec.carpooling.R;
import com.taltatec.carpooling.common.LineMonitoring;
import com.taltatec.entity.Helper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class OrderService extends Service {
	
	private NotificationManager mNotificationManager;																	/** 消息服务管理 */
	private Notification mNotification;																					/** 消息总服务 */
	private Intent mNotificationIntent;																					/** 消息传送 */
	private PendingIntent mPendingIntent;																				/** 执行并发 */
	
	private Timer mTimer,mLineTimer;																					/** 定时器 */
	private TimerTask mTimerTask,mLineTimerTask;																		/** 定时任务 */	
	private JSONObject mJsonObject,mJsonObjectLine;																							/** JSONObject */
	private Intent mIntent;	
	
	private String mResult = "",mResultLine = "",gdlx_jk_jg,sijiqudan_jg;												/**  请求返回结果 */	
	/**
	 * Read only once, when onCreate schedules the order timer. A "period" extra stored later by
	 * onStartCommand does not change the running schedule.
	 */
	private long mPeriod = 5 * 1000;  																					/**  定时执行间隔 */
	private String siji_id = "unknown";									/**  司机ID */
	private String leixing = "unknown";
	private String mPustType = "1";																						/** 推送类型  */
	/**
	 * Shared by both timer tasks. It holds whole response strings, so a reply is handled once and
	 * repeats are ignored until onDestroy clears the list.
	 */
	private ArrayList<String> mOldOrderList = new ArrayList<String>();													/** 老订单(已推送) */
	private SharedPreferences spf; 																						/** 共享化操作 */	

	public IBinder onBind(Intent intent) {return null;}

	// Stop Service
	public void onDestroy() {
		super.onDestroy();	
		mOldOrderList.clear();
		mLog("关闭订单监控Service");
		
		/** 订单监控 */
		try {
			// Each block is wrapped in try/catch, so a null or already-cancelled task or timer
			// does not stop the rest of the teardown.
			mTimerTask.cancel();
			mTimerTask = null;
			mTimer.cancel();
			mTimer = null;
		}catch (Exception e) {}
		
		/** 线路监控 */
		try {
			mLineTimerTask.cancel();
			mLineTimerTask = null;
			mLineTimer.cancel();
			mLineTimer = null;
		}catch (Exception e) {}		
	}
	
	// Start Service
	public void onCreate() {
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);						// 初始化消息服务

		/** 订单监控 */
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			public void run() {				
				if (Helper.isOpenNetwork(getApplicationContext())) {
					// "unknown" is the default held until onStartCommand reads the preferences.
					// The task can run before that, because the first run has no delay.
					if(!siji_id.equals("unknown") && !leixing.equals("unknown")){
						try{
							mResult = Helper.HttpGet(Helper.get_qudingdan(siji_id, leixing));							// 司机等待订单返回结果
							// HttpGet's "unknown" reply is treated as a failed request and is
							// skipped without parsing.
							if(!mResult.toString().trim().equals("unknown")){
								mJsonObject = new JSONObject(mResult);                                     				// 将字符串转换为JSONObject
								sijiqudan_jg = mJsonObject.getString("sijiqudan_jg").toString().trim();					// 获取司机等待订单返回结果的参数
								
								// A result flag of "0" means there is nothing new to report.
								if(!sijiqudan_jg.equals("0")){
									// Push type "1" posts notification id 11, which opens
									// DriverOrder. Any other type broadcasts the raw response to a
									// receiver registered for this action.
									if(mPustType.equals("1")){
										if(!mOldOrderList.contains(mResult)){
											mOldOrderList.add(mResult);
											sendNotification("附近有人发布新订单，点击查看",mResult,11);
										}
									}else{
										if(!mOldOrderList.contains(mResult)){
											mOldOrderList.add(mResult);
											mIntent = new Intent();
											mIntent.setAction("com.taltatec.carpooling.driver.HomeDriver");
											mIntent.putExtra("mResult", mResult);
											mLog("测试:::mResult"+mResult);
											sendBroadcast(mIntent);
										}
									}
								}								
							}
						}catch(Exception e){mLog("订单监控返回数据错误:" + e.getMessage());}
					}else{
						mLog(":订单监控-用户登录信息丢失");
						mLog("siji_id:"+siji_id);
						mLog("leixing:"+leixing);		
					}
				}else{
					mLog("：该设备暂无网络连接");
				}
			}
		};
		// Zero delay, so the first poll happens at once and then repeats every mPeriod
		// milliseconds (5000 by default).
		mTimer.schedule(mTimerTask, 0, mPeriod);
		
		/** 线路监控 */
		mLineTimer = new Timer();
		mLineTimerTask = new TimerTask() {
			public void run() {				
				if (Helper.isOpenNetwork(getApplicationContext())) {
					if(!siji_id.equals("unknown") && !leixing.equals("unknown")){
						try{
							mResultLine = Helper.HttpGet(Helper.get_tuijian_chengke_jk(siji_id));						// 线路监控返回结果
							if(!mResultLine.toString().trim().equals("unknown")){
								mJsonObjectLine = new JSONObject(mResultLine);                                     				// 将字符串转换为JSONObject
								gdlx_jk_jg = mJsonObjectLine.getString("gdlx_jk_jg").toString().trim();					// 获取线路监控返回结果的参数
								
								// Same rules as the order task, but it uses notification id 22 and
								// the line-monitoring broadcast action.
								if(!gdlx_jk_jg.equals("0")){
									if(mPustType.equals("1")){
										if(!mOldOrderList.contains(mResultLine)){
											mOldOrderList.add(mResultLine);
											sendNotification("附近有人发布新线路，点击查看",mResultLine,22);
										}
									}else{
										if(!mOldOrderList.contains(mResultLine)){
											mOldOrderList.add(mResultLine);
											mIntent = new Intent();
											mIntent.setAction("com.taltatec.carpooling.common.LineMonitoring");
											mIntent.putExtra("mResult", mResultLine);
											sendBroadcast(mIntent);
										}
									}
								}			
							}
						}catch(Exception e){mLog("线路监控返回数据错误:" + e.getMessage());}
					}else{
						mLog(":线路监控-用户登录信息丢失");
						mLog("siji_id:"+siji_id);
						mLog("leixing:"+leixing);		
					}
				}else{
					mLog("：该设备暂无网络连接");
				}
			}
		};
		// The line poll interval is fixed at 20 seconds and ignores mPeriod.
		mLineTimer.schedule(mLineTimerTask, 0, 20 * 1000);
		
		super.onCreate();
	}

	// Runnable Function
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);						// 初始化消息服务
		
		// Same "mConfig" file the login page writes siji_id into. A missing id keeps the "unknown"
		// default that blocks polling.
		spf = this.getSharedPreferences("mConfig", MODE_PRIVATE);
		siji_id = spf.getString("siji_id", "unknown");
		// The "all" default lets polling start even when no extras are given.
		leixing = "all";

		// The intent is null when the system restarts the service on its own. In that case only
		// the stored id and the "all" type apply.
		if (intent != null) {
			Bundle mBundle = intent.getExtras();															        // 全局变量
			mPustType = mBundle.getString("mPustType");
			try{
				leixing = mBundle.getString("leixing");
				mPeriod = mBundle.getLong("period");
			}catch(Exception e){}					
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @function Log调试输出方法
	 * @param String msg
	 * @return void
	*/
	private void mLog(String msg) { Log.d("Substation", msg); }
	
	/**
	 * 
	 * @param mTitle
	 * @param mText
	 * @param mNotificationId
	 */
	private void sendNotification(String mTitle,String mText,int mNotificationId) {
		
		try{
		    int icon = R.drawable.rr_ico_not;
		    long when = System.currentTimeMillis();
		    
		    mNotification = new Notification(icon, mTitle, when);				// Notification服务
		    mNotification.defaults = Notification.DEFAULT_ALL;// 提醒方式为声音，震动和闪光			
		    mNotification.flags = Notification.FLAG_AUTO_CANCEL;			// 点击后自动清除
		    
		    mNotificationIntent = new Intent();
		    // Id 11 opens the order screen and any other id opens LineMonitoring. Because the id
		    // is reused, a newer notice replaces the previous one of the same kind.
		    if(mNotificationId == 11){
		    	mNotificationIntent.setClass(getApplicationContext(), DriverOrder.class);
		    }else{
		    	mNotificationIntent.setClass(getApplicationContext(), LineMonitoring.class);
		    }
		    
		    
		    mNotificationIntent.putExtra("mResult",mText);
		    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
		    // tapping opens the latest response.
		    mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		    mNotification.setLatestEventInfo(getApplicationContext(), "人人顺风车", mTitle, mPendingIntent);

		    /** 发送 */
		    mNotificationManager.notify(mNotificationId, mNotification);
		}catch(Exception e){
			mLog("Notification:" + e.getMessage());
		}
	}	
}

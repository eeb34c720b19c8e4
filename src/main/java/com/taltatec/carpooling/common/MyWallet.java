/*
 * Shows a list of wallet records for the current user, picking which stored user id to use from
 * the "walletType" extra. onCreate creates the list and calls initFun, which wires the back button
 * and calls loadWalletData if Helper reports the network open. loadWalletData shows a loading
 * dialog and fetches and parses the data on a worker thread into mWalletData. It then posts code
 * 1, 2 or 3 to a main-thread Handler, which attaches mWalletAdapter or shows a toast, then
 * dismisses the dialog.
 */
package com.taltatec.carpooling.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWallet extends Activity
{
	/**
	 * One map per parsed JSON item, keyed by the item's field names with string values; filled by
	 * the worker thread and read by the adapter.
	 */
	private List<Map<String, Object>> mWalletData;
	Dialog mDialog;
	private JSONObject jsonObj;
	JSONObject mItemJsonObj;
	Map<String, Object> mItem;
	private String mResult;
	private Toast toast;
	String userid;
	private String walletType;

	ListView waiting_listview;

        
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallet);
		mWalletData = new ArrayList<Map<String, Object>>();
		initFun(getIntent().getExtras());
	}

	private void initFun(Bundle mBundle)
	{
		LinearLayout mLeftbtn = (LinearLayout) this.findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				MyWallet.this.finish();
				return;
			}
		});
		// Must be set before loadWalletData runs, since that method compares it with "Driver" to
		// choose the preference key.
		walletType = mBundle.getString("walletType");
		TextView view = (TextView)findViewById(R.id.wallet_btn);
		TextView view1 = (TextView)findViewById(R.id.wallet_text);
			 
		waiting_listview = (ListView) findViewById(R.id.wallet_listview);
		
		// Without an open network no request is made and no dialog is shown, so the list stays
		// empty.
		if (!Helper.isOpenNetwork(getApplicationContext()))
		{
			mToash("网络不可用,请重试");
		} 
		else
		{
			loadWalletData();
		}
	}
	
	/**
	 * ---------------------------------------------------------------------
	 * 显示Toast信息
	 * mToash(Msg);
	 * ---------------------------------------------------------------------
	 */
	private void mToash(Object Msg)
	{
		// Cancelling the previous toast first keeps only one message on screen when calls come in
		// quick succession.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(MyWallet.this, Msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * ---------------------------------------------------------------------
	 * 调试日志
	 * mLog(content);
	 * ---------------------------------------------------------------------
	 */
	private static void mLog(String content)
	{
		Log.d("HostJsScope", content);
	}
	
	/**
	 * ---------------------------------------------------------------------
	 * 加载我的钱包明细
	 * loadWalletData();
	 * ---------------------------------------------------------------------
	 */
	private void loadWalletData()
	{
		//获取用户信息
		SharedPreferences spf = this.getSharedPreferences("mConfig", MODE_PRIVATE);
		// "Driver" reads "siji_id" and any other type reads "id"; both fall back to "unknown" when
		// the key is absent.
		if(walletType.equals("Driver"))
		{
			userid = spf.getString("siji_id", "unknown");
		}
		else
		{
			userid = spf.getString("id", "unknown");
		}
		//显示等待加载
		mDialog = Helper.createLoadingDialog(this, "正在载入数据...");
		mDialog.show();

		mResult = Helper.get_pc_yhzx_czjl(userid);
		mLog("我的钱包请求地址："+mResult);
		
		// Created here on the main thread, so handleMessage runs there and may touch views; code 1
		// attaches the adapter, 2 and 3 show the same toast, and every code cancels the dialog.
		Handler mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					waiting_listview.setAdapter(mWalletAdapter);
				}
				
				if (msg.what == 2)
				{
					mToash("暂无交易记录");
				}
				if (msg.what == 3)
				{
					mToash("暂无交易记录");
				}
				// An empty result sends 3 and then 1, so the second message finds mDialog already
				// null; the catch absorbs the resulting exception.
				try
				{
					mDialog.cancel();
					mDialog = null;
				}catch(Exception e){}
			}
		};
		
		new Thread(new Runnable()
		{		
			public void run()
			{
				try
				{
					mResult = Helper.HttpGet(mResult);
					// A trimmed response of zero or one character, or exactly "unknown", counts as
					// failure and ends in message 2.
					if(mResult.toString().trim().length()>1)
					{
						if(mResult.toString().trim().equals("unknown"))
						{
							throw(new Exception());
						}
						mLog("我的钱包返回结果:"+mResult);
						mWalletData.clear();
						mParsingData(mResult);
						// An empty list still falls through to message 1, so the adapter is
						// attached with zero rows after the toast.
						if(mWalletData.size()==0)
						{
							mHandler.obtainMessage(3).sendToTarget();
						}
						mHandler.obtainMessage(1).sendToTarget();
						return;
					}
					else
					{
						throw(new Exception());
					}
				}
				catch(Exception e)
				{
					// Any exception from the request, the checks or parsing ends here.
					mHandler.obtainMessage(2).sendToTarget();
					return;
				}
			}
		}).start();
	}
	
	/**
	 * ---------------------------------------------------------------------
	 * 解析信息
	 * ---------------------------------------------------------------------
	 */	
	private void mParsingData(String mData) throws Exception
	{
		jsonObj = new JSONObject(mData);
		// A "czjl_jg" value of "0" aborts parsing before any item is read.
		if(jsonObj.getString("czjl_jg").toString().trim().equals("0"))
		{
			throw(new Exception());
		}
		JSONArray mItems = jsonObj.getJSONArray("items");
		for (int i = 0; i < mItems.length(); i++)
		{
			mItemJsonObj = mItems.getJSONObject(i);
			mItem = new HashMap<String, Object>();
			// Every field is required: a missing key makes get throw and the load ends in message
			// 2, though items added earlier stay in mWalletData.
			mItem.put("id", mItemJsonObj.get("id").toString());
			mItem.put("czr_id", mItemJsonObj.get("czr_id").toString());
			mItem.put("chongzhi_je", mItemJsonObj.get("chongzhi_je").toString());
			mItem.put("chongzhi_sj", mItemJsonObj.get("chongzhi_sj").toString());
			mItem.put("chongzhi_sm", mItemJsonObj.get("chongzhi_sm").toString());
			mWalletData.add(mItem);
		}
	}

	/**
	 * ---------------------------------------------------------------------
	 * 适配器
	 * ---------------------------------------------------------------------
	 */
	private BaseAdapter mWalletAdapter = new BaseAdapter()
	{
		public int getCount()
		{
			return ( mWalletData.size() );
		}

		public Object getItem(int arg0)
		{
			return ( mWalletData.get(arg0) );
		}

		public long getItemId(int arg0)
		{
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0L;
		}

		public View getView(int arg0, View arg1, ViewGroup arg2)
		{
			// A recycled row view is reused and inflated only when none is passed; all three texts
			// are overwritten each time, so no old values show through.
			if ( arg1 == null )
			{
				arg1 = LayoutInflater.from(MyWallet.this).inflate( R.layout.my_wallet_item, null );
			}
			TextView my_wallet_item_text = (TextView)arg1.findViewById(R.id.my_wallet_item_text);
			TextView my_wallet_item_time = (TextView)arg1.findViewById(R.id.my_wallet_item_time);
			TextView my_wallet_item_title = (TextView)arg1.findViewById(R.id.my_wallet_item_title);
			my_wallet_item_text.setText(mWalletData.get(arg0).get("chongzhi_je").toString());
			my_wallet_item_time.setText("操作时间："+mWalletData.get(arg0).get("chongzhi_sj").toString());
			my_wallet_item_title.setText(mWalletData.get(arg0).get("chongzhi_sm").toString());
			return(arg1);
		}
	};
}

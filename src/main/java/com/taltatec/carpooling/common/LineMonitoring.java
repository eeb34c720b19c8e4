/*
 * Shows one record passed in as a JSON string, offers a call to its phone number, and closes
 * itself after a countdown. A Timer ticks once per second on its own thread, decrementing oldTime
 * and posting it to a Handler on the UI thread, which either updates the state text or finishes.
 * On the tick that brings the count to 1, the timer thread also sends a status request, and onStop
 * cancels the timer.
 */
package com.taltatec.carpooling.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LineMonitoring extends Activity {

    private TextView my_order_item_info_begin, my_order_item_info_end,
            my_order_item_info_name, my_order_item_info_price,
            my_order_item_info_state, my_order_item_info_time,
            my_order_item_info_call, mTitle_Time;
    private ImageView my_order_item_info_img;

    private Toast toast;

    private String user_id;
    private JSONObject jsonObj;

    private SharedPreferences spf;
    private String mResult, mTel;
    private Dialog mDialog;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Countdown start. The first tick fires at once and shows 29; the tick that brings the count
     * to 1, about 28 seconds in, sends the status request and closes the screen.
     */
    private int oldTime = 30;

    ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_monitoring);

        spf = getSharedPreferences("mConfig", MODE_PRIVATE);
        if (spf.getInt("currType", 0) == 0) {
            user_id = spf.getString("id", "1");
        } else {
            user_id = spf.getString("siji_id", "1");
        }

        // The extras must contain mResult with an items object; it is parsed below, after the
        // views are found.
        mResult = getIntent().getExtras().getString("mResult");

        mListView = (ListView) findViewById(R.id.line_list);
        LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
        mLeftbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        @SuppressLint("HandlerLeak")
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        finish();
                    } catch (Exception e) {
                    }
                } else {
                    my_order_item_info_state
                            .setText(new StringBuilder(
                                    String.valueOf(msg.what)).append("秒后自动关闭")
                                    .toString());
                }
            }
        };

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                oldTime--;
                // The status request runs on the timer thread before the final message is posted,
                // so it goes out before finish; failures are only logged. If onStop cancels the
                // timer first, the request is not sent.
                if(oldTime == 1){
                    try {
                        Helper.HttpGet(Helper.get_tuijian_siji_zt(user_id));
                    } catch (Exception e) {
                        mLog("推送状态取消失败：" + e.getMessage());
                    }
                }
                mHandler.obtainMessage(oldTime).sendToTarget();
            }
        };

        my_order_item_info_img = (ImageView) findViewById(R.id.my_order_item_info_img);
        my_order_item_info_begin = (TextView) findViewById(R.id.my_order_item_info_begin);
        my_order_item_info_call = (TextView) findViewById(R.id.my_order_item_info_call);
        my_order_item_info_end = (TextView) findViewById(R.id.my_order_item_info_end);
        my_order_item_info_name = (TextView) findViewById(R.id.my_order_item_info_name);
        my_order_item_info_price = (TextView) findViewById(R.id.my_order_item_info_price);
        my_order_item_info_state = (TextView) findViewById(R.id.my_order_item_info_state);
        my_order_item_info_time = (TextView) findViewById(R.id.my_order_item_info_time);

        my_order_item_info_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    // ACTION_CALL dials mTel directly; any exception from starting it, such as a
                    // missing permission, shows the failure toast.
                    Intent intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + mTel));
                    startActivity(intent);
                } catch (Exception e) {
                    mToash("读取手机号码失败");
                }
            }
        });

        try {
            jsonObj = new JSONObject(mResult);
            mTel = jsonObj.getJSONObject("items").getString("shouji_hm")
                    .toString();
            // org.json returns the text "null" for a JSON null, and that case is shown as 未设置
            // instead.
            my_order_item_info_name.setText(jsonObj.getJSONObject("items")
                    .getString("zhenshi_xm").toString().trim()
                    .equals("null") ? "未设置"
                    : (jsonObj.getJSONObject("items").getString("zhenshi_xm")
                    .toString()));
            my_order_item_info_begin.setText(jsonObj.getJSONObject("items")
                    .getString("qidian").toString());
            my_order_item_info_end.setText(jsonObj.getJSONObject("items")
                    .getString("zhongdian").toString());
            // Avatar and seat count sit in their own try blocks, so a failure there leaves the
            // rest of the card filled.
            try {
                String touxiang = jsonObj.getJSONObject("items")
                        .getString("touxiang").toString();
                ImageHelper.loadHeadImage(my_order_item_info_img, Helper.getImg(touxiang), true);
            } catch (Exception e) {
            }

            try {
                my_order_item_info_price
                        .setText("需座位\n"
                                + jsonObj.getJSONObject("items")
                                .getString("xuqiu_zws").toString()
                                .trim() + "/个");
            } catch (Exception e) {
            }

            my_order_item_info_time.setText(new StringBuilder(jsonObj
                    .getJSONObject("items").getString("sj1").toString().trim())
                    .append(" - ")
                    .append(jsonObj.getJSONObject("items").getString("sj2")
                            .toString().trim()).toString());
        } catch (Exception e) {
            // A failure reading the required fields shows Helper's no-connection message; the
            // countdown still starts.
            mToash(Helper.NO_INTERNET_CONNECTION);
        }

        // Starts after the views are filled, with no delay and a period of 1000 ms.
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels both the task and the timer, so ticks stop once the screen is no longer visible,
        // including after finish.
        try {
            mTimerTask.cancel();
            mTimer.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private static void mLog(String mMsg) {
        Log.d("HostJsScope", mMsg);
    }

    private void mToash(Object mMsg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(LineMonitoring.this, mMsg.toString(),
                Toast.LENGTH_LONG);
        toast.show();
    }
}

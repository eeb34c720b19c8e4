/*
 * Shows the driver's personal centre screen: it reads the current role (currType) and that role's
 * profile from the "mConfig" preferences, gets a chat token and connects the RongIM client, then
 * wires the menu rows to other screens. A token is taken from the cache when it looks usable;
 * otherwise a worker thread fetches it from the GetToken web service and posts to a Handler. The
 * Handler parses the token, stores it under the role's key and connects. The header shows the name
 * or phone number and the avatar, and the avatar is reloaded when the profile screen returns a
 * result.
 */
package com.taltatec.carpooling.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.carpooling.chat.Chat;
import com.taltatec.carpooling.common.Line;
import com.taltatec.carpooling.common.More;
import com.taltatec.carpooling.common.MyOrder;
import com.taltatec.carpooling.common.MyWallet;
import com.taltatec.carpooling.common.PeopleUpdate;
import com.taltatec.carpooling.passengers.CustomWebView;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;
import com.taltatec.entity.WebService;
import com.taltatec.safe.ActivityManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;

import org.json.JSONObject;

public class DriverCenter extends Activity implements View.OnClickListener {
    /**
     * Preferences store "mConfig", opened in onCreate and read again by the token handler,
     * onActivityResult and initFun.
     */
    SharedPreferences spf;
    /**
     * Stored passenger and driver ids; the token handler compares them to decide which token keys
     * to write.
     */
    String m_user_id, siji_user_id;
    TextView personal_info_text;
    ImageView personal_info_img;
    private ActivityManager mActivityManager;
    private LinearLayout personal_line;
    private HashMap<String, String> mField;
    Intent mIntent;
    Toast toast;
    /**
     * jd, wd and cityName come from the launching intent's extras in initFun and are passed on to
     * Chat and Line.
     */
    private String wd, jd, user_id;
    String cityName;
    private String zhenshi_xm, nicheng, touxiang;
    String xingbie = null, shouji_hm = null;

    /**
     * Written by the worker thread in mConnectService and read by the Handler only after message 1
     * arrives.
     */
    private String mToKenResult;

    /**
     * Chat token of the current role; holds the text "null" when nothing is stored.
     */
    private String TOKEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_driver);

        setActivityManager(ActivityManager.getScreenManager());
        getActivityManager().pushActivity(this);

        spf = getSharedPreferences("mConfig", Activity.MODE_PRIVATE);

        // Both ids default to "1" when their keys are absent, so with neither id stored they
        // compare equal in the token handler.
        m_user_id = user_id = spf.getString("id", "1");
        siji_user_id = user_id = spf.getString("siji_id", "1");

        // currType 0 selects the passenger keys; any other value selects the "siji_" driver keys,
        // where gender defaults to "0" instead of "null".
        if (spf.getInt("currType", 0) == 0) {
            mLog("乘客进入聊天室");
            user_id = spf.getString("id", "1");
            zhenshi_xm = spf.getString("zhenshi_xm", "null");
            nicheng = spf.getString("nicheng", "null");
            touxiang = spf.getString("touxiang", "null");
            xingbie = spf.getString("xingbie", "null");
            shouji_hm = spf.getString("shouji_hm", "null");
            TOKEN = spf.getString("token", "null");
        } else {
            mLog("司机进入聊天室");
            user_id = spf.getString("siji_id", "1");
            zhenshi_xm = spf.getString("siji_zhenshi_xm", "null");
            nicheng = spf.getString("siji_nicheng", "null");
            touxiang = spf.getString("siji_touxiang", "null");
            xingbie = spf.getString("siji_xingbie", "0");
            shouji_hm = spf.getString("siji_shouji_hm", "null");
            TOKEN = spf.getString("siji_token", "null");
        }

        mLog("userid:" + user_id);
        mLog("nicheng:" + nicheng);
        mLog("touxiang:" + Helper.getImg(touxiang));

        // A cached token counts as missing when it is "null", "unknown" or at most 7 characters;
        // e.g. "abc1234" (7 chars) triggers a fetch, while an 8-character token is used as is.
        if (TOKEN.equals("null") || TOKEN.equals("unknown") || TOKEN.length() <= 7) {
            mLog("Localhost NO Tokeng");
            mConnectService();
        }
        else {
            mLog("Local Cache Tokeng");
            initRongIM();
        }

        // initFun reads values from the extras bundle, so the launching intent must carry extras.
        initFun( getIntent().getExtras());

    }

    /**
     * Connect the Rong cloud services
     * <p>
     * 连接融云服务器
     */
    private void initRongIM() {
        // Both callbacks only log, so a failed connect is not retried here.
        RongIM.connect(TOKEN, new RongIMClient.ConnectCallback() {

            @Override
            public void onError(final RongIMClient.ConnectCallback.ErrorCode errorCode) {
                Log.d("Connect:", "Login Failed " + errorCode.getValue());
            }

            @Override
            public void onSuccess(String userId) {
                Log.d("Connect:", "Login Success " + userId);
            }
        });

    }

    /**
     * Fetches a chat token off the main thread and hands the result back through a Handler, which
     * connects on success.
     */
    private void mConnectService() {

        // A no-argument Handler binds to the looper of the thread that creates it, so
        // handleMessage runs on the UI thread when this is called from onCreate.
        Handler mToKenHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Message 2 means the worker failed; throwing sends it to the same catch that
                    // shows the toast.
                    if (msg.what == 2)
                        throw new Exception();

                    // The response must be a JSON object with a "token" string; a parse failure
                    // also ends in the toast.
                    JSONObject mObject = new JSONObject(mToKenResult);
                    TOKEN = mObject.getString("token");

                    SharedPreferences.Editor mEditor = spf.edit();

                    // When the two ids are equal, including both defaulting to "1", the token is
                    // saved under both keys; otherwise only under the current role's key.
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

                    // commit writes synchronously, so the token is stored before the connect
                    // starts.
                    mEditor.commit();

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
                    // Sends the role's id, nickname and full avatar URL as the fields of the
                    // GetToken call.
                    mField = new HashMap<String, String>();
                    mField.put("userId", user_id);
                    mField.put("name", nicheng);
                    mField.put("iconURL", Helper.getImg(touxiang));

                    WebService mService = new WebService(Helper.getRongyunHost(),
                            Helper.getRongyunHost() + "RongService.asmx", "GetToken");

                    mToKenResult = Helper.ConnectWebService(mService, mField).toString();

                    // A reply that is at most 1 character after trimming, such as "" or "0", or
                    // exactly "unknown", counts as failure and is reported with message 2.
                    if (mToKenResult.toString().trim().length() <= 1 || mToKenResult.equals("unknown")) {
                        throw new Exception();
                    }

                    mLog("Get Token Result");
                    // Message 1 tells the Handler that mToKenResult is ready to parse.
                    mToKenHandler.obtainMessage(1).sendToTarget();

                } catch (Exception e) {
                    mLog("Get Token erro:" + e.getMessage());
                    mToKenHandler.obtainMessage(2).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Every log line from this screen uses the tag "HostJsScope".
     */
    private static void mLog(String str) {
        Log.d("HostJsScope", str);
    }

    /**
     * Cancels any toast still showing so repeated messages replace it instead of queuing.
     */
    private void mToash(Object str) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(this, str.toString(), Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onClick(View v) {

        // Every menu click is blocked while the network is unavailable.
        if (Helper.isOpenNetwork(getApplicationContext()) == false) {
            mToash("网络不可用,请重试");
        } else {
            switch (v.getId()) {

                case R.id.personal_msg:
                    mIntent = new Intent();
                    mIntent.setClass(DriverCenter.this, Chat.class);
                    mIntent.putExtra("jd", jd);
                    mIntent.putExtra("wd", wd);
                    startActivity(mIntent);
                    /**
                     *启动的同时，加入退出动画特效
                     */
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;

                // Request code 11 is the only launch for a result; onActivityResult then reloads
                // the avatar.
                case R.id.personal_info_img:
                    mIntent = new Intent();
                    mIntent.setClass(DriverCenter.this, PeopleUpdate.class);
                    startActivityForResult(mIntent, 11);
                    break;

                case R.id.personal_order:
                    mIntent = new Intent();
                    mIntent.setClass(DriverCenter.this, MyOrder.class);
                    mIntent.putExtra("walletType", "Driver");
                    startActivity(mIntent);
                    break;

                case R.id.personal_pushorder:
                    mIntent = new Intent();
                    mIntent.setClass(DriverCenter.this, DriverPushOrder.class);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;

                case R.id.personal_money:
                    mIntent = new Intent();
                    mIntent.setClass(DriverCenter.this, MyWallet.class);
                    mIntent.putExtra("walletType", "Driver");
                    startActivity(mIntent);
                    break;

                case R.id.personal_jsq:
                    mIntent = new Intent();
                    mIntent.setClass(DriverCenter.this, DriverVehicle.class);
                    startActivity(mIntent);
                    break;

                case R.id.personal_line:
                    mIntent = new Intent();
                    mIntent.setClass(DriverCenter.this, Line.class);
                    mIntent.putExtra("cityName", cityName);
                    startActivity(mIntent);
                    /**
                     *启动的同时，加入退出动画特效
                     */
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;

                case R.id.personal_more:
                    mIntent = new Intent();
                    mIntent.setClass(DriverCenter.this, More.class);
                    startActivity(mIntent);
                    /**
                     *启动的同时，加入退出动画特效
                     */
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;

                case R.id.personal_invoice:
                    mIntent = new Intent();
                    mIntent.setClass(DriverCenter.this, CustomWebView.class);
                    mIntent.putExtra("mUrl", Helper.get_gzh());
                    startActivity(mIntent);
                    break;
                // Views with no case here, such as the personal_info row registered in initFun,
                // fall through and do nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Runs for every returning result whatever requestCode or resultCode is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Reads the avatar key of the role onCreate chose by currType. Image errors are
            // swallowed, so the old image stays.
            touxiang = spf.getString(spf.getInt("currType", 0) == 0 ? "touxiang" : "siji_touxiang", "unknown");

            ImageHelper.loadHeadImage(personal_info_img, Helper.getImg(touxiang), true);
        } catch (Exception e) {
        }
    }

    /**
     * Accessors for the screen manager that onCreate uses to push this activity onto its stack.
     */
    public ActivityManager getActivityManager() {
        return mActivityManager;
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.mActivityManager = activityManager;
    }

    /**
     * Copies the location extras, registers this activity as the click listener of each menu row
     * and fills the header.
     */
    private void initFun(Bundle mBundle) {
        // Missing extras give null, which is passed on unchanged to Chat and Line.
        jd = mBundle.getString("jd");
        wd = mBundle.getString("wd");
        cityName = mBundle.getString("cityName");

        LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
        mLeftbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout personal_pushorder = (LinearLayout) findViewById(R.id.personal_pushorder);
        personal_pushorder.setOnClickListener(this);

        LinearLayout personal_info = (LinearLayout) findViewById(R.id.personal_info);
        personal_info.setOnClickListener(this);

        LinearLayout personal_invoice = (LinearLayout) findViewById(R.id.personal_invoice);
        personal_invoice.setOnClickListener(this);

        LinearLayout personal_jsq = (LinearLayout) findViewById(R.id.personal_jsq);
        personal_jsq.setOnClickListener(this);

        LinearLayout personal_money = (LinearLayout) findViewById(R.id.personal_money);
        personal_money.setOnClickListener(this);

        LinearLayout personal_more = (LinearLayout) findViewById(R.id.personal_more);
        personal_more.setOnClickListener(this);

        LinearLayout personal_order = (LinearLayout) findViewById(R.id.personal_order);
        personal_order.setOnClickListener(this);

        LinearLayout personal_msg = (LinearLayout) findViewById(R.id.personal_msg);
        personal_msg.setOnClickListener(this);

        personal_line = (LinearLayout) findViewById(R.id.personal_line);
        personal_line.setOnClickListener(this);

        personal_info_img = (ImageView) findViewById(R.id.personal_info_img);
        personal_info_img.setOnClickListener(this);
        personal_info_text = (TextView) findViewById(R.id.personal_info_text);

        // The real name is shown only when both the real name and the nickname are set (neither
        // the "null" sentinel nor blank). Otherwise the phone number of the role chosen by currType
        // is shown, or "未登录" when that is missing too.
        if (!zhenshi_xm.equals("null") && zhenshi_xm.toString().trim().length() != 0 && !nicheng.equals("null")
                && nicheng.toString().trim().length() != 0) {
            personal_info_text.setText(zhenshi_xm);
        } else {
            personal_info_text.setText(spf.getString(spf.getInt("currType", 0) == 0 ? "shouji_hm" : "siji_shouji_hm", "未登录").toString());
        }

        try {

            // Load errors are swallowed, so the header keeps the layout's image.
            ImageHelper.loadHeadImage(personal_info_img, Helper.getImg(touxiang), true);

        } catch (Exception e) {
        }

    }
}

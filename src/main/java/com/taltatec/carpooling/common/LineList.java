/*
 * Lists the current user's routes fetched from the server, lets each row's button open LineDriver,
 * and offers edit or delete on a long press. onCreate reads the role and user id from preferences,
 * initFun wires the views, and mLoadData fetches rows on a worker thread and hands them to a
 * UI-thread Handler that fills mLineData, which the anonymous adapter renders. delLine follows the
 * same pattern: the request string is stored in mResult, the worker overwrites mResult with the
 * reply, and the handler parses it and reloads on success. mResult and mDialog are fields shared
 * by the load and delete flows rather than values kept per request.
 */
package com.taltatec.carpooling.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

/**
 * 线路列表
 *
 */
public class LineList extends Activity {

    private SharedPreferences spf;
    private int currType = 0;//0乘客，1司机
    /**
     * user_id comes from preferences in onCreate; currListItemId is set on each long press and
     * read by delLine, so a delete targets the row that was last long-pressed.
     */
    private String user_id, currListItemId, cityName;// 城市名

    /**
     * Holds first the request string built by Helper and then, once a worker thread finishes, the
     * server reply; the load and delete flows both use it.
     */
    private String mResult;
    /**
     * Loading dialog of the request in flight; each handler cancels it and sets it to null inside
     * a try, so a dialog that is already null is ignored.
     */
    private Dialog mDialog;
    private Toast toast;

    ListView mListView;

    /**
     * Rows shown by the adapter, one map per route, with keys renamed from the server's JSON in
     * mLoadData. It is changed only inside the handlers, which run on the UI thread.
     */
    private List<Map<String, Object>> mLineData = new ArrayList<Map<String, Object>>();
    /**
     * Renders mLineData with the ViewHolder pattern; getItem returns the row map and getItemId
     * returns 0 for every row.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {

        public View getView(final int position, View mView, ViewGroup arg2) {
            ViewHolder mHolder;
            // A recycled row already carries its ViewHolder in its tag, so the findViewById
            // lookups run only when a new row is inflated.
            if (mView == null) {
                mHolder = new ViewHolder();
                mView = LayoutInflater.from(LineList.this).inflate(
                        R.layout.line_item_0, null);
                mHolder.line_item_begin = (TextView) mView
                        .findViewById(R.id.line_item_begin);
                mHolder.line_item_end = (TextView) mView
                        .findViewById(R.id.line_item_end);
                mHolder.line_item_go = (TextView) mView
                        .findViewById(R.id.line_item_go);
                mHolder.line_item_info = (TextView) mView
                        .findViewById(R.id.line_item_info);
                mHolder.line_item_time = (TextView) mView
                        .findViewById(R.id.line_item_time);
                mView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) mView.getTag();
            }

            mHolder.line_item_begin.setText(mLineData.get(position)
                    .get("qidian").toString().trim());
            mHolder.line_item_end.setText(mLineData.get(position).get("zhongdian")
                    .toString().trim());
            // Time shows sj1 and sj2 joined by " - ", e.g. "08:00" and "09:00" give "08:00 -
            // 09:00".
            mHolder.line_item_time.setText(new StringBuilder(mLineData.get(
                    position).get("sj1").toString().trim())
                    .append(" - ")
                    .append(mLineData.get(position).get("sj2").toString()
                            .trim()).toString());
            // Role decides the button label and the info line: for passengers xuqiu_zws "2" shows
            // 需座位2/个, and for drivers pinchejia "15" shows 拼车费15元/人.
            if (currType == 0) {
                mHolder.line_item_go.setText("匹配\n司机");
                mHolder.line_item_info.setText("需座位"
                        + mLineData.get(position).get("xuqiu_zws").toString()
                        .trim() + "/个");
            } else {
                mHolder.line_item_go.setText("匹配\n乘客");
                mHolder.line_item_info.setText("拼车费"
                        + mLineData.get(position).get("pinchejia").toString()
                        .trim() + "元/人");
            }

            // The listener is set on every bind, not only on inflation, so a recycled view
            // captures this row's position rather than the one it was first built for.
            mHolder.line_item_go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Passes the row's id and its qj to tw2 values, read with the renamed keys, on
                    // to mLookSJ.
                    mLookSJ(
                            mLineData.get(position).get("id").toString()
                                    .trim(),
                            mLineData.get(position).get("qj").toString()
                                    .trim(),
                            mLineData.get(position).get("qw").toString()
                                    .trim(),
                            mLineData.get(position).get("zj").toString()
                                    .trim(),
                            mLineData.get(position).get("zw").toString()
                                    .trim(),
                            mLineData.get(position).get("tj1").toString()
                                    .trim(),
                            mLineData.get(position).get("tw1").toString()
                                    .trim(),
                            mLineData.get(position).get("tj2").toString()
                                    .trim(),
                            mLineData.get(position).get("tw2").toString()
                                    .trim());
                }
            });
            return mView;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return mLineData.get(arg0);
        }

        @Override
        public int getCount() {
            return mLineData.size();
        }

        class ViewHolder {
            TextView line_item_begin;
            TextView line_item_end;
            TextView line_item_time;
            TextView line_item_info;
            TextView line_item_go;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_list);
        spf = getSharedPreferences("mConfig", MODE_PRIVATE);
        if (spf.getInt("currType", 0) == 0) {
            user_id = spf.getString("id", "1");
            currType = 0;
        } else {
            currType = 1;
            user_id = spf.getString("siji_id", "1");
        }
        // initFun reads cityName straight from the bundle, so the launching intent must carry
        // extras.
        initFun(getIntent().getExtras());
        mLoadData();

    }

    /**
     * Stores cityName for passing on to LineAdd and wires the back button and the long-press menu.
     * Taps are handled by each row's own button, since the list has no item click listener.
     */
    private void initFun(Bundle mBundle) {
        cityName = mBundle.getString("cityName");
        LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
        mLeftbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mListView = (ListView) findViewById(R.id.line_list);
        mListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0,
                                                   View arg1, final int arg2, long arg3) {
                        // Recorded before the dialog opens, so the delete button, which calls
                        // delLine with no arguments, knows which route to remove.
                        currListItemId = mLineData.get(arg2).get("id")
                                .toString().trim();

                        AlertDialog.Builder selDialog = new AlertDialog.Builder(
                                LineList.this);
                        selDialog.setTitle("系统提示");
                        selDialog.setMessage("请选择以下操作");
                        // Edit copies the pressed row's fields into LineAdd's extras, using the
                        // adapter position captured when the menu opened. Some keys change on the
                        // way: pinchejia becomes pcf, and sj1 and sj2 become tb and te. It then
                        // waits for a result under request code 10.
                        selDialog.setNegativeButton("修改",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        Intent mIntent = new Intent();
                                        mIntent.setClass(LineList.this,
                                                LineAdd.class);
                                        mIntent.putExtra("line_id",
                                                mLineData.get(arg2).get("id")
                                                        .toString());
                                        mIntent.putExtra("begin",
                                                mLineData.get(arg2).get("qidian")
                                                        .toString());
                                        mIntent.putExtra("end",
                                                mLineData.get(arg2)
                                                        .get("zhongdian")
                                                        .toString());
                                        mIntent.putExtra("pcf",
                                                mLineData.get(arg2)
                                                        .get("pinchejia")
                                                        .toString());
                                        mIntent.putExtra("xuqiu_zws",
                                                mLineData.get(arg2)
                                                        .get("xuqiu_zws")
                                                        .toString());
                                        mIntent.putExtra("tb",
                                                mLineData.get(arg2).get("sj1")
                                                        .toString());
                                        mIntent.putExtra("te",
                                                mLineData.get(arg2).get("sj2")
                                                        .toString());
                                        mIntent.putExtra("qj",
                                                mLineData.get(arg2).get("qj")
                                                        .toString());
                                        mIntent.putExtra("qw",
                                                mLineData.get(arg2).get("qw")
                                                        .toString());
                                        mIntent.putExtra("zj",
                                                mLineData.get(arg2).get("zj")
                                                        .toString());
                                        mIntent.putExtra("zw",
                                                mLineData.get(arg2).get("zw")
                                                        .toString());
                                        mIntent.putExtra("tj1",
                                                mLineData.get(arg2).get("tj1")
                                                        .toString());
                                        mIntent.putExtra("tw1",
                                                mLineData.get(arg2).get("tw1")
                                                        .toString());
                                        mIntent.putExtra("tj2",
                                                mLineData.get(arg2).get("tj2")
                                                        .toString());
                                        mIntent.putExtra("tw2",
                                                mLineData.get(arg2).get("tw2")
                                                        .toString());
                                        mIntent.putExtra("tj1_name",
                                                mLineData.get(arg2)
                                                        .get("tj1_name")
                                                        .toString());
                                        mIntent.putExtra("tj2_name",
                                                mLineData.get(arg2)
                                                        .get("tj2_name")
                                                        .toString());
                                        mIntent.putExtra("cityName", cityName);
                                        startActivityForResult(mIntent, 10);
                                    }
                                });
                        selDialog.setNeutralButton("删除",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        delLine();
                                    }
                                });
                        // Cancel has no listener; pressing it only closes the dialog.
                        selDialog.setPositiveButton("取消", null);
                        selDialog.show();
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 13) {
            mLoadData();
        }
    }

    //删除一条路线
    private void delLine() {
        // Called on the UI thread from the dialog. The worker below makes the network call and
        // reports to a Handler bound to this thread.
        mDialog = Helper.createLoadingDialog(LineList.this, "删除线路，请稍后...");
        mDialog.show();

        // The returned string is what the worker passes to HttpGet, so mResult holds the request
        // until the worker replaces it with the reply.
        mResult = Helper.get_chuxing_lx_del(user_id, currListItemId);
        mLog("删除线路：" + mResult);

        @SuppressLint("HandlerLeak")
        final Handler mDelLineHandler = new Handler() {
            private JSONObject jsonObj;

            public void handleMessage(Message msg) {
                try {
                    mDialog.cancel();
                    mDialog = null;
                } catch (Exception e) {
                }

                // Message 2 means the worker failed. A reply whose sanchu_jg is 0, or that is not
                // JSON, also lands in the catch; e.g. {"sanchu_jg":0} shows the failure toast.
                try {
                    if (msg.what == 2)
                        throw new Exception();
                    jsonObj = new JSONObject(mResult);
                    if (jsonObj.getInt("sanchu_jg") == 0)
                        throw new Exception();
                    mToash("删除成功");
                    // The list is cleared and redrawn before mLoadData, so the deleted row
                    // disappears even if the reload then stops at its network check.
                    mLineData.clear();
                    mListAdapter.notifyDataSetChanged();
                    mLoadData();
                } catch (Exception e) {
                    mToash("删除失败，请重试");
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mResult = Helper.HttpGet(mResult);
                    // A reply of at most one non-blank character, or exactly "unknown", counts as
                    // failure; e.g. "0" or "" sends message 2.
                    if (mResult.toString().trim().length() <= 1 || mResult.equals("unknown"))
                        throw new Exception();
                    mLog("删除路线返回：" + mResult);
                    mDelLineHandler.obtainMessage(1).sendToTarget();
                } catch (Exception e) {
                    mDelLineHandler.obtainMessage(2).sendToTarget();
                }
            }
        }).start();
    }

    private static void mLog(String mMsg) {
        Log.d("HostJsScope", mMsg);
    }

    /**
     * Cancels the toast still showing before making a new one, so rapid messages replace each
     * other instead of queueing.
     */
    private void mToash(Object mMsg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(LineList.this, mMsg.toString(),
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * 读取线路列表
     */
    private void mLoadData() {
        // With no network only a toast is shown, and the list is left as it is.
        if (!Helper.isOpenNetwork(getApplicationContext())) {
            mToash("网络不可用,请重试");
        } else {
            mDialog = Helper.createLoadingDialog(LineList.this, "正在读取数据,请稍后...");
            mDialog.show();

            // The second argument is the role as "0" or "1". The result is logged as the request
            // address and is later replaced by the reply.
            mResult = Helper.get_chuxing_lb(user_id, String.valueOf(currType));
            mLog("线路列表请求地址：" + mResult);

            @SuppressLint("HandlerLeak")
            final Handler mLoadDataHandler = new Handler() {
                private JSONObject jsonObj;

                // Any failure, whether worker message 2 or an exception here, empties the list and
                // shows the same no-routes toast as an account without routes.
                public void handleMessage(Message msg) {
                    try {
                        mDialog.cancel();
                        mDialog = null;
                    } catch (Exception e) {
                    }

                    try {
                        if (msg.what == 2)
                            throw new Exception();
                        // The worker thread's rows replace the shown ones here on the UI thread, and
                        // setting the adapter again redraws them.
                        mLineData.clear();
                        mLineData.addAll((List<Map<String, Object>>) msg.obj);
                        mListView.setAdapter(mListAdapter);

                    } catch (Exception e) {
                        mLineData.clear();
                        mListAdapter.notifyDataSetChanged();
                        mToash("您还没添加过路线");
                    }
                }
            };

            new Thread(new Runnable() {
                private JSONObject mItemJsonObj, jsonObj;
                private HashMap<String, Object> mItem;

                @Override
                public void run() {
                    try {
                        mResult = Helper.HttpGet(mResult);
                        if (mResult.toString().trim().length() <= 1 || mResult.equals("unknown"))
                            throw new Exception();
                        mLog("线路列表结果:" + mResult);
                        jsonObj = new JSONObject(mResult);
                        // A list result of "0" aborts with message 2, which the handler reports
                        // with the no-routes toast.
                        if (jsonObj.getString("xllb_jg").toString().trim()
                                .equals("0"))
                            throw new Exception();

                        // Rows are built in a list of this thread's own, which the handler puts in
                        // place of the shown ones. If an item below throws, the handler clears the
                        // shown list.
                        List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
                        JSONArray mItems = jsonObj.getJSONArray("items");
                        for (int i = 0; i < mItems.length(); i++) {
                            // JSONObject.get throws on a missing key, so every key read below must
                            // be present in every item. Values are kept as strings, and a JSON
                            // null becomes "null".
                            mItemJsonObj = mItems.getJSONObject(i);
                            mItem = new HashMap<String, Object>();
                            mItem.put("id", mItemJsonObj.get("id").toString());
                            mItem.put("qidian", mItemJsonObj.get("qidian").toString());
                            mItem.put("zhongdian", mItemJsonObj.get("zhongdian")
                                    .toString());
                            mItem.put("pinchejia", mItemJsonObj.get("pinchejia")
                                    .toString());
                            mItem.put("sj1", mItemJsonObj.get("sj1").toString());
                            mItem.put("sj2", mItemJsonObj.get("sj2").toString());
                            mItem.put("xuqiu_zws", mItemJsonObj.get("xuqiu_zws")
                                    .toString());
                            mItem.put("userid", mItemJsonObj.get("userid")
                                    .toString());
                            mItem.put("fabu_sj", mItemJsonObj.get("fabu_sj")
                                    .toString());
                            mItem.put("leixing", mItemJsonObj.get("leixing")
                                    .toString());
                            // Position fields are stored under short keys (qd_jingdu as qj, and so
                            // on), which the adapter and the edit menu read back.
                            mItem.put("qj", mItemJsonObj.get("qd_jingdu")
                                    .toString());
                            mItem.put("qw", mItemJsonObj.get("qd_weidu")
                                    .toString());
                            mItem.put("zj", mItemJsonObj.get("zd_jingdu")
                                    .toString());
                            mItem.put("zw", mItemJsonObj.get("zd_weidu")
                                    .toString());
                            mItem.put("tj1", mItemJsonObj.get("tujing1_jingdu")
                                    .toString());
                            mItem.put("tw1", mItemJsonObj.get("tujing1_weidu")
                                    .toString());
                            mItem.put("tj2", mItemJsonObj.get("tujing2_jingdu")
                                    .toString());
                            mItem.put("tw2", mItemJsonObj.get("tujing2_weidu")
                                    .toString());
                            mItem.put("tj1_name", mItemJsonObj.get("tujing1")
                                    .toString());
                            mItem.put("tj2_name", mItemJsonObj.get("tujing2")
                                    .toString());

                            mList.add(mItem);
                        }
                        // The finished list travels as msg.obj, so mLineData is never modified off
                        // the UI thread.
                        mLoadDataHandler.obtainMessage(1, mList).sendToTarget();
                    } catch (Exception e) {
                        mLoadDataHandler.obtainMessage(2).sendToTarget();
                    }
                }
            }).start();

        }
    }

    /**
     * Opens LineDriver for the route without awaiting a result. The id goes out as xlid, qj to zw
     * are sent back under the server's names (qj as qd_jingdu), and tj1 to tw2 keep their short
     * keys.
     */
    private void mLookSJ(String id, String qd_jingdu, String qd_weidu,
                         String zd_jingdu, String zd_weidu, String tj1, String tw1,
                         String tj2, String tw2) {
        Intent mIntent = new Intent();
        mIntent.setClass(LineList.this, LineDriver.class);
        mIntent.putExtra("xlid", id);
        mIntent.putExtra("qd_jingdu", qd_jingdu);
        mIntent.putExtra("qd_weidu", qd_weidu);
        mIntent.putExtra("zd_jingdu", zd_jingdu);
        mIntent.putExtra("zd_weidu", zd_weidu);
        mIntent.putExtra("tj1", tj1);
        mIntent.putExtra("tw1", tw1);
        mIntent.putExtra("tj2", tj2);
        mIntent.putExtra("tw2", tw2);
        startActivity(mIntent);
    }

}

package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the map SDK's BaiduMapNavigation, which hands a route to the external map app.
 * Here the start and end go out in an ACTION_VIEW intent: a "geo:" Uri for the end point and
 * the extras "start"/"end" ("lat,lng") and "startName"/"endName". With no app to take it,
 * startActivity throws, as the real call does when no map app is installed.
 */
public class BaiduMapNavigation {

	public static void openBaiduMapNavi(NaviPara para, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
				+ para.endPoint.latitude + "," + para.endPoint.longitude));
		intent.putExtra("start", para.startPoint.toString());
		intent.putExtra("end", para.endPoint.toString());
		intent.putExtra("startName", para.startName);
		intent.putExtra("endName", para.endName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens the app market's search for a map app that can navigate. */
	public static void getLatestBaiduMapApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=" + Uri.encode("地图导航")));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

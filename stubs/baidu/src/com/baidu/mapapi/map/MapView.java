package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Stand-in for the map SDK's MapView (a renderer): a plain FrameLayout that draws no map. Like
 * the real view it adds its own children, which callers remove by index: 0 the map surface,
 * 1 the logo, 2 the zoom controls, 3 the scale bar. getMap() gives its BaiduMap. Usable as an
 * XML tag.
 */
public class MapView extends FrameLayout {
	private final BaiduMap mBaiduMap = new BaiduMap();
	private LinearLayout mZoomControls;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View surface = new View(context);
		surface.setBackgroundColor(Color.rgb(0xEE, 0xEA, 0xE0));
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		ImageView logo = new ImageView(context);
		logo.setBackgroundColor(Color.GRAY);
		addView(logo, new LayoutParams(60, 20, Gravity.BOTTOM | Gravity.LEFT));

		mZoomControls = new LinearLayout(context);
		Button zoomIn = new Button(context);
		zoomIn.setText("+");
		mZoomControls.addView(zoomIn);
		Button zoomOut = new Button(context);
		zoomOut.setText("-");
		mZoomControls.addView(zoomOut);
		addView(mZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

		View scale = new View(context);
		scale.setBackgroundColor(Color.DKGRAY);
		addView(scale, new LayoutParams(80, 4, Gravity.TOP | Gravity.LEFT));
	}

	public BaiduMap getMap() {
		return mBaiduMap;
	}

	public void showZoomControls(boolean show) {
		mZoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Nothing is drawn, so there is nothing to resume. */
	public void onResume() {
	}

	/** Nothing is drawn, so there is nothing to pause. */
	public void onPause() {
	}

	public void onDestroy() {
		mBaiduMap.destroy();
	}
}

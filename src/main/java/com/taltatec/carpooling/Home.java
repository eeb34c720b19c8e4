/*
 * Shows a four-page image pager with dot indicators the first time the app opens, and on any later
 * launch goes straight to MainActivity. The "isFirstOpen" value in the private "mConfig"
 * preferences decides this: any value other than "not" keeps the pager and then stores "not", so
 * the next launch forwards. A page-change listener moves the focused dot, and tapping the last
 * page also opens MainActivity and finishes this screen.
 */
package com.taltatec.carpooling;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class Home extends Activity{
	private Intent mIntent;
	private ViewPager mViewPager;
	/**
	 * Pages in display order; index i here must match dot i in mViewPagerDots, because the
	 * listener indexes both lists with the same position.
	 */
	private List<ImageView> mViewPagerList;
	private List<View> mViewPagerDots;
	/**
	 * Index of the selected page, kept current by onPageSelected and read by mViewPagerOnClick.
	 */
	private int mViewPagerCurrentItem=0;
	private SharedPreferences spf;
	private ScheduledExecutorService scheduledExecutorService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		spf=getSharedPreferences("mConfig", MODE_PRIVATE);
		mViewPager=(ViewPager)findViewById(R.id.vp);
		mViewPagerList=new ArrayList<ImageView>();

		ImageView mImageView=new ImageView(this);
		mImageView.setScaleType(ScaleType.CENTER_CROP);
		mImageView.setImageResource(R.drawable.q1);
		mViewPagerList.add(mImageView);
		
		ImageView mImageView2=new ImageView(this);
		mImageView2.setScaleType(ScaleType.CENTER_CROP);
		mImageView2.setImageResource(R.drawable.q2);
		mViewPagerList.add(mImageView2);
		
		ImageView mImageView3=new ImageView(this);
		mImageView3.setScaleType(ScaleType.CENTER_CROP);
		mImageView3.setImageResource(R.drawable.home4);
		mViewPagerList.add(mImageView3);
		
		ImageView mImageView4=new ImageView(this);
		mImageView4.setScaleType(ScaleType.CENTER_CROP);
		mImageView4.setImageResource(R.drawable.q3);
		mViewPagerList.add(mImageView4);
		
		mViewPagerDots=new ArrayList<View>();
		mViewPagerDots.add(findViewById(R.id.vp_dot0));
		mViewPagerDots.add(findViewById(R.id.vp_dot1));
		mViewPagerDots.add(findViewById(R.id.vp_dot2));
		mViewPagerDots.add(findViewById(R.id.vp_dot3));
		
		mViewPager.setAdapter(new MyViewPagerAdapter());
		mViewPager.setOnPageChangeListener(new MyViewPageChangeListener());
		mLog(spf.getString("isFirstOpen", "unknown"));		
		// The pager is already built before this check; when the flag is "not" the activity
		// forwards and finishes, so the pager is never seen.
		if(spf.getString("isFirstOpen", "unknown").equals("not")){
			mLog("检测..");
			mIntent=new Intent();
			mIntent.setClass(this, MainActivity.class);
	        startActivity(mIntent);
	        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	        finish();
		}else{
			Editor mEditor=spf.edit();
			mEditor.putString("isFirstOpen", "not");
			mEditor.commit();
		}
	}
	
	private static void mLog(String msg){
		Log.d("HostJsScope",msg);
	}
	@Override
	protected void onStop() {
		try {
			scheduledExecutorService.shutdown();
			scheduledExecutorService=null;
		} catch (Exception e) {
		}
		super.onStop();
	}
	private class MyViewPageChangeListener implements OnPageChangeListener {
		/**
		 * Previous page, kept so that only its dot needs resetting; it starts at 0 to match the
		 * pager's first page.
		 */
		private int oldPosition=0;
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			mViewPagerCurrentItem=position;
			// Resets the old dot before focusing the new one; for example, moving from page 1 to
			// page 2 turns dot1 normal and dot2 focused.
			mViewPagerDots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			mViewPagerDots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition=position;
		}	
	}
	private class MyViewPagerAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			return mViewPagerList.size();
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return arg0 == arg1;
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View arg0) {			
		}
		@Override
		public Object instantiateItem(View container, final int position) {
			// The same ImageView instances are reused each time a page is instantiated, and the
			// click listener is replaced each time.
			ImageView mImgView=mViewPagerList.get(position);
			mImgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPagerOnClick();
				}
			});
			((ViewPager) container).addView(mViewPagerList.get(position));
			return mViewPagerList.get(position);
		}
		/**
		 * The view must be detached here because the same instance is added again later, and a
		 * view that still has a parent cannot be added.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		@Override
		public void finishUpdate(View arg0) {
		}
	}
	
	private void mViewPagerOnClick(){
		// Only the last page (index size minus one, which is 3 with four pages) reacts to a tap;
		// taps on earlier pages do nothing.
		if(mViewPagerCurrentItem==mViewPagerList.size()-1){
			mIntent=new Intent();
			mIntent.setClass(this, MainActivity.class);
	        startActivity(mIntent);
	        finish();
		}
	}
	
}

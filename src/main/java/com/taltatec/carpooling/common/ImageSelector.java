/*
 * Lets the user pick image files from device storage, grouped by folder, and returns their full
 * paths to the caller. onCreate reads the "multiple" extra, wires the views and starts
 * getImagesData. That method scans MediaStore on a background thread, builds one ImageFloder per
 * distinct parent directory, then messages mHandler, which dismisses the progress dialog and fills
 * the folder list. Tapping a folder lists its image files in the grid, tapping a cell toggles its
 * path in mSelectItem, and submit returns that list with result code 10.
 */
package com.taltatec.carpooling.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ImageSelector extends Activity {

	/**
	 * Read from the "multiple" extra in onCreate; when false, the grid click handler refuses a
	 * second selection, so mSelectItem holds at most one path.
	 */
	private boolean multiple = false;//是否多选
	LinearLayout upload_image_selector_reture;//返回相册列表
	TextView upload_image_selector_filename;//相册名称
	ListView upload_image_selector_listview;//相册列表
	GridView upload_image_selector_gridview;//图片列表
	Button upload_image_selector_submit;//提交
	TextView upload_image_selector_cancel;//取消
	TextView upload_image_selector_text;//提示文本
	Intent mIntent;
	private ProgressDialog mProgressDialog;

	/**
	 * mImageList holds bare filenames of the open folder and mFloderPath its directory;
	 * loadPhotoView sets both, and they are joined with "/" to form full paths.
	 */
	List<String> mImageList;// 图片列表
	String mFloderPath;// 图片列表对应的路径

	/**
	 * Written both by the grid adapter for every cell it binds and by the grid click handler, so
	 * it only holds whichever path was computed last.
	 */
	String fName;//当前位置选项图片路径
	/**
	 * Full paths in tap order, read by the grid adapter to redraw check marks and handed back to
	 * the caller on submit.
	 */
	ArrayList<String> mSelectItem;//选中的图片路径
	private Toast toast;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_image_selector);
		
		// If the launching intent has no extras, getExtras() returns null and the call throws; the
		// exception is swallowed, so multiple stays false.
		try {
			multiple = this.getIntent().getExtras().getBoolean("multiple");
		} catch (Exception e) {
			//Don`t care
		}

		mSelectItem = new ArrayList<String>();
		upload_image_selector_reture = (LinearLayout) findViewById(R.id.upload_image_selector_reture);
		// Back control swaps the grid for the folder list; upload_image_selector_filename is
		// assigned below, but this listener only reads it on a click, after onCreate has finished.
		upload_image_selector_reture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload_image_selector_gridview.setVisibility(View.GONE);
				upload_image_selector_listview.setVisibility(View.VISIBLE);
				upload_image_selector_reture.setVisibility(View.GONE);
				upload_image_selector_filename.setText("相册列表");
			}
		});
		upload_image_selector_filename = (TextView) findViewById(R.id.upload_image_selector_filename);
		
		upload_image_selector_cancel = (TextView) findViewById(R.id.upload_image_selector_cancel);
		upload_image_selector_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		upload_image_selector_listview = (ListView) findViewById(R.id.upload_image_selector_listview);
		
		upload_image_selector_text = (TextView) findViewById(R.id.upload_image_selector_text);
		upload_image_selector_submit = (Button) findViewById(R.id.upload_image_selector_submit);
		upload_image_selector_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected the screen stays open and only a toast is shown.
				if(mSelectItem.size() == 0){
					mToash("您至少要选择一张图片");
				}else{
					Intent mIntent = new Intent();
					mIntent.putStringArrayListExtra("mSelectItem", mSelectItem);
					// The result code is 10, not RESULT_OK, and the paths travel under the
					// "mSelectItem" key.
					setResult(10,mIntent);
					finish();
				}
				
			}
		});
		
		upload_image_selector_gridview = (GridView) findViewById(R.id.upload_image_selector_gridview);
		// The folder list stays empty until the background scan finishes and mHandler attaches its
		// adapter.
		getImagesData();
		upload_image_selector_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				upload_image_selector_listview.setVisibility(View.GONE);
				upload_image_selector_gridview.setVisibility(View.VISIBLE);
				upload_image_selector_reture.setVisibility(View.VISIBLE);
				// position indexes mImageFloders directly, since the list adapter reads rows from
				// that same list.
				loadPhotoView(mImageFloders.get(position));
			}
		});
		
		upload_image_selector_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
				// The tag is the ViewHolder stored by mGridViewAdapter.getView for this cell.
				ViewHolder mViewHolder = (ViewHolder) convertView.getTag();
				
				fName = mFloderPath + "/" + mImageList.get(position).toString();// 获得选择图片的路径。
				// A second tap on a selected image removes it and clears the dark overlay.
				if(mSelectItem.contains(fName)){
					mSelectItem.remove(fName);
					mViewHolder.checked.setImageResource(R.drawable.upload_image_selector_gridview_item_unselected);
					mViewHolder.image.setColorFilter(null);
				}else{
					// In single mode, with one image already chosen, a new tap is rejected; the
					// user must first untap the chosen one.
					if(!multiple && mSelectItem.size() == 1){
						mToash("您只能选择一张照片");
						return;
					}
					mSelectItem.add(fName);
					mViewHolder.checked.setImageResource(R.drawable.upload_image_selector_gridview_item_selected);
					// A semi-transparent black DARKEN filter marks the cell as selected; the
					// adapter applies the same filter when it rebinds the cell.
					mViewHolder.image.setColorFilter(Color.parseColor("#77000000"), PorterDuff.Mode.DARKEN);
				}
				// With three images chosen the hint reads "已选中(3)张照片"; it falls back to the prompt
				// when the count drops to zero.
				if(mSelectItem.size() > 0){
					upload_image_selector_text.setText("已选中(" + mSelectItem.size() + ")张照片");
				}else{
					upload_image_selector_text.setText("请选择照片");
				}
			}
		});
		// Initial hint depends on the mode; the first grid tap overwrites it with the count text.
		if(multiple){
			upload_image_selector_text.setText("您可以选择多张照片");
		}else{
			upload_image_selector_text.setText("请选择一张照片");
		}
	}

	// 设置数据
	private void loadPhotoView(ImageFloder mParentImageFloder){
		// Images here come from the directory listing, not from MediaStore, so the grid can differ
		// from what the scan counted.
		mFloderPath = mParentImageFloder.getDir();
		
		upload_image_selector_filename.setText(mParentImageFloder.getName());
		
		File mFloder = new File(mFloderPath);
		mImageList = Arrays.asList(mFloder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// endsWith is case-sensitive, so only lowercase extensions match: "a.jpg" is
				// listed, "A.JPG" is not.
				return filename.endsWith(".jpg") || filename.endsWith(".png")
						|| filename.endsWith(".jpeg");
			}
		}));
		// Setting the adapter again makes the grid re-read mImageList and mFloderPath for the
		// newly opened folder.
		upload_image_selector_gridview.setAdapter(mGridViewAdapter);
	}

	
	/**
	 * Cancels any toast still showing, so quick repeated messages replace each other instead of
	 * queueing.
	 */
	private void mToash(Object msg){
		if(toast != null){
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(ImageSelector.this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * 获取所有图片相冊信息
	 */
	private void getImagesData() {
		// Without mounted external storage the scan never starts, so no dialog is shown, mHandler
		// is never messaged and the folder list stays empty.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储",Toast.LENGTH_SHORT).show();
			return;
		}
		// 显示进度条
		mProgressDialog = ProgressDialog.show(this, null, "正在加载相册...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Runs off the main thread and writes mImageFloders and mDirPaths, then signals mHandler;
		// the UI reads mImageFloders only after that message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					ContentResolver mContentResolver = ImageSelector.this.getContentResolver();
					// 只查询jpeg和png的图片
					Cursor mCursor = mContentResolver.query(mImageUri, null,
							MediaStore.Images.Media.MIME_TYPE + "=? or "
									+ MediaStore.Images.Media.MIME_TYPE + "=?",
							new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED);
					String firstImage = null;
					int totalCount = 0;
					while (mCursor.moveToNext()) {
						String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));// 获取图片的路径
						if (firstImage == null) {
							firstImage = path;
						}

						File parentFile = new File(path).getParentFile();
						if (parentFile == null)
							continue;
						String dirPath = parentFile.getAbsolutePath();
						// Only the first row of each directory creates a folder: rows /a/1.jpg,
						// /a/2.jpg and /b/3.png yield two folders, with thumbnails /a/1.jpg and
						// /b/3.png.
						if (mDirPaths.contains(dirPath)) {
							continue;
						} else {
							mDirPaths.add(dirPath);// 如果HashSet中没有该路径，则加入HashSet
						}
						ImageFloder imageFloder = new ImageFloder();// 创建相册对象
						imageFloder.setDir(dirPath);
						imageFloder.setFirstImagePath(path);
						// The count comes from the directory listing, not from MediaStore rows, so
						// it can include files the index does not hold. A folder that can no longer
						// be listed (removed since it was indexed) is skipped, and the scan goes on.
						String[] mFiles = parentFile.list(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String filename) {
								return filename.endsWith(".jpg")
										|| filename.endsWith(".png")
										|| filename.endsWith(".jpeg");
							}
						});
						if (mFiles == null)
							continue;
						int picSize = mFiles.length;
						totalCount = picSize;
						imageFloder.setCount(picSize);
						mImageFloders.add(imageFloder);
					}
					mCursor.close();
					mDirPaths = null;
				} catch (Exception e) {
					//Don`t care
				}
				// Sent even when the scan threw, so the progress dialog is always dismissed once
				// the thread ends.
				mHandler.sendEmptyMessage(0x110);
			}
		}).start();

	}

	@SuppressWarnings("deprecation")
	private BaseAdapter mGridViewAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				mViewHolder = new ViewHolder();// 用来缓存的标记
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.upload_image_selector_gridview_item, null);
				mViewHolder.checked = (ImageView) convertView.findViewById(R.id.upload_image_selector_gridview_item_checked);
				mViewHolder.image = (ImageView) convertView.findViewById(R.id.upload_image_selector_gridview_item_image);
				convertView.setTag(mViewHolder);// 缓存标记
			}else{
				mViewHolder = (ViewHolder) convertView.getTag();// 缓存标记
			}
			fName = mFloderPath + "/" + mImageList.get(position).toString();// 获得选择图片的路径。
			// Each visible cell decodes its bitmap through Helper.mDecodeFile while getView runs
			// on the UI thread.
			mViewHolder.image.setImageBitmap(Helper.mDecodeFile(fName));
			// A recycled cell may still show the previous image's mark, so it is reset to
			// unselected before the selection check reapplies it.
			mViewHolder.checked.setImageResource(R.drawable.upload_image_selector_gridview_item_unselected);
			mViewHolder.image.setColorFilter(null);
			if(mSelectItem.contains(fName)){
				mViewHolder.checked.setImageResource(R.drawable.upload_image_selector_gridview_item_selected);
				mViewHolder.image.setColorFilter(Color.parseColor("#77000000"), PorterDuff.Mode.DARKEN);
			}
			return convertView;
		}
		@Override
		public long getItemId(int position) {
			// Every item id is 0; nothing here uses the ids.
			return 0;
		}
		@Override
		public Object getItem(int position) {
			return mImageList.get(position);
		}
		@Override
		public int getCount() {
			return mImageList.size();
		}
	};
	
	
	
	
	
	private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();// 图片相册列表
	private HashSet<String> mDirPaths = new HashSet<String>();// 临时的辅助类，用于防止同一个文件夹的多次扫描
	//相册列表数据处理
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			if (mImageFloders != null && mImageFloders.size() > 0) {
				upload_image_selector_listview.setAdapter(mListViewAdatper);
			} else {
				Toast.makeText(getApplicationContext(), "该设备暂无图片", Toast.LENGTH_SHORT).show();
			}
		}
	};
	//相册列表适配器
	private BaseAdapter mListViewAdatper = new BaseAdapter() {
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.upload_image_selector_listview_item, null);
				mViewHolder = new ViewHolder();// 用来缓存的标记
				mViewHolder.image = (ImageView) convertView.findViewById(R.id.upload_image_selector_listview_item_image);
				mViewHolder.filename = (TextView) convertView.findViewById(R.id.upload_image_selector_listview_item_name);
				mViewHolder.count = (TextView) convertView.findViewById(R.id.upload_image_selector_listview_item_count);
				convertView.setTag(mViewHolder);// 缓存标记
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();// 缓存标记
			}
			mViewHolder.image.setImageBitmap(Helper.mDecodeFile(mImageFloders.get(position).getFirstImagePath()));
			mViewHolder.filename.setText(mImageFloders.get(position).getName());
			mViewHolder.count.setText("(" + mImageFloders.get(position).getCount() + ")");
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mImageFloders.get(position);
		}

		@Override
		public int getCount() {
			return mImageFloders.size();
		}
	};
	//相册列表缓存标记
	private class ViewHolder {
		private ImageView checked;
		private ImageView image;
		private TextView filename;
		private TextView count;
	}
	//相册列表
	public class ImageFloder {
		private String dir;
		private String firstImagePath;// 第一张图片的路径
		private String name;
		private int count;

		public String getDir() {
			return dir;
		}

		/**
		 * The name is cut at the last "/" and keeps that slash: "/sdcard/DCIM/Camera" gives
		 * "/Camera".
		 */
		public void setDir(String dir) {
			this.dir = dir;
			int lastIndexOf = this.dir.lastIndexOf("/");
			this.name = this.dir.substring(lastIndexOf);
		}

		public String getFirstImagePath() {
			return firstImagePath;
		}

		public void setFirstImagePath(String firstImagePath) {
			this.firstImagePath = firstImagePath;
		}

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

	}
}

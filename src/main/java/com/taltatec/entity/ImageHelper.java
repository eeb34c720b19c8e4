/*
 * Shows avatar images in ImageViews: loadHeadImage records which URL each view last asked for,
 * serves a cached bitmap or downloads it on a new thread, and setImage applies the bitmap on the
 * main thread only if the view still wants that URL. The two static maps are shared by all callers
 * and synchronized, since download threads and the UI thread both touch them. saveBitmap
 * separately writes a bitmap as PNG into Helper's avatar directory.
 */
package com.taltatec.entity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Avatar images: loads them from the server off the UI thread, and saves a bitmap to a file.
 */
public class ImageHelper {

	/** 已加载的头像, 按地址 */
	private static final Map<String, Bitmap> mCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	/** 每个View最后请求的地址, 列表中复用的View只显示最后一次请求的图片 */
	private static final Map<ImageView, String> mRequested = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * 加载头像; 失败时保留布局中的图片
	 * @param cache 可否使用之前加载过的图片
	 */
	public static void loadHeadImage(final ImageView view, final String url, boolean cache) {
		if (view == null || url == null) {
			return;
		}
		// Recorded before the cache check, so a later request for the same view overrides any
		// download still running for an earlier URL.
		mRequested.put(view, url);
		if (cache) {
			Bitmap mBitmap = mCache.get(url);
			if (mBitmap != null) {
				setImage(view, url, mBitmap);
				return;
			}
		}
		// One new thread per uncached call; a failed download leaves both the view and the cache
		// unchanged.
		new Thread(new Runnable() {
			public void run() {
				Bitmap mBitmap = download(url);
				if (mBitmap != null) {
					mCache.put(url, mBitmap);
					setImage(view, url, mBitmap);
				}
			}
		}).start();
	}

	private static void setImage(final ImageView view, final String url, final Bitmap bitmap) {
		Runnable mSet = new Runnable() {
			public void run() {
				// Checked when the runnable runs on the UI thread: if the view was reused for
				// another URL meanwhile, the late bitmap is dropped.
				if (url.equals(mRequested.get(view))) {
					view.setImageBitmap(bitmap);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mSet.run();
		} else {
			view.post(mSet);
		}
	}

	private static Bitmap download(String url) {
		HttpURLConnection mConn = null;
		try {
			mConn = (HttpURLConnection) new URL(url).openConnection();
			mConn.setConnectTimeout(Helper.CONNECT_TIMEOUT);
			mConn.setReadTimeout(Helper.READ_TIMEOUT);
			if (mConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			byte[] mBytes = Helper.readAll(mConn.getInputStream());
			return BitmapFactory.decodeByteArray(mBytes, 0, mBytes.length);
		} catch (Throwable e) {
			return null;
		} finally {
			if (mConn != null) {
				mConn.disconnect();
			}
		}
	}

	/** 保存图片到头像目录, 返回文件路径 */
	public static String saveBitmap(Bitmap bitmap) throws IOException {
		String mName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".png";
		File mFile = new File(Helper.getHeadThumbnailDirectory(), mName);
		FileOutputStream mOut = new FileOutputStream(mFile);
		try {
			// A false return from compress throws; the stream is still closed and the partly
			// written file is left in place.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOut)) {
				throw new IOException("compress failed");
			}
		} finally {
			mOut.close();
		}
		return mFile.getAbsolutePath();
	}
}

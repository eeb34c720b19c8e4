/*
 * Exercises the profile editor, the avatar sources and the in-app album picker. Every avatar path
 * ends in uploaded(), which waits for the success toast, checks that the server serves the stored
 * image name, and waits for the head view to show a bitmap other than the default. For the album,
 * real image files are written to the shadow external storage, which storage() marks mounted
 * before each test. Their rows are put into MediaRows, a small provider registered for the media
 * authority, and the selected path travels back to PeopleUpdate as a result for upload.
 */
package com.taltatec.carpooling.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Editing the profile, changing the avatar, and the in-app album. */
public class ProfileTest extends CommonTest {

	@Before
	public void storage() {
		// The camera output, the album files and the album itself all need mounted storage; the
		// last test marks it removed to check the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void passengerEditsTheProfileOfHisAccount() throws Exception {
		String p = as("13800000031", 0);
		PeopleUpdate u = start(screen(PeopleUpdate.class)); // passengers/PersonalCenter.java:248-252
		assertEquals("13800000031", text(u, R.id.people_tel));
		// The people_ns box starts checked on a new account.
		assertTrue(((CheckBox) u.findViewById(R.id.people_ns)).isChecked());
		// Each row is a real name, a nickname and the toast expected; a single space is refused as
		// an empty real name.
		String[][] bad = { { "王小明", "", "昵称不能少于1个字符" }, { " ", "小明", "真实姓名不能少于1个字符" } };
		for (String[] b : bad) {
			((TextView) u.findViewById(R.id.people_zhenshi_xm)).setText(b[0]);
			((TextView) u.findViewById(R.id.people_nicheng)).setText(b[1]);
			click(u, R.id.people_submit);
			toast(b[2]);
		}
		((TextView) u.findViewById(R.id.people_zhenshi_xm)).setText("王小明");
		// Tapping people_xs clears people_ns, so the pair behaves as a choice, and the sex saved
		// below becomes "1".
		click(u, R.id.people_xs);
		assertTrue(!((CheckBox) u.findViewById(R.id.people_ns)).isChecked());
		click(u, R.id.people_submit);
		waitForToast("用户信息更新成功");
		assertTrue(u.isFinishing());
		// One account in both roles (the passenger login filled siji_id): both key sets change.
		assertEquals("王小明|小明|1|小明", prefs().getString("zhenshi_xm", "") + "|" + prefs().getString("nicheng", "") + "|"
				+ prefs().getString("xingbie", "") + "|" + prefs().getString("siji_nicheng", ""));
		assertEquals("小明|1", keys(call(Helper.get_yonghu_zl(p)).getJSONObject("items"), "nicheng xingbie"));
	}

	@Test
	public void driverEditsOnlyTheDriverProfile() throws Exception {
		as("13800000032", 0);
		String d = as("13900000032", 1);
		PeopleUpdate u = start(screen(PeopleUpdate.class)); // driver/DriverCenter.java:259-263
		assertEquals("13900000032", text(u, R.id.people_tel));
		((TextView) u.findViewById(R.id.people_zhenshi_xm)).setText("李师傅");
		((TextView) u.findViewById(R.id.people_nicheng)).setText("老李");
		click(u, R.id.people_submit);
		waitForToast("用户信息更新成功");
		// Only the driver keys change: the driver sex stays "0" because it was not toggled, and
		// the passenger nickname stays empty.
		assertEquals("老李|0|", prefs().getString("siji_nicheng", "") + "|" + prefs().getString("siji_xingbie", "") + "|"
				+ prefs().getString("nicheng", ""));
		assertEquals("老李", call(Helper.get_yonghu_zl(d)).getJSONObject("items").getString("nicheng"));
	}

	@Test
	public void avatarFromCameraAndCropThenFromTheSystemPicker() throws Exception {
		as("13800000033", 0);
		PeopleUpdate u = start(screen(PeopleUpdate.class));
		// The capture intent names an output URI; the test writes a picture there before returning
		// OK, as the camera would.
		choose(u, R.id.img_choose_type_camera);
		Intent camera = shadowOf(u).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		image(new File(photo.getPath()), 0xFF2196F3); // the camera's picture
		shadowOf(u).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(u).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop is asked for the same URI the camera wrote to, and its result bitmap arrives in
		// the "data" extra.
		assertEquals(photo, crop.getData());
		shadowOf(u).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(0xFF4CAF50)));
		String first = uploaded(u);

		choose(u, R.id.img_choose_type_other);
		toast("请务必使用系统自带相册选择头像");
		Intent picker = shadowOf(u).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());
		// A cancelled pick shows the invalid-image toast and uploads nothing.
		shadowOf(u).receiveResult(picker, Activity.RESULT_CANCELED, null);
		toast("您选择的图片无效，请重新选择");
		choose(u, R.id.img_choose_type_other);
		picker = shadowOf(u).getNextStartedActivity();
		shadowOf(u).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(0xFFF44336)));
		// The second upload must get a new name, so the stored avatar really changed.
		assertNotEquals(first, uploaded(u));
	}

	@Test
	public void inAppAlbumListsFoldersAndItsChosenPhotoBecomesTheAvatar() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// Two images go in one camera folder and one in a screenshots folder; their extensions
		// decide both the file format and the MIME type given to the provider.
		File a = image(new File(root, "DCIM/Camera/a.png"), 0xFF2196F3), b = image(new File(root, "DCIM/Camera/b.jpg"), 0xFFFFEB3B);
		File s = image(new File(root, "Pictures/Screenshots/s.png"), 0xFF9C27B0);
		// Registering MediaRows under the "media" authority makes the MediaStore image URIs
		// resolve to it.
		Robolectric.setupContentProvider(MediaRows.class, "media");
		File gone = new File(root, "DCIM/Old/gone.png"); // still indexed, its folder since removed: skipped
		// The file gone is inserted but never written, so the album must leave out its folder and
		// show only two.
		for (File f : Arrays.asList(gone, a, b, s)) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
			v.put(MediaStore.Images.Media.MIME_TYPE, f.getName().endsWith(".png") ? "image/png" : "image/jpeg");
			app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		as("13800000034", 0);
		PeopleUpdate u = start(screen(PeopleUpdate.class));
		choose(u, R.id.img_choose_type_photo);
		button(DialogInterface.BUTTON_NEGATIVE); // 好
		Intent album = shadowOf(u).getNextStartedActivity();
		ImageSelector sel = start(album);
		// Each album row shows the folder name and its image count.
		waitFor("albums", () -> rows(sel, R.id.upload_image_selector_listview) == 2);
		assertEquals("/Camera\n(2)\n", screenText(row(sel, R.id.upload_image_selector_listview, 0)));
		assertEquals("/Screenshots\n(1)\n", screenText(row(sel, R.id.upload_image_selector_listview, 1)));
		click(sel, R.id.upload_image_selector_submit);
		toast("您至少要选择一张图片");
		((android.widget.ListView) sel.findViewById(R.id.upload_image_selector_listview)).performItemClick(null, 0, 0);
		assertEquals("/Camera", text(sel, R.id.upload_image_selector_filename));
		GridView grid = (GridView) sel.findViewById(R.id.upload_image_selector_gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// The grid order of a and b is not fixed, so the position of a is looked up from the
		// adapter's first item.
		int pa = Arrays.asList(a.getName(), b.getName()).indexOf(grid.getAdapter().getItem(0)) == 0 ? 0 : 1;
		View cell = tap(grid, pa);
		assertEquals("已选中(1)张照片", text(sel, R.id.upload_image_selector_text));
		assertEquals(R.drawable.upload_image_selector_gridview_item_selected, shadowOf(((ImageView) cell
				.findViewById(R.id.upload_image_selector_gridview_item_checked)).getDrawable()).getCreatedFromResId());
		// A second selection is refused with the one-photo toast.
		tap(grid, 1 - pa);
		toast("您只能选择一张照片");
		// Tapping the selected photo again clears the selection and restores the prompt.
		tap(grid, pa);
		assertEquals("请选择照片", text(sel, R.id.upload_image_selector_text));
		tap(grid, 1 - pa);
		// Going back to the album list keeps the selection made inside the folder.
		click(sel, R.id.upload_image_selector_reture);
		assertEquals("相册列表", text(sel, R.id.upload_image_selector_filename));
		click(sel, R.id.upload_image_selector_submit);
		// Submit ends with result code 10 and the selected paths in mSelectItem; feeding that to
		// the profile screen uploads b, hence the .jpg name.
		assertEquals(10, shadowOf(sel).getResultCode());
		Intent chosen = shadowOf(sel).getResultIntent();
		assertEquals(Arrays.asList(b.getAbsolutePath()), chosen.getStringArrayListExtra("mSelectItem"));
		shadowOf(u).receiveResult(album, 10, chosen);
		assertTrue(uploaded(u).endsWith(".jpg"));
	}

	@Test
	public void albumWithoutStorageOrImages() {
		// With no image rows, the album shows the no-images toast and cancel closes it.
		ImageSelector none = start(screen(ImageSelector.class));
		waitForToast("该设备暂无图片");
		click(none, R.id.upload_image_selector_cancel);
		assertTrue(none.isFinishing());
		// With storage removed, the album refuses with its own toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start(screen(ImageSelector.class));
		toast("暂无外部存储");
	}

	/** Taps the avatar, then a source in the bottom dialog. */
	private static void choose(PeopleUpdate u, int source) {
		// The avatar tap shows a bottom dialog whose buttons choose camera, album or the system
		// picker.
		click(u, R.id.people_head);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(source).performClick();
		idle();
	}

	/** Waits for the upload; returns the avatar's name, which the server now serves and the screen shows. */
	private static String uploaded(PeopleUpdate u) {
		// The stored touxiang name is what the server serves; an answer of "unknown" would mean no
		// image was found.
		waitForToast("头像已更新");
		String name = prefs().getString("touxiang", "");
		assertNotEquals("unknown", Helper.HttpGet(Helper.getImg(name)));
		ImageView head = (ImageView) u.findViewById(R.id.people_head);
		// The view is replaced after a download, so the check waits for a bitmap that was not made
		// from defhead.
		waitFor("the new avatar", () -> head.getDrawable() instanceof BitmapDrawable
				&& shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.defhead);
		return name;
	}

	/**
	 * The cell comes from the adapter and is passed to the click, so the caller can inspect the
	 * check icon drawn on it.
	 */
	private static View tap(GridView grid, int i) {
		View cell = grid.getAdapter().getView(i, null, grid);
		grid.performItemClick(cell, i, 0);
		idle();
		return cell;
	}

	/**
	 * A 90 by 90 bitmap of one colour; different colours give different image bytes.
	 */
	private static Bitmap bitmap(int color) {
		Bitmap b = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/**
	 * Writes PNG for a .png name and JPEG otherwise, at quality 90, creating parent folders first.
	 */
	private static File image(File f, int color) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap(color).compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** The device's media store as far as the album reads it: image rows put in through the ContentResolver. */
	public static class MediaRows extends ContentProvider {
		/**
		 * Rows are kept in insertion order, and each insert returns an id equal to the new row
		 * count.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues v) {
			rows.add(v);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] cols = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
			MatrixCursor c = new MatrixCursor(cols);
			for (ContentValues v : rows) {
				// Selection args act only as a MIME filter: a row is kept when its type is among
				// them, and projection, selection and order are ignored.
				if (args == null || Arrays.asList(args).contains(v.getAsString(cols[1]))) {
					c.addRow(new Object[] { v.get(cols[0]), v.get(cols[1]) });
				}
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}

/*
 * Lets the signed-in account edit its profile (real name, nickname, gender) and replace its head
 * picture. Fields are prefilled from the "mConfig" SharedPreferences, reading either the plain
 * keys or the siji_-prefixed keys depending on currType. Saving and uploading each show a loading
 * dialog, run the network call on a background thread, and report back through a Handler with
 * message 1 for success or 2 for failure. On success the handler writes the new values back into
 * the same preference keys. The picture can come from the camera (then cropped), the in-app
 * ImageSelector, or a system picker; all three paths end in mExecute.
 */
package com.taltatec.carpooling.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.carpooling.R;
import com.taltatec.entity.Helper;
import com.taltatec.entity.ImageHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/*
 * 用户信息更新
 */

public class PeopleUpdate extends Activity implements OnClickListener {
	/**
	 * Shared "mConfig" preferences; the account data is both read from and written back here.
	 */
	private SharedPreferences spf;
	ImageView people_head;
	// 昵称
	TextView people_nicheng;
	// 手机号码
	TextView people_tel;
	// 真实姓名
	TextView people_zhenshi_xm;
	// 用户ID
	private String user_id;
	// 保存
	LinearLayout people_submit;
	// 性别
	private CheckBox people_xs;
	private CheckBox people_ns;
	/**
	 * Gender code sent to the server: "1" when people_xs is checked, "0" otherwise; it is set only
	 * in the submit click, just before mSubmit.
	 */
	private String mxingbie = "0";

	/**
	 * Form fields for the UploadImg web-service call; rebuilt on each upload.
	 */
	private HashMap<String, String> mField;
	private Dialog mDialog;
	/**
	 * Holds the request URL first, and then the server reply, for the save. For the upload it
	 * holds only the reply. The worker thread writes it before sending a message, and the handler
	 * parses it.
	 */
	private String mResult;
	private Toast toast;

	// 上传头像
	private Dialog mChooseViewDialog;

	// 头像名称
	private String mHeadFileName = "";
	// 选择的图片地址
	private String mSelectItemPicPath = "";
	// 图像文件
	private File mPhotoFile = null;
	// 图像URL
	private Uri mPhotoUrl = null;
	private Intent mIntent;
	/**
	 * m_user_id keeps the plain "id" and siji_user_id keeps "siji_id". If they are equal, the
	 * handlers write both key sets.
	 */
	private String siji_user_id, m_user_id, default_pic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_update);

		this.spf = getSharedPreferences("mConfig", MODE_PRIVATE);

		// Extras are passed in, but initFun never reads them.
		initFun(getIntent().getExtras());
	}

	private void initFun(Bundle mBundle) {
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View mView) {
				PeopleUpdate.this.finish();
			}
		});

		people_head = (ImageView) findViewById(R.id.people_head);
		people_head.setOnClickListener(this);
		people_tel = (TextView) findViewById(R.id.people_tel);
		people_zhenshi_xm = (TextView) findViewById(R.id.people_zhenshi_xm);
		people_nicheng = (TextView) findViewById(R.id.people_nicheng);
		people_submit = (LinearLayout) findViewById(R.id.people_submit);
		people_submit.setOnClickListener(this);

		// 获取性别单选按钮
		people_xs = (CheckBox) findViewById(R.id.people_xs);
		people_xs.setOnClickListener(this);
		people_ns = (CheckBox) findViewById(R.id.people_ns);
		people_ns.setOnClickListener(this);

		// user_id is assigned three times here. Only the assignment inside the currType branch
		// below decides which id the save and upload requests send.
		user_id = spf.getString("id", "1");
		m_user_id = user_id;
		siji_user_id = spf.getString("siji_id", "1");
		user_id = siji_user_id;
		String touxiang;
		String zhenshi_xm;
		String nicheng;
		String xingbie;
		String shouji_hm;
		// 判断用户身份 currType=0 用户
		if (spf.getInt("currType", 0) == 0) {
			user_id = spf.getString("id", "1");
			touxiang = spf.getString("touxiang", "null");
			zhenshi_xm = spf.getString("zhenshi_xm", "null");
			nicheng = spf.getString("nicheng", "null");
			xingbie = spf.getString("xingbie", "null");
			shouji_hm = spf.getString("shouji_hm", "null");
		} else {// 司机
			user_id = spf.getString("siji_id", "1");
			touxiang = spf.getString("siji_touxiang", "null");
			zhenshi_xm = spf.getString("siji_zhenshi_xm", "null");
			nicheng = spf.getString("siji_nicheng", "null");
			xingbie = spf.getString("siji_xingbie", "0");
			shouji_hm = spf.getString("siji_shouji_hm", "null");
		}

		// An empty or whitespace-only number is shown the same as the "null" default.
		if (shouji_hm.equals("null")
				|| shouji_hm.toString().trim().length() == 0)
			people_tel.setText("");
		else
			people_tel.setText(shouji_hm);

		// 加载头像
		if (touxiang != null && !touxiang.equals("null"))
			ImageHelper.loadHeadImage(people_head,
					Helper.getImg(touxiang), true);

		// 判断真实姓名
		if (zhenshi_xm == null || zhenshi_xm.equals("null"))
			people_zhenshi_xm.setText("");
		else
			people_zhenshi_xm.setText(zhenshi_xm);
		// 判断昵称
		if (nicheng != null && !nicheng.equals("null"))
			people_nicheng.setText(nicheng);
		else
			people_nicheng.setText("");

		// 判断性别
		if (xingbie.equals("0")) {
			// Any value other than "0" checks people_xs. For example, the unprefixed default
			// "null" ends up with people_xs checked, while the siji_ default "0" checks people_ns.
			people_ns.setChecked(true);
			people_xs.setChecked(false);
		} else {
			people_ns.setChecked(false);
			people_xs.setChecked(true);
		}
	}

	// [ log记录]
	private void mLog(String msg) {
		Log.d("Substation", msg);
	}

	/**
	 * 保存
	 */
	private void mSubmit() {

		// onClick already checked the network; it is checked again because mSubmit could be
		// reached while offline in between.
		if (!Helper.isOpenNetwork(getApplicationContext()))
			mToash("网络不可用,请重试");
		else {
			mDialog = Helper.createLoadingDialog(PeopleUpdate.this,
					"正在保存，请稍后...");
			mDialog.show();
			// This only builds the request URL from the trimmed name, nickname and mxingbie; the
			// background thread below sends it.
			mResult = Helper.get_gerenxinximod(user_id, people_zhenshi_xm
					.getText().toString().trim(), people_nicheng.getText()
					.toString().trim(), mxingbie);
			mLog("保存用户信息请求：" + mResult);

			// 定义请求Handler
			Handler mSubmitHandler = new Handler() {
				private JSONObject jsonObj;

				@Override
				public void handleMessage(Message msg) {
					// It runs on the thread that created the Handler, which is the UI thread in
					// the click path, so views and toasts can be touched here.
					try {
						// Message 2 means the request failed or the reply was empty or "unknown".
						// Throwing sends it to the shared failure toast.
						if (msg.what == 2)
							throw new Exception();

						else {
							jsonObj = new JSONObject(mResult);
							// The reply must be JSON with xiugai_jg not 0. Bad JSON or a missing
							// key also throws into the failure branch.
							if (jsonObj.getInt("xiugai_jg") == 0)
								throw new Exception();

							// 没有异常执行完毕
							SharedPreferences.Editor mEditor = spf
									.edit();

							// When both stored ids are equal, the same person is held under both
							// key sets, so both copies are updated to stay in step.
							if (m_user_id.equals(siji_user_id)) {
								// 保存真实姓名
								mEditor.putString("zhenshi_xm",
										people_zhenshi_xm.getText().toString()
												.trim());
								// 保存昵称
								mEditor.putString("nicheng", people_nicheng
										.getText().toString().trim());
								// 保存性别
								mEditor.putString("xingbie", mxingbie);

								mEditor.putString("siji_zhenshi_xm",
										people_zhenshi_xm.getText().toString()
												.trim());
								// 保存昵称
								mEditor.putString("siji_nicheng", people_nicheng
										.getText().toString().trim());
								// 保存性别
								mEditor.putString("siji_xingbie", mxingbie);

							} else {

								if (spf.getInt("currType", 0) == 0) {
									// 保存真实姓名
									mEditor.putString("zhenshi_xm",
											people_zhenshi_xm.getText().toString()
													.trim());
									// 保存昵称
									mEditor.putString("nicheng", people_nicheng
											.getText().toString().trim());
									// 保存性别
									mEditor.putString("xingbie", mxingbie);
								} else {
									// 保存真实姓名
									mEditor.putString("siji_zhenshi_xm",
											people_zhenshi_xm.getText().toString()
													.trim());
									// 保存昵称
									mEditor.putString("siji_nicheng", people_nicheng
											.getText().toString().trim());
									// 保存性别
									mEditor.putString("siji_xingbie", mxingbie);
								}
							}

							// commit writes synchronously, so the values are persisted before
							// finish() closes the screen.
							mEditor.commit();

							mToash("用户信息更新成功");
							PeopleUpdate.this.finish();
						}
					} catch (Exception e) {
						mToash("用户信息更新失败，请重试");
					}

					// The dialog is closed in a separate try so that a failure above still
					// dismisses it. The catch absorbs the case where the dialog is already gone
					// after finish().
					try {
						mDialog.cancel();
						mDialog = null;
					} catch (Exception e) {
					}
				}
			};

			// 创建后台子线程
			new Thread(new Runnable() {
				public void run() {
					try {
						// The URL in mResult is replaced with the response body; the handler reads
						// this field after the message arrives.
						mResult = Helper.HttpGet(mResult);

						// A reply of 0 or 1 characters, or exactly "unknown", counts as failure.
						if (mResult.toString().trim().length() > 1
								&& !mResult.equals("unknown")) {
							mLog("保存用户信息返回：" + mResult);
							// 通知成功
							mSubmitHandler.obtainMessage(1).sendToTarget();
						} else
							throw new Exception();
					} catch (Exception e) {
						// 通知失败
						mSubmitHandler.obtainMessage(2).sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * [ Toast通知]
	 * 
	 * @param msg
	 */
	private void mToash(Object msg) {
		// Cancels any toast still showing, so a new message replaces it instead of queueing behind
		// it.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}

		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * 选择类型
	 */
	public void mChooseType() {
		try {
			// 自定义的总窗口布局
			View mChooseView = LayoutInflater.from(this).inflate(
					R.layout.upload_img_choose_type, null);

			// 选择类型
			if (mChooseViewDialog == null) {
				// The dialog is built only on the first call and then reused. Its buttons route
				// into this activity's onClick.
				mChooseViewDialog = new Dialog(this, R.style.choose_dialog);

				mChooseViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mChooseViewDialog.setContentView(mChooseView);
				mChooseViewDialog.setCanceledOnTouchOutside(false);
				mChooseViewDialog.setCancelable(false);

				// 使窗口充满屏幕宽度
				Window dialogWindow = mChooseViewDialog.getWindow();
				WindowManager.LayoutParams p = dialogWindow.getAttributes();
				// 位置
				dialogWindow.setGravity(Gravity.BOTTOM);
				// Sized to the full display width and anchored at the bottom, at 0.8 opacity.
				p.width = this.getWindowManager().getDefaultDisplay().getWidth();
				p.alpha = 0.8f;
				dialogWindow.setAttributes(p);

				// 事件
				// 拍照
				TextView img_choose_type_camera = (TextView) mChooseView
						.findViewById(R.id.img_choose_type_camera);
				img_choose_type_camera.setOnClickListener(this);
				// 取消
				TextView img_choose_type_cancel = (TextView) mChooseView
						.findViewById(R.id.img_choose_type_cancel);
				img_choose_type_cancel.setOnClickListener(this);
				// 相册
				TextView img_choose_type_photo = (TextView) mChooseView
						.findViewById(R.id.img_choose_type_photo);
				img_choose_type_photo.setOnClickListener(this);
				// 多媒体
				TextView img_choose_type_other = (TextView) mChooseView
						.findViewById(R.id.img_choose_type_other);
				img_choose_type_other.setOnClickListener(this);
			}

			// Any exception while building or showing the dialog is swallowed, so the tap simply
			// does nothing.
			mChooseViewDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Request 2 is the camera capture. A photo taken (RESULT_OK; a cancelled camera leaves no
	 * file) is handed to the crop activity, which returns under request 55. Request 55 arrives
	 * either from that crop or from the gallery picker. Request 1 is the in-app album, which
	 * answers result 10 with the chosen paths.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 照相返回，进行裁剪
		if (requestCode == 2 && resultCode == RESULT_OK)
			try {
				// mPhotoUrl was set by mTakePhoto, and the camera wrote to that file. The crop
				// reads it and writes back to the same URI.
				mIntent = new Intent("com.android.camera.action.CROP");
				mIntent.setDataAndType(mPhotoUrl, "image/*");
				mIntent.putExtra("crop", "true");
				mIntent.putExtra("output", mPhotoUrl);
				mIntent.putExtra("aspectX", 1);
				mIntent.putExtra("aspectY", 1);
				mIntent.putExtra("outputX", 90);
				mIntent.putExtra("outputY", 90);
				// With return-data true, the cropped image also comes back as a Bitmap under
				// "data", which the request 55 branch reads.
				mIntent.putExtra("return-data", true);
				startActivityForResult(mIntent, 55);
			} catch (Exception e) {
				mToash("您选择的图片无效，请重新选择");
			}

		// resultCode is not checked here. If there is no data or no "data" bitmap, the exception
		// leads to the invalid-picture toast.
		if (requestCode == 55)
			try {
				// 获取截取后的图片
				Bitmap cameraBitmap = (Bitmap) data.getExtras().get("data");

				// 保存文件到本地
				String mFilePath = ImageHelper.saveBitmap(cameraBitmap);
				mLog("保存截取后图片成功:" + mFilePath.toString());

				// 开始执行操作
				ArrayList<String> mSelectItem = new ArrayList<String>();
				mSelectItem.add(mFilePath);
				// The cropped bitmap is saved to a local file, and its path goes in as a
				// one-element list, the same shape the in-app album returns.
				mExecute(mSelectItem);
			} catch (Exception e) {
				mToash("您选择的图片无效，请重新选择");
			}

		// 应用内相册(请求1)以结果10返回所选图片路径
		if (requestCode == 1 && resultCode == 10)
			mExecute(data.getStringArrayListExtra("mSelectItem"));

		// The three branches are independent ifs; only one requestCode matches a given call.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 执行上传图片
	 * 
	 * @param mSelectItem
	 */
	private void mExecute(ArrayList<String> mSelectItem) {
		try {
			// Only the first path is used. A null or empty list, or a blank first entry, starts no
			// upload.
			if (mSelectItem != null && mSelectItem.size() >= 1) {

				mSelectItemPicPath = mSelectItem.get(0).toString().trim();

				if (mSelectItemPicPath.length() >= 1) {
					mLog("选择的头像：" + mSelectItemPicPath);

					mDialog = Helper.createLoadingDialog(PeopleUpdate.this,
							"正在保存头像，请稍后...");
					// The Handler below is created here on the UI thread, since mExecute is
					// reached from onActivityResult.
					mDialog.show();

					// 定义请求Handler
					Handler mHeadHandler = new Handler() {
						private JSONObject jsonObj;

						@Override
						public void handleMessage(Message msg) {
							try {
								if (msg.what == 2)
									throw new Exception();

								else {
									jsonObj = new JSONObject(mResult);
									// shangchuan_jg must be non-zero. The stored name is the
									// server's imageName, which replaces the locally built file
									// name.
									if (jsonObj.getInt("shangchuan_jg") == 0)
										throw new Exception();

									// 没有异常执行完毕
									mHeadFileName = jsonObj.getString("imageName");
									mLog("解析头像：" + mHeadFileName);
									SharedPreferences.Editor mEditor = spf.edit();

									// Uses the same key selection as the profile save: both keys
									// when the two ids match, otherwise the set chosen by
									// currType.
									if (m_user_id.equals(siji_user_id)) {
										// 保存用户头像
										mEditor.putString("touxiang", mHeadFileName);
										// 保存头像
										mEditor.putString("siji_touxiang", mHeadFileName);
									} else {

										if (spf.getInt("currType", 0) == 0) {
											// 保存头像
											mEditor.putString("touxiang",
													mHeadFileName);
										} else {
											// 保存头像
											mEditor.putString("siji_touxiang",
													mHeadFileName);
										}
									}
									mEditor.commit();

									// The final false argument differs from initFun's true; the
									// meaning of that flag belongs to ImageHelper.
									ImageHelper.loadHeadImage(
											people_head,
											Helper.getImg(mHeadFileName), false);

									mToash("头像已更新");
								}
							} catch (Exception e) {
								mToash("上传头像失败，请重试");
							}

							try {
								mDialog.cancel();
								mDialog = null;
							} catch (Exception e) {
							}
						}
					};

					// 创建后台子线程
					new Thread(new Runnable() {
						public void run() {
							try {
								// The file name is the current time to the millisecond, followed
								// by the extension of the picked file. For example, a picked
								// "a.jpg" gives the timestamp digits plus ".jpg".
								mHeadFileName = new SimpleDateFormat(
										"yyyyMMddHHmmssSSS").format(new Date());

								// lastIndexOf returns -1 when there is no dot, and substring(-1)
								// then throws; this ends in message 2.
								String mHouZhui = mSelectItemPicPath
										.substring(mSelectItemPicPath
												.lastIndexOf("."));
								mHeadFileName = mHeadFileName + mHouZhui;
								mLog("文件：" + mHeadFileName);

								// The image is sent inline as base64 text together with the user
								// id and the generated file name.
								mField = new HashMap<String, String>();
								mField.put("mUserId", user_id);
								mField.put("mImgFileName", mHeadFileName);
								mField.put("mImgFile",
										Helper.ImageTobase64(
												mSelectItemPicPath).toString());

								mResult = Helper.ConnectWebService(
										Helper.getWebService("UploadImg"),
										mField).toString();
								// The same acceptance rule as the profile save: longer than 1
								// character and not "unknown".
								if (mResult.toString().trim().length() > 1
										&& !mResult.equals("unknown")) {
									mLog("上传头像返回：" + mResult);
									// 通知成功
									mHeadHandler.obtainMessage(1)
											.sendToTarget();
								} else
									throw new Exception();
							} catch (Exception e) {
								mLog(e.getMessage());
								// 通知失败
								mHeadHandler.obtainMessage(2).sendToTarget();
							}
						}
					}).start();
				} else
					mSelectItemPicPath = "";
			}
		} catch (Exception e) {
			mToash("该图片损坏，请重新选择");
		}
	}

	@Override
	public void onClick(View mView) {
		// Handles the form's own views and also the picker dialog's buttons, because mChooseType
		// registers this activity as their listener.
		switch (mView.getId()) {
		// 更新头像
		case R.id.people_head:
			mChooseType();
			break;
		// 保存
		case R.id.people_submit:
			// 检测网络是否连接
			if (!Helper.isOpenNetwork(getApplicationContext())) {
				// Each validation failure breaks out early, so mxingbie and mSubmit are reached
				// only when every check passes.
				mToash(Helper.NO_INTERNET_CONNECTION);
				break;
			}

			// 判断真实姓名是否长度少于1个字符
			if (people_zhenshi_xm.getText().toString().trim().length() < 1) {
				mToash("真实姓名不能少于1个字符");
				break;
			}

			// 判断昵称是否长度少于1个字符
			if (people_nicheng.getText().toString().trim().length() < 1) {
				mToash("昵称不能少于1个字符");
				break;
			}

			// 获取性别
			if (people_xs.isChecked())
				mxingbie = "1";
			else
				mxingbie = "0";

			// 执行修改
			mSubmit();
			break;

		// 性别
		case R.id.people_xs:
			// The two gender boxes are kept mutually exclusive by hand: tapping one checks it and
			// clears the other.
			people_xs.setChecked(true);
			people_ns.setChecked(false);
			break;

		case R.id.people_ns:
			people_ns.setChecked(true);
			people_xs.setChecked(false);
			break;
		// [ 从相机选择上传一张图片]
		case R.id.img_choose_type_camera:
			// Each picker option closes the choice dialog before starting its own flow.
			mChooseViewDialog.cancel();
			mTakePhoto();
			break;
		// [ 从相册选择上传图片]
		case R.id.img_choose_type_photo:
			mChooseViewDialog.cancel();

			new AlertDialog.Builder(PeopleUpdate.this)
					.setTitle("系统提示")
					.setCancelable(false)
					.setMessage("如果上传头像处理失败，请用系统相册打开选择头像")
					.setNegativeButton("好",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mIntent = new Intent();
									mIntent.setClass(getApplicationContext(),
											ImageSelector.class);
									// ImageSelector answers under request 1 with result 10 and an
									// "mSelectItem" path list.
									startActivityForResult(mIntent, 1);
								}
							}).show();
			break;
		// [ 从多媒体中选择上传一张图片]
		case R.id.img_choose_type_other:
			try {
				mToash("请务必使用系统自带相册选择头像");
				mChooseViewDialog.cancel();

				// The system picker is asked to crop to 90x90 itself and return the bitmap. It
				// comes back under request 55, skipping the camera's crop step.
				mIntent = new Intent(Intent.ACTION_GET_CONTENT);
				mIntent.addCategory(Intent.CATEGORY_OPENABLE);
				mIntent.setType("image/*");
				mIntent.putExtra("crop", "true");
				mIntent.putExtra("aspectX", 1);
				mIntent.putExtra("aspectY", 1);
				mIntent.putExtra("outputX", 90);
				mIntent.putExtra("outputY", 90);
				mIntent.putExtra("return-data", true);
				startActivityForResult(mIntent, 55);
			} catch (Exception e) {
			}
			break;
		// [ 取消]
		case R.id.img_choose_type_cancel:
			mChooseViewDialog.cancel();
			break;

		default:
			break;
		}
	}

	/**
	 * 打开相机
	 */
	private void mTakePhoto() {
		try {
			// The camera file is placed under Helper's head-thumbnail directory, so shared storage
			// must be mounted.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String mFileName = new SimpleDateFormat("yyyyMMddHHmmssSSS")
						.format(new Date());
				mPhotoFile = new File(Helper.getHeadThumbnailDirectory(),
						mFileName + ".png");
				// Kept in a field because onActivityResult needs the same URI to start the crop.
				mPhotoUrl = Uri.fromFile(mPhotoFile);

				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUrl);

				// Request 2; a RESULT_OK reply continues into the crop in onActivityResult.
				startActivityForResult(intent, 2);
			} else
				Toast.makeText(this, "内存卡不存在,无法拍照", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			mToash("无法找到摄像头");
		}
	}

}

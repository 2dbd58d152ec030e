/*
 * Shows the signed-in user's profile, read from the local database, and lets the user edit the
 * nickname, gender, area and signature through child activities started for a result; each
 * returned value is written to the screen, to the User object and to the database. A new avatar
 * passes through a chain of steps. A dialog picks camera or album, the picture goes to the system
 * crop activity, and the cropped bitmap is uploaded through a ServiceTask. Finally, onPostExecute
 * stores the returned URLs locally and sends them on over XMPP. tmpFile and toSendPic must survive
 * between these steps, so they are kept in the saved instance state.
 */
package com.valtaza.comehere.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.AppException;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.bean.json.ImageJson;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.dialog.AvatarDialog;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.GetPictureDialog;
import com.valtaza.comehere.image.ImageManager;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.SecurityUtils;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

import java.io.File;

public class PersonalInfoActivity extends BaseActivity implements
		View.OnClickListener, BaseDialog.OnDialogItemClick, ServiceTaskCallback {

	private Rest rest;

	/**
	 * Shows the avatar thumbnail; tapping it opens an AvatarDialog with the high-resolution avatar
	 * instead.
	 */
	ImageView headImageView = null;
	private RelativeLayout areaRl;
	private RelativeLayout signatureRl;
	private RelativeLayout nameRl;
	private Button backBtn;
	private RelativeLayout sexRl;
	private RelativeLayout handRl;

	private TextView userinfoArea;
	private TextView userinfoComehere;
	private TextView userinfoSex;
	private TextView userinfoSignature;
	private TextView userinfoName;

	/**
	 * Loaded in onCreate by uid before init runs; init and every edit handler dereference it.
	 */
	private User user = null;
	private DBApi db;
	private String uid;

	/**
	 * Shared by every launch in onClick and onDialogItemClick, each of which replaces it with a
	 * new Intent.
	 */
	private Intent intent;

	/**
	 * Set from the crop result just before the upload task starts; doInBackground reads it from
	 * here.
	 */
	private Bitmap bitmap;

	/**
	 * Only its name is sent with the upload; after success the file is renamed to the hash key of
	 * the returned image URL.
	 */
	private File toSendPic;
	/**
	 * The camera writes its full picture here; the name is the current time in milliseconds.
	 */
	private File tmpFile;

	View layout;

	/**
	 * Profile request codes run from 1000 to 1004, so they never collide with CAMERA 1, ALBUM 2 or
	 * PHOTORESULT 3 in the single switch of onActivityResult.
	 */
	public static final int REQUESTSIGN = 0x03e8;
	public static final int REQUESTNAME = 0x03e9;
	public static final int REQUESTWEIXIN = 0x03ea;
	public static final int REQUESTAREA = 0x03eb;
	public static final int REQUESTSEX = 0x03ec;
	public static final int PHOTORESULT = 3;// 结果
	public static final int NONE = 0;
	private static final int CAMERA = 1;
	private static final int ALBUM = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		setTitle("个人资料");
		uid = App.getUid();
		db = getDB();
		rest = getRest();
		user = db.getUser(uid);
		// Restored before init so that a camera result arriving after the activity was recreated
		// can still find tmpFile.
		if (savedInstanceState != null) {
			tmpFile = (File) savedInstanceState.getSerializable("tmpFile");
			toSendPic = (File) savedInstanceState.getSerializable("toSendPic");
		}
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both files are Serializable, so the same keys read back in onCreate can store them here.
		outState.putSerializable("tmpFile", tmpFile);
		outState.putSerializable("toSendPic", toSendPic);
	}

	private void init() {
		headImageView = (ImageView) findViewById(R.id.photo);
		backBtn = (Button) findViewById(R.id.backBtn);
		headImageView.setOnClickListener(this);
		handRl = (RelativeLayout) findViewById(R.id.hand_rl);
		nameRl = (RelativeLayout) findViewById(R.id.userinfo_name_rl);
		signatureRl = (RelativeLayout) findViewById(R.id.signature_rl);
		areaRl = (RelativeLayout) findViewById(R.id.area_rl);
		sexRl = (RelativeLayout) findViewById(R.id.sex_rl);

		handRl.setOnClickListener(this);
		nameRl.setOnClickListener(this);
		signatureRl.setOnClickListener(this);
		areaRl.setOnClickListener(this);
		sexRl.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		userinfoName = (TextView) findViewById(R.id.userinfo_name_tv);
		userinfoSignature = (TextView) findViewById(R.id.signature_tv);
		userinfoSex = (TextView) findViewById(R.id.sex_tv);
		userinfoComehere = (TextView) findViewById(R.id.userinfo_comehere_tv);
		userinfoArea = (TextView) findViewById(R.id.area_tv);

		userinfoName.setText(user.getNick());
		userinfoComehere.setText(user.getUname());
		userinfoSignature.setText(user.getSignature());

		String province = user.getProvince();
		String city = user.getCity();

		// If province and city are equal, the value is shown once, so "A" and "A" gives "A" while
		// "A" and "B" gives "A  B". If either value is null the field is blank.
		if (province != null && city != null) {
			if (province.equals(city)) {
				userinfoArea.setText(province);
			} else {
				userinfoArea.setText(province + "  " + city);
			}
		} else {
			userinfoArea.setText("");
		}
		// Only 0 maps to 女; any other value shows 男.
		userinfoSex.setText(user.getSex() == 0 ? "女" : "男");

		// 加载头像
		ImageManager.getInstance().loadUserAvatar(user.getAvatar(),
				headImageView);
	}

	@Override
	public void onClick(View v) {
		int which = v.getId();
		switch (which) {

		case R.id.backBtn:
			finish();
			break;
		// The dialog reports the user's choice back through onDialogItemClick.
		case R.id.hand_rl:
			GetPictureDialog getpictureDialog = new GetPictureDialog(this);
			getpictureDialog.setOnDialogItemClick(this);
			getpictureDialog.show();
			break;
		case R.id.photo:
			AvatarDialog avatarDialog = new AvatarDialog(this,
					R.style.avatar_right_show_anim);
			avatarDialog.setAvatar(user.getHdAvatar());
			avatarDialog.show();
			break;
		case R.id.userinfo_name_rl:
			this.intent = new Intent();
			this.intent.putExtra("oldname", userinfoName.getText().toString());
			this.intent.setClass(this, SetNickActivity.class);
			this.startActivityForResult(this.intent, REQUESTNAME);
			break;
		case R.id.sex_rl:
			this.intent = new Intent();
			// Gender is derived from the shown text rather than from user, so the child screen
			// starts from whatever is currently displayed.
			int gender = userinfoSex.getText().toString().equals("女") ? 0
					: 1;
			this.intent.putExtra("gender", gender);
			this.intent.setClass(this, SetGenderActivity.class);
			this.startActivityForResult(this.intent, REQUESTSEX);
			break;
		case R.id.area_rl:
			this.intent = new Intent();
			this.intent.setClass(this, SetAreaActivity.class);
			this.startActivityForResult(this.intent, REQUESTAREA);
			break;
		case R.id.signature_rl:
			this.intent = new Intent();
			this.intent.putExtra("oldsign", userinfoSignature.getText()
					.toString());
			this.intent.setClass(this, SetWhatsUpActivity.class);
			this.startActivityForResult(this.intent, REQUESTSIGN);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "data:" + data);

		// Cancelled or failed results fall through untouched, leaving screen, user and database
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CAMERA:
				// The camera result carries no usable data, so the picture is found again by the
				// name of tmpFile, which onDialogItemClick set before launching the camera; if the
				// activity was recreated meanwhile, onCreate restored it from the saved state.
				File picture = FileUtils.getFile(Constant.TMP_DIR,
						tmpFile.getName());
				startPhotoZoom(Uri.fromFile(picture));
				break;
			case ALBUM:
				if (data != null) {
					// The picker returns the chosen image as a content Uri, which goes straight to
					// cropping.
					startPhotoZoom(data.getData());
				}
				break;
			case PHOTORESULT:
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// Because startPhotoZoom asks for return-data, the cropped image comes
						// back as a Bitmap under the "data" extra rather than as a file.
						bitmap = extras.getParcelable("data");
						saveBitmap();
					}
				}
				break;
			case REQUESTSIGN:
				if (data != null) {
					String newsign = data.getStringExtra("whatup");
					userinfoSignature.setText(newsign);
					user.setSignature(newsign);
					db.modifyUser(user);
				}
				break;
			case REQUESTNAME:
				if (data != null) {
					String nick = data.getStringExtra("nick");
					userinfoName.setText(nick);
					user.setNick(nick);
					db.modifyUser(user);
				}
				break;
			case REQUESTAREA:
				if (data != null) {

					String strProvince = data.getStringExtra("province");
					String strCity = data.getStringExtra("city");

					// Unlike init, this joins the two values with a single space.
					if (strProvince.equals(strCity)) {

						userinfoArea.setText(strProvince);
					} else {
						userinfoArea.setText(strProvince + " " + strCity);
					}

					user.setProvince(strProvince);
					user.setCity(strCity);
					db.modifyUser(user);
				}
				break;
			case REQUESTSEX:
				if (data != null) {
					// A missing extra defaults to 0, which shows 女.
					int newgender = data.getIntExtra("gender", 0);
					userinfoSex.setText(newgender == 0 ? "女" : "男");
					user.setSex(newgender);
					db.modifyUser(user);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks for a square crop (aspect 1 to 1) scaled to 150 by 150 pixels. The result returns
		// under PHOTORESULT, where onActivityResult picks up the bitmap and starts the upload.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESULT);
	}

	private void saveBitmap() {
		// Without a network only a toast is shown; the cropped bitmap stays in the field but is
		// not uploaded.
		if (!Utils.isNetOK(this)) {
			UIHelper.toast(this, "没有可用网络");
		} else {
			// Passes this activity as the callback: doInBackground builds the Result that
			// onPostExecute then handles.
			new ServiceTask(this).execute();
		}
	}

	@Override
	public void onDialogItemClick(Dialog dialog, int which) {
		// Both files get fresh names on every dialog choice, so each avatar attempt uses its own
		// random upload name and its own camera file.
		String fileName = Utils.getUniqueRandomeCode();
		toSendPic = FileUtils.getFile(Constant.IMG_DIR, fileName);
		tmpFile = FileUtils.getFile(Constant.TMP_DIR,
				System.currentTimeMillis() + "");

		switch (which) {
		case R.id.cameraView:
			this.intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// EXTRA_OUTPUT makes the camera write into tmpFile, which is why the CAMERA result
			// looks the file up by name.
			this.intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(tmpFile));
			startActivityForResult(this.intent, CAMERA);
			break;
		case R.id.albumView:
			this.intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			this.intent.setType("image/*");
			startActivityForResult(this.intent, ALBUM);
			break;
		default:
			break;
		}
	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result = new Result();

		try {
			// Any failure while encoding or uploading is caught and returned as an EXCEPTION
			// result instead of being thrown.
			String base64 = Utils.bitmapToBase64(bitmap);
			result.what = Result.RESULT;
			// Sends the Base64 image with toSendPic's name, the avatar image type and the user's
			// uname; the response becomes result.obj.
			result.obj = rest.upAvatarFile(base64, toSendPic.getName(), Rest.IMAGE_FILE_AVATAR,
					user.getUname());
		} catch (Exception e) {
			result.what = Result.EXCEPTION;
			result.obj = e;
		}
		return result;
	}

	@Override
	public void onPostExecute(Result result, int taskId) {
		// EXCEPTION carries the exception from doInBackground; any other value means obj is the
		// ImageJson from the upload.
		if (result.what == Result.EXCEPTION) {
			handleException((Exception) result.obj);
		} else {
			ImageJson imgJson = (ImageJson) result.obj;

			String thumbUrl = imgJson.getThumbUrl();
			String imageUrl = imgJson.getImageUrl();
			// The local file name becomes the hash key of the high-resolution URL, linking the
			// saved file to that URL.
			String imageName = SecurityUtils.getHashKey(imageUrl);

			try {
				FileUtils.rename(toSendPic, imageName);

				user.setAvatar(thumbUrl);
				user.setHdAvatar(imageUrl);

				// 更新服务器上uname对应的资料
				User data = new User();
				data.setUname(user.getUname());
				data.setAvatar(thumbUrl);
				data.setHdAvatar(imageUrl);

				// The server-side update carries only uname and the two avatar URLs, serialised as
				// a JSON string for the XMPP call.
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("uname", user.getUname());
				jsonObject.addProperty("avatar", thumbUrl);
				jsonObject.addProperty("hdAvatar", imageUrl);

				getXmpp().setUserInfo(jsonObject.toString());

				// The database is written only after the XMPP call returns; a throw anywhere in
				// this block is reported as AppException code 2.
				db.modifyUser(user);

				// Reloads the thumbnail from the new URL so the screen shows the uploaded avatar.
				ImageManager.getInstance().loadUserAvatar(user.getAvatar(),
						headImageView);
			} catch (Exception e) {
				AppException ex = new AppException(2, "图片处理失败！");
				handleException(ex);
			}
		}
	}
}

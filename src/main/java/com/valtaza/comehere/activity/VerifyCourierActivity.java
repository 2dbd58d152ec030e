/*
 * Walks a user through courier qualification. On open it fetches the account's verification status
 * in a ServiceTask and swaps one of four layouts into a shared FrameLayout: -1 shows the editable
 * form, 0 waiting, 1 failed and 2 success. In the form, tapping an empty photo slot remembers it
 * in pdView and opens a camera-or-album picker, and the returned image file is uploaded by
 * UpdateImageTask into that slot. Confirm copies the four text fields into courierInfo and needs
 * every field and photo plus a valid ID card number before uploading and closing. While status is
 * -1, back asks for confirmation before leaving.
 */
package com.valtaza.comehere.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.async.UpdateImageTask;
import com.valtaza.comehere.bean.CourierInfo;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.dialog.GetPictureDialog;
import com.valtaza.comehere.image.ImageUtils;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.PatternUtils;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.widget.PorterDuffView;

import java.io.File;
import java.io.IOException;

public class VerifyCourierActivity extends BaseActivity implements View.OnClickListener,
		BaseDialog.OnDialogItemClick, ServiceTaskCallback {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int CAMERA = 1;
	private static final int ALBUM = 2;
	
	/**
	 * Task tags that doInBackground and onPostExecute switch on.
	 */
	private static final int TASK_GET_STATUS = 0;
	private static final int TASK_UPLOAD = 1;

	private FrameLayout contentLayout;
	private LayoutInflater inflater;
	private CourierInfo courierInfo;
	/**
	 * The photo slot last tapped; updateImage later fills this slot, so it must be set before a
	 * picker result arrives.
	 */
	private PorterDuffView pdView;
	private EditText realName, idCardNo, company, staffNo;
	private PorterDuffView photo1, photo2, photo3, photo4;
	private ImageView delete1, delete2, delete3, delete4;
	private Button confirm, modifyData, cancelVerify, findRecipient;
	private Intent intent;
	/**
	 * Target of the next image: a fresh temp file for the camera, replaced by the album image's
	 * path for album picks.
	 */
	private File file;
	private int describe;
	private ImageView delete;
	/**
	 * Verification state from the server; until the status task returns it is 0, so back leaves
	 * without asking.
	 */
	private int status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_courier);

		((TextView) findViewById(R.id.titleText)).setText("快递资质验证");
		((Button) findViewById(R.id.backBtn)).setOnClickListener(this);
		contentLayout = (FrameLayout) findViewById(R.id.contentLayout);
		inflater = LayoutInflater.from(this);
		courierInfo = new CourierInfo();
		// Only the username is set here; confirm fills the other fields just before upload.
		courierInfo.setUsername(App.getUid());
		new ServiceTask(this, "请稍等...", true).execute(TASK_GET_STATUS);
	}

	private void setVerifyLayout() {
		// Each layout setter replaces the container's children and rebinds the fields to the new
		// views, so click checks compare against what is on screen.
		View layout = inflater.inflate(R.layout.content_layout_verify_not, null);
		contentLayout.removeAllViews();
		contentLayout.addView(layout);
		realName = (EditText) layout.findViewById(R.id.realName);
		idCardNo = (EditText) layout.findViewById(R.id.idCardNo);
		company = (EditText) layout.findViewById(R.id.company);
		staffNo = (EditText) layout.findViewById(R.id.staffNo);
		photo1 = (PorterDuffView) layout.findViewById(R.id.photo1);
		photo2 = (PorterDuffView) layout.findViewById(R.id.photo2);
		photo3 = (PorterDuffView) layout.findViewById(R.id.photo3);
		photo4 = (PorterDuffView) layout.findViewById(R.id.photo4);
		delete1 = (ImageView) layout.findViewById(R.id.delete1);
		delete2 = (ImageView) layout.findViewById(R.id.delete2);
		delete3 = (ImageView) layout.findViewById(R.id.delete3);
		delete4 = (ImageView) layout.findViewById(R.id.delete4);
		confirm = (Button) layout.findViewById(R.id.confirm);
		photo1.setOnClickListener(this);
		photo2.setOnClickListener(this);
		photo3.setOnClickListener(this);
		photo4.setOnClickListener(this);
		delete1.setOnClickListener(this);
		delete2.setOnClickListener(this);
		delete3.setOnClickListener(this);
		delete4.setOnClickListener(this);
		confirm.setOnClickListener(this);
		
		// Delete icons stay hidden until a slot holds an image, and the delete handlers hide them
		// again.
		delete1.setVisibility(View.GONE);
		delete2.setVisibility(View.GONE);
		delete3.setVisibility(View.GONE);
		delete4.setVisibility(View.GONE);
	}

	private void setWaitLayout() {
		View layout = inflater.inflate(R.layout.content_layout_verify_wait, null);
		contentLayout.removeAllViews();
		contentLayout.addView(layout);
		modifyData = (Button) layout.findViewById(R.id.modifyData);
		cancelVerify = (Button) layout.findViewById(R.id.cancelVerify);
		modifyData.setOnClickListener(this);
		cancelVerify.setOnClickListener(this);
	}

	private void setSuccessLayout() {
		View layout = inflater.inflate(R.layout.content_layout_verify_success, null);
		contentLayout.removeAllViews();
		contentLayout.addView(layout);
		findRecipient = (Button) layout.findViewById(R.id.findRecipient);
		findRecipient.setOnClickListener(this);
	}

	private void setFailedLayout() {
		View layout = inflater.inflate(R.layout.content_layout_verify_failed, null);
		contentLayout.removeAllViews();
		contentLayout.addView(layout);
		// The wait and failed layouts bind the same two fields, so one onClick branch serves both
		// screens.
		modifyData = (Button) layout.findViewById(R.id.modifyData);
		cancelVerify = (Button) layout.findViewById(R.id.cancelVerify);
		modifyData.setOnClickListener(this);
		cancelVerify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v instanceof PorterDuffView){
			pdView = (PorterDuffView) v;
			// A true mode marks a slot still showing its placeholder; a filled slot ignores taps
			// until its delete icon resets it.
			if(pdView.getPorterDuffMode()){
				GetPictureDialog getpictureDialog = new GetPictureDialog(this);
				getpictureDialog.setOnDialogItemClick(this);
				getpictureDialog.show();
			}
		}else if (v == delete1) {
			// Resetting mode, progress and image returns the slot to empty, which isCompletedInfo
			// counts as missing.
			photo1.setPorterDuffMode(true);
			photo1.setProgress(-1);
			photo1.setImageResource(R.drawable.verify_image_default_bg);
			delete1.setVisibility(View.GONE);
		} else if (v == delete2) {
			photo2.setImageResource(R.drawable.verify_image_default_bg);
			photo2.setPorterDuffMode(true);
			photo2.setProgress(-1);
			delete2.setVisibility(View.GONE);
		} else if (v == delete3) {
			photo3.setImageResource(R.drawable.verify_image_default_bg);
			photo3.setPorterDuffMode(true);
			photo3.setProgress(-1);
			delete3.setVisibility(View.GONE);
		} else if (v == delete4) {
			photo4.setImageResource(R.drawable.verify_image_default_bg);
			photo4.setPorterDuffMode(true);
			photo4.setProgress(-1);
			delete4.setVisibility(View.GONE);
		}else if (v == confirm){
			courierInfo.setRealName(realName.getText().toString());
			courierInfo.setIdCardNo(idCardNo.getText().toString());
			courierInfo.setCompany(company.getText().toString());
			courierInfo.setStaffNo(staffNo.getText().toString());
			// Completeness is checked before the ID format, so an incomplete form gets the first
			// message even with a bad number.
			if(!isCompletedInfo()){
				UIHelper.toast(VerifyCourierActivity.this, "请完成资料后再提交");
				return;
			}
			if(!PatternUtils.isIdCardNo(courierInfo.getIdCardNo())){
				UIHelper.toast(this, "身份证号码不正确");
				return;
			}
			new ServiceTask(VerifyCourierActivity.this, "请稍等...", true).execute(TASK_UPLOAD);
		}else if(v.getId() == R.id.backBtn){
			// -1 means the form is open with unentered or unsaved input.
			if(status == -1){
				showExitConfirmDialog();
			}else{
				finish();
			}
		}else if(v == modifyData){
			// The reopened form is unsaved like a first one, so back asks again before leaving.
			status = -1;
			setVerifyLayout();
		}else if(v == cancelVerify){
			finish();
		}else if(v == findRecipient){
			startActivity(new Intent(this, FindRecipientActivity.class));
			finish();
		}
	}
	
	private void showExitConfirmDialog(){
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setContentText("确认要取消操作并退出吗？", "确认", "取消");
		dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {
			
			@Override
			public void onDialogItemClick(Dialog dialog, int position) {
				switch (position) {
				case R.id.btnConfirm:
					finish();
					break;
				}
				
			}
		});
		dialog.show();
	}

	private boolean isCompletedInfo(){
		// True only when all four text values are non-empty and no photo slot is still in
		// placeholder mode.
		return ! TextUtils.isEmpty(courierInfo.getRealName())
				&& ! TextUtils.isEmpty(courierInfo.getIdCardNo())
				&& ! TextUtils.isEmpty(courierInfo.getCompany())
				&& ! TextUtils.isEmpty(courierInfo.getStaffNo())
				&& ! photo1.getPorterDuffMode()
				&& ! photo2.getPorterDuffMode()
				&& ! photo3.getPorterDuffMode()
				&& ! photo4.getPorterDuffMode();
	}

	@Override
	public void onDialogItemClick(Dialog dialog, int position) {
		// With no network no file is made and no picker opens.
		if (!Utils.isNetOK(this)) {
			UIHelper.toast(this, "没有可用网络");
			return;
		}
		// A new timestamp-named file in TMP_DIR each time; only the camera path writes into it.
		file = FileUtils.getFile(Constant.TMP_DIR, System.currentTimeMillis() + "");
		switch (position) {
		case R.id.cameraView:
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera saves its image to this file, so the CAMERA result needs nothing from the
			// returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, CAMERA);
			break;
		case R.id.albumView:
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			startActivityForResult(intent, ALBUM);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the slot untouched.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case CAMERA:
			updateImage();
			break;
		case ALBUM:
			try {
				// Album results arrive as a content Uri that is turned into a file path; any error
				// there ends in a toast instead of an upload.
				Uri uri = data.getData();
				String path = Utils.getImagePathFromAlbum(this, uri);
				file = new File(path);
				updateImage();
			} catch (Exception e) {
				e.printStackTrace();
				UIHelper.toast(this, "图处理异常");
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Outside the form back works as usual; in the form super is skipped, so the activity
			// stays open behind the exit dialog.
			if(status != -1){
				return super.onKeyDown(keyCode, event);
			}else{
				showExitConfirmDialog();
			}
		}
		return false;
	}

	private void updateImage() {
		// Maps the remembered slot to its number 1 to 4 and its delete icon, both handed to
		// UpdateImageTask with the file path.
		if (pdView == photo1) {
			describe = 1;
			delete = delete1;
		} else if (pdView == photo2) {
			describe = 2;
			delete = delete2;
		} else if (pdView == photo3) {
			describe = 3;
			delete = delete3;
		} else if (pdView == photo4) {
			describe = 4;
			delete = delete4;
		}
		
		// A slot already loading is not restarted, so a second pick during its upload is dropped.
		if (file == null || pdView.isLoading()){
			return;
		}
		try {
			UpdateImageTask task = new UpdateImageTask(pdView, delete, describe);
			task.execute(file.getAbsolutePath());
			// The 120 by 120 thumbnail shows at once while progress starts from 0.
			pdView.setBitmap(ImageUtils.getBitmapFromFile(file, 120, 120));
			pdView.setLoading(true);
			pdView.setProgress(0);
			pdView.invalidate();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Result doInBackground(Object param, int task) {
		Result res = new Result();
		try {
			switch (task) {
			case TASK_GET_STATUS:
				res.obj = getXmpp().getVerifyStatus(App.getUid());
				break;
			case TASK_UPLOAD:
				getXmpp().uploadCourierInfo(courierInfo);
				break;
			default:
				break;
			}
			// Success is set only after the call returns, so any exception leaves what as EXCEPTION.
			res.what = Result.RESULT;
		} catch (Exception e) {
			res.what = Result.EXCEPTION;
			res.obj = e;
		}
		return res;
	}

	@Override
	public void onPostExecute(Result res, int task) {
		if(res.what == Result.EXCEPTION){
			handleException((Exception) res.obj);
			return;
		}
		switch (task) {
		case TASK_GET_STATUS:
			// The status arrives as a numeric string; a value outside -1 to 2 leaves the container
			// empty.
			status = Integer.parseInt((String) res.obj);
			switch (status) {
			case -1:
				setVerifyLayout();
				break;
			case 0:
				setWaitLayout();
				break;
			case 1:
				setFailedLayout();
				break;
			case 2:
				setSuccessLayout();
				break;
				default:
					break;
			}
			break;
		case TASK_UPLOAD:
			// Upload success closes the screen; opening it again fetches the new status.
			UIHelper.toast(VerifyCourierActivity.this, "上传成功！");
			finish();
			break;
		}
	}
}

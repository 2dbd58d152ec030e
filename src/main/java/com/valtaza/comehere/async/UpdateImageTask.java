/*
 * Uploads one courier-verification photo as base64 through Rest.upImageFile under a name built
 * from the user id and slot number. Progress and outcome show on that slot's PorterDuffView and
 * delete button.
 */
package com.valtaza.comehere.async;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.widget.PorterDuffView;

import java.io.File;

/**
 * 上传快递员验证的第 describe 张照片（1-4），进度显示在 PorterDuffView 上，上传成功后显示删除按钮。
 * 文件名为 用户id_describe，同一位置重新上传会覆盖原来的照片。
 */
public class UpdateImageTask extends AsyncTask<String, Integer, Boolean> {

	private Rest rest = new RestImpl();
	private PorterDuffView pdView;
	private ImageView delete;
	private int describe;

	public UpdateImageTask(PorterDuffView pdView, ImageView delete, int describe) {
		this.pdView = pdView;
		this.delete = delete;
		this.describe = describe;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			String base64 = Utils.fileToBase64(new File(params[0]));
			// Progress has two fixed steps: 50 once the file is encoded and 100 after the upload
			// call returns.
			publishProgress(50);
			// Example: user id "abc" with describe 2 uploads under the name "abc_2".
			rest.upImageFile(base64, App.getUid() + "_" + describe, Rest.IMAGE_FILE_CHAT);
			publishProgress(100);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		pdView.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		pdView.setLoading(false);
		if (success) {
			// 该位置已有照片，不再弹出选图对话框
			pdView.setPorterDuffMode(false);
			delete.setVisibility(View.VISIBLE);
		} else {
			pdView.setPorterDuffMode(true);
			// On failure the slot goes back to PorterDuff mode with the default background image,
			// and a toast reports the error.
			pdView.setProgress(-1);
			pdView.setImageResource(R.drawable.verify_image_default_bg);
			UIHelper.toast(pdView.getContext(), "图片上传失败");
		}
	}

}

/*
 * execute shows the optional dialog on the calling thread and starts a fresh inner Task. The Task
 * runs callback.doInBackground on a worker thread, then dismisses the dialog and calls
 * onPostExecute with the same taskId. value and taskId pass through unchanged, so one callback can
 * tell its tasks apart.
 */
package com.valtaza.comehere.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.dialog.CustomProgressDialog;
import com.valtaza.comehere.util.UIHelper;

/**
 * 后台任务：在后台线程执行回调的 doInBackground，完成后在主线程执行 onPostExecute。
 * 给出提示信息且回调是一个 Context（如 Activity）时，任务执行期间显示进度对话框。
 */
public class ServiceTask {

	private static final String TAG = "ServiceTask";

	private ServiceTaskCallback callback;
	private String progressMsg;
	private boolean cancelable;
	/**
	 * Non-null only while a dialog is showing; dismissProgress sets it back to null.
	 */
	private CustomProgressDialog progressDialog;

	public ServiceTask(ServiceTaskCallback callback) {
		this(callback, null, false);
	}

	public ServiceTask(ServiceTaskCallback callback, String progressMsg) {
		this(callback, progressMsg, false);
	}

	/**
	 * @param cancelable 进度对话框是否可以用返回键取消
	 */
	public ServiceTask(ServiceTaskCallback callback, String progressMsg, boolean cancelable) {
		this.callback = callback;
		this.progressMsg = progressMsg;
		this.cancelable = cancelable;
	}

	public void execute() {
		// The no-argument form passes a null value and task id 0.
		execute(null, 0);
	}

	public void execute(int taskId) {
		execute(null, taskId);
	}

	public void execute(Object value, int taskId) {
		// The dialog is shown before the AsyncTask starts, so execute belongs on the main thread.
		showProgress();
		new Task(value, taskId).execute();
	}

	private void showProgress() {
		// Without a message, or when the callback is not a Context, no dialog is shown and the
		// task runs without one.
		if (progressMsg != null && callback instanceof Context) {
			progressDialog = UIHelper.getDialog((Context) callback);
			progressDialog.setMessage(progressMsg);
			progressDialog.setCancelable(cancelable);
			// A touch outside never dismisses the dialog, and the back key does only when
			// cancelable is true; closing the dialog does not cancel the task.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// 窗口已随 Activity 关闭
				Log.w(TAG, "dismiss", e);
			}
			// Cleared even when dismiss threw, so a later call does not try again.
			progressDialog = null;
		}
	}

	private class Task extends AsyncTask<Void, Void, Result> {
		private final Object value;
		private final int taskId;

		Task(Object value, int taskId) {
			this.value = value;
			this.taskId = taskId;
		}

		@Override
		protected Result doInBackground(Void... params) {
			// Runs on AsyncTask's worker thread; the Result returned here is passed as is to the
			// main-thread callback.
			return callback.doInBackground(value, taskId);
		}

		@Override
		protected void onPostExecute(Result result) {
			// The dialog is dismissed before the callback, so the callback can finish the activity
			// or start another task with no dialog left showing.
			dismissProgress();
			callback.onPostExecute(result, taskId);
		}
	}
}

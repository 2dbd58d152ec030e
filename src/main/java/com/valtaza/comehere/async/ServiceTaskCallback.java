package com.valtaza.comehere.async;

import com.valtaza.comehere.bean.Result;

/**
 * ServiceTask 的回调：doInBackground 在后台线程执行，onPostExecute 在主线程执行。
 * taskId 为 execute 时传入的任务号，用来区分同一回调的不同任务。
 */
public interface ServiceTaskCallback {

	/**
	 * This runs off the main thread, so it must not touch views. Its Result is passed to
	 * onPostExecute unchanged.
	 */
	Result doInBackground(Object value, int taskId);

	void onPostExecute(Result result, int taskId);
}

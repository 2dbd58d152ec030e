/*
 * Downloads a received voice message's audio from the upload server into the sound directory. The
 * file name comes from SecurityUtils.getHashKey of the message url. The result is recorded as
 * SUCCESS or FAIL on the message object and in the database, and the row's error and progress
 * views are updated.
 */
package com.valtaza.comehere.async;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.valtaza.comehere.adapter.ChatMsgAdapter.ViewHolder;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.chatmsg.SoundChatMsg;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.HttpUtils;
import com.valtaza.comehere.util.SecurityUtils;

import java.io.File;

/**
 * 下载收到的语音文件到声音目录，文件名为语音地址的哈希，再更新消息状态
 */
public class DownloadSoundFileTask extends AsyncTask<SoundChatMsg, Void, ChatMsg.Status> {

	private DBApi db;
	private ViewHolder holder;

	public DownloadSoundFileTask(Context context, ViewHolder holder) {
		this.holder = holder;
		// The database is opened for the user id current when the task is constructed.
		this.db = new DBApiImpl(context, App.getUid());
	}

	@Override
	protected ChatMsg.Status doInBackground(SoundChatMsg... params) {
		SoundChatMsg soundChatMsg = params[0];
		// 列表每次刷新都会为待下载的语音启动任务，任务依次执行，已处理过的不再下载
		if (soundChatMsg.getStatus() != ChatMsg.Status.TOPROCESS) {
			return soundChatMsg.getStatus();
		}
		// Marked INPROCESS on the shared message object before downloading, so a task started by a
		// later list refresh returns early instead of fetching again.
		soundChatMsg.setStatus(ChatMsg.Status.INPROCESS);
		String content = soundChatMsg.getUrl();
		// Local file name is the getHashKey value of the message's url, placed in SOUND_DIR.
		File file = FileUtils.getFile(Constant.SOUND_DIR, SecurityUtils.getHashKey(content));
		try {
			HttpUtils.saveFile(RestImpl.SERVER_ADRESS + "upload_serve/upload/" + content, file);
			soundChatMsg.setStatus(ChatMsg.Status.SUCCESS);
			db.updateChatMsgStatus(soundChatMsg.getId(), ChatMsg.Status.SUCCESS);
		} catch (Exception e) {
			e.printStackTrace();
			// The partly written file is deleted, so a failed download leaves no incomplete audio
			// behind.
			file.delete();
			soundChatMsg.setStatus(ChatMsg.Status.FAIL);
			db.updateChatMsgStatus(soundChatMsg.getId(), ChatMsg.Status.FAIL);
			return ChatMsg.Status.FAIL;
		}
		return ChatMsg.Status.SUCCESS;
	}

	@Override
	protected void onPostExecute(ChatMsg.Status result) {
		super.onPostExecute(result);
		// Any status other than FAIL, including one returned early for a message already handled,
		// hides both the error and the progress view.
		switch (result) {
		case FAIL:
			holder.error.setVisibility(View.VISIBLE);
			holder.process.setVisibility(View.GONE);
			break;
		default:
			holder.error.setVisibility(View.GONE);
			holder.process.setVisibility(View.GONE);
			break;
		}
	}

}

/*
 * Sends an image chat message in two steps. The local compressed image is encoded as base64 and
 * uploaded under a timestamp name. A clone carrying only the returned server urls is then sent
 * over XMPP. Status moves from TOPROCESS through INPROCESS to SUCCESS or FAIL, mirrored into the
 * per-user database, and the row's error and progress views follow.
 */
package com.valtaza.comehere.async;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.valtaza.comehere.adapter.ChatMsgAdapter.ViewHolder;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.bean.json.ImageJson;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppApiImpl;

import java.io.File;

/**
 * 上传聊天图片（压缩后的图片），再把带图片地址的消息发出去，最后更新消息状态
 */
public class UploadImageTask extends AsyncTask<ImageChatMsg, Void, ChatMsg.Status> {

	/**
	 * Each task builds its own REST and XMPP helpers.
	 */
	private Rest rest = new RestImpl();
	private XmppApi xmpp = new XmppApiImpl();
	private DBApi db;
	private ViewHolder holder;

	public UploadImageTask(Context context, ViewHolder holder) {
		this.holder = holder;
		this.db = new DBApiImpl(context, App.getUid());
	}

	@Override
	protected ChatMsg.Status doInBackground(ImageChatMsg... params) {
		ImageChatMsg imageChatMsg = params[0];
		// 列表每次刷新都会为待发送的图片启动任务，任务依次执行，已处理过的不再上传
		if (imageChatMsg.getStatus() != ChatMsg.Status.TOPROCESS) {
			return imageChatMsg.getStatus();
		}
		// Marked INPROCESS on the shared object before any network work, so a task started by a
		// later list refresh for the same message returns early.
		imageChatMsg.setStatus(ChatMsg.Status.INPROCESS);
		try {
			String base64 = Utils.fileToBase64(new File(imageChatMsg.getPath()));
			// The current time in milliseconds becomes the uploaded file's name.
			ImageJson imgJson = rest.upImageFile(base64, System.currentTimeMillis() + "", Rest.IMAGE_FILE_CHAT);
			// 发出去的消息只带服务器上的地址
			ImageChatMsg sentMsg = (ImageChatMsg) imageChatMsg.clone();
			sentMsg.setThumbUrl(imgJson.getThumbUrl());
			sentMsg.setUrl(imgJson.getImageUrl());
			sentMsg.setPath(null);
			sentMsg.setThumbPath(null);

			// SUCCESS is recorded only after the XMPP send returns; an exception from encoding,
			// upload or send marks the message FAIL in memory and in the database.
			xmpp.sendChatMsg(sentMsg);
			imageChatMsg.setStatus(ChatMsg.Status.SUCCESS);
			db.updateChatMsgStatus(imageChatMsg.getId(), ChatMsg.Status.SUCCESS);
		} catch (Exception e) {
			e.printStackTrace();
			imageChatMsg.setStatus(ChatMsg.Status.FAIL);
			db.updateChatMsgStatus(imageChatMsg.getId(), ChatMsg.Status.FAIL);
			return ChatMsg.Status.FAIL;
		}
		return ChatMsg.Status.SUCCESS;
	}

	@Override
	protected void onPostExecute(ChatMsg.Status result) {
		super.onPostExecute(result);
		// Any result except FAIL, including an early return for a message already handled, hides
		// both indicators.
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

/*
 * Runs a sound-message upload off the UI thread. doInBackground marks the message INPROCESS,
 * uploads the base64 data through the REST client and sends a copy carrying the returned URLs over
 * XMPP. It then records SUCCESS in the database. onPostExecute uses the returned Status to set the
 * error and progress views of the row's ViewHolder.
 */
package com.valtaza.comehere.async;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.valtaza.comehere.adapter.ChatMsgAdapter.ViewHolder;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.ChatMsg.Status;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.bean.chatmsg.SoundChatMsg;
import com.valtaza.comehere.bean.json.ImageJson;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.Utils;
import com.valtaza.comehere.xmpp.XmppApi;
import com.valtaza.comehere.xmpp.XmppApiImpl;

import java.io.File;

public class UploadSoundTask extends AsyncTask<SoundChatMsg, Void, Status> {
	
	private Rest rest = new RestImpl();
	private XmppApi xmpp = new XmppApiImpl();
	private DBApi db;
	/**
	 * The row this task updates when it finishes; it is touched only in onPostExecute, which runs
	 * on the UI thread.
	 */
	private ViewHolder holder;
	
	public UploadSoundTask(Context context, ViewHolder holder){
		this.holder = holder;
		this.db = new DBApiImpl(context);
	}
	
	@Override
	protected ChatMsg.Status doInBackground(SoundChatMsg... params) {
		// Only the first argument is used, so execute must be given at least one message.
		SoundChatMsg soundChatMsg = params[0];
		String base64="";
		
		File file=new File(base64);
		base64=Utils.fileToBase64(file);
		
		
		// The in-memory object shows INPROCESS during the upload; the database is written only on
		// success.
		soundChatMsg.setStatus(ChatMsg.Status.INPROCESS);
		try {
			// Any exception from the upload, copy, send or database write lands in the catch,
			// which sets FAIL on the object only and leaves the stored status unchanged.
			ImageJson imgJson = rest.upImageFile(base64, System.currentTimeMillis()+"", 2);
			// The copy, not the original, gets the remote URLs and null local paths, so the local
			// message keeps its paths while the sent body carries only URLs.
			ImageChatMsg sentMsg = (ImageChatMsg) soundChatMsg.clone();
			sentMsg.setThumbUrl(imgJson.getThumbUrl());
			sentMsg.setUrl(imgJson.getImageUrl());
			sentMsg.setPath(null);
			sentMsg.setThumbPath(null);
			
			xmpp.sendChatMsg(sentMsg);
			soundChatMsg.setStatus(ChatMsg.Status.SUCCESS);
			db.updateChatMsgStatus(soundChatMsg.getId(), ChatMsg.Status.SUCCESS);
		} catch (Exception e) {
			e.printStackTrace();
			soundChatMsg.setStatus(ChatMsg.Status.FAIL);
			return ChatMsg.Status.FAIL;
		}
		return ChatMsg.Status.SUCCESS;
	}

	@Override
	protected void onPostExecute(ChatMsg.Status result) {
		super.onPostExecute(result);
		// Every result hides the progress view; only FAIL shows the error view.
		switch (result) {
		case SUCCESS:
			holder.error.setVisibility(View.GONE);
			holder.process.setVisibility(View.GONE);
			break;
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

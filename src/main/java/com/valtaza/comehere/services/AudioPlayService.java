/*
 * Bound service that plays one voice file at a time through a single MediaPlayer. It routes sound
 * to the earpiece or the speaker according to a preference. Each play first releases any previous
 * player, and every release sets the audio mode back to normal.
 */
package com.valtaza.comehere.services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

/**
 * 播放语音消息（绑定使用）。播放结束或停止时发送 "voicePlayOverAction" 广播；
 * 设置了听筒模式时用听筒播放。
 */
public class AudioPlayService extends BaseService implements MediaPlayer.OnCompletionListener {

	private final IBinder binder = new AudioPlayBinder();
	private MediaPlayer player;
	private AudioManager audioManager;

	public class AudioPlayBinder extends Binder {
		public AudioPlayService getService() {
			return AudioPlayService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 播放 path 指向的声音文件，正在播放的声音被替换
	 */
	public void play(String path) {
		// Replacing a sound this way sends no broadcast; only stop, completion and failure send
		// one.
		release();
		boolean receiverMode = getPref().getReceiverModeEnable();
		if (receiverMode) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
		audioManager.setSpeakerphoneOn(!receiverMode);
		player = new MediaPlayer();
		player.setAudioStreamType(receiverMode ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed load or start still sends the broadcast, so listeners waiting for playback
			// to end are not left waiting.
			stop();
		}
	}

	public void stop() {
		release();
		sendBroadcast(new Intent("voicePlayOverAction"));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	@Override
	public void onDestroy() {
		// Releases the player without broadcasting.
		release();
		super.onDestroy();
	}
}

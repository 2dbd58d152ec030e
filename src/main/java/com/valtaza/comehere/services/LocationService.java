/*
 * Runs location sharing for chats. Each start intent names a chat, its type and an action, and the
 * chat stays in the app-wide chat-id map while it shares. Action 0 starts AMap network fixes; each
 * fix is stored in fields and broadcast locally. A background loop reads the latest point every
 * interval and sends it to every chat in the map. Action 1 leaves a group room, drops the chat and
 * announces the end, and onDestroy stops both the loop and the location updates.
 */
package com.valtaza.comehere.services;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.model.LatLng;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.chatmsg.CoordinateChatMsg;
import com.valtaza.comehere.bean.chatmsg.NotificationChatMsg;
import com.valtaza.comehere.util.UIHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationService extends BaseService implements AMapLocationListener {

	private LocationManagerProxy aMapLocManager;
	private double latitude;
	private double longitude;
	/**
	 * Set by the first fix and never cleared; the sender loop skips sending until then, because
	 * myPoint is still null before any fix.
	 */
	private boolean hasPoint = false;
	private SendPointThread sendPointThread;
	private LatLng myPoint;
	/**
	 * 5000 ms. It is used both as the location update period and as the sender loop's sleep, so
	 * each chat gets roughly one coordinate message per period.
	 */
	private final int interval = 5*1000;
	
	public void logMsg(String text){
		Log.i(TAG, text);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The chat-id map is shared through App and read by the sender thread while shares start
		// and end on the main thread, so it must exist before that thread starts and be concurrent.
		if(App.getChatIdsMap() == null)
			App.setChatIdsMap(new ConcurrentHashMap<String, Integer>());
		if(!(App.getInstance()).isXmppConnected())
			UIHelper.toast(this, "当前连接不可用，请尝试重新启动！");
		// The sender loop starts at creation whether or not action 0 has arrived; without a fix it
		// only sleeps.
		sendPointThread = new SendPointThread();
		sendPointThread.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle b = intent.getExtras();
		int chatType = b.getInt("chatType");
		String chattingId = b.getString("chatId");
		logMsg("chatType=" + chatType);
		logMsg("chattingId=" + chattingId);
		// Only a chat not yet in the map is added and, for a group chat, has its room joined, so a
		// repeated start for the same chat does not join twice.
		if(!App.getChatIdsMap().containsKey(chattingId))
		{
			App.getChatIdsMap().put(chattingId, chatType);
			if(chatType == ChatMsg.ChatType.GROUPCHAT)
				try {
					getXmpp().joinInstantRoom(App.getUid(), chattingId);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		int startAction = b.getInt("startAction");
		switch(startAction)
		{
		case 0://define 0 as start location updates
			// The manager is created once and reused; stopLocation nulls it again.
			if (aMapLocManager == null) {
				aMapLocManager = LocationManagerProxy.getInstance(this); 
			}
			// Asks for network-based updates at the same 5000 ms period with 10 as the minimum
			// distance; fixes arrive in onLocationChanged(AMapLocation).
			aMapLocManager.requestLocationUpdates(
					LocationProviderProxy.AMapNetwork, 
					interval, 
					10, 
					this);
			break;
		case 1://define 1 as location sharing over
			if(chatType == ChatMsg.ChatType.GROUPCHAT)
				try {
					Log.i(TAG, "leaveInstantRoom");
					getXmpp().leaveInstantRoom(App.getUid(), chattingId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			// Once the chat is removed the sender loop stops sending to it; when the map is empty
			// the loop calls stopSelf.
			App.getChatIdsMap().remove(chattingId);
			setOver(chattingId, chatType);
			break;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Ends sharing in one chat. It sends a COMEHERE_OVER message, then a notification built from
	 * the user's own nickname (room nick for a group, account nick for one-to-one). That
	 * notification is sent, stored locally and marked read, and a comehereOverAction broadcast
	 * follows.
	 */
	private void setOver(String chattingId, int chatType)
	{
		ChatMsg message = new ChatMsg();
		message.setCid(chattingId);
		message.setUname(App.getUid());
		message.setChatType(chatType);
		message.setBodyType(ChatMsg.BodyType.COMEHERE_OVER);
		try {
			getXmpp().sendChatMsg(message);
			// The interest point is cleared only for one-to-one chats, and only if the over
			// message was sent, since both steps share one try.
			if(chatType == ChatMsg.ChatType.CHAT)
				getPref().setInterestPoint(chattingId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String content = null;
		if(chatType == ChatMsg.ChatType.GROUPCHAT)
			content = getDB().getRoomMember(chattingId, App.getUid()).getNick();
		else if(chatType == ChatMsg.ChatType.CHAT)
			content =  getDB().getUser(App.getUid()).getNick();
		content += " 结束了位置共享";
		NotificationChatMsg chatMsg = (NotificationChatMsg) createChatMsg(ChatMsg.BodyType.NOTIFICATION);
		chatMsg.setCid(chattingId);
		chatMsg.setContent(content);
		chatMsg.setChatType(chatType);
		
		try {
			getXmpp().sendChatMsg(chatMsg);
		} catch (Exception e) {
			// The status is set before addChatMsg, so the stored record shows the send as failed.
			chatMsg.setStatus(ChatMsg.Status.FAIL);
		}
		getDB().addChatMsg(chatMsg);
		getDB().setChatMsgAsRead(App.getUid());
		sendBroadcast(new Intent("comehereOverAction"));
	}
	
	public void onDestroy(){
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// stop only clears the thread handle; the loop exits after its current sleep.
		sendPointThread.stop();
		stopLocation();
	}
	
	/**
	 * AMapLocationListener carries these Android LocationListener callbacks; the fixes used here
	 * arrive through the AMapLocation overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null fix is ignored, which leaves the last point in place for the sender loop.
		if(location != null)
		{
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// myPoint is assigned before hasPoint is set, the order the sender loop depends on.
			myPoint = new LatLng(latitude, longitude);
			hasPoint = true;
			
			// The point goes out as a two-element array, latitude then longitude, with bearing
			// under radius and accuracy under derect.
			Bundle b = new Bundle();
			b.putDoubleArray("point", new double[]{latitude, longitude});
			b.putFloat("radius", location.getBearing());
			b.putFloat("derect", location.getAccuracy());
			Intent sendLocIntent = new Intent("locationAction");
			sendLocIntent.putExtras(b);
			sendBroadcast(sendLocIntent);
		}
	}
	
	/**
	 * Sends the latest point to every chat in the shared map once per interval. The loop runs
	 * while the volatile mThread still refers to the running thread, so stop() ends it by clearing
	 * the field, without interrupting a sleep.
	 */
	private class SendPointThread implements Runnable{
 
		 private volatile Thread mThread;
		 
		 private void start() {
			 mThread = new Thread(this);             
			 mThread.start();
		 }
		 
		 private void stop() {
			 mThread = null;
		 }
		 
		 @Override
		 public void run() {
			 Thread thisThread = Thread.currentThread();
			 try {
				 while(mThread == thisThread) {
					 if(hasPoint)
					 {
						// With no chats left the service asks to stop itself; the loop keeps
						// running until onDestroy calls stop.
						if(App.getChatIdsMap().size() == 0)
							stopSelf();
						for(Map.Entry<String, Integer> entry : App.getChatIdsMap().entrySet())
						{
							String chattingId = entry.getKey();
							int chatType = entry.getValue();
							
							CoordinateChatMsg message = new CoordinateChatMsg();
							message.setBodyType(ChatMsg.BodyType.COORDINATE);
							message.setCid(chattingId);
							message.setUname(App.getUid());
							message.setLat(myPoint.latitude);
							message.setLng(myPoint.longitude);
							message.setChatType(chatType);
							// A failed send, such as on a dropped connection, skips only this round.
							try {
								getXmpp().shareLocation(message);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Thread.sleep(interval);
					 }
					 else
						 Thread.sleep(interval);
				 }
			 } catch (Exception e) {
				 // Any exception escaping the loop, such as an interrupted sleep, ends the thread
				 // for good.
				 e.printStackTrace();
			 }
		 }
	 }
	
	/**
	 * Unregisters this listener before destroying the manager and then nulls the field. Does
	 * nothing if updates were never started.
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

}

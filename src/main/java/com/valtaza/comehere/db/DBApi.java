/*
 * Declares the local data operations the app relies on: chat messages addressed by an int id or
 * grouped by a String chat id, pinned-chat flags and recent-chat summaries, contacts keyed by user
 * name, chatrooms with their members, and new-friend entries. Only the contract is defined here,
 * with no storage behaviour.
 */
package com.valtaza.comehere.db;

import com.valtaza.comehere.bean.ChatInfo;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.Chatroom;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.bean.NewFriend;
import com.valtaza.comehere.bean.User;

import java.util.List;

public interface DBApi {

	public boolean isOpen();

	public void close();

	/** 聊天消息相关 */
	public List<ChatMsg> getChatMsgList(String cid);

	public List<ChatMsg> getChatMsgListAndSetRead(String cid);

	public ChatMsg getChatMsg(int id);

	/**
	 * 返回添加的消息的主键id
	 * 
	 * @param cmsg
	 * @return
	 */
	public int addChatMsg(ChatMsg cmsg);

	public void addChatMsgList(List<ChatMsg> cmsgList);

	/**
	 * Clears one chat's messages by cid; clearAllChatMsg covers every chat and delChatMsg a single
	 * message by id.
	 */
	public void clearChatMsg(String cid);

	/**
	 * 删除一条消息
	 * 
	 * @param id
	 */
	public void delChatMsg(int id);

	public void clearAllChatMsg();

	/**
	 * 更新消息状态
	 * 
	 * @param status
	 */
	public void updateChatMsgStatus(int id, ChatMsg.Status status);

	/**
	 * 设置消息为已读
	 * 
	 * @param cid
	 */
	public void setChatMsgAsRead(String cid);

	/**
	 * 设置消息为已读
	 * 
	 * @param chatMsgId
	 */
	public void setChatMsgAsRead(int chatMsgId);

	/**
	 * 获取未读的消息
	 * 
	 * @return
	 */
	@Deprecated
	public List<ChatMsg> getUnreadChatMsg(String cid);

	/**
	 * 获取所有未读的消息数目
	 * 
	 * @return
	 */
	public int getUnreadChatMsgCount();

	/**
	 * 设置某条聊天置顶或取消置顶
	 * 
	 * @param chatId
	 * @param chatTopStatus
	 */
	public void setChatTop(String chatId, boolean chatTopStatus);

	/**
	 * 检查某条聊天是否置顶
	 * 
	 * @param cid
	 * @return
	 */
	public boolean isChatTop(String cid);

	/**
	 * 获取最近聊天的信息
	 * 
	 * @return
	 */
	public List<ChatInfo> getChatInfo();

	/** 最近联系人以及好友相关 */

	public List<User> getUserList();

	/**
	 * Room-scoped variant of getUserList, taking the same room id that the chatroom methods use.
	 */
	public List<User> getUserListCanJoin(String roomId);

	public User getUser(String uname);

	public void addUser(User user);

	public void addUserList(List<User> userList);

	public void delUser(String uname);

	public void modifyUser(User user);

	public void modifyUserList(List<User> userList);

	public List<User> searchUser(String key);

	/** 聊天室相关 */
	public List<Chatroom> getRoomList();

	/**
	 * Rooms are looked up by a String id, the same rid that every member method takes.
	 */
	public Chatroom getRoomById(String rid);

	public void saveRoom(Chatroom chatroom);

	public void updateRoom(Chatroom chatroom);

	public void delRoom(String rid);

	// 修改群昵称
	public void modifyRoom(Chatroom chatroom);

	public List<ChatroomMember> getRoomMember(String rid);

	public void addRoomMember(String rid, List<ChatroomMember> rmbList);

	public void updateRoomMember(String rid, ChatroomMember rmb);

	/**
	 * One of two removal overloads: this one takes a list of member objects, the next removes a
	 * single member by user id within room rid.
	 */
	public void delRoomMember(String rid, List<ChatroomMember> rmbList);

	public void delRoomMember(String rid, String uid);

	/**
	 * Shares its name with getRoomMember(String) but returns one member, identified by both room
	 * id and user id, instead of the room's whole list.
	 */
	public ChatroomMember getRoomMember(String rid, String uid);

	public void setRoomMemberNick(String rid, String uid, String nick);

	public void addRoomToUserTable(Chatroom chatroom);

	/** 新朋友 */
	public List<NewFriend> getNewFriendList();

	/**
	 * New friends are looked up by user name.
	 */
	public NewFriend getNewFriend(String uname);

	public void addNewFriend(NewFriend nfriend);

	public void addNewFriendList(List<NewFriend> nfriendList);

	public void modifyNewFriend(NewFriend nfriend);

}

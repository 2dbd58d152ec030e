/*
 * Renames a chat room by editing the Chatroom loaded from the local database for the "roomName"
 * extra. setData sends the room through XMPP, saves it locally, and then closes the screen.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;

import com.valtaza.comehere.bean.Chatroom;

public class SetRoomNickActivity extends SetSingleValueActivity {
    private String name;
    private Chatroom room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name = getIntent().getStringExtra("roomName");
        room = getDB().getRoomById(name);
        setHintText("给你的群起个响亮的名字~");
        setTitleText("修改群昵称");
    }

    @Override
    public void setData(String value) {
        room.setNick(value);
        room.setMembers(null);     // members are left out of the modified room
        try {
            // The server call comes first, so if it throws, the local copy stays unchanged; a
            // throw from either call keeps the screen open and shows the error.
            getXmpp().modifyRoom(room);
            getDB().modifyRoom(room);
            finish();
        } catch (Exception e) {
            handleException(e);
        }
    }
}

/*
 * Edits the user's own nickname inside one chat room, named by the "roomName" extra. setData sends
 * the new nick to the server through XMPP and then stores it in the local database.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;

import com.valtaza.comehere.app.App;
import com.valtaza.comehere.db.DBApi;

public class SetMemberNickActivity extends SetSingleValueActivity {
    private String roomName;
    private DBApi db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHintText("起一个让大家记得你的名字~");
        setTitleText("修改昵称");
        roomName = getIntent().getExtras().getString("roomName");
        db = getDB();
    }

    @Override
    public void setData(String value) {
        try {
            // The server is updated first; if that call throws, the local database write is
            // skipped.
            getXmpp().updateRoomMemberNick(roomName, App.getUid(), value);
            db.setRoomMemberNick(roomName, App.getUid(), value);
        } catch (Exception e) {
            handleException(e);
        }
        // The screen closes even when saving fails, after the error is shown.
        finish();
    }
}

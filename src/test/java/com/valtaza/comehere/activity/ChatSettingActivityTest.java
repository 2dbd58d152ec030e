/*
 * Drives the settings screen opened from a chat, with live peer connections. For a one-to-one chat
 * it covers pinning, muting and clearing. For a group it covers adding, removing, renaming,
 * setting one's own nick, loss of the group on removal, and leaving. Results are checked in the
 * local database through `db()` and in the pushes the peers get. Each push collector is made
 * before the action, because `pushes` only collects packets from then on. `settingsOf` and
 * `confirm` are shared by the tests.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.xmpp.BaseIQ;
import com.valtaza.comehere.xmpp.XmppUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChatSettingActivityTest extends ChatTestCase {

	/**
	 * Clicks the chat's settings button and returns the settings screen that click started.
	 */
	private static ChatSettingActivity settingsOf(ChatActivity chat) {
		chat.findViewById(R.id.chatset).performClick();
		return follow(ChatSettingActivity.class);
	}

	/**
	 * Clicks confirm on the most recent dialog, so it must come right after the click that opened
	 * that dialog.
	 */
	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
	}

	@Test
	public void aChatIsPinnedMutedAndClearedFromItsSettings() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		befriend(bob);
		String b = uid(bob), me = App.getUid() + "@comehere";
		ChatSettingActivity settings = settingsOf(openChat(main, "Bob"));
		assertTrue(visibleTexts(settings.findViewById(R.id.chatsettingSelfView)).contains("Bob"));

		settings.findViewById(R.id.setTop).performClick();
		assertTrue(db().isChatTop(b));
		settings.findViewById(R.id.newMsg).performClick();
		say(bob, me, Message.Type.chat, "while muted");
		// `handled` waits until the app has processed everything Bob sent so far, so "while muted"
		// is known to be dealt with before unmuting.
		handled(bob);
		settings.findViewById(R.id.newMsg).performClick();
		say(bob, me, Message.Type.chat, "heard");
		// A size of 1 shows that only the message sent after unmuting was stored.
		waitUntil("the message after muting", () -> db().getChatMsgList(b).size() == 1);
		assertEquals("heard", db().getChatMsgList(b).get(0).getJsonBody());

		// Clearing takes effect only after the dialog is confirmed, leaving 0 stored messages.
		settings.findViewById(R.id.pref_clear_chat).performClick();
		confirm();
		assertEquals(0, db().getChatMsgList(b).size());
	}

	@Test
	public void theOwnerAddsRemovesRenamesAndSetsHisNickSeenByTheMembers() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob"), carol = online(newUid(), "Carol"), dave = online(newUid(), "Dave");
		MainActivity main = loginWithFriends(newUid(), "Ann", bob, carol, dave);
		myGroups(main).findViewById(R.id.createBtn).performClick();
		ChatActivity chat = pick(follow(AddMCFriendActivity.class), "Bob", "Carol");
		String room = chat.getIntent().getStringExtra("chatId");
		PacketCollector bobHears = pushes(bob), carolHears = pushes(carol), daveHears = pushes(dave);
		ChatSettingActivity settings = settingsOf(chat);
		GridView members = (GridView) settings.findViewById(R.id.groupMember);
		shadowOf(members).populateItems();
		assertEquals(5, members.getChildCount()); // Ann (owner), Bob, Carol, add, remove

		members.getChildAt(3).findViewById(R.id.groupChatAvatar).performClick(); // add
		// Picking Dave must push a `chatroomMember` update naming him to Bob and a `chatroom` push
		// carrying the room id to Dave.
		ChatActivity again = pick(follow(AddMCFriendActivity.class), "Dave");
		assertTrue(nextPush(bobHears, "chatroomMember").contains(uid(dave)));
		assertTrue(nextPush(daveHears, "\"chatroom\"").contains(room));
		waitUntil("Dave in the group", () -> db().getRoomMember(room, uid(dave)) != null);

		// With Dave added the grid has six cells (Ann, Bob, Carol, Dave, add, remove), so remove
		// mode is at index 5.
		settings = settingsOf(again);
		members = (GridView) settings.findViewById(R.id.groupMember);
		shadowOf(members).populateItems();
		members.getChildAt(5).findViewById(R.id.groupChatAvatar).performClick(); // remove mode
		members.getChildAt(0).findViewById(R.id.groupChatAvatar).performClick(); // not himself
		// In remove mode, clicking Carol's cell deletes her: both Carol and Bob get a `delete`
		// push with her uid.
		View carolCell = row(members, "Carol");
		carolCell.findViewById(R.id.groupChatAvatar).performClick();
		assertTrue(nextPush(carolHears, "\"delete\"").contains(uid(carol)));
		assertTrue(nextPush(bobHears, "\"delete\"").contains(uid(carol)));
		waitUntil("Carol's removal", () -> db().getRoomMember(room, uid(carol)) == null);
		// 3 members remain: Ann, Bob and Dave.
		assertEquals(3, db().getRoomById(room).getMembers().size());

		// Renaming finishes the rename screen, pushes an `update` with the new name to Bob and
		// stores it as the room's nick.
		settings.findViewById(R.id.groupNickView).performClick();
		SetRoomNickActivity rename = follow(SetRoomNickActivity.class);
		((EditText) rename.findViewById(R.id.value)).setText("Walkers");
		rename.findViewById(R.id.sureBtn).performClick();
		assertTrue(rename.isFinishing());
		assertTrue(nextPush(bobHears, "Walkers").contains("\"update\""));
		assertEquals("Walkers", db().getRoomById(room).getNick());

		// Ann's own nick in the group reaches Bob as a `chatroomMember` push and is stored on her
		// member row.
		settings.findViewById(R.id.myNickView).performClick();
		SetMemberNickActivity myNick = follow(SetMemberNickActivity.class);
		((EditText) myNick.findViewById(R.id.value)).setText("Annie");
		myNick.findViewById(R.id.sureBtn).performClick();
		assertTrue(nextPush(bobHears, "Annie").contains("chatroomMember"));
		assertEquals("Annie", db().getRoomMember(room, App.getUid()).getNick());
	}

	@Test
	public void aRemovedMembersPictureDoesNotStayOnTheNextMember() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob"), carol = online(newUid(), "Carol");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 60x60 image; its width of 60 identifies Bob's picture once it is loaded into the
		// grid.
		ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "png", png);
		String picture = new RestImpl().upImageFile(Base64.getEncoder().encodeToString(png.toByteArray()), "bob",
				Rest.IMAGE_FILE_AVATAR).getImageUrl();
		BaseIQ profile = new BaseIQ(); // Bob's app sets his avatar; Carol has none
		profile.setType(IQ.Type.SET);
		profile.setElementName("user");
		profile.setNamespace("com.valtaza.comehere.user#info");
		profile.setAction("update");
		profile.setData("{\"avatar\":\"" + picture + "\"}");
		// The avatar is set from Bob's own connection before Ann's first login, so the app learns
		// it as part of his profile.
		XmppUtils.sendIQ(bob, profile);
		MainActivity main = loginWithFriends(newUid(), "Ann", bob, carol);
		myGroups(main).findViewById(R.id.createBtn).performClick();
		ChatActivity chat = pick(follow(AddMCFriendActivity.class), "Bob", "Carol");
		String room = chat.getIntent().getStringExtra("chatId");
		GridView members = (GridView) settingsOf(chat).findViewById(R.id.groupMember);
		ImageView bobsAvatar = (ImageView) row(members, "Bob").findViewById(R.id.groupChatAvatar);
		waitUntil("Bob's picture", () -> bobsAvatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) bobsAvatar.getDrawable()).getBitmap().getWidth() == 60);

		// With Bob and Carol the grid is Ann, Bob, Carol, add, remove, so index 4 is remove mode.
		members.getChildAt(4).findViewById(R.id.groupChatAvatar).performClick(); // remove mode
		bobsAvatar.performClick();
		waitUntil("Bob's removal", () -> db().getRoomMember(room, uid(bob)) == null);
		// Carol has no avatar, so her cell must show no drawable at all.
		assertNull(((ImageView) row(members, "Carol").findViewById(R.id.groupChatAvatar)).getDrawable());
	}

	@Test
	public void aMemberCannotRenameOrRemoveAndLosesTheGroupWhenRemoved() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		String room = peerCreatesGroup(bob, "Hikers", App.getUid());
		ChatSettingActivity settings = settingsOf(openGroup(main, "Hikers"));
		assertFalse(settings.findViewById(R.id.groupNickView).isEnabled());
		settings.findViewById(R.id.groupNickView).performClick();
		assertNull(shadowOf(app()).getNextStartedActivity());
		GridView members = (GridView) settings.findViewById(R.id.groupMember);
		shadowOf(members).populateItems();
		// With two members, cells 0 and 1 are the members, so 2 is add (shown) and 3 is remove
		// (hidden for a non-owner).
		assertEquals(View.VISIBLE, members.getChildAt(2).findViewById(R.id.groupChatAvatar).getVisibility()); // add
		assertEquals(View.GONE, members.getChildAt(3).findViewById(R.id.groupChatAvatar).getVisibility()); // remove

		// Bob's `delete` request naming Ann must remove the room from her database and leave My
		// groups empty.
		groupIq(bob, "com.valtaza.comehere.muc#member", "delete",
				"{\"name\":\"" + room + "\",\"members\":[{\"uname\":\"" + App.getUid() + "\"}]}");
		waitUntil("the group's removal", () -> db().getRoomById(room) == null);

		ListView groups = (ListView) myGroups(main).findViewById(R.id.lstv);
		assertEquals(0, groups.getAdapter().getCount());
	}

	@Test
	public void leavingFromTheSettingsGoesBackToTheMainScreen() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		String room = peerCreatesGroup(bob, "Hikers", App.getUid());
		PacketCollector bobHears = pushes(bob);
		ChatSettingActivity settings = settingsOf(openGroup(main, "Hikers"));
		settings.findViewById(R.id.exit).performClick();
		confirm();
		assertTrue(nextPush(bobHears, "\"delete\"").contains(App.getUid()));
		assertNull(db().getRoomById(room));
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}
}

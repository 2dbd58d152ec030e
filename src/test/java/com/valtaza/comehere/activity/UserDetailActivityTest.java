/*
 * Drives the user profile screen along each way into it: a stranger found by search, a friend
 * opened from the contacts list, the user's own number found by search, and a profile opened for
 * an unregistered number. Each test logs in first and then reaches the profile as a user would. It
 * checks which buttons show, what the avatar dialog and the add-friend button do, and where the
 * send-message button leads.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.valtaza.comehere.R;
import com.valtaza.comehere.dialog.AvatarDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserDetailActivityTest extends FriendsTestCase {

	@Test
	public void aProfileShowsTheHdAvatarAndSendsAFriendRequest() throws Exception {
		String b = newUid();
		XMPPConnection bob = readyPeer(b, "Bob");
		// The collector is taken before the request is sent, so the subscribe push Bob receives
		// later is caught.
		PacketCollector pushes = pushes(bob);
		UserSearchActivity search = userSearch(startLoggedIn(newUid(), "pw", "Ann"));
		search(search, b);
		UserDetailActivity profile = follow(UserDetailActivity.class);

		profile.findViewById(R.id.userdetail_photo).performClick();
		Dialog avatar = ShadowDialog.getLatestDialog();
		assertTrue(avatar instanceof AvatarDialog && avatar.isShowing());
		avatar.findViewById(R.id.image).performClick();
		// A click on the enlarged image itself is what dismisses the avatar dialog.
		assertFalse(avatar.isShowing());

		profile.findViewById(R.id.userdetail_add_friend).performClick();
		assertEquals("已发送好友邀请", ShadowToast.getTextOfLatestToast());
		awaitRosterPush(pushes, "subscribe");
		// After the request, the stored new-friend record for Bob's number must hold status 1.
		assertEquals(1, db().getNewFriend(b).getStatus());
	}

	@Test
	public void aFriendsProfileOpensTheChatAndMyOwnHasNoButtons() throws Exception {
		String a = newUid(), b = newUid();
		MainActivity main = startLoggedIn(a, "pw", "Ann");
		befriend(readyPeer(b, "Bob"));
		contactRow(contacts(main), "Bob").performClick();
		UserDetailActivity friend = follow(UserDetailActivity.class);
		assertEquals(View.GONE, friend.findViewById(R.id.userdetail_add_friend).getVisibility());
		friend.findViewById(R.id.userdetail_sendmsg).performClick();
		Intent chat = shadowOf(friend).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(b, chat.getStringExtra("chatId"));
		// The chat is started with Bob's uid as chatId and chatType 0, the same extras the chat
		// list uses for a friend's chat.
		assertEquals(0, chat.getIntExtra("chatType", -1));
		// Opening the chat also finishes the profile screen.
		assertTrue(friend.isFinishing());

		UserSearchActivity search = userSearch(main);
		search(search, a);
		UserDetailActivity me = follow(UserDetailActivity.class);
		// The profile fills in asynchronously, so the test waits until Ann's own nick shows before
		// checking that both action buttons are hidden.
		waitUntil("my profile", () -> visibleTexts(me.findViewById(android.R.id.content)).contains("Ann"));
		assertEquals(View.GONE, me.findViewById(R.id.userdetail_add_friend).getVisibility());
		assertEquals(View.GONE, me.findViewById(R.id.userdetail_sendmsg).getVisibility());
	}

	@Test
	public void anUnknownUserShowsADialogThatClosesTheScreen() throws Exception {
		startLoggedIn(newUid(), "pw", "Ann");
		// A profile opened for a number no account uses (as a scanned card can name).
		UserDetailActivity profile = Robolectric.buildActivity(UserDetailActivity.class,
				new Intent().putExtra("uid", newUid()).putExtra("nick", "?")).setup().get();
		waitUntil("the not found dialog", () -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The not-found dialog ignores back and outside touches, so leaving goes through its
		// confirm button, which also finishes the profile.
		assertFalse(shadowOf(dialog).isCancelable());
		assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("搜索失败或用户不存在"));
		dialog.findViewById(R.id.btnConfirm).performClick();
		assertTrue(profile.isFinishing());
	}
}

/*
 * Searches by phone number from the logged-in user's search screen. A registered number opens that
 * user's profile, an empty box starts nothing, and an unknown number shows a not-found dialog that
 * closes while leaving the search screen open.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.valtaza.comehere.R;
import com.valtaza.comehere.dialog.ConfirmDialog;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class UserSearchActivityTest extends FriendsTestCase {

	@Test
	public void aNumberFoundOpensThatUsersProfile() throws Exception {
		String b = newUid();
		createAccount(b, "pw", "Bob");
		UserSearchActivity screen = userSearch(startLoggedIn(newUid(), "pw", "Ann"));
		search(screen, b);
		UserDetailActivity profile = follow(UserDetailActivity.class);
		assertTrue(visibleTexts(profile.findViewById(android.R.id.content))
				.containsAll(Arrays.asList("Bob", b, "添加到通讯录")));
	}

	@Test
	public void anEmptyBoxSearchesNothingAndAnUnknownNumberShowsTheDialog() throws Exception {
		UserSearchActivity screen = userSearch(startLoggedIn(newUid(), "pw", "Ann"));
		Dialog before = ShadowDialog.getLatestDialog();
		search(screen, "");
		// An always-true wait only lets pending work run before the test checks that no new dialog
		// appeared.
		waitUntil("idle", () -> true);
		assertSame(before, ShadowDialog.getLatestDialog());

		search(screen, newUid());
		waitUntil("the not found dialog", () -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("搜索失败或用户不存在"));
		dialog.findViewById(R.id.btnConfirm).performClick();
		assertFalse(dialog.isShowing());
		// Unlike the profile screen's not-found dialog, confirming this one closes only the
		// dialog.
		assertFalse(screen.isFinishing());
	}
}

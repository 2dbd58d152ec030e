/*
 * Walks the main screen: each of its four tabs shows its title and fragment. Each item of the plus
 * menu opens one screen and hides the menu. The back key first closes the menu and then sends the
 * app home. Red dots on the first two tabs appear for an unread chat text and for a friend
 * request.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.fragment.ComehereFragment;
import com.valtaza.comehere.fragment.ContactsFragment;
import com.valtaza.comehere.fragment.FindFragment;
import com.valtaza.comehere.fragment.MyselfFragment;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

public class MainActivityTest extends MainTestCase {

	@Test
	public void fourTabsAndThePlusMenu() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		TextView title = (TextView) main.findViewById(R.id.titleBtn);
		Class<?>[] fragments = { ComehereFragment.class, ContactsFragment.class, FindFragment.class, MyselfFragment.class };
		String[] titles = { "", "通讯录", "发现", "我" };
		for (int i = 3; i >= 0; i--) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			// Idling the main looper runs the tab host's pending fragment transaction; without it,
			// the lookup by the current tab's tag could find no fragment.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(titles[i], title.getText().toString());
			assertTrue(fragments[i].isInstance(main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag())));
		}

		View menu = main.findViewById(R.id.popup_main_menu);
		int[] items = { R.id.menuNavigation, R.id.menuScan, R.id.menuCard };
		Class<?>[] opens = { AddMCFriendActivity.class, ScanActivity.class, MyCardActivity.class };
		for (int i = 0; i < items.length; i++) {
			main.findViewById(R.id.addBtn).performClick();
			assertEquals(View.VISIBLE, menu.getVisibility());
			main.findViewById(items[i]).performClick();
			assertEquals(View.INVISIBLE, menu.getVisibility());
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertEquals(opens[i].getName(), opened.getComponent().getClassName());
			// Only the first item, the one opening AddMCFriendActivity, passes an action extra.
			assertEquals(i == 0 ? "createAction" : null, opened.getStringExtra("action"));
		}
		main.findViewById(R.id.addBtn).performClick();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With the menu open, the first back only closes it; the second back, with the menu
		// closed, starts an intent in the home category.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		waitUntil("the menu to close", () -> menu.getVisibility() == View.INVISIBLE);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void redDotsMarkUnreadMessagesAndFriendRequests() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		MainActivity main = loginWithFriends(newUid(), "Ann", bob);
		TabWidget tabs = ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
		View chats = tabs.getChildTabViewAt(0).findViewById(R.id.unread_tip);
		View contacts = tabs.getChildTabViewAt(1).findViewById(R.id.unread_tip);
		// Both dots start hidden right after the login.
		assertEquals(View.INVISIBLE, chats.getVisibility());
		assertEquals(View.INVISIBLE, contacts.getVisibility());

		say(bob, App.getUid(), "hello");
		waitUntil("the chats dot", () -> chats.getVisibility() == View.VISIBLE);
		// Carl adds Ann to his roster without being her friend, which reaches Ann as a
		// subscription request.
		online(newUid(), "Carl").getRoster().createEntry(App.getUid() + "@comehere", null, null);
		waitUntil("the contacts dot", () -> contacts.getVisibility() == View.VISIBLE);
	}
}

/*
 * Chooses a chat background in the common settings and then in one chat's settings, and checks
 * which drawable the chat shows when it opens.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;

import com.valtaza.comehere.R;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

public class SetChatBgActivityTest extends ChatTestCase {

	private static int background(ChatActivity chat) {
		// The resource id the background drawable was created from, read through its shadow.
		return shadowOf(chat.findViewById(R.id.chatsetact).getBackground()).getCreatedFromResId();
	}

	private static void choose(SetChatBgActivity screen, int position) {
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		// populateItems builds the grid's child views so getChildAt can reach them; it runs again
		// after the click so the check sees the updated tick.
		shadowOf(grid).populateItems();
		grid.performItemClick(grid.getChildAt(position), position, position);
		shadowOf(grid).populateItems();
		assertEquals(View.VISIBLE, grid.getChildAt(position).findViewById(R.id.selectedIcon).getVisibility());
	}

	@Test
	public void theBackgroundForAllChatsOrForOneIsShownWhenTheChatOpens() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		befriend(bob);
		commonSettings(main).findViewById(R.id.pref_chat_bg).performClick();
		// Position 3 in the grid for all chats gives chat_bg_3.
		choose(follow(SetChatBgActivity.class), 3);
		ChatActivity chat = openChat(main, "Bob");
		assertEquals(R.drawable.chat_bg_3, background(chat));

		chat.findViewById(R.id.chatset).performClick();
		follow(ChatSettingActivity.class).findViewById(R.id.pref_chat_bg).performClick();
		// Choosing position 1 in this chat's own settings gives chat_bg_1 when the chat is opened
		// again.
		choose(follow(SetChatBgActivity.class), 1);
		assertEquals(R.drawable.chat_bg_1, background(openChat(main, "Bob")));
	}
}

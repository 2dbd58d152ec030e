package com.valtaza.comehere.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.valtaza.comehere.AppTestCase;
import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.MainActivity;
import com.valtaza.comehere.activity.UserDetailActivity;
import com.valtaza.comehere.activity.UserSearchActivity;
import com.valtaza.comehere.activity.NewFriendsActivity;
import com.valtaza.comehere.widget.AssortView;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FriendsScratchTest extends AppTestCase {

	@Test
	public void smoke() throws Exception {
		String a = newUid();
		String b = newUid();
		XMPPConnection peer = peer(b, "pw", "Bob");
		MainActivity main = startLoggedIn(a, "pw", "张三");
		main.findViewById(R.id.assort);
		// contacts tab
		android.support.v4.app.FragmentTabHost host = (android.support.v4.app.FragmentTabHost) main.findViewById(android.R.id.tabhost);
		host.setCurrentTab(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ExpandableListView el = (ExpandableListView) main.findViewById(R.id.elist);
		assertNotNull(el);
		System.out.println("FRIENDS groups " + el.getExpandableListAdapter().getGroupCount());
		AssortView av = (AssortView) main.findViewById(R.id.assort);
		av.layout(0, 0, 30, 540);
		long t = SystemClock.uptimeMillis();
		av.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
		av.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
		main.findViewById(R.id.btn_service_item).performClick();
		System.out.println("FRIENDS dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());

		UserSearchActivity s = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
		EditText et = (EditText) s.findViewById(R.id.searchContent);
		et.setText(b);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		UserDetailActivity d = follow(UserDetailActivity.class);
		waitUntil("add visible", () -> d.findViewById(R.id.userdetail_add_friend).getVisibility() == View.VISIBLE);
		System.out.println("FRIENDS detail " + visibleTexts(d.getWindow().getDecorView()));
		d.findViewById(R.id.userdetail_add_friend).performClick();
		System.out.println("FRIENDS toast " + ShadowToast.getTextOfLatestToast());
		NewFriendsActivity n = Robolectric.buildActivity(NewFriendsActivity.class).setup().get();
		ListView lv = (ListView) n.findViewById(R.id.listview_new_friends);
		waitUntil("list", () -> n.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		System.out.println("FRIENDS new " + lv.getAdapter().getCount());
		peer.disconnect();
	}
}

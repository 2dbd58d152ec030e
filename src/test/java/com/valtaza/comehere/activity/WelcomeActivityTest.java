/*
 * Checks the launch screen. On first launch it finishes at once and opens a five-page guide whose
 * last page leads back to it. Otherwise, with no saved login, it shows the login and register
 * buttons after a delay.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.valtaza.comehere.AppTestCase;
import com.valtaza.comehere.R;
import com.valtaza.comehere.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTestCase {

	@Test
	public void withoutSavedLoginTheButtonsOpenLoginAndRegister() {
		// Marking an earlier launch skips the guide.
		new PreferenceUtils(app(), null).setNotFirstLunch();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		View login = welcome.findViewById(R.id.loginimgbtn);
		// The buttons start invisible and turn visible only later.
		assertEquals(View.INVISIBLE, login.getVisibility());

		waitUntil("the buttons", () -> login.getVisibility() == View.VISIBLE);
		login.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		welcome.findViewById(R.id.regimgbtn).performClick();
		assertEquals(UserRegistActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstLaunchShowsTheGuideOnce() {
		WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(first.isFinishing());
		GuidePageActivity guide = follow(GuidePageActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The last page is index 4, and its enter button is found only once that page's view
		// exists.
		assertEquals(5, pager.getAdapter().getCount());

		pager.setCurrentItem(4, false);
		waitUntil("the last page", () -> guide.findViewById(R.id.comeinBtn) != null);
		guide.findViewById(R.id.comeinBtn).performClick();
		assertTrue(guide.isFinishing());
		WelcomeActivity again = follow(WelcomeActivity.class);
		// Coming back from the guide, the welcome screen stays open instead of starting the guide
		// again.
		assertTrue(!again.isFinishing());
	}
}

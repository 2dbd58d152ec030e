package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;

import com.valtaza.comehere.AppTestCase;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApiImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** The "me" screens as the app reaches them: the My tab of the main screen and the screens it opens. */
public abstract class MeTestCase extends AppTestCase {

	/** Shows the My tab (again: it reloads my profile when shown). */
	protected static void myTab(MainActivity main) {
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		// Clicking tab 0 first makes the click on tab 3 a real tab change even when the My tab is
		// already current, so it is shown again and reloads.
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		tabs.getTabWidget().getChildTabViewAt(3).performClick();
		waitUntil("the my tab", () -> main.findViewById(R.id.myselfInfo) != null);
	}

	/** Shows the My tab, then clicks one of its rows and returns the screen that row opens. */
	protected static <T extends Activity> T fromMyTab(MainActivity main, int row, Class<T> type) {
		myTab(main);
		main.findViewById(row).performClick();
		return follow(type);
	}

	/** The screen the caller started for a result. */
	protected static <T extends Activity> T forResult(Activity caller, Class<T> type) {
		android.content.Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		// Fails here if the click started some other screen than the one asked for.
		assertEquals(type.getName(), request.getComponent().getClassName());
		// The screen is built from the caller's own request intent, so extras the caller put on it
		// reach the screen.
		return Robolectric.buildActivity(type, request).setup().get();
	}

	/** Waits until the screen finishes, then hands its result to the caller. */
	protected static void returnTo(Activity caller, Activity screen) {
		waitUntil(screen.getClass().getSimpleName() + " to finish", screen::isFinishing);
		// The result is passed back with the screen's request intent, so it reaches the caller as
		// the answer to that request.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/** Like waitUntil, and the app's clock runs meanwhile (Volley hands loaded images over after a delay). */
	protected static void waitAsTimePasses(String what, BooleanSupplier condition) {
		waitUntil(what, () -> {
			// Each poll moves the main looper on 20 ms, so delayed posts run while the test waits.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/** My profile as the local database holds it. */
	protected static User myLocalUser() {
		return new DBApiImpl(app(), App.getUid()).getUser(App.getUid());
	}
}

/*
 * Checks that navigating to a friend whose location is shared speaks the route aloud. Once the
 * speech engine is initialised and the navi button opens the navigation screen, ten seconds of
 * main-looper time must produce exactly a start instruction and an arrival message.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.valtaza.comehere.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class NaviCustomActivityTest extends MapTestCase {

	@Test
	public void naviToTheFriendSpeaksTheWayUntilArrival() throws Exception {
		sharingWithBob();
		// the speech engine (the host's shadow) reports itself ready
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		map.findViewById(R.id.btn_navi).performClick();
		follow(NaviCustomActivity.class);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Advances the paused main looper's clock so the simulated route runs to arrival inside
		// the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		List<String> spoken = tts.getSpokenTextList();
		assertEquals(2, spoken.size());
		assertTrue(spoken.get(0), spoken.get(0).startsWith("开始导航，向东北行驶"));
		assertEquals("到达目的地，本次导航结束", spoken.get(1));
	}
}

/*
 * Walks a logged-in user from settings through the about screen's version label, its introduction
 * page and its feedback form, and separately checks that the feedback form's send button is
 * clickable only while its text is non-empty.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtaza.comehere.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AboutActivityTest extends MeTestCase {

	@Test
	public void aboutShowsTheVersionTheIntroductionAndSendsFeedback() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		SettingActivity settings = fromMyTab(main, R.id.myselfSetting, SettingActivity.class);
		settings.findViewById(R.id.pref_about).performClick();
		AboutActivity about = follow(AboutActivity.class);
		// The version label wraps the version in parentheses, and this pins it to 1.0.
		assertEquals("(1.0)", ((TextView) about.findViewById(R.id.version_number)).getText().toString());

		about.findViewById(R.id.aboutFunctionIntroduction).performClick();
		FunctionIntroduceActivity introduction = follow(FunctionIntroduceActivity.class);
		assertTrue(visibleTexts(introduction.getWindow().getDecorView()).contains("功能介绍"));

		about.findViewById(R.id.aboutFeedback).performClick();
		FeedbackActivity feedback = follow(FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.feedbackEditText)).setText("地图很好用");
		feedback.findViewById(R.id.sureBtn).performClick();
		// Sending goes through the app's background work, so the main looper is run until the
		// feedback screen finishes before the latest toast is read.
		waitUntil("the feedback sent", feedback::isFinishing);
		assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFeedbackCannotBeSent() {
		// Built directly rather than followed from the about screen, because this check needs no
		// login and no server reply.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText text = (EditText) feedback.findViewById(R.id.feedbackEditText);
		View send = feedback.findViewById(R.id.sureBtn);
		assertFalse(send.isClickable());
		text.setText("x");
		assertTrue(send.isClickable());
		text.setText("");
		assertFalse(send.isClickable());
	}
}

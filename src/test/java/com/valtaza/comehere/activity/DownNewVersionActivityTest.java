/*
 * Drives the version check screen reached from settings in two cases. When the installed build is
 * older than the server's offer, the update view appears, and confirming hands the APK's address
 * to another app as an ACTION_VIEW intent. When the build is up to date, only the not-update text
 * shows. Each test polls until the server's answer changes a view's visibility.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.rest.RestImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DownNewVersionActivityTest extends MeTestCase {

	@Test
	public void aNewerVersionIsOfferedAndDownloadedThroughAnotherApp() throws Exception {
		// An older build is installed (the server offers version code 1).
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 0;
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		SettingActivity settings = fromMyTab(main, R.id.myselfSetting, SettingActivity.class);
		settings.findViewById(R.id.pref_latest_version).performClick();
		DownNewVersionActivity check = follow(DownNewVersionActivity.class);
		waitUntil("the newer version", () -> check.findViewById(R.id.updateView).getVisibility() == View.VISIBLE);
		assertEquals("1.0", ((TextView) check.findViewById(R.id.latestVersion)).getText().toString());

		check.findViewById(R.id.updateButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		// After the confirm, the download is the next activity the screen started: a view intent
		// whose data is the server address followed by the APK path.
		Intent download = shadowOf(check).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(RestImpl.SERVER_ADRESS + "upload_serve/update/comehere.apk", download.getDataString());
	}

	@Test
	public void theInstalledVersionIsUpToDate() {
		DownNewVersionActivity check = Robolectric.buildActivity(DownNewVersionActivity.class).setup().get();
		waitUntil("the answer", () -> check.findViewById(R.id.notUpdateText).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, check.findViewById(R.id.updateView).getVisibility());
		assertEquals("1.0", ((TextView) check.findViewById(R.id.currentVersion)).getText().toString());
	}
}

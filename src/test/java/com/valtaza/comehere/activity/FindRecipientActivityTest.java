/*
 * Covers the recipient search a courier uses. Only an approved courier may open it, and the mobile
 * and name must both be filled in with a valid mobile. A recipient who has an account gets a chat
 * card, and one who does not gets an SMS that the server logs. The helpers pick popup entries,
 * fill in and submit the search, and press the dialog's send button once it shows the expected
 * text. A last test checks that leaving before a location fix leaves no logging behind.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class FindRecipientActivityTest extends PlacesTestCase {

	/** The courier's way to the screen right after his verification: the verification page's button. */
	private static FindRecipientActivity findRecipient(MainActivity main) {
		// The approval comes first so that menu entry 1 opens the verification page in its
		// verified state, whose find button is then waited for before it is pressed.
		decideCourier(App.getUid(), 2);
		courierMenu(main, 1);
		VerifyCourierActivity verified = follow(VerifyCourierActivity.class);
		waitUntil("the verified page", () -> verified.findViewById(R.id.findRecipient) != null);
		verified.findViewById(R.id.findRecipient).performClick();
		return follow(FindRecipientActivity.class);
	}

	/** Opens the picker of the button and picks the entry. */
	private static void pick(FindRecipientActivity find, int button, int entry) {
		// The picker is the latest popup window; its list is clicked by position only, with no row
		// view and id 0.
		find.findViewById(button).performClick();
		((ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listView))
				.performItemClick(null, entry, 0);
	}

	private static void find(FindRecipientActivity find, String mobile, String name) {
		((EditText) find.findViewById(R.id.recipientMobile)).setText(mobile);
		((EditText) find.findViewById(R.id.recipientName)).setText(name);
		find.findViewById(R.id.recipientFind).performClick();
	}

	private static String text(FindRecipientActivity find, int id) {
		return ((TextView) find.findViewById(id)).getText().toString();
	}

	/** Presses the send button of the dialog shown for the recipient, once it shows the text. */
	private static void send(String says) {
		// The dialog's wording tells which route follows, so the button is pressed only once the
		// dialog shows the expected text.
		waitUntil("the recipient dialog", () -> dialogTexts().contains(says));
		ShadowDialog.getLatestDialog().findViewById(R.id.smsBtn).performClick();
	}

	@Test
	public void aVerifiedCourierSendsHisPositionToARecipientWhoUsesTheApp() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		PacketCollector inbox = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		decideCourier(App.getUid(), 2);
		// Waits until the device's own database marks Ann as a courier, since the other test shows
		// menu entry 0 is refused before that.
		waitUntil("the approval on the device", () -> db().getUser(App.getUid()).isCourier());
		courierMenu(main, 0);
		FindRecipientActivity find = follow(FindRecipientActivity.class);
		// Picking province entry 6 also resets the city to that province's first city, which the
		// next two asserts check before the city is picked.
		pick(find, R.id.recipientProvince, 6);
		assertEquals("江苏", text(find, R.id.recipientProvince));
		assertEquals("南京", text(find, R.id.recipientCity));
		pick(find, R.id.recipientCity, 4);
		pick(find, R.id.recipientReason, 2);
		assertEquals("苏州", text(find, R.id.recipientCity));
		assertEquals("电话无人应答", text(find, R.id.recipientReason));
		find(find, uid(bob), "Bob");
		send("收件人是本应用的用户，将把您的位置和电话发给他");
		waitUntil("the sending", find::isFinishing);
		assertEquals("发送成功！", toast());

		// The collector was made before the search, so the card is kept even if it arrived before
		// this call; nextResult waits up to 10 seconds.
		Message card = (Message) inbox.nextResult(10000);
		assertNotNull(card);
		// The card's sender is this fixed account, not Ann's address; Ann's number travels in the
		// body's phone field instead.
		assertEquals("10000000001@comehere", card.getFrom());
		assertEquals("9", card.getSubject());
		JSONObject body = new JSONObject(card.getBody());
		assertEquals(App.getUid(), body.getString("phone"));
		assertEquals("Ann", body.getString("name"));
		assertEquals("江苏 苏州", body.getString("location"));
		assertEquals(39.908823, body.getDouble("lat"), 1e-6);
		assertEquals(116.397470, body.getDouble("lng"), 1e-6);
	}

	@Test
	public void onlyACourierFindsAndOnlyAFilledInValidMobileIsAskedForOthersGetAnSms() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		courierMenu(main, 0);
		assertEquals("使用该功能需通过快递员资质验证", toast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		FindRecipientActivity find = findRecipient(main);
		find(find, "", "Bob");
		assertEquals("请先输入所需信息", toast());
		find(find, "13800000000", "");
		assertEquals("请先输入所需信息", toast());
		find(find, "12345", "Bob");
		assertEquals("无效的手机号码", toast());

		find(find, "13700000001", "Bob");
		send("收件人还不是本应用的用户，将以短信把您的位置和电话发给他");
		waitUntil("the sending", find::isFinishing);
		// A recipient without an account is reached by SMS, which the server appends to sms.log in
		// its data directory with Ann's name and number.
		Path sms = server().getDataDir().resolve("sms.log");
		String text = "SMSTEXT 13700000001 快递员 Ann (" + App.getUid() + ") 正在找您: 室主不在家";
		assertTrue(Files.readString(sms).contains(text));
	}

	@Test
	public void aScreenLeftBeforeItsFixStopsLocating() throws Exception {
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		decideCourier(App.getUid(), 2);
		waitUntil("the approval on the device", () -> db().getUser(App.getUid()).isCourier());
		courierMenu(main, 0);
		ActivityController<FindRecipientActivity> screen = beforeTheFix(FindRecipientActivity.class);
		screen.get().findViewById(R.id.backBtn).performClick();
		confirmDialog();
		assertTrue(screen.get().isFinishing());
		// Pausing and stopping happen before the log is cleared, so only the destroy and the work
		// it posts to the main looper can add entries under the activity's tag.
		screen.pause().stop();
		ShadowLog.clear();
		screen.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), ShadowLog.getLogsForTag("FindRecipientActivity"));
	}
}

package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.valtaza.comehere.R;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.stream.Collectors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account and main screen helpers: the dial pads, the SMS the server writes, the settings, an exit. */
public abstract class MainTestCase extends ChatTestCase {
	private static final int[] KEYS = { R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
			R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9 };

	/** Presses the dial pad keys of the digits. */
	protected static void dial(Activity screen, String digits) {
		for (char c : digits.toCharArray()) {
			// Digits only: c - '0' indexes KEYS, and any other character falls outside 0 to 9 and
			// throws.
			screen.findViewById(KEYS[c - '0']).performClick();
		}
	}

	/** The last code the server texted to the number: the line "SMS <mobile> <code>" of its sms.log. */
	protected static String smsCode(String mobile) {
		try {
			Path log = server().getDataDir().resolve("sms.log");
			String code = null;
			// With no log yet there is no code, and null is returned.
			for (String line : Files.exists(log) ? Files.readAllLines(log) : List.<String>of()) {
				// The trailing space keeps a number from matching a longer one that starts with
				// it, and "SMSTEXT" lines never match; the last match is kept, so the newest code
				// wins.
				if (line.startsWith("SMS " + mobile + " ")) {
					code = line.substring(line.lastIndexOf(' ') + 1);
				}
			}
			return code;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses the confirm button of the dialog shown last. */
	protected static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
	}

	/** The settings screen, from the me tab. */
	protected static SettingActivity settings(MainActivity main) {
		tab(main, 3);
		main.findViewById(R.id.myselfSetting).performClick();
		return follow(SettingActivity.class);
	}

	/** The texts of the text messages stored for a chat. */
	protected static List<String> stored(String cid) {
		return db().getChatMsgList(cid).stream().map(m -> ((TextChatMsg) m).getContent())
				.collect(Collectors.toList());
	}

	/** A chat text from a peer, as the app's chat screen sends it. */
	protected static void say(XMPPConnection from, String to, String text) {
		Message m = new Message(to + "@comehere", Message.Type.chat);
		// The subject carries the body type; a text chat uses "0".
		m.setSubject("0");
		m.setBody(text);
		from.sendPacket(m);
	}

	/** The same account logging in on another device. */
	protected static XMPPConnection elsewhere(String uid, String pwd) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server().getXmppPort(), "comehere");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		// A resource of its own, so the server keeps this as a second session of the same account.
		conn.login(uid, pwd, "elsewhere");
		return conn;
	}

	/** Runs a step that must end the process: for its time System.exit throws instead. */
	protected static void expectExit(Runnable step) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			// Every other permission is allowed, so only exit is blocked and the old manager can
			// be set back.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			step.run();
			fail("the app did not exit");
		} catch (SecurityException e) {
			// Only a normal exit, status 0, passes.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored even when the step fails, so later tests run with the manager they had.
			System.setSecurityManager(before);
		}
	}
}

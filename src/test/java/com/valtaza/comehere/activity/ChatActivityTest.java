/*
 * Runs chats between the app, logged in as Ann, and a friend on a plain Smack connection: text
 * with emojis, the enter-to-send setting, sends while offline, pictures from the album and camera,
 * held voice recordings, received voices on the earpiece, and how a message's time shows in the
 * phone's zone. Most tests begin with chatWithBob, which fills the fields the test methods share;
 * the time tests change the default time zone, which restoreZone puts back after each test.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.chatmsg.ImageChatMsg;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;
import com.valtaza.comehere.fragment.EmojiFragment;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.SecurityUtils;
import com.valtaza.comehere.xmpp.XmppHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ChatActivityTest extends ChatTestCase {
	private XMPPConnection bob;
	private PacketCollector bobGets;
	private MainActivity main;
	private ChatActivity chat;
	private ListView list;
	/**
	 * Taken when the test instance is made, before shownTime changes the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Ann (the app) and her friend Bob, with their chat open. */
	private void chatWithBob() throws Exception {
		bob = online(newUid(), "Bob");
		main = startLoggedIn(newUid(), "pw", "Ann");
		befriend(bob);
		chat = openChat(main, "Bob");
		list = (ListView) chat.findViewById(R.id.chatMsgListView);
		// Filters to chat-type messages, so each nextMessage returns what Ann sent in this
		// one-to-one chat.
		bobGets = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	private static int emojis(TextView text) {
		// The number of image spans over the whole text, which the tests treat as the number of
		// emojis drawn.
		return ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length;
	}

	@Test
	public void textWithEmojiReachesTheFriendAndTheAnswerShows() throws Exception {
		chatWithBob();
		EditText edit = (EditText) chat.findViewById(R.id.sendEditText);
		edit.setText("hi ");
		edit.setSelection(3);
		chat.findViewById(R.id.emojiButton).performClick();
		// 100 ms of looper time lets anything the button posted take effect before the panel's
		// visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_emoji).getVisibility());
		ViewPager pages = (ViewPager) chat.findViewById(R.id.pager);
		assertEquals(5, pages.getAdapter().getCount());
		// FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so
		// page 1 is found by that tag once the looper has attached it.
		pages.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		EmojiFragment page = (EmojiFragment) chat.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		GridView grid = (GridView) page.getView().findViewById(R.id.gridView);
		grid.performItemClick(null, 2, 2);
		grid.performItemClick(null, 20, 20); // the delete key takes the whole emoji
		grid.performItemClick(null, 2, 2);
		// Insert, delete, insert after the cursor at 3 must leave one [face22] code and one image
		// span for it.
		assertEquals("hi [face22]", edit.getText().toString());
		assertEquals(1, emojis(edit));

		chat.findViewById(R.id.sendButton).performClick();
		Message sent = nextMessage(bobGets);
		// Subject 0 marks a text here, as 1 marks a picture and 2 a voice in the tests below;
		// sending also empties the edit box.
		assertEquals("0", sent.getSubject());
		assertEquals("hi [face22]", sent.getBody());
		assertEquals("", edit.getText().toString());

		say(bob, App.getUid() + "@comehere", Message.Type.chat, "yo [face1][face2]");
		// Bob's reply adds the second row, and both rows must draw their emoji codes as images.
		waitUntil("the answer", () -> list.getAdapter().getCount() == 2);
		assertEquals(2, emojis((TextView) row(list, "yo [face1][face2]").findViewById(R.id.contentText)));
		assertEquals(1, emojis((TextView) row(list, "hi [face22]").findViewById(R.id.contentText)));
	}

	@Test
	public void emptyTextIsNotSentAndEnterSendsOnlyWhenSetTo() throws Exception {
		chatWithBob();
		EditText edit = (EditText) chat.findViewById(R.id.sendEditText);
		// Sending an empty box, and pressing enter while enter-to-send is off, must both add no
		// row.
		chat.findViewById(R.id.sendButton).performClick();
		edit.setText("first");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(0, list.getAdapter().getCount());

		// With the common setting turned on, enter sends; exactly one message may reach Bob, which
		// a 500 ms wait finding nothing more confirms.
		commonSettings(main).findViewById(R.id.pref_enter_send).performClick();
		edit.setText("second");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("second", nextMessage(bobGets).getBody());
		assertNull(bobGets.nextResult(500));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void sendsWithoutConnectionAreMarkedFailed() throws Exception {
		chatWithBob();
		// The app's own connection is closed, and the test waits until the app sees it as down
		// before sending.
		close(XmppHelper.getInstance().getConnection());
		waitUntil("the lost connection", () -> !App.getInstance().isXmppConnected());
		((EditText) chat.findViewById(R.id.sendEditText)).setText("lost");
		chat.findViewById(R.id.sendButton).performClick();
		assertEquals(View.VISIBLE, row(list, "lost").findViewById(R.id.error).getVisibility());

		chat.findViewById(R.id.moreButton).performClick();
		chat.findViewById(R.id.chatmorecamera).performClick();
		// The camera button starts an image-capture intent naming the file to write; the test
		// writes a picture there and returns RESULT_OK.
		IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(shot.getPath()));
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitUntil("the picture's row", () -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		View error = list.getChildAt(1).findViewById(R.id.error);
		// The picture's row shows its error mark once its upload fails, and every stored message
		// of this chat must end with FAIL status.
		waitUntil("the failed upload", () -> error.getVisibility() == View.VISIBLE);
		for (ChatMsg msg : db().getChatMsgList(uid(bob))) {
			assertEquals(ChatMsg.Status.FAIL, msg.getStatus());
		}
	}

	/** A picture as the album or camera leaves it. */
	private static File picture(File file) throws Exception {
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void anAlbumPictureIsUploadedAndSent() throws Exception {
		chatWithBob();
		chat.findViewById(R.id.moreButton).performClick();
		chat.findViewById(R.id.chatmorephoto).performClick();
		IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		File photo = picture(File.createTempFile("photo", ".png"));
		// The album hands back the picked file as the result intent's data, as a content picker
		// does.
		shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitUntil("the picture's row", () -> list.getAdapter().getCount() == 1);
		waitUntil("the upload", () -> db().getChatMsgList(uid(bob)).get(0).getStatus() == ChatMsg.Status.SUCCESS);
		shadowOf(list).populateItems();
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.process).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.error).getVisibility());

		Message sent = nextMessage(bobGets);
		// A picture goes out with subject 1 and a JSON body whose url and thumbUrl must both be
		// served as images under the server's upload path.
		assertEquals("1", sent.getSubject());
		JSONObject body = new JSONObject(sent.getBody());
		for (String url : new String[] { body.getString("url"), body.getString("thumbUrl") }) {
			BufferedImage served = ImageIO.read(new URL(RestImpl.SERVER_ADRESS + "upload_serve/upload/" + url));
			assertTrue(served.getWidth() > 0);
		}
	}

	@Test
	public void aReceivedPictureHasNoLocalPaths() throws Exception {
		chatWithBob();
		ImageChatMsg sent = new ImageChatMsg(); // as the sender's upload sends it: addresses, no local paths
		sent.setUrl("photo.png");
		sent.setThumbUrl("photo_thumb.png");
		Message picture = new Message(App.getUid() + "@comehere", Message.Type.chat);
		picture.setSubject("1");
		picture.setBody(sent.getJsonBody());
		bob.sendPacket(picture);
		waitUntil("the picture's row", () -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.contentImg).performClick();
		// Tapping the image starts a screen with the message as a serializable extra; a received
		// picture must carry only its addresses, no paths on this phone.
		ImageChatMsg shown = (ImageChatMsg) shadowOf(chat).getNextStartedActivity().getSerializableExtra("chatMsg");
		assertEquals("photo.png", shown.getUrl());
		assertNull(shown.getPath());
		assertNull(shown.getThumbPath());
	}

	@Test
	public void aGroupMessageShowsItsSendersNick() throws Exception {
		bob = online(newUid(), "Bob");
		main = startLoggedIn(newUid(), "pw", "Ann");
		// Bob makes a group with Ann in it; the row of his groupchat message must show owner among
		// its texts.
		String room = peerCreatesGroup(bob, "Hikers", App.getUid());
		chat = openGroup(main, "Hikers");
		list = (ListView) chat.findViewById(R.id.chatMsgListView);
		say(bob, room + "@conference.comehere", Message.Type.groupchat, "hello all");
		waitUntil("the group message", () -> list.getAdapter().getCount() == 1);
		assertTrue(visibleTexts(row(list, "hello all")).contains("owner"));
	}

	/** Holds the talk button while the microphone records the bytes (none: it recorded nothing). */
	private void holdToTalk(byte[] voice, long millis, float releaseY) throws Exception {
		// Switches to voice input, presses the talk button and writes the given bytes into the
		// recorder's output file before release, so those bytes are what gets uploaded.
		chat.findViewById(R.id.voiceButton).performClick();
		View talk = chat.findViewById(R.id.speakButton);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The screen's private recorder field gives the shadow recorder, whose output path is
		// where the app told it to write.
		MediaRecorder mic = ReflectionHelpers.getField(chat, "recorder");
		if (voice != null) {
			Files.write(Paths.get(shadowOf(mic).getOutputPath()), voice);
		}
		// The move to releaseY before release lets a negative value stand for sliding up off the
		// button.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, releaseY, 0));
		Thread.sleep(millis); // the screen times the hold by the wall clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, releaseY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void aHeldVoiceIsUploadedAndSent() throws Exception {
		chatWithBob();
		// Four bytes held 1.1 s must go out with subject 2 and a length of at least 1000 ms, be
		// served back as four bytes, and leave a file named by the hash of the url in the sound
		// directory.
		holdToTalk(new byte[] { 1, 2, 3, 4 }, 1100, 10);
		waitUntil("the voice row", () -> list.getAdapter().getCount() == 1);
		Message sent = nextMessage(bobGets);
		assertEquals("2", sent.getSubject());
		JSONObject body = new JSONObject(sent.getBody());
		assertTrue(body.getLong("length") >= 1000);
		InputStream served = new URL(RestImpl.SERVER_ADRESS + "upload_serve/upload/" + body.getString("url")).openStream();
		assertEquals(4, served.readAllBytes().length);
		assertTrue(FileUtils.getFile(Constant.SOUND_DIR, SecurityUtils.getHashKey(body.getString("url"))).exists());
	}

	@Test
	public void aShortSlidUpOrEmptyRecordingIsNotSent() throws Exception {
		chatWithBob();
		// Three holds: 100 ms is too short and toasts; sliding to y -200 cancels with no new
		// toast; a full hold with no file fails its upload. None reaches Bob or adds a row.
		holdToTalk(new byte[] { 1 }, 100, 10);
		assertEquals("录音时间过短！", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		holdToTalk(new byte[] { 1 }, 1100, -200);
		assertEquals(toasts, ShadowToast.shownToastCount());
		holdToTalk(null, 1100, 10);
		waitUntil("the failed upload", () -> "文件上传失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(bobGets.nextResult(500));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aReceivedVoiceIsFetchedAndPlaysOnTheEarpieceWhenSet() throws Exception {
		chatWithBob();
		// The voice is uploaded straight through RestImpl, and receiver mode is switched on before
		// Bob's message arrives.
		String url = new RestImpl().upSoundFile(Base64.getEncoder().encodeToString(new byte[] { 5, 6, 7 }), "hello");
		commonSettings(main).findViewById(R.id.pref_receiver_mode).performClick();
		Message voice = new Message(App.getUid() + "@comehere", Message.Type.chat);
		voice.setSubject("2");
		voice.setBody("{\"url\":\"" + url + "\",\"length\":3000}");
		bob.sendPacket(voice);
		waitUntil("the voice row", () -> list.getAdapter().getCount() == 1);
		// A 3000 ms voice shows its length in whole seconds, 3000 / 1000 = 3, as 3".
		View row = row(list, "3\"");
		File file = FileUtils.getFile(Constant.SOUND_DIR, SecurityUtils.getHashKey(url));
		waitUntil("the download", () -> file.length() == 3);
		waitUntil("the download's end", () -> row.findViewById(R.id.process).getVisibility() == View.GONE);

		// The player is told the clip lasts 3000 ms, so 3100 ms of looper time takes playback past
		// its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ImageView speaker = (ImageView) row.findViewById(R.id.contentSound);
		speaker.performClick();
		AudioManager audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// While playing in receiver mode the audio is in communication mode with the speakerphone
		// off and the icon animates; after the end the mode is normal and the icon rests on a
		// still frame.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		assertFalse(audioManager.isSpeakerphoneOn());
		assertTrue(speaker.getDrawable() instanceof AnimationDrawable);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		assertEquals(R.drawable.chatfrom_voice_playing_f3, shadowOf(speaker.getDrawable()).getCreatedFromResId());
	}

	/** The time the chat with Bob shows for a text he sent at the time, on a phone set to the zone. */
	private String shownTime(ZoneOffset phoneZone, long time) throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone(phoneZone));
		bob = online(newUid(), "Bob");
		main = startLoggedIn(newUid(), "pw", "Ann");
		befriend(bob);
		TextChatMsg earlier = new TextChatMsg();
		earlier.setCid(uid(bob));
		earlier.setUname(uid(bob));
		earlier.setCome(true);
		earlier.setTime(time);
		earlier.setContent("earlier");
		db().addChatMsg(earlier); // history of an earlier day, as the app stored it then
		chat = openChat(main, "Bob");
		list = (ListView) chat.findViewById(R.id.chatMsgListView);
		return ((TextView) row(list, "earlier").findViewById(R.id.time)).getText().toString();
	}

	private static String weekday(ZonedDateTime time) {
		// getDayOfWeek gives 1 for Monday up to 7 for Sunday, so mod 7 puts Sunday at index 0 of
		// the seven characters; Wednesday, 3, picks index 3.
		return "周" + "日一二三四五六".charAt(time.getDayOfWeek().getValue() % 7);
	}

	@Test
	public void anEarlyMorningMessageShowsTheLocalWeekday() throws Exception {
		ZoneOffset east8 = ZoneOffset.ofHours(8);
		// Midnight three days ago in UTC+8 plus two hours: an early-morning time within the last
		// week, expected as its weekday, the early-morning label and 02:00.
		ZonedDateTime sent = ZonedDateTime.now(east8).truncatedTo(ChronoUnit.DAYS).minusDays(3).plusHours(2);
		assertEquals(weekday(sent) + "凌晨 02:00", shownTime(east8, sent.toInstant().toEpochMilli()));
	}

	@Test
	public void aMessageOfTheSameWeekdayLastWeekShowsItsWeekday() throws Exception {
		long now = System.currentTimeMillis();
		// a zone where it is now about noon, so that three hours later is still the same day
		int secs = (int) Math.floorMod(12 * 3600 - now / 1000, 86400L) / 60 * 60;
		// Offsets above +12:00 become the same offset minus a day, keeping the zone within -12:00
		// to +12:00; 50400 becomes -36000, that is -10:00.
		ZoneOffset noonZone = ZoneOffset.ofTotalSeconds(secs > 12 * 3600 ? secs - 86400 : secs);
		// Seven days back plus three hours, so about 15:00 local on this weekday last week,
		// expected as the weekday, the afternoon label and its hour and minute.
		long time = now - 7 * 24 * 3600 * 1000L + 3 * 3600 * 1000L;
		ZonedDateTime sent = Instant.ofEpochMilli(time).atZone(noonZone);
		assertEquals(weekday(sent) + "下午 " + String.format("%02d:%02d", sent.getHour(), sent.getMinute()), shownTime(noonZone, time));
	}
}

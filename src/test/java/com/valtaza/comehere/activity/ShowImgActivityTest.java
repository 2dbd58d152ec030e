/*
 * A friend sends a picture message whose JSON points at an image uploaded through RestImpl. The
 * test waits for the thumbnail, opens the picture full screen, and checks pinch zoom, one-finger
 * drag and tap-to-close through the image matrix. touch builds multi-pointer events, and idled
 * moves the looper clock so images that arrive after a delay are handed over.
 */
package com.valtaza.comehere.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.json.ImageJson;
import com.valtaza.comehere.rest.Rest;
import com.valtaza.comehere.rest.RestImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public class ShowImgActivityTest extends ChatTestCase {

	/** A touch with one pointer per x,y pair. */
	private static MotionEvent touch(int action, float... xy) {
		// One pointer per coordinate pair: touch(ACTION_MOVE, 50, 50, 250, 250) gives pointers 0
		// and 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Down and event times 0, no meta or button state, precision 1 on both axes, and zero
		// device, edge, source and flags.
		return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Volley hands over loaded images after a short delay. */
	private static boolean idled(long millis) {
		// Always returns true, so it can open an && chain inside waitUntil and move the clock
		// before each check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return true;
	}

	/**
	 * index is one of Matrix's value constants, such as MSCALE_X for the horizontal scale or
	 * MTRANS_X for the horizontal translation.
	 */
	private static float value(ImageView view, int index) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[index];
	}

	@Test
	public void aReceivedPictureOpensFullScreenZoomsDragsAndClosesOnTap() throws Exception {
		XMPPConnection bob = online(newUid(), "Bob");
		MainActivity main = startLoggedIn(newUid(), "pw", "Ann");
		befriend(bob);
		ChatActivity chat = openChat(main, "Bob");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 1200 x 900 RGB picture encoded as PNG.
		ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", png);
		ImageJson up = new RestImpl().upImageFile(Base64.getEncoder().encodeToString(png.toByteArray()), "photo",
				Rest.IMAGE_FILE_CHAT); // Bob's app uploads his photo, then sends it
		Message photo = new Message(App.getUid() + "@comehere", Message.Type.chat);
		photo.setSubject("1");
		photo.setBody("{\"width\":1200,\"height\":900,\"url\":\"" + up.getImageUrl() + "\",\"thumbUrl\":\""
				+ up.getThumbUrl() + "\",\"path\":null,\"thumbPath\":null}");
		bob.sendPacket(photo);
		ListView list = (ListView) chat.findViewById(R.id.chatMsgListView);
		waitUntil("the picture's row", () -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.contentImg);
		// The thumbnail counts as loaded once its bitmap is 120 px wide; each check idles 100 ms
		// first.
		waitUntil("the thumbnail", () -> idled(100) && thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 120);

		thumb.performClick();
		ShowImgActivity show = follow(ShowImgActivity.class);
		ImageView img = (ImageView) show.findViewById(R.id.imgv);
		waitUntil("the picture", () -> img.getDrawable() != null);
		assertEquals(1200, img.getDrawable().getIntrinsicWidth());
		// The scale that fits the picture to the view, used as the baseline.
		float fit = value(img, Matrix.MSCALE_X);
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The second finger's index 1 is shifted into the action; the fingers start about 141 px
		// apart.
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				100, 100, 200, 200));
		// The fingers are now about 283 px apart, twice the start, so the scale doubles.
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 250, 250));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				50, 50, 250, 250));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
		assertEquals(2 * fit, value(img, Matrix.MSCALE_X), 0.001);

		// A one-finger drag 60 px to the left must move the horizontal translation by more than 1.
		float x = value(img, Matrix.MTRANS_X);
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 100));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 100));
		assertNotEquals(x, value(img, Matrix.MTRANS_X), 1);
		assertFalse(show.isFinishing());

		// A 3 px move still counts as a tap and closes the screen.
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 103, 100));
		assertTrue(show.isFinishing());
	}
}

package com.valtaza.comehere;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valtaza.comehere.activity.GuidePageActivity;
import com.valtaza.comehere.activity.WelcomeActivity;

import static com.valtaza.comehere.AppTestCase.follow;
import static com.valtaza.comehere.AppTestCase.visibleTexts;
import static com.valtaza.comehere.AppTestCase.waitUntil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): starts the server stand-in as its own process, then the
 * app under Robolectric from its launcher activity, and prints and saves what the screen shows.
 */
public class AppStart {
	public static void main(String[] args) throws Exception {
		// The first argument names the output folder, which receives server.log, server-data and
		// the PNGs; without an argument it is "target".
		File out = new File(args.length > 0 ? args[0] : "target");
		// the screen runs in Robolectric's class loader: it reads the folder from this property
		System.setProperty("comehere.start.out", out.getPath());
		int xmppPort = freePort();
		int httpPort = freePort();
		File data = new File(out, "server-data");
		// The server runs on this JVM's class path with the XMPP port, the HTTP port and the data
		// folder as its arguments, and its stdout and stderr go together into server.log.
		Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"comehere.server.ComehereServer", String.valueOf(xmppPort), String.valueOf(httpPort), data.getPath())
				.redirectErrorStream(true).redirectOutput(new File(out, "server.log")).start();
		int status = 1;
		try {
			// Only the XMPP port is polled before the app starts.
			waitForPort(xmppPort);
			System.out.println("Server stand-in: XMPP on 127.0.0.1:" + xmppPort + ", HTTP on 127.0.0.1:" + httpPort
					+ " (log: " + new File(out, "server.log") + ")");
			System.setProperty("comehere.server", "http://127.0.0.1:" + httpPort + "/");
			// These are set before Screen runs because XmppHelper reads comehere.xmpp.host and
			// comehere.xmpp.port when it connects.
			System.setProperty("comehere.xmpp.host", "127.0.0.1");
			System.setProperty("comehere.xmpp.port", String.valueOf(xmppPort));
			Result result = new JUnitCore().run(Screen.class);
			result.getFailures().forEach(f -> System.out.println(f.getTrace()));
			// Stays 1 unless the run finished with no failures.
			status = result.wasSuccessful() ? 0 : 1;
		} finally {
			server.destroy();
		}
		System.exit(status);
	}

	private static int freePort() throws IOException {
		// Port 0 lets the operating system pick a free port; the socket is then closed so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void waitForPort(int port) throws InterruptedException {
		// Up to 200 tries 50 ms apart, about 10 seconds in all, before giving up.
		for (int i = 0; i < 200; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("server stand-in did not start");
	}

	/** Starts the launcher activity as a first launch would, and walks to the login/register buttons. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void show() throws Exception {
			Robolectric.buildActivity(WelcomeActivity.class).setup();
			GuidePageActivity guide = follow(GuidePageActivity.class);
			print(guide, "first launch");
			ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
			// Jumps without animation to page index 4, where the following wait expects the
			// come-in button to appear.
			pager.setCurrentItem(4, false);
			waitUntil("the last guide page", () -> guide.findViewById(R.id.comeinBtn) != null);
			guide.findViewById(R.id.comeinBtn).performClick();
			WelcomeActivity welcome = follow(WelcomeActivity.class);
			waitUntil("the login and register buttons",
					() -> welcome.findViewById(R.id.loginimgbtn).getVisibility() == View.VISIBLE);
			print(welcome, "start");
		}

		private static void print(Activity activity, String name) throws IOException {
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen: " + activity.getClass().getSimpleName() + " " + visibleTexts(root));
			// GraphicsMode NATIVE on Screen makes this draw real pixels; the decor view must
			// already be laid out, since createBitmap rejects a zero width or height.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The screen name becomes the file name with spaces turned into dashes, so "first
			// launch" gives first-launch.png.
			File png = new File(System.getProperty("comehere.start.out"), name.replace(' ', '-') + ".png");
			try (FileOutputStream stream = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("Picture: " + png);
		}
	}
}

package com.valtaza.comehere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtaza.comehere.activity.LoginActivity;
import com.valtaza.comehere.activity.MainActivity;
import com.valtaza.comehere.activity.WelcomeActivity;
import com.valtaza.comehere.db.DBApiImpl;
import com.valtaza.comehere.util.PreferenceUtils;

import comehere.server.ComehereServer;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: the server stand-in runs in-process on free ports and the app's settings
 * point at it; activities and services are started the way the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * One server serves every test in this JVM; it is created on first use and never stopped here.
	 */
	private static ComehereServer server;
	private static int accounts;

	/** The server stand-in, started once for all tests. */
	protected static synchronized ComehereServer server() {
		if (server == null) {
			try {
				// Port 0 for both the HTTP and the XMPP side lets the system pick free ports; the
				// ports actually bound are read back below.
				server = ComehereServer.start(0, 0, Files.createTempDirectory("comehere-server"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// another Robolectric sandbox may have started its own server: point the settings at this one
		System.setProperty("comehere.server", "http://127.0.0.1:" + server.getHttpPort() + "/");
		System.setProperty("comehere.xmpp.host", "127.0.0.1");
		System.setProperty("comehere.xmpp.port", String.valueOf(server.getXmppPort()));
		return server;
	}

	@Before
	public void pointAppAtServer() {
		server();
		// the app keeps one local database per process until logout closes it: start each test afresh
		new DBApiImpl(app(), "closed").close();
	}

	/**
	 * Each test ends when the background tasks that the app started have finished and delivered their
	 * results, so that none lands in the next test (whose database is another).
	 */
	@After
	public void finishAppTasks() {
		// The serial executor runs its tasks one at a time in order, so this task runs only after
		// every task queued before it has finished.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitUntil("the app's background tasks", () -> done.getCount() == 0);
		// Finished tasks post their results to the main looper; idling delivers them before the
		// next test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A mobile number no account uses yet. */
	protected static synchronized String newUid() {
		// The number is "139" plus eight digits, from microseconds plus a counter, modulo 10^8.
		// For example, 123456789012 µs with the counter at 1 gives "13956789013", and a remainder
		// of 42 pads to "13900000042". The counter keeps two calls in the same microsecond apart.
		return String.format("139%08d", (System.nanoTime() / 1000 + ++accounts) % 100000000L);
	}

	/** Registers an account the way the app does (in-band registration with name and sex). */
	protected static void createAccount(String uid, String pwd, String nick) throws Exception {
		XMPPConnection conn = connect();
		try {
			Registration reg = new Registration();
			reg.setType(IQ.Type.SET);
			reg.setTo(conn.getServiceName());
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("username", uid);
			attributes.put("password", pwd);
			attributes.put("name", nick);
			attributes.put("sex", "1");
			reg.setAttributes(attributes);
			// The collector is made before sending, so a quick reply cannot arrive before anything
			// listens for it.
			PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(reg.getPacketID()));
			conn.sendPacket(reg);
			// nextResult gives null on timeout, and the assertion below reports that case.
			IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			// Cancelling stops the collector from keeping any later packets.
			collector.cancel();
			assertNotNull("registration reply", reply);
			assertEquals(IQ.Type.RESULT, reply.getType());
		} finally {
			close(conn);
		}
	}

	/**
	 * Closes a Smack connection on a thread of its own, as the app does (XmppHelper.createConnection):
	 * Smack 3.2.1's disconnect() can block for good, so no test waits on it.
	 */
	protected static void close(XMPPConnection conn) {
		// The thread is never joined, so a stuck disconnect only leaves a thread behind.
		new Thread(conn::disconnect).start();
	}

	/** Another user, logged in with a plain Smack connection (the other side of a chat). */
	protected static XMPPConnection peer(String uid, String pwd, String nick) throws Exception {
		createAccount(uid, pwd, nick);
		XMPPConnection conn = connect();
		conn.login(uid, pwd, "peer");
		return conn;
	}

	private static XMPPConnection connect() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1",
				server().getXmppPort(), "comehere");
		// The local server is reached without TLS.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		return conn;
	}

	/** Starts the app from its launcher, as after its first launch, and presses a button of the welcome screen. */
	protected static void fromWelcome(int button) {
		new PreferenceUtils(app(), null).setNotFirstLunch();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		View view = welcome.findViewById(button);
		// The button is clicked only once it is shown, since it may become visible later through
		// the main looper.
		waitUntil("the welcome screen's button", () -> view.getVisibility() == View.VISIBLE);
		view.performClick();
	}

	/**
	 * Starts the app from its launcher and logs in through the login screen, as on a first login on
	 * this device (the roster and profiles are loaded), then follows it to the main screen.
	 */
	protected static MainActivity loginFirstTime(String uid, String pwd) throws Exception {
		fromWelcome(R.id.loginimgbtn);
		LoginActivity login = follow(LoginActivity.class);
		((TextView) login.findViewById(R.id.userEditText)).setText(uid);
		((TextView) login.findViewById(R.id.pwdEditText)).setText(pwd);
		login.findViewById(R.id.loginButton).performClick();
		MainActivity main = follow(MainActivity.class);
		// Robolectric only records the services the login asked to start; they run only when
		// started here.
		runStartedServices();
		return main;
	}

	/** A new account's first login (see loginFirstTime). */
	protected MainActivity startLoggedIn(String uid, String pwd, String nick) throws Exception {
		createAccount(uid, pwd, nick);
		return loginFirstTime(uid, pwd);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper, with its clock moving as real time passes, until the condition holds
	 * (background tasks post their results there).
	 */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// Each wait gives up after 20 seconds of real time.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// The looper's clock moves 20 ms and the thread then sleeps 20 ms, so the clock
			// roughly keeps up with the background threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The flag is set again and the loop keeps waiting until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the app to start the given activity, then creates and shows it from that intent. */
	protected static <T extends Activity> T follow(Class<T> type) {
		final Intent[] started = new Intent[1];
		waitUntil("start of " + type.getSimpleName(), () -> {
			// Reading started activities consumes them, so intents for other activities that come
			// first are dropped.
			Intent next = shadowOf(app()).getNextStartedActivity();
			while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
				next = shadowOf(app()).getNextStartedActivity();
			}
			started[0] = next;
			return next != null;
		});
		// The activity is built from the intent that started it, so it sees that intent's extras.
		ActivityController<T> controller = Robolectric.buildActivity(type, started[0]);
		return controller.setup().get();
	}

	/** Creates and starts every service the app asked to start so far. */
	protected static List<Service> runStartedServices() throws Exception {
		List<Service> services = new ArrayList<Service>();
		Intent next;
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
			// Flags 0 and start id 1, as for a first start.
			services.add(Robolectric.buildService(type, next).create().startCommand(0, 1).get());
		}
		return services;
	}

	/** The texts of the visible text views under a view, in layout order. */
	protected static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// Views that are invisible or gone are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}

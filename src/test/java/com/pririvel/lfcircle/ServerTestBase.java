package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lidroid.xutils.HttpUtils;
import com.pririvel.lfcircle.utils.MD5;
import com.pririvel.lfcircle.utils.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import stubserver.Server;

/**
 * Base of the Robolectric tests that talk to the app's services: before each test the replacement
 * server (stubs/server) starts in-process on a free port with a fresh store, and the JVM's HTTP
 * proxy points at it, so the app's *.example URLs reach it unchanged. Below, the helpers the tests
 * share.
 */
public abstract class ServerTestBase {

	private static final String[] NICKNAMES = { "乐乐", "小雨", "阿杰", "木木", "星星" };
	private static final String[] PASSWORDS = { "123456", "abc123", "654321", "111111", "888888" };

	/** A gateway's error page: a reply that is not JSON. */
	protected static final String ERROR_PAGE = "<html><body>502 Bad Gateway</body></html>";

	protected final Context app = RuntimeEnvironment.getApplication();
	protected Server server;
	private int port;
	private HttpServer other;
	/** The bodies of the requests answered by answerRequestsWith, in order. */
	protected final List<String> asked = new CopyOnWriteArrayList<>();

	@Before
	public void startServer() throws IOException {
		server = new Server();
		port = server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stopServer() {
		server.stop();
		if (other != null) {
			other.stop(0);
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Once the requests already sent are answered, every later request gets this body (status 200)
	 * in place of the server's reply, as from a gateway's error page; asked keeps what they sent.
	 */
	protected void answerRequestsWith(String body) throws IOException {
		waitForReplies();
		if (other != null) {
			other.stop(0);
		}
		other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			asked.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		other.start();
		System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
	}

	/** From now on no request reaches a server: each fails to connect, as with no network. */
	protected void goOffline() throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/** Requests reach the replacement server again. */
	protected void backOnline() {
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the main looper's tasks until the condition holds; fails after 10 seconds. */
	protected void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the server's reply");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the app's requests sent so far (HttpUtils) are answered, then runs what the replies posted. */
	protected void waitForReplies() {
		ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(HttpUtils.class, "POOL");
		waitUntil(() -> requests.getCompletedTaskCount() == requests.getTaskCount());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets every pending reply arrive and runs what it posted. */
	protected static void settle() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Signs in as seeded user uid (101-105, data.json) with the prefs LoginActivity writes. */
	protected static void signIn(int uid) {
		Context app = RuntimeEnvironment.getApplication();
		PrefUtils.setBoolean(app, "islogin", true);
		PrefUtils.setString(app, "userid", String.valueOf(uid));
		PrefUtils.setString(app, "head", "http://img.example/head/" + uid + ".png");
		PrefUtils.setString(app, "usernickname", NICKNAMES[uid - 101]);
		PrefUtils.setString(app, "phone", "1380000000" + (uid - 100));
		PrefUtils.setString(app, "password", PASSWORDS[uid - 101]);
		PrefUtils.setString(app, "md5password", MD5.encode(PASSWORDS[uid - 101]));
	}

	/** What another client sends: one request straight to the server, its JSON reply. */
	protected static JsonObject post(String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** Builds the screen the last tap in `from` started, checking that it is `screen`. */
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Row i of the list below its headers, as its adapter makes it. */
	protected static View row(ListView list, int i) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** The rows between the list's headers and footers. */
	protected static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the item at an adapter position. */
	protected static void tap(AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** A finger pulling the list down from its top, or up from its bottom (dy < 0). */
	protected static void pull(View list, int dy) {
		long t = SystemClock.uptimeMillis();
		int y = dy > 0 ? 20 : 300;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y + dy * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y + dy, 0));
	}

	protected static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The floors of a topic screen (DetailsActivity): its refresh header and the topic come first. */
	protected static ListView floors(Activity details) {
		return (ListView) details.findViewById(R.id.lv_floor);
	}

	/** The row of floor i (0 = floor 2). */
	protected static View floor(Activity details, int i) {
		return row(floors(details), i);
	}

	protected static int floorCount(Activity details) {
		return rows(floors(details));
	}

	/** Taps the floors' footer, as a user asks for the next page, and lets its delayed load run. */
	protected static void loadMore(Activity details) {
		ListAdapter rows = floors(details).getAdapter();
		rows.getView(rows.getCount() - 1, null, floors(details)).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}
}

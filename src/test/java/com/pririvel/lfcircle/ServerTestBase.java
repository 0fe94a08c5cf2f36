package com.pririvel.lfcircle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stubserver.Server;

/**
 * Base of the Robolectric tests that talk to the app's services: before each test the replacement
 * server (stubs/server) starts in-process on a free port with a fresh store, and the JVM's HTTP
 * proxy points at it, so the app's *.example URLs reach it unchanged.
 */
public abstract class ServerTestBase {

	protected Server server;

	@Before
	public void startServer() throws IOException {
		server = new Server();
		int port = server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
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
}

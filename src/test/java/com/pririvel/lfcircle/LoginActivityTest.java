/*
 * Robolectric tests of the sign-in screen against the test server from ServerTestBase. The two
 * signIn overloads fill the phone and password fields and tap the login button, either on a fresh
 * LoginActivity or on one built from the intent the main screen's side menu started. The tests
 * check the session preferences after a good sign-in, the toast and unchanged preferences after a
 * wrong password, and that a blank field stops before any request reaches the server.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pririvel.lfcircle.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestBase {

	/**
	 * Builds and fully sets up a fresh LoginActivity so that its views exist before the fields are
	 * filled.
	 */
	private LoginActivity signIn(String phone, String password) {
		return signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, password);
	}

	private LoginActivity signIn(LoginActivity activity, String phone, String password) {
		((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		// The click only starts the sign-in and the answer arrives later, so callers wait for the
		// activity to finish or for a toast before they assert.
		activity.findViewById(R.id.bt_login).performClick();
		return activity;
	}

	@Test
	public void signInFromTheSideMenuStoresTheSession() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tv_login).performClick();
		// Replays the intent that the tap on tv_login started into a real LoginActivity, so the
		// test follows the same route as the app.
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		LoginActivity activity = signIn(
				Robolectric.buildActivity(LoginActivity.class, started).setup().get(), "13800000002", "abc123");
		// The activity finishing is the sign that the sign-in reply has been handled.
		waitUntil(activity::isFinishing);
		// Pausing and resuming makes the main screen read the stored session again, so its menu
		// shows the new nickname.
		main.pause().resume();
		assertEquals("小雨", text(main.get(), R.id.tv_nickname));
		// Every key the session writes is checked, including the user id, the avatar and both
		// stored forms of the password.
		assertTrue(PrefUtils.getBoolean(app, "islogin", false));
		assertEquals("102", PrefUtils.getString(app, "userid", ""));
		assertEquals("小雨", PrefUtils.getString(app, "usernickname", ""));
		assertEquals("http://img.example/head/102.png", PrefUtils.getString(app, "head", ""));
		assertEquals("13800000002", PrefUtils.getString(app, "phone", ""));
		assertEquals("abc123", PrefUtils.getString(app, "password", ""));
		assertEquals("e9a5b934db6905019371cfe0d9a9ede8", PrefUtils.getString(app, "md5password", ""));
	}

	@Test
	public void wrongPasswordToastsAndStaysSignedOut() {
		LoginActivity activity = signIn("13800000002", "abc124");
		// The failure is only known once the server answers, so the test waits for any toast
		// before comparing its text.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(PrefUtils.getBoolean(app, "islogin", false));
		assertEquals("", PrefUtils.getString(app, "userid", ""));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyFieldToastsWithoutARequest() {
		// A password of a single space is treated as empty, which shows that the check ignores
		// whitespace.
		signIn("13800000002", " ");
		assertEquals("手机号和密码不能为空", ShadowToast.getTextOfLatestToast());
		// Lets queued work run first, so a request sent late would still be counted before the
		// zero check.
		settle();
		assertEquals(0, server.requests());
		assertFalse(PrefUtils.getBoolean(app, "islogin", false));
	}
}

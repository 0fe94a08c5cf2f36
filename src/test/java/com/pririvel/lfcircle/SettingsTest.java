/*
 * Robolectric tests of the settings screen and the password change screen, both opened from a
 * fresh main screen's side menu, with sign-in checked through LoginActivity against the in-process
 * server. change fills the password form and taps OK without waiting, so refusals made by the form
 * itself can be read at once, while the server's answers need a wait. login reports its outcome
 * through the stored islogin flag. Phone numbers follow signIn's pattern, so 13800000003 is user
 * 103, whose seeded password is 654321.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pririvel.lfcircle.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The side menu's settings and password screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestBase {

	/** Opens the side menu entry of a fresh main screen and builds the screen it starts. */
	private <T extends Activity> T fromSideMenu(int entry, Class<T> screen) {
		// Each call builds a new main screen, so repeated calls give separate screens that read
		// the stored prefs afresh.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(entry).performClick();
		return next(main, screen);
	}

	private ModifyPasswordActivity change(String old, String pwd, String confirm) {
		ModifyPasswordActivity activity = fromSideMenu(R.id.tv_modify_password, ModifyPasswordActivity.class);
		((EditText) activity.findViewById(R.id.et_pwd)).setText(old);
		((EditText) activity.findViewById(R.id.et_newPwd)).setText(pwd);
		((EditText) activity.findViewById(R.id.et_confirmPwd)).setText(confirm);
		// Toasts are cleared before the tap, so the caller's toast check sees only the result of
		// this submission.
		ShadowToast.reset();
		activity.findViewById(R.id.bt_ok).performClick();
		return activity;
	}

	/** Signs in through LoginActivity; returns its toast, or "" when it signed in. */
	private String login(String phone, String password) {
		// Clearing the flag first means that a true flag afterwards comes from this login and not
		// from an earlier signIn.
		PrefUtils.setBoolean(app, "islogin", false);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		ShadowToast.reset();
		activity.findViewById(R.id.bt_login).performClick();
		// The screen finishes on success or shows a toast on refusal; either ends the wait.
		waitUntil(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		return PrefUtils.getBoolean(app, "islogin", false) ? "" : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void settingsKeepTheSwitchesShowTheVersionAndSignOut() {
		signIn(103);
		SettingActivity settings = fromSideMenu(R.id.tv_setting, SettingActivity.class);
		assertEquals("1.0", text(settings, R.id.tv_version));
		settings.findViewById(R.id.wifisplitbutton).performClick();
		settings.findViewById(R.id.xiaoxisplitbutton).performClick();
		// Each tap flips a switch from its stored false to true and saves the new state at once.
		assertTrue(PrefUtils.getBoolean(app, "wifistate", false));
		assertTrue(PrefUtils.getBoolean(app, "xiaoxistate", false));
		// a new settings screen starts from the stored states: one tap turns the switch off
		SettingActivity again = fromSideMenu(R.id.tv_setting, SettingActivity.class);
		// The new screen starts from the stored true, so a single tap turns wifi off while the
		// message switch keeps its state.
		again.findViewById(R.id.wifisplitbutton).performClick();
		assertFalse(PrefUtils.getBoolean(app, "wifistate", true));
		assertTrue(PrefUtils.getBoolean(app, "xiaoxistate", false));

		again.findViewById(R.id.btn_logout).performClick();
		assertFalse(PrefUtils.getBoolean(app, "islogin", true));
		assertEquals("当前用户已经退出", ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
		// Sign-out starts the main screen; built from that intent, it shows the login entry in
		// place of the user block.
		Intent started = shadowOf(again).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ll_user).getVisibility());
		// the session is gone with the flag: no one's conversations, no password change
		ListView home = messages(main);
		// After settling, the messages list still has no adapter, because no session remains to
		// load conversations for.
		settle();
		assertNull(home.getAdapter());
		change("654321", "qwerty", "qwerty");
		assertEquals("请重新登陆后再修改密码", ShadowToast.getTextOfLatestToast());
		// 13800000002 with abc123 is user 102. Once that user is signed in, a new main screen
		// lists three conversations, with 星星 second.
		assertEquals("", login("13800000002", "abc123"));
		ListView other = messages(Robolectric.buildActivity(MainActivity.class).setup().get());
		waitUntil(() -> rows(other) == 3);
		assertEquals("星星", text(row(other, 1), R.id.tv_name));
	}

	/** The messages tab of the main screen. */
	private static ListView messages(MainActivity main) {
		((RadioGroup) main.findViewById(R.id.rg_group)).getChildAt(2).performClick();
		// Clicking the radio group's third child selects the messages tab before the list is
		// looked up.
		return (ListView) main.findViewById(R.id.lv_message_home);
	}

	@Test
	public void passwordChangeTakesTheNewOneAndRefusesTheOld() {
		signIn(103);
		ModifyPasswordActivity activity = change("654321", "qwerty", "qwerty");
		// Success finishes the screen only after the server's reply, so the wait comes before the
		// toast and prefs are read.
		waitUntil(activity::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("qwerty", PrefUtils.getString(app, "password", ""));
		// Both the plain and the digest password prefs are rewritten, to the fixed values that the
		// assertions expect.
		assertEquals("d8bf5483dc5d35c2538f06ca37c837b5", PrefUtils.getString(app, "md5password", ""));
		// The server now refuses the old password and accepts the new one.
		assertEquals("手机号或密码错误", login("13800000003", "654321"));
		assertEquals("", login("13800000003", "qwerty"));
	}

	@Test
	public void passwordMistakesChangeNothing() {
		signIn(103);
		// A wrong old password, a mismatched confirmation and empty fields are each refused by the
		// form at once, with no wait.
		change("654320", "qwerty", "qwerty");
		assertEquals("原始密码输入错误", ShadowToast.getTextOfLatestToast());
		change("654321", "qwerty", "qwertz");
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		change("654321", "", "");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// the stored password is out of date (changed elsewhere): the server refuses
		PrefUtils.setString(app, "password", "000000");
		ModifyPasswordActivity activity = change("000000", "qwerty", "qwerty");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("原始密码输入错误", ShadowToast.getTextOfLatestToast());
		// A refusal from the server keeps the screen open and leaves both the stored password and
		// the server's password unchanged.
		assertFalse(activity.isFinishing());
		assertEquals("000000", PrefUtils.getString(app, "password", ""));
		assertEquals("", login("13800000003", "654321"));
	}
}

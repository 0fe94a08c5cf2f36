/*
 * Robolectric tests of MainActivity's own behaviour: the content fragment with its four-button tab
 * group and the left menu sitting behind it, the avatar toggling the sliding menu, and touches
 * deciding whether an open menu stays open. They also check that the ViewPager's page survives a
 * pause and resume, and that back must be pressed twice to leave. Each test builds its own
 * activity, using start() or an ActivityController when it has to drive the lifecycle.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import com.pririvel.lfcircle.fragment.ContentFragment;
import com.pririvel.lfcircle.fragment.LeftMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestBase {

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void opensWithTheTabBarAndTheSideMenuBehind() {
		MainActivity activity = start();
		ContentFragment content = activity.getContentFragment();
		LeftMenuFragment menu = activity.getLeftMenuFragment();
		assertNotNull(content);
		assertNotNull(menu);
		// The bottom tab group holds exactly four buttons.
		assertEquals(4, ((RadioGroup) content.getView().findViewById(R.id.rg_group)).getChildCount());
		assertNotNull(activity.findViewById(R.id.tv_login));
		assertFalse(activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void avatarOpensAndClosesTheSideMenu() {
		MainActivity activity = start();
		// The same avatar view acts as a toggle: the first tap opens the menu and the second tap
		// closes it.
		activity.findViewById(R.id.iv_noHeadImg).performClick();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		activity.findViewById(R.id.iv_noHeadImg).performClick();
		assertFalse(activity.getSlidingMenu().isMenuShowing());

		// Open, a tap on the menu keeps it, a tap on the content left beside it closes it.
		activity.findViewById(R.id.iv_noHeadImg).performClick();
		View screen = activity.getWindow().getDecorView();
		// x = 10 lands inside the open menu near the left edge, so the menu stays open.
		touch(screen, 10, screen.getHeight() / 2);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		// A point 75 pixels in from the right edge lies on the strip of content that the open menu
		// leaves uncovered.
		touch(screen, screen.getWidth() - 75, screen.getHeight() / 2);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
	}

	/**
	 * Sends a down and an up at the same point, 10 ms apart, then idles the main looper so that
	 * any click or close the touch posted has run before the caller asserts.
	 */
	private static void touch(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void returningToTheMainScreenKeepsTheNewsSubTab() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// The resume must not reset the pager, so the page chosen before the pause is still
		// current afterwards.
		main.pause().resume();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void backTwiceLeaves() {
		MainActivity activity = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the toast; a second press straight after it finishes the
		// activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}
}

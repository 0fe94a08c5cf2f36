/*
 * Robolectric tests for the main screen's second tab. They check the four channel cells and their
 * icons, the channel page, the daily sign-in dialog and reward, the four ranking screens, and the
 * title bar's search and reply buttons with the red dot. They also check that signed-out use, a
 * declined sign-in, error pages and a reply without a channel list leave the tab as expected. Each
 * test waits with waitUntil for the visible result instead of assuming a reply has already
 * arrived.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The find tab (发现): channels, daily sign-in, rankings and its title bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindTabTest extends ServerTestBase {

	/**
	 * Set by findTab or findTabShown, so tests use it only after one of them has run.
	 */
	private MainActivity main;

	/** Opens the main screen on the find tab and waits for the channel grid. */
	private GridView findTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.rg_group)).getChildAt(1).performClick();
		GridView grid = (GridView) main.findViewById(R.id.grid_view);
		// An adapter on the grid is the sign that the channels can be checked.
		waitUntil(() -> grid.getAdapter() != null);
		return grid;
	}

	/** Waits until the image view shows a downloaded picture instead of its placeholder. */
	private void waitForPicture(ImageView view) {
		// The placeholder's first pixel is the reference; the view counts as loaded once its own
		// first pixel differs.
		int placeholder = ((BitmapDrawable) app.getDrawable(R.drawable.zhanweitu)).getBitmap().getPixel(0, 0);
		waitUntil(() -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) != placeholder);
	}

	/** Waits until the server has answered n more requests, then runs what their replies posted. */
	private void waitForRequests(int before, int n) {
		// Counts from the given baseline, so callers read server.requests() before the action that
		// sends the requests.
		waitUntil(() -> server.requests() >= before + n);
		settle();
	}

	@Test
	public void channelsShowAndOpenTheirPage() {
		GridView grid = findTab();
		ListAdapter channels = grid.getAdapter();
		// The expected order; the taps below use the same positions: 1 for news, 2 for sign-in, 3
		// for rankings.
		String[] names = { "社区活动", "游戏资讯", "每日签到", "排行榜" };
		assertEquals(names.length, channels.getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(channels.getView(i, null, grid), R.id.tv_app_name));
		}
		// Waiting on channel 1's icon checks that the pictures download, not only the names.
		waitForPicture((ImageView) channels.getView(1, null, grid).findViewById(R.id.iv_icon));

		tap(grid, 1);
		FindDetailActivity page = next(main, FindDetailActivity.class);
		assertEquals("游戏资讯", text(page, R.id.tv_details_title));
		WebView web = (WebView) page.findViewById(R.id.news_detail_wv);
		// The page loads the channel's link in its WebView, read back as the shadow's last loaded
		// URL.
		assertEquals("http://find.example/gamenews.html", shadowOf(web).getLastLoadedUrl());
		page.findViewById(R.id.ib_new_details_jiantou).performClick();
		assertTrue(page.isFinishing());
	}

	/**
	 * Confirming the dialog rewards 5 with a toast; a second tap gets a refusal toast and no
	 * dialog, and the balance screen then lists the reward.
	 */
	@Test
	public void dailySignInRewardsOnceADay() {
		signIn(102);
		GridView grid = findTab();
		tap(grid, 2);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否立即签到", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("签到成功，奖励5个乐豆", ShadowToast.getTextOfLatestToast());

		// Clears the recorded toast and dialog so the second tap is judged only by what it
		// produces.
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		tap(grid, 2);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("已经签过到了", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		MyLedouActivity ledou = Robolectric.buildActivity(MyLedouActivity.class).setup().get();
		ListView list = (ListView) ledou.findViewById(R.id.lv_ledou);
		// The list carries header rows, so the wait needs the wrapped adapter to have its own
		// adapter set and the balance to read 805 before rows are counted.
		waitUntil(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null
				&& "805".equals(text(list, R.id.tv_ledoushuliang)));
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Two entries; row 0 is the sign-in just made, with +5.
		assertEquals(2, rows.getCount());
		assertEquals("每日签到", text(row(list, 0), R.id.tv_ledoushuoming));
		assertEquals("+5", text(row(list, 0), R.id.tv_ledoushouzhi));
	}

	@Test
	public void rankingsShowTheUserAndTheRankedUsers() {
		signIn(102);
		tap(findTab(), 3);
		FindPaiHangActivity home = next(main, FindPaiHangActivity.class);
		waitUntil(() -> "小雨".equals(text(home, R.id.tv_nickname)));
		assertEquals("Lv.8", text(home, R.id.tv_level));
		assertEquals("20岁", text(home, R.id.tv_age));
		assertEquals("上海", text(home, R.id.tv_city));
		assertEquals("同人社", text(home, R.id.tv_hyt));
		assertEquals(View.VISIBLE, home.findViewById(R.id.iv_sex_woman).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.iv_sex_man).getVisibility());
		waitForPicture((ImageView) home.findViewById(R.id.iv_head));

		// achievement: badges 星星 6, 乐乐 3, 小雨 2, 阿杰 1, 木木 0
		home.findViewById(R.id.ll_chengjiu).performClick();
		checkRanking(next(home, FindCJPaiHangActivity.class), "成就值：2        排名：3", null, "星星", "6");
		// level: 星星 15, 乐乐 12, 小雨 8, ...
		home.findViewById(R.id.ll_dengji).performClick();
		checkRanking(next(home, FindDJPaiHangActivity.class), "等级:8        排名：3", null, "星星", "15");
		// flowers received: 小雨 30, 星星 22, ...
		home.findViewById(R.id.ll_xianhua).performClick();
		checkRanking(next(home, FindXHPaiHangActivity.class), "鲜花：30", "排名：1", "小雨", "30");

		home.findViewById(R.id.ib_jiantou).performClick();
		assertTrue(home.isFinishing());
	}

	/**
	 * Checks one ranking screen: the user's own name, level and value, five ranked rows with the
	 * given leader, and the back button finishing the screen. rank is null where the rank is part
	 * of value, as on the achievement and level screens.
	 */
	private void checkRanking(Activity screen, String value, String rank, String first, String firstValue) {
		ListView list = (ListView) screen.findViewById(R.id.lv_paihang);
		waitUntil(() -> list.getAdapter() != null && "小雨".equals(text(screen, R.id.tv_nickname))
				&& value.equals(text(screen, R.id.tv_chengjiuzhi)));
		assertEquals("Lv.8", text(screen, R.id.tv_level));
		if (rank != null) {
			waitUntil(() -> rank.equals(text(screen, R.id.tv_paiming)));
		}
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(first, text(row(list, 0), R.id.tv_nickname));
		assertEquals(firstValue, text(row(list, 0), R.id.tv_chengjiu));
		// Row 4 is fifth place, so tv_number4 shows the text 5.
		assertEquals("5", text(row(list, 4), R.id.tv_number4));
		screen.findViewById(R.id.ib_jiantou).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void titleBarShowsTheUserAndOpensRepliesAndSearch() {
		signIn(102);
		findTab();
		ImageView redDot = (ImageView) main.findViewById(R.id.iv_redDot);
		// The red dot turning visible shows that the unread-replies answer arrived.
		waitUntil(() -> redDot.getVisibility() == View.VISIBLE);
		waitForPicture((ImageView) main.findViewById(R.id.iv_headImg));

		main.findViewById(R.id.ib_search_news).performClick();
		assertEquals(SearchActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.ib_inform_news).performClick();
		assertEquals(ShouDaoHuiFuActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Opening the replies screen hides the red dot.
		assertEquals(View.GONE, redDot.getVisibility());
	}

	// Rules and error paths

	@Test
	public void signedOutTheBellAsksForLoginAndSignInDoesNothing() {
		GridView grid = findTab();
		main.findViewById(R.id.ib_inform_news).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A baseline, so that exactly the one request caused by the tap is awaited.
		int before = server.requests();
		tap(grid, 2);
		waitForRequests(before, 1);
		// Signed out, the sign-in cell's request brings no dialog, no toast and no red dot.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.findViewById(R.id.iv_redDot).getVisibility());
	}

	/** "否" sends no 1002: the next tap still finds the user not signed in today. */
	@Test
	public void declinedSignInAsksAgain() {
		signIn(102);
		GridView grid = findTab();
		tap(grid, 2);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets work posted by the dialog run before checking that no toast appeared.
		settle();
		assertNull(ShadowToast.getTextOfLatestToast());

		ShadowAlertDialog.reset();
		tap(grid, 2);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("是否立即签到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void signedOutRankingListsEveryoneWithoutAnOwnRow() {
		FindCJPaiHangActivity screen = Robolectric.buildActivity(FindCJPaiHangActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_paihang);
		waitUntil(() -> list.getAdapter() != null);
		// Counted from 0: two requests on this screen, then the list is checked with nobody signed
		// in.
		waitForRequests(0, 2);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.tv_chengjiuzhi).getVisibility());
		// There is no own row, so the name stays empty and the value view is hidden.
		assertEquals("", text(screen, R.id.tv_nickname));
	}

	@Test
	public void rankingsAnsweredWithAnErrorPageStayAsTheyWere() throws Exception {
		signIn(102);
		// From here on every reply is the error page, for each of the four screens built below.
		answerRequestsWith(ERROR_PAGE);
		for (Class<? extends Activity> ranking : List.of(FindPaiHangActivity.class, FindCJPaiHangActivity.class,
				FindDJPaiHangActivity.class, FindXHPaiHangActivity.class)) {
			Activity screen = Robolectric.buildActivity(ranking).setup().get();
			waitForReplies();
			// The name stays empty because nothing from the error page is shown.
			assertEquals("", text(screen, R.id.tv_nickname));
		}
	}

	/** The main screen on the find tab, its channels and red dot shown (user 102 has unread replies). */
	private org.robolectric.android.controller.ActivityController<MainActivity> findTabShown() {
		signIn(102);
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		((RadioGroup) main.findViewById(R.id.rg_group)).getChildAt(1).performClick();
		GridView grid = (GridView) main.findViewById(R.id.grid_view);
		// Returns only once both the grid and the red dot are shown, the state the reload tests
		// start from.
		waitUntil(() -> grid.getAdapter() != null && main.findViewById(R.id.iv_redDot).getVisibility() == View.VISIBLE);
		return controller;
	}

	/** Lays the grid out as the screen does and returns the name of its last channel. */
	private String lastChannel(GridView grid) {
		// Measuring and laying out at exactly 480 by 800 makes the grid create its child views;
		// the last child is the last channel cell shown.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		return text(grid.getChildAt(grid.getChildCount() - 1), R.id.tv_app_name);
	}

	/** Coming back to the tab reloads it: the same channels once more, then a reply without a channel list. */
	@Test
	public void reloadsKeepTheFourChannelsEvenWhenTheReplyHasNoList() throws Exception {
		org.robolectric.android.controller.ActivityController<MainActivity> controller = findTabShown();
		GridView grid = (GridView) main.findViewById(R.id.grid_view);
		int before = server.requests();
		// Pause then resume reloads the tab with two requests, after which the grid still holds
		// four channels.
		controller.pause().resume();
		waitForRequests(before, 2);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("排行榜", lastChannel(grid));

		// A success code with no channel list turns the red dot off but leaves the grid's four
		// channels.
		answerRequestsWith("{\"responseCode\":\"1\"}");
		controller.pause().resume();
		waitUntil(() -> main.findViewById(R.id.iv_redDot).getVisibility() == View.GONE);
		waitForReplies();
		assertEquals("排行榜", lastChannel(grid));
		assertEquals(4, grid.getAdapter().getCount());
	}

	/** An error page in place of the channels, the red dot's answer and the sign-in check changes nothing. */
	@Test
	public void errorPageLeavesTheFindTabAsItWas() throws Exception {
		org.robolectric.android.controller.ActivityController<MainActivity> controller = findTabShown();
		GridView grid = (GridView) main.findViewById(R.id.grid_view);
		answerRequestsWith(ERROR_PAGE);
		// The resume and the tap on the sign-in cell both get the error page; the grid, the red
		// dot and the absence of a dialog stay as they were.
		controller.pause().resume();
		tap(grid, 2);
		waitForReplies();
		assertEquals("排行榜", lastChannel(grid));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_redDot).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

/*
 * Exercises the 娱乐 tab and the screens it leads to: the energy row, the fruit dialog and its
 * purchase fallback, the game web page and its JavaScript bridge, the prop store opened from a
 * friend's page, and the ledou ledger. Most tests sign a user in, open the main screen on the tab
 * through yuLe(), which keeps the activity in main for reading started intents, and read rows
 * through shown(), which lays the list out by hand so its child views exist. Server state is
 * checked by posting straight to it, and refusals are shown by an unchanged request count. Other
 * tests make the server answer with an error page, an empty body or partial JSON and check that
 * the screen keeps what it showed.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YuLeTabTest extends ServerTestBase {

	/**
	 * Fixed text that follows the energy figures in the bar's label; a full label reads "40 / 100"
	 * followed by this.
	 */
	private static final String ENERGY = "    每五分钟恢复5点精力";
	/**
	 * Set by yuLe() or by the test itself, so that started activities can be read from its shadow.
	 */
	private MainActivity main;

	/** Opens the main screen on the 娱乐 tab and waits for its list. */
	private ListView yuLe() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.rg_group)).getChildAt(3).performClick();
		ListView list = (ListView) main.findViewById(R.id.lv_yule);
		// The list counts as loaded once it has more than four entries; the wait for outstanding
		// replies then lets the tab's other answers land before rows are read.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
		waitForReplies();
		return list;
	}

	/** The row the list shows at an adapter position (header views included). */
	private View shown(ListView list, int position) {
		// The looper is idled and the list is measured and laid out at a fixed 480 by 4000 pixels
		// so its rows exist as children. Children are indexed from the first visible position,
		// hence the offset.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private String energy(ListView list) {
		// Adapter position 1 is the energy row.
		return text(shown(list, 1), R.id.tv_jindutiao);
	}

	private AlertDialog latestDialog() {
		// getLatestDialog returns any Dialog; the cast relies on the latest one being an
		// AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private String ledou(int uid) throws IOException {
		// Reads the balance field from the server's reply for the given user, independent of the
		// screen.
		return post("http://communityservice.example/appapi.ashx",
				"{\"requestCode\":\"050004\",\"data\":{\"uid\":\"" + uid + "\"}}").get("UserPoint").getAsString();
	}

	@Test
	public void energyFruitFillsTheBarThenATapAtFullEnergyIsRefused() {
		signIn(101);
		ListView list = yuLe();
		// User 101 starts at 40 of 100 energy with 3200 ledou; the progress view's counts are read
		// by reflection to check the bar itself as well as the label.
		assertEquals("40 / 100" + ENERGY, energy(list));
		assertEquals("乐豆余额：3200", text(shown(list, 1), R.id.tv_ledouzhi));
		View bar = shown(list, 1).findViewById(R.id.spring_progress_view);
		assertEquals(40f, (float) ReflectionHelpers.getField(bar, "currentCount"), 0);
		assertEquals(100f, (float) ReflectionHelpers.getField(bar, "maxCount"), 0);

		shown(list, 1).findViewById(R.id.ll_tilizhi).performClick();
		latestDialog().findViewById(R.id.bt_ok).performClick();
		waitForToast("仙果儿使用成功");
		// Using one fruit fills energy to the maximum, 100 / 100.
		waitUntil(() -> energy(list).equals("100 / 100" + ENERGY));

		// At full energy the tap is refused locally, so the request count must not move.
		int sent = server.requests();
		shown(list, 1).findViewById(R.id.ll_tilizhi).performClick();
		assertEquals("精力值已满，无法使用", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server.requests());
	}

	@Test
	public void withNoFruitLeftTheDialogBuysOneWithLedou() throws Exception {
		signIn(103);
		ListView list = yuLe();
		shown(list, 1).findViewById(R.id.ll_tilizhi).performClick();
		latestDialog().findViewById(R.id.bt_ok).performClick();
		// User 103 has no fruit, so confirming the first dialog brings a plain AlertDialog without
		// bt_ok whose message offers to buy and use one.
		waitUntil(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.bt_ok) == null);
		assertEquals("是否购买并立即使用", shadowOf(latestDialog()).getMessage().toString());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("购买成功");
		// The new balance, 120, must show on the row and match what the server holds.
		waitUntil(() -> text(shown(list, 1), R.id.tv_ledouzhi).equals("乐豆余额：120"));
		assertEquals("120", ledou(103));
	}

	@Test
	public void gameOpensItsPageWhoseBridgeShowsTheRankingAndQuits() throws Exception {
		signIn(101);
		ListView list = yuLe();
		// Row 2 is the game entry; tapping it starts the detail screen with a URL that carries the
		// user id 101.
		View game = shown(list, 2);
		assertEquals("蹦蹦跳", text(game, R.id.tv_yxtitle));
		assertEquals("按住屏幕蓄力，松开跳跃", text(game, R.id.tv_yxdesc));
		game.findViewById(R.id.ll_youXiItem).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("http://game.example/play/jump.html?u===101#", intent.getStringExtra("url"));

		ActivityController<YuLeDetailActivity> page = Robolectric.buildActivity(YuLeDetailActivity.class, intent).setup();
		YuLeDetailActivity activity = page.get();
		WebView web = (WebView) activity.findViewById(R.id.news_detail_wv);
		// The URL is loaded unchanged and the activity itself is registered as the bridge under
		// newband. popShare carries @JavascriptInterface, which WebView requires before exposing a
		// method to page scripts.
		assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		assertSame(activity, shadowOf(web).getJavascriptInterface("newband"));
		assertTrue(YuLeDetailActivity.class.getMethod("popShare", String.class, String.class, String.class)
				.isAnnotationPresent(JavascriptInterface.class));
		new URL(intent.getStringExtra("url")).openStream().close();   // the page's load: a round, 10 energy

		// Calling popShare with rank1, as the page would, shows the ranking dialog, here with 3
		// rows.
		activity.popShare("rank1", "0", "0");
		waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
		ListView ranking = (ListView) latestDialog().findViewById(R.id.lv_youxiPhb);
		assertEquals(3, ranking.getAdapter().getCount());
		View first = row(ranking, 0);
		assertEquals("小雨", text(first, R.id.tv_nickname));
		assertEquals("450", text(first, R.id.tv_points));

		// Back asks before quitting, and the negative button keeps the game open.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确认是否退出该游戏？", shadowOf(latestDialog()).getMessage().toString());
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		// With noEnergy the page asks to quit, and the positive button finishes the activity.
		activity.popShare("noEnergy", "0", "0");
		assertEquals("您的精力不足，不能继续游戏，是否立即退出游戏？", shadowOf(latestDialog()).getMessage().toString());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		page.pause().stop().destroy();
		// Once the page is destroyed the tab shows the new energy: the round started by the page
		// load cost 10, so 40 falls to 30.
		waitUntil(() -> energy(list).equals("30 / 100" + ENERGY));
	}

	@Test
	public void propStoreUsesAnOwnedPropOnTheFriendAndBuysOneWhenNoneIsLeft() throws Exception {
		signIn(105);
		Intent profile = new Intent(app, FriendMain.class).putExtra("F_friend", 103);
		// User 105 opens the profile of 103, whose prop button starts the store screen for that
		// friend.
		FriendMain friend = Robolectric.buildActivity(FriendMain.class, profile).setup().get();
		friend.findViewById(R.id.btn_prop).performClick();
		Intent intent = shadowOf(friend).getNextStartedActivity();
		MakePropStoreActivity store = Robolectric.buildActivity(MakePropStoreActivity.class, intent).setup().get();
		ListView props = (ListView) store.findViewById(R.id.lv_prop);
		waitUntil(() -> props.getAdapter() != null);
		// Positions 0 and 4 are section headers; position 1 is the flower, with 10 owned.
		assertEquals("     道 具", text(shown(props, 0), R.id.tv_head));
		assertEquals("鲜花", text(shown(props, 1), R.id.tv_name));
		assertEquals("10个", text(shown(props, 1), R.id.tv_count));
		assertEquals("     宝 盒", text(shown(props, 4), R.id.tv_head));

		props.performItemClick(shown(props, 1), 1, 1);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("道具已使用");
		// Using an owned flower on the friend drops the shown count from 10 to 9.
		waitUntil(() -> text(shown(props, 1), R.id.tv_count).equals("9个"));
		JsonObject target = post("http://accountservice.example/app.ashx",
				"{\"requestCode\":\"001013\",\"data\":{\"Usr_id\":\"103\"}}");
		// The friend's prop count on the server then reads 5.
		assertEquals("5", target.getAsJsonArray("Usr_Proped").get(0).getAsJsonArray().get(1).getAsJsonObject().get("Up_count").getAsString());

		assertEquals("仙果儿", text(shown(props, 3), R.id.tv_name));
		// Position 3 is the fruit, so confirming buys and uses one. The row then shows 1个, and
		// 105's balance reads 4800.
		props.performItemClick(shown(props, 3), 3, 3);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("道具已购买并使用");
		waitUntil(() -> text(shown(props, 3), R.id.tv_count).equals("1个"));
		assertEquals("4800", ledou(105));
	}

	@Test
	public void myLedouShowsTheBalanceAndLedgerAndAPullReloadsBoth() throws Exception {
		signIn(101);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The ledou label on the main screen opens the ledger screen.
		main.findViewById(R.id.tv_ledou).performClick();
		MyLedouActivity activity = Robolectric.buildActivity(MyLedouActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_ledou);
		TextView balance = (TextView) activity.findViewById(R.id.tv_ledoushuliang);
		// The screen is ready once the list's header wrapper holds an inner adapter and the
		// balance is filled.
		waitUntil(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null
				&& balance.getText().length() > 0);
		assertEquals("3200", balance.getText().toString());
		// Two header views come before the ledger, so position 2 is the newest entry and position
		// 3 the one before it.
		View newest = shown(list, 2);
		assertEquals("2024-05-03 10:00", text(newest, R.id.tv_ledoutime));
		assertEquals("+50", text(newest, R.id.tv_ledoushouzhi));
		assertEquals("活动奖励", text(newest, R.id.tv_ledoushuoming));
		assertEquals("-100", text(shown(list, 3), R.id.tv_ledoushouzhi));

		// An event is posted to the server for 101 before the pull, which gives the ledger one new
		// entry.
		post("http://active.example/frmActive.aspx", "{\"requestCode\":\"1002\",\"UserID\":\"101\"}");
		ListAdapter before = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// A pull reloads both: the balance goes from 3200 to 3205 and the inner adapter is
		// replaced, which is why the old one was kept for comparison.
		pull(list, 780);
		waitUntil(() -> balance.getText().toString().equals("3205")
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != before);
		// The new +5 entry is now the newest row.
		assertEquals("每日签到", text(shown(list, 2), R.id.tv_ledoushuoming));
		assertEquals("+5", text(shown(list, 2), R.id.tv_ledoushouzhi));
	}

	@Test
	public void refusalsAreToldAndChangeNothing() throws Exception {
		signIn(104);   // 50 ledou, no fruit: a fruit costs 200
		ListView list = yuLe();
		// The purchase attempt with 50 ledou is refused, and the server balance stays 50.
		shown(list, 1).findViewById(R.id.ll_tilizhi).performClick();
		latestDialog().findViewById(R.id.bt_ok).performClick();
		waitUntil(() -> latestDialog().findViewById(R.id.bt_ok) == null);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("乐豆不足，购买失败");
		assertEquals("50", ledou(104));

		Intent intent = new Intent(app, MakePropStoreActivity.class).putExtra("Frindid", "102");
		MakePropStoreActivity store = Robolectric.buildActivity(MakePropStoreActivity.class, intent).setup().get();
		ListView props = (ListView) store.findViewById(R.id.lv_prop);
		waitUntil(() -> props.getAdapter() != null);
		// The store for friend 102 is opened straight from an intent. Position 2 is refused by a
		// toast alone, so the dialog taken before the tap must still be the latest, and no request
		// may be sent.
		AlertDialog refused = latestDialog();
		int sent = server.requests();
		props.performItemClick(shown(props, 2), 2, 2);
		assertEquals("不能使用此道具", ShadowToast.getTextOfLatestToast());
		assertSame(refused, latestDialog());
		assertEquals(sent, server.requests());
	}

	@Test
	public void gamePageOpensOtherSitesInTheBrowserAndKeepsOnAnErrorPageForItsRanking() throws Exception {
		signIn(101);
		ListView list = yuLe();
		shown(list, 2).findViewById(R.id.ll_youXiItem).performClick();
		YuLeDetailActivity activity = Robolectric.buildActivity(YuLeDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.news_detail_wv);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String sameSite = "http://game.example/play/match.html?u===101#";
		// A link on the game's own host is loaded in the same web view and starts nothing.
		assertTrue(client.shouldOverrideUrlLoading(web, sameSite));
		assertEquals(sameSite, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A link elsewhere is handed to the system as an ACTION_VIEW intent, leaving the web
		// view's URL unchanged.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page.html"));
		assertEquals(sameSite, shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/page.html", browser.getDataString());

		// When the server answers with an error page, the ranking call must show no new dialog and
		// leave the activity open.
		answerRequestsWith(ERROR_PAGE);
		AlertDialog shown = latestDialog();
		activity.popShare("rank1", "0", "0");
		waitForReplies();
		assertSame(shown, latestDialog());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void myLedouKeepsItsBalanceAndLedgerWhenARefreshGetsAnErrorPage() throws Exception {
		signIn(101);
		MyLedouActivity activity = Robolectric.buildActivity(MyLedouActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_ledou);
		TextView balance = (TextView) activity.findViewById(R.id.tv_ledoushuliang);
		waitUntil(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null
				&& balance.getText().length() > 0);
		ListAdapter before = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();

		answerRequestsWith(ERROR_PAGE);
		// The status label of the pull-to-refresh header is read from the list's field by
		// reflection.
		TextView state = ReflectionHelpers.getField(list, "refresh_state");
		// A pull of 780 pixels starts a refresh; the label returning to 下拉刷新 shows that the failed
		// refresh has ended.
		pull(list, 780);
		assertEquals("正在刷新...", state.getText().toString());
		waitUntil(() -> state.getText().toString().equals("下拉刷新"));
		// The balance, the adapter instance and the rows are still the ones from before.
		assertEquals("3200", balance.getText().toString());
		assertSame(before, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
		assertEquals("+50", text(shown(list, 2), R.id.tv_ledoushouzhi));
	}

	@Test
	public void propStoreAnsweredWithAnErrorPageOrNothingOpensWithoutProps() throws Exception {
		signIn(101);
		Intent intent = new Intent(app, MakePropStoreActivity.class).putExtra("Frindid", "102");
		// Both an error page and an empty body must leave the store without an adapter.
		for (String reply : new String[] { ERROR_PAGE, "" }) {
			answerRequestsWith(reply);
			MakePropStoreActivity store = Robolectric.buildActivity(MakePropStoreActivity.class, intent).setup().get();
			waitForReplies();
			assertNull(((ListView) store.findViewById(R.id.lv_prop)).getAdapter());
		}
	}

	/** Refreshes answered with a null data object, then with the energy but no game list, show the energy row alone. */
	@Test
	public void refreshesAnsweredWithoutDataOrGameListShowTheEnergyRowAlone() throws Exception {
		signIn(101);
		ListView list = yuLe();
		answerRequestsWith("{\"responseCode\":\"1\",\"data\":null}");
		pull(list, 500);
		// The refresh is delayed, so the looper clock moves 600 ms before the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// A null data object still leaves 3 entries, with the energy row but no figures.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		waitForReplies();
		// With no figures, the label has no "x / y" part and one leading space fewer than ENERGY,
		// and the balance label is empty after its prefix.
		assertEquals("   每五分钟恢复5点精力", energy(list));
		assertEquals("乐豆余额：", text(shown(list, 1), R.id.tv_ledouzhi));

		answerRequestsWith("{\"responseCode\":\"1\",\"data\":{\"UserSPI\":\"60\",\"MaxSPI\":\"100\",\"UserPoint\":\"3100\"}}");
		pull(list, 500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// With energy and balance but no game list, the row shows 60 / 100 and 3100 while the
		// count stays 3.
		waitUntil(() -> energy(list).equals("60 / 100" + ENERGY));
		assertEquals("乐豆余额：3100", text(shown(list, 1), R.id.tv_ledouzhi));
		assertEquals(3, list.getAdapter().getCount());
	}

	/** An empty reply to the fruit purchase leaves the energy row as it was. */
	@Test
	public void emptyPurchaseReplyLeavesTheEnergyAsItWas() throws Exception {
		signIn(103);
		ListView list = yuLe();
		// The label is captured before the purchase so it can be compared afterwards.
		String energy = energy(list);
		shown(list, 1).findViewById(R.id.ll_tilizhi).performClick();
		latestDialog().findViewById(R.id.bt_ok).performClick();
		waitUntil(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.bt_ok) == null);
		answerRequestsWith("");
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForReplies();
		// An empty reply must neither clear nor change the label.
		assertEquals(energy, energy(list));
	}

	/** A ledou list left while its pull found no network does not block the pull of the next one, opened still offline. */
	@Test
	public void ledouPullWorksAfterAListLeftWhileRefreshing() throws Exception {
		signIn(101);
		ActivityController<MyLedouActivity> first = Robolectric.buildActivity(MyLedouActivity.class).setup();
		ListView left = (ListView) first.get().findViewById(R.id.lv_ledou);
		waitUntil(() -> left.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) left.getAdapter()).getWrappedAdapter() != null);
		goOffline();
		// The pull is made offline, and the screen is destroyed only after the failed reply has
		// been handled.
		pull(left, 780);
		waitForReplies();
		first.pause().stop().destroy();

		MyLedouActivity activity = Robolectric.buildActivity(MyLedouActivity.class).setup().get();
		waitForReplies();
		backOnline();
		ListView list = (ListView) activity.findViewById(R.id.lv_ledou);
		TextView balance = (TextView) activity.findViewById(R.id.tv_ledoushuliang);
		// The second screen, opened while still offline, shows no balance; once back online its
		// own pull must still work and load 3200.
		assertEquals("", balance.getText().toString());
		pull(list, 780);
		waitUntil(() -> balance.getText().toString().equals("3200"));
	}
}

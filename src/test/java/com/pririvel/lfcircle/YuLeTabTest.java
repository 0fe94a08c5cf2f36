package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pririvel.lfcircle.utils.PrefUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YuLeTabTest extends ServerTestBase {

	private static final String ENERGY = "    每五分钟恢复5点精力";
	private final Context app = RuntimeEnvironment.getApplication();
	private MainActivity main;

	/** Writes the prefs LoginActivity writes for seeded user 10n (README's accounts, data.json). */
	private void signIn(int n) {
		String[] names = { "乐乐", "小雨", "阿杰", "木木", "星星" };
		String[] passwords = { "123456", "abc123", "654321", "111111", "888888" };
		String[] md5 = { "e10adc3949ba59abbe56e057f20f883e", "e99a18c428cb38d5f260853678922e03",
				"c33367701511b4f6020ec61ded352059", "96e79218965eb72c92a549dd5a330112",
				"21218cca77804d2ba1922c33e0151105" };
		PrefUtils.setBoolean(app, "islogin", true);
		PrefUtils.setString(app, "userid", "10" + n);
		PrefUtils.setString(app, "head", "http://img.example/head/10" + n + ".png");
		PrefUtils.setString(app, "usernickname", names[n - 1]);
		PrefUtils.setString(app, "phone", "1380000000" + n);
		PrefUtils.setString(app, "password", passwords[n - 1]);
		PrefUtils.setString(app, "md5password", md5[n - 1]);
	}

	/** Opens the main screen on the 娱乐 tab and waits for its list. */
	private ListView yuLe() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.rg_group)).getChildAt(3).performClick();
		ListView list = (ListView) main.findViewById(R.id.lv_yule);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
		return list;
	}

	/** The row the list shows at an adapter position (header views included). */
	private View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String energy(ListView list) {
		return text(row(list, 1), R.id.tv_jindutiao);
	}

	private void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** A request to the server as the app sends it (through the proxy). */
	private JSONObject post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private String ledou(int uid) throws Exception {
		return post("http://communityservice.example/appapi.ashx",
				"{\"requestCode\":\"050004\",\"data\":{\"uid\":\"" + uid + "\"}}").getString("UserPoint");
	}

	@Test
	public void energyFruitFillsTheBarThenATapAtFullEnergyIsRefused() {
		signIn(1);
		ListView list = yuLe();
		assertEquals("40 / 100" + ENERGY, energy(list));
		assertEquals("乐豆余额：3200", text(row(list, 1), R.id.tv_ledouzhi));
		View bar = row(list, 1).findViewById(R.id.spring_progress_view);
		assertEquals(40f, (float) ReflectionHelpers.getField(bar, "currentCount"), 0);
		assertEquals(100f, (float) ReflectionHelpers.getField(bar, "maxCount"), 0);

		row(list, 1).findViewById(R.id.ll_tilizhi).performClick();
		latestDialog().findViewById(R.id.bt_ok).performClick();
		waitForToast("仙果儿使用成功");
		waitUntil(() -> energy(list).equals("100 / 100" + ENERGY));

		int sent = server.requests();
		row(list, 1).findViewById(R.id.ll_tilizhi).performClick();
		assertEquals("精力值已满，无法使用", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server.requests());
	}

	@Test
	public void withNoFruitLeftTheDialogBuysOneWithLedou() throws Exception {
		signIn(3);
		ListView list = yuLe();
		row(list, 1).findViewById(R.id.ll_tilizhi).performClick();
		latestDialog().findViewById(R.id.bt_ok).performClick();
		waitUntil(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.bt_ok) == null);
		assertEquals("是否购买并立即使用", shadowOf(latestDialog()).getMessage().toString());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("购买成功");
		waitUntil(() -> text(row(list, 1), R.id.tv_ledouzhi).equals("乐豆余额：120"));
		assertEquals("120", ledou(103));
	}

	@Test
	public void gameOpensItsPageWhoseBridgeShowsTheRankingAndQuits() throws Exception {
		signIn(1);
		ListView list = yuLe();
		View game = row(list, 2);
		assertEquals("跳一跳", text(game, R.id.tv_yxtitle));
		assertEquals("按住屏幕蓄力，松开跳跃", text(game, R.id.tv_yxdesc));
		game.findViewById(R.id.ll_youXiItem).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("http://game.example/play/jump.html?u===101#", intent.getStringExtra("url"));

		ActivityController<YuLeDetailActivity> page = Robolectric.buildActivity(YuLeDetailActivity.class, intent).setup();
		YuLeDetailActivity activity = page.get();
		WebView web = (WebView) activity.findViewById(R.id.news_detail_wv);
		assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		assertSame(activity, shadowOf(web).getJavascriptInterface("newband"));
		assertTrue(YuLeDetailActivity.class.getMethod("popShare", String.class, String.class, String.class)
				.isAnnotationPresent(JavascriptInterface.class));
		new URL(intent.getStringExtra("url")).openStream().close();   // the page's load: a round, 10 energy

		activity.popShare("rank1", "0", "0");
		waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
		ListView ranking = (ListView) latestDialog().findViewById(R.id.lv_youxiPhb);
		assertEquals(3, ranking.getAdapter().getCount());
		View first = ranking.getAdapter().getView(0, null, ranking);
		assertEquals("小雨", text(first, R.id.tv_nickname));
		assertEquals("450", text(first, R.id.tv_points));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确认是否退出该游戏？", shadowOf(latestDialog()).getMessage().toString());
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.popShare("noEnergy", "0", "0");
		assertEquals("您的精力不足，不能继续游戏，是否立即退出游戏？", shadowOf(latestDialog()).getMessage().toString());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		page.pause().stop().destroy();
		waitUntil(() -> energy(list).equals("30 / 100" + ENERGY));
	}

	@Test
	public void propStoreUsesAnOwnedPropOnTheFriendAndBuysOneWhenNoneIsLeft() throws Exception {
		signIn(5);
		Intent profile = new Intent(app, FriendMain.class).putExtra("F_friend", 103);
		FriendMain friend = Robolectric.buildActivity(FriendMain.class, profile).setup().get();
		friend.findViewById(R.id.btn_prop).performClick();
		Intent intent = shadowOf(friend).getNextStartedActivity();
		MakePropStoreActivity store = Robolectric.buildActivity(MakePropStoreActivity.class, intent).setup().get();
		ListView props = (ListView) store.findViewById(R.id.lv_prop);
		waitUntil(() -> props.getAdapter() != null);
		assertEquals("     道 具", text(row(props, 0), R.id.tv_head));
		assertEquals("鲜花", text(row(props, 1), R.id.tv_name));
		assertEquals("10个", text(row(props, 1), R.id.tv_count));
		assertEquals("     宝 盒", text(row(props, 4), R.id.tv_head));

		props.performItemClick(row(props, 1), 1, 1);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("道具已使用");
		waitUntil(() -> text(row(props, 1), R.id.tv_count).equals("9个"));
		JSONObject target = post("http://accountservice.example/app.ashx",
				"{\"requestCode\":\"001013\",\"data\":{\"Usr_id\":\"103\"}}");
		assertEquals("5", target.getJSONArray("Usr_Proped").getJSONArray(0).getJSONObject(1).getString("Up_count"));

		assertEquals("仙果儿", text(row(props, 3), R.id.tv_name));
		props.performItemClick(row(props, 3), 3, 3);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("道具已购买并使用");
		waitUntil(() -> text(row(props, 3), R.id.tv_count).equals("1个"));
		assertEquals("4800", ledou(105));
	}

	@Test
	public void myLedouShowsTheBalanceAndLedgerAndAPullReloadsBoth() throws Exception {
		signIn(1);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tv_ledou).performClick();
		MyLedouActivity activity = Robolectric.buildActivity(MyLedouActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_ledou);
		TextView balance = (TextView) activity.findViewById(R.id.tv_ledoushuliang);
		waitUntil(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null
				&& balance.getText().length() > 0);
		assertEquals("3200", balance.getText().toString());
		View newest = row(list, 2);
		assertEquals("2024-05-03 10:00", text(newest, R.id.tv_ledoutime));
		assertEquals("+50", text(newest, R.id.tv_ledoushouzhi));
		assertEquals("活动奖励", text(newest, R.id.tv_ledoushuoming));
		assertEquals("-100", text(row(list, 3), R.id.tv_ledoushouzhi));

		post("http://active.example/frmActive.aspx", "{\"requestCode\":\"1002\",\"UserID\":\"101\"}");
		ListAdapter before = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 800, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 800, 0));
		waitUntil(() -> balance.getText().toString().equals("3205")
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != before);
		assertEquals("每日签到", text(row(list, 2), R.id.tv_ledoushuoming));
		assertEquals("+5", text(row(list, 2), R.id.tv_ledoushouzhi));
	}

	@Test
	public void refusalsAreToldAndChangeNothing() throws Exception {
		signIn(4);   // 50 ledou, no fruit: a fruit costs 200
		ListView list = yuLe();
		row(list, 1).findViewById(R.id.ll_tilizhi).performClick();
		latestDialog().findViewById(R.id.bt_ok).performClick();
		waitUntil(() -> latestDialog().findViewById(R.id.bt_ok) == null);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("乐豆不足，购买失败");
		assertEquals("50", ledou(104));

		Intent intent = new Intent(app, MakePropStoreActivity.class).putExtra("Frindid", "102");
		MakePropStoreActivity store = Robolectric.buildActivity(MakePropStoreActivity.class, intent).setup().get();
		ListView props = (ListView) store.findViewById(R.id.lv_prop);
		waitUntil(() -> props.getAdapter() != null);
		AlertDialog refused = latestDialog();
		int sent = server.requests();
		props.performItemClick(row(props, 2), 2, 2);
		assertEquals("不能使用此道具", ShadowToast.getTextOfLatestToast());
		assertSame(refused, latestDialog());
		assertEquals(sent, server.requests());
	}
}

/*
 * Robolectric tests of the news page of the main screen and its five tabs against the stub server:
 * the title bar and red dot, the news list with its carousel, video pairs, the picture and tongren
 * lists, and the music WebView. Helpers tap a tab of the strip, pull or tap the footer of an
 * XListView, and open the detail screen that the last tap started to read the URL its WebView
 * loaded. Some tests reach into the server through reflection, wrapping or replacing entries of
 * its private routes map or trimming its store's videos list, to record requests or force empty
 * answers. start sets the shared main field, so it must run before bar, tab or openedUrl.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvel.lfcircle.utils.PrefUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.com.cctest.view.RollViewPager;
import org.com.cctest.view.XListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.Api;

/** The news tab 资讯 (NewPager and its five pages) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest extends ServerTestBase {

	/**
	 * Null until start runs; bar, tab, openedUrl and the tests all read the activity through it.
	 */
	private ActivityController<MainActivity> main;

	private MainActivity start() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	/** The news page's own title bar and tab strip (the carousel caption is also R.id.tv_title). */
	private View bar() {
		// Lookups start from this parent, so they find the bar's own views rather than the first
		// match in the whole window.
		return (View) main.get().findViewById(R.id.indicator).getParent();
	}

	/** Taps tab i of the strip and returns the view of that page. */
	@SuppressWarnings("unchecked")
	private <T extends View> T tab(int i, int id) {
		((ViewGroup) main.get().findViewById(R.id.indicator)).getChildAt(i).performClick();
		// Idling lets the page switch and its first load begin before the page's view is looked up
		// inside the pager.
		shadowOf(Looper.getMainLooper()).idle();
		return (T) main.get().findViewById(R.id.pager).findViewById(id);
	}

	/** The carousel's caption (the title bar's is also R.id.tv_title). */
	private static String caption(ListView list) {
		// Starting from the parent of the carousel's pager finds the caption next to it.
		return text((View) list.findViewById(R.id.top_news_viewpager).getParent(), R.id.tv_title);
	}

	private void waitRows(ListView list, int n) {
		waitUntil(() -> rows(list) == n);
	}

	private void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Taps the list's footer (load more). */
	private void loadMore(XListView list) {
		// A tap on the footer starts a load more, and later then gives the request half a second
		// to go out.
		list.findViewById(R.id.xlistview_footer).performClick();
		later();
	}

	/** Pulls the list down from the top and lets go (refresh). */
	private void pull(XListView list) {
		long t = SystemClock.uptimeMillis();
		// The events go down at y 10, move to 500 and then 1000, and lift at 1000, all with one
		// timestamp. They are fed straight to onTouchEvent, so no parent can intercept them.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 500},
				{MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}}) {
			list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
		later();
	}

	/** Lays the list out with every row on screen; the rows it makes are recycled at the next layout. */
	private static void layout(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		// An exact 480 × 4000 size is tall enough to lay out every row at once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
	}

	/** An error page in place of the next load more, then no network: the next load more still
	 * brings the page that failed. Then the list hears at once of a refresh answered "0" (no data). */
	private void failedLoadMoreThenEmptyRefresh(XListView list, int first, int next, String code)
			throws Exception {
		waitRows(list, first);
		answerRequestsWith(ERROR_PAGE);
		loadMore(list);
		waitForReplies();
		goOffline();
		loadMore(list);
		waitForReplies();
		backOnline();
		loadMore(list);
		waitRows(list, next);
		// Route keys are the endpoint file, a space and the request code. Replacing this list's
		// code with an answer of status "0" makes the pull that follows refresh to an empty list.
		Map<String, Api> routes = field(server, "routes");
		routes.put("appapi.ashx " + code, body -> Api.status("0", ""));
		pull(list);
		waitForReplies();
		assertEquals(0, rows(list));
	}

	/** Builds the screen the last tap started and returns the URL its WebView loaded. */
	private String openedUrl(Class<? extends FindDetailActivity> screen) {
		FindDetailActivity page = next(main.get(), screen);
		// The shadow reports the last URL the detail screen's WebView loaded.
		return shadowOf((WebView) page.findViewById(R.id.news_detail_wv)).getLastLoadedUrl();
	}

	/** A private field of o or of its superclasses (the server's state, a view's listeners). */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws ReflectiveOperationException {
		// The search climbs the class chain from the object's own class. It rethrows the
		// NoSuchFieldException once the class without a superclass (Object) lacks the field as
		// well.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** How many pictures the page at url holds, as the server serves it. */
	private static int pictures(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			// Splitting on the image tag gives one piece more than there are tags; for example,
			// two tags split into 3 pieces and give 2.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("<img ").length - 1;
		}
	}

	// --- jobs ---

	@Test
	public void titleBarSignedOut() {
		start();
		assertEquals("资讯", text(bar(), R.id.tv_title));
		ViewGroup strip = (ViewGroup) main.get().findViewById(R.id.indicator);
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++) {
			tabs.append(((TextView) strip.getChildAt(i)).getText()).append(' ');
		}
		// The five tab titles in strip order, each followed by the space the loop appends.
		assertEquals("资讯 视频 图片 音乐 同人 ", tabs.toString());
		assertEquals(View.VISIBLE, bar().findViewById(R.id.iv_noHeadImg).getVisibility());
		assertEquals(View.GONE, bar().findViewById(R.id.iv_headImg).getVisibility());
		assertEquals(View.GONE, bar().findViewById(R.id.iv_redDot).getVisibility());
		// The search button opens SearchActivity; while signed out, the bell opens LoginActivity
		// instead of the replies.
		bar().findViewById(R.id.ib_search_news).performClick();
		assertEquals(SearchActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		bar().findViewById(R.id.ib_inform_news).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreadRepliesShowTheDotUntilRead() {
		// User 102 has unread replies, so the dot must appear and the avatar replaces the
		// placeholder.
		signIn(102);
		start();
		View dot = bar().findViewById(R.id.iv_redDot);
		waitUntil(() -> dot.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, bar().findViewById(R.id.iv_headImg).getVisibility());
		assertEquals(View.GONE, bar().findViewById(R.id.iv_noHeadImg).getVisibility());
		bar().findViewById(R.id.ib_inform_news).performClick();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ShouDaoHuiFuActivity.class.getName(), started.getComponent().getClassName());
		ListView replies = (ListView) Robolectric.buildActivity(ShouDaoHuiFuActivity.class, started)
				.setup().get().findViewById(R.id.lv_news_pic);
		waitRows(replies, 3);
		// After the replies have been read, the resume checks again and hides the dot.
		main.pause().resume();
		waitUntil(() -> dot.getVisibility() == View.GONE);
	}

	@Test
	public void newsTabShowsPageOneAndOpensRowsAndSlides() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<String>();
		Map<String, Api> routes = field(server, "routes");
		Api news = routes.get("appapi.ashx 020006");
		// Wraps the existing route so that each request's pageindex is recorded before the
		// original answer is returned.
		routes.put("appapi.ashx 020006", body -> {
			asked.add(Api.data(body).get("pageindex").getAsString());
			return news.answer(body);
		});
		start();
		XListView list = (XListView) main.get().findViewById(R.id.lv_item_news);
		waitRows(list, 20);
		settle();
		assertEquals(20, rows(list));
		// Starting the page asks only for page 1.
		assertEquals("[1]", asked.toString());
		assertEquals("社区新版上线", text(row(list, 0), R.id.tv_zixun_xinwen_item_title));
		assertEquals("社区新版上线，详情请点开查看。", text(row(list, 0), R.id.tv_zixun_xinwen_item_desc));
		RollViewPager slides = (RollViewPager) ((ViewGroup) list.findViewById(R.id.top_news_viewpager)).getChildAt(0);
		assertEquals(3, slides.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) list.findViewById(R.id.dots_ll)).getChildCount());
		assertEquals("五月主题活动", caption(list));

		// The position adds the header count, so it points at the second news row.
		list.performItemClick(row(list, 1), list.getHeaderViewsCount() + 1, 0);
		assertEquals("http://news.example/article/2.html", openedUrl(FindDetailActivity.class));

		slides.setCurrentItem(1);
		assertEquals("同人大赛报名中", caption(list));
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point with no move counts as a tap on the current slide and
		// opens its link.
		slides.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		slides.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals("http://news.example/slide/2.html", openedUrl(FindDetailActivity.class));
	}

	@Test
	public void newsRefreshAndLoadMore() {
		start();
		XListView list = (XListView) main.get().findViewById(R.id.lv_item_news);
		waitRows(list, 20);
		loadMore(list);
		// Page two adds 3 rows to make 23; a further load more adds none and the footer hint goes
		// back to its idle text.
		waitRows(list, 23);
		assertEquals("编辑推荐", text(row(list, 22), R.id.tv_zixun_xinwen_item_title));
		loadMore(list);
		settle();
		assertEquals(23, rows(list));
		assertEquals("查看更多", text(list, R.id.xlistview_footer_hint_textview));
		pull(list);
		// A refresh replaces the list with the first page of 20 again.
		waitRows(list, 20);
	}

	@Test
	public void videoTabShowsHeaderAndPairsForAnOddCount() {
		start();
		XListView list = tab(1, R.id.lv_news_video);
		waitUntil(() -> "新番 PV 合集".equals(text(list, R.id.tv_new_video_title)));
		View second = row(list, 1);
		assertEquals(View.VISIBLE, second.findViewById(R.id.ll_item2).getVisibility());
		assertEquals("翻唱精选", text(second, R.id.tv_new_video_title1));
		assertEquals("手书动画", text(second, R.id.tv_new_video_title2));
		// With an odd count, the last row shows only its first item.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.ll_item2).getVisibility());
		second.findViewById(R.id.iv_new_video2).performClick();
		assertEquals("http://video.example/v/5.mp4", openedUrl(NewVideoDetailActivity.class));
		list.findViewById(R.id.iv_new_video).performClick();
		assertEquals("http://video.example/v/1.mp4", openedUrl(NewVideoDetailActivity.class));
	}

	@Test
	public void pictureTabRowsRefreshLoadMoreAndTap() throws IOException {
		start();
		XListView list = tab(2, R.id.lv_news_pic);
		waitRows(list, 20);
		View first = row(list, 0);
		assertEquals("精选图集 1", text(first, R.id.tv_news_pic_title));
		assertEquals("4", text(first, R.id.tv_img_count));
		ImageView noThumb = (ImageView) row(list, 6).findViewById(R.id.iv_news_pic_item);
		// A row whose item has no thumbnail shows the zhanweitu placeholder.
		assertEquals(R.drawable.zhanweitu, shadowOf(noThumb.getDrawable()).getCreatedFromResId());
		loadMore(list);
		waitRows(list, 22);
		loadMore(list);
		// The third load more fails with a toast, and the rows already shown are kept.
		waitForToast("网络不稳定或该数据已不存在");
		assertEquals(22, rows(list));
		pull(list);
		waitRows(list, 20);
		list.performItemClick(first, list.getHeaderViewsCount(), 0);
		String album = openedUrl(NewPicDetailActivity.class);
		assertEquals("http://pic.example/album/1.html", album);
		// The album page served has 4 image tags, matching the count its row showed.
		assertEquals(4, pictures(album));
		list.performItemClick(row(list, 1), list.getHeaderViewsCount() + 1, 0);
		assertEquals(5, pictures(openedUrl(NewPicDetailActivity.class)));
	}

	@Test
	public void tongrenTabRowsRefreshLoadMoreAndTap() {
		start();
		XListView list = tab(4, R.id.lv_news_pic);
		waitRows(list, 10);
		assertEquals("同人作品 1", text(row(list, 0), R.id.tv_news_pic_title));
		loadMore(list);
		waitRows(list, 12);
		loadMore(list);
		waitForToast("网络不稳定或该数据已不存在");
		assertEquals(12, rows(list));
		pull(list);
		waitRows(list, 10);
		list.performItemClick(row(list, 1), list.getHeaderViewsCount() + 1, 0);
		assertEquals("http://pic.example/tongren/2.html", openedUrl(NewPicDetailActivity.class));
	}

	@Test
	public void musicTabLoadsTheMusicPageAndBackGoesBackInIt() throws Exception {
		start();
		// Tab 3 is a WebView page, not a list.
		WebView web = tab(3, R.id.news_detail_wv);
		String song = "http://info.app.example/song/", link = song + "2";
		assertEquals(song, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Pushing the page into the shadow's history and finishing it shows the WebView and hides
		// the loading view.
		shadowOf(web).pushEntryToHistory(song);
		client.onPageFinished(web, song);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.pager).findViewById(R.id.loading_view).getVisibility());
		// the WebView's key listener, as View.dispatchKeyEvent calls it (a WebView hands keys to its engine)
		View.OnKeyListener keys = field(field(web, "mListenerInfo"), "mOnKeyListener");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With one history entry the listener does not consume back, so the activity handles it.
		assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
		// The client keeps an in-page link inside this WebView and loads it there.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(link);
		// With two entries, back is consumed and calls goBack once.
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(web.canGoBack());
	}

	// --- rules and error paths ---

	@Test
	public void tappingTheCarouselRowOpensNothing() {
		start();
		XListView list = (XListView) main.get().findViewById(R.id.lv_item_news);
		waitRows(list, 20);
		// The carousel header is passed as the clicked view at position 1, and no screen is
		// started.
		list.performItemClick(list.findViewById(R.id.top_news_viewpager), 1, 0);
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void newsLoadMoreAfterAFailureAndAnEmptyRefresh() throws Exception {
		start();
		XListView list = (XListView) main.get().findViewById(R.id.lv_item_news);
		failedLoadMoreThenEmptyRefresh(list, 20, 23, "020006");
		assertEquals("五月主题活动", caption(list));
	}

	@Test
	public void pictureLoadMoreAfterAFailureAndAnEmptyRefresh() throws Exception {
		start();
		failedLoadMoreThenEmptyRefresh(tab(2, R.id.lv_news_pic), 20, 22, "020003");
	}

	@Test
	public void tongrenLoadMoreAfterAFailureAndAnEmptyRefresh() throws Exception {
		start();
		failedLoadMoreThenEmptyRefresh(tab(4, R.id.lv_news_pic), 10, 12, "020004");
	}

	@Test
	@Config(qualifiers = "h1500dp") // every row on screen, so rows are recycled when the count changes
	public void videoRefreshToAnEvenCountAnErrorPageAndOneVideo() throws Exception {
		List<?> videos = field(field(server, "store"), "videos");
		start();
		XListView list = tab(1, R.id.lv_news_video);
		waitUntil(() -> rows(list) == 5);
		layout(list);
		// Removing the fifth video leaves an even count for the next refresh.
		videos.remove(4);
		pull(list);
		waitUntil(() -> rows(list) == 4);
		layout(list);
		answerRequestsWith(ERROR_PAGE);
		pull(list);
		waitForReplies();
		assertEquals(0, rows(list));
		backOnline();
		// Keeps only the first video.
		videos.subList(1, videos.size()).clear();
		pull(list, 1000);
		// one task at a time: the list hears of the one video with the reply, before any relayout
		long end = System.currentTimeMillis() + 10000;
		// The wrapped adapter is read because getAdapter returns the header wrapper, whose count
		// also includes the header and footer views.
		while (((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() != 1
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(1);
		}
		assertEquals(1, rows(list));
	}

	@Test
	public void anErrorPageLeavesTheDot() throws Exception {
		signIn(102);
		start();
		View dot = bar().findViewById(R.id.iv_redDot);
		waitUntil(() -> dot.getVisibility() == View.VISIBLE);
		answerRequestsWith(ERROR_PAGE);
		main.pause().resume();
		waitForReplies();
		assertEquals(View.VISIBLE, dot.getVisibility());
	}

	@Test
	public void videoTabWithAnEvenCountShowsTheLastVideoAlone() throws Exception {
		List<?> videos = field(field(server, "store"), "videos");
		// Trimmed before start, so the first load already sees four videos.
		videos.remove(4);
		start();
		XListView list = tab(1, R.id.lv_news_video);
		waitUntil(() -> rows(list) == 4);
		assertEquals("漫展现场", text(row(list, 0), R.id.tv_new_video_title1));
		View last = row(list, 1);
		// With an even count, the last video is shown alone in ll_new_video3.
		assertEquals(View.VISIBLE, last.findViewById(R.id.ll_new_video3).getVisibility());
		assertEquals("翻唱精选", text(last, R.id.tv_new_video_title3));
	}

	@Test
	public void signingOutHidesTheAvatarAndTheDot() {
		signIn(103);
		start();
		View dot = bar().findViewById(R.id.iv_redDot);
		waitUntil(() -> dot.getVisibility() == View.VISIBLE);
		// Clearing the flag signs out without a request; the resume reads it, swaps back to the
		// placeholder avatar and hides the dot.
		PrefUtils.setBoolean(app, "islogin", false);
		main.pause().resume();
		assertEquals(View.VISIBLE, bar().findViewById(R.id.iv_noHeadImg).getVisibility());
		waitUntil(() -> dot.getVisibility() == View.GONE);
	}
}

/*
 * Drives the topic screen through Robolectric with the helpers inherited from ServerTestBase.
 * open() types a title into the search screen, taps the first result and builds DetailsActivity
 * from the intent that tap recorded. Each test then acts through taps, menu() and pullToRefresh()
 * and checks rows, toasts, dialogs and started intents. Tests sign users in, switch the network
 * off and on, and post straight to the server to read back what a step changed. Several tests
 * compare the server's request count before and after a tap to show that a refusal happened
 * without a request.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The topic screen (DetailsActivity) as a user reaches it from the search results. */
@RunWith(RobolectricTestRunner.class)
public class TopicDetailsTest extends ServerTestBase {

	/** Searches for the title, taps the first result and waits for the topic's first page. */
	private DetailsActivity open(String title) {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.et_search)).setText(title);
		search.findViewById(R.id.btn_searchtopic).performClick();
		ListView results = (ListView) search.findViewById(R.id.lv_searchpasterlist);
		// Results are tapped only once the adapter is set, that is once the search reply has been
		// shown; position 0 is the first result.
		waitUntil(() -> results.getAdapter() != null);
		results.performItemClick(null, 0, 0);
		// The tap only records the intent in the shadow activity, so the details screen is built
		// from that intent by hand.
		Intent intent = shadowOf(search).getNextStartedActivity();
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		// Either condition ends the wait: a topic with many floors passes on the row count, while
		// a short one such as 第五关, which may never pass that count, passes once its title is
		// filled.
		waitUntil(() -> floors(details).getCount() > 3 || text(details, R.id.tv_topictitle).length() > 0);
		return details;
	}

	/**
	 * Floor labels read "N楼" and the first floor row of a topic is 2楼, so index i normally shows
	 * floor i + 2; for example, index 24 shows 26楼.
	 */
	private static String floorNumber(DetailsActivity a, int i) {
		return text(floor(a, i), R.id.tv_floornumber);
	}

	/** Taps a cell of the menu (收藏 置顶 跳转 举报 倒序查看 删除). */
	private void menu(DetailsActivity a, int item) {
		// The popup's grid holds the cells in the order listed above, so item 2 opens the jump
		// panel and item 4 reverses the order.
		a.findViewById(R.id.bt_menu).performClick();
		tap((GridView) latestPopup().getContentView().findViewById(R.id.gridview), item);
	}

	/** One drag down: the list scrolls to its top, then the refresh header comes out. */
	private void pullToRefresh(DetailsActivity a) {
		ListView lv = floors(a);
		// Each event goes straight to the list's onTouchEvent at x 10: a down at y 10, moves to
		// 200 and then 600, and an up at 600, so the release comes 590 pixels below the start.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 200, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 600, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
		// The refresh runs from delayed tasks, so the looper is advanced before the caller waits
		// for rows.
		later();
	}

	/** Lets the screen's delayed tasks (load more, refresh) run. */
	private void later() {
		// Advancing the main looper's clock by 600 ms also runs tasks posted with a delay within
		// that span, not just those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Pages are 20 floors. The first page holds 2楼 to 21楼, load more appends the remaining 5 (22楼
	 * to 26楼), a second load more finds nothing, and a pull goes back to the first page alone.
	 */
	@Test
	public void readsTheTopicAndPagesThroughItsFloors() {
		DetailsActivity a = open("新人报到");
		assertEquals("新人报到，大家好", text(a, R.id.tv_topictitle));
		assertEquals("小雨", text(a, R.id.tv_username));
		assertEquals("LV.8", text(a, R.id.tv_userlevel));
		assertEquals("26", text(a, R.id.tv_commentnumber));
		assertEquals("2024-05-01 09:30", text(a, R.id.tv_time));
		assertEquals("6", text(a, R.id.hua));
		assertEquals("1", text(a, R.id.cai));
		assertTrue(text(a, R.id.tv_topicdetail).startsWith("大家好，我是小雨，刚来社区，多多关照！#[face/png/face001.png]#"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_iv2).getVisibility());
		// 20 rows is one full page from the server.
		assertEquals(20, floorCount(a));
		View first = floor(a, 0);
		assertEquals("2楼", text(first, R.id.tv_floornumber));
		assertEquals("乐乐", text(first, R.id.tv_username));
		assertEquals("欢迎新人！（2楼）", text(first, R.id.tv_floortopicdetail));
		assertEquals("小雨： ", text(first, R.id.tv_pluser1));
		assertEquals("谢谢欢迎！ ", text(first, R.id.tv_plcontent1));
		assertEquals("2024-05-02 11:00", text(first, R.id.tv_pltime1));
		assertEquals("阿杰： ", text(first, R.id.tv_pluser2));
		assertEquals(View.VISIBLE, first.findViewById(R.id.tv_plmore).getVisibility());
		assertEquals(View.VISIBLE, floor(a, 1).findViewById(R.id.ll_lf1).getVisibility());
		// 4楼's row (木木, no gender given: no icon) reused for 2楼, as scrolling does, shows 乐乐's icon
		View reused = floors(a).getAdapter().getView(floors(a).getHeaderViewsCount(), floor(a, 2), floors(a));
		assertEquals(View.VISIBLE, reused.findViewById(R.id.iv_genderpic).getVisibility());

		loadMore(a);
		waitUntil(() -> floorCount(a) == 25);
		// Index 24 is the 25th floor row, floor 24 + 2 = 26楼, the last one.
		assertEquals("26楼", floorNumber(a, 24));
		loadMore(a);
		// With all 25 floors loaded, the second request is answered by a toast and the row count
		// stays at 25.
		assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
		assertEquals(25, floorCount(a));

		pullToRefresh(a);
		waitUntil(() -> floorCount(a) == 20);
		// The refresh replaces the list with page one rather than reloading both pages.
		assertEquals("2楼", floorNumber(a, 0));
	}

	@Test
	public void readingModesShowTheAuthorsFloorsReverseAndJump() {
		DetailsActivity a = open("第五关");
		// 第五关 has three floors; louzhuoff narrows them to the author's own, one row, and louzhuon
		// brings back all three.
		assertEquals(3, floorCount(a));
		a.findViewById(R.id.louzhuoff).performClick();
		waitUntil(() -> floorCount(a) == 1);
		assertEquals("过了，谢谢大家！", text(floor(a, 0), R.id.tv_floortopicdetail));
		a.findViewById(R.id.louzhuon).performClick();
		waitUntil(() -> floorCount(a) == 3);

		DetailsActivity b = open("新人报到");
		loadMore(b);
		waitUntil(() -> floorCount(b) == 25);
		b.findViewById(R.id.louzhuoff).performClick();
		// With both pages loaded, author-only mode hides rows by setting their body GONE instead
		// of removing them, so the wait is on the first row's visibility, not on the count.
		waitUntil(() -> floor(b, 0).findViewById(R.id.ll_detailsItem).getVisibility() == View.GONE);
		b.findViewById(R.id.louzhuon).performClick();
		// Turning it back on reloads page one only: 20 rows starting at 2楼.
		waitUntil(() -> floorCount(b) == 20);
		assertEquals("2楼", floorNumber(b, 0));
		// Menu item 4 puts the last floor, 26楼, first; a second tap restores 2楼 first.
		menu(b, 4);
		waitUntil(() -> "26楼".equals(floorNumber(b, 0)));
		menu(b, 4);
		waitUntil(() -> "2楼".equals(floorNumber(b, 0)));

		menu(b, 2);
		assertEquals(View.VISIBLE, b.findViewById(R.id.ll_tz).getVisibility());
		// 25 floors at 20 per page make 2 pages.
		assertEquals("(共  2  页)", text(b, R.id.tv_pageTotle));
		((EditText) b.findViewById(R.id.et_tiaozhuan)).setText("3");
		// Page 3 is past the total of 2, so the jump must be refused by a toast before any
		// request; the count taken here has to be unchanged afterwards.
		int asked = server.requests();
		b.findViewById(R.id.btn_tiaozhuan).performClick();
		assertEquals("超出范围", ShadowToast.getTextOfLatestToast());
		assertEquals(asked, server.requests());
		((EditText) b.findViewById(R.id.et_tiaozhuan)).setText("2");
		b.findViewById(R.id.btn_tiaozhuan).performClick();
		// Page 2 holds floors 22楼 to 26楼, five rows, and the jump replaces the list with them.
		waitUntil(() -> floorCount(b) == 5);
		assertEquals("22楼", floorNumber(b, 0));
	}

	@Test
	public void headerPictureOpensTheViewerWhichSavesToTheGallery() {
		DetailsActivity a = open("新人报到");
		a.findViewById(R.id.iv_iv2).performClick();
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DetailsViewPagerActivity.class.getName(), intent.getComponent().getClassName());
		DetailsViewPagerActivity viewer = Robolectric.buildActivity(DetailsViewPagerActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
		// The viewer starts on item 1 of the topic's 2 pictures, the one behind iv_iv2.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(0);
		// Each page view carries its picture's URL as its tag, which is how the first page is
		// found after switching to it.
		View page = pager.findViewWithTag("http://img.example/topic/t1a.png");
		assertEquals("http://img.example/topic/t1a.png", page.getTag());

		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// Registering the buffer for this media URI makes the shadow content resolver write into
		// memory, so the saved image bytes can be inspected.
		shadowOf(app.getContentResolver()).registerOutputStream(
				Uri.parse("content://media/external/images/media/1"), gallery);
		page.performLongClick();
		TextView save = (TextView) latestPopup().getContentView().findViewById(R.id.tv_download);
		assertEquals("保存图片", save.getText().toString());
		save.performClick();
		waitForToast("保存成功");
		// The toast can come before the write finishes, so the test also waits for bytes in the
		// buffer.
		waitUntil(() -> gallery.size() > 0);
		assertEquals("image/jpeg", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues()
				.getAsString("mime_type"));
		// JPEG data starts with the byte 0xFF, which matches the image/jpeg type in the inserted
		// media row.
		assertEquals((byte) 0xFF, gallery.toByteArray()[0]);
		page.performClick();
		// A single tap on a page closes the viewer.
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void openedWithoutNetworkTheJumpAndAFloorsDeleteCrashNothing() throws IOException {
		goOffline();
		// Offline, the screen is opened straight from an intent carrying the topic and user ids,
		// because the search path needs the network.
		DetailsActivity a = Robolectric.buildActivity(DetailsActivity.class, new Intent(app, DetailsActivity.class)
				.putExtra("t_id", "1").putExtra("topicId", "1").putExtra("userId", "102")).setup().get();
		settle();
		menu(a, 2);
		((EditText) a.findViewById(R.id.et_tiaozhuan)).setText("2");
		// The jump is tried while nothing has loaded; the test only needs this tap to complete
		// without an exception.
		a.findViewById(R.id.btn_tiaozhuan).performClick();

		// back online, a refresh shows the floors; the admins, asked once at the start, stay unknown
		backOnline();
		pullToRefresh(a);
		waitUntil(() -> floorCount(a) == 20);
		signIn(104);
		floor(a, 0).findViewById(R.id.iv_floor_huifu).performClick();
		latestPopup().getContentView().findViewById(R.id.delete_menu).performClick();
		assertEquals("此功能只对管理员开放", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void avatarsAndNamesOpenTheUsersPage() {
		DetailsActivity a = open("新人报到");
		// The topic author's avatar opens FriendMain for user 102. The name on the second floor
		// row gives 103 and the avatar on the first gives 101, so each view uses its own row's
		// poster id.
		a.findViewById(R.id.iv_userpic).performClick();
		Intent author = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendMain.class.getName(), author.getComponent().getClassName());
		assertEquals(102, author.getIntExtra("F_friend", 0));
		floor(a, 1).findViewById(R.id.tv_username).performClick();
		assertEquals(103, shadowOf(a).getNextStartedActivity().getIntExtra("F_friend", 0));
		floor(a, 0).findViewById(R.id.iv_userpic).performClick();
		Intent poster = shadowOf(a).getNextStartedActivity();
		assertEquals(101, poster.getIntExtra("F_friend", 0));
		FriendMain page = Robolectric.buildActivity(FriendMain.class, poster).setup().get();
		// The profile screen built from that intent must load the user's nickname from the server.
		waitUntil(() -> "乐乐".equals(text(page, R.id.tv_personmainnick)));
	}

	@Test
	public void flowerIsUsedAndABombIsBoughtWhenNoneIsOwned() throws IOException {
		DetailsActivity a = open("第五关");
		// While signed out, both the flower and menu item 0 stop at a login prompt.
		a.findViewById(R.id.iv_xianhua).performClick();
		waitForToast("请先登录");
		menu(a, 0);
		assertEquals("使用此功能\n需要您登陆账号", ShadowToast.getTextOfLatestToast());

		signIn(102);
		a.findViewById(R.id.iv_xianhua).performClick();
		waitUntil(() -> "3".equals(text(a, R.id.hua)));
		// The request is posted directly to read server state rather than the screen; the prop
		// count reported for user 103 after the flower must be 5.
		assertEquals(5, post("http://forum.example/app.ashx", "{requestCode:'001013',data:{Usr_id:'103'}}")
				.getAsJsonArray("Usr_Proped").get(0).getAsJsonArray().get(1).getAsJsonObject().get("Up_count").getAsInt());

		// User 102 owns no bomb, so the tap asks whether to buy and use one. Confirming raises the
		// shown count to 4, and the server balance for 102 reads 700 afterwards.
		a.findViewById(R.id.iv_zhadan).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("道具数量不够\n是否购买并立即使用？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "4".equals(text(a, R.id.cai)));
		assertEquals("700", post("http://forum.example/appapi.ashx", "{requestCode:'050004',data:{uid:'102'}}").get("UserPoint").getAsString());

		// after load more, the list reloaded for the new count starts again at 2楼
		signIn(105);
		DetailsActivity b = open("新人报到");
		loadMore(b);
		waitUntil(() -> floorCount(b) == 25);
		b.findViewById(R.id.iv_xianhua).performClick();
		waitUntil(() -> "7".equals(text(b, R.id.hua)));
		// Sending a flower reloads the list for the new count, so the 25 rows from load more drop
		// back to the first page of 20.
		assertEquals(20, floorCount(b));
		assertEquals("2楼", floorNumber(b, 0));
	}

	@Test
	public void collectingTwiceIsRefused() throws IOException {
		signIn(102);
		DetailsActivity a = open("第五关");
		menu(a, 0);
		waitForToast("收藏成功");
		// The second collect of the same topic is refused with a toast.
		menu(a, 0);
		waitForToast("话题不可重复收藏！");
		// The user's collection list on the server then holds 2 entries.
		assertEquals(2, post("http://forum.example/Data.ashx", "{code:'10008',userId:'102'}").getAsJsonArray("list").size());
	}

	@Test
	public void pinningUsesTheTopCardOrBuysOne() throws IOException {
		signIn(105);
		DetailsActivity a = open("第五关");
		menu(a, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first confirmation stays the latest dialog until the reply arrives. With no top
		// card, the reply brings a second dialog whose positive button reads 购买, so the wait is on
		// that text.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.getText().toString().equals("购买"));
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("置顶卡数量为0，购买置顶卡将消耗1500乐豆，是否立即购买并使用？", shadowOf(buy).getMessage().toString());
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("话题置顶成功");
		menu(a, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A second pin of the same topic is refused with the server's message.
		waitForToast("该话题已经置顶");
		// After the 1500-ledou purchase, the balance of user 105 reads 3500.
		assertEquals("3500", post("http://forum.example/appapi.ashx", "{requestCode:'050004',data:{uid:'105'}}").get("UserPoint").getAsString());
		// A direct request to pin the same topic again returns the same refusal.
		assertEquals("该话题已经置顶", post("http://forum.example/appapi.ashx", "{requestCode:'090008',data:{uid:'101',pid:'5',totype:1,"
				+ "topicid:'3'}}").get("message").getAsString());
	}

	@Test
	public void reportsTheTopicOrAFloor() throws IOException {
		DetailsActivity a = open("新人报到");
		// While signed out, reporting a floor only shows a toast and starts no activity.
		floor(a, 1).findViewById(R.id.iv_floor_huifu).performClick();
		latestPopup().getContentView().findViewById(R.id.tv_jb).performClick();
		assertEquals("请登陆后举报", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		signIn(103);
		floor(a, 1).findViewById(R.id.iv_floor_huifu).performClick();
		latestPopup().getContentView().findViewById(R.id.tv_jb).performClick();
		ReportActivity floorReport = Robolectric.buildActivity(ReportActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		// Row index 1 is floor 1 + 2 = 3, so the report names 第3楼.
		assertEquals("举报楼层：第3楼", text(floorReport, R.id.tv_report_target));
		floorReport.findViewById(R.id.rb_report_ad).performClick();
		floorReport.findViewById(R.id.bt_report).performClick();
		// Sending the report finishes the report screen, which is the sign that the server
		// answered.
		waitUntil(floorReport::isFinishing);

		menu(a, 3);
		ReportActivity topicReport = Robolectric.buildActivity(ReportActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("举报话题：新人报到，大家好", text(topicReport, R.id.tv_report_target));
		topicReport.findViewById(R.id.rb_report_abuse).performClick();
		topicReport.findViewById(R.id.bt_report).performClick();
		waitUntil(topicReport::isFinishing);
		assertEquals("举报成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());
		// Repeating the same report straight to the server is refused as already reported.
		JsonObject again = post("http://forum.example/Edit.ashx", "{code:'10019',userId:'103',pwd:'c33367701511b4f6020ec61ded352059',"
				+ "topicId:'1',type:2,postsId:'1002',reason:'其他'}");
		assertEquals("您已经举报过了", again.get("result").getAsString());
	}

	@Test
	public void authorDeletesHisFloorAdminTheTopicOthersAreRefused() throws IOException {
		signIn(104);
		DetailsActivity a = open("新人报到");
		floor(a, 0).findViewById(R.id.iv_floor_huifu).performClick();
		// User 104 is not an admin, so deleting another user's floor and deleting the topic are
		// both refused locally, as the unchanged request count shows.
		int asked = server.requests();
		latestPopup().getContentView().findViewById(R.id.delete_menu).performClick();
		assertEquals("此功能只对管理员开放", ShadowToast.getTextOfLatestToast());
		menu(a, 5);
		assertEquals("此功能只对管理员开放", ShadowToast.getTextOfLatestToast());
		assertEquals(asked, server.requests());

		// his own floor (4楼), with the second page loaded: the first page is fetched again into its place
		loadMore(a);
		waitUntil(() -> floorCount(a) == 25);
		floor(a, 2).findViewById(R.id.iv_floor_huifu).performClick();
		latestPopup().getContentView().findViewById(R.id.delete_menu).performClick();
		// The deleted floor stays as a row with replaced text. The count stays 25, and the rows
		// around it are unchanged: 2楼 at index 0, 5楼 at index 3 and 26楼 from page two at index 24.
		waitUntil(() -> "该楼层已被删除".equals(text(floor(a, 2), R.id.tv_floortopicdetail)));
		assertEquals(25, floorCount(a));
		assertEquals("欢迎新人！（2楼）", text(floor(a, 0), R.id.tv_floortopicdetail));
		assertEquals("5楼", floorNumber(a, 3));
		assertEquals("26楼", floorNumber(a, 24));

		// the admin, after a jump to page 2, deletes 23楼: page 2 is fetched again into its place
		signIn(101);
		menu(a, 2);
		((EditText) a.findViewById(R.id.et_tiaozhuan)).setText("2");
		a.findViewById(R.id.btn_tiaozhuan).performClick();
		waitUntil(() -> floorCount(a) == 5);
		floor(a, 1).findViewById(R.id.iv_floor_huifu).performClick();
		latestPopup().getContentView().findViewById(R.id.delete_menu).performClick();
		// Index 1 on page 2 is 23楼; refetching that page keeps five rows, 22楼 to 26楼.
		waitUntil(() -> "该楼层已被删除".equals(text(floor(a, 1), R.id.tv_floortopicdetail)));
		assertEquals(5, floorCount(a));
		assertEquals("22楼", floorNumber(a, 0));
		assertEquals("26楼", floorNumber(a, 4));

		// For the admin, menu item 5 deletes the whole topic: the screen finishes and the topic
		// data afterwards has isad set to "1".
		menu(a, 5);
		waitUntil(a::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", post("http://forum.example/Data.ashx", "{code:'10003',topicId:'1',page:1,pageCount:1}").getAsJsonObject("topData")
				.get("isad").getAsString());
	}
}

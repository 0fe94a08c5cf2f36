/*
 * Robolectric tests of the messages tab and the screens it opens: the message home list, the
 * system messages, the chat screen, the received replies behind the bell, and the swipe-to-delete
 * rows. Helpers build each screen from the intent the previous screen started and wait until its
 * list holds the expected rows, so the tests walk the path a user takes. Server state is changed
 * mid-test with post, answerRequestsWith, goOffline and ERROR_PAGE from ServerTestBase. The tests
 * call pull with a positive distance to refresh and with a negative one to load more. Rows are
 * looked up by adapter position through shown, which allows for the header and for scrolling.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pririvel.ifcircle.chat.utils.AnimatedGifDrawable;
import com.pririvel.ifcircle.chat.utils.AnimatedImageSpan;
import com.pririvel.lfcircle.base.impl.MessagePager;
import com.pririvel.lfcircle.bean.MessageHomeBean;
import com.pririvel.lfcircle.utils.SwipeLayout;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest extends ServerTestBase {

	/** The main screen on the messages tab, its list loaded with n rows. */
	private ActivityController<MainActivity> messagesTab(int rows) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		RadioGroup tabs = main.get().findViewById(R.id.rg_group);
		// Child 2 of the tab group opens the messages page.
		tabs.getChildAt(2).performClick();
		ListView list = main.get().findViewById(R.id.lv_message_home);
		// The home list keeps a header at position 0, so n rows means at least n + 1 children on
		// screen.
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() >= rows + 1);
		return main;
	}

	/** The row at a position of the list (its header included), as shown. */
	private static View shown(ListView list, int position) {
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted. For example, if the list is scrolled to start at position 1, position 3
		// becomes child 2. A position that is off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Waits for the condition while the clock runs on, so that delayed tasks run too. */
	private void waitLater(BooleanSupplier condition) {
		waitUntil(() -> {
			// Each check first moves the main looper's clock on by 100 ms, so that tasks posted
			// with a delay, such as the end of a refresh, get to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	@Test
	public void homeListsTheLatestSystemMessageThenOneRowPerConversation() throws IOException {
		signIn(101);
		ActivityController<MainActivity> main = messagesTab(3);
		ListView list = main.get().findViewById(R.id.lv_message_home);
		// Position 1 is a single system row that shows the newest system message and its unread
		// count.
		View system = shown(list, 1);
		assertEquals("活动通知", text(system, R.id.tv_msg_item_xttitle));
		assertEquals("1", text(system, R.id.tv_Snoread));
		View first = shown(list, 2);
		assertEquals("阿杰", text(first, R.id.tv_name));
		assertEquals("第五关的攻略谢谢啦", text(first, R.id.tv_desc));
		assertEquals("2024-05-04 21:00", text(first, R.id.tv_time));
		assertEquals("1", text(first, R.id.tv_Fnoread));
		assertEquals("小雨", text(shown(list, 3), R.id.tv_name));

		// A new message to user 101 is posted straight to the server; the refresh that follows
		// must move that conversation to the top with its unread count raised to 3.
		post("http://api.example/appapi.ashx",
				"{\"requestCode\":\"080005\",\"data\":{\"uid\":\"102\",\"fuid\":\"101\",\"msg\":\"在吗\"}}");
		pull(list, 500);
		waitLater(() -> "在吗".equals(text(shown(list, 2), R.id.tv_desc)));
		assertEquals("小雨", text(shown(list, 2), R.id.tv_name));
		assertEquals("3", text(shown(list, 2), R.id.tv_Fnoread));
		assertEquals("阿杰", text(shown(list, 3), R.id.tv_name));
	}

	@Test
	public void systemRowOpensTheSystemMessagesWithRefreshAndEnd() throws IOException {
		signIn(101);
		ActivityController<MainActivity> main = messagesTab(3);
		ListView home = main.get().findViewById(R.id.lv_message_home);
		shown(home, 1).performClick();
		// Opening the system row hides its unread badge at once, before the new screen is even
		// built.
		assertEquals(View.GONE, shown(home, 1).findViewById(R.id.tv_Snoread).getVisibility());
		MessageSystemActivity system = Robolectric.buildActivity(MessageSystemActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		ListView list = system.findViewById(R.id.lv_message_system);
		// The adapter here counts two views besides the two messages, so a count of 4 means the
		// first load is complete.
		waitUntil(() -> list.getChildCount() >= 3 && list.getAdapter().getCount() == 4);
		assertEquals("活动通知", text(shown(list, 1), R.id.tv_msg_item_xttitle));
		assertEquals("五月主题活动开始了，快来参加吧！", text(shown(list, 1), R.id.tv_msg_item_xtdesc));
		assertEquals("欢迎加入", text(shown(list, 2), R.id.tv_msg_item_xttitle));

		post("http://api.example/appapi.ashx",
				"{\"requestCode\":\"080002\",\"data\":{\"uid\":\"104\",\"fuid\":101,\"msg\":\"申请加您为好友\"}}");
		pull(list, 500);
		waitLater(() -> list.getAdapter().getCount() == 5);
		assertEquals("好友申请", text(shown(list, 1), R.id.tv_msg_item_xttitle));
		// The request count is taken before the load more, so the test can prove that a request
		// went out even though no row arrives and the count stays at 5.
		int sent = server.requests();
		pull(list, -300);
		waitLater(() -> "已经加载到最后".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.requests() > sent);
		assertEquals(5, list.getAdapter().getCount());
	}

	/** The chat screen as the list or the profile starts it, its conversation loaded with n rows. */
	private MessageChatActivity chat(Intent started, int rows) {
		// The intent must target the chat screen before it is built from that intent.
		assertEquals(MessageChatActivity.class.getName(), started.getComponent().getClassName());
		MessageChatActivity chat = Robolectric.buildActivity(MessageChatActivity.class, started).setup().get();
		ListView list = chat.findViewById(R.id.lv_chat);
		// The chat list has no header, so the adapter count and the child count must both equal n;
		// waiting for the children as well makes sure the rows are laid out before shown reads
		// them.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows
				&& list.getChildCount() == rows);
		return chat;
	}

	@Test
	public void conversationRowOpensTheChatWhichSendsAText() {
		signIn(101);
		ActivityController<MainActivity> main = messagesTab(3);
		ListView home = main.get().findViewById(R.id.lv_message_home);
		((SwipeLayout) shown(home, 3)).getFrontView().performClick();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		// The friend's id travels to the chat as a String in the chatfuid extra.
		assertEquals("102", started.getStringExtra("chatfuid"));
		MessageChatActivity chat = chat(started, 4);
		ListView list = chat.findViewById(R.id.lv_chat);
		assertEquals("管理员你好！", text(shown(list, 0), R.id.tv_receiveContent));
		assertEquals("你好，欢迎新人", text(shown(list, 1), R.id.tv_sendContent));

		((EditText) chat.findViewById(R.id.et_chat_info)).setText("先看置顶的发帖规则");
		chat.findViewById(R.id.sendChat).performClick();
		waitUntil(() -> list.getChildCount() == 5);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals("先看置顶的发帖规则", text(shown(list, 4), R.id.tv_sendContent));
		// After a successful send, the text is appended as the fifth row and the input is cleared.
		assertEquals("", ((EditText) chat.findViewById(R.id.et_chat_info)).getText().toString());
	}

	@Test
	public void emptyChatTextIsNotSent() {
		signIn(101);
		// A chat can also be started from a bare intent that carries only the chatfuid extra.
		Intent intent = new Intent(app, MessageChatActivity.class).putExtra("chatfuid", "103");
		MessageChatActivity chat = chat(intent, 1);
		int sent = server.requests();
		((EditText) chat.findViewById(R.id.et_chat_info)).setText("   ");
		chat.findViewById(R.id.sendChat).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// Lets late work run, so a request that went out despite the check would be counted.
		settle();
		assertEquals(sent, server.requests());
	}

	@Test
	public void profileChatButtonOpensTheChatWithThatFriend() {
		signIn(101);
		FriendMain profile = Robolectric.buildActivity(FriendMain.class,
				new Intent(app, FriendMain.class).putExtra("F_friend", 103)).setup().get();
		View button = profile.findViewById(R.id.btn_chat);
		// The chat button only becomes visible once the profile has loaded.
		waitUntil(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		MessageChatActivity chat = chat(shadowOf(profile).getNextStartedActivity(), 1);
		assertEquals("第五关的攻略谢谢啦", text(shown(chat.findViewById(R.id.lv_chat), 0),
				R.id.tv_receiveContent));
	}

	/** A finger swiping a row to the left. */
	private static void swipe(View row) {
		// All the events share one down time t. The finger moves from x 250 to 50 in ten 20-pixel
		// steps, 10 ms apart, and lifts at t + 120; the coordinates are relative to the row.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 20, 0));
		for (int i = 1; i <= 10; i++) {
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 250 - i * 20, 20, 0));
		}
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 20, 0));
		// the frames of the rows' slide: the host here draws nothing by itself
		for (int i = 0; i < 5; i++) {
			// Five rounds of 100 ms give the slide half a second to settle, and drawing the root
			// into an off-screen bitmap is what advances each frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			View root = row.getRootView();
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void swipedRowDeletesItsConversation() {
		signIn(101);
		ActivityController<MainActivity> main = messagesTab(3);
		ListView home = main.get().findViewById(R.id.lv_message_home);
		SwipeLayout first = (SwipeLayout) shown(home, 2), second = (SwipeLayout) shown(home, 3);
		swipe(first);
		assertEquals(SwipeLayout.Status.Open, first.getCurrentStatus());
		swipe(second);
		assertEquals(SwipeLayout.Status.Open, second.getCurrentStatus());
		// Opening a second row closes the first, so at most one row stays open.
		assertEquals(SwipeLayout.Status.Close, first.getCurrentStatus());

		second.findViewById(R.id.bt_delete).performClick();
		// Deleting the open conversation drops the adapter count from 5 to 4, and the remaining
		// conversation moves up to position 2.
		waitUntil(() -> home.getAdapter().getCount() == 4);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("阿杰", text(shown(home, 2), R.id.tv_name));
	}

	/** The received replies as the bell of the messages tab opens them, n rows loaded. */
	private ShouDaoHuiFuActivity replies(ActivityController<MainActivity> main, int rows) {
		((RadioGroup) main.get().findViewById(R.id.rg_group)).getChildAt(2).performClick();
		main.get().findViewById(R.id.ib_inform_news).performClick();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		ShouDaoHuiFuActivity replies = Robolectric.buildActivity(ShouDaoHuiFuActivity.class, started).setup().get();
		ListView list = replies.findViewById(R.id.lv_news_pic);
		// The reply list's adapter counts two views besides the replies, hence n + 2.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 2);
		return replies;
	}

	@Test
	public void bellListsReceivedRepliesWhoseReadingClearsTheRedDot() throws IOException {
		signIn(102);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View dot = main.get().findViewById(R.id.iv_redDot);
		// User 102 has unread replies, so the red dot appears once the main screen has asked the
		// server.
		waitUntil(() -> dot.getVisibility() == View.VISIBLE);
		ShouDaoHuiFuActivity replies = replies(main, 3);
		ListView list = replies.findViewById(R.id.lv_news_pic);
		View newest = shown(list, 1);
		assertEquals("星星", text(newest, R.id.tv_nickname));
		assertEquals("顶一下（5楼）", text(newest, R.id.tv_content));
		assertEquals("回复： 新人报到，大家好", text(newest, R.id.tv_myhuifu));
		assertEquals("阿杰", text(shown(list, 2), R.id.tv_nickname));
		assertEquals("乐乐", text(shown(list, 3), R.id.tv_nickname));

		int sent = server.requests();
		pull(list, -400);
		waitLater(() -> "已经加载到最后".equals(ShadowToast.getTextOfLatestToast()));
		// A load more at the end sends exactly one request and leaves the count at 5, which is
		// three replies plus the two extra views.
		assertEquals(sent + 1, server.requests());
		assertEquals(5, list.getAdapter().getCount());
		// A new reply posted to topic 1 must arrive at the top after a refresh; its detail carries
		// a face token.
		post("http://api.example/edit.ashx",
				"{\"code\":\"20001\",\"topicId\":\"1\",\"userId\":\"103\",\"detail\":\"再顶#[face/png/face001.png]#\"}");
		pull(list, 500);
		waitLater(() -> list.getAdapter().getCount() == 6);
		TextView reply = shown(list, 1).findViewById(R.id.tv_content);
		assertEquals("再顶#[face/png/face001.png]#", reply.getText().toString());
		// The text keeps the raw token, and exactly one AnimatedImageSpan draws the face over it.
		assertEquals(1, ((Spanned) reply.getText()).getSpans(0, reply.length(), AnimatedImageSpan.class).length);

		list.performItemClick(shown(list, 2), 2, 0);
		Intent details = shadowOf(replies).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		// The item click passes the topic id under both the t_id and topicId extras.
		assertEquals("1", details.getStringExtra("t_id"));
		assertEquals("1", details.getStringExtra("topicId"));
		((RadioGroup) main.get().findViewById(R.id.rg_group)).getChildAt(0).performClick();
		View newsDot = main.get().findViewById(R.id.iv_redDot);
		// Back on tab 0, the news page's red dot clears because the replies have now been read.
		waitUntil(() -> newsDot.getVisibility() == View.GONE);
	}

	@Test
	public void replyToARemovedTopicSaysItIsGone() {
		signIn(104);
		// User 104's single reply belongs to a topic the server no longer holds.
		ShouDaoHuiFuActivity replies = replies(Robolectric.buildActivity(MainActivity.class).setup(), 1);
		ListView list = replies.findViewById(R.id.lv_news_pic);
		list.performItemClick(shown(list, 1), 1, 0);
		assertEquals("该贴已不存在", ShadowToast.getTextOfLatestToast());
		// Besides the toast, no screen is started.
		assertNull(shadowOf(replies).getNextStartedActivity());
	}

	@Test
	public void faceTokenInAMessageShowsAsItsAnimatedFace() {
		signIn(101);
		ListView home = messagesTab(3).get().findViewById(R.id.lv_message_home);
		Spanned desc = (Spanned) ((TextView) shown(home, 3).findViewById(R.id.tv_desc)).getText();
		AnimatedImageSpan[] faces = desc.getSpans(0, desc.length(), AnimatedImageSpan.class);
		assertEquals(1, faces.length);
		assertEquals(0, desc.getSpanStart(faces[0]));
		// The span covers the whole token, from 0 to its length of 24 characters.
		assertEquals("#[face/png/face003.png]#".length(), desc.getSpanEnd(faces[0]));
		AnimatedGifDrawable gif = (AnimatedGifDrawable) faces[0].getDrawable();
		assertEquals(32, gif.getBounds().width());
		// The face is drawn 32 pixels wide, and the pixel at the centre of its current frame is
		// fully opaque: the top 8 bits, the alpha, are 0xff.
		assertEquals(0xff, ((BitmapDrawable) gif.getCurrent()).getBitmap().getPixel(16, 16) >>> 24);
	}

	@Test
	public void severalSystemMessagesStillGiveOneSystemRowBeforeTheConversations() {
		signIn(101);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MessagePager pager = new MessagePager(activity);
		// Gson parses this JSON with single quotes because fromJson reads leniently.
		pager.messageHomeBean = new Gson().fromJson("{'List':{'SystemMsg':[{'Lb_title':'活动通知'},{'Lb_title':'欢迎加入'}],"
				+ "'FriendMsg':[{'Usr_nickname':'小雨','Lb_content':'你好','Lb_sender':'102'}]}}", MessageHomeBean.class);
		MessagePager.MyAdapter adapter = pager.new MyAdapter(activity);
		// Two system messages and one conversation give a count of 2: one system row, then one row
		// for the conversation. This adapter has no header.
		assertEquals(2, adapter.getCount());
		assertEquals("小雨", text(adapter.getView(1, null, new ListView(activity)), R.id.tv_name));
	}

	/** An error page in place of the message home, the red dot's answer and a delete's reply changes nothing. */
	@Test
	public void errorPageLeavesTheMessagesAsTheyWere() throws IOException {
		signIn(101);
		ActivityController<MainActivity> main = messagesTab(3);
		ListView home = main.get().findViewById(R.id.lv_message_home);
		// From here on every request, including the home reload on resume, the red dot check and
		// the delete, is answered with the error page.
		answerRequestsWith(ERROR_PAGE);
		main.pause().resume();
		SwipeLayout second = (SwipeLayout) shown(home, 3);
		swipe(second);
		second.findViewById(R.id.bt_delete).performClick();
		waitForReplies();
		// The error answers change nothing: the count stays 5, the swiped conversation is still
		// there, and no toast is shown.
		assertEquals(5, home.getAdapter().getCount());
		assertEquals("小雨", text(shown(home, 3), R.id.tv_name));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** A finger tapping the list at height y. */
	private static void tapAt(View list, float y) {
		// A down and an up 50 ms apart at x = 100, timed from the current uptime.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
	}

	/** Pulls the list down, a refresh that finds nothing; then a tap where its row 2 was, before the list settles. */
	private void refreshToNothingAndTapAnOldRow(ListView list, int requests) {
		// The height of row 2 is taken before the refresh, so the tap lands where that row was.
		float y = shown(list, 2).getTop() + 10;
		pull(list, 500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// asked holds the request bodies recorded so far; callers pass the total they expect by
		// this point.
		waitUntil(() -> asked.size() == requests);
		settle();
		tapAt(list, y);
		settle();
		// The refresh answered with no data empties the list, and the tap on the vanished row must
		// go through without error.
		assertEquals(0, rows(list));
	}

	/** A load more that fails with no network, and the time the list takes to be ready again. */
	private void loadMoreOffline(ListView list, int dy) throws IOException {
		// After the failed load more, the waits of 600 ms, two settles and one more second let the
		// failure handling and the list's delayed resets finish before the next pull.
		goOffline();
		pull(list, dy);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		settle();
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void systemMessagesLoadTheSamePageAgainAfterAFailureAndRefreshToNothing() throws IOException {
		signIn(101);
		MessageSystemActivity system = Robolectric.buildActivity(MessageSystemActivity.class).setup().get();
		ListView list = system.findViewById(R.id.lv_message_system);
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() >= 3);
		post("http://api.example/appapi.ashx",
				"{\"requestCode\":\"080002\",\"data\":{\"uid\":\"104\",\"fuid\":101,\"msg\":\"申请加您为好友\"}}");
		pull(list, 500);
		waitLater(() -> list.getAdapter().getCount() == 5);
		loadMoreOffline(list, -300);
		answerRequestsWith("{\"responseCode\":\"0\"}");
		pull(list, -300);
		waitLater(() -> asked.size() == 2);
		// The retry after the failure asks for page index 2 again, the page that failed.
		assertTrue(asked.toString(), asked.stream().anyMatch(b -> b.contains("\"pageindex\":\"2\"")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Four requests in all by the end of this refresh: the two page 2 loads above plus the
		// ones the refresh makes.
		refreshToNothingAndTapAnOldRow(list, 4);
		// an error page in place of the messages
		answerRequestsWith(ERROR_PAGE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		pull(list, 500);
		// The error page answering the refresh leaves the list empty as well.
		waitLater(() -> asked.size() == 6);
		settle();
		assertEquals(0, rows(list));
	}

	@Test
	public void receivedRepliesLoadTheSamePageAgainAfterAFailureAndRefreshToNothing() throws IOException {
		signIn(102);
		ShouDaoHuiFuActivity replies = replies(Robolectric.buildActivity(MainActivity.class).setup(), 3);
		ListView list = replies.findViewById(R.id.lv_news_pic);
		loadMoreOffline(list, -400);
		answerRequestsWith("{\"responseCode\":\"0\"}");
		pull(list, -400);
		waitLater(() -> !asked.isEmpty());
		// The replies list sends its page as the number 2, where the system list sends pageindex
		// as a String.
		assertTrue(asked.get(0), asked.get(0).contains("\"page\":2"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		refreshToNothingAndTapAnOldRow(list, 2);
	}

	@Test
	public void chatKeepsAFailedTextAndShowsEachReloadWhole() throws IOException {
		signIn(101);
		Intent intent = new Intent(app, MessageChatActivity.class).putExtra("chatfuid", "102");
		MessageChatActivity chat = chat(intent, 4);
		ListView list = chat.findViewById(R.id.lv_chat);
		EditText input = chat.findViewById(R.id.et_chat_info);
		// With the network off the send fails, and the typed text is put back in the input.
		goOffline();
		input.setText("在不在");
		chat.findViewById(R.id.sendChat).performClick();
		waitUntil(() -> "在不在".equals(input.getText().toString()));
		// a message whose sender has no avatar takes the row of the one before it
		answerRequestsWith("{\"responseCode\":\"1\",\"message\":\"发送成功\",\"List\":[{\"Lb_content\":\"换个话题\","
				+ "\"Lb_recipients\":\"101\",\"Lb_sender\":102}]}");
		chat.findViewById(R.id.sendChat).performClick();
		// A send whose answer carries a List shows that list in full in place of the old rows, so
		// only the one returned message remains.
		waitUntil(() -> list.getChildCount() == 1 && "换个话题".equals(text(shown(list, 0), R.id.tv_receiveContent)));
		answerRequestsWith("{\"responseCode\":\"1\",\"message\":\"发送成功\",\"List\":[]}");
		input.setText("在吗");
		chat.findViewById(R.id.sendChat).performClick();
		waitUntil(() -> asked.size() == 4);
		settle();
		// An answer with an empty List leaves no rows at all.
		assertEquals(0, list.getChildCount());
		// an error page in place of the reply to a send, or to a load
		answerRequestsWith(ERROR_PAGE);
		input.setText("还在吗");
		chat.findViewById(R.id.sendChat).performClick();
		waitUntil(() -> "还在吗".equals(input.getText().toString()));
		// A second chat screen built from the same intent makes a load that also gets the error
		// page; the test passes if both error replies are handled without throwing.
		Robolectric.buildActivity(MessageChatActivity.class, intent).setup();
		waitUntil(() -> asked.size() == 6);
		settle();
	}
}

/*
 * Exercises replies in DetailsActivity and comments on floors in CommentDetails against the test
 * server. topic opens a topic with the extras a search result passes and waits until its title has
 * loaded. Each test then types, attaches pictures and sends. It checks both the floor list on
 * screen and what the server returns on later reads, the latter through storedPictures (code 10003
 * on topic 3). Topic 3 starts with three reply floors numbered from 2楼, so list index i shows
 * floor i + 2. Sending requires a signed-in user, a nickname, and ten seconds since the last send.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pririvel.lfcircle.utils.PrefUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Replies (DetailsActivity's composer, 20001) and floor comments (CommentDetails, 10004 / 20002). */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest extends ComposerTestBase {

	/**
	 * The face code exactly as it appears in sent text, stored text and displayed text.
	 */
	private static final String FACE = "#[face/png/face002.png]#";

	/** Topic `topicId` as a search result opens it (t_id, topicId, author), loaded. */
	private DetailsActivity topic(String themeId, String topicId, String author) {
		// The topic's theme id, its topic id and its author's user id are passed under the keys a
		// search result uses.
		Intent intent = new Intent(app, DetailsActivity.class)
				.putExtra("t_id", themeId).putExtra("topicId", topicId).putExtra("userId", author);
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		// The topic loads asynchronously, and a non-empty title marks it as loaded.
		waitUntil(() -> text(details, R.id.tv_topictitle).length() > 0);
		return details;
	}

	/** The pictures of floor `i` of topic 3 as the server serves them to every later read. */
	private List<Bitmap> storedPictures(int i) throws IOException {
		// Reads topic 3 afresh on every call. Index i counts postsList entries, so 3 is the floor
		// added after the three existing ones.
		return served(post("http://forum.example/Data.ashx", "{\"code\":\"10003\",\"topicId\":\"3\"}")
				.getAsJsonArray("postsList").get(i).getAsJsonObject().getAsJsonArray("contentList"));
	}

	private void type(DetailsActivity details, String text) {
		EditText comment = (EditText) details.findViewById(R.id.et_comment);
		comment.setText(text);
		// Putting the cursor at the end makes any later face insertion follow the typed text.
		comment.setSelection(comment.length());
	}

	@Test
	public void replyWithAFaceAndTwoPicturesShowsTheNewFloorAtTheEnd() throws Exception {
		signIn(102);
		DetailsActivity details = topic("3", "3", "103");
		assertEquals(3, floorCount(details));
		type(details, "我也过了");
		faces(details, 2, 5, -1);
		fromCamera(details, photo("red.jpg", 40, 30, Color.RED));
		fromGallery(details, photo("green.jpg", 50, 30, Color.GREEN));
		assertEquals(View.VISIBLE, details.findViewById(R.id.ll_delete_photo2).getVisibility());
		assertEquals(Color.RED & 0xf0f0f0, thumbnail(details, R.id.iv_photo_sendmblog1) & 0xf0f0f0);
		assertEquals(Color.GREEN & 0xf0f0f0, thumbnail(details, R.id.iv_photo_sendmblog2) & 0xf0f0f0);
		details.findViewById(R.id.btn_send).performClick();
		// The new reply is appended as a fourth floor, without a reload from the first page.
		waitUntil(() -> floorCount(details) == 4);

		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// After a successful send, the comment box is empty and the picture slots are cleared.
		assertEquals("", ((EditText) details.findViewById(R.id.et_comment)).getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.ll_delete_photo1).getVisibility());
		View row = floor(details, 3);
		// Index 3 is the fourth floor, so it is labelled 5楼 (3 + 2).
		assertEquals("5楼", text(row, R.id.tv_floornumber));
		assertEquals("小雨", text(row, R.id.tv_username));
		TextView reply = (TextView) row.findViewById(R.id.tv_floortopicdetail);
		assertEquals("我也过了" + FACE, reply.getText().toString());
		Spanned spanned = (Spanned) reply.getText();
		// The span search starts at offset 4, just after "我也过了", so it finds only the face drawn
		// as an image.
		assertEquals(1, spanned.getSpans(4, reply.length(), DynamicDrawableSpan.class).length);
		// With two pictures, the second picture row is shown and the third is hidden. Each picture
		// takes its own width.
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_lf2).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.ll_lf3).getVisibility());
		assertEquals(40, row.findViewById(R.id.iv_lf1).getLayoutParams().width);
		assertEquals(50, row.findViewById(R.id.iv_lf2).getLayoutParams().width);

		List<Bitmap> stored = storedPictures(3);
		assertEquals(2, stored.size());
		assertEquals(40, stored.get(0).getWidth());
		// Pixel (20, 15) lies inside both stored pictures, whose widths are 40 and 50.
		assertEquals(Color.RED & 0xf0f0f0, stored.get(0).getPixel(20, 15) & 0xf0f0f0);
		assertEquals(50, stored.get(1).getWidth());
		assertEquals(Color.GREEN & 0xf0f0f0, stored.get(1).getPixel(20, 15) & 0xf0f0f0);
		// The topic's author has a new reply to read.
		JsonObject replies = post("http://api.example/data.ashx", "{\"code\":\"10011\",\"userId\":\"103\",\"page\":1}");
		// The reply list for user 103, who wrote topic 3, has the new reply first, with its face
		// code intact.
		assertEquals("我也过了" + FACE, replies.getAsJsonArray("list").get(0).getAsJsonObject().get("content").getAsString());
	}

	@Test
	public void aFloorOpensWithAllItsCommentsAndItsPictureAndANewCommentShowsBackInTheTopic() throws Exception {
		signIn(102);
		DetailsActivity details = topic("1", "1", "102");
		// After one load-more, topic 1 holds 25 floors on screen.
		loadMore(details);
		waitUntil(() -> floorCount(details) == 25);
		ListView list = floors(details);
		// tv_plmore on the first floor shows that it has more comments than its preview lists.
		assertEquals(View.VISIBLE, floor(details, 0).findViewById(R.id.tv_plmore).getVisibility());
		// Item positions count the list's header views, so the first floor sits at
		// getHeaderViewsCount().
		list.performItemClick(floor(details, 0), list.getHeaderViewsCount(), 0);
		IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
		// The floor's comment screen is started for a result with request code 999.
		assertEquals(999, started.requestCode);
		CommentDetails first = Robolectric.buildActivity(CommentDetails.class, started.intent).setup().get();
		ListView comments = (ListView) first.findViewById(R.id.lv_comment);
		// The adapter holds one more row than the floor's three comments.
		waitUntil(() -> comments.getAdapter().getCount() == 1 + 3);

		// The second floor has post id 1002 and is labelled 3楼.
		list.performItemClick(floor(details, 1), list.getHeaderViewsCount() + 1, 1);
		started = shadowOf(details).getNextStartedActivityForResult();
		assertEquals("1002", started.intent.getStringExtra("postsId"));
		CommentDetails second = Robolectric.buildActivity(CommentDetails.class, started.intent).setup().get();
		TextView number = (TextView) second.findViewById(R.id.tv_floornumber);
		waitUntil(() -> "3楼".equals(number.getText().toString()));
		assertEquals("你好呀～（3楼）", text(second, R.id.tv_content));
		LinearLayout pictures = (LinearLayout) second.findViewById(R.id.ll_images);
		// The floor's single picture is a child of ll_images. Tapping it opens the comment picture
		// viewer with that one URL.
		assertEquals(1, pictures.getChildCount());
		pictures.getChildAt(0).performClick();
		Intent viewer = shadowOf(second).getNextStartedActivity();
		assertEquals(DetailsCommentViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
		ArrayList<String> urls = viewer.getStringArrayListExtra("Commentdlist");
		assertEquals(1, urls.size());
		assertTrue(urls.get(0).startsWith("http://img.example/"));

		((EditText) second.findViewById(R.id.et_comment)).setText("说得好" + FACE);
		second.findViewById(R.id.btn_send).performClick();
		ListView secondComments = (ListView) second.findViewById(R.id.lv_comment);
		// The new comment adds a second row to the comment list.
		waitUntil(() -> secondComments.getAdapter().getCount() == 1 + 1);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		View comment = row(secondComments, 0);
		// The comment row shows the commenter's nickname, then ": ", then the text with its face
		// code.
		assertEquals("小雨: 说得好" + FACE, text(comment, R.id.tv_comment_content));
		// Result code 100 with sendok set to true is what tells DetailsActivity that a comment was
		// sent.
		assertEquals(100, shadowOf(second).getResultCode());
		Intent result = shadowOf(second).getResultIntent();
		assertTrue(result.getBooleanExtra("sendok", false));

		second.finish();
		// Activities built separately under Robolectric do not pass results to each other, so the
		// test delivers the comment screen's result to the topic by hand.
		shadowOf(details).receiveResult(started.intent, 100, result);
		// The first comment preview of that floor appears once the topic has handled the result.
		waitUntil(() -> floor(details, 1).findViewById(R.id.tv_plcontent1).getVisibility() == View.VISIBLE);
		View row = floor(details, 1);
		assertEquals("3楼", text(row, R.id.tv_floornumber));
		// Floor 26楼 at index 24 shows that all 25 loaded floors are still there after the update.
		assertEquals("26楼", text(floor(details, 24), R.id.tv_floornumber));
		// The preview uses a full-width colon and a trailing space, unlike the ": " on the comment
		// screen.
		assertEquals("小雨： ", text(row, R.id.tv_pluser1));
		assertEquals("说得好" + FACE + " ", text(row, R.id.tv_plcontent1));
	}

	@Test
	public void aReplyAfterAJumpToTheLastPageShowsTheNewFloorAtItsEnd() {
		signIn(102);
		DetailsActivity details = topic("1", "1", "102");
		details.findViewById(R.id.bt_menu).performClick();
		// Grid item 2 of the menu popup opens the jump-to-page input.
		tap((GridView) latestPopup().getContentView().findViewById(R.id.gridview), 2);
		((EditText) details.findViewById(R.id.et_tiaozhuan)).setText("2");
		details.findViewById(R.id.btn_tiaozhuan).performClick();
		// Page 2 of topic 1 holds five floors, 22楼 to 26楼.
		waitUntil(() -> floorCount(details) == 5);
		floors(details).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		type(details, "末页回复");
		details.findViewById(R.id.btn_send).performClick();
		// The reply is appended as 27楼 at index 5, and 22楼 stays first, so the page was not
		// reloaded from the start.
		waitUntil(() -> floorCount(details) == 6);
		assertEquals("22楼", text(floor(details, 0), R.id.tv_floornumber));
		assertEquals("27楼", text(floor(details, 5), R.id.tv_floornumber));
		assertEquals("末页回复", text(floor(details, 5), R.id.tv_floortopicdetail));
	}

	@Test
	public void anotherUsersReplyAddsNoAuthorsFloorAndInReverseOrderAReplyShowsFirst() throws Exception {
		signIn(102);
		DetailsActivity details = topic("3", "3", "103");
		// louzhuoff filters the list down to the author's floors, which is one floor for topic 3.
		details.findViewById(R.id.louzhuoff).performClick();
		waitUntil(() -> floorCount(details) == 1);
		type(details, "楼主好");
		// User 102 is not topic 3's author (103), so the new reply must not appear while the list
		// is filtered.
		details.findViewById(R.id.btn_send).performClick();
		waitForToast("回复成功");
		// Settling twice gives any reload started by the send time to finish before the count is
		// checked.
		settle();
		settle();
		assertEquals(1, floorCount(details));

		details.findViewById(R.id.louzhuon).performClick();
		// Clearing the filter shows all four floors, including the reply just sent.
		waitUntil(() -> floorCount(details) == 4);
		details.findViewById(R.id.bt_menu).performClick();
		// Grid item 4 of the menu reverses the order, so the highest floor, 5楼, comes first.
		tap((GridView) latestPopup().getContentView().findViewById(R.id.gridview), 4);
		waitUntil(() -> "5楼".equals(text(floor(details, 0), R.id.tv_floornumber)));
		freshApp();
		type(details, "倒序回复");
		details.findViewById(R.id.btn_send).performClick();
		// In reverse order the new floor 6楼 shows at the top. The list holds five floors, ending
		// with 2楼.
		waitUntil(() -> "6楼".equals(text(floor(details, 0), R.id.tv_floornumber)));
		settle();
		assertEquals(5, floorCount(details));
		assertEquals("2楼", text(floor(details, 4), R.id.tv_floornumber));
	}

	@Test
	public void viewingTheTopicsPictureLeavesAnAttachedGalleryPhotoOnDisk() throws Exception {
		// The test is not signed in. It only attaches a gallery photo and views the topic's
		// picture.
		ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class,
				new Intent(app, DetailsActivity.class).putExtra("t_id", "1").putExtra("topicId", "1").putExtra("userId", "102")).setup();
		DetailsActivity details = controller.get();
		waitUntil(() -> text(details, R.id.tv_topictitle).length() > 0);
		String path = photo("mine.jpg", 50, 30, Color.GREEN);
		fromGallery(details, path);
		details.findViewById(R.id.iv_iv2).performClick();
		IntentForResult viewer = shadowOf(details).getNextStartedActivityForResult();
		// The picture viewer returns result code 11 to the topic.
		shadowOf(details).receiveResult(viewer.intent, 11, new Intent());
		controller.pause().stop().destroy();
		// Neither viewing the picture nor destroying the activity deletes the attached gallery
		// file.
		assertTrue(new File(path).exists());
	}

	@Test
	public void sendNeedsASignInANicknameAndTenSecondsSinceTheLastSend() {
		DetailsActivity signedOut = topic("3", "3", "103");
		type(signedOut, "你好");
		// Sending while signed out opens LoginActivity and finishes the topic screen.
		signedOut.findViewById(R.id.btn_send).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
		assertTrue(signedOut.isFinishing());

		signIn(102);
		PrefUtils.setString(app, "usernickname", "");
		DetailsActivity noNickname = topic("3", "3", "103");
		type(noNickname, "你好");
		noNickname.findViewById(R.id.btn_send).performClick();
		assertEquals("用户昵称不能为空，请及时设置", ShadowToast.getTextOfLatestToast());

		signIn(102);
		DetailsActivity details = topic("3", "3", "103");
		type(details, "第一条");
		details.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> floorCount(details) == 4);
		// Lets the first send complete, so the request count below covers it.
		settle();
		int requests = server.requests();
		type(details, "第二条");
		details.findViewById(R.id.btn_send).performClick();
		// A second send right after the first is refused within ten seconds. No request is made,
		// and the typed text stays in the box.
		assertEquals("发表太频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(requests, server.requests());
		assertEquals("第二条", ((EditText) details.findViewById(R.id.et_comment)).getText().toString());
	}

	@Test
	public void aFourthPictureIsRefusedAndRemovingAPictureRemovesThatPicture() throws Exception {
		signIn(102);
		DetailsActivity details = topic("3", "3", "103");
		type(details, "四张图");
		fromCamera(details, photo("a.jpg", 40, 30, Color.RED));
		fromGallery(details, photo("b.jpg", 50, 30, Color.GREEN));
		fromCamera(details, photo("c.jpg", 60, 30, Color.BLUE));
		// With three slots filled, a fourth attach from the camera button is refused with a toast.
		details.findViewById(R.id.iv_xj_sendmblog).performClick();
		assertEquals("最多支持上传3张图片", ShadowToast.getTextOfLatestToast());
		// Removing slot 2 drops the 50-wide picture and frees slot 2 without shifting slot 3.
		details.findViewById(R.id.ll_delete_photo2).performClick();
		// A file that is no picture takes no slot, and its entries go.
		fromGallery(details, notAPicture());
		assertEquals(View.GONE, details.findViewById(R.id.ll_delete_photo2).getVisibility());
		// The 70-wide picture fills the free slot 2 and is then removed, so 40 and 60 are sent in
		// slot order.
		fromGallery(details, photo("d.jpg", 70, 30, Color.YELLOW));
		assertEquals(View.VISIBLE, details.findViewById(R.id.ll_delete_photo2).getVisibility());
		details.findViewById(R.id.ll_delete_photo2).performClick();
		details.findViewById(R.id.btn_send).performClick();
		waitUntil(() -> floorCount(details) == 4);

		View row = floor(details, 3);
		assertEquals(View.GONE, row.findViewById(R.id.ll_lf3).getVisibility());
		assertEquals(40, row.findViewById(R.id.iv_lf1).getLayoutParams().width);
		assertEquals(60, row.findViewById(R.id.iv_lf2).getLayoutParams().width);
		List<Bitmap> stored = storedPictures(3);
		assertEquals(2, stored.size());
		assertEquals(40, stored.get(0).getWidth());
		assertEquals(60, stored.get(1).getWidth());
	}
}

/*
 * Drives the topic composer end to end under Robolectric against the test server. A topic is
 * written in SendTopicActivity, either directly through compose or from ErshouActivity's publish
 * button. Pictures are attached through the camera and gallery helpers, and the topic is sent with
 * the tv_right button. The tests then check what search (10018) and the topic page (10003) return
 * through stored. Sending finishes the composer asynchronously, so each test waits on isFinishing
 * before it reads anything back from the server.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pririvel.lfcircle.base.impl.CirclePagerNet.ErshouActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.pririvel.lfcircle.sendPic.SendTopicActivity;

/** New topics (SendTopicActivity, 20000), found by search (10018) and read in DetailsActivity. */
@RunWith(RobolectricTestRunner.class)
public class PostTopicTest extends ComposerTestBase {

	/**
	 * Builds the composer on its own and fills in the title and the body. The cursor is moved to
	 * the end of the body so that anything inserted later at the cursor lands after the typed
	 * text.
	 */
	private SendTopicActivity compose(String title, String text) {
		SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class).setup().get();
		((EditText) send.findViewById(R.id.et_publish_title)).setText(title);
		EditText body = (EditText) send.findViewById(R.id.et_putin_sendmblog);
		body.setText(text);
		body.setSelection(body.length());
		return send;
	}

	/** The stored topic whose title is `title`, as search (10018) and the topic page (10003) give it. */
	private JsonObject stored(String title) throws Exception {
		// The search must return exactly one hit for the title, so the assertion fails if the same
		// title was stored twice or not at all.
		JsonArray found = post("http://search.example/Data.ashx",
				"{\"code\":\"10018\",\"searchType\":\"1\",\"searchText\":\"" + title + "\"}").getAsJsonArray("list");
		assertEquals(1, found.size());
		String id = found.get(0).getAsJsonObject().get("id").getAsString();
		// The topic page's topData carries contentList, whose entries hold the text and then one
		// entry per picture.
		return post("http://forum.example/Data.ashx", "{\"code\":\"10003\",\"topicId\":\"" + id + "\"}").getAsJsonObject("topData");
	}

	@Test
	public void aNewTopicWithAFaceAndPicturesIsStoredFoundBySearchAndRead() throws Exception {
		signIn(103);
		ErshouActivity ershou = Robolectric.buildActivity(ErshouActivity.class).setup().get();
		ershou.findViewById(R.id.ib_list_topic_publish).performClick();
		SendTopicActivity send = next(ershou, SendTopicActivity.class);
		((EditText) send.findViewById(R.id.et_publish_title)).setText("周末开黑组队");
		EditText body = (EditText) send.findViewById(R.id.et_putin_sendmblog);
		body.setText("有人一起吗");
		body.setSelection(body.length());
		faces(send, 1);
		fromCamera(send, photo("red.jpg", 40, 30, Color.RED));
		fromGallery(send, photo("green.jpg", 50, 30, Color.GREEN));
		// The mask drops the alpha byte and the low four bits of each colour channel, so JPEG
		// rounding cannot fail the check. For example, Color.RED 0xFFFF0000 masks to 0xF00000, and
		// so does a decoded 0xFFFE0102.
		assertEquals(Color.RED & 0xf0f0f0, thumbnail(send, R.id.iv_photo_sendmblog1) & 0xf0f0f0);
		assertEquals(Color.GREEN & 0xf0f0f0, thumbnail(send, R.id.iv_photo_sendmblog2) & 0xf0f0f0);
		// The gallery picture's preview is scaled to its own size, not to the camera photo's.
		assertEquals(50, ((BitmapDrawable) send.findViewById(R.id.iv_photo_sendmblog2).getBackground()).getBitmap().getWidth());
		// tv_right is the composer's send button, and its request completes asynchronously.
		send.findViewById(R.id.tv_right).performClick();
		waitUntil(send::isFinishing);
		// Result code 222 together with the success toast marks a completed send.
		assertEquals(222, shadowOf(send).getResultCode());
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.et_search)).setText("开黑");
		search.findViewById(R.id.btn_searchtopic).performClick();
		ListView found = (ListView) search.findViewById(R.id.lv_searchpasterlist);
		waitUntil(() -> found.getAdapter() != null);
		assertEquals(1, found.getAdapter().getCount());
		tap(found, 0);
		DetailsActivity details = next(search, DetailsActivity.class);
		TextView title = (TextView) details.findViewById(R.id.tv_topictitle);
		waitUntil(() -> title.length() > 0);
		assertEquals("周末开黑组队", title.getText().toString());
		assertEquals("阿杰", text(details, R.id.tv_username));
		TextView text = (TextView) details.findViewById(R.id.tv_topicdetail);
		assertEquals("有人一起吗#[face/png/face001.png]#\n", text.getText().toString());
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), DynamicDrawableSpan.class).length);
		// The picture slots take the widths of the pictures sent, 40 and 50. The third slot is
		// hidden because only two pictures were attached.
		assertEquals(40, details.findViewById(R.id.iv_iv1).getLayoutParams().width);
		assertEquals(50, details.findViewById(R.id.iv_iv2).getLayoutParams().width);
		assertEquals(View.GONE, details.findViewById(R.id.iv_iv3).getVisibility());

		// Pixel (20, 15) is the centre of the 40×30 picture and (25, 15) is the centre of the
		// 50×30 one.
		List<Bitmap> pictures = served(stored("周末开黑组队").getAsJsonArray("contentList"));
		assertEquals(2, pictures.size());
		assertEquals(Color.RED & 0xf0f0f0, pictures.get(0).getPixel(20, 15) & 0xf0f0f0);
		assertEquals(Color.GREEN & 0xf0f0f0, pictures.get(1).getPixel(25, 15) & 0xf0f0f0);
	}

	@Test
	public void anEmptyTitleIsRefusedAndRemovingAPictureRemovesThatPicture() throws Exception {
		signIn(103);
		SendTopicActivity send = compose(" ", "只有内容");
		send.findViewById(R.id.tv_right).performClick();
		assertEquals("标题或内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requests());

		((EditText) send.findViewById(R.id.et_publish_title)).setText("三张图留两张");
		// The three pictures fill slots 1 to 3 with widths 40, 50 and 60.
		fromCamera(send, photo("a.jpg", 40, 30, Color.RED));
		fromGallery(send, photo("b.jpg", 50, 30, Color.GREEN));
		fromCamera(send, photo("c.jpg", 60, 30, Color.BLUE));
		// Removing slot 2 frees it without shifting the others, so the next picture, 70 wide,
		// fills slot 2 while the 60-wide picture stays in slot 3.
		send.findViewById(R.id.ll_delete_photo2).performClick();
		fromGallery(send, photo("d.jpg", 70, 30, Color.YELLOW));
		assertEquals(View.VISIBLE, send.findViewById(R.id.ll_delete_photo2).getVisibility());
		send.findViewById(R.id.ll_delete_photo3).performClick();
		send.findViewById(R.id.tv_right).performClick();
		waitUntil(send::isFinishing);

		JsonArray contents = stored("三张图留两张").getAsJsonArray("contentList");
		assertEquals("只有内容", contents.get(0).getAsJsonObject().get("content").getAsString());
		List<Bitmap> pictures = served(contents);
		assertEquals(2, pictures.size());
		assertEquals(40, pictures.get(0).getWidth());
		assertEquals(70, pictures.get(1).getWidth());
		// Entry 0 of contentList is the text, so entry 2 is the second picture. Its width is
		// stored as the string "70".
		assertEquals("70", contents.get(2).getAsJsonObject().getAsJsonObject("imageList").get("ImageWidth").getAsString());
	}

	@Test
	public void aPictureThatCannotBeShownTakesNoSlotAndIsNotSent() throws Exception {
		signIn(103);
		SendTopicActivity send = compose("坏图不占位", "两张图");
		fromCamera(send, photo("a.jpg", 40, 30, Color.RED));
		fromGallery(send, photo("b.jpg", 50, 30, Color.GREEN));
		// This gives slots of widths 40, 50 and 60. Removing slot 2 then drops the 50-wide
		// picture.
		fromCamera(send, photo("c.jpg", 60, 30, Color.BLUE));
		send.findViewById(R.id.ll_delete_photo2).performClick();
		// A file that cannot be decoded takes no slot, so slot 2 stays hidden.
		fromGallery(send, notAPicture());
		assertEquals(View.GONE, send.findViewById(R.id.ll_delete_photo2).getVisibility());
		// The 70-wide picture fills slot 2 and is then removed, which leaves 40 and 60 to be sent.
		fromGallery(send, photo("d.jpg", 70, 30, Color.YELLOW));
		send.findViewById(R.id.ll_delete_photo2).performClick();
		send.findViewById(R.id.tv_right).performClick();
		waitUntil(send::isFinishing);

		List<Bitmap> pictures = served(stored("坏图不占位").getAsJsonArray("contentList"));
		assertEquals(2, pictures.size());
		assertEquals(40, pictures.get(0).getWidth());
		assertEquals(60, pictures.get(1).getWidth());
	}

	@Test
	public void aReplyThatIsNoJsonIsAFailedSendAndTheScreenStaysUsable() throws Exception {
		signIn(103);
		SendTopicActivity send = compose("网关出错", "发不出去");
		View loading = send.findViewById(R.id.rl_loading_view);
		// Both an error page and an empty body must be treated as a failed send.
		for (String reply : new String[] { ERROR_PAGE, "" }) {
			answerRequestsWith(reply);
			// Moves time on so that the interval required between sends does not refuse the click.
			tenSecondsLater();
			// Clearing the toast means a toast left over from the first pass cannot satisfy the
			// check in the second pass.
			ShadowToast.reset();
			send.findViewById(R.id.tv_right).performClick();
			// The loading view appears at once and must be gone again once the failed reply has
			// been handled.
			assertEquals(View.VISIBLE, loading.getVisibility());
			waitUntil(() -> loading.getVisibility() == View.GONE);
			assertEquals("网络异常，提交失败", ShadowToast.getTextOfLatestToast());
			// The composer stays open, so the user can send again.
			assertEquals(false, send.isFinishing());
		}
	}
}

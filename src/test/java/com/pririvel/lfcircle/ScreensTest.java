/*
 * Checks that the app's screens start and that a few shared screen behaviours work. open builds an
 * Intent from alternating key and value arguments, starts the screen through Robolectric, and
 * asserts that one view of its layout exists. The tests cover opening every screen with the extras
 * its callers give, offline saving of a long-pressed picture from three picture viewers, and the
 * titles of the main screen's tab pages.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.pririvel.lfcircle.base.impl.CirclePagerNet.ErshouActivity;
import com.pririvel.lfcircle.domain.TopicDetailsBean;
import com.pririvel.lfcircle.domain.TopicListBean;

import java.io.IOException;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.pririvel.lfcircle.sendPic.SendTopicActivity;
import cn.pririvel.lfcircle.sendPic.ShowPhotoActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServerTestBase {

	/** Opens the screen with the extras its callers give and checks a view of its layout. */
	private Activity open(Class<? extends Activity> screen, int viewId, Object... extras) {
		// Extras are passed as key and value pairs, with keys at even indices. An odd number of
		// arguments makes extras[i + 1] throw.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			// The branch chooses the putExtra overload. Integers stay int extras, and Strings stay
			// string extras. Anything else, such as an ArrayList or a bean, is put as
			// Serializable, and a null value also ends up there.
			if (value instanceof Integer) {
				intent.putExtra((String) extras[i], (Integer) value);
			} else if (value instanceof String) {
				intent.putExtra((String) extras[i], (String) value);
			} else {
				intent.putExtra((String) extras[i], (Serializable) value);
			}
		}
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The screen's simple name is the failure message, so a failing assertion names the screen
		// that lacks the view.
		assertNotNull(screen.getSimpleName(), activity.findViewById(viewId));
		return activity;
	}

	@Test
	public void everyScreenOpens() {
		ArrayList<String> pictures = new ArrayList<String>(Arrays.asList("http://img.example/a.png"));
		// Gson accepts this lenient JSON, with unquoted keys and single quotes, and yields list
		// data items with one picture, which become the viewers' dlist extra.
		ArrayList<Object> topicPictures = new ArrayList<Object>(new Gson().fromJson(
				"{topicList:{dataList:[{imageList:[{bigImage:'http://img.example/a.png'}]}]}}",
				TopicListBean.class).topicList.dataList);
		open(MainActivity.class, R.id.rg_group);
		open(LoginActivity.class, R.id.et_phone);
		open(SearchActivity.class, R.id.search_cancle);
		open(SearchActivity2.class, R.id.search_cancle);
		open(ShouDaoHuiFuActivity.class, R.id.lv_news_pic);
		open(DetailsActivity.class, R.id.ib_details_arrows_left, "t_id", "1", "topicId", "1", "userId", "102");
		open(DetailsViewPagerActivity.class, R.id.viewPager, "Detailsdlist", pictures, "index", 0);
		open(DetailsCommentViewPagerActivity.class, R.id.viewPager, "Commentdlist", pictures, "index", 0);
		open(DeatilsViewPagerActivity.class, R.id.viewPager, "Detailsdlist", pictures);
		open(DeatilsCommentViewPagerActivity.class, R.id.viewPager, "Commentdlist", pictures);
		open(ViewPagerListActivity.class, R.id.viewPager, "dlist", topicPictures, "mPosition", 0);
		open(TopicViewPagerListActivity.class, R.id.viewPager, "dlist", topicPictures, "mPosition", 0);
		open(ReportActivity.class, R.id.rg_report, "bean", new TopicDetailsBean(), "t_id", "1", "topicid", "1");
		open(CommentDetails.class, R.id.lv_comment, "T_ID", "1", "topicId", "1", "postsId", "1", "P_tab", "1");
		// F_friend is given as an Integer, so it goes in as an int extra.
		open(FriendMain.class, R.id.iv_houtui, "F_friend", 103);
		open(MyTopic.class, R.id.lv_mytopic, "userId", "102");
		open(MessageChatActivity.class, R.id.lv_chat, "chatfuid", "103", "Usr_nickname", "阿杰");
		open(MessageSystemActivity.class, R.id.lv_message_system);
		open(SettingActivity.class, R.id.wifisplitbutton);
		open(ModifyPasswordActivity.class, R.id.et_pwd);
		open(MyLedouActivity.class, R.id.lv_ledou);
		open(FindDetailActivity.class, R.id.news_detail_wv, "url", "http://app.example/find/1", "title", "发现");
		open(NewVideoDetailActivity.class, R.id.news_detail_wv, "url", "http://app.example/video/1");
		open(NewPicDetailActivity.class, R.id.news_detail_wv, "picurl", "http://app.example/pic/1");
		open(FindPaiHangActivity.class, R.id.ll_chengjiu);
		open(FindCJPaiHangActivity.class, R.id.lv_paihang);
		open(FindDJPaiHangActivity.class, R.id.lv_paihang);
		open(FindXHPaiHangActivity.class, R.id.lv_paihang);
		open(YuLeDetailActivity.class, R.id.news_detail_wv, "gid", "1", "url", "http://game.example/play/1?u===102#");
		open(MakePropStoreActivity.class, R.id.lv_prop, "Frindid", "103");
		open(ErshouActivity.class, R.id.ib_list_topic_publish);
		open(SendTopicActivity.class, R.id.tv_left);
		open(ShowPhotoActivity.class, R.id.iv_showphoto);
	}

	@Test
	public void aLongPressOnAPictureOffersItsSavingWhichTellsWhenItFails() throws IOException {
		ArrayList<String> pictures = new ArrayList<String>(Arrays.asList("http://img.example/a.png"));
		// Offline, saving the picture fails, which is the case this test checks.
		goOffline();
		for (Activity viewer : new Activity[] {
				open(DetailsViewPagerActivity.class, R.id.viewPager, "Detailsdlist", pictures, "index", 0),
				open(DetailsCommentViewPagerActivity.class, R.id.viewPager, "Commentdlist", pictures, "index", 0),
				open(TopicViewPagerListActivity.class, R.id.viewPager, "dlist", new ArrayList<Object>(new Gson().fromJson(
						"{topicList:{dataList:[{imageList:[{bigImage:'http://img.example/a.png'}]}]}}",
						TopicListBean.class).topicList.dataList), "mPosition", 0) }) {
			// a finger held on the picture past the long-press time, then lifted
			View page = ((ViewPager) viewer.findViewById(R.id.viewPager)).getChildAt(0);
			// The down event and the up event share the down time t. Idling 600 ms in between
			// holds the finger past Android's default 500 ms long-press timeout.
			long t = SystemClock.uptimeMillis();
			page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10, 10, 0));
			shadowOf(Looper.getMainLooper()).idle();
			// A long press must not close the viewer the way a tap might.
			assertFalse(viewer.getClass().getSimpleName(), viewer.isFinishing());
			// Clearing the toast means only the toast from this save can satisfy the wait that
			// follows.
			ShadowToast.reset();
			// The popup that the long press opens offers tv_download, which tries to save the
			// picture.
			latestPopup().getContentView().findViewById(R.id.tv_download).performClick();
			waitForToast("请检查手机网络或内存");
		}
	}

	@Test
	public void mainScreenShowsEachTabPageWithItsTitle() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.rg_group);
		FrameLayout pages = (FrameLayout) activity.findViewById(R.id.fl_pager);
		String[] titles = { "资讯", "发现", "消息", "娱乐" };
		// Clicking tab i shows its page as the first child of fl_pager, with the title at
		// titles[i].
		for (int i = 0; i < titles.length; i++) {
			tabs.getChildAt(i).performClick();
			assertEquals(titles[i], text(pages.getChildAt(0), R.id.tv_title));
		}
	}
}

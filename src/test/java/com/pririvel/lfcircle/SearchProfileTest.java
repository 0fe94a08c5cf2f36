/*
 * Robolectric tests of topic and user search, a user's profile screen and his topic list, run
 * against ServerTestBase's in-process server with its seeded users 101 to 105. Each screen is
 * built directly or from the intent that a click started. Replies arrive off the main thread, so
 * every check that depends on the server first calls waitUntil, which runs the main looper until
 * the view or toast it needs appears. The buttons helper turns the visibility of the profile's
 * buttons into a five-digit string, so that sign-in and friendship states can be compared in one
 * assertion.
 */
package com.pririvel.lfcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Search, a user's profile page with its friend buttons, and his topics. */
@RunWith(RobolectricTestRunner.class)
public class SearchProfileTest extends ServerTestBase {

	/**
	 * Goes through the main screen's search button, so the test also checks that it starts
	 * SearchActivity; next fails if some other screen was started.
	 */
	private SearchActivity openSearch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ib_search_news).performClick();
		return next(main, SearchActivity.class);
	}

	private ListView search(Activity activity, String text, int button, int list) {
		((EditText) activity.findViewById(R.id.et_search)).setText(text);
		activity.findViewById(button).performClick();
		ListView lv = (ListView) activity.findViewById(list);
		// Returns once the list has any adapter or any toast is shown. An adapter left by an
		// earlier search satisfies this at once, so callers that search again reset toasts and
		// then wait for the expected toast themselves.
		waitUntil(() -> lv.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
		return lv;
	}

	/**
	 * Returns null when the tap started no activity, which the removed-topic case relies on.
	 */
	private static Intent click(ListView lv, int position) {
		tap(lv, position);
		return shadowOf((Activity) lv.getContext()).getNextStartedActivity();
	}

	private FriendMain profile(int uid) {
		Intent intent = new Intent(app, FriendMain.class).putExtra("F_friend", uid);
		FriendMain page = Robolectric.buildActivity(FriendMain.class, intent).setup().get();
		// The nickname stays empty until the profile reply has been applied, so a non-empty
		// nickname marks the page as loaded.
		waitUntil(() -> text(page, R.id.tv_personmainnick).length() > 0);
		return page;
	}

	/** Which of 加好友, 聊天, 砸道具, the menu and the bar holding add and chat show. */
	private static String buttons(Activity page) {
		// The digits follow the id order below: "01011" means that chat, the menu and the bar
		// show, while add and prop are hidden.
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] {R.id.btn_addfriend, R.id.btn_chat, R.id.btn_prop, R.id.iv_menu, R.id.rl_addandchat}) {
			sb.append(page.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
		}
		return sb.toString();
	}

	private String clickAndToast(View button) {
		// Earlier toasts are cleared first; otherwise the wait below would end on a stale toast
		// and return its text.
		ShadowToast.reset();
		button.performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void searchListsTopicsAndUsersAndOpensThem() {
		SearchActivity activity = openSearch();
		ListView topics = search(activity, "攻略", R.id.btn_searchtopic, R.id.lv_searchpasterlist);
		assertEquals(1, topics.getAdapter().getCount());
		View row = row(topics, 0);
		assertEquals("阿杰", text(row, R.id.tv_username));
		assertEquals("LV.5", text(row, R.id.tv_userlevel));
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_genderpic).getVisibility());
		assertEquals("游戏攻略", text(row, R.id.tv_themename));
		assertEquals("2024-05-03 20:15", text(row, R.id.tv_time));
		assertEquals("第五关怎么过？求攻略", text(row, R.id.tv_searchpastertitle));
		Intent details = click(topics, 0);
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		// Both topic extras carry the id as a string, and userId carries the author's id, for
		// topic 3 by user 103.
		assertEquals("3", details.getStringExtra("t_id"));
		assertEquals("3", details.getStringExtra("topicId"));
		assertEquals("103", details.getStringExtra("userId"));

		ListView users = search(activity, "星", R.id.btn_searchuser, R.id.lv_searchuserlist);
		assertEquals(View.VISIBLE, users.getVisibility());
		// Showing one result list hides the other, so only the latest kind of search is visible.
		assertEquals(View.GONE, topics.getVisibility());
		assertEquals(1, users.getAdapter().getCount());
		assertEquals("星星", text(row(users, 0), R.id.tv_username));
		assertEquals("LV.15", text(row(users, 0), R.id.tv_userlevel));
		Intent friend = click(users, 0);
		assertEquals(FriendMain.class.getName(), friend.getComponent().getClassName());
		// The user row opens FriendMain with the uid as an int extra, unlike the string ids that
		// DetailsActivity receives.
		assertEquals(105, friend.getIntExtra("F_friend", 0));

		activity.findViewById(R.id.search_cancle).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherSearchScreenShowsEachTopicWithItsAuthorsAvatar() {
		SearchActivity2 activity = Robolectric.buildActivity(SearchActivity2.class).setup().get();
		ListView topics = search(activity, "攻略", R.id.btn_searchtopic, R.id.lv_searchpasterlist);
		ImageView avatar = (ImageView) row(topics, 0).findViewById(R.id.iv_userpic);
		// Checks only the prefix of the URI that the image loader is fetching for the avatar of
		// author 103.
		assertTrue(ImageLoader.getInstance().getLoadingUriForView(avatar).startsWith("http://img.example/head/103.png"));
		assertEquals("第五关怎么过？求攻略", text(row(topics, 0), R.id.tv_searchpastertitle));
		assertEquals("3", click(topics, 0).getStringExtra("topicId"));
	}

	@Test
	public void searchMistakesAndMisses() {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Two spaces count as empty. The toast is checked without waiting, and settle followed by
		// a request count of zero shows that no request left the app.
		search(activity, "  ", R.id.btn_searchuser, R.id.lv_searchuserlist);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(0, server.requests());
		ShadowToast.reset();
		ListView topics = search(activity, "没有这个", R.id.btn_searchtopic, R.id.lv_searchpasterlist);
		assertEquals("无此内容", ShadowToast.getTextOfLatestToast());
		// On a miss the topic list gets no adapter, because no earlier topic search ran on this
		// screen.
		assertNull(topics.getAdapter());
		ShadowToast.reset();
		// a removed topic is still found, but does not open
		ListView found = search(activity, "手办", R.id.btn_searchtopic, R.id.lv_searchpasterlist);
		// The removed topic's row is listed, yet tapping it starts no activity and only shows a
		// toast.
		assertNull(click(found, 0));
		assertEquals("该贴已不存在", ShadowToast.getTextOfLatestToast());
		// a miss hides the earlier results, whose rows the answer has replaced
		ShadowToast.reset();
		search(activity, "没有这个", R.id.btn_searchtopic, R.id.lv_searchpasterlist);
		// The list already has an adapter from the previous search, so search returned at once;
		// the toast marks that the miss has been handled.
		waitForToast("无此内容");
		assertEquals(View.GONE, found.getVisibility());
		ShadowToast.reset();
		ListView users = search(activity, "星", R.id.btn_searchuser, R.id.lv_searchuserlist);
		assertEquals(View.VISIBLE, users.getVisibility());
		search(activity, "没有这个人", R.id.btn_searchuser, R.id.lv_searchuserlist);
		waitForToast("无此内容");
		assertEquals(View.GONE, users.getVisibility());
	}

	@Test
	public void profileFromATopicShowsTheUser() {
		signIn(102);
		Intent intent = new Intent(app, DetailsActivity.class).putExtra("t_id", "2").putExtra("topicId", "5")
				.putExtra("userId", "105");
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		ListView floors = (ListView) details.findViewById(R.id.lv_floor);
		// A one-element array lets the lambda keep the first row view that has a username field.
		// The wait ends once that view names 星星, the author of topic 5.
		TextView[] author = new TextView[1];
		waitUntil(() -> {
			for (int i = 0; author[0] == null && floors.getAdapter() != null && i < floors.getAdapter().getCount(); i++) {
				author[0] = (TextView) floors.getAdapter().getView(i, null, floors).findViewById(R.id.tv_username);
			}
			return author[0] != null && "星星".equals(author[0].getText().toString());
		});
		author[0].performClick();
		Intent started = shadowOf(details).getNextStartedActivity();
		assertEquals(105, started.getIntExtra("F_friend", 0));
		FriendMain page = Robolectric.buildActivity(FriendMain.class, started).setup().get();
		waitUntil(() -> text(page, R.id.tv_personmainnick).length() > 0);
		assertEquals("星星", text(page, R.id.tv_personmainnick));
		assertEquals("22岁", text(page, R.id.tv_age));
		assertEquals("LV.15", text(page, R.id.tv_personmainlevel));
		assertEquals("同人社", text(page, R.id.tv_hyh));
		assertEquals("杭州", text(page, R.id.tv_personmainarea));
		assertEquals("每天都要开心", text(page, R.id.tv_personmainsign));
		assertEquals("22", text(page, R.id.tv_xhshu));
		assertEquals("1", text(page, R.id.tv_zdshu));
		assertEquals(View.VISIBLE, page.findViewById(R.id.iv_sexwoman).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.iv_yhby).getVisibility());
		// Signed in as 102, a friend of 105 going by these buttons: chat, the menu and the bar
		// show, while add and prop do not.
		assertEquals("01011", buttons(page));
	}

	@Test
	public void buttonsFollowSignInAndFriendship() {
		// Signed out, none of the five show. On one's own page only prop shows (00100); on a
		// stranger's page add and its bar show (10001).
		assertEquals("00000", buttons(profile(105)));
		signIn(104);
		assertEquals("00100", buttons(profile(104)));
		assertEquals("10001", buttons(profile(105)));
		// no group, one badge
		FriendMain page = profile(103);
		assertEquals(View.GONE, page.findViewById(R.id.tv_hyh).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.iv_crjh).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.iv_nscm).getVisibility());
	}

	@Test
	public void addFriendFilesARequestThatAnAnswerTurnsIntoAFriendship() {
		signIn(104);
		FriendMain page = profile(105);
		assertEquals("好友申请已经提交，正在审核中...", clickAndToast(page.findViewById(R.id.btn_addfriend)));
		// A request on its own changes nothing: a freshly built page for 105 still offers add.
		assertEquals("10001", buttons(profile(105)));   // still waiting
		signIn(105);
		FriendMain back = profile(104);
		assertEquals("10001", buttons(back));
		// When 105 asks 104 back, the two requests become a friendship, as the fresh page for 104
		// shows.
		assertEquals("好友申请已经提交，正在审核中...", clickAndToast(back.findViewById(R.id.btn_addfriend)));
		assertEquals("01011", buttons(profile(104)));
		// the page opened before they became friends still offers the request
		assertEquals("已经是好友", clickAndToast(back.findViewById(R.id.btn_addfriend)));
	}

	@Test
	public void deleteFriendEndsTheFriendship() {
		signIn(102);
		FriendMain page = profile(105);
		// The menu opens a PopupWindow, which is read back through the application shadow's latest
		// popup.
		page.findViewById(R.id.iv_menu).performClick();
		PopupWindow pop = latestPopup();
		assertEquals("删除好友成功", clickAndToast(pop.getContentView().findViewById(R.id.tv_delfriend)));
		assertTrue(!pop.isShowing());
		// After the delete reply, the open page switches itself back to the stranger's buttons
		// without being rebuilt.
		waitUntil(() -> page.findViewById(R.id.btn_addfriend).getVisibility() == View.VISIBLE);
		assertEquals("10001", buttons(page));
		assertEquals("10001", buttons(profile(105)));
	}

	@Test
	public void chatAndPropButtonsOpenTheirScreens() {
		signIn(102);
		FriendMain page = profile(105);
		page.findViewById(R.id.btn_chat).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(MessageChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat extras are strings: the signed-in uid as chatuid and the viewed uid as
		// chatfuid. The profile closes itself when chat opens.
		assertEquals("102", chat.getStringExtra("chatuid"));
		assertEquals("105", chat.getStringExtra("chatfuid"));
		assertTrue(page.isFinishing());
		FriendMain mine = profile(102);
		// The prop button shows only on one's own page, so the store is opened from profile 102
		// and receives that uid as Frindid.
		mine.findViewById(R.id.btn_prop).performClick();
		Intent store = shadowOf(mine).getNextStartedActivity();
		assertEquals(MakePropStoreActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("102", store.getStringExtra("Frindid"));
	}

	@Test
	public void hisTopicsListsTheUsersTopicsAndOpensOne() {
		FriendMain page = profile(103);
		// tv_sendToPic starts the topic list with the viewed user's id as a string userId extra,
		// and MyTopic is built from that same intent.
		page.findViewById(R.id.tv_sendToPic).performClick();
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals("103", started.getStringExtra("userId"));
		MyTopic topics = Robolectric.buildActivity(MyTopic.class, started).setup().get();
		ListView lv = (ListView) topics.findViewById(R.id.lv_mytopic);
		waitUntil(() -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount());
		View row = row(lv, 0);
		assertEquals("第五关怎么过？求攻略", text(row, R.id.tv_mytopic_title));
		// The reply count is shown with its label, while the good and bad counts are shown as bare
		// numbers.
		assertEquals("回复 3", text(row, R.id.tv_mytopic_num));
		assertEquals("2", text(row, R.id.tv_mytopic_good));
		assertEquals("3", text(row, R.id.tv_mytopic_bad));
		Intent details = click(lv, 0);
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("3", details.getStringExtra("t_id"));
		assertEquals("3", details.getStringExtra("topicId"));
	}

	@Test
	public void searchAnsweredByAnErrorPageHidesTheOldResultsAndDoesNotCrash() throws IOException {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search(activity, "攻略", R.id.btn_searchtopic, R.id.lv_searchpasterlist);
		ListView users = search(activity, "星", R.id.btn_searchuser, R.id.lv_searchuserlist);
		// Waits for the searches so far to be answered; after that, every later request is
		// answered with the HTML error page instead of JSON.
		answerRequestsWith(ERROR_PAGE);
		ShadowToast.reset();
		activity.findViewById(R.id.btn_searchuser).performClick();
		// Any toast ends the wait for the repeated user search. The check is that the error hides
		// the list that was visible before, without a crash.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(View.GONE, users.getVisibility());
		ShadowToast.reset();
		activity.findViewById(R.id.btn_searchtopic).performClick();
		// The topic list still has an adapter from the first search, so the wait is on the miss
		// toast that the error reply produces.
		waitForToast("无此内容");
		assertEquals(View.GONE, activity.findViewById(R.id.lv_searchpasterlist).getVisibility());
	}

	@Test
	public void otherSearchAnsweredByAnErrorPageHidesTheOldTopicsAndDoesNotCrash() throws IOException {
		SearchActivity2 activity = Robolectric.buildActivity(SearchActivity2.class).setup().get();
		ListView topics = search(activity, "攻略", R.id.btn_searchtopic, R.id.lv_searchpasterlist);
		answerRequestsWith(ERROR_PAGE);
		ShadowToast.reset();
		activity.findViewById(R.id.btn_searchtopic).performClick();
		waitForToast("无此内容");
		// SearchActivity2 treats the error page the same way and hides the topics it listed
		// before.
		assertEquals(View.GONE, topics.getVisibility());
	}

	@Test
	public void profileOfAUserWithoutPropsOrGroupStillShowsHimAndHisButtons() throws IOException {
		signIn(104);
		// The reply has an empty Usr_head and Usr_bgimg and nested empty arrays for Usr_Proped and
		// Usr_Glory. The page still fills in age and area, hides the group and, for IsFriend "0",
		// shows the non-friend buttons.
		answerRequestsWith("{\"responseCode\":\"1\",\"Usr_id\":\"105\",\"Usr_head\":\"\",\"Usr_nickname\":\"星星\","
				+ "\"Usr_level\":\"15\",\"Usr_age\":\"22\",\"Usr_sex\":\"1\",\"Usr_address\":\"杭州\","
				+ "\"Usr_abstract\":\"每天都要开心\",\"Usr_bgimg\":\"\",\"IsFriend\":\"0\",\"Usr_Proped\":[[]],\"Usr_Glory\":[[]]}");
		FriendMain page = profile(105);
		assertEquals("22岁", text(page, R.id.tv_age));
		assertEquals(View.GONE, page.findViewById(R.id.tv_hyh).getVisibility());
		assertEquals("杭州", text(page, R.id.tv_personmainarea));
		assertEquals("10001", buttons(page));
	}
}

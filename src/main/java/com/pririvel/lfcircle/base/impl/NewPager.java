/*
 * Hosts the news section: a title bar, a ViewPager of five child pagers with a tab indicator, and
 * search, notice and avatar buttons. initViews builds the child pagers and binds them to the
 * indicator. Each time a tab is selected, its pager's initData loads it, and the side menu is
 * allowed only on tab 0. initData shows the avatar from saved preferences and posts a request
 * whose reply, handled in processThiShiData, shows or hides the red dot by the notice button. The
 * login flag is read from PrefUtils at each use rather than kept in a field.
 */
package com.pririvel.lfcircle.base.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvel.lfcircle.LoginActivity;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.SearchActivity;
import com.pririvel.lfcircle.ShouDaoHuiFuActivity;
import com.pririvel.lfcircle.base.BasePager;
import com.pririvel.lfcircle.bean.NewBean;
import com.pririvel.lfcircle.bean.TiShiBean;
import com.pririvel.lfcircle.ui.RoundImageView;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.com.cyld.pagerindicator.TabPageIndicator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻信息的页面
 * 
 * 
 */
public class NewPager extends BasePager {

	public NewPager(Activity activity) {
		super(activity);
	}

	private ViewPager pager;
	private TabPageIndicator indicator;
	private ImageButton ib_search_news;// 跳转到搜索界面
	private ImageButton ib_inform_news;// 跳转到通知界面
	private List<BasePager> pagerList;// viewpager切换的界面集合,NewItemPager->主要集合

	private NewBean newBean;
	private MyPagerAdapter myPagerAdapter;
	private TextView tv_title;

	private ImageView iv_redDot;

	private RoundImageView iv_headImg;
	private RoundImageView iv_noHeadImg;

	@Override
	public void initViews() {

		// Tab 0 turns the menu back on in onPageSelected.
		setSlidingMenuEnable(false);// 在进入到首页界面的时候是不能滑动打开左右侧边菜单的

		mRootView = View.inflate(mActivity, R.layout.fragment_news, null);

		tv_title = (TextView) mRootView.findViewById(R.id.tv_title);
		indicator = (TabPageIndicator) mRootView.findViewById(R.id.indicator);
		iv_headImg = (RoundImageView) mRootView.findViewById(R.id.iv_headImg);
		iv_noHeadImg = (RoundImageView) mRootView
				.findViewById(R.id.iv_noHeadImg);

		ib_search_news = (ImageButton) mRootView
				.findViewById(R.id.ib_search_news);
		ib_inform_news = (ImageButton) mRootView
				.findViewById(R.id.ib_inform_news);

		iv_redDot = (ImageView) mRootView.findViewById(R.id.iv_redDot)	;
		pager = (ViewPager) mRootView.findViewById(R.id.pager);

		// The add order below fixes the tab positions: NewItemPager at 0, then NewVideoPager,
		// NewPicPager, NewMusicPager and NewTongrenPager. showNewItemPager and the tab-0 menu rule
		// both rely on index 0 being NewItemPager.
		pagerList = new ArrayList<BasePager>();
		pagerList.clear();

		tv_title.setText("资讯");

		// 取出字符串数组中的字符串,设置适配器,让字符串显示在indicator上
		String[] titles = mActivity.getResources().getStringArray(
				R.array.indicator_title);

		// 创建pager对象
		pagerList.add(new NewItemPager(mActivity));// 资讯
		pagerList.add(new NewVideoPager(mActivity)); // 视频
		pagerList.add(new NewPicPager(mActivity)); // 图片
		pagerList.add(new NewMusicPager(mActivity));// 音乐
		pagerList.add(new NewTongrenPager(mActivity));// 同人

		// The adapter's count comes from titles, so the indicator_title array must have no more
		// entries than pagerList, or instantiateItem will index past its end.
		if (myPagerAdapter == null) {
			myPagerAdapter = new MyPagerAdapter(titles, pagerList);
			pager.setAdapter(myPagerAdapter);
		} else {
			myPagerAdapter.notifyDataSetChanged();
		}

		// 绑定关联
		indicator.setViewPager(pager);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// 只有在资讯页面（main）才允许 滑动侧边功能
				if (position == 0) {
					setSlidingMenuEnable(true);
				} else {
					setSlidingMenuEnable(false);
				}
				// 当pager被滑动到时候就调用一次initData()
				if (pagerList != null) {
					// Selecting a tab reloads it every time; for NewItemPager this resets to page
					// 1 and clears its list.
					pagerList.get(position).initData();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		ib_search_news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, SearchActivity.class);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.tran_in,
						R.anim.tran_out);
				// Opening search hides the red dot locally, without any server call.
				iv_redDot.setVisibility(View.GONE);
			}
		});
		ib_inform_news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged-in users go to ShouDaoHuiFuActivity with the slide transition, and
				// everyone else goes to LoginActivity.
				boolean islogin2 = PrefUtils.getBoolean(mActivity, "islogin",
						false);
				if (islogin2) {
					Intent intent = new Intent(mActivity,
							ShouDaoHuiFuActivity.class);
					mActivity.overridePendingTransition(R.anim.tran_in,
							R.anim.tran_out);
					mActivity.startActivity(intent);
				} else {
					Intent intent = new Intent(mActivity, LoginActivity.class);
					mActivity.startActivity(intent);
				}
			}
		});

		// 点弹出侧边栏
		iv_headImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSlidingMenu();
			}
		});
		iv_noHeadImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSlidingMenu();
			}
		});
	}

	/**
	 * 切换到资讯页面并刷新其数据
	 */
	public void showNewItemPager() {
		// initData is also called directly, since selecting the tab that is already current may
		// not fire onPageSelected.
		indicator.setCurrentItem(0);
		pagerList.get(0).initData();
	}

	/*
	 * 显示用户头像，并请求是否有系统消息
	 */
	@Override
	public void initData() {

		// 初始化信息，判断用户是否登录以及显示头像
		boolean islogin = PrefUtils.getBoolean(mActivity, "islogin", false);

		if (islogin) {
			String headUrl = PrefUtils.getString(mActivity, "head", "");

			// An empty saved head URL or a logged-out user shows the placeholder avatar. Otherwise
			// Picasso loads the URL into iv_headImg and falls back to yonghudeng on error.
			if (TextUtils.isEmpty(headUrl) || headUrl == "") {
				iv_headImg.setVisibility(View.GONE);
				iv_noHeadImg.setVisibility(View.VISIBLE);
			} else {
				iv_headImg.setVisibility(View.VISIBLE);
				iv_noHeadImg.setVisibility(View.GONE);
				Picasso.with(mActivity).load(headUrl)
						.error(R.drawable.yonghudeng).into(iv_headImg);
			}
		} else {
			iv_headImg.setVisibility(View.GONE);
			iv_noHeadImg.setVisibility(View.VISIBLE);
		}
		// The notice check runs on every initData call, whether or not the user is logged in.
		getTiShiData("http://qzappservice.example/data.ashx", parseThiShiJson());
	}

	/**
	 * 请求是否有系统消息的json
	 */
	private JSONObject parseThiShiJson() {
		// Builds {"code":"10017","userId":<saved userid, or "" if none>} as the request body.
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		String uid = PrefUtils.getString(mActivity, "userid", "");

		try {
			json.put("code", "10017");
			json.put("userId", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	private void getTiShiData(String url, JSONObject json) {
		if (!TextUtils.isEmpty(url)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// This is the same exact-text check as the news list; a matching body,
							// like a network failure, leaves the red dot unchanged.
							if (!("The remote server returned an error: (404) Not Found.").equals(responseInfo.result)) {

								processThiShiData(responseInfo.result);

							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					})

			;
		} else {
			// 在主线程中延时1.5秒
			new Handler().postDelayed(new Runnable() {

				public void run() {
				}
			}, 1500);
		}
	}

	protected void processThiShiData(String result) {

		if (result != null) {

			try {
				JSONObject jsonobj = new JSONObject(result);
				// 验证是否获取到了数据,服务器有啥异常
				String flag = jsonobj.getString("responseCode");
				// A responseCode of "0" ends processing and leaves the red dot as it is.
				if ("0".equals(flag)) {
					new Handler().postDelayed(new Runnable() {

						public void run() {
						}
					}, 1500);
					return;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// A TiShi reply may lack responseCode (TiShiBean has none), so the exception above is
			// only logged. A body that is not JSON, such as a gateway's error page, stops here and
			// leaves the red dot as it was.
			Gson gson = new Gson();
			TiShiBean tiShiBean;
			try {
				tiShiBean = gson.fromJson(result, TiShiBean.class);
			} catch (JsonSyntaxException e2) {
				e2.printStackTrace();
				return;
			}
			if (tiShiBean != null) {

				boolean islogin = PrefUtils.getBoolean(mActivity, "islogin",
						false);

				// The dot shows only for a logged-in user whose reply has resultCode "1"; any
				// other value, or a logged-out user, hides it.
				if (islogin) {
					if ("1".equals(tiShiBean.resultCode)) {
						iv_redDot.setVisibility(View.VISIBLE);
					} else {
						iv_redDot.setVisibility(View.GONE);
					}

				} else {
					iv_redDot.setVisibility(View.GONE);
				}

			}
		}
	}

	/**
	 * viewpager与indicator绑定的适配器
	 * 
	 */
	class MyPagerAdapter extends PagerAdapter {

		private String[] titles;
		private List<BasePager> pagerList = null;

		public MyPagerAdapter(String[] titles, List<BasePager> pagerList) {
			this.titles = titles;
			this.pagerList = pagerList;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		// 当前布局由定义的布局来进行展示数据
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the child pager's root view as the page key, so an identity
			// comparison is enough.
			return view == object;
		}

		// 实例化item的布局
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page adds the child pager's existing mRootView instead of a new view;
			// destroyItem removes that same view, so it can be added again later.
			container.addView(pagerList.get(position).mRootView);
			return pagerList.get(position).mRootView;
		}

		// 销毁item的位置
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
}

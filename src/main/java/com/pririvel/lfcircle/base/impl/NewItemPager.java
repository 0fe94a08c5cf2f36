/*
 * Builds the news tab: a list that pages through news items from a JSON POST endpoint, with a
 * rotating image carousel as the list's header. initData and onRefresh reset the page index to 1
 * and request with clearing, while onLoadMore advances the index and appends. parseJson reads
 * pagesize and startIndex at call time, getData sends the body, and processData parses the reply
 * into NewList and the carousel lists. NewList is shared by processData, the item click handler
 * and MyAdapter, which reads it by position. A failed load more decrements startIndex, so the page
 * number stays in step with what has been loaded.
 */
package com.pririvel.lfcircle.base.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvel.lfcircle.FindDetailActivity;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.base.BasePager;
import com.pririvel.lfcircle.base.MyBaseAdapter;
import com.pririvel.lfcircle.bean.NewBean;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.com.cctest.view.RollViewPager;
import org.com.cctest.view.XListView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯页面：顶部轮播图加新闻列表
 *
 */
public class NewItemPager extends BasePager implements XListView.IXListViewListener {

	private LinearLayout top_news_viewpager;// 顶部新闻条目轮播部分
	private LinearLayout dots_ll;// 圆点的集合
	private TextView tv_title;// 顶部标题，展示当前新闻标题

	/**
	 * universal-image-loader 加载网络图片的显示配置
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			// 设置图片下载期间显示的图片
			.showImageOnLoading(R.drawable.zhanweitu)
			// 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.zhanweitu)
			// 设置下载的图片是否缓存在SD卡中
			.cacheOnDisk(true)
			// 设置下载的图片是否缓存在内存中
			.cacheInMemory(false)
			// 是否考虑图片的EXIF参数
			.considerExifParams(true)
			// 设置图片的缩放类型
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			// 设置图片的解码类型
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	private XListView lv_new_xinwen;// 新闻列表
	private MyAdapter myAdapter;

	/**
	 * Holds every loaded news row in load order. MyAdapter is built over this same list object, so
	 * changes here show after notifyDataSetChanged.
	 */
	private List<NewBean.List.NewListBean> NewList = new ArrayList<NewBean.List.NewListBean>();

	private int pagesize = 20;// 请求一次数据的条数20
	/**
	 * 1-based page number sent as pageindex: the first load sends "1", and after two load-more
	 * pulls it sends "3".
	 */
	private int startIndex = 1;// 请求数据的页码(每次加载更多都加1)

	private View fragment_newitempager;

	private List<String> imageUrlList = new ArrayList<String>();// 轮播图片的网络地址集合
	private List<String> dotsTieleList = new ArrayList<String>();// 轮播图片上的题目集合
	private List<View> dotList = new ArrayList<View>();

	private Toast mToast;

	public NewItemPager(Activity mActivity) {
		super(mActivity);
	}

	@Override
	public void initViews() {

		// 这个是轮播图的部分
		fragment_newitempager = View.inflate(mActivity,
				R.layout.fragment_newitempager, null);
		// These three views live in the carousel header, which is inflated separately from
		// mRootView and added to the list as a header view.
		top_news_viewpager = (LinearLayout) fragment_newitempager
				.findViewById(R.id.top_news_viewpager);
		dots_ll = (LinearLayout) fragment_newitempager
				.findViewById(R.id.dots_ll);
		tv_title = (TextView) fragment_newitempager
				.findViewById(R.id.tv_title);

		mRootView = View.inflate(mActivity, R.layout.frag_item_news, null);

		lv_new_xinwen = (XListView) mRootView.findViewById(R.id.lv_item_news);
		lv_new_xinwen.addHeaderView(fragment_newitempager);// 让下拉刷新和轮播图共存

		// 开启加载更多
		lv_new_xinwen.setPullLoadEnable(true);
		lv_new_xinwen.setXListViewListener(this);
		lv_new_xinwen.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The code treats positions 0 and 1 as header rows, so position 2 maps to NewList
				// index 0; a tap at position 5 opens the detail screen with NewList.get(3).url.
				if (position >= 2) {
					Intent intent = new Intent(mActivity,
							FindDetailActivity.class);
					intent.putExtra("url", NewList.get(position - 2).url);
					mActivity.startActivity(intent);
				}
			}
		});
	}

	@Override
	public void initData() {
		super.initData();
		// Reset before the request so that parseJson, which runs inside initData(true), sends
		// pageindex "1".
		startIndex = 1;
		initData(true);
	}

	/**
	 * 请求数据的方法
	 */
	private void initData(final boolean isClear) {
		// parseJson is evaluated at this call, so the body carries the startIndex value current at
		// that moment.
		getData("http://communityservice.example/appapi.ashx", parseJson(), isClear);
	}

	@Override
	public void onRefresh() {
		// 在主线程中延时0.5秒
		new Handler().postDelayed(new Runnable() {

			// Runs 500 ms later on the thread that created the Handler. onLoad stops the pull
			// indicators right after the request is sent, before its reply arrives.
			public void run() {
				startIndex = 1;
				initData(true);
				onLoad();
			}
		}, 500);

	}

	@Override
	public void onLoadMore() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Advanced before the request so the body asks for the next page; onFailure or a
				// reply that is not JSON takes it back.
				startIndex = startIndex + 1;
				initData(false);
				onLoad();
			}
		}, 500);

	}

	/**
	 * Ends both the pull-to-refresh and load-more states and sets the refresh-time label.
	 */
	private void onLoad() {
		lv_new_xinwen.stopRefresh();
		lv_new_xinwen.stopLoadMore();
		lv_new_xinwen.setRefreshTime("刚刚");
	}

	/**
	 * 往服务器请求数据的格式
	 */
	private JSONObject parseJson() {
		// Builds {"requestCode":"020006","data":{"pagesize":"20","pageindex":"<startIndex>"}};
		// both numbers are sent as strings.
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			json.put("requestCode", "020006");
			json.put("data", json1);
			json1.put("pagesize", Integer.toString(pagesize));
			json1.put("pageindex", Integer.toString(startIndex));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 发送请求服务器的异步方法
	 */
	private void getData(String url, JSONObject json, final boolean isClear) {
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
							// A reply whose body equals this exact error text is dropped without
							// touching the list or startIndex.
							if (!("The remote server returned an error: (404) Not Found.").equals(responseInfo.result)) {
								processData(responseInfo.result, isClear);
							}
						}

						// Network failures change nothing: the list and the carousel stay as they
						// were, and a failed load more takes back its page so the next one asks again.
						@Override
						public void onFailure(HttpException error, String msg) {
							if (!isClear) {
								startIndex--;
							}
						}
					});
		}
	}

	/**
	 * 解析服务器返回的json数据的方法
	 * 
	 * @param result
	 */
	protected void processData(String result, boolean isClear) {
		// 刷新时清空旧数据
		if (isClear) {
			// Clearing runs before the reply is checked, so a refresh whose reply has responseCode
			// "0" or is not JSON leaves the list empty.
			NewList.clear();
			if (myAdapter != null) {
				myAdapter.notifyDataSetChanged();
			}
		}
		if (result != null) {

			try {
				JSONObject jsonobj = new JSONObject(result);
				// 验证是否获取到了数据,服务器有啥异常
				String flag = jsonobj.getString("responseCode");
				// A responseCode of "0" means no data. Nothing below runs, so the carousel keeps
				// its last state.
				if ("0".equals(flag)) {
					return;
				}
			} catch (JSONException e1) {
				// A body that is not JSON, such as a gateway's error page, stops here, and a load
				// more takes back its page.
				e1.printStackTrace();
				if (!isClear) {
					startIndex--;
				}
				return;
			}
			// Gson parsing is reached only when responseCode is present and is not "0".
			Gson gson = new Gson();
			NewBean newBean = gson.fromJson(result, NewBean.class);

			// When newBean or its List is null, a toast reports that the data does not exist and
			// nothing else changes.
			if (newBean != null && newBean.List != null) {
				// 处理slideList[]
				if (newBean.List.slideList.size() > 0) {

					// The image and title lists are rebuilt only when the reply has at least one
					// slide, so a reply with no slides keeps the previous carousel.
					if (imageUrlList.size() > 0) {
						imageUrlList.clear();
					}

					if (dotsTieleList.size() > 0) {
						dotsTieleList.clear();
					}

					// Keeps imageUrlList and dotsTieleList index-aligned, with one entry per
					// slide.
					for (int i = 0; i < newBean.List.slideList.size(); i++) {
						imageUrlList
								.add(newBean.List.slideList.get(i).SlideImages);
						dotsTieleList.add(newBean.List.slideList.get(i).title);
					}

					// Must run before RollViewPager is built, because the pager is given dotList,
					// which initDot refills.
					initDot();// 处理圆点集合与标题显示示例的地方
					RollViewPager rollViewPager = new RollViewPager(
							mActivity, dotList);
					rollViewPager.initImgUrlList(imageUrlList);
					rollViewPager.initTitleList(dotsTieleList, tv_title);
					rollViewPager.startRoll();
					// 对轮播的View添加点击事件，返回一个Url，点击view后进行跳转
					rollViewPager
							.setOnViewClickListener(new RollViewPager.OnViewClickListener() {

								@Override
								public void onViewClick(String url) {
									// The url argument is not read. The target comes from
									// slideList at the pager's current item, taken from the
									// newBean of this reply.
									Intent intent = new Intent(mActivity,
											FindDetailActivity.class);
									intent.putExtra("url", newBean.List.slideList
											.get(rollViewPager.getCurrentItem()).url);
									mActivity.startActivity(intent);
								}
							});
					// Each reply that has slides replaces the previous RollViewPager with a new
					// one.
					top_news_viewpager.removeAllViews();
					top_news_viewpager.addView(rollViewPager);
				}

				// 处理newList[]
				if (newBean.List.newsList.size() > 0) {
					// New items are appended. On refresh the list was emptied above, so after that
					// reply it holds only page 1.
					NewList.addAll(newBean.List.newsList);
					// 创建适配器
					if (myAdapter == null) {
						// 首次加载时创建适配器
						myAdapter = new MyAdapter(NewList);
						lv_new_xinwen.setAdapter(myAdapter);
					} else {
						// 刷新适配器
						myAdapter.notifyDataSetChanged();
					}
				}
			} else {
				Toast.makeText(mActivity, "数据不存在", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 根据图片数目(最多3个) 增加相应的圆点
	 */
	private void initDot() {
		// Starts from an empty dot row and an empty dotList, so dots do not pile up across
		// replies.
		dots_ll.removeAllViews();
		dotList.clear();

		int dotData = 0;
		// The dot count is the image count capped at 3: five images give 3 dots, and two images
		// give 2.
		if (imageUrlList.size() > 3) {
			dotData = 3;
		} else {
			dotData = imageUrlList.size();
		}

		for (int i = 0; i < dotData; i++) {
			View view = new View(mActivity);
			if (i < 3) {
				if (i == 0) {
					// The first dot gets the u65 background and every later dot gets u67.
					view.setBackgroundResource(R.drawable.u65);
				} else {
					view.setBackgroundResource(R.drawable.u67);
				}
			}

			// Each dot is a 20 by 20 pixel view with a 10 pixel gap on its right.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
			layoutParams.setMargins(0, 0, 10, 0);
			dots_ll.addView(view, layoutParams);

			dotList.add(view);
		}
	}

	/**
	 * Reuses one Toast, so repeated calls replace its text instead of stacking new toasts.
	 */
	public void showToast(String mMessage) {
		if (mToast == null) {
			mToast = Toast.makeText(mActivity, mMessage, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mMessage);
		}
		mToast.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties both the memory and disk caches of the single ImageLoader instance returned by
		// getInstance.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the same two caches as onDestroy each time this pager pauses.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	/**
	 * 当前页面主体内容的适配器
	 *
	 */
	class MyAdapter extends MyBaseAdapter<NewBean.List.NewListBean> {

		public MyAdapter(List<NewBean.List.NewListBean> list) {
			super(list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and stores its views in a ViewHolder tag only when no recycled view
			// is passed in; recycled views reuse that tag.
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.list_zixun_xinwen_item, null);
				holder = new ViewHolder();
				holder.iv_zixun_xinwen_item_image = (ImageView) convertView
						.findViewById(R.id.iv_zixun_xinwen_item_image);
				holder.tv_zixun_xinwen_item_title = (TextView) convertView
						.findViewById(R.id.tv_zixun_xinwen_item_title);
				holder.tv_zixun_xinwen_item_time = (TextView) convertView
						.findViewById(R.id.tv_zixun_xinwen_item_time);
				holder.tv_zixun_xinwen_item_desc = (TextView) convertView
						.findViewById(R.id.tv_zixun_xinwen_item_desc);
				holder.ll_item = (LinearLayout) convertView
						.findViewById(R.id.ll_item);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads NewList directly by position; it is the same list the base adapter was given.
			if (NewList.size() > 0) {
				holder.tv_zixun_xinwen_item_title
						.setText(NewList.get(position).title);
				holder.tv_zixun_xinwen_item_desc
						.setText(NewList.get(position).description);

				// The time field is hidden on every row of this list.
				holder.tv_zixun_xinwen_item_time.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(NewList.get(position).thumb,
						holder.iv_zixun_xinwen_item_image, options);
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's child views so that getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		ImageView iv_zixun_xinwen_item_image;
		TextView tv_zixun_xinwen_item_title;
		TextView tv_zixun_xinwen_item_time;
		TextView tv_zixun_xinwen_item_desc;
		LinearLayout ll_item;
	}

}

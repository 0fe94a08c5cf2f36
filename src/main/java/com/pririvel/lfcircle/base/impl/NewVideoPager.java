/*
 * Shows a feed of video entries in a pull-to-refresh list: the first entry fills a header with a
 * large image and title, and the rest are laid out two to a row, with one single-entry row when
 * the entries after the header are odd in number. initViews builds the header and registers the
 * pager as the list's refresh listener. initData and onRefresh reset the page index and post a
 * JSON request, and the string response goes through processData, which clears or appends to the
 * shared NewList and then creates or notifies MyAdapter. MyAdapter and the click handlers read
 * NewList directly, so every index they compute depends on its current size. Tapping any image
 * opens NewVideoDetailActivity with that entry's content as the "url" extra.
 */
package com.pririvel.lfcircle.base.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvel.lfcircle.NewVideoDetailActivity;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.base.BasePager;
import com.pririvel.lfcircle.bean.NewVideoBean;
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
import org.com.cctest.view.XListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the XListView listener itself, so pull gestures reach onRefresh and onLoadMore below.
 */
public class NewVideoPager extends BasePager implements XListView.IXListViewListener {
	private XListView lv_news_video;
	private MyAdapter myAdapter;
	private Toast mToast;
	private ImageView iv_new_video;
	private TextView tv_new_video_title;
	/**
	 * Shared by the header and every row: the same placeholder shows while loading and on failure,
	 * images are kept on disk only, and RGB_565 stores two bytes per pixel instead of four.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.zhanweitu)
			.showImageOnFail(R.drawable.zhanweitu)
			.cacheOnDisk(true)
			.cacheInMemory(false)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/**
	 * Holds every entry from the last load; element 0 is drawn only by the header, elements 1
	 * onward only by the adapter rows.
	 */
	private List<NewVideoBean.New> NewList = new ArrayList<NewVideoBean.New>();
	/**
	 * A page size of 9999 asks for the whole feed in one request; onLoadMore never requests a
	 * further page.
	 */
	private int pagesize = 9999;
	/**
	 * Sent as pageindex; the code here only ever sets it to 1.
	 */
	private int startIndex = 1;

	public NewVideoPager(Activity mActivity) {
		super(mActivity);
	}

	@Override
	public void initViews() {
		mRootView = View.inflate(mActivity, R.layout.fragment_news_video, null);
		lv_news_video = (XListView) mRootView.findViewById(R.id.lv_news_video);
		// The header reuses the single-video item layout and is kept in fields so processData can
		// fill it with element 0 later.
		View item_news_vedio = View.inflate(mActivity, R.layout.item_news_vedio, null);
		iv_new_video = (ImageView) item_news_vedio.findViewById(R.id.iv_new_video);
		tv_new_video_title = (TextView) item_news_vedio.findViewById(R.id.tv_new_video_title);
		lv_news_video.addHeaderView(item_news_vedio);
		lv_news_video.setPullLoadEnable(true);
		lv_news_video.setXListViewListener(this);
		iv_new_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before any data has arrived NewList is empty, so get(0) throws and the catch
				// ignores the tap.
				try {
					Intent intent = new Intent(mActivity, NewVideoDetailActivity.class);
					intent.putExtra("url", NewList.get(0).content);
					mActivity.startActivity(intent);
				} catch (Exception e) {
					return;
				}

			}

		});
	}

	@Override
	public void initData() {
		super.initData();
		// 加载网络数据
		startIndex = 1;
		initData(true);
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// After 500 ms the page index is reset and a clearing reload is sent; onLoad then stops
		// the indicators right after sending, not when the response arrives, because the request
		// is asynchronous.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startIndex = 1;// next页置为1
				initData(true);
				onLoad();
			}
		}, 500);
	}

	// 上拉加载
	@Override
	public void onLoadMore() {
		// No further page is ever requested: after 500 ms both indicators stop and the end-of-list
		// message is shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lv_news_video.stopRefresh();
				lv_news_video.stopLoadMore();
				showToast("已加载到最后");
			}
		}, 500);
	}

	private void onLoad() {
		lv_news_video.stopRefresh();
		lv_news_video.stopLoadMore();
		lv_news_video.setRefreshTime("刚刚");
	}

	/**
	 * isClear is passed through to processData, where true empties NewList before the new entries
	 * are added.
	 */
	private void initData(boolean isClear) {
		getData("http://service.example/appapi.ashx", parseJson(), isClear);
	}

	/**
	 * Builds the request body with requestCode and a nested data object carrying pagesize and
	 * pageindex as strings, e.g. "9999" and "1"; a JSONException is only printed and whatever was
	 * built is returned.
	 */
	private JSONObject parseJson() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			json.put("requestCode", "020002");
			json.put("data", json1);
			json1.put("pagesize", Integer.toString(pagesize));
			json1.put("pageindex", Integer.toString(startIndex));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void getData(String url, final JSONObject json, final boolean isClear) {
		// An empty URL sends nothing.
		if (!TextUtils.isEmpty(url)) {
			// 初始化xUtils
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				// If encoding fails the exception is printed and the request still goes out
				// without this body.
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
				// Failures are dropped: the list, header and indicators keep their current state.
				@Override
				public void onFailure(HttpException error, String msg) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// A body equal to this server error text never reaches processData, so the
					// list is not cleared either.
					if (!"The remote server returned an error: (404) Not Found."
							.equals(responseInfo.result)) {
						processData(responseInfo.result, isClear);
					}
				}
			});
		}
	}

	protected void processData(String result, boolean isClear) {
		// Clearing happens before the response is checked, so an error or empty response still
		// leaves the list empty, and the adapter is told at once.
		if (isClear) {
			NewList.clear();// 清空集合，以免重加载和下拉刷新造成数据错乱
			if (myAdapter != null) {
				myAdapter.notifyDataSetChanged();
			}
		}
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				// A missing responseCode throws here and ends processing through the catch below.
				String flag = jsonObject.getString("responseCode");
				if ("0".equals(flag)) {
					// A responseCode of "0" ends processing; the runnable posted here is empty, so
					// nothing else happens after the delay.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 1500);
					return;
				}
			} catch (JSONException e) {
				// A body that is not JSON, such as a gateway's error page, stops here.
				e.printStackTrace();
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				// A missing List array only prints the exception and falls through to the Gson
				// parse, which then finds no entries and shows the network error toast.
				JSONArray jsonArray = jsonObject.getJSONArray("List");
				if (jsonArray.length() <= 0) {
					showToast("已经加载到最后");
					return;
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			Gson gson = new Gson();
			// Gson maps the whole response onto NewVideoBean, whose List field holds the entries
			// appended below.
			NewVideoBean newVideoBean = gson.fromJson(result, NewVideoBean.class);
			if (newVideoBean == null || newVideoBean.List == null
					|| newVideoBean.List.size() == 0) {
				Toast.makeText(mActivity, "网络异常，数据获取失败", Toast.LENGTH_SHORT).show();
				return;
			} else if (newVideoBean.List.size() > 0) {
				// With isClear false the new entries would follow the existing ones; every call in
				// this class passes true, so each load replaces the list.
				NewList.addAll(newVideoBean.List);
				// The header always shows element 0, with its id field passed as the image
				// address.
				ImageLoader.getInstance().displayImage(NewList.get(0).id, iv_new_video, options);
				tv_new_video_title.setText(NewList.get(0).title);
				// The adapter is created once, and later loads only notify it, also of one element.
				// With one element, nothing but the header is filled.
				if (NewList.size() > 1 || myAdapter != null) {
					if(myAdapter == null) {
						myAdapter = new MyAdapter();
						lv_news_video.setAdapter(myAdapter);
					} else {
						myAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return NewList.size();
		}

		@Override
		public int getViewTypeCount() {
			// ListView reads this once, at setAdapter, and a later load may change the size from
			// odd to even, so both types are always counted.
			return 2;
		}

		// 偶数条时最后一行只显示一个视频
		@Override
		public int getItemViewType(int position) {
			if (NewList.size() > 1 && NewList.size() % 2 == 0) {
				// With an even size one entry is left over after the header and the pairs; e.g.
				// size 6 gives (int)(3.0 + 0.5) - 1 = 2, so row 2 shows entry 5 alone.
				if (position == (int) (((float) NewList.size() / 2) + 0.5) -1) {
					return 1;
				} else {

					return 0;
				}
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Maps a row to an entry index: for size 6, row 1 gives (1 + 1) * 2 - 1 = 3, the first
			// of that row's pair; for size 5, row 1 gives 4, the second.
			if (NewList.size() % 2 == 0) {
				return NewList.get((position + 1) * 2 - 1);
			} else {
				return NewList.get((position + 1) * 2);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// The type decides which layout is inflated; ListView only hands back a convertView
			// built for the same type, so the holder read from its tag matches the layout.
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				if (convertView == null) {
					convertView = View.inflate(mActivity, R.layout.item_news_vedio2, null);
					holder = new ViewHolder();
					holder.iv_new_video1 = (ImageView) convertView
							.findViewById(R.id.iv_new_video1);
					holder.tv_new_tkItem_title1 = (TextView) convertView
							.findViewById(R.id.tv_new_video_title1);
					holder.iv_new_video2 = (ImageView) convertView
							.findViewById(R.id.iv_new_video2);
					holder.tv_new_tkItem_title2 = (TextView) convertView
							.findViewById(R.id.tv_new_video_title2);
					holder.ll_new_video1 = (LinearLayout) convertView
							.findViewById(R.id.ll_new_video1);
					holder.ll_new_video2 = (LinearLayout) convertView
							.findViewById(R.id.ll_new_video2);
					holder.ll_item2 = (LinearLayout) convertView.findViewById(R.id.ll_item2);
					holder.iv_footLine = (ImageView) convertView.findViewById(R.id.iv_footLine);
				
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// With one entry or fewer the header already shows everything, so the row is
				// returned as inflated.
				if (NewList.size() <= 1) {
					return convertView;
				}
				// Everything is hidden first so a recycled row does not keep showing another row's
				// entries when it has no pair of its own.
				holder.ll_item2.setVisibility(View.GONE);
				holder.ll_new_video1.setVisibility(View.GONE);
				holder.ll_new_video2.setVisibility(View.GONE);
				holder.iv_footLine.setVisibility(View.GONE);

				// Row p shows entries 2p+1 and 2p+2 only when both exist; for size 5, row 1 shows
				// entries 3 and 4, while row 2 fails 6 < 5 and stays hidden.
				if ((position + 1) * 2 < NewList.size()) {
					holder.ll_item2.setVisibility(View.VISIBLE);
					holder.ll_new_video1.setVisibility(View.VISIBLE);
					holder.ll_new_video2.setVisibility(View.VISIBLE);
					holder.iv_footLine.setVisibility(View.VISIBLE);
					
					holder.tv_new_tkItem_title1
							.setText(NewList.get((position + 1) * 2 - 1).title);
					ImageLoader.getInstance().displayImage(
							NewList.get((position + 1) * 2 - 1).id, holder.iv_new_video1, options);
					// The listener reads NewList at click time, so it opens whatever entry sits at
					// that index when tapped.
					holder.iv_new_video1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(mActivity,
										NewVideoDetailActivity.class);
								intent.putExtra("url", NewList.get((position + 1) * 2 - 1).content);
								mActivity.startActivity(intent);
							} catch (Exception e) {
								return;
							}
						}

					});
					holder.tv_new_tkItem_title2.setText(NewList.get((position + 1) * 2).title);
					ImageLoader.getInstance().displayImage(NewList.get((position + 1) * 2).id,
							holder.iv_new_video2, options);
					holder.iv_new_video2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(mActivity,
										NewVideoDetailActivity.class);
								intent.putExtra("url", NewList.get((position + 1) * 2).content);
								mActivity.startActivity(intent);
							} catch (Exception e) {
								return;
							}
						}

					});
				}
				break;
			case 1:
				if (convertView == null) {
					convertView = View.inflate(mActivity, R.layout.item_news_vedio3, null);
					holder = new ViewHolder();
					holder.iv_new_video3 = (ImageView) convertView
							.findViewById(R.id.iv_new_video3);
					holder.tv_new_tkItem_title3 = (TextView) convertView
							.findViewById(R.id.tv_new_video_title3);
					holder.ll_new_video3 = (LinearLayout) convertView
							.findViewById(R.id.ll_new_video3);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				 if(NewList.size()<=1){
					 return convertView;
				 }
				 	holder.ll_new_video3.setVisibility(View.GONE);
				 // Only the row whose first index is the last entry shows it; for size 6, row 2
				 // gives 5 == 5.
				 if((position + 1) * 2 - 1 == NewList.size()-1){
					 holder.ll_new_video3.setVisibility(View.VISIBLE);
					 holder.tv_new_tkItem_title3.setText(NewList.get((position + 1) * 2 - 1).title);
						ImageLoader.getInstance().displayImage(
								NewList.get((position + 1) * 2 - 1).id, holder.iv_new_video3, options);
						holder.iv_new_video3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									Intent intent = new Intent(mActivity,
											NewVideoDetailActivity.class);
									intent.putExtra("url", NewList.get((position + 1) * 2 - 1).content);
									mActivity.startActivity(intent);
								} catch (Exception e) {
									return;
								}
							}
						});
					}

				break;
			default:
				break;
			}
			return convertView;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	public void showToast(String mMessage) {
		if (mToast == null) {
			mToast = Toast.makeText(mActivity, mMessage, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mMessage);
		}
		mToast.show();
	}

	/**
	 * Type 0 rows fill the eight fields of the two-entry layout and type 1 rows only the three
	 * fields ending in 3; the others stay null in each holder.
	 */
	static class ViewHolder {
		public ImageView iv_new_video1;
		public TextView tv_new_tkItem_title1;
		public ImageView iv_new_video2;
		public TextView tv_new_tkItem_title2;
		public ImageView iv_new_video3;
		public TextView tv_new_tkItem_title3;
		public LinearLayout ll_new_video1;
		public LinearLayout ll_new_video2;
		public LinearLayout ll_new_video3;
		public LinearLayout ll_item2;
		public ImageView iv_footLine;
	}

	@Override
	protected void onDestroy() {
		// Both image caches are cleared, so images are downloaded again the next time they are
		// shown.
		super.onDestroy();
		// 清除内存缓存
		ImageLoader.getInstance().clearMemoryCache();
		// 清除SD卡中的缓存
		ImageLoader.getInstance().clearDiskCache();
	}

	@Override
	protected void onPause() {
		// The same clearing runs on every pause, which also empties the disk cache that options
		// enables.
		super.onPause();
		// 清除内存缓存
		ImageLoader.getInstance().clearMemoryCache();
		// 清除SD卡中的缓存
		ImageLoader.getInstance().clearDiskCache();
	}
}

/*
 * Lists the replies received by the signed-in user in a paged XListView with pull-to-refresh and
 * load-more. Each load builds a JSON body from the stored userid and the paging fields, POSTs it
 * with xUtils HttpUtils, and passes the response text to processData. processData checks for
 * end-of-data markers, parses the text with Gson into ShouDaoHuiFuBean2 and appends the rows to
 * shouDaoList. startIndex is the shared page counter: refresh resets it to 1 and clears the list,
 * load-more increments it, and a failed load-more steps it back. MyAdapter draws shouDaoList and
 * turns face tags in reply text into GIF or PNG image spans.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvel.ifcircle.chat.utils.AnimatedGifDrawable;
import com.pririvel.ifcircle.chat.utils.AnimatedImageSpan;
import com.pririvel.lfcircle.bean.ShouDaoHuiFuBean2;
import com.pririvel.lfcircle.ui.RoundImageView;
import com.pririvel.lfcircle.utils.PrefUtils;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.com.cctest.view.XListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShouDaoHuiFuActivity extends Activity implements
		XListView.IXListViewListener {
	private ShouDaoHuiFuBean2 shouDaoHuiFuBean;
	private MyAdapter myAdapter;
	private ImageButton ib_back;
	/**
	 * This is the single backing list for MyAdapter. Rows are appended here, and the adapter reads
	 * this field directly.
	 */
	private ArrayList<ShouDaoHuiFuBean2.ShouDaoBean> shouDaoList = new ArrayList<ShouDaoHuiFuBean2.ShouDaoBean>();
	private static final String tag = "ShouDaoHuiFuActivity2";
	private XListView lv_news_pic;
	/**
	 * Sent as "pageCount" and used as the number of items asked for per request.
	 */
	private int pagesize = 10;
	/**
	 * A 1-based page number, sent as "page". It is read when the JSON body is built, so it must be
	 * set before initData runs.
	 */
	private int startIndex = 1;
	private Toast mToast;
	/**
	 * Sent unchanged as "ordinal" in every request; nothing in this class changes it.
	 */
	private int ordinal = 2;// 上拉下拉

	// 加载图片缓存
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanweitu)
			// 设置图片在下载期间显示的图片
			.showImageOnFail(R.drawable.zhanweitu)
			// 设置图片加载／解码过程中错误时候显示的图片
			.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
			.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
			// 会把图片的解码类型设置成RGB_565,这样设置比默认的ARGB_8888要节省一半的内存来存储图片.

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shoudaodehuifu);
		lv_news_pic = (XListView) findViewById(R.id.lv_news_pic);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		// 设置回复列表解析数据----
		initData(true);

		// This no-op item listener only holds the slot. processData replaces it after the first
		// successful non-empty page.
		lv_news_pic.setPullLoadEnable(true);
		lv_news_pic.setXListViewListener(this);
		lv_news_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Does the same reload as onRefresh, but at once, without the 500 ms delay or the header
	 * reset.
	 */
	public void initData() {
		startIndex = 1;
		initData(true);
	}

	@Override
	public void onRefresh() {
		// The reload is posted to run after 500 ms. onLoad runs as soon as the request is sent,
		// not when the response arrives.
		new Handler().postDelayed(new Runnable() {
			@Override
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
			@Override
			public void run() {
				// The page is advanced before the request. onFailure takes it back, so on page 3 a
				// failed load-more moves to 4 and then returns to 3.
				startIndex++;
				initData(false);
				onLoad();
			}
		}, 500);
	}

	/**
	 * Collapses both the refresh header and the load-more footer and updates the refresh time
	 * label.
	 */
	private void onLoad() {
		lv_news_pic.stopRefresh();
		lv_news_pic.stopLoadMore();
		lv_news_pic.setRefreshTime("刚刚");
	}

	/**
	 * 
	 * @param isClear
	 *            是否清除list之前的数据
	 */
	private void initData(boolean isClear) {

		// parseJson runs here, so the body always holds the startIndex value current at this call.
		getData("http://api.example/data.ashx", parseJson(), isClear);
	}

	/**
	 * userId comes from the stored "userid" preference; paging fields come from pagesize,
	 * startIndex and ordinal.
	 */
	private JSONObject parseJson() {
		JSONObject json = new JSONObject();
		String uid = PrefUtils.getString(ShouDaoHuiFuActivity.this, "userid",
				"");
		try {
			json.put("code", "10011");// 接口编号
			json.put("userId", uid);// 用户ID
			json.put("pageCount", pagesize);// 页数
			json.put("page", startIndex);// 页码
			json.put("ordinal", ordinal);//上拉下拉
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void getData(final String url, JSONObject json,
			final boolean isClear) {
		// If the url is empty, no request is made and a no-more-data toast appears after 1500 ms.
		if (!TextUtils.isEmpty(url)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				// The body is the JSON text. If building the entity throws, the exception is
				// logged and the request is still sent without that body.
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpRequest.HttpMethod.POST,
					url,
					params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The server can return this plain-text 404 message inside a
							// successful response. That exact text gets a toast and is not parsed.
							if ("The remote server returned an error: (404) Not Found."
									.equals(responseInfo.result)) {
								showToast("网络不稳定或该数据已不存在");
							} else {
								processData(responseInfo.result, isClear);
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Only load-more rolls the page back, because refresh has already
							// reset it to 1. A failure shows no message.
							if (!isClear) {
								startIndex--;// 这一页没有加载到
							}
						}
					});

		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Toast.makeText(ShouDaoHuiFuActivity.this, "已经没有更多数据...", Toast.LENGTH_SHORT)
							.show();
				}
			}, 1500);

		}
	}

	/**
	 * The list is cleared before any checks. A refresh that returns an end marker or an empty page
	 * therefore leaves the list empty.
	 */
	protected void processData(String result, boolean isClear) {
		if (isClear) {
			shouDaoList.clear();
			if (myAdapter != null) {
				myAdapter.notifyDataSetChanged();
			}
		}

		if (!TextUtils.isEmpty(result)) {
			// The comparison is on the exact text, so an empty list written with other quoting or
			// spacing goes on to the later checks.
			if ("{'list':[]}".equals(result)) {
				Toast.makeText(ShouDaoHuiFuActivity.this, "已经加载到最后", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String flag = jsonObject.getString("responseCode");
					// A responseCode of "0" is treated as end of data: a toast is shown after 1500
					// ms and nothing is added. A body without responseCode throws JSONException
					// here, which is logged, and processing continues.
					if ("0".equals(flag)) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								showToast("已经加载到最后");
							}
						}, 1500);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A missing or empty "list" array also stops here. A missing array is only
					// logged and falls through to Gson.
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					if (jsonArray.length() <= 0) {
						showToast("已经加载到最后");
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (!TextUtils.isEmpty(result)) {
					try {
						Gson gson = new Gson();
						// Any exception from here on, including a Gson parse error, is swallowed,
						// and shouDaoList keeps whatever it already held.
						shouDaoHuiFuBean = gson.fromJson(result,
								ShouDaoHuiFuBean2.class);

						if (shouDaoHuiFuBean != null) {
							if (shouDaoHuiFuBean.list != null) {
								if (shouDaoHuiFuBean.list.size() > 0) {

									if (shouDaoHuiFuBean.list.size() > 0) {
										shouDaoList.addAll(shouDaoHuiFuBean.list);
										// The adapter is created once, on the first non-empty
										// page. Later pages only notify it, because the new rows
										// are already in shouDaoList.
										if (myAdapter == null) {
											myAdapter = new MyAdapter(shouDaoList);
											lv_news_pic.setAdapter(myAdapter);
										} else {
											myAdapter.notifyDataSetChanged();
										}
										// The item click listener is set again after each
										// successful page, replacing the previous one.
										lv_news_pic
												.setOnItemClickListener(new AdapterView.OnItemClickListener() {

													@Override
													public void onItemClick(
															AdapterView<?> arg0,
															View arg1, int position,
															long arg3) {
														try {
															// XListView counts its header as position 0, so row
															// data sits at position - 1. For example, tapping
															// the first reply gives position 1, which reads
															// shouDaoList.get(0).
															if (position >= 1) {
																if (position > 0) {

																	if (shouDaoList
																			.get(position - 1) != null) {

																		// Rows whose isad is "1" show a toast. Any other row
																		// opens DetailsActivity with its index, C_Th_ID and
																		// C_T_ID.
																		if ("1".equals(shouDaoList
																				.get(position - 1).isad)) {
																			showToast("该贴已不存在");
																		} else {
																			Intent intent = new Intent(
																					ShouDaoHuiFuActivity.this,
																					DetailsActivity.class);
																			intent.putExtra(
																					"position",
																					position - 1);
																			intent.putExtra(
																					"t_id",
																					shouDaoList
																							.get(position - 1).C_Th_ID);
																			intent.putExtra(
																					"topicId",
																					shouDaoList
																							.get(position - 1).C_T_ID);
																			// Here "userid" is read with a default of "1",
																			// unlike the empty default used in parseJson.
																			intent.putExtra(
																					"userId",
																					PrefUtils
																							.getString(
																									ShouDaoHuiFuActivity.this,
																									"userid",
																									"1"));
																			startActivity(intent);
																		}
																	}
																}
															}
														} catch (Exception e) {
														}

													}
												});
									}
								}
							}
						}
					} catch (Exception e) {
					}

				}

			}
		}
	}

	/**
	 * 收到回复信息适配器
	 */
	class MyAdapter extends BaseAdapter {

		/**
		 * The list argument is not stored. Every method reads the activity's shouDaoList, so new
		 * rows appear only after they are added there and notifyDataSetChanged is called.
		 */
		public MyAdapter(List<ShouDaoHuiFuBean2.ShouDaoBean> list) {
		}

		@Override
		public int getCount() {
			return shouDaoList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values. The click handler uses the position
			// directly, so it does not rely on them.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder myViewHolder = null;

			// Child views are looked up only when a row is first inflated and are then kept in a
			// tag-held MyViewHolder for reuse.
			if (convertView == null) {
				myViewHolder = new MyViewHolder();
				convertView = View.inflate(ShouDaoHuiFuActivity.this,
						R.layout.item_shoudaohuifu, null);
				myViewHolder.iv_head = (RoundImageView) convertView
						.findViewById(R.id.iv_head);
				myViewHolder.iv_sex_man = (ImageView) convertView
						.findViewById(R.id.iv_sex_man);
				myViewHolder.iv_sex_woman = (ImageView) convertView
						.findViewById(R.id.iv_sex_woman);
				myViewHolder.tv_nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				myViewHolder.tv_level = (TextView) convertView
						.findViewById(R.id.tv_level);
				myViewHolder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				myViewHolder.tv_myhuifu = (TextView) convertView
						.findViewById(R.id.tv_myhuifu);
				myViewHolder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				convertView.setTag(myViewHolder);
			} else {
				myViewHolder = (MyViewHolder) convertView.getTag();
			}
			// Each field is hidden first and shown again only when its data is present, so a
			// recycled row never keeps the values of the row it last showed.
			if (shouDaoList.size() > 0) {

				// 用户昵称
				myViewHolder.tv_nickname.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(shouDaoList.get(position).user.Usernickname)) {
					if (shouDaoList.get(position).user.Usernickname != "") {
						myViewHolder.tv_nickname
								.setText(shouDaoList.get(position).user.Usernickname);
						myViewHolder.tv_nickname.setVisibility(View.VISIBLE);
					}
				}

				// 男女
				myViewHolder.iv_sex_man.setVisibility(View.GONE);
				myViewHolder.iv_sex_woman.setVisibility(View.GONE);
				// UserSex 0 shows the man icon and 1 shows the woman icon; any other value shows
				// neither.
				if (0 == shouDaoList.get(position).user.UserSex) {
					// 男
					myViewHolder.iv_sex_man.setVisibility(View.VISIBLE);
				} else if (1 == shouDaoList.get(position).user.UserSex) {
					// 女
					myViewHolder.iv_sex_woman.setVisibility(View.VISIBLE);
				}
				// 等级：
				myViewHolder.tv_level.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(shouDaoList.get(position).user.UserLeve)) {
					if (shouDaoList.get(position).user.UserLeve != "") {
						myViewHolder.tv_level
								.setText("LV." + shouDaoList.get(position).user.UserLeve);
						myViewHolder.tv_level.setVisibility(View.VISIBLE);
					}
				}
				// tv_time 时间
				myViewHolder.tv_time.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(shouDaoList.get(position).datetime)) {
					if (shouDaoList.get(position).datetime != "") {
						myViewHolder.tv_time
								.setText(shouDaoList.get(position).datetime);
						myViewHolder.tv_time.setVisibility(View.VISIBLE);
					}
				}
				// tv_content 回复内容
				myViewHolder.tv_content.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(shouDaoList.get(position).content)) {
					// Reply text goes through handler so that face tags become image spans before
					// it is shown.
					SpannableStringBuilder sb = handler(
							myViewHolder.tv_content,
							shouDaoList.get(position).content);
					myViewHolder.tv_content.setText(sb);
					myViewHolder.tv_content.setVisibility(View.VISIBLE);
				}
				// 父tv_myhuifu
				myViewHolder.tv_myhuifu.setVisibility(View.GONE);
				if (!TextUtils
						.isEmpty(shouDaoList.get(position).parentContent)) {
					// The prefix is added before handler runs, so span offsets are computed on the
					// prefixed text.
					SpannableStringBuilder sb = handler(
							myViewHolder.tv_myhuifu, "回复： "
									+ shouDaoList.get(position).parentContent);
					myViewHolder.tv_myhuifu.setText(sb);
					myViewHolder.tv_myhuifu.setVisibility(View.VISIBLE);
				}
				myViewHolder.iv_head.setVisibility(View.GONE);
				// The avatar is always made visible; when Userhead is empty it shows the zhanweitu
				// placeholder instead of loading an image.
				if (!TextUtils.isEmpty(shouDaoList.get(position).user.Userhead)) {
					ImageLoader.getInstance().displayImage(
							shouDaoList.get(position).user.Userhead,
							myViewHolder.iv_head, options);
					myViewHolder.iv_head.setVisibility(View.VISIBLE);

				} else {
					myViewHolder.iv_head.setImageResource(R.drawable.zhanweitu);
					myViewHolder.iv_head.setVisibility(View.VISIBLE);
				}

			}
			return convertView;
		}

	}

	class MyViewHolder {
		RoundImageView iv_head;
		TextView tv_time, tv_content, tv_myhuifu, tv_nickname, tv_level;
		ImageView iv_sex_man, iv_sex_woman;
	}

	/**
	 * Finds tags of the form "#[face/png/faceNNN.png]#" with exactly three digits and puts an
	 * image span over each whole tag. For "#[face/png/face012.png]#", num is "012" and the asset
	 * "face/gif/f012.gif" is tried first. If that fails, the asset "face/png/face012.png" is used.
	 * If both fail, the tag stays as plain text.
	 */
	private SpannableStringBuilder handler(final TextView gifTextView,
			String content) {

		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		String regex = "(\\#\\[face/png/face)\\d{3}(.png\\]\\#)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		while (m.find()) {
			String tempText = m.group();
			try {
				String num = tempText.substring("#[face/png/face".length(),
						tempText.length() - ".png]#".length());
				String gif = "face/gif/f" + num + ".gif";
				/**
				 * 如果open這里不拋異常說明存在gif，則使用AnimatedGifDrawable構建動畫
				 */
				InputStream is = getAssets().open(gif);
				sb.setSpan(new AnimatedImageSpan(new AnimatedGifDrawable(is,
						new AnimatedGifDrawable.UpdateListener() {
							@Override
							public void update() {
								// Each GIF frame update invalidates the TextView so the animation
								// redraws.
								gifTextView.postInvalidate();
							}
						})), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				is.close();
			} catch (Exception e) {
				/**
				 * 圖片未找到就使用默認圖片
				 */
				String png = tempText.substring("#[".length(),
						tempText.length() - "]#".length());
				// Any exception from the GIF path, not only a missing asset, leads to this PNG
				// fallback.
				try {
					sb.setSpan(
							new ImageSpan(ShouDaoHuiFuActivity.this,
									BitmapFactory.decodeStream(getAssets().open(
											png))), m.start(), m.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (IOException e1) {

					e1.printStackTrace();
				}

				e.printStackTrace();
			}
		}
		return sb;
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	public void showToast(String mMessage) {
		if (mToast == null) {
			mToast = Toast.makeText(this, mMessage,
					Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mMessage);
		}
		mToast.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The ImageLoader memory and disk caches are cleared both here and in onPause, so avatars
		// are downloaded again each time the screen returns.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

}

package com.pririvel.lfcircle.base.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvel.ifcircle.chat.utils.AnimatedGifDrawable;
import com.pririvel.ifcircle.chat.utils.AnimatedImageSpan;
import com.pririvel.lfcircle.MessageChatActivity;
import com.pririvel.lfcircle.LoginActivity;
import com.pririvel.lfcircle.MessageSystemActivity;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.SearchActivity;
import com.pririvel.lfcircle.ShouDaoHuiFuActivity;
import com.pririvel.lfcircle.base.BasePager;
import com.pririvel.lfcircle.bean.MessageDeleteBean;
import com.pririvel.lfcircle.bean.MessageHomeBean;
import com.pririvel.lfcircle.bean.TiShiBean;
import com.pririvel.lfcircle.ui.RoundImageView;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.pririvel.lfcircle.utils.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.com.cctest.view.XListView;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagePager extends BasePager implements XListView.IXListViewListener {

	private ImageButton ib_inform_news;
	private TextView tv_title;
	private RoundImageView iv_headImg;
	private ImageView iv_redDot;
	private ImageButton ib_search_news;
	private XListView lv_message_home;
	private MyAdapter myAdapter;

	public MessageHomeBean messageHomeBean;
	/* Toast对象 */
	private Toast mToast;
	private MessageDeleteBean messageDeleteBean;
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanweitu)
			// 资源文件内的图片或drawable里图片。
			.showImageOnFail(R.drawable.zhanweitu)
			// 图片加载失败或图片地址为空时显示
			.cacheOnDisk(true)
			// 开启硬盘缓存
			.cacheInMemory(false)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	// 加载用户图片
	DisplayImageOptions optionsHead = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.yonghudl)
			// 资源文件内的图片或drawable里图片。
			.showImageOnFail(R.drawable.yonghudl)
			// 图片加载失败或图片地址为空时显示
			.cacheOnDisk(true)
			// 开启硬盘缓存
			.cacheInMemory(false)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public MessagePager(Activity activity) {
		super(activity);
	}

	@Override
	public void initViews() {
		mRootView = View.inflate(mActivity, R.layout.fragment_message_home,
				null);
		tv_title = (TextView) mRootView.findViewById(R.id.tv_title);
		lv_message_home = (XListView) mRootView
				.findViewById(R.id.lv_message_home);
		ib_inform_news = (ImageButton) mRootView
				.findViewById(R.id.ib_inform_news);
		iv_redDot = (ImageView) mRootView.findViewById(R.id.iv_redDot);
		iv_headImg = (RoundImageView) mRootView.findViewById(R.id.iv_headImg);
		ib_search_news = (ImageButton) mRootView
				.findViewById(R.id.ib_search_news);
		tv_title.setText("消息");
		lv_message_home.setPullLoadEnable(true);
		lv_message_home.setXListViewListener(this);
		ib_inform_news.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean islogin2 = PrefUtils.getBoolean(mActivity, "islogin",
						false);
				if (islogin2) {
					Intent intent = new Intent(mActivity,
							ShouDaoHuiFuActivity.class);
					mActivity.overridePendingTransition(R.anim.tran_in,
							R.anim.tran_out);
					mActivity.startActivity(intent);
					iv_redDot.setVisibility(View.GONE);
				} else {
					Intent intent = new Intent(mActivity, LoginActivity.class);
					mActivity.startActivity(intent);
				}

			}
		});

		iv_headImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSlidingMenu();
			}
		});
		lv_message_home.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}

		});
		ib_search_news.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, SearchActivity.class);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.tran_in,
						R.anim.tran_out);
			}
		});
	}

	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
				onLoad();
			}
		}, 500);

	}

	@Override
	public void onLoadMore() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lv_message_home.stopRefresh();
				lv_message_home.stopLoadMore();
				showToast("已加载到最后");
			}
		}, 500);

	}

	private void onLoad() {
		lv_message_home.stopRefresh();
		lv_message_home.stopLoadMore();
		lv_message_home.setRefreshTime("刚刚");
	}

	private JSONObject parseThiShiJson() {
		JSONObject json = new JSONObject();
		String uid = PrefUtils.getString(mActivity, "userid", "");
		try {
			json.put("code", "10017");
			json.put("userId", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public void initData() {
		boolean islogin = PrefUtils.getBoolean(mActivity, "islogin", false);
		if (islogin) {
			String headUrl = PrefUtils.getString(mActivity, "head", "");
			if (!TextUtils.isEmpty(headUrl) && !"".equals(headUrl)) {
				ImageLoader
						.getInstance()
						.displayImage(headUrl, iv_headImg, optionsHead);
			} else {
				iv_headImg.setImageResource(R.drawable.yonghudeng);
			}
		} else {
			ImageLoader.getInstance().displayImage("1", iv_headImg,
					optionsHead);
		}

		getData("http://community.example/appapi.ashx", parseJson());
		// 提醒数据
		getTiShiData("http://notify.example/data.ashx", parseThiShiJson());
	}

	/** 获取提示数据 */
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
							if (!"The remote server returned an error: (404) Not Found."
									.equals(responseInfo.result)) {
								processThiShiData(responseInfo.result);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});

		}
	}

	protected void processThiShiData(String result) {
		if (result != null) {
			Gson gson = new Gson();
			TiShiBean tiShiBean;
			try {
				tiShiBean = gson.fromJson(result, TiShiBean.class);
			} catch (JsonSyntaxException e) {
				// 返回的不是json（如错误页面），不改变红点
				e.printStackTrace();
				return;
			}
			if (tiShiBean != null) {
				boolean islogin = PrefUtils.getBoolean(mActivity, "islogin",
						false);
				if (islogin) {
					// 展示数据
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

	private JSONObject parseJson() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		String uid = PrefUtils.getString(mActivity, "userid", "");
		try {
			json.put("requestCode", "040010");
			json.put("data", json1);
			json1.put("uid", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private JSONObject parseDeleteJson(String uid, String fid) {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			json.put("requestCode", "040012");
			json.put("data", json1);
			json1.put("uid", uid);
			json1.put("fid", fid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void getData(String url, JSONObject json) {
		if (!TextUtils.isEmpty(url)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							processData(responseInfo.result);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});

		}

	}

	private void SendData(String url, JSONObject json) {
		if (!TextUtils.isEmpty(url)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (!"The remote server returned an error: (404) Not Found."
									.equals(responseInfo.result)) {
								Gson gson = new Gson();
								try {
									messageDeleteBean = gson.fromJson(
											responseInfo.result,
											MessageDeleteBean.class);
								} catch (JsonSyntaxException e) {
									// 返回的不是json（如错误页面），不做处理
									e.printStackTrace();
									return;
								}
								if (messageDeleteBean == null) {
									return;
								}
								showToast(messageDeleteBean.message);
								initData();

							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});

		}

	}

	protected void processData(String result) {
		try {
			String flag = new JSONObject(result).getString("responseCode");
			if ("0".equals(flag)) {
				return;
			}
		} catch (JSONException e) {
			// 返回的不是json（如错误页面或空内容），保留已显示的消息
			e.printStackTrace();
			return;
		}
		Gson gson = new Gson();
		messageHomeBean = gson.fromJson(result, MessageHomeBean.class);

		if (messageHomeBean != null && messageHomeBean.List != null
				&& messageHomeBean.List.SystemMsg != null
				&& messageHomeBean.List.SystemMsg.size() > 0) {
			if (myAdapter == null) {
				myAdapter = new MyAdapter(mActivity);
				lv_message_home.setAdapter(myAdapter);
			} else {
				myAdapter.notifyDataSetChanged();
			}
		}
	}

	/** 解析内容来显示表情 */
	private SpannableStringBuilder handler(final TextView gifTextView,
			String content) {
		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		String regex = "(\\#\\[face/png/face)\\d{3}(.png\\]\\#)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		while (m.find()) {
			String tempText = m.group();
			try {
				String num = tempText.substring(
						("#[face/png/face").length(),
						tempText.length() - (".png]#").length());
				// 这里的f要看是那种表情 普通或者浮云
				String gif = "face/gif/f" + num + ".gif";
				InputStream is = mActivity.getAssets().open(gif);
				sb.setSpan(
						new AnimatedImageSpan(new AnimatedGifDrawable(is,
								new AnimatedGifDrawable.UpdateListener() {
									@Override
									public void update() {
										gifTextView.postInvalidate();
									}
								})), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				is.close();
			} catch (Exception e) {
				String png = tempText.substring("#[".length(),
						tempText.length() - "]#".length());
				try {
					sb.setSpan(
							new ImageSpan(mActivity, BitmapFactory
									.decodeStream(mActivity.getAssets().open(
											png))), m.start(), m.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		return sb;
	}

	public void showToast(String mMessage) {
		// 如果不为空，则直接改变Toast的文本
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
		// 清除内存缓存
		ImageLoader.getInstance().clearMemoryCache();
		// 清除文件缓存
		ImageLoader.getInstance().clearDiskCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	class FriendHolder {
		RoundImageView iv_head;
		TextView tv_name;
		TextView tv_desc;
		TextView tv_time;
		TextView tv_Fnoread;
		Button mButtonDel;
	}

	class SystemHolder {
		RoundImageView iv_msg_item_img_xt;
		TextView tv_msg_item_desc_xt;
		TextView tv_msg_item_title_xt;
		TextView tv_msg_item_time_xt;
		TextView tv_Snoread;
		LinearLayout sl;
	}

	public class MyAdapter extends BaseAdapter {

		private HashSet<SwipeLayout> mUnClosedLayouts = new HashSet<SwipeLayout>();
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;

		}

		@Override
		public int getCount() {
			if (messageHomeBean.List.FriendMsg != null
					&& messageHomeBean.List.FriendMsg.size() > 0) {
				return messageHomeBean.List.FriendMsg.size() + 1;
			}
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? messageHomeBean.List.SystemMsg.get(0)
					: messageHomeBean.List.FriendMsg.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// 0 消息
			// 1 好友
			return position == 0 ? 0 : 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				final SystemHolder holder1;
				if (convertView == null) {
					convertView = View.inflate(context,
							R.layout.item_message_system, null);
					holder1 = new SystemHolder();
					holder1.iv_msg_item_img_xt = (RoundImageView) convertView
							.findViewById(R.id.iv_msg_item_xtimg);
					holder1.tv_msg_item_desc_xt = (TextView) convertView
							.findViewById(R.id.tv_msg_item_xtdesc);
					holder1.tv_msg_item_title_xt = (TextView) convertView
							.findViewById(R.id.tv_msg_item_xttitle);
					holder1.tv_msg_item_time_xt = (TextView) convertView
							.findViewById(R.id.tv_msg_item_xttime);
					holder1.tv_Snoread = (TextView) convertView
							.findViewById(R.id.tv_Snoread);
					holder1.sl = (LinearLayout) convertView
							.findViewById(R.id.sl);
					convertView.setTag(holder1);
				} else {
					holder1 = (SystemHolder) convertView.getTag();
				}
				// 2.根据集合中具体的某条数据来显示界面
				holder1.tv_msg_item_title_xt
						.setText(messageHomeBean.List.SystemMsg.get(0).Lb_title);
				holder1.tv_msg_item_desc_xt
						.setText(messageHomeBean.List.SystemMsg.get(0).Lb_content);
				holder1.tv_msg_item_time_xt
						.setText(messageHomeBean.List.SystemMsg.get(0).Lb_timeord);

				if (TextUtils
						.isEmpty(messageHomeBean.List.SystemMsg.get(0).Usr_head)) {
					holder1.iv_msg_item_img_xt
							.setImageResource(R.drawable.xitong);
				} else {
					ImageLoader.getInstance().displayImage(
							messageHomeBean.List.SystemMsg.get(0).Usr_head,
							holder1.iv_msg_item_img_xt, options);
				}
				if (!TextUtils
						.isEmpty(messageHomeBean.List.SystemMsg.get(0).Msg_state)
						&& Integer
								.parseInt(messageHomeBean.List.SystemMsg.get(0).Msg_state) > 0) {
					holder1.tv_Snoread
							.setText(messageHomeBean.List.SystemMsg.get(0).Msg_state);
					holder1.tv_Snoread.setVisibility(View.VISIBLE);
				}
				holder1.sl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity,
								MessageSystemActivity.class);
						mActivity.startActivity(intent);
						holder1.tv_Snoread.setVisibility(View.GONE);
					}
				});
				break;
			case 1:
				final FriendHolder holder;
				if (convertView == null) {
					convertView = View.inflate(context,
							R.layout.list_item_swipe, null);
					holder = new FriendHolder();
					holder.iv_head = (RoundImageView) convertView
							.findViewById(R.id.iv_head);
					holder.tv_desc = (TextView) convertView
							.findViewById(R.id.tv_desc);
					holder.tv_name = (TextView) convertView
							.findViewById(R.id.tv_name);
					holder.tv_time = (TextView) convertView
							.findViewById(R.id.tv_time);
					holder.tv_Fnoread = (TextView) convertView
							.findViewById(R.id.tv_Fnoread);
					holder.mButtonDel = (Button) convertView
							.findViewById(R.id.bt_delete);
					convertView.setTag(holder);
				} else {
					holder = (FriendHolder) convertView.getTag();
				}
				// 2.根据集合中具体的某条数据来显示界面
				holder.tv_name
						.setText(messageHomeBean.List.FriendMsg.get(
								position - 1).Usr_nickname);
				if (!TextUtils
						.isEmpty(messageHomeBean.List.FriendMsg.get(
								position - 1).noreadnum)
						&& Integer.parseInt(messageHomeBean.List.FriendMsg.get(
								position - 1).noreadnum) > 0) {
					holder.tv_Fnoread
							.setText(messageHomeBean.List.FriendMsg.get(
									position - 1).noreadnum);
					holder.tv_Fnoread.setVisibility(View.VISIBLE);
				} else {
					// 复用的条目不保留上一条的未读数
					holder.tv_Fnoread.setVisibility(View.GONE);
				}
				SpannableStringBuilder sb = handler(
						holder.tv_desc,
						messageHomeBean.List.FriendMsg.get(position - 1).Lb_content);
				holder.tv_desc.setText(sb);
				holder.tv_time
						.setText(messageHomeBean.List.FriendMsg.get(
								position - 1).Lb_timeord);

				if (TextUtils
						.isEmpty(messageHomeBean.List.FriendMsg
								.get(position - 1).Usr_head)) {
					holder.iv_head.setImageResource(R.drawable.zhanweitu);
				} else {
					ImageLoader.getInstance().displayImage(
							messageHomeBean.List.FriendMsg.get(position - 1).Usr_head,
							holder.iv_head, options);
				}
				SwipeLayout sl = (SwipeLayout) convertView;
				sl.close(false, false);
				sl.getFrontView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, MessageChatActivity.class);
						intent.putExtra(
								"chatfuid",
								messageHomeBean.List.FriendMsg.get(
										position - 1).Lb_sender);
						intent.putExtra(
								"Usr_nickname",
								messageHomeBean.List.FriendMsg.get(
										position - 1).Usr_nickname);
						mActivity.startActivity(intent);
						holder.tv_Fnoread.setVisibility(View.GONE);
					}
				});
				sl.setSwipeListener(mSwipeListener);
				holder.mButtonDel.setTag(Integer.valueOf(position));

				holder.mButtonDel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Integer tag = (Integer) view.getTag();
						if (view.getId() == R.id.bt_delete) {
							closeAllLayout();

							// 解析数据
							String uid = PrefUtils.getString(mActivity,
									"userid", "");
							JSONObject Deletejson = parseDeleteJson(
									uid,
									messageHomeBean.List.FriendMsg.get(
											position - 1).Lb_sender);
							SendData(
									"http://community.example/appapi.ashx",
									Deletejson);

						}

					}
				});
				break;
			default:
				break;
			}

			return convertView;
		}

		public int getUnClosedCount() {
			return mUnClosedLayouts.size();
		}

		public void closeAllLayout() {
			if (mUnClosedLayouts.size() != 0) {
				for (SwipeLayout l : mUnClosedLayouts) {
					l.close(true, false);
				}
				mUnClosedLayouts.clear();
			}
		}

		SwipeLayout.SwipeListener mSwipeListener = new SwipeLayout.SwipeListener() {


			@Override
			public void onOpen(SwipeLayout layout) {
				mUnClosedLayouts.add(layout);
			}

			@Override
			public void onClose(SwipeLayout layout) {
				mUnClosedLayouts.remove(layout);
			}

			@Override
			public void onStartOpen(SwipeLayout layout) {
				closeAllLayout();
				mUnClosedLayouts.add(layout);
			}

			@Override
			public void onStartClose(SwipeLayout layout) {

			}
		};
	}
}

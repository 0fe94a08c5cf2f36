/*
 * Runs a search screen that sends the text typed in one box to a remote service, either as a topic
 * search or as a user search, and lists the matches. Each search button checks for non-blank text,
 * then starts a thread that builds a JSON request and posts it. The success callback parses the
 * reply with Gson into spb or sub and binds a new adapter. The adapters and the row click
 * listeners read those same two fields on every call, so the current bean decides both what a row
 * shows and which id a tap passes on. A successful search shows its own list and hides the other.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvel.lfcircle.domain.SearchPasterBean;
import com.pririvel.lfcircle.domain.SearchUserBean;
import com.pririvel.lfcircle.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import com.pririvel.lfcircle.ui.RoundImageView;

public class SearchActivity2 extends Activity {
	private EditText etSearch;
	private ListView lvSearchpasterlist;
	private Button btnSearchTopic;
	private Button btnSearchuser;
	private Button serach_cancle;
	/**
	 * The last parsed topic reply, shared by the topic callback, TopicAdapter and the topic click
	 * listener.
	 */
	private SearchPasterBean spb;
	/**
	 * The last parsed user reply, shared in the same way by the user callback, UserAdapter and the
	 * user click listener.
	 */
	private SearchUserBean sub;
	private String content;
	private ListView lvSearchuserlist;
	/**
	 * The same placeholder shows while loading and on failure; images are cached on disk only, and
	 * RGB_565 uses two bytes per pixel.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanweitu).showImageOnFail(R.drawable.zhanweitu).cacheOnDisk(true).cacheInMemory(false)
			.considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_serach);
		// initView must run first, since the listeners are set on the fields it fills.
		initView();
		initListener();
	}

	private void initListener() {
		lvSearchpasterlist.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(SearchActivity2.this,DetailsActivity.class);
				// The position indexes spb.list directly, which matches the row shown because
				// TopicAdapter binds from the same list.
				intent.putExtra("t_id", spb.list.get(position).themeId);
				intent.putExtra("topicId", spb.list.get(position).id);
                intent.putExtra("userId", spb.list.get(position).user.UserId);
				startActivity(intent);
			}
		});
		
		lvSearchuserlist.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(SearchActivity2.this, FriendMain.class);
				intent.putExtra("F_friend", sub.list.get(position).UserId);
				startActivity(intent);
			}
			
		});

		serach_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the screen closes with these animations instead of
				// the default transition.
				overridePendingTransition(R.anim.tran_pre_in,
						R.anim.tran_pre_out);
			}
		});
		btnSearchTopic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input only shows a toast; linkServer reads the
				// untrimmed text, so surrounding spaces still reach the server.
				if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
					Toast.makeText(SearchActivity2.this, "内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					new Thread() {
						public void run() {
							linkServer();
						};
					}.start();
				}
			}
		});
		btnSearchuser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			// Same blank check as the topic button, but this one runs the user search.
			if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
				Toast.makeText(SearchActivity2.this, "内容不能为空", Toast.LENGTH_SHORT).show();
			} else {
				new Thread() {
					public void run() {
						linkServerUser();
					};
				}.start();
			}
		}
	});
}

private void linkServerUser() {
		// The body differs from linkServer's only in searchType, "2" here and "1" there; every
		// value, even the numeric ones, is sent as a JSON string.
		JSONObject json = new JSONObject();
		try {
			json.put("page", "1");
			json.put("pageCount","200");
			json.put("ordinal","1");
			json.put("searchType", "2");
			json.put("searchText", etSearch.getText().toString());
			json.put("code", "10018");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://appservice.example/Data.ashx";
		callServiceUser(url, json);
	}

	private void callServiceUser(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		// 实体
		StringEntity entity = null;
		try {
			// The JSON text is sent as the raw UTF-8 POST body, not as form fields; if this
			// throws, the request is still sent, without this body.
			entity = new StringEntity(json.toString(), "UTF-8");
			// 把实体写到请求参数对象
			params.setBodyEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String json = responseInfo.result;
						// sub is replaced before parsing, so the old user results are gone
						// whatever the outcome.
						sub = new SearchUserBean();
						try {
							Gson gson = new Gson();
							sub = gson.fromJson(json, SearchUserBean.class);
							// An empty list and a null result both produce the same "no content"
							// toast, and hide the previous results, which sub no longer holds.
							if (null != sub && sub.list.size() != 0) {
								lvSearchuserlist.setVisibility(View.VISIBLE);
								lvSearchpasterlist.setVisibility(View.GONE);
								lvSearchuserlist
										.setAdapter(new UserAdapter());
							}else {
								lvSearchuserlist.setVisibility(View.GONE);//旧结果已不在sub中
								Utils.showToast(getApplicationContext(), "无此内容");
							}
						} catch (Exception e) {
							// Any exception lands here, for example a malformed reply, or a reply
							// whose list is null failing at sub.list.size(); the list is hidden
							// and the exception message is toasted.
							lvSearchuserlist.setVisibility(View.GONE);//旧结果已不在sub中
							Utils.showToast(SearchActivity2.this, e.getMessage());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Network or HTTP errors are only logged: no toast is shown and both lists
						// stay as they were.
						Log.e("Fail::::::::::::::::", msg);
					}
				});
	}

	private void linkServer() {
		JSONObject json = new JSONObject();
		try {
			json.put("page", "1");
			json.put("pageCount","200");
			json.put("ordinal","1");
			json.put("searchType", "1");
			json.put("searchText", etSearch.getText().toString());
			json.put("code", "10018");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://appservice.example/Data.ashx";
		callService(url, json);
	}

	private void callService(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		// 实体
		StringEntity entity = null;
		try {
			entity = new StringEntity(json.toString(), "UTF-8");
			// 把实体写到请求参数对象
			params.setBodyEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String json = responseInfo.result;
						// A fresh bean is assigned first, so a reply that Gson rejects leaves spb
						// pointing at it rather than at the previous results.
						spb = new SearchPasterBean();
							Gson gson = new Gson();
							try {
								spb = gson.fromJson(json, SearchPasterBean.class);
							} catch (JsonSyntaxException e) {
								// 不是JSON：spb仍是上面的空结果
							}
							// Unlike the user path, a null list is checked here, so a reply
							// without a list reaches the toast instead of an exception.
							if (null != spb && spb.list != null && spb.list.size() != 0) {
								lvSearchpasterlist.setVisibility(View.VISIBLE);
								lvSearchuserlist.setVisibility(View.GONE);
								lvSearchpasterlist
										.setAdapter(new TopicAdapter());
							}else {
								lvSearchpasterlist.setVisibility(View.GONE);//旧结果已不在spb中
								Utils.showToast(getApplicationContext(), "无此内容");
							}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("Fail::::::::::::::::", msg);
					}
				});

	}

	private void initView() {
		this.serach_cancle = ((Button) findViewById(R.id.search_cancle));
		this.btnSearchTopic = ((Button) findViewById(R.id.btn_searchtopic));
		this.btnSearchuser = ((Button) findViewById(R.id.btn_searchuser));
		this.lvSearchpasterlist = ((ListView) findViewById(R.id.lv_searchpasterlist));
		this.lvSearchuserlist = ((ListView) findViewById(R.id.lv_searchuserlist));
		this.etSearch = ((EditText) findViewById(R.id.et_search));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This clears both caches of the shared ImageLoader instance, not just the images loaded
		// here.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This runs on every pause, and options keeps no memory cache, so avatars are downloaded
		// again when the screen returns.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	public class TopicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is read from the current spb on each call, which is why the callback hides
			// this list whenever spb stops holding a usable result.
			return spb.list.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is returned; the click listener looks the row up in spb.list by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// A row is inflated only when none is recycled; its child views are found once and
			// kept in a ViewHolder tag, so recycled rows skip findViewById.
			if (convertView == null) {
				view = View.inflate(SearchActivity2.this,
						R.layout.item_searchpaster, null);
				holder = new ViewHolder();
				holder.ivUserpic = ((RoundImageView) view
						.findViewById(R.id.iv_userpic));
				holder.tvUsername = ((TextView) view
						.findViewById(R.id.tv_username));
				holder.ivGenderpic = ((ImageView) view
						.findViewById(R.id.iv_genderpic));
				holder.tvUserlevel = ((TextView) view
						.findViewById(R.id.tv_userlevel));
				holder.tvThemename = ((TextView) view
						.findViewById(R.id.tv_themename));
				holder.tvTime = ((TextView) view.findViewById(R.id.tv_time));
				holder.tvSearchpastertitle = ((TextView) view
						.findViewById(R.id.tv_searchpastertitle));
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			ImageLoader.getInstance().displayImage(spb.list.get(position).user.Userhead, holder.ivUserpic, options);
			
			holder.tvUsername.setText(spb.list.get(position).user.Usernickname);
			// Visibility is reset because a recycled row may have had the icon hidden for an
			// earlier user.
			holder.ivGenderpic.setVisibility(View.VISIBLE);
			// UserSex is a string here: "0" shows the man icon, "1" the woman icon and any other
			// number hides it, while text that is not a number makes Integer.parseInt throw
			// NumberFormatException.
			if (Integer.parseInt(spb.list.get(position).user.UserSex) == 0) {
				holder.ivGenderpic.setImageResource(R.drawable.man);
			} else if (Integer.parseInt(spb.list.get(position).user.UserSex) == 1) {
				holder.ivGenderpic.setImageResource(R.drawable.woman);
			} else {
				holder.ivGenderpic.setVisibility(View.GONE);
			}
			// For example, a UserLeve of 5 shows as LV.5.
			holder.tvUserlevel.setText("LV." + spb.list.get(position).user.UserLeve);
			holder.tvThemename.setText(spb.list.get(position).themeName);
			holder.tvTime.setText(spb.list.get(position).time);
			holder.tvSearchpastertitle.setText(spb.list.get(position).title);

			return view;
		}
	}
	
	public class UserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Like TopicAdapter, this counts straight from the current sub.
			return sub.list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolders holders;
			if (convertView == null) {
				view = View.inflate(SearchActivity2.this,
						R.layout.item_searchuser, null);
				holders = new ViewHolders();
				holders.ivUserpic = ((RoundImageView) view
						.findViewById(R.id.iv_userpic));
				holders.tvUsername = ((TextView) view
						.findViewById(R.id.tv_username));
				holders.ivGenderpic = ((ImageView) view
						.findViewById(R.id.iv_genderpic));
				holders.tvUserlevel = ((TextView) view
						.findViewById(R.id.tv_userlevel));
				view.setTag(holders);
			} else {
				view = convertView;
				holders = (ViewHolders) view.getTag();
			}
			ImageLoader.getInstance().displayImage(sub.list.get(position).Userhead, holders.ivUserpic, options);
			holders.tvUsername.setText(sub.list.get(position).Usernickname);
			holders.ivGenderpic.setVisibility(View.VISIBLE);
			// Here UserSex is compared as a number, with the same 0, 1 and other mapping as
			// TopicAdapter and no parsing.
			if (sub.list.get(position).UserSex == 0) {
				holders.ivGenderpic.setImageResource(R.drawable.man);
			} else if (sub.list.get(position).UserSex == 1) {
				holders.ivGenderpic.setImageResource(R.drawable.woman);
			} else {
				holders.ivGenderpic.setVisibility(View.GONE);
			}
			holders.tvUserlevel.setText("LV." + sub.list.get(position).UserLeve);
			return view;
		}
	}

	/**
	 * Holds the cached child views of one item_searchpaster row, stored as the row's tag.
	 */
	static class ViewHolder {
		/** 用户头像 */
		RoundImageView ivUserpic;
		/** 用户昵称 */
		TextView tvUsername;
		/** 性别图片 */
		ImageView ivGenderpic;
		/** 用户等级 */
		TextView tvUserlevel;
		/** 圈子名称 */
		TextView tvThemename;
		/** 帖子发表的时间 */
		TextView tvTime;
		/** 帖子的标题 */
		TextView tvSearchpastertitle;
	}
	
	/**
	 * Holds the cached child views of one item_searchuser row, the same first four fields as
	 * ViewHolder.
	 */
	static class ViewHolders {
		/** 用户头像 */
		RoundImageView ivUserpic;
		/** 用户昵称 */
		TextView tvUsername;
		/** 性别图片 */
		ImageView ivGenderpic;
		/** 用户等级 */
		TextView tvUserlevel;
	}
}

/*
 * Lets the user search posts or users by the text in one input field and shows the matches in one
 * of two lists. Each search button checks the trimmed text, builds a JSON request that differs
 * only in searchType, and POSTs it through xUtils HttpUtils; the reply is parsed with Gson into
 * spb or sub. Those two fields are the shared state: the adapters and row click listeners read
 * them on every call rather than keeping a copy, so each new reply changes what the visible list
 * reads. Tapping a row opens DetailsActivity for a post or FriendMain for a user.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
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
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import com.pririvel.lfcircle.ui.RoundImageView;

public class SearchActivity extends Activity {

	private Button serach_cancle;
	private Button btnSearchTopic;
	private Button btnSearchuser;
	private ListView lvSearchpasterlist;
	private ListView lvSearchuserlist;
	/**
	 * Latest post search result, read by TopicAdapter and the post row listener each time they
	 * run.
	 */
	private SearchPasterBean spb;
	/**
	 * Latest user search result, read by UserAdapter and the user row listener each time they run.
	 */
	private SearchUserBean sub;
	private EditText etSearch;
	private String content;
	/**
	 * One Toast reused by showToast, so repeated messages replace each other instead of queueing
	 * one after another.
	 */
	private Toast mToast;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_serach);

		// initView must run first because initListener attaches listeners to the views it looks
		// up.
		initView();
		initListener();
	}


	private void initListener() {
		serach_cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the custom exit animation replaces the default one.
				overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			}
		});

		btnSearchTopic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the trimmed text is checked, so whitespace alone is refused, but the
				// request later sends the untrimmed text: "  cat " passes and is sent with its
				// spaces.
				if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
					Toast.makeText(SearchActivity.this, "内容不能为空",Toast.LENGTH_SHORT).show();
				} else {
					linkServer();
				}
			}
		});
		
        btnSearchuser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(etSearch.getText().toString().trim())) {
					Toast.makeText(SearchActivity.this, "内容不能为空",Toast.LENGTH_SHORT).show();
				} else {
					linkServerUser();
				}
			}
		});
	}


	/**
	 * 用户搜索
	 */
	private void linkServerUser() {
		// Same fields as linkServer except searchType "2"; page "1" with pageCount "200" asks for
		// one page, and no later page is requested anywhere here.
		JSONObject json = new JSONObject();

		try {
			json.put("page", "1");
			json.put("pageCount", "200");
			json.put("ordinal", "1");
			json.put("searchType", "2");
			json.put("searchText", etSearch.getText().toString());
			json.put("code", "10018");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = "http://search.example/Data.ashx";
		callServiceUser(url, json);
	}


	private void callServiceUser(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				sub = new SearchUserBean();
				try {
					Gson gson = new Gson();
					sub = gson.fromJson(json, SearchUserBean.class);
					// A reply without a list makes sub.list.size() throw a NullPointerException,
					// which lands in the catch below, as does a JsonSyntaxException from Gson on a
					// reply that is not JSON.
					if (sub != null && sub.list.size() != 0) {
						lvSearchuserlist.setVisibility(View.VISIBLE);
						lvSearchpasterlist.setVisibility(View.GONE);
						// A new adapter per reply; it reads sub directly, so nothing has to be
						// passed to it.
						lvSearchuserlist.setAdapter(new UserAdapter());
						
						lvSearchuserlist.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								Intent intent = new Intent();
								intent.setClass(SearchActivity.this, FriendMain.class);
								// arg2 is the tapped row's position, which equals the index in
								// sub.list because UserAdapter maps positions straight onto that
								// index.
								intent.putExtra("F_friend", sub.list.get(arg2).UserId);
								startActivity(intent);
							}
						});
					} else {
						lvSearchuserlist.setVisibility(View.GONE);//旧结果已不在sub中
						Utils.showToast(getApplicationContext(), "无此内容");
					}
				} catch (Exception e) {
					lvSearchuserlist.setVisibility(View.GONE);//旧结果已不在sub中
					Utils.showToast(SearchActivity.this, e.getMessage());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}

		});

	}


	/**
	 * 贴子搜索
	 */
	private void linkServer() {
		JSONObject json = new JSONObject();

		try {
			json.put("page", "1");
			json.put("pageCount", "200");
			json.put("ordinal", "1");
			// searchType "1" selects posts here, against "2" in linkServerUser; the other fields
			// match.
			json.put("searchType", "1");
			json.put("searchText", etSearch.getText().toString());
			json.put("code", "10018");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = "http://search.example/Data.ashx";
		callService(url, json);
	}


	private void callService(String url, JSONObject json) {

		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				spb = new SearchPasterBean();
				Gson gson = new Gson();
				try {
					spb = gson.fromJson(json, SearchPasterBean.class);
				} catch (JsonSyntaxException e) {
					// 不是JSON：spb仍是上面的空结果
				}
				// Gson returns null for an empty body, hence the null check. A reply that is not
				// JSON leaves the placeholder above, whose list is null like a reply without one.
				if (spb != null && spb.list != null && spb.list.size() != 0) {
					lvSearchpasterlist.setVisibility(View.VISIBLE);
					// Only one result list is visible at a time: showing posts hides any user
					// results left from an earlier search.
					lvSearchuserlist.setVisibility(View.GONE);
					lvSearchpasterlist.setAdapter(new TopicAdapter());
					
					lvSearchpasterlist.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
							// 判断贴子是否已删除
							if ("1".equals(spb.list.get(position).isad)) {
								showToast("该贴已不存在");
							} else {
								Intent intent = new Intent(SearchActivity.this, DetailsActivity.class);
								// The extras are read from spb when the row is tapped, so they
								// come from the reply the list is currently showing.
								intent.putExtra("t_id", spb.list.get(position).themeId);
								intent.putExtra("topicId", spb.list.get(position).id);
								intent.putExtra("userId", spb.list.get(position).user.UserId);
								startActivity(intent);
							}
						}
					});
				} else {
					// Hiding is needed because TopicAdapter still reads spb, which now holds the
					// empty or list-less result, on its next call.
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
		serach_cancle = (Button) findViewById(R.id.search_cancle);
		btnSearchTopic = (Button) findViewById(R.id.btn_searchtopic);
		btnSearchuser = (Button) findViewById(R.id.btn_searchuser);
		
		lvSearchpasterlist = (ListView) findViewById(R.id.lv_searchpasterlist);
		lvSearchuserlist = (ListView) findViewById(R.id.lv_searchuserlist);
		etSearch = (EditText) findViewById(R.id.et_search);
		
	}
	
	// ==================================Toast================================================
	public void showToast(final String mMessage) {
		 // The first call creates the Toast; later calls only swap its text and show it again.
		 if (mToast == null) {  
		     mToast = Toast.makeText(this, mMessage, Toast.LENGTH_SHORT);  
		    } else {//如果不为空，则直接改变Toast的内容  
		     mToast.setText(mMessage);  
		    }  
		    mToast.show();  
	}


	/**
	 * 贴子适配器
	 * 
	 */
	public class TopicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count comes from the field, so it changes as soon as spb is reassigned; the
			// search callback replaces spb only together with a new adapter or hiding the list.
			return spb.list.size();
		}


		@Override
		public Object getItem(int position) {
			// Rows are rendered straight from spb in getView, so no item object is handed out.
			return null;
		}


		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are inflated once and then recycled; the holder stored as the tag saves
			// repeating every findViewById for a recycled row.
			if (convertView == null) {
				convertView = View.inflate(SearchActivity.this, R.layout.item_searchpaster, null);
				holder = new ViewHolder();
				holder.ivUserpic = (RoundImageView) convertView.findViewById(R.id.iv_userpic);
				holder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
				holder.ivGenderpic = (ImageView) convertView.findViewById(R.id.iv_genderpic);
				holder.tvUserlevel = (TextView) convertView.findViewById(R.id.tv_userlevel);
				
				holder.tvThemename = (TextView) convertView.findViewById(R.id.tv_themename);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvSearchpastertitle = (TextView) convertView.findViewById(R.id.tv_searchpastertitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 赋值
			Picasso.with(getApplicationContext()).load(spb.list.get(position).user.Userhead).error(R.drawable.zhanweitu).into(holder.ivUserpic);
			holder.tvUsername.setText(spb.list.get(position).user.Usernickname);

			// 0为男,1为女,other隐藏
			if (Integer.parseInt(spb.list.get(position).user.UserSex) == 0) {
				holder.ivGenderpic.setVisibility(View.VISIBLE);
				holder.ivGenderpic.setImageResource(R.drawable.man);
			} else if (Integer.parseInt(spb.list.get(position).user.UserSex) == 1) {
				holder.ivGenderpic.setVisibility(View.VISIBLE);
				holder.ivGenderpic.setImageResource(R.drawable.woman);
			} else {
				holder.ivGenderpic.setVisibility(View.GONE);
			}
			
			holder.tvUserlevel.setText("LV." + spb.list.get(position).user.UserLeve);
			holder.tvThemename.setText(spb.list.get(position).themeName);
			holder.tvTime.setText(spb.list.get(position).time);
			holder.tvSearchpastertitle.setText(spb.list.get(position).title);
			return convertView;
		}

	}


	/**
	 * 用户适配器
	 * 
	 */
	public class UserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Read from sub on each call, under the same rule as TopicAdapter.getCount.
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
			ViewHolders holders;
			if (convertView == null) {
				// Inflated with a null parent, as in TopicAdapter, and recycled through the
				// ViewHolders tag.
				convertView = View.inflate(SearchActivity.this, R.layout.item_searchuser, null);
				holders = new ViewHolders();
				holders.ivUserpic = (RoundImageView) convertView.findViewById(R.id.iv_userpic);
				holders.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
				holders.ivGenderpic = (ImageView) convertView.findViewById(R.id.iv_genderpic);
				holders.tvUserlevel = (TextView) convertView.findViewById(R.id.tv_userlevel);
				
				convertView.setTag(holders);
			} else {
				holders = (ViewHolders) convertView.getTag();
			}

			// 赋值
			Picasso.with(getApplicationContext()).load(sub.list.get(position).Userhead).error(R.drawable.zhanweitu).into(holders.ivUserpic);
			holders.tvUsername.setText(sub.list.get(position).Usernickname);
			
			// 0为男,1为女,other隐藏
			if (sub.list.get(position).UserSex == 0) {
				holders.ivGenderpic.setVisibility(View.VISIBLE);
				holders.ivGenderpic.setImageResource(R.drawable.man);
			} else if (sub.list.get(position).UserSex == 1) {
				holders.ivGenderpic.setVisibility(View.VISIBLE);
				holders.ivGenderpic.setImageResource(R.drawable.woman);
			} else {
				holders.ivGenderpic.setVisibility(View.GONE);
			}
			
			// Prefixes the level, so a level of 3 displays as "LV.3".
			holders.tvUserlevel.setText("LV." + sub.list.get(position).UserLeve);
			return convertView;
		}

	}

	/**
	 * Holds the views of one post row so getView looks each one up only when that row is first
	 * inflated.
	 */
	static class ViewHolder {
		RoundImageView ivUserpic;
		TextView tvUsername;
		ImageView ivGenderpic;
		TextView tvUserlevel;
		
		TextView tvThemename;
		TextView tvTime;
		TextView tvSearchpastertitle;
	}
	
	/**
	 * The user row's subset of ViewHolder's fields, for item_searchuser rows that have no post
	 * title, theme or time.
	 */
	static class ViewHolders {
		RoundImageView ivUserpic;
		TextView tvUsername;
		ImageView ivGenderpic;
		TextView tvUserlevel;
	}

}

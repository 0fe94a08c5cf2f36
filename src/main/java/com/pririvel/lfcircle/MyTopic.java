/*
 * Lists the topics of the user passed in the intent, loaded with request code 10007. An empty or
 * unparseable response hides the list and shows an empty-state text. Otherwise a MyTopicAdapter
 * over mtb.list is set. Tapping a row opens DetailsActivity for that topic, unless the topic's
 * isad is "1".
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvel.lfcircle.base.MyBaseAdapter;
import com.pririvel.lfcircle.domain.MyTopicBean;
import com.pririvel.lfcircle.utils.Utils;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 他的话题：一个用户发表的话题，点击进入帖子详情
 */
public class MyTopic extends Activity {
	private ImageButton ib_back;
	private ListView lv_mytopic;
	private TextView tv_mytopic_empty;
	private MyTopicBean mtb;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mytopic);
		// Used both for the request and as an extra passed on to DetailsActivity.
		userId = getIntent().getStringExtra("userId");
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		lv_mytopic = (ListView) findViewById(R.id.lv_mytopic);
		tv_mytopic_empty = (TextView) findViewById(R.id.tv_mytopic_empty);
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_mytopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// There is no header, so position indexes mtb.list directly; rows exist only after
				// mtb has been filled with a non-empty list.
				MyTopicBean.LB topic = mtb.list.get(position);
				// A topic with isad "1" shows a toast and opens nothing.
				if ("1".equals(topic.isad)) {
					Utils.showToast(MyTopic.this, "该贴已不存在");
					return;
				}
				Intent intent = new Intent(MyTopic.this, DetailsActivity.class);
				// The topic's themeid is passed as t_id and its id as topicId.
				intent.putExtra("t_id", topic.themeid);
				intent.putExtra("topicId", topic.id);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		});
		linkServer();
	}

	private void linkServer() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", "10007");
			json.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/Data.ashx";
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
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					mtb = new Gson().fromJson(responseInfo.result, MyTopicBean.class);
				} catch (Exception e) {
					mtb = null;
				}
				// A parse failure, a missing list and an empty list all lead to the same
				// empty-state view.
				if (mtb == null || mtb.list == null || mtb.list.isEmpty()) {
					lv_mytopic.setVisibility(View.GONE);
					tv_mytopic_empty.setText("他还没有发表过话题");
					tv_mytopic_empty.setVisibility(View.VISIBLE);
				} else {
					// A new adapter is built on each success; it holds the list of the mtb parsed
					// here.
					lv_mytopic.setAdapter(new MyTopicAdapter());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure only a toast is shown, and the list and the empty-state text are left
				// as they were.
				Utils.showToast(getApplicationContext(), "网络异常，获取数据失败");
			}
		});
	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvNum;
		TextView tvGood;
		TextView tvBad;
	}

	class MyTopicAdapter extends MyBaseAdapter<MyTopicBean.LB> {

		MyTopicAdapter() {
			super(mtb.list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(MyTopic.this, R.layout.item_mytopic, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_mytopic_title);
				holder.tvNum = (TextView) convertView.findViewById(R.id.tv_mytopic_num);
				holder.tvGood = (TextView) convertView.findViewById(R.id.tv_mytopic_good);
				holder.tvBad = (TextView) convertView.findViewById(R.id.tv_mytopic_bad);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MyTopicBean.LB topic = mtb.list.get(position);
			holder.tvTitle.setText(topic.title);
			// The reply count is shown after the fixed prefix "回复 ".
			holder.tvNum.setText("回复 " + topic.num);
			holder.tvGood.setText(topic.good);
			holder.tvBad.setText(topic.bad);
			return convertView;
		}
	}
}

/*
 * Shows one floor and its comments, and posts a comment on that floor or a reply to one comment.
 * onCreate reads the ids from the intent, adds the floor header, sets the adapter and calls
 * linkServer. A successful load fills pldb, and showFloor then fills the header and refills
 * commentList for the adapter. Tapping the header or a row sets parentUserId, which sendComment
 * sends. After a successful post the result is set, the input is reset and the data is loaded
 * again. handler turns face markers in floor and comment text into animated or static image spans.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvel.ifcircle.chat.utils.AnimatedGifDrawable;
import com.pririvel.ifcircle.chat.utils.AnimatedImageSpan;
import com.pririvel.lfcircle.base.MyBaseAdapter;
import com.pririvel.lfcircle.domain.PingLunDetailBean;
import com.pririvel.lfcircle.ui.RoundImageView;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.pririvel.lfcircle.utils.Utils;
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
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论详情：一层楼和它的全部评论；可以评论这层楼，点击一条评论后回复该评论的作者。
 * 发表成功后返回结果码100（sendok），帖子详情页据此刷新这层楼。
 */
public class CommentDetails extends Activity implements View.OnClickListener {
	private ImageButton ib_back;
	private ListView lv_comment;
	private EditText et_comment;
	private Button btn_send;
	private RoundImageView iv_userpic;
	private TextView tv_username;
	private TextView tv_floornumber;
	private TextView tv_time;
	private TextView tv_content;
	private LinearLayout ll_images;
	/**
	 * These four intent extras are sent with both the load request and the post request.
	 */
	private String t_id;
	private String topicId;
	private String postsId;
	private String p_tab;
	private PingLunDetailBean pldb;
	/**
	 * Shared with CommentAdapter; it is refilled in place with clear and addAll so that the
	 * adapter's reference stays valid.
	 */
	private ArrayList<PingLunDetailBean.CommentLists> commentList = new ArrayList<PingLunDetailBean.CommentLists>();
	/**
	 * Large-image URLs of the floor in display order; each image view remembers its index here.
	 */
	private ArrayList<String> dlist = new ArrayList<String>();
	private CommentAdapter adapter;
	private int parentUserId = 0;//回复的评论的作者，0为直接评论这层楼

	/**
	 * Placeholder both while loading and on failure; cached on disk and in memory; RGB_565 uses 2
	 * bytes per pixel instead of 4.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.zhanweitu)
	.showImageOnFail(R.drawable.zhanweitu)
	.cacheOnDisk(true)
	.cacheInMemory(true)
	.considerExifParams(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment_details);
		t_id = getIntent().getStringExtra("T_ID");
		topicId = getIntent().getStringExtra("topicId");
		postsId = getIntent().getStringExtra("postsId");
		p_tab = getIntent().getStringExtra("P_tab");

		ib_back = (ImageButton) findViewById(R.id.ib_back);
		lv_comment = (ListView) findViewById(R.id.lv_comment);
		et_comment = (EditText) findViewById(R.id.et_comment);
		btn_send = (Button) findViewById(R.id.btn_send);
		View header = View.inflate(this, R.layout.item_comment_details_floor, null);
		iv_userpic = (RoundImageView) header.findViewById(R.id.iv_userpic);
		tv_username = (TextView) header.findViewById(R.id.tv_username);
		tv_floornumber = (TextView) header.findViewById(R.id.tv_floornumber);
		tv_time = (TextView) header.findViewById(R.id.tv_time);
		tv_content = (TextView) header.findViewById(R.id.tv_content);
		ll_images = (LinearLayout) header.findViewById(R.id.ll_images);
		// The header is added before setAdapter, which older ListView versions require.
		lv_comment.addHeaderView(header);
		adapter = new CommentAdapter();
		lv_comment.setAdapter(adapter);

		ib_back.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		//点击楼层评论这层楼，点击评论回复评论的作者
		lv_comment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header occupies position 0, so rows are offset by one; for example, position
				// 3 replies to commentList entry 2.
				if (position < 1) {
					parentUserId = 0;
					et_comment.setHint("评论");
				} else {
					PingLunDetailBean.CommentLists comment = commentList.get(position - 1);
					parentUserId = comment.user.UserId;
					et_comment.setHint("回复 " + comment.user.Usernickname + ":");
				}
				et_comment.requestFocus();
			}
		});
		linkServer();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			break;
		case R.id.btn_send:
			// Without the login flag the user is sent to LoginActivity, and the typed text is
			// kept.
			if (!PrefUtils.getBoolean(this, "islogin", false)) {
				startActivity(new Intent(this, LoginActivity.class));
			} else if (TextUtils.isEmpty(et_comment.getText().toString().trim())) {
				Utils.showToast(this, "内容不能为空");
			} else {
				// The trim is only for the emptiness check; the untrimmed text is what gets sent.
				sendComment(et_comment.getText().toString());
			}
			break;
		}
	}

	// 获取这层楼和它的全部评论
	private void linkServer() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", "10004");
			// JSONObject.put with a null value removes the key, so any missing intent extra is
			// left out of the request.
			json.put("T_ID", t_id);
			json.put("topicId", topicId);
			json.put("postsId", postsId);
			json.put("P_tab", p_tab);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/Data.ashx";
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
					// Unparseable JSON is treated like missing data.
					pldb = new Gson().fromJson(responseInfo.result, PingLunDetailBean.class);
				} catch (Exception e) {
					pldb = null;
				}
				if (pldb == null || pldb.contentList == null) {
					Utils.showToast(getApplicationContext(), "该数据不存在");
					return;
				}
				showFloor();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Utils.showToast(getApplicationContext(), "网络异常，获取数据失败");
			}
		});
	}

	private void showFloor() {
		tv_username.setText(pldb.user.Usernickname);
		tv_floornumber.setText(pldb.floorNum + "楼");
		tv_time.setText(pldb.time);
		ImageLoader.getInstance().displayImage(pldb.user.Userhead, iv_userpic, options);
		String str = "";
		// Cleared first because linkServer runs again after each post, and the image list would
		// otherwise grow with duplicates.
		dlist.clear();
		ll_images.removeAllViews();
		for (PingLunDetailBean.ContentLists content : pldb.contentList) {
			// Type "0" parts are joined into one text; type "1" parts add an image view in order.
			if ("0".equals(content.type) && content.content != null) {
				str += content.content;
			} else if ("1".equals(content.type) && content.imageList != null) {
				//楼层的图片，点击查看大图
				final int index = dlist.size();
				dlist.add(content.imageList.bigImage);
				ImageView iv = new ImageView(this);
				iv.setAdjustViewBounds(true);
				iv.setPadding(0, 8, 0, 0);
				ll_images.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				ImageLoader.getInstance().displayImage(content.imageList.bigImage, iv, options);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CommentDetails.this, DetailsCommentViewPagerActivity.class);
						intent.putExtra("Commentdlist", dlist);
						intent.putExtra("index", index);
						startActivity(intent);
					}
				});
			}
		}
		tv_content.setText(handler(tv_content, str));
		// Refilled on every load, so comments from a previous load are replaced.
		commentList.clear();
		if (pldb.commentList != null) {
			commentList.addAll(pldb.commentList);
		}
		adapter.notifyDataSetChanged();
	}

	// 发表评论，parentUserId不为0时是回复该用户的评论
	private void sendComment(String content) {
		JSONObject json = new JSONObject();
		try {
			json.put("code", "20002");
			json.put("T_ID", t_id);
			json.put("topicId", topicId);
			json.put("postsId", postsId);
			json.put("P_tab", p_tab);
			json.put("userId", PrefUtils.getString(this, "userid", ""));
			json.put("parentUserId", parentUserId);
			// content is the raw text, including any face markers typed into it.
			json.put("content", content);
			json.put("pwd", PrefUtils.getString(this, "md5password", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/Edit.ashx";
		// Disabled until either callback runs, so a second tap cannot send the same comment twice.
		btn_send.setEnabled(false);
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
				btn_send.setEnabled(true);
				try {
					JSONObject jo = new JSONObject(responseInfo.result);
					// The server's message is shown whatever the result code.
					Utils.showToast(getApplicationContext(), jo.getString("result"));
					if ("1".equals(jo.getString("resultCode"))) {
						//返回时让帖子详情页刷新这层楼
						Intent data = new Intent();
						data.putExtra("sendok", true);
						// Result code 100 with sendok set; it reaches the caller when this
						// activity finishes.
						setResult(100, data);
						et_comment.setText("");
						et_comment.setHint("评论");
						parentUserId = 0;
						// Reloads so the new comment appears in the list.
						linkServer();
					}
				} catch (JSONException e) {
					Utils.showToast(getApplicationContext(), "发表失败，请稍后再试");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				btn_send.setEnabled(true);
				Utils.showToast(getApplicationContext(), "网络异常，发表失败");
			}
		});
	}

	// 把#[face/png/faceNNN.png]#显示为表情，优先用动态表情
	private SpannableStringBuilder handler(final TextView gifTextView, String content) {
		SpannableStringBuilder sb = new SpannableStringBuilder(content);
		// Matches markers such as #[face/png/face012.png]#, always with three digits.
		String regex = "(\\#\\[face/png/face)\\d{3}(.png\\]\\#)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(content);
		while (m.find()) {
			String tempText = m.group();
			try {
				// Cuts out the digits between the fixed prefix and suffix; for example, "012"
				// leads to face/gif/f012.gif.
				String num = tempText.substring("#[face/png/face".length(), tempText.length() - ".png]#".length());
				String gif = "face/gif/f" + num + ".gif";
				InputStream is = getAssets().open(gif);
				sb.setSpan(new AnimatedImageSpan(new AnimatedGifDrawable(is, new AnimatedGifDrawable.UpdateListener() {
					@Override
					public void update() {
						// postInvalidate redraws the TextView so the span paints the new frame,
						// and it can be called off the UI thread.
						gifTextView.postInvalidate();
					}
				})), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				is.close();
			} catch (Exception e) {
				// Any failure, such as a missing GIF asset or the decoder's IOException, falls
				// back to the PNG path inside the brackets, for example face/png/face012.png.
				String png = tempText.substring("#[".length(), tempText.length() - "]#".length());
				try {
					sb.setSpan(new ImageSpan(this, BitmapFactory.decodeStream(getAssets().open(png))), m.start(), m.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return sb;
	}

	static class ViewHolder {
		TextView tvContent;
		TextView tvTime;
	}

	class CommentAdapter extends MyBaseAdapter<PingLunDetailBean.CommentLists> {

		CommentAdapter() {
			super(commentList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(CommentDetails.this, R.layout.item_comment_details, null);
				holder = new ViewHolder();
				holder.tvContent = (TextView) convertView.findViewById(R.id.tv_comment_content);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_comment_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// ListView hands getView positions that already exclude the header, so no offset is
			// needed here.
			PingLunDetailBean.CommentLists comment = commentList.get(position);
			//直接评论和回复他人分开处理
			String who = comment.user.Usernickname;
			// A reply is shown as "A 回复 B: text", and a direct comment as "A: text".
			if (comment.parentUser != null && comment.parentUser.UserId != 0) {
				who += " 回复 " + comment.parentUser.Usernickname;
			}
			// handler runs on every bind, so any GIFs in the comment are decoded again each time
			// the row is shown.
			holder.tvContent.setText(handler(holder.tvContent, who + ": " + comment.content));
			holder.tvTime.setText(comment.time);
			return convertView;
		}
	}
}

/*
 * Shows the chat between the logged-in user, read from preferences as "userid", and one friend,
 * from the intent extra "chatfuid", and sends new messages. initData posts the request built by
 * parseJson, and processData turns the Gson-parsed reply into messageChatBean. The send button
 * posts a message built by parseSendJson through sendData. A successful send shows the server's
 * message and calls initData again, so the list is refetched from the server rather than appended
 * locally. Both requests go as JSON POST bodies through xUtils HttpUtils, and their replies are
 * handled in callbacks. MyAdapter reads messageChatBean directly and picks a receive or send row
 * layout for each entry.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvel.lfcircle.bean.MessageChatBean;
import com.pririvel.lfcircle.bean.MessageChatSendBean;
import com.pririvel.lfcircle.utils.PrefUtils;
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

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageChatActivity extends Activity {
	private ListView lv_chat;
	private Button sendChat;
	private ImageButton ib_back;
	private EditText et_chat_info;
	private MessageChatBean messageChatBean;
	private  String message;
	private MyAdapter myAdapter;
	private int firstVisiblePosition;
	private String uid;// 登录的用户
	private String fuid;// 聊天的好友

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// getItemViewType calls uid.equals on every row, so uid must not be null here.
		uid = PrefUtils.getString(this, "userid", "");
		fuid = getIntent().getStringExtra("chatfuid");
		lv_chat = (ListView) findViewById(R.id.lv_chat);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		sendChat = (Button) findViewById(R.id.sendChat);
		et_chat_info = (EditText) findViewById(R.id.et_chat_info);
		lv_chat.setSelection(firstVisiblePosition);
		lv_chat.setDivider(null);
		initData();
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				message = et_chat_info.getText().toString()
						.trim();
				if (TextUtils.isEmpty(message)) {
					Toast.makeText(MessageChatActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
				    return;
				}
				// The same ids as parseJson, so the reload after a send fetches the same
				// conversation.
				JSONObject sendJson = parseSendJson(uid,fuid,message);
				sendData("http://api.example/appapi.ashx", sendJson);
				closeInputMethod();
				// The send runs asynchronously, so the field is cleared without waiting for the
				// server reply; a failed send puts the text back.
				et_chat_info.setText("");
			}
		});
	}
	/**
	 * 关闭虚拟键盘
	 */
	private void closeInputMethod() {
		// toggleSoftInput flips the keyboard's state, so it hides the keyboard only if it is
		// showing when send is tapped.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen=imm.isActive();
		if(isOpen){
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 访问服务器获取数据
	 */
	public void initData() {
		// Used for the first load and again after each successful send to refetch the whole
		// conversation.
		getData("http://api.example/appapi.ashx", parseJson());
	}

	/**
	 * Builds {"requestCode":"040002","data":{"uid":uid,"fuid":fuid}}. json1 is filled after being
	 * put into json; this still works because the nested object is stored by reference and only
	 * serialized by toString.
	 */
	private JSONObject parseJson() {
		// 数据
		JSONObject json = new JSONObject(); // 最外层json
		JSONObject json1 = new JSONObject(); // 最里层json
		try {
			json.put("requestCode", "040002");
			json.put("data", json1); // json --> 1
			json1.put("uid",uid);
			json1.put("fuid",fuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json; // 返回的是json

	}

	/**
	 * Same shape as parseJson, but with requestCode "080005" and an extra "msg" field holding the
	 * trimmed text.
	 */
	private JSONObject parseSendJson(String uid, String fid,String msg) {
		// 数据
		JSONObject json = new JSONObject(); // 最外层json
		JSONObject json1 = new JSONObject(); // 最里层json
		try {
			json.put("requestCode", "080005");
			json.put("data", json1); // json --> 1
			json1.put("uid", uid);
			json1.put("fuid", fid);
			json1.put("msg",msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json; // 返回的是json

	}
	/**
	 * On a successful POST the raw reply goes to processData. A failure is only printed, and the
	 * current list stays as it is. The else branch runs only for an empty path, which initData,
	 * the only caller, never passes.
	 */
	private void getData(String path, JSONObject json) {
		if (!TextUtils.isEmpty(path)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				// This body carries only the two ids. sendData names utf-8 because the message
				// text can hold any characters.
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpRequest.HttpMethod.POST, path, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							processData(responseInfo.result);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							System.out.println();
						}
					});
		} else {
			Toast.makeText(MessageChatActivity.this,"已经没有更多数据...",Toast.LENGTH_SHORT).show();
		}
	}
	private void sendData(String path, JSONObject json) {
		if (!TextUtils.isEmpty(path)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString(),"utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpRequest.HttpMethod.POST, path, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Gson gson = new Gson();
							MessageChatSendBean messageChatSendBean = null;
							try {
								messageChatSendBean = gson.fromJson(responseInfo.result, MessageChatSendBean.class);
							} catch (JsonSyntaxException e) {
								// 不是JSON：下面当作发送失败
							}
							if (messageChatSendBean == null) { // 回复为空或不是JSON
								et_chat_info.setText(message);
								return;
							}
                            // The server's own message text is shown, then the conversation is
                            // reloaded so the sent message appears from the server's copy.
                            Toast.makeText(MessageChatActivity.this, messageChatSendBean.message, Toast.LENGTH_SHORT).show();
							initData();
						}
						@Override
						public void onFailure(HttpException error, String msg) {
							et_chat_info.setText(message);
						}
					});
		}
	}
	protected void processData(String result) {
		Gson gson = new Gson();
		// Each response replaces messageChatBean. The adapter reads this field on every call, so
		// notifyDataSetChanged is enough to show the new list. A reply without a list changes
		// nothing.
		MessageChatBean bean;
		try {
			bean = gson.fromJson(result, MessageChatBean.class);
		} catch (JsonSyntaxException e) {
			return;
		}
		if (bean == null || bean.List == null) {
			return;
		}
		messageChatBean = bean;
		// Nothing is bound until the first response with at least one entry; after that an empty
		// one empties the list.
		if (messageChatBean.List.size() > 0) { // 有数据
			if (myAdapter == null) { // 第一页
				myAdapter = new MyAdapter(MessageChatActivity.this);
				lv_chat.setAdapter(myAdapter);
			} else {
				myAdapter.notifyDataSetChanged();
			}
		} else if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onDestroy() {
		firstVisiblePosition = lv_chat.getFirstVisiblePosition();
		super.onDestroy();
	}

	/**
	 * One set of options is shared by every row. A placeholder shows while a head image loads or
	 * when loading fails, and RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.cacheInMemory(true) // 在内存中进行缓存
			.cacheOnDisk(true) // 把图片缓存到本地sdcard上
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * This adapter is created only after processData has stored a non-empty list in
	 * messageChatBean, so that field is set whenever these methods run.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return messageChatBean.List.size();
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
		public int getViewTypeCount() {
			// With two view types, ListView recycles receive and send rows separately, so a
			// non-null convertView in getView always has the layout of that position's type.
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			// Lb_recipients equal to the user's id selects the receive layout, type 0. Any other
			// value, including null, selects the send layout.
			return uid.equals(messageChatBean.List.get(position).Lb_recipients) ?0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				// A single ViewHolder class serves both layouts; for a receive row only its two
				// receive fields are set.
				ViewHolder receiveHolder = null;
				if (convertView == null) {
					receiveHolder =new ViewHolder();
					convertView = View.inflate(MessageChatActivity.this,R.layout.item_chat_receive, null);
					receiveHolder.iv_receiveHead = (ImageView) convertView.findViewById(R.id.iv_receiveHead);
					receiveHolder.tv_receiveContent = (TextView) convertView.findViewById(R.id.tv_receiveContent);
					convertView.setTag(receiveHolder);
				} else {
					receiveHolder = (ViewHolder) convertView.getTag();
				}
				// A row is filled only when its content is non-null; without a head URL its avatar
				// is left empty.
				if (messageChatBean.List.get(position).Lb_content != null) {
					receiveHolder.tv_receiveContent.setText(messageChatBean.List.get(position).Lb_content);
                ImageLoader.getInstance().displayImage(messageChatBean.List.get(position).Usr_head,receiveHolder.iv_receiveHead,options);
				}
				break;
			case 1:
				// For a send row only the two send fields are filled, and these are the ones read
				// back from the tag.
				ViewHolder sendHolder = null;
				if (convertView == null) {
					sendHolder =new ViewHolder();
					convertView = View.inflate(MessageChatActivity.this,R.layout.item_chat_send, null);
					sendHolder.iv_sendHead = (ImageView) convertView.findViewById(R.id.iv_sendHead);
					sendHolder.tv_sendContent = (TextView) convertView.findViewById(R.id.tv_sendContent);
					convertView.setTag(sendHolder);
				} else {
					sendHolder = (ViewHolder) convertView.getTag();
				}
				if (messageChatBean.List.get(position).Lb_content != null) {
					sendHolder.tv_sendContent.setText(messageChatBean.List.get(position).Lb_content);
					ImageLoader.getInstance().displayImage(messageChatBean.List.get(position).Usr_head,sendHolder.iv_sendHead,options);
				}
                break;
			default:
				break;
			}
			return convertView;
		}

}

	/**
	 * The holder is stored as the row's tag at inflation, so findViewById runs only once per
	 * inflated row.
	 */
	class ViewHolder {
		ImageView iv_receiveHead;
		TextView tv_receiveContent;
		ImageView iv_sendHead;
		TextView tv_sendContent;
	}
}

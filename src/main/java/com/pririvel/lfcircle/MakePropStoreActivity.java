/*
 * Shows the signed-in user's prop inventory, fetched from one HTTP endpoint, and lets them use a
 * prop on the user whose id arrived in the launching intent. onCreate binds views, wires
 * listeners, then posts a list request. Its success callback parses the reply into the shared psb
 * field, which the adapter, scroll listener and item-click handler all read through its first
 * inner list. Tapping an item usually opens a confirm dialog. Confirming sends one of two requests
 * on a new thread, chosen by whether the count is above zero, and some reply codes reload the list
 * through linkServer.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvel.lfcircle.domain.PropStoreBean;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.pririvel.lfcircle.utils.Utils;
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

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 道具仓库
 * 
 */
public class MakePropStoreActivity extends Activity {
	private ImageView ivYonghu;//用户
	private ListView lvProp;//listview
	/**
	 * Only psb.list.get(0) is ever read; it is replaced on every reload, so all readers see the
	 * newest reply.
	 */
	public PropStoreBean psb;//道具实体类
	private TextView tvhead2;//列表头(标题)
	private ImageView ivHoutui;//后退
	private TextView tvTitle;//标题
	/**
	 * Null when the launching intent carries no "Frindid" extra; it is sent as usedusrid in both
	 * prop requests.
	 */
	private String strfrindid;//好友id

	//图片显示
	DisplayImageOptions optionsSmall = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.zhanweitu)//自定义图片
	.showImageOnFail(R.drawable.zhanweitu)
	.cacheOnDisk(true)
	.cacheInMemory(true)
	.considerExifParams(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)//图片的比例类型
	.bitmapConfig(Bitmap.Config.RGB_565)//图片的配置
	.build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_propstore);
		// 接到上一个界面传递的ID
		strfrindid = getIntent().getStringExtra("Frindid");
		// initView must run before initListener, because initListener sets text and listeners on
		// the views it finds.
		try {
			initView();//初始化
			initListener();//事件监听
			linkServer();//联网
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * 获取道具列表
	 */
	private void linkServer() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		// Falls back to "1" when no userid has been stored in preferences.
		String uid = PrefUtils.getString(getApplicationContext(), "userid", "1");
		try {
			json1.put("uid", uid);
			json.put("data", json1);
			// The body becomes {"data":{"uid":...},"requestCode":"090012"}; every request in this
			// class uses this data-plus-requestCode envelope.
			json.put("requestCode", "090012");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://api.example/appapi.ashx";
		callService(url, json);
	}
	
	/**
	 * 连接服务器，加载道具列表
	 * @param url
	 * @param json
	 */
	private void callService(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			// The JSON is posted as a raw string body, not as form fields.
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				// If parsing throws, psb keeps this freshly built bean, and the list keeps
				// whatever adapter it already had.
				psb = new PropStoreBean();
				Gson gson = new Gson();
				try {
					psb = gson.fromJson(json, PropStoreBean.class);
				} catch (JsonSyntaxException e) {
					return;//不是JSON（如错误页面），不显示道具
				}
				// Gson returns null for an empty body, so both the bean and its list are checked
				// before the adapter reads them.
				if (psb == null || psb.list == null) {
					return;//空回复，没有道具
				}
				// A new adapter per reply resets the list to its top after each reload.
				lvProp.setAdapter(new PropAdapter());
				lvProp.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
						// 空列表时没有可显示的分类
						if (totalItemCount == 0) {
							return;
						}
						// The header follows the category of the top visible row: 1, 2 and 3 map
						// to the three labels, and any other value leaves the previous text. For
						// example, if firstVisibleItem is 4 and row 4 has category 2, the header
						// shows 宝 盒.
						if (psb.list.get(0).get(firstVisibleItem).P_category == 1) {
							tvhead2.setText("     道 具");
						} else if (psb.list.get(0).get(firstVisibleItem).P_category == 2) {
							tvhead2.setText("     宝 盒");
						} else if (psb.list.get(0).get(firstVisibleItem).P_category == 3) {
							tvhead2.setText("     碎 片");
						}
					}
				});
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Failures are only logged; the list keeps its current contents.
				Log.e("Fail::::::::::::::::", msg);
			}

		});
	}

	/**
	 * 给控件添加监听事件
	 */
	private void initListener() {
		
		tvTitle.setText("道具仓库");
		ivHoutui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// position indexes psb.list.get(0) directly, the same list the adapter renders, since no
		// header views are added to the list.
		lvProp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,long id) {
				
				// The name check runs before the count check, so 置顶卡 never opens a dialog, even
				// when the user owns some.
				if (psb.list.get(0).get(position).P_name.equals("置顶卡")) {//置顶卡，用户不能使用
					Utils.showToast(MakePropStoreActivity.this, "不能使用此道具");
				} else if (psb.list.get(0).get(position).Up_count > 0) {//有道具,使用两个按钮的对话框
					
					// Count above zero uses layout dialog_makepropstore1 and confirming calls
					// linkServerProp2 (090008). A zero or negative count takes the else branch
					// below, with linkServerProp1 (090002).
					View viewss=View.inflate(MakePropStoreActivity.this,
							R.layout.dialog_makepropstore1, null);
					ImageView ivImg = (ImageView) viewss.findViewById(R.id.iv_img);	
					ImageLoader.getInstance().displayImage(psb.list.get(0).get(position).P_img, ivImg,optionsSmall);
					AlertDialog.Builder builder = new AlertDialog.Builder(MakePropStoreActivity.this);
					builder.setView(viewss);
					builder.setTitle("提示");
					// Not cancelable, so back or an outside touch cannot close it; only 是 or 否
					// does.
					builder.setCancelable(false).setPositiveButton("是", //点其他地方对话框不会消失
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,int id) {
											dialog.dismiss();
											// psb is read when the thread runs, not when the row
											// was tapped, so a reload in between makes position
											// refer to the new list.
											new Thread() {
												public void run() {
													linkServerProp2(psb.list.get(0).get(position)
															.P_id);
												}
											}.start();
										}
									})
							.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												int id) {
											dialog.dismiss();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
					
				} else {//没有道具
					
					View views=View.inflate(MakePropStoreActivity.this, R.layout.dialog_makepropstore,null);
					ImageView ivImg = (ImageView) views.findViewById(R.id.iv_img);
					ImageLoader.getInstance().displayImage(psb.list.get(0).get(position).P_img, ivImg,optionsSmall);
					AlertDialog.Builder builder = new AlertDialog.Builder(MakePropStoreActivity.this);
					builder.setTitle("提示");
					builder.setView(views);
					builder.setCancelable(false).setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,int id) {
											dialog.dismiss();
											new Thread() {
												public void run() {
													linkServerProp1(psb.list.get(0).get(position)
															.P_id);
												}
											}.start();
										}
									})
							.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												int id) {
											dialog.dismiss();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	/**
	 * Sends requestCode 090002 for the tapped prop with a fixed count of "1" and use "0", aimed at
	 * strfrindid; the reply toast for code 1 reads as bought and used.
	 */
	private void linkServerProp1(int pid) {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		String uid = PrefUtils.getString(getApplicationContext(), "userid", "1");
		try {
			json1.put("uid", uid);
			json1.put("pid", pid);
			json1.put("count", "1");
			json1.put("use", "0");
			json1.put("usedusrid", strfrindid);
			json.put("data", json1);
			json.put("requestCode", "090002");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://api.example/appapi.ashx";
		callServiceProp1(url, json);
	}
	
	/**
	 * 使用道具
	 */
	private void linkServerProp2(int pid) {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		String uid = PrefUtils.getString(getApplicationContext(), "userid", "1");
		try {
			json1.put("uid", uid);
			json1.put("pid", pid);
			// totype, themeid, topicid and otherdata are always sent as "0"; only uid, pid and
			// usedusrid vary.
			json1.put("totype", "0");
			json1.put("usedusrid", strfrindid);
			json1.put("themeid", "0");
			json1.put("topicid", "0");
			json1.put("otherdata", "0");
			json.put("data", json1);
			json.put("requestCode", "090008");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://api.example/appapi.ashx";
		callServiceProp2(url, json);
	}
	
	/**
	 * Maps responseCode "0" to a not-enough toast, "1" to a used toast plus a reload, and "-1" to
	 * the server message. Other codes show nothing. A missing key makes getString throw, which is
	 * caught and printed.
	 */
	private void callServiceProp2(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				try {
					JSONObject jo = new JSONObject(json);
					Log.e("使用道具.............................", jo.toString());
					// getString turns a numeric code into text, so a reply code of 1 or "1" both
					// match here.
					if ("0".equals(jo.getString("responseCode"))) {
						Utils.showToast(MakePropStoreActivity.this, "道具数量不够");
					} else if ("1".equals(jo.getString("responseCode"))) {// 道具已使用
						Utils.showToast(MakePropStoreActivity.this, "道具已使用");
						linkServer();//////////////重新刷新页面
					} else if ("-1".equals(jo.getString("responseCode"))) {// 失败
						Utils.showToast(MakePropStoreActivity.this, jo.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("Fail::::::::::::::::", msg);
			}

		});
	}
	
	/**
	 * Handles replies to the 090002 request: codes 0, -1 and 2 show the server message, and 1
	 * reloads the list and confirms.
	 */
	private void callServiceProp1(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;				
				try {
					JSONObject jo=new JSONObject(json);
					// jo.get returns the raw value, so "1".equals matches only a JSON string "1";
					// a numeric 1 would match no branch and show nothing.
					if ("1".equals(jo.get("responseCode"))) {//道具已购买并使用
						// The reload is only queued here, so the toast appears before the new list
						// arrives.
						linkServer();/////////////重新刷新页面
						Utils.showToast(MakePropStoreActivity.this,"道具已购买并使用");
					}else if ("-1".equals(jo.get("responseCode"))) {
						Utils.showToast(MakePropStoreActivity.this, jo.getString("message"));
					}else if ("0".equals(jo.get("responseCode"))) {
						Utils.showToast(MakePropStoreActivity.this, jo.getString("message"));
					}else if ("2".equals(jo.get("responseCode"))) {
						Utils.showToast(MakePropStoreActivity.this, jo.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("Fail::::::::::::::::", msg);
			}

		});
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivHoutui = (ImageView) findViewById(R.id.iv_houtui);
		ivYonghu = (ImageView) findViewById(R.id.iv_yonghu);
		lvProp = (ListView) findViewById(R.id.lv_prop);
		tvhead2 = (TextView) findViewById(R.id.tv_head2);
		// The user icon in the shared title bar is hidden on this screen.
		ivYonghu.setVisibility(View.GONE);
	}

	/**
	 * Every method reads psb at call time, so it depends on onSuccess having checked psb and
	 * psb.list first. It also needs the list to hold at least one inner list.
	 */
	public class PropAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return psb.list.get(0).size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every row; click and render code index psb.list.get(0) by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are inflated once and then recycled, with their child lookups cached in a
			// ViewHolder stored as the view's tag.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.item_propstore, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tvEffect = (TextView) convertView
						.findViewById(R.id.tv_effect);
				holder.tvCount = (TextView) convertView
						.findViewById(R.id.tv_count);
				holder.ivProp = (ImageView) convertView
						.findViewById(R.id.iv_prop);
				holder.tvHead = (TextView) convertView
						.findViewById(R.id.tv_head);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvName.setText(psb.list.get(0).get(position).P_name);// 道具名
			holder.tvEffect.setText(psb.list.get(0).get(position).P_effect);// 道具描述
			holder.tvCount.setText(psb.list.get(0).get(position).Up_count + "个");// 道具数量
			/**
			 * 进行列表信息的头部设置
			 */
			holder.tvHead.setVisibility(View.GONE);
			// The header is first reset to GONE because recycled rows may still show one. A row
			// then shows a header only when its category differs from the row above. For example,
			// categories [1,1,2,3] give headers at rows 0, 2 and 3. Row 0 shows one only for
			// category 1.
			if (position != 0) {
				if (psb.list.get(0).get(position).P_category == 1
						&& psb.list.get(0).get(position - 1).P_category != 1) {
					holder.tvHead.setVisibility(View.VISIBLE);
					holder.tvHead.setText("     道 具");
				} else if (psb.list.get(0).get(position).P_category == 2
						&& psb.list.get(0).get(position - 1).P_category != 2) {
					holder.tvHead.setVisibility(View.VISIBLE);
					holder.tvHead.setText("     宝 盒");
				} else if (psb.list.get(0).get(position).P_category == 3
						&& psb.list.get(0).get(position - 1).P_category != 3) {
					holder.tvHead.setVisibility(View.VISIBLE);
					holder.tvHead.setText("     碎 片");
				}
			} else {
				if (psb.list.get(0).get(position).P_category == 1) {
					holder.tvHead.setVisibility(View.VISIBLE);
					holder.tvHead.setText("     道 具");
				}
			}
			
			// Uses the same placeholder-on-load-and-fail options as the dialog images.
			ImageLoader.getInstance().displayImage(psb.list.get(0).get(position).P_img, holder.ivProp,optionsSmall);// 加载网络图片
			return convertView;
		}

	}

	/**
	 * Holds one row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		public ImageView ivProp;
		public TextView tvName;
		public TextView tvEffect;
		public TextView tvCount;
		public TextView tvHead;
	}

}

/*
 * Shows the signed-in user's profile header and a flower ranking list. onCreate binds the views,
 * then initData sends two asynchronous POST requests whose JSON bodies carry the user id stored in
 * preferences. The account reply goes through processData into the header views. The ranking reply
 * goes through processPHData into the rank text and the list adapter. MyAdapter reads its rows
 * from the shared xianHuaBean field, so it is only attached once a reply with a non-empty AllList
 * has arrived; onPause and onDestroy clear the image loader caches.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvel.lfcircle.bean.XianHuaBean;
import com.pririvel.lfcircle.domain.PersonMainBean;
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

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FindXHPaiHangActivity extends Activity {
	private RoundImageView iv_head;
	private ImageView iv_sex_man;
	private ImageView iv_sex_woman;
	private TextView tv_nickname;
	private TextView tv_level;
	private TextView tv_hyt;
	private TextView tv_chengjiuzhi;
	private ImageButton ib_jiantou;
	/**
	 * Filled from the account reply in processData and null before that reply is parsed.
	 */
	private PersonMainBean personMainBean;
	private TextView tv_wanjia;
	/**
	 * Written by processPHData and read by MyAdapter on every call, so the list always reflects
	 * the most recently parsed ranking reply.
	 */
	private XianHuaBean xianHuaBean;
	private TextView tv_paihang;
	private TextView tv_paiming;
	private ListView lv_paihang;
	private ListView lv_paihang2;
	private TextView tv__title;
	private static final String tag = "FindXHPaiHangActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; calling it afterwards makes
		// Android throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_find_phb_detail);
		iv_head = (RoundImageView) findViewById(R.id.iv_head);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_level = (TextView) findViewById(R.id.tv_level);
		iv_sex_man = (ImageView) findViewById(R.id.iv_sex_man);
		iv_sex_woman = (ImageView) findViewById(R.id.iv_sex_woman);
		tv_hyt = (TextView) findViewById(R.id.tv_hyt);
		tv_chengjiuzhi = (TextView) findViewById(R.id.tv_chengjiuzhi);
		tv_paiming = (TextView) findViewById(R.id.tv_paiming);
		lv_paihang = (ListView) findViewById(R.id.lv_paihang);
		lv_paihang2 = (ListView) findViewById(R.id.lv_paihang2);

		ib_jiantou = (ImageButton) findViewById(R.id.ib_jiantou);
		tv_wanjia = (TextView) findViewById(R.id.tv_wanjia);
		tv_paihang = (TextView) findViewById(R.id.tv_paihang);
		tv__title = (TextView) findViewById(R.id.tv__title);
		tv__title.setText("鲜花排行榜");
		tv_paihang.setText("收到的鲜花");
		// Runs after every view is looked up, because the reply handlers write straight into these
		// fields.
		initData();
		ib_jiantou.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	/**
	 * Builds {"requestCode": ..., "data": {"Usr_id": uid}}. The nested object is added before its
	 * field is set, which still works because the outer object holds that same instance and
	 * serialises it later.
	 */
	private JSONObject parseJson() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		// With no stored user id, an empty string is sent as the id.
		String uid = PrefUtils.getString(this, "userid", "");
		try {
			json.put("requestCode", "001013");
			json.put("data", json1);
			json1.put("Usr_id", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Same envelope as parseJson, asking for the first page of 50 ranking entries; paging values
	 * are sent as strings, not numbers.
	 */
	private JSONObject parsePHJson() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		String uid = PrefUtils.getString(this, "userid", "");
		try {
			json.put("requestCode", "090013");
			json.put("data", json1);
			json1.put("uid", uid);
			json1.put("pagesize", "50");
			json1.put("pageindex", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void initData() {
		getData("http://account.service.example/app.ashx", parseJson());
		getPHData("http://community.service.example/appapi.ashx", parsePHJson());
	}

	/**
	 * Sends the JSON text as the raw POST body and hands a successful reply to processData;
	 * onFailure does nothing, so a failed request leaves the header as the layout defines it.
	 */
	private void getData(String url, JSONObject json) {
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
							processData(responseInfo.result);
						}

						@Override
						public void onFailure(HttpException error, String msg) {

						}

					});
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
				}
			}, 1500);
		}
	}

	/**
	 * A responseCode of "0" stops here. Any other code falls through, and the same full reply text
	 * is mapped onto PersonMainBean. For example, {"responseCode":"1",...} is rendered, while
	 * {"responseCode":"0"} is not.
	 */
	protected void processData(String result) {
		if (result != null) {
			try {
				JSONObject json2 = new JSONObject(result);
				String flag = json2.getString("responseCode");
				if ("0".equals(flag)) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
						}
					}, 1500);
					return;
				}
			} catch (JSONException e1) {
				// A reply that is not JSON, or has no responseCode, lands here and stops too.
				e1.printStackTrace();
				return;
			}

			Gson gson = new Gson();
			// Gson maps top-level keys of the reply onto PersonMainBean fields, so names such as
			// Usr_nickname must match the reply keys exactly.
			personMainBean = gson.fromJson(result, PersonMainBean.class);
			if (personMainBean != null) {
				// 1. 显示头像
				if (TextUtils.isEmpty(personMainBean.Usr_head) == false
						&& personMainBean.Usr_head != "") {
					ImageLoader.getInstance().displayImage(
							personMainBean.Usr_head, iv_head, options);
					iv_head.setVisibility(View.VISIBLE);
				} else {
					iv_head.setVisibility(View.GONE);
				}
				// 2.显示昵称
				if (TextUtils.isEmpty(personMainBean.Usr_nickname) == false) {
					tv_nickname.setVisibility(View.VISIBLE);
					tv_nickname.setText(personMainBean.Usr_nickname);
				} else {
					tv_nickname.setVisibility(View.GONE);
				}
				// 3.显示等级
				if (TextUtils.isEmpty(personMainBean.Usr_level) == false) {
					// A level of "5" is shown as "Lv.5"; an empty level hides the view entirely.
					tv_level.setText("Lv." + personMainBean.Usr_level);
					tv_level.setVisibility(View.VISIBLE);
				} else {
					tv_level.setVisibility(View.GONE);
				}
				// 4.hyt显示
				if (TextUtils.isEmpty(personMainBean.Usr_group) == false) {
					tv_hyt.setText(personMainBean.Usr_group);
					tv_hyt.setVisibility(View.VISIBLE);
				} else {
					tv_hyt.setVisibility(View.GONE);
				}
				// 5.性别显示
				if (TextUtils.isEmpty(personMainBean.Usr_sex) == false
						&& "0".equals(personMainBean.Usr_sex)) {
					iv_sex_man.setVisibility(View.VISIBLE);
					iv_sex_woman.setVisibility(View.GONE);
				} else if (TextUtils.isEmpty(personMainBean.Usr_sex) == false
						&& "1".equals(personMainBean.Usr_sex)) {
					iv_sex_man.setVisibility(View.GONE);
					iv_sex_woman.setVisibility(View.VISIBLE);
				} else {
					iv_sex_man.setVisibility(View.GONE);
					iv_sex_woman.setVisibility(View.GONE);
				}
				// 6.显示鲜花数
				try {
					// The count is read from the first row of Usr_Proped, element at index 1. An
					// empty count shows 0. A missing list or a short row throws, and the exception
					// is swallowed, so the text view keeps its layout state.
					if (TextUtils.isEmpty(personMainBean.Usr_Proped.get(0)
							.get(1).Up_count) == false) {
						tv_chengjiuzhi.setText("鲜花："
								+ personMainBean.Usr_Proped.get(0).get(1).Up_count);
						tv_chengjiuzhi.setVisibility(View.VISIBLE);
					} else {
						tv_chengjiuzhi.setText("鲜花："+0);
						tv_chengjiuzhi.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}

			}
		}

	}

	/**
	 * Same request flow as getData, but for the ranking service, with processPHData as the reply
	 * handler.
	 */
	private void getPHData(String url, JSONObject json) {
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
							processPHData(responseInfo.result);
						}

						@Override
						public void onFailure(HttpException error, String msg) {

						}

					});
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
				}
			}, 1500);
		}
	}

	protected void processPHData(String result) {
		if (result != null) {
			try {
				JSONObject json2 = new JSONObject(result);
				String flag = json2.getString("responseCode");
				// Same responseCode gate as processData. Non-JSON text or a reply without
				// responseCode also returns early through the catch below.
				if ("0".equals(flag)) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
						}
					}, 1500);
					return;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			Gson gson = new Gson();
			// Replacing the bean here is what an existing adapter sees on its next getCount or
			// getView.
			xianHuaBean = gson.fromJson(result, XianHuaBean.class);
			if (xianHuaBean != null) {
				if (xianHuaBean.MyList != null) {
					// The caller's own rank is the orderid of the first MyList entry; an orderid
					// of 7 shows "排名：7". With an empty or absent MyList the rank view is left
					// unchanged.
					if (xianHuaBean.MyList.size() > 0) {
						tv_paiming.setText("排名："
								+ xianHuaBean.MyList.get(0).orderid);
						tv_paiming.setVisibility(View.VISIBLE);
					}
				}
				if (xianHuaBean.AllList != null) {
					if (xianHuaBean.AllList.size() > 0) {
						// The adapter is created and attached only on the first non-empty ranking.
						// Later non-empty replies only notify it, so it re-reads the replaced
						// xianHuaBean.
						if (myAdapter == null) {
							myAdapter = new MyAdapter();
							lv_paihang.setAdapter(myAdapter);
						} else {
							myAdapter.notifyDataSetChanged();
						}
					}
				}

			}
		}
	}

	private MyAdapter myAdapter;

	/**
	 * Rows come straight from xianHuaBean.AllList. Because of that, the adapter must not be set on
	 * a list before the bean and its AllList exist.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return xianHuaBean.AllList.size();
		}

		@Override
		public Object getItem(int position) {
			return xianHuaBean.AllList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and every row is inflated fresh. That is why each branch
			// below only hides the number views it does not use, instead of resetting all four.
			View view = View.inflate(FindXHPaiHangActivity.this,
					R.layout.item_paihangbang_detail, null);
			TextView tv_number1 = (TextView) view.findViewById(R.id.tv_number1);
			TextView tv_number2 = (TextView) view.findViewById(R.id.tv_number2);
			TextView tv_number3 = (TextView) view.findViewById(R.id.tv_number3);
			TextView tv_number4 = (TextView) view.findViewById(R.id.tv_number4);
			TextView tv_nickname = (TextView) view
					.findViewById(R.id.tv_nickname);
			TextView tv_chengjiu = (TextView) view
					.findViewById(R.id.tv_chengjiu);
			// Positions 0, 1 and 2 each get their own number view (tv_number1 to tv_number3), and
			// every later position uses tv_number4. The shown number is position + 1, so position
			// 4 displays "5". Position 0 only sets text and keeps the inflated visibilities.
			if (position == 0) {
				tv_number1.setText(Integer.toString(position + 1));
			}

			else if (position == 1) {
				tv_number1.setVisibility(View.GONE);
				tv_number2.setVisibility(View.VISIBLE);
				tv_number2.setText(Integer.toString(position + 1));
			}

			else if (position == 2) {
				tv_number1.setVisibility(View.GONE);
				tv_number2.setVisibility(View.GONE);
				tv_number3.setVisibility(View.VISIBLE);
				tv_number3.setText(Integer.toString(position + 1));

			} else {
				tv_number1.setVisibility(View.GONE);
				tv_number2.setVisibility(View.GONE);
				tv_number3.setVisibility(View.GONE);
				tv_number4.setVisibility(View.VISIBLE);
				tv_number4.setText(Integer.toString(position + 1));
			}
			tv_nickname.setText(xianHuaBean.AllList.get(position).Usr_nickname);
			// rvalues is shown as delivered by the server, with no formatting or default for an
			// empty value.
			tv_chengjiu.setText(xianHuaBean.AllList.get(position).rvalues);
			return view;
		}

	}

	// 设置默认图片和缓存
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanweitu)
			.showImageOnFail(R.drawable.zhanweitu).cacheOnDisk(true)
			.cacheInMemory(false).considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Clears both the memory and the disk cache of the shared ImageLoader instance when the screen
	 * is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 清除内存缓存
		ImageLoader.getInstance().clearMemoryCache();
		// 清除本地缓存
		ImageLoader.getInstance().clearDiskCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause. Because the disk cache is cleared too, images shown later by this
		// loader are fetched again instead of being read from cache.
		ImageLoader.getInstance().clearMemoryCache();
		// 清除本地缓存
		ImageLoader.getInstance().clearDiskCache();
	}
}

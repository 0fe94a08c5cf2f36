/*
 * Shows the signed-in user's profile header and a ranked list on one screen, filled by two POST
 * requests started from onCreate that neither wait for nor depend on each other. Both requests
 * read the stored "userid" preference and send it in a JSON body shaped as {requestCode, data},
 * and each response goes to its own parser, which writes straight into the views. The header
 * parser maps the body onto PersonMainBean. The list parser stores a ChengJiuBean in a field that
 * the inner adapter reads on every call, so the adapter is created only once that bean holds a
 * non-empty AllList. The image caches are cleared each time the screen pauses or is destroyed.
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

import com.pririvel.lfcircle.bean.ChengJiuBean;
import com.pririvel.lfcircle.bean.ChengJiuFYBean;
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

/**
 *	成就值排行榜
 */
public class FindCJPaiHangActivity extends Activity {

	private RoundImageView iv_head;
	private TextView tv_nickname;
	private TextView tv_wanjia;
	private TextView tv_paiming;
	private TextView tv_level;
	private TextView tv_zhikanhaoyou1;
	private TextView tv_zhikanhaoyou2;
	private ImageView iv_sex_man;
	private ImageView iv_sex_woman;
	private TextView tv_hyt;//会员团
	private TextView tv_chengjiuzhi;//成就值
	private ListView lv_paihang;
	private ListView lv_paihang2;
	private ImageButton ib_jiantou;
	private PersonMainBean personMainBean;
	private ChengJiuFYBean chengJiuFYBean;
	private ChengJiuBean chengJiuBean;
	private MyAdapter myAdapter;
	/**
	 * Used for the header avatar: the placeholder drawable shows while loading and on failure,
	 * images are cached on disk but not in memory, and decoding uses RGB_565 with the image shrunk
	 * by a whole-number factor to limit memory.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder() 
			.showImageOnLoading(R.drawable.zhanweitu)
			.showImageOnFail(R.drawable.zhanweitu)
			.cacheOnDisk(true)//是否緩存都SD卡
			.cacheInMemory(false)//是否緩存都內存中
			.considerExifParams(true)//是否考慮JPEG圖像EXIF參數（旋轉，翻轉）
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)//圖片解碼屬性
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_find_phb_detail);

		// The views must be looked up before the requests are sent, because the response handlers
		// write into these fields.
		initView();
		initData();
		initListener();
	}

	private void initListener() {
		// Closing the screen passes through onPause and onDestroy, which clear the image caches.
		ib_jiantou.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		iv_head = (RoundImageView) findViewById(R.id.iv_head);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_level = (TextView) findViewById(R.id.tv_level);
		iv_sex_man = (ImageView) findViewById(R.id.iv_sex_man);
		iv_sex_woman = (ImageView) findViewById(R.id.iv_sex_woman);
		tv_hyt = (TextView) findViewById(R.id.tv_hyt);
		tv_chengjiuzhi = (TextView) findViewById(R.id.tv_chengjiuzhi);
		lv_paihang = (ListView) findViewById(R.id.lv_paihang);
		lv_paihang2 = (ListView) findViewById(R.id.lv_paihang2);		
		tv_paiming = (TextView) findViewById(R.id.tv_paiming);
		ib_jiantou = (ImageButton) findViewById(R.id.ib_jiantou);
		tv_wanjia = (TextView) findViewById(R.id.tv_wanjia);
	}

	/**
	 * Builds {"requestCode": "001013", "data": {"Usr_id": userid}}. json1 is attached before it is
	 * filled; this works because put keeps the object reference, so Usr_id still appears in the
	 * serialized body. With no stored preference, Usr_id is sent as an empty string.
	 */
	private JSONObject parseJson() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		String userid = PrefUtils.getString(FindCJPaiHangActivity.this, "userid", "");
		try {
			json.put("requestCode", "001013");
			json.put("data", json1);
			json1.put("Usr_id", userid);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Same envelope for the ranking request: uid from preferences and the first page (pageindex
	 * "1") of up to 50 entries, both values sent as strings.
	 */
	private JSONObject parsePHJson() {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		String userid = PrefUtils.getString(FindCJPaiHangActivity.this, "userid", "");
		try {
			json.put("requestCode", "070006");
			json.put("data", json1);
			json1.put("uid", userid);
			json1.put("pagesize", "50");
			json1.put("pageindex", "1");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The two calls return at once and their responses may arrive in either order, so the header
	 * and the list fill in independently.
	 */
	private void initData() {
		getData("http://accountservice.example/app.ashx", parseJson());
		getPHData("http://communityservice.example/appapi.ashx", parsePHJson());
	}

	/**
	 * 网络获取数据*/
	private void getData(String url, JSONObject object) {
		// Sends the JSON as the raw POST body through xUtils and hands the response string to
		// processData on success; the header views stay as laid out if the request fails.
		if (!TextUtils.isEmpty(url)) {		
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(object.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpRequest.HttpMethod.POST,url, params, 
					new RequestCallBack<String>() {

				@Override
				public void onSuccess(final ResponseInfo<String> responseInfo) {
					processData(responseInfo.result);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
				}
			});
		}else{
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
				}
			}, 1500);
		}
	}

	/**
	 * A null result binds nothing.
	 */
	protected void processData(String result) {
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				String code = json.getString("responseCode");
				// A responseCode of "0" stops here and leaves the header views as laid out, and so
				// does a body that is not JSON or has no responseCode (JSONException, caught below).
				if ("0".equals(code)) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
						}
					}, 1500);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			// After the code check, Gson maps the whole response body onto PersonMainBean, so the
			// profile fields are read from the top level of the response, beside responseCode.
			Gson gson = new Gson();
			personMainBean = gson.fromJson(result, PersonMainBean.class);
			if (personMainBean != null) {
				// The avatar view is shown only when there is a URL to load and is removed from
				// the layout otherwise.
				if (!TextUtils.isEmpty(personMainBean.Usr_head)&&personMainBean.Usr_head!="") {			            								
					ImageLoader.getInstance().displayImage(personMainBean.Usr_head, iv_head, options);
					iv_head.setVisibility(View.VISIBLE);
				} else {
					iv_head.setVisibility(View.GONE);
				}
				// Only null hides the nickname; an empty string is still set and shown, unlike the
				// fields below, which are tested with isEmpty.
				if (personMainBean.Usr_nickname!=null) {
					tv_nickname.setText(personMainBean.Usr_nickname);
					tv_nickname.setVisibility(View.VISIBLE);
				} else {
					tv_nickname.setVisibility(View.GONE);
				}
				// For example, Usr_level "5" displays as "Lv.5"; a null or empty level hides the
				// view.
				if (!TextUtils.isEmpty(personMainBean.Usr_level)) {
					tv_level.setText("Lv."+personMainBean.Usr_level);
					tv_level.setVisibility(View.VISIBLE);
				} else {
					tv_level.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(personMainBean.Usr_group)) {
					tv_hyt.setText(personMainBean.Usr_group);
					tv_hyt.setVisibility(View.VISIBLE);
				} else {
					tv_hyt.setVisibility(View.GONE);
				}
				// Usr_sex "0" shows only iv_sex_man and "1" shows only iv_sex_woman; any other
				// value, including null or empty, hides both.
				if (!TextUtils.isEmpty(personMainBean.Usr_sex)&&"0".equals(personMainBean.Usr_sex)) {
					iv_sex_man.setVisibility(View.VISIBLE);
					iv_sex_woman.setVisibility(View.GONE);
				} else if(!TextUtils.isEmpty(personMainBean.Usr_sex)&&"1".equals(personMainBean.Usr_sex)) {
					iv_sex_man.setVisibility(View.GONE);
					iv_sex_woman.setVisibility(View.VISIBLE);
				} else {
					iv_sex_man.setVisibility(View.GONE);
					iv_sex_woman.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Same POST flow as getData, except the response is handed to processPHData.
	 */
	private void getPHData(String url, JSONObject object) {
		if (!TextUtils.isEmpty(url)) {		
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(object.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpRequest.HttpMethod.POST,url, params, 
					new RequestCallBack<String>() {

				@Override
				public void onSuccess(final ResponseInfo<String> responseInfo) {
					processPHData(responseInfo.result);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
				}
			});
		}else{
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
				}
			}, 1500);
		}
	}

	/**
	 * Uses the same gate as processData: a responseCode of "0", a body that is not JSON, or a
	 * missing code returns before anything is bound.
	 */
	protected void processPHData(String result) {
		if (result != null) {
			try {
				JSONObject json = new JSONObject(result);
				String code = json.getString("responseCode");
				if ("0".equals(code)) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
						}
					}, 1500);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			Gson gson = new Gson();
			chengJiuBean = gson.fromJson(result, ChengJiuBean.class);
			if (chengJiuBean!=null) {	
				if (chengJiuBean.MyList!=null&&chengJiuBean.MyList.size()>0) {
					// Only the first MyList entry is used, for the user's own value and place. For
					// example, rvalues 120 and orderid 7 give "成就值：120        排名：7". An empty
					// MyList leaves this view as laid out.
					tv_chengjiuzhi.setText("成就值："+chengJiuBean.MyList.get(0).rvalues+"        排名："+chengJiuBean.MyList.get(0).orderid);
					tv_chengjiuzhi.setVisibility(View.VISIBLE);				
				}
				if (chengJiuBean.AllList!=null&&chengJiuBean.AllList.size()>0) {
					
					// The adapter reads chengJiuBean on every call, so on a later response,
					// replacing the field and calling notifyDataSetChanged is enough to redraw
					// from the new list.
					if (myAdapter==null) {
						myAdapter = new MyAdapter();
						lv_paihang.setAdapter(myAdapter);
					} else {
						myAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reads straight from chengJiuBean.AllList, so it may be attached only after that list is
	 * known to be non-null, which the check in processPHData ensures.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			return chengJiuBean.AllList.size();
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
			// Each row is inflated fresh, so every number view starts in its layout state; the
			// branches below depend on this to hide the views a row does not use.
			View view = View.inflate(FindCJPaiHangActivity.this, R.layout.item_paihangbang_detail, null);
			TextView tv_number1 = (TextView) view.findViewById(R.id.tv_number1);
			TextView tv_number2 = (TextView) view.findViewById(R.id.tv_number2);
			TextView tv_number3 = (TextView) view.findViewById(R.id.tv_number3);
			TextView tv_number4 = (TextView) view.findViewById(R.id.tv_number4);
			TextView tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
			TextView tv_chengjiu = (TextView) view.findViewById(R.id.tv_chengjiu);
			// Ranks 1 to 3 each have their own number view and every later rank uses tv_number4,
			// numbered from 1: position 0 shows "1" and position 5 shows "6". Position 0 only sets
			// the text and keeps the layout's visibility.
			if (position==0) {
				tv_number1.setText(Integer.toString(position+1));
			} else if(position==1) {
				tv_number1.setVisibility(View.GONE);
				tv_number2.setVisibility(View.VISIBLE);
				tv_number2.setText(Integer.toString(position+1));
			} else if(position==2) {
				tv_number1.setVisibility(View.GONE);
				tv_number2.setVisibility(View.GONE);
				tv_number3.setVisibility(View.VISIBLE);
				tv_number3.setText(Integer.toString(position+1));
			} else {
				tv_number1.setVisibility(View.GONE);
				tv_number2.setVisibility(View.GONE);
				tv_number3.setVisibility(View.GONE);
				tv_number4.setVisibility(View.VISIBLE);
				tv_number4.setText(Integer.toString(position+1));
			}
			// Nickname and value come from the AllList entry at the same position as the row.
			tv_nickname.setText(chengJiuBean.AllList.get(position).Usr_nickname);
			tv_chengjiu.setText(chengJiuBean.AllList.get(position).rvalues);
			return view;
		}

	}

	@Override
	protected void onDestroy() {
		// Empties both the memory and disk caches of the shared ImageLoader, so the avatar is
		// downloaded again the next time it is shown.
		super.onDestroy();
		ImageLoader.getInstance().clearMemoryCache();//释放内存缓存
		ImageLoader.getInstance().clearDiskCache();//释放SD卡缓存
	}

	@Override
	protected void onPause() {
		// Clearing here as well empties the caches every time the screen leaves the foreground,
		// not only when it is destroyed.
		super.onPause();
		ImageLoader.getInstance().clearMemoryCache();//释放内存缓存
		ImageLoader.getInstance().clearDiskCache();//释放SD卡缓存
	}

}

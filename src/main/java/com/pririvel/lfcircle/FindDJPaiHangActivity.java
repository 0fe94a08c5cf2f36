/*
 * Shows a ranking screen made of the current user's profile header, a line with the user's own
 * value and place, and a list of ranked players. onCreate binds the views and calls initData,
 * which sends two separate POST requests with the user id read from PrefUtils under "userid". The
 * xUtils callbacks pass the response text to processData or processPHData, which map it with Gson
 * onto the personMainBean and dengJiBean fields and then fill the views. MyAdapter reads
 * dengJiBean.AllList on every call, so it is attached only after a non-empty list has arrived.
 * Image caches are cleared on pause and destroy.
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

import com.pririvel.lfcircle.bean.DengJiBean;
import com.pririvel.lfcircle.bean.DengJiFRBean;
import com.pririvel.lfcircle.domain.PersonMainBean;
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

public class FindDJPaiHangActivity extends Activity {
	private TextView tv__title;
	private TextView tv_paihang;
	private ImageButton ib_jiantou;
	private TextView tv_nickname;
	private TextView tv_level;
	private ImageView iv_sex_man;
	private ImageView iv_sex_woman;
	private TextView tv_hyt;
	private TextView tv_wanjia;
	private TextView tv_paiming;
	private TextView tv_chengjiuzhi; 
	private ImageView iv_head;
	private ListView lv_paihang2;
	private ListView lv_paihang;
	private PersonMainBean personMainBean;
	private MyAdapter myAdapter;
	private DengJiFRBean dengJiFRBean;
	private DengJiBean dengJiBean;
	/**
	 * Options for the avatar image: a placeholder drawable while loading and on failure, disk
	 * caching on, memory caching off, integer sample-size downscaling and RGB_565 bitmaps.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanweitu)
			.showImageOnFail(R.drawable.zhanweitu).cacheOnDisk(true)
			.cacheInMemory(false).considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_find_phb_detail);

		iv_head = (ImageView) findViewById(R.id.iv_head);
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
		tv_wanjia =  (TextView) findViewById(R.id.tv_wanjia);
		tv__title = (TextView) findViewById(R.id.tv__title);
		tv_paihang = (TextView) findViewById(R.id.tv_paihang);
		tv__title.setText("等级排行榜");
		tv_paihang.setText("等级");
		// Both requests are asynchronous, so the header and list stay as laid out until the
		// callbacks fill them.
		initData();
		ib_jiantou.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				FindDJPaiHangActivity.this.finish();
			}
		});
	}

	/**
	 * Builds {"requestCode":"001013","data":{"Usr_id":uid}}; with no stored user id, uid is sent
	 * as "".
	 */
	private JSONObject parseJson() {
		JSONObject jsonO = new JSONObject();
		JSONObject json = new JSONObject();
		String uid = PrefUtils.getString(FindDJPaiHangActivity.this, "userid", "");
			try {
				jsonO.put("requestCode", "001013");
				jsonO.put("data", json);
				json.put("Usr_id", uid);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return jsonO;
	}
	
	//等级接口
	private JSONObject parsePHJson() {
		// Builds request 060007 for page "1" with a page size of "50", both sent as strings, plus
		// the user id under "uid".
		JSONObject jsonO = new JSONObject();
		JSONObject json = new JSONObject();
		String uid = PrefUtils.getString(FindDJPaiHangActivity.this, "userid", "");
			try {
				jsonO.put("requestCode", "060007");
				jsonO.put("data", json);
				json.put("uid", uid);
				json.put("pagesize", "50");
				json.put("pageindex","1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return jsonO;
	}
	
	/**
	 * The two requests run independently and may finish in either order; each fills only its own
	 * views.
	 */
	private void initData() {
		 getData("http://account.service.example/app.ashx",parseJson());
		 getPHData("http://community.service.example/appapi.ashx",parsePHJson());
	}
	/**
	 * Posts the JSON text as the request body and hands a successful response to processData. An
	 * empty path sends nothing, and a failed request changes nothing on screen.
	 */
	private void getData(String path, JSONObject json) {
		if (!TextUtils.isEmpty(path)) {
			// 请求网络

			HttpUtils utils = new HttpUtils();

			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			utils.send(HttpRequest.HttpMethod.POST, path, params,
					new RequestCallBack<String>() {

						public void onSuccess(ResponseInfo<String> responseInfo) {
							processData(responseInfo.result);

						}

						public void onFailure(HttpException error, String msg) {

						}
					});
		} else {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

				}
			}, 1500);
		}
	}

		/**
		 * Runs from the request callback and touches views directly, so it must be called on the
		 * UI thread. A responseCode of "0" ends it with the header untouched, and so does a body
		 * that is not JSON or has no responseCode (the error is logged).
		 */
		protected void processData(String result) {
		if(result != null){
			try {
				JSONObject jsonError = new JSONObject(result);
				String responseCode = jsonError.getString("responseCode");
				if("0".equals(responseCode)){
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
			// The full body is mapped onto PersonMainBean only after responseCode has been found
			// and is not "0".
			Gson gson = new Gson();
			personMainBean = gson.fromJson(result, PersonMainBean.class);
			if (personMainBean != null) {
				if (!TextUtils.isEmpty(personMainBean.Usr_head) && personMainBean.Usr_head != "") {
					ImageLoader.getInstance().displayImage(personMainBean.Usr_head, iv_head, options);
					iv_head.setVisibility(View.VISIBLE);
				} else {
					iv_head.setVisibility(View.GONE);
				}
				// Only null hides the nickname here; an empty string leaves the view visible with
				// no text.
				if(personMainBean.Usr_nickname!=null){
					tv_nickname.setText(personMainBean.Usr_nickname);
				    tv_nickname.setVisibility(View.VISIBLE);
				}else
				{
					tv_nickname.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(personMainBean.Usr_level)) {
					// A level of "12" shows as "Lv.12"; a null or empty level hides the view.
					tv_level.setText("Lv." + personMainBean.Usr_level);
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

				// Usr_sex "0" shows only iv_sex_man, "1" shows only iv_sex_woman, and any other
				// value, empty or null, hides both.
				if (!TextUtils.isEmpty(personMainBean.Usr_sex)
						&& "0".equals(personMainBean.Usr_sex)) {

					iv_sex_man.setVisibility(View.VISIBLE);
					iv_sex_woman.setVisibility(View.GONE);
				} else if (!TextUtils.isEmpty(personMainBean.Usr_sex)
						&& "1".equals(personMainBean.Usr_sex)) {
					iv_sex_man.setVisibility(View.GONE);
					iv_sex_woman.setVisibility(View.VISIBLE);
				}else
				{
					iv_sex_man.setVisibility(View.GONE);
					iv_sex_woman.setVisibility(View.GONE);
				}
			}
	}
		
	}
		/**
		 * Same request flow as getData, sent to the second endpoint, with a successful response
		 * handed to processPHData.
		 */
		private void getPHData(String path, JSONObject json) {
			if (!TextUtils.isEmpty(path)) {
				// 请求网络

				HttpUtils utils = new HttpUtils();

				RequestParams params = new RequestParams();
				try {
					params.setBodyEntity(new StringEntity(json.toString()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				utils.send(HttpRequest.HttpMethod.POST, path, params,
						new RequestCallBack<String>() {

							public void onSuccess(ResponseInfo<String> responseInfo) {
								processPHData(responseInfo.result);

							}

							public void onFailure(HttpException error, String msg) {

							}
						});
			} else {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

					}
				}, 1500);
			}
		}

				/**
				 * Must run on the UI thread, since it writes to views. A "0" responseCode, a body
				 * that is not JSON or one without responseCode ends it with nothing changed.
				 */
				protected void processPHData(String result) {
				if(result != null){
					try {
						JSONObject jsonError = new JSONObject(result);
						String responseCode = jsonError.getString("responseCode");
						if("0".equals(responseCode)){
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
					dengJiBean = gson.fromJson(result, DengJiBean.class);
					if (dengJiBean != null) {
					
					//我的战绩
					    if(dengJiBean.MyList!=null&&dengJiBean.MyList.size()>0){
						tv_chengjiuzhi.setText("等级:"+dengJiBean.MyList.get(0).rvalues+"        排名："+dengJiBean.MyList.get(0).orderid);
					    tv_chengjiuzhi.setVisibility(View.VISIBLE);
					    }
					
					
				
					   // The adapter is created and attached on the first non-empty list. Later
					   // responses only call notifyDataSetChanged, which works because the adapter
					   // reads the dengJiBean field afresh on every call and so sees the new
					   // object.
					   if(dengJiBean.AllList!=null&&dengJiBean.AllList.size()>0){
						  if(myAdapter==null){
		    		   myAdapter= new MyAdapter();
		    		   lv_paihang.setAdapter(myAdapter);
		    		   }
		    	     else{
		    		  myAdapter.notifyDataSetChanged();
		    		   }
					  }
				
							
				}
				}
				
						
					}
				

				/**
				 * Backs lv_paihang straight from dengJiBean.AllList; getCount would fail if that
				 * list were null, which is why it is attached only after a non-empty list arrives.
				 * Item ids are the positions.
				 */
				class MyAdapter extends BaseAdapter{

					@Override
					public int getCount() {
						return dengJiBean.AllList.size();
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
						// A new row is inflated on every call and convertView is ignored, so every
						// row starts from the layout's default visibilities.
						View view = View.inflate(FindDJPaiHangActivity.this, R.layout.item_paihangbang_detail, null);
						TextView tv_number1 = (TextView) view.findViewById(R.id.tv_number1);
						TextView tv_number2 = (TextView) view.findViewById(R.id.tv_number2);
						TextView tv_number3 = (TextView) view.findViewById(R.id.tv_number3);
						TextView tv_number4 = (TextView) view.findViewById(R.id.tv_number4);
						TextView tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
						TextView tv_chengjiu = (TextView) view.findViewById(R.id.tv_chengjiu);
						
						// Rank is position + 1. Positions 0, 1 and 2 put it in tv_number1,
						// tv_number2 and tv_number3, hiding the ones before; position 3 and later
						// use tv_number4, so position 5 shows "6" there.
						if(position ==0){
							tv_number1.setText(Integer.toString(position + 1));
						}else if(position == 1){
							tv_number1.setVisibility(view.GONE);
							tv_number2.setVisibility(view.VISIBLE);
							tv_number2.setText(Integer.toString(position + 1));
						}else if(position ==2){
							tv_number1.setVisibility(view.GONE);
							tv_number2.setVisibility(view.GONE);
							tv_number3.setVisibility(view.VISIBLE);
							tv_number3.setText(Integer.toString(position + 1));
						}else{
							tv_number1.setVisibility(view.GONE);
							tv_number2.setVisibility(view.GONE);
							tv_number3.setVisibility(view.GONE);
							tv_number4.setVisibility(view.VISIBLE);
							tv_number4.setText(Integer.toString(position + 1));
						}
					
						// Nickname and value come from the AllList entry at this same position.
						tv_nickname.setText(dengJiBean.AllList.get(position).Usr_nickname);
						tv_chengjiu.setText(dengJiBean.AllList.get(position).rvalues);
						
						
						return view;
					}
					
				}


				@Override
				protected void onDestroy() {
					super.onDestroy();
					// ImageLoader.getInstance() is shared across the process, so this clears
					// images cached for other screens as well.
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

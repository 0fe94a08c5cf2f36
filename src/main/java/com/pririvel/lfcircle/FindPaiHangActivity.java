/*
 * Shows the current user's profile header together with three tiles that each open another ranking
 * screen. onCreate binds the views, calls initData and wires the click listeners. initData posts
 * request 001013 with the user id read from PrefUtils under "userid", and the xUtils success
 * callback passes the response text to processData, which maps it with Gson onto personMainBean
 * and fills the header. onClick starts FindCJPaiHangActivity, FindXHPaiHangActivity or
 * FindDJPaiHangActivity depending on which tile was tapped. Image caches are cleared on pause and
 * destroy.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class FindPaiHangActivity extends Activity implements View.OnClickListener {
	private static final String tag = "FindPaiHangActivity";
	private ImageButton ib_jiantou;
	private RoundImageView iv_head;
	private TextView tv_nickname;
	private TextView tv_level;
	private ImageView iv_sex_man;
	private ImageView iv_sex_woman;
	private TextView tv_hyt;
	private TextView tv_age;
	private TextView tv_city;
	private LinearLayout ll_chengjiu;
	private LinearLayout ll_xianhua;
	private LinearLayout ll_dengji;
	private PersonMainBean personMainBean;

	/**
	 * Avatar options: a placeholder while loading and on failure, disk caching only, integer
	 * sample-size downscaling and RGB_565 bitmaps.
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
		setContentView(R.layout.activity_find_phb_home);

		iv_head = (RoundImageView) findViewById(R.id.iv_head);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_level = (TextView) findViewById(R.id.tv_level);
		iv_sex_man = (ImageView) findViewById(R.id.iv_sex_man);
		iv_sex_woman = (ImageView) findViewById(R.id.iv_sex_woman);
		tv_hyt = (TextView) findViewById(R.id.tv_hyt);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_city = (TextView) findViewById(R.id.tv_city);
		ll_chengjiu = (LinearLayout) findViewById(R.id.ll_chengjiu);
		ll_xianhua = (LinearLayout) findViewById(R.id.ll_xianhua);
		ll_dengji = (LinearLayout) findViewById(R.id.ll_dengji);

		ib_jiantou = (ImageButton) findViewById(R.id.ib_jiantou);

		// The request runs asynchronously, so the listeners below are in place long before any
		// response fills the header.
		initData();
		ll_chengjiu.setOnClickListener(this);
		ll_xianhua.setOnClickListener(this);
		ll_dengji.setOnClickListener(this);

		ib_jiantou.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				FindPaiHangActivity.this.finish();
			}
		});
	}

	/**
	 * Builds {"requestCode":"001013","data":{"Usr_id":uid}}; a missing user id is sent as "".
	 */
	private JSONObject parseJson() {
		JSONObject jsonO = new JSONObject();
		JSONObject json = new JSONObject();
		String uid = PrefUtils.getString(FindPaiHangActivity.this, "userid", "");
			try {
				jsonO.put("requestCode", "001013");
				jsonO.put("data", json);
				json.put("Usr_id", uid);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return jsonO;
	}

	private void initData() {
		 getData("http://account.service.example/app.ashx",parseJson());
	}

	/**
	 * Posts the JSON text as the body and passes a successful response to processData. An empty
	 * path sends nothing, and a failed request leaves the header unchanged.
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
		}
	}

	/**
	 * Runs from the request callback and touches views directly, so it must be called on the UI
	 * thread. A responseCode of "0" returns with the profile header untouched, and so does a body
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
			// The full body is mapped onto PersonMainBean only once responseCode is present and
			// not "0".
			Gson gson = new Gson();
			personMainBean = gson.fromJson(result, PersonMainBean.class);
			if (personMainBean != null) {
				if (!TextUtils.isEmpty(personMainBean.Usr_head) && personMainBean.Usr_head != "") {
					ImageLoader.getInstance().displayImage(personMainBean.Usr_head, iv_head, options);
					iv_head.setVisibility(View.VISIBLE);
				} else {
					iv_head.setVisibility(View.GONE);
				}
				// Unlike the other header fields' null-only checks elsewhere, the nickname here is
				// hidden for both null and empty values.
				if (!TextUtils.isEmpty(personMainBean.Usr_nickname)) {
					tv_nickname.setText(personMainBean.Usr_nickname);
					tv_nickname.setVisibility(View.VISIBLE);
				} else {
					tv_nickname.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(personMainBean.Usr_level)) {
					tv_level.setText("Lv." + personMainBean.Usr_level);
					tv_level.setVisibility(View.VISIBLE);
				} else {
					tv_level.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(personMainBean.Usr_age)) {
					// An age of "25" is shown as "25" followed by the age suffix; a null or empty
					// age hides the view.
					tv_age.setText(personMainBean.Usr_age + "岁");
					tv_age.setVisibility(View.VISIBLE);
				} else {
					tv_age.setVisibility(View.GONE);
				}

				// Usr_address is shown in tv_city unchanged.
				if (!TextUtils.isEmpty(personMainBean.Usr_address)) {
					tv_city.setText(personMainBean.Usr_address);
					tv_city.setVisibility(View.VISIBLE);
				} else {
					tv_city.setVisibility(View.GONE);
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

	@Override
	public void onClick(View view) {
		// Each tile id starts its own ranking activity with no extras, and this screen stays on
		// the back stack underneath; other ids do nothing.
		switch (view.getId()) {
		case R.id.ll_chengjiu:
			Intent intent_cj = new Intent(this, FindCJPaiHangActivity.class);
			startActivity(intent_cj);
			break;
		case R.id.ll_xianhua:
			Intent intent_xh = new Intent(this, FindXHPaiHangActivity.class);
			startActivity(intent_xh);
			break;
		case R.id.ll_dengji:
			Intent intent_dj = new Intent(this, FindDJPaiHangActivity.class);
			startActivity(intent_dj);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ImageLoader.getInstance() is shared by the whole process, so these calls also clear
		// images cached by other screens.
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

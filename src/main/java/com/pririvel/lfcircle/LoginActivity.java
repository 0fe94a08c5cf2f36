/*
 * Collects a phone number and password and posts a login request with the password passed through
 * MD5.encode. On response code "1" it stores the user fields and the login flag in preferences and
 * finishes. CommentDetails reads islogin, userid and md5password from these preferences to decide
 * whether it may post and to authenticate the post.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.pririvel.lfcircle.utils.MD5;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.pririvel.lfcircle.utils.Utils;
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
 * 登录：手机号和密码，登录成功后保存用户信息
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private ImageButton ib_back;
	private EditText et_phone;
	private EditText et_password;
	private Button bt_login;
	private String phone;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
		bt_login = (Button) findViewById(R.id.bt_login);
		ib_back.setOnClickListener(this);
		bt_login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.bt_login:
			// Both inputs are trimmed before the check and before sending.
			phone = et_phone.getText().toString().trim();
			password = et_password.getText().toString().trim();
			// If either field is empty, no request is made.
			if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
				Utils.showToast(getApplicationContext(), "手机号和密码不能为空");
			} else {
				linkServer();
			}
			break;
		}
	}

	private void linkServer() {
		JSONObject json = new JSONObject();
		// The body is nested as {"data": {"phone", "pwd"}, "requestCode"}.
		JSONObject json1 = new JSONObject();
		try {
			json1.put("phone", phone);
			json1.put("pwd", MD5.encode(password));
			json.put("data", json1);
			json.put("requestCode", "001001");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://accountservice.example/app.ashx";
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
					JSONObject js = new JSONObject(responseInfo.result);
					// Any other code shows the server's message and keeps this screen open for
					// another try.
					if ("1".equals(js.getString("responseCode"))) {
						//保存登录信息
						JSONObject data = js.getJSONObject("data");
						// getString throws when a key is missing; fields already saved stay saved,
						// but islogin is not set, and the generic failure toast is shown.
						PrefUtils.setString(getApplicationContext(), "userid", data.getString("Usr_id"));
						PrefUtils.setString(getApplicationContext(), "usernickname", data.getString("Usr_nickname"));
						PrefUtils.setString(getApplicationContext(), "head", data.getString("Usr_head"));
						PrefUtils.setString(getApplicationContext(), "phone", phone);
						PrefUtils.setString(getApplicationContext(), "password", password);
						PrefUtils.setString(getApplicationContext(), "md5password", MD5.encode(password));
						// Set after every user field, so the flag becomes true only when all of
						// them have been stored.
						PrefUtils.setBoolean(getApplicationContext(), "islogin", true);
						Utils.showToast(getApplicationContext(), js.getString("message"));
						// Returns to the screen that opened the login, such as CommentDetails.
						finish();
					} else {
						Utils.showToast(getApplicationContext(), js.getString("message"));
					}
				} catch (JSONException e) {
					Utils.showToast(getApplicationContext(), "登录失败，请稍后再试");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Utils.showToast(getApplicationContext(), "网络异常，登录失败");
			}
		});
	}
}

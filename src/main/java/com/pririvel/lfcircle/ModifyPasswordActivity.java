/*
 * Lets a user change the account password. onclick reads the three fields into instance fields,
 * checks them against each other and against the password saved in preferences, and only then
 * calls linkServer. linkServer needs a saved phone number; it builds the request and passes it to
 * parseJson, which POSTs it. On responseCode 1 the new password is stored locally and the screen
 * closes. The callback reads confirmPwd from the field, so it uses whatever value the latest click
 * stored.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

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

public class ModifyPasswordActivity extends Activity {
	private EditText et_pwd;
	private EditText et_newPwd;
	private EditText et_confirmPwd;
	private Button bt_ok;
	/**
	 * Set by onclick and read later by linkServer and by the response callback.
	 */
	private String oldPwd;
	private String newPwd;
	private String confirmPwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modifypwd);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_newPwd = (EditText) findViewById(R.id.et_newPwd);
		et_confirmPwd = (EditText) findViewById(R.id.et_confirmPwd);
		bt_ok = (Button) findViewById(R.id.bt_ok);
	}

	/**
	 * Checks run in order and the first failure wins: any empty field, then an old password
	 * unequal to the saved "password" preference, then new and confirm values that differ; input
	 * is trimmed first, so "abc " matches "abc".
	 */
	public void onclick(View view){
		oldPwd = et_pwd.getText().toString().trim();
		newPwd = et_newPwd.getText().toString().trim();
		confirmPwd = et_confirmPwd.getText().toString().trim();
		if(TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)){
			//输入--不能为空
			Utils.showToast(getApplicationContext(), "内容不能为空");
		}else{
			if(!oldPwd.equals(PrefUtils.getString(getApplicationContext(), "password", ""))){
				Utils.showToast(getApplicationContext(), "原始密码输入错误");
			}else{
				if(newPwd.equals(confirmPwd)){
					//同一密码--提交到网络
					linkServer();
				}else{
					Utils.showToast(getApplicationContext(), "两次输入的新密码不一致");
					return;
				}
			}

		}
	}

	private void linkServer(){
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		String phone;
		// With no saved phone the request is not sent, and the user is asked to log in again.
		if(TextUtils.isEmpty(PrefUtils.getString(getApplicationContext(), "phone", ""))){
			Utils.showToast(getApplicationContext(), "请重新登陆后再修改密码");
		}else{
			phone = PrefUtils.getString(getApplicationContext(), "phone", "");
			// The new password is sent as its MD5 hash, while oldpwd goes as typed.
			String md5password = MD5.encode(confirmPwd);
			try {
				json1.put("newpwd", md5password);
				json1.put("oldpwd", oldPwd);
				json1.put("phone", phone);
				json.put("data", json1);
				json.put("requestCode", "001002");
			} catch (JSONException e) {

				e.printStackTrace();
			}
			String url = "http://accountservice.example/app.ashx";
			parseJson(url, json);
		}
	}


	/**
	 * Sends the request; the reply is handled in the callback.
	 */
	private void parseJson(String url, JSONObject json) {
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json= responseInfo.result;
				JSONObject js;
				try {
					js = new JSONObject(json);
					// responseCode is read as text and parsed to an int, so "1" reaches case 1; a
					// non-numeric code or a missing key throws, and the catch below swallows it
					// without a toast.
					switch (Integer.parseInt(js.getString("responseCode"))) {
						case 1:
							String md5password = MD5.encode(confirmPwd);
							// Both the typed password and its hash are saved, so the preference
							// onclick compares against matches the new password.
							PrefUtils.setString(getApplicationContext(), "password", confirmPwd);
							PrefUtils.setString(getApplicationContext(), "md5password", md5password);
							Utils.showToast(getApplicationContext(), js.getString("message"));
							finish();
							break;
						case 0:
							Utils.showToast(getApplicationContext(), js.getString("message"));
							break;
						default:
							Utils.showToast(getApplicationContext(), js.getString("message"));
							break;
					}
				} catch (Exception e) {

				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {

			}

		});
	}
}

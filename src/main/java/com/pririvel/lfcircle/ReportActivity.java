/*
 * Lets a user report a topic or one floor of it. onCreate reads the ids and a TopicDetailsBean
 * from the intent and labels the target. onClick requires a reason to be picked, linkServer builds
 * the JSON request, and callService POSTs it. typeTorP is read once in onCreate and decides both
 * the label and whether postsId and P_tab are sent. The report button stays disabled while a
 * request is in flight and is re-enabled on success or failure.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pririvel.lfcircle.domain.TopicDetailsBean;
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
 * 举报：举报话题（typeTorP 1）或其中一个楼层（typeTorP 2），选一个理由后提交
 */
public class ReportActivity extends Activity implements View.OnClickListener {
	private ImageButton ib_back;
	private TextView tv_report_target;
	private RadioGroup rg_report;
	private Button bt_report;
	private String t_id;
	private String topicId;
	private String postsId;
	private String P_tab;
	/**
	 * 2 means a floor report; every other value is labelled and sent as a topic report.
	 */
	private int typeTorP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report);
		ib_back = (ImageButton) findViewById(R.id.ib_back);
		tv_report_target = (TextView) findViewById(R.id.tv_report_target);
		rg_report = (RadioGroup) findViewById(R.id.rg_report);
		bt_report = (Button) findViewById(R.id.bt_report);
		ib_back.setOnClickListener(this);
		bt_report.setOnClickListener(this);

		TopicDetailsBean bean = (TopicDetailsBean) getIntent().getSerializableExtra("bean");
		t_id = getIntent().getStringExtra("t_id");
		topicId = getIntent().getStringExtra("topicid");
		postsId = getIntent().getStringExtra("postsId");
		P_tab = getIntent().getStringExtra("P_tab");
		// Falls back to 1, a topic report, when the extra is missing.
		typeTorP = getIntent().getIntExtra("typeTorP", 1);
		if (typeTorP == 2) {
			//楼层号：从帖子数据中找，找不到时按顺序推算（楼层从2开始）
			String floorNum = String.valueOf(getIntent().getIntExtra("position", 0) + 2);
			if (bean != null && bean.postsList != null) {
				for (TopicDetailsBean.PostLists post : bean.postsList) {
					// A post whose id matches postsId replaces the computed floor with its own
					// floorNum string.
					if (postsId != null && postsId.equals(post.id)) {
						floorNum = post.floorNum;
					}
				}
			}
			tv_report_target.setText("举报楼层：第" + floorNum + "楼");
		} else {
			// A missing bean or missing top data leaves the title empty instead of failing.
			String title = bean != null && bean.topData != null ? bean.topData.title : "";
			tv_report_target.setText("举报话题：" + title);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.bt_report:
			// When no reason is picked the group returns -1, no view has that id, and checked is
			// null.
			RadioButton checked = (RadioButton) findViewById(rg_report.getCheckedRadioButtonId());
			if (checked == null) {
				Utils.showToast(this, "请选择举报理由");
			} else {
				// The visible label of the chosen button is sent as the reason text.
				linkServer(checked.getText().toString());
			}
			break;
		}
	}

	private void linkServer(String reason) {
		JSONObject json = new JSONObject();
		try {
			json.put("code", "10019");
			// The credentials come from the "config" preferences, and empty strings are sent when
			// they are absent.
			json.put("userId", PrefUtils.getString(this, "userid", ""));
			json.put("pwd", PrefUtils.getString(this, "md5password", ""));
			json.put("T_ID", t_id);
			json.put("topicId", topicId);
			// Only floor reports carry postsId and P_tab, while type is always sent so the two
			// kinds can be told apart.
			if (typeTorP == 2) {
				json.put("postsId", postsId);
				json.put("P_tab", P_tab);
			}
			json.put("type", typeTorP);
			json.put("reason", reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://forum.example/Edit.ashx";
		callService(url, json);
	}

	private void callService(String url, JSONObject json) {
		// Disabling the button blocks repeat submissions until onSuccess or onFailure turns it
		// back on.
		bt_report.setEnabled(false);
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		try {
			// The JSON goes as the raw UTF-8 request body, not as form fields.
			params.setBodyEntity(new StringEntity(json.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				bt_report.setEnabled(true);
				try {
					JSONObject jo = new JSONObject(responseInfo.result);
					Utils.showToast(getApplicationContext(), jo.getString("result"));
					// Only resultCode "1" closes the screen; any other code shows the server's
					// message and keeps the form open for another try.
					if ("1".equals(jo.getString("resultCode"))) {
						finish();
					}
				} catch (JSONException e) {
					// An unparsable body or a missing result or resultCode key lands here.
					Utils.showToast(getApplicationContext(), "举报失败，请稍后再试");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				bt_report.setEnabled(true);
				Utils.showToast(getApplicationContext(), "网络异常，举报失败");
			}
		});
	}
}

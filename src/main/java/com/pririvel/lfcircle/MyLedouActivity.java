/*
 * Shows the user's point balance and point history. onCreate starts a thread that sends two POSTs
 * to the same endpoint, and pull-to-refresh sends them again. Both go through callService, whose
 * callback tells them apart by the requestCode in the body it sent. One reply sets the balance
 * text in the list header; the other is parsed into the shared LedouBean lb and gets a fresh
 * LvLedouAdapter, which reads lb.List for every row. initView must run before initListener, which
 * attaches listeners to the views it looks up.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvel.lfcircle.domain.LedouBean;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.com.cctest.view.RefreshListViewOnlyXiala;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLedouActivity extends Activity {
	
	private RefreshListViewOnlyXiala lvLedou;
	/**
	 * Inflated separately and added above the list rows; it holds the balance text.
	 */
	private View ledou_header;
	private ImageView ivHoutui;
	public TextView tvLedoushuliang;
	/**
	 * Replaced on each history reply; LvLedouAdapter reads it directly, and the adapter is only
	 * set after a history reply has assigned it.
	 */
	private LedouBean lb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_myledou);
		
		initView();
		initListener();
		// linkServer and linkServer1 only build bodies and call HttpUtils.send, so this thread
		// ends once both sends are issued.
		new Thread(){
			@Override
			public void run() {

				linkServer();
				linkServer1();
			}
		}.start();
	}


	private void initListener() {
		ivHoutui.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lvLedou.setOnRefreshListener(new RefreshListViewOnlyXiala.OnRefreshListener() {
			@Override
			public void pullRefresh() {
				// A refresh sends both requests again; the list's refresh state is ended by the
				// first reply that succeeds.
				linkServer();
				linkServer1();
			}
		});
	}
	
	private void initView() {
		ledou_header = View.inflate(this, R.layout.activity_ledou_title, null);
        ivHoutui = (ImageView) findViewById(R.id.iv_houtui);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ImageView ivYonghu = (ImageView) findViewById(R.id.iv_yonghu);
        tvTitle.setText("我的乐豆");
        ivYonghu.setVisibility(View.GONE);
        tvLedoushuliang = (TextView) ledou_header.findViewById(R.id.tv_ledoushuliang);
        lvLedou = (RefreshListViewOnlyXiala) findViewById(R.id.lv_ledou);
        lvLedou.addHeaderView(ledou_header);
	}
	
	private void linkServer(){
		JSONObject json=new JSONObject();
		JSONObject json1=new JSONObject();
		try {
			// If no user id is saved, the request uses "1" as uid.
			json1.put("uid", PrefUtils.getString(getApplicationContext(), "userid", "1"));
			json.put("data", json1);
			json.put("requestCode", "050004");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = "http://communityservice.example/appapi.ashx";
		callService(url, json);
	}

	private void linkServer1(){
		JSONObject json=new JSONObject();
		JSONObject json1=new JSONObject();
		try {
			json1.put("uid", PrefUtils.getString(getApplicationContext(), "userid", "1"));
			json.put("data", json1);
			json.put("requestCode", "050006");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "http://communityservice.example/appapi.ashx";
		callService(url, json);
	}
	
	/**
	 * json is final so the callback can read its requestCode and route the reply.
	 */
	private void callService(String url, final JSONObject json){
		HttpUtils utils = new HttpUtils();
		RequestParams pa = new RequestParams();
		try {
			pa.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		utils.send(HttpRequest.HttpMethod.POST, url,pa,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonresult = responseInfo.result;
				JSONObject jo = null;
				// Called on every successful reply before parsing, so the refresh state ends even
				// when the body is bad; a failed request never reaches this call.
				lvLedou.finish();
				try {
					jo = new JSONObject(jsonresult);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				try {
					// A balance reply is used only when responseCode is "1"; the value comes from
					// the top-level "UserPoint" key.
					if("1".equals(jo.getString("responseCode")) && "050004".equals(json.getString("requestCode"))){
						tvLedoushuliang.setText(jo.getString("UserPoint"));
					}
					if("1".equals(jo.getString("responseCode")) && "050006".equals(json.getString("requestCode"))){
						lb = new LedouBean();
						Gson gson = new Gson();
						// The parsed bean replaces lb, and a new adapter is set instead of
						// notifying the old one.
						lb = gson.fromJson(jsonresult, LedouBean.class);

						lvLedou.setAdapter(new LvLedouAdapter());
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
	
	static class ViewHolder{
		TextView tvTime;
		TextView tvShouzhi;
		TextView tvShuoming;
	}

	public class LvLedouAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Requires lb.List to be non-null; Gson leaves it null when the reply has no List
			// field.
			return lb.List.size();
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
			// Recycled rows reuse the ViewHolder from their tag; new rows are inflated from
			// item_ledou.
			ViewHolder holder;
			if(convertView == null){
				convertView = View.inflate(MyLedouActivity.this, R.layout.item_ledou, null);
				holder = new ViewHolder();
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_ledoutime);
				holder.tvShouzhi = (TextView) convertView.findViewById(R.id.tv_ledoushouzhi);
				holder.tvShuoming = (TextView) convertView.findViewById(R.id.tv_ledoushuoming);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvTime.setText(lb.List.get(position).Pl_time);
			// Type 1 shows the points in red with a minus sign, e.g. Pl_point 5 gives "-5"; every
			// other type shows them in green with a plus sign.
			if(lb.List.get(position).Pl_type == 1){//1为减
				holder.tvShouzhi.setTextColor(Color.RED);
				holder.tvShouzhi.setText("-" + lb.List.get(position).Pl_point);
			}else{//其他为加
				holder.tvShouzhi.setTextColor(Color.GREEN);
				holder.tvShouzhi.setText("+" + lb.List.get(position).Pl_point);
			}
			holder.tvShuoming.setText(lb.List.get(position).Ent_name);
			return convertView;
		}
		
	}

}

/*
 * Hosts a web game page in a WebView and bridges it to native dialogs and a leaderboard request.
 * onCreate loads the URL from the Intent, exposes this activity to page scripts as "newband",
 * keeps same-host links inside the WebView and sends other links to the system. The page calls
 * popShare: "noEnergy" asks whether to quit, while "rank1" or "rank2" prepares a dialog builder
 * and list view, then linkServer posts a JSON request whose reply callService parses into
 * youXiPhbBean and shows in the matching dialog. currentMsg carries the requested ranking from
 * popShare to the asynchronous reply. Pausing or confirming an exit blanks the page and finishes,
 * and onDestroy notifies the handler held by the application object.
 */
package com.pririvel.lfcircle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalredor.MyAPP;
import com.pririvel.lfcircle.base.impl.MJavascriptInterface;
import com.pririvel.lfcircle.base.impl.YuLePager;
import com.pririvel.lfcircle.bean.YouXiPhbBean;
import com.pririvel.lfcircle.utils.Utils;
import com.google.gson.Gson;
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
 * 娱乐详情页
 *
 */
@SuppressLint("SetJavaScriptEnabled") 
public class YuLeDetailActivity extends Activity implements MJavascriptInterface{
	/**
	 * Message code sent to the application's handler in onDestroy.
	 */
	private static final int YULEDETAIL = 5;
	
	private WebView news_detail_wv;
	private WebSettings settings;
	private FrameLayout loading_view;
	private String url;
	private String tag = "NewDetailActivity";
	private MyAPP mAPP = null;
	/**
	 * Taken from the application object so this screen can signal it once it is destroyed.
	 */
	private YuLePager.MyHandler mHandler = null;
	private AlertDialog.Builder builder1;
	private AlertDialog.Builder builder2;
	private AlertDialog dialog1;
	private AlertDialog dialog2;
	private ListView lv_youxiPhb;
	private TextView tv_nickname;
	private YouXiPhbBean youXiPhbBean;
	private YouXiAdapter adapter;
	/**
	 * Cached in onCreate and used by callService to size the ranking dialogs.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Set by popShare and read later in the HTTP callback to pick which ranking dialog to fill; a
	 * newer call overwrites it even if an earlier reply is still pending.
	 */
	private String currentMsg;
	private MyYouXiAdapter myAdapter;
	private ImageView ib_jiantou;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		url = getIntent().getStringExtra("url");
		
		setContentView(R.layout.activity_youxi_detail);
		
		mAPP = (MyAPP)getApplication();
		mHandler = mAPP.getHandler();
		
		loading_view = (FrameLayout) findViewById(R.id.loading_view);
		news_detail_wv = (WebView) findViewById(R.id.news_detail_wv);
		ib_jiantou = (ImageView) findViewById(R.id.ib_jiantou);
		
		// 设置WebViewClient
		news_detail_wv.setWebChromeClient(new WebChromeClient());
		news_detail_wv.setWebViewClient(new WebViewClient());
		
		WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		
		settings = news_detail_wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true); 
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);   
		settings.setUseWideViewPort(true);   
		settings.setSupportZoom(true);   
		settings.setBuiltInZoomControls(true);
		
		// Page scripts reach popShare through the "newband" object.
		news_detail_wv.addJavascriptInterface(this, "newband");
		news_detail_wv.loadUrl(url);
		// Replaces the plain client set above, so the page-finished and link-routing rules below
		// are the ones in effect.
		news_detail_wv.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				
				// The loading overlay stays until a page finishes, then the WebView is revealed.
				loading_view.setVisibility(View.GONE);
				news_detail_wv.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// 只有游戏本站的链接在带newband接口的webview中打开，其他网站的链接交给系统浏览器
				if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(YuLeDetailActivity.this.url).getHost())) {
					view.loadUrl(url);//控制JS页面链接跳转时在webview打开而不是跳转到系统浏览器中打开
				} else {
					try {
						// Links on other hosts go to whatever app handles ACTION_VIEW; when none
						// exists the exception is logged and the tap does nothing.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Always true, so the WebView never loads a URL by itself; same-host links are
				// loaded explicitly above.
				return true;
			};
		});
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the back key is consumed; every other key returns false without calling the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("确认是否退出该游戏？");  
            // Not cancelable, so the user has to choose one of the two buttons.
            builder.setCancelable(false);  
            builder.setPositiveButton("是",  
                    new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int id) {
                        	dialog.dismiss();
                        	Intent intent = new Intent();
                			// Result code 333 marks a confirmed exit; onClose then blanks the page
                			// before the activity finishes.
                			setResult(333, intent);
                        	onClose();
                			YuLeDetailActivity.this.finish();
                        }  
                    });  
            builder.setNegativeButton("否",  
                    new DialogInterface.OnClickListener() {  
                        @SuppressLint("NewApi")  
						public void onClick(DialogInterface dialog, int id) {  
                            dialog.dismiss();  
                        }  
                    });  
            AlertDialog alert = builder.create();  
            alert.show();
            
			result = true;
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		news_detail_wv.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		news_detail_wv.onPause();
		// Pausing always blanks the page and finishes, so the game does not stay alive in the
		// background.
		onClose();
	}
	
	private void onClose() {
		// Swaps the game page for an empty one before finishing.
		news_detail_wv.loadUrl("about:blank");
		finish();
	}
	
	/**
	 * 网页回调：精力不足时提示退出游戏，rank1/rank2 时请求并显示排行榜
	 */
	@Override
	@JavascriptInterface
	public void popShare(String msg,String score,String percent) {
		
		// Stored before any check, so even an empty or unknown msg replaces the value a pending
		// reply will test.
		currentMsg = msg;
		
		if(!TextUtils.isEmpty(msg)){
			
			// score and percent are not read by any branch.
			if("noEnergy".equals(msg)){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("友情提示~_~");
				builder.setMessage("您的精力不足，不能继续游戏，是否立即退出游戏？");  
	            builder.setCancelable(false);  
	            builder.setPositiveButton("是",  
	                    new DialogInterface.OnClickListener() {  
	                        public void onClick(DialogInterface dialog, int id) {
	                        	dialog.dismiss();
	                        	Intent intent = new Intent();
	                			// Same exit path as the back-key dialog: result 333, blank page,
	                			// finish.
	                			setResult(333, intent);
	                        	onClose();
	                			dialog.dismiss();
	                        	YuLeDetailActivity.this.finish();
	                        }  
	                    });  
	            builder.setNegativeButton("否",  
	                    new DialogInterface.OnClickListener() {  
	                        public void onClick(DialogInterface dialog, int id) {  
	                            dialog.dismiss();  
	                        }  
	                    });  
	            AlertDialog alert = builder.create();  
	            alert.show();
			}else if("rank1".equals(msg)){
				
				// A new builder and list view are made on every rank1 call, but callService builds
				// dialog1 from the builder only on the first reply.
				builder1 = new AlertDialog.Builder(this);
				View view = View.inflate(this, R.layout.dialog_youxi_phb, null);
				lv_youxiPhb = (ListView) view.findViewById(R.id.lv_youxiPhb);
				tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
				tv_nickname.setText("玩家昵称");
				builder1.setView(view);
				// Nothing is shown yet; the dialog opens from callService once the server replies.
				linkServer();
				
			}else if("rank2".equals(msg)){
				
				builder2 = new AlertDialog.Builder(this);
				View view = View.inflate(this, R.layout.dialog_youxi_phb, null);
				lv_youxiPhb = (ListView) view.findViewById(R.id.lv_youxiPhb);
				tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
				tv_nickname.setText("玩家昵称");
				builder2.setView(view);
				linkServer();
				
			}
			
		}
	}
	
	/**
	 * 请求数据
	 *
	 */
	private void linkServer(){
		
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();

		
		try {
			// The uid is the text after the last "===" up to but not including the URL's last
			// character, with quotes stripped, so "...===12345/" gives "12345"; with no "===" the
			// substring call throws, the catch logs it and an empty JSON object is posted.
			String uid = url.substring(url.lastIndexOf("==="), url.length()-1).replace("\"", "").replace("===", "");
			String gid = getIntent().getStringExtra("gid");

			json.put("requestCode", "001023");
			// json1 is attached before it is filled; the parent keeps the reference, so the uid
			// and gid put afterwards are still sent.
			json.put("data", json1);

			json1.put("uid", uid);
			json1.put("gid", gid);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This local hides the url field, which still holds the game page address.
		String url = "http://accountservice.example/app.ashx";

		callService(url, json);
		
	}
	
	/**
	 * 请求服务器，解析数据
	 * @param url
	 * @param json
	 */
	private void callService(String url,JSONObject json) {
		HttpUtils utils = new HttpUtils();

		RequestParams params = new RequestParams();
		try {
			// If encoding fails, the body stays unset and the POST is still sent.
			params.setBodyEntity(new StringEntity(json.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The server can reply with this error text instead of JSON; it is treated as
				// missing data.
				if("The remote server returned an error: (404) Not Found.".equals(responseInfo.result)){
	                Utils.showToast(YuLeDetailActivity.this, "该数据不存在");
	            }else{

	                if (!TextUtils.isEmpty(responseInfo.result)) {

	                    try {
	                    	JSONObject json = new JSONObject(responseInfo.result);
	            			// A responseCode of "0" ends handling with nothing shown; a reply that
	            			// is not valid JSON or lacks responseCode is logged and dropped.
	            			String flag = json.getString("responseCode");
	            			if ("0".equals(flag)) {
	            				return;
	            			}
	                    } catch (JSONException e1) {
	                        e1.printStackTrace();
	                        return;
	                    }

	                    Gson gson = new Gson();
	                    // The same text is parsed a second time into the bean; a missing data or
	                    // top field ends handling silently.
	                    youXiPhbBean = gson.fromJson(responseInfo.result, YouXiPhbBean.class);


	                    if (youXiPhbBean != null) {
	                        if (youXiPhbBean.data == null) {
	                            return;
	                        }

	                        if (youXiPhbBean.data.top == null) {
	                            return;
	                        }
	                        
	                        // currentMsg as it stands when the reply arrives, not when the request
	                        // was sent, chooses the dialog.
	                        if("rank1".equals(currentMsg)){
	                        	 // 防止出现空指针异常
		                        if (youXiPhbBean.data.top.size() > 0) {
		                            // 对adapter进行判空
		                            if (adapter == null) {
		                                // The adapter reads youXiPhbBean on every call, so later
		                                // replies only need a change notification; an empty top
		                                // list leaves the list untouched but the dialog is still
		                                // shown.
		                                adapter = new YouXiAdapter();
		                                lv_youxiPhb.setAdapter(adapter);
		                            } else {
		                                adapter.notifyDataSetChanged();
		                            }
		                        }
		                        
		                        if(dialog1==null){
		                        	// show() creates and displays the dialog; it is kept so later
		                        	// rank1 replies reshow the same dialog.
		                        	dialog1 = builder1.show();
		                        }else{
		                        	dialog1.show();
		                        }
		                        
		                        Window dialogWindow = dialog1.getWindow();
		        				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		        				// Integer math on a 1080 by 1920 screen gives a 925 by 1280 dialog
		        				// at 90% opacity.
		        				lp.width = screenWidth * 6/7;
		        				lp.height = screenHeight * 2/3;
		        				lp.alpha = 0.9f;
		        				dialogWindow.setAttributes(lp);
		        				
	                        }
	                        
	                        // Same handling as rank1, using builder2, dialog2 and MyYouXiAdapter.
	                        if("rank2".equals(currentMsg)){
	                        	// 防止出现空指针异常
		                        if (youXiPhbBean.data.top.size() > 0) {
		                            // 对adapter进行判空
		                            if (myAdapter == null) {
		                            	myAdapter = new MyYouXiAdapter();
		                                lv_youxiPhb.setAdapter(myAdapter);
		                            } else {
		                            	myAdapter.notifyDataSetChanged();
		                            }
		                        }
		                        
		                        if(dialog2==null){
		                        	dialog2 = builder2.show();
		                        }else{
		                        	dialog2.show();
		                        }
		                        
		                        Window dialogWindow = dialog2.getWindow();
		        				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		        				lp.width = screenWidth * 6/7;
		        				lp.height = screenHeight * 2/3;
		        				lp.alpha = 0.9f;
		        				dialogWindow.setAttributes(lp);
		        				
	                        }
	                    }

	                }
				}

			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// Network failures only show a toast; no dialog is opened.
				Utils.showToast(YuLeDetailActivity.this, "数据获取失败");
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tells the application's handler this screen is gone, using code 5.
		mHandler.sendEmptyMessage(YULEDETAIL);
	}
	
	/**
	 * 第一个排行榜（rank1）的列表适配器
	 *
	 */
	private class YouXiAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reads the latest parsed reply, so it is attached only after data.top has been
			// checked for null.
			return youXiPhbBean.data.top.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are built from their position, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhbHolder holder;
			// Recycled rows reuse their PhbHolder tag instead of looking the views up again.
			if(convertView==null){
				convertView = View.inflate(YuLeDetailActivity.this, R.layout.item_youxi_phb, null);
				holder = new PhbHolder();
				holder.tv_number1 = (TextView) convertView.findViewById(R.id.tv_number1);
				holder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				holder.tv_points = (TextView) convertView.findViewById(R.id.tv_points);
				convertView.setTag(holder);
			}else{
				holder = (PhbHolder) convertView.getTag();
			}

			// The rank is one-based: position 0 shows "1".
			holder.tv_number1.setText(position+1+"");
			holder.tv_nickname.setText(youXiPhbBean.data.top.get(position).usr_nickname);
			holder.tv_points.setText(youXiPhbBean.data.top.get(position).g_points);

			return convertView;
		}

	}
	
	/**
	 * 第二个排行榜（rank2）的列表适配器
	 *
	 */
	private class MyYouXiAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Same counting as YouXiAdapter, serving the rank2 dialog's list.
			return youXiPhbBean.data.top.size();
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
			PhbHolder holder;
			if(convertView==null){
				convertView = View.inflate(YuLeDetailActivity.this, R.layout.item_youxi_phb, null);
				holder = new PhbHolder();
				holder.tv_number1 = (TextView) convertView.findViewById(R.id.tv_number1);
				holder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				holder.tv_points = (TextView) convertView.findViewById(R.id.tv_points);
				convertView.setTag(holder);
			}else{
				holder = (PhbHolder) convertView.getTag();
			}

			holder.tv_number1.setText(position+1+"");
			holder.tv_nickname.setText(youXiPhbBean.data.top.get(position).usr_nickname);
			holder.tv_points.setText(youXiPhbBean.data.top.get(position).g_points);

			return convertView;
		}

	}
	
	/**
	 * Caches the three text views of one leaderboard row.
	 */
	public class PhbHolder{
		public TextView tv_number1;
		public TextView tv_nickname;
		public TextView tv_points;
	}

}

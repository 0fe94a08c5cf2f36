/*
 * Builds the Find tab page: it inflates a grid of entries, wires the header buttons, and fills the
 * grid from a POST whose JSON body carries the stored user id. initViews binds views and
 * listeners, then calls initData, which sets the avatar and sends two requests. One request
 * returns the grid entries and goes to processData; the other returns the notification flag and
 * goes to processThiShiData, which shows or hides the red dot. Grid entries live in findBeanList,
 * which both the item click listener and MyAdapter read by position. Tapping the entry with
 * viewstate 2 and id sp0003 runs a check-then-sign sequence: getISignData asks for the sign-in
 * status and may offer a dialog whose confirm button calls getSignData.
 */
package com.pririvel.lfcircle.base.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvel.lfcircle.FindDetailActivity;
import com.pririvel.lfcircle.FindPaiHangActivity;
import com.pririvel.lfcircle.LoginActivity;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.SearchActivity;
import com.pririvel.lfcircle.ShouDaoHuiFuActivity;
import com.pririvel.lfcircle.base.BasePager;
import com.pririvel.lfcircle.bean.FindBean;
import com.pririvel.lfcircle.bean.FindSignBean;
import com.pririvel.lfcircle.bean.TiShiBean;
import com.pririvel.lfcircle.ui.RoundImageView;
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
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面图标展示普通页面
 */
public class FindPager extends BasePager{
	private TextView tv_title;
	private ImageButton ib_search_news;
	private ImageButton ib_inform_news;
	
	private GridView grid_view;
	
	private RoundImageView iv_headImg;     //头像显示
	private ImageView iv_redDot;       //发现道为1时开启小红点
	/**
	 * Reused by showToast, so a new message replaces the text of the current toast instead of
	 * queueing another one.
	 */
	private Toast mToast;
	
	/**
	 * Last response parsed by processData; only its List is copied into findBeanList.
	 */
	private FindBean findBean;
	
	/**
	 * Created on the first non-empty response; later responses only call notifyDataSetChanged on
	 * it.
	 */
	private MyAdapter myAdapter;
	
	/**
	 * Used for grid icons, and for the avatar of a logged-in user who has a stored head URL; it
	 * caches on disk only and decodes as RGB_565, which takes two bytes per pixel instead of four.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanweitu) //设置图片开始加载时显示的默认图片 
			.showImageOnFail(R.drawable.zhanweitu)     //设置图片无法加载或URI为空时显示的图片 
			.cacheOnDisk(true) // 是否在存储卡中缓存图片
			.cacheInMemory(false) //是否在memory中缓存
			.considerExifParams(true)  // 是否接受EXIF信息  
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置图片以如何的编码方式显示  
			.bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
			.build();//构建完成
	
	/**
	 * Used only for the avatar of a logged-out user; both loading and failure show the yonghudl
	 * drawable.
	 */
	DisplayImageOptions optionsHead = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.yonghudl) //设置图片开始加载时显示的默认图片 
			.showImageOnFail(R.drawable.yonghudl)     //设置图片无法加载或URI为空时显示的图片 
			.cacheOnDisk(true) // 是否在存储卡中缓存图片
			.cacheInMemory(false) //是否在memory中缓存
			.considerExifParams(true)  // 是否接受EXIF信息  
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 设置图片以如何的编码方式显示  
			.bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型
			.build();//构建完成
	
	/**
	 * Backing list for the grid, indexed by position in both MyAdapter and the item click
	 * listener; processData clears it and refills it in response order.
	 */
	private ArrayList<FindBean.FindContentBean> findBeanList = new ArrayList<FindBean.FindContentBean>();

	public FindPager(Activity activity) {
		super(activity);
	}

	/**
	 * Must run before any response arrives, since the response handlers write to grid_view and
	 * iv_redDot; it calls initData itself once the header listeners are set.
	 */
	@Override
	public void initViews() {
		mRootView = View.inflate(mActivity,R.layout.fragment_find,null);
		
		grid_view = (GridView) mRootView.findViewById(R.id.grid_view);
		ib_search_news = (ImageButton) mRootView.findViewById(R.id.ib_search_news);
		iv_headImg = (RoundImageView) mRootView.findViewById(R.id.iv_headImg);
		
		iv_redDot = (ImageView) mRootView.findViewById(R.id.iv_redDot);
		
		ib_inform_news = (ImageButton) mRootView.findViewById(R.id.ib_inform_news);//授道
		
		tv_title = (TextView) mRootView.findViewById(R.id.tv_title);
		tv_title.setText("发现");
		
		ib_inform_news.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The login flag is read on each tap, so a login made after the page was built
				// takes effect without rebuilding it.
				boolean islogin = PrefUtils.getBoolean(mActivity, "islogin", false);
				if(islogin){
					Intent intent = new Intent(mActivity, ShouDaoHuiFuActivity.class);
					mActivity.startActivity(intent);
					// Hides the dot as soon as the replies screen opens; a later processThiShiData
					// result can show it again.
					iv_redDot.setVisibility(View.GONE);
				}else{
					// A logged-out user goes to login instead, and the red dot keeps its current
					// visibility.
					Intent intent = new Intent(mActivity, LoginActivity.class);
					mActivity.startActivity(intent);
				}
			}
		});
		
		
		ib_search_news.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,SearchActivity.class);
				mActivity.startActivity(intent);
				//开启平移动画
				mActivity.overridePendingTransition(R.anim.tran_in, R.anim.tran_out);
			}
		});
		
		iv_headImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delegates to toggleSlidingMenu from BasePager.
				toggleSlidingMenu();
			}
		});
		
		
		// The requests sent here answer asynchronously, so the item listener below is attached
		// before any entry can be shown.
		initData();
		
		
		//设置点击每个条目的监听
		grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// viewstate is a string. When it is empty or null the tap does nothing; 1 opens
				// FindDetailActivity with Sg_link as url and Sg_name as title; 2 dispatches on
				// Sg_id. A value that is not an integer makes parseInt throw
				// NumberFormatException.
				if(!TextUtils.isEmpty(findBeanList.get(position).viewstate)){            //判断viewstate不为空
					if(Integer.parseInt(findBeanList.get(position).viewstate) == 1){     //判断viewstate为1
						
						Intent intent = new Intent(mActivity, FindDetailActivity.class);
						intent.putExtra("url", findBeanList.get(position).Sg_link);
						intent.putExtra("title", findBeanList.get(position).Sg_name);
						
						mActivity.startActivity(intent);
					}
					if(Integer.parseInt(findBeanList.get(position).viewstate) == 2){     //判断viewstate为2
						// The request body is built at tap time, so it uses whatever user id is
						// stored at that moment.
						if("sp0003".equals(findBeanList.get(position).Sg_id)){
							getISignData("http://active.example/frmActive.aspx", parseISignJson());   //判断点击ID为sp0003时查询是否签到
						}
						// sp0004 opens FindPaiHangActivity; any other Sg_id with viewstate 2 does
						// nothing.
						if("sp0004".equals(findBeanList.get(position).Sg_id)){
							Intent intent4 = new Intent(mActivity, FindPaiHangActivity.class);
							mActivity.startActivity(intent4);
						}
					}
				}
			}
		});
	}

	/**
	 * 请求发现
	 * @return
	 */
	 private JSONObject parseJson() {
		// Produces {"requestCode":"001020","data":{"uid":...}}, with uid falling back to an empty
		// string when no id is stored, so logged-out users still send the request.
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		
		String uid = PrefUtils.getString(mActivity, "userid", "");//用户登录的id
		try {
			json.put("requestCode", "001020");
			// json1 is added before uid is put into it; this works because JSONObject keeps the
			// reference, so the later put still appears when json is serialized.
			json.put("data", json1);
			json1.put("uid", uid);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	 
	 
	/**
	 * 请求发现授到后，红点有点
	 * @return
	 */
	 private JSONObject parseThiShiJson() {
		// Uses the keys code and userId, unlike the requestCode and UserID pair in the sign-in
		// bodies; userId is empty when no id is stored.
		JSONObject json = new JSONObject();
		String uid = PrefUtils.getString(mActivity, "userid", "");//用户登录的id
		try {
			json.put("code", "10017");
			json.put("userId", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	 }
	
	 /**
	  * 请求是否签到
	  * @return
	  */
	 private JSONObject parseISignJson() {
		// Status query with requestCode 1001; parseSignJson differs only in using 1002.
		JSONObject json = new JSONObject();
		String uid = PrefUtils.getString(mActivity, "userid", "");//用户登录的id
		try {
			json.put("requestCode", "1001");
			json.put("UserID", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	 /**
	  * 请求签到
	  * @return
	  */
	 private JSONObject parseSignJson() {
		// Sent only from the confirm button of the dialog in getISignData.
		JSONObject json = new JSONObject();
		String uid = PrefUtils.getString(mActivity, "userid", "");//用户登录的id
		try {
			json.put("requestCode", "1002");
			json.put("UserID", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	 
	/**
	 * 初始化数据
	 */
	
	@Override
	public void initData() {
		// Picks the avatar by login state: a logged-in user gets the stored head URL through
		// options, or the yonghudeng drawable when none is stored; a logged-out user gets a load
		// of "1" through optionsHead.
		boolean islogin = PrefUtils.getBoolean(mActivity, "islogin", false);   //判断是否登录
		if(islogin){
			String headUrl = PrefUtils.getString(mActivity, "head", "");
			if(!TextUtils.isEmpty(headUrl) && headUrl != ""){
				ImageLoader.getInstance().displayImage(headUrl, iv_headImg, options);
			}else{
				iv_headImg.setImageResource(R.drawable.yonghudeng);
			}
		}else{
			ImageLoader.getInstance().displayImage("1", iv_headImg, optionsHead);
		}
		// Both requests go out on every call whatever the login state; their responses can arrive
		// in either order and touch separate views.
		getData("http://game.example/HandlerApp.ashx", parseJson());
		getTiShiData("http://service.example/data.ashx", parseThiShiJson());  //点击授道后提示是否有消息
	}
	
	
	/**
	 * 签到
	 * 
	 * @param url
	 * @param json
	 */
	private void getSignData(String url, JSONObject json) {
		// An empty url sends nothing. If the StringEntity cannot be built, the params carry no
		// body and the POST is still sent.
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
							// A body equal to this exact 404 text is skipped, and no toast is
							// shown.
							if (!"The remote server returned an error: (404) Not Found.".equals(responseInfo.result)) {
								Gson gson = new Gson();
								FindSignBean findSignBean;
								try {
									findSignBean = gson.fromJson(
											responseInfo.result,
											FindSignBean.class);
								} catch (JsonSyntaxException e) {
									// 返回的不是json（如错误页面），不做处理
									e.printStackTrace();
									return;
								}
								if (findSignBean != null) {
									// A result of "1" counts as success; any other value,
									// including null, shows the failure toast.
									if ("1".equals(findSignBean.result)) {
										Utils.showToast(mActivity, "签到成功，奖励5个乐豆");
									} else {
										Utils.showToast(mActivity, "网络错误，签到失败");
									}
								}
							}

						}

						@Override
						public void onFailure(HttpException error,
								String msg) {
							// A transport failure shows the same message as a rejected sign-in.
							Utils.showToast(mActivity, "网络错误，签到失败");
						}
					});

		}
	}
	
	/**
	 * 是否签到
	 * 
	 * @param url
	 * @param json
	 */
	private void getISignData(String url, JSONObject json) {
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
							try {
								// A responseCode of "0" ends handling with no message. A body that
								// is not JSON or lacks responseCode throws JSONException, which is
								// caught so the Gson parse below still runs.
								JSONObject datajson = new JSONObject(responseInfo.result);
								String flag = datajson.getString("responseCode");
								if ("0".equals(flag)) {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
										}
									}, 1500);
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Gson gson = new Gson();
							FindSignBean findSignBean;
							try {
								findSignBean = gson.fromJson(
										responseInfo.result,
										FindSignBean.class);
							} catch (JsonSyntaxException e) {
								// 返回的不是json（如错误页面），不做处理
								e.printStackTrace();
								return;
							}
							// Gson returns null for an empty body, and that case shows the
							// network-error toast.
							if (findSignBean == null) {
								Toast.makeText(mActivity, "网络异常，签到失败", Toast.LENGTH_SHORT).show(); 
							} else {
								// "1" means the user has already signed in; any other result asks
								// whether to sign in now.
								if ("1".equals(findSignBean.result)) {
									Toast.makeText(mActivity, "已经签过到了", Toast.LENGTH_SHORT).show(); 
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					            	builder.setTitle("提示");
					            	builder.setMessage("是否立即签到")
					            	//setCancelable 是否开启点击alertdialog外边是否消失，true消失，false不消失
					            	.setCancelable(false)
					            	.setPositiveButton("是",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, int id) {
											// The dialog is dismissed first. The sign-in request
											// is then built and sent from a Runnable passed to
											// runOnUiThread, and getSignData later shows the
											// outcome toast.
											dialog.dismiss();  //添加点击后消失dialog
											new Thread(){
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// Its return value is discarded; parseSignJson reads
															// the stored id again when it builds the body.
															PrefUtils.getString(mActivity, "userid", "");//用户登录的id
															getSignData("http://active.example/frmActive.aspx",parseSignJson());
															dialog.dismiss();
														}
													});
												};
											}.start();
										}
									})
									.setNegativeButton("否",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog,int id) {
											dialog.dismiss();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
							}
						}

						// Transport failures of the status check end silently, with no dialog or
						// toast.
						@Override
						public void onFailure(HttpException error,
								String msg) {
						}
					});
			
		}
	}
	
	/**
	 * 获取红点是否有提示（点击授道）
	 * 
	 * @param url
	 * @param json
	 */
	private void getTiShiData(String url, JSONObject json) {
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
							// Like getData, a body equal to this 404 text is skipped, leaving the
							// red dot as it was.
							if (!"The remote server returned an error: (404) Not Found.".equals(responseInfo.result)) {
								processThiShiData(responseInfo.result);
							}
						}

						@Override
						public void onFailure(HttpException error,
								String msg) {
						}
					});

		}
	}
	
	protected void processThiShiData(String result) {
		// The dot is shown only when the user is logged in and resultCode is "1". A parse failure
		// or a null bean leaves its visibility unchanged.
		if (result != null) {
			Gson gson = new Gson();
			TiShiBean tiShiBean;
			try {
				tiShiBean = gson.fromJson(result,
						TiShiBean.class);
			} catch (JsonSyntaxException e) {
				// 返回的不是json（如错误页面），不改变红点
				e.printStackTrace();
				return;
			}
			if (tiShiBean != null) {
				// Login is checked again when the response arrives, so a logout between request
				// and response hides the dot.
				boolean islogin = PrefUtils.getBoolean(mActivity, "islogin", false);
				if(islogin){
					if("1".equals(tiShiBean.resultCode)){
						iv_redDot.setVisibility(View.VISIBLE);
					}else{
						iv_redDot.setVisibility(View.GONE);
					}
					
				}else{
					iv_redDot.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * 获取HOT页面数据（发现）
	 * 
	 * @param url
	 * @param json
	 */
	private void getData(String url, JSONObject json) {
		// Bodies other than the 404 text go to processData; transport failures leave the grid as
		// it was.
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
							if (!"The remote server returned an error: (404) Not Found.".equals(responseInfo.result)) {
								processData(responseInfo.result);
							}
						}

						@Override
						public void onFailure(HttpException error,
								String msg) {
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
	 * 解析发现mygame页面json
	 * 
	 * @param result
	 */
	protected void processData(String result) {
		if (result != null) {
			try {
				// A responseCode of "0" returns before Gson runs and keeps the current entries. A
				// missing key or a non-JSON body throws JSONException, which is caught so parsing
				// continues below.
				JSONObject datajson = new JSONObject(result);
				String flag = datajson.getString("responseCode");
				if ("0".equals(flag)) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, 1500);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Gson gson = new Gson();
			try {
				findBean = gson.fromJson(result,
						FindBean.class);
			} catch (JsonSyntaxException e) {
				// 返回的不是json（如错误页面），保留已显示的条目
				e.printStackTrace();
				return;
			}
			
			if (findBean != null) {
				// An absent or empty List keeps the previous entries instead of clearing the grid.
				if (findBean.List == null || findBean.List.size() == 0) {
				} else {
					// 重新加载时替换已有条目，不重复添加
					findBeanList.clear();
					findBeanList.addAll(findBean.List);
					if (findBean.List.size() > 0) {
						// The adapter reads findBeanList directly, so after the first result it
						// only needs to be notified of the refill.
						if(myAdapter == null){
							myAdapter = new MyAdapter();
							grid_view.setAdapter(myAdapter);
						}else{
							myAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	/**
	 * 显示土司
	 */
	public void showToast(String mMessage) {
		// The first call fixes the duration at LENGTH_SHORT; later calls only change the text and
		// show the toast again.
		if (mToast == null) {
			mToast = Toast.makeText(mActivity, mMessage, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mMessage);
		}
		mToast.show();
	}
	
	
	/**
	 * Reads findBeanList live, so any change to that list has to be followed by
	 * notifyDataSetChanged for the grid to match.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return findBeanList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is inflated for each position rather than reusing convertView.
			View view = View.inflate(mActivity,
					R.layout.item_find_gridview, null);
			ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
			TextView tv_app_name = (TextView) view.findViewById(R.id.tv_app_name);

			// The icon loads through options, so zhanweitu shows while loading or on failure.
			ImageLoader.getInstance().displayImage(findBeanList.get(position).Sg_image, iv_icon, options);
			tv_app_name.setText(findBeanList.get(position).Sg_name);

			return view;
		}
	}
	
	@Override
	protected void onDestroy() {
		 // ImageLoader.getInstance() returns a shared instance, so clearing here empties the
		 // memory and disk caches for every screen that uses it.
		 super.onDestroy();
		 //清空图片缓存  
		 ImageLoader.getInstance().clearMemoryCache();
		 ImageLoader.getInstance().clearDiskCache();
	}

	@Override
	protected void onPause() {
		// Runs on each pause, so the disk cache enabled by cacheOnDisk(true) is emptied and icons
		// load from the network again after resuming.
		super.onPause();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
	
	
}

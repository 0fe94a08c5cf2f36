/*
 * Builds the entertainment tab: a pull-to-refresh list whose first row shows the user's energy bar
 * and bean balance and whose other rows are games fetched from the server. initData(true) sends
 * two JSON POSTs. One fetches the game list and energy figures, which processData parses into
 * yuLeBean and YouXiList; the other fetches the notice flag, which processThiShiData turns into
 * the red dot. MyAdapter reads yuLeBean and YouXiList on every getView, so both are filled before
 * notifyDataSetChanged. The first load, a pull-down refresh, a YULEDETAIL message to MyHandler and
 * a successful use-item or purchase reply all end in initData(true).
 */
package com.pririvel.lfcircle.base.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalredor.MyAPP;
import com.pririvel.lfcircle.LoginActivity;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.SearchActivity;
import com.pririvel.lfcircle.ShouDaoHuiFuActivity;
import com.pririvel.lfcircle.YuLeDetailActivity;
import com.pririvel.lfcircle.base.BasePager;
import com.pririvel.lfcircle.bean.TiShiBean;
import com.pririvel.lfcircle.bean.YuLeBean;
import com.pririvel.lfcircle.bean.YuLeBean.data.YouXiBean;
import com.pririvel.lfcircle.bean.YuLeGouMaiDJBean;
import com.pririvel.lfcircle.bean.YuLeJingLiGuoBean;
import com.pririvel.lfcircle.ui.RoundImageView;
import com.pririvel.lfcircle.utils.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.com.cctest.view.SpringProgressView;
import org.com.cctest.view.XListView;
import org.com.cctest.view.XListView.IXListViewListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IXListViewListener so the list's pull-down and pull-up gestures call onRefresh and
 * onLoadMore below.
 */
public class YuLePager extends BasePager implements IXListViewListener {

	// 首页
	private XListView lv_yule;
	// 顶部导航通知
	private ImageButton ib_inform_news;
	// 顶部导航头像
	private RoundImageView iv_headImg;
	// 通知是否为新的
	private ImageView iv_redDot;
	// 顶部导航搜索
	private ImageButton ib_search_news;
	// 标题
	private TextView tv_title;
	// 弹窗
	private AlertDialog dialog;
	// 吐司
	private Toast mToast;
	// 网络访问的页码
	private int startIndex = 1;
	/**
	 * Asks for up to 1000 games in one page; since onLoadMore never requests a second page,
	 * startIndex stays at 1 and the whole list arrives in a single reply.
	 */
	private int pagesize = 1000;
	// 注册跳转到游戏详情的接收值得状态码
	private static final int YULEDETAIL = 5;
	// 创建图片加载配置器
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanweitu) // 设置图片下载期间显示的图片
			.showImageOnFail(R.drawable.zhanweitu) // 设置图片加载或解码过程中发生错误显示的图片
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡
			.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
			.considerExifParams(true)
			// 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			// 设置图片以如何的编码方式显示
			.bitmapConfig(Bitmap.Config.RGB_565)
			// 设置图片的解码类型
			.build();

	// 创建图片加载配置器(为头像服务)
	DisplayImageOptions optionsHead = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.yonghudl) // 设置图片下载期间显示的图片
			.showImageOnFail(R.drawable.yonghudl) // 设置图片加载或解码过程中发生错误显示的图片
			.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡
			.cacheInMemory(false) // 设置下载的图片是否缓存在内存中
			.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	// 游戏列表数据
	private ArrayList<YouXiBean> YouXiList = new ArrayList<YouXiBean>();
	// 精力条数据
	private YuLeBean yuLeBean;
	/**
	 * Holds the last parsed reply to the use-item request; it is read only inside that request's
	 * own callback.
	 */
	private YuLeJingLiGuoBean yuLeJingLiGuoBean;
	/**
	 * Views of list row 0, the energy bar, stored as the row's tag so a recycled view skips the
	 * findViewById calls.
	 */
	class JingLeHolder {
		// 进度条说明布局
		LinearLayout ll_jinglizhi;
		// 体力值购买
		LinearLayout ll_tilizhi;
		// 精力值进度条
		public SpringProgressView progressView;
		// 精力值进度条TextView
		TextView tv_jindutiao;
		// 乐豆值
		TextView tv_ledouzhi;
	}

	/**
	 * Views of one game row (positions 1 and up), stored as the row's tag for reuse.
	 */
	class YouXiHolder {

		ImageView iv_yximg;

		TextView tv_yxtitle;

		TextView tv_yxdesc;

		LinearLayout ll_youXiItem;
	}

	/**
	 * Stays null until the first processData that gets a game list creates it; after that it is
	 * only notified, which is why the clearing step checks it for null.
	 */
	private MyAdapter myAdapter;
	/**
	 * Registered with MyAPP through setHandler; a message whose what is YULEDETAIL reaching it
	 * reloads the list.
	 */
	private MyHandler handler = null;
	private MyAPP mAPP = null;

	public YuLePager(Activity activity) {
		super(activity);
	}

	/**
	 * Inflates the tab layout and loads data before any listener is set; pull-up is enabled, but
	 * onLoadMore only closes the footer and shows a toast.
	 */
	@Override
	public void initViews() {
		mRootView = View.inflate(mActivity, R.layout.fragment_yule, null);
		lv_yule = (XListView) mRootView.findViewById(R.id.lv_yule);
		// 顶部导航通知
		ib_inform_news = (ImageButton) mRootView
				.findViewById(R.id.ib_inform_news);
		// 通知是否为新的
		iv_redDot = (ImageView) mRootView.findViewById(R.id.iv_redDot);
		// 顶部导航头像
		iv_headImg = (RoundImageView) mRootView.findViewById(R.id.iv_headImg);
		// 顶部导航搜索
		ib_search_news = (ImageButton) mRootView
				.findViewById(R.id.ib_search_news);
		// 标题
		tv_title = (TextView) mRootView.findViewById(R.id.tv_title);
		tv_title.setText("娱乐");
		// 加载数据
		initData(true);
		// 下拉刷新
		lv_yule.setPullLoadEnable(true);
		// 设置监听
		lv_yule.setXListViewListener(this);
		// Hands the new handler to the application object so that messages sent to it reach
		// MyHandler on this pager.
		mAPP = (MyAPP) mActivity.getApplication();
		handler = new MyHandler();
		mAPP.setHandler(handler); 
		// 给状态和搜索添加点击监听
		ib_inform_news.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 进入收到和回复
				boolean islogin2 = PrefUtils.getBoolean(mActivity, "islogin",
						false);
				// Logged-in users open the replies screen and the red dot is hidden at once; other
				// users go to login and the dot is left as it is.
				if (islogin2) {
					Intent intent = new Intent(mActivity,
							ShouDaoHuiFuActivity.class);
					mActivity.startActivity(intent);
					// 添加切换动画
					mActivity.overridePendingTransition(R.anim.tran_in,
							R.anim.tran_out);
					iv_redDot.setVisibility(View.GONE);
				} else {
					Intent intent = new Intent(mActivity, LoginActivity.class);
					mActivity.startActivity(intent);
				}
			}
		});

		ib_search_news.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, SearchActivity.class);
				mActivity.startActivity(intent);
				// 添加切换动画
				mActivity.overridePendingTransition(R.anim.tran_in,
						R.anim.tran_out);
			}
		});

		iv_headImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSlidingMenu();
			}
		});

		// 条目的点击事件在适配器中处理
		lv_yule.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
			}

		});
	}

	/**
	 * Refreshes the header avatar from the stored login state before reloading. A stored non-empty
	 * head URL is loaded with optionsHead, and an empty one shows a fixed drawable. A logged-out
	 * user gets a displayImage call with the string "1", so optionsHead's loading and failure
	 * drawable decides what shows.
	 */
	@Override
	public void initData() {
		// 获取登陆成功后放入sp里面的头像地址
		boolean islogin = PrefUtils.getBoolean(mActivity, "islogin", false);
		if (islogin) {
			String headUrl = PrefUtils.getString(mActivity, "head", "");
			if (!TextUtils.isEmpty(headUrl) && headUrl != "") {
				ImageLoader.getInstance().displayImage(headUrl, iv_headImg,
						optionsHead);
			} else {
				iv_headImg.setImageResource(R.drawable.yonghudeng);
			}
		} else {
			ImageLoader.getInstance().displayImage("1", iv_headImg,
					optionsHead);
		}
		// Paging restarts at 1 so that parseJson asks for the first page.
		startIndex = 1;
		initData(true);
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// 刷新数据
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 500 ms after the pull. onLoad then closes the header straight away, before
				// the reply from initData arrives, and processData clears and refills the list
				// when the reply comes.
				startIndex= 1;
				initData(true);
				onLoad();
			}
		}, 500);
	}

	// 上拉加载更多
	@Override
	public void onLoadMore() {
		// Pull-up never requests more data; after 500 ms it only closes both indicators and shows
		// a toast, because all games arrive in the single page of 1000.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				lv_yule.stopRefresh();
				lv_yule.stopLoadMore();
				showToast("已加载到最后");
			}
		}, 500);
	}

	/**
	 * Closes the pull-down and pull-up indicators and labels the last refresh time.
	 */
	private void onLoad() {
		lv_yule.stopRefresh();
		lv_yule.stopLoadMore();
		lv_yule.setRefreshTime("刚刚");
	}

	/**
	 * Sends the game-list request and the notice request one after the other without waiting; the
	 * replies can arrive in either order and touch different views. isClear tells processData to
	 * empty YouXiList before appending.
	 */
	public void initData(boolean isClear) {
		String uid = PrefUtils.getString(mActivity, "userid", "");
		getData("http://communityservice.example/appapi.ashx",
				parseJson(uid), isClear);
		getTiShiData("http://qzappservice.example/data.ashx",
				parseThiShiJson());
	}

	// 获取提示数据
	private JSONObject parseThiShiJson() {
		// Builds a flat body {"code":"10017","userId":uid}; uid is the empty string when no user
		// id is stored.
		JSONObject json = new JSONObject();
		String uid = PrefUtils.getString(mActivity, "userid", "");
		try {
			json.put("code", "10017");
			json.put("userId", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Posts the notice body as a raw string entity; a failed request leaves the red dot unchanged.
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
			httpUtils.send(HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// A body equal to the server's 404 text is not parsed, so the red dot
							// keeps its last state.
							if (!"The remote server returned an error: (404) Not Found."
									.equals(responseInfo.result)) {
								processThiShiData(responseInfo.result);
							}
						}

						@Override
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
	 * A reply whose responseCode is "0" leaves the dot alone. A reply without responseCode throws
	 * JSONException, which is only logged, so Gson still parses it. The dot shows only for a
	 * logged-in user with resultCode "1" and is hidden in every other parsed case.
	 */
	protected void processThiShiData(String result) {
		if (result != null) {
			try {
				JSONObject object = new JSONObject(result);
				String flag = object.getString("responseCode");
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
			TiShiBean tiShiBean;
			try {
				tiShiBean = gson.fromJson(result, TiShiBean.class);
			} catch (JsonSyntaxException e) {
				// 返回的不是json（如错误页面），不改变红点
				e.printStackTrace();
				return;
			}
			if (tiShiBean != null) {
				boolean islogin = PrefUtils.getBoolean(mActivity, "islogin",
						false);
				if (islogin) {
					if ("1".equals(tiShiBean.resultCode)) {
						iv_redDot.setVisibility(View.VISIBLE);
					} else {
						iv_redDot.setVisibility(View.GONE);
					}
				} else {
					iv_redDot.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Builds {"requestCode":"100003","data":{"pagesize":"1000","pageindex":"1","uid":uid}}, with
	 * the numbers sent as strings. Putting json1 into json before filling it works because json
	 * holds the same object, not a copy.
	 */
	private JSONObject parseJson(String uid) {
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			json.put("requestCode", "100003");
			json.put("data", json1);
			json1.put("pagesize", Integer.toString(pagesize));
			json1.put("pageindex", Integer.toString(startIndex));
			json1.put("uid", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	// 获取精力不足果实之后的获取精力值条目
	private JSONObject parseJingLiGuoJson(String uid) {
		// Same envelope with requestCode "090008". The user id goes into both uid and usedusrid,
		// pid "6" matches the pid in parseGouMaiDJJson, and the remaining fields are sent as the
		// integer 0.
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			json.put("requestCode", "090008");
			json.put("data", json1);
			json1.put("uid", uid);
			json1.put("pid", "6");
			json1.put("totype", 0);
			json1.put("usedusrid", uid);
			json1.put("themeid", 0);
			json1.put("topicid", 0);
			json1.put("otherdata", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	// 购买道具的请求参数
	private JSONObject parseGouMaiDJJson(String uid) {
		// Purchase body with requestCode "090002", count "1" and use "0"; unlike
		// parseJingLiGuoJson, every value here is a string.
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		try {
			json.put("requestCode", "090002");
			json.put("data", json1);
			json1.put("uid", uid);
			json1.put("pid", "6");
			json1.put("count", "1");
			json1.put("use", "0");
			json1.put("usedusrid", uid);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * isClear is final so the anonymous callback can pass it on to processData. A failed request
	 * changes nothing, so the list keeps its previous rows.
	 */
	private void getData(String url, JSONObject json,
			final boolean isClear) {
		if (!TextUtils.isEmpty(url)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (!"The remote server returned an error: (404) Not Found."
									.equals(responseInfo.result)) {
								// 解析数据
								processData(responseInfo.result, isClear);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							System.out.println();
						}
					});
		}
	}

	/**
	 * Posts the purchase body and reports the outcome only through toasts; a reply with
	 * responseCode "1" also reloads the page so the bean balance and energy bar are fetched again.
	 */
	private void getGouMaiDJData(String url, JSONObject json) {
		if (!TextUtils.isEmpty(url)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject object = new JSONObject(
										responseInfo.result);
								String flag = object.getString("responseCode");
								// A responseCode of "0" ends here with a toast one second later; a
								// body that is not JSON (an error page, an empty reply) ends in the
								// catch below.
								if ("0".equals(flag)) {
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mActivity,"网络异常，购买失败",
													Toast.LENGTH_SHORT).show();

										}
									}, 1000);
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}
							// Reaching here means responseCode was present and not "0"; Gson maps
							// the same text, and the server's message is shown whether or not the
							// code is "1".
							Gson gson = new Gson();
							YuLeGouMaiDJBean yuLeGouMaiDJBean = gson.fromJson(
									responseInfo.result,
									YuLeGouMaiDJBean.class);
							if ("1".equals(yuLeGouMaiDJBean.responseCode)) {
								Toast.makeText(mActivity,
										yuLeGouMaiDJBean.message,
										Toast.LENGTH_SHORT).show();
								// 刷新数据，更改listview条目
								 initData(true);
							} else {
								Toast.makeText(mActivity,
										yuLeGouMaiDJBean.message,
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(mActivity, "网络异常，不能购买更多仙果儿...",
									Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			Toast.makeText(mActivity, "网络异常，不能购买更多仙果儿...",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Posts the use-item request. A "1" reply shows a toast and reloads the page. Any other parsed
	 * reply opens a non-cancelable dialog offering to buy the item, and a null parse result (for
	 * example an empty body) does nothing.
	 */
	private void getJingLiGuoData(String url, JSONObject json) {
		if (!TextUtils.isEmpty(url)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Gson gson = new Gson();
							try {
								yuLeJingLiGuoBean = gson.fromJson(
										responseInfo.result,
										YuLeJingLiGuoBean.class);
							} catch (JsonSyntaxException e) {
								// 返回的不是json（如错误页面），不做处理
								e.printStackTrace();
								return;
							}
							if (yuLeJingLiGuoBean != null) {
								if("1".equals(yuLeJingLiGuoBean.responseCode)){
									showToast("仙果儿使用成功");
									initData(true);
								}else{
									AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
									builder.setTitle("提示");
									builder.setMessage("是否购买并立即使用")
											.setCancelable(false).setPositiveButton("是",new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int id) {
													dialog.dismiss();
													// "Yes" sends the purchase and reloads right away
													// without waiting for its reply; getGouMaiDJData
													// reloads again when its own reply says "1".
													String uid = PrefUtils.getString(mActivity,"userid", "");
													getGouMaiDJData("http://communityservice.example/appapi.ashx",parseGouMaiDJJson(uid));
													dialog.dismiss();
													//重新刷新精力值状态
													initData(true);
												}
											}).setNegativeButton("否",new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int id) {
													dialog.dismiss();
												}
											});
									final AlertDialog alert = builder.create();
									alert.setOwnerActivity(mActivity);
									alert.show();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							showToast("网络异常，鲜果儿使用失败");
						}
					});
		} else {
			showToast("网络异常，鲜果儿使用失败");
		}
	}

	/**
	 * The list is cleared and the adapter notified before the reply is checked, so a "0" or
	 * non-JSON reply leaves the list empty rather than stale. Otherwise Gson fills yuLeBean, which
	 * is replaced even when the reply carries no list, and its games are appended to YouXiList.
	 */
	protected void processData(String result, boolean isClear) {
		// 清空数据
		if (isClear) {
			YouXiList.clear();
			if (myAdapter != null) {
				myAdapter.notifyDataSetChanged();
			}
		}
		try {
			JSONObject object = new JSONObject(result);
			String flag = object.getString("responseCode");
			if ("0".equals(flag)) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

					}
				}, 1500);
				return;
			}
		} catch (JSONException e) {
			// 返回的不是json（如错误页面），不再解析
			e.printStackTrace();
			return;
		}
		// 解析json,进行正常的数据拼接
		Gson gson = new Gson();
		yuLeBean = gson.fromJson(result, YuLeBean.class);
		if (yuLeBean != null) {
			if (yuLeBean.data != null && yuLeBean.data.List != null) {
				YouXiList.addAll(yuLeBean.data.List);
				// The first list creates and attaches the adapter; later lists only notify it.
				if (myAdapter == null) {
					myAdapter = new MyAdapter(mActivity);
					lv_yule.setAdapter(myAdapter);
				} else {
					myAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reuses one Toast, so messages shown in quick succession replace its text instead of queueing
	 * a separate toast per call.
	 */
	public void showToast(String mMessage) {
		if (mToast == null) {
			mToast = Toast.makeText(mActivity, mMessage, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mMessage);
		}
		mToast.show();
	}

	// listView条目的适配器
	public class MyAdapter extends BaseAdapter {

		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Row 0 is always the energy header, so the count is the game count plus one; for example,
		 * 3 games give 4 rows, and no games give 1 row.
		 */
		@Override
		public int getCount() {
			if (YouXiList.size() > 0) {
				return YouXiList.size() + 1;
			} else {
				return 1;
			}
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
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Position 0 maps to type 0 (energy row) and every other position to type 1 (game row),
		 * matching getViewTypeCount, so ListView only hands back a convertView of the same layout.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				final JingLeHolder jlHolder;
				if (convertView == null) {
					convertView = View.inflate(context,
							R.layout.item_yule_jinglizhi, null);
					jlHolder = new JingLeHolder();
					jlHolder.tv_jindutiao = (TextView) convertView
							.findViewById(R.id.tv_jindutiao);
					jlHolder.tv_ledouzhi = (TextView) convertView
							.findViewById(R.id.tv_ledouzhi);
					jlHolder.ll_tilizhi = (LinearLayout) convertView
							.findViewById(R.id.ll_tilizhi);
					//SpringProgressView 进度条
					jlHolder.progressView = (SpringProgressView) convertView.findViewById(R.id.spring_progress_view);
					convertView.setTag(jlHolder);
				} else {
					jlHolder = (JingLeHolder) convertView.getTag();
				}
				// 填充数据
				// 进度条
				if (yuLeBean != null && yuLeBean.data != null
						&& !TextUtils.isEmpty(yuLeBean.data.UserSPI)
						&& !TextUtils.isEmpty(yuLeBean.data.MaxSPI)) {
					// Both SPI strings must be non-empty and are parsed as ints for the bar; for
					// example, UserSPI "40" and MaxSPI "100" show "40 / 100" and set the bar's max
					// to 100 and its current value to 40.
					jlHolder.tv_jindutiao.setText(yuLeBean.data.UserSPI
							+ " / " + yuLeBean.data.MaxSPI
							+ "    每五分钟恢复5点精力");
					//设置最大值
					jlHolder.progressView.setMaxCount(Integer.parseInt(yuLeBean.data.MaxSPI));
					//设置当前值
					jlHolder.progressView.setCurrentCount(Integer.parseInt(yuLeBean.data.UserSPI));
				} else {
					// Without energy data the bar is reset to 0 of 0, so a recycled row does not
					// keep old values.
					jlHolder.tv_jindutiao.setText("   每五分钟恢复5点精力");
					//设置最大值
					jlHolder.progressView.setMaxCount(0);
					//设置当前值
					jlHolder.progressView.setCurrentCount(0);
				}
				if (yuLeBean != null && yuLeBean.data != null && yuLeBean.data.UserPoint != null) {
					jlHolder.tv_ledouzhi.setText("乐豆余额：" + yuLeBean.data.UserPoint);
				} else
					jlHolder.tv_ledouzhi.setText("乐豆余额：");
				// 设置体力值的点击事件
				jlHolder.ll_tilizhi.setOnClickListener(new OnClickListener() {
					// The listener is set again on every bind and reads yuLeBean at click time, so
					// it sees the most recent reply.
					@Override
					public void onClick(View v) {
						//判断精力值是否满
						if(yuLeBean != null && yuLeBean.data != null){
							if( yuLeBean.data.UserSPI != null && yuLeBean.data.MaxSPI != null && !"".equals(yuLeBean.data.UserSPI) && !"".equals(yuLeBean.data.MaxSPI)){
								// Energy counts as full only when both values are above 0 and the
								// strings are equal. For example, "100"/"100" shows the full
								// toast, while "95"/"100" or "0"/"0" opens the dialog; if either
								// string is null or empty, nothing happens.
								if( Integer.parseInt(yuLeBean.data.UserSPI) > 0 && Integer.parseInt(yuLeBean.data.MaxSPI) > 0 &&yuLeBean.data.UserSPI.equals(yuLeBean.data.MaxSPI) ){
									Toast.makeText(mActivity,"精力值已满，无法使用", Toast.LENGTH_SHORT).show();
								}else{
									AlertDialog.Builder builder;
									builder = new AlertDialog.Builder(mActivity);
									View view = View.inflate(mActivity,R.layout.dialog_jinglizhi,null);
									Button bt_ok = (Button) view.findViewById(R.id.bt_ok);
									bt_ok.setOnClickListener(new OnClickListener() {


										// Sends the use-item request only when UserPoint parses to
										// more than 0; either way the dialog is then closed
										// through the dialog field set by builder.show().
										public void onClick(View v) {
											// 判断用户乐豆值是否大于0
											if (yuLeBean.data.UserPoint != null
													&& Integer.parseInt(yuLeBean.data.UserPoint) > 0) {
												String uid = PrefUtils.getString(mActivity, "userid", "");
												// 访问服务器
												getJingLiGuoData("http://communityservice.example/appapi.ashx",parseJingLiGuoJson(uid));
											} else {
												showToast("乐豆值不足，不能购买");
											}
											dialog.dismiss();

										}
									});
									builder.setView(view);
									// Keeps the shown dialog in the field so bt_ok's listener can
									// dismiss it.
									dialog = builder.show();
								}

							}
						}
					}
				});
				break;
			case 1:
				final YouXiHolder holder;
				if (convertView == null) {
					convertView = View.inflate(context,
							R.layout.item_yule_youxi, null);
					holder = new YouXiHolder();
					holder.iv_yximg = (ImageView) convertView
							.findViewById(R.id.iv_yximg);
					holder.tv_yxdesc = (TextView) convertView
							.findViewById(R.id.tv_yxdesc);
					holder.tv_yxtitle = (TextView) convertView
							.findViewById(R.id.tv_yxtitle);
					holder.ll_youXiItem = (LinearLayout) convertView
							.findViewById(R.id.ll_youXiItem);
					convertView.setTag(holder);
				} else {
					holder = (YouXiHolder) convertView.getTag();
				}
				// Game rows map to YouXiList at position - 1, so position 1 shows the first game;
				// an empty list leaves the recycled view as it was.
				if(YouXiList.size() <= 0){
					break;
				}
				holder.tv_yxtitle
						.setText(YouXiList.get(position - 1).Sg_name);
				holder.tv_yxdesc
						.setText(YouXiList.get(position - 1).Sg_instruction);
				ImageLoader.getInstance().displayImage(YouXiList.get(position - 1).Sg_image, holder.iv_yximg,options);

				// 给整个游戏条目添加点击事件
				holder.ll_youXiItem.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 点击跳转到游戏详情页面
						Intent intent = new Intent(mActivity,
								YuLeDetailActivity.class);
						// Passes the game's id and link to the detail screen, which is started for
						// a result with request code YULEDETAIL.
						intent.putExtra("gid", YouXiList.get(position - 1).Sg_id);
						intent.putExtra("url", YouXiList.get(position - 1).Sg_link);
						mActivity.startActivityForResult(intent, YULEDETAIL);
					}
				});
				break;
			}
			return convertView;
		}

	};


	/**
	 * Handles messages on the looper of the thread that ran initViews; only what == YULEDETAIL (5)
	 * triggers a reload, and other messages are ignored.
	 */
	public final class MyHandler extends Handler {
		// 处理信息的方法
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == YULEDETAIL) {
				initData(true);
			}
		}
	}
	/**
	 * Empties both the memory cache and the disk cache of the shared ImageLoader, so the next
	 * display downloads every image again.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	/**
	 * Clears the same caches as onDestroy on every pause, which also discards the disk copies that
	 * options and optionsHead write.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
	@Override
	public void onBackPressed() {
		finish();
	}
}

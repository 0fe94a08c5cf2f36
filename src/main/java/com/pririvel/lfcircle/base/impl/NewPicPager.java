/*
 * Shows a paged list of picture items that pull-to-refresh and load-more fetch by POSTing a JSON
 * request, with Gson decoding each reply into NewPicBean. A first load or refresh resets the page
 * to 1 and replaces the list; load-more moves to the next page and appends to it. picBeanList is
 * shared by the HTTP callback, the adapter and the item click handler. The adapter is created on
 * the first non-empty reply and is only notified after that. Image caches are emptied whenever the
 * pager pauses or is destroyed.
 */
package com.pririvel.lfcircle.base.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvel.lfcircle.NewPicDetailActivity;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.base.BasePager;
import com.pririvel.lfcircle.base.MyBaseAdapter;
import com.pririvel.lfcircle.bean.NewPicBean;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.com.cctest.view.XListView;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPicPager extends BasePager implements XListView.IXListViewListener {
	private XListView lv_news_pic;
	private MyAdapter myAdapter;
	private Toast mToast;
	 
	/**
	 * Every row the adapter draws uses these options; memory caching is off and onPause clears the
	 * disk cache, so images are fetched again after each pause.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.zhanweitu) // 改成自己项目的默认图片，正在加载中的图片
	.showImageOnFail(R.drawable.zhanweitu) // 加载失败显示的图片
	.showImageForEmptyUri(R.drawable.zhanweitu) // 图片地址为空时显示的图片
	.cacheOnDisk(true) // 是否本地化
	.cacheInMemory(false) // 是否内存化（不建议true，工作需要更新的图片就不会换了）
	.considerExifParams(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565) // 也可以选择8888
	.build();

	
	/**
	 * getView and the click handler read this list directly; clear and addAll change it in place
	 * and are followed by notifyDataSetChanged.
	 */
	private ArrayList<NewPicBean.PicBean> picBeanList=new ArrayList<NewPicBean.PicBean>();
	
	/**
	 * Both values go into the request as strings; startIndex counts from 1, so after two
	 * successful load-mores it is 3, the third page of 20.
	 */
	private int pagesize =20;
	private int startIndex =1;//开始页
	
	public NewPicPager(Activity mActivity) {
		super(mActivity);
	}
	
	@Override
	public void initViews() {
		mRootView=View.inflate(mActivity, R.layout.fragment_news_picture, null);
		lv_news_pic=(XListView) mRootView.findViewById(R.id.lv_news_pic);
		
				
		// Enabling the footer and registering this pager routes pull gestures to onRefresh and
		// onLoadMore.
		lv_news_pic.setPullLoadEnable(true);
		lv_news_pic.setXListViewListener(this);
		
		lv_news_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
				// Position 0 is treated as the header row and skipped, so a click at position 3
				// opens the content of picBeanList.get(2).
				if(position>=1){
					Intent intent = new Intent(mActivity,NewPicDetailActivity.class);					
					intent.putExtra("picurl", picBeanList.get(position-1).content);
					mActivity.startActivity(intent);
				}
					
			}
		});
	}

	@Override
	public void initData() {
		super.initData();
		// The page is reset before the request because parseJson reads startIndex when it builds
		// the body.
		startIndex =1;
		initData(true);
	}

	@Override
	public void onRefresh() {
		// Runs after 500 ms on a Handler for the calling thread; onLoad stops the spinner right
		// after the request is sent, before any reply arrives.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startIndex=1;
				initData(true);
				onLoad();
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The page advances before the request. onFailure and a reply that is not JSON take
				// it back, so a failed page is asked for again rather than skipped.
				startIndex++;
				initData(false);
				onLoad();
			}
		}, 500);
	}
	
	/**
	 * Hides both the refresh header and the load-more footer, then sets the refresh-time label.
	 */
	private void onLoad() {
		lv_news_pic.stopRefresh();
		lv_news_pic.stopLoadMore();
		lv_news_pic.setRefreshTime("刚刚");
	}
	//连接网路，请求数据
	private void initData(boolean isClear) {
		String url = "http://communityservice.example/appapi.ashx";
		JSONObject json=parseJson();
		getData(url,json,isClear);
	}
	

	//{"requestCode":"020003","data":{"pagesize":"20","pageindex":"1"}}
	private JSONObject parseJson() {
		JSONObject json=new JSONObject();
		JSONObject jsondata=new JSONObject();
		try {
			json.put("requestCode", "020003");
			json.put("data", jsondata);
			jsondata.put("pagesize", Integer.toString(pagesize));
			jsondata.put("pageindex", Integer.toString(startIndex));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return  json;
	}
	/**
	 * If building the body entity throws, the request is still sent without that body. An empty
	 * url only shows a toast after 1500 ms.
	 */
	private void getData(String url, JSONObject json,final boolean isClear) {
		if(!TextUtils.isEmpty(url)){
			HttpUtils httpUtils =new HttpUtils();
			RequestParams params =new RequestParams();
			try {
				params.setBodyEntity(new StringEntity(json.toString()));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>() {	
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// A body equal to this exact text skips processData, so the list stays as it
					// was and a load-more keeps its advanced page.
					if(!"The remote server returned an error: (404) Not Found.".equals(responseInfo.result))
					{
						processData(responseInfo.result,isClear);
					}					
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					// Only a load-more is rolled back, because a refresh sets startIndex to 1
					// anyway.
					if(!isClear){
						startIndex--;
					}
				}
			});
		}
		else
		{
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Toast.makeText(mActivity, "网络不稳定或该数据已不存在",Toast.LENGTH_SHORT).show();
				}
			}, 1500);
		}
	}
	
	
	protected void processData(String result,boolean isClear) {
		// The list is cleared before the reply is checked, so a refresh answered with responseCode
		// "0" empties picBeanList; the adapter is told at once.
		if(isClear){
			picBeanList.clear();
			if(myAdapter!=null){
				myAdapter.notifyDataSetChanged();
			}
		}
		
		if(result!=null){
			try {
				JSONObject jsobj=new JSONObject(result);
				// getString throws when responseCode is missing, so a JSON reply without that key
				// takes the same roll-back path as a body that is not JSON.
				String flag = jsobj.getString("responseCode");
				if("0".equals(flag)){
					new Handler().postDelayed(new Runnable() {
						public void run() {
						}
					}, 1500);
					return;
				}
				
			} catch (JSONException e) {
				// A body that is not JSON, such as a gateway's error page, stops here, and a load
				// more takes back its page.
				e.printStackTrace();
				if(!isClear){
					startIndex--;
				}
				return;
			}
			
			
			
			//没有返回0，准备解析数据，返回对象，ListView适配器实现
			Gson gson =new Gson();
			// Items are appended in the order the reply lists them. An empty or missing List shows
			// the toast, and on a refresh the list has already been cleared above.
			NewPicBean newPicBean = gson.fromJson(result, NewPicBean.class);
			
			if(newPicBean != null 
					&& newPicBean.List!=null
					&& newPicBean.List.size()!=0){
				if(newPicBean!=null && newPicBean.List.size()>0){
					picBeanList.addAll(newPicBean.List);
					
					// The adapter is built and bound only on the first non-empty page; later pages
					// just notify it.
					if(myAdapter==null){
						myAdapter=new MyAdapter(picBeanList);
						lv_news_pic.setAdapter(myAdapter);
					}else{			
						myAdapter.notifyDataSetChanged();
					}
						
				}
				
			}else{
				Toast.makeText(mActivity, "网络不稳定或该数据已不存在",Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queueing behind
	 * the last one.
	 */
	public void showToast(String mMessage) {
		if (mToast == null) {
			mToast = Toast.makeText(mActivity, mMessage, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mMessage);
		}
		mToast.show();
	}
	
	class MyAdapter extends MyBaseAdapter<NewPicBean.PicBean>{

		public MyAdapter(List<NewPicBean.PicBean> mData) {
			super(mData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=View.inflate(mActivity, R.layout.item_news_picture, null);
				holder=new ViewHolder();
				holder.iv_news_pic_item=(ImageView) convertView.findViewById(R.id.iv_news_pic_item);
				holder.tv_news_pic_title=(TextView) convertView.findViewById(R.id.tv_news_pic_title);
				holder.tv_img_count=(TextView) convertView.findViewById(R.id.tv_img_count);
				
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}		
			
			// A row with an empty thumb gets the placeholder and FIT_CENTER first; displayImage is
			// still called and shows the empty-URI placeholder.
			if(picBeanList.size()>0){	
				holder.tv_news_pic_title.setText(picBeanList.get(position).title);
				holder.tv_img_count.setText(picBeanList.get(position).imgcount);
				
				if(TextUtils.isEmpty(picBeanList.get(position).thumb)){
					holder.iv_news_pic_item.setImageResource(R.drawable.zhanweitu);
					holder.iv_news_pic_item.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				
				ImageLoader.getInstance().displayImage(picBeanList.get(position).thumb, holder.iv_news_pic_item, options);
			}
			
			return convertView;
		}		
	}
	
	/**
	 * Stored as the row's tag, so findViewById runs once per inflated row and not on every rebind.
	 */
	static class ViewHolder{
		ImageView iv_news_pic_item;	
		TextView tv_news_pic_title;
		TextView tv_img_count;			
	}

	/**
	 * getInstance returns the shared ImageLoader, so clearing its caches here also drops images
	 * cached by other screens.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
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

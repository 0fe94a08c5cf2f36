/*
 * Shows every large image of one chosen list entry in a swipeable pager, opened at a given page.
 * onCreate reads the entry list and two indices from the Intent, builds one ImageView per image up
 * front and hands them to MyAdapter, which only adds and removes those prebuilt views. Tapping an
 * image closes the screen, and long-pressing shows a popup whose download action fetches that
 * page's URL on a worker thread and saves it to the gallery. The popup is created once in
 * initPopWindow, which must run before any long-press can reach showPopWindow.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pririvel.lfcircle.domain.TopicListBean;
import com.pririvel.lfcircle.utils.SaveImage;
import com.pririvel.lfcircle.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class TopicViewPagerListActivity extends Activity {
	
	private ViewPager viewPager;
	private ViewHolder holder;
	private MyAdapter myAdapter;
	private int mPosition;
	private List<TopicListBean.topicList.dataList> dlist;
	private PopupWindow popupWindow;
	private TextView tv_download;
	
	/**
	 * Uses a placeholder while loading and on failure, caches on disk and in memory, and decodes
	 * as RGB_565, which takes 2 bytes per pixel instead of 4.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.zhanweitu)
	.showImageOnFail(R.drawable.zhanweitu)
	.cacheOnDisk(true)
	.cacheInMemory(true)
	.considerExifParams(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_viewpagerlist);
	  
	    viewPager = (ViewPager) findViewById(R.id.viewPager);
		// mPosition picks which entry of dlist supplies the images; the "index" extra read below
		// picks the starting page within that entry.
		mPosition = getIntent().getIntExtra("mPosition", 0);
		dlist = (List<TopicListBean.topicList.dataList>) getIntent().getSerializableExtra("dlist");
		
		holder = new ViewHolder();
		myAdapter = new MyAdapter();
		
		initPopWindow();
		
		// Any failure in this block, such as missing extras or an mPosition past the end of dlist,
		// is swallowed and the pager is left without an adapter.
		try {
			holder.mImageViews = new ImageView[dlist.get(mPosition).imageList.size()];
			for (int i = 0; i < holder.mImageViews.length; i++) {
				// imageview only holds the view being set up in this pass; the array keeps every
				// page.
				holder.imageview = new ImageView(this);
				holder.mImageViews[i] = holder.imageview;
				
				holder.imageview.setTag(dlist.get(mPosition).imageList.get(i).bigImage);
				holder.imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				ImageLoader.getInstance().displayImage(dlist.get(mPosition).imageList.get(i).bigImage, 
						holder.imageview, options);
				
				holder.imageview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				// Copied into a final local so each long-press listener keeps the URL of its own
				// page.
				final String url = dlist.get(mPosition).imageList.get(i).bigImage;
				
				holder.imageview.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						final int x = location[0];
						final int y = location[1];
						
						try {
							showPopWindow(v, x, y, url);
						} catch (Exception e) {
							Utils.showToast(getApplicationContext(), "网络错误，稍后再试");
						}
						return true;
					}
				});
			}
			// Set only after every view exists, because getCount reads the array length.
			viewPager.setAdapter(myAdapter);
			
			int index = getIntent().getIntExtra("index", 0);
			viewPager.setCurrentItem(index);
		} catch (Exception e) {
		}
		
	}
	
	private void initPopWindow() {
		View popView = LayoutInflater.from(this).inflate(R.layout.popwindow_loadpic, null);
		tv_download = (TextView) popView.findViewById(R.id.tv_download);
		
		popupWindow = new PopupWindow(popView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public void showPopWindow(View parent, int x, int y, final String url) {
		WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();
		
		// The popup is offset from the pressed view's screen position: a view at (0, 0) on a
		// 1080-pixel-wide screen puts it at (840, 30).
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x+screenWidth-240, y+30);
		
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		
		// Replaced on every show so the download action uses the URL of the page that was just
		// long-pressed.
		tv_download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}
				
				try {
					// Fetching and saving run off the main thread and the toast is posted back
					// with runOnUiThread; the outer catch only covers starting the thread.
					new Thread(){
						@Override
						public void run() {
							Bitmap bitmap = SaveImage.returnBitMap(getApplicationContext(), url);
							final boolean saved = SaveImage.saveImageToGallery(TopicViewPagerListActivity.this, bitmap);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Utils.showToast(getApplicationContext(), saved ? "保存成功" : "请检查手机网络或内存");
								}
							});
							if(bitmap != null) {
			            		bitmap.recycle();
			            	}
			            	System.gc();
						}
					}.start();
				} catch (Exception e) {
					Utils.showToast(getApplicationContext(), "请检查手机网络或内存");
				}
			}
		});
		
		popupWindow.update();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Result code 11 tells the caller the viewer was left with the back key.
		setResult(11, intent);
		super.onBackPressed();
		finish();
	}
	
	public class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return holder.mImageViews.length;
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity is enough to match a page
			// to its key.
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(holder.mImageViews[position]);
		}
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(holder.mImageViews[position], 0);
			return holder.mImageViews[position];
		}

	}

	static class ViewHolder {
		public ImageView[] mImageViews;
		public ImageView imageview;

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears both the memory and the disk cache of the shared ImageLoader, so the images are
		// fetched again the next time they are shown.
		ImageLoader.getInstance().clearMemoryCache();  
		ImageLoader.getInstance().clearDiskCache();  
	}
	
	@Override
	protected void onPause() {
		// The same clearing runs on every pause, not only when the activity is destroyed.
		super.onPause();
		// 清除内存
		ImageLoader.getInstance().clearMemoryCache();  
		ImageLoader.getInstance().clearDiskCache();  
	}
}

/*
 * Displays image URLs from the serializable extra "Detailsdlist" as full-screen ViewPager pages,
 * opening at the "index" extra. All page views are created in onCreate, each starting its own
 * ImageLoader request, and MyAdapter just adds and removes those same views. Tapping a page
 * finishes the activity. Long-pressing shows a popup whose download entry fetches that image off
 * the UI thread and writes it to the gallery. On pause and destroy the shared ImageLoader caches
 * are cleared.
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

import com.pririvel.lfcircle.utils.SaveImage;
import com.pririvel.lfcircle.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class DetailsViewPagerActivity extends Activity {

	private ViewPager viewPager;
	private MyAdapter myAdapter;
	private List<String> dlist;
	private ViewHolder holder;
	private PopupWindow popupWindow;
	private TextView tv_download;
	
	/**
	 * Same placeholder for loading and failure; memory caching off, disk caching on, EXIF rotation
	 * honoured, RGB_565 halving bitmap memory compared with ARGB_8888.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
    .showImageOnLoading(R.drawable.zhanweitu).showImageOnFail(R.drawable.zhanweitu).cacheOnDisk(true)
            .cacheInMemory(false).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_viewpagerlist);
		
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		// Must be provided by the caller; its size sets the page count.
		dlist = (List<String>) getIntent().getSerializableExtra("Detailsdlist");

		holder = new ViewHolder();
		myAdapter = new MyAdapter();
		
		initPopWindow();
		holder.mImageViews = new ImageView[dlist.size()];
		for (int i = 0; i < holder.mImageViews.length; i++) {
			// Only mImageViews is read by the adapter; imageview just holds the current view
			// during this loop.
			holder.imageview = new ImageView(this);
			holder.mImageViews[i] = holder.imageview;
			holder.imageview.setTag(dlist.get(i));
			holder.imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageLoader.getInstance().displayImage(dlist.get(i), holder.imageview, options);
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// Captured per iteration so every page's long-press listener carries its own URL.
			final String url = dlist.get(i);
			holder.imageview.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// 弹出弹框
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					int x = location[0];
					int y = location[1];
					try {
						showPopWindow(v, x, y, url);
					} catch (Exception e) {
						Utils.showToast(getApplicationContext(), "网络错误，请稍后再试");
					}
					return true;
				}

			});
		}
		viewPager.setAdapter(myAdapter);
		int index = getIntent().getIntExtra("index", 0);
		viewPager.setCurrentItem(index);
	}
	private void initPopWindow() {
		View popView = LayoutInflater.from(DetailsViewPagerActivity.this).inflate(
				R.layout.popwindow_loadpic, null);
		tv_download = (TextView) popView.findViewById(R.id.tv_download);
		// Built once and reused; each long-press only swaps in a new download listener.
		popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Setting any background lets outside touches close the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public void showPopWindow(View parent, int x, int y, final String url) {
		WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		wm.getDefaultDisplay().getHeight();
		// 设置popupWindow显示的位置
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x + width - 240, y + 30);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// 设置popupWindow里的按钮的事件
		tv_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				try {
					// The fetch and gallery write happen on a background thread, which shows the toast
					// of their outcome when they end.
					Thread thread = new Thread(){
						public void run() {
							// 保存
							Bitmap bitmap = SaveImage.returnBitMap(getApplicationContext(), url);
							// The fetched bitmap is passed on as returned; the boolean result
							// decides which toast appears.
							final boolean saved = SaveImage.saveImageToGallery(DetailsViewPagerActivity.this, bitmap);
							// Toasts need the UI thread, so the outcome is posted back with
							// runOnUiThread.
							runOnUiThread(new Runnable() {
								public void run() {
									Utils.showToast(getApplicationContext(), saved ? "保存成功" : "请检查手机网络或内存");
								}
							});
							if (bitmap != null) {
								bitmap.recycle();
							}
							System.gc();
						};
					};
					thread.start();
				} catch (Exception e) {
					Utils.showToast(getApplicationContext(), "请检查手机网络或内存");
				}
			}
		});
		// Focus and outside-touch flags were set after the popup was shown; update() applies them
		// to it.
		popupWindow.update();
	}
	
	static class ViewHolder {
		public ImageView[] mImageViews;
		public ImageView imageview;
	}
	
	public class MyAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return holder.mImageViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own keys because instantiateItem returns the view.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container)
					.removeView(holder.mImageViews[position]);
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(holder.mImageViews[position],
					0);
			return holder.mImageViews[position];
		}
		
	}
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Code 11 is set before super.onBackPressed finishes the activity so it reaches the
		// caller.
		setResult(11, intent);
		super.onBackPressed();
		finish();
	}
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
		// The ImageLoader singleton is shared across the app, so its caches empty for all screens
		// and pages are fetched again when next shown.
		ImageLoader.getInstance().clearDiskCache();
	}
	
}

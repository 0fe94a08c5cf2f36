/*
 * Auto-scrolls a ViewPager through image URLs. startRoll sets the internal adapter once and posts
 * rollTask, which advances one page, wraps to page 0 after the last, and reposts itself every
 * ROLL_DELAY ms. Touching pauses the roll and releasing restarts it, while attaching to and
 * detaching from the window restart and stop it. The adapter reads imgUrlList directly and is
 * never notified, so initImgUrlList should be called before startRoll.
 */
package org.com.cctest.view;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririvel.lfcircle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的图片ViewPager
 * Slide i shows image i of the URL list, puts title i into the title TextView and marks dot i
 * (there may be fewer dots than slides). A tap reports the image URL of the slide tapped.
 */
public class RollViewPager extends ViewPager {
	private static final int ROLL_DELAY = 3000;// 每3秒切换一张

	private Activity mActivity;
	private List<View> dotList;
	/**
	 * Empty by default, so the adapter reports 0 pages until URLs are given.
	 */
	private List<String> imgUrlList = new ArrayList<String>();
	private List<String> titleList = new ArrayList<String>();
	private TextView tv_title;
	private OnViewClickListener onViewClickListener;
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.zhanweitu)
			.showImageOnFail(R.drawable.zhanweitu)
			.cacheInMemory(true).cacheOnDisk(true).build();

	// 按下的位置，用来区分点击和滑动
	private float downX;
	private float downY;
	private int touchSlop;

	/**
	 * The Handler binds to the looper of the thread that creates the view, and rollTask runs on
	 * that thread.
	 */
	private Handler handler = new Handler();
	private Runnable rollTask = new Runnable() {
		@Override
		public void run() {
			if (getAdapter() != null && getAdapter().getCount() > 0) {
				// With 4 images, page 3 advances to (3 + 1) % 4 = 0.
				setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
			}
			// The task reposts itself even when there is no adapter or no page, so it keeps
			// checking until it is removed.
			handler.postDelayed(this, ROLL_DELAY);
		}
	};

	public interface OnViewClickListener {
		void onViewClick(String url);
	}

	public RollViewPager(Activity activity, List<View> dotList) {
		super(activity);
		this.mActivity = activity;
		this.dotList = dotList;
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		// Every page change, whether from a swipe or from the roll, updates the title and the
		// dots.
		setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPosition(position);
			}
		});
	}

	public void initImgUrlList(List<String> imgUrlList) {
		this.imgUrlList = imgUrlList;
	}

	public void initTitleList(List<String> titleList, TextView tv_title) {
		this.titleList = titleList;
		this.tv_title = tv_title;
		// The title for the current page is shown at once, because no page change fires for a page
		// that is already selected.
		showPosition(getCurrentItem());
	}

	public void setOnViewClickListener(OnViewClickListener l) {
		onViewClickListener = l;
	}

	/**
	 * 开始轮播
	 */
	public void startRoll() {
		if (getAdapter() == null) {
			setAdapter(new RollAdapter());
		}
		showPosition(getCurrentItem());
		postRoll();
	}

	private void postRoll() {
		// Removing first keeps at most one pending rollTask, however often postRoll is called.
		handler.removeCallbacks(rollTask);
		handler.postDelayed(rollTask, ROLL_DELAY);
	}

	// 显示第position张的标题，标记对应的圆点
	private void showPosition(int position) {
		// A position past the titles is skipped, and the previous title stays shown.
		if (tv_title != null && position < titleList.size()) {
			tv_title.setText(titleList.get(position));
		}
		for (int i = 0; i < dotList.size(); i++) {
			// u65 marks the current dot and u67 the rest; a position past the last dot leaves
			// every dot unmarked.
			dotList.get(i).setBackgroundResource(i == position ? R.drawable.u65 : R.drawable.u67);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 手指按下时停止轮播，并且不让外面的ListView抢走事件
			handler.removeCallbacks(rollTask);
			// This request is withdrawn in ACTION_MOVE once the move is mostly vertical.
			getParent().requestDisallowInterceptTouchEvent(true);
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 竖着滑动交给外面的ListView(下拉刷新)
			if (Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap is a lift within the slop on both axes, and it reports the URL of the current
			// page only if the list has that index.
			if (Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop
					&& onViewClickListener != null && getCurrentItem() < imgUrlList.size()) {
				onViewClickListener.onViewClick(imgUrlList.get(getCurrentItem()));
			}
			// Rolling resumes after every lift, whether the gesture was a tap or a swipe.
			postRoll();
			break;
		case MotionEvent.ACTION_CANCEL:
			postRoll();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// ListView的头布局滑出屏幕再回来时继续轮播
		if (getAdapter() != null) {
			postRoll();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 被移除后(刷新时会新建一个)不再轮播
		handler.removeCallbacks(rollTask);
		super.onDetachedFromWindow();
	}

	class RollAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgUrlList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(mActivity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Pages are built on demand, and because these options cache in memory and on disk,
			// revisiting a page can reuse the loaded image.
			ImageLoader.getInstance().displayImage(imgUrlList.get(position), imageView, options);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The removed view is the same object that instantiateItem returned, which is what
			// isViewFromObject's identity check relies on.
			container.removeView((View) object);
		}
	}
}

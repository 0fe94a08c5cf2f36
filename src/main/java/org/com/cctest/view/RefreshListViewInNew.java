/*
 * Turns a ListView into one with a pull-down refresh header and a load-more footer, both hidden at
 * start by a top padding equal to minus their measured height. Finger travel becomes header
 * padding while CURRENTSTATE steps from idle to pulling to release; lifting in release shows the
 * whole header and calls pullRefresh. Reaching the last position while scrolling shows the footer
 * and calls loadMore. finish() hides whichever is active, and it is also posted 2000 ms after each
 * load-more. Moves read the screen position of the view given to addCustomerView, so that call
 * must come first.
 */
package org.com.cctest.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririvel.lfcircle.R;
import com.lidroid.xutils.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 自定义ListView
 * 
 */
@SuppressLint("ClickableViewAccessibility")
public class RefreshListViewInNew extends ListView implements
		OnScrollListener {
	private static final String tag = "RefreshListViewInNew";
	private static final int NO_REFRESH = 0;
	private static final int PULL_REFRESH = 1;
	private static final int RELEASE_REFRESH = 2;
	private static final int IS_REFRESHING = 3;

	/**
	 * This list's own refresh state: 0 idle, 1 pulling, 2 release to refresh, 3 refreshing.
	 */
	private int CURRENTSTATE = NO_REFRESH;
	private LinearLayout ll_root;
	/**
	 * Only this part's top padding moves: -headerHeight hides it, 0 shows all of it, and values in
	 * between show part of it.
	 */
	private LinearLayout ll_refresh_header;
	private LinearLayout ll_footer;
	private ProgressBar progressbar;
	private ImageView iv_arrow;
	private TextView refresh_state;
	private TextView refresh_time;
	private RotateAnimation upAnimation;
	private RotateAnimation downAnimation;
	private int downY = -1;// 手指滑动的刷新点
	private int mfirstVisibleItem = -1;// listview当前顶部的条目数值
	private int headerHeight;// 头布局的高度
	private int footerHeight;// 脚布局的高度

	/**
	 * Set when loadMore fires and cleared only by finish, so reaching the end again in the
	 * meantime calls nothing.
	 */
	private boolean isload = false;// 是否正在加载更多
	/**
	 * Set by addCustomerView; onTouchEvent compares its screen top with the list's top to decide
	 * whether a pull counts.
	 */
	private View customerView;

	private OnRefreshListener onRefreshListener;

	/**
	 * Registers the list as its own scroll listener; mfirstVisibleItem and the load-more trigger
	 * depend on it, so replacing that listener disables both.
	 */
	public RefreshListViewInNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader();
		initFooter();

		setOnScrollListener(this);
	}

	/**
	 * 初始化底下刷新
	 */
	private void initFooter() {
		// Unspecified measure specs give the natural height; at 60 px, say, a padding of -60
		// pushes all footer content out of view.
		View viewFooter = View.inflate(getContext(),
				R.layout.refresh_list_view_footer, null);
		ll_footer = (LinearLayout) viewFooter.findViewById(R.id.ll_footer);
		// 测量布局
		ll_footer.measure(0, 0);
		footerHeight = ll_footer.getMeasuredHeight();// 获取布局的高度
		// 设置默认隐藏
		ll_footer.setPadding(0, -footerHeight, 0, 0);
		// 添加进去
		addFooterView(ll_footer);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * 刷新和加载更多的接口
	 * 
	 * 
	 */
	public interface OnRefreshListener {
		void pullRefresh();

		void loadMore();
	}

	/**
	 * 加载完成调用
	 */
	public void finish() {
		// Header and footer reset independently, so one call ends both; with neither active it
		// changes nothing.
		if (CURRENTSTATE == IS_REFRESHING) {
			CURRENTSTATE = NO_REFRESH;
			progressbar.setVisibility(View.INVISIBLE);
			iv_arrow.setVisibility(View.VISIBLE);
			refresh_state.setText("下拉刷新");
			ll_refresh_header.setPadding(0, -headerHeight, 0, 0);
		}
		if (isload) {
			isload = false;
			ll_footer.setPadding(0, -footerHeight, 0, 0);
		}
	}

	/**
	 * 初始化下拉控件
	 */
	private void initHeader() {
		View viewHeader = View.inflate(getContext(),
				R.layout.refresh_list_view_header, null);

		ll_root = (LinearLayout) viewHeader.findViewById(R.id.ll_root);
		ll_refresh_header = (LinearLayout) viewHeader
				.findViewById(R.id.ll_refresh_header);
		progressbar = (ProgressBar) viewHeader
				.findViewById(R.id.progressbar);
		iv_arrow = (ImageView) viewHeader.findViewById(R.id.iv_arrow);
		refresh_state = (TextView) viewHeader
				.findViewById(R.id.refresh_state);
		refresh_time = (TextView) viewHeader.findViewById(R.id.refresh_time);
		addHeaderView(viewHeader);
		initRotateAnimation();

		ll_refresh_header.measure(0, 0);
		headerHeight = ll_refresh_header.getMeasuredHeight();
		ll_refresh_header.setPadding(0, -headerHeight, 0, 0);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		LogUtils.i("onTouchEvent  " + ev.getRawY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downY = (int) ev.getY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// If no down event was recorded, the first move becomes the start, so travel begins at
			// zero.
			if (downY == -1) {
				downY = (int) ev.getY();
			}
			int moveY = (int) ev.getY();
			int[] location = new int[2]; // 对应x,y
			this.getLocationOnScreen(location); // 返回的是结构框外边框的左上角的xy的坐标
			int viewY = location[1];
			// headview 的顶值
			int[] cuslocation = new int[2]; // 对应x,y
			customerView.getLocationOnScreen(cuslocation); // 返回的是结构框外边框的左上角的xy的坐标
			// Pulls count only while the custom view's top is at or below the list's top on
			// screen: list at y 200 and custom view at 250 allows it, custom view at 150 does not.
			int customerViewY = cuslocation[1];
			// 如果头部出现了要刷新
			if (viewY <= customerViewY) {
					if (moveY - downY > 0 && mfirstVisibleItem == 0) {
						// With headerHeight 100, a 60 px drag gives -40 (pulling) and a 130 px
						// drag gives 30 (release); idle goes only to pulling, pulling only to
						// release, and exactly 0 changes neither.
						int scrollY = -headerHeight + moveY - downY;
						if (scrollY > 0 && CURRENTSTATE == PULL_REFRESH) {
							CURRENTSTATE = RELEASE_REFRESH;
							setCurrentOption();
						}
						if (scrollY < 0 && CURRENTSTATE == NO_REFRESH) {
							CURRENTSTATE = PULL_REFRESH;
							setCurrentOption();
						}
						ll_refresh_header.setPadding(0, scrollY, 0, 0);
						// Consuming the move stops ListView from scrolling its rows while the
						// header is dragged.
						return true;
					}
				
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			downY = -1;
			if (CURRENTSTATE == RELEASE_REFRESH) {
				CURRENTSTATE = IS_REFRESHING;
				setCurrentOption();
				ll_refresh_header.setPadding(0, 0, 0, 0);
				if (onRefreshListener != null) {
					onRefreshListener.pullRefresh();
				}
				// Returning here keeps the release from reaching ListView, so no row takes it as a
				// click.
				return true;
			} else if (CURRENTSTATE == PULL_REFRESH) {
				ll_refresh_header.setPadding(0, -headerHeight, 0, 0);
				CURRENTSTATE = NO_REFRESH;
			}
		}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Idle falls to default and changes nothing, so putting the header back to idle is left to
	 * finish.
	 */
	public void setCurrentOption() {
		switch (CURRENTSTATE) {
		case RELEASE_REFRESH:
			refresh_state.setText("释放刷新");
			iv_arrow.startAnimation(upAnimation);
			progressbar.setVisibility(View.INVISIBLE);
			iv_arrow.setVisibility(View.VISIBLE);
			break;
		case PULL_REFRESH:
			refresh_state.setText("下拉刷新");
			iv_arrow.startAnimation(downAnimation);
			progressbar.setVisibility(View.INVISIBLE);
			iv_arrow.setVisibility(View.VISIBLE);
			break;
		case IS_REFRESHING:
			refresh_state.setText("正在刷新...");
			iv_arrow.clearAnimation();
			progressbar.setVisibility(View.VISIBLE);
			iv_arrow.setVisibility(View.GONE);
			refresh_time.setText(getTime());
			break;
		default:

			break;
		}
	}

	private String getTime() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String format = sdf.format(date);

		return format;
	}

	private void initRotateAnimation() {
		// Both turns pivot on the arrow's centre; fill-after keeps the end angle, so the arrow
		// stays flipped until the pull animation carries it on to -360.
		upAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
		upAnimation.setDuration(300);
		upAnimation.setFillAfter(true);

		downAnimation = new RotateAnimation(-180, -360, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
		downAnimation.setDuration(300);
		downAnimation.setFillAfter(true);
	}

	/**
	 * 添加自定义的视图
	 */
	public void addCustomerView(View view) {
		this.customerView = view;

		ll_root.addView(view);
	}

	/**
	 * 滑动时调用
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		mfirstVisibleItem = firstVisibleItem;

	}

	/**
	 * 滑动状态改变时调用
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getAdapter counts header and footer too, so with 10 items the count is 12, and loading
		// starts once position 11, the footer, is visible when a touch scroll or fling begins.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL
				|| scrollState == SCROLL_STATE_FLING) {
			if (this.getAdapter().getCount() - 1 == this
					.getLastVisiblePosition() && !isload) {
				isload = true;
				ll_footer.setPadding(0, 0, 0, 0);
				if (onRefreshListener != null) {
					onRefreshListener.loadMore();
				}
				// finish runs after 2000 ms whether or not loading is done, and then also ends a
				// pull refresh that is still showing.
				handler.sendEmptyMessageDelayed(0, 2000);
			}
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 隐藏
			finish();
		}
	};
	

	
}

/*
 * Gives a ListView a pull-down refresh header only, hidden by a top padding of minus its measured
 * height; there is no footer, and scroll state changes do nothing. Pulling is the resting state. A
 * drag at the first position moves the header and switches between pulling and release as it
 * passes full height. Lifting in release shows the header, marks it refreshing and calls
 * pullRefresh. finish() returns to pulling and hides the header.
 */
package org.com.cctest.view;

import android.annotation.SuppressLint;
import android.content.Context;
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
public class RefreshListViewOnlyXiala extends ListView implements
		OnScrollListener {
	private static final String tag = "RefreshListView";
	private static final int PULL_REFRESH = 1;
	private static final int RELEASE_REFRESH = 2;
	private static final int IS_REFRESHING = 3;

	/**
	 * This list's own state; here there is no idle state, so 1 (pulling) is the resting state.
	 */
	private int CURRENTSTATE = PULL_REFRESH;
	private LinearLayout ll_root;
	private LinearLayout ll_refresh_header;
	private LinearLayout ll_footer;
	private ProgressBar progressbar;
	private ImageView iv_arrow;
	private TextView refresh_state;// 刷新状态显示
	private TextView refresh_time;// 最后刷新的时间
	private RotateAnimation upAnimation;
	private RotateAnimation downAnimation;
	private int downY = -1;// 手指滑动的刷新点
	private int mfirstVisibleItem = -1;// listview当前顶部的条目数值
	private int headerHeight;// 头布局的高度
	private int footerHeight;// 脚布局的高度

	private boolean isload = false;// 是否正在加载更多
	private View customerView;

	private OnRefreshListener onRefreshListener;

	/**
	 * Only the header is built; the list still listens to its own scrolling to keep
	 * mfirstVisibleItem current.
	 */
	public RefreshListViewOnlyXiala(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader();

		setOnScrollListener(this);
	}


	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * 下拉刷新的接口
	 * 
	 * 
	 */
	public interface OnRefreshListener {
		void pullRefresh();
	}

	/**
	 * 加载完成调用
	 */
	public void finish() {
		// Goes back to pulling, the resting state, with the spinner hidden and the arrow shown;
		// outside a refresh the header part does nothing.
		if (CURRENTSTATE == IS_REFRESHING) {
			CURRENTSTATE = PULL_REFRESH;
			progressbar.setVisibility(View.INVISIBLE);
			iv_arrow.setVisibility(View.VISIBLE);
			refresh_state.setText("下拉刷新");
			ll_refresh_header.setPadding(0, -headerHeight, 0, 0);
		}
		if (isload) {
			isload = false;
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
		// This height is both the hiding offset and the travel needed before release.
		headerHeight = ll_refresh_header.getMeasuredHeight();
		ll_refresh_header.setPadding(0, -headerHeight, 0, 0);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		LogUtils.i("onTouchEvent  " + ev.getRawY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Without a recorded down event the first move is taken as the start, so travel begins
			// at zero.
			if (downY == -1) {
				downY = (int) ev.getY();
			}
			int moveY = (int) ev.getY();
			int[] location = new int[2]; // 对应x,y
			this.getLocationOnScreen(location); // 返回的是结构框外边框的左上角的xy的坐标
			int viewY = location[1];
			// 如果头部出现了要刷新
			// 正在刷新时不再移动头布局，保持完全显示
			if (moveY - downY > 0 && mfirstVisibleItem == 0 && CURRENTSTATE != IS_REFRESHING) {
				// With headerHeight 80, 100 px of travel gives 20 and switches to release;
				// dragging back to 70 px gives -10 and switches to pulling again, replaying the
				// arrow's return turn.
				int scrollY = -headerHeight + moveY - downY;
				if (scrollY > 0 && CURRENTSTATE == PULL_REFRESH) {
					CURRENTSTATE = RELEASE_REFRESH;
					setCurrentOption();
				}
				if (scrollY < 0 && CURRENTSTATE == RELEASE_REFRESH) {
					CURRENTSTATE = PULL_REFRESH;
					setCurrentOption();
				}
				ll_refresh_header.setPadding(0, scrollY, 0, 0);
				// Consumed so ListView does not scroll rows while the header follows the finger.
				return true;
			}

			break;
		case MotionEvent.ACTION_UP:
			downY = -1;
			// Release starts the refresh; the pulling check below then no longer matches, so the
			// header stays fully shown.
			if (CURRENTSTATE == RELEASE_REFRESH) {
				CURRENTSTATE = IS_REFRESHING;
				setCurrentOption();
				ll_refresh_header.setPadding(0, 0, 0, 0);
				if (onRefreshListener != null) {
					onRefreshListener.pullRefresh();
				}
			}
			// A release short of full height hides the header; the state is already pulling, so
			// nothing else needs resetting.
			if (CURRENTSTATE == PULL_REFRESH) {
				ll_refresh_header.setPadding(0, -headerHeight, 0, 0);
			}
			break;
		}
		// Down and up events always reach ListView here, including a release that starts a
		// refresh, as do moves that are not pulls.
		return super.onTouchEvent(ev);
	}

	/**
	 * Called only on a change of state, so a first pull from rest leaves the header's texts and
	 * arrow as they were.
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
		// Fill-after keeps each end angle, so the arrow stays turned after release, and the second
		// turn carries it on to -360, matching its start.
		upAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
		upAnimation.setDuration(300);
		upAnimation.setFillAfter(true);

		downAnimation = new RotateAnimation(-180, -360, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
		downAnimation.setDuration(300);
		downAnimation.setFillAfter(true);
	}


	/**
	 * 滑动时调用
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// The header row is position 0, so pulls are allowed only while it is the first visible
		// item.
		mfirstVisibleItem = firstVisibleItem;

	}

	/**
	 * 滑动状态改变时调用
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

}

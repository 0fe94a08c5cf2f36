/*
 * ListView that opens a header when pulled down at the top and stretches the footer's bottom
 * padding when pulled up at the bottom. onTouchEvent turns finger movement into padding changes.
 * On release it either starts a refresh or load-more through IXListViewListener, or animates the
 * padding back with a Scroller that computeScroll applies frame by frame. mPullRefreshing and
 * mPullLoading stay set until the caller calls stopRefresh or stopLoadMore. While they are set, a
 * second callback is blocked and the header rests at full height.
 */
package org.com.cctest.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.pririvel.lfcircle.R;

/**
 * 下拉刷新、上拉加载更多的ListView
 * Row 0 is its own header (added in the constructor), so the caller's rows start at 1. The footer
 * is added by setPullLoadEnable or setAdapter, whichever comes first.
 */
public class XListView extends ListView {
	// 头、脚布局的三种状态
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	/**
	 * Finger movement is divided by this, so a 90 px drag moves the header or footer 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;// 拖动的阻力
	private static final int PULL_LOAD_MORE_DELTA = 50;// 上拉超过50px松开就加载更多
	private static final int SCROLL_DURATION = 400;// 回弹时间
	/**
	 * These tell computeScroll which padding the single shared mScroller is animating; each reset
	 * method sets the value before starting a run.
	 */
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;

	/**
	 * -1 means there is no previous pointer position yet; it is reset to -1 whenever a gesture
	 * ends.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	private int mScrollBack;
	private IXListViewListener mListViewListener;

	// 头布局相关
	private LinearLayout mHeaderView;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * The header's full natural height, measured once; a release counts as a refresh only when the
	 * header shows more than this.
	 */
	private int mHeaderHeight;
	private int mHeaderState = STATE_NORMAL;
	private boolean mPullRefreshing = false;
	private RotateAnimation mRotateUp;
	private RotateAnimation mRotateDown;

	// 脚布局相关
	private LinearLayout mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mIsFooterReady = false;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator());

		mHeaderView = (LinearLayout) View.inflate(context, R.layout.xlistview_header, null);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// A measure spec of 0 is UNSPECIFIED, so the detached header reports its natural height.
		mHeaderView.measure(0, 0);
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		// This hides the header with a top padding of minus its height; from here on, the visible
		// height is driven only through that padding.
		setHeaderHeight(0);
		addHeaderView(mHeaderView, null, false);

		mFooterView = (LinearLayout) View.inflate(context, R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// 没开启加载更多时脚布局不显示
		mFooterContent.setVisibility(View.GONE);
		// The footer stays clickable while its content is hidden, but startLoadMore returns at
		// once unless pull-load is enabled.
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});

		mRotateUp = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUp.setDuration(180);
		// Fill-after leaves the arrow at -180 degrees after the up rotation, which is the angle
		// mRotateDown starts from.
		mRotateUp.setFillAfter(true);
		mRotateDown = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDown.setDuration(180);
		mRotateDown.setFillAfter(true);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 脚布局要在最后一行
		addFooterOnce();
		super.setAdapter(adapter);
	}

	/**
	 * mIsFooterReady turns every later call, from setAdapter or setPullLoadEnable, into a no-op,
	 * so the footer row is added once.
	 */
	private void addFooterOnce() {
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
	}

	/**
	 * 开启或关闭加载更多
	 */
	public void setPullLoadEnable(boolean enable) {
		addFooterOnce();
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling clears any load still marked running and puts the footer back to its idle
			// hint.
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 刷新完成，收起头布局
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			// Because mPullRefreshing is already cleared, the header now animates back to height
			// 0.
			resetHeaderHeight();
		}
	}

	/**
	 * 加载更多完成
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If no down event was recorded, seeding the position here gives the first move a delta of
		// zero instead of a jump measured from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header branch wins while row 0 is visible and the header is already open or the
			// finger moves down. The footer branch needs pull-load enabled, the last row (the
			// footer) visible, and the footer already stretched or the finger moving up.
			if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部往下拉：头布局跟着手指出来
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getPaddingBottom() > 0 || deltaY < 0)) {
				// 在底部往上拉：脚布局被拉高
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Any action other than down and move, such as up or cancel, ends the drag.
		default:
			// 手指抬起：拉过头布局高度就刷新，脚布局拉过PULL_LOAD_MORE_DELTA就加载更多
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A refresh starts only when the header is pulled past its full height and no
				// refresh is running; in every case the header then animates to its resting
				// height.
				if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderHeight) {
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// With more than 50 px of footer padding a load starts; startLoadMore itself
				// ignores this if pull-load is disabled or a load is already running.
				if (mFooterView.getPaddingBottom() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// Each frame writes the scroller's current value into the chosen padding; postInvalidate
		// brings the next frame until computeScrollOffset returns false.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				setHeaderHeight(mScroller.getCurrY());
			} else {
				setFooterBottom(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	// 头布局露出的高度由负的paddingTop控制
	private int getHeaderVisibleHeight() {
		return mHeaderHeight + mHeaderView.getPaddingTop();
	}

	private void setHeaderHeight(int height) {
		// Negative heights clamp to 0. With mHeaderHeight 60, height 0 gives padding -60 and
		// height 90 gives 30.
		mHeaderView.setPadding(0, Math.max(height, 0) - mHeaderHeight, 0, 0);
	}

	private void updateHeaderHeight(float delta) {
		// The scaled delta is added to the current visible height; the hint only follows the pull
		// while no refresh is running.
		setHeaderHeight((int) delta + getHeaderVisibleHeight());
		if (!mPullRefreshing) {
			setHeaderState(getHeaderVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
		}
		setSelection(0);
	}

	// 回弹：正在刷新时停在头布局高度，否则收起
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		// Nothing is animated when the header is closed, or when refreshing without being pulled
		// past full height. With mHeaderHeight 60: refreshing at 90 scrolls from 90 to 60 (dy
		// -30), and not refreshing at 40 scrolls from 40 to 0.
		if (height == 0 || (mPullRefreshing && height <= mHeaderHeight)) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
		mScrollBack = SCROLLBACK_HEADER;
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void setHeaderState(int state) {
		// Move events repeat the same state, so returning here keeps the arrow animation from
		// restarting on every move.
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_LOADING) {
			mHeaderArrow.clearAnimation();
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHint.setText("正在加载...");
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			if (state == STATE_READY) {
				mHeaderArrow.startAnimation(mRotateUp);
				mHeaderHint.setText("松开刷新数据");
			} else {
				// The down rotation plays only when leaving the ready state; coming from loading,
				// the arrow is simply reset.
				if (mHeaderState == STATE_READY) {
					mHeaderArrow.startAnimation(mRotateDown);
				} else {
					mHeaderArrow.clearAnimation();
				}
				mHeaderHint.setText("下拉刷新");
			}
		}
		mHeaderState = state;
	}

	private void setFooterBottom(int bottom) {
		// Clamped at 0, so a reverse drag can shrink the footer padding but never make it
		// negative.
		mFooterView.setPadding(0, 0, 0, Math.max(bottom, 0));
	}

	private void updateFooterHeight(float delta) {
		setFooterBottom(mFooterView.getPaddingBottom() + (int) delta);
		if (!mPullLoading) {
			setFooterState(mFooterView.getPaddingBottom() > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
		}
	}

	private void resetFooterHeight() {
		int bottom = mFooterView.getPaddingBottom();
		if (bottom > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			// Animates from the current padding to 0, and only when the footer is stretched.
			mScroller.startScroll(0, bottom, 0, -bottom, SCROLL_DURATION);
			invalidate();
		}
	}

	private void setFooterState(int state) {
		mFooterProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_LOADING) {
			mFooterHint.setText("正在加载...");
		} else if (state == STATE_READY) {
			mFooterHint.setText("松开载入更多");
		} else {
			mFooterHint.setText("查看更多");
		}
	}
}

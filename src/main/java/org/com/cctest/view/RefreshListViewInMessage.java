/*
 * Pull-to-refresh and load-more ListView. A downward drag while the first row is on top reveals a
 * hidden header by changing its top padding, moving CURRENTSTATE from NO_REFRESH through
 * PULL_REFRESH to RELEASE_REFRESH; lifting the finger then enters IS_REFRESHING and calls
 * pullRefresh. Scrolling to the last row shows a hidden footer and calls loadMore. Both paths post
 * a delayed Handler message that calls finish to hide header and footer again, while
 * setCurrentOption keeps arrow, spinner and texts in step with the state.
 */
package org.com.cctest.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririvel.lfcircle.R;
import com.lidroid.xutils.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RefreshListViewInMessage extends ListView  implements AbsListView.OnScrollListener {
	private final static String tag = "RefreshListViewInVideo";
	//上下拉三种状态
	private static final int NO_REFRESH = 0;
	/**
	 * During a drag the state only moves NO_REFRESH to PULL_REFRESH to RELEASE_REFRESH to
	 * IS_REFRESHING; a release in PULL_REFRESH or a call to finish returns it to NO_REFRESH.
	 */
	private static final int PULL_REFRESH = 1;
	private static final int RELEASE_REFRESH = 2;
	private static final int IS_REFRESHING = 3;
	//当前状态默认没刷新（每个列表各自的状态）
	private int CURRENTSTATE = NO_REFRESH;
	//头布局相关
	private LinearLayout ll_refresh_header;
	private ImageView iv_arrow;
	private ProgressBar progressbar;
	private TextView refresh_state;
	private TextView refresh_time;
	//递增动画都差归位动画
	private RotateAnimation upAnimation;
	private RotateAnimation downAnimation;
	//改变之前的y坐标
	private int downY = -1;
	private int headerHeight;
	//脚布局相关
	private LinearLayout ll_footer;
	private int footerHeight;
	/**
	 * Set by onScroll; until it is 0, downward drags do not pull the header.
	 */
	private int mfirstVisibleItem = -1;
	/**
	 * True while a load-more runs; blocks another loadMore until finish clears it.
	 */
	private boolean isload = false;//记录是否已刷新
	private OnRefreshListener onRefreshListener;
	private LinearLayout ll_root;
	private View customerView;

	public RefreshListViewInMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader();
		initFooter();
		setOnScrollListener(this);
	}
	private void initFooter () {
		ll_footer = (LinearLayout) View.inflate(getContext(), R.layout.refresh_list_view_footer, null).findViewById(R.id.ll_footer);
		// measure(0,0) uses UNSPECIFIED specs, giving the natural height; a top padding of minus
		// that height hides the footer.
		ll_footer.measure(0,0);
		footerHeight = ll_footer.getMeasuredHeight();
		ll_footer.setPadding(0, -footerHeight, 0, 0);
		addFooterView(ll_footer);
	}

	public interface OnRefreshListener {
		public void pullRefresh();
		public void loadMore();
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		onRefreshListener = l;
	}
	
	
	/**
	 * Both refresh paths send message 0 here; since finish resets header and footer together,
	 * whichever delayed message arrives first ends both.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			finish();
		};
	};
	
	/**
	 * Public so callers can end a refresh early; each branch checks its own flag, so repeated
	 * calls do nothing.
	 */
	public void finish(){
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
	//初始化头布局，并把头布局添加带listview上面
	private void initHeader() {
		View view = View.inflate(getContext(), R.layout.refresh_list_view_header, null);
		ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
		ll_refresh_header = (LinearLayout) view.findViewById(R.id.ll_refresh_header);
		progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		iv_arrow = (ImageView) view.findViewById(R.id.iv_arrow);
		refresh_state = (TextView) view.findViewById(R.id.refresh_state);
		refresh_time = (TextView) view.findViewById(R.id.refresh_time);
		addHeaderView(view);
		initRotateAnimation();
		// Measured the same way as the footer; the header starts hidden behind a negative top
		// padding of its full height.
		ll_refresh_header.measure(0,0);
		headerHeight = ll_refresh_header.getMeasuredHeight();
		ll_refresh_header.setPadding(0, -headerHeight, 0, 0);
	}

	/**
	 * 描述：重写onTouchEvent方法，监听到滑动事件的发生
	 */

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//若为true则事件被消费
		boolean consume =true;
		LogUtils.i("onTouchEvent  "+ev.getRawY());
		switch (ev.getAction()) {
		//当手指落到屏幕上的时候
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			break;
			//当手指移动滑动时候
		case MotionEvent.ACTION_MOVE:
			if (downY == -1) {
				downY = (int) ev.getY();
			}
			int rawY = (int) ev.getY();
			int[] location = new int[2];
			getLocationOnScreen(location);
			int h = location[1];
			int offsetupMove = rawY - downY;
			// Only a downward drag with the first row at the top pulls the header; otherwise the
			// move falls through to normal ListView scrolling.
			if (offsetupMove > 0 && mfirstVisibleItem == 0) {
				//当手指滑动之后，头布局一点一点的动态改变
				int paddingTop = -headerHeight + offsetupMove;
				// RELEASE_REFRESH can only follow PULL_REFRESH.
				if (paddingTop > 0 && CURRENTSTATE == PULL_REFRESH) {
					//当头布局位置显示出来，手指一点一点动的过程
					CURRENTSTATE = RELEASE_REFRESH;
					setCurrentOption();
				}
				if (paddingTop < 0 && CURRENTSTATE == NO_REFRESH) {
					//当头布局向上滑动，被屏幕顶上去，还没显示全
					CURRENTSTATE = PULL_REFRESH;
					setCurrentOption();
				}
				ll_refresh_header.setPadding(0, paddingTop, 0, 0);
				return consume;//头布局显示，自己处理事件，不往下传递
			}
			break;
			//当手指弹起时
		case MotionEvent.ACTION_UP:
			downY = -1;
			//手指弹起来时，只有当前状态是释放刷新状态才能刷新
			if (CURRENTSTATE == RELEASE_REFRESH) {
				CURRENTSTATE = IS_REFRESHING;
				//更新界面
				setCurrentOption();
				//需求是当下拉刷新时，头布局完全显示出来，显示为正在刷新
				ll_refresh_header.setPadding(0, 0, 0, 0);
				//正在刷新，请求网络数据
				if(onRefreshListener != null){
					onRefreshListener.pullRefresh();
				}
				// finish runs 1000 ms later whether or not the listener's data has arrived.
				handler.sendEmptyMessageDelayed(0, 1000);
			}
			// Released before the header was fully shown: hide it again and consume the event
			// without a refresh.
			if (CURRENTSTATE == PULL_REFRESH) {
				ll_refresh_header.setPadding(0, -headerHeight, 0, 0);
				CURRENTSTATE = NO_REFRESH;
				return consume;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 作用：根据currentState是否刷新，改变相应的箭头方向、提示文字
	 */
	public void setCurrentOption() {
		switch (CURRENTSTATE) {
		case NO_REFRESH:
			break;
		case PULL_REFRESH:
			//先更改状态，在更新界面
			refresh_state.setText("下拉刷新");
			iv_arrow.startAnimation(downAnimation);
			progressbar.setVisibility(View.INVISIBLE);
			iv_arrow.setVisibility(View.VISIBLE);
			break;
		case RELEASE_REFRESH:
			refresh_state.setText("释放刷新");
			iv_arrow.startAnimation(upAnimation);
			progressbar.setVisibility(View.INVISIBLE);
			iv_arrow.setVisibility(View.VISIBLE);
			break;
		case IS_REFRESHING:
			refresh_state.setText("正在刷新...");
			//清除动画
			iv_arrow.clearAnimation();
			progressbar.setVisibility(View.VISIBLE);
			iv_arrow.setVisibility(View.GONE);
			refresh_time.setText(getTime());
			break;
		default:
			break;
		}

	}
	//获取当前系统事件，星系头布局的时间
	private String getTime() {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	//初始化递增动画和递减动画，并设置动画属性
	private void initRotateAnimation () {
		// upAnimation turns the arrow by -180 degrees and downAnimation continues from -180 to
		// -360, so it turns back in the same direction; fillAfter keeps the final angle.
		upAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		upAnimation.setDuration(300);
		upAnimation.setFillAfter(true);

		downAnimation = new RotateAnimation(-180, -360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		downAnimation.setDuration(300);
		downAnimation.setFillAfter(true);

	}

	//滚动视图的状态发生改变的时候调用
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getAdapter returns the wrapper that includes header and footer, so count - 1 is the
		// footer row; loading starts when it is the last visible row during a touch scroll or
		// fling.
		if ((scrollState == SCROLL_STATE_FLING
				|| scrollState == SCROLL_STATE_TOUCH_SCROLL)
				&& getAdapter().getCount() - 1 == getLastVisiblePosition() && isload ==false) {
			isload = true;
			ll_footer.setPadding(0, 0, 0, 0);
			if (onRefreshListener != null) {
				onRefreshListener.loadMore();
			}
			// The footer is hidden again 1500 ms later through finish.
			handler.sendEmptyMessageDelayed(0, 1500);
		}
	}

	//当滚动时调用
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//firstVisibleItem 当前展示出来的响应的第一条目的position
		mfirstVisibleItem = firstVisibleItem;
	}


}

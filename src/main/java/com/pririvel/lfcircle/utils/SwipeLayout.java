/*
 * Makes a row whose front view slides left by mOffset, from 0 when closed to -range when open.
 * While dragging, touch handling sets mOffset directly. On release, or through open and close, a
 * Scroller animates the offset and computeScroll applies each frame. Every change passes through
 * setOffset. dispatchSwipeEvent then derives mStatus from the offset and notifies the listener on
 * transitions.
 */
package com.pririvel.lfcircle.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 向左滑动打开、露出删除按钮的条目
 * Child 0 is the back view (holds the delete button, laid out at the right edge), child 1 is the
 * front view, which slides left by up to the back view's width.
 */
public class SwipeLayout extends FrameLayout implements SwipeLayoutInterface {

	public enum Status {
		Open, Close, Swiping
	}

	public interface SwipeListener {
		void onOpen(SwipeLayout layout);

		void onClose(SwipeLayout layout);

		void onStartOpen(SwipeLayout layout);

		void onStartClose(SwipeLayout layout);
	}

	private Status mStatus = Status.Close;
	private SwipeListener mSwipeListener;
	private Scroller mScroller;
	private int mTouchSlop;
	private int mOffset;// 前布局的左边位置，0到-mRange
	private float mDownX;
	private float mDownY;
	/**
	 * The offset at touch-down, so a drag on an open row continues from -range instead of jumping.
	 */
	private int mDownOffset;
	/**
	 * Becomes true once movement passes the touch slop, and from then on it decides whether
	 * touches are intercepted and move the front view.
	 */
	private boolean mDragging;

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListener(SwipeListener l) {
		mSwipeListener = l;
	}

	public View getFrontView() {
		return getChildAt(1);
	}

	private View getBackView() {
		return getChildAt(0);
	}

	// 能滑动的距离：后布局(删除按钮)的宽度
	private int getRange() {
		return getBackView().getMeasuredWidth();
	}

	@Override
	public Status getCurrentStatus() {
		return mStatus;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		// Laying the front view out at mOffset keeps an open row open across relayouts.
		getBackView().layout(width - getRange(), 0, width, height);
		getFrontView().layout(mOffset, 0, mOffset + width, height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向滑动超过touchSlop就拦截，子控件(前布局的点击)收到CANCEL
			float dx = Math.abs(ev.getX() - mDownX);
			// A move must be both beyond the slop and more horizontal than vertical, so vertical
			// list scrolls stay with the parent.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		// Returning true steals the rest of the gesture from the children, while before the
		// threshold their taps still work.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// This handles gestures that no child consumed, where moves reach this view directly
			// without passing through interception.
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mDragging) {
				// With a range of 120, dragging an open row right by 50 gives -120 + 50 = -70, and
				// the result is clamped to the range [-120, 0].
				int offset = mDownOffset + (int) (ev.getX() - mDownX);
				setOffset(Math.max(-getRange(), Math.min(0, offset)));
				dispatchSwipeEvent();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 松手时拉过一半就打开，否则关上
			if (mDragging) {
				mDragging = false;
				// With a range of 120, a release at -61 opens the row and a release at -60 closes
				// it.
				if (mOffset < -getRange() / 2) {
					open();
				} else {
					close(true, true);
				}
			}
			break;
		}
		// Consuming every event keeps the rest of the gesture here once the down event arrives.
		return true;
	}

	private void startDrag(MotionEvent ev) {
		// A new touch stops any running animation, so the drag starts from the offset currently
		// shown.
		mScroller.abortAnimation();
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownOffset = mOffset;
		mDragging = false;
	}

	private void setOffset(int offset) {
		// Offsetting by the delta moves the view without a relayout and keeps mOffset in step with
		// the front view's position.
		getFrontView().offsetLeftAndRight(offset - mOffset);
		mOffset = offset;
		invalidate();
	}

	// 根据前布局的位置更新状态，状态变了就通知监听
	private void dispatchSwipeEvent() {
		Status preStatus = mStatus;
		if (mOffset == 0) {
			mStatus = Status.Close;
		} else if (mOffset == -getRange()) {
			mStatus = Status.Open;
		} else {
			mStatus = Status.Swiping;
		}
		// For example, Close to Swiping calls onStartOpen, Open to Swiping calls onStartClose,
		// Swiping to Swiping calls nothing, and a direct jump from Close to Open calls only
		// onOpen.
		if (mSwipeListener == null || preStatus == mStatus) {
			return;
		}
		if (mStatus == Status.Open) {
			mSwipeListener.onOpen(this);
		} else if (mStatus == Status.Close) {
			mSwipeListener.onClose(this);
		} else if (preStatus == Status.Close) {
			mSwipeListener.onStartOpen(this);
		} else if (preStatus == Status.Open) {
			mSwipeListener.onStartClose(this);
		}
	}

	@Override
	public void computeScroll() {
		// This runs on each redraw while the Scroller is active, and postInvalidate requests the
		// next frame until the animation ends.
		if (mScroller.computeScrollOffset()) {
			setOffset(mScroller.getCurrX());
			dispatchSwipeEvent();
			postInvalidate();
		}
	}

	@Override
	public void open() {
		scrollFront(-getRange(), true, true);
	}

	@Override
	public void close() {
		close(true, true);
	}

	/**
	 * @param smooth 是否有滑动动画
	 * @param notify 是否通知监听(直接关上时)
	 */
	public void close(boolean smooth, boolean notify) {
		scrollFront(0, smooth, notify);
	}

	private void scrollFront(int target, boolean smooth, boolean notify) {
		mScroller.abortAnimation();
		// When smooth is true, notify has no effect, because computeScroll always dispatches; the
		// animation lasts 200 ms and moves by the difference, for example +30 from -30 to 0.
		if (smooth) {
			// 动画过程中在computeScroll里通知监听
			mScroller.startScroll(mOffset, 0, target - mOffset, 0, 200);
			invalidate();
		} else {
			setOffset(target);
			if (notify) {
				dispatchSwipeEvent();
			} else {
				// A silent jump still updates mStatus, so getCurrentStatus matches the new
				// position.
				mStatus = target == 0 ? Status.Close : Status.Open;
			}
		}
	}
}

/*
 * Draws a toggle switch as a pill-shaped track with a round knob. performClick flips the state,
 * redraws, and reports the new state to the listener. setCheck changes the state without
 * notifying.
 */
package com.pririvel.lfcircle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滑动开关：点一下切换开/关并通知监听；开是蓝底滑块在右，关是灰底滑块在左
 */
public class SlipButton extends View {
	private boolean mChecked;
	private OnChangedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public interface OnChangedListener {
		void OnChanged(boolean CheckState);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Being clickable lets taps reach performClick even when no click listener is set.
		setClickable(true);
	}

	public void SetOnChangedListener(OnChangedListener l) {
		mListener = l;
	}

	/**
	 * 设置开关状态(不通知监听)
	 */
	public void setCheck(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	@Override
	public boolean performClick() {
		mChecked = !mChecked;
		invalidate();
		if (mListener != null) {
			mListener.OnChanged(mChecked);
		}
		// super.performClick still runs any OnClickListener and sends the accessibility event.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 52x28 dp, which is 104x56 px at density 2, unless the parent's
		// measure spec fixes or limits it.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		mPaint.setColor(Color.parseColor(mChecked ? "#2E6FD8" : "#BBBBBB"));
		mRect.set(0, 0, getWidth(), h);
		canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob centre sits h/2 from the chosen edge, and the radius h/2 - 3 leaves a 3 px ring
		// of track around the knob.
		float cx = mChecked ? getWidth() - h / 2 : h / 2;
		canvas.drawCircle(cx, h / 2, h / 2 - 3, mPaint);
	}
}

/*
 * Draws a rounded grey track over the whole view, then an orange fill whose width is the share
 * currentCount/maxCount of the view width; each setter triggers a redraw.
 */
package org.com.cctest.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 能量条：按 当前值/最大值 画出填充的长度
 */
public class SpringProgressView extends View {
	private float maxCount;// 最大值
	private float currentCount;// 当前值
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public SpringProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxCount(float maxCount) {
		this.maxCount = maxCount;
		invalidate();
	}

	public void setCurrentCount(float currentCount) {
		this.currentCount = currentCount;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A radius of half the height makes the ends fully round, so a 20 px tall bar gets radius
		// 10.
		float radius = getHeight() / 2f;
		// 底色
		mPaint.setColor(Color.parseColor("#DDDDDD"));
		mRect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		// 最大值为0时不画能量
		if (maxCount <= 0 || currentCount <= 0) {
			return;
		}
		// The share is clamped to 1 so the fill never runs past the track: max 200 and current 50
		// on a 400 px view fill 100 px, while current 300 fills all 400.
		float section = Math.min(currentCount / maxCount, 1f);
		mPaint.setColor(Color.parseColor("#FF8C00"));
		mRect.set(0, 0, getWidth() * section, getHeight());
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
	}
}

/*
 * Returns the same drawable instance on every call, so each redraw paints whatever frame that
 * drawable has selected.
 */
package com.pririvel.ifcircle.chat.utils;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * 显示动态表情的span：每次重绘都画出drawable当前的那一帧
 * （AnimatedGifDrawable切帧后回调update()，由调用者让TextView重绘）
 */
public class AnimatedImageSpan extends DynamicDrawableSpan {

	private Drawable mDrawable;

	public AnimatedImageSpan(Drawable d) {
		super();
		mDrawable = d;
	}

	@Override
	public Drawable getDrawable() {
		return mDrawable;
	}
}

/*
 * Horizontal row of equal-width text tabs, one per page of a ViewPager's adapter. setViewPager
 * builds the tabs and registers this view as the pager's only listener. Page changes recolour the
 * tabs and are passed on to the listener given to setOnPageChangeListener, while tab clicks and
 * setCurrentItem move the pager.
 */
package org.com.cyld.pagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvel.lfcircle.R;

/**
 * ViewPager上方的页签条：标题来自适配器的getPageTitle，点页签切换到对应页，选中的页签变色
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// ViewPager只能有一个监听，外面的监听由这里转发
		view.setOnPageChangeListener(this);
		// Tabs from an earlier call are dropped, so calling this again rebuilds the row; the pager
		// must already have its adapter.
		removeAllViews();
		PagerAdapter adapter = view.getAdapter();
		// 10 dp of vertical padding converted to pixels, for example 20 px at density 2.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				getResources().getDisplayMetrics());
		for (int i = 0; i < adapter.getCount(); i++) {
			// Copied to a final local so that each click listener keeps its own page index.
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(16);
			tab.setPadding(0, padding, 0, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
				}
			});
			// Width 0 with weight 1 splits the row evenly, so four tabs on a 480 px row get 120 px
			// each.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		selectTab(view.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		// Recolours directly as well as through onPageSelected; setViewPager must have run first.
		selectTab(item);
	}

	// 选中的页签用蓝色，其他用深灰色
	private void selectTab(int index) {
		// An index outside the tab range leaves every tab in the normal colour.
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setTextColor(getResources().getColor(
					i == index ? R.color.tab_checked : R.color.tab_normal));
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}

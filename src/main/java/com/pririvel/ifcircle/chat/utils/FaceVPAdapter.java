/*
 * Serves a fixed list of page views to a ViewPager: each view is added to the container and also
 * returned as its key, isViewFromObject matches keys by identity, and destroyItem removes the view
 * again.
 */
package com.pririvel.ifcircle.chat.utils;

import java.util.List;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 表情的ViewPager适配器，每页是一个表情GridView
 */
public class FaceVPAdapter extends PagerAdapter {

	private List<View> views;

	public FaceVPAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same view instance is added each time, which works because destroyItem removes it
		// from the container first.
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

/*
 * Backs an adapter with the caller's list, kept by reference, so changes show after
 * notifyDataSetChanged; item ids are simply the positions.
 */
package com.pririvel.lfcircle.base;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * 基于List的适配器基类，子类只需实现getView
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {
	private List<T> mData;

	public MyBaseAdapter(List<T> mData) {
		this.mData = mData;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}

/*
 * Hosts four BasePager pages in a single FrameLayout. onCreateView builds all of them up front.
 * The RadioGroup listener swaps in the page at the checked button's position and loads its data,
 * and onResume reloads the current page. mCurrentItem ties these steps together, and it assumes
 * the tab buttons are the group's children in the same order as mPagerList.
 */
package com.pririvel.lfcircle.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.base.BasePager;
import com.pririvel.lfcircle.base.impl.FindPager;
import com.pririvel.lfcircle.base.impl.MessagePager;
import com.pririvel.lfcircle.base.impl.NewPager;
import com.pririvel.lfcircle.base.impl.YuLePager;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面的内容：底部标签栏切换资讯、发现、消息、娱乐四个页面
 */
public class ContentFragment extends Fragment {

	private FrameLayout fl_pager;
	private RadioGroup rg_group;
	private List<BasePager> mPagerList;
	private int mCurrentItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_content, container, false);
		fl_pager = (FrameLayout) view.findViewById(R.id.fl_pager);
		rg_group = (RadioGroup) view.findViewById(R.id.rg_group);

		Activity activity = getActivity();
		mPagerList = new ArrayList<BasePager>();
		mPagerList.add(new NewPager(activity));// 资讯
		mPagerList.add(new FindPager(activity));// 发现
		mPagerList.add(new MessagePager(activity));// 消息
		mPagerList.add(new YuLePager(activity));// 娱乐

		rg_group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// indexOfChild maps the checked button to a list index; for example, the third
				// button shows MessagePager at index 2.
				showPager(group.indexOfChild(group.findViewById(checkedId)));
				mPagerList.get(mCurrentItem).initData();
			}
		});
		// The first page is attached without initData here, and its data loads in onResume, which
		// follows onCreateView.
		showPager(0);
		return view;
	}

	/**
	 * 显示第index个页面，资讯页面显示时加载资讯列表
	 */
	private void showPager(int index) {
		mCurrentItem = index;
		// Only one page view is attached at a time; the other pages keep their built views
		// detached.
		fl_pager.removeAllViews();
		BasePager pager = mPagerList.get(index);
		fl_pager.addView(pager.mRootView);
		if (pager instanceof NewPager) {
			((NewPager) pager).showNewItemPager();
		}
	}

	/**
	 * 回到主页面时重新加载当前页面的数据
	 */
	@Override
	public void onResume() {
		super.onResume();
		mPagerList.get(mCurrentItem).initData();
	}
}

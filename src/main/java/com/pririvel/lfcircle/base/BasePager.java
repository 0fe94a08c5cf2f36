/*
 * Base for the pages shown in MainActivity: the constructor calls initViews, which must set
 * mRootView, and the host calls initData when data should load. The sliding-menu helpers cast
 * mActivity to MainActivity, so they need that host.
 */
package com.pririvel.lfcircle.base;

import android.app.Activity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pririvel.lfcircle.MainActivity;

/**
 * 主页面下各个页面的基类：构造时初始化布局，显示时加载数据
 */
public class BasePager {

	public Activity mActivity;
	public View mRootView;// 页面的根布局

	public BasePager(Activity activity) {
		mActivity = activity;
		// This runs before any subclass field initializers, so initViews must not rely on fields a
		// subclass assigns in its declarations.
		initViews();
	}

	/**
	 * 初始化布局，给mRootView赋值
	 */
	public void initViews() {
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
	}

	/**
	 * 设置侧边栏能否滑动打开
	 */
	public void setSlidingMenuEnable(boolean enable) {
		SlidingMenu slidingMenu = ((MainActivity) mActivity).getSlidingMenu();
		slidingMenu.setTouchModeAbove(enable ? SlidingMenu.TOUCHMODE_FULLSCREEN
				: SlidingMenu.TOUCHMODE_NONE);
	}

	/**
	 * 打开或关闭侧边栏
	 */
	public void toggleSlidingMenu() {
		((MainActivity) mActivity).getSlidingMenu().toggle();
	}

	public void runOnUiThread(Runnable action) {
		mActivity.runOnUiThread(action);
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	protected void onDestroy() {
	}

	public void onBackPressed() {
	}

	/**
	 * 页面不是Activity，关闭它不会关闭MainActivity
	 */
	public void finish() {
	}
}

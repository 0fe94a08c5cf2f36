/*
 * Hosts the main screen with a sliding side menu. The main layout is the content, the left menu
 * layout sits behind it, and two fragments are placed into them under fixed tags so callers can
 * fetch them back through the getters. The back key has to be pressed twice within two seconds to
 * finish, and one reused toast prompts the second press.
 */
package com.pririvel.lfcircle;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.pririvel.lfcircle.fragment.ContentFragment;
import com.pririvel.lfcircle.fragment.LeftMenuFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class MainActivity extends SlidingFragmentActivity {

	private static final String FRAGMENT_LEFT_MENU = "fragment_left_menu";
	private static final String FRAGMENT_CONTENT = "fragment_content";
	private static final int YULEDETAIL = 5;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置主页的布局
		setContentView(R.layout.activity_main);
		// 设置侧边栏
		setBehindContentView(R.layout.left_menu);
		SlidingMenu menu = getSlidingMenu();
		// 设置滑动模式，有三种
		// TOUCHMODE_FULLSCREEN :全屏触控
		// TOUCHMODE_NONE：不能使用触控
		// TOUCHMODE_MARGIN：侧边栏按下才滑
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// 设置侧边栏的宽度
		int width = 150;
		// Sets how much of the content stays visible while the menu is open, given as 150 raw
		// pixels with no dp scaling.
		menu.setBehindOffset(width);
		//设置fragment
		initFragment();
	}

	private void initFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// 内容
		ContentFragment contentFragment = new ContentFragment();
		// 侧边栏
		LeftMenuFragment leftmenuFragment = new LeftMenuFragment();
		// The tags let getLeftMenuFragment and getContentFragment find these instances later; the
		// getters return null until the committed transaction has executed.
		ft.replace(R.id.fl_left_menu, leftmenuFragment, FRAGMENT_LEFT_MENU);
		ft.replace(R.id.fl_content, contentFragment, FRAGMENT_CONTENT);
		// 提交事务
		ft.commit();

	}
	/**
	 * 获取侧边菜单的Fragment
	 */
	public LeftMenuFragment getLeftMenuFragment() {
		FragmentManager fm = getSupportFragmentManager();
		LeftMenuFragment fragment = (LeftMenuFragment) fm.findFragmentByTag(FRAGMENT_LEFT_MENU);
		return fragment;

	}

	public ContentFragment getContentFragment() {
		FragmentManager fm = getSupportFragmentManager();
		ContentFragment fragment = (ContentFragment) fm.findFragmentByTag(FRAGMENT_CONTENT);
		return fragment;

	}
    @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         if (keyCode == KeyEvent.KEYCODE_BACK) {
                 // mExitTime starts at 0, so the first press always shows the prompt. Presses at t
                 // and t+1500 ms exit, while presses at t and t+2500 ms only prompt again.
                 // Returning true stops the default back handling.
                 if ((System.currentTimeMillis() - mExitTime) > 2000) {
                         showToast("再按一次退出程序");
                         mExitTime = System.currentTimeMillis();
                 } else {
                         finish();
                 }
                 return true;
         }
         return super.onKeyDown(keyCode, event);
     }

    private Toast mToast;
    public void showToast(String mMessage) {
            // One Toast is kept and its text replaced, so repeated calls update the toast already
            // showing instead of queueing new ones.
            if (mToast == null) {
                    mToast = Toast.makeText(this, mMessage, Toast.LENGTH_SHORT);
            } else {
                    mToast.setText(mMessage);
            }
            mToast.show();
    }
    private long mExitTime;

}

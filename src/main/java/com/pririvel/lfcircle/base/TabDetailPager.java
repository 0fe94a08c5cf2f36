/*
 * A menu detail page that builds its view in code: one centered red TextView with fixed text.
 * initData leaves it unchanged.
 */
package com.pririvel.lfcircle.base;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TabDetailPager extends BaseMenuDetailPager {

	private TextView tvText;

	public TabDetailPager(Activity activity) {
		super(activity);
	}

	@Override
	public View initViews() {
		
		tvText = new TextView(mActivity);
		
		tvText.setText("页签详情页");
		tvText.setTextColor(Color.RED);
		// A plain float size is taken as sp units.
		tvText.setTextSize(25);
		tvText.setGravity(Gravity.CENTER);
		
		return tvText;
	}

	@Override
	public void initData() {

	}

}

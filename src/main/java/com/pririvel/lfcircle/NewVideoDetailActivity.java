/*
 * Opens the intent's url extra in the inherited web detail screen, adding the title before the
 * parent reads the extras.
 */
package com.pririvel.lfcircle;

import android.os.Bundle;

/**
 * 视频详情页面：在网页中打开视频的地址（"url"）
 */
public class NewVideoDetailActivity extends FindDetailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("title", "视频");
		super.onCreate(savedInstanceState);
	}
}

/*
 * Shows a picture set in the inherited web detail screen by rewriting the intent's extras before
 * the parent reads them.
 */
package com.pririvel.lfcircle;

import android.os.Bundle;

/**
 * 图片详情页面：在网页中打开图集的地址（"picurl"）
 */
public class NewPicDetailActivity extends FindDetailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras must be rewritten before super.onCreate, so the parent finds the picture
		// address under url.
		getIntent().putExtra("url", getIntent().getStringExtra("picurl"))
				.putExtra("title", "图片");
		super.onCreate(savedInstanceState);
	}
}

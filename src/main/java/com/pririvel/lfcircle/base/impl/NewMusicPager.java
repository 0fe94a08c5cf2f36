/*
 * Shows a fixed web page in a WebView for the music tab and hides the loading view once the page
 * finishes. Links open inside the same WebView, and the back key steps back through its history.
 * Pausing the pager pauses the WebView, loads a blank page and calls finish.
 */
package com.pririvel.lfcircle.base.impl;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.base.BasePager;

/**
 * 音乐页面，用WebView展示网页内容
 * 
 */
public class NewMusicPager extends BasePager {

	private WebView news_detail_wv;// 加载内容的webView
	private WebSettings settings;
	private ImageButton ib_inform;
	private ImageButton ib_search;
	private FrameLayout loading_view;

	public NewMusicPager(Activity mActivity) {
		super(mActivity);
	}

	@Override
	public void initViews() {
		mRootView = View.inflate(mActivity, R.layout.fragment_news_music, null);
		news_detail_wv = (WebView) mRootView.findViewById(R.id.news_detail_wv);
		loading_view = (FrameLayout) mRootView.findViewById(R.id.loading_view);
		news_detail_wv.setWebChromeClient(new WebChromeClient());
		news_detail_wv.setWebViewClient(new WebViewClient());

		settings = news_detail_wv.getSettings();
		settings.setJavaScriptEnabled(true);
		// 缩放至屏幕的大小
		settings.setLoadWithOverviewMode(true);
		// 屏幕自适应
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setUseWideViewPort(true);
		// 支持缩放
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		news_detail_wv.loadUrl("http://info.app.example/song/");
		// This client replaces the plain WebViewClient set above, so these overrides are the ones
		// in effect.
		news_detail_wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loadUrl keeps every followed link inside this WebView.
				view.loadUrl(url);// 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loading_view.setVisibility(View.GONE);
				news_detail_wv.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}
		});
		news_detail_wv.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns true only when back was pressed and the WebView had history to go back
				// to; otherwise the key passes on to other handlers.
				boolean isHandler = false;
				// 自定义的返回键
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK
						) {
					// 设置点击返回按钮时webview的回退操作
					if (news_detail_wv.canGoBack()) {
						news_detail_wv.goBack();
						isHandler = true;
					}
				}
				return isHandler;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		news_detail_wv.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		news_detail_wv.onPause();
		onClose();
	}

	/**
	 * 释放Webview占用资源
	 * 
	 */
	private void onClose() {
		// Replaces the loaded page with a blank one before finish is called.
		news_detail_wv.loadUrl("about:blank");
		finish();
	}

}

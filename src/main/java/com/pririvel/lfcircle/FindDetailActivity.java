/*
 * Shows a web page whose address and header title come from the launching Intent's "url" and
 * "title" extras. JavaScript, overview mode, a wide viewport and zoom are turned on. loading_view
 * covers the page until onPageFinished hides it and shows the WebView. Links open in the same
 * WebView, the back key steps back through its history before leaving, and the arrow button closes
 * the screen.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

public class FindDetailActivity extends Activity {
	private WebView news_detail_wv;
	private String tag = "NewDetailActivity";
	private FrameLayout loading_view;
	private ImageButton bt_share;
	private ImageButton ib_new_details_jiantou;
	private TextView tv_details_title;
	private WebSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		final String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		setContentView(R.layout.activity_finddetail);
		ib_new_details_jiantou = (ImageButton) findViewById(R.id.ib_new_details_jiantou);
		tv_details_title = (TextView) findViewById(R.id.tv_details_title);
		loading_view = (FrameLayout) findViewById(R.id.loading_view);
		news_detail_wv = (WebView) findViewById(R.id.news_detail_wv);

		news_detail_wv.setWebChromeClient(new WebChromeClient());

		news_detail_wv.setWebViewClient(new WebViewClient());

		settings = news_detail_wv.getSettings();
		settings.setJavaScriptEnabled(true); // 启用js脚本
		settings.setLoadWithOverviewMode(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setUseWideViewPort(true); // 适应屏幕
		settings.setSupportZoom(true); // 支持缩放
		settings.setBuiltInZoomControls(true);
		tv_details_title.setText(title);
		news_detail_wv.loadUrl(url);
		// This client replaces the plain one set above, so page-finished and link handling come
		// from here.
		news_detail_wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				loading_view.setVisibility(View.GONE);
				news_detail_wv.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the link keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				// 返回true,由应用自己来处理url
				return true;
			}
		});
		news_detail_wv.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns true only when the back press was used to go back in the page history;
				// otherwise false lets the activity handle back and close.
				boolean flag = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (news_detail_wv.canGoBack()) {
							news_detail_wv.goBack();
							flag = true;
						}

					}
				}
				return flag;
			}
		});


		ib_new_details_jiantou
				.setOnClickListener(new android.view.View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(FindDetailActivity.this,
								MainActivity.class);
						FindDetailActivity.this.finish();

					}
				});

	}

	
	@Override
	protected  void onResume() {
		super.onResume();
		// Forwards the activity's resume and pause to the WebView so its page activity follows the
		// screen's lifecycle.
		news_detail_wv.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		news_detail_wv.onPause();
	}

}

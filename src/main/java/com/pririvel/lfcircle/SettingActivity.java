/*
 * Shows the settings screen: two SlipButton toggles whose states are loaded from PrefUtils under
 * "wifistate" and "xiaoxistate" and written back on every change, the app's version name, a cache
 * entry that shows a toast, and a logout button. onCreate runs initView before initListener
 * because the listeners attach to the view fields that initView looks up. Both the ivHoutui image
 * and logout start MainActivity and then finish this activity.
 */
package com.pririvel.lfcircle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvel.lfcircle.utils.PrefUtils;
import com.pririvel.lfcircle.utils.Utils;
import com.pririvel.lfcircle.view.SlipButton;

/**
 * 设置页
 */
public class SettingActivity extends Activity {
	private SlipButton wifisplitbutton, xiaoxisplitbutton;
	private Button btnLogout;
	private TextView tvClearcache, tvVersion;
	private ImageView ivHoutui;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content; Android
		// throws if the order is reversed.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		initView();
		initListener();
	}

	private void initListener() {

		ivHoutui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back navigation opens a new MainActivity and then finishes this screen, instead
				// of just popping back.
				Intent intent = new Intent(SettingActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		wifisplitbutton.SetOnChangedListener(new SlipButton.OnChangedListener() {

			@Override
			public void OnChanged(boolean CheckState) {
				// Both branches write the same key, so the stored flag is true exactly when the
				// toggle is on.
				if (CheckState) {
					PrefUtils.setBoolean(getApplicationContext(), "wifistate",
							true);
				} else {
					PrefUtils.setBoolean(getApplicationContext(), "wifistate",
							false);
				}

			}
		});
		xiaoxisplitbutton.SetOnChangedListener(new SlipButton.OnChangedListener() {

			@Override
			public void OnChanged(boolean CheckState) {
				if (CheckState) {
					PrefUtils.setBoolean(getApplicationContext(),
							"xiaoxistate", true);
				} else {
					PrefUtils.setBoolean(getApplicationContext(),
							"xiaoxistate", false);
				}

			}
		});
		tvClearcache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.showToast(getApplicationContext(), "缓存清除完毕！");
			}
		});
		// Logout clears the "islogin" flag and the signed-in user's id and phone. It then returns to
		// MainActivity and finishes this screen.
		btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PrefUtils.setBoolean(getApplicationContext(), "islogin", false);
				PrefUtils.setString(getApplicationContext(), "userid", "");
				PrefUtils.setString(getApplicationContext(), "phone", "");
				Utils.showToast(getApplicationContext(), "当前用户已经退出");
				Intent intent = new Intent(SettingActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initView() {
		 // Flags 0 is enough to read versionName; a NameNotFoundException is only logged.
		 PackageManager packageManager =this.getPackageManager();
		 PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		wifisplitbutton = (SlipButton) findViewById(R.id.wifisplitbutton);
		xiaoxisplitbutton = (SlipButton) findViewById(R.id.xiaoxisplitbutton);
		btnLogout = (Button) findViewById(R.id.btn_logout);
		tvClearcache = (TextView) findViewById(R.id.tv_clearcache);
		ivHoutui = (ImageView) findViewById(R.id.iv_houtui);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		// A missing key defaults to false, so on first launch both toggles show as off.
		boolean wifistate = PrefUtils.getBoolean(getApplicationContext(),
				"wifistate", false);
		boolean xiaoxistate = PrefUtils.getBoolean(getApplicationContext(),
				"xiaoxistate", false);
		 tvVersion.setText(packInfo.versionName);
		
		// The initial state is set before initListener attaches the change listeners, so restoring
		// it writes nothing back to the preferences.
		wifisplitbutton.setCheck(wifistate);
		xiaoxisplitbutton.setCheck(xiaoxistate);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}

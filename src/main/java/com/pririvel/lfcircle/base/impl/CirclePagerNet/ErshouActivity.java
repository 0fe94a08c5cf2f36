/*
 * Shows a screen from the circleershouactivity layout with a back button and a publish button,
 * both sent to the one onClick handler that onCreate registers. Back closes the screen with a
 * reverse slide animation, and publish shows a toast and opens SendTopicActivity.
 */
package com.pririvel.lfcircle.base.impl.CirclePagerNet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pririvel.lfcircle.sendPic.SendTopicActivity;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.utils.TreadToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ErshouActivity extends Activity implements View.OnClickListener {

	private ImageButton ib_list_topic_arrows_left;
	private ImageButton ib_list_topic_publish;

	public TextView mTextPingLubNumber;
	public ImageView mImagePingLun;
	public TextView mTextHuaTi;
	public TextView mTextContent;
	public TextView mTextHuaTiContent;
	public TextView mTextUser;
	public ImageView mImageUser;
	public View v;
	/**
	 * While an image loads, and if it fails, the launcher icon is shown instead. Images are cached
	 * in memory and on disk and decoded as RGB_565, which uses two bytes per pixel instead of
	 * four, so a 200x100 bitmap takes 40,000 bytes rather than 80,000.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the screen rotate with the device's orientation sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.circleershouactivity);
		// findViewById has to run after setContentView, or it returns null and setOnClickListener
		// throws.
		ib_list_topic_arrows_left = (ImageButton) findViewById(R.id.ib_list_topic_arrows_left);
		ib_list_topic_arrows_left.setOnClickListener(this);
		ib_list_topic_publish = (ImageButton) findViewById(R.id.ib_list_topic_publish);
		ib_list_topic_publish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_list_topic_arrows_left:
			finish();
			// Called right after finish so that closing uses these enter and exit animations
			// instead of the default ones.
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			break;
		case R.id.ib_list_topic_inform:
			TreadToastUtils.showToast(this, "新消息");
			break;
		case R.id.ib_list_topic_publish:
			TreadToastUtils.showToast(this, "仙剑奇侠传");
			// The toast is shown before SendTopicActivity starts, and this screen stays on the back
			// stack.
			startActivity(new Intent(this, SendTopicActivity.class));
			break;
		default:
			break;
		}
	}
}

/*
 * Builds the side menu. onCreateView wires four entries to this fragment's onClick, which opens
 * the login, settings, password change or ledou screen. onResume refreshes the user area from the
 * "config" preferences. Because the refresh happens in onResume, coming back from any of the
 * opened screens redraws the menu with the stored login state, nickname and head image without any
 * extra call.
 */
package com.pririvel.lfcircle.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririvel.lfcircle.LoginActivity;
import com.pririvel.lfcircle.ModifyPasswordActivity;
import com.pririvel.lfcircle.MyLedouActivity;
import com.pririvel.lfcircle.R;
import com.pririvel.lfcircle.SettingActivity;
import com.pririvel.lfcircle.utils.PrefUtils;

/**
 * 侧边栏：登录的用户（未登录时为登录入口），以及设置、修改密码、我的乐豆
 */
public class LeftMenuFragment extends Fragment implements OnClickListener {

	private ImageView iv_head;
	private TextView tv_nickname;
	private TextView tv_login;
	private LinearLayout ll_user;
	private DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_left_menu, container, false);
		iv_head = (ImageView) view.findViewById(R.id.iv_head);
		tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
		tv_login = (TextView) view.findViewById(R.id.tv_login);
		ll_user = (LinearLayout) view.findViewById(R.id.ll_user);
		tv_login.setOnClickListener(this);
		view.findViewById(R.id.tv_setting).setOnClickListener(this);
		view.findViewById(R.id.tv_modify_password).setOnClickListener(this);
		view.findViewById(R.id.tv_ledou).setOnClickListener(this);
		// The same placeholder is shown while the head image loads and when loading fails.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.yonghudeng)
				.showImageOnFail(R.drawable.yonghudeng).build();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 显示登录的用户，未登录时显示登录入口
		boolean islogin = PrefUtils.getBoolean(getActivity(), "islogin", false);
		// Exactly one of the login entry and the user area is visible at any time.
		tv_login.setVisibility(islogin ? View.GONE : View.VISIBLE);
		ll_user.setVisibility(islogin ? View.VISIBLE : View.GONE);
		// The nickname and head are only set while logged in; after a logout the old values remain
		// in the now hidden views.
		if (islogin) {
			tv_nickname.setText(PrefUtils.getString(getActivity(), "usernickname", ""));
			ImageLoader.getInstance().displayImage(
					PrefUtils.getString(getActivity(), "head", ""), iv_head, options);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login:
			startActivity(new Intent(getActivity(), LoginActivity.class));
			break;
		case R.id.tv_setting:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.tv_modify_password:
			startActivity(new Intent(getActivity(), ModifyPasswordActivity.class));
			break;
		case R.id.tv_ledou:
			startActivity(new Intent(getActivity(), MyLedouActivity.class));
			break;
		}
	}
}

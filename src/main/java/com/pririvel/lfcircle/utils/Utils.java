/*
 * Shows a short Toast; Toast needs a Looper thread, and TreadToastUtils wraps this call for other
 * threads.
 */
package com.pririvel.lfcircle.utils;

import android.content.Context;
import android.widget.Toast;

public class Utils {

	/**
	 * 弹出提示
	 */
	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}

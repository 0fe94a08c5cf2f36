/*
 * Shows a toast from any thread: on the main looper it calls Utils.showToast directly, and
 * otherwise it posts the call there through a Handler.
 */
package com.pririvel.lfcircle.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 任何线程都能弹的提示：不在主线程时转到主线程再弹
 */
public class TreadToastUtils {

	public static void showToast(final Context ctx, final String msg) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Utils.showToast(ctx, msg);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Utils.showToast(ctx, msg);
				}
			});
		}
	}
}

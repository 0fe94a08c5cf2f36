/*
 * Reads and writes single values in the app's private "config" SharedPreferences. Each setter uses
 * commit, which writes synchronously: the value is stored when the call returns, but the calling
 * thread blocks until then.
 */
package com.pririvel.lfcircle.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences的封装
 */
public class PrefUtils {

	private static final String PREF_NAME = "config";

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context ctx, String key, boolean defaultValue) {
		return getPrefs(ctx).getBoolean(key, defaultValue);
	}

	public static void setBoolean(Context ctx, String key, boolean value) {
		getPrefs(ctx).edit().putBoolean(key, value).commit();
	}

	public static String getString(Context ctx, String key, String defaultValue) {
		return getPrefs(ctx).getString(key, defaultValue);
	}

	public static void setString(Context ctx, String key, String value) {
		getPrefs(ctx).edit().putString(key, value).commit();
	}
}

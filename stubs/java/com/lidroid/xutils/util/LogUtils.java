/* Stand-in for xUtils 2's LogUtils (com.lidroid.xutils), which no registry serves: logs to logcat. */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    public static void i(String content) {
        Log.i("LogUtils", content);
    }
}

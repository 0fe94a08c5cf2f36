/* Plain stand-in for ShareSDK (cn.sharesdk), which no registry serves; share services are not rebuilt. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}

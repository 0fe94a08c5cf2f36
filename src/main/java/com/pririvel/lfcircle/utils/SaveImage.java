/*
 * Downloads a bitmap with returnBitMap and stores it with saveImageToGallery. saveImageToGallery
 * accepts returnBitMap's result as is and returns false for the null that a failed download gives.
 * Both methods block on network or storage. Saved files are named by the current time in
 * milliseconds and placed under Pictures/lfcircle.
 */
package com.pririvel.lfcircle.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * 保存图片到相册（都是耗时操作，在子线程里调用）
 */
public class SaveImage {

	private static final String DIR_NAME = "lfcircle";

	/**
	 * 下载图片，失败时返回null
	 */
	public static Bitmap returnBitMap(Context ctx, String url) {
		Bitmap bitmap = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any failure, such as a bad URL, a timeout or an HTTP error status, is caught below
			// and leaves bitmap null.
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data that is not an image, which also ends as a null
			// result.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 存成Pictures/lfcircle下的jpg并让相册看到它：
	 * Android 10起经MediaStore写入，之前写文件后通知媒体扫描；返回是否存成
	 */
	public static boolean saveImageToGallery(Context ctx, Bitmap bmp) {
		if (bmp == null) {
			return false;
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
				// From Android 10 the folder is set through RELATIVE_PATH instead of a File path.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + DIR_NAME);
				Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				OutputStream os = ctx.getContentResolver().openOutputStream(uri);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
			} else {
				File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIR_NAME);
				appDir.mkdirs();
				File file = new File(appDir, fileName);
				FileOutputStream fos = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				// Without this scan broadcast, the file only appears in the gallery after a later
				// media scan.
				ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any write failure, including a failed insert or stream, is only logged and reported
			// as false.
			return false;
		}
	}
}

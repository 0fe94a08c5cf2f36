/*
 * Static image-file helpers: checking that external storage is mounted, writing a bitmap as a
 * quality-100 JPEG, reading the EXIF orientation as degrees, and rotating a bitmap. The degree
 * returned by readPictureDegree fits the angle parameter of rotaingImageView, except for its -1
 * result, which means the file could not be read.
 */
package cn.pririvel.lfcircle.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

public class FileUtil {

	/**
	 * 是否有SD卡
	 */
	public static boolean isSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 把图片存成jpg文件
	 */
	public static void saveBitmap(Bitmap bitmap, File file) {
		try {
			// Missing parent directories are created first so the output stream can open; any
			// failure is only printed, and the caller gets no signal.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取图片的旋转角度（EXIF），0/90/180/270；读不了这个文件时返回-1
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			// Any orientation other than the three rotations, including flips and a missing tag,
			// leaves degree at 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return degree;
	}

	/**
	 * 旋转图片，返回旋转后的图片（原图不同时被回收）
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap can return the source instance itself when nothing changes (for example
		// angle 0), so the source is recycled only when a new bitmap came back.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}

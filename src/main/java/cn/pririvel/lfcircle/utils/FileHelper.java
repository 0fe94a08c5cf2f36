/*
 * Shrinks an image file to fit inside maxWidth x maxHeight and re-encodes it as JPEG until the
 * byte count is at most maxSize. A bounds-only decode reads the source size. A sampled decode at a
 * power of two keeps memory low, and an exact scale then gives the target size. A loop lowers
 * quality in steps of 10, and at quality 10 it shrinks the bitmap to 3/4 and starts again from 90.
 */
package cn.pririvel.lfcircle.utils;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileHelper {

	/**
	 * 读取图片，缩放到maxWidth x maxHeight以内（保持宽高比，边界不大于0时不限），
	 * 再压成JPEG，逐步降低质量、仍然太大就再缩小，直到不超过maxSize字节。
	 * 图片读不出来时返回null。
	 */
	public static byte[] pathToByte(String path, int maxHeight, int maxWidth, long maxSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int srcWidth = opts.outWidth;
		int srcHeight = opts.outHeight;
		// A size that is not positive means the bounds decode could not read the file, so null is
		// returned before any pixels are decoded.
		if (srcWidth <= 0 || srcHeight <= 0) {
			return null;
		}
		float scale = 1f;
		if (maxWidth > 0 && srcWidth > maxWidth) {
			scale = (float) maxWidth / srcWidth;
		}
		// Height is checked against the already width-limited size. For example, 4000x3000 with
		// max 1000x500: the width gives 0.25, the height would then be 750 > 500, so scale becomes
		// 500/3000 ≈ 0.167.
		if (maxHeight > 0 && srcHeight * scale > maxHeight) {
			scale = (float) maxHeight / srcHeight;
		}
		// 先按2的幂抽样解码，省内存，再精确缩放
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Doubles the sample size while the sampled bitmap would still be at least the target
		// size. For scale 0.167 it goes 1→2→4 and stops, because 0.167*8 > 1, so a 4000x3000
		// source decodes near 1000x750 before the exact scale to 667x500.
		while (scale * opts.inSampleSize * 2 <= 1f) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		int width = Math.max(1, Math.round(srcWidth * scale));
		int height = Math.max(1, Math.round(srcHeight * scale));
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			bitmap.recycle();
			bitmap = scaled;
		}
		// 逐步降低质量，最低质量还太大就缩小到3/4再从头试
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 90;
		while (true) {
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			// The second condition ends the loop once quality is at its floor and a side is 16 px
			// or less, so the loop always terminates; in that case the returned bytes can still
			// exceed maxSize.
			if (baos.size() <= maxSize || (quality <= 10 && (bitmap.getWidth() <= 16 || bitmap.getHeight() <= 16))) {
				break;
			}
			if (quality > 10) {
				quality -= 10;
			} else {
				Bitmap smaller = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 / 4,
						bitmap.getHeight() * 3 / 4, true);
				bitmap.recycle();
				bitmap = smaller;
				quality = 90;
			}
		}
		bitmap.recycle();
		return baos.toByteArray();
	}
}

/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters; a missing
 * algorithm or charset is rethrown as an unchecked RuntimeException.
 */
package com.pririvel.lfcircle.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密：服务器保存和比对的是密码的MD5（32位小写十六进制）
 */
public class MD5 {

	public static String encode(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff stops sign extension, so byte -1 gives "ff", not "ffffffff",
				// and the padding below turns 0x0A into "0a", not "a".
				String hex = Integer.toHexString(b & 0xff);
				if (hex.length() == 1) {
					sb.append("0");
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}

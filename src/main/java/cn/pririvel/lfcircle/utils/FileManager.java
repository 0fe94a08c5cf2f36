/*
 * Builds storage paths by appending fixed subdirectories to CommonUtil.getRootFilePath(). Each
 * getter checks CommonUtil.hasSDCard(), but both branches return the same string, so the result
 * does not depend on it.
 */
package cn.pririvel.lfcircle.utils;

public class FileManager {
	// 文件路径及其子路径
	public static String path = "cn.android/files/";
	// 录音保存子路径
	private static String audioRecoderPath = "android/audio/recoder/";
	// 接受语音保存子路径
	private static String audioPlayPath = "android/audio/receive/";

	/**
	 * 获取数据文件保存目录
	 */
	public static String getSaveFilePath() {
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + path;
		} else {
			return CommonUtil.getRootFilePath() + path;
		}
	}

	/**
	 * 获取录音的存储目录
	 */
	public static String getAudioRecoderPath() {
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + audioRecoderPath;
		} else {
			return CommonUtil.getRootFilePath() + audioRecoderPath;
		}
	}

	/**
	 * 获取接收的语音存放路径
	 */
	public static String getAudioPlayPath() {
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + audioPlayPath;
		} else {
			return CommonUtil.getRootFilePath() + audioPlayPath;
		}
	}
}

/*
 * Holds the service endpoint strings as static constants read by the app's network calls.
 * NoReadUrl, PaiHangBangURL and NewUrl hold the same address but are separate fields, so changing
 * one leaves the others as they are; the music entry is a base string ending in a slash.
 */
package com.pririvel.lfcircle.utils;

public class URLConstance {
	// 小玲当网址
	public final static String XiaoLingDang = "http://qzappservice.site.example/data.ashx";
	// 未读消息数量(新地址)
	public final static String NoReadUrl = "http://communityservice.site.example/appapi.ashx";
	// 每日签到
	public final static String MeiRiQianDaoURL = "http://activeservice.site.example/frmActive.aspx";
	// 个人资料
	public final static String GeRenZiLiaoURL = "http://accountservice.site.example/app.ashx";
	// 排行榜网址
	public final static String PaiHangBangURL = "http://communityservice.site.example/appapi.ashx";
	// 新的广告url
		public final static String NewUrl = "http://communityservice.site.example/appapi.ashx";
		// 推荐频道
		public final static String FindUrl = "http://h5game.site.example/HandlerApp.ashx";
		// 新音乐接口
		public static final String New_Music_URL = "http://info.app.site.example/song/";
}

/*
 * Holds one person's home page profile as plain string fields, plus nested lists of received props
 * and glory icons. Each Proped carries one name and count, and each Glory carries one image.
 */
package com.pririvel.lfcircle.domain;

import java.util.List;

/**
 * 个人主页资料（001013的返回，字段都在顶层）
 */
public class PersonMainBean {
	public String Usr_head;
	public String Usr_nickname;
	public String Usr_level;
	public String Usr_age;
	/**
	 * 0 男，1 女，2 不显示
	 */
	public String Usr_sex;
	public String Usr_group;
	public String Usr_address;
	public String Usr_abstract;
	public String Usr_bgimg;
	/**
	 * 相对请求里的My_id："0" 不是好友，"1" 是好友
	 */
	public String IsFriend;
	/**
	 * 收到的道具，列表的列表：两项时[0]是炸弹、[1]是鲜花，一项时看P_name
	 */
	public List<List<Proped>> Usr_Proped;
	/**
	 * 荣誉图标，列表的列表，最多6个
	 */
	public List<List<Glory>> Usr_Glory;

	public class Proped {
		public String P_name;
		public String Up_count;
	}

	public class Glory {
		public String G_img;
	}
}

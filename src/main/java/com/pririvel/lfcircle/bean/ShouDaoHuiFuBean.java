/*
 * Holds a list of received comment entries, each with nested parentUser and user objects plus a
 * comment id, theme, floor, time, and parent and own content.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class ShouDaoHuiFuBean {

	public class ShouDaoBean {
		public parentUser parentUser = new parentUser();

		public class parentUser {
			public String UserLeve;
			public String Usernickname;
			public String Userhead;
			public String UserSex;
			public String UserId;

		}

		public user user = new user();

		public class user {
			public String UserLeve;
			public String Usernickname;
			public String Userhead;
			/**
			 * UserSex is an int here but a String in parentUser, so the two are read differently.
			 */
			public int UserSex;
			public String UserId;

		}

		public String C_ID;// 评论ID
		public String C_T_ID;
		public String datetime;
		public String typeLev;
		public String themeName;
		public String C_Th_ID;
		public String postFloor;
		public String parentContent;//話题內容
		public String content;//评论内容

	}

	public ArrayList<ShouDaoBean> list = new ArrayList<ShouDaoBean>();
	public ShouDaoBean ShouDaoBean = new ShouDaoBean();
}

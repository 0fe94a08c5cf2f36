/*
 * Serializable holder for a list of LB records, each with string ids, a title and a nested User.
 */
package com.pririvel.lfcircle.domain;

import java.io.Serializable;
import java.util.List;

public class TopicCollectBean implements Serializable {
	public List<LB> list;
	/**
	 * The list above starts null; this single LB is pre-built.
	 */
	public LB LB=new LB();

	public class LB implements Serializable {
		public String theme;
		public String time;
		public String postsId;
		public String themeId;
		public String isad;
		public String title;
		public User user = new User();

		public class User implements Serializable {
			public String UserLeve;
			public String Userhead;
			public String UserId;
			public String UserSex;
			public String Usernickname;

		}

	}

}

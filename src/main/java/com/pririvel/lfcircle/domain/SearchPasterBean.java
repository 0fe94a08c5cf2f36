/*
 * Holds a list of Search records, each carrying its own user record with all-string fields.
 */
package com.pririvel.lfcircle.domain;

import java.util.List;

public class SearchPasterBean {
	/**
	 * Starts null; only the single Search field is pre-built.
	 */
	public List<Search> list;
	public Search Search = new Search();

	public class Search {
		public String id;
		public String title;
		public String time;
		public String isad;
		public String themeId;
		public String themeName;
		public user user = new user();

		public class user {
			public String UserLeve;
			public String Userhead;
			public String UserId;
			public String UserSex;
			public String Usernickname;

		}
	}
}

/*
 * Holds a list of User records whose UserId and UserSex are ints; the list starts null.
 */
package com.pririvel.lfcircle.domain;

import java.util.List;

public class SearchUserBean {
	public List<User> list;
	public User User = new User();

	public class User {
		public String UserLeve;
		public String Userhead;
		public int UserId;
		public int UserSex;
		public String Usernickname;

	}
}

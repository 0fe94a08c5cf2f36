/*
 * Holds a response code and a list of friend records as public fields.
 */
package com.pririvel.lfcircle.domain;

import java.util.ArrayList;
import java.util.List;

public class FriendListBean {
	public String responseCode;
	/**
	 * Starts empty rather than null.
	 */
	public List<FriendList> list = new ArrayList<FriendList>();
	public FriendList FriendList = new FriendList();

	public class FriendList {
		public String Usr_head;
		public int F_friend;
		public String F_datetime;
		public String Usr_nickname;
		public int F_id;
		public int F_user;

	}
}

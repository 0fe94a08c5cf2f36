/*
 * Public-field holder for a response code and a list of entry records.
 */
package com.pririvel.lfcircle.domain;

import java.util.List;

public class FriendCLListBean {
	public String responseCode;
	/**
	 * Starts null, so readers must check before iterating.
	 */
	public List<CLlist> List;
	public CLlist CLlist = new CLlist();

	public class CLlist {
		public String Lb_sender;
		public String Lb_time;
		public String Lb_content;
		public String Lb_title;
		public String Usr_nickname;
		public String Usr_headLong;
		public String Usr_head;
		public String Ib_id;

	}

}

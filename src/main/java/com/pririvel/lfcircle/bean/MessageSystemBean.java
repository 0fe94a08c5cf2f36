/*
 * Holds a response code and a list of system messages, each with a type, id, content, recipient,
 * title, time, and a group image and name.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class MessageSystemBean {
	public String responseCode;

	public class MessageBean {
		public String Lb_type;//消息类型
		public String Sm_id;//消息ID
		public String  Lb_content;
		public String Lb_recipients;
		public String Lb_title;
		public String Lb_timeord;
		public String Gp_img;//头像地址
		public String Gp_name;//名称
	}

	public ArrayList<MessageBean> List = new ArrayList<MessageBean>();
}

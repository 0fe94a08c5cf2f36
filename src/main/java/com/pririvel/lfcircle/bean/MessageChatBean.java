/*
 * Holds a response code and a list of chat messages, each ChatBean carrying an id, content,
 * recipient, numeric sender, time, title and head.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class MessageChatBean {
	public String responseCode;
	public class ChatBean{
		public String Ib_id;//消息ID
		public String  Lb_content;//消息内容
		public String Lb_recipients;//接收人
		public int Lb_sender;//发送人
		public String Lb_timeord;
		public String Lb_title;
		public String Usr_head;
		@Override
		public String toString() {
			return "ChatBean [Ib_id=" + Ib_id + ", Lb_content=" + Lb_content
					+ ", Lb_recipients=" + Lb_recipients + ", Lb_sender="
					+ Lb_sender + ", Lb_timeord=" + Lb_timeord + ", Lb_title="
					+ Lb_title + ", Usr_head=" + Usr_head + "]";
		}
		
		
	}
	/**
	 * List stays null until it is assigned.
	 */
	public ArrayList<ChatBean> List;
	public ChatBean ChatBean = new ChatBean();
}

/*
 * Serializable holder for a list of LB records, every field of which is a string.
 */
package com.pririvel.lfcircle.domain;

import java.io.Serializable;
import java.util.List;

public class MyTopicBean implements Serializable{
	/**
	 * Null until assigned.
	 */
	public List<LB> list;

	public class LB implements Serializable {
		public String title;
		public String themeid;
		public String num;
		public String id;
		public String content;
		public String good;
		public String isad;
		public String bad;

	}

}

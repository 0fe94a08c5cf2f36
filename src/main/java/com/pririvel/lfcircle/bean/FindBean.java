/*
 * Holds a response code and a list of entries, each with an id, name, image, link, instruction,
 * click count and viewstate.
 */
package com.pririvel.lfcircle.bean;

import java.util.ArrayList;

public class FindBean {
	public String responseCode;

	public class FindContentBean {
		public String Sg_clicknum;
		public String Sg_instruction;
		public String Sg_link;
		public String Sg_id;
		public String Sg_name;
		public String viewstate;
		public String Sg_image;

	}

	/**
	 * Unlike the list in most sibling beans, List starts as null until it is assigned.
	 */
	public ArrayList<FindContentBean> List;
	public FindContentBean FindContentBean = new FindContentBean();
}

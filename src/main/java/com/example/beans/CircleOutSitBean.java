/*
 * Plain data holder: two public lists of the inner LYJ record, whose fields are all public
 * strings.
 */
package com.example.beans;

import java.util.List;

public class CircleOutSitBean {
	LYJ LYJ = new LYJ();

	public List<LYJ> list1;
	public List<LYJ> list2;
	/**
	 * Non-static inner class, so each instance needs an enclosing CircleOutSitBean.
	 */
	public class LYJ{
		public String T_Name;
		public String T_ImgSrc;
		public String T_Type;
		public String T_Num;
		public String T_Details;
		public String T_DateTime;
		public String T_ITTable;
		public String T_CTTable;
		public String T_Isad;
		public String T_ID;
	}
	
}

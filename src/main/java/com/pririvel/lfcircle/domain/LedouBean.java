/*
 * Holds a response code, a UserPoint string and an initially empty list of Details records, each
 * with two int fields.
 */
package com.pririvel.lfcircle.domain;

import java.util.ArrayList;
import java.util.List;

public class LedouBean {
	public String responseCode;
	public String UserPoint;
	public List<Details> List = new ArrayList<Details>();

	public class Details {
		public int Pl_type;
		public int Pl_point;
		public String Pl_time;
		public String Ent_name;

	}
}

/*
 * Holds a response code, a message and four image-record lists as public fields with no methods.
 */
package com.pririvel.lfcircle.domain;

import java.util.ArrayList;
import java.util.List;

public class BackImageBean {
	public String responseCode;
	public String message;
	public data data = new data();

	public class data {
		/**
		 * Each of the four lists starts empty, not null.
		 */
		public List<BI> a = new ArrayList<BI>();
		public List<BI> b = new ArrayList<BI>();
		public List<BI> c = new ArrayList<BI>();
		public List<BI> d = new ArrayList<BI>();
		public BI BI = new BI();

		public class BI {
			public String ub_type;
			public String imgurl;
			public String ub_id;
		}

	}
}

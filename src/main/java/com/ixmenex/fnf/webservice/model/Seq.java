/*
 * Holds a seq string and a typed INFO, with a uids list that starts empty rather than null.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.domain.UsList;

public class Seq<T> {
	public String seq;
	public T INFO;
	public UsList<String> uids = new UsList<>();
	
	public Seq() {
	}
}

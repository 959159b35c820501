/*
 * Extends Sdcs with an int QTY that starts at 0.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.model.Sdcs;

public class SdcsQty<T> extends Sdcs<T> {
	public SdcsQty() {
	}
	public int QTY;
}

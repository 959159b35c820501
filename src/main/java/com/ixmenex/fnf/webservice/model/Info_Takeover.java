/*
 * Holds one order line's style, colour, size and degree codes, int target and actual quantities,
 * and a nested DETAILS list of Ssdcs entries, each wrapping a list of Uid values.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Ssdcs;
import com.ixmenex.common.model.Uid;

public class Info_Takeover {
	public String DT_ORDER;
	public String CD_ORDERSEQ;
	public String CD_STYLE;
	public String CD_COLOR;
	public String CD_SIZE;
	public String CD_STYLEDEGREE;
	public int TARGET_QTY;
	public int QTY;
	public boolean YN_CONFIRM;
	public UsList<Ssdcs<UsList<Uid<String>>>> DETAILS;
}

/*
 * Carries CD_REQUESTBILL, DT_REQUEST and TP_REQUEST with a typed INFO list that is null until set.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.domain.UsList;

public class LabelReqBill<T> {

	public String	CD_REQUESTBILL;
	public String	DT_REQUEST;
	public String	TP_REQUEST;
	public UsList<T>	INFO;
	
	public LabelReqBill() {
		
	}
}

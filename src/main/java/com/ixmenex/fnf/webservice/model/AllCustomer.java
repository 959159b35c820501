/*
 * Holds two CDS lists, FACT and SHOP, each created empty so neither starts null.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.UsList;

public class AllCustomer {
	public UsList<CDS> FACT = new UsList<CDS>();
	public UsList<CDS> SHOP = new UsList<CDS>();
	
}

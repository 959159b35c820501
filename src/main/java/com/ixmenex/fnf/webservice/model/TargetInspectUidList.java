/*
 * Keeps two string lists, TARGET_UIDS and INSPECT_UIDS, each created empty at construction.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.domain.UsList;

public class TargetInspectUidList {
	public UsList<String> TARGET_UIDS = new UsList<String>();
	public UsList<String> INSPECT_UIDS = new UsList<String>();
}

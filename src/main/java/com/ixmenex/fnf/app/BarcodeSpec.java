/*
 * Implements IBarcodeSpec without any checks: is() returns false for every scan, and
 * showErrorToast() does nothing.
 */
package com.ixmenex.fnf.app;

import android.content.Context;

import com.ixmenex.common.utils.code.IBarcodeSpec;

public class BarcodeSpec implements IBarcodeSpec {

	@Override
	public boolean is(String strScan) {
		return false;
	}

	@Override
	public void showErrorToast(Context mContext, String strScan) {
		
	}

}

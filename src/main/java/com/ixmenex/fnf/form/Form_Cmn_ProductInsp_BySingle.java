package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.app.Page;
import com.ixmenex.common.form.Form_Def_Cmn_ProductInsp_BySingle;

/**
 *  단일 바코드/RFID 리딩
 */
@Page(titleRes=R.string.common_insp_single)
public class Form_Cmn_ProductInsp_BySingle extends Form_Def_Cmn_ProductInsp_BySingle {

	/**
	 * BarCode Read
	 * @param barcode - 바코드
	 */
	@Override
	public void onReadBarcode(String barcode) {
		// This delegates unchanged, so barcode and RFID handling are exactly the base form's.
		super.onReadBarcode(barcode);
	}

	/**
	 * RFID Read
	 * @param rfid - RFID
	 */
	@Override
	public boolean onReadRfid(String rfid) {
		return super.onReadRfid(rfid);
	}

	/**
	 * RFID Read Duvetica
	 * @param rfid - RFID
	 */
	@Override
	public boolean onReadRfidDuvetica(String rfid) {
		// Duvetica tags take the regular RFID path and follow the same rules as any other tag.
		return onReadRfid(rfid);
	}
}

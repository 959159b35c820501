package com.ixmenex.fnf.form;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.Page;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.form.Form_Def_Cmn_ProductInsp_ByMulti;
import com.ixmenex.common.model.Info_Null;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;

/**
 *  다중 바코드/RFID 리딩
 */
@Page(titleRes=R.string.common_insp_multi)
public class Form_Cmn_ProductInsp_ByMulti extends Form_Def_Cmn_ProductInsp_ByMulti {

	/**
	 * RFID Code Read
	 * @param rfid - RFID
	 */
	@Override
    public boolean onReadRfid(String rfid) {

		// RFID -> 88 바코드 변환
		String convertBarcode = UsCommon.convertTo88Barcode(rfid);

		// Only 32-character tags whose converted code starts with "88" are accepted; the length
		// check also keeps substring(25, 27) below in range. A rejected tag plays the fail sound
		// and stops the scanner.
		if (rfid.length() != 32 || convertBarcode == null || !convertBarcode.startsWith("88")) {
			UsToast.show(root, R.string.msg_incorrect_code);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
			return false;
		}

		// A tag already held by any row is ignored silently, with no sound and no count change.
		if (mProductList.find(Product.Field.CODE, rfid) != null) {
			return false;
		}

		JsonObject productData = ProductUtil.convertBarcode(convertBarcode);

		// 변환된 상품 정보가 없으면 무시
		if(productData == null || productData.isJsonNull()) return false;

		Product<Info_Null> product = new Product<>(productData);
		// Characters 25–26 of the tag, two hex digits, become the degree.
		product.degree = DefCommon.hexToString(rfid.substring(25, 27));
		product.dm_read = System.currentTimeMillis();

		// 같은 품번/차수 상품이 이미 있으면 그 상품에 합산
		Product<Info_Null> existProduct = mProductList.find(Product.Field.PRODUCT_DEGREE_CODE,
				product.get(Product.Field.PRODUCT_DEGREE_CODE));
		if(existProduct == null) {
			product.dm_read = System.currentTimeMillis();
			mProductList.add(product);
		}else product = existProduct;

		// Quantity counts distinct tags only, so a merged row gains exactly one per new tag.
		if (!product.getCodes().contains(rfid)) {
			product.qty++;
			product.addCode(rfid);
		}
		return mListView.displayObject(product);
	}

	/**
	 * 동일 상품이 없으면 목록에 추가하고, 코드가 없으면 등록
	 * @param product 추가할 상품
	 * @param code 추가할 RFID
	 */
	private void addIfNotExist(Product<Info_Null> product, String code) {
		Product<Info_Null> existProduct = mProductList.find(p -> p.isSscsdIdentical(product));

		if (existProduct != null) {
			if(!existProduct.containsCode(code)) {
				existProduct.addCode(code);
			}
		} else {
			mProductList.add(product);
			mProductList.find(p -> p.equals(product)).addCode(code);
		}
	}

	/**
	 * RFID Code Read
	 * @param rfid - RFID
	 */
	@Override
	public boolean onReadRfidDuvetica(String rfid) {
		// 중복 RFID 차단
		if (mProductList.find(Product.Field.CODE, rfid) != null) {
			// Duplicates are rejected before the length check, so a repeated tag never reaches
			// validation.
			return false;
		}

		// 두베티카 코드 길이가 아니면
		if(!UsCommon.isDuveticaCodeLength(rfid)) return false;

		// The raw tag is the product code, with no barcode conversion or grouping, so each tag is
		// its own row with quantity 1.
		Product product = new Product<>(rfid,"","");
		product.dm_read = System.currentTimeMillis();
		product.addCode(rfid);
		product.qty++;

		mProductList.add(product);

		return mListView.displayObject(product);
	}

	/**
	 * BarCode Read
	 * @param barcode - 바코드
	 */
	@Override
	public void onReadBarcode(String barcode){

	}
}

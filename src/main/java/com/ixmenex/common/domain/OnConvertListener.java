package com.ixmenex.common.domain;

import com.google.gson.JsonObject;

/**
 * <pre>
 * File : OnConvertListener.java
 * Desc : 사용자 정의 convert 함수 (ProductList 에 등록)
 * </pre>
 */
public interface OnConvertListener<T> {

    /**
     * 바코드로 만든 상품을 확인/변경
     * @return 추가할 상품, null 이면 추가하지 않음
     */
    Product<T> onConvertBarcode(String barcode, JsonObject json, Product<T> product);

    /**
     * RFID 로 만든 상품을 확인/변경
     * @return 추가할 상품, null 이면 추가하지 않음
     */
    default Product<T> onConvertRfid(String rfid, Product<T> product) {
        return product;
    }

    /**
     * 조회 결과(json)로 RFID 를 변환한 뒤 호출됨 (product 는 null 일 수 있음)
     */
    default void onAfterConvertRfidByJsonObject(String rfid, JsonObject json, Product<T> product) {
    }
}

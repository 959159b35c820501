/*
 * Public-field record of one request line (shop, order, style, color, size, requested and actual
 * quantities, flags) that carries a typed INFO payload and a product list.
 */
package com.ixmenex.common.model;

import com.ixmenex.common.domain.ProductList;

public class RTBill<T> {

    public String CD_RTBILL;

    public String NO_SEQ;

    public String NO_REQ_DTL;

    public String CD_TSHOP;

    public String TP_ORDER;

    public String DT_ORDER;

    public String CD_STYLE;

    public String CD_COLOR;

    public String CD_SIZE;

    public int QT_REQUEST;

    public int QT_RT;

    public String DT_WORK;

    public String CD_SEASON;

    public String YN_TRANS;

    public boolean YN_DIRECT;

    public boolean YN_RFID;

    /** 상품코드 */
    public String CD_PROD;

    public T INFO;

    /**
     * Created eagerly, so PRODUCTS is non-null on every new instance.
     */
    public ProductList<T> PRODUCTS = new ProductList<>();
}

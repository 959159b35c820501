/*
 * Defines the fixed set of list-view columns that screens can use. Each constant carries a
 * Properties object holding a title string resource, a column width, a header Type and, for some,
 * a START gravity. The constructor fills in Type.NONE where the Properties has no type. The four
 * AbstHeader getters read back from that stored Properties. Type.SUM marks most quantity columns,
 * while CONTROL, Index, the checkbox columns and the TEMP columns each use their own type.
 */
package com.ixmenex.common.form;

import android.view.Gravity;

import com.ixmenex.R;
import com.ixmenex.common.views.listview.AbstHeader;
import com.ixmenex.common.views.listview.Properties;

/**
 * Constants follow declaration order, so ordinal() and values() follow this list, and adding or
 * moving a constant shifts every later position.
 */
public enum DefHeader implements AbstHeader {

    /**
     * -1 is passed where other constants pass a string resource id, so CONTROL, Check and the TEMP
     * columns carry no title resource, and getTitleRes returns -1 for them.
     */
    CONTROL(Properties.build(-1, 80, Type.CONTROL)),

    Index(Properties.build(R.string.header_no, 30, Type.INDEX)),
    Check(Properties.build(-1, 30, Type.CHECKBOX)),
    /**
     * Unlike Check, Check2 carries a title resource.
     */
    Check2(Properties.build(R.string.common_customer_delivery, 30, Type.CHECKBOX)),

    TP_PRODUCT(Properties.build(R.string.header_tp_product, 65)),
    YN_TRANS(Properties.build(R.string.header_yn_trans, 45)),
    DT_TRANS(Properties.build(R.string.common_trans_date, 160)),
    YN_CONFIRM(Properties.build(R.string.header_yn_confirm, 45)),
    TP(Properties.build(R.string.common_tp, 45)),
    /**
     * QTY, QT_TARGET and QT are built with equal title, width and SUM type, so their Properties
     * values match and only the constant differs.
     */
    QTY(Properties.build(R.string.header_qt, 45, Type.SUM)),
    QT_TARGET(Properties.build(R.string.header_qt, 45, Type.SUM)),
    CD_RFIDUID(Properties.build(R.string.header_cd_rfiduid, 150)),
    DS_REMARK(Properties.build(R.string.header_ds_remark, 250)),
    DS_DEGREE(Properties.build(R.string.header_ds_degree, 35)),

    DT_BILL(Properties.build(R.string.header_dt, 85)),
    DT_WORK(Properties.build(R.string.header_dt_work, 85)),
    DT_ORDER(Properties.build(R.string.header_dt_order, 85)),
    /**
     * DT_TARGET reuses DT_ORDER's title and width.
     */
    DT_TARGET(Properties.build(R.string.header_dt_order, 85)),
    DT_START(Properties.build(R.string.header_dt_start, 85)),
    DT_END(Properties.build(R.string.header_dt_end, 85)),

    DS_TRANS(Properties.build(R.string.header_ds_trans_result, 400)),
    /**
     * The START gravity is stored in the same Properties and returned by getGravity; constants
     * without setGravity return whatever Properties holds otherwise.
     */
    CD_BILL(Properties.build(R.string.header_cd_bill, 115).setGravity(Gravity.START)),
    CD_ORDER(Properties.build(R.string.header_cd_order, 115).setGravity(Gravity.START)),
    /**
     * DS_ORDER, DS_BILL, CD_TARGET and CD_ARTICLE reuse the order or bill code titles, so the
     * title alone does not tell these columns apart.
     */
    DS_ORDER(Properties.build(R.string.header_cd_order, 115).setGravity(Gravity.START)),
    DS_BILL(Properties.build(R.string.header_cd_bill, 115).setGravity(Gravity.START)),
    CD_TARGET(Properties.build(R.string.header_cd_order, 115).setGravity(Gravity.START)),
    DS_TARGET(Properties.build(R.string.common_ds_order, 130).setGravity(Gravity.START)),
    DS_ERROR(Properties.build(R.string.header_ds_error, 250).setGravity(Gravity.START)),


    QT_TRANS_TOT(Properties.build(R.string.header_qt_trans_tot, 60, Type.SUM)),
    QT_TRANS_YES(Properties.build(R.string.header_qt_trans_yes, 45, Type.SUM)),
    QT_TRANS_CONFIRM(Properties.build(R.string.header_qt_trans_confirm, 45, Type.SUM)),
    QT_INVEN(Properties.build(R.string.header_qt_inven, 45, Type.SUM)),
    QT_DIFF(Properties.build(R.string.c_header_qt_diff, 45, Type.SUM)),
    QT_TRANS_NO(Properties.build(R.string.header_qt_trans_no, 45, Type.SUM)),
    QT_DELI(Properties.build(R.string.header_qt_delivery, 45, Type.SUM)),
    QT_INSP(Properties.build(R.string.header_qt_insp, 45, Type.SUM)),
    QT_FIX(Properties.build(R.string.c_header_qt_fixed, 45, Type.SUM)),
    QT_PREENT(Properties.build(R.string.header_qt_preent, 45, Type.SUM)),

    CD_PROD(Properties.build(R.string.header_cd_prod, 170).setGravity(Gravity.START)),
    DS_PROD_INFO(Properties.build(R.string.common_product_info, 150).setGravity(Gravity.START)),
    DS_BARCODE(Properties.build(R.string.header_ds_barcode_loc, 150).setGravity(Gravity.START)),
    DS_STYLE(Properties.build(R.string.common_ds_style, 250).setGravity(Gravity.START)),
    TP_WORK(Properties.build(R.string.common_tp_work, 120).setGravity(Gravity.START)),
    DS_WORK(Properties.build(R.string.common_tp_work, 120).setGravity(Gravity.START)),

    CD_DEPART(Properties.build(R.string.header_cd_depart, 45)),
    DS_DEPART(Properties.build(R.string.header_ds_depart, 120)),

    CD_SUPPLIER(Properties.build(R.string.header_cd_supplier, 90)),
    DS_SUPPLIER(Properties.build(R.string.header_ds_supplier, 150)),
    DS_BOXNUM(Properties.build(R.string.header_cd_boxno, 90)),

    QT(Properties.build(R.string.header_qt, 45, Type.SUM)),
    /**
     * Removing a deprecated constant would shift the ordinal of every constant declared after it.
     */
    @Deprecated
    CD_STYLE(Properties.build(R.string.header_cd_style, 100)),
    @Deprecated
    CD_COLOR(Properties.build(R.string.header_cd_color, 35)),
    @Deprecated
    CD_SIZE(Properties.build(R.string.header_cd_size, 35)),
    DS_SIZE(Properties.build(R.string.header_cd_size, 35)),
    DS_SHOP(Properties.build(R.string.common_shop_name, 35)),


    QT_STOCK(Properties.build(R.string.header_qt_stock, 45, Type.SUM)),
    TP_STOCK(Properties.build(R.string.common_tp_inventory, 45)),
    TP_INVENTORY(Properties.build(R.string.common_tp_inventory, 45)),
    CD_WAYBILL(Properties.build(R.string.header_ds_waybill, 130)),
    DS_DELIVERY(Properties.build(R.string.header_delivery_dt, 85)),

    CD_TSHOP(Properties.build(R.string.header_cd_tshop, 30)),
    CD_FSHOP(Properties.build(R.string.header_cd_fshop, 30)),

    CD_CUSTOMER(Properties.build(R.string.common_customer, 30)),
    DS_CUSTOMER(Properties.build(R.string.common_customer, 150)),
    CD_WAREHOUSE(Properties.build(R.string.common_warehouse, 30)),
    DS_WAREHOUSE(Properties.build(R.string.common_warehouse, 150)),

    DS_BOXINFO(Properties.build(R.string.c_header_ds_boxinfo, 85)),
    TP_ASSORT(Properties.build(R.string.c_header_tp_assort, 85)),
    DT_INVENTORY(Properties.build(R.string.header_dt_inventory, 85)),
    CD_ORDERBILL(Properties.build(R.string.header_cd_orderbill, 120)),

    DS_LOCATION(Properties.build(R.string.header_location_num, 110)),

    CD_ASSORT(Properties.build(R.string.header_cd_assort, 75)),
    TP_STATUS(Properties.build(R.string.header_tp_status, 90)),

    TYPE(Properties.build(R.string.common_type, 80)),

    SEASON(Properties.build(R.string.header_season, 80)),

    DT_REQUEST(Properties.build(R.string.common_tp_requestDate, 85)),
    TP_REQUEST(Properties.build(R.string.common_tp_request, 70)),
    CD_REQUESTNUM(Properties.build(R.string.common_cd_requestNum, 80)),
    /**
     * Unlike the other quantity columns, QT_REQUEST is built without SUM, so the constructor gives
     * it Type.NONE.
     */
    QT_REQUEST(Properties.build(R.string.common_qt_request, 50)),

    /**
     * TEMP0 to TEMP9 are built with title and width both -1, so getTitleRes and getWidth return -1
     * for them.
     */
    TEMP0(Properties.build(-1, -1, Type.TEMP)),
    TEMP1(Properties.build(-1, -1, Type.TEMP)),
    TEMP2(Properties.build(-1, -1, Type.TEMP)),
    TEMP3(Properties.build(-1, -1, Type.TEMP)),
    TEMP4(Properties.build(-1, -1, Type.TEMP)),
    TEMP5(Properties.build(-1, -1, Type.TEMP)),
    TEMP6(Properties.build(-1, -1, Type.TEMP)),
    TEMP7(Properties.build(-1, -1, Type.TEMP)),
    TEMP8(Properties.build(-1, -1, Type.TEMP)),
    TEMP9(Properties.build(-1, -1, Type.TEMP)),
    DISPLAY(Properties.build(R.string.common_display, 150)),
    CODE(Properties.build(R.string.common_code, 30)),

    CD_PROD_OPTION(Properties.build(R.string.common_product, 170).setGravity(Gravity.START)),
    DS_PRODUCT(Properties.build(R.string.header_cd_prod, 170).setGravity(Gravity.START)),
    CD_ARTICLE(Properties.build(R.string.header_cd_order, 115).setGravity(Gravity.START)),
    CD_MARGIN(Properties.build(R.string.common_margin, 45)),
    DS_MARGIN(Properties.build(R.string.common_margin, 45)),
    DS_CUST(Properties.build(R.string.common_customer, 150).setGravity(Gravity.START)),
    SEASONAME(Properties.build(R.string.common_season, 100)),
    CLASS(Properties.build(R.string.common_clazz, 80)),
    SCLASS(Properties.build(R.string.common_small, 80)),
    CLRNAME(Properties.build(R.string.common_item, 200)),
    DSSTYLE(Properties.build(R.string.common_product_style, 100)),
    DSCOLOR(Properties.build(R.string.common_product_color, 100)),
    DS_SPEC(Properties.build(R.string.common_product_color_name, 100)),
    ;


    /**
     * Each constant holds the one Properties instance from its initializer; the field is neither
     * final nor private, so code in this package can replace it, and the getters read whatever it
     * holds at call time.
     */
    Properties mProperties;

    /**
     * Runs once per constant during class initialization. Replacing a null type with Type.NONE
     * keeps getType from returning null for columns built with two arguments, as long as the
     * Properties is not changed later. The passed Properties is modified in place before it is
     * stored.
     */
    DefHeader(Properties properties) {
        if (properties.getHeaderType() == null) properties.setHeaderType(Type.NONE);
        this.mProperties = properties;
    }

    /**
     * Like the other three getters, this reads straight from mProperties with no caching, so later
     * changes to that object show up in the result.
     */
    @Override
    public Type getType() {
        return mProperties.getHeaderType();
    }

    @Override
    public int getTitleRes() {
        return mProperties.getTitleRes();
    }

    @Override
    public int getWidth() {
        return mProperties.getWidth();
    }

    @Override
    public int getGravity() {
        return mProperties.getGravity();
    }
}

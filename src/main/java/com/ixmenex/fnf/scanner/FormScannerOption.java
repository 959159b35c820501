/*
 * Lists the scanner screens of each area, each constant carrying a string resource id that it
 * hands back as its title through the AbstFormScannerOption contract. Screens pick a constant, and
 * the shared scanner code reads its title through titleRes().
 */
package com.ixmenex.fnf.scanner;

import com.ixmenex.R;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;

public enum FormScannerOption implements AbstFormScannerOption {
    //cmn
    CMN_PRODUCT_INSP(R.string.scanner_option_title_product_insp),
    /**
     * Several constants reuse one title resource, so code that must tell screens apart compares
     * the constants themselves, never titleRes.
     */
    CMN_PRODUCT_SEARCH(R.string.scanner_option_title_product_search),
    CMN_TAG_ENCODING(R.string.submenu_title_cmn_rfiduid_encode),
    CMN_AUTHENTIC_VERIFICATION(R.string.cmn_authentic_verification),

    //factory
    LABEL_TAKEOVER_REGIST(R.string.scanner_option_title_label_takeover_regist),
    FACT_TAKEOVER_CONFIRM(R.string.scanner_option_title_fact_takeover_confirm),
    FACT_PACKING_REGIST(R.string.scanner_option_title_fact_packing_regist),
    FACT_PACKING_CANCEL(R.string.scanner_option_title_label_takeover_regist),
    FACT_FINISHED_PROD_INSPECTION(R.string.fact_finished_product_inspect),
    //wms
    WMS_ENTER_INSP(R.string.enter_insp),
    WMS_DELETE_LOST_ENTER_BOX(R.string.wms_delete_lost_enter_box),
    WMS_CANCEL_ENTERED_BOX(R.string.wms_cancel_entered_box),

    WMS_ENTRETURN_INSP(R.string.wms_purchase_return_insp),
    WMS_DELIVERY_INSP(R.string.wms_delivery_insp),
    WMS_DELIVERY_INSP_SKIPPING_PACKING(R.string.wsm_delivery_insp_skipping_packing),
    WMS_RETURN_INSP(R.string.return_insp),
    WMS_OTHER_ENTER_INSP(R.string.wms_other_enter_insp),
    WMS_INVENTORY(R.string.scanner_option_title_wms_inventory_inquiry),
    /**
     * Shares its title with WMS_INVENTORY, so both show the same caption.
     */
    WMS_INVENTORY_REGIST_NEW(R.string.scanner_option_title_wms_inventory_inquiry),
    WMS_CHECK_SORTED_BOX(R.string.wms_check_sorted_box),
    WMS_ONLINE_RETURN(R.string.wms_online_return),
    WMS_DISCARD_RFIDUID(R.string.wms_discard_rfiduid),
    //shop
    CMN_REQUEST_LABEL(R.string.shop_label_request),
    CMN_RESPONSE_LABEL(R.string.shop_label_response),
    SHOP_ENTER_INSP(R.string.enter_insp),
    SHOP_RETURN_INSP(R.string.submenu_title_shop_return_regist),   //반품주문
    SHOP_RT_ENTER(R.string.shop_rt_in),    //반품입고등록
    SHOP_RT_DELIVERY(R.string.shop_rt_out),//반품출고등록
    SHOP_SALE_REGIST(R.string.shop_sale_regist),
    SHOP_GROUPSALE_REGIST(R.string.shop_groupsale_regist),
    DFSHOP_SALE_REGIST(R.string.menu_title_tablet_sale_regist),
    DFSHOP_GROUPSALE_REGIST(R.string.shop_tablet_groupsale_regist),
    SHOP_INVENTORY_REGIST(R.string.inventory_inquiry),
    /**
     * Shares its title with SHOP_INVENTORY_REGIST.
     */
    SHOP_INVENTORY_REGIST_NEW(R.string.inventory_inquiry),
    SHOP_PRODUCT_INFO(R.string.shop_product_info),
    SHOP_INVENTORY_INQUIRY(R.string.shop_product_inventory),
    //shop wms 공용
    SHOP_WAREHOUSE_STOCKMOVE(R.string.submenu_title_warehouse_stockmove);
    /**
     * Public and not final, and each constant exists once, so assigning here changes the title
     * everywhere that constant is used.
     */
    public int titleRes;

    /**
     * Enum constructors are implicitly private and run once per constant when the enum class
     * loads.
     */
    FormScannerOption(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * Returns the field as it currently stands, so it reflects any later assignment to titleRes.
     */
    @Override
    public int titleRes() {
        return titleRes;
    }
}

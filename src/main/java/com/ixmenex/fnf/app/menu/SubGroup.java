/*
 * Defines the app's sub-menu groups as enum constants, each holding a title string resource, an
 * icon drawable resource and an ordered list of child menu entries taken from Sub or
 * DefaultActionSub. The constructor copies the varargs children into a list, and the three
 * AbstSubGroup getters hand the title, icon and children back to the menu code. Constants may
 * share titles, icons or even children, so a child can appear in more than one group.
 */
package com.ixmenex.fnf.app.menu;

import com.ixmenex.R;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.DefaultActionSub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum SubGroup implements AbstSubGroup {
    CMN_PRODUCT_INSP(R.string.submenu_title_product_insp, R.drawable.ico_product, Sub.CMN_PRODUCT_INSP),
    CMN_PRODUCT_SEARCH(R.string.submenu_title_product_search, R.drawable.sel_menu_prod_search, Sub.CMN_PRODUCT_SEARCH),
    CMN_AUTHENTIC_VERIFICATION(R.string.cmn_authentic_verification, R.drawable.sel_menu_stock, Sub.CMN_AUTHENTIC_VERIFICATION),
    SHP_DOWNLOAD(R.string.sub_title_download, R.drawable.vector_file_download, Sub.SHP_DOWNLOAD),
    /**
     * SHP_SYSTEM is the largest group, with six DefaultActionSub entries; the order in which the
     * children are passed is the order of the list getSubs returns.
     */
    SHP_SYSTEM(R.string.subgroup_title_shp_system, R.drawable.ico_system,
            DefaultActionSub.CMN_SCANNER_CONNECT,
            DefaultActionSub.CMN_OPTIONS,
            DefaultActionSub.CMN_UploadDb,
            DefaultActionSub.CMN_NOTICE_UPDATE,
            DefaultActionSub.CMN_DELETE_OLD_DATA,
            DefaultActionSub.CMN_PDA_OPERATION_TIME),
    DEVICE_CERTIFICATION(R.string.submenu_title_device_certification, R.drawable.vector_build, DefaultActionSub.DEVICE_CERTIFICATION),
    DUTYFREESHOP_SALE_REGIST(R.string.menu_dutyfreeshop, R.drawable.ico_sell, Sub.DUTYFREESHOP_SALE_REGIST),
    FACT_TAKEOVER_CONFIRM(R.string.scanner_option_title_fact_takeover_confirm, R.drawable.sel_menu_return, Sub.FACT_TAKEOVER_CONFIRM),
    FACT_PACKING_REGIST(R.string.fact_packing_regist, R.drawable.sel_menu_rt_in, Sub.FACT_PACKING_REGIST),
    FACT_PACKING_CANCEL(R.string.fact_packing_cancel, R.drawable.sel_menu_rt_out, Sub.FACT_PACKING_CANCEL),
    FACT_FINISHED_INSPECTION(R.string.fact_finished_product_inspect, R.drawable.sel_menu_sale, Sub.FACT_FINISHED_INSPECTION),
    FACT_INVOICE(R.string.text_invoice_asn, R.drawable.ic_invoice_register, Sub.FACT_INVOICE_DOWNLOAD, Sub.FACT_INVOICE_DELIVERY, Sub.FACT_ASN_DELIVERY),
    FACT_DDP_DELIVERY(R.string.fact_ddp_delivery, R.drawable.ic_ddp_delivery, Sub.FACT_DDP_DELIVERY),
    WMS_ENTER_INSPECTION(R.string.common_inspection, R.drawable.sel_menu_rt_in, Sub.WMS_ENTER_INSP, Sub.WMS_CANCEL_ENTERED_BOX, Sub.WMS_OTHER_ENTER_INSP, Sub.WMS_DELETE_LOST_ENTER_BOX),
    /**
     * WMS_OTHER_ENTER_INSP is also a child of WMS_ENTER_INSPECTION, so the same entry shows up
     * under both groups.
     */
    WMS_DELIVERY_INSPECTION(R.string.common_deli, R.drawable.sel_menu_delivery_insp, Sub.WMS_OTHER_ENTER_INSP, Sub.WMS_DELIVERY_INSP),
    WMS_RETURN_INSPECTION(R.string.common_return, R.drawable.sel_menu_return, Sub.WMS_RETURN_INSP),
    CMN_KILL_TAG(R.string.submenu_title_cmn_kill_tag, R.drawable.sel_menu_bujok, DefaultActionSub.CMN_KILL_TAG),
    /**
     * The three SHOP_INQUIRY variants, like the three SHOP_SALE variants below, share title and
     * icon and differ only in which Sub children they carry.
     */
    SHOP_INQUIRY(R.string.btn_search, R.drawable.sel_menu_delivery_insp, Sub.SHOP_ENTER_INSP_INQUIRY),
    SHOP_INQUIRY_V2(R.string.btn_search, R.drawable.sel_menu_delivery_insp, Sub.SHOP_ENTER_INSP_INQUIRY_V2),
    SHOP_INQUIRY_BACK(R.string.btn_search, R.drawable.sel_menu_delivery_insp, Sub.SHOP_ENTER_INSP_INQUIRY_BACK),
    SHOP_SALE(R.string.common_sale, R.drawable.sel_menu_sale, Sub.SHOP_SALE_REGIST, Sub.SHOP_GROUPSALE_REGIST),
    SHOP_SALE2(R.string.common_sale, R.drawable.sel_menu_sale, Sub.SHOP_SALE_REGIST_V2, Sub.SHOP_GROUPSALE_REGIST_V2),
    SHOP_SALE_BACK(R.string.common_sale, R.drawable.sel_menu_sale, Sub.SHOP_SALE_REGIST_BACK, Sub.SHOP_GROUPSALE_REGIST_BACK),
    SHOP_STOCKMOVE(R.string.submenu_title_warehouse_stockmove, R.drawable.sel_menu_stock, Sub.SHOP_WAREHOUSE_STOCKMOVE);

    int titleRes;
    int iconRes;
    /**
     * This initial list is always replaced in the constructor, so every constant ends up with the
     * list built from its own arguments.
     */
    List<BaseSub> mChilds = new ArrayList<>();

    SubGroup(int titleRes, int iconRes, BaseSub... childs) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        // Copying into a new ArrayList gives a resizable list instead of the fixed-size view
        // Arrays.asList returns over the varargs array.
        this.mChilds = new ArrayList<>(Arrays.asList(childs));
    }

    @Override
    public List<BaseSub> getSubs() {
        // The live list is returned rather than a copy, so a caller that changes it changes this
        // constant's children for every later caller.
        return mChilds;
    }

    @Override
    public int getTitleRes() {
        return titleRes;
    }

    @Override
    public int getIconRes() {
        return iconRes;
    }
}

/*
 * Defines the fixed set of first-level menu entries as enum constants, each binding a form
 * fragment class to a title string resource, an icon drawable resource and, for most entries, a
 * scanner option. Every constant is built by one of two constructors. The getters expose these
 * values through the FormSub and AbstSubGroup interfaces, so menu code can read which fragment to
 * open, which label and icon to show, and which scanner settings to apply. getSubs lets a single
 * entry stand where a group of entries is expected by wrapping the entry in a one-item list. The
 * constants are enum singletons, so every caller reads the same instances and the same field
 * values.
 */
package com.ixmenex.fnf.app.menu;

import com.ixmenex.R;
import com.ixmenex.common.app.AbstSubMenuFragment;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.app.menu.MenuState;
import com.ixmenex.common.form.Form_Def_Cmn_Download;
import com.ixmenex.common.form.Form_Def_Cmn_RfiduidEncode;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.fnf.form.Form_Cmn_Authentic_Verification;
import com.ixmenex.fnf.form.Form_Cmn_ProductInsp;
import com.ixmenex.fnf.form.Form_Cmn_ProductSearch;
import com.ixmenex.fnf.form.Form_Cmn_Request_Label;
import com.ixmenex.fnf.form.Form_Cmn_Response_Label;
import com.ixmenex.fnf.form.Form_Fact_Asn_Delivery;
import com.ixmenex.fnf.form.Form_Fact_DDP_Delivery;
import com.ixmenex.fnf.form.Form_Fact_Finished_Product_Inspection;
import com.ixmenex.fnf.form.Form_Fact_Invoice_Delivery;
import com.ixmenex.fnf.form.Form_Fact_Invoice_Download;
import com.ixmenex.fnf.form.Form_Fact_Packing_Regist;
import com.ixmenex.fnf.form.Form_Fact_Takeover_Confirm;
import com.ixmenex.fnf.form.Form_LabelAndFact_Download;
import com.ixmenex.fnf.form.Form_Label_Takeover_Regist;
import com.ixmenex.fnf.form.Form_Shop_Enter_Inquiry;
import com.ixmenex.fnf.form.Form_Shop_Enter_Insp;
import com.ixmenex.fnf.form.Form_Shop_GroupSale_Regist;
import com.ixmenex.fnf.form.Form_Shop_Inventory_Inquiry;
import com.ixmenex.fnf.form.Form_Shop_Inventory_Regist_New;
import com.ixmenex.fnf.form.Form_Shop_Product_Info;
import com.ixmenex.fnf.form.Form_Shop_RT_Delivery;
import com.ixmenex.fnf.form.Form_Shop_RT_Enter;
import com.ixmenex.fnf.form.Form_Shop_Return_Regist;
import com.ixmenex.fnf.form.Form_Shop_Sale_Regist;
import com.ixmenex.fnf.form.Form_Shop_Warehouse_StockMove;
import com.ixmenex.fnf.form.Form_Tablet_GroupSale_Regist;
import com.ixmenex.fnf.form.Form_Tablet_Sale_Regist;
import com.ixmenex.fnf.form.Form_Tablet_Switch_Mode;
import com.ixmenex.fnf.form.Form_Wms_Cancel_Entered_Box;
import com.ixmenex.fnf.form.Form_Wms_CheckSortedBox;
import com.ixmenex.fnf.form.Form_Wms_Delete_Lost_Enter_Box;
import com.ixmenex.fnf.form.Form_Wms_DeliveryCheck;
import com.ixmenex.fnf.form.Form_Wms_DeliveryInsp;
import com.ixmenex.fnf.form.Form_Wms_Discard_Rfiduid;
import com.ixmenex.fnf.form.Form_Wms_EnterInsp;
import com.ixmenex.fnf.form.Form_Wms_Inventory;
import com.ixmenex.fnf.form.Form_Wms_Inventory_Regist_New;
import com.ixmenex.fnf.form.Form_Wms_Online_ReturnInsp;
import com.ixmenex.fnf.form.Form_Wms_OtherDeliInsp;
import com.ixmenex.fnf.form.Form_Wms_ReturnInsp;
import com.ixmenex.fnf.formV2.Form_Shop_Enter_Inquiry_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Enter_Insp_v2;
import com.ixmenex.fnf.formV2.Form_Shop_GroupSale_Regist_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Inventory_Inquiry_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Product_Info_v2;
import com.ixmenex.fnf.formV2.Form_Shop_RT_Delivery_v2;
import com.ixmenex.fnf.formV2.Form_Shop_RT_Enter_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Return_Regist_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Sale_Regist_v2;
import com.ixmenex.fnf.formV2.Form_Tablet_GroupSale_Regist_v2;
import com.ixmenex.fnf.formV2.Form_Tablet_Sale_Regist_v2;
import com.ixmenex.fnf.formV2.backup.Form_Shop_Enter_Inquiry_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_Enter_Insp_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_GroupSale_Regist_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_Inventory_Inquiry_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_Product_Info_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_RT_Delivery_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_RT_Enter_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_Return_Regist_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_Sale_Regist_Back;
import com.ixmenex.fnf.formV2.backup.Form_Tablet_GroupSale_Regist_Back;
import com.ixmenex.fnf.formV2.backup.Form_Tablet_Sale_Regist_Back;
import com.ixmenex.fnf.scanner.FormScannerOption;

import java.util.ArrayList;
import java.util.List;

/**
 * 1레벨 메뉴(서브메뉴) 클래스
 * <ul>
 * <li>폼클래스 : Form 클래스 타입</li>
 * <li>(필수) 폼타이틀 : 화면에 표시할 타이틀 값 (R.string)</li>
 * <li>(필수) 폼아이콘 이미지 (R.drawable)</li>
 * <li>(선택) 폼 사용할 스캐너 옵션</li>
 * </ul>
 */
public enum Sub implements FormSub, AbstSubGroup {



    /**
     * Constants with a fourth argument go through the four-argument constructor, and getOption
     * returns that scanner option for them. Constants with three arguments go through the
     * three-argument constructor, and getOption returns null for them.
     */
    CMN_PRODUCT_INSP(			Form_Cmn_ProductInsp.class				, R.string.submenu_title_product_insp			, R.drawable.sel_menu_prod			, FormScannerOption.CMN_PRODUCT_INSP			),
    CMN_PRODUCT_SEARCH(			Form_Cmn_ProductSearch.class			, R.string.submenu_title_product_search			, R.drawable.sel_menu_prod_search	, FormScannerOption.CMN_PRODUCT_SEARCH		),
    /**
     * No scanner option is passed here, so mOption stays null for CMN_TAG_ENCODING. The same holds
     * for SHP_DOWNLOAD, LABEL_FACT_DOWNLOAD and CMN_RESPONSE_LABEL just below.
     */
    CMN_TAG_ENCODING(			Form_Def_Cmn_RfiduidEncode.class		, R.string.submenu_title_cmn_rfiduid_encode		, R.drawable.sel_menu_sale			),
    SHP_DOWNLOAD(				Form_Def_Cmn_Download.class				, R.string.sub_title_download					, R.drawable.sel_menu_down			),
    /**
     * Shares its icon with SHP_DOWNLOAD but has its own title resource and form class, so the icon
     * alone does not identify the entry.
     */
    LABEL_FACT_DOWNLOAD(		Form_LabelAndFact_Download.class		, R.string.submenu_title_download				, R.drawable.sel_menu_down			),
    CMN_REQUEST_LABEL(			Form_Cmn_Request_Label.class			, R.string.shop_label_request					, R.drawable.sel_menu_stock			, FormScannerOption.CMN_REQUEST_LABEL			),
    CMN_RESPONSE_LABEL(			Form_Cmn_Response_Label.class			, R.string.shop_label_response					, R.drawable.sel_menu_stock			),
    CMN_AUTHENTIC_VERIFICATION(	Form_Cmn_Authentic_Verification.class	, R.string.cmn_authentic_verification			, R.drawable.sel_menu_stock			, FormScannerOption.CMN_AUTHENTIC_VERIFICATION),



    // =====================================================================================
    // DFSHOP
    // =====================================================================================
    DUTYFREESHOP_SALE_REGIST(		Form_Tablet_Sale_Regist.class				, R.string.menu_title_tablet_sale_regist		, R.drawable.sel_menu_return			, FormScannerOption.DFSHOP_SALE_REGIST),
    /**
     * These DFSHOP options are also passed by the _V2 and _BACK tablet entries further down. One
     * FormScannerOption value can therefore back several menu constants, and an option cannot be
     * mapped back to a single entry.
     */
    DUTYFREESHOP_GROUPSALE_REGIST(	Form_Tablet_GroupSale_Regist.class			, R.string.shop_tablet_groupsale_regist			, R.drawable.sel_menu_sale				, FormScannerOption.DFSHOP_GROUPSALE_REGIST),
    /**
     * Built without a scanner option, so getOption returns null for this entry.
     */
    DUTYFREESHOP_SWICH_MODE(        Form_Tablet_Switch_Mode.class               , R.string.menu_title_tablet_switch_mode            , R.drawable.sel_menu_return            ),


    // =====================================================================================
    // LABEL
    // =====================================================================================
    LABEL_TAKEOVER_REGIST(          Form_Label_Takeover_Regist.class                , R.string.label_takeover_regist                , R.drawable.sel_menu_stock             , FormScannerOption.LABEL_TAKEOVER_REGIST),
    

    // =====================================================================================
    // FACT
    // =====================================================================================
    FACT_TAKEOVER_CONFIRM(          Form_Fact_Takeover_Confirm.class                , R.string.fact_takeover_confirm                , R.drawable.sel_menu_return            , FormScannerOption.FACT_TAKEOVER_CONFIRM),
    FACT_PACKING_REGIST(            Form_Fact_Packing_Regist.class                  , R.string.fact_packing_regist                  , R.drawable.sel_menu_rt_in             , FormScannerOption.FACT_PACKING_REGIST),
    FACT_PACKING_CANCEL(            null                                            , R.string.fact_packing_cancel                  , R.drawable.sel_menu_rt_out            , FormScannerOption.FACT_PACKING_CANCEL),
    /**
     * The option passed here is FACT_FINISHED_PROD_INSPECTION, whose name differs from this
     * constant's name. Code must not look up an option by a menu constant's name().
     */
    FACT_FINISHED_INSPECTION(       Form_Fact_Finished_Product_Inspection.class     , R.string.fact_finished_product_inspect        , R.drawable.sel_menu_stock             , FormScannerOption.FACT_FINISHED_PROD_INSPECTION),

    /**
     * These four FACT entries take no scanner option. Only their form class, title and icon
     * describe them, and getOption returns null.
     */
    FACT_INVOICE_DOWNLOAD(          Form_Fact_Invoice_Download.class                , R.string.fact_invoice_asn_download            , R.drawable.ic_invoice_download        ),
    FACT_INVOICE_DELIVERY(          Form_Fact_Invoice_Delivery.class                , R.string.fact_invoice_delivery                , R.drawable.ic_invoice_register        ),
    FACT_ASN_DELIVERY(              Form_Fact_Asn_Delivery.class                    , R.string.fact_asn_delivery                    , R.drawable.ic_asn_register            ),
    FACT_DDP_DELIVERY(				Form_Fact_DDP_Delivery.class					, R.string.fact_ddp_delivery					, R.drawable.ic_ddp_delivery 			),


    // =====================================================================================
    // WMS
    // =====================================================================================
    WMS_ENTER_INSP(					Form_Wms_EnterInsp.class					, R.string.enter_insp							, R.drawable.sel_menu_delivery_insp	, FormScannerOption.WMS_ENTER_INSP),
    /**
     * Reuses WMS_ENTER_INSP's icon, so it is told apart on screen only by its title resource.
     */
    WMS_DELETE_LOST_ENTER_BOX(		Form_Wms_Delete_Lost_Enter_Box.class		, R.string.wms_delete_lost_enter_box			, R.drawable.sel_menu_delivery_insp	, FormScannerOption.WMS_DELETE_LOST_ENTER_BOX),
    WMS_CANCEL_ENTERED_BOX(			Form_Wms_Cancel_Entered_Box.class			, R.string.wms_cancel_entered_box				, R.drawable.sel_menu_delivery_insp	, FormScannerOption.WMS_CANCEL_ENTERED_BOX),
    WMS_DELIVERY_INSP(				Form_Wms_DeliveryInsp.class					, R.string.wms_delivery_insp					, R.drawable.sel_menu_sale			, FormScannerOption.WMS_DELIVERY_INSP),
    WMS_RETURN_INSP(				Form_Wms_ReturnInsp.class					, R.string.return_insp							, R.drawable.sel_menu_rt_in			, FormScannerOption.WMS_RETURN_INSP),
    WMS_OTHER_ENTER_INSP(			Form_Wms_OtherDeliInsp.class				, R.string.wms_other_enter_insp					, R.drawable.sel_menu_return		, FormScannerOption.WMS_OTHER_ENTER_INSP),
    WMS_INVENTORY(					Form_Wms_Inventory.class					, R.string.inventory_inquiry		            , R.drawable.sel_menu_stock			, FormScannerOption.WMS_INVENTORY),
    /**
     * Has the same title resource and the same scanner option as WMS_INVENTORY; only the form
     * class differs. To tell the two apart, compare the constants themselves or getFragmentClass,
     * not the title or the option.
     */
    WMS_INVENTORY_REGIST_NEW(	    Form_Wms_Inventory_Regist_New.class			, R.string.inventory_inquiry                    , R.drawable.sel_menu_stock			, FormScannerOption.WMS_INVENTORY),
    WMS_CHECK_SORTED_BOX(			Form_Wms_CheckSortedBox.class				, R.string.wms_check_sorted_box					, R.drawable.sel_menu_stock			, FormScannerOption.WMS_CHECK_SORTED_BOX),
    /**
     * The option name WMS_ONLINE_RETURN differs from this constant's name, which again shows that
     * names do not line up one-to-one.
     */
    WMS_ONLINE_RETURN_INSP(			Form_Wms_Online_ReturnInsp.class			, R.string.wms_online_return		            , R.drawable.sel_menu_rt_out		, FormScannerOption.WMS_ONLINE_RETURN),
    WMS_DISCARD_RFIDUID(			Form_Wms_Discard_Rfiduid.class				, R.string.wms_discard_rfiduid					, R.drawable.sel_menu_return		, FormScannerOption.WMS_DISCARD_RFIDUID),
    /**
     * No scanner option, so getOption returns null.
     */
    WMS_DELIVERY_CHECK(				Form_Wms_DeliveryCheck.class				, R.string.sub_title_wms_delivery_check			, R.drawable.menu_delivery_insp			),


    // =====================================================================================
    // SHOP
    // =====================================================================================
    SHOP_ENTER_INSP(				Form_Shop_Enter_Insp.class				    , R.string.enter_insp							, R.drawable.sel_menu_return			, FormScannerOption.SHOP_ENTER_INSP		),
    /**
     * Uses SHOP_RETURN_INSP as its option, a name that differs from the constant
     * SHOP_RETURN_REGIST.
     */
    SHOP_RETURN_REGIST(			    Form_Shop_Return_Regist.class			    , R.string.submenu_title_shop_return_regist	    , R.drawable.sel_menu_return			, FormScannerOption.SHOP_RETURN_INSP	),
    SHOP_RT_ENTER(				    Form_Shop_RT_Enter.class				    , R.string.shop_rt_in							, R.drawable.menu_rt_in				    , FormScannerOption.SHOP_RT_ENTER		),	//RT입고
    SHOP_RT_DELIVERY(			    Form_Shop_RT_Delivery.class					, R.string.shop_rt_out							, R.drawable.menu_rt_out			    , FormScannerOption.SHOP_RT_DELIVERY	), 	//RT출고
    SHOP_SALE_REGIST(			    Form_Shop_Sale_Regist.class					, R.string.shop_sale_regist						, R.drawable.sel_menu_sale				, FormScannerOption.SHOP_SALE_REGIST	),
    SHOP_GROUPSALE_REGIST(		    Form_Shop_GroupSale_Regist.class			, R.string.shop_groupsale_regist				, R.drawable.sel_menu_sale				, FormScannerOption.SHOP_GROUPSALE_REGIST),
    /**
     * Shares the inventory_inquiry title with both WMS inventory entries, so three entries can
     * show the same label.
     */
    SHOP_INVENTORY_REGIST_NEW(	    Form_Shop_Inventory_Regist_New.class		, R.string.inventory_inquiry		            , R.drawable.sel_menu_stock			    , FormScannerOption.SHOP_INVENTORY_REGIST_NEW),
    SHOP_PRODUCT_INFO(			    Form_Shop_Product_Info.class				, R.string.shop_product_info					, R.drawable.sel_menu_stock				, FormScannerOption.SHOP_PRODUCT_INFO	),
    SHOP_INVENTORY_INQUIRY(		    Form_Shop_Inventory_Inquiry.class			, R.string.shop_product_inventory				, R.drawable.sel_menu_stock				, FormScannerOption.SHOP_INVENTORY_INQUIRY),
    /**
     * No scanner option, so getOption returns null. The same applies to the _V2 and _BACK
     * enter-inquiry entries.
     */
    SHOP_ENTER_INSP_INQUIRY(		Form_Shop_Enter_Inquiry.class				, R.string.submenu_title_enter_inspection_inquiry			, R.drawable.sel_menu_delivery_insp), // 입점검수 조회

    /**
     * Each _V2 entry repeats the title, icon and option of its unversioned counterpart above and
     * differs only in the form class. For example, SHOP_ENTER_INSP and SHOP_ENTER_INSP_V2 return
     * equal values from every getter except getFragmentClass.
     */
    SHOP_ENTER_INSP_V2(			    Form_Shop_Enter_Insp_v2.class				, R.string.enter_insp							, R.drawable.sel_menu_return			, FormScannerOption.SHOP_ENTER_INSP),
    SHOP_RETURN_REGIST_V2(	        Form_Shop_Return_Regist_v2.class				, R.string.submenu_title_shop_return_regist		, R.drawable.sel_menu_return			, FormScannerOption.SHOP_RETURN_INSP),
    SHOP_RT_DELIVERY_V2(		    Form_Shop_RT_Delivery_v2.class				, R.string.shop_rt_out							, R.drawable.menu_rt_out			    , FormScannerOption.SHOP_RT_DELIVERY	), 	//RT출고
    SHOP_RT_ENTER_V2(			    Form_Shop_RT_Enter_v2.class					, R.string.shop_rt_in							, R.drawable.menu_rt_in				    , FormScannerOption.SHOP_RT_ENTER		),	//RT입고
    SHOP_SALE_REGIST_V2(		    Form_Shop_Sale_Regist_v2.class				, R.string.shop_sale_regist						, R.drawable.sel_menu_sale				, FormScannerOption.SHOP_SALE_REGIST	),
    SHOP_GROUPSALE_REGIST_V2(	    Form_Shop_GroupSale_Regist_v2.class			, R.string.shop_groupsale_regist				, R.drawable.sel_menu_sale				, FormScannerOption.SHOP_GROUPSALE_REGIST),
    SHOP_ENTER_INSP_INQUIRY_V2(		Form_Shop_Enter_Inquiry_v2.class			, R.string.submenu_title_enter_inspection_inquiry			, R.drawable.sel_menu_delivery_insp), // 입점검수 조회

    /**
     * The only entry in this block with no unversioned or _BACK counterpart. Its form class comes
     * from the same package as the unversioned forms.
     */
    SHOP_WAREHOUSE_STOCKMOVE(		Form_Shop_Warehouse_StockMove.class			, R.string.submenu_title_warehouse_stockmove	, R.drawable.sel_menu_stock				, FormScannerOption.SHOP_WAREHOUSE_STOCKMOVE),
    SHOP_INVENTORY_INQUIRY_V2(		Form_Shop_Inventory_Inquiry_v2.class		, R.string.shop_product_inventory				, R.drawable.sel_menu_stock				, FormScannerOption.SHOP_INVENTORY_INQUIRY),
    SHOP_PRODUCT_INFO_V2(			Form_Shop_Product_Info_v2.class				, R.string.shop_product_info					, R.drawable.sel_menu_stock				, FormScannerOption.SHOP_PRODUCT_INFO	),
    /**
     * DFSHOP_SALE_REGIST is now passed by three constants, counting DUTYFREESHOP_SALE_REGIST and
     * the _BACK entry below. A change to that option affects all three.
     */
    DUTYFREESHOP_SALE_REGIST_V2(	Form_Tablet_Sale_Regist_v2.class			, R.string.menu_title_tablet_sale_regist		, R.drawable.sel_menu_return			, FormScannerOption.DFSHOP_SALE_REGIST),
    DUTYFREESHOP_GROUPSALE_REGIST_V2(Form_Tablet_GroupSale_Regist_v2.class		, R.string.shop_tablet_groupsale_regist			, R.drawable.sel_menu_sale				, FormScannerOption.DFSHOP_GROUPSALE_REGIST),

    // 백업용
    SHOP_ENTER_INSP_BACK(			    Form_Shop_Enter_Insp_Back.class					, R.string.enter_insp							, R.drawable.sel_menu_return			, FormScannerOption.SHOP_ENTER_INSP),
    /**
     * The _BACK entries follow the same pattern: the same title, icon and option as their
     * unversioned and _V2 counterparts, with a different form class.
     */
    SHOP_RETURN_REGIST_BACK(	Form_Shop_Return_Regist_Back.class				, R.string.submenu_title_shop_return_regist		, R.drawable.sel_menu_return				, FormScannerOption.SHOP_RETURN_INSP),
    SHOP_RT_DELIVERY_BACK(		    Form_Shop_RT_Delivery_Back.class				, R.string.shop_rt_out							, R.drawable.menu_rt_out			    , FormScannerOption.SHOP_RT_DELIVERY	), 	//RT출고
    SHOP_RT_ENTER_BACK(			    Form_Shop_RT_Enter_Back.class					, R.string.shop_rt_in							, R.drawable.menu_rt_in				    , FormScannerOption.SHOP_RT_ENTER		),	//RT입고
    SHOP_SALE_REGIST_BACK(		    Form_Shop_Sale_Regist_Back.class				, R.string.shop_sale_regist						, R.drawable.sel_menu_sale				, FormScannerOption.SHOP_SALE_REGIST	),
    SHOP_GROUPSALE_REGIST_BACK(	    Form_Shop_GroupSale_Regist_Back.class			, R.string.shop_groupsale_regist				, R.drawable.sel_menu_sale				, FormScannerOption.SHOP_GROUPSALE_REGIST),

    /**
     * No scanner option here either, matching the other two enter-inquiry entries.
     */
    SHOP_ENTER_INSP_INQUIRY_BACK(	Form_Shop_Enter_Inquiry_Back.class				, R.string.submenu_title_enter_inspection_inquiry			, R.drawable.sel_menu_delivery_insp), // 입점검수 조회

    SHOP_INVENTORY_INQUIRY_BACK(	Form_Shop_Inventory_Inquiry_Back.class			, R.string.shop_product_inventory				, R.drawable.sel_menu_stock				, FormScannerOption.SHOP_INVENTORY_INQUIRY),
    SHOP_PRODUCT_INFO_BACK(			Form_Shop_Product_Info_Back.class				, R.string.shop_product_info					, R.drawable.sel_menu_stock				, FormScannerOption.SHOP_PRODUCT_INFO	),

    /**
     * Repeats the DFSHOP options again, so each DFSHOP option is shared by three menu constants.
     */
    DUTYFREESHOP_SALE_REGIST_BACK(	Form_Tablet_Sale_Regist_Back.class			, R.string.menu_title_tablet_sale_regist		, R.drawable.sel_menu_return			, FormScannerOption.DFSHOP_SALE_REGIST),
    DUTYFREESHOP_GROUPSALE_REGIST_BACK(Form_Tablet_GroupSale_Regist_Back.class		, R.string.shop_tablet_groupsale_regist			, R.drawable.sel_menu_sale				, FormScannerOption.DFSHOP_GROUPSALE_REGIST),





    /**
     * Ends the constant list. Declaration order fixes each constant's ordinal() and the order that
     * values() returns, so reordering or inserting constants changes any iteration or
     * ordinal-based logic that relies on them.
     */
    ;

	String mCd_submenu;
	/**
	 * The wildcard bound means only subclasses of AbstSubMenuFragment can be stored here.
	 * getFragmentClass hands this value to menu code as the screen to open.
	 */
	Class<? extends AbstSubMenuFragment> mFormCls;
	/**
	 * These are Android resource ids from R.string and R.drawable, not text or images. Callers
	 * must resolve them against a Context's resources.
	 */
	int mTitleRes, mIconRes;
	/**
	 * Stays null for every constant built with the three-argument constructor.
	 */
	AbstFormScannerOption mOption;
	MenuState state;

	/**
	 * Leaves mOption at its default of null. getOption then returns null, so callers must handle a
	 * missing scanner option for these entries.
	 */
	Sub(Class<? extends AbstSubMenuFragment> formcls, int titleRes, int iconRes) {
		mFormCls = formcls;
		mTitleRes = titleRes;
		mIconRes = iconRes;
	}

	/**
	 * Identical to the three-argument constructor except that it also stores the scanner option.
	 */
	Sub(Class<? extends AbstSubMenuFragment> formcls, int titleRes, int iconRes, AbstFormScannerOption option) {
		mFormCls = formcls;
		mTitleRes = titleRes;
		mIconRes = iconRes;
		mOption = option;
	}

	/**
	 * Returns a raw Class type, so callers get no compile-time check of the fragment type,
	 * although the field can hold only AbstSubMenuFragment subclasses.
	 */
	@Override
	public Class getFragmentClass() {
		return mFormCls;
	}

	/**
	 * Lets a single entry satisfy AbstSubGroup by acting as a group with exactly one member,
	 * itself. Each call builds a new list, so changes a caller makes to the list do not reach
	 * later calls.
	 */
	@Override
	public List<BaseSub> getSubs() {
		// Uses double-brace initialisation: an anonymous ArrayList subclass whose instance
		// initialiser adds Sub.this. The resulting list has size 1, and its only element is this
		// constant.
		return new ArrayList<BaseSub>(){{
			add(Sub.this);
		}};
	}

	/**
	 * Returns the string resource id, not the title text. Several constants share the same id, so
	 * the title does not identify an entry.
	 */
	@Override
	public int getTitleRes() {
		return mTitleRes;
	}

	/**
	 * Returns the drawable resource id. Many constants share the same icon id, for example
	 * sel_menu_stock.
	 */
	@Override
	public int getIconRes() {
		return mIconRes;
	}

	/**
	 * Returns null for entries declared with three arguments, such as CMN_TAG_ENCODING or
	 * WMS_DELIVERY_CHECK. For the others, it returns the stored FormScannerOption, which can be
	 * shared with other constants.
	 */
	@Override
	public AbstFormScannerOption getOption() {
		return mOption;
	}

	@Override
	public String getSubmenu() {
		return mCd_submenu;
	}

	@Override
	public MenuState state() {
		return state;
	}
}

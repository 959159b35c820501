/*
 * Defines each selectable menu layout as an enum constant. Each constant pairs a title string
 * resource with two ordered item lists: the grouped menu entries and the quick-menu shortcuts. The
 * groups array mixes SubGroup, DefSub and Sub values, and the quick array mixes DefSub, Sub and
 * DefaultActionSub, so those types must implement AbstSubGroup or BaseSub as used. Plain, "2" and
 * "_BACK" constants form families that differ mainly in their download, data-transfer and
 * registration items (_V2 or _BACK variants). Members of a family share one title resource, so the
 * title alone does not tell them apart.
 */
package com.ixmenex.fnf.app.menu;

import com.ixmenex.R;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.DefSub;
import com.ixmenex.common.app.menu.DefaultActionSub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum Main implements AbstMain {
	/**
	 * Six groups and eight quick items; sale, group sale and mode switching appear only in the
	 * quick list, while certification and system settings appear only as groups.
	 */
	DFSHOP	(R.string.menu_dutyfreeshop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD, DefSub.CMN_DATA_TRANS,
					SubGroup.CMN_PRODUCT_INSP, SubGroup.CMN_AUTHENTIC_VERIFICATION, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD, Sub.DUTYFREESHOP_SALE_REGIST, Sub.DUTYFREESHOP_GROUPSALE_REGIST, DefSub.CMN_DATA_TRANS, Sub.CMN_PRODUCT_INSP,
							Sub.DUTYFREESHOP_SWICH_MODE, DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),
	
	/**
	 * Same layout as DFSHOP, with the V2 download, data-transfer and sale registrations; product
	 * inspection and mode switching stay shared with DFSHOP.
	 */
	DFSHOP2	(R.string.menu_dutyfreeshop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD_V2, DefSub.CMN_DATA_TRANS_V2,
					SubGroup.CMN_PRODUCT_INSP, SubGroup.CMN_AUTHENTIC_VERIFICATION, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD_V2, Sub.DUTYFREESHOP_SALE_REGIST_V2, Sub.DUTYFREESHOP_GROUPSALE_REGIST_V2, DefSub.CMN_DATA_TRANS_V2, Sub.CMN_PRODUCT_INSP,
							Sub.DUTYFREESHOP_SWICH_MODE, DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),
			
	/**
	 * Same layout as DFSHOP, with the _BACK download, data-transfer and sale registrations.
	 */
	DFSHOP_BACK	(R.string.menu_dutyfreeshop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD_BACK, DefSub.CMN_DATA_TRANS_BACK,
					SubGroup.CMN_PRODUCT_INSP, SubGroup.CMN_AUTHENTIC_VERIFICATION, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD_BACK, Sub.DUTYFREESHOP_SALE_REGIST_BACK, Sub.DUTYFREESHOP_GROUPSALE_REGIST_BACK, DefSub.CMN_DATA_TRANS_BACK, Sub.CMN_PRODUCT_INSP,
							Sub.DUTYFREESHOP_SWICH_MODE, DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),		
			
	/**
	 * Twelve groups and twelve quick items. Unlike SHOP2 and SHOP_BACK, this quick list ends with
	 * scanner connect and has no CMN_OPTIONS entry, but it does include
	 * Sub.CMN_AUTHENTIC_VERIFICATION.
	 */
	SHOP(R.string.menu_shop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD, 
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL,
					SubGroup.SHOP_INQUIRY, SubGroup.SHOP_SALE, Sub.SHOP_INVENTORY_REGIST_NEW, SubGroup.CMN_AUTHENTIC_VERIFICATION, 
					DefSub.CMN_DATA_TRANS, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD, Sub.CMN_REQUEST_LABEL, Sub.SHOP_ENTER_INSP, Sub.SHOP_RETURN_REGIST,
							Sub.SHOP_RT_ENTER,  Sub.SHOP_RT_DELIVERY, Sub.SHOP_SALE_REGIST,
							DefSub.CMN_DATA_TRANS, Sub.CMN_AUTHENTIC_VERIFICATION, Sub.SHOP_PRODUCT_INFO, Sub.SHOP_INVENTORY_INQUIRY,
							DefaultActionSub.CMN_SCANNER_CONNECT}),
							
	/**
	 * Differs from SHOP by using V2 items, SHOP_SALE2 and SHOP_WAREHOUSE_STOCKMOVE in place of
	 * SHOP_INVENTORY_REGIST_NEW. Its quick list drops authentic verification and adds CMN_OPTIONS,
	 * which keeps twelve items.
	 */
	SHOP2(R.string.menu_shop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD_V2, 
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL,
					SubGroup.SHOP_INQUIRY_V2, SubGroup.SHOP_SALE2, Sub.SHOP_WAREHOUSE_STOCKMOVE, 
					SubGroup.CMN_AUTHENTIC_VERIFICATION, DefSub.CMN_DATA_TRANS_V2, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD_V2, Sub.CMN_REQUEST_LABEL, Sub.SHOP_ENTER_INSP_V2, Sub.SHOP_RETURN_REGIST_V2,
							Sub.SHOP_RT_ENTER_V2, Sub.SHOP_RT_DELIVERY_V2, Sub.SHOP_SALE_REGIST_V2, DefSub.CMN_DATA_TRANS_V2,
							Sub.SHOP_PRODUCT_INFO_V2, Sub.SHOP_INVENTORY_INQUIRY_V2, 
							DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),						
			
	/**
	 * Eleven groups: it has no inventory or stock-move entry between the sale group and authentic
	 * verification.
	 */
	SHOP_BACK(R.string.menu_shop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD_BACK, 
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL,
					SubGroup.SHOP_INQUIRY_BACK, SubGroup.SHOP_SALE_BACK, SubGroup.CMN_AUTHENTIC_VERIFICATION,
					DefSub.CMN_DATA_TRANS_BACK, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD_BACK, Sub.CMN_REQUEST_LABEL, Sub.SHOP_ENTER_INSP_BACK, Sub.SHOP_RETURN_REGIST_BACK,
							Sub.SHOP_RT_ENTER_BACK, Sub.SHOP_RT_DELIVERY_BACK, Sub.SHOP_SALE_REGIST_BACK, DefSub.CMN_DATA_TRANS_BACK,
							Sub.SHOP_PRODUCT_INFO_BACK, Sub.SHOP_INVENTORY_INQUIRY_BACK,
							DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),							
							
	/**
	 * Like SHOP but without any sale group. Its quick list adds entry-inspection inquiry, product
	 * inspection and product search, for eleven items.
	 */
	DIRECT_SHOP(R.string.menu_direct_shop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD,
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL, 
					SubGroup.SHOP_INQUIRY, 
					SubGroup.CMN_AUTHENTIC_VERIFICATION, DefSub.CMN_DATA_TRANS, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD, Sub.SHOP_ENTER_INSP, Sub.SHOP_ENTER_INSP_INQUIRY, Sub.SHOP_RETURN_REGIST, Sub.SHOP_RT_ENTER, Sub.SHOP_RT_DELIVERY,
							DefSub.CMN_DATA_TRANS, Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH,
							DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),
							
	/**
	 * Same eleven-item layout as DIRECT_SHOP, with V2 download, transfer, inspection, return and
	 * RT items.
	 */
	DIRECT_SHOP2(R.string.menu_direct_shop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD_V2,
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL,
					SubGroup.SHOP_INQUIRY_V2, SubGroup.CMN_AUTHENTIC_VERIFICATION,
					DefSub.CMN_DATA_TRANS_V2, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD_V2, Sub.SHOP_ENTER_INSP_V2, Sub.SHOP_ENTER_INSP_INQUIRY_V2,
							Sub.SHOP_RETURN_REGIST_V2, Sub.SHOP_RT_ENTER_V2, Sub.SHOP_RT_DELIVERY_V2,
							DefSub.CMN_DATA_TRANS_V2, Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH,
							DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),						
							
	/**
	 * Same layout as DIRECT_SHOP, with the _BACK counterparts.
	 */
	DIRECT_SHOP_BACK(R.string.menu_direct_shop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD_BACK,
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL, 
					SubGroup.SHOP_INQUIRY_BACK, 
					SubGroup.CMN_AUTHENTIC_VERIFICATION, DefSub.CMN_DATA_TRANS_BACK, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD_BACK, Sub.SHOP_ENTER_INSP_BACK, Sub.SHOP_ENTER_INSP_INQUIRY_BACK, Sub.SHOP_RETURN_REGIST_BACK, Sub.SHOP_RT_ENTER_BACK, Sub.SHOP_RT_DELIVERY_BACK,
							DefSub.CMN_DATA_TRANS_BACK, Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH,
							DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),							
	
	/**
	 * Has no DEVICE_CERTIFICATION group and starts with LABEL_FACT_DOWNLOAD instead of
	 * CMN_DOWNLOAD. The invoice, ASN and DDP quick items come after CMN_OPTIONS, and list order is
	 * preserved exactly as written.
	 */
	FACTORY(R.string.menu_factory,
			new AbstSubGroup[] {Sub.LABEL_FACT_DOWNLOAD, SubGroup.FACT_TAKEOVER_CONFIRM, SubGroup.FACT_PACKING_REGIST,
					SubGroup.FACT_DDP_DELIVERY, Sub.CMN_PRODUCT_INSP, 
					Sub.CMN_PRODUCT_SEARCH, SubGroup.CMN_AUTHENTIC_VERIFICATION, SubGroup.FACT_INVOICE, DefSub.CMN_DATA_TRANS,SubGroup.SHP_SYSTEM},
			new BaseSub[] {	Sub.LABEL_FACT_DOWNLOAD, Sub.FACT_TAKEOVER_CONFIRM, Sub.FACT_PACKING_REGIST,
					DefSub.CMN_DATA_TRANS, Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_TAG_ENCODING,
					DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS, Sub.FACT_INVOICE_DOWNLOAD, 
					Sub.FACT_INVOICE_DELIVERY, Sub.FACT_ASN_DELIVERY, Sub.FACT_DDP_DELIVERY}),
			
	/**
	 * Uses its own title resource and six groups. Request/response label and authentic
	 * verification appear here only as quick items.
	 */
	FACTORY_CHN(R.string.menu_factory_china,
			new AbstSubGroup[] {Sub.LABEL_FACT_DOWNLOAD, Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH,  
					SubGroup.CMN_AUTHENTIC_VERIFICATION, DefSub.CMN_DATA_TRANS,SubGroup.SHP_SYSTEM},
			new BaseSub[] {	Sub.LABEL_FACT_DOWNLOAD, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL, Sub.CMN_TAG_ENCODING, 
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_AUTHENTIC_VERIFICATION, DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),			
			
			
	/**
	 * Keeps the full nine-entry group list but a short six-item quick list: download, return,
	 * transfer, product info, scanner and options.
	 */
	SHOP_PERMANENT(R.string.menu_permanent_shop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD,
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL, SubGroup.CMN_AUTHENTIC_VERIFICATION,
					DefSub.CMN_DATA_TRANS, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD, Sub.SHOP_RETURN_REGIST, DefSub.CMN_DATA_TRANS, Sub.SHOP_PRODUCT_INFO,
								DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),
	
	/**
	 * V2 counterpart of SHOP_PERMANENT with the same nine groups and six quick items.
	 */
	SHOP_PERMANENT2(R.string.menu_permanent_shop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD_V2,
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL, SubGroup.CMN_AUTHENTIC_VERIFICATION,
					DefSub.CMN_DATA_TRANS_V2, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD_V2, Sub.SHOP_RETURN_REGIST_V2, DefSub.CMN_DATA_TRANS_V2, Sub.SHOP_PRODUCT_INFO_V2,
								DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),							
	
	/**
	 * _BACK counterpart of SHOP_PERMANENT with the same shape.
	 */
	SHOP_PERMANENT_BACK(R.string.menu_permanent_shop,
			new AbstSubGroup[] {SubGroup.DEVICE_CERTIFICATION, DefSub.CMN_DOWNLOAD_BACK,
					Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL, 
					SubGroup.CMN_AUTHENTIC_VERIFICATION, DefSub.CMN_DATA_TRANS_BACK, SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD_BACK, Sub.SHOP_RETURN_REGIST_BACK, DefSub.CMN_DATA_TRANS_BACK, Sub.SHOP_PRODUCT_INFO_BACK,
								DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),													
								
	/**
	 * Fifteen groups with no DEVICE_CERTIFICATION, using SubGroup.CMN_PRODUCT_INSP and
	 * SubGroup.CMN_PRODUCT_SEARCH rather than the single Sub entries. Its eleven quick items
	 * include no scanner-connect entry.
	 */
	WMS(R.string.menu_wms,
			new AbstSubGroup[] {DefSub.CMN_DOWNLOAD, SubGroup.CMN_PRODUCT_INSP, SubGroup.CMN_PRODUCT_SEARCH, Sub.CMN_TAG_ENCODING, Sub.WMS_DISCARD_RFIDUID,
					Sub.CMN_REQUEST_LABEL, Sub.CMN_RESPONSE_LABEL,	SubGroup.WMS_ENTER_INSPECTION, SubGroup.WMS_DELIVERY_INSPECTION, Sub.WMS_DELIVERY_CHECK, 
					SubGroup.WMS_RETURN_INSPECTION, Sub.WMS_INVENTORY_REGIST_NEW, SubGroup.CMN_AUTHENTIC_VERIFICATION, DefSub.CMN_DATA_TRANS,SubGroup.SHP_SYSTEM},
			new BaseSub[] {	DefSub.CMN_DOWNLOAD, Sub.CMN_TAG_ENCODING, Sub.WMS_ENTER_INSP, Sub.WMS_DELETE_LOST_ENTER_BOX, Sub.WMS_CANCEL_ENTERED_BOX,
					Sub.WMS_DELIVERY_INSP, Sub.WMS_RETURN_INSP, Sub.WMS_OTHER_ENTER_INSP, Sub.CMN_PRODUCT_INSP, Sub.WMS_DELIVERY_CHECK, 
					DefaultActionSub.CMN_OPTIONS}),
								
	/**
	 * Smallest label layout: four groups and five quick items, with CMN_OPTIONS placed before
	 * product inspection.
	 */
	LABEL(R.string.menu_label,
		new AbstSubGroup[] {Sub.LABEL_FACT_DOWNLOAD, Sub.LABEL_TAKEOVER_REGIST, Sub.CMN_PRODUCT_INSP,SubGroup.SHP_SYSTEM},
		new BaseSub[] {	Sub.LABEL_FACT_DOWNLOAD, Sub.LABEL_TAKEOVER_REGIST, 
				DefaultActionSub.CMN_OPTIONS, Sub.CMN_PRODUCT_INSP, DefaultActionSub.CMN_SCANNER_CONNECT}),
								
	/**
	 * Six groups and six quick items, built around download, tag encoding, product inspection and
	 * search.
	 */
	CS(R.string.menu_cs,
		new AbstSubGroup[] {DefSub.CMN_DOWNLOAD, Sub.CMN_PRODUCT_SEARCH, Sub.CMN_PRODUCT_INSP, Sub.CMN_TAG_ENCODING,  SubGroup.CMN_AUTHENTIC_VERIFICATION,SubGroup.SHP_SYSTEM},
		new BaseSub[] {	DefSub.CMN_DOWNLOAD, Sub.CMN_TAG_ENCODING, Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH,
							 DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),
								
	/**
	 * Only three groups (download, transfer, system). SHOP_INVENTORY_REGIST_NEW and product
	 * inspection/search appear only in the seven-item quick list.
	 */
	SHOP_STOCK(R.string.menu_shop,
			new AbstSubGroup[] {DefSub.CMN_DOWNLOAD, DefSub.CMN_DATA_TRANS, SubGroup.SHP_SYSTEM},
			new BaseSub[] {DefSub.CMN_DOWNLOAD, Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.SHOP_INVENTORY_REGIST_NEW,
					DefSub.CMN_DATA_TRANS, DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),
					
	/**
	 * Same three V2 groups as SHOP_STOCK, but the quick list omits inventory registration, leaving
	 * six items.
	 */
	SHOP_STOCK2(R.string.menu_shop,
			new AbstSubGroup[] {DefSub.CMN_DOWNLOAD_V2, DefSub.CMN_DATA_TRANS_V2, SubGroup.SHP_SYSTEM},
			new BaseSub[] {DefSub.CMN_DOWNLOAD_V2, Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, 
					DefSub.CMN_DATA_TRANS_V2, DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),					
					
	/**
	 * Same shape as SHOP_STOCK under the WMS title, with WMS_INVENTORY_REGIST_NEW as the inventory
	 * quick item.
	 */
	WMS_STOCK(R.string.menu_wms,
			new AbstSubGroup[] {DefSub.CMN_DOWNLOAD, DefSub.CMN_DATA_TRANS, SubGroup.SHP_SYSTEM},
			new BaseSub[] {DefSub.CMN_DOWNLOAD, Sub.CMN_PRODUCT_INSP, Sub.CMN_PRODUCT_SEARCH, Sub.WMS_INVENTORY_REGIST_NEW,
					DefSub.CMN_DATA_TRANS, DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS}),

	/**
	 * Three groups, with SubGroup.CMN_KILL_TAG between download and system; it has four quick
	 * items.
	 */
	WMS_KILL(R.string.menu_wms,
			new AbstSubGroup[] {DefSub.CMN_DOWNLOAD, SubGroup.CMN_KILL_TAG, SubGroup.SHP_SYSTEM},
			new BaseSub[] {DefSub.CMN_DOWNLOAD, Sub.CMN_PRODUCT_INSP, 
					DefaultActionSub.CMN_SCANNER_CONNECT, DefaultActionSub.CMN_OPTIONS});
								
									
	/**
	 * String resource id handed out by getTitleRes(). Several constants hold the same id.
	 */
	int			titleRes;
	/**
	 * Ordered group entries built once per constant in the constructor. Both list fields are
	 * package-private and non-final, so code in this package can replace them.
	 */
	ArrayList<AbstSubGroup> mAryGroup;
	ArrayList<BaseSub> 		mAryQuickMenu;
	
	/**
	 * Runs once per constant during enum initialization. Each array is copied into a new ArrayList
	 * because Arrays.asList alone gives a fixed-size view backed by the array. Element order and
	 * any duplicates are kept, and every constant passes non-null arrays.
	 */
	private Main(int titleRes, AbstSubGroup[] aryGroup, BaseSub[] aryQuickMenu) {
		this.titleRes = titleRes;
		this.mAryGroup = new ArrayList<AbstSubGroup>(Arrays.asList(aryGroup));
		this.mAryQuickMenu = new ArrayList<BaseSub>(Arrays.asList(aryQuickMenu));
	}

	/**
	 * Returns the resource id rather than resolved text, so callers resolve it against their own
	 * resources.
	 */
	@Override
	public int getTitleRes() {
		return titleRes;
	}

	/**
	 * Returns the stored list itself, not a copy. Enum constants are single shared instances, so
	 * any add or remove through this list stays in effect for every later caller of the same
	 * constant.
	 */
	@Override
	public List<AbstSubGroup> getGroups() {
		return mAryGroup;
	}

	/**
	 * Also returns the live quick-menu list, with the same sharing as getGroups().
	 */
	@Override
	public List<BaseSub> getQuickMenus() {
		return mAryQuickMenu;
	}
}

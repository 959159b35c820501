/*
 * Declares the database access for shop, warehouse and factory work as annotated Java interfaces,
 * each turned into a live object by StaticQuery.create and held in a constant above. Every method
 * returns an executer (a SelectExecuter result, InsertExecuter, ModelInsertExecuter,
 * UpdateExecuter or DeleteExecuter) rather than rows or counts, and the caller gets the outcome
 * through that object. Parameters reach columns through @Where (filter keys), @Set (values
 * written), @Offset and @Limit (paging). @QueryInsert, @QueryUpdate and @QueryDelete name the
 * target tables, while @QString marks reads by their query text. Most groups repeat one pattern:
 * master and detail inserts, a transfer list and status over DT_FROM and DT_TO, and an update
 * stamping YN_TRANS, DT_TRANS and DS_TRANS.
 */
package com.ixmenex.fnf.database;

import com.ixmenex.common.database.DeleteExecuter;
import com.ixmenex.common.database.InsertExecuter;
import com.ixmenex.common.database.ModelInsertExecuter;
import com.ixmenex.common.database.SelectExecuter;
import com.ixmenex.common.database.StaticQuery;
import com.ixmenex.common.database.UpdateExecuter;
import com.ixmenex.common.database.anno.Limit;
import com.ixmenex.common.database.anno.Offset;
import com.ixmenex.common.database.anno.QString;
import com.ixmenex.common.database.anno.QueryDelete;
import com.ixmenex.common.database.anno.QueryInsert;
import com.ixmenex.common.database.anno.QueryUpdate;
import com.ixmenex.common.database.anno.Set;
import com.ixmenex.common.database.anno.Where;

import com.ixmenex.fnf.model.ViewRfidStockShop;
import com.ixmenex.fnf.model.ViewRfidStockShopAll;
import com.ixmenex.fnf.model.WmsInventoryDet;

import java.util.List;

/**
 * 정적쿼리 데이터베이스 접근을 위한 접근 객체
 */
public interface StaticQueryService {

  // 전체 쿼리 리스트
  public static final Common COMMON = StaticQuery.create(Common.class);
  /**
   * These constants are implicitly static and final, and reading any one of them initializes the
   * whole interface, so all sixteen create calls run together on first access. An exception thrown
   * by any one create call fails that initialization, and the failure then surfaces from whichever
   * group the code touched first, not only from the group that caused it.
   */
  public static final DfShop_Temp_Sale_Regist DFSHOP_SALE_REGIST = StaticQuery.create(DfShop_Temp_Sale_Regist.class);
  public static final Label_Takeover_Regist LABEL_TAKEOVER_REGIST = StaticQuery.create(Label_Takeover_Regist.class);
  public static final Fact_Takeover_Confirm FACT_TAKEOVER_CONFIRM = StaticQuery.create(Fact_Takeover_Confirm.class);
  public static final Fact_Packing_Regist FACT_PACKING_REGIST = StaticQuery.create(Fact_Packing_Regist.class);
  /**
   * Field names do not always repeat the interface name. SHOP_INVENTORY_REGIST holds a
   * Shop_Inventory, WMS_INVENTORY_REGIST holds a Wms_Inventory, and DFSHOP_SALE_REGIST holds a
   * DfShop_Temp_Sale_Regist. Search by type when tracing callers.
   */
  public static final Shop_Inventory SHOP_INVENTORY_REGIST = StaticQuery.create(Shop_Inventory.class);
  public static final Wms_Inventory WMS_INVENTORY_REGIST = StaticQuery.create(Wms_Inventory.class);
  public static final Shop_Sale_Regist SHOP_SALE_REGIST = StaticQuery.create(Shop_Sale_Regist.class);
  public static final View_Rfid_Stock_Scs VIEW_RFID_STOCK_SCS = StaticQuery.create(View_Rfid_Stock_Scs.class);
  public static final View_If_Rfid_Sa_Stock_Shop VIEW_IF_RFID_SA_STOCK_SHOP = StaticQuery.create(View_If_Rfid_Sa_Stock_Shop.class);
  public static final Stock_Scs STOCK_SCS = StaticQuery.create(Stock_Scs.class);
  public static final Fact_Finished_Product_Inspection FACT_FINISHED_PRODUCT_INSPECTION = StaticQuery.create(Fact_Finished_Product_Inspection.class);
  public static final Fact_Finished_Product_Inspection_Test FACT_FINISHED_PRODUCT_INSPECTION_TEST = StaticQuery.create(Fact_Finished_Product_Inspection_Test.class);
  public static final Fact_Invoice FACT_INVOICE = StaticQuery.create(Fact_Invoice.class);
  public static final Fact_Asn FACT_ASN = StaticQuery.create(Fact_Asn.class);
  public static final Fact_Ddp FACT_DDP = StaticQuery.create(Fact_Ddp.class);


  /*
   * 공통 사용 쿼리
   */
  public interface Common {

    @QString(value = 2131756164)
    SelectExecuter.RetObject getProductByConvertedBarcodeWithRFID(@Where("DS_BARCODE") String anyBarcode);

    @QString(value = 2131756163)
    SelectExecuter.RetObject getProductByConvertedBarcode(@Where("DS_BARCODE") String anyBarcode);

    /**
     * Four filters narrow the product list: CD_YEAR, CD_SEASON, CD_ITEM and a free search text.
     * The argument named setStyle feeds DS_SEARCH, not a style column, so pass the search text
     * there.
     */
    @QString(value = 2131756175)
    SelectExecuter.RetArray getProductByBrandYearSeason(@Where("CD_YEAR") String year, @Where("CD_SEASON") String season, @Where("CD_ITEM") String item, @Where("DS_SEARCH") String setStyle);

    /**
     * Lists the code master entries of one CD_CODETYPE as an array result. This is the only lookup
     * in Common keyed by type rather than by product.
     */
    @QString(value = 2131756158)
    SelectExecuter.RetArray getCodeMstByType(@Where("CD_CODETYPE") String type);

  }

  /**
   * Temporary shop sale bills, kept as one master row in SHOP_TEMP_SALE_REGIST_MST and detail rows
   * in SHOP_TEMP_SALE_REGIST_DET. Both are keyed by DT_BILL and CD_BILL. The inserts write a bill,
   * and the update methods record what the transfer returned.
   */
  public interface DfShop_Temp_Sale_Regist {

    /**
     * YN_TRANS is a primitive boolean here, so callers must always pass true or false.
     * getTransList below takes a Boolean that can also be null.
     */
    @QString(value = 2131756295)
    SelectExecuter.RetArray getMasters(@Where("DT_BILL") String dateBill, @Where("YN_TRANS") boolean isAll);

    @QString(value = 2131756293)
    SelectExecuter.RetArray getDetailsOfBillNumber(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    /**
     * One delete names both the master and the detail table under the same DT_BILL and CD_BILL
     * pair, so a bill's header and lines are removed by one executer.
     */
    @QueryDelete(table = { "SHOP_TEMP_SALE_REGIST_MST", "SHOP_TEMP_SALE_REGIST_DET" })
    DeleteExecuter delete(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    /**
     * ynTrans is a boxed Boolean, so null is a legal argument here, unlike the primitive isAll
     * taken by getMasters and getTransListWithSaleType.
     */
    @QString(value = 2131756296)
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") Boolean ynTrans);

    /**
     * Adds TP_SALE and CD_BILL filters to the date range of getTransList. It takes YN_TRANS as the
     * primitive boolean isAll, so this overload of the filter can never receive null.
     */
    @QString(value = 2131756297)
    SelectExecuter.RetArray getTransListWithSaleType(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") boolean isAll, @Where("TP_SALE") String type, @Where("CD_BILL") String billnum);

    /**
     * Returns a single RetObject for the DT_FROM to DT_TO range. The list methods above return
     * arrays over the same range.
     */
    @QString(value = 2131756298)
    SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo);

    @QueryInsert(table = "SHOP_TEMP_SALE_REGIST_MST")
    InsertExecuter insertMaster(InsertExecuter.OnParamSetter dto);

    @QueryInsert(table = "SHOP_TEMP_SALE_REGIST_DET")
    InsertExecuter insertDetail(InsertExecuter.OnParamSetter dto);


    /**
     * Writes the server bill number, YN_TRANS, DT_TRANS and DS_TRANS onto one master chosen by
     * DT_BILL and CD_BILL. CD_COMPANY, CD_DEPART and CD_CUSTOMER also take part in matching
     * through whereEqual, but they have no parameter here, so the caller does not pass them.
     */
    @QueryUpdate(table = "SHOP_TEMP_SALE_REGIST_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER" })
    UpdateExecuter updateTransMst(@Set("CD_SERVERBILL") String servertbill, @Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Where("DT_BILL") String billDate, @Where("CD_BILL") String cdBill);


    // 마스터의 전송 여부만 갱신
    @QueryUpdate(table = "SHOP_TEMP_SALE_REGIST_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER" })
    UpdateExecuter updateTransMstErrorSale(@Set("YN_TRANS") boolean ynTrans, @Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);


    /**
     * The detail-side partner of updateTransMst. It writes the server bill number onto the detail
     * rows under the same DT_BILL and CD_BILL keys and the same whereEqual columns, so one bill's
     * header and lines can carry the same number.
     */
    @QueryUpdate(table = "SHOP_TEMP_SALE_REGIST_DET", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER" })
    UpdateExecuter updateTransDet(@Set("CD_SERVERBILL") String servertbill, @Where("DT_BILL") String billDate, @Where("CD_BILL") String cdBill);

    @QueryUpdate(table = "SHOP_TEMP_SALE_REGIST_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER" })
    UpdateExecuter updateDeleteMst(@Set("CD_SERVERBILL") String cdServerbill, @Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Where("DT_BILL") String billDate, @Where("CD_BILL") String cdBill,
        @Where("CD_SERVERBILL") String servertbill);

    /**
     * servertbillValue is written and servertbillWhere is matched on the same CD_SERVERBILL
     * column. The detail rows of the bill therefore change only while they still hold the old
     * number, mirroring updateDeleteMst.
     */
    @QueryUpdate(table = "SHOP_TEMP_SALE_REGIST_DET", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER" })
    UpdateExecuter updateDeleteDet(@Set("CD_SERVERBILL") String servertbillValue, @Where("DT_BILL") String billDate, @Where("CD_BILL") String cdBill, @Where("CD_SERVERBILL") String servertbillWhere);

    @QString(value = 2131756294)
    SelectExecuter.RetArray getErrorTransCheck();

  }

  /**
   * Label takeover targets in LABEL_TAKEOVER_REGIST_TARGET. There are two reads at different
   * levels of detail and one transfer flag update.
   */
  public interface Label_Takeover_Regist {

    /**
     * Five keys narrow the targets to one product line of an order: CD_ORDERSEQ, CD_STYLEDEGREE,
     * DT_ORDER, CD_COLOR and CD_SIZE.
     */
    @QString(value = 2131756260)
    SelectExecuter.RetArray getTargets(@Where("CD_ORDERSEQ") String cdOrderseq, @Where("CD_STYLEDEGREE") String cdStyledegree, @Where("DT_ORDER") String dtOrder, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize);

    /**
     * A coarser read keyed only by CD_STYLE and DT_ORDER, with no colour or size.
     */
    @QString(value = 2131756261)
    SelectExecuter.RetArray getTargetsOverview(@Where("CD_STYLE") String cdStyle, @Where("DT_ORDER") String dtOrder);

    @QueryUpdate(table = "LABEL_TAKEOVER_REGIST_TARGET", whereEqual = { "CD_COMPANY", "CD_DEPART" })
    UpdateExecuter updateLabelTakeoverRegist(@Set("YN_TRANS") String ynTrans, @Where("CD_STYLEDEGREE") String cdStyledegree, @Where("DT_ORDER") String dtOrder, @Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor,
        @Where("CD_SIZE") String cdSize, @Where("NO_SEQ") String noSeq, @Where("CD_LABELSHOP") String cdLabelShop);

  }

  /**
   * Factory takeover confirmations written to FACT_TAKEOVER_CONFIRM_MST, with reads of the targets
   * behind them and the usual transfer list and status.
   */
  public interface Fact_Takeover_Confirm {

    /**
     * The whole search is one free text value bound to DS_SEARCH.
     */
    @QString(value = 2131756326)
    SelectExecuter.RetArray getTakeoverTargetMasters(@Where("DS_SEARCH") String terms);

    @QString(value = 2131756325)
    SelectExecuter.RetArray getTakeoverTargetDetails(@Where("CD_BILL") String cdTarget, @Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize);

    /**
     * cdStyleColor goes to CD_STYLEDEGREE, and YnConfirm, a primitive boolean, goes to YN_CONFIRM.
     * The confirmation filter therefore always has a value.
     */
    @QString(value = 2131756324)
    SelectExecuter.RetArray getDetails(@Where("CD_STYLEDEGREE") String cdStyleColor, @Where("CD_PROD") String cdProd, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize, @Where("YN_CONFIRM") boolean YnConfirm);

    @QueryInsert(table = "FACT_TAKEOVER_CONFIRM_MST")
    InsertExecuter insert(InsertExecuter.OnParamSetter dto);

    /**
     * Removes the confirm rows of one CD_STYLEDEGREE, style, colour and size. There is no DT_ORDER
     * key here, unlike alreadyConfirmTakeoverTarget.
     */
    @QueryDelete(table = "FACT_TAKEOVER_CONFIRM_MST")
    DeleteExecuter delete(@Where("CD_STYLEDEGREE") String cdTarget, @Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize);

    /**
     * The whereEqual list here is wider than in the shop groups. It adds DS_MACHINE and CD_USER to
     * CD_COMPANY, CD_DEPART and CD_CUSTOMER, and none of these five are parameters.
     */
    @QueryUpdate(table = "FACT_TAKEOVER_CONFIRM_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "DS_MACHINE", "CD_CUSTOMER", "CD_USER" })
    UpdateExecuter updateTransFromConfirmMaster(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Where("CD_STYLEDEGREE") String cdTarget, @Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor,
        @Where("CD_SIZE") String cdSize);

    @Deprecated
    @QueryUpdate(table = "FACT_TAKEOVER_CONFIRM_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "DS_MACHINE", "CD_CUSTOMER", "CD_USER" })
    UpdateExecuter updateRegistFromConfirmMaster(@Set("DT_CONFIRM") String dateConfirm, @Set("YN_CONFIRM") boolean ynConfirm, @Where("NO_SEQ") String seq, @Where("DT_ORDER") String dateOrder);

    /**
     * Returns a RetBoolean, a yes or no result over CD_STYLEDEGREE, DT_ORDER, CD_COLOR and
     * CD_SIZE, keyed by order date rather than by style as delete is.
     */
    @QString(value = 2131756329)
    SelectExecuter.RetBoolean alreadyConfirmTakeoverTarget(@Where("CD_STYLEDEGREE") String cdTarget, @Where("DT_ORDER") String dateOrder, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize);


    /**
     * YN_TRANS is the primitive boolean isAll here, where other groups' getTransList take a
     * Boolean.
     */
    @QString(value = 2131756327)
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") boolean isAll);

    @QString(value = 2131756328)
    SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo);

  }

  /**
   * Packing inspection data in FACT_DELIVERY_INSP_MST and FACT_DELIVERY_INSP_DET, with packing
   * targets in FACT_DELIVERY_TARGET_DET. Reads here are keyed by DT_ENTER, CD_BILL and CD_ASSORT.
   */
  public interface Fact_Packing_Regist {

    @QString(value = 2131756320)
    SelectExecuter.RetArray getPackingList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo);

    /**
     * getDetails and getMaster below share the DT_ENTER, CD_BILL and CD_ASSORT key. One returns an
     * array of lines, the other a single master object.
     */
    @QString(value = 2131756317)
    SelectExecuter.RetArray getDetails(@Where("DT_ENTER") String dateEnter, @Where("CD_BILL") String cdBill, @Where("CD_ASSORT") String cdAssort);

    @QString(value = 2131756318)
    SelectExecuter.RetObject getMaster(@Where("DT_ENTER") String dateEnter, @Where("CD_BILL") String cdBill, @Where("CD_ASSORT") String cdAssort);

    /**
     * getSolidInfo, getMixInfo and getAssortInfo all take CD_ASSORT and CD_BILL. Only getMixInfo
     * also needs DS_DEGREE, and its argument order puts that in the middle.
     */
    @QString(value = 2131756321)
    SelectExecuter.RetArray getSolidInfo(@Where("CD_ASSORT") String cdAssort, @Where("CD_BILL") String cdBill);

    @QString(value = 2131756319)
    SelectExecuter.RetArray getMixInfo(@Where("CD_ASSORT") String cdAssort, @Where("DS_DEGREE") String dsDegree, @Where("CD_BILL") String cdBill);

    @QString(value = 2131756316)
    SelectExecuter.RetArray getAssortInfo(@Where("CD_ASSORT") String cdAssort, @Where("CD_BILL") String cdBill);

    /**
     * There are three inserts, one per table: master, details and targets. Each takes its column
     * values from the caller's OnParamSetter.
     */
    @QueryInsert(table = "FACT_DELIVERY_INSP_MST")
    InsertExecuter insertMaster(InsertExecuter.OnParamSetter dto);

    @QueryInsert(table = "FACT_DELIVERY_INSP_DET")
    InsertExecuter insertDetails(InsertExecuter.OnParamSetter dto);

    @QueryInsert(table = "FACT_DELIVERY_TARGET_DET")
    InsertExecuter insertTargets(InsertExecuter.OnParamSetter dto);

    /**
     * Stamps the transfer fields on the master only, keyed by DT_BILL, CD_BILL and DT_ENTER, while
     * the deletes key on DT_ENTER and CD_BILL.
     */
    @QueryUpdate(table = "FACT_DELIVERY_INSP_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER" })
    UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("DT_ENTER") String dateEnter);

    /**
     * Target rows also need CD_ASSORT besides DT_ENTER and CD_BILL, so one call removes the
     * targets of a single assortment.
     */
    @QueryDelete(table = "FACT_DELIVERY_TARGET_DET")
    DeleteExecuter deleteTargets(@Where("DT_ENTER") String dateEnter, @Where("CD_BILL") String cdBill, @Where("CD_ASSORT") String cdAssort);

    /**
     * FACT_DELIVERY_TARGET_DET is not in this table list. Removing a whole packing therefore needs
     * deleteTargets as well, or target rows stay behind.
     */
    @QueryDelete(table = { "FACT_DELIVERY_INSP_MST", "FACT_DELIVERY_INSP_DET" })
    DeleteExecuter delete(@Where("DT_ENTER") String dateEnter, @Where("CD_BILL") String cdBill);

    /**
     * ynTrans is a Boolean here and can be null. The filtered variant below adds TP_ASSORT,
     * CD_STYLE and CD_BILL to the same range.
     */
    @QString(value = 2131756322)
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") Boolean ynTrans);

    @QString(value = 2131756323)
    SelectExecuter.RetArray getTransListWithStyleCodeBoxBarcode(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") Boolean ynTrans, @Where("TP_ASSORT") String tpAssort, @Where("CD_STYLE") String cdStyle, @Where("CD_BILL") String cdBill);


  }

  /**
   * Shop inventory counts in SHOP_INVENTORY_MST and SHOP_INVENTORY_DET, keyed by DT_BILL and
   * CD_BILL. CD_SHOP is added for the deletes and the transfer update.
   */
  public interface Shop_Inventory {

    @QString(value = 2131756266)
    SelectExecuter.RetArray getLocalSeqList(@Where("DT_BILL") String dateBill);

    @QString(value = 2131756265)
    SelectExecuter.RetArray getDetail(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);


    /**
     * delete clears both tables for one bill and shop. deleteMaster below clears only the master
     * and leaves the detail rows in place.
     */
    @QueryDelete(table = { "SHOP_INVENTORY_MST", "SHOP_INVENTORY_DET" })
    DeleteExecuter delete(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_SHOP") String cdShop);

    @QueryDelete(table = "SHOP_INVENTORY_MST")
    DeleteExecuter deleteMaster(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_SHOP") String cdShop);

    @QString
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo);

    @QString(value = 2131756270)
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") Boolean ynTrans);

    /**
     * Adds CD_BILL to the range and takes YN_TRANS as the primitive boolean isAll, so this filter
     * always has a value.
     */
    @QString(value = 2131756271)
    SelectExecuter.RetArray getTransListByBoxNum(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") boolean isAll, @Where("CD_BILL") String billnum);

    @QString(value = 2131756272)
    SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo);

    @QueryInsert(table = "SHOP_INVENTORY_MST")
    InsertExecuter insertMaster(InsertExecuter.OnParamSetter dto);

    @QueryInsert(table = "SHOP_INVENTORY_DET")
    InsertExecuter insertDetail(InsertExecuter.OnParamSetter dto);

    /**
     * Stamps YN_TRANS, DT_TRANS and DS_TRANS on one master, picked by DT_BILL, CD_BILL and CD_SHOP
     * together with the whereEqual company and department.
     */
    @QueryUpdate(table = "SHOP_INVENTORY_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_SHOP" })
    UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_SHOP") String cdShop);

    /**
     * Both existence checks, this one and existTransedMaster, take the same DT_BILL and CD_BILL
     * key and return RetBoolean. They differ only in the query text behind them.
     */
    @QString
    SelectExecuter.RetBoolean existSavedMaster(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString
    SelectExecuter.RetBoolean existTransedMaster(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    /**
     * Finds one detail line by the bill key plus the full product key: style, colour, size and
     * CD_UID.
     */
    @QString(value = 2131756262)
    SelectExecuter.RetObject findDetail(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize, @Where("CD_UID") String cdUid);

    @QString(value = 2131756274)
    SelectExecuter.RetArray selectAll(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    /**
     * The TypeZ variants add ORDDATE and ORDNUM to the bill key. The filterd variants run a
     * different query over the same keys. Each paged list below has a total here with the same
     * keys minus paging.
     */
    @QString(value = 2131756275)
    SelectExecuter.RetObject total(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString(value = 2131756276)
    SelectExecuter.RetObject totalTypeZ(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("ORDDATE") String orddate, @Where("ORDNUM") String ordnum);

    @QString(value = 2131756254)
    SelectExecuter.RetObject filterdTotal(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString(value = 2131756255)
    SelectExecuter.RetObject filterdTotalTypeZ(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("ORDDATE") String orddate, @Where("ORDNUM") String ordnum);

    /**
     * Paged read. OFFSET and LIMIT are Integer, so null is a legal argument. For example, offset
     * 40 with limit 20 asks for rows 41 to 60, the third page of 20.
     */
    @QString(value = 2131756263)
    SelectExecuter.RetArray findBy(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Offset("OFFSET") Integer offset, @Limit("LIMIT") Integer limit);

    /**
     * Same paging as findBy, plus ORDDATE and ORDNUM. The filterd versions below mirror this pair
     * with another query text.
     */
    @QString(value = 2131756264)
    SelectExecuter.RetArray findByTypeZ(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("ORDDATE") String orddate, @Where("ORDNUM") String ordnum, @Offset("OFFSET") Integer offset, @Limit("LIMIT") Integer limit);

    @QString(value = 2131756252)
    SelectExecuter.RetArray filterdFindBy(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Offset("OFFSET") Integer offset, @Limit("LIMIT") Integer limit);

    @QString(value = 2131756253)
    SelectExecuter.RetArray filterdFindByTypeZ(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("ORDDATE") String orddate, @Where("ORDNUM") String ordnum, @Offset("OFFSET") Integer offset, @Limit("LIMIT") Integer limit);

    /**
     * Reads the working lines of one bill as an array.
     */
    @QString(value = 2131756273)
    SelectExecuter.RetArray getWorkDetail(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    /**
     * Order lookups: first a list by date range and search text, then one order's lines by
     * DT_ORDER and CD_ORDER, where YN_RFID is a Boolean that may be null.
     */
    @QString
    SelectExecuter.RetArray getOrderList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("DS_SEARCH") String dsTerm);

    @QString
    SelectExecuter.RetArray getOrderDetail(@Where("DT_ORDER") String dateOrder, @Where("CD_ORDER") String cdOrder, @Where("YN_RFID") Boolean ynRfid);

    /**
     * A yes or no result for one order, keyed by DT_ORDER and CD_ORDER only, with no bill date.
     */
    @QString
    SelectExecuter.RetBoolean isUsingOrder(@Where("DT_ORDER") String dateOrder, @Where("CD_ORDER") String cdOrder);

    /**
     * getNewLocalSeq needs only DT_BILL. getMaxLocalSeq below narrows to one order on that bill
     * date.
     */
    @QString(value = 2131756269)
    SelectExecuter.RetObject getNewLocalSeq(@Where("DT_BILL") String dateBill);

    @QString(value = 2131756267)
    SelectExecuter.RetObject getMaxLocalSeq(@Where("DT_BILL") String dateBill, @Where("DT_ORDER") String dateOrder, @Where("CD_ORDER") String cdOrder);

    /**
     * A master can be found either by order, with DT_BILL, DT_ORDER, CD_ORDER and YN_RFID, or by
     * bill with getMasterByBill.
     */
    @QString
    SelectExecuter.RetObject getMasterByOrder(@Where("DT_BILL") String dateBill, @Where("DT_ORDER") String dateOrder, @Where("CD_ORDER") String cdOrder, @Where("YN_RFID") Boolean ynRfid);

    @QString
    SelectExecuter.RetObject getMasterByBill(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString
    SelectExecuter.RetArray getInspectedMasterList(@Where("DT_BILL") String dateBill);

    @QueryUpdate(table = "SHOP_INVENTORY_DET")
    UpdateExecuter updateDetail(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize, @Where("CD_UID") String cdUid,
        @Set("QTY") Integer qty);

    /**
     * Reads one value for the bill as a RetObject, keyed by DT_BILL and CD_BILL.
     */
    @QString(value = 2131756268)
    SelectExecuter.RetObject getMaxNoLine(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

  }

  /**
   * Follows Shop_Inventory closely over WMS_INVENTORY_MST and WMS_INVENTORY_DET, with CD_WAREHOUSE
   * where Shop_Inventory uses CD_SHOP. It also adds getLocalBill and the model-based detail writes
   * at the end.
   */
  public interface Wms_Inventory {

    @QString(value = 2131756283)
    SelectExecuter.RetArray getLocalSeqList(@Where("DT_BILL") String dateBill);

    @QString(value = 2131756282)
    SelectExecuter.RetArray getDetail(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    /**
     * Clears the master and detail of one bill and warehouse. deleteMaster below touches the
     * master alone, and deleteWmsInventoryDets the details alone.
     */
    @QueryDelete(table = { "WMS_INVENTORY_MST", "WMS_INVENTORY_DET" })
    DeleteExecuter delete(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_WAREHOUSE") String cdWarehouse);

    @QueryDelete(table = "WMS_INVENTORY_MST")
    DeleteExecuter deleteMaster(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_WAREHOUSE") String cdWarehouse);

    @QString
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo);

    /**
     * Unlike the Shop_Inventory overload, the three-argument form here takes a primitive boolean,
     * so it cannot receive null.
     */
    @QString(value = 2131756287)
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") boolean isAll);

    @QString(value = 2131756288)
    SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo);

    @QueryInsert(table = "WMS_INVENTORY_MST")
    InsertExecuter insertMaster(InsertExecuter.OnParamSetter dto);

    @QueryInsert(table = "WMS_INVENTORY_DET")
    InsertExecuter insertDetail(InsertExecuter.OnParamSetter dto);

    @QueryUpdate(table = "WMS_INVENTORY_MST", whereEqual = { "CD_COMPANY", "CD_DEPART" })
    UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_WAREHOUSE") String cdWarehouse);

    @QString
    SelectExecuter.RetBoolean existSavedMaster(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString
    SelectExecuter.RetBoolean existTransedMaster(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString(value = 2131756279)
    SelectExecuter.RetObject findDetail(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize, @Where("CD_UID") String cdUid);

    @QString(value = 2131756290)
    SelectExecuter.RetArray selectAll(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString(value = 2131756291)
    SelectExecuter.RetObject total(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString(value = 2131756292)
    SelectExecuter.RetObject totalTypeZ(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("ORDDATE") String orddate, @Where("ORDNUM") String ordnum);

    /**
     * Paged like Shop_Inventory.findBy: Integer OFFSET and LIMIT, with totals above over the same
     * keys.
     */
    @QString(value = 2131756280)
    SelectExecuter.RetArray findBy(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Offset("OFFSET") Integer offset, @Limit("LIMIT") Integer limit);

    @QString(value = 2131756281)
    SelectExecuter.RetArray findByTypeZ(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("ORDDATE") String orddate, @Where("ORDNUM") String ordnum, @Offset("OFFSET") Integer offset, @Limit("LIMIT") Integer limit);

    @QString(value = 2131756256)
    SelectExecuter.RetArray filterdFindBy(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Offset("OFFSET") Integer offset, @Limit("LIMIT") Integer limit);

    @QString(value = 2131756257)
    SelectExecuter.RetArray filterdFindByTypeZ(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("ORDDATE") String orddate, @Where("ORDNUM") String ordnum, @Offset("OFFSET") Integer offset, @Limit("LIMIT") Integer limit);

    @QString(value = 2131756258)
    SelectExecuter.RetObject filterdTotal(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString(value = 2131756259)
    SelectExecuter.RetObject filterdTotalTypeZ(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("ORDDATE") String orddate, @Where("ORDNUM") String ordnum);

    @QString(value = 2131756289)
    SelectExecuter.RetArray getWorkDetail(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString
    SelectExecuter.RetArray getOrderList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("DS_SEARCH") String keywords);

    @QString
    SelectExecuter.RetArray getOrderDetail(@Where("DT_ORDER") String dateOrder, @Where("CD_ORDER") String cdOrder, @Where("YN_RFID") Boolean ynRfid);

    @QueryUpdate(table = "WMS_INVENTORY_DET")
    UpdateExecuter updateDetail(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize, @Where("CD_UID") String cdUid,
        @Set("QTY") Integer qty);

    @QString
    SelectExecuter.RetBoolean isUsingOrder(@Where("DT_ORDER") String dateOrder, @Where("CD_ORDER") String cdOrder);

    /**
     * getNewLocalSeq takes only the bill date. getMaxLocalSeq also narrows by DT_ORDER and
     * CD_ORDER.
     */
    @QString(value = 2131756286)
    SelectExecuter.RetObject getNewLocalSeq(@Where("DT_BILL") String dateBill);

    @QString(value = 2131756284)
    SelectExecuter.RetObject getMaxLocalSeq(@Where("DT_BILL") String dateBill, @Where("DT_ORDER") String dateOrder, @Where("CD_ORDER") String cdOrder);

    @QString
    SelectExecuter.RetObject getMasterByOrder(@Where("DT_BILL") String dateBill, @Where("DT_ORDER") String dateOrder, @Where("CD_ORDER") String cdOrder, @Where("YN_RFID") Boolean ynRfid);

    @QString
    SelectExecuter.RetObject getMasterByBill(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString
    SelectExecuter.RetArray getInspectedMasterList(@Where("DT_BILL") String dateBill);

    @QString(value = 2131756285)
    SelectExecuter.RetObject getMaxNoLine(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    /**
     * The number of the saved bill of this bill date and order, or null (query text
     * query_Wms_Inventory_getLocalBill_3).
     */
    @QString
    SelectExecuter.RetString getLocalBill(@Where("DT_BILL") String dateBill, @Where("DT_ORDER") String dateOrder, @Where("CD_ORDER") String cdOrder);

    /**
     * A new local bill number of the bill date (query text query_Wms_Inventory_getLocalBill_1).
     */
    @QString
    SelectExecuter.RetString getLocalBill(@Where("DT_BILL") String dateBill);

    /**
     * Removes only the detail rows of one bill and warehouse and leaves WMS_INVENTORY_MST, which
     * delete would also clear.
     */
    @QueryDelete(table = "WMS_INVENTORY_DET")
    DeleteExecuter deleteWmsInventoryDets(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_WAREHOUSE") String cdWarehouse);

    /**
     * Takes a WmsInventoryDet model and returns a ModelInsertExecuter, so row values come from the
     * model. insertDetail writes the same WMS_INVENTORY_DET table from an OnParamSetter.
     */
    @QueryInsert(table = "WMS_INVENTORY_DET")
    ModelInsertExecuter insertWmsInventoryDet(WmsInventoryDet det);

  }

  /**
   * Read-only: all three methods are selects keyed by DT_BILL, and none writes a table.
   */
  public interface Shop_Sale_Regist {

    @QString(value = 2131756277)
    SelectExecuter.RetArray getMasters(@Where("DT_BILL") String dateBill);

    @QString(value = 2131756278)
    SelectExecuter.RetObject getNewLocalSeq(@Where("DT_BILL") String dateBill);

    @QString
    SelectExecuter.RetArray getLocalList(@Where("DT_BILL") String dateBill);

  }

  /**
   * Downloaded stock rows in VIEW_RFIDSTOCK_SCS, keyed by ORDDATE and ORDNUM.
   */
  public interface View_Rfid_Stock_Scs {

    /**
     * The arguments named dateOrder and cdOrder bind to ORDDATE and ORDNUM.
     */
    @QString(value = 2131756237)
    SelectExecuter.RetArray getDetail(@Where("ORDDATE") String dateOrder, @Where("ORDNUM") String cdOrder);

    @QueryInsert(table = "VIEW_RFIDSTOCK_SCS")
    InsertExecuter insert(InsertExecuter.OnParamSetter onParamSetter);

    /**
     * This delete keys on the order alone. deleteWmsStockScs below also takes CD_COMPANY and
     * CD_DEPART.
     */
    @QueryDelete(table = "VIEW_RFIDSTOCK_SCS")
    DeleteExecuter delete(@Where("ORDDATE") String dateOrder, @Where("ORDNUM") String cdOrder);

    /**
     * The book stock (QT_STOCK) of a product of the order, from the downloaded stock; no row when
     * there is none.
     */
    @QString
    SelectExecuter.RetObject getQtStock(@Where("ORDDATE") String dateOrder, @Where("ORDNUM") String cdOrder, @Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor, @Where("CD_SIZE") String cdSize);

    /**
     * A null key is left out of the delete; executeBatch then writes the order's new rows.
     */
    @QueryDelete(table = "VIEW_RFIDSTOCK_SCS")
    DeleteExecuter deleteWmsStockScs(@Where("ORDDATE") String dateOrder, @Where("ORDNUM") String cdOrder, @Where("CD_COMPANY") String cdCompany, @Where("CD_DEPART") String cdDepart);

  }

  /**
   * RFID UID 별 상품(CD_STYLE, CD_COLOR, CD_SIZE)
   */
  public interface Stock_Scs {

    /**
     * CD_UID is the only key, and the result is one object.
     */
    @QString
    SelectExecuter.RetObject getViewRfidStockCodeBarcodeInfo(@Where("CD_UID") String uid);

  }

  /**
   * Shop stock rows in VIEW_IF_RFID_SA_STOCK_SHOP, written either from an OnParamSetter or from
   * one of two stock models.
   */
  public interface View_If_Rfid_Sa_Stock_Shop {

    @QueryDelete(table = "VIEW_IF_RFID_SA_STOCK_SHOP")
    DeleteExecuter delete();

    @QueryInsert(table = "VIEW_IF_RFID_SA_STOCK_SHOP")
    InsertExecuter insert(InsertExecuter.OnParamSetter onParamSetter);

    /**
     * A null key is left out, so deleteWmsStockShop(null, null) empties the table.
     */
    @QueryDelete(table = "VIEW_IF_RFID_SA_STOCK_SHOP")
    DeleteExecuter deleteWmsStockShop(@Where("CD_COMPANY") String cdCompany, @Where("CD_DEPART") String cdDepart);

    @QueryInsert(table = "VIEW_IF_RFID_SA_STOCK_SHOP")
    ModelInsertExecuter insertStockshop(ViewRfidStockShop stock, @Set("CD_COMPANY") String cdCompany, @Set("CD_DEPART") String cdDepart);

    /**
     * Same as insertStockshop, but for a ViewRfidStockShopAll model, writing into the same table.
     */
    @QueryInsert(table = "VIEW_IF_RFID_SA_STOCK_SHOP")
    ModelInsertExecuter insertStockshopAll(ViewRfidStockShopAll stock, @Set("CD_COMPANY") String cdCompany, @Set("CD_DEPART") String cdDepart);

  }

  /**
   * Finished product inspection across FACT_FINISHED_PO, FACT_FINISHED_INSP_MST and
   * FACT_FINISHED_INSP_DET, with PO reads keyed by CD_PONUM.
   */
  public interface Fact_Finished_Product_Inspection {

    /**
     * YN_TRANS is a String here, unlike the Boolean used by most getTransList methods.
     */
    @QString(value = 2131756309)
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") String ynTrans);

    @QString(value = 2131756306)
    SelectExecuter.RetArray getPoInfo(@Where("CD_PONUM") String cdPoNum);

    @QString(value = 2131756307)
    SelectExecuter.RetArray getPoInfoDetails(@Where("CD_PONUM") String cdPoNum);

    /**
     * Needs both DT_BILL and CD_PONUM. The version in Fact_Finished_Product_Inspection_Test takes
     * DT_BILL only.
     */
    @QString(value = 2131756310)
    SelectExecuter.RetObject getNewLocalSequence(@Where("DT_BILL") String dateBill,@Where("CD_PONUM") String cdPoNum);

    /**
     * Four keys: the bill pair, CD_PONUM and NO_BILL_SEQ, all passed as strings.
     */
    @QString(value = 2131756305)
    SelectExecuter.RetArray getDetails(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_PONUM") String cdPoNum, @Where("NO_BILL_SEQ") String noBillSeq);

    @QueryInsert(table = "FACT_FINISHED_PO")
    InsertExecuter insertPoInformation(InsertExecuter.OnParamSetter onParamSetter);

    @QueryInsert(table = "FACT_FINISHED_INSP_MST")
    InsertExecuter insertFinishProductMaster(InsertExecuter.OnParamSetter onParamSetter);

    @QueryInsert(table = "FACT_FINISHED_INSP_DET")
    InsertExecuter insertFinishProductDetail(InsertExecuter.OnParamSetter onParamSetter);

    /**
     * Writes NO_BILL_SEQ back onto the PO row chosen by CD_AGENCY and CD_PONUM. The same pair keys
     * deletePoInformation.
     */
    @QueryUpdate(table = "FACT_FINISHED_PO", whereEqual = { "CD_COMPANY", "CD_DEPART" })
    UpdateExecuter updateFinishProdTransed(@Set("NO_BILL_SEQ") String noBillSeq, @Where("CD_AGENCY") String agency, @Where("CD_PONUM") String cdPoNum);

    /**
     * Stamps the master with the server bill, transfer fields and DT_MEDIATE. updateTransDet takes
     * the same DT_BILL and CD_BILL keys so the details can carry the same server bill.
     */
    @QueryUpdate(table = "FACT_FINISHED_INSP_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER", "CD_USER", "DS_MACHINE" })
    UpdateExecuter updateTransMst(@Set("CD_SERVERBILL") String serverBill, @Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Set("DT_MEDIATE") String dateMedite, @Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QueryUpdate(table = "FACT_FINISHED_INSP_DET", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER", "CD_USER", "DS_MACHINE" })
    UpdateExecuter updateTransDet(@Set("CD_SERVERBILL") String serverBill, @Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QueryDelete(table = "FACT_FINISHED_PO")
    DeleteExecuter deletePoInformation(@Where("CD_AGENCY") String agency, @Where("CD_PONUM") String cdPoNum);

    /**
     * The master delete also needs CD_PONUM. The detail delete below has no CD_PONUM key and uses
     * DT_BILL and CD_BILL alone.
     */
    @QueryDelete(table = "FACT_FINISHED_INSP_MST")
    DeleteExecuter deleteFinishProductMaster(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("CD_PONUM") String cdPoNum);

    @QueryDelete(table = "FACT_FINISHED_INSP_DET")
    DeleteExecuter deleteFinishProductDetail(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill);

    @QString(value = 2131756308)
    SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo);

    /**
     * CD_UID is bound with Where.Type.IN, so the list becomes one membership test. For example,
     * three UIDs are checked in one query instead of three.
     */
    @QString(value = 2131756304)
    SelectExecuter.RetArray checkIsUsedUids(@Where("DT_BILL") String dateBill, @Where("CD_BILL") String cdBill, @Where("TP_WORK") String tpWork, @Where(type = Where.Type.IN, value = "CD_UID") List<String> cdUids);

    /**
     * Returns one object for a bill date and CD_PONUM pair.
     */
    @QString(value = 2131756303)
    SelectExecuter.RetObject checkCancelWork(@Where("DT_BILL") String dtBill, @Where("CD_PONUM") String cdPoNum);

    /**
     * The saved inspection works (DT_BILL, DT_INSPECT, CD_BILL, CD_PONUM, NO_BILL_SEQ, CD_SUPPLIER,
     * DS_SUPPLIER, CD_WORK, QTY), newest first.
     */
    @QString
    SelectExecuter.RetArray getEntitysAtPopup();

    /**
     * The downloaded POs (CD_SUPPLIER, DS_SUPPLIER, CD_PONUM, NO_BILL_SEQ) whose CD_PONUM contains
     * the search text (all when it is blank).
     */
    @QString
    SelectExecuter.RetArray getPoNumbers(@Where("CD_PONUM") String cdPoNum);

  }

  /**
   * Holds one read, a local sequence keyed by DT_BILL only.
   */
  public interface Fact_Finished_Product_Inspection_Test {

    @QString(value = 2131756315)
    SelectExecuter.RetObject getNewLocalSequence(@Where("DT_BILL") String dateBill);

  }

  /**
   * Invoice work split into groups. FACT_INVOICE_INFO is keyed per invoice by SYS_ID, IV_DATE and
   * IV_NO, while FACT_INVOICE_MST and FACT_INVOICE_DET add the group number CD_IV_GROUPNO.
   * Fact_Asn below repeats this layout with ASN_ keys.
   */
  public interface Fact_Invoice {

    @QString(value = 2131756250)
    SelectExecuter.RetArray getWorkGroupList(@Where("SYS_ID") String sysId, @Where("IV_DATE") String dateInvoice, @Where("IV_NO") String noInvoice);

    /**
     * Adds the work group number to the invoice key, so lines come back for one group at a time.
     */
    @QString(value = 2131756247)
    SelectExecuter.RetArray getDetails(@Where("SYS_ID") String sysId, @Where("IV_DATE") String dateInvoice, @Where("IV_NO") String noInvoice, @Where("CD_IV_GROUPNO") String workGroupNumber);

    @QueryInsert(table = "FACT_INVOICE_MST")
    InsertExecuter insertInvoiceMaster(InsertExecuter.OnParamSetter onParamSetter);

    @QueryInsert(table = "FACT_INVOICE_INFO")
    InsertExecuter insertInvoiceInfo(InsertExecuter.OnParamSetter onParamSetter);

    @QueryInsert(table = "FACT_INVOICE_DET")
    InsertExecuter insertInvoiceDetail(InsertExecuter.OnParamSetter onParamSetter);

    /**
     * Stamps the transfer fields on one group's master. The five whereEqual columns take part in
     * matching without being parameters.
     */
    @QueryUpdate(table = "FACT_INVOICE_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER", "CD_USER", "DS_MACHINE" })
    UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Where("IV_DATE") String invoiceDate, @Where("IV_NO") String invoiceNumber, @Where("CD_IV_GROUPNO") String groupNumber);

    @QueryUpdate(table = "FACT_INVOICE_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER", "CD_USER", "DS_MACHINE" })
    UpdateExecuter updateWorkDate(@Set("DT_WORK") String dateWork, @Where("IV_DATE") String invoiceDate, @Where("IV_NO") String invoiceNumber, @Where("CD_IV_GROUPNO") String groupNumber);

    /**
     * Only the info row, keyed per invoice without a group number, receives DT_DOWNLOAD.
     */
    @QueryUpdate(table = "FACT_INVOICE_INFO", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER", "CD_USER", "DS_MACHINE" })
    UpdateExecuter updateDownloadInfoDate(@Set("DT_DOWNLOAD") String dateDownload, @Where("IV_DATE") String invoiceDate, @Where("IV_NO") String invoiceNumber);

    /**
     * Deletes a group's master and details together. FACT_INVOICE_INFO is not listed, so the info
     * row stays until deleteInvoiceInfo runs.
     */
    @QueryDelete(table = { "FACT_INVOICE_MST", "FACT_INVOICE_DET" })
    DeleteExecuter deleteInvoice(@Where("CD_SUPPLIER") String cdSupplier, @Where("SYS_ID") String sysId, @Where("IV_DATE") String invoiceDate, @Where("IV_NO") String invoiceNumber, @Where("CD_IV_GROUPNO") String groupNumber);

    @QueryDelete(table = "FACT_INVOICE_MST")
    DeleteExecuter deleteInvoiceMaster(@Where("CD_SUPPLIER") String cdSupplier, @Where("SYS_ID") String sysId, @Where("IV_DATE") String invoiceDate, @Where("IV_NO") String invoiceNumber, @Where("CD_IV_GROUPNO") String groupNumber);

    /**
     * Keyed per invoice with no CD_IV_GROUPNO, matching how the info row is stored.
     */
    @QueryDelete(table = "FACT_INVOICE_INFO")
    DeleteExecuter deleteInvoiceInfo(@Where("CD_SUPPLIER") String cdSupplier, @Where("SYS_ID") String sysId, @Where("IV_DATE") String invoiceDate, @Where("IV_NO") String invoiceNumber);

    /**
     * Adds CD_PREENTBILL to the group key, so detail rows of one CD_PREENTBILL can be removed
     * inside a group.
     */
    @QueryDelete(table = "FACT_INVOICE_DET")
    DeleteExecuter deleteInvoiceDetail(@Where("CD_SUPPLIER") String cdSupplier, @Where("SYS_ID") String sysId, @Where("IV_DATE") String invoiceDate, @Where("IV_NO") String invoiceNumber, @Where("CD_IV_GROUPNO") String groupNumber, @Where("CD_PREENTBILL") String preentbill);

    /**
     * fromInvoiceDate is bound to IV_DATE alone, and YN_TRANS comes in as a String.
     */
    @QString(value = 2131756251)
    SelectExecuter.RetArray searchList(@Where("IV_DATE") String fromInvoiceDate, @Where("YN_TRANS") String transfered);

    /**
     * isAll is a Boolean and can be null. IV_NO narrows the range to one invoice number.
     */
    @QString(value = 2131756248)
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String fromInvoiceDate, @Where("DT_TO") String toInvoiceDate, @Where("YN_TRANS") Boolean isAll, @Where("IV_NO") String invoiceNumber);

    @QString(value = 2131756249)
    SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String fromInvoiceDate, @Where("DT_TO") String toInvoiceDate);

    /**
     * The CD_PREENTBILL list is bound with Where.Type.IN, next to the group number as a separate
     * key. For example, five CD_PREENTBILL values are tested in one query.
     */
    @QString(value = 2131756245)
    SelectExecuter.RetArray checkAnotherGroupPacking(@Where("SYS_ID") String sysId, @Where("IV_DATE") String dateInvoice, @Where("IV_NO") String noInvoice, @Where("CD_IV_GROUPNO") String workGroupNumber, @Where(type = Where.Type.IN, value = "CD_PREENTBILL") List<String> preentbills);

    /**
     * Takes the invoice key without a group number and returns one object.
     */
    @QString(value = 2131756246)
    SelectExecuter.RetObject createMaxGroupNumber(@Where("SYS_ID") String sysId, @Where("IV_DATE") String dateInvoice, @Where("IV_NO") String noInvoice);

  }

  /**
   * Same layout as Fact_Invoice over FACT_ASN_INFO, FACT_ASN_MST and FACT_ASN_DET, keyed by
   * SYS_ID, ASN_DATE, ASN_NO and CD_ASN_GROUPNO.
   */
  public interface Fact_Asn {

    @QString(value = 2131756243)
    SelectExecuter.RetArray getWorkGroupList(@Where("SYS_ID") String sysId, @Where("ASN_DATE") String dateAsn, @Where("ASN_NO") String noAsn);

    @QString(value = 2131756240)
    SelectExecuter.RetArray getDetails(@Where("SYS_ID") String sysId, @Where("ASN_DATE") String dateAsn, @Where("ASN_NO") String noAsn, @Where("CD_ASN_GROUPNO") String workGroupNumber);

    @QueryInsert(table = "FACT_ASN_MST")
    InsertExecuter insertAsnMaster(InsertExecuter.OnParamSetter onParamSetter);

    @QueryInsert(table = "FACT_ASN_INFO")
    InsertExecuter insertAsnInfo(InsertExecuter.OnParamSetter onParamSetter);

    @QueryInsert(table = "FACT_ASN_DET")
    InsertExecuter insertAsnDetail(InsertExecuter.OnParamSetter onParamSetter);

    /**
     * Stamps the transfer fields on one ASN group's master, with the same five whereEqual columns
     * as Fact_Invoice.updateTrans.
     */
    @QueryUpdate(table = "FACT_ASN_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER", "CD_USER", "DS_MACHINE" })
    UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Where("ASN_DATE") String asnDate, @Where("ASN_NO") String noAsn, @Where("CD_ASN_GROUPNO") String workGroupNumber);

    @QueryUpdate(table = "FACT_ASN_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER", "CD_USER", "DS_MACHINE" })
    UpdateExecuter updateWorkDate(@Set("DT_WORK") String dateWork, @Where("ASN_DATE") String asnDate, @Where("ASN_NO") String noAsn, @Where("CD_ASN_GROUPNO") String workGroupNumber);

    /**
     * Only the per-ASN info row gets DT_DOWNLOAD. No group number is passed.
     */
    @QueryUpdate(table = "FACT_ASN_INFO", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER", "CD_USER", "DS_MACHINE" })
    UpdateExecuter updateDownloadInfoDate(@Set("DT_DOWNLOAD") String dateDownload, @Where("ASN_DATE") String asnDate, @Where("ASN_NO") String noAsn);

    /**
     * Clears a group's master and details. FACT_ASN_INFO is left for deleteAsnInfo.
     */
    @QueryDelete(table = { "FACT_ASN_MST", "FACT_ASN_DET" })
    DeleteExecuter deleteAsn(@Where("CD_SUPPLIER") String cdSupplier, @Where("SYS_ID") String sysId, @Where("ASN_DATE") String asnDate, @Where("ASN_NO") String noAsn, @Where("CD_ASN_GROUPNO") String workGroupNumber);

    @QueryDelete(table = "FACT_ASN_MST")
    DeleteExecuter deleteAsnMaster(@Where("CD_SUPPLIER") String cdSupplier, @Where("SYS_ID") String sysId, @Where("ASN_DATE") String asnDate, @Where("ASN_NO") String noAsn, @Where("CD_ASN_GROUPNO") String workGroupNumber);

    @QueryDelete(table = "FACT_ASN_INFO")
    DeleteExecuter deleteAsnInfo(@Where("CD_SUPPLIER") String cdSupplier, @Where("SYS_ID") String sysId, @Where("ASN_DATE") String asnDate, @Where("ASN_NO") String noAsn);

    /**
     * CD_PREENTBILL narrows the detail delete below the group level.
     */
    @QueryDelete(table = "FACT_ASN_DET")
    DeleteExecuter deleteAsnDetail(@Where("CD_SUPPLIER") String cdSupplier, @Where("SYS_ID") String sysId, @Where("ASN_DATE") String asnDate, @Where("ASN_NO") String noAsn, @Where("CD_ASN_GROUPNO") String workGroupNumber, @Where("CD_PREENTBILL") String preentbill);

    @QString(value = 2131756244)
    SelectExecuter.RetArray searchList(@Where("ASN_DATE") String fromAsnDate, @Where("YN_TRANS") String transfered);

    @QString(value = 2131756241)
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String fromAsnDate, @Where("DT_TO") String toAsnDate, @Where("YN_TRANS") Boolean isAll, @Where("ASN_NO") String asnNumber);

    @QString(value = 2131756242)
    SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String fromAsnDate, @Where("DT_TO") String toAsnDate);

    /**
     * The CD_PREENTBILL list is tested with Where.Type.IN in one query, with the current group
     * number passed separately.
     */
    @QString(value = 2131756238)
    SelectExecuter.RetArray checkAnotherGroupPacking(@Where("SYS_ID") String sysId, @Where("ASN_DATE") String dateAsn, @Where("ASN_NO") String noAsn, @Where("CD_ASN_GROUPNO") String workGroupNumber, @Where(type = Where.Type.IN, value = "CD_PREENTBILL") List<String> preentbills);

    @QString(value = 2131756239)
    SelectExecuter.RetObject createMaxGroupNumber(@Where("SYS_ID") String sysId, @Where("ASN_DATE") String dateAsn, @Where("ASN_NO") String noAsn);

  }

  /**
   * DDP data in the single table FACT_DDP_MST, keyed for writes by CD_PREENTBILL alone.
   */
  public interface Fact_Ddp {

    @QueryInsert(table = "FACT_DDP_MST")
    InsertExecuter insertDdpMaster(InsertExecuter.OnParamSetter onParamSetter);

    @QueryDelete(table = "FACT_DDP_MST")
    DeleteExecuter deleteDdpMaster(@Where("CD_PREENTBILL") String preentbill);

    /**
     * Besides CD_PREENTBILL, the five whereEqual columns take part in matching without being
     * parameters.
     */
    @QueryUpdate(table = "FACT_DDP_MST", whereEqual = { "CD_COMPANY", "CD_DEPART", "CD_CUSTOMER", "CD_USER", "DS_MACHINE" })
    UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dateTrans, @Set("DS_TRANS") String dsTrans, @Where("CD_PREENTBILL") String preentbill);

    /**
     * isAll is a Boolean that may be null, and DS_BOX narrows the range to one box number.
     */
    @QString(value = 2131756299)
    SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("YN_TRANS") Boolean isAll, @Where("DS_BOX") String boxNumber);

    @QString(value = 2131756300)
    SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo);

    /**
     * searchList takes a date range plus DS_BOX. searchBox below takes DS_BOX alone.
     */
    @QString(value = 2131756302)
    SelectExecuter.RetArray searchList(@Where("DT_FROM") String dateFrom, @Where("DT_TO") String dateTo, @Where("DS_BOX") String boxNumber);

    @QString(value = 2131756301)
    SelectExecuter.RetArray searchBox(@Where("DS_BOX") String boxNumber);

  }



}

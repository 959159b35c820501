/*
 * Declares the program's database queries as annotated interface methods, with one nested
 * interface per group of tables and one shared instance of each exposed through the constants
 * built by StaticQuery.create. Each method annotation picks the kind of statement: @QString for a
 * select, or @QueryInsert, @QueryUpdate or @QueryDelete for a write that names its tables.
 * Parameter annotations @Where and @Set give the column name each argument binds to, so binding
 * goes by those names and not by the Java parameter names. Each call returns an executer object (a
 * SelectExecuter result, InsertExecuter, UpdateExecuter or DeleteExecuter) rather than rows. Most
 * groups repeat the same bill calls: getTransList, getMaster or getDetail, checkIsUsedUids,
 * insertMaster and insertDetail, updateTrans and delete.
 */
package com.ixmenex.common.database;

import com.ixmenex.common.database.anno.QString;
import com.ixmenex.common.database.anno.QueryDelete;
import com.ixmenex.common.database.anno.QueryInsert;
import com.ixmenex.common.database.anno.QueryUpdate;
import com.ixmenex.common.database.anno.Set;
import com.ixmenex.common.database.anno.Where;

import java.util.List;

// Numeric @QString values are string resource ids that hold the query text.
public interface DefStaticQueryService {
    /**
     * Interface fields are implicitly public, static and final, so each constant is a single
     * shared object that StaticQuery.create returns for its nested interface, typed as that
     * interface. All eight are created when DefStaticQueryService is first initialized. A new
     * nested interface is only reachable this way once a constant like these is added for it.
     */
    static final Cmn                    CMN                 = StaticQuery.create(Cmn.class);
    static final Fact_DeliveryInsp      FACT_DELIVERY_INSP  = StaticQuery.create(Fact_DeliveryInsp.class);
    static final Cmn_Inventory          CMN_INVENTORY       = StaticQuery.create(Cmn_Inventory.class);
    static final Shop_Enter_Inspection  SHOP_ENTER_INSPECTION  = StaticQuery.create(Shop_Enter_Inspection.class);
    static final Shop_Rt_Delivery       SHOP_RT_DELIVERY    = StaticQuery.create(Shop_Rt_Delivery.class);
    static final Shop_Return_Regist     SHOP_RETURN_REGIST  = StaticQuery.create(Shop_Return_Regist.class);
    static final Shop_Rotation_Enter    SHOP_ROTATION_ENTER = StaticQuery.create(Shop_Rotation_Enter.class);
    static final Fashion_Product_Flow   FASHION_PRODUCT_FLOW = StaticQuery.create(Fashion_Product_Flow.class);

    interface Cmn {
        @QString          SelectExecuter.RetArray getCodeOptions();
        @QString          SelectExecuter.RetArray getCodeMst();
        @QString          SelectExecuter.RetArray getCodeMstByType(@Where("CD_CODETYPE") String cdCodetype);
        @Deprecated @QString SelectExecuter.RetArray get25();
        @QString          SelectExecuter.RetArray getWorkTypeList(@Where("CD_BUSINESS") String cdBusiness);
        @QString          SelectExecuter.RetArray getAllStyleColorSize(@Where("DS_BARCODE") String dsBarcode);
        @QString          SelectExecuter.RetObject getProductByBarcode(@Where("DS_BARCODE") String dsBarcode);
        /**
         * Binds the barcode by equality and a list of departments through an IN condition on
         * CD_DEPART, so one call covers several shops.
         */
        @QString(2131756162) SelectExecuter.RetObject getProductByBarcodeMultiShop(@Where("DS_BARCODE") String dsBarcode
                , @Where(type=Where.Type.IN, value="CD_DEPART") List<String> cdDeparts);
        @QString          SelectExecuter.RetObject getShop(@Where("CD_SHOP") String cdShop);
        @QString          SelectExecuter.RetArray searchStyle(@Where("DS_SEARCH") String search);
        @QString          SelectExecuter.RetArray searchStyleColor(@Where("DS_SEARCH") String search);
        @QString          SelectExecuter.RetArray searchProductCode(@Where("DS_SEARCH") String search);
        @QString          SelectExecuter.RetArray searchWarehouse(@Where("DS_SEARCH") String search);
        @QString          SelectExecuter.RetArray searchShop(@Where("DS_SEARCH") String search);
        @QString          SelectExecuter.RetArray searchSupplier(@Where("DS_SEARCH") String search);
        @QString          SelectExecuter.RetArray searchBarcodeByStyle(@Where("DS_SEARCH") String search);
        /**
         * Five separate equality bindings: the search text plus year, season, brand and item
         * codes. The parameter order here (year, season, brand, item) differs from the order of
         * the column names a reader might expect, so callers must pass arguments by this
         * signature.
         */
        @QString          SelectExecuter.RetArray searchProductByBrandYearSeason(@Where("DS_SEARCH") String search
                , @Where("CD_YEAR") String year,  @Where("CD_SEASON") String season
                , @Where("CD_BRAND") String brand, @Where("CD_ITEM") String item);

        /**
         * The getScs lookups each name their own resource id, so each runs different query text
         * even though their shapes are alike.
         */
        @QString(2131756167) SelectExecuter.RetArray getScsByStyle(@Where("CD_STYLE") String cdStyle);
        /**
         * This method and the next bind their single argument under CD_STYLE, as getScsByStyle
         * does, whatever part of the product code the argument holds.
         */
        @QString(2131756168) SelectExecuter.RetArray getScsByStyleColor(@Where("CD_STYLE") String cdStyleColor);
        @QString(2131756169) SelectExecuter.RetArray getScsByStyleColorSize(@Where("CD_STYLE") String cdStyleColorSize);
        /**
         * Takes the product code as three parts, bound separately to CD_STYLE, CD_COLOR and
         * CD_SIZE, unlike the single-argument getScs variants above.
         */
        @QString(2131756166) SelectExecuter.RetArray getScsByProductCode(@Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor
                , @Where("CD_SIZE") String cdSize);

        @QString          SelectExecuter.RetArray getSearchProductByBarcode(@Where("DS_BARCODE") String search);
        /**
         * The only query in this file whose result type is SelectExecuter.RetBoolean. It binds the
         * same three product-code columns as getScsByProductCode.
         */
        @QString          SelectExecuter.RetBoolean isRfidProduct(@Where("CD_STYLE") String cdStyle, @Where("CD_COLOR") String cdColor,
                                                                  @Where("CD_SIZE") String cdSize);

        @QString          SelectExecuter.RetArray getMappingCodes();

        /**
         * Same barcode binding as getProductByBarcode, but it names its own resource id and
         * returns a RetArray.
         */
        @QString(2131756165) SelectExecuter.RetArray getScsByConvertedBarcode(@Where("DS_BARCODE") String barcode);
        @QString (2131756230) SelectExecuter.RetObject getStyleCodeName (@Where("CD_STYLE") String cdStyle);
    }

    /**
     * Queries and writes for delivery inspection bills. Here a master table, a detail table and a
     * target-detail table share the key columns, and the three inserts and the delete below each
     * name these tables explicitly.
     */
    interface Fact_DeliveryInsp {
        /**
         * This lookup and the next both bind their argument to DS_BARCODE. They differ only in the
         * query text each uses.
         */
        @QString          SelectExecuter.RetArray getProductByUidCode(@Where("DS_BARCODE") String barcode);
        @QString          SelectExecuter.RetArray getProductByProductCode(@Where("DS_BARCODE") String barcode);
        @QString          SelectExecuter.RetArray getTargetDetail(@Where("CD_BILL") String cdBill);

        @QString          SelectExecuter.RetArray getBoxNumberMasterList(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo);
        @QString          SelectExecuter.RetObject getBoxNumberMaster(@Where("CD_BILL") String cdBill);
        @QString          SelectExecuter.RetObject getLocalSeqMaster(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill);
        @QString          SelectExecuter.RetArray  getLocalSeqMasterList(@Where("DT_BILL") String dtBill);
        @QString          SelectExecuter.RetArray getStyleList(@Where("CD_SEASON") String cdSeason, @Where("CD_BRAND") String cdBrand);
        /**
         * Takes a list of UIDs bound through an IN condition on CD_UID. It has no bill arguments,
         * unlike checkIsUsedUids below.
         */
        @QString          SelectExecuter.RetArray checkIsExistAtTarget(@Where(type=Where.Type.IN, value="CD_UID") List<String> cdUids);
        /**
         * Binds the bill's date and number together with the UID list, so the check is made
         * relative to one bill identified by DT_BILL and CD_BILL.
         */
        @QString          SelectExecuter.RetArray checkIsUsedUids(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill, @Where(type=Where.Type.IN, value="CD_UID") List<String> cdUids);
        /**
         * The only select in this group that names a resource id. Its UID list comes first, before
         * the CD_GROUPPO value.
         */
        @QString(2131756184) SelectExecuter.RetArray checkTargetGroupPoDegree(@Where(type=Where.Type.IN, value="CD_UID") List<String> cdUids, @Where("CD_GROUPPO") String cdGroupPo);
        @QString          SelectExecuter.RetArray getDetail(@Where("CD_BILL") String cdBill);
        @QString          SelectExecuter.RetArray getTransDetail(@Where("CD_BILL") String cdBill);

        /**
         * Deletes from all three inspection tables in one executer. Only CD_BILL comes from an
         * argument. CD_COMPANY, CD_DEPART and CD_CUSTOMER are listed in whereEqual and have no
         * parameter here.
         */
        @QueryDelete(table = {"FACT_DELIVERY_INSP_MST", "FACT_DELIVERY_INSP_DET", "FACT_DELIVERY_TARGET_DET"}, whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})
        DeleteExecuter delete(@Where("CD_BILL") String cdBill);

        /**
         * ynTrans is a boxed Boolean, so a caller can pass null as well as true or false.
         * updateTrans below takes a primitive boolean and always sets a value.
         */
        @QString          SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo, @Where("YN_TRANS") Boolean ynTrans);

        /**
         * Insert methods take no annotated arguments. The column values are supplied by the
         * caller's InsertExecuter.OnParamSetter, and each insert writes to the one table named in
         * its annotation.
         */
        @QueryInsert(table = "FACT_DELIVERY_INSP_MST") InsertExecuter insertMaster(InsertExecuter.OnParamSetter onParamSetter);
        @QueryInsert(table = "FACT_DELIVERY_INSP_DET") InsertExecuter insertDetail(InsertExecuter.OnParamSetter onParamSetter);
        @QueryInsert(table = "FACT_DELIVERY_TARGET_DET") InsertExecuter insertTargetDetail(InsertExecuter.OnParamSetter onParamSetter);

        /**
         * Sets YN_TRANS, DT_TRANS and DS_TRANS on the master row found by CD_BILL plus the
         * whereEqual columns. Detail rows are not touched by this update.
         */
        @QueryUpdate(table = "FACT_DELIVERY_INSP_MST", whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dtTrans, @Set("DS_TRANS") String dsTrans, @Where("CD_BILL") String cdBill);

        /**
         * The parameters are named dtTrans and dsTrans, but they bind to DT_FROM and DT_TO, so the
         * call takes a date range like getTransList. The same holds for every getTransStatus in
         * this file.
         */
        @QString          SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dtTrans, @Where("DT_TO") String dsTrans);
    }

    /**
     * Inventory bills, held in a master table and a detail table. Every select here names a
     * resource id.
     */
    interface Cmn_Inventory {
        @QString(2131756235) SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo, @Where("YN_TRANS") Boolean ynTrans);
        @QueryInsert(table = "CMN_INVENTORY_MST") InsertExecuter insertMaster(InsertExecuter.OnParamSetter onParamSetter);
        @QueryInsert(table = "CMN_INVENTORY_DET") InsertExecuter insertDetail(InsertExecuter.OnParamSetter onParamSetter);
        @QueryUpdate(table = "CMN_INVENTORY_MST", whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dtTrans, @Set("DS_TRANS") String dsTrans, @Where("CD_BILL") String cdBill);

        @QueryDelete(table = {"CMN_INVENTORY_MST", "CMN_INVENTORY_DET"}, whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})DeleteExecuter delete(@Where("CD_BILL") String cdBill, @Where("DT_BILL") String dtBill);

        /**
         * The capitalized method names in this group are used as they stand. Callers must match
         * them exactly.
         */
        @QString(2131756232) SelectExecuter.RetArray InventoryList(@Where("DT_BILL") String dtBill);
        /**
         * Binds CD_CODETYPE, the same column name that Cmn.getCodeMstByType uses.
         */
        @QString(2131756233) SelectExecuter.RetArray InventoryZone(@Where("CD_CODETYPE") String cdCodetype);
        @QString (2131756231)     SelectExecuter.RetArray InventoryDetail(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill);
        @QString(2131756234) SelectExecuter.RetArray checkIsUsedUids(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill, @Where(type=Where.Type.IN, value="CD_UID") List<String> cdUids);

        @QString(2131756236) SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dtTrans, @Where("DT_TO") String dsTrans);
    }

    /**
     * Shop entry inspection bills. Unlike most groups, its delete and updateTrans key the bill by
     * DT_BILL as well as CD_BILL.
     */
    interface Shop_Enter_Inspection {
        /**
         * ynContainTarget is a primitive boolean bound to YN_CONTAIN_TARGET, so callers always
         * pass an explicit choice.
         */
        @QString(2131756197) SelectExecuter.RetArray getDetail(@Where("CD_BILL") String cdBill, @Where("YN_CONTAIN_TARGET") boolean ynContainTarget);
        @QString(2131756198) SelectExecuter.RetObject getMaster(@Where("CD_BILL") String cdBill);
        @QString(2131756196) SelectExecuter.RetArray checkIsUsedUids(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill, @Where(type=Where.Type.IN, value="CD_UID") List<String> cdUids);
        /**
         * The argument order (dtBill, cdBill) here matches this group's updateTrans but is the
         * reverse of Cmn_Inventory.delete.
         */
        @QueryDelete(table = {"SHOP_ENTER_INSPECTION_MST", "SHOP_ENTER_INSPECTION_DET"}, whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})DeleteExecuter delete(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill);

        @QString(2131756199)    SelectExecuter.RetArray getTargetDetail(@Where("CD_BILL") String cdBill);

        /**
         * Adds a boxed YN_INSPECTED filter next to YN_TRANS. Both can be passed as null.
         */
        @QString(2131756200) SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo, @Where("YN_TRANS") Boolean ynTrans, @Where("YN_INSPECTED") Boolean ynInspected);
        /**
         * Same filters as getTransList, with CD_BILL added as the last argument. It names its own
         * resource id.
         */
        @QString(2131756201) SelectExecuter.RetArray getTransListByBoxNum(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo, @Where("YN_TRANS") Boolean ynTrans, @Where("YN_INSPECTED") Boolean ynInspected, @Where("CD_BILL") String cdBill);

        @QueryInsert(table = "SHOP_ENTER_INSPECTION_MST") InsertExecuter insertMaster(InsertExecuter.OnParamSetter onParamSetter);
        @QueryInsert(table = "SHOP_ENTER_INSPECTION_DET") InsertExecuter insertDetail(InsertExecuter.OnParamSetter onParamSetter);

        /**
         * Unlike the other updateTrans methods, this one binds DT_BILL as well as CD_BILL to pick
         * the master row.
         */
        @QueryUpdate(table = "SHOP_ENTER_INSPECTION_MST", whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})
        UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dtTrans, @Set("DS_TRANS") String dsTrans, @Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill);

        @QString(2131756202) SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dtTrans, @Where("DT_TO") String dsTrans);
    }

    /**
     * Shop return delivery bills, held in master and detail tables. Targets are read through
     * getTarget, getTargetList and the getTargetDetail methods.
     */
    interface Shop_Rt_Delivery {
        @QString(2131756222) SelectExecuter.RetArray getDetail(@Where("CD_BILL") String cdBill, @Where("YN_CONTAIN_TARGET") boolean ynContainTarget);
        @QString(2131756223) SelectExecuter.RetObject getMaster(@Where("CD_BILL") String cdBill);
        @QString(2131756221) SelectExecuter.RetArray checkIsUsedUids(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill, @Where(type=Where.Type.IN, value="CD_UID") List<String> cdUids);
        @QueryDelete(table = {"SHOP_RT_DELIVERY_MST", "SHOP_RT_DELIVERY_DET"}, whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})DeleteExecuter delete(@Where("CD_BILL") String cdBill);

        /**
         * Takes a DT_FROM to DT_TO range. Shop_Return_Regist.getTargetList takes a single DT
         * instead.
         */
        @QString (2131756227)     SelectExecuter.RetArray getTargetList(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo, @Where("TP_TARGET") String tpTarget, @Where("TP_WORK") String tpWork);
        /**
         * A target is identified by DT_TARGET, CD_TARGET, TP_TARGET and CD_TSHOP. getTarget below
         * takes the same four bindings in the same order.
         */
        @QString(2131756225)    SelectExecuter.RetArray getTargetDetail(@Where("DT_TARGET") String dtTarget, @Where("CD_TARGET") String cdTarget, @Where("TP_TARGET") String tpTarget, @Where("CD_TSHOP") String cdTShop);
        @QString(2131756224)    SelectExecuter.RetObject getTarget(@Where("DT_TARGET") String dtTarget, @Where("CD_TARGET") String cdTarget, @Where("TP_TARGET") String tpTarget, @Where("CD_TSHOP") String cdTshop);

        /**
         * Reads target detail by the saved bill's CD_BILL, not by the four target keys used above.
         */
        @QString(2131756226)  SelectExecuter.RetArray getTargetDetailSaved(@Where("CD_BILL") String cdBill);

        @QString(2131756228) SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo, @Where("YN_TRANS") Boolean ynTrans, @Where("YN_INSPECTED") Boolean ynInspected);

        @QueryInsert(table = "SHOP_RT_DELIVERY_MST") InsertExecuter insertMaster(InsertExecuter.OnParamSetter onParamSetter);
        @QueryInsert(table = "SHOP_RT_DELIVERY_DET") InsertExecuter insertDetail(InsertExecuter.OnParamSetter onParamSetter);
        @QueryUpdate(table = "SHOP_RT_DELIVERY_MST", whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})
        UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dtTrans, @Set("DS_TRANS") String dsTrans, @Where("CD_BILL") String cdBill);

        @QString(2131756229) SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dtTrans, @Where("DT_TO") String dsTrans);

    }

    /**
     * Shop return registration bills. Several methods here share a resource id, so they run the
     * same query text under different names or signatures.
     */
    interface Shop_Return_Regist {
        /**
         * Keys detail by DT_BILL and CD_BILL and has no YN_CONTAIN_TARGET flag, unlike getDetail
         * in the other shop groups.
         */
        @QString(2131756206) SelectExecuter.RetArray getDetail(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill);
        @QString(2131756207)                    SelectExecuter.RetObject   getMaster(@Where("CD_BILL") String cdBill);
        @QString(2131756203) SelectExecuter.RetArray checkIsUsedUids(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill, @Where(type=Where.Type.IN, value="CD_UID") List<String> cdUids);

        @QueryDelete(table = {"SHOP_RETURN_REGIST_MST", "SHOP_RETURN_REGIST_DET"}, whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})DeleteExecuter delete(@Where("CD_BILL") String cdBill);

        /**
         * A target here is identified by DT_TARGET, CD_TARGET, TP_TARGET and CD_SEASON.
         * Shop_Rt_Delivery uses CD_TSHOP in the fourth position instead.
         */
        @QString(2131756209)
        SelectExecuter.RetArray getTargetDetail(@Where("DT_TARGET") String dtTarget, @Where("CD_TARGET") String cdTarget, @Where("TP_TARGET") String tpTarget, @Where("CD_SEASON") String cdSeason);
        @QString(2131756210)
        SelectExecuter.RetArray getTargetDetailSaved(@Where("CD_BILL") String cdBill);
        /**
         * Uses resource id 2131756209, the same as getTargetDetail, with identical bindings. The
         * two calls therefore run the same query.
         */
        @QString(2131756209) SelectExecuter.RetArray getTargetDetailV2(@Where("DT_TARGET") String dtTarget, @Where("CD_TARGET") String cdTarget, @Where("TP_TARGET") String tpTarget, @Where("CD_SEASON") String cdSeason);
        @QString(2131756208) SelectExecuter.RetObject getTarget(@Where("DT_TARGET") String dtTarget, @Where("CD_TARGET") String cdTarget, @Where("TP_TARGET") String tpTarget, @Where("CD_SEASON") String cdSeason);
        /**
         * Same resource id and bindings as getTarget above.
         */
        @QString(2131756208) SelectExecuter.RetObject getTargetV2(@Where("DT_TARGET") String dtTarget, @Where("CD_TARGET") String cdTarget, @Where("TP_TARGET") String tpTarget, @Where("CD_SEASON") String cdSeason);
        /**
         * Resource id 2131756211 is shared by this method, getTargetListV2 and the List overload
         * below. Java tells the two getTargetList overloads apart by the type of the first
         * argument.
         */
        @QString(2131756211) SelectExecuter.RetArray getTargetList(@Where("DT") String dt, @Where("TP_TARGET") String tpTarget, @Where("TP_WORK") String tpWork);
        @QString(2131756211) SelectExecuter.RetArray getTargetListV2(@Where("DT") String dt, @Where("TP_TARGET") String tpTarget, @Where("TP_WORK") String tpWork);
        /**
         * getTargetList with the date taken from a search dialog's values (its one field).
         */
        @QString(2131756211) SelectExecuter.RetArray getTargetList(@Where("DT") List<String> searchValues, @Where("TP_TARGET") String tpTarget, @Where("TP_WORK") String tpWork);
        /**
         * The targets of the type whose period holds today, as DATE, CD_ORDER, DS_ORDER, SEASON.
         */
        @QString SelectExecuter.RetArray getTargetList(@Where("TP_TARGET") String tpTarget);
        /**
         * The local bills (DT_BILL, CD_BILL) whose box number holds the search dialog's value.
         */
        @QString SelectExecuter.RetArray getBillList(@Where("CD_BILL") List<String> searchValues);

        /**
         * Unlike the Shop_Enter_Inspection and Shop_Rt_Delivery lists, this one has no
         * YN_INSPECTED filter.
         */
        @QString(2131756212) SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo, @Where("YN_TRANS") Boolean ynTrans);
        @QString(2131756213) SelectExecuter.RetArray getTransListByBoxNum(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo, @Where("YN_TRANS") Boolean ynTrans, @Where("CD_BILL") String cdBillNum);

        @QString               SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dtTrans, @Where("DT_TO") String dsTrans);
        /**
         * Binds a list of style codes through an IN condition on CD_STYLE.
         */
        @QString(2131756204)  SelectExecuter.RetArray checkMultipleSeason(@Where(type=Where.Type.IN, value="CD_STYLE") List<String> cdStyleList);
        /**
         * The same style list as checkMultipleSeason, plus one date bound as DT.
         */
        @QString(2131756205)       SelectExecuter.RetArray checkSeasonCtrl(@Where(type=Where.Type.IN, value="CD_STYLE") List<String> cdStyleList, @Where("DT") String date);

        @QueryInsert(table = "SHOP_RETURN_REGIST_MST") InsertExecuter insertMaster(InsertExecuter.OnParamSetter onParamSetter);
        @QueryInsert(table = "SHOP_RETURN_REGIST_DET") InsertExecuter insertDetail(InsertExecuter.OnParamSetter onParamSetter);
        @QueryUpdate(table = "SHOP_RETURN_REGIST_MST", whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})
        UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dtTrans, @Set("DS_TRANS") String dsTrans, @Where("CD_BILL") String cdBill);
    }

    /**
     * Shop rotation entry bills, written to the SHOP_RT_ENTER master and detail tables named in
     * the insert, delete and update annotations.
     */
    interface Shop_Rotation_Enter {
        /**
         * CD_BILL sits between the date range and the boxed flags.
         * Shop_Enter_Inspection.getTransListByBoxNum puts it last, so arguments must follow each
         * signature separately.
         */
        @QString(2131756219) SelectExecuter.RetArray getTransList(@Where("DT_FROM") String dtFrom, @Where("DT_TO") String dtTo, @Where("CD_BILL") String cdBill, @Where("YN_TRANS") Boolean ynTrans, @Where("YN_INSPECTED") Boolean ynInspected);
        @QString(2131756217) SelectExecuter.RetObject getMaster(@Where("CD_BILL") String cdBill);
        @QString(2131756216) SelectExecuter.RetArray getDetail(@Where("CD_BILL") String cdBill, @Where("YN_CONTAIN_TARGET") boolean ynContainTarget);
        @QString(2131756218) SelectExecuter.RetArray getTargetDetail(@Where("CD_BILL") String cdBill);
        @QueryInsert(table = "SHOP_RT_ENTER_MST") InsertExecuter insertMaster(InsertExecuter.OnParamSetter onParamSetter);
        @QueryInsert(table = "SHOP_RT_ENTER_DET") InsertExecuter insertDetail(InsertExecuter.OnParamSetter onParamSetter);
        @QueryDelete(table = {"SHOP_RT_ENTER_MST", "SHOP_RT_ENTER_DET"}, whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})DeleteExecuter delete(@Where("CD_BILL") String cdBill);

        /**
         * Same binding pattern as the other checkIsUsedUids: one bill's date and number, plus an
         * IN list of UIDs.
         */
        @QString(2131756215) SelectExecuter.RetArray checkIsUsedUids(@Where("DT_BILL") String dtBill, @Where("CD_BILL") String cdBill, @Where(type=Where.Type.IN, value="CD_UID") List<String> cdUids);

        @QString(2131756220)  SelectExecuter.RetObject getTransStatus(@Where("DT_FROM") String dtTrans, @Where("DT_TO") String dsTrans);
        /**
         * Keyed by CD_BILL and the whereEqual columns only, without DT_BILL, like most updateTrans
         * methods here.
         */
        @QueryUpdate(table = "SHOP_RT_ENTER_MST", whereEqual = {"CD_COMPANY", "CD_DEPART", "CD_CUSTOMER"})UpdateExecuter updateTrans(@Set("YN_TRANS") boolean ynTrans, @Set("DT_TRANS") String dtTrans, @Set("DS_TRANS") String dsTrans, @Where("CD_BILL") String cdBill);
    }

    /**
     * The degree (DS_DEGREE) each RFID UID was produced under, one row per CD_UID.
     */
    interface Fashion_Product_Flow {
        /**
         * Takes the UIDs as a list bound through an IN condition on CD_UID, so one call covers
         * many UIDs.
         */
        @QString          SelectExecuter.RetArray getProductDegreeList(@Where(type=Where.Type.IN, value="CD_UID") List<String> cdUids);
    }
}

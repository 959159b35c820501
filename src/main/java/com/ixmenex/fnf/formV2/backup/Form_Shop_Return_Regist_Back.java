/*
 * Runs a return-registration screen: scanned products are collected into a box (bill) and stored
 * in two local SQLCipher tables, one master row per box plus detail rows per product or RFID UID,
 * and the transmission popup later sends selected boxes to a REST service. Scans arrive through
 * onScannerBarcode and the RFID callbacks, pass scanCheck, are grouped into mProductList, and are
 * drawn by the adapter built in onAfterViews. The selected work type decides whether a head-office
 * order (target) applies. When it does, mTargetSscsList holds the order's style/color/size lines,
 * and getTargetSscs gates each product or tags it with the matching line's SEQ. Saving runs
 * validateSave and then save, which deletes the box and rewrites it; the transmission callbacks
 * read those tables, post them, and mark each bill sent or failed through updateTrans.
 */
package com.ixmenex.fnf.formV2.backup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.database.InsertExecuter;
import com.ixmenex.common.database.SelectExecuter;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.OnConvertListener;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.TpWork;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.domain.WorkType;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Cmn_Trans;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Info_QtyTarget;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Shop;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.DefStaticAsync;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.StockSalePrice;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * 반품등록
 *
 *
 * @attention TABLE_VERSION :: onCreateTable 또는 onUpgradeTable 메소드 수정 시 버젼변경
 */
@LayoutById(R.layout.form_shop_return_regist)
public class Form_Shop_Return_Regist_Back extends AbstAnnotationSubMenuFragment implements OnlineCheckableLocalWork,
		ConfirmCloseable {

	@Override public int getWorkNameRes() { return R.string.submenu_title_shop_return_regist; }
	@Override public String getBusinessName() { return "SHOP_RETURN_REGIST"; }
	/**
	 * Must change whenever onCreateTable or onUpgradeTable change; onUpgradeTable switches on the
	 * stored version to bring the tables from 0 through 3 up to this one.
	 */
	private static final int TABLE_VERSION = 4;
	@Override public int getTableVersion() { return TABLE_VERSION; }

	/**
	 * Enter here runs the same path as a scanned barcode, and its button opens a manual product
	 * search; it is enabled only in barcode mode.
	 */
	@ViewById(R.id.et_search)         private UsEditText mEtSearch;         // 검색입력창
	/**
	 * Package-visible, like mEtBill and mSpnWorkType, and bound to mProductList and mCountView in
	 * onAfterViews.
	 */
	@ViewById(R.id.listView)          UsListView mListView;                 // 검색내역 리스트
	@ViewById(R.id.countView)         private UsCountView mCountView;       // 건/수량 뷰
	@ViewById(R.id.dv_bill)           private UsDateView mDvBill;           // 작업날짜
	/**
	 * Holds the current box as a CDS; a null CDS means no box is chosen, which blocks scans,
	 * manual entry, delete and save.
	 */
	@ViewById(R.id.et_bill)           UsEditText mEtBill;                   // 박스번호
	@ViewById(R.id.et_target)         private UsEditText mEtTarget;         // 본사지시
	/**
	 * Its checked id selects barcode or RFID mode for scanCheck, save, row display and long-press
	 * editing; lockWork disables it once products exist, and a loaded target locks it too.
	 */
	@ViewById(R.id.rg_work)           private UsRadioGroup mRgWork;         // [rb_work_rfid, rb_work_barcode] 바코드/RFID
	/**
	 * When saving, rb_tp_normal is stored as TP_NORMAL "600" and anything else as "630";
	 * searchBill maps a stored "600" back to rb_tp_normal.
	 */
	@ViewById(R.id.rg_normal)         private UsRadioGroup mRgNormal;       // [rb_tp_normal, rb_tp_event]
	/**
	 * Each item is a WorkType whose TP_WORK decides target visibility (ORDER or none), whether
	 * mTpTarget comes from the type itself (FREE), and which order list is offered.
	 */
	@ViewById(R.id.spn_workType)      UsSpinner mSpnWorkType;               // 작업유형

	/**
	 * Working list for the current box. Each Product keeps style, color, size, a scanned qty, an
	 * optional seq taken from a target line and, in RFID mode, its UID codes. A non-empty list is
	 * what makes saveState store anything.
	 */
	private ProductList<Info_Qty> mProductList = new ProductList<>();
	/**
	 * Assigned from setBottomButton in onAfterViews; lockWork, billClear, searchBill and the save
	 * callback toggle it, so it must exist before any of them runs.
	 */
	private Button mBtnDelete;

	/**
	 * Set together with mTpTarget and mDtTarget from a target master in searchTarget or searchBill
	 * and cleared together in onCustomerDepartChanged; save writes CD_SEASON as "" when this is
	 * null.
	 */
	private String mCdSeason;    // 본사지시 시즌
	/**
	 * Also set from the work type's own code when the spinner picks a FREE type. validateSave
	 * refuses to save while it is null and later compares it with "Z".
	 */
	private String mTpTarget;    // 반품유형
	private String mDtTarget;    // 본사지시 일자

	// 본사지시 상세 (입력 제어용)
	private UsList<Sscs> mTargetSscsList = new UsList<>();

	@Override
	public Collection getCollection() {
		// Hands the displayed rows to the base fragment.
		return mListView.rows();
	}

	/**
	 * 0, 1) 테이블 Drop 후 재생성
	 * 2, 3) CD_SEASON 컬럼 추가
	 */
	@Override
	public void onUpgradeTable(SQLiteDatabase db, int current, int target) {
		// Switches on the stored version: versions 0 and 1 drop both tables and rebuild them
		// empty, while 2 and 3 keep the data and rebuild only the master with its CD_SEASON
		// column.
		switch (current) {
			case 0: case 1:
				// Rows from versions 0 and 1 are discarded rather than migrated.
				db.execSQL("DROP TABLE SHOP_RETURN_REGIST_MST");
				db.execSQL("DROP TABLE SHOP_RETURN_REGIST_DET");
				onCreateTable(db);
				break;
			case 2:
			case 3:
				// 임시테이블로 이름 변경 => 테이블 재생성 => INSERT => 임시테이블 삭제
				db.execSQL("ALTER TABLE SHOP_RETURN_REGIST_MST RENAME TO EX_SHOP_RETURN_REGIST_MST");
				onCreateTable(db);
				// Copies the old masters back and fills CD_SEASON with the first three characters
				// of the greatest CD_STYLE among that bill's detail rows; for example, styles
				// "ABC123" and "ABD001" give MAX "ABD001" and season "ABD". Because the join is an
				// inner join, a master without detail rows is not copied.
				db.execSQL("INSERT INTO SHOP_RETURN_REGIST_MST " +
					" ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, TP_BILL, TP_NORMAL, DT_TARGET, CD_TARGET, CD_SEASON, DS_TARGET, CD_WAREHOUSE, YN_RFID, DT_TRANS, YN_TRANS, DS_TRANS ) " +
					" SELECT A.CD_COMPANY, A.CD_DEPART, A.CD_CUSTOMER, A.CD_USER, A.DS_MACHINE, A.DT_BILL, A.CD_BILL, A.TP_BILL, A.TP_NORMAL, A.DT_TARGET, A.CD_TARGET, SUBSTR(MAX(B.CD_STYLE), 1, 3), A.DS_TARGET, A.CD_WAREHOUSE, A.YN_RFID, A.DT_TRANS, A.YN_TRANS, A.DS_TRANS " +
					"   FROM EX_SHOP_RETURN_REGIST_MST A, SHOP_RETURN_REGIST_DET B " +
					"  WHERE A.CD_COMPANY  = B.CD_COMPANY " +
					"    AND A.CD_DEPART   = B.CD_DEPART " +
					"    AND A.CD_CUSTOMER = B.CD_CUSTOMER " +
					"    AND A.CD_USER     = B.CD_USER " +
					"    AND A.DS_MACHINE  = B.DS_MACHINE " +
					"    AND A.DT_BILL     = B.DT_BILL " +
					"    AND A.CD_BILL     = B.CD_BILL " +
					"  GROUP BY A.CD_COMPANY, A.CD_DEPART, A.CD_CUSTOMER, A.CD_USER, A.DS_MACHINE, A.DT_BILL, A.CD_BILL, A.TP_BILL, A.TP_NORMAL, A.DT_TARGET, A.CD_TARGET, A.DS_TARGET, A.CD_WAREHOUSE, A.YN_RFID, A.DT_TRANS, A.YN_TRANS, A.DS_TRANS ");
				// The temporary table is dropped only after the copy, because the INSERT still
				// reads from it.
				db.execSQL("DROP TABLE EX_SHOP_RETURN_REGIST_MST");
		}
	}

	@Override
	public void onCreateTable(SQLiteDatabase db) {
		// One master row per box, keyed by company, depart, customer, user, machine, bill date and
		// box number. YN_TRANS starts as 'N' and changes only through updateTrans.
		db.execSQL("CREATE TABLE  IF NOT EXISTS SHOP_RETURN_REGIST_MST ( " +
			" CD_COMPANY 		TEXT NOT NULL, " +
			" CD_DEPART 		TEXT NOT NULL, " +
			" CD_CUSTOMER 	  	TEXT NOT NULL, " +
			" CD_USER   	    TEXT NOT NULL, " +
			" DS_MACHINE   	  	TEXT NOT NULL, " +
			" DT_BILL 		  	TEXT NOT NULL, " +
			" CD_BILL 		  	TEXT NOT NULL, " +
			" TP_BILL 		  	TEXT NOT NULL, " +
			" TP_NORMAL 		TEXT NOT NULL, " +
			" DT_TARGET 		TEXT, " +
			" CD_TARGET 		TEXT, " +
			" CD_SEASON 		TEXT, " +
			" DS_TARGET 		TEXT, " +
			" CD_WAREHOUSE      TEXT, " +
			" YN_RFID 			TEXT NOT NULL, " +
			" DT_TRANS 		    TEXT, " +
			" YN_TRANS 		    TEXT NOT NULL DEFAULT 'N', " +
			" DS_TRANS          TEXT,   " +

			" CONSTRAINT SHOP_RETURN_REGIST_MST PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL )" +
			")");

		// Detail rows share the master key and add style, color, size and UID. Barcode rows from
		// save carry no CD_UID and a summed QTY, RFID rows carry one UID with QTY 1, and target
		// lines are written with YN_TARGET true. NO_LINE holds the target line SEQ.
		db.execSQL("CREATE TABLE IF NOT EXISTS SHOP_RETURN_REGIST_DET ( " +
			" CD_COMPANY  	TEXT NOT NULL, " +
			" CD_DEPART  	TEXT NOT NULL, " +
			" CD_CUSTOMER  	TEXT NOT NULL, " +
			" CD_USER   	TEXT NOT NULL, " +
			" DS_MACHINE   	TEXT NOT NULL, " +
			" DT_BILL  		TEXT NOT NULL, " +
			" CD_BILL  		TEXT NOT NULL, " +
			" CD_STYLE 		TEXT NOT NULL, " +
			" CD_COLOR 		TEXT NOT NULL, " +
			" CD_SIZE 		TEXT NOT NULL, " +
			" CD_UID	 	TEXT, " +
			" QTY 		    TEXT NOT NULL DEFAULT 0, " +
			" NO_LINE 		TEXT, " +
			" YN_TARGET 	TEXT NOT NULL DEFAULT 'N', " +
			" DM_READ 		NUMBER, " +

			" CONSTRAINT SHOP_RETURN_REGIST_DET PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_STYLE, CD_COLOR, CD_SIZE, CD_UID )" +
			")	");
	}

	/**
	 * 전송내역 리스트 헤더 구성
	 */
	@Override
	public void onTransPopupListAdapterInitialize(Context context, UsListAdapter transList) {

		// Header order sets column order: check and send flag first, then the shared box columns,
		// then transmission date and result.
		transList.addHeader(DefHeader.Check)
				 .addHeader(DefHeader.YN_TRANS);

		// Reuses the box-list columns so that onTransSendButtonClicked and
		// onTransRequestCancelOnline can read the same cells (DT_BILL, CD_BILL, TP, TEMP0,
		// TP_PRODUCT, target cells) from either popup.
		billPopupInitialize(context, transList);

		transList.addHeader(DefHeader.DT_TRANS)
				 .addHeader(DefHeader.DS_TRANS)
				 .isHaveFooter(true);
	}

	/** 전송 내역 재조회 */
	@Override
	public boolean onTransPopupRequestReDraw(Context context, UsListView transList, String endDate, String startDate, Boolean isOnlineSearcMode) throws IOException {

		// Online mode lists bills already on the server, so YN_TRANS is forced to "Y" and DS_TRANS
		// is left blank. Offline mode reads the local tables, which carry their own send flag and
		// result.
		if (isOnlineSearcMode) {
			Response<List<Bill<Info_DsStyleQty>>> response = Rest.USUNG_SHOP.return_getBillList(endDate, startDate).execute();
			// An unsuccessful HTTP response returns false before any row is added.
			if (response.isSuccessful() == false) {
				return false;
			}

			for (Bill bill : response.body()) {

				Row row = transList.newRow();

				row.cell(DefHeader.YN_TRANS).setText("Y");                      // 전송여부
				row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);              // 작업일자
				row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);              // 전표번호
				// Online bills show the box number itself in the display-number column.
				row.cell(DefHeader.DS_BILL).setText(bill.CD_BILL); 	    		// 표시전표번호
				row.cell(DefHeader.QT).setIntText(bill.TOTAL_QTY);              // 수량
				row.cell(DefHeader.TP).setText(bill.TP_BILL);            	    // TP_BILL
				row.cell(DefHeader.TEMP0).setText(bill.TEMP0);           	    // TEMP0
				row.cell(DefHeader.DS_WORK).setText(bill.DS_BILL);              // 작업명
				row.cell(DefHeader.CD_TARGET).setText(bill.CD_TARGET);   	    // 본사지시 GET
				row.cell(DefHeader.DT_TARGET).setText(bill.DT_TARGET);          // 본사지시 GET
				row.cell(DefHeader.DS_TARGET).setText(bill.DS_TARGET);          // 본사지시 GET
				// INFO is cast to Info_DsStyleQty, the element type declared for this response, to
				// show the first product's style text.
				row.cell(DefHeader.DS_PROD_INFO).setText(((Info_DsStyleQty)bill.INFO).DS_STYLE);  // 첫번째 상품정보
				row.cell(DefHeader.TP_PRODUCT).setText(bill.YN_RFID);         	// RFID 여부.
				row.cell(DefHeader.DT_TRANS).setText(bill.DT_TRANS);      		// 전송날짜
				row.cell(DefHeader.DS_TRANS).setText("");               		// 전송결과.
			}
		} else {
			// Offline rows come from the local query as JSON, and each cell reads its named field
			// from the object.
			for (JsonElement obj : DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(endDate, startDate, isOnlineSearcMode).execute()) {

				Row row = transList.newRow();

				row.cell(DefHeader.YN_TRANS).setText(obj, "YN_TRANS");       		    	// 전송여부
				row.cell(DefHeader.DT_BILL).setText(obj, "DT_BILL");              			// 작업일자
				row.cell(DefHeader.CD_BILL).setText(obj, "CD_BILL");              			// 전표번호
				row.cell(DefHeader.DS_BILL).setText(obj,"DS_BILL"); 	    				// 표시전표번호
				row.cell(DefHeader.QT).setText(obj, "QTY"); 		               			// 수량
				row.cell(DefHeader.TP).setText(obj, "TP_BILL");            	    			// TP_BILL
				// Here TEMP0 carries the local TP_NORMAL value; onTransSendButtonClicked sends
				// this cell as the bill's DS_BILL.
				row.cell(DefHeader.TEMP0).setText(obj, "TP_NORMAL");           	    		// TP_NORMAL
				row.cell(DefHeader.DS_WORK).setText(obj, "DS_WORK");              			// 표시작업명
				row.cell(DefHeader.CD_TARGET).setText(obj, "CD_TARGET");   	    			// 본사지시
				row.cell(DefHeader.DT_TARGET).setText(obj,"DT_TARGET");          			// 본사지시
				row.cell(DefHeader.DS_TARGET).setText(obj,"DS_TARGET");          			// 본사지시
				row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(obj);		  						// 첫번째 상품정보
				row.cell(DefHeader.TP_PRODUCT).setText(obj,"YN_RFID");         				// RFID 여부.
				row.cell(DefHeader.DT_TRANS).setText(obj,"DT_TRANS");      					// 전송날짜
				row.cell(DefHeader.DS_TRANS).setText(obj,"DS_TRANS");               		// 전송결과.

			}
		}

		return true;
	}

	/**
	 * 전송 상태 조회
	 */
	@Override
	public JsonObject getTransStatus(String endDate, String startDate) {
		return DefStaticQueryService.SHOP_RETURN_REGIST.getTransStatus(endDate, startDate).execute();
	}

	/** 전송 */
	@Override
	public boolean onTransSendButtonClicked(Context context, RowList selectRows) throws IOException {
		// Builds one Bill per selected row from its local detail rows, nesting Sscs lines whose
		// INFO is an Info_ListQty holding summed quantities and, in RFID mode, a list of Uid
		// entries.
		List<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> billList = new ArrayList<>();
		for (Row row : selectRows) {

			String dtBill = row.cell(DefHeader.DT_BILL).getText();
			String cdBill = row.cell(DefHeader.CD_BILL).getText();

			// INFO starts as an empty UsList that collects the merged Sscs lines of this bill.
			Bill dto = new Bill<>(new UsList());
				dto.DT_BILL   = dtBill;
				dto.CD_BILL   = cdBill;
				dto.TP_BILL   = row.cell(DefHeader.TP).getText();
				dto.DS_BILL   = row.cell(DefHeader.TEMP0).getText(); 				// 정상입고 구분
				// The RFID flag read here decides below whether per-UID entries are attached to
				// each line.
				dto.YN_RFID   = row.cell(DefHeader.TP_PRODUCT).getAsBool(); 		// RFID 여부.

			dto.DT_TARGET = row.cell(DefHeader.DT_TARGET).getText();         		// 본사지시
			dto.CD_TARGET = row.cell(DefHeader.CD_TARGET).getText();         		// 본사지시
			dto.DS_TARGET = row.cell(DefHeader.DS_TARGET).getText();         		// 본사지시

			// 온라인몰 (메인샵이 아닌 경우)
			if (DefSetting.ONLINE_MALL != null && DefSetting.ONLINE_MALL.YN_ONLINESHOP && !DefSetting.ONLINE_MALL.YN_MAINSHOP) {
				dto.DS_CUSTOMER = DefSetting.ONLINE_MALL.CD_MAINSHOP;
			}

			// Detail rows are merged by SEQ, style, color and size so each line is sent once. For
			// example, two RFID rows with QTY 1 for the same SEQ/style/color/size become one line
			// with QTY 2 and two Uid entries.
			for (JsonElement json : DefStaticQueryService.SHOP_RETURN_REGIST.getDetail(dtBill, cdBill).execute()) {
				Sscs sscsInfo = new Sscs<>(json);
					// 반품 Sscs ( CD_SIZE 별 QTY = 합산 )
				final Sscs target = sscsInfo;
				Sscs addTarget = (Sscs) ((UsList) dto.INFO).get((Function.P1<Sscs, Boolean>) info ->
						StringUtils.equals(info.SEQ     , target.SEQ     ) &&
						StringUtils.equals(info.CD_STYLE, target.CD_STYLE) &&
						StringUtils.equals(info.CD_COLOR, target.CD_COLOR) &&
						StringUtils.equals(info.CD_SIZE , target.CD_SIZE ));

				// The first row for a key becomes the line and gets a fresh Info_ListQty; later
				// rows reuse that line, and their newly parsed Sscs is dropped.
				if (addTarget == null) {
					sscsInfo.INFO = new Info_ListQty<>();
					((UsList) dto.INFO).add(sscsInfo);
				} else {
					sscsInfo = addTarget;
				}

				// Both counters are added for every matching row, so each line ends with the sums
				// of QT_TARGET and QTY over its rows.
				int QT_TARGET = DefRest.getInt(json, "QT_TARGET");
				int QTY       = DefRest.getInt(json, "QTY"       );

				// 반품 Sscs ( CD_SIZE 별 QTY = 합산 )
				((Info_ListQty) sscsInfo.INFO).QT_TARGET += QT_TARGET;
				((Info_ListQty) sscsInfo.INFO).QTY       += QTY;

				// CD_UID 리스트
				if (dto.YN_RFID) {
					((Info_ListQty) sscsInfo.INFO).LIST.add(new Uid(json, new Info_QtyTarget(json)));
				}
			}

			billList.add(dto);
		}

		// The whole batch is posted in one call. The response carries an overall YN_APPLY plus a
		// per-bill result that updates each local master.
		Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_SHOP.return_postTrans(billList).execute();
		if (response.isSuccessful()) {
			ApplyBill result = response.body();

			// A single failed bill also sets isFailed, so the result dialog appears even when the
			// overall flag reports success.
			boolean isFailed = !result.YN_APPLY;
			for (Bill bill : (UsList<Bill>) result.INFO) {
				if (((Info_TransProducts) bill.INFO).YN_APPLY) {
					// Success stores the server's DT_TRANS and remark. Failure stores an empty
					// date with the remark, so the box reads as unsent with its reason.
					DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(true, bill.DT_TRANS, ((Info_TransProducts) bill.INFO).DS_REMARK, bill.CD_BILL).execute();
				} else {
					DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(false, "", ((Info_TransProducts) bill.INFO).DS_REMARK, bill.CD_BILL).execute();
					isFailed = true;
				}
			}
			// After any failure, a dialog lists every bill in green or red and the method returns
			// false; only a fully applied batch returns true.
			if (isFailed) {
				UsDlgListView.build(context, (dialog, listView) -> {

					// A lower list shows the product-level remarks of whichever bill is selected
					// in the upper list.
					final UsListView productList = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
						// Height 0 with weight 1 lets the product list take the dialog space left
						// below the bill list.
						productList.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)));
						productList.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
								   .addHeader(DefHeader.CD_PROD));

					listView.setAdapter(listAdapter -> listAdapter.addHeader(DefHeader.DT_BILL, R.string.form_def_shop_return_regist_dt_bill)
							   .addHeader(DefHeader.CD_BILL, TextProperties.build()
									   .setTitleRes(R.string.form_def_shop_return_regist_cd_bill))
							   .addHeader(DefHeader.TP_PRODUCT, TextProperties.build()
									   .setReplace(new TextProperties.OnReplaceListener.YN_RFID(context)))
							   .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
							   .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))

							   .setOnRowSelctedChangeListener((prevRow, selectRow) -> {
								   // Cleared first so that selecting another bill replaces the
								   // product remarks instead of appending to them.
								   productList.clear();
								   Bill bill = (Bill) selectRow.getTag();

								   for (Object obj : ((Info_TransProducts) bill.INFO).PRODUCTS) {
									   Ds_Product dto = (Ds_Product) obj;
									   Row subRow = productList.newRow();
									   subRow.cell(DefHeader.DS_REMARK).setText(((Info_Remark) dto.INFO).DS_REMARK);
									   subRow.cell(DefHeader.CD_PROD).setText(dto.DS_PRODUCT);
								   }

								   productList.notifyDataSetChanged();
							   })
							   .setOnRowLongClickListener(selectRow -> {
								   // Long-press acts only when the server said the bill already
								   // exists or was already sent. Confirming marks it sent locally,
								   // using the DT_TRANS kept in the hidden TEMP0 cell.
								   if (StringUtils.equals(selectRow.cell(DefHeader.DS_TRANS).getText(), context.getString(R.string.msg_already_exist_bill)) ||
										   StringUtils.equals(selectRow.cell(DefHeader.DS_TRANS).getText(), context.getString(R.string.msg_transed_bill))) {
									   UsDlgSimple.build(context, (AbstListenDialog.OnListenDialogListener) () -> {
										   DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(true, selectRow.cell(DefHeader.TEMP0).getText(), "전송되었습니다.", selectRow.cell(DefHeader.CD_BILL).getText()).execute();
										   selectRow.cell(DefHeader.DS_TRANS).setText(context.getString(R.string.msg_trans_success));
										   selectRow.setSuccessBackgroundColor();
										   listView.notifyDataSetChanged();
									   }).setMsg(R.string.msg_confirm_trans_selected).setNegativeButton().show();
									   // Returning true consumes the long-press; rows with any
									   // other result return false.
									   return true;
								   }

								   return false;
							   })
							   .isSelectRow(true));

					for (Bill bill : (UsList<Bill>) result.INFO) {
						Row row = listView.newRow();
						row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
						row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
						row.cell(DefHeader.TP_PRODUCT).setText(bill.YN_RFID);
						row.cell(DefHeader.DS_TRANS).setText(((Info_TransProducts) bill.INFO).DS_REMARK);
						row.cell(DefHeader.TEMP0).setText(bill.DT_TRANS);
						// The tag keeps the whole Bill so the selection listener can read its
						// PRODUCTS list.
						row.setTag(bill);
						if (((Info_TransProducts) bill.INFO).YN_APPLY) {
							row.setSuccessBackgroundColor();
						} else {
							row.setErrorBackgroundColor();
						}
					}
					listView.notifyDataSetChanged();
				}).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();
			} else {
				return true;
			}
		} else {
			// On an HTTP error the raw error body is shown, and the method falls through to return
			// false.
			UsDlgSimple.build(context).setMsg(response.errorBody().string()).show();
		}

		return false;
	}

	/** 전송 삭제 */
	@Override
	public boolean onTransRequestCancelOnline(final Context context, UsList<Row> selectRows) throws IOException {

		// Only the date and box number are sent to identify each bill for deletion on the server.
		UsList<Bill> billList = new UsList<>();
		for (Row row : selectRows) {
			Bill bill = new Bill();
			bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
			bill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();

			billList.add(bill);
		}

		Response response = Rest.USUNG_SHOP.return_postDeleteBillList(billList).execute();
		if (response.isSuccessful()) {
			boolean isFail = false;
			for (Bill dto : (UsList<Bill>) response.body()) {
				// Bills the server deleted are reset locally to unsent with the server's message;
				// failed ones are left unchanged and mark the batch as failed.
				if (((Info_Apply) dto.INFO).YN_APPLY) {
					DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(false, "", ((Info_Apply) dto.INFO).DS_MSG, dto.CD_BILL).execute();
				} else {
					isFail = true;
				}
			}

			if (isFail) {
				UsDlgListView.build(context, (dialog, listView) -> {
					listView.setAdapter(listAdapter -> listAdapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_return))
							.addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_no_box).setWidth(180))
							.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)));

					for (Bill bill : (UsList<Bill>) response.body()) {
						Row row = listView.newRow();
						row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
						row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
						row.cell(DefHeader.DS_REMARK).setText(((Info_Apply) bill.INFO).DS_MSG);
						if (((Info_Apply) bill.INFO).YN_APPLY) {
							row.setSuccessBackgroundColor();
						} else {
							row.setErrorBackgroundColor();
						}
					}
				}).setTitle(R.string.dlg_title_delete_result).removeNegativeButton().show();
				// Returns false when any bill failed, after showing which ones, and also when the
				// request itself failed; true only when every bill was deleted.
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/** 전송삭제시 로컬 데이터에서도 삭제 */
	@Override
	public boolean onTransRequestDeleteLocal(Context context, UsList<Row> list) throws IOException {
		for (Row row : list) {
			// Each box is deleted locally by its box number alone.
			DefStaticQueryService.SHOP_RETURN_REGIST.delete(row.cell(DefHeader.CD_BILL).getText()).execute();
		}

		return true;
	}

	/** 로컬 데이터 삭제 */
	@Override
	public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String date, Boolean TRANS) {
		// LIKE pattern for YN_TRANS: a null TRANS uses "%" to match any value, true matches only
		// 'Y', and false matches only 'N'.
		String transStr = "%";

		if (TRANS == null) {
			transStr = "%";
		} else {
			if (TRANS) {
				transStr = "Y";
			} else {
				transStr = "N";
			}
		}

		// Details are deleted first, selected through the masters with the same filters, because
		// once the masters are gone the subquery could no longer find their box numbers.
		db.execSQL(" DELETE FROM SHOP_RETURN_REGIST_DET " +
						"       WHERE CD_BILL IN ( " +
						"                          SELECT CD_BILL " +
						"                             FROM SHOP_RETURN_REGIST_MST " +
						"                           WHERE YN_TRANS LIKE ? " +
						"                              AND DT_BILL <= ? " +
						"                         ) " +
						"          AND DT_BILL <= ? ",
				new Object[]{transStr, date, date}
		);
		db.execSQL(" DELETE FROM SHOP_RETURN_REGIST_MST " +
						"       WHERE YN_TRANS LIKE ? " +
						"          AND DT_BILL <= ? ",
				new Object[]{transStr, date}
		);

		// Logs the cutoff date together with both table names in the shared deletion log.
		db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES (?, 'SHOP_RETURN_REGIST_MST | SHOP_RETURN_REGIST_DET', CURRENT_TIMESTAMP)", new Object[]{date});
	}

	/** 에러발생시 전송체크 액션 */
	@Override
	public void onExceptionAction(final Context context, final Object data) {
		// Only a RowList payload starts the check; any other data is ignored.
		if (data instanceof  RowList) {
			UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
				@Override
				public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
					List<Bill> billList = new ArrayList<>();
					for (Row row : ((RowList) data)) {

						String dtBill = row.cell(DefHeader.DT_BILL).getText();
						String cdBill = row.cell(DefHeader.CD_BILL).getText();

						Bill dto = new Bill(dtBill, cdBill);
						billList.add(dto);
					}

					// Asks the server which of these bills it actually received. A TEMP0 of "Y"
					// means received, and that bill is marked sent locally with a fixed remark.
					Response<List<Bill>> response = Rest.USUNG_SHOP.return_transCheck(billList).execute();
					if (response.isSuccessful()) {
						int transCount = 0;
						for (Bill dto : response.body()) {

							if (StringUtils.equals(dto.TEMP0, "Y")) {
								DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans (true, dto.DT_TRANS, "서버응답 없음으로 인한 전송완료", dto.CD_BILL).execute();
								transCount++;
							}
						}

						// True only when at least one bill was reconciled, which is the only case
						// that shows the success toast.
						return transCount != 0;
					} else {
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean isExistTrans) {
					if (isExistTrans) {
						UsToast.show(context, R.string.msg_trans_success);
					}
				}
			});
		}
	}

	/** 전송내역 :: 팝업 검색 */
	@Override
	public void onTransPopupSearchClicked(final Context context, UsList<View> searchLayouts, final UsListView transList
							  , final Form_Def_Cmn_Trans.TransPopupListener listener, final Action.P0 uncheckSelectAllAction) {

		// Picks the first text field and the first date view among the popup's search layouts.
		final UsEditText etBox     = (UsEditText) searchLayouts.find(view -> view instanceof UsEditText);
		final UsDateView   dateView = (UsDateView) searchLayouts.find(view -> view instanceof UsDateView);

		// A blank box-number search falls back to the normal redraw; otherwise the list is
		// refilled from a box-number query.
		if (StringUtils.isBlank(etBox.getText())) {
			listener.requestReDraw();
		} else {
			UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
				JsonArray jsonArray;

				@Override
				protected void onPreExecute() {
					// 전송내역 :: 초기화
					transList.clear();
				}

				@Override
				public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

					String endDate = dateView.getFromDateText();
					String startDate  = dateView.getToDateText();
					String search = etBox.getText();

					// A false YN_TRANS searches the local tables and a true one searches the
					// server. An HTTP error leaves jsonArray null, which ends in the empty-result
					// toast.
					if (listener.YN_TRANS == false) {
						jsonArray = DefStaticQueryService.SHOP_RETURN_REGIST.getTransListByBoxNum(endDate, startDate, false, search).execute();
					}else {
						Response<JsonArray> response = Rest.USUNG_SHOP.return_getBillListByBoxNum(endDate, startDate, search).execute();
						if (response.isSuccessful()) {
							jsonArray = response.body();
						}
					}

					return (jsonArray != null && jsonArray.size() > 0);
				}

				@Override protected void onPostExecute(Boolean isExist) {
					if (isExist != null && isExist) {

						for (JsonElement obj : jsonArray) {
							Row row = transList.newRow();

							row.cell(DefHeader.YN_TRANS).setText(obj, "YN_TRANS");       		    	// 전송여부
							row.cell(DefHeader.DT_BILL).setText(obj, "DT_BILL");              			// 작업일자
							row.cell(DefHeader.CD_BILL).setText(obj, "CD_BILL");              			// 전표번호
							row.cell(DefHeader.DS_BILL).setText(obj, "DS_BILL"); 	    				// 표시전표번호
							row.cell(DefHeader.QT).setText(obj, "QTY"); 		               			// 수량
							row.cell(DefHeader.TP).setText(obj, "TP_BILL");            	    			// TP_BILL
							row.cell(DefHeader.TEMP0).setText(obj, "TP_NORMAL");           	    		// TP_NORMAL
							row.cell(DefHeader.DS_WORK).setText(obj, "DS_WORK");              			// 표시작업명
							row.cell(DefHeader.CD_TARGET).setText(obj, "CD_TARGET");   	    			// 본사지시
							row.cell(DefHeader.DT_TARGET).setText(obj, "DT_TARGET");          			// 본사지시
							row.cell(DefHeader.DS_TARGET).setText(obj, "DS_TARGET");          			// 본사지시
							row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(obj);		  									// 첫번째 상품정보
							row.cell(DefHeader.TP_PRODUCT).setText(obj, "YN_RFID");         				// RFID 여부.
							row.cell(DefHeader.DT_TRANS).setText(obj, "DT_TRANS");      					// 전송날짜
							row.cell(DefHeader.DS_TRANS).setText(obj, "DS_TRANS");               		// 전송결과.
						}
						transList.notifyDataSetChanged();
					} else {
						UsToast.show(context, R.string.msg_empty_found);
					}

					// 전송내역 :: 전체선택 해제
					uncheckSelectAllAction.apply();
				}
			});
		}
	}

	@Override
	protected boolean saveState(JsonObject state) {
		// State is saved only while products exist; with an empty list it returns false and
		// nothing is stored.
		if (mProductList.size() > 0) {
			WorkType worType = (WorkType) mSpnWorkType.getSelectedCDS();
			// The whole WorkType is serialised so that restoreState can add it back even before
			// the spinner list has loaded.
			state.add("TP_TARGET"          , worType.getJsonElement()); // TP_TARGET <- CDS
			// Radio buttons are stored by view id, and restoreState checks that id directly.
			state.addProperty("YN_RFID"    , mRgWork.getCheckedId());
			state.addProperty("DT_BILL"    , mDvBill.getDateText());  	// DT_BILL
			state.addProperty("TP_NORMAL"  , mRgNormal.getCheckedId());
			state.addProperty("CD_WORK"    , worType.TP_WORK.name());  			// 작업구분
			// Target fields are stored only for ORDER work with a target chosen.
			if (worType.TP_WORK == TpWork.ORDER && mEtTarget.getCDS() != null) {
				CDS target = mEtTarget.getCDS();
				state.addProperty("DT_TARGET"  , mDtTarget);           // DT_TARGET
				state.addProperty("CD_TARGET"  , target.getCode()); 	 // CD_TARGET -- 지시번호
				state.addProperty("DS_TARGET"  , target.getDisplay()); // DS_TARGET
				state.addProperty("TP_BILL"    , mTpTarget);           // 반품유형
				state.addProperty("CD_SEASON"  , mCdSeason);           // 본사지시 시즌
			}

			state.addProperty("CD_BILL"    , mEtBill.getText());  			// 박스번호

			state.add("RESTORE_PRODUCT_LIST" , mProductList.toJsonArray());					// 입력스캔 products
			// Target lines are stored through Gson so that restoreState can rebuild them with a
			// matching parameterised type.
			state.add("RESTORE_TARGET_LIST" , new Gson().toJsonTree(mTargetSscsList).getAsJsonArray());
			return true;
		}
		return false;
	}

	@Override
	protected void restoreState(JsonObject state) {
		// The spinner is restored first: performCdsSelectedListener runs the listener that shows
		// or hides mEtTarget and may set mTpTarget for FREE types, before the saved target fields
		// are applied.
		JsonElement targetWorkType = state.get("TP_TARGET");
		if (targetWorkType != null && !targetWorkType.isJsonNull()) {
			WorkType targetType = (WorkType) new Gson().fromJson(targetWorkType.toString(),
					TypeToken.getParameterized(WorkType.class, WorkType.class).getType());

			// If the list has not loaded yet, the saved type is added as an item so that it can be
			// selected.
			if (mSpnWorkType.size() != 0) {
				mSpnWorkType.setByCode(targetType.getCode());
			} else {
				mSpnWorkType.add(targetType);
			}

			mSpnWorkType.performCdsSelectedListener();
		}

		mRgWork.check(DefRest.getInt(state, "YN_RFID"));
		mDvBill.setDate(DefRest.getString(state, "DT_BILL"));
		mRgNormal.check(DefRest.getInt(state, "TP_NORMAL"));

		// Only ORDER work restores the target date, target CDS, return type and season; other work
		// types leave those fields as they are.
		if (DefRest.getString(state, "CD_WORK").equals("ORDER")) {
			mDtTarget = DefRest.getString(state, "DT_TARGET");
			mEtTarget.setCDS(new CDS(state, "CD_TARGET", "DS_TARGET"));
			mTpTarget = DefRest.getStringIfNotNull(state, "TP_BILL");
			mCdSeason = DefRest.getStringIfNotNull(state, "CD_SEASON");
		}

		// The box number is used as both code and display text.
		mEtBill.setCDS(new CDS(state, "CD_BILL", "CD_BILL"));
		mProductList.clear();
		mProductList.addAll(ProductList.fromJsonArray(state.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_Qty.class));
		// The create listener is set again after the list contents are replaced, so products added
		// later still get an Info_Qty.
		mProductList.setOnProductInfoCreateListener(info -> info.INFO = new Info_Qty());

		// This hand-built type UsList<Sscs<Info_Qty>> tells Gson the element type; with a raw
		// list, Gson would produce generic maps instead of Sscs objects.
		Type listType = new ParameterizedType() {
			@Override
			public Type[] getActualTypeArguments() {
				return new Type[]{TypeToken.getParameterized(Sscs.class, Info_Qty.class).getType()};
			}

			@Override
			public Type getRawType() {
				return UsList.class;
			}

			@Override
			public Type getOwnerType() {
				return null;
			}
		};

		mTargetSscsList = new Gson().fromJson(state.getAsJsonArray("RESTORE_TARGET_LIST"), listType);
		// A restored target locks the mode, the work type and the target field, as searchTarget
		// does after loading one.
		if (mTargetSscsList.size() > 0) {
			mRgWork.setEnabled(false);
			mSpnWorkType.setEnabled(false);
			mEtTarget.setEditEnable(false);
		}

		// Restored products lock the box number and the work controls, as a live scan does.
		if (mProductList.size() > 0) {
			mEtBill.setEditEnable(false);
			lockWork(true);
		}
		mListView.reDraw();
	}

	// ScannerHelper 초기화
	@Override
	public boolean initializeScanner(boolean isRetry) {
		// Enables continuous reading and the only-new-tag option; onScannerRfidcode still rejects
		// tags already in the list by itself.
		super.initializeScanner(isRetry);
		ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
		ScannerHelper.SetContinousReading(true);
		ScannerHelper.SetOnlyNewTag(true);
		return true;
	}

	@Override
	protected void onCustomerDepartChanged() {
		// A customer or department change discards the target lines, the target text, the target
		// fields and the current box.
		mTargetSscsList.clear();
		mEtTarget.setText("");
		mDvBill.setToday();

		if (mTpTarget == null && mSpnWorkType.getSelectedCDS() != null) { mTpTarget = mSpnWorkType.getSelectedCDS().getCode(); }
		mCdSeason = mTpTarget = mDtTarget = null;
		// Unlocks before billClear so that the spinner, mode and delete controls come back
		// enabled.
		lockWork(false);
		billClear();
	}

	final void billClear() {
		// Resets the scanner, the box, the date, the counts and the product list, then re-enables
		// the controls lockWork disabled; the mode radio stays locked while a target CDS is still
		// set.
		ScannerHelper.Clear();
		mEtBill.setCDS(null);
		mDvBill.setToday();
		mCountView.clear();
		mProductList.clear();
		mListView.clear();
		mEtTarget.setButtonEnabled(true);
		mBtnDelete.setEnabled(true);
		mSpnWorkType.setEnabled(true);
		if (mEtTarget.getCDS() == null) { mRgWork.setEnabled(true); }
		mRgNormal.setEnabled(true);
		mEtSearch.setText("");
		// Re-fires the spinner listener so that target visibility and a FREE type's mTpTarget
		// match the current selection again.
		mSpnWorkType.performCdsSelectedListener();
	}

	@Override
	protected void onAfterViews(final View view) {
		super.onAfterViews(view);
		setScannerStatusView(mCountView);
		setBottomButtonToClear(() -> mProductList.size() > 0);
		setBottomButton(R.string.inventory_search, v -> {
			// 변환되지 않은 상품 안내
			if (mProductList.findAll(product -> StringUtils.isEmpty(product.color) && StringUtils.isEmpty(product.size) && !StringUtils.isEmpty(product.style)).size() > 0
					&& StringUtils.equals(DefSetting.CD_DEPART, "V")) {
				UsToast.show(root,  "변환 후 조회 하시기 바랍니다.");
				return;
			}

			if (mProductList.size() > 0) {
				// Stock results are matched back by concatenated style+color+size, and each
				// match's QT_STOCK is stored in Info_Qty.QTY, which fills the stock column. For
				// example, style "A1", color "BK" and size "95" match the key "A1BK95".
				UsCommon.searchStockBack(root, mProductList, true, shopInfoList -> {
					if (shopInfoList.size() == 0) { return; }

					for (Shop<UsList<Scs<Apply<StockSalePrice>>>> shop : shopInfoList) {
						for (Scs scs : (UsList<Scs>) (UsList) shop.INFO) {
							Product product = mProductList.find(info -> StringUtils.equals(info.style + info.color + info.size, scs.CD_STYLE + scs.CD_COLOR + scs.CD_SIZE));
							if (product == null) { continue; }

							((Info_Qty) product.INFO).QTY = ((StockSalePrice) ((Apply) scs.INFO).INFO).QT_STOCK;

							mListView.displayObject(product);
						}
					}
				});
			}
		});
		setBottomButton(R.string.btn_save, v -> {
			// A total scanned quantity of zero means nothing was scanned, so there is nothing to
			// save.
			if (mProductList.sizeOfQty() == 0) {
				UsToast.show(root, R.string.msg_no_work);
				return;
			}

			// The same unconverted-product rule as the stock button applies before saving.
			if (mProductList.findAll(product -> StringUtils.isEmpty(product.color) && StringUtils.isEmpty(product.size) && !StringUtils.isEmpty(product.style)).size() > 0
					&& StringUtils.equals(DefSetting.CD_DEPART, "V")) {
				UsToast.show(root, "변환 후 조회 하시기 바랍니다.");
				return;
			}

			// After confirmation, validation and save run off the UI thread; the && runs save only
			// when validateSave passes.
			UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>(){
				@Override public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
					// 유효성 검증 후 저장
					return validateSave() && save();
				}
				@Override protected void onPostExecute(Boolean success) {
					if (success != null && success) {
						// Delete becomes available because the box now exists locally.
						mBtnDelete.setEnabled(true);
						UsToast.show(root, "저장되었습니다.");
					}
				}
			})).setNegativeButton().setTitle("저장확인").setMsg("저장하시겠습니까?").show();
		});
		// The returned button is kept so lockWork, billClear and searchBill can toggle it.
		mBtnDelete = setBottomButton(R.string.btn_delete, v ->
				UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
					@Override public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
						// Without a box number there is nothing to delete, so the result stays
						// false and the screen is kept.
						if (mEtBill.getCDS() == null) { return false; }

						DefStaticQueryService.SHOP_RETURN_REGIST.delete(mEtBill.getCDS().getCode()).execute();
						return true;
					}
					@Override protected void onPostExecute(Boolean success) {
						if (success != null && success) {
							// A successful delete clears the screen for a new box.
							billClear();
						}
					}
				})).setNegativeButton().setTitle("삭제확인").setMsg("삭제하시겠습니까?").show());

		setBottomButtonToClose(mProductList);

		mProductList.setOnConvertListener(new OnConvertListener<Info_Qty>() {
			@Override public Product<Info_Qty> onConvertBarcode(String barcode, JsonObject jsonObject, Product<Info_Qty> dto) {
				// RFID 상품 여부 조회
				JsonObject rfidJson = StaticQueryService.COMMON.getProductByConvertedBarcodeWithRFID(barcode).execute();
				if (rfidJson != null && Rest.getBool(rfidJson, "YN_RFID")) {
					UsToast.show(root, "RFID상품은 88바코드 스캔하여 작업이 불가합니다.");
					return null;
				}

				// 본사지시 검증
				if (mEtTarget.getVisibility() == View.VISIBLE) {
					Sscs targetSscs = getTargetSscs(dto);
					if (targetSscs == null) {
						UsToast.show(root, R.string.msg_is_not_target_product, ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, dto));
						return null;

					} else {
						dto.seq = targetSscs.SEQ;
					}
				}

				return dto;
			}

			@Override public Product<Info_Qty> onConvertRfid(String barcode, Product<Info_Qty> dto) {
				// 본사지시 세팅
				Sscs targetSscs = getTargetSscs(dto);
				if (targetSscs != null) {
					dto.seq = targetSscs.SEQ;
				}
				return dto;
			}
		});

		mProductList.setOnProductInfoCreateListener(info -> info.INFO = new Info_Qty());

		mRgWork.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The manual search field is usable only in barcode mode.
				mEtSearch.setEnabled(checkedId == R.id.rb_work_barcode);
			}
		});
		// Applies the same rule to the button that is already checked.
		mRgWork.performCurrentCheckedChange();

		mEtBill.setAllCaps(true);

		// initialize for search
		mEtSearch.setOnKeyEnterDownListener(this::onScannerBarcode);
		mEtSearch.setOnButtonClickListener(v -> {
			// 박스번호 입력 필수
			if (mEtBill.getCDS() == null) {
				ScannerHelper.playSound(SoundHelper.Type.FAIL);
				UsToast.show(root, R.string.msg_input_box_num);

			} else {
				// An empty search field opens the popup with no search text.
				DefStaticDlg.searchBarcodePopup(root, StringUtils.isEmpty(mEtSearch.getText()) ? null : mEtSearch.getText(), false, Product.Field.PRODUCT_CODE, (info, failedCodes) -> {
					if (info != null && failedCodes == null) {
						ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

						Product<Info_Qty> result = new Product<>(info);

						// 본사지시 검증
						if (mEtTarget.getVisibility() == View.VISIBLE) {
							Sscs targetSscs = getTargetSscs(result);
							if (targetSscs == null) {
								UsToast.show(root, R.string.msg_is_not_target_product, ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, result));
								return;

							} else {
								result.seq = targetSscs.SEQ;
							}
						}

						result.INFO = new Info_Qty();
						// The new product starts from qty 0 and becomes 1. If a product with the
						// same product code already exists, that product is incremented instead,
						// so a repeated entry never adds a second row.
						result.qty++;

						Product addRow = mProductList.find(Product.Field.PRODUCT_CODE, result.get(Product.Field.PRODUCT_CODE));
						if (addRow != null) {
							addRow.qty++;
						} else {
							mProductList.add(result);
							// Only a newly added product locks the work settings, as in the scan
							// paths.
							lockWork(true);
						}

						mEtSearch.setText(DefRest.getString(info, "CD_UID"));
						mListView.displayObject(addRow != null ? addRow : result);
						mListView.setSelectedAndSmoothScrollTo(row -> Objects.equals((addRow != null ? addRow.get(Product.Field.PRODUCT_CODE) : result.get(Product.Field.PRODUCT_CODE)), row.getTag()));
					}
				});
			}
		});

		// 반품검수 리스트 :: 선택한 박스번호로 재조회
		mEtBill.setOnButtonClickListener(v -> {
			// Lists the local boxes dated on the selected bill date; a long-press loads that box
			// through reSearchBill.
			UsDlgListView.build(root, (dialog, listView) -> {
				listView.setAdapter(listAdapter -> {
					billPopupInitialize(root, listAdapter);
					listAdapter.setOnRowLongClickListener(row -> {
						reSearchBill(row.cell(DefHeader.CD_BILL).getText());
						return true;
					}).isSelectRow(true);
				});

				for (JsonElement json : DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(mDvBill.getDateText(), mDvBill.getDateText(), false).execute()) {
					Row row = listView.newRow();
					row.cell(DefHeader.DT_BILL).setText(json, "DT_BILL");
					row.cell(DefHeader.CD_BILL).setText(json, "CD_BILL");
					row.cell(DefHeader.DS_BILL).setText(json, "DS_BILL");
					row.cell(DefHeader.QT).setText(json, "QTY");
					row.cell(DefHeader.TP).setText(json, "TP_BILL");
					row.cell(DefHeader.TEMP0).setText(json, "TP_NORMAL");
					row.cell(DefHeader.DS_WORK).setText(json, "DS_WORK");
					row.cell(DefHeader.CD_TARGET).setText(json, "CD_TARGET");
					row.cell(DefHeader.DT_TARGET).setText(json, "DT_TARGET");
					row.cell(DefHeader.DS_TARGET).setText(json, "DS_TARGET");
					row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(json);
					row.cell(DefHeader.TP_PRODUCT).setText(json, "YN_RFID");
				}
				listView.notifyDataSetChanged();
			}).setTitle("반품검수 리스트")
					.show();
		});

		// 본사지시 리스트 :: 선택한 지시로 재조회
		mEtTarget.setOnButtonClickListener(v -> {
			// Lists the orders for the selected work type; a long-press loads one through
			// reSearchTarget.
			UsDlgListView.build(root, (dialog, listView) -> {
				listView.setAdapter(listAdapter -> listAdapter.addHeader(DefHeader.DT_TARGET)
						.addHeader(DefHeader.CD_TARGET)
						.addHeader(DefHeader.DS_TARGET)
						.addHeader(DefHeader.SEASON)
						.setOnRowLongClickListener(row -> {
							reSearchTarget(row);
							return true;
						})
						.isSelectRow(true));

				// With no work type selected, the dialog opens empty.
				if (mSpnWorkType.getSelectedCDS() == null) { return; }

				for (JsonElement json : DefStaticQueryService.SHOP_RETURN_REGIST.getTargetList(mSpnWorkType.getSelectedCDS().getCode()).execute()) {
					Row row = listView.newRow();
					row.cell(DefHeader.DT_TARGET).setText(json, "DATE");
					row.cell(DefHeader.CD_TARGET).setText(json, "CD_ORDER");
					row.cell(DefHeader.DS_TARGET).setText(json, "DS_ORDER");
					row.cell(DefHeader.SEASON).setText(json, "SEASON");
				}
				listView.notifyDataSetChanged();
			}).setTitle("본사지시 리스트")
					.show();
		});

		// The adapter binds mProductList to the list and the count view; the overrides below
		// control conversion, row layout, redraw order and totals.
		mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Info_Qty>(mProductList, mCountView) {
			/// for convert
			@Override
			public UsList<String> getConvertUidList() {
				// Each product's style value is sent as a code to convert.
				UsList<String> uidList = new UsList<>();
				for (Product<Info_Qty> dto : mProductList) {
					uidList.add(dto.style);
				}
				return uidList;
			}

			@Override
			public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> result) {
				// The list is rebuilt from the conversion result. Entries without a style are
				// skipped, barcodes are grouped into one product per style+color+size, and each
				// distinct barcode adds one to qty; two distinct codes for one item give qty 2,
				// and a code seen twice still counts once.
				mProductList.clear();

				for (Sdcs<UsList<String>> dto : result) {

					// 바코드 찾지못함
					if (StringUtils.isBlank(dto.CD_STYLE)) { continue; }

					for (String barcode : dto.INFO) {
						Product<Info_Qty> product = mProductList.find(dto2 -> StringUtils.equals(dto2.style + dto2.color + dto2.size, dto.CD_STYLE + dto.CD_COLOR + dto.CD_SIZE));

						if (product == null) {
							product = new Product<>(dto);
							product.INFO = new Info_Qty();
							mProductList.add(product);
						}

						if (product.containsCode(barcode) == false) {
							product.qty++;
							product.addCode(barcode);
						}
					}
				}

				mListView.reDraw();
			}

			@Override
			public void onInitialize(UsListAdapter adapter) {

				adapter.addHeader(DefHeader.Index)
					   .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(155).setGravity(Gravity.START))
					   .addHeader(DefHeader.QT_STOCK)
					   .addHeader(DefHeader.QTY, R.string.form_def_shop_return_regist_qty)
					   .setOnRowLongClickListener(row -> {
						   // Long-press edits or removes the row; the last flag tells the dialog
						   // whether RFID mode is active.
						   DefStaticDlg.modifyOrDeleteRowProductTag(root, mListView, row, mProductList, mRgWork.getCheckedId() == R.id.rb_work_rfid);
						   return true;
					   })
					   .isSelectRow(true)
					   .isHaveFooter(true);
			}

			@Override
			public void displayProduct(UsListAdapter adapter, Product<Info_Qty> dto) {

				// Rows are looked up by product. New rows go on top in barcode mode and at the
				// bottom in RFID mode.
				Row row = adapter.row(dto);
				if (row == null) {
					row = mRgWork.getCheckedId() == R.id.rb_work_barcode ? adapter.newRow(0) : adapter.newRow();

					row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, dto));
					row.setTag(dto);
				}
				// The stock column shows Info_Qty.QTY, filled by the stock lookup, and the
				// quantity column shows the scanned count.
				row.cell(DefHeader.QT_STOCK).setIntText(dto.INFO.QTY);
				row.cell(DefHeader.QTY).setIntText(dto.qty);

				// 본사지시 검증
				if (mEtTarget.getVisibility() == View.VISIBLE && getTargetSscs(dto) == null) {
					row.setErrorBackgroundColor();
				} else {
					row.setNormalBackgroundColor();
				}
			}

			@Override
			public void onReDrawAll(UsListAdapter adapter) {
				// Sorting before the base redraw keeps rows in product-code order after every full
				// redraw.
				mProductList.sort(Product.Field.PRODUCT_CODE);
				super.onReDrawAll(adapter);

				for (Product<Info_Qty> info : mProductList) {
					displayProduct(adapter, info);
				}
			}

			@Override public void onDrawEnd() {
				mCountView.setTotal(         mProductList.sizeOfQty()       );
			}

			@Override
			public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
				return null;
			}
		});

		mSpnWorkType.setOnSpinnerListener(object -> {
			WorkType wType = (WorkType)object;

			// The target field shows for ORDER work or for a work type without TP_WORK and hides
			// otherwise. A hidden field turns off the target checks in scanning, display,
			// validation and save.
			mEtTarget.setVisibility((wType.TP_WORK == null || wType.TP_WORK == TpWork.ORDER) ? View.VISIBLE : View.GONE);

			// FREE 작업구분인 경우 반품유형 설정
			if (wType.TP_WORK != null && wType.TP_WORK == TpWork.FREE) { mTpTarget = wType.getCode(); }
		});

		// 작업유형 목록 조회
		DefStaticAsync.getWorkTypeList(root, this, array -> {
			for(JsonElement ele : array) {
				mSpnWorkType.add(new WorkType(ele));
			}
			mSpnWorkType.set(0);
		});
	}

	private Sscs getTargetSscs(Product p) {
		return mTargetSscsList.get(sscs -> sscs.CD_STYLE.equals(p.style)
				&& (sscs.CD_COLOR.equals("*") || sscs.CD_COLOR.equals(p.color))
				&& (sscs.CD_SIZE.equals("*") || sscs.CD_SIZE.equals(p.size)));
	}

	//------------------------------------------------------------------------------------------------------------------
	// 본사지시 재검색
	final void reSearchTarget(final Row selectRow) {
		String message = null;

		// A work type is required because searchTarget reads its code.
		if (mSpnWorkType.getSelectedCDS() == null) {
			message = "반품 구분을 선택하세요.";
		}
		if (!StringUtils.isBlank(message)) {
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsToast.show(root, message);
			return;
		} else {
			String dtOrder = selectRow.cell(DefHeader.DT_TARGET).getText();
			String cdOrder = selectRow.cell(DefHeader.CD_TARGET).getText();
			String dsOrder = selectRow.cell(DefHeader.DS_TARGET).getText();
			String cdSeason = selectRow.cell(DefHeader.SEASON).getText();

			// When scanned quantity exists, the user must confirm before the target is replaced;
			// the scanned products are kept and checked against the new lines.
			if (mProductList.sizeOfQty() != 0) {
				UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> searchTarget(dtOrder, cdOrder, cdSeason))
						.setNegativeButton().setMsg(getString(R.string.msg_working_data_exist_confirm_search, dsOrder)).show();
			} else {
				searchTarget(dtOrder, cdOrder, cdSeason);
			}
		}
	}

	/**
	 * target 가져오는 함수 :: 재조회 / 팝업을 통해 조회한 경우
	 */
	private void searchTarget(final String dt_order, final String cd_order, final String cdSeason) {

		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
			JsonObject targetMst;
			JsonArray  targetDet;
			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

				// The selected work-type code serves as the target type for both queries.
				String tpTarget = mSpnWorkType.getSelectedCDS().getCode();
				targetMst  = DefStaticQueryService.SHOP_RETURN_REGIST.getTarget(dt_order, cd_order, tpTarget, cdSeason).execute();
				// Detail is fetched only when the master exists, so a missing master leaves
				// targetDet null and the result false.
				if (targetMst != null ) {
					targetDet = DefStaticQueryService.SHOP_RETURN_REGIST.getTargetDetail(dt_order, cd_order, tpTarget, cdSeason).execute();
				}

				return !(targetDet == null || targetDet.size() == 0);
			}

			@Override
			protected void onPostExecute(Boolean isFound) {
				if (isFound != null) {
					if (isFound) {
						// The order decides RFID or barcode mode, and that mode is locked together
						// with the work type.
						mRgWork.check(DefRest.getBool(targetMst, "YN_RFID") ? R.id.rb_work_rfid : R.id.rb_work_barcode);
						mRgWork.setEnabled(false);
						mSpnWorkType.setEnabled(false);
						mTpTarget = DefRest.getStringIfNotNull(targetMst, "TP_TARGET");    // 본사지시 GET
						mDtTarget = DefRest.getStringIfNotNull(targetMst, "DT_TARGET");    // 본사지시 GET
						mCdSeason = DefRest.getStringIfNotNull(targetMst, "CD_SEASON");    // 본사지시 GET

						mTargetSscsList.clear();
						for (JsonElement obj : targetDet) {
							mTargetSscsList.add(new Sscs(obj));
						}

						mEtTarget.setCDS(new CDS(targetMst, "CD_TARGET", "DS_TARGET"));
						// Redrawing re-checks every row against the new target lines.
						mListView.reDraw();

					} else {
						UsToast.show(root, R.string.msg_not_found_order, dt_order + "-" + cd_order);
					}
				}
			}
		});
	}

	//------------------------------------------------------------------------------------------------------------------
	// 박스번호 재검색
	final void reSearchBill(final String searchText) {
		String message = null;

		if (mSpnWorkType.getSelectedCDS() == null) {
			message = "반품 구분을 선택하세요.";
		} else if (!StringUtils.isBlank(searchText) && (searchText.length() != 8 || !searchText.startsWith("1"))) {
			message = "반품 박스번호는 1로 시작하며 8자리여야 합니다.";
		}

		if (!StringUtils.isBlank(message)) {
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsToast.show(root, message);
			return;
		} else {
			// When scans exist, the user must confirm; the screen is then reset through
			// onCustomerDepartChanged before the box loads.
			if (mProductList.sizeOfQty() != 0) {
				UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
					onCustomerDepartChanged();
					searchBill(searchText);
				}).setNegativeButton().setMsg(getString(R.string.msg_working_data_exist_confirm_search, searchText)).show();
			} else {
				searchBill(searchText);
			}
		}
	}

	/**
	 * bill 가져오는 함수 :: 재조회 / 팝업을 통해 조회한 경우
	 */
	private void searchBill(final String cd_bill) {

		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
			JsonObject master;
			JsonArray targets, detail;
			TpWork tpWork;
			boolean yn_save;

			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

				// The master lookup decides whether the box was found. YN_SAVE says whether the
				// box was already saved locally, and only then are its detail rows loaded.
				master = DefStaticQueryService.SHOP_RETURN_REGIST.getMaster(cd_bill).execute();
				if (master != null) {
					yn_save = DefRest.getBool(master, "YN_SAVE");

					String saveType = DefRest.getStringIfNotNull(master, "TP_WORK");
					// TpWork.valueOf throws for a name that is not an enum constant; a missing
					// TP_WORK leaves tpWork null.
					if (saveType != null) { tpWork = TpWork.valueOf(saveType); }

					// ORDER boxes reload their order lines using the master's target date, code,
					// return type and season.
					if (tpWork == TpWork.ORDER) {
						targets = DefStaticQueryService.SHOP_RETURN_REGIST.getTargetDetail(DefRest.getString(master, "DT_TARGET"), DefRest.getString(master, "CD_TARGET"), DefRest.getString(master, "TP_BILL"), DefRest.getString(master, "CD_SEASON")).execute();
					}

					if (yn_save) {
						String dtBill = DefRest.getString(master, "DT_BILL");
						detail = DefStaticQueryService.SHOP_RETURN_REGIST.getDetail(dtBill, cd_bill).execute();
					}
				}

				return master != null;
			}

			@Override
			protected void onPostExecute(Boolean isFound) {
				if (isFound != null) {

					ScannerHelper.playSound(isFound ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);

					if (isFound) {
						mEtBill.setEditEnable(false);
						// Delete is enabled only for a box that already exists locally.
						mBtnDelete.setEnabled(yn_save);

						if (tpWork == TpWork.ORDER) {
							mRgWork.setEnabled(false);
							mTargetSscsList.clear();
							for (JsonElement obj : targets) {
								mTargetSscsList.add(new Sscs(obj));
							}

							// A saved box drops any target on screen so that the one stored in its
							// master replaces it.
							if (yn_save) {
								mEtTarget.setCDS(null);
								mDtTarget = mTpTarget = mCdSeason = null;
							}

							// For an unsaved box, a target already chosen is kept; otherwise the
							// master's target is shown and its button is locked.
							if (mEtTarget.getCDS() == null) {
								mTpTarget = DefRest.getStringIfNotNull(master, "TP_BILL");  // 본사지시 GET
								mDtTarget = DefRest.getStringIfNotNull(master, "DT_TARGET");  // 본사지시 GET
								mCdSeason = DefRest.getStringIfNotNull(master, "CD_SEASON");
								mEtTarget.setCDS(new CDS(master, "CD_TARGET", "DS_TARGET"));
								mEtTarget.setButtonEnabled(false);
							}
						}

						// A group code fixes the work type to that group and locks the spinner.
						String groupCode = DefRest.getString(master, "CD_GROUP");
						if (!StringUtils.isBlank(groupCode)) {
							mSpnWorkType.setEnabled(false);
							mSpnWorkType.setBy(CDS.Type.CODE, groupCode);
						}

						mEtBill.setCDS(new CDS(master, "CD_BILL", "DS_BILL"));

						if (yn_save) {
							boolean yn_rfid = DefRest.getBool(master, "YN_RFID");
							mRgWork.check(yn_rfid ? R.id.rb_work_rfid : R.id.rb_work_barcode);
							mDvBill.setDate(DefRest.getString(master, "DT_BILL"));
							// A stored "600" maps back to the normal button and any other value to
							// the event button; the choice is then locked.
							mRgNormal.check(DefRest.getString(master, "TP_NORMAL").equals("600") ? R.id.rb_tp_normal : R.id.rb_tp_event);
							mRgNormal.setEnabled(false);

							for (JsonElement obj : detail) {
								// Saved detail rows are added as RFID or barcode products, keyed
								// by SEQ and product code.
								mProductList.add((yn_rfid ? Product.Type.RFID : Product.Type.BARCODE), Product.Field.SEQ_PRODUCT_CODE, obj);
							}
						}
						mListView.reDraw();
					}
				}
			}
		});
	}

	//------------------------------------------------------------------------------------------------------------------
	// etc.
	final void billPopupInitialize(Context context, UsListAdapter listAdapter) {

		// Columns hidden here (CD_BILL, TP, TEMP0, CD_TARGET, DT_TARGET) still hold the values
		// read when a row is sent, deleted or reopened.
		listAdapter.addHeader(DefHeader.DT_BILL, R.string.form_def_shop_return_regist_dt_bill)
				   .addHeader(DefHeader.CD_BILL, Properties.build().setVisible(false))
				   .addHeader(DefHeader.DS_BILL, Properties.build(R.string.form_def_shop_return_regist_cd_bill, 140).setGravity(Gravity.CENTER))
				   .addHeader(DefHeader.QT, R.string.form_def_shop_return_regist_qty)
				   .addHeader(DefHeader.TP, Properties.build().setVisible(false))    // TP_BILL
				   .addHeader(DefHeader.DS_WORK, Properties.build().setTitleRes(R.string.common_tp_return).setWidth(80).setGravity(Gravity.CENTER))    // DS_BILL
				   .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))    	 // TP_NORMAL
				   .addHeader(DefHeader.CD_TARGET, Properties.build().setVisible(false))     // 본사지시 GET
				   .addHeader(DefHeader.DT_TARGET, Properties.build().setVisible(false))     // 본사지시 GET
				   .addHeader(DefHeader.DS_TARGET, R.string.form_def_shop_return_regist_cd_target, 200)     // 본사지시 GET
				   .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(180))
				   .addHeader(DefHeader.TP_PRODUCT, TextProperties.build().setReplace(new TextProperties.OnReplaceListener.YN_RFID(context)))    // RFID 여부.
		;
	}

	final boolean validateSave() {

		String message = null;
		// Checks run in order and only the first failure is shown: box number, then work type
		// together with return type, then target when it is visible.
		if (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText())) {
			message = "박스번호를 입력해주세요.";
		} else if (mSpnWorkType.getSelectedCDS() == null || mTpTarget == null) {
			message = "반품유형을 선택해주세요.";
		} else if (mEtTarget.getVisibility() == View.VISIBLE && (mEtTarget.getCDS() == null || StringUtils.isBlank(mEtTarget.getText()))) {
			message = "지시를 선택해주세요.";
		}

		if (!StringUtils.isBlank(message)) {
			UsToast.show(root, message);
			return false;
		}

		final String dtBill = mDvBill.getDateText();
		// Captured as finals because the RFID query callback below needs them.
		final String cdBill = mEtBill.getCDS().getCode();

		// Per-product rule: while a target is shown, a product without a matching line returns an
		// error message; null means the product passes.
		if (mProductList.validate(root, mCountView, Product.Field.PRODUCT_CODE, (context, p) -> {
			// 입력제어
			if (mEtTarget.getVisibility() == View.VISIBLE && getTargetSscs(p) == null) {
				return context.getString(R.string.msg_is_not_target_product, ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, p));
			}

			return null;
		}) == false) {
			return false;
		}

		// RFID 로컬 중복 검증
		if (mRgWork.getCheckedId() == R.id.rb_work_rfid) {
			boolean result = mProductList.validateParsing(root, mCountView)    // RFID 오류건 검증
					&&
					mProductList.validateContainsNotUidsAtQuery(root, R.string.msg_already_used, mCountView, new ProductList.OnContainsUidsAtQueryListener<Info_Qty>() {
						@Override
						public void onInitialize(UsListAdapter adapter) {
							adapter.addHeader(DefHeader.DT_BILL)
									.addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.form_def_shop_return_regist_cd_bill))
							;
						}

						@Override
						public void onNewDisplay(Row newRow, JsonElement data) {
							newRow.cell(DefHeader.DT_BILL).setText(data, "DT_BILL");
							newRow.cell(DefHeader.CD_BILL).setText(data, "CD_BILL");
						}

						@Override public SelectExecuter.RetArray onExecute(List<String> params) {
							return DefStaticQueryService.SHOP_RETURN_REGIST.checkIsUsedUids(dtBill, cdBill, params);
						}
					}, param -> {
						// 이미 사용된 UID 제거
						for (JsonElement json : param) {
							final String uid = DefRest.getString(json, "CD_UID");
							Product dto = mProductList.find(Product.Field.CODE, uid);

							// A product with a single code is removed; otherwise only that UID is
							// dropped and qty falls by one, so 3 tags become qty 2.
							if (dto.getCodes().size() == 1) {
								mProductList.remove(dto);

							} else {
								((List) dto.getCodes()).remove(uid);
								dto.qty--;
							}
						}

						mListView.reDraw();
					});

			if (!result) { return false; }
		}

		String user = DefSetting.CD_USER;
		// For users other than ADMIN with return type "Z", the styles are checked against season
		// control and must all share one season.
		if (!StringUtils.equals(user, "ADMIN") && mTpTarget.equals("Z")) {
			List<String> styleList = mProductList.distinct(Product.Field.STYLE);

			JsonArray ret = DefStaticQueryService.SHOP_RETURN_REGIST.checkSeasonCtrl(styleList, dtBill).execute();
			// Any returned row is a blocked style; the rows are listed and the save stops.
			if (ret != null && ret.size() > 0) {

				UsDlgListView.build(root, (dialog, listView) -> {
					listView.setAdapter(listAdapter -> listAdapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(130).setGravity(Gravity.CENTER))
							   .addHeader(DefHeader.SEASON)
							   .addHeader(DefHeader.DS_REMARK));

					for (JsonElement json : ret) {
						Row row = listView.newRow();
						row.cell(DefHeader.CD_PROD).setText(DefRest.getString(json, "CD_STYLE"));
						row.cell(DefHeader.SEASON).setText(DefRest.getString(json, "CD_SEASON"));
						row.cell(DefHeader.DS_REMARK).setText(DefRest.getString(json, "DS_MSG"));
						row.setErrorBackgroundColor();
					}
					listView.notifyDataSetChanged();
				}).removeNegativeButton().setTitle("검증결과").show();

				return false;
			}

			JsonArray checkSeason = DefStaticQueryService.SHOP_RETURN_REGIST.checkMultipleSeason(styleList).execute();
			// Missing season information for the styles also stops the save.
			if (checkSeason == null || checkSeason.size() == 0) {
				UsToast.show(root, "작업한 상품들의 시즌 정보를 찾을 수 없습니다.");
				return false;
			}

			// More than one season: the seasons are listed comma-separated and the save is
			// refused; two rows with seasons A and B give "A, B".
			if (checkSeason.size() > 1) {
				StringBuilder seasons = new StringBuilder();
				for (JsonElement season : checkSeason) {
					// The first season is written without a separator, and each later one is
					// preceded by ", ".
					if (StringUtils.isBlank(seasons)) { seasons.append(DefRest.getString(season, "CD_SEASON")); }
					else                              {
						seasons.append(", ");
						seasons.append(DefRest.getString(season, "CD_SEASON"));
					}
				}

				UsDlgSimple.build(root).setTitle(R.string.text_notice).setMsg(String.format("%s%n%s%n%s",
						"임의반품 시 한 박스에 한 시즌만\n등록 가능합니다.",
						"[현재 등록 시즌]",
						seasons.toString())
				).show();

				return false;
			}
		}

		return true;
	}

	final boolean save() {

		final String dtBill = mDvBill.getDateText();
		final String cdBill = mEtBill.getCDS().getCode();

		// The box is deleted first so that a save fully replaces the earlier rows for that number.
		DefStaticQueryService.SHOP_RETURN_REGIST.delete(cdBill).execute();

		// Exactly one master row must be inserted; otherwise the user is told and no detail rows
		// are written.
		if (DefStaticQueryService.SHOP_RETURN_REGIST.insertMaster(params -> {
			InsertExecuter.InsertRow row = params.newRow()
												 .add("DT_BILL"      , dtBill)
												 .add("CD_BILL"      , cdBill)
												 .add("TP_BILL"      , mTpTarget)
												 .add("TP_NORMAL"    , mRgNormal.getCheckedId() == R.id.rb_tp_normal ? "600" : "630")    // 정상입고
												 .add("DT_TARGET"    , mDtTarget)
												 .add("CD_TARGET"    , (mEtTarget.getCDS() != null) ? mEtTarget.getCDS().getCode() : "")
												 .add("CD_SEASON"    , (mCdSeason == null) ? "" : mCdSeason)
												 .add("DS_TARGET"    , (mEtTarget.getCDS() != null) ? mEtTarget.getCDS().getDisplay() : "")
												 .add("YN_RFID"      , mRgWork.getCheckedId() == R.id.rb_work_rfid);
			row.insert();
		}).execute() != 1) {
			UsDlgSimple.build(root).setTitle("알림").setMsg("마스터 데이터 저장에 실패했습니다.\n다시 시도해주세요.").removeNegativeButton().show();
			return false;
		}

		if (DefStaticQueryService.SHOP_RETURN_REGIST.insertDetail(params -> {

			// Barcode mode writes one row per product with its summed qty. RFID mode writes one
			// row per UID with QTY 1, so a product with 3 UIDs gives 3 rows.
			if (mRgWork.getCheckedId() == R.id.rb_work_barcode) {
				for (Product<Info_Qty> qty: mProductList) {
					params.newRow()
						  .add   ("DT_BILL" , dtBill)
						  .add   ("CD_BILL" , cdBill)
						  .add   ("NO_LINE" , qty.seq)
						  .add   ("CD_STYLE", qty.style)
						  .add   ("CD_COLOR", qty.color)
						  .add   ("CD_SIZE" , qty.size)
						  .add   ("QTY"     , qty.qty)
						  .add   ("DM_READ" , qty.dm_read)
						  .insert();
				}

			} else {
				for (Product<Info_Qty> qty: mProductList) {
					for (String cdUid : (List<String>) qty.getCodes()) {
						params.newRow()
							.add   ("DT_BILL" , dtBill)
							.add   ("CD_BILL" , cdBill)
							.add   ("NO_LINE" , qty.seq)
							.add   ("CD_STYLE", qty.style)
							.add   ("CD_COLOR", qty.color)
							.add   ("CD_SIZE" , qty.size)
							.add   ("CD_UID"  , cdUid)
							.add   ("QTY"     , 1)
							.add   ("DM_READ" , qty.dm_read)
							.insert();
					}
				}
			}

			// 본사지시 상세 저장
			if (mEtTarget.getVisibility() == View.VISIBLE) {
				// The target lines bind a different set of columns (YN_TARGET, no QTY or UID), and
				// clearStatement is called before them.
				params.clearStatement();
				for (Sscs sscs : mTargetSscsList) {
					params.newRow()
						  .add   ("DT_BILL"  , dtBill)
						  .add   ("CD_BILL"  , cdBill)
						  .add   ("NO_LINE"  , sscs.SEQ)
						  .add   ("CD_STYLE" , sscs.CD_STYLE)
						  .add   ("CD_COLOR" , sscs.CD_COLOR)
						  .add   ("CD_SIZE"  , sscs.CD_SIZE)
						  .add   ("YN_TARGET", true)
						  .insert();
				}
			}
		}).execute() < 1) {
			// Fewer than one inserted detail row counts as a failure and is reported to the user.
			UsDlgSimple.build(root).setTitle("알림").setMsg("디테일 데이터 저장에 실패했습니다.\n다시 시도해주세요.").removeNegativeButton().show();
			return false;
		}

		return true;
	}

	/**
	 * Chooses which rule set scanCheck applies.
	 */
	enum ScanType {RFID, BARCODE}
	/**
	 * Returns the message for the first rule a scan breaks, or null when the scan may proceed.
	 */
	private String scanCheck(ScanType scanType, String barcode) {
		String message = null;
		if (mSpnWorkType.getSelectedCDS() == null) { message = "반품구분을 선택해주세요."; }

		if (StringUtils.isBlank(message)) {
			switch (scanType) {
				case BARCODE:
					// In the barcode path, "88" codes are refused in RFID mode and need a box
					// number, and any code longer than 25 characters is refused as a bad tag;
					// other codes pass, since onScannerBarcode treats them as box numbers.
					if (barcode.startsWith("88") && mRgWork.getCheckedId() == R.id.rb_work_rfid) {
						message = "바코드상품은 RFID 작업에서 스캔 할 수 없습니다.";

					} else if (barcode.startsWith("88") && (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText()))) {
						message = "박스번호를 스캔해주세요.";

					} else if (!StringUtils.isBlank(barcode) && barcode.length() > 25) {
						message = "불량 RFID TAG는 라벨요청해서 재부착 후 반품등록 해야합니다.";
					}
					break;

				case RFID:
					// RFID reads need RFID mode and a chosen box number.
					if (mRgWork.getCheckedId() == R.id.rb_work_barcode) {
						message = "RFID모드는 바코드 작업에서 사용 할 수 없습니다.";

					} else if (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText())) {
						message = "박스번호를 스캔해주세요.";
					}
					break;
			}
		}

		// Checked last: ORDER work needs a chosen target, but only once box text exists, so a
		// box-number scan made before any box is set is not blocked by this rule.
		if (StringUtils.isBlank(message) && (((WorkType) mSpnWorkType.getSelectedCDS()).TP_WORK == TpWork.ORDER) && (mEtTarget.getCDS() == null || StringUtils.isBlank(mEtTarget.getText())) && !StringUtils.isBlank(mEtBill.getText())) {
			message = "지시번호를 선택해주세요.";
		}

		return message;
	}

	/**
	 * 듀베티카 RFID 코드 스캔
	 */
	@Override public boolean onScannerRfidcodeDuvetica(String rfid_tag, String duvRfidTag) {
		// Runs the common RFID checks and a length check, then adds a product built from the raw
		// tag and two empty strings, with no target matching.
		String message = scanCheck(ScanType.RFID, rfid_tag);
		if (!StringUtils.isBlank(message)) {
			UsToast.show(root, message);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			// Any rejected read stops the scanner.
			ScannerHelper.Stop();
			return false;
		}

		if (!UsCommon.isDuveticaCodeLength(rfid_tag)) {
			UsToast.show(root, "듀베디카 RFID코드가 아닙니다.");
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			ScannerHelper.Stop();
			return false;
		}

		Product<Info_Qty> product = new Product<>(rfid_tag, "", "");
		product.INFO = new Info_Qty();
		mProductList.add(product);
		return mListView.displayObject(product);
	}

	@Override public void onScannerBarcode(final String barcode) {
		String message = scanCheck(ScanType.BARCODE, barcode);
		if (!StringUtils.isBlank(message)) {
			UsToast.show(root, message);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
		} else {
			// 88 바코드가 아니면 박스번호로 조회
			if (!barcode.startsWith("88")) {
				reSearchBill(barcode);
			} else {

				UsAsync.execute(root, new UsAsync.OnExecuteCallback<Product<Info_Qty>>(){
					@Override public Product<Info_Qty> doInBackground() {
						// Conversion runs off the UI thread; a null product means the conversion
						// failed and plays the fail sound.
						return mProductList.add(Product.Type.BARCODE, Product.Field.SEQ_PRODUCT_CODE, barcode);
					}
					@Override protected void onPostExecute(Product<Info_Qty> product) {
						ScannerHelper.playSound(product != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
						mEtSearch.setText(barcode);

						if (product != null) {
							mListView.displayObject(product);
							mListView.setSelectedAndSmoothScrollTo(row -> Objects.equals(product, row.getTag()));

							lockWork(true);
						}
					}
				});
			}
		}
	}

	/**
	 * Delegates with the code type "TEST"; the two-argument method does not read the code type.
	 */
	@Override public boolean onScannerRfidcode(String rfid_tag) { return onScannerRfidcode(rfid_tag, "TEST"); }

	@Override public boolean onScannerRfidcode(String rfid_tag, String codeType) {
		String message = scanCheck(ScanType.RFID, rfid_tag);
		if (!StringUtils.isBlank(message)) {
			UsToast.show(root, message);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			ScannerHelper.Stop();
			return false;
		}

		// TAG 길이 32자리가 아니면 실패
		if (rfid_tag.length() != 32) { return false; }

		// 중복태그 체크
		if (mProductList.contains(Product.Field.CODE, rfid_tag)) { return false; }

		// RFID -> 88 바코드 변환
		String result88Barcode = UsCommon.convertTo88Barcode(rfid_tag);
		if (result88Barcode != null && result88Barcode.startsWith("88")) {

			JsonObject convertProduct = ProductUtil.convertBarcode(result88Barcode);
			if (convertProduct != null) {

				Product<Info_Qty> product = new Product<>(convertProduct);

				final Product<Info_Qty> finalDto = product;
				Product<Info_Qty> findProduct = mProductList.find(p -> StringUtils.equals(p.style, finalDto.style)
						&& StringUtils.equals(p.color, finalDto.color)
						&& StringUtils.equals(p.size, finalDto.size));

				if (findProduct == null) {
					product.INFO = new Info_Qty();

					// 본사지시 세팅
					Sscs targetSscs = getTargetSscs(product);
					// A new product takes the SEQ of a matching target line; a product without a
					// match is still added and later shown as an error row.
					if (targetSscs != null) {
						product.seq = targetSscs.SEQ;
					}
					mProductList.add(product);
				} else {
					product = findProduct;
				}

				product.addCode(rfid_tag);
				product.qty++;
				lockWork(true);
				return mListView.displayObject(product);
			}
		}

		// A failed conversion at any step returns false.
		return false;
	}

	/**
	 * 작업기능(작업구분/본사지시/RFID or Barcode/삭제버튼) 잠금
	 */
	private void lockWork(boolean lock) {
		// A lock of true disables the work type, the target button, the delete button and the mode
		// radio; false enables them again.
		mSpnWorkType.setEnabled(!lock);
		mEtTarget.setButtonEnabled(!lock);
		mBtnDelete.setEnabled(!lock);
		mRgWork.setEnabled(!lock);
	}
}

/*
 * Records returned goods into store return boxes and sends them to a REST service. The user picks
 * a return type in the spinner. They scan or enter an 8-digit box number, optionally load a
 * head-office order whose detail lines limit which products may be returned, and then scan
 * barcodes or RFID tags into mProductList, which the list view draws. validateSave and save check
 * the working set and write it to the local SQLite tables SHOP_RETURN_REGIST_MST/DET. The
 * transfer-popup callbacks read those rows back, post them as bill envelopes and set each local
 * YN_TRANS flag from the reply. The order state (mTpTarget, mDtTarget, mCdSeason, mIsProdCheck,
 * mIsQtyCheck, mTargetSscsList) is filled by searchTarget or searchBill and read by getTargetSscs,
 * validateSave and save, while lockWork freezes the type, mode and delete controls once a product
 * is present.
 */
package com.ixmenex.fnf.form;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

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
import com.ixmenex.common.database.NoSuchTableException;
import com.ixmenex.common.database.SelectExecuter;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.DefStaticDlg;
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
import com.ixmenex.common.model.CheckOnlineWork;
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
import com.ixmenex.common.utils.DefCommon;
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
import com.ixmenex.common.views.recycler.model.WorkCheckItem;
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
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Acts as a local-work business: besides the data-entry screen it answers the shared transfer
 * popup, online work check and old-data cleanup callbacks for the SHOP_RETURN_REGIST tables.
 */
@LayoutById(R.layout.form_shop_return_regist)
public class Form_Shop_Return_Regist
		extends AbstAnnotationSubMenuFragment
		implements OnlineCheckableLocalWork, ConfirmCloseable {
	/**
	 * Picks which branch of scanCheck applies: BARCODE for onScannerBarcode, RFID for both RFID
	 * scanner callbacks.
	 */
	enum ScanType {
		RFID, BARCODE
	}

	@ViewById(R.id.dv_bill) private UsDateView               mDvBill;
	@ViewById(R.id.rg_work) private UsRadioGroup             mRgWork;
	@ViewById(R.id.et_bill) UsEditText                       mEtBill;
	@ViewById(R.id.spn_workType) UsSpinner                   mSpnWorkType;
	@ViewById(R.id.rg_normal) private UsRadioGroup           mRgNormal;
	@ViewById(R.id.listView) UsListView                      mListView;
	@ViewById(R.id.et_search) private UsEditText             mEtSearch;
	@ViewById(R.id.countView) private UsCountView            mCountView;
	@ViewById(R.id.et_target) private UsEditText             mEtTarget;
	/**
	 * Assigned in onAfterViews; enabled or disabled by billClear, lockWork and searchBill, which
	 * enables it only for a bill that already has saved detail.
	 */
	private Button mBtnDelete;
	/**
	 * Working set of scanned goods; every scan and search path adds here, the list adapter draws
	 * from it, and sizeOfQty drives the counter and the save guard.
	 */
	private ProductList<Info_Qty> mProductList       = new ProductList<>();
	/**
	 * Order detail lines (SEQ, style, color, size, Info_Qty) replaced wholesale by searchTarget or
	 * searchBill; matched by getTargetSscs and written back by save as YN_TARGET rows.
	 */
	private UsList<Sscs<Info_Qty>>mTargetSscsList    = new UsList<>();
	/**
	 * Season of the loaded order, compared with the first three characters of a product style in
	 * getTargetSscs and validateSave.
	 */
	private String                mCdSeason;
	/**
	 * mTpTarget is the return type code; "OCR", "SCR" and "RNR" switch validation rules, and save
	 * requires it to be non-null. mDtTarget is the order date written to DT_TARGET.
	 */
	private String                mTpTarget, mDtTarget;
	/**
	 * Product and quantity limit flags taken from the order's YN_PROD_LIMIT and YN_QTY_LIMIT.
	 */
	private boolean               mIsProdCheck, mIsQtyCheck;

	@Override
	public Collection getCollection() { return mListView.rows(); }

	/**
	 * Also passed to CheckOnlineWork in onGetOnlineWorkCheckBills.
	 */
	@Override
	public String getBusinessName() { return "SHOP_RETURN_REGIST"; }

	/**
	 * Raising this number routes existing databases through onUpgradeTable with their old version.
	 */
	@Override
	public int getTableVersion() { return 4; }

	@Override
	public int getWorkNameRes() { return R.string.submenu_title_shop_return_regist; }

	@Override
	public void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions 0 and 1 lose all local return data: both tables are dropped and rebuilt.
		// Versions 2 and 3 keep data by copying the master into a new table that has CD_SEASON.
		// Version 4 falls through the switch unchanged.
		switch (oldVersion) {
			case 0:
			case 1:
				db.execSQL("DROP TABLE SHOP_RETURN_REGIST_MST");
				db.execSQL("DROP TABLE SHOP_RETURN_REGIST_DET");
				onCreateTable(db);
				break;
			case 2:
			case 3:
				// The old master is renamed first so onCreateTable can create the new layout under
				// the original name before rows are copied across.
				db.execSQL("ALTER TABLE SHOP_RETURN_REGIST_MST RENAME TO EX_SHOP_RETURN_REGIST_MST");
				onCreateTable(db);
				// CD_SEASON is derived per bill as the first three characters of the largest
				// detail style; a bill with styles "ABC123" and "ABD456" gets "ABD". The inner
				// join copies only masters that have at least one detail row.
				db.execSQL(
						"INSERT INTO SHOP_RETURN_REGIST_MST  ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, TP_BILL, TP_NORMAL, DT_TARGET, CD_TARGET, CD_SEASON, DS_TARGET, CD_WAREHOUSE, YN_RFID, DT_TRANS, YN_TRANS, DS_TRANS ) " +
						" SELECT A.CD_COMPANY, A.CD_DEPART, A.CD_CUSTOMER, A.CD_USER, A.DS_MACHINE, A.DT_BILL, A.CD_BILL, A.TP_BILL, A.TP_NORMAL, A.DT_TARGET, A.CD_TARGET, SUBSTR(MAX(B.CD_STYLE), 1, 3), A.DS_TARGET, A.CD_WAREHOUSE, A.YN_RFID, A.DT_TRANS, A.YN_TRANS, A.DS_TRANS " +
						"   FROM EX_SHOP_RETURN_REGIST_MST A, SHOP_RETURN_REGIST_DET B " +
						"  WHERE A.CD_COMPANY  = B.CD_COMPANY " +
						"    AND A.CD_DEPART   = B.CD_DEPART " +
						"    AND A.CD_CUSTOMER = B.CD_CUSTOMER " +
						"    AND A.CD_USER     = B.CD_USER " +
						"    AND A.DS_MACHINE  = B.DS_MACHINE " +
						"    AND A.DT_BILL     = B.DT_BILL " +
						"    AND A.CD_BILL     = B.CD_BILL " +
						"  GROUP BY A.CD_COMPANY, A.CD_DEPART, A.CD_CUSTOMER, A.CD_USER, A.DS_MACHINE, A.DT_BILL, A.CD_BILL, A.TP_BILL, A.TP_NORMAL, A.DT_TARGET, A.CD_TARGET, A.DS_TARGET, A.CD_WAREHOUSE, A.YN_RFID, A.DT_TRANS, A.YN_TRANS, A.DS_TRANS "
				);
				db.execSQL("DROP TABLE EX_SHOP_RETURN_REGIST_MST");
		}
	}

	@Override
	public void onCreateTable(SQLiteDatabase db) {
		// Master key is company, depart, customer, user, machine, bill date and bill code.
		// YN_TRANS starts as 'N' and is changed through updateTrans after sending.
		db.execSQL(
				"CREATE TABLE  IF NOT EXISTS SHOP_RETURN_REGIST_MST (" +
				"  CD_COMPANY \t\tTEXT NOT NULL," +
				"  CD_DEPART \t\tTEXT NOT NULL," +
				"  CD_CUSTOMER \tTEXT NOT NULL," +
				"  CD_USER   \t    TEXT NOT NULL," +
				"  DS_MACHINE   \tTEXT NOT NULL," +
				"  DT_BILL \t\tTEXT NOT NULL," +
				"  CD_BILL \t\tTEXT NOT NULL," +
				"  TP_BILL \t\tTEXT NOT NULL," +
				"  TP_NORMAL \t\tTEXT NOT NULL," +
				"  DT_TARGET \t\tTEXT," +
				"  CD_TARGET \t\tTEXT," +
				"  CD_SEASON \t\tTEXT," +
				"  DS_TARGET \t\tTEXT," +
				"  CD_WAREHOUSE\tTEXT," +
				"  YN_RFID \t\tTEXT NOT NULL," +
				"  DT_TRANS \t\tTEXT," +
				"  YN_TRANS \t\tTEXT NOT NULL DEFAULT 'N'," +
				"  DS_TRANS        TEXT," +
				"    CONSTRAINT SHOP_RETURN_REGIST_MST PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL )" +
				"\t)"
		);

		// Detail rows hold scanned goods and order lines; save writes order lines with YN_TARGET
		// true and scanned goods with the default 'N'. Barcode rows carry a summed QTY and no
		// CD_UID, RFID rows one UID with QTY 1.
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS SHOP_RETURN_REGIST_DET (" +
				"  CD_COMPANY  \tTEXT NOT NULL," +
				"  CD_DEPART  \t\tTEXT NOT NULL," +
				"  CD_CUSTOMER  \tTEXT NOT NULL," +
				"  CD_USER   \t    TEXT NOT NULL," +
				"  DS_MACHINE   \tTEXT NOT NULL," +
				"  DT_BILL  \t\tTEXT NOT NULL," +
				"  CD_BILL  \t\tTEXT NOT NULL," +
				"  CD_STYLE \t\tTEXT NOT NULL," +
				"  CD_COLOR \t\tTEXT NOT NULL," +
				"  CD_SIZE \t\tTEXT NOT NULL," +
				"  CD_UID\t \t\tTEXT," +
				"  QTY \t\t    TEXT NOT NULL DEFAULT 0," +
				"  NO_LINE \t\tTEXT," +
				"  YN_TARGET \t\tTEXT NOT NULL DEFAULT 'N'," +
				"  DM_READ \t\tNUMBER," +
				"    CONSTRAINT SHOP_RETURN_REGIST_DET PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_STYLE, CD_COLOR, CD_SIZE, CD_UID )" +
				"\t)\t"
		);
	}

	/* ****************************************************** */
	/* 	API: 전송관리
	/* ****************************************************** */
	@Override
	public void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {
		// Check and transfer-flag columns come first, then the bill columns shared through
		// billPopupInitialize, then the transfer time and message.
		adapter.addHeader(DefHeader.Check)
		       .addHeader(DefHeader.YN_TRANS);
		billPopupInitialize(context, adapter);
		adapter.addHeader(DefHeader.DT_TRANS)
		       .addHeader(DefHeader.DS_TRANS)
		       .isHaveFooter(true);
	}

	@Override
	public boolean onTransPopupRequestReDraw(Context context, final UsListView listView, String fromDate, String toDate, Boolean ynTrans) throws IOException {
		// Transmitted bills are read from the server and unsent ones from local tables. The only
		// false return is an unsuccessful server response.
		if (ynTrans) {
			Response<List<Bill<Info_DsStyleQty>>> response = Rest.USUNG_SHOP.return_getBillList(fromDate, toDate).execute();
			if (response.isSuccessful() == false) {
				return false;
			}

			// Server bills have no separate box field, so the box column repeats CD_BILL and the
			// message column is left blank.
			for (Bill<Info_DsStyleQty> bill : response.body()) {
				Row row = listView.newRow();

				// 전송여부
				row.cell(DefHeader.YN_TRANS).setText("Y");
				// 작업일자
				row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
				// 작업번호
				row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
				// 박스번호
				row.cell(DefHeader.DS_BILL).setText(bill.CD_BILL);
				// 총수량
				row.cell(DefHeader.QT).setIntText(bill.TOTAL_QTY);
				// 작업구분
				row.cell(DefHeader.TP).setText(bill.TP_BILL);
				// 정상/이벤트
				row.cell(DefHeader.TEMP0).setText(bill.TEMP0);
				// 반품유형명
				row.cell(DefHeader.DS_WORK).setText(bill.DS_BILL);
				// 대상구분
				row.cell(DefHeader.CD_TARGET).setText(bill.CD_TARGET);
				// 대상일자
				row.cell(DefHeader.DT_TARGET).setText(bill.DT_TARGET);
				// 대상번호
				row.cell(DefHeader.DS_TARGET).setText(bill.DS_TARGET);
				// 대표상품
				row.cell(DefHeader.DS_PROD_INFO).setText(bill.INFO.DS_STYLE);
				// 상품구분
				row.cell(DefHeader.TP_PRODUCT).setText(bill.YN_RFID);
				// 전송시간
				row.cell(DefHeader.DT_TRANS).setText(bill.DT_TRANS);
				// 전송메세지
				row.cell(DefHeader.DS_TRANS).setText("");
			}
		} else {
			// Local rows map each cell straight from a JSON key; TEMP0 gets TP_NORMAL, which
			// onTransSendButtonClicked later reads back as DS_BILL.
			JsonArray array = DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(fromDate, toDate, ynTrans).execute();
			for (JsonElement ele : array) {
				Row row = listView.newRow();

				// 전송여부
				row.cell(DefHeader.YN_TRANS).setText(ele, "YN_TRANS");
				// 작업일자
				row.cell(DefHeader.DT_BILL).setText(ele, "DT_BILL");
				// 작업번호
				row.cell(DefHeader.CD_BILL).setText(ele, "CD_BILL");
				// 박스번호
				row.cell(DefHeader.DS_BILL).setText(ele, "DS_BILL");
				// 총수량
				row.cell(DefHeader.QT).setText(ele, "QTY");
				// 작업구분
				row.cell(DefHeader.TP).setText(ele, "TP_BILL");
				// 정상/이벤트
				row.cell(DefHeader.TEMP0).setText(ele, "TP_NORMAL");
				// 반품유형명
				row.cell(DefHeader.DS_WORK).setText(ele, "DS_WORK");
				// 대상구분
				row.cell(DefHeader.CD_TARGET).setText(ele, "CD_TARGET");
				// 대상일자
				row.cell(DefHeader.DT_TARGET).setText(ele, "DT_TARGET");
				// 대상번호
				row.cell(DefHeader.DS_TARGET).setText(ele, "DS_TARGET");
				// 대표상품
				row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(ele);
				// 상품구분
				row.cell(DefHeader.TP_PRODUCT).setText(ele, "YN_RFID");
				// 전송시간
				row.cell(DefHeader.DT_TRANS).setText(ele, "DT_TRANS");
				// 전송메세지
				row.cell(DefHeader.DS_TRANS).setText(ele, "DS_TRANS");
			}
		}
		return true;
	}

	@Override
	public JsonObject getTransStatus(String fromDate, String toDate) {
		return DefStaticQueryService.SHOP_RETURN_REGIST.getTransStatus(fromDate, toDate).execute();
	}

	@Override
	public boolean onTransSendButtonClicked(Context context, RowList rows) throws IOException {
		// One Bill per selected row; each bill's INFO groups its local detail rows into Sscs
		// entries keyed by SEQ, style, color and size.
		List<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> envelope = new ArrayList<>();
		for (Row row : rows) {
			String dtBill = row.cell(DefHeader.DT_BILL).getText(),
					cdBill = row.cell(DefHeader.CD_BILL).getText();

			Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>> bill = new Bill<>(new UsList<>());
			bill.DT_BILL = dtBill;
			bill.CD_BILL = cdBill;
			bill.TP_BILL = row.cell(DefHeader.TP).getText();
			// TEMP0 holds the normal/event code drawn by the redraw, so it is sent in DS_BILL.
			bill.DS_BILL = row.cell(DefHeader.TEMP0).getText();
			bill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();
			bill.DT_TARGET = row.cell(DefHeader.DT_TARGET).getText();
			bill.CD_TARGET = row.cell(DefHeader.CD_TARGET).getText();
			bill.DS_TARGET = row.cell(DefHeader.DS_TARGET).getText();
			// 온라인매장
			if (DefSetting.ONLINE_MALL != null && DefSetting.ONLINE_MALL.YN_ONLINESHOP && !DefSetting.ONLINE_MALL.YN_MAINSHOP) {
				bill.DS_CUSTOMER = DefSetting.ONLINE_MALL.CD_MAINSHOP;
			}

			JsonArray array = DefStaticQueryService.SHOP_RETURN_REGIST.getDetail(dtBill, cdBill).execute();
			for (JsonElement ele : array) {
				Sscs<Info_ListQty<Uid<Info_QtyTarget>>> key = new Sscs<>(ele);
				// Matching uses all four key fields, so the same product on two order lines stays
				// as two entries. For an RFID bill, two detail rows with SEQ "1", style X, color
				// B, size M and QTY 1 each become one entry with QTY 2 and two Uid items in LIST.
				Sscs<Info_ListQty<Uid<Info_QtyTarget>>> sscs = bill.INFO.get(p -> StringUtils.equals(p.SEQ, key.SEQ) && StringUtils.equals(p.CD_STYLE, key.CD_STYLE) && StringUtils.equals(p.CD_COLOR, key.CD_COLOR) && StringUtils.equals(p.CD_SIZE, key.CD_SIZE));
				if (sscs == null) {
					sscs = key;
					sscs.INFO = new Info_ListQty<>();
					bill.INFO.add(sscs);
				}

				// Quantities are summed rather than replaced because barcode rows already hold
				// totals while RFID rows each hold 1.
				int qtTarget = DefRest.getInt(ele, "QT_TARGET"),
						qty = DefRest.getInt(ele, "QTY");

				sscs.INFO.QT_TARGET += qtTarget;
				sscs.INFO.QTY += qty;

				if (bill.YN_RFID) {
					sscs.INFO.LIST.add(new Uid<>(ele, new Info_QtyTarget(ele)));
				}
			}

			envelope.add(bill);
		}

		Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response;
		response = Rest.USUNG_SHOP.return_postTrans(envelope).execute();
		// An HTTP failure shows the raw error body and leaves every local flag unchanged.
		if (response.isSuccessful() == false) {
			UsDlgSimple.build(context)
			           .setMsg(response.errorBody().string())
			           .show();
			return false;
		} else {
			ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>
					apply = response.body();

			// The dialog is shown when the envelope as a whole was not applied or any single bill
			// failed; a failed bill is stored with an empty transfer date and the server remark.
			boolean showDialog = !apply.YN_APPLY;
			for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : apply.INFO) {
				if (bill.INFO.YN_APPLY) {
					String dsTrans = bill.INFO.DS_REMARK;
					DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(true, bill.DT_TRANS, dsTrans, bill.CD_BILL).execute();
				} else {
					String dsTrans = bill.INFO.DS_REMARK;
					DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(false, "", dsTrans, bill.CD_BILL).execute();
					showDialog = true;
				}
			}

			if (showDialog) {
				// The result dialog lists every returned bill coloured by outcome. Selecting a
				// bill fills the lower list with its per-product remarks, and a long press can
				// mark a bill as transmitted.
				UsDlgListView.build(context, (layout, dialog) -> {
					             UsListView listView1 = layout.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
					             listView1.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)));
					             listView1.setAdapter(adapter -> adapter
							             .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
							             .addHeader(DefHeader.CD_PROD));
					             dialog.setAdapter(adapter -> adapter
							             .addHeader(DefHeader.DT_BILL, R.string.form_def_shop_return_regist_dt_bill)
							             .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.form_def_shop_return_regist_cd_bill))
							             .addHeader(DefHeader.TP_PRODUCT, TextProperties.build().setReplace(new TextProperties.OnReplaceListener.YN_RFID(context)))
							             .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
							             .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
							             .setOnRowSelctedChangeListener((pRow, nRow) -> {
								             listView1.clear();
								             // The row tag is the returned Bill set when rows are
								             // built below, so its INFO is cast to reach the
								             // product remark list.
								             for (Ds_Product<Info_Remark> product : ((Info_TransProducts<Ds_Product<Info_Remark>>) ((Bill) nRow.getTag()).INFO).PRODUCTS) {
									             Row row1 = listView1.newRow();
									             row1.cell(DefHeader.DS_REMARK).setText(product.INFO.DS_REMARK);
									             row1.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
								             }
								             listView1.notifyDataSetChanged();
							             })
							             .setOnRowLongClickListener(row -> {
								             // Only bills whose server message equals the
								             // already-exists or already-transmitted text can be
								             // marked as sent by hand; other rows return false
								             // from the long press.
								             if (StringUtils.equals(row.cell(DefHeader.DS_TRANS).getText(), context.getString(R.string.msg_already_exist_bill)) || StringUtils.equals(row.cell(DefHeader.DS_TRANS).getText(), context.getString(R.string.msg_transed_bill))) {
									             UsDlgSimple.build(context, () -> {
										             // The hidden TEMP0 cell carries the server DT_TRANS
										             // so this manual update can store it.
										             String dtTrans = row.cell(DefHeader.TEMP0).getText();
										             String dsTrans = "전송되었습니다.";
										             String cdBill = row.cell(DefHeader.CD_BILL).getText();

										             DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(true, dtTrans, dsTrans, cdBill).execute();

										             row.cell(DefHeader.DS_TRANS).setText(context.getString(R.string.msg_trans_success));
										             row.setSuccessBackgroundColor();
										             dialog.notifyDataSetChanged();
									             }).setMsg(R.string.msg_confirm_trans_selected).setNegativeButton().show();
									             return true;
								             }
								             return false;
							             })
							             .isSelectRow(true)
					             );

					             for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : apply.INFO) {
						             Row row = dialog.newRow();
						             row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
						             row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
						             row.cell(DefHeader.TP_PRODUCT).setText(bill.YN_RFID);
						             row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK);
						             row.cell(DefHeader.TEMP0).setText(bill.DT_TRANS);
						             row.setTag(bill);

						             if (bill.INFO.YN_APPLY) {
							             row.setSuccessBackgroundColor();
						             } else {
							             row.setErrorBackgroundColor();
						             }
					             }
					             dialog.notifyDataSetChanged();

				             }).setTitle(R.string.dlg_title_trans_result)
				               .removeNegativeButton()
				               .show();

				// Returns false whenever the result dialog is shown, even if some bills were
				// applied.
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onTransRequestCancelOnline(Context context, UsList<Row> rows) throws IOException {
		// Only bill date and code are sent to request deletion on the server.
		UsList<Bill<Info_Apply>> envelope = new UsList<>();
		for (Row row : rows) {
			Bill<Info_Apply> e = new Bill<>();
			e.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
			e.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
			envelope.add(e);
		}

		Response<UsList<Bill<Info_Apply>>> response;
		response = Rest.USUNG_SHOP.return_postDeleteBillList(envelope).execute();
		if (response.isSuccessful()) {
			boolean error = false;
			for (Bill<Info_Apply> bill : response.body()) {
				// A bill the server deleted is reset locally to untransmitted with the server
				// message; a refused bill leaves its local row as it was.
				if (bill.INFO.YN_APPLY) {
					DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(false, "", bill.INFO.DS_MSG, bill.CD_BILL).execute();
				} else {
					error = true;
				}
			}

			if (error) {
				// The dialog lists every bill in the reply, not only the refused ones, coloured by
				// outcome.
				UsDlgListView.build(context, (layout, dialog) -> {
					             dialog.setAdapter(adapter -> adapter
							             .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_return))
							             .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_no_box).setWidth(180))
							             .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
					             );
					             for (Bill<Info_Apply> bill : response.body()) {
						             Row row = dialog.newRow();
						             row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
						             row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
						             row.cell(DefHeader.DS_REMARK).setText(bill.INFO.DS_MSG);
						             if (bill.INFO.YN_APPLY) {
							             row.setSuccessBackgroundColor();
						             } else {
							             row.setErrorBackgroundColor();
						             }
					             }
				             }).setTitle(R.string.dlg_title_delete_result)
				               .removeNegativeButton()
				               .show();
				return false;
			} else {
				return true;
			}
		}
		// Reached only on an unsuccessful HTTP response, with no message shown.
		return false;
	}

	@Override
	public boolean onTransRequestDeleteLocal(Context context, UsList<Row> rows) throws IOException {
		for (Row row : rows) {
			// Deletion is keyed by bill code alone, and the method always reports success.
			DefStaticQueryService.SHOP_RETURN_REGIST.delete(row.cell(DefHeader.CD_BILL).getText()).execute();
		}
		return true;
	}

	@Override
	public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String fromDate, String toDate) {
		// Passing null as the transfer filter collects every local bill. The YN_RFID field is
		// reused to carry the local YN_TRANS flag, and onApplyOnlineWorkCheck compares that same
		// field against the online list.
		CheckOnlineWork localWork = new CheckOnlineWork(getBusinessName());
		JsonArray array = DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(fromDate, toDate, null).execute();
		for (JsonElement ele : array) {
			Bill<Info_Remark> bill = new Bill<>();
			bill.CD_BILL = DefRest.getString(ele, "CD_BILL");
			bill.YN_RFID = DefRest.getBool(ele, "YN_TRANS");
			localWork.LOCAL_BILLS.add(bill);
		}
		return localWork;
	}

	@Override
	public WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork localWork, WorkCheckItem item, CheckOnlineWork onlineWork) {
		// Bills missing from the online list are skipped. Where flags differ the local flag is
		// overwritten with the online one; for example, local N and online Y becomes Y with a
		// timestamped remark, and one line is appended to the item's result text.
		for (Bill<Info_Remark> localBill : localWork.LOCAL_BILLS) {
			Bill<Info_Remark> onlineBill = onlineWork.LOCAL_BILLS.find(b -> StringUtils.equals(b.CD_BILL, localBill.CD_BILL));
			if (onlineBill == null) {
				continue;
			}
			if (localBill.YN_RFID != onlineBill.YN_RFID) {
				String message = onlineBill.YN_RFID ? context.getString(R.string.msg_update_to_transmit) : context.getString(R.string.msg_update_to_unsent);
				DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(onlineBill.YN_RFID, DefCommon.getTodayDate("yyyyMMdd_HHmmss"), "업무전송체크 통한 업데이트", localBill.CD_BILL).execute();
				item.setDsResult((StringUtils.isBlank(item.getDsResult()) ? "" : item.getDsResult() + "\n") + context.getString(R.string.form_def_shop_return_regist_cd_bill) + ": " + localBill.CD_BILL + " >> " + message);
			}
		}
		return item;
	}

	/* ****************************************************** */
	/* 	API: 디바이스 로컬데이터
	/* ****************************************************** */
	@Override
	public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String todayLess1Month, Boolean ynTrans) {
		// A null ynTrans becomes the LIKE pattern "%", which matches any flag, so both sent and
		// unsent bills are removed.
		String ynTransFilter;
		if(ynTrans == null){
			ynTransFilter = "%";
		}
		else{
			ynTransFilter = ynTrans ? "Y" : "N";
		}

		// Detail rows go first because their subquery selects bill codes from the master rows
		// deleted next. DT_BILL is compared as text, so the cutoff must share its sortable date
		// format.
		db.execSQL("DELETE FROM SHOP_RETURN_REGIST_DET        WHERE CD_BILL IN (                           SELECT CD_BILL                              FROM SHOP_RETURN_REGIST_MST                            WHERE YN_TRANS LIKE '"
				+ ynTransFilter + "'                               AND DT_BILL <= '" + todayLess1Month
				+ "'                          )           AND DT_BILL <= '" + todayLess1Month + "' ");
		db.execSQL("DELETE FROM SHOP_RETURN_REGIST_MST        WHERE YN_TRANS LIKE '" + ynTransFilter
				+ "'           AND DT_BILL <= '" + todayLess1Month + "' ");

		// 삭제 로그 추가
		db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES ('" + todayLess1Month
				+ "', 'SHOP_RETURN_REGIST_MST | SHOP_RETURN_REGIST_DET', CURRENT_TIMESTAMP)");
	}


	/* ****************************************************** */
	/* 	API: 공통
	/* ****************************************************** */
	@Override
	public void onExceptionAction(Context context, Object data) {
		// Runs only for a RowList. Asks the server which of these bills it actually received and
		// marks those transmitted locally.
		if (data instanceof RowList) {
			UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
				@Override
				public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
					List<Bill> envelope = new ArrayList<>();
					for (Row row : (RowList) data) {
						String dtBill = row.cell(DefHeader.DT_BILL).getText(),
								cdBill = row.cell(DefHeader.CD_BILL).getText();
						envelope.add(new Bill(dtBill, cdBill));
					}
					Response<List<Bill>> response = Rest.USUNG_SHOP.return_transCheck(envelope).execute();
					if (response.isSuccessful() == false) {
						return false;
					}
					int sum = 0;
					for (Bill bill : response.body()) {
						// The server flags a received bill with TEMP0 "Y"; the toast appears only
						// when at least one local bill was updated.
						if (StringUtils.equals(bill.TEMP0, "Y")) {
							DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(true, bill.DT_TRANS, "서버응답 없음으로 인한 전송완료", bill.CD_BILL).execute();
							sum++;
						}
					}
					return sum == 0 ? false : true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						UsToast.show(context, R.string.msg_trans_success);
					}
				}
			});
		}
	}

	@Override
	public void onTransPopupSearchClicked(Context context, UsList<View> views, UsListView listView, Form_Def_Cmn_Trans.TransPopupListener listener, Action.P0 onFinish) {
		// Takes the first edit text and the first date view from the popup's views. A blank box
		// number falls back to the popup's normal redraw.
		UsEditText etBoxNum = (UsEditText) views.find(v -> v instanceof UsEditText);
		UsDateView dvDate = (UsDateView) views.find(v -> v instanceof UsDateView);
		if (StringUtils.isBlank(etBoxNum.getText())) {
			listener.requestReDraw();
		} else {
			// 박스번호로 검색
			UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
				// Filled in the background and drawn in onPostExecute; it stays null after an
				// unsuccessful server response, which makes the result false.
				JsonArray array;

				@Override
				protected void onPreExecute() {
					listView.clear();
				}

				@Override
				public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
					String fromDate = dvDate.getFromDateText(),
							toDate = dvDate.getToDateText();
					String boxNum = etBoxNum.getText();
					// The popup's YN_TRANS flag chooses local unsent bills or server bills, in the
					// same way as the regular redraw.
					if (!listener.YN_TRANS) {
						array = DefStaticQueryService.SHOP_RETURN_REGIST.getTransListByBoxNum(fromDate, toDate, false, boxNum).execute();
					} else {
						Response<JsonArray> response = Rest.USUNG_SHOP.return_getBillListByBoxNum(fromDate, toDate, boxNum).execute();
						if (response.isSuccessful()) {
							array = response.body();
						}
					}
					return array != null && array.size() > 0;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result != null && result) {
						for (JsonElement ele : array) {
							Row row = listView.newRow();
							row.cell(DefHeader.YN_TRANS).setText(ele, "YN_TRANS");
							row.cell(DefHeader.DT_BILL).setText(ele, "DT_BILL");
							row.cell(DefHeader.CD_BILL).setText(ele, "CD_BILL");
							row.cell(DefHeader.DS_BILL).setText(ele, "DS_BILL");
							row.cell(DefHeader.QT).setText(ele, "QTY");
							row.cell(DefHeader.TP).setText(ele, "TP_BILL");
							row.cell(DefHeader.TEMP0).setText(ele, "TP_NORMAL");
							row.cell(DefHeader.DS_WORK).setText(ele, "DS_WORK");
							row.cell(DefHeader.CD_TARGET).setText(ele, "CD_TARGET");
							row.cell(DefHeader.DT_TARGET).setText(ele, "DT_TARGET");
							row.cell(DefHeader.DS_TARGET).setText(ele, "DS_TARGET");
							row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(ele);
							row.cell(DefHeader.TP_PRODUCT).setText(ele, "YN_RFID");
							row.cell(DefHeader.DT_TRANS).setText(ele, "DT_TRANS");
							row.cell(DefHeader.DS_TRANS).setText(ele, "DS_TRANS");
						}
						listView.notifyDataSetChanged();
					} else {
						UsToast.show(context, R.string.msg_empty_found);
					}
					// The finish callback runs whether or not anything was found.
					onFinish.apply();
				}
			});
		}
	}

	@Override
	protected boolean saveState(JsonObject state) {
		// Nothing is saved while the product list is empty, and the false return reports that no
		// state was written.
		if (mProductList.size() > 0) {
			WorkType workType = (WorkType) mSpnWorkType.getSelectedCDS();

			// The whole work type is stored as JSON so restoreState can rebuild a spinner entry
			// before the type list has loaded.
			state.add("TP_TARGET", workType.getJsonElement());
			state.addProperty("YN_RFID", mRgWork.getCheckedId());
			state.addProperty("DT_BILL", mDvBill.getDateText());
			state.addProperty("TP_NORMAL", mRgNormal.getCheckedId());
			state.addProperty("CD_WORK", workType.TP_WORK.name());
			state.addProperty("IS_PROD_CHECK", mIsProdCheck);
			state.addProperty("IS_QTY_CHECK", mIsQtyCheck);
			// Order fields are stored only for an ORDER work type with a selected target;
			// restoreState restores them only when CD_WORK is "ORDER".
			if (workType.TP_WORK == TpWork.ORDER && mEtTarget.getCDS() != null) {
				CDS cdsTarget = mEtTarget.getCDS();
				state.addProperty("DT_TARGET", mDtTarget);
				state.addProperty("CD_TARGET", cdsTarget.getCode());
				state.addProperty("DS_TARGET", cdsTarget.getDisplay());
				state.addProperty("TP_BILL", mTpTarget);
				state.addProperty("CD_SEASON", mCdSeason);
			}
			state.addProperty("CD_BILL", mEtBill.getText());

			// Both lists are serialized so the scanned goods and the order lines used for matching
			// survive together.
			state.add("RESTORE_PRODUCT_LIST", mProductList.toJsonArray());
			state.add("RESTORE_TARGET_LIST",
					new Gson().toJsonTree(mTargetSscsList).getAsJsonArray());
			return true;
		}
		return false;
	}

	@Override
	protected void restoreState(JsonObject state) {
		// An empty spinner gets the restored type added so it can be selected; otherwise the
		// existing entry is picked by code. Firing the listener reapplies target-field visibility
		// and the FREE type code.
		JsonElement ele = state.get("TP_TARGET");
		if (ele != null && ele.isJsonNull() == false) {
			WorkType work = new Gson().fromJson(ele.toString(),
					TypeToken.getParameterized(WorkType.class, WorkType.class).getType());
			if (mSpnWorkType.size() != 0) {
				mSpnWorkType.setByCode(work.getCode());
			} else {
				mSpnWorkType.add(work);
			}
			mSpnWorkType.performCdsSelectedListener();
		}
		// Radio buttons are restored by the view ids that saveState stored.
		mRgWork.check(DefRest.getInt(state, "YN_RFID"));
		mDvBill.setDate(DefRest.getString(state, "DT_BILL"));
		mRgNormal.check(DefRest.getInt(state, "TP_NORMAL"));
		mIsProdCheck = DefRest.getBool(state, "IS_PROD_CHECK");
		mIsQtyCheck = DefRest.getBool(state, "IS_QTY_CHECK");

		// 지시 복원
		if (DefRest.getString(state, "CD_WORK").equals("ORDER")) {
			mDtTarget = DefRest.getString(state, "DT_TARGET");
			mEtTarget.setCDS(new CDS(state, "CD_TARGET", "DS_TARGET"));
			mTpTarget = DefRest.getStringIfNotNull(state, "TP_BILL");
			mCdSeason = DefRest.getStringIfNotNull(state, "CD_SEASON");
		}

		mEtBill.setCDS(new CDS(state, "CD_BILL", "CD_BILL"));

		// 작업데이터 복원
		mProductList.clear();
		// The info-create listener is set again after the list is refilled so later products also
		// get an Info_Qty.
		mProductList.addAll(ProductList.fromJsonArray(
				state.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_Qty.class));
		mProductList.setOnProductInfoCreateListener(product -> product.INFO = new Info_Qty());
		// The hand-built ParameterizedType tells Gson the list is UsList of Sscs with Info_Qty, so
		// elements come back typed instead of as generic maps.
		mTargetSscsList = new Gson().fromJson(
				state.getAsJsonArray("RESTORE_TARGET_LIST"),
				new ParameterizedType() {
					@Override
					public Type[] getActualTypeArguments() { return new Type[]{TypeToken.getParameterized(Sscs.class, Info_Qty.class).getType()}; }

					@Override
					public Type getRawType() { return UsList.class; }

					@Override
					public Type getOwnerType() { return null; }
				});
		// A loaded order fixes the mode, type and target choice, as searchTarget does.
		if (mTargetSscsList.size() > 0) {
			mRgWork.setEnabled(false);
			mSpnWorkType.setEnabled(false);
			mEtTarget.setEditEnable(false);
		}

		// 수량 있으면 박스번호 잠금
		if (mProductList.size() > 0) {
			mEtBill.setEditEnable(false);
			lockWork(true);
		}

		// 수량 다시그림
		mListView.reDraw();
	}

	@Override
	public boolean initializeScanner(boolean run) {
		// Turns on continuous reading and only-new-tag mode for this screen; the method always
		// reports true.
		super.initializeScanner(run);
		ScannerHelper.Initialize(this,
				getManutype().getOption(),
				ProjectManager.onScannerSettingListener().getDefaultFilter());
		ScannerHelper.SetContinousReading(true);
		ScannerHelper.SetOnlyNewTag(true);
		return true;
	}

	@Override
	protected void onCustomerDepartChanged() {
		// Resets everything tied to the current bill and order, then unlocks the controls.
		mTargetSscsList.clear();
		mEtTarget.setText("");
		mDvBill.setToday();
		// mTpTarget is set here and cleared four lines later; billClear's spinner trigger sets it
		// again when the selected type is FREE.
		if (mTpTarget == null && mSpnWorkType.getSelectedCDS() != null) {
			mTpTarget = mSpnWorkType.getSelectedCDS().getCode();
		}
		mCdSeason = null;
		mTpTarget = null;
		mDtTarget = null;
		mIsProdCheck = false;
		mIsQtyCheck = false;
		lockWork(false);
		billClear();
	}

	/**
	 * Clears scanner buffer, box number, counter, products and list, then re-enables the controls.
	 * Callers must clear the order state themselves if it should go too.
	 */
	final void billClear() {
		// 스캔 초기화
		ScannerHelper.Clear();

		// 박스번호
		mEtBill.setCDS(null);
		mDvBill.setToday();

		// 수량번호
		mCountView.clear();

		// 상품목록
		mProductList.clear();
		mListView.clear();

		// 검색버튼 활성화
		mEtTarget.setButtonEnabled(true);
		mBtnDelete.setEnabled(true);
		mSpnWorkType.setEnabled(true);
		// The mode radio stays disabled while an order is still selected, because searchTarget may
		// have fixed the mode to the order's RFID setting.
		if (mEtTarget.getCDS() == null) {
			mRgWork.setEnabled(true);
		}
		mRgNormal.setEnabled(true);

		mEtSearch.setText("");

		// 트리거
		mSpnWorkType.performCdsSelectedListener();
	}

	@Override
	protected void onAfterViews(View rootView) {
		super.onAfterViews(rootView);
		{
			setScannerStatusView(mCountView);
			// The clear button is given a check that reports whether any product is present.
			setBottomButtonToClear(() -> mProductList.size() > 0);
			// Stock lookup only shows a warning when CD_DEPART is "V" and a product has a style
			// with no color or size.
			setBottomButton(R.string.inventory_search, view -> {
				// 상품 재고 조회
				if (mProductList.findAll(
						p -> StringUtils.isEmpty(p.color) &&
								StringUtils.isEmpty(p.size) &&
								StringUtils.isEmpty(p.style) == false).size() > 0
						&&
						StringUtils.equals(DefSetting.CD_DEPART, "V")) {
					UsToast.show(root, "변환 후 조회 하시기 바랍니다.");
					return;
				}
				// Stock results are matched to products by concatenated style, color and size. The
				// stock count goes into INFO.QTY, shown in the stock column, and is kept apart
				// from the scanned count in qty.
				if (mProductList.size() > 0) {
					UsCommon.searchStock(root, mProductList, true, false, shopList -> {
						if (shopList.size() == 0) {
							return;
						}
						for (Shop<UsList<Scs<Apply<StockSalePrice>>>> shop : shopList) {
							for (Scs<Apply<StockSalePrice>> scs : shop.INFO) {
								Product<Info_Qty> key = mProductList.find(p -> StringUtils.equals(p.style + p.color + p.size, scs.CD_STYLE + scs.CD_COLOR + scs.CD_SIZE));
								if (key == null) {
									continue;
								}
								key.INFO.QTY = scs.INFO.INFO.QT_STOCK;
								mListView.displayObject(key);
							}
						}
					});
				}
			});
			setBottomButton(R.string.btn_save, view -> {
				// Saving needs at least one scanned unit. Style-only products in depart "V" must
				// be converted first; otherwise a confirmation runs the save task.
				if (mProductList.sizeOfQty() == 0) {
					UsToast.show(root, R.string.msg_no_work);
				} else if (mProductList.findAll(
						p -> StringUtils.isEmpty(p.color) &&
								StringUtils.isEmpty(p.size) &&
								StringUtils.isEmpty(p.style) == false).size() > 0
						&&
						StringUtils.equals(DefSetting.CD_DEPART, "V")) {
					UsToast.show(root, "변환 후 조회 하시기 바랍니다.");
				} else {
					UsDlgSimple.build(root, () -> UsAsync.execute(root, new Form_Shop_Return_Regist_save(this)))
					           .setNegativeButton()
					           .setTitle("저장확인")
					           .setMsg("저장하시겠습니까?")
					           .show();
				}
			});
			mBtnDelete = setBottomButton(R.string.btn_delete, view -> UsDlgSimple.build(root, () -> UsAsync.execute(root, new Form_Shop_Return_Regist_delete(this)))
			        .setNegativeButton()
			        .setTitle("삭제확인")
			        .setMsg("삭제하시겠습니까?")
			        .show());
			setBottomButtonToClose(mProductList);
		}

		{
			// Hooks into product conversion for scans. A barcode the RFID lookup marks as an RFID
			// product is rejected. When the target field is shown, the product must match an order
			// line and takes its SEQ. RFID conversion never rejects and only copies a matching
			// SEQ.
			mProductList.setOnConvertListener(new OnConvertListener<Info_Qty>() {
				@Override
				public Product<Info_Qty> onConvertBarcode(String barcode, JsonObject ele, Product<Info_Qty> product) {
					JsonObject rfidBarcode88 = StaticQueryService.COMMON.getProductByConvertedBarcodeWithRFID(barcode).execute();
					if (rfidBarcode88 != null && Rest.getBool(rfidBarcode88, "YN_RFID")) {
						UsToast.show(root, "RFID상품은 88바코드 스캔하여 작업이 불가합니다.");
						return null;
					}
					if (mEtTarget.getVisibility() == View.VISIBLE) {
						Sscs<Info_Qty> sscs = getTargetSscs(product);
						if (sscs == null) {
							UsToast.show(root, R.string.msg_is_not_target_product, ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
							return null;
						} else {
							product.seq = sscs.SEQ;
						}
					}
					return product;
				}

				@Override
				public Product<Info_Qty> onConvertRfid(String rfid, Product<Info_Qty> product) {
					Sscs<Info_Qty> sscs = getTargetSscs(product);
					if (sscs != null) {
						product.seq = sscs.SEQ;
					}
					return product;
				}
			});
			mProductList.setOnProductInfoCreateListener(product -> product.INFO = new Info_Qty());

			// The manual search field is usable only in barcode mode; the second call applies this
			// to the radio's initial state.
			mRgWork.setOnCheckedChangeListener((group, checkedId) -> mEtSearch.setEnabled(checkedId == R.id.rb_work_barcode));
			mRgWork.performCurrentCheckedChange();

			mEtBill.setAllCaps(true);
			// 박스번호 스캐너 검색 정의
			mEtSearch.setOnKeyEnterDownListener(this::onScannerBarcode);
			// 상품조회 팝업 검색 버튼
			mEtSearch.setOnButtonClickListener(view -> {
				// Manual product search needs a box number first, as scanning does.
				if (mEtBill.getCDS() == null) {
					ScannerHelper.playSound(SoundHelper.Type.FAIL);
					UsToast.show(root, R.string.msg_input_box_num);
				} else {
					DefStaticDlg.searchBarcodePopup(root, StringUtils.isEmpty(mEtSearch.getText()) ? null : mEtSearch.getText(), false, Product.Field.PRODUCT_CODE, (ele, codeList) -> {
						if (ele != null && codeList == null) {
							ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

							// 조회한 상품
							Product<Info_Qty> searchedProduct = new Product<>(ele);
							if (mEtTarget.getVisibility() == View.VISIBLE) {
								Sscs<Info_Qty> sscs = getTargetSscs(searchedProduct);
								if (sscs == null) {
									UsToast.show(root, R.string.msg_is_not_target_product, ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, searchedProduct));
									return;
								} else {
									searchedProduct.seq = sscs.SEQ;
								}
							}
							// The new product starts with qty 1. If the same product code is
							// already listed, that existing entry's qty goes up by one instead,
							// and the new object is dropped.
							searchedProduct.INFO = new Info_Qty();
							searchedProduct.qty++;

							// 장바구니에 담겨있던 상품
							Product<Info_Qty> commonProduct = mProductList.find(Product.Field.PRODUCT_CODE, searchedProduct.get(Product.Field.PRODUCT_CODE));
							if (commonProduct != null) {
								commonProduct.qty++;
							} else {
								mProductList.add(searchedProduct);
								lockWork(true);
							}
							mEtSearch.setText(DefRest.getString(ele, "CD_UID"));
							mListView.displayObject(commonProduct != null ? commonProduct : searchedProduct);
							mListView.setSelectedAndSmoothScrollTo(row -> Objects.equals(commonProduct != null ? commonProduct.get(Product.Field.PRODUCT_CODE) : searchedProduct.get(Product.Field.PRODUCT_CODE), row.getTag()));
						}
					});
				}
			});

			// Opens the return box list dialog; its helper class handles the row the user picks.
			mEtBill.setOnButtonClickListener(view -> UsDlgListView.build(root,
					new Form_Shop_Return_Regist_bill_search(this))
			                                                      .setTitle("반품검수 리스트")
			                                                      .show());

			// Opens the head-office order list dialog, whose selection reaches reSearchTarget.
			mEtTarget.setOnButtonClickListener(view ->
					UsDlgListView.build(root, new Form_Shop_Return_Regist_target_search(this))
					             .setTitle("본사지시 리스트").show());

			/* ****************************************************** */
			/* 	Adapter: ListView
			/* ****************************************************** */
			mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Info_Qty>(mProductList, mCountView) {
				@Override
				public UsList<String> getConvertUidList() {
					UsList<String> styleList = new UsList<>();
					for (Product<Info_Qty> product : mProductList) {
						styleList.add(product.style);
					}
					return styleList;
				}

				@Override
				public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> styleList) {
					// Rebuilds the list from the conversion result; entries with a blank style are
					// skipped. With style S, color C, size M and UIDs [u1, u2, u1], one product
					// results with qty 2, because containsCode stops repeated UIDs.
					mProductList.clear();
					for (Sdcs<UsList<String>> sdcs : styleList) {
						if (StringUtils.isBlank(sdcs.CD_STYLE)) {
							continue;
						}
						for (String uid : sdcs.INFO) {
							Product<Info_Qty> product = mProductList.find(p -> StringUtils.equals(p.style + p.color + p.size, sdcs.CD_STYLE + sdcs.CD_COLOR + sdcs.CD_SIZE));
							if (product == null) {
								product = new Product<>(sdcs);
								product.INFO = new Info_Qty();
								mProductList.add(product);
							}
							if (product.containsCode(uid) == false) {
								product.qty++;
								product.addCode(uid);
							}
						}
					}
					mListView.reDraw();
				}

				@Override
				public void onInitialize(final UsListAdapter adapter) {
					// A long press opens the modify/delete dialog and tells it whether the screen
					// is in RFID mode.
					adapter.addHeader(DefHeader.Index)
					       .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(155).setGravity(Gravity.START))
					       .addHeader(DefHeader.QT_STOCK)
					       .addHeader(DefHeader.QTY, R.string.form_def_shop_return_regist_qty)
					       .setOnRowLongClickListener(row -> {
						       DefStaticDlg.modifyOrDeleteRowProductTag(root, mListView, row, mProductList, mRgWork.getCheckedId() == R.id.rb_work_rfid);
						       return true;
					       })
					       .isSelectRow(true)
					       .isHaveFooter(true);
				}

				@Override
				public void displayProduct(UsListAdapter adapter, Product<Info_Qty> product) {
					// Rows are found by product and reused. A new barcode row is inserted at the
					// top and a new RFID row is appended. Products that match no order line are
					// drawn with the error colour while the target field is shown.
					Row row = adapter.row(product);
					if (row == null) {
						row = mRgWork.getCheckedId() == R.id.rb_work_barcode ? adapter.newRow(0) : adapter.newRow();
						row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
						row.setTag(product);
					}
					row.cell(DefHeader.QT_STOCK).setIntText(product.INFO.QTY);
					row.cell(DefHeader.QTY).setIntText(product.qty);
					if (mEtTarget.getVisibility() == View.VISIBLE && getTargetSscs(product) == null) {
						row.setErrorBackgroundColor();
					} else {
						row.setNormalBackgroundColor();
					}
				}

				@Override
				public void onReDrawAll(UsListAdapter adapter) {
					// Sorting by product code first keeps the redraw order stable.
					mProductList.sort(Product.Field.PRODUCT_CODE);
					super.onReDrawAll(adapter);
					for (Product product : mProductList) {
						displayProduct(adapter, product);
					}
				}

				@Override
				public void onDrawEnd() {
					mCountView.setTotal(mProductList.sizeOfQty());
				}

				@Override
				public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
					return null;
				}
			});

			/* ****************************************************** */
			/* 	Spinner
			/* ****************************************************** */
			mSpnWorkType.setOnSpinnerListener(cds -> {
				// The target field shows for ORDER and for types with no TP_WORK. A FREE type uses
				// its own code as mTpTarget, while other types keep whatever mTpTarget already
				// holds.
				WorkType workType = (WorkType) cds;
				mEtTarget.setVisibility(workType.TP_WORK == null || workType.TP_WORK == TpWork.ORDER ? View.VISIBLE : View.GONE);

				if (workType.TP_WORK != null && workType.TP_WORK == TpWork.FREE) {
					mTpTarget = workType.getCode();
				}
			});
			// Fills the spinner from the work type list and selects the first entry.
			DefStaticAsync.getWorkTypeList(root, this, array -> {
				for (JsonElement ele : array) {
					mSpnWorkType.add(new WorkType(ele));
				}
				mSpnWorkType.set(0);
			});
		}
	}

	// 스캔한 rfid, 바코드에 대해 target매칭이 되는지 확인
	private Sscs<Info_Qty> getTargetSscs(Product<Info_Qty> product) {
		// Season gate: with the target field shown, an OCR, SCR or RNR order without a product
		// limit rejects a style whose first three characters differ from mCdSeason. For example,
		// season "ABC" rejects style "ABD123".
		if (mEtTarget.getVisibility() == View.VISIBLE) {
			if (StringUtils.equalsAny(mTpTarget, "OCR", "SCR", "RNR") && mIsProdCheck == false && product.style != null && StringUtils.equalsAny(mCdSeason, product.style.substring(0, 3)) == false) {
				return null;
			}
		}
		// Order lines use "*" as a wildcard for each field and "ALL" also for style. For SCR and
		// RNR a product that matches nothing gets a new key with the next SEQ; that key is not
		// added to mTargetSscsList, so repeated calls give the same SEQ.
		if (StringUtils.equalsAny(mTpTarget, "SCR", "RNR")) {
			Sscs<Info_Qty> key = mTargetSscsList.get(p -> (p.CD_STYLE.equals("*") || p.CD_STYLE.equals("ALL") || p.CD_STYLE.equals(product.style)) && (p.CD_COLOR.equals("*") || p.CD_COLOR.equals(product.color)) && (p.CD_SIZE.equals("*") || p.CD_SIZE.equals(product.size)));
			if (key == null) {
				key = new Sscs<>(getMaxSeq(), product.style, product.color, product.size);
			}
			return key;
		} else {
			return mTargetSscsList.get(p -> (p.CD_STYLE.equals("*") || p.CD_STYLE.equals("ALL") || p.CD_STYLE.equals(product.style)) && (p.CD_COLOR.equals("*") || p.CD_COLOR.equals(product.color)) && (p.CD_SIZE.equals("*") || p.CD_SIZE.equals(product.size)));
		}
	}

	private String getMaxSeq() {
		try {
			// Returns the highest numeric SEQ plus one; with SEQs "1" and "3" the result is "4".
			// An empty list or a non-numeric SEQ gives "1".
			return String.valueOf(Collections.max(mTargetSscsList.distinct(key -> Integer.parseInt(key.SEQ))) + 1);
		} catch (NoSuchTableException | NumberFormatException | NoSuchElementException ignore) {
			return "1";
		}
	}

	final void reSearchTarget(Row iRow) {
		// Only a selected return type is required before an order is loaded.
		String errMsg = "";
		CDS workType = mSpnWorkType.getSelectedCDS();
		if (workType == null) {
			errMsg = "반품 구분을 선택하세요.";
		}

		if (!StringUtils.isBlank(errMsg)) {
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsToast.show(root, errMsg);
		} else {
			String dtTarget = iRow.cell(DefHeader.DT_TARGET).getText();
			String cdTarget = iRow.cell(DefHeader.CD_TARGET).getText();
			String dsTarget = iRow.cell(DefHeader.DS_TARGET).getText();
			String season = iRow.cell(DefHeader.SEASON).getText();
			// The row tag is the order's JSON; a missing YN_RFID becomes null, so searchTarget
			// leaves the mode radio alone.
			Boolean ynRfid = DefRest.isNotNull((JsonElement) iRow.getTag(), "YN_RFID") ? DefRest.getBool((JsonElement) iRow.getTag(), "YN_RFID") : null;

			// With scanned goods present, the user must confirm first; the goods are kept and only
			// the order state is replaced.
			if (mProductList.sizeOfQty() != 0) {
				UsDlgSimple.build(root, () -> searchTarget(dtTarget, cdTarget, season, ynRfid))
				           .setNegativeButton()
				           .setMsg(getString(R.string.msg_working_data_exist_confirm_search, dsTarget))
				           .show();
			} else {
				searchTarget(dtTarget, cdTarget, season, ynRfid);
			}
		}
	}

	private void searchTarget(String dtTarget, String cdTarget, String season, Boolean ynRfid) {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
			JsonObject targetMst;
			JsonArray  targetDet;

			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				String tpWork = mSpnWorkType.getSelectedCDS().getCode();

				targetMst = DefStaticQueryService.SHOP_RETURN_REGIST.getTarget(dtTarget, cdTarget, tpWork, season).execute();
				if (targetMst != null) {
					targetDet = DefStaticQueryService.SHOP_RETURN_REGIST.getTargetDetail(dtTarget, cdTarget, tpWork, season).execute();
				}
				return targetDet != null && targetDet.size() != 0;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A null result skips all updates.
				if (result != null) {
					if (result) {
						mIsProdCheck = DefRest.getBool(targetMst, "YN_PROD_LIMIT");
						mIsQtyCheck = DefRest.getBool(targetMst, "YN_QTY_LIMIT");

						// An order with an RFID setting forces that mode and locks the radio; the
						// type spinner is always locked once an order loads.
						if (ynRfid != null) {
							mRgWork.check(ynRfid ? R.id.rb_work_rfid : R.id.rb_work_barcode);
							mRgWork.setEnabled(false);
						}
						mSpnWorkType.setEnabled(false);

						mTpTarget = DefRest.getStringIfNotNull(targetMst, "TP_TARGET");
						mDtTarget = DefRest.getStringIfNotNull(targetMst, "DT_TARGET");
						mCdSeason = DefRest.getStringIfNotNull(targetMst, "CD_SEASON");

						mTargetSscsList.clear();
						for (JsonElement t : targetDet) {
							Sscs<Info_Qty> sscs = new Sscs<>(t);
							sscs.INFO = new Info_Qty(t);
							mTargetSscsList.add(sscs);
						}
						mEtTarget.setCDS(new CDS(targetMst, "CD_TARGET", "DS_TARGET"));

						// Redrawing recolours existing rows against the new order lines.
						mListView.reDraw();
					} else {
						UsToast.show(root, R.string.msg_not_found_order, dtTarget + "-" + cdTarget);
					}
				}
			}
		});
	}

	final void reSearchBill(String boxNum) {
		// A non-blank box number must have 8 characters and start with "1": "12345678" passes,
		// "22345678" and "1234567" fail. A blank value passes this check.
		String msg = "";
		if (mSpnWorkType.getSelectedCDS() == null) {
			msg = "반품 구분을 선택하세요.";
		} else if (StringUtils.isBlank(boxNum) == false) {
			if (boxNum.length() != 8 || boxNum.startsWith("1") == false) {
				msg = "반품 박스번호는 1로 시작하며 8자리여야 합니다.";
			}
		}

		if (!StringUtils.isBlank(msg)) {
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsToast.show(root, msg);
		} else if (mProductList.sizeOfQty() != 0) {
			// After the user confirms, onCustomerDepartChanged discards the unsaved work before
			// the search runs.
			UsDlgSimple.build(root, () -> {
				            // 저장되지 않은 자료 삭제
				            onCustomerDepartChanged();
				            searchBill(boxNum);
			            })
			           .setNegativeButton()
			           .setMsg(getString(R.string.msg_working_data_exist_confirm_search, boxNum))
			           .show();
		} else {
			searchBill(boxNum);
		}
	}

	private void searchBill(String cdBill) {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
			JsonArray  detail;
			TpWork     tpWork;
			boolean    yn_save;
			JsonArray  targets;
			JsonObject master;

			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				// MST
				master = DefStaticQueryService.SHOP_RETURN_REGIST.getMaster(cdBill).execute();
				if (master != null) {
					yn_save = DefRest.getBool(master, "YN_SAVE");
					String sTpWork = DefRest.getStringIfNotNull(master, "TP_WORK");
					if (sTpWork != null) {
						tpWork = TpWork.valueOf(sTpWork);
					}

					// TARGET
					if (tpWork == TpWork.ORDER) {
						targets = DefStaticQueryService.SHOP_RETURN_REGIST.getTargetDetail(
								DefRest.getString(master, "DT_TARGET"),
								DefRest.getString(master, "CD_TARGET"),
								DefRest.getString(master, "TP_BILL"),
								DefRest.getString(master, "CD_SEASON")).execute();
					}
					// DET
					if (yn_save) {
						String dtBill = DefRest.getString(master, "DT_BILL");
						detail = DefStaticQueryService.SHOP_RETURN_REGIST.getDetail(dtBill, cdBill).execute();
					}
				}
				return master != null ? true : false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result != null) {
					ScannerHelper.playSound(result ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
					if (result) {
						mEtBill.setEditEnable(false);
						mBtnDelete.setEnabled(yn_save);
						if (tpWork == TpWork.ORDER) {
							mRgWork.setEnabled(false);
							mTargetSscsList.clear();

							// 수량제한 얻기
							if (targets != null && targets.size() > 0) {
								mIsProdCheck = DefRest.getBool(targets.get(0), "YN_PROD_LIMIT");
								mIsQtyCheck = DefRest.getBool(targets.get(0), "YN_QTY_LIMIT");
							}
							for (JsonElement t : targets) {
								Sscs<Info_Qty> sscs = new Sscs<>(t);
								sscs.INFO = new Info_Qty(t);
								mTargetSscsList.add(sscs);
							}

							// A saved bill always takes its order from the master. An unsaved bill
							// keeps an order the user already chose and takes the master's only
							// when none is selected.
							if (yn_save) {
								mEtTarget.setCDS(null);
								mTpTarget = mDtTarget = mCdSeason = null;
							}
							if (mEtTarget.getCDS() == null) {
								mTpTarget = DefRest.getStringIfNotNull(master, "TP_BILL");
								mDtTarget = DefRest.getStringIfNotNull(master, "DT_TARGET");
								mCdSeason = DefRest.getStringIfNotNull(master, "CD_SEASON");
								mEtTarget.setCDS(new CDS(master, "CD_TARGET", "DS_TARGET"));
								mEtTarget.setButtonEnabled(false);
							}
						}
						// A CD_GROUP in the master selects the matching return type and locks the
						// spinner.
						String cdWork = DefRest.getString(master, "CD_GROUP");
						if (!StringUtils.isBlank(cdWork)) {
							mSpnWorkType.setEnabled(false);
							mSpnWorkType.setBy(CDS.Type.CODE, cdWork);
						}
						mEtBill.setCDS(new CDS(master, "CD_BILL", "DS_BILL"));

						if (yn_save) {
							boolean rfidCheck = DefRest.getBool(master, "YN_RFID");

							mRgWork.check(rfidCheck ? R.id.rb_work_rfid : R.id.rb_work_barcode);
							mDvBill.setDate(DefRest.getString(master, "DT_BILL"));
							// "600" means normal and anything else event, mirroring save, which
							// writes "600" or "630".
							mRgNormal.check(DefRest.getString(master, "TP_NORMAL").equals("600") ? R.id.rb_tp_normal : R.id.rb_tp_event);
							mRgNormal.setEnabled(false);
							// Saved detail rows are added by SEQ plus product code, as RFID or
							// barcode according to the master's YN_RFID.
							for (JsonElement ele : detail) {
								mProductList.add(
										rfidCheck ? Product.Type.RFID : Product.Type.BARCODE,
										Product.Field.SEQ_PRODUCT_CODE,
										ele);
							}
						}
						mListView.reDraw();
					}
				}
			}
		});
	}

	final void billPopupInitialize(final Context context, UsListAdapter adapter) {
		// The hidden columns (CD_BILL, TP, TEMP0, CD_TARGET, DT_TARGET) still hold values that
		// onTransSendButtonClicked reads back from the selected rows.
		adapter
				.addHeader(DefHeader.DT_BILL, R.string.form_def_shop_return_regist_dt_bill)
				.addHeader(DefHeader.CD_BILL, Properties.build().setVisible(false))
				.addHeader(DefHeader.DS_BILL, Properties.build(R.string.form_def_shop_return_regist_cd_bill, 140).setGravity(Gravity.CENTER))
				.addHeader(DefHeader.QT, R.string.form_def_shop_return_regist_qty)
				.addHeader(DefHeader.TP, Properties.build().setVisible(false))
				.addHeader(DefHeader.DS_WORK, Properties.build().setTitleRes(R.string.common_tp_return).setWidth(80).setGravity(Gravity.CENTER))
				.addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
				.addHeader(DefHeader.CD_TARGET, Properties.build().setVisible(false))
				.addHeader(DefHeader.DT_TARGET, Properties.build().setVisible(false))
				.addHeader(DefHeader.DS_TARGET, R.string.form_def_shop_return_regist_cd_target, 200)
				.addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(180))
				.addHeader(DefHeader.TP_PRODUCT, TextProperties.build().setReplace(new TextProperties.OnReplaceListener.YN_RFID(context)));
	}

	/**
	 * 시즌검증 × 지시수량에 따른 검증 ×  SCR/RNR지시에 따른 검증
	 */
	final boolean validateSave() {
		// Field checks run in order (box number, return type with mTpTarget, order when the target
		// field is shown); the first failure is shown as a toast and stops validation.
		String msg = "";
		if (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText())) {
			msg = "박스번호를 입력해주세요.";
		} else if (mSpnWorkType.getSelectedCDS() == null || mTpTarget == null) {
			msg = "반품유형을 선택해주세요.";
		} else if (mEtTarget.getVisibility() == View.VISIBLE && (mEtTarget.getCDS() == null || StringUtils.isBlank(mEtTarget.getText()))) {
			msg = "지시를 선택해주세요.";
		}

		if (!StringUtils.isBlank(msg)) {
			UsToast.show(root, msg);
			return false;
		} else {
			String dtBill = mDvBill.getDateText(),
					cdBill = mEtBill.getCDS().getCode();

			// 지시수량 체크
			if (mEtTarget.getVisibility() == View.VISIBLE && StringUtils.equals(mTpTarget, "OCR") && mIsProdCheck == false && mIsQtyCheck == true
					&& mTargetSscsList.size() == 1) {
				Sscs<Info_Qty> allSscs = mTargetSscsList.get(p -> StringUtils.equalsAny(p.CD_STYLE, "ALL", "*"));
				if (allSscs == null) {
					UsToast.show(root, "임의반품 지시 수량정보를 가져올 수 없습니다.");
					return false;
				} else if (allSscs.INFO.QTY < mProductList.sum(p -> p.qty)) {
					UsDlgSimple.build(root)
					           .setTitle(R.string.text_notice)
					           .removeNegativeButton()
					           .setMsg(String.format("수량제한 지시입니다.\n지시수량이 초과합니다.\n[지시: %s, 총검수: %s]",
							           allSscs.INFO.QTY, mProductList.sum(p -> p.qty)))
					           .show();
					return false;
				}
			}

			if (mEtTarget.getVisibility() == View.VISIBLE) {
				// Each product is checked by a callback that returns an error message to reject it
				// or null to accept it.
				if (mProductList.validate(root, mCountView, Product.Field.PRODUCT_CODE, (context1, product) -> {
					if (StringUtils.equals(mTpTarget, "OCR")) {
						if (mIsProdCheck || mIsQtyCheck) {
							Sscs<Info_Qty> targetSscs = getTargetSscs(product);
							if (targetSscs == null) {
								return context1.getString(R.string.msg_is_not_target_product, ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
							}
							if (mIsQtyCheck) {
								targetSscs = mTargetSscsList.get(p -> StringUtils.equalsAny(p.CD_STYLE, "ALL", "*") || p.CD_STYLE.equals(product.style) && p.CD_COLOR.equals(product.color) && p.CD_SIZE.equals(product.size));
								if (targetSscs == null) {
									return String.format("%s 상품은 지시목록에 없습니다.", ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
								} else {
									// Without a product limit the whole box total is compared,
									// otherwise only this product's count; with a limit of 5 and 7
									// scanned in total, the first case rejects.
									int totalQty = mIsProdCheck == false ? mProductList.sum(p -> p.qty) : product.qty;
									if (targetSscs.INFO.QTY < totalQty) {
										return String.format("수량제한 지시입니다.\n지시수량이 초과합니다.\n[지시: %s, 총검수: %s]", targetSscs.INFO.QTY, totalQty);
									}
								}
							}
						}
					} else if (!StringUtils.equalsAny(mTpTarget, "SCR", "RNR") && getTargetSscs(product) == null
							|| StringUtils.equalsAny(mTpTarget, "SCR", "RNR") && !StringUtils.equalsAny(mCdSeason, product.style.substring(0, 3))) {
						return context1.getString(R.string.msg_is_not_target_product, ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
					}
					return null;
				}) == false) return false;
			}

			// 시즌검증
			List<String> styles = mProductList.distinct(Product.Field.STYLE);
			JsonArray seasons = DefStaticQueryService.SHOP_RETURN_REGIST.checkMultipleSeason(styles).execute();
			if (seasons != null && seasons.size() != 0) {
				if (seasons.size() > 1) {
					StringBuilder tmp = new StringBuilder();
					for (JsonElement ele : seasons) {
						if (StringUtils.isBlank(tmp)) {
							tmp.append(DefRest.getString(ele, "CD_SEASON"));
						} else {
							tmp.append(", ").append(DefRest.getString(ele, "CD_SEASON"));
						}
					}
					UsDlgSimple.build(root)
					           .setTitle(R.string.text_notice)
					           .setMsg(String.format("%s%n%s%n%s",
							           "임의반품 시 한 박스에 한 시즌만\n등록 가능합니다.",
							           "[현재 등록 시즌]",
							           tmp.toString()))
					           .show();
					return false;
				}
			} else {
				UsToast.show(root, "작업한 상품들의 시즌 정보를 찾을 수 없습니다.");
				return false;
			}

			// RFID uid사용검사
			if (mRgWork.getCheckedId() == R.id.rb_work_rfid) {
				if (mProductList.validateParsing(root, mCountView) == false) {
					return false;
				}
				if (mProductList.validateContainsNotUidsAtQuery(root, R.string.msg_already_used, mCountView, new ProductList.OnContainsUidsAtQueryListener<Info_Qty>() {
					@Override
					public void onInitialize(UsListAdapter adapter) {
						adapter.addHeader(DefHeader.DT_BILL)
						       .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.form_def_shop_return_regist_cd_bill));
					}

					@Override
					public void onNewDisplay(Row row, JsonElement data) {
						row.cell(DefHeader.DT_BILL).setText(data, "DT_BILL");
						row.cell(DefHeader.CD_BILL).setText(data, "CD_BILL");
					}

					@Override
					public SelectExecuter.RetArray onExecute(List<String> uidList) {
						return DefStaticQueryService.SHOP_RETURN_REGIST.checkIsUsedUids(dtBill, cdBill, uidList);
					}
				}, uids -> {
					// Flagged UIDs are removed from the box: a product with codes [a, b] losing a
					// keeps [b] with qty 1, and one with only that code is removed entirely.
					for (JsonElement uid : uids) {
						String code = DefRest.getString(uid, "CD_UID");
						Product key = mProductList.find(Product.Field.CODE, code);
						if (key.getCodes().size() == 1) {
							mProductList.remove(key);
						} else {
							key.getCodes().remove(code);
							key.qty--;
						}
					}
					mListView.reDraw();
				}) == false) {
					return false;
				}
			}
		}
		return true;
	}

	final boolean save() {
		String dtBill = mDvBill.getDateText(),
				cdBill = mEtBill.getCDS().getCode();

		// Any earlier copy of this bill code is deleted first, so saving again replaces the bill
		// instead of adding to it.
		DefStaticQueryService.SHOP_RETURN_REGIST.delete(cdBill).execute();

		// SHOP_RETURN_REGIST_MST
		int mst_status = DefStaticQueryService.SHOP_RETURN_REGIST.insertMaster(param -> {
			InsertExecuter.InsertRow row = param
					.newRow()
					.add("DT_BILL", dtBill)
					.add("CD_BILL", cdBill)
					.add("TP_BILL", mTpTarget)
					.add("TP_NORMAL", mRgNormal.getCheckedId() == R.id.rb_tp_normal ? "600" : "630")
					.add("DT_TARGET", mDtTarget)
					.add("CD_TARGET", mEtTarget.getCDS() != null ? mEtTarget.getCDS().getCode() : "");
			row
					.add("CD_SEASON", mCdSeason == null ? "" : mCdSeason)
					.add("DS_TARGET", mEtTarget.getCDS() != null ? mEtTarget.getCDS().getDisplay() : "")
					.add("YN_RFID", mRgWork.getCheckedId() == R.id.rb_work_rfid)
					.insert();
		}).execute();

		if (mst_status != 1) {
			UsDlgSimple.build(root)
			           .setTitle("알림")
			           .setMsg("마스터 데이터 저장에 실패했습니다.\n다시 시도해주세요.")
			           .removeNegativeButton()
			           .show();
			return false;
		}

		// SHOP_RETURN_REGIST_DET
		int det_status = DefStaticQueryService.SHOP_RETURN_REGIST.insertDetail(params -> {
			// Barcode mode writes one row per product with its summed qty; RFID mode writes one
			// row per UID with QTY 1, so a product with 3 tags gives 3 rows.
			if (mRgWork.getCheckedId() == R.id.rb_work_barcode) {
				for (Product<Info_Qty> product : mProductList) {
					params.newRow()
					      .add("DT_BILL", dtBill)
					      .add("CD_BILL", cdBill)
					      .add("NO_LINE", product.seq)
					      .add("CD_STYLE", product.style)
					      .add("CD_COLOR", product.color)
					      .add("CD_SIZE", product.size)
					      .add("QTY", product.qty)
					      .add("DM_READ", product.dm_read)
					      .insert();
				}
			} else {
				for (Product<Info_Qty> product : mProductList) {
					for (String cdUid : product.getCodes()) {
						params.newRow()
						      .add("DT_BILL", dtBill)
						      .add("CD_BILL", cdBill)
						      .add("NO_LINE", product.seq)
						      .add("CD_STYLE", product.style)
						      .add("CD_COLOR", product.color)
						      .add("CD_SIZE", product.size)
						      .add("CD_UID", cdUid)
						      .add("QTY", 1)
						      .add("DM_READ", product.dm_read)
						      .insert();
					}
				}
			}

			// 지시번호
			if (mEtTarget.getVisibility() == View.VISIBLE) {
				// The statement is reset because order rows bind a different set of columns than
				// the goods rows.
				params.clearStatement();
				for (Sscs<Info_Qty> sscs : mTargetSscsList) {
					params
							.newRow()
							.add("DT_BILL", dtBill)
							.add("CD_BILL", cdBill)
							.add("NO_LINE", sscs.SEQ)
							.add("CD_STYLE", sscs.CD_STYLE)
							.add("CD_COLOR", sscs.CD_COLOR)
							.add("CD_SIZE", sscs.CD_SIZE)
							.add("YN_TARGET", true)
							.insert();
				}
			}
		}).execute();
		// The detail insert counts as successful when it reports at least one row.
		if (det_status >= 1) {
			return true;
		} else {
			UsDlgSimple.build(root)
			           .setTitle("알림")
			           .setMsg("디테일 데이터 저장에 실패했습니다.\n다시 시도해주세요.")
			           .removeNegativeButton()
			           .show();
		}
		return false;
	}

	private String scanCheck(ScanType type, String scanResult) {
		// 반품구분 먼저 선택했는지 검사
		String errMsg = "";
		if (mSpnWorkType.getSelectedCDS() == null) {
			errMsg = "반품구분을 선택해주세요.";
		}
		if (StringUtils.isBlank(errMsg)) {

			switch (type) {
				case BARCODE:
					// Only tags starting with "88" count as products; other barcode scans are box
					// numbers, so a box can be scanned before any box is set. Codes longer than 25
					// characters are rejected as bad tags.
					if (scanResult.startsWith("88") && mRgWork.getCheckedId() == R.id.rb_work_rfid) {
						errMsg = "바코드상품은 RFID 작업에서 스캔 할 수 없습니다.";
						break;
					}
					// 박스번호 먼저 입력받고 상품스캔
					if (scanResult.startsWith("88") && (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText()))) {
						errMsg = "박스번호를 스캔해주세요.";
						break;
					}
					if (StringUtils.isBlank(scanResult) == false) {
						if (scanResult.length() > 25) {
							errMsg = "불량 RFID TAG는 라벨요청해서 재부착 후 반품등록 해야합니다.";
						}
					}
					break;

				case RFID:
					// 바코드모드로 등록중일 땐 스캔 불가
					if (mRgWork.getCheckedId() == R.id.rb_work_barcode) {
						errMsg = "RFID모드는 바코드 작업에서 사용 할 수 없습니다.";
					} else if (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText())) {
						errMsg = "박스번호를 스캔해주세요.";
					}
					break;
			}
		}
		if (StringUtils.isBlank(errMsg)) {
			// For ORDER types a missing order blocks scanning only once a box number has been
			// entered.
			if (((WorkType) mSpnWorkType.getSelectedCDS()).TP_WORK == TpWork.ORDER) {
				if (mEtTarget.getCDS() == null || StringUtils.isBlank(mEtTarget.getText())) {
					if (StringUtils.isBlank(mEtBill.getText()) == false) {
						errMsg = "지시번호를 선택해주세요.";
					}
				}
			}
		}
		return errMsg;
	}

	@Override
	public boolean onScannerRfidcodeDuvetica(String barcode, String version) {
		// 예외처리
		String errMsg = scanCheck(ScanType.RFID, barcode);
		// A rejected RFID read also stops the scanner so the error is not repeated for every tag
		// in range.
		if (StringUtils.isBlank(errMsg) == false) {
			UsToast.show(root, errMsg);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			ScannerHelper.Stop();
			return false;
		} else if (UsCommon.isDuveticaCodeLength(barcode) == false) {
			UsToast.show(root, "듀베디카 RFID코드가 아닙니다.");
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			ScannerHelper.Stop();
			return false;
		} else {
			// Each accepted code becomes its own product with empty second and third constructor
			// arguments, and the display result is returned.
			Product<Info_Qty> product = new Product<>(barcode, "", "");
			product.INFO = new Info_Qty();
			mProductList.add(product);
			return mListView.displayObject(product);
		}
	}

	@Override
	public void onScannerBarcode(String tag) {
		// 예외처리
		String errMsg = scanCheck(ScanType.BARCODE, tag);
		if (StringUtils.isBlank(errMsg) == false) {
			UsToast.show(root, errMsg);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
		} else {
			// Anything not starting with "88" is treated as a box number and goes through
			// reSearchBill.
			if (tag.startsWith("88") == false) {
				reSearchBill(tag);
			} else {
				// 상품을 스캔 한 경우
				UsAsync.execute(root, new UsAsync.OnExecuteCallback<Product<Info_Qty>>() {
					@Override
					public Product<Info_Qty> doInBackground() {
						// The add runs off the UI thread; a null result plays the fail sound and
						// leaves the list unchanged.
						return mProductList.add(Product.Type.BARCODE, Product.Field.SEQ_PRODUCT_CODE, tag);
					}

					@Override
					protected void onPostExecute(Product<Info_Qty> result) {
						ScannerHelper.playSound(result != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
						// The search field shows the scanned tag whether or not it was accepted.
						mEtSearch.setText(tag);
						if (result != null) {
							mListView.displayObject(result);
							mListView.setSelectedAndSmoothScrollTo(iRow -> Objects.equals(result, iRow.getTag()));
							lockWork(true);
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onScannerRfidcode(String rfidCode) {
		// Delegates with a fixed version string.
		return onScannerRfidcode(rfidCode, "TEST");
	}

	// 전송과 별개이다. 스캔 한 rfid에 대해서 등록시에 target에 맞게 등록할 수 있도록 한다.
	@Override
	public boolean onScannerRfidcode(String rfidCode, String version) {
		// 예외처리
		String errMsg = scanCheck(ScanType.RFID, rfidCode);
		// Only 32-character codes are handled; other lengths and codes already in the list return
		// false without a sound.
		if (StringUtils.isBlank(errMsg) == false) {
			UsToast.show(root, errMsg);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			ScannerHelper.Stop();
			return false;
		} else if (rfidCode.length() == 32) {
			if (mProductList.contains(Product.Field.CODE, rfidCode) == true) {
				return false;
			} else {
				String barcode88 = UsCommon.convertTo88Barcode(rfidCode);
				// The tag is converted to an "88" barcode and looked up, then grouped with any
				// listed product of the same style, color and size. A new product gets its SEQ
				// from a matching order line but is not rejected when none matches; the display
				// marks it instead.
				if (barcode88 != null && barcode88.startsWith("88")) {
					JsonObject ele = ProductUtil.convertBarcode(barcode88);
					if (ele != null) {
						Product<Info_Qty> product = new Product<>(ele);
						Product<Info_Qty> scanned = product;
						Product<Info_Qty> key = mProductList.find(p -> StringUtils.equals(p.style, scanned.style)
								&& StringUtils.equals(p.color, scanned.color)
								&& StringUtils.equals(p.size, scanned.size));
						if (key == null) {
							product.INFO = new Info_Qty();

							// 지시에 따라서 등록할 Seq번호 설정
							Sscs<Info_Qty> sscs = getTargetSscs(product);
							if (sscs != null) {
								product.seq = sscs.SEQ;
							}
							mProductList.add(product);
						} else {
							product = key;
						}
						product.addCode(rfidCode);
						product.qty++;
						lockWork(true);

						return mListView.displayObject(product);
					}
				}
				return false;
			}
		}
		return false;
	}

	private void lockWork(boolean work) {
		// Passing true disables the type spinner, order search button, delete button and mode
		// radio; false enables them all.
		mSpnWorkType.setEnabled(work == false);
		mEtTarget.setButtonEnabled(work == false);
		mBtnDelete.setEnabled(work == false);
		mRgWork.setEnabled(work == false);
	}
}

/*
 * Packs scanned boxes into a numbered group under an advance shipping notice (ASN), stores the
 * work in local SQLite tables and sends it to the server. The ASN picker fills mAsn's header
 * through confirmSearchApply and searchApply, and the group spinner reloads its boxes through
 * searchGroupDetails. Scans then add AsnDetail entries to mAsn.DETAILS, which backs the list view,
 * and Save runs validatePacking before save. The ASN must be chosen before the group spinner opens
 * or a scan is accepted, and Save also needs a group number from an existing group or from the
 * create button. The transfer hooks rebuild the same master and box data from hidden list cells
 * and local queries to send, cancel, delete, purge or reconcile it.
 */
package com.ixmenex.fnf.form;

import static com.ixmenex.common.form.DefHeader.*;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.app.menu.DefSub;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.views.recycler.model.WorkCheckItem;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.AsnDetail;
import com.ixmenex.fnf.webservice.model.AsnMaster;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * The screen layout comes from the annotation, and fields marked with ViewById are bound to views
 * from it. The three bottom buttons are not annotated and are created in onAfterViews instead.
 */
@LayoutById(R.layout.form_fact_asn_delivery)
public class Form_Fact_Asn_Delivery
		extends
			AbstAnnotationSubMenuFragment
		implements
			ConfirmCloseable,
			OnlineCheckableLocalWork {
	/**
	 * Creates three tables that share the leading key columns. FACT_ASN_INFO holds ASN headers,
	 * FACT_ASN_MST holds one row per ASN and group, and FACT_ASN_DET holds one row per box in a
	 * group. Every statement uses IF NOT EXISTS, so running this again on an existing database
	 * changes nothing. No foreign key links details to masters, so code that deletes rows has to
	 * remove both itself, as onDeleteLocalOldDatas and delete do.
	 */
	@Override
	public void onCreateTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS FACT_ASN_INFO (  CD_COMPANY       TEXT  NOT NULL,"
				+ "  CD_DEPART        TEXT  NOT NULL,"
				+ "  CD_CUSTOMER      TEXT  NOT NULL,"
				+ "  CD_USER          TEXT  NOT NULL,"
				+ "  DS_MACHINE       TEXT  NOT NULL,"
				+ "  CD_SUPPLIER      TEXT  NOT NULL,"
				+ "  SYS_ID           TEXT  NOT NULL,"
				+ "  ASN_DATE         TEXT  NOT NULL," + "  ASN_NO           TEXT  NOT NULL,"
				+ "  YN_CLOSE         TEXT  NOT NULL," + "  ASN_NO_BIZ       TEXT," + "  CTRY_CD          TEXT,"
				+ "  FACTORY_CD       TEXT," + "  TO_WH_CH         TEXT," + "  ASN_ETD_DATE     TEXT,"
				+ "  GR_SCH_DATE      TEXT,"
				+ "  DT_DOWNLOAD      TEXT," + "  PRIMARY KEY (CD_COMPANY, CD_DEPART, "
				+ "CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, ASN_DATE" + ", ASN_NO) "
				+ " )");
		db.execSQL(
				"CREATE INDEX IF NOT EXISTS IDX_FACT_ASN_INFO_01 ON FACT_ASN_INFO (CD_COMPANY, CD_DEPART,"
						+ " CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, ASN_DATE)");
		db.execSQL(
				"CREATE INDEX IF NOT EXISTS IDX_FACT_ASN_INFO_02 ON FACT_ASN_INFO (CD_COMPANY, CD_DEPART,"
						+ " CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, ASN_DATE, ASN_NO)");

		// The master key extends the ASN key with CD_ASN_GROUPNO, so one ASN can hold several
		// groups. YN_TRANS defaults to 'N', which makes a freshly saved group count as unsent
		// until updateTrans marks it.
		db.execSQL("CREATE TABLE IF NOT EXISTS FACT_ASN_MST (  CD_COMPANY       TEXT  NOT NULL,"
				+ "  CD_DEPART        TEXT  NOT NULL," + "  CD_CUSTOMER      TEXT  NOT NULL,"
				+ "  CD_USER          TEXT  NOT NULL," + "  DS_MACHINE       TEXT  NOT NULL,"
				+ "  CD_SUPPLIER      TEXT  NOT NULL," + "  SYS_ID           TEXT  NOT NULL,"
				+ "  ASN_DATE         TEXT  NOT NULL," + "  ASN_NO           TEXT  NOT NULL,"
				+ "  CD_ASN_GROUPNO   TEXT  NOT NULL," + "  YN_CLOSE         TEXT  NOT NULL,"
				+ "  ASN_NO_BIZ       TEXT," + "  CTRY_CD          TEXT,"
				+ "  FACTORY_CD       TEXT," + "  TO_WH_CH         TEXT,"
				+ "  ASN_ETD_DATE     TEXT," + "  GR_SCH_DATE      TEXT,"
				+ "  DT_WORK          TEXT,"
				+ "  DT_DOWNLOAD      TEXT," + "  DT_TRANS \t\t TEXT,"
				+ "  YN_TRANS \t\t TEXT NOT NULL DEFAULT 'N',  DS_TRANS         TEXT, "
				+ "  PRIMARY KEY (CD_COMPANY, CD_DEPART, "
				+ "CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, ASN_DATE"
				+ ", ASN_NO, CD_ASN_GROUPNO) " + " )");
		db.execSQL(
				"CREATE INDEX IF NOT EXISTS IDX_FACT_ASN_MST_01 ON FACT_ASN_MST (CD_COMPANY, CD_DEPART,"
						+ " CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, ASN_DATE)");
		db.execSQL(
				"CREATE INDEX IF NOT EXISTS IDX_FACT_ASN_MST_02 ON FACT_ASN_MST (CD_COMPANY, CD_DEPART,"
						+ " CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, ASN_DATE, ASN_NO)");

		// The detail key is the master key plus CD_PREENTBILL, so the schema lets the same box
		// appear in two groups. validatePacking checks the server for that case before saving.
		db.execSQL("CREATE TABLE IF NOT EXISTS FACT_ASN_DET (  CD_COMPANY       TEXT  NOT NULL,"
				+ "  CD_DEPART        TEXT  NOT NULL," + "  CD_CUSTOMER      TEXT  NOT NULL,"
				+ "  CD_USER          TEXT  NOT NULL," + "  DS_MACHINE       TEXT  NOT NULL,"
				+ "  CD_SUPPLIER      TEXT  NOT NULL," + "  SYS_ID           TEXT  NOT NULL,"
				+ "  ASN_DATE         TEXT  NOT NULL," + "  ASN_NO           TEXT  NOT NULL,"
				+ "  CD_ASN_GROUPNO   TEXT  NOT NULL," + "  DT_PREENT        TEXT,"
				+ "  CD_PREENTBILL    TEXT  NOT NULL," + "  PRIMARY KEY (CD_COMPANY, CD_DEPART, "
				+ "CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, ASN_DATE" + ", ASN_NO"
				+ ", CD_ASN_GROUPNO, CD_PREENTBILL) " + " )");
		db.execSQL(
				"CREATE INDEX IF NOT EXISTS IDX_FACT_ASN_DET_01 ON FACT_ASN_DET (CD_COMPANY, CD_DEPART,"
						+ " CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, ASN_DATE, ASN_NO)");
	}

	/**
	 * Shows the boxes of the current group. The adapter set in onAfterViews draws it from
	 * mAsn.DETAILS, newest box first.
	 */
	@ViewById(R.id.listView)
	private UsListView mListView;
	/**
	 * The ASN being worked on. searchApply fills its header fields, group creation or group
	 * selection sets CD_ASN_GROUPNO, and scans fill DETAILS. save and delete read all of these.
	 */
	AsnMaster mAsn;
	/**
	 * Created by setBottomButton in onAfterViews. lockButton enables or disables this button
	 * together with the delete and save buttons.
	 */
	private Button mBtnReset;
	private Button mBtnDelete;
	private Button mBtnSave;
	@ViewById(R.id.etAsn)
	private UsEditText mEtAsn;
	@ViewById(R.id.etBox)
	private UsEditText mEtBox;
	/**
	 * Lists the groups of the chosen ASN. The first entry is "(NEW)" with an empty code, and the
	 * existing groups follow it.
	 */
	@ViewById(R.id.spnGroupNo)
	UsSpinner mSpnGroupNo;
	@ViewById(R.id.btnGroupCreate)
	private UsButton mBtnGroupCreate;
	@ViewById(R.id.etTotalBoxQty)
	private UsEditText mEtTotalBoxQty;

	/**
	 * Starts with an empty detail list, so getCollection and the list adapter have a collection
	 * before any ASN is chosen.
	 */
	public Form_Fact_Asn_Delivery() {
		mAsn = new AsnMaster(new UsList<>());
	}

	/**
	 * Builds the columns of the transfer popup. The hidden columns TEMP0 to TEMP7 hold SYS_ID,
	 * ASN_DATE, DT_WORK, ASN_NO_BIZ, FACTORY_CD, TO_WH_CH, ASN_ETD_DATE and GR_SCH_DATE.
	 * onTransPopupRequestReDraw writes them, and the send, cancel and delete hooks read them back
	 * from each row.
	 */
	@Override
	public void onTransPopupListAdapterInitialize(Context context,
			UsListAdapter transDetailAdapter) {
		transDetailAdapter.addHeader(DefHeader.Check)
				.addHeader(YN_TRANS)
				.addHeader(CD_BILL, Properties.build()
						.setTitleRes(R.string.text_asn_number).setWidth(190)
						.setGravity(Gravity.CENTER))
				.addHeader(CD_TARGET, Properties.build()
						.setTitleRes(R.string.text_group_number).setWidth(105)
						.setGravity(Gravity.CENTER))
				.addHeader(QTY, Properties.build()
						.setTitleRes(R.string.common_total_box).setWidth(65))
				.addHeader(DT_TRANS).addHeader(DS_TRANS)
				.addHeader(TEMP0, Properties.build().setVisible(false))
				.addHeader(TEMP1, Properties.build().setVisible(false))
				.addHeader(TEMP2, Properties.build().setVisible(false))
				.addHeader(TEMP3, Properties.build().setVisible(false))
				.addHeader(TEMP4, Properties.build().setVisible(false))
				.addHeader(TEMP5, Properties.build().setVisible(false))
				.addHeader(TEMP6, Properties.build().setVisible(false))
				.addHeader(TEMP7, Properties.build().setVisible(false));
	}

	/**
	 * Fills the popup list either from the server or from the local tables. It returns false only
	 * when the server answers with an unsuccessful response, and returns true otherwise.
	 */
	@Override
	public boolean onTransPopupRequestReDraw(Context context, UsListView transDetailAdapter,
			String fromDate, String toDate, Boolean isLocalRfidRequest) throws IOException {
		// A true flag means the server is queried, not the local tables.
		if (isLocalRfidRequest) {
			// 온라인 처리
			Response<JsonArray> res = Rest.USUNG_FACT
					.fact_asn_transList(fromDate, toDate, "").execute();
			if (!res.isSuccessful()) {
				return false;
			}
			for (JsonElement json : res.body()) {
				Row row = transDetailAdapter.newRow();
				// Rows that come from the server are already sent, so their sent flag is set to
				// "Y" directly instead of being read from the JSON.
				row.cell(YN_TRANS).setText("Y");
				row.cell(CD_BILL).setText(json, "ASN_NO");
				row.cell(CD_TARGET).setText(json, "CD_ASN_GROUPNO");
				row.cell(QTY).setIntText(DefRest.getInt(json, "QTY"));
				row.cell(DT_TRANS).setText(json, "DT_TRANS");
				row.cell(DS_TRANS).setText(json, "DS_TRANS");
				row.cell(TEMP0).setText(json, "SYS_ID");
				row.cell(TEMP1).setText(json, "ASN_DATE");
				row.cell(TEMP2).setText(json, "DT_WORK");
				row.cell(TEMP3).setText(json, "ASN_NO_BIZ");
				row.cell(TEMP4).setText(json, "FACTORY_CD");
				row.cell(TEMP5).setText(json, "TO_WH_CH");
				row.cell(TEMP6).setText(json, "ASN_ETD_DATE");
				row.cell(TEMP7).setText(json, "GR_SCH_DATE");
			}
		}
		else {
			// 로컬 처리
			for (JsonElement json : StaticQueryService.FACT_ASN
					.getTransList(fromDate, toDate, false, "%").execute()) {
				Row row = transDetailAdapter.newRow();
				row.cell(YN_TRANS).setText(json, "YN_TRANS");
				row.cell(CD_BILL).setText(json, "ASN_NO");
				row.cell(CD_TARGET).setText(json, "CD_ASN_GROUPNO");
				row.cell(QTY).setIntText(DefRest.getInt(json, "QTY"));
				row.cell(DT_TRANS).setText(json, "DT_TRANS");
				row.cell(DS_TRANS).setText(json, "DS_TRANS");
				row.cell(TEMP0).setText(json, "SYS_ID");
				row.cell(TEMP1).setText(json, "ASN_DATE");
				row.cell(TEMP2).setText(json, "DT_WORK");
				row.cell(TEMP3).setText(json, "ASN_NO_BIZ");
				row.cell(TEMP4).setText(json, "FACTORY_CD");
				row.cell(TEMP5).setText(json, "TO_WH_CH");
				row.cell(TEMP6).setText(json, "ASN_ETD_DATE");
				row.cell(TEMP7).setText(json, "GR_SCH_DATE");
			}
		}
		return true;
	}

	@Override
	public JsonObject getTransStatus(String fromDate, String toDate) {
		return StaticQueryService.FACT_ASN.getTransStatus(fromDate, toDate).execute();
	}

	/**
	 * Rebuilds one AsnMaster per selected row from its visible and hidden cells and loads its
	 * boxes from FACT_ASN_DET. All of them are posted in a single request. The local sent state is
	 * then updated from each bill's result. The method returns true only when the overall flag and
	 * every bill report success. Otherwise it shows the per-bill results, or the raw error body,
	 * and returns false.
	 */
	@Override
	public boolean onTransSendButtonClicked(Context context, RowList localList)
			throws IOException {
		UsList<AsnMaster> transList = new UsList<>();
		// 로컬 데이터 > 전송용 데이터로 변환
		for (Row row : localList) {
			String asnDate = row.cell(TEMP1).getText();
			String asnNo = row.cell(CD_BILL).getText();
			String sysId = row.cell(TEMP0).getText();
			String dtWork = row.cell(TEMP2).getText();
			String asnNoBiz = row.cell(TEMP3).getText();
			String factoryCd = row.cell(TEMP4).getText();
			String toWhCh = row.cell(TEMP5).getText();
			String asnEtdDate = row.cell(TEMP6).getText();
			String grSchDate = row.cell(TEMP7).getText();
			String asnGroupNo = row.cell(CD_TARGET).getText();
			AsnMaster newTran = new AsnMaster(new UsList<>());
			newTran.SYS_ID = sysId;
			newTran.ASN_NO = asnNo;
			newTran.ASN_DATE = asnDate;
			newTran.ASN_NO_BIZ = asnNoBiz;
			newTran.FACTORY_CD = factoryCd;
			newTran.TO_WH_CH = toWhCh;
			newTran.ASN_ETD_DATE = asnEtdDate;
			newTran.GR_SCH_DATE = grSchDate;
			newTran.DT_WORK = dtWork;
			newTran.CD_ASN_GROUPNO = asnGroupNo;
			// Loads the boxes of this ASN and group from the local detail table, because the popup
			// rows carry only master fields.
			for (JsonElement subJson : StaticQueryService.FACT_ASN.getDetails(newTran.SYS_ID,
					newTran.ASN_DATE, newTran.ASN_NO, asnGroupNo).execute()) {
				newTran.DETAILS.add(new AsnDetail(DefRest.getString(subJson, "DT_PREENT"),
						DefRest.getString(subJson, "CD_PREENTBILL")));
			}

			transList.add(newTran);
		}
		Response<Apply<UsList<ApplyBill<AsnMaster>>>> transResponse = Rest.USUNG_FACT
				.fact_asn_postTrans(transList).execute();
		if (transResponse.isSuccessful()) {
			Apply<UsList<ApplyBill<AsnMaster>>> result = transResponse.body();
			// Successful bills get today's date as their transfer date, and failed bills get an
			// empty one.
			String today = DefCommon.getTodayDate("yyyyMMdd");
			// The starting value comes from the overall flag. If the server reports overall
			// failure, the method returns false and shows the dialog even when every single bill
			// succeeded.
			boolean hasFail = !result.YN_APPLY;
			AsnMaster tag;
			for (ApplyBill<AsnMaster> bill : result.INFO) {
				if (bill.YN_APPLY) {
					tag = bill.INFO;
					StaticQueryService.FACT_ASN.updateTrans(true, today, bill.DS_MSG, tag.ASN_DATE,
							tag.ASN_NO, tag.CD_ASN_GROUPNO).execute();
				}
				else {
					if (!hasFail) {
						hasFail = true;
					}
					tag = bill.INFO;
					// The server message is kept on a failed bill, so the local row records why it
					// was rejected while staying unsent.
					StaticQueryService.FACT_ASN
							.updateTrans(false, "", bill.DS_MSG, tag.ASN_DATE, tag.ASN_NO,
									tag.CD_ASN_GROUPNO)
							.execute();
				}
			}
			if (!hasFail) {
				return true;
			}
			// The top list has one colored row per bill. Selecting a row fills the bottom list
			// with that bill's server message, but only when the bill failed.
			UsDlgListView.build(context, (dlg, listview) -> {
				UsListView detailList = dlg.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
				detailList.setLayoutParams(new LinearLayout.LayoutParams(
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
								1.0f)));
				detailList.setAdapter(adapter -> adapter.addHeader(DS_REMARK,
						Properties.build().setGravity(Gravity.START)));
				listview.setAdapter(adapter -> adapter
						.addHeader(CD_BILL,
								Properties.build().setTitleRes(R.string.text_asn_number)
										.setWidth(190).setGravity(Gravity.CENTER))
						.addHeader(DS_TRANS, Properties.build().setGravity(Gravity.START))
						.setOnRowSelctedChangeListener((oldRow, selected) -> {
							detailList.clear();
							@SuppressWarnings("unchecked")
							ApplyBill<AsnMaster> temp = (ApplyBill<AsnMaster>) selected.getTag();
							if (!temp.YN_APPLY)
								detailList.newRow().cell(DS_REMARK).setText(temp.DS_MSG);
							detailList.notifyDataSetChanged();
						}).isSelectRow(true));
				for (ApplyBill<AsnMaster> apply : result.INFO) {
					Row row = listview.newRow();
					row.cell(CD_BILL).setText(apply.INFO.ASN_NO);
					row.cell(DS_TRANS).setText(
							apply.YN_APPLY ? apply.DS_MSG : context.getString(R.string.msg_trans_fail));
					row.setTag(apply);
					if (apply.YN_APPLY)
						row.setSuccessBackgroundColor();
					else
						row.setErrorBackgroundColor();
				}
				listview.notifyDataSetChanged();
			}).setTitle(context.getString(R.string.dlg_title_trans_result)).removeNegativeButton()
					.show();
		}
		else {
			// The response was not successful, so the server's error body text is shown as the
			// message.
			UsDlgSimple.build(context).setMsg(transResponse.errorBody().string()).show();
		}
		return false;
	}

	/**
	 * Deletes each selected row's ASN group from the local tables. DefSetting.CD_CUSTOMER is
	 * passed as the supplier key because save stores it in CD_SUPPLIER. The method returns true
	 * after the loop.
	 */
	@Override
	public boolean onTransRequestDeleteLocal(Context context, UsList<Row> deleteRequestList)
			throws IOException {
		for (Row row : deleteRequestList) {
			String sysId = row.cell(TEMP0).getText();
			String asnDate = row.cell(TEMP1).getText();
			String billNo = row.cell(CD_BILL).getText();
			String groupNo = row.cell(CD_TARGET).getText();
			StaticQueryService.FACT_ASN
					.deleteAsn(DefSetting.CD_CUSTOMER, sysId, asnDate, billNo, groupNo).execute();
		}
		return true;
	}

	/**
	 * Asks the server to delete the selected groups, sending only their key fields. Each group the
	 * server removed is marked unsent locally, with the server message. The method returns true
	 * only when the response is successful and no bill failed. If any bill failed, it lists every
	 * bill with its message and returns false.
	 */
	@Override
	public boolean onTransRequestCancelOnline(Context context, UsList<Row> cancelRequestList)
			throws IOException {
		UsList<AsnMaster> list = new UsList<>();
		for (Row row : cancelRequestList) {
			AsnMaster req = new AsnMaster();
			req.SYS_ID = row.cell(TEMP0).getText();
			req.ASN_DATE = row.cell(TEMP1).getText();
			req.ASN_NO = row.cell(CD_BILL).getText();
			req.CD_ASN_GROUPNO = row.cell(CD_TARGET).getText();
			list.add(req);
		}
		Response<Apply<UsList<ApplyBill<AsnMaster>>>> res = Rest.USUNG_FACT
				.fact_asn_deleteAsnList(list).execute();
		if (res.isSuccessful()) {
			boolean hasFail = false;
			for (ApplyBill<AsnMaster> apply : res.body().INFO) {
				if (apply.YN_APPLY) {
					AsnMaster info = apply.INFO;
					StaticQueryService.FACT_ASN
							.updateTrans(false, "", apply.DS_MSG, info.ASN_DATE, info.ASN_NO,
									info.CD_ASN_GROUPNO)
							.execute();
				}
				else {
					hasFail = true;
				}
			}
			if (hasFail) {
				UsDlgListView
						.build(context, (dlg, listview) -> {
							listview.setAdapter(
									adapter -> adapter
											.addHeader(CD_BILL,
													Properties.build()
															.setTitleRes(
																	R.string.text_asn_number)
															.setWidth(190)
															.setGravity(Gravity.CENTER))
											.addHeader(DS_REMARK,
													Properties.build()
															.setGravity(Gravity.START)));
							for (ApplyBill<AsnMaster> each : res.body().INFO) {
								Row row = listview.newRow();
								row.cell(CD_BILL).setText(each.INFO.ASN_NO);
								row.cell(DS_REMARK).setText(each.DS_MSG);
								if (each.YN_APPLY)
									row.setSuccessBackgroundColor();
								else
									row.setErrorBackgroundColor();
							}
						})
						.setTitle(R.string.dlg_title_delete_result).removeNegativeButton()
						.show();
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}

	/**
	 * Removes local masters and boxes dated at or before deleteTo. A null isSendDataOnly selects
	 * all rows, true selects sent rows and false selects unsent rows, through the LIKE patterns
	 * "%", "Y" and "N". ASN_DATE is a TEXT column, so the <= test compares strings character by
	 * character.
	 */
	@Override
	public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String deleteTo,
			Boolean isSendDataOnly) {
		String flag;
		if (isSendDataOnly == null) {
			// 모두
			flag = "%";
		}
		else {
			if (isSendDataOnly) {
				// 전송 된 것만
				flag = "Y";
			}
			else {
				// 미전송된 것만
				flag = "N";
			}
		}

		StringBuilder sql = new StringBuilder();
		// Details are deleted before masters because the subquery reads FACT_ASN_MST. If the
		// masters went first, it would match nothing and leave the boxes behind. Detail rows are
		// picked by ASN_NO, ASN_DATE and group number.
		sql.append("DELETE FROM FACT_ASN_DET");
		sql.append("        WHERE EXISTS (");
		sql.append("                          SELECT 1");
		sql.append("                             FROM FACT_ASN_MST M");
		sql.append("                           WHERE M.YN_TRANS LIKE ?");
		sql.append("                              AND M.ASN_DATE <= ?");
		sql.append("                              AND M.ASN_NO = FACT_ASN_DET.ASN_NO");
		sql.append("                              AND M.ASN_DATE = FACT_ASN_DET.ASN_DATE");
		sql.append("                              AND M.CD_ASN_GROUPNO = FACT_ASN_DET.CD_ASN_GROUPNO");
		sql.append("                           )");
		// This also limits the detail row's own ASN_DATE, which is bound to the third parameter.
		sql.append("           AND ASN_DATE <= ? ");
		// The parameters follow the placeholders in order: the sent flag and cutoff inside the
		// subquery, then the cutoff on the detail row.
		db.execSQL(sql.toString(), new Object[] { flag, deleteTo, deleteTo });

		sql = new StringBuilder();
		sql.append("DELETE FROM FACT_ASN_MST");
		sql.append("        WHERE YN_TRANS LIKE ?");
		sql.append("            AND ASN_DATE <= ? ");
		db.execSQL(sql.toString(), new Object[] { flag, deleteTo });

		sql = new StringBuilder();
		// Records the cutoff, the affected table names and the current time. The positional VALUES
		// list relies on the log table's column order.
		sql.append("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES (?, "
				+ "'FACT_ASN_MST | FACT_ASN_DET', " + "CURRENT_TIMESTAMP)");
		db.execSQL(sql.toString(), new Object[] { deleteTo });
	}

	/**
	 * Takes a snapshot of every local group for the online work check, keyed by ASN date, ASN
	 * number and group number. It passes null for the sent filter, whereas the transfer popup
	 * passes false. The sent flag is stored in the bill's YN_RFID field, and
	 * onApplyOnlineWorkCheck compares that field.
	 */
	@Override
	public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String fromDate,
			String toDate) {
		CheckOnlineWork result = new CheckOnlineWork(getBusinessName());
		for (JsonElement json : StaticQueryService.FACT_ASN.getTransList(fromDate, toDate, null, "%")
				.execute()) {
			Bill<Void> bill = new Bill<>();
			bill.DT_BILL = DefRest.getString(json, "ASN_DATE");
			bill.CD_BILL = DefRest.getString(json, "ASN_NO");
			bill.CD_TARGET = DefRest.getString(json, "CD_ASN_GROUPNO");
			bill.YN_RFID = DefRest.getBool(json, "YN_TRANS");
			result.LOCAL_BILLS.add(bill);
		}
		return result;
	}

	/**
	 * Compares the local snapshot with the latest one, matching on date, ASN number and group
	 * number. Bills with no match are skipped. Where the sent flag differs, the local row takes
	 * the latest flag with a timestamped note, and one line per change is added to the check
	 * item's result text.
	 */
	@Override
	public WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork checkResult,
			WorkCheckItem checkItem, CheckOnlineWork currentLatestResult) {
		for (Bill<?> ck : checkResult.LOCAL_BILLS) {
			Bill<?> latest = currentLatestResult.LOCAL_BILLS.find(b -> StringUtils.equals(b.DT_BILL,
					ck.DT_BILL) && StringUtils.equals(b.CD_BILL, ck.CD_BILL) && StringUtils
							.equals(b.CD_TARGET, ck.CD_TARGET));
			if (latest == null)
				continue;
			if (ck.YN_RFID != latest.YN_RFID) {
				// 전송 상태가 변경되었음
				String newStatusName = latest.YN_RFID ? context
						.getString(R.string.msg_update_to_transmit)
						: context.getString(R.string.msg_update_to_unsent);
				StaticQueryService.FACT_ASN
						.updateTrans(latest.YN_RFID,
								DefCommon.getTodayDate("yyyyMMdd_HHmmss"),
								"업무전송체크 통한 업데이트", ck.DT_BILL, ck.CD_BILL, ck.CD_TARGET)
						.execute();
				// A newline goes in only when text is already present, so the first change adds no
				// blank line. An example line reads "<ASN label>: A1, <group label>: 2 >> <new
				// status>".
				checkItem.setDsResult(StringUtils.defaultString(checkItem.getDsResult())
						+ (StringUtils.isBlank(checkItem.getDsResult()) ? "" : "\n")
								+ context.getString(R.string.text_asn_number) + ": " + ck.CD_BILL
								+ ", " + context.getString(R.string.text_group_number) + ": "
								+ ck.CD_TARGET + " >> " + newStatusName);

			}
		}
		return checkItem;

	}

	/**
	 * Returns the live detail list rather than a copy, so callers see boxes added or removed
	 * later.
	 */
	@Override
	public Collection getCollection() {
		return mAsn.DETAILS;
	}

	/**
	 * Scans continuously and reports only tags that have not been read before. The method returns
	 * true.
	 */
	@Override
	public final boolean initializeScanner(boolean isLogin) {
		ScannerHelper.Initialize(this, getManutype().getOption(),
				ProjectManager.onScannerSettingListener().getDefaultFilter());
		ScannerHelper.SetContinousReading(true);
		ScannerHelper.SetOnlyNewTag(true);
		return true;
	}

	/**
	 * Resets the whole screen: the list, the text fields, mAsn's fields, the group spinner and the
	 * box count. It unlocks the bottom buttons, disables group creation and switches the scanner
	 * back to barcode mode if it was in RFID mode. onAfterViews calls it at start, and searchApply
	 * calls it before each load.
	 */
	@Override
	protected void onCustomerDepartChanged() {
		mListView.clear();
		mEtAsn.setText("");
		mEtBox.setText("");
		mAsn.clearVariable();
		mSpnGroupNo.clear();
		setTotalBoxCount();
		lockButton(false);
		toggleCreateGroupButton(false);
		if (ScannerHelper.getMode() == MODE.RFID)
			ScannerHelper.SetMode(MODE.BARCODE);
	}

	/**
	 * true locks the bottom buttons. searchGroupDetails passes the first box row's sent flag, so a
	 * group that was already sent cannot be reset, edited or saved again.
	 */
	private void lockButton(boolean isLocked) {
		mBtnReset.setEnabled(!isLocked);
		mBtnDelete.setEnabled(!isLocked);
		mBtnSave.setEnabled(!isLocked);
	}

	private void toggleCreateGroupButton(boolean isEnabled) {
		mBtnGroupCreate.setEnabled(isEnabled);
	}

	/**
	 * Shows the number of entries in mAsn.DETAILS. onDrawEnd calls it after each redraw.
	 */
	private void setTotalBoxCount() {
		mEtTotalBoxQty.setTitle(String.valueOf(mAsn.DETAILS.size()));
	}

	@Override
	protected void onAfterViews(View rootView) {
		super.onAfterViews(rootView);

		// Reset removes the whole current group. delete with showList false drops the master row
		// and every box, after the user confirms.
		mBtnReset = setBottomButton(R.string.btn_text_reset, v -> {
			if (StringUtils.isBlank(mAsn.ASN_NO) || mAsn.DETAILS.isEmpty()) {
				toastOrDlgShowWithSound(false, false, getString(R.string.msg_no_work));
				return;
			}
			UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> delete(mAsn.SYS_ID,
					mAsn.ASN_DATE, mAsn.ASN_NO, mAsn.CD_ASN_GROUPNO, false, mAsn.DETAILS))
					.setNegativeButton().setTitle(R.string.text_notice)
					.setMsg(R.string.msg_confirm_reset_asn_box).show();
		});

		// Deletes only the checked boxes, taken without duplicates from the rows' tags. delete
		// removes the master as well only if every box is checked.
		mBtnDelete = setBottomButton(R.string.btn_delete, v -> {
			RowList checked = mListView.getCheckedRow();
			if (checked.isEmpty()) {
				toastOrDlgShowWithSound(false, false, getString(R.string.msg_no_selected));
				return;
			}
			UsDlgSimple
					.build(root,
							(AbstListenDialog.OnListenDialogListener) () -> delete(this.mAsn.SYS_ID,
									this.mAsn.ASN_DATE, this.mAsn.ASN_NO,
									this.mAsn.CD_ASN_GROUPNO, true,
									checked.distinct(r -> (AsnDetail) r.getTag())))
					.setNegativeButton().setTitle(R.string.text_notice)
					.setMsg(R.string.msg_confirm_delete_checked_box).show();
		});

		// Checks run in order: ASN chosen, at least one box, then group number. Only the first
		// failing check's message is shown.
		mBtnSave = setBottomButton(R.string.btn_save, v -> {
			Integer result = null;
			if (StringUtils.isBlank(mAsn.ASN_NO)) {
				result = R.string.msg_plz_select_asn;
			}
			else if (mAsn.DETAILS.isEmpty()) {
				result = R.string.msg_no_work;
			}
			else if (StringUtils.isBlank(mAsn.CD_ASN_GROUPNO)) {
				result = R.string.msg_please_group_number_create;
			}

			if (result != null) {
				toastOrDlgShowWithSound(true, false, getString(result));
				return;
			}

			// Confirming runs the server duplicate check first, and save runs only if that passes.
			UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) this::validatePacking)
					.setNegativeButton().setTitle(R.string.text_notice)
					.setMsg(R.string.msg_confirm_save).show();
		});
		setBottomButtonToClose(mAsn.DETAILS);

		// Opens the ASN picker. The user picks a date and a sent filter, searches the local ASN
		// list, then selects a row or closes the dialog.
		mEtAsn.setOnButtonClickListener(v -> {
			UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
				UsListView dlgListView;
				UsDateView dvAsn;
				UsSpinner spnSentOrNot;
				UsButton btnSelect;
				UsButton btnClose;

				@Override
				public void onLayoutInflated(UsDlgListView dialog, UsListView convertListView) {
					this.dlgListView = convertListView;
					dvAsn = dialog.addView(UsDateView.class);
					dvAsn.setTitleWeight(0.6f);
					dvAsn.setTitle(getString(R.string.text_asn_create_date).replace("\n", " "));
					// Changing the date empties the result list, so the user must search again for
					// the new date.
					dvAsn.setOnDateSelectedListener((tag, from, to) -> convertListView.clear());

					spnSentOrNot = dialog.addView(UsSpinner.class);
					spnSentOrNot.setTitle(getString(R.string.text_send_yn));
					spnSentOrNot.setDisplayType(1);
					spnSentOrNot.setListViewHeight(UsDlgListView.ListViewHeight.WRAP_CONTENT);
					spnSentOrNot.setSpinnerIconStyle(1);
					spnSentOrNot.useSideButton(true);
					spnSentOrNot.setOnButtonClickListener(button -> search(convertListView));
					// The codes "%", "N" and "Y" are passed to searchList as the sent filter. "%"
					// is selected first, so the first search covers all ASNs.
					spnSentOrNot.add(new CDS("%", getString(R.string.text_row_filter_all)));
					spnSentOrNot.add(new CDS("N", getString(R.string.common_trans_not)));
					spnSentOrNot.add(new CDS("Y", getString(R.string.common_trans)));
					spnSentOrNot.set(0);

					btnSelect = new UsButton(root);
					btnSelect.setLayoutParams(
							new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					btnSelect.setText(R.string.common_choose);

					btnClose = new UsButton(root);
					btnClose.setLayoutParams(
							new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
					btnClose.setText(R.string.btn_close);

					LinearLayout bottomLayout = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM,
							LinearLayout.class);
					bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
					bottomLayout.addView(btnSelect);
					bottomLayout.addView(btnClose);

					// The hidden columns TEMP0 to TEMP9 carry the fields that select passes to
					// confirmSearchApply. TEMP2 and TEMP3, the download date and the sent flag,
					// are filled but not read there.
					convertListView.setAdapter(adapter -> adapter
							.addHeader(CD_TARGET, Properties.build().setTitleRes(R.string.text_asn_number).setWidth(190))
							.addHeader(DS_BOXINFO, Properties.build().setTitleRes(R.string.text_send_yn))
							.addHeader(DT_TARGET, Properties.build().setWidth(95)
									.setTitleRes(R.string.text_asn_download_date))
							.addHeader(TEMP0, Properties.build().setVisible(false))
							.addHeader(TEMP1, Properties.build().setVisible(false))
							.addHeader(TEMP2, Properties.build().setVisible(false))
							.addHeader(TEMP3, Properties.build().setVisible(false))
							.addHeader(TEMP4, Properties.build().setVisible(false))
							.addHeader(TEMP5, Properties.build().setVisible(false))
							.addHeader(TEMP6, Properties.build().setVisible(false))
							.addHeader(TEMP7, Properties.build().setVisible(false))
							.addHeader(TEMP8, Properties.build().setVisible(false))
							.addHeader(TEMP9, Properties.build().setVisible(false)).isSelectRow(true));
				}

				private void search(UsListView convertListView) {
					UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
						@Override
						protected void onPreExecute() {
							convertListView.clear();
						}

						@Override
						public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException,
								DefConst.MappingListNotFoundException {
							return StaticQueryService.FACT_ASN
									.searchList(dvAsn.getDateText(),
											spnSentOrNot.getSelectedCDS().getCode())
									.execute();
						}

						@Override
						protected void onPostExecute(JsonArray result) {
							// When the search finds nothing, a toast is shown and the list stays
							// empty.
							if (result == null || result.size() == 0) {
								// 조회건이 없습니다.
								toastOrDlgShowWithSound(false, false,
										getString(R.string.msg_empty_found));
								return;
							}
							for (JsonElement json : result) {
								String ynSent = DefRest.getString(json, "YN_TRANS");
								Row row = convertListView.newRow();
								row.cell(CD_TARGET).setText(json, "ASN_NO");
								row.cell(DS_BOXINFO)
										.setText(getString(StringUtils.equals(ynSent, "Y")
												? R.string.common_trans_yn
												: R.string.common_trans_not));
								// The visible date column reads DS_DOWNLOAD, while hidden TEMP2
								// stores DT_DOWNLOAD.
								row.cell(DT_TARGET).setText(json, "DS_DOWNLOAD");
								row.cell(TEMP0).setText(json, "SYS_ID");
								row.cell(TEMP1).setText(json, "ASN_DATE");
								row.cell(TEMP2).setText(json, "DT_DOWNLOAD");
								row.cell(TEMP3).setText(ynSent);
								row.cell(TEMP4).setText(json, "ASN_NO_BIZ");
								row.cell(TEMP5).setText(json, "CTRY_CD");
								row.cell(TEMP6).setText(json, "FACTORY_CD");
								row.cell(TEMP7).setText(json, "ASN_ETD_DATE");
								row.cell(TEMP8).setText(json, "GR_SCH_DATE");
								row.cell(TEMP9).setText(json, "TO_WH_CH");
							}
							convertListView.notifyDataSetChanged();
						}
					});
				}

				// Without a selected row it warns with a sound and keeps the dialog open.
				// Otherwise it reads the hidden cells and starts loading that ASN. Note that
				// toWhCh comes before factoryCd in the argument list.
				private void select(UsListView convertListView, AlertDialog dialog) {
					Row selectedRow = convertListView.getSelectedRow();
					if (selectedRow == null) {
						toastOrDlgShowWithSound(true, false, getString(R.string.msg_no_selected));
						return;
					}
					String sysId = selectedRow.cell(TEMP0).getText();
					String asnDate = selectedRow.cell(TEMP1).getText();
					String asnNo = selectedRow.cell(CD_TARGET).getText();
					String asnNoBiz = selectedRow.cell(TEMP4).getText();
					String ctryCd = selectedRow.cell(TEMP5).getText();
					String factoryCd = selectedRow.cell(TEMP6).getText();
					String asnEtdDate = selectedRow.cell(TEMP7).getText();
					String grSchDate = selectedRow.cell(TEMP8).getText();
					String toWhCh = selectedRow.cell(TEMP9).getText();
					confirmSearchApply(sysId, asnDate, asnNo, asnNoBiz, ctryCd, toWhCh, factoryCd,
							asnEtdDate, grSchDate);
					dismissDialog(dialog);
				}

				@Override
				public void onShowingDailog(AlertDialog dialog, Button positive, Button negative) {
					btnSelect.setOnClickListener(v -> select(dlgListView, dialog));
					btnClose.setOnClickListener(v -> dismissDialog(dialog));
				}

				private void dismissDialog(AlertDialog dialog) {
					if (dialog == null || !dialog.isShowing())
						return;
					dialog.dismiss();
				}

			}).removePositiveButton().removeNegativeButton()
					.setTitle(R.string.text_asn_choice).show();
		});

		// The adapter draws the live mAsn.DETAILS list. reDraw and displayObject go through
		// displayObject below.
		mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<AsnDetail>(mAsn.DETAILS) {

			@Override
			public void onInitialize(UsListAdapter adapter) {
				adapter.addHeader(Check).addHeader(Index)
						.addHeader(DS_BOXNUM,
								Properties.build().setTitleRes(R.string.text_box_barcode_number)
										.setWidth(250))
						.isSelectRow(true);
			}

			@Override
			public void displayObject(UsListAdapter adapter, AsnDetail target) {
				// Objects that already have a row are skipped, so a redraw of the whole collection
				// does not add duplicate rows.
				if (adapter.row(target) != null) {
					return;
				}
				// New boxes go in at position 0 and are selected, so the latest scan is visible at
				// the top.
				Row newRow = adapter.newRow(0);
				newRow.cell(DS_BOXNUM).setText(target.CD_PREENTBILL);
				newRow.setTag(target);
				mListView.setSelection(0);
				mListView.setSelectedRow(newRow);
			}

			@Override
			public void onDrawEnd() {
				setTotalBoxCount();
			}

			@Override
			public UsList<String> getConvertUidList() {
				// Returns null, so this adapter asks for no barcode conversion.
				return null;
			}

			@Override
			public void onCallbackConvertAction(UsList convertResultBarcodeList) {

			}

		});
		// Group creation stays off until the first scan with "(NEW)" selected; onScannerBarcode
		// turns it on.
		toggleCreateGroupButton(false);

		// Creating a group needs at least one box, a full ASN key, and "(NEW)" selected, which has
		// the empty code. The next group number is then fetched in the background. On success,
		// only mAsn and the spinner's displayed text get the number. save's "stay" branch adds it
		// to the spinner list. A blank result asks the user to retry.
		mBtnGroupCreate.setOnClickListener(v -> {
			Integer resMsg = null;
			if (mAsn.DETAILS.isEmpty()) {
				resMsg = R.string.msg_not_mapping_asn_group_packing_box;
			}
			else if (StringUtils.isAnyBlank(mAsn.SYS_ID, mAsn.ASN_DATE, mAsn.ASN_NO)) {
				resMsg = R.string.msg_plz_select_asn;
			}
			else if (mSpnGroupNo.getSelectedCDS() != null
					&& !StringUtils.equals(mSpnGroupNo.getSelectedCDS().getCode(), "")) {
				resMsg = R.string.msg_can_not_existing_group_number_new_work;
			}
			if (resMsg != null) {
				toastOrDlgShowWithSound(true, false, getString(resMsg));
				return;
			}
			UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {
				@Override
				public String doInBackground() throws IOException, UsRetrofit.ResponseException,
						DefConst.MappingListNotFoundException {
					JsonObject result = StaticQueryService.FACT_ASN.createMaxGroupNumber(mAsn.SYS_ID,
							mAsn.ASN_DATE, mAsn.ASN_NO).execute();
					return result == null ? "" : DefRest.getString(result, "CD_ASN_GROUPNO");
				}

				@Override
				protected void onPostExecute(String result) {
					if (!StringUtils.isBlank(result)) {
						mAsn.CD_ASN_GROUPNO = result;
						mSpnGroupNo.fakeDisplayText(String.format("(NEW) %s", result));
						toastOrDlgShowWithSound(false, false,
								getString(R.string.msg_create_success_group_number));
					}
					else {
						toastOrDlgShowWithSound(true, true,
								getString(R.string.msg_please_retry_create_group_number));
					}
				}
			});
		});

		// Returning false keeps the spinner closed until an ASN with a full key is chosen.
		mSpnGroupNo.setOnSpinnerBeforeOpenListener(() -> {
			boolean doWork = StringUtils.isAnyBlank(mAsn.SYS_ID, mAsn.ASN_DATE, mAsn.ASN_NO);
			if (doWork) {
				toastOrDlgShowWithSound(true, false, getString(R.string.msg_plz_select_asn));
			}
			return !doWork;
		});

		// Picking a group loads its saved boxes. If boxes are already on screen, the user confirms
		// first.
		mSpnGroupNo.setOnSpinnerListener(selectedCDs -> {
			confirmSearchGroupDetails(selectedCDs.getCode());
		});

		// Starts the screen in its empty state, after every view and button exists.
		onCustomerDepartChanged();
	}

	/**
	 * Loads the chosen ASN at once when there is no ASN or no boxes on screen. Otherwise it first
	 * asks the user to confirm discarding the current work.
	 */
	final void confirmSearchApply(String sysId, String asnDate,
			String asnNo, String asnNoBiz, String ctryCd, String toWhCh,
			String factoryCd, String asnEtdDate, String grSchDate) {
		if (StringUtils.isBlank(mAsn.ASN_NO) || mAsn.DETAILS.isEmpty()) {
			searchApply(sysId, asnDate, asnNo, asnNoBiz, ctryCd, toWhCh, factoryCd, asnEtdDate, grSchDate);
		} else {
			UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> searchApply(sysId, asnDate,
					asnNo, asnNoBiz, ctryCd, toWhCh, factoryCd, asnEtdDate, grSchDate))
					.setTitle(R.string.text_notice)
					.setMsg(R.string.msg_working_data_exist_confirm_search2)
					.setNegativeButton().show();
		}
	}

	/**
	 * onPreExecute resets the screen first, and the group list is fetched in the background. Only
	 * a non-null result sets mAsn's header and refills the spinner, so on failure the screen stays
	 * empty. The ERP-send and close flags start as "N" for new work.
	 */
	private void searchApply(String sysId, String asnDate, String asnNo, String asnNoBiz, String ctryCd,
			String toWhCh, String factoryCd, String asnEtdDate, String grSchDate) {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
			@Override
			protected void onPreExecute() {
				onCustomerDepartChanged();
			}

			@Override
			public JsonArray doInBackground() throws UsRetrofit.ResponseException {
				return StaticQueryService.FACT_ASN
						.getWorkGroupList(sysId, asnDate, asnNo).execute();
			}

			@Override
			protected void onPostExecute(JsonArray result) {
				if (result == null) {
					return;
				}
				ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
				mEtAsn.setText(asnNo);

				mAsn.SYS_ID = sysId;
				mAsn.ASN_DATE = asnDate;
				mAsn.ASN_NO = asnNo;
				mAsn.ASN_NO_BIZ = asnNoBiz;
				mAsn.CTRY_CD = ctryCd;
				mAsn.FACTORY_CD = factoryCd;
				mAsn.TO_WH_CH = toWhCh;
				mAsn.ASN_ETD_DATE = asnEtdDate;
				mAsn.GR_SCH_DATE = grSchDate;
				mAsn.YN_ERP_SEND = "N";
				mAsn.YN_CLOSE = "N";

				// 첫번째는 신규 항목
				mSpnGroupNo.add(new CDS("", "(NEW)"));
				for (JsonElement json : result) {
					mSpnGroupNo.add(new CDS(json, "CD_BILL", "DS_BILL"));
				}
				mSpnGroupNo.set(0);
			}
		});
	}

	/**
	 * Loads the chosen group at once when there is no ASN or no boxes on screen. Otherwise it asks
	 * for confirmation first.
	 */
	private void confirmSearchGroupDetails(String asnGroupNo) {
		if (StringUtils.isBlank(mAsn.ASN_NO) || mAsn.DETAILS.isEmpty()) {
			searchGroupDetails(asnGroupNo);
		} else {
			UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> searchGroupDetails(asnGroupNo))
					.setTitle(R.string.text_notice)
					.setMsg(R.string.msg_working_data_exist_confirm_search2)
					.setNegativeButton().show();
		}
	}

	/**
	 * Loads the saved boxes of one group. Before the query it clears the boxes, the group number
	 * and the list, and unlocks the buttons. A null result therefore leaves no group set. For
	 * "(NEW)" the code is empty, so CD_ASN_GROUPNO stays empty and Save asks for a group to be
	 * created.
	 */
	private void searchGroupDetails(String asnGroupNo) {
		if (mAsn == null || StringUtils.isAnyBlank(mAsn.SYS_ID, mAsn.ASN_DATE, mAsn.ASN_NO)) {
			toastOrDlgShowWithSound(true, false, getString(R.string.msg_plz_select_asn));
			return;
		}
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
			@Override
			protected void onPreExecute() {
				mEtBox.setText("");
				mAsn.DETAILS.clear();
				mAsn.CD_ASN_GROUPNO = "";
				mListView.clear();
				toggleCreateGroupButton(false);
				lockButton(false);
			}

			@Override
			public JsonArray doInBackground() throws UsRetrofit.ResponseException {
				return StaticQueryService.FACT_ASN
						.getDetails(mAsn.SYS_ID, mAsn.ASN_DATE, mAsn.ASN_NO, asnGroupNo).execute();
			}

			@Override
			protected void onPostExecute(JsonArray result) {
				if (result == null) {
					return;
				}
				// The lock state comes from the first returned row's sent flag. If no rows come
				// back, the buttons stay unlocked.
				boolean isFirst = true;
				ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
				mAsn.CD_ASN_GROUPNO = asnGroupNo;
				for (JsonElement json : result) {
					if (isFirst) {
						boolean isTrans = DefRest.getBool(json, "YN_TRANS");
						lockButton(isTrans);
						isFirst = false;
					}
					mAsn.DETAILS.add(
							new AsnDetail(DefRest.getString(json, "DT_PREENT"),
									DefRest.getString(json, "CD_PREENTBILL")));
				}
				mListView.reDraw();
			}
		});
	}

	/**
	 * Asks the server which scanned boxes are already packed in another group of this ASN.
	 * Duplicates are removed first, and codes go up in chunks of 100. For example, 250 unique
	 * codes run three passes with sublists 0-100, 100-200 and 200-250, reporting progress of 100,
	 * 200 and 250. When the count is an exact multiple of 100, the last pass gets an empty
	 * sublist.
	 */
	private void validatePacking() {
		UsAsyncProgress asyncProgress = new UsAsyncProgress(root,
				getString(R.string.msg_validate_packing_box), mAsn.DETAILS.size());
		asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
			UsList<ApplyBill<String>> errorList = new UsList<>();

			@Override
			public Boolean doInBackground()
					throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				UsList<String> unique = mAsn.DETAILS.distinct(d -> d.CD_PREENTBILL);
				JsonArray result = new JsonArray();
				final int unit = 100;
				for (int i = 0; i < unique.size() / unit + 1; i++) {
					List<String> split = unique.subList(i * unit, Math.min((i + 1) * unit, unique.size()));
					result.addAll(StaticQueryService.FACT_ASN.checkAnotherGroupPacking(
							mAsn.SYS_ID, mAsn.ASN_DATE, mAsn.ASN_NO, mAsn.CD_ASN_GROUPNO, split).execute());
					asyncProgress.setProgress(i * unit + split.size());
				}
				ApplyBill<String> item;
				// Each returned row is a conflicting box. Its message names the ASN and group that
				// already hold it.
				for (JsonElement json : result) {
					item = new ApplyBill<>(DefRest.getString(json, "CD_PREENTBILL"));
					item.DS_MSG = getString(R.string.msg_packing_box_already_worked_asn_group_number,
							DefRest.getString(json, "ASN_NO"), DefRest.getString(json, "CD_ASN_GROUPNO"));
					errorList.add(item);
				}
				return errorList.isEmpty();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result == null)
					return;
				// With no conflicts, save runs. Otherwise a list of the conflicts is shown. Its
				// neutral button takes those boxes out of the list and out of mAsn.DETAILS, and
				// the user must press Save again.
				if (result) {
					save();
				}
				else if (!errorList.isEmpty()) {
					UsDlgListView.build(root, (dlg, listview) -> {
						listview.setAdapter(adapter -> adapter
								.addHeader(CD_BILL,
										Properties.build().setTitleRes(R.string.common_barcode_box)
												.setWidth(190).setGravity(Gravity.CENTER))
								.addHeader(DS_REMARK,
										Properties.build().setWidth(220)
												.setTitleRes(R.string.common_failure_reason)));

						for (ApplyBill<String> error : errorList) {
							Row row = listview.newRow();
							row.cell(CD_BILL).setText(error.INFO);
							row.cell(DS_REMARK).setText(error.DS_MSG);
							row.setErrorBackgroundColor();
						}
						listview.notifyDataSetChanged();
					}).setTitle(R.string.dlg_title_validate_fail).removeNegativeButton()
							.setNeutralButtonListener(R.string.btn_except, (d, w) -> {
								for (ApplyBill<String> error : errorList) {
									String cd = error.INFO;
									mListView.removeRow(
											mListView.rows().find(
													r -> StringUtils.equals(
															r.cell(DS_BOXNUM).getText(),
															cd)));
									mAsn.DETAILS.remove(detail -> StringUtils.equals(
											detail.CD_PREENTBILL, cd));
								}
								mListView.reDraw();
							}).show();
				}
			}
		});
	}

	private void save() {
		// This is one progress step for the master plus one per box, so 30 boxes give a target of
		// 31. The result is true only when the counter reaches that target, meaning every step
		// succeeded.
		int maxProgress = 1 + mAsn.DETAILS.size();
		UsAsyncProgress asyncProgress = new UsAsyncProgress(root,
				getString(R.string.msg_notify_storing_data), maxProgress);
		asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
			int saveMasterResult = 0;
			int saveDetailResult = 0;

			@Override
			public Boolean doInBackground()
					throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				String today = DefCommon.getTodayDate("yyyyMMdd");
				// ignoreUnique lets an existing master come back as -1 instead of failing. The
				// code treats -1 as a group that already exists: it updates that group's work date
				// to today and counts the master as saved.
				saveMasterResult = StaticQueryService.FACT_ASN.insertAsnMaster(p -> p.newRow()
						.ignoreUnique().add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
						.add("SYS_ID", mAsn.SYS_ID).add("ASN_DATE", mAsn.ASN_DATE)
						.add("ASN_NO", mAsn.ASN_NO).add("CD_ASN_GROUPNO", mAsn.CD_ASN_GROUPNO)
						.add("YN_CLOSE", mAsn.YN_CLOSE).add("ASN_NO_BIZ", mAsn.ASN_NO_BIZ)
						.add("ASN_ETD_DATE", mAsn.ASN_ETD_DATE).add("CTRY_CD", mAsn.CTRY_CD)
						.add("FACTORY_CD", mAsn.FACTORY_CD).add("GR_SCH_DATE", mAsn.GR_SCH_DATE)
						.add("TO_WH_CH", mAsn.TO_WH_CH).insert()).execute();
				boolean success = true;
				if (saveMasterResult == -1) {
					StaticQueryService.FACT_ASN.updateWorkDate(today, mAsn.ASN_DATE, mAsn.ASN_NO,
							mAsn.CD_ASN_GROUPNO).execute();
					saveMasterResult = 1;
				}
				if (saveMasterResult > 0)
					asyncProgress.incrementProgress();
				for (AsnDetail obj : mAsn.DETAILS) {
					int result = StaticQueryService.FACT_ASN.insertAsnDetail(p -> p.newRow().ignoreUnique()
							.add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
							.add("SYS_ID", mAsn.SYS_ID).add("ASN_DATE", mAsn.ASN_DATE)
							.add("ASN_NO", mAsn.ASN_NO)
							.add("CD_ASN_GROUPNO", mAsn.CD_ASN_GROUPNO)
							.add("DT_PREENT", obj.DT_PREENT)
							.add("CD_PREENTBILL", obj.CD_PREENTBILL).insert()).execute();
					// A box counts as stored when it is inserted or already exists (-1). Any other
					// result leaves the progress short.
					if (result == -1 || result > 0) {
						saveDetailResult += 1;
						asyncProgress.incrementProgress();
					}
				}
				// success is never set to false, so the count comparison alone decides. For
				// example, if the master returns 0 and all 30 boxes store, progress ends at 30,
				// not 31, so the result is false and the master failure message is shown.
				return (maxProgress == asyncProgress.getProgress()) ? success : false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result == null)
					return;
				if (result) {
					// Yes opens the data transfer screen. No stays on this screen: it adds the
					// group to the spinner if missing, clears the boxes and selects "(NEW)".
					UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener() {
						@Override
						public void onPositiveBtnClick() {
							root.replaceFragment(DefSub.CMN_DATA_TRANS);
						}

						@Override
						public void onNegativeBtnClick() {
							if (!mSpnGroupNo.contains(CDS.Type.CODE, mAsn.CD_ASN_GROUPNO)) {
								mSpnGroupNo.add(new CDS(mAsn.CD_ASN_GROUPNO, mAsn.CD_ASN_GROUPNO));
							}
							mAsn.DETAILS.clear();
							mSpnGroupNo.set(0);
						}
					}).setNegativeButton().setTitle(R.string.text_notice)
							.setMsg(R.string.msg_success_save_move_want_trans).show();
				}
				else {
					// 실패
					toastOrDlgShowWithSound(true, true,
							getString((saveMasterResult < 1)
									? R.string.msg_failed_save_master_data
									: R.string.msg_failed_save_detail_data));
				}
			}
		});
	}

	/**
	 * Deletes in the background: the master if requested, then each target box. It then removes
	 * the same boxes from the list and from mAsn.DETAILS. The background part returns true, so the
	 * UI update runs unless the callback receives null.
	 */
	private void delete(String asnSysId, String asnDate, String asnNo, String asnGroupNo,
			boolean showList, UsList<AsnDetail> removeTarget) {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
			@Override
			public Boolean doInBackground() throws UsRetrofit.ResponseException {
				// Reset drops the master directly. A checked delete drops it only when every
				// remaining box is chosen. For example, with 5 boxes, checking all 5 removes the
				// master, while checking 3 removes only those 3 rows.
				if (!showList || (removeTarget.size() == mAsn.DETAILS.size())) {
					StaticQueryService.FACT_ASN
							.deleteAsnMaster(DefSetting.CD_CUSTOMER, asnSysId, asnDate, asnNo,
									asnGroupNo)
							.execute();
				}
				for (AsnDetail target : removeTarget) {
					StaticQueryService.FACT_ASN.deleteAsnDetail(DefSetting.CD_CUSTOMER, asnSysId,
							asnDate, asnNo, asnGroupNo, target.CD_PREENTBILL).execute();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result == null) {
					return;
				}
				toastOrDlgShowWithSound(false, false, getString(R.string.msg_deleted));
				for (AsnDetail detail : removeTarget) {
					mListView.removeRow(mListView.row(detail));
				}

				mAsn.DETAILS.removeAll(removeTarget);
				mListView.reDraw();

				// When the group is gone or empty, its spinner entry is removed, unless it is
				// "(NEW)" or the only entry. "(NEW)" is then selected.
				if (!showList || mAsn.DETAILS.isEmpty()) {
					if (mSpnGroupNo.getCdsList().size() > 1) {
						if (!StringUtils.equals(mSpnGroupNo.getSelectedCDS().getDisplay(), "(NEW)")) {
							mSpnGroupNo.removeCurrentCds();
						}
					}
					mSpnGroupNo.set(0);
				}
			}
		});
	}

	/**
	 * Returns a message resource id for a rejected box barcode, or null if it is accepted. A
	 * barcode needs more than 25 characters and dashes, with the box code as the first segment. An
	 * accepted box code starts with A (25 characters), S (19) or M (19, or 20 when the department
	 * is "ST"), and a fifth segment, when present, must start with C. Later checks overwrite
	 * earlier ones. For example, a 25-character A code followed by "-x-x-x-C1" returns null.
	 */
	private Integer validateBoxBarcode(String barcode) {
		Integer result = null;
		if (barcode.length() <= 25) {
			// QR 코드 데이터를 이용해주세요.
			result = R.string.msg_please_scan_qr;
		}
		else {
			// Without a dash, temp stays empty, fails the prefix test below and returns the
			// invalid-barcode message.
			String temp = "";
			if (StringUtils.contains(barcode, "-")) {
				String[] split = barcode.split("-");
				if (split.length != 5) {
					result = R.string.msg_invalidate_barcode;
				}
				temp = StringUtils.split(barcode, "-")[0];
			}

			if ((StringUtils.startsWith(temp, "A") && StringUtils.length(temp) != 25)
					|| (StringUtils.startsWith(temp, "S") && StringUtils.length(temp) != 19)) {
				// A* or S* 길이 틀림
				result = R.string.msg_wrong_assort_or_solid_box;
			}
			else if (StringUtils.startsWith(temp, "M")
					&& ((!StringUtils.equals(DefSetting.CD_DEPART, "ST")
							&& StringUtils.length(temp) != 19)
					|| (StringUtils.equals(DefSetting.CD_DEPART, "ST")
							&& StringUtils.length(temp) != 20))) {
				// M* 길이 틀림
				result = R.string.msg_wrong_mix_box;
			}
			else if (!StringUtils.startsWithAny(temp, "A", "S", "M")) {
				// 포장 바코드 식별자가 틀림
				result = R.string.msg_invalidate_barcode;
			}
			else if (barcode.split("-").length > 4
					&& StringUtils.startsWith(barcode.split("-")[4], "C") == false) {
				// 개별 발주 번호는 C로 시작해야 함
				result = R.string.msg_individualpo_must_begin_with_c;
			}
		}
		return result;
	}

	/**
	 * Rejects scans until an ASN is chosen and the barcode passes validation, playing the fail
	 * sound and showing a dialog. An accepted barcode is reduced to its box code. A code already
	 * in the list is scrolled to instead of added again. A new code is added to mAsn.DETAILS and
	 * drawn at the top.
	 */
	@Override
	public void onScannerBarcode(String barcode) {
		Integer result = null;
		if (StringUtils.isBlank(mEtAsn.getText()) || StringUtils.isBlank(mAsn.ASN_NO)) {
			result = R.string.msg_plz_select_asn;
		}
		else {
			result = validateBoxBarcode(barcode);
		}
		if (result != null) {
			toastOrDlgShowWithSound(true, true, root.getString(result));
			return;
		}

		// Validation ensures an accepted barcode has a dash and more than 25 characters, so temp
		// becomes the first dash-separated segment.
		String temp = barcode;
		if (temp.length() > 25 && StringUtils.contains(barcode, "-"))
			temp = barcode.split("-")[0];

		String compareTarget = temp;
		Row row = mListView.row(r -> StringUtils.equals(r.cell(DS_BOXNUM).getText(), compareTarget));
		if (row != null) {
			mListView.setSelectedAndSmoothScrollTo(row);
			mListView.notifyDataSetChanged();
		}
		else {
			// A scanned box has an empty DT_PREENT, unlike boxes loaded from the table.
			AsnDetail obj = new AsnDetail("", temp);
			mAsn.DETAILS.add(obj);
			mListView.displayObject(obj);
		}

		// The first scan while "(NEW)" is selected enables group creation, since creation needs at
		// least one box.
		if (this.mBtnGroupCreate.isEnabled() == false) {
			if (mSpnGroupNo.getSelectedCDS() != null
					&& StringUtils.isBlank(mSpnGroupNo.getSelectedCDS().getCode())) {
				toggleCreateGroupButton(true);
			}
		}
		
		mEtBox.setText(temp);
		ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
	}

	/**
	 * Optionally plays the fail sound, then shows the message either in a dialog with a single
	 * button or as a toast.
	 */
	protected final void toastOrDlgShowWithSound(boolean withSound, boolean showDialog,
			String message) {
		if (withSound) {
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
		}
		if (showDialog) {
			UsDlgSimple.build(root).setMsg(message).removeNegativeButton().show();
		}
		else {
			UsToast.show(root, message);
		}
	}

	/**
	 * This name labels the CheckOnlineWork built in onGetOnlineWorkCheckBills.
	 */
	@Override
	public String getBusinessName() {
		return "FACT_ASN";
	}

	@Override
	public int getTableVersion() {
		return 1;
	}

	@Override
	public int getWorkNameRes() {
		return R.string.text_asn;
	}

	@Override
	protected void restoreState(JsonObject savedState) {
		// 저장할 데이터 없음.
	}

	/**
	 * Returns false, and restoreState does nothing, so unsaved boxes are not kept across a state
	 * restore.
	 */
	@Override
	protected boolean saveState(JsonObject data) {
		return false;
	}

	@Override
	public boolean onVisibleWorkCheck() {
		return true;
	}

	@Override
	public void onExceptionAction(Context context, Object error) {
	}
}

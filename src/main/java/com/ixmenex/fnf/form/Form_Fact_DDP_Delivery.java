/*
 * Collects box barcodes, by scan or by picking from earlier local records, into an in-memory list
 * shown newest first, and saves them with a chosen delivery date into the local FACT_DDP_MST
 * table. mBillList is the shared state: scanning, the picker dialog and long-press removal change
 * it, the list view redraws from it, and save and delete read it. TEMP0 on each entry holds that
 * box's transmission flag, and save is refused while any entry is "Y". The transfer-popup
 * callbacks then send, cancel or delete saved rows and copy the server's results back into
 * YN_TRANS, DT_TRANS and DS_TRANS. The online work check compares local and server flags and
 * corrects the local ones.
 */
package com.ixmenex.fnf.form;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.app.menu.DefSub;
import com.ixmenex.common.database.NoSuchTableException;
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
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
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

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Form bound to the form_fact_ddp_delivery layout; the ViewById fields are filled from it before
 * onAfterViews runs.
 */
@LayoutById(R.layout.form_fact_ddp_delivery)
public class Form_Fact_DDP_Delivery extends AbstAnnotationSubMenuFragment implements ConfirmCloseable, OnlineCheckableLocalWork {

    @ViewById(R.id.dvBill)
    private UsDateView mDvBill;

    @ViewById(R.id.etBill)
    private UsEditText mEtBill;

    @ViewById(R.id.listView)
    UsListView mListView;

    @ViewById(R.id.countView)
    private UsCountView mCountView;

    /**
     * Working list of boxes: CD_BILL is the box number, DT_BILL the delivery date and TEMP0 the
     * "Y"/"N" transmission flag. The scan and picker paths check CD_BILL before adding, so a box
     * appears at most once.
     */
    UsList<Bill<String>> mBillList = new UsList<>();

    private Button mBtnSave;
    private Button mBtnDelete;

    /**
     * Returns an empty list, so this form hands no collection of its own to its caller.
     */
    @Override
    public Collection getCollection() {
        return Collections.emptyList();
    }

    @Override
    public final boolean initializeScanner(boolean requestClose) {
        // Continuous reading with only new tags lets repeated scans arrive without re-triggering,
        // and each new code goes through onScannerBarcode.
        ScannerHelper.Initialize(this, getManutype().getOption(), //
                ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);

        return true;
    }

    /**
     * Creates the local master table: one row per box (CD_PREENTBILL) within the company, depart,
     * customer, user and machine key. YN_TRANS defaults to 'N' until a send marks it.
     */
    @Override
    public void onCreateTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
        sb.append(" CREATE TABLE IF NOT EXISTS FACT_DDP_MST (");
        sb.append("  CD_COMPANY    TEXT NOT NULL,");
        sb.append("  CD_DEPART     TEXT NOT NULL,");
        sb.append("  CD_CUSTOMER   TEXT NOT NULL,");
        sb.append("  CD_USER       TEXT NOT NULL,");
        sb.append("  DS_MACHINE    TEXT NOT NULL,");
        sb.append("  CD_PREENTBILL TEXT NOT NULL,");
        sb.append("  DT_DELIVERY   TEXT NOT NULL,");
        sb.append("  DT_WORK       TEXT NOT NULL,");
        sb.append("  DT_TRANS      TEXT,");
        sb.append("  YN_TRANS      TEXT NOT NULL DEFAULT 'N',");
        sb.append("  DS_TRANS      TEXT,");
        sb.append("  ");
        sb.append("  CONSTRAINT FACT_DDP_MST PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_PREENTBILL) ");
        sb.append(") ");

        database.execSQL(sb.toString());

        // 인덱스 목록
        // CD_COMPANY + CD_DEPART + CD_CUSTOMER + CD_USER + DS_MACHINE + DT_DELIVERY
        database.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DDP_MST_01 ON FACT_DDP_MST ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_DELIVERY) ");
        // CD_COMPANY + CD_DEPART + CD_CUSTOMER + CD_USER + DS_MACHINE + DT_WORK
        database.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DDP_MST_02 ON FACT_DDP_MST ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_WORK) ");
    }

    @Override
    public JsonObject getTransStatus(String customer, String depart) {
        // Transfer status for the given customer and depart, taken from the local FACT_DDP query.
        return StaticQueryService.FACT_DDP.getTransStatus(customer, depart).execute();
    }

    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {
        // Columns of the transfer popup; CD_BILL is titled as the box number and DT_BILL as the
        // on-board date, and the other callbacks read rows back through these same headers.
        adapter.addHeader(DefHeader.Check) //
                .addHeader(DefHeader.YN_TRANS) //
                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.header_cd_boxno).setWidth(210)) //
                .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_on_board).setWidth(90)) //
                .addHeader(DefHeader.DT_WORK) //
                .addHeader(DefHeader.DT_TRANS) //
                .addHeader(DefHeader.DS_TRANS);
    }

    /**
     * Fills the transfer popup: yn true lists transmitted bills from the server, otherwise local
     * rows are queried with yn and a "%" box filter. Returns false only when the server call
     * fails.
     */
    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String customer, String depart, Boolean yn) throws IOException {
        if (yn) {
            Response<UsList<Bill<String>>> response = Rest.USUNG_FACT.fact_ddp_getTransList(customer, depart, "").execute();
            if (!response.isSuccessful()) {
                return false;
            }
            // Server rows are always transmitted, so YN_TRANS is fixed to "Y", and the server's
            // DS_BILL is shown as the transfer message.
            for (Bill<String> row : response.body()) {
                Row list = listView.newRow();
                list.cell(DefHeader.YN_TRANS).setText("Y");
                list.cell(DefHeader.CD_BILL).setText(row.CD_BILL);
                list.cell(DefHeader.DT_BILL).setText(row.DT_BILL);
                list.cell(DefHeader.DT_WORK).setText(row.DT_WORK);
                list.cell(DefHeader.DT_TRANS).setText(row.DT_TRANS);
                list.cell(DefHeader.DS_TRANS).setText(row.DS_BILL);
            }
        } else {
            //DS_TRANS, DT_TRANS, YN_TRANS, CD_BILL, DT_BILL
            for (JsonElement e : StaticQueryService.FACT_DDP.getTransList(customer, depart, yn, "%").execute()) {
                Row list = listView.newRow();
                list.cell(DefHeader.YN_TRANS).setText(e, "YN_TRANS");
                list.cell(DefHeader.CD_BILL).setText(e, "CD_BILL");
                list.cell(DefHeader.DT_BILL).setText(e, "DT_BILL");
                list.cell(DefHeader.DT_WORK).setText(e, "DT_WORK");
                list.cell(DefHeader.DT_TRANS).setText(e, "DT_TRANS");
                list.cell(DefHeader.DS_TRANS).setText(e, "DS_TRANS");
            }
        }
        return true;
    }

    /**
     * Sends the checked rows and copies each per-bill result into the local table. Returns true
     * only when the server applied everything and every bill came back "Y"; otherwise a result
     * dialog is shown and false is returned.
     */
    @Override
    public boolean onTransSendButtonClicked(Context context, RowList checkedRow) throws IOException {
        UsList<Bill<String>> billList = new UsList<>();
        for (Row row : checkedRow) {
            String DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            String CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            // Each row becomes a bill keyed by delivery date and box number, carrying its work
            // date; TEMP0 starts at "N" and the server returns "Y" for bills it accepted.
            Bill<String> congestion = new Bill<String>(DT_BILL, CD_BILL);
            congestion.DT_WORK = row.cell(DefHeader.DT_WORK).getText();
            congestion.TEMP0 = "N";
            billList.add(congestion);
        }

        Response<Apply<UsList<ApplyBill<Bill<String>>>>> response = Rest.USUNG_FACT.fact_ddp_postTrans(billList).execute();

        if (response.isSuccessful()) {
            int total = billList.size();
            int success = 0;
            int error = 0;
            Apply<UsList<ApplyBill<Bill<String>>>> apply = response.body();
            // If the server reports the overall apply failed, the result dialog is forced even
            // when every listed bill looks successful.
            boolean required = !apply.YN_APPLY; //전송중 오류가 발생했을 수도 있으므로, 전송 결과를 보여준다.
            for (ApplyBill<Bill<String>> row : apply.INFO) {
                // Accepted bills store the server's DT_TRANS and message as transmitted; rejected
                // ones are marked not transmitted with a blank date and the error message. For
                // example, 3 sent with 2 accepted gives success 2, error 1 and a title ending "3,
                // ... 2, ... 1]".
                if (StringUtils.equals(row.INFO.TEMP0, "Y")) {
                    StaticQueryService.FACT_DDP.updateTrans(true, row.INFO.DT_TRANS, row.DS_MSG, row.INFO.CD_BILL).execute();
                    success++;
                } else {
                    StaticQueryService.FACT_DDP.updateTrans(false, "", row.DS_MSG, row.INFO.CD_BILL).execute();
                    error++;
                    required = true;
                }
            }
            if (!required) {
                return true;
            }
            // Result dialog listing every returned bill, with a success or error background and
            // the row's result attached as its tag.
            UsDlgListView.build(context, (popup, listView) -> {
                listView.setAdapter(adapter -> {
                    adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_on_board).setWidth(90)) //
                            .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_no_box).setWidth(180)) //
                            .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START)) //
                            .isSelectRow(true);
                });
                for (ApplyBill<Bill<String>> row : apply.INFO) {
                    Row list = listView.newRow();
                    list.cell(DefHeader.DT_BILL).setText(row.INFO.DT_BILL);
                    list.cell(DefHeader.CD_BILL).setText(row.INFO.CD_BILL);
                    list.cell(DefHeader.DS_TRANS).setText(row.DS_MSG);
                    list.setTag(row);
                    if (StringUtils.equals(row.INFO.TEMP0, "Y")) {
                        list.setSuccessBackgroundColor();
                    } else {
                        list.setErrorBackgroundColor();
                    }
                }
                listView.notifyDataSetChanged();
            })
                    .setTitle(context.getString(R.string.dlg_title_trans_result) + " [" + context.getString(R.string.common_total_box) + ": " + total + ", " //
                            + context.getString(R.string.common_success2) + ": " + success + ", " //
                            + context.getString(R.string.common_faild) + ": " + error + "]") //
                    .removeNegativeButton() //
                    .show();
        } else {
            // On an HTTP failure the raw error body is shown as the message.
            UsDlgSimple.build(context).setMsg(response.errorBody().string()).show();
        }
        return false;
    }

    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> rowLs) throws IOException {
        // Removes the local master row of each selected box; it never returns false.
        for (Row row : rowLs) {
            String cd = row.cell(DefHeader.CD_BILL).getText();
            StaticQueryService.FACT_DDP.deleteDdpMaster(cd).execute();
        }
        return true;
    }

    /**
     * Asks the server to cancel the selected transmissions. Each bill the server applied is reset
     * locally to not transmitted with its message. Returns true only when every bill was applied;
     * any refusal shows a result dialog and returns false, as does an unsuccessful response, which
     * shows nothing.
     */
    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> rowLs) throws IOException {
        UsList<Bill<String>> bills = new UsList<>();
        for (Row row : rowLs) {
            Bill<String> bill = new Bill<>();
            bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            bill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            bill.DT_WORK = row.cell(DefHeader.DT_WORK).getText();
            bills.add(bill);
        }
        Response<Apply<UsList<ApplyBill<Bill<String>>>>> response = Rest.USUNG_FACT.fact_ddp_deleteList(bills).execute();
        if (response.isSuccessful()) {
            //true : 하나라도 실패, false : 모두 성공
            boolean required = false;

            for (ApplyBill<Bill<String>> row : response.body().INFO) {
                if (row.YN_APPLY) {
                    StaticQueryService.FACT_DDP.updateTrans(false, "", row.DS_MSG, row.INFO.CD_BILL).execute();
                } else {
                    required = true;
                }
            }
            if (required) {
                UsDlgListView.build(context, (popup, listView) -> {
                    listView.setAdapter(adapter -> {
                        adapter.addHeader(DefHeader.DT_BILL) //
                                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_no_box).setWidth(180)) //
                                .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START));
                    });
                    for (ApplyBill<Bill<String>> row : response.body().INFO) {
                        Row list = listView.newRow();
                        list.cell(DefHeader.DT_BILL).setText(row.INFO.DT_BILL);
                        list.cell(DefHeader.CD_BILL).setText(row.INFO.CD_BILL);
                        list.cell(DefHeader.DS_REMARK).setText(row.DS_MSG);
                        if (row.YN_APPLY) {
                            list.setSuccessBackgroundColor();
                        } else {
                            list.setErrorBackgroundColor();
                        }
                    }
                }).setTitle(R.string.dlg_title_delete_result) //
                        .removeNegativeButton() //
                        .show();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onExceptionAction(Context context, Object data) {
        // Runs only when the data is a RowList. It asks the server which of those bills it already
        // holds, which covers sends whose response never arrived.
        if (data instanceof RowList) {
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    UsList<Bill<String>> list = new UsList<>();
                    for (Row row : (RowList) data) {
                        String no = row.cell(DefHeader.DT_BILL).getText();
                        String cd = row.cell(DefHeader.CD_BILL).getText();
                        list.add(new Bill<>(no, cd));
                    }
                    Response<UsList<Bill<String>>> response = Rest.USUNG_FACT.fact_ddp_trans_check(list).execute();
                    if (response.isSuccessful()) {
                        int length = 0;
                        for (Bill<String> row : response.body()) {
                            // Bills the server reports as "Y" are marked transmitted locally, with
                            // the server's DT_TRANS and a note that no server response was
                            // received. A success dialog appears only if at least one row changed.
                            if (StringUtils.equals(row.TEMP0, "Y")) {
                                StaticQueryService.FACT_DDP.updateTrans(true, row.DT_TRANS, root.getString(R.string.msg_trans_without_server_response), row.CD_BILL).execute();
                                ++length;
                            }
                        }
                        return length != 0;
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        UsDlgSimple.build(context).setMsg(R.string.msg_trans_success).show();
                    }
                }
            });
        }
    }

    @Override
    public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String dt, Boolean yn) {
        //DT_WORK가 기준일 이전이면서 전송여부가 일치하는 자료
        String YN_DEL = yn == null ? "%" : yn ? "Y" : "N";

        // DT_WORK <= dt is a text comparison; it orders by date for the yyyyMMdd values save
        // writes, provided dt uses the same format.
        db.execSQL("DELETE FROM FACT_DDP_MST " //
                + "       WHERE YN_TRANS LIKE ? " //
                + "           AND DT_WORK <= ? ", new Object[]{YN_DEL, dt});
        // Logs the cutoff and the table name for each cleanup run.
        db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES (?, 'FACT_DDP_MST', CURRENT_TIMESTAMP)", new Object[]{dt});
    }

    @Override
    public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String customer, String depart) {
        // Gathers every local row, whatever its status (yn null), under this form's business name.
        // The YN_TRANS flag is carried in the bill's YN_RFID field for comparison with the
        // server's list.
        CheckOnlineWork check = new CheckOnlineWork(getBusinessName());
        for (JsonElement e : StaticQueryService.FACT_DDP.getTransList(customer, depart, null, "%").execute()) {
            Bill<String> bill = new Bill<>();
            bill.DT_BILL = DefRest.getString(e, "DT_BILL");
            bill.CD_BILL = DefRest.getString(e, "CD_BILL");
            bill.DT_WORK = DefRest.getString(e, "DT_WORK");
            bill.YN_RFID = DefRest.getBool(e, "YN_TRANS");
            check.LOCAL_BILLS.add(bill);
        }
        return check;
    }

    /**
     * Matches each local bill to an online bill with the same DT_WORK and CD_BILL. Local bills
     * with no online match are left alone.
     */
    @Override
    public WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork localCheck, WorkCheckItem workItem, CheckOnlineWork onlineCheck) {
        // 로컬 작업번호로 검색
        for (Bill<String> localBill : localCheck.LOCAL_BILLS) {
            // 로컬 자료와 동일한 작업번호를 구함
            Bill<String> onlineBill = onlineCheck.LOCAL_BILLS.find(bill -> StringUtils.equals(bill.DT_WORK, localBill.DT_WORK) && StringUtils.equals(bill.CD_BILL, localBill.CD_BILL));
            // 동일한 자료가 있는 경우(삭제되어 있을수 있음)
            if (onlineBill != null) {
                // 전송여부가 서로 다른 자료
                if (localBill.YN_RFID != onlineBill.YN_RFID) {
                    // When the flags differ, the online flag wins: the local row takes it with the
                    // current time and a fixed note. One line per change is appended to the item's
                    // result, with a newline only after existing text.
                    String msg;
                    if (onlineBill.YN_RFID) {
                        msg = context.getString(R.string.msg_update_to_transmit);
                    } else {
                        msg = context.getString(R.string.msg_update_to_unsent);
                    }
                    String ds = DefCommon.getTodayDate("yyyyMMdd_HHmmss");
                    StaticQueryService.FACT_DDP.updateTrans(onlineBill.YN_RFID, ds, "업무전송체크 통한 업데이트", localBill.CD_BILL).execute();
                    workItem.setDsResult(new StringBuilder() //
                            .append(StringUtils.defaultString(workItem.getDsResult())) //
                            .append(StringUtils.isBlank(workItem.getDsResult()) ? "" : "\n") //
                            .append(context.getString(R.string.common_dt_on_board)).append(": ").append(localBill.DT_BILL) //
                            .append(", ").append(context.getString(R.string.common_no_box)).append(": ").append(localBill.CD_BILL) //
                            .append(" >> ").append(msg).toString());
                }
            }
        }

        // Returns the same item it was given, holding the appended lines.
        return workItem;
    }

    @Override
    protected void onCustomerDepartChanged() {
        // Resets the form: date picker re-enabled, list and box field emptied, count set to 0.
        // save and delete call it after they finish, and onAfterViews calls it last.
        mDvBill.setEnabled(true);
        mBillList.clear();
        mListView.clear();
        mEtBill.setText("");
        mCountView.setTotal(mBillList.size());

        //스캐너는 바코드 모드로 설정
        if (ScannerHelper.getMode() != MODE.BARCODE) {
            // The scanner is stopped before the mode switch and only when it is not already in
            // barcode mode.
            ScannerHelper.Stop();
            ScannerHelper.SetMode(MODE.BARCODE);
        }
    }

    @Override
    public String getBusinessName() {
        // Identifies this work in CheckOnlineWork.
        return "FACT_DDP_DELIVERY";
    }

    @Override
    public int getTableVersion() {
        // Version of the FACT_DDP_MST schema built by onCreateTable.
        return 1;
    }

    @Override
    protected void onAfterViews(View view) {
        // Wires the bottom buttons, the date picker, the list adapter and the box picker, then
        // resets the form.
        super.onAfterViews(view);
        // The clear button is given a check that is true once the list holds at least one box.
        setBottomButtonToClear(() -> {
            return mBillList.size() > 0;
        });
        // Save asks for confirmation, then runs validateSave rather than save directly.
        mBtnSave = setBottomButton(R.string.btn_save, view2 -> {
            UsDlgSimple.build(root, this::validateSave) //
                    .setNegativeButton() //
                    .setTitle(R.string.text_notice) //
                    .setMsg(R.string.msg_confirm_save) //
                    .show();
        });
        // Delete asks for confirmation before removing the listed boxes' local rows.
        mBtnDelete = setBottomButton(R.string.btn_delete, view2 -> {
            UsDlgSimple.build(root, this::delete) //
                    .setNegativeButton() //
                    .setTitle(R.string.text_notice) //
                    .setMsg(R.string.msg_confirm_delete) //
                    .show();
        });
        setBottomButtonToClose(mBillList);
        // region 날자 선택
        mDvBill.setOnDateSelectedListener((type, former, date) -> {
            // A past delivery date is refused and the picker goes back to its previous value; a
            // blank date is ignored.
            if (date != null && !StringUtils.isBlank(date)) {
                if (!validateDate(date)) {
                    UsToast.show(root, R.string.msg_cannot_select_past_date);
                    mDvBill.setDate(former);
                }
            }
        });
        // The delivery date starts at today, which validateDate accepts.
        mDvBill.setToday();
        // endregion
        mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<Bill<String>>(mBillList) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                // Long-pressing a row selects it and, after confirmation, removes the box whose
                // number matches that row's DS_BOXNUM cell from mBillList. Only the in-memory list
                // changes, not the local table.
                adapter.addHeader(DefHeader.Index) //
                        .addHeader(DefHeader.DS_BOXNUM, Properties.build().setWidth(220)) //
                        .addHeader(DefHeader.YN_TRANS) //
                        .setOnRowLongClickListener(row -> {
                            adapter.setSelectedRow(row);
                            adapter.notifyDataSetChanged();
                            UsDlgSimple.build(root, () -> {
                                mBillList.remove(bill -> {
                                    return StringUtils.equals(bill.CD_BILL, row.cell(DefHeader.DS_BOXNUM).getText());
                                });
                                mListView.reDraw();
                            }) //
                                    .setMsg(R.string.msg_confirm_delete_selected_line) //
                                    .setNegativeButton() //
                                    .show();
                            return true;
                        }) //
                        .isSelectRow(true);
            }

            @Override
            public void onDrawEnd() {
                // Keeps the counter equal to the list size after each redraw, including removals.
                mCountView.setTotal(mBillList.size());
            }

            @Override
            public void displayObject(UsListAdapter adapter, Bill<String> obj) {
                // A bill already drawn keeps its row. A new bill is inserted at row 0 and
                // selected, so the view shows the list in reverse order; onScannerBarcode relies
                // on this when it converts indexes.
                Row row = adapter.row(obj);
                //새로운 자료라면...
                if (row == null) {
                    row = adapter.newRow(0);
                    row.cell(DefHeader.DS_BOXNUM).setText(obj.CD_BILL);
                    row.cell(DefHeader.YN_TRANS).setText(obj.TEMP0);
                    row.setTag(obj);
                    mListView.setSelection(0);
                    mListView.setSelectedRow(row);
                }
                // Transmitted boxes ("Y") get the success background; every other value uses the
                // normal one.
                if (StringUtils.equals(obj.TEMP0, "Y")) {
                    row.setSuccessBackgroundColor();
                } else {
                    row.setNormalBackgroundColor();
                }
            }

            @Override
            public UsList<String> getConvertUidList() {
                // No UID conversion is used for this list, so the convert callback below does
                // nothing.
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> uids) {
            }
        });
        // The box-field button opens a dialog that searches locally saved deliveries by date range
        // and box number, then adds the checked ones to the list.
        mEtBill.setOnButtonClickListener(view2 -> {
            UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
                UsDateView dvDelivery;
                UsEditText etBox;

                @Override
                public void onLayoutInflated(UsDlgListView popup, UsListView listView) {
                    dvDelivery = popup.addView(UsDateView.class);
                    dvDelivery.setTitleWeight(0.4f);
                    dvDelivery.setTitle(R.string.common_dt_on_board);
                    dvDelivery.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
                    // The range is preset from DefCommon.getDate(0) to DefCommon.getDate(6).
                    dvDelivery.setDate(DefCommon.getDate(0), DefCommon.getDate(6));
                    etBox = popup.addView(UsEditText.class);
                    etBox.setTitleWeight(0.4f);
                    etBox.setTitle(R.string.common_no_box);
                    etBox.useSideButton(true);
                    etBox.setOnButtonClickListener(view -> {
                        // The search runs only from the box field's side button.
                        search(listView);
                    });
                    listView.setAdapter(adapter -> {
                        adapter.addHeader(DefHeader.Check) //
                                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_no_box).setWidth(210)) //
                                .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_on_board).setWidth(90)) //
                                .addHeader(DefHeader.DT_WORK) //
                                .addHeader(DefHeader.YN_TRANS);
                    });
                }

                @Override
                public void onPositiveBtnClick(UsListView listView) {
                    // Adds each checked box not already listed, taking its flag from the YN_TRANS
                    // column; a box added as "Y" later blocks saving. It beeps and redraws even
                    // when every checked box was already listed, and shows a toast if nothing was
                    // checked.
                    RowList checkedRow = listView.getCheckedRow();
                    if (checkedRow != null && checkedRow.size() > 0) {
                        for (Row row : checkedRow) {
                            String cdBill = row.cell(DefHeader.CD_BILL).getText();
                            if (mBillList.find(bill -> StringUtils.equals(bill.CD_BILL, cdBill)) == null) {
                                Bill<String> bill = new Bill<>();
                                bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
                                bill.CD_BILL = cdBill;
                                bill.TEMP0 = row.cell(DefHeader.YN_TRANS).getText();
                                mBillList.add(bill);
                            }
                        }
                        ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                        mListView.reDraw();
                    } else {
                        UsToast.show(root, R.string.msg_no_selected);
                    }
                }

                // Clears the results before querying by the range and box number, then maps
                // DT_DELIVERY to DT_BILL and CD_PREENTBILL to CD_BILL so onPositiveBtnClick can
                // read them.
                private void search(UsListView listView) {
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                        @Override
                        protected void onPreExecute() {
                            listView.clear();
                        }

                        @Override
                        public JsonArray doInBackground() throws UsRetrofit.ResponseException {
                            String dtFrom = dvDelivery.getFromDateText();
                            String dtTo = dvDelivery.getToDateText();
                            String noBox = etBox.getText();
                            return StaticQueryService.FACT_DDP.searchList(dtFrom, dtTo, noBox).execute();
                        }

                        @Override
                        protected void onPostExecute(JsonArray jaAry) {
                            if (jaAry != null && jaAry.size() > 0) {
                                for (JsonElement je : jaAry) {
                                    Row row = listView.newRow();
                                    row.cell(DefHeader.DT_BILL).setText(je, "DT_DELIVERY");
                                    row.cell(DefHeader.CD_BILL).setText(je, "CD_PREENTBILL");
                                    row.cell(DefHeader.DT_WORK).setText(je, "DT_WORK");
                                    row.cell(DefHeader.YN_TRANS).setText(je, "YN_TRANS");
                                }
                                listView.notifyDataSetChanged();
                            } else {
                                UsToast.show(root, R.string.msg_empty_found);
                            }
                        }
                    });
                }
            }).setTitle(root.getString(R.string.common_deli) + " " + root.getString(R.string.common_list)) //
                    .setNegativeButton() //
                    .show();
        });
        onCustomerDepartChanged();
    }

    /**
     * Compares the picked date with today, both parsed the same way. before() is strict, so today
     * itself counts as valid and only earlier days fail.
     */
    private boolean validateDate(String date) {
        //저장일은 오늘 이전 날짜를 선택하지 못하도록 한다.
        Date select = DefCommon.parseDate(CDS.Type.CODE, date);
        Date today = DefCommon.parseDate(CDS.Type.CODE, DefCommon.getTodayDate("yyyyMMdd"));
        return !(select.before(today));
    }

    /**
     * An empty list is reported first, then any box already transmitted; only when both checks
     * pass does save run.
     */
    private void validateSave() {
        String msg = StringUtils.EMPTY;
        if (mBillList.size() == 0) {
            msg = root.getString(R.string.msg_no_work);
        } else if (mBillList.contains(obj -> {
            return StringUtils.equals(obj.TEMP0, "Y");
        })) {
            msg = root.getString(R.string.msg_contains_transed_box);
        }
        if (!StringUtils.isBlank(msg)) {
            UsToast.show(root, msg);
        } else {
            save();
        }
    }

    @Override
    protected void restoreState(JsonObject savedInstance) {

    }

    @Override
    protected boolean saveState(JsonObject outState) {
        return false;
    }


    /**
     * Saves only entries whose flag is "N", with a progress count equal to their number.
     */
    private void save() {
        UsList<Bill<String>> saveList = mBillList.findAll(bill -> StringUtils.equals(bill.TEMP0, "N"));
        final int total = saveList.size();
        UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_notify_storing_data), total);
        asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
            int masterInserted = 0;

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                String date = mDvBill.getDateText();
                String work = DefCommon.getTodayDate("yyyyMMdd");
                for (Bill<String> row : saveList) {
                    // Each box's existing row is deleted before the insert, so saving a box again
                    // replaces its record, delivery date and work date.
                    StaticQueryService.FACT_DDP.deleteDdpMaster(row.CD_BILL).execute();
                    masterInserted = StaticQueryService.FACT_DDP.insertDdpMaster(insert -> insert.newRow() //
                            .ignoreUnique() //
                            .add("CD_PREENTBILL", row.CD_BILL) //
                            .add("DT_DELIVERY", date) //
                            .add("DT_WORK", work) //
                            .insert()).execute();
                    // Success means every entry advanced the progress. If the save list is empty,
                    // total and progress are both 0, so the result is still true.
                    asyncProgress.incrementProgress();
                }
                return total == asyncProgress.getProgress();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // After a successful save, the positive button opens the data-transfer screen and
                // the negative button resets this form.
                if (success != null && success) {
                    UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener() {
                                @Override
                                public void onPositiveBtnClick() {
                                    root.replaceFragment(DefSub.CMN_DATA_TRANS);
                                }

                                @Override
                                public void onNegativeBtnClick() {
                                    onCustomerDepartChanged();
                                }
                            }) //
                            .setNegativeButton() //
                            .setTitle(R.string.text_notice) //
                            .setMsg(R.string.msg_success_save_move_want_trans) //
                            .show();
                } else {
                    UsToast.show(root, R.string.msg_save_failed);
                }
            }
        });
    }

    /**
     * Deletes the local row of every listed box, whatever its flag. doInBackground always returns
     * true, so the toast and reset follow unless an exception is thrown.
     */
    private void delete() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws UsRetrofit.ResponseException {
                for (Bill<String> row : mBillList) {
                    StaticQueryService.FACT_DDP.deleteDdpMaster(row.CD_BILL).execute();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success != null && success) {
                    UsToast.show(root, R.string.msg_deleted);
                    onCustomerDepartChanged();
                }
            }
        });
    }

    @Override
    public void onScannerBarcode(String barcode) {
        String msg = StringUtils.EMPTY;
        // A barcode with dashes must split into exactly five parts, and only the part before the
        // first dash is kept as the box number.
        if (StringUtils.contains(barcode, "-")) {
            String[] split = barcode.split("-");
            if (split.length != 5) {
                UsToast.show(root, R.string.msg_invalidate_barcode);
                return;
            }
            barcode = StringUtils.split(barcode, "-")[0];
        }
        // Length rules by first letter: A needs 25 characters, S 19, and M 19, or 20 when the
        // current depart is "ST". Any other first letter is invalid. For example, an M code of
        // length 20 passes only under "ST".
        if ((StringUtils.startsWith(barcode, "A") && StringUtils.length(barcode) != 25) //
                || StringUtils.startsWith(barcode, "S") && StringUtils.length(barcode) != 19) {
            msg = root.getString(R.string.msg_wrong_assort_or_solid_box);
        } else if (StringUtils.startsWith(barcode, "M") && (!StringUtils.equals(DefSetting.CD_DEPART, "ST") && StringUtils.length(barcode) != 19 //
                || StringUtils.equals(DefSetting.CD_DEPART, "ST") && StringUtils.length(barcode) != 20)) {
            msg = root.getString(R.string.msg_wrong_mix_box);
        } else if (!StringUtils.startsWithAny(barcode, "A", "S", "M")) {
            msg = root.getString(R.string.msg_invalidate_barcode);
        }
        if (!StringUtils.isBlank(msg)) {
            UsToast.show(root, msg);
            return;
        }

        //중복스캔은 패스
        final String finalBarcode = barcode;
        // For a duplicate, position is the box's index counted from the front of mBillList. Rows
        // are drawn newest first, so the row index is size - 1 - position; a duplicate at index 1
        // of 4 boxes selects row 2.
        if (mBillList.find(bill -> StringUtils.equals(bill.CD_BILL, finalBarcode)) != null) {
            int position = 0;
            UsToast.show(root, R.string.msg_already_scanned_box);
            for (Bill<String> item : mBillList) {
                if (StringUtils.equals(item.CD_BILL, barcode)) {
                    break;
                }
                ++position;
            }
            mListView.setSelectedRow(mBillList.size() - 1 - position);
        } else {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                @Override
                public JsonArray doInBackground() throws UsRetrofit.ResponseException {
                    // Looks the box up in the local table to learn whether it was already
                    // transmitted.
                    return StaticQueryService.FACT_DDP.searchBox(finalBarcode).execute();
                }

                @Override
                public boolean onException(Context context, Exception exception) {
                    // A missing local table returns true here instead of going to the default
                    // exception handling.
                    if (exception instanceof NoSuchTableException) {
                        return true;
                    }
                    return super.onException(context, exception);
                }

                @Override
                protected void onPostExecute(JsonArray jaBill) {
                    // A box not found locally is added as "N"; otherwise the first matching row's
                    // YN_TRANS is used. The bill takes the date currently in the delivery picker.
                    String YN_TRANS = "N";
                    if (jaBill != null && jaBill.size() > 0) {
                        YN_TRANS = DefRest.getString(jaBill.get(0), "YN_TRANS");
                    }
                    Bill<String> bill = new Bill<>(mDvBill.getDateText(), finalBarcode);
                    bill.TEMP0 = YN_TRANS;
                    mBillList.add(bill);
                    mListView.displayObject(bill);
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                }
            });
        }
    }


    @Override
    public int getWorkNameRes() {
        // Title resource for this work screen.
        return R.string.fact_ddp_delivery;
    }
}

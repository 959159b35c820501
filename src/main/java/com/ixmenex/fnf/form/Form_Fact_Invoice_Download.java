/*
 * Lets the user search invoices or ASNs by date range and download flag, pick rows, and copy the
 * chosen documents into local tables. The radio group picks which of two list adapters is shown
 * and which server calls search and download use, and both types follow the same chain. Search
 * refills mInvoiceList or mAsnList and redraws. Download sends the checked rows' models, then
 * applyDownload or applyAsnDownload inserts the returned info, master and detail rows locally
 * while recording inserted masters in a rollback list. Once every row has been stepped through,
 * the server is told of success; if the local step or that report fails, the recorded rows are
 * deleted again.
 */
package com.ixmenex.fnf.form;

import android.graphics.Color;
import android.view.View;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.AsnDetail;
import com.ixmenex.fnf.webservice.model.AsnDownModel;
import com.ixmenex.fnf.webservice.model.AsnDownloadResult;
import com.ixmenex.fnf.webservice.model.AsnMaster;
import com.ixmenex.fnf.webservice.model.InvoiceDetail;
import com.ixmenex.fnf.webservice.model.InvoiceDownModel;
import com.ixmenex.fnf.webservice.model.InvoiceDownloadResult;
import com.ixmenex.fnf.webservice.model.InvoiceMaster;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * 송장 & ASN 다운로드
 */
@LayoutById(R.layout.form_fact_invoice_download)
public class Form_Fact_Invoice_Download extends AbstAnnotationSubMenuFragment implements ConfirmCloseable {

    /**
     * The from and to texts of this date range bound both list queries, while the spinner below
     * supplies the download-history filter.
     */
    @ViewById(R.id.dvDate) private UsDateView mDvDate;
    @ViewById(R.id.spnDownHistory) private UsSpinner mSpnDownHistory;
    /**
     * Its checked id is also the key of the adapter shown, because the adapters are registered
     * under R.id.rb_tp_invoice and R.id.rb_tp_asn.
     */
    @ViewById(R.id.rg_type) private UsRadioGroup mRgType;

    @ViewById(R.id.listView) private UsListView mListView;

    /**
     * Backing lists for the two adapters: search clears and refills them, and onReDrawAll draws
     * from them.
     */
    private UsList<InvoiceDownModel> mInvoiceList = new UsList<>();
    private UsList<AsnDownModel> mAsnList = new UsList<>();

    @Override
    protected void onCustomerDepartChanged() { }

    @Override
    public Collection getCollection() {
        // Returns the invoice list whichever type is selected; the same list is handed to
        // setBottomButtonToClose.
        return mInvoiceList;
    }

    @Override
    protected void onAfterViews(View fragmentView) {
        super.onAfterViews(fragmentView);

        // The download button first checks the selection and asks for confirmation before any
        // request is sent.
        setBottomButton(R.string.btn_search, v -> search());
        setBottomButton(R.string.btn_download, v -> checkDownload());

        setBottomButtonToClose(mInvoiceList);

        // Spinner codes are ALL, N and Y; search turns ALL into an empty close filter and sends N
        // or Y as is.
        mSpnDownHistory.add(new CDS("ALL", getString(R.string.text_row_filter_all)));
        // CODE=NAME 같은 값
        mSpnDownHistory.add(new CDS("N", "N"));
        mSpnDownHistory.add(new CDS("Y", "Y"));
        // Index 0 selects ALL as the starting filter.
        mSpnDownHistory.set(0);

        // Switching type only swaps the adapter; neither list is cleared or fetched again until
        // the next search.
        mRgType.setOnCheckedChangeListener((group, checkedId) -> mListView.changeAdapter(checkedId));
        mListView.setHeaderMultiLine(true);
        mListView.setAdapter(R.id.rb_tp_invoice, new UsListView.OnCollectionAdapterInitialize<InvoiceDownModel>(mInvoiceList) {

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Check, Properties.build()
                        .setRelativeCheckBoxCheckedListener((row, isChecked) -> {
                            if (isChecked && StringUtils.equals(row.cell(DefHeader.TP_STATUS).getText(), "CLOSED")) { // 마감된 건은 선택 해제
                                row.cell(DefHeader.Check).setText("F");
                            }
                        }))
                        .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.text_invoice_number).setWidth(190))
                        .addHeader(DefHeader.TP_STATUS, Properties.build().setVisible(false))
                        .addHeader(DefHeader.DT_TARGET, Properties.build().setTitleRes(R.string.text_invoice_create_date))
                        .addHeader(DefHeader.DS_BOXINFO, Properties.build().setTitleRes(R.string.text_invoice_download_history));
            }

            @Override
            public void displayObject(UsListAdapter adapter, InvoiceDownModel data) {
                // A row is added only when the model has none yet, so onReDrawAll can offer every
                // list entry without duplicating rows.
                if (adapter.row(data) == null) {
                    Row row = adapter.newRow();

                    row.cell(DefHeader.CD_TARGET).setText(data.IV_NO);
                    // Only YN_CLOSE equal to Y counts as closed; N, null or any other value shows
                    // OPEN in black.
                    boolean closed = StringUtils.equals(data.YN_CLOSE, "Y");
                    row.cell(DefHeader.TP_STATUS).setText(closed ? "CLOSED" : "OPEN");
                    row.cell(DefHeader.TP_STATUS).setColor(closed ? Color.RED : Color.BLACK);
                    if (closed) { // 이미 마감된 건은 마감여부 처리 불가능
                        row.cell(DefHeader.Check).getProperties().setEnable(false);
                    }

                    row.cell(DefHeader.DT_TARGET).setText(data.IV_DATE);
                    // The download-history column shows the raw YN_DOWNLOAD flag from the server.
                    row.cell(DefHeader.DS_BOXINFO).setText(data.YN_DOWNLOAD);
                    // This tag is what download later collects from the checked rows to build its
                    // request.
                    row.setTag(data);
                }
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                super.onReDrawAll(adapter);
                // After the superclass redraw, every entry of mInvoiceList is offered to
                // displayObject, which skips entries that already have a row.
                for (InvoiceDownModel model : mInvoiceList) {
                    displayObject(adapter, model);
                }
            }

            @Override
            public UsList<String> getConvertUidList() { return null; }
            @Override
            public void onCallbackConvertAction(UsList convertList) { }
        });

        // Same columns and closed-row rules as the invoice adapter, reading ASN_NO, ASN_DATE and
        // the ASN titles.
        mListView.addAdapter(R.id.rb_tp_asn, new UsListView.OnCollectionAdapterInitialize<AsnDownModel>(mAsnList) {

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Check, Properties.build()
                        .setRelativeCheckBoxCheckedListener((row, isChecked) -> {
                            if (isChecked && StringUtils.equals(row.cell(DefHeader.TP_STATUS).getText(), "CLOSED")) { // 마감된 건은 선택 해제
                                row.cell(DefHeader.Check).setText("F");
                            }
                        }))
                        .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.text_asn_number).setWidth(190))
                        .addHeader(DefHeader.TP_STATUS, Properties.build().setVisible(false))
                        .addHeader(DefHeader.DT_TARGET, Properties.build().setTitleRes(R.string.text_asn_create_date))
                        .addHeader(DefHeader.DS_BOXINFO, Properties.build().setTitleRes(R.string.text_asn_download_history));
            }

            @Override
            public void displayObject(UsListAdapter adapter, AsnDownModel data) {
                if (adapter.row(data) == null) {
                    Row row = adapter.newRow();

                    row.cell(DefHeader.CD_TARGET).setText(data.ASN_NO);
                    boolean closed = StringUtils.equals(data.YN_CLOSE, "Y");
                    row.cell(DefHeader.TP_STATUS).setText(closed ? "CLOSED" : "OPEN");
                    row.cell(DefHeader.TP_STATUS).setColor(closed ? Color.RED : Color.BLACK);
                    if (closed) { // 이미 마감된 건은 마감여부 처리 불가능
                        row.cell(DefHeader.Check).getProperties().setEnable(false);
                    }
                    row.cell(DefHeader.DT_TARGET).setText(data.ASN_DATE);
                    row.cell(DefHeader.DS_BOXINFO).setText(data.YN_DOWNLOAD);
                    row.setTag(data);
                }
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                super.onReDrawAll(adapter);
                for (AsnDownModel model : mAsnList) {
                    displayObject(adapter, model);
                }
            }

            @Override
            public UsList<String> getConvertUidList() { return null; }
            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertList) { }
        });
    }

    @Override
    protected boolean saveState(JsonObject state) { return false; }
    @Override
    protected void restoreState(JsonObject state) { }

    private void search() {
        // The Boolean result decides whether onPostExecute redraws; it is false unless the server
        // applied the request.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

            @Override
            protected void onPreExecute() {
                // Both lists and the view are cleared before the request, so a failed or refused
                // search leaves an empty list rather than the previous results.
                mInvoiceList.clear();
                mAsnList.clear();
                mListView.clear();
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Stays false when the HTTP call is not successful; otherwise it takes the
                // server's YN_APPLY flag.
                Boolean result = false;
                // Example: with the spinner on ALL an empty close filter is sent; with N selected,
                // N is sent.
                String ynClose = mSpnDownHistory.getSelectedCDS().getCode();

                if (mRgType.getCheckedId() == R.id.rb_tp_invoice) {
                    // Arguments are the from date, the to date, a third filter, and the close
                    // filter mapped from ynClose.
                    Response<Apply<UsList<InvoiceDownModel>>> response = Rest.USUNG_FACT.fact_invoice_list(mDvDate.getFromDateText(), mDvDate.getToDateText(), StringUtils.equals("ALL", "ALL") ? "" : "ALL", StringUtils.equals(ynClose, "ALL") ? "" : ynClose).execute();
                    if (response.isSuccessful()) {
                        Apply<UsList<InvoiceDownModel>> apply = response.body();
                        // A refusal shows DS_MSG as a toast without sound, and the list stays
                        // empty.
                        if (!apply.YN_APPLY) {
                            toastOrDlgShowWithSound(false, false, apply.DS_MSG);
                        } else {
                            mInvoiceList.addAll(apply.INFO);
                        }
                        result = apply.YN_APPLY;
                    } else {
                        // A non-successful response shows its error body and leaves result false.
                        UsToast.showErrorBody(root, response);
                    }
                } else if (mRgType.getCheckedId() == R.id.rb_tp_asn) { // ASN 일경우
                    // Mirrors the invoice branch with the ASN endpoint; any other checked id sends
                    // nothing and returns false.
                    Response<Apply<UsList<AsnDownModel>>> response = Rest.USUNG_FACT.fact_asn_list(mDvDate.getFromDateText(), mDvDate.getToDateText(), StringUtils.equals("ALL", "ALL") ? "" : "ALL", StringUtils.equals(ynClose, "ALL") ? "" : ynClose).execute();
                    if (response.isSuccessful()) {
                        Apply<UsList<AsnDownModel>> apply = response.body();
                        if (!apply.YN_APPLY) {
                            toastOrDlgShowWithSound(false, false, apply.DS_MSG);
                        } else {
                            mAsnList.addAll(apply.INFO);
                        }
                        result = apply.YN_APPLY;
                    } else {
                        UsToast.showErrorBody(root, response);
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Redraw only on success; otherwise the view stays as cleared in onPreExecute.
                if (result != null && result) {
                    mListView.reDraw();
                }
            }
        });
    }

    private void checkDownload() {
        // Rows come from the adapter currently shown, so their tags hold InvoiceDownModel or
        // AsnDownModel depending on the type.
        RowList rowList = mListView.getCheckedRow();
        if (rowList.size() == 0) {
            // An empty selection plays the fail sound and shows a toast; no dialog is opened.
            toastOrDlgShowWithSound(true, false, getString(R.string.msg_no_selected));
        } else {
            // download runs from the dialog listener with the row list captured here.
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> download(rowList))
                    .setNegativeButton()
                    .setTitle(R.string.text_notice)
                    .setMsg(R.string.msg_selected_items_download)
                    .show();
        }
    }

    private void download(RowList rowList) {
        // The type is read again when the dialog is confirmed, and the tag casts below rely on it
        // still matching the type of the captured rows.
        if (mRgType.getCheckedId() == R.id.rb_tp_invoice) { // 송장 다운로드
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                // The request is the distinct tag models of the checked rows, built when this
                // callback object is created.
                final UsList<InvoiceDownModel> request = rowList.distinct(row -> (InvoiceDownModel) row.getTag());

                // Set in doInBackground and read in onPostExecute; it stays null when the server
                // refuses.
                InvoiceDownloadResult downloadData;

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    boolean result = false;

                    Response<Apply<InvoiceDownloadResult>> response = Rest.USUNG_FACT.fact_invoice_download(request).execute();
                    if (response.isSuccessful()) {

                        Apply<InvoiceDownloadResult> apply = response.body();
                        if (!apply.YN_APPLY) {
                            // Server refusals are shown in a dialog here, unlike the toasts used
                            // by search.
                            toastOrDlgShowWithSound(false, true, apply.DS_MSG);
                        } else {
                            downloadData = apply.INFO;
                        }
                        result = apply.YN_APPLY;

                    } else {
                        UsToast.showErrorBody(root, response);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        // Local writes start only when the server returned download info; a null
                        // downloadInfo ends the flow without a message.
                        if (downloadData != null && downloadData.downloadInfo != null) {
                            applyDownload(request, downloadData);
                        }
                    }
                }
            });
        } else if (mRgType.getCheckedId() == R.id.rb_tp_asn) { // ASN 다운로드
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                // Mirrors the invoice branch with the ASN endpoint, ending in applyAsnDownload.
                final UsList<AsnDownModel> request = rowList.distinct(row -> (AsnDownModel) row.getTag());

                AsnDownloadResult downloadData;

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    boolean result = false;

                    Response<Apply<AsnDownloadResult>> response = Rest.USUNG_FACT.fact_asn_download(request).execute();
                    if (response.isSuccessful()) {

                        Apply<AsnDownloadResult> apply = response.body();
                        if (!apply.YN_APPLY) {
                            toastOrDlgShowWithSound(false, true, apply.DS_MSG);
                        } else {
                            downloadData = apply.INFO;
                        }
                        result = apply.YN_APPLY;

                    } else {
                        UsToast.showErrorBody(root, response);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        if (downloadData != null && downloadData.downloadInfo != null) {
                            applyAsnDownload(request, downloadData);
                        }
                    }
                }
            });
        }
    }

    private void applyDownload(final UsList<InvoiceDownModel> request, final InvoiceDownloadResult downloadData) {
        // The progress total counts one step per info row and one per detail row, none per master.
        // Example: 2 info rows and masters with 3 and 0 details give 2 + 3 = 5. Every master's
        // DETAILS must be non-null here and in the loop below.
        final int totalCount = downloadData.downloadInfo.size()
                + (downloadData.masters != null ? downloadData.masters.sum(m -> m.DETAILS.size()) : 0);

        // Filled during the master loop and handed on to either successHistoryUpdate or
        // rollbackDownloadData.
        final UsList<InvoiceMaster> rollbackList = new UsList<>();
        UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_downloading), totalCount);
        asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // One yyyyMMdd date stamps every row of this download and is also the value
                // written by the update path.
                final String todayDate = DefCommon.getTodayDate("yyyyMMdd");
                for (InvoiceDownModel model : downloadData.downloadInfo) {
                    // An insert returning -1 takes the update path instead, setting today's
                    // DT_DOWNLOAD on the row matched by IV_DATE and IV_NO. Info rows are never
                    // added to rollbackList.
                    if (StaticQueryService.FACT_INVOICE.insertInvoiceInfo(param -> param.newRow().ignoreUnique()
                            .add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
                            .add("SYS_ID", model.SYS_ID)
                            .add("IV_DATE", model.IV_DATE)
                            .add("IV_NO", model.IV_NO)
                            .add("DT_DOWNLOAD", todayDate)
                            .add("YN_CLOSE", model.YN_CLOSE)
                            .insert()).execute() == -1) {
                        StaticQueryService.FACT_INVOICE.updateDownloadInfoDate(todayDate,
                                model.IV_DATE, model.IV_NO).execute();
                    }
                    // Counted whether the insert or the update ran.
                    asyncProgress.incrementProgress();
                }

                // Masters may be absent; then only info rows are written and totalCount holds just
                // their count.
                if (downloadData.masters != null) {
                    InvoiceMaster rollbackMaster;
                    for (InvoiceMaster m : downloadData.masters) {
                        // A master whose insert does not return -1 is copied into rollbackList. A
                        // master whose insert returns -1 is not tracked for rollback, and
                        // neither are its details.
                        rollbackMaster = StaticQueryService.FACT_INVOICE.insertInvoiceMaster(param -> param.newRow().ignoreUnique()
                                .add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
                                .add("SYS_ID", m.SYS_ID)
                                .add("IV_DATE", m.IV_DATE)
                                .add("IV_NO", m.IV_NO)
                                .add("CD_IV_GROUPNO", m.CD_IV_GROUPNO)
                                .add("DT_DOWNLOAD", todayDate)
                                .add("YN_CLOSE", m.YN_CLOSE)
                                .add("YN_TRANS", m.DETAILS.size() > 0 ? "Y" : "N") // 상세가 없으면 N
                                .insert()).execute() != -1 ? new InvoiceMaster(m) : null;

                        if (rollbackMaster != null) {
                            rollbackList.add(rollbackMaster);
                        }

                        // Each detail is inserted whether or not its master insert returned -1;
                        // only the rollback copy depends on the master.
                        for (InvoiceDetail d : m.DETAILS) {
                            if (StaticQueryService.FACT_INVOICE.insertInvoiceDetail(param -> param.newRow().ignoreUnique()
                                    .add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
                                    .add("SYS_ID", m.SYS_ID)
                                    .add("IV_DATE", m.IV_DATE)
                                    .add("IV_NO", m.IV_NO)
                                    .add("CD_IV_GROUPNO", m.CD_IV_GROUPNO)
                                    .add("DT_PREENT", d.DT_PREENT)
                                    .add("CD_PREENTBILL", d.CD_PREENTBILL)
                                    .insert()).execute() != -1 && rollbackMaster != null) {
                                // A rollback copy gets a DETAILS list only when one of its detail
                                // inserts does not return -1. Rollback code must therefore treat a null
                                // DETAILS as zero details.
                                if (rollbackMaster.DETAILS == null) {
                                    rollbackMaster.DETAILS = new UsList<>();
                                }
                                rollbackMaster.DETAILS.add(new InvoiceDetail(d));
                            }
                            // Every detail advances progress, whether or not its insert returned
                            // -1.
                            asyncProgress.incrementProgress();
                        }
                    }
                }

                // Success means the progress count reached totalCount, which happens when both
                // loops run to their end; in the example above, five increments give true.
                return (totalCount == asyncProgress.getProgress()) ? true : false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // On success the server is told which models were downloaded; otherwise the
                // failure toast is shown and the tracked rows are deleted.
                if (success != null && success) {
                    successHistoryUpdate(request, rollbackList);
                } else {
                    toastOrDlgShowWithSound(false, false, getString(R.string.msg_failed_download));
                    rollbackDownloadData(rollbackList);
                }
            }
        });
    }

    private void successHistoryUpdate(final UsList<InvoiceDownModel> request, final UsList<InvoiceMaster> rollbackList) {
        // Reports the downloaded request to the server; the local rows stay only if the server
        // accepts.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            protected void onPreExecute() {
                toastOrDlgShowWithSound(false, false, getString(R.string.msg_being_relected_server));
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                boolean result = false;

                Response<Apply<UsList<InvoiceDownModel>>> response = Rest.USUNG_FACT.fact_invoice_downloadSuccess(request).execute();
                if (response.isSuccessful()) {
                    Apply<UsList<InvoiceDownModel>> apply = response.body();
                    // A refusal shows DS_MSG; the list returned in INFO is not used.
                    if (!apply.YN_APPLY) {
                        toastOrDlgShowWithSound(false, false, apply.DS_MSG);
                    }
                    result = apply.YN_APPLY;
                } else {
                    UsToast.showErrorBody(root, response);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result != null && result) {
                    toastOrDlgShowWithSound(false, false, getString(R.string.msg_download_completed));
                } else {
                    // Both a refusal and a non-successful HTTP response fall here and undo the
                    // local inserts.
                    rollbackDownloadData(rollbackList);
                }
            }
        });
    }

    private void rollbackDownloadData(UsList<InvoiceMaster> rollbackList) {
        // An empty rollback list does nothing, not even open a progress dialog.
        if (rollbackList.size() > 0) {
            int totalCount = rollbackList.size();
            // The total is one per master plus one per tracked detail, matching the increments
            // below. Example: masters with 2 details and with null DETAILS give 2 + 2 + 0 = 4.
            totalCount += rollbackList.sum(m -> m.DETAILS == null ? 0 : m.DETAILS.size());

            UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_canceling_reflected_data), totalCount);
            asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    for (InvoiceMaster m : rollbackList) {
                        // Each master's keys first delete the info row with the same SYS_ID,
                        // IV_DATE and IV_NO; this counts as the master's step.
                        StaticQueryService.FACT_INVOICE.deleteInvoiceInfo(DefSetting.CD_CUSTOMER, m.SYS_ID, m.IV_DATE, m.IV_NO).execute();
                        asyncProgress.incrementProgress();
                        // The master row and its details are deleted only when a detail was
                        // tracked; a master copy with null DETAILS gets only the info delete.
                        if (m.DETAILS != null) {
                            StaticQueryService.FACT_INVOICE.deleteInvoiceMaster(DefSetting.CD_CUSTOMER, m.SYS_ID, m.IV_DATE, m.IV_NO, m.CD_IV_GROUPNO).execute();
                            for (InvoiceDetail d : m.DETAILS) {
                                StaticQueryService.FACT_INVOICE.deleteInvoiceDetail(DefSetting.CD_CUSTOMER, m.SYS_ID, m.IV_DATE, m.IV_NO, m.CD_IV_GROUPNO, d.CD_PREENTBILL).execute();
                                asyncProgress.incrementProgress();
                            }
                        }
                    }

                    // Always returns true; the values returned by the delete calls are ignored.
                    return true;
                }
            });
        }
    }

    private void applyAsnDownload(final UsList<AsnDownModel> request, final AsnDownloadResult downloadData) {
        // Counted the same way as in applyDownload: one step per info row plus one per detail.
        final int totalCount = downloadData.downloadInfo.size()
                + (downloadData.masters != null ? downloadData.masters.sum(m -> m.DETAILS.size()) : 0);

        final UsList<AsnMaster> rollbackList = new UsList<>();
        UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_downloading), totalCount);
        asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                final String todayDate = DefCommon.getTodayDate("yyyyMMdd");
                // ASN info rows also carry ASN_NO_BIZ, the country, factory and warehouse codes,
                // and both dates. A -1 insert updates DT_DOWNLOAD for the row matching ASN_DATE
                // and ASN_NO.
                for (AsnDownModel model : downloadData.downloadInfo) {
                    if (StaticQueryService.FACT_ASN.insertAsnInfo(param -> param.newRow().ignoreUnique()
                            .add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
                            .add("SYS_ID", model.SYS_ID)
                            .add("ASN_DATE", model.ASN_DATE)
                            .add("ASN_NO", model.ASN_NO)
                            .add("ASN_NO_BIZ", model.ASN_NO_BIZ)
                            .add("YN_CLOSE", model.YN_CLOSE)
                            .add("CTRY_CD", model.CTRY_CD)
                            .add("FACTORY_CD", model.FACTORY_CD)
                            .add("TO_WH_CH", model.TO_WH_CH)
                            .add("ASN_ETD_DATE", model.ASN_ETD_DATE) // 출고
                            .add("GR_SCH_DATE", model.GR_SCH_DATE) // 입고
                            .add("DT_DOWNLOAD", todayDate)
                            .insert()).execute() == -1) {
                        StaticQueryService.FACT_ASN.updateDownloadInfoDate(todayDate,
                                model.ASN_DATE, model.ASN_NO).execute();
                    }
                    asyncProgress.incrementProgress();
                }

                if (downloadData.masters != null) {
                    AsnMaster rollbackMaster;
                    for (AsnMaster m : downloadData.masters) {
                        // As with invoices, only masters whose insert does not return -1 are
                        // copied into rollbackList.
                        rollbackMaster = StaticQueryService.FACT_ASN.insertAsnMaster(param -> param.newRow().ignoreUnique()
                                .add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
                                .add("SYS_ID", m.SYS_ID)
                                .add("ASN_DATE", m.ASN_DATE)
                                .add("ASN_NO", m.ASN_NO)
                                .add("CD_ASN_GROUPNO", m.CD_ASN_GROUPNO)
                                .add("ASN_NO_BIZ", m.ASN_NO_BIZ)
                                .add("YN_CLOSE", m.YN_CLOSE)
                                .add("CTRY_CD", m.CTRY_CD) // 국가코드
                                .add("FACTORY_CD", m.FACTORY_CD) // 공장코드
                                .add("TO_WH_CH", m.TO_WH_CH)
                                .add("ASN_ETD_DATE", m.ASN_ETD_DATE) // 출고
                                .add("GR_SCH_DATE", m.GR_SCH_DATE) // 입고
                                .add("DT_DOWNLOAD", todayDate)
                                .add("YN_TRANS", m.DETAILS.size() > 0 ? "Y" : "N") // 상세가 없으면 N
                                .insert()).execute() != -1 ? new AsnMaster(m) : null;

                        if (rollbackMaster != null) {
                            rollbackList.add(rollbackMaster);
                        }

                        // As for invoices, details are inserted even when the master insert
                        // returned -1, and they are tracked only when it did not.
                        for (AsnDetail d : m.DETAILS) {
                            if (StaticQueryService.FACT_ASN.insertAsnDetail(param -> param.newRow().ignoreUnique()
                                    .add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
                                    .add("SYS_ID", m.SYS_ID)
                                    .add("ASN_DATE", m.ASN_DATE)
                                    .add("ASN_NO", m.ASN_NO)
                                    .add("CD_ASN_GROUPNO", m.CD_ASN_GROUPNO)
                                    .add("DT_PREENT", d.DT_PREENT)
                                    .add("CD_PREENTBILL", d.CD_PREENTBILL)
                                    .insert()).execute() != -1 && rollbackMaster != null) {
                                if (rollbackMaster.DETAILS == null) {
                                    rollbackMaster.DETAILS = new UsList<>();
                                }
                                rollbackMaster.DETAILS.add(new AsnDetail(d));
                            }
                            asyncProgress.incrementProgress();
                        }
                    }
                }

                // True only when every info row and every detail has been stepped through.
                return (totalCount == asyncProgress.getProgress()) ? true : false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Success goes on to the server report; failure shows the message and deletes the
                // tracked ASN rows.
                if (success != null && success) {
                    successAsnHistoryUpdate(request, rollbackList);
                } else {
                    toastOrDlgShowWithSound(false, false, getString(R.string.msg_failed_download));
                    rollbackAsnDownloadData(rollbackList);
                }
            }
        });
    }

    private void successAsnHistoryUpdate(final UsList<AsnDownModel> request, final UsList<AsnMaster> rollbackList) {
        // ASN counterpart of successHistoryUpdate, reporting through fact_asn_downloadSuccess.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            protected void onPreExecute() {
                toastOrDlgShowWithSound(false, false, getString(R.string.msg_being_relected_server));
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                boolean result = false;

                Response<Apply<UsList<AsnDownModel>>> response = Rest.USUNG_FACT.fact_asn_downloadSuccess(request).execute();
                if (response.isSuccessful()) {
                    Apply<UsList<AsnDownModel>> apply = response.body();
                    if (!apply.YN_APPLY) {
                        toastOrDlgShowWithSound(false, false, apply.DS_MSG);
                    }
                    result = apply.YN_APPLY;
                } else {
                    UsToast.showErrorBody(root, response);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result != null && result) {
                    toastOrDlgShowWithSound(false, false, getString(R.string.msg_download_completed));
                } else {
                    // Undoes the local ASN inserts on a refusal or a non-successful response.
                    rollbackAsnDownloadData(rollbackList);
                }
            }
        });
    }

    private void rollbackAsnDownloadData(UsList<AsnMaster> rollbackList) {
        if (rollbackList.size() > 0) {
            // Same counting as rollbackDownloadData: one step per master plus one per tracked
            // detail.
            int totalCount = rollbackList.size();
            totalCount += rollbackList.sum(m -> m.DETAILS == null ? 0 : m.DETAILS.size());

            UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_canceling_reflected_data), totalCount);
            asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    for (AsnMaster m : rollbackList) {
                        // The info row is deleted for every tracked master; the master and detail
                        // rows, keyed by CD_ASN_GROUPNO and CD_PREENTBILL, only when DETAILS is
                        // non-null.
                        StaticQueryService.FACT_ASN.deleteAsnInfo(DefSetting.CD_CUSTOMER, m.SYS_ID, m.ASN_DATE, m.ASN_NO).execute();
                        asyncProgress.incrementProgress();
                        if (m.DETAILS != null) {
                            StaticQueryService.FACT_ASN.deleteAsnMaster(DefSetting.CD_CUSTOMER, m.SYS_ID, m.ASN_DATE, m.ASN_NO, m.CD_ASN_GROUPNO).execute();
                            for (AsnDetail d : m.DETAILS) {
                                StaticQueryService.FACT_ASN.deleteAsnDetail(DefSetting.CD_CUSTOMER, m.SYS_ID, m.ASN_DATE, m.ASN_NO, m.CD_ASN_GROUPNO, d.CD_PREENTBILL).execute();
                                asyncProgress.incrementProgress();
                            }
                        }
                    }

                    // Always returns true; the values returned by the delete calls are ignored.
                    return true;
                }
            });
        }
    }

    /**
     * playSound adds the fail sound, and useDialog chooses a dialog over a toast. In this class
     * only the server refusals in download pass true for useDialog, and only the empty-selection
     * message passes true for playSound.
     */
    protected final void toastOrDlgShowWithSound(boolean playSound, boolean useDialog, String msg) {
        if (playSound) {
            // toast 또는 dialog 동시에 fail sound 출력
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }
        if (useDialog) {
            UsDlgSimple.build(root).setMsg(msg).removeNegativeButton().show();
        } else {
            UsToast.show(root, msg);
        }
    }
}

/*
 * Looks up and shows the history of one tag at a time. The scanner is set to single, repeatable
 * reads, and each barcode or RFID read triggers the same REST history query. The query clears the
 * form first, then fills the UID, product and remark fields and adds one list row per history
 * entry.
 */
package com.ixmenex.common.form;

import com.ixmenex.R;
import com.ixmenex.common.app.AbstPageFragment;
import com.ixmenex.common.app.Page;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_RfidHistory;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.connection.AbstScanner;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

@Page(titleRes = R.string.common_insp_single)
@LayoutById(R.layout.form_def_cmn_product_insp_by_single)
public class Form_Def_Cmn_ProductInsp_BySingle extends AbstPageFragment<Form_Def_Cmn_ProductInsp> {

    @ViewById(R.id.et_message)
    protected UsEditText mEtMessage;
    @ViewById(R.id.et_rfid_code)
    protected UsEditText mEtRfidCode;
    @ViewById(R.id.et_product)
    protected UsEditText mEtProduct;
    @ViewById(R.id.us_listView)
    protected UsListView mListView;

    @Override
    public boolean onInitializeScanner(boolean isInit) {
        // Turns off continuous reading and the only-new-tag filter, so the same tag can be read
        // again to repeat a lookup.
        ScannerHelper.SetContinousReading(false);
        ScannerHelper.SetOnlyNewTag(false);
        return true;
    }

    @Override
    public AbstScanner.Filter usingFilter() {
        return ProjectManager.onScannerSettingListener().getDefaultFilter();
    }

    @Override
    protected void onAfterViews() {
        mListView.setAdapter(adp -> adp.addHeader(DefHeader.TEMP0)
                .addHeader(DefHeader.TEMP0, R.string.form_def_cmn_rfiduid_history_inquiry_ds_history, 70)
                .addHeader(DefHeader.DT_BILL, R.string.form_def_cmn_rfiduid_history_inquiry_dt_bill)
                .addHeader(DefHeader.CD_BILL, R.string.form_def_cmn_rfiduid_history_inquiry_cd_bill, 140)
                .addHeader(DefHeader.DS_CUSTOMER, R.string.form_def_cmn_rfiduid_history_inquiry_ds_customer)
                .addHeader(DefHeader.TEMP9, R.string.form_def_cmn_rfiduid_history_inquiry_dm_regist, 160));
    }

    @Override
    public void onInitRootFragment() {
        mRootFrag.setBottomButton(R.string.btn_clear, v -> clear());
        mRootFrag.setBottomButton(R.string.btn_close, v -> root.replaceInitFragment());
    }

    @Override
    protected void clear() {
        mEtRfidCode.setText("");
        mEtProduct.setText("");
        mEtMessage.setText("");
        mListView.clear();
    }

    @Override
    public void onReadBarcode(String barcode) {
        searchRfiduidHistory(barcode);
    }

    @Override
    public boolean onReadRfid(String rfid) {
        searchRfiduidHistory(rfid);
        // Always returns false, since the lookup finishes asynchronously and its outcome is not
        // known here.
        return false;
    }

    protected void searchRfiduidHistory(String rfid) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Sdcs<Uid<Info_Remark<List<Info_RfidHistory>>>>>() {

            @Override
            protected void onPreExecute() {
                // Clearing in onPreExecute removes the previous tag's data even when the new
                // lookup then fails.
                Form_Def_Cmn_ProductInsp_BySingle.this.clear();
            }

            @Override
            public Sdcs<Uid<Info_Remark<List<Info_RfidHistory>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<Sdcs<Uid<Info_Remark<List<Info_RfidHistory>>>>> res = DefRest.RFIDUID.getHistory(rfid).execute();
                if (res.isSuccessful()) {
                    return res.body();
                } else {
                    // An unsuccessful response shows its error body and yields null, which leaves
                    // the cleared form empty and plays the fail sound.
                    UsToast.showErrorBody(root, res);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Sdcs<Uid<Info_Remark<List<Info_RfidHistory>>>> result) {
                ScannerHelper.playSound(result != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);

                if (result != null) {
                    // The UID is shown in its short form; the product and remark come from the
                    // nested Info_Remark.
                    mEtRfidCode.setText(OnRfidUidReplaceListener.replaceShortUid(result.INFO.CD_UID));
                    mEtProduct.setText(result.INFO.INFO.TEMP0);
                    mEtMessage.setText(result.INFO.INFO.DS_REMARK);

                    for (Info_RfidHistory info : result.INFO.INFO.INFO) {
                        Row row = mListView.newRow();
                        row.cell(DefHeader.TEMP0).setText(info.DS_HISTORY);
                        row.cell(DefHeader.DT_BILL).setText(info.DT_BILL);
                        row.cell(DefHeader.CD_BILL).setText(info.CD_BILL);
                        row.cell(DefHeader.DS_CUSTOMER).setText(info.DS_CUSTOMER);
                        row.cell(DefHeader.TEMP9).setText(info.DM_REGISTER);
                    }
                    // Rows are added first and the view is notified once, after the loop.
                    mListView.notifyDataSetChanged();
                }
            }
        });
    }
}

/*
 * Reads RFID tags into a product list, shows one row per tag code, and sends the codes chosen for
 * discard to the server. Each scan passes through onReadRfid into mProductList and then into
 * displayProduct, which adds a row tagged with its code. The discard button gathers the codes of
 * rows not yet marked SUCCESS, asks for confirmation and runs postDiscard. postDiscard resets
 * those rows, posts the codes in the background, then colours each matching row and fills its
 * remark from the server result.
 */
package com.ixmenex.common.form;

import com.ixmenex.R;
import com.ixmenex.common.app.AbstPageFragment;
import com.ixmenex.common.app.Page;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_Null;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.connection.AbstScanner;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

@Page(titleRes = R.string.common_rfid_discard)
@LayoutById(R.layout.form_def_cmn_rfiduid_encode_discard)
public class Form_Def_Cmn_RfiduidEncode_Discard extends AbstPageFragment<Form_Def_Cmn_RfiduidEncode> {

    @ViewById(R.id.us_listView)
    UsListView mListView;
    ProductList<Info_Null> mProductList = new ProductList<>();

    @Override
    public boolean onInitializeScanner(boolean isNf) {
        // Scanning stays on continuously, and the helper is set to report only new tags.
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    public AbstScanner.Filter usingFilter() {
        return ProjectManager.onScannerSettingListener().getDefaultFilter();
    }

    @Override
    public void onInitRootFragment() {
        ((Form_Def_Cmn_RfiduidEncode)mRootFrag).setBottomButtonToClear(() -> (mProductList.size() > 1));
        mRootFrag.setBottomButton(R.string.btn_discard, v -> {
            List<String> codeList = new ArrayList<>();
            // Rows already marked SUCCESS are skipped, so codes discarded earlier are not sent
            // again when the button is pressed a second time.
            for(Row row : mListView.rows()) {
                if(row.getRowStatus() != Row.Status.SUCCESS) {
                    codeList.add((String) row.getTag());
                }
            }
            // With nothing left to send, a toast is shown and no dialog or request follows.
            if(codeList.size() == 0) {
                UsToast.show(root, R.string.msg_trans_target_no);
                return;
            }

            // postDiscard runs only after the user accepts the confirm dialog; the negative button
            // just closes it.
            UsDlgSimple.build(root, () -> postDiscard(codeList))
                .setMsg(R.string.msg_confirm_discard)
                .setNegativeButton()
                .show();
        });
        mRootFrag.setBottomButton(R.string.btn_close, v -> DefStaticDlg.showConfirmClose(root, mProductList, null));
    }


    @Override
    protected void onAfterViews() {
        mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Info_Null>(mProductList) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.CD_PROD)
                    .addHeader(DefHeader.CD_RFIDUID, TextProperties.build().setReplace(new OnRfidUidReplaceListener()))
                    .addHeader(DefHeader.DS_REMARK);
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> prodList) {

            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_Null> product) {
                // A product may carry several codes, and each gets its own row whose tag is the
                // code, so postDiscard can find it again by uid.
                for(String code : product.getCodes()) {
                    // This check prevents duplicate rows: if a product holds codes A and B and A
                    // is already shown, only B gets a new row.
                    if(adapter.row(code) == null) {
                        Row row = adapter.newRow();
                        row.setTag(code);
                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, product));
                        row.cell(DefHeader.CD_RFIDUID).setText(code);
                    }
                }
            }
        });
    }

    protected void postDiscard(List<String> codeList) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<List<Uid<Info_Apply>>>() {
            @Override
            protected void onPreExecute() {
                // Only pending rows lose their colour and remark; SUCCESS rows keep their green
                // state from earlier runs.
                for(Row row : mListView.rows()) {
                    if(row.getRowStatus() != Row.Status.SUCCESS) {
                        row.setNormalBackgroundColor();
                        row.cell(DefHeader.DS_REMARK).setText(null);
                    }
                }
                mListView.notifyDataSetChanged();
            }

            @Override
            public List<Uid<Info_Apply>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<List<Uid<Info_Apply>>> res = DefRest.RFIDUID_PUBLISH.postDiscard(codeList).execute();
                // The response body is a list of per-uid results that carry an apply flag and a
                // message.
                if(res.isSuccessful()) {
                    return res.body();
                }
                // An unsuccessful HTTP status shows the error body and returns null, which
                // onPostExecute treats as nothing to update.
                UsToast.showErrorBody(root, res);
                return null;
            }

            @Override
            protected void onPostExecute(List<Uid<Info_Apply>> res) {
                if(res == null) {
                    return;
                }

                for(Uid<Info_Apply> uid : res) {
                    // Results are matched to rows through the tag set in displayProduct; a uid
                    // with no row on screen is ignored.
                    Row row = mListView.row(uid.CD_UID);
                    if(row != null) {
                        // YN_APPLY chooses success or error colouring, and either way DS_MSG is
                        // written to the remark cell.
                        if(uid.INFO.YN_APPLY) {
                            row.setSuccessBackgroundColor();
                        }
                        else {
                            row.setErrorBackgroundColor();
                        }

                        row.cell(DefHeader.DS_REMARK).setText(uid.INFO.DS_MSG);
                    }
                }

                mListView.notifyDataSetChanged();
            }
        });
    }
    @Override
    protected void clear() {
        // Clearing empties the product list, redraws the now empty view and resets the scanner
        // helper.
        mProductList.clear();
        mListView.reDraw();
        ScannerHelper.Clear();
    }

    @Override
    public boolean onReadRfid(String value) {
        // The value is added as an RFID product by degree code; add may return null, and the
        // returned flag reports whether this read was taken.
        Product<Info_Null> product = mProductList.add(Product.Type.RFID, Product.Field.PRODUCT_DEGREE_CODE, value);
        mListView.displayObject(product);
        return (product != null);
    }
}

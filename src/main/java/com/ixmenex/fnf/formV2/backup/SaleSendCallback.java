/*
 * Sends one sale in the background: the form's sale is first saved locally, then, when the network
 * is up, a single bill is built from the form's widgets and product list and posted to the server.
 * The reply updates the local transaction master and detail, then either finishes quietly or opens
 * a result dialog listing per-product remarks. When offline, a notice dialog offers a retry
 * through SaleSendRetry, and socket failures save the sale locally again. onPostExecute and
 * onException then refresh or redraw the form.
 */
package com.ixmenex.fnf.formV2.backup;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_CodesWithTidQty;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Info_UidTid;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

class SaleSendCallback extends UsAsync.OnExecuteCallback<Boolean>{
    /**
     * Form whose widgets and mProductList are read to build the bill, and which is saved,
     * refreshed or redrawn depending on the outcome.
     */
    final Form_Shop_Sale_Regist_Back form;
    /**
     * Passed to every form.save call and to the retry; together with onGroupSale it decides
     * DS_TARGET.
     */
    final boolean isPosSend;

    SaleSendCallback(Form_Shop_Sale_Regist_Back form, boolean isPosSend){
        this.form = form;
        this.isPosSend = isPosSend;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // Local save comes first, so a failed send still leaves the sale stored; if saving fails,
        // nothing is sent and false makes onPostExecute redraw the list.
        if(!this.form.save(isPosSend)){
            return false;
        }
        if(DefCommon.isNetworkConnected(form.root)){
            UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> entity = new UsList<>();
            Bill<UsList<Sscs<Info_CodesWithTidQty>>> bill = new Bill<>(new UsList<>());
            // "1" when the sale radio button is checked, "2" for any other choice.
            bill.TP_BILL = form.mRgType.getCheckedId() == R.id.rb_type_sale ? "1" : "2";
            bill.DT_BILL = form.mDvBill.getDateText();
            bill.CD_BILL = form.mEtBill.getCDS().getCode();
            bill.DS_BILL = "ONLINE";
            bill.DS_CUSTOMER = form.mChkOnlineSale.isChecked() ? "Y" : "N";
            bill.YN_RFID = true;
            bill.TEMP0 = "";
            bill.TEMP1 = form.mEtCustomer.getText();
            bill.TEMP2 = form.onGroupSale() ? "Y" : "N";
            bill.TEMP3 = "N";
            bill.TEMP4 = form.mChkSmallGroup.isChecked() ? "Y" : "N";
            // "Y" only when this is a group sale sent with isPosSend, for example the group-sale
            // tablet form with isPosSend true; every other combination gives "N".
            bill.DS_TARGET = form.onGroupSale() && isPosSend ? "Y" : "N";
            // Running sequence number, giving each product's entry a SEQ of "1", "2", "3" and so
            // on in list order.
            int drey = 1;
            for(Product vo : form.mProductList){
                Sscs<Info_CodesWithTidQty> sscs = new Sscs<>("" + drey++, vo.style, vo.color, vo.size);
                sscs.TEMP0 = ((Info_UidTid) vo.INFO).TEMP0;
                final Sscs<Info_CodesWithTidQty> newSscs = sscs;
                // Looks for an entry already in the bill with the same SEQ, style, color and size;
                // if one is found, this product's UIDs are added to it instead of to a new entry.
                Sscs<Info_CodesWithTidQty> findSscs = bill.INFO.get((Function.P1<Sscs<Info_CodesWithTidQty>, Boolean>) s -> StringUtils.equals(s.SEQ, newSscs.SEQ) && StringUtils.equals(s.CD_STYLE, newSscs.CD_STYLE) && StringUtils.equals(s.CD_COLOR, newSscs.CD_COLOR) && StringUtils.equals(s.CD_SIZE, newSscs.CD_SIZE));
                if(findSscs == null){
                    sscs.INFO = new Info_CodesWithTidQty();
                    bill.INFO.add(sscs);
                } else{
                    sscs = findSscs;
                }
                for(Uid uid : ((Info_UidTid) vo.INFO).uidTids){
                    // A UID of at least 27 characters that does not start with "88" counts as 1;
                    // any other UID adds the product's qty. For example, with qty 3, a
                    // 27-character UID starting "30" adds 1 and a 13-character UID adds 3.
                    sscs.INFO.QTY += (uid.CD_UID.length() >= 27 && !uid.CD_UID.startsWith("88") ? 1 : vo.qty);
                    sscs.INFO.CODES.add(uid);
                }
            }
            entity.add(bill);

            // Synchronous call, made on the background thread; a socket error thrown here goes to
            // onException, where the sale is saved locally again.
            Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postTrans(entity).execute();

            if(response.isSuccessful()){
                ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> body = response.body();
                // True means the server did not apply the bill; it is inverted here so that true
                // opens the result dialog further down.
                boolean YN_APPLY = body.YN_APPLY ? false : true;
                final Bill<Info_TransProducts<Ds_Product<Info_Remark>>> entity2 = body.INFO.get(0);
                // A remark containing any of the listed markers is treated as not reflected: the
                // master is marked false and the detail rows are left unchanged. Otherwise
                // YN_APPLY is taken from the first bill's own flag instead, and both master and
                // detail are updated.
                if(!StringUtils.containsAny(entity2.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")){
                    YN_APPLY = entity2.INFO.YN_APPLY ? false : true;
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(entity2.CD_TARGET, true, entity2.DT_TRANS, entity2.INFO.DS_REMARK, entity2.DT_BILL, entity2.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet(entity2.CD_TARGET, entity2.DT_BILL, entity2.CD_BILL).execute();
                } else{
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(entity2.CD_TARGET, false, entity2.DT_TRANS, entity2.INFO.DS_REMARK, entity2.DT_BILL, entity2.CD_BILL).execute();
                }
                // When the bill was not applied, the result dialog is shown and false is returned;
                // when it was applied, true makes onPostExecute show the completion toast and
                // refresh the form.
                if(YN_APPLY){
                    // In the dialog, btnLayout holds a single row for the returned bill, and
                    // selecting that row fills the bottom list with each product's remark and
                    // product text.
                    UsDlgListView.build(form.root, (contentLayout, btnLayout) -> {
                        UsListView usListView = contentLayout.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                        usListView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)));
                        usListView.setAdapter(adapter -> {
                            adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)).addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200));
                        });
                        btnLayout.setAdapter(adapter -> {
                            adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale).addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER)).addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START).setGravity(Gravity.CENTER)).setOnRowSelctedChangeListener((lastSelctedRow, selectedRow) -> {
                                usListView.clear();
                                for(Ds_Product<Info_Remark> vo : ((Bill<Info_TransProducts<Ds_Product<Info_Remark>>>) selectedRow.getTag()).INFO.PRODUCTS){
                                    Row itemRow = usListView.newRow();
                                    itemRow.cell(DefHeader.DS_REMARK).setText(vo.INFO.DS_REMARK);
                                    itemRow.cell(DefHeader.CD_PROD).setText(vo.DS_PRODUCT);
                                }
                                usListView.notifyDataSetChanged();
                            }).isSelectRow(true);
                        });
                        Row row = btnLayout.newRow();
                        row.cell(DefHeader.DT_BILL).setText(entity2.DT_BILL);
                        row.cell(DefHeader.CD_BILL).setText(entity2.CD_BILL);
                        row.cell(DefHeader.DS_TRANS).setText(entity2.INFO.DS_REMARK);
                        // The bill is stored as the row's tag so the selection listener can read
                        // its PRODUCTS when the row is selected.
                        row.setTag(entity2);
                        if(entity2.INFO.YN_APPLY){
                            row.setSuccessBackgroundColor();
                        } else{
                            row.setErrorBackgroundColor();
                        }
                        btnLayout.notifyDataSetChanged();
                        // The form is refreshed on the UI thread only when the remark has none of
                        // the markers, which is the same test used above for updating the detail
                        // rows.
                        if(!StringUtils.containsAny(entity2.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")){
                            form.root.runOnUiThread(() -> {
                                form.onCustomerDepartChanged();
                            });
                        }
                    }).setTitle("전송결과 [판매반영 수량 : " + body.INFO.get(0).TEMP1 + "/미반영 수량 : " + body.INFO.get(0).TEMP2 + "]").removeNegativeButton().show();
                } else{
                    return true;
                }
            } else{
                // The sale was already saved by form.save, so a non-successful response only
                // reports the failure and then falls through to return false.
                form.root.runOnUiThread(() -> form.toastOrDlgShowWithSound(false, true, "전송에 실패했습니다.\n PDA에 저장 됐습니다."));
            }
            return false;
        } else{
            // Offline case: confirming the dialog runs a SaleSendRetry with this callback and the
            // same isPosSend, and false is returned straight away.
            UsDlgSimple.build(form.root, (AbstListenDialog.OnListenDialogListener) () -> UsAsync.execute(form.root, new SaleSendRetry(this, isPosSend))).setTitle("알림").setMsg("현재 오프라인 상태로 PDA에 저장합니다.\n일괄전송에서 전송해주세요.").setNegativeButton().show();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean sale) {
        if(sale != null){
            if(sale){
                form.toastOrDlgShowWithSound(false, false, "전송이 완료되었습니다.");
                form.onCustomerDepartChanged();
            } else{
                form.mListView.reDraw();
            }
        }
    }

    @Override
    public boolean onException(Context context, Exception e) {
        if(e instanceof SocketException || e instanceof SocketTimeoutException){
            if(form.save(isPosSend)){
                form.toastOrDlgShowWithSound(false, true, "서버와 연결이 끊어졌습니다.\n PDA에 저장 됐습니다.");
                form.root.runOnUiThread(() -> {
                    form.onCustomerDepartChanged();
                });
            } else{
                form.mListView.reDraw();
            }
            return true;
        }
        return false;
    }
}

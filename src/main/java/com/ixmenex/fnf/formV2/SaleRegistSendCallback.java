/*
 * Sends a shop sale registration to the server on a background task after first saving it on the
 * device. doInBackground calls form.save. When the network is up, it packs the form's header
 * fields and scanned products into one bill, posts it synchronously and records the reply in the
 * local transfer tables. It then either reports completion or opens a result dialog. Offline, it
 * instead offers a retry through SaleRegistSendRetryCallback. onPostExecute and onException use
 * the same form to refresh or redraw its list, depending on the outcome.
 */
package com.ixmenex.fnf.formV2;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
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

/**
 * The Boolean result is true only when the reply's applicable YN_APPLY flag is set: the top-level
 * flag when the remark carries one of the listed markers, otherwise the bill's own flag. Every
 * other path that completes returns false.
 */
class SaleRegistSendCallback extends UsAsync.OnExecuteCallback<Boolean> {
    final Form_Shop_Sale_Regist_v2 form;
    /**
     * Passed to every form.save call here, and it sets DS_TARGET to Y only for group sales.
     */
    final boolean isPosSend;

    SaleRegistSendCallback(Form_Shop_Sale_Regist_v2 form, boolean isPosSend) {
        this.form = form;
        this.isPosSend = isPosSend;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // Runs before the network check, so the save happens on the online, offline and
        // failed-response paths alike.
        form.save(isPosSend);

        if(DefCommon.isNetworkConnected(form.root)) {

            // Only one bill is built, wrapped in a list because the post call takes a list of
            // bills.
            UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> bills = new UsList<>();
                Bill<UsList<Sscs<Info_CodesWithTidQty>>> bill = new Bill<>(new UsList<Sscs<Info_CodesWithTidQty>>());
                // A checked sale radio gives TP_BILL "1"; any other type choice gives "2".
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
                // Y only for a group sale sent with isPosSend; an ordinary sale always sends N.
                bill.DS_TARGET = (form.onGroupSale() && isPosSend) ? "Y" : "N";

                Sscs<Info_CodesWithTidQty> sscs;

                // SEQ starts at 1 and rises once per product, so three products get the SEQ
                // strings "1", "2" and "3".
                int i = 1;
                for (Product product : form.mProductList) {
                    Sscs<Info_CodesWithTidQty> sscs_key = new Sscs<>(i++ + "", product.style, product.color, product.size);
                    sscs_key.TEMP0 = ((Info_UidTid)product.INFO).TEMP0;

                    // The lookup matches on SEQ as well as style, colour and size. Because SEQ
                    // differs for each product here, each product adds its own new entry.
                    if ((sscs = bill.INFO.get(p -> StringUtils.equals(p.SEQ, sscs_key.SEQ)
                            && StringUtils.equals(p.CD_STYLE, sscs_key.CD_STYLE)
                            && StringUtils.equals(p.CD_COLOR, sscs_key.CD_COLOR)
                            && StringUtils.equals(p.CD_SIZE, sscs_key.CD_SIZE))) == null) {
                        sscs = sscs_key;
                        sscs_key.INFO = new Info_CodesWithTidQty();
                        bill.INFO.add(sscs);
                    }

                    // long RFID codes not starting with "88" count as one piece each
                    for(Uid uid : ((Info_UidTid)product.INFO).uidTids) {
                        // Example: a product with qty 2 has three UIDs, one a 30-character code
                        // starting with "12" and two short codes. QTY then gains 1 + 2 + 2 = 5.
                        sscs.INFO.QTY += (uid.CD_UID.length() >= 27 && !uid.CD_UID.startsWith("88")) ? 1 : product.qty;
                        sscs.INFO.CODES.add(uid);
                    }
                }
                bills.add(bill);

                // execute() is Retrofit's blocking call, so it must stay off the UI thread.
                // IOException from it is declared by this method rather than caught here.
                Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postTransV2(bills).execute();
                if (response.isSuccessful()) {
                    ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> result = response.body();
                    // bSuccess is true when the reply is not applied. A false value ends the
                    // method with true, which is the completion path.
                    boolean bSuccess = !result.YN_APPLY;

                    Bill<Info_TransProducts<Ds_Product<Info_Remark>>> retBill = result.INFO.get(0);
                    // A remark containing any of these markers marks the transfer master as not
                    // applied and leaves the detail rows untouched. The top-level YN_APPLY then
                    // decides the outcome.
                    if (StringUtils.containsAny(retBill.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) {
                        // ERP 반영 중, ORA-, PROD_CHECK, EAI
                        StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(retBill.CD_TARGET, false, retBill.DT_TRANS,
                                retBill.INFO.DS_REMARK, retBill.DT_BILL, retBill.CD_BILL).execute();
                    } else {
                        // Without a marker, the bill's own YN_APPLY replaces the top-level one,
                        // and both master and detail transfer rows are updated.
                        bSuccess = !retBill.INFO.YN_APPLY;
                        StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(retBill.CD_TARGET, true, retBill.DT_TRANS,
                                retBill.INFO.DS_REMARK, retBill.DT_BILL, retBill.CD_BILL).execute();
                        StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet(retBill.CD_TARGET, retBill.DT_BILL, retBill.CD_BILL).execute();
                    }

                    if (!bSuccess) {
                        return true;
                    }

                        // Reached only when the bill is not applied. dv2 lists the returned bill.
                        // dv1 gets an added list view, with zero height and weight 1 so it fills
                        // the remaining space, showing the product remarks of the row selected in
                        // dv2.
                        UsDlgListView.build(form.root, (dv1, dv2) -> {
                            UsListView dv1ListView = dv1.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                            dv1ListView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)));
                            dv1ListView.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                    .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200)));

                            dv2.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                                    .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                                    .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START).setGravity(Gravity.CENTER))
                                    .setOnRowSelctedChangeListener((p, c) -> {
                                        // Clearing first keeps remarks from a previously selected
                                        // row from mixing with the newly selected one.
                                        dv1ListView.clear();

                                        // The tag set on the row below carries the whole returned
                                        // bill, so its PRODUCTS can be listed here.
                                        Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill12 = (Bill<Info_TransProducts<Ds_Product<Info_Remark>>>)c.getTag();
                                        for(Ds_Product<Info_Remark> product : bill12.INFO.PRODUCTS) {
                                            Row r = dv1ListView.newRow();
                                            r.cell(DefHeader.DS_REMARK).setText(product.INFO.DS_REMARK);
                                            r.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
                                        }
                                        dv1ListView.notifyDataSetChanged();
                                    }).isSelectRow(true));

                            Row r = dv2.newRow();
                            r.cell(DefHeader.DT_BILL).setText(retBill.DT_BILL);
                            r.cell(DefHeader.CD_BILL).setText(retBill.CD_BILL);
                            r.cell(DefHeader.DS_TRANS).setText(retBill.INFO.DS_REMARK);
                            r.setTag(retBill);
                            // Row colour follows the bill's own YN_APPLY, not the top-level flag.
                            if(retBill.INFO.YN_APPLY)
                                r.setSuccessBackgroundColor();
                            else
                                r.setErrorBackgroundColor();
                            dv2.notifyDataSetChanged();

                            // Only a remark without markers refreshes the form, the same case in
                            // which the detail rows were updated.
                            if (!StringUtils.containsAny(retBill.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) {
                                form.root.runOnUiThread(() -> form.onCustomerDepartChanged());
                            }

                        }).setTitle("전송결과 [판매반영 수량 : " + result.INFO.get(0).TEMP1 + "/미반영 수량 : " + result.INFO.get(0).TEMP2 + "]")
                .removeNegativeButton().show();
                } else {
                    // A non-2xx response only shows the failure message on the UI thread and then
                    // falls through to return false.
                    form.root.runOnUiThread(() -> form.toastOrDlgShowWithSound(false, true, "전송에 실패했습니다.\n PDA에 저장 됐습니다."));
                }
            }
            else {
                // Offline: the dialog's listener starts a retry task built from this callback,
                // while this method still returns false at once.
                UsDlgSimple.build(form.root, (AbstListenDialog.OnListenDialogListener) () -> {
                    UsAsync.execute(form.root, new SaleRegistSendRetryCallback(this, isPosSend));
                }).setTitle("알림").setMsg("현재 오프라인 상태로 PDA에 저장합니다.\n일괄전송에서 전송해주세요.").setNegativeButton().show();
            }

        // false makes onPostExecute redraw the list instead of showing the completion message.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean post) {
        // A null result is ignored. true shows completion and refreshes the form; false only
        // redraws the list.
        if(post != null) {
            if (post) {
                form.toastOrDlgShowWithSound(false, false, "전송이 완료되었습니다.");
                form.onCustomerDepartChanged();
            } else {
                form.mListView.reDraw();
            }
        }
    }

    @Override
    public boolean onException(Context cxt, Exception e) {

        // Socket drops and timeouts save the form again, then either show the disconnect message
        // and refresh, or just redraw when save returns false. The method returns true for these
        // and false for every other exception.
        if(e instanceof SocketException || e instanceof SocketTimeoutException) {
            if(form.save(isPosSend)) {
                form.toastOrDlgShowWithSound(false, true, "서버와 연결이 끊어졌습니다.\n PDA에 저장 됐습니다.");
                form.root.runOnUiThread(() -> form.onCustomerDepartChanged());
            } else {
                    form.mListView.reDraw();
            }
            return true;
        }
        return false;
    }
}

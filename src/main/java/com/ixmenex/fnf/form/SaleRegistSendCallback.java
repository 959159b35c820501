/*
 * Sends the sale held by a Form_Shop_Sale_Regist to the server on a background thread and reports
 * the outcome on that form. doInBackground saves the form first. If the network is up, it builds
 * one bill from the form's controls and product list, posts it, records the reply in the local
 * transfer tables and shows a result dialog when the sale was not applied. Offline, it offers an
 * offline save instead. onPostExecute reads the Boolean result, and onException handles socket
 * failures; both then refresh or redraw the form.
 */
package com.ixmenex.fnf.form;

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

class SaleRegistSendCallback extends UsAsync.OnExecuteCallback<Boolean> {
    /**
     * The screen whose controls and product list are read and whose save and refresh methods are
     * called; both fields are fixed at construction.
     */
    final Form_Shop_Sale_Regist form;
    /**
     * Passed to form.save and to the offline callback; on group sales it also decides DS_TARGET.
     */
    final boolean isPosSend;

    SaleRegistSendCallback(Form_Shop_Sale_Regist form, boolean isPosSend) {
        this.form = form;
        this.isPosSend = isPosSend;
    }

    /**
     * Returns true only when the server answered successfully and no result dialog was needed; a
     * failed HTTP status, a shown dialog and the offline path all return false.
     */
    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // 터블릿에 저장한다.
        form.save(isPosSend);

        // The form is saved before this check, so both branches run after the local save.
        if (DefCommon.isNetworkConnected(form.root)) {
            UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> bills = new UsList<>();
            Bill<UsList<Sscs<Info_CodesWithTidQty>>> bill = new Bill(new UsList<Sscs<Info_CodesWithTidQty>>()); {
                // Type 1 when the sale radio button is checked; any other selection gives 2.
                bill.TP_BILL = form.mRgType.getCheckedId() == R.id.rb_type_sale ? "1" : "2";
                bill.DT_BILL = form.mDvBill.getDateText();
                bill.CD_BILL = form.mEtBill.getCDS().getCode();
                bill.DS_BILL = "ONLINE";
                bill.DS_CUSTOMER = form.mChkOnlineSale.isChecked() ? "Y" : "N";
                bill.YN_RFID = true;
                bill.TEMP0 = "";
                bill.TEMP1 = form.mEtCustomer.getText();
                // onGroupSale is true on group-sale screens, which flags the bill here and,
                // together with isPosSend, in DS_TARGET below.
                bill.TEMP2 = form.onGroupSale() ? "Y" : "N";
                bill.TEMP3 = "N";
                bill.TEMP4 = form.mChkSmallGroup.isChecked() ? "Y" : "N";
                // PDA > 터블릿 일괄(DS_TARGET=Y)
                bill.DS_TARGET = form.onGroupSale() && isPosSend ? "Y" : "N";
            }

            // 코드별 수량 기록.
            {
                // SEQ starts at 1 and increases once per product, so every product gets its own
                // sequence number.
                int seq = 1;
                for (Product p : form.mProductList) {
                    Sscs<Info_CodesWithTidQty> sscs = new Sscs<>(seq++ + "", p.style, p.color, p.size); {
                        sscs.TEMP0 = ((Info_UidTid) p.INFO).TEMP0;
                    }

                    // 기존 수량 등록 여부를 확인한다.
                    Sscs<Info_CodesWithTidQty> _sscs = bill.INFO.get(e -> StringUtils.equals(e.SEQ, sscs.SEQ) && StringUtils.equals(e.CD_STYLE, sscs.CD_STYLE) && StringUtils.equals(e.CD_COLOR, sscs.CD_COLOR) && StringUtils.equals(e.CD_SIZE, sscs.CD_SIZE));

                    // 없다면 새로 등록한다.
                    if(_sscs == null) {
                        // A fresh Info_CodesWithTidQty is attached before the entry is added, so
                        // QTY and CODES start empty for the UID loop below.
                        _sscs = sscs;
                        _sscs.INFO = new Info_CodesWithTidQty();
                        bill.INFO.add(_sscs);
                    }

                    for (Uid uid : ((Info_UidTid)p.INFO).uidTids) {
                        // A UID of 27 or more characters that does not start with 88 counts as one
                        // unit; any other UID adds the product's qty. Example: two 30-character
                        // UIDs starting with 30 give QTY 2, while two UIDs starting with 88 on a
                        // product with qty 3 give QTY 6.
                        _sscs.INFO.QTY += uid.CD_UID.length() >= 27 && ! uid.CD_UID.startsWith("88") ? 1 : p.qty;
                        _sscs.INFO.CODES.add(uid);
                    }
                }
            }

            // The request always carries a list holding exactly this one bill.
            bills.add(bill);

            // execute runs the Retrofit call synchronously on this background thread and may throw
            // IOException.
            Response response = Rest.USUNG_DUTYFREE.dfShop_sale_postTrans(bills).execute();
            // An unsuccessful HTTP status skips all reply handling and falls through to return
            // false.
            if (response.isSuccessful()) {
                // 응답 자료를 구한다.
                ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> applyBill = (ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>) response.body();
                // Starts as the inverse of the top-level apply flag; the marker branch keeps this
                // value, while the other branch replaces it with the bill's own apply flag.
                boolean isShowSubmitResult = ! applyBill.YN_APPLY;

                // 서버로 부터 다이얼로그에 표시할 정보를 구한다.
                Bill<Info_TransProducts<Ds_Product<Info_Remark>>> transBill = applyBill.INFO.get(0);

                // A remark containing any of these markers updates the transfer master with false
                // and leaves the detail rows untouched; any other remark passes true and also
                // updates the details.
                if (StringUtils.containsAny(transBill.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(transBill.CD_TARGET, false,
                            transBill.DT_TRANS, transBill.INFO.DS_REMARK, transBill.DT_BILL, transBill.CD_BILL)
                            .execute();
                } else {
                    isShowSubmitResult = ! transBill.INFO.YN_APPLY;

                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(transBill.CD_TARGET, true,
                            transBill.DT_TRANS, transBill.INFO.DS_REMARK, transBill.DT_BILL, transBill.CD_BILL)
                            .execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet(transBill.CD_TARGET, transBill.DT_BILL, transBill.CD_BILL)
                            .execute();
                }

                // 전송 결과창을 보여준다.
                if (isShowSubmitResult) {
                    // The dialog shows one row for the returned bill above a product list;
                    // selecting that row fills the lower list with the bill's products and their
                    // remarks.
                    UsDlgListView.build(form.root, (c, lv) -> {
                        UsListView productsView = c.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                        // Width -1 (match parent), height 0 and weight 1 let the product list take
                        // the remaining vertical space.
                        productsView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0f)));
                        productsView.setAdapter(adapter ->
                            adapter.addHeader(DefHeader.DS_REMARK, Properties.build()
                                    .setGravity(Gravity.START))
                                    .addHeader(DefHeader.CD_PROD, Properties.build()
                                            .setWidth(200)));

                        // 판매 명세서 리스트
                        lv.setAdapter(adapter -> adapter
                                .addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                                .addHeader(DefHeader.CD_BILL, TextProperties.build()
                                        .setTitleRes(R.string.common_sale_bill)
                                        .setGravity(Gravity.CENTER))
                                .addHeader(DefHeader.DS_TRANS, Properties.build()
                                        .setGravity(Gravity.START)
                                        .setGravity(Gravity.CENTER))
                                .setOnRowSelctedChangeListener((oldRow, newRow) -> {
                                    // Cleared first so that selecting a row again does not append
                                    // to the products already shown.
                                    productsView.clear();
                                    for (Ds_Product<Info_Remark> p : ((Bill<Info_TransProducts<Ds_Product<Info_Remark>>>) newRow.getTag()).INFO.PRODUCTS) {
                                        Row _row = productsView.newRow();
                                        _row.cell(DefHeader.DS_REMARK).setText(p.INFO.DS_REMARK);
                                        _row.cell(DefHeader.CD_PROD).setText(p.DS_PRODUCT);
                                    }

                                    productsView.notifyDataSetChanged();
                                })
                                .isSelectRow(true));

                        // 리스트에 데이터를 기록한다.
                        Row row = lv.newRow();
                        row.cell(DefHeader.DT_BILL).setText(transBill.DT_BILL);
                        row.cell(DefHeader.CD_BILL).setText(transBill.CD_BILL);
                        row.cell(DefHeader.DS_TRANS).setText(transBill.INFO.DS_REMARK);
                        // The tag carries the whole bill so the selection listener can reach its
                        // product list.
                        row.setTag(transBill);

                        // The row colour follows the bill's own apply flag, not the top-level one.
                        if (transBill.INFO.YN_APPLY)
                            row.setSuccessBackgroundColor();
                        else
                            row.setErrorBackgroundColor();

                        lv.notifyDataSetChanged();

                        // The form is refreshed only when the remark has none of the markers,
                        // which is the same case in which the transfer details were updated;
                        // runOnUiThread moves the call to the UI thread.
                        if (! StringUtils.containsAny(transBill.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI"))
                            form.root.runOnUiThread(() -> form.onCustomerDepartChanged());
                    })
                            .setTitle("전송결과 [판매반영 수량 : " + applyBill.INFO.get(0).TEMP1 + "/미반영 수량 : " + applyBill.INFO.get(0).TEMP2 + "]")
                            .removeNegativeButton()
                            .show();
                } else
                    return true;
            }
        } else {
            // 터블릿에 저장했다.
            UsDlgSimple.build(form.root, (AbstListenDialog.OnListenDialogListener) () ->
                            // 리스너
                            UsAsync.execute(form.root, new SaleRegistOfflineCallback(this, isPosSend)))
                    .setTitle("알림") // 타이틀
                    .setMsg("현재 오프라인 상태로 PDA에 저장합니다.\n일괄전송에서 전송해주세요.")
                    .setNegativeButton()
                    .show();
        }

        // Reached after the result dialog, after an unsuccessful response, and on the offline
        // path.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aVoid) {
        // A null result leaves the form unchanged.
        if (aVoid != null) {
            if (aVoid) {
                // True means the bill was applied without a dialog, so the user is told and the
                // form is refreshed; false only redraws the list.
                form.toastOrDlgShowWithSound(false, false, "전송이 완료되었습니다.");
                form.onCustomerDepartChanged();
            } else
                form.mListView.reDraw();
        }
    }

    @Override
    public boolean onException(Context context, Exception e) {
        // Socket disconnects and timeouts save the form again. A successful save shows a notice
        // and refreshes the form, and a failed save redraws the list. Returning true marks the
        // exception as handled.
        if (e instanceof SocketException || e instanceof SocketTimeoutException) {
            if (form.save(isPosSend)) {
                form.toastOrDlgShowWithSound(false, true, "서버와 연결이 끊어졌습니다.\n PDA에 저장 됐습니다.");
                form.root.runOnUiThread(() -> form.onCustomerDepartChanged());
            } else
                form.mListView.reDraw();

            return true;
        }

        // Every other exception is left unhandled by returning false.
        return false;
    }
}

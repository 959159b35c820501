/*
 * Runs an inspection screen for miscellaneous in/out instructions. The user picks an instruction
 * type and then an instruction. Next they scan RFID tags or key in a 13-digit product barcode plus
 * a 7-digit serial, and each accepted code is attached to a matching product line held in
 * mBillList. That list is the shared state: both list tabs, the count view, validation and save
 * read it, and onCustomerDepartChanged empties it. On start, onAfterViews wires the dialogs and
 * then calls prevWorkLoad to restore unfinished work from the server. Saving flattens every
 * scanned code into one Bill and posts it. Clearing or closing while bills are loaded first sends
 * a WORK_CANCEL status update.
 */
package com.ixmenex.fnf.form;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_CodesQtyTarget;
import com.ixmenex.common.model.Info_Null;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Wms.WmsOtherInOutDet;
import com.ixmenex.fnf.webservice.model.Wms.WmsOtherInOutMst;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Inspection form whose per-form info type is Info_Null; all working data lives in mBillList
 * rather than in that type parameter.
 */
public class Form_Wms_OtherDeliInsp extends Form_Default_Inspection_Layout_Mst<Info_Null> {
    /**
     * Kept so lockingState can enable or disable the save button after setBottomButtons has
     * created it.
     */
    private Button                             mBtnSave;
    /**
     * Loaded instructions. Each bill's DET.PRODUCTS holds lines carrying QT_TARGET (ordered), QTY
     * (inspected count) and CODES (scanned tags). Both list adapters are built over this list.
     */
    UsList<WmsOtherInOutMst> mBillList          = new UsList<>();
    /**
     * Selected instruction type. It defaults to "1", is set from the type dialog or from a
     * restored bill's TP_OTHER, and is reset to "1" in onCustomerDepartChanged.
     */
    String                                     OTHER_TYPE         = "1";

    @Override
    public Collection getCollection() {
        return mBillList;
    }

    @Override
    protected void setViewsVisibility() {
        mEtProductBarcode.setVisibility(View.VISIBLE);
        mEtProductBarcode.addTextChangedListener(new UsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Caps the barcode at 13 characters. The setText call fires this listener again,
                // but by then the length is 13, so it does not loop.
                if (charSequence.length() > 13) {
                    mEtProductBarcode.setText(mEtProductBarcode.getText().substring(0, 13));
                    // Moves the cursor back to the end after the truncating setText.
                    mEtProductBarcode.setSelection(mEtProductBarcode.getText().length());
                }
            }
        });
        mEtProductBarcode.setOnKeyEnterDownListener((s) -> {
            mEtProductBarcode.hideSoftInputAndClearFocus();
            // Focus jumps to the serial field only for a full 13-character barcode; a shorter one
            // just hides the keyboard.
            if (!StringUtils.isBlank(mEtProductBarcode.getText()) && mEtProductBarcode.getText().length() == 13) {
                mEtSerial.requestFocusText();
            }
        });
        mEtSerial.setVisibility(View.VISIBLE);
        mEtSerial.addTextChangedListener(new UsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Caps the serial at 7 characters, the same way the barcode is capped at 13.
                if (charSequence.length() > 7) {
                    mEtSerial.setText(mEtSerial.getText().substring(0, 7));
                    mEtSerial.setSelection(mEtSerial.getText().length());
                }
            }
        });
        // Enter on the serial field and its side button run the same validate-then-convert path.
        mEtSerial.setOnKeyEnterDownListener(serial -> {
            if (check88BarcodeSerial(root, mEtProductBarcode.getText(), serial)) {
                getRfiduidAndExecuteAction(UsCommon.convertRfidBarcode(mEtProductBarcode.getText(), serial));
            }
        });
        mEtSerial.setOnButtonClickListener(v -> {
            if (check88BarcodeSerial(root, mEtProductBarcode.getText(), mEtSerial.getText())) {
                getRfiduidAndExecuteAction(UsCommon.convertRfidBarcode(mEtProductBarcode.getText(), mEtSerial.getText()));
            }
        });
    }

    /**
     * Checks run in order and the first failure wins. Because the input listeners cap the lengths,
     * "< 13" and "< 7" in practice mean "not exactly 13/7". Example: "8801234567890" with
     * "1234567" passes, while "9901234567890" fails the prefix check. Any failure plays the fail
     * sound and shows a toast.
     */
    private boolean check88BarcodeSerial(Context ctx, String productBarcode, String serial) {
        String msg = null;
        if (StringUtils.isBlank(productBarcode) || (!StringUtils.isBlank(productBarcode) && productBarcode.length() < 13)) {
            msg = "상품바코드 13자리를 입력해주세요.";
        } else if (!StringUtils.isBlank(productBarcode) && !productBarcode.startsWith("88")) {
            msg = "상품바코드는 88로 시작해야 합니다.";
        } else if (StringUtils.isBlank(serial) || (!StringUtils.isBlank(serial) && serial.length() < 7)) {
            msg = "일련번호 7자리를 입력해주세요.";
        }
        if (!StringUtils.isBlank(msg)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(ctx, msg);
            return false;
        }
        return true;
    }

    /**
     * The converted key-in code must be exactly 24 characters, and the device must be online. Only
     * then is the RFID UID fetched from the server on a background thread.
     */
    private void getRfiduidAndExecuteAction(final String convertedRfidCode) {
        String msg = null;
        if (StringUtils.isBlank(convertedRfidCode) || (!StringUtils.isBlank(convertedRfidCode) && convertedRfidCode.length() != 24)) {
            msg = "[변환실패]\n유효하지 않은 상품바코드 + 일련번호 입니다.";
        } else if (!DefCommon.isNetworkConnected(root)) {
            msg = "네트워크 연결상태를 확인해주세요.";
        }
        if (!StringUtils.isBlank(msg)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(root, msg);
            return;
        }
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {
            @Override
            public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<String> response = Rest.USUNG_SHOP.getRfidUid(convertedRfidCode).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
                // On an HTTP error the error body is shown and an empty string is returned, so
                // onPostExecute takes the invalid-code branch.
                UsToast.showErrorBody(root, response);
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                // Any response longer than 24 characters goes on to the scan handlers.
                // onScannerRfidcode itself accepts only exactly 32, so a 25–31 character value
                // returns false there with no sound or dialog.
                if (!StringUtils.isBlank(s) && s.length() > 24) {
                    boolean isSucc = false;
                    // Department "V" sends the UID to the placeholder-line path; every other
                    // department matches it against instruction lines by product.
                    if (StringUtils.equals(DefSetting.CD_DEPART, "V")) {
                        isSucc = onScannerRfidcodeDuvetica(s, "Key-In");
                    } else {
                        isSucc = onScannerRfidcode(s, "Key-In");
                    }
                    // The input fields are cleared only on success, so the user can correct a
                    // rejected entry.
                    if (isSucc) {
                        ScannerHelper.playSound(SoundHelper.Type.BEEP_RFID);
                        mEtProductBarcode.setText("");
                        mEtSerial.setText("");
                    }
                } else {
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    UsDlgSimple.build(root).removeNegativeButton().setTitle("알림").setMsg("유효하지않은 RFID코드 입니다.\n(32자리가 아니거나 변환값이 존재하지않습니다).").show();
                }
            }
        });
    }

    @Override
    protected void setViewsTitle() {
        mDvBill.setTitle(R.string.common_dt_work);
        mEtFirst.setTitle(R.string.form_def_shop_return_regist_qt_target);
        mEtSecond.setTitle(R.string.common_supp_shop);
        mEtThird.setTitle(R.string.common_barcode_box);
    }

    @Override
    protected void enableOtherFeatures() {
        // Registers the count view as the scanner status view and labels its target and inspected
        // counts. Count validation is turned off because validateSave does its own checks.
        setScannerStatusView(mCountView);
        mCountView.useDetailCount(true);
        mCountView.setTargetTitle(R.string.header_qt_order);
        mCountView.setInspTitle(R.string.common_insp);
        mCountView.useValidateCount(false);
        mEtFirst.useSideButton(true);
        mEtThird.useSideButton(true);
        mDvBill.useSideButton(true);
    }

    @Override
    protected void setBottomButtons() {
        // With bills loaded, clearing asks for confirmation and then cancels the work on the
        // server. With none, it only resets the form.
        setBottomButton(R.string.btn_clear, v -> {
            if (mBillList.size() > 0) {
                UsDlgSimple.build(root, () -> onInitStatusCancel(null)).setMsg(R.string.msg_confirm_clear).setNegativeButton().show();
            } else {
                onCustomerDepartChanged();
            }
        });
        // Save first asks for confirmation, then runs validateSave, and only posts if every check
        // passes.
        mBtnSave = setBottomButton(R.string.btn_save, v -> UsDlgSimple.build(root, () -> {
            if (validateSave()) {
                save();
            }
        }).setNegativeButton().setMsg("저장 하시겠습니까?").show());
        // Closing with loaded bills cancels their work status before leaving. With no bills it
        // leaves at once.
        setBottomButton(R.string.btn_close, v -> {
            if (mBillList.size() > 0) {
                UsDlgSimple.build(root, () -> {
                    onInitStatusCancel(() -> root.replaceInitFragment());
                }).setMsg("작업중이던 데이터는 소멸됩니다.\n닫으시겠습니까?").setNegativeButton().show();
            } else {
                root.replaceInitFragment();
            }
        });
    }

    /**
     * Collects codes that need server conversion: codes not starting with "88" on lines whose
     * color and size are both blank. Those are the placeholder lines made by
     * onScannerRfidcodeDuvetica.
     */
    private UsList<String> onGetConvertUidList() {
        UsList<String> convertcodeList = new UsList<>();
        for (WmsOtherInOutMst wmsOtherInOutMst : mBillList) {
            for (Scs<Info_CodesQtyTarget> scs : wmsOtherInOutMst.DET.PRODUCTS) {
                for (String code : scs.INFO.CODES) {
                    if (!code.startsWith("88") && StringUtils.isBlank(scs.CD_COLOR) && StringUtils.isBlank(scs.CD_SIZE)) {
                        convertcodeList.add(code);
                    }
                }
            }
        }
        return convertcodeList;
    }

    /**
     * For each converted code with a non-blank style, this looks for the bill holding that code
     * and a line of the converted style/color/size that still has room. Example: a placeholder
     * holding code X converts to S-C-Z, and a line S-C-Z has target 3 and 1 code. That line gets X
     * and QTY becomes 2, and the placeholder bill is removed. When no line has room, the
     * placeholder stays and keeps its error colour.
     */
    private void onGetCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertCodes) {
        for (Sdcs<UsList<String>> sdcs : convertCodes) {
            if (StringUtils.isBlank(sdcs.CD_STYLE)) continue;
            for (String convertcode : sdcs.INFO) {
                // the bill holding the unconverted code is merged into an instruction line of the converted product that still has room
                WmsOtherInOutMst dstBill = mBillList.find(wmsOtherInOutMst -> {
                    Scs<Info_CodesQtyTarget> other = wmsOtherInOutMst.DET.PRODUCTS.find(scs -> scs.INFO.CODES.contains(convertcode));
                    return other != null;
                });
                if (dstBill == null) continue;
                WmsOtherInOutMst srcBill = mBillList.find(wmsOtherInOutMst -> {
                    Scs<Info_CodesQtyTarget> other = wmsOtherInOutMst.DET.PRODUCTS.find(scs -> StringUtils.equals(scs.CD_STYLE, sdcs.CD_STYLE) && StringUtils.equals(scs.CD_COLOR, sdcs.CD_COLOR) && StringUtils.equals(scs.CD_SIZE, sdcs.CD_SIZE) && scs.INFO.QT_TARGET > scs.INFO.CODES.size());
                    return other != null;
                });
                if (srcBill == null) continue;

                Scs<Info_CodesQtyTarget> find = srcBill.DET.PRODUCTS.find(scs -> StringUtils.equals(scs.CD_STYLE, sdcs.CD_STYLE) && StringUtils.equals(scs.CD_COLOR, sdcs.CD_COLOR) && StringUtils.equals(scs.CD_SIZE, sdcs.CD_SIZE));
                find.INFO.QTY++;
                // Takes the codes from product index 0 because a placeholder bill is created with
                // exactly one line.
                find.INFO.CODES.addAll(dstBill.DET.PRODUCTS.get(0).INFO.CODES);
                mBillList.remove(dstBill);
            }
        }
    }

    /**
     * Builds the callback for codes the conversion reported as failed. Each line containing such a
     * code is removed, a bill left with no lines is dropped, and the list is redrawn once at the
     * end.
     */
    private Action.P1<UsList<String>> onGetFailedCodeListExceptAction() {
        return failedCodes -> {
            for (String failedCode : failedCodes) {
                WmsOtherInOutMst bill = mBillList.find(wmsOtherInOutMst -> {
                    Scs<Info_CodesQtyTarget> findScs = wmsOtherInOutMst.DET.PRODUCTS.find(scs -> scs.INFO.CODES.contains(failedCode));
                    return findScs != null;
                });

                if (bill != null) {
                    bill.DET.PRODUCTS.remove(scs -> scs.INFO.CODES.contains(failedCode));
                    if (bill.DET.PRODUCTS.size() == 0) {
                        mBillList.remove(bill);
                    }
                }
            }
            mListView.reDraw();
        };
    }

    @Override
    protected void onInitializeListAdapter() {
        // Style tab shows one row per style-color-size. Rows are keyed by that title, so the same
        // product across several bills shares one row, and its counts are summed over all bills.
        mListView.setAdapter(R.id.rb_tp_style, new UsListView.OnCollectionAdapterInitialize<WmsOtherInOutMst>(mBillList) {
            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertCodes) {
                onGetCallbackConvertAction(convertCodes);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter listAdapter) {
                listAdapter.addHeader(DefHeader.Index).addHeader(DefHeader.CD_PROD).addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.header_qt_order)).addHeader(DefHeader.QT_INSP).isHaveFooter(true);
            }

            @Override
            public void displayObject(final UsListAdapter listAdapter, WmsOtherInOutMst obj) {
                // Nothing to draw once mBillList has been emptied.
                if (mBillList.size() == 0) return;
                for (Scs po : obj.DET.PRODUCTS) {
                    String title = po.CD_STYLE + "-" + po.CD_COLOR + "-" + po.CD_SIZE;
                    Row row = listAdapter.row(DefHeader.CD_PROD, title);
                    if (row == null) {
                        row = listAdapter.newRow();
                        row.cell(DefHeader.CD_PROD).setText(title);
                        row.setTag(title);
                    }
                    final int TargetQty = calculateTargetQty(po);
                    final int InspQty = calculateInspQty(po);
                    row.cell(DefHeader.QT_TARGET).setIntText(TargetQty);
                    row.cell(DefHeader.QT_INSP).setIntText(InspQty);
                    // A row is red when ordered and inspected counts differ. It is also red when
                    // color or size is blank, which marks an unconverted placeholder even if its
                    // counts match.
                    if (TargetQty != InspQty) {
                        row.setErrorBackgroundColor();
                    } else if (!StringUtils.isBlank(po.CD_COLOR) && !StringUtils.isBlank(po.CD_SIZE)) {
                        row.setNormalBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }
            }

            @Override
            public void onReDrawAll(UsListAdapter listAdapter) {
                super.onReDrawAll(listAdapter);
                // Clears existing rows before redrawing every bill, so removed bills do not leave
                // stale rows behind.
                mListView.clear();
                for (WmsOtherInOutMst bill : mBillList) {
                    displayObject(listAdapter, bill);
                }
            }

            @Override
            public void onDrawEnd() {
                // Every finished redraw recomputes the totals in the count view.
                notifyCount();
            }
        });

        // RFID tab shows one row per scanned code, keyed by the code itself, so each tag appears
        // once.
        mListView.addAdapter(R.id.rb_tp_rfid, new UsListView.OnCollectionAdapterInitialize<WmsOtherInOutMst>(mBillList) {
            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertCodes) {
                onGetCallbackConvertAction(convertCodes);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter listAdapter) {
                listAdapter.addHeader(DefHeader.Index).addHeader(DefHeader.CD_PROD, Properties.build().setWidth(190)).addHeader(Header.DS_SERIAL, Properties.build().setWidth(DefSetting.CD_DEPART.equals("V") ? 170 : 80).setTextReplaceListener((row, header) -> {
                    // A 32-character code is shown through replaceSerial; any other length gets
                    // the non-RFID label instead.
                    if (row.cell(Header.DS_SERIAL).getText().length() == 32) {
                        return OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText());
                    } else {
                        return "비RFID";
                    }
                })).isHaveFooter(true);
            }

            @Override
            public void displayObject(final UsListAdapter listAdapter, WmsOtherInOutMst obj) {
                if (mBillList.size() == 0) return;
                obj.DET.PRODUCTS.loop(po -> {
                    for (String code : po.INFO.CODES) {
                        Row row = listAdapter.row(code);
                        if (row == null) {
                            row = listAdapter.newRow();
                            row.cell(DefHeader.CD_PROD).setText(po.CD_STYLE + "-" + po.CD_COLOR + "-" + po.CD_SIZE);
                            row.cell(Header.DS_SERIAL).setText(code);
                            row.setTag(code);
                        }
                        // Lines without a style or color are shown as errors.
                        if (StringUtils.isBlank(po.CD_STYLE) || StringUtils.isBlank(po.CD_COLOR)) {
                            row.setErrorBackgroundColor();
                        } else {
                            row.setNormalBackgroundColor();
                        }
                    }
                });
            }

            @Override
            public void onReDrawAll(UsListAdapter listAdapter) {
                super.onReDrawAll(listAdapter);
                mListView.clear();
                for (WmsOtherInOutMst bill : mBillList) {
                    displayObject(listAdapter, bill);
                }
            }

            @Override
            public void onDrawEnd() {
                notifyCount();
            }
        });
    }


    /**
     * With a product, this sums QT_TARGET from the first matching line in each bill that has one.
     * Example: two bills ordering S-C-Z with targets 2 and 3 give 5. With null, it sums QT_TARGET
     * over every line of every bill.
     */
    final int calculateTargetQty(final Scs<Info_CodesQtyTarget> findPO) {
        return findPO != null ?
            mBillList.findAll(wmsOtherInOutMst -> wmsOtherInOutMst.DET.PRODUCTS.findAll(other -> StringUtils.equals(other.CD_STYLE, findPO.CD_STYLE) && StringUtils.equals(other.CD_COLOR, findPO.CD_COLOR) && StringUtils.equals(other.CD_SIZE, findPO.CD_SIZE)).size() > 0).sum(wsScs -> {
                Scs<Info_CodesQtyTarget> src = wsScs.DET.PRODUCTS.find(other -> StringUtils.equals(other.CD_STYLE, findPO.CD_STYLE) && StringUtils.equals(other.CD_COLOR, findPO.CD_COLOR) && StringUtils.equals(other.CD_SIZE, findPO.CD_SIZE));
                return src != null ? src.INFO.QT_TARGET : 0;
            }) :  mBillList.sum(wmsOtherInOutMst -> {
                return wmsOtherInOutMst.DET.PRODUCTS.sum(po -> {
                    return po.INFO.QT_TARGET;
                });
            });
    }

    /**
     * A line counts its QT_TARGET when QTY already equals QT_TARGET and it holds no codes, as with
     * work completed without tags. Otherwise it counts its scanned codes. Example: target 4, QTY
     * 4, no codes gives 4; target 4 with 1 code gives 1. Null sums this over all lines.
     */
    private int calculateInspQty(final Scs<Info_CodesQtyTarget> findPO) {
        return findPO != null ?
            mBillList.findAll(bill -> bill.DET.PRODUCTS.findAll(other -> StringUtils.equals(other.CD_STYLE, findPO.CD_STYLE) && StringUtils.equals(other.CD_COLOR, findPO.CD_COLOR) && StringUtils.equals(other.CD_SIZE, findPO.CD_SIZE)).size() > 0).sum(bill -> {
                Scs<Info_CodesQtyTarget> src = bill.DET.PRODUCTS.find(other -> StringUtils.equals(other.CD_STYLE, findPO.CD_STYLE) && StringUtils.equals(other.CD_COLOR, findPO.CD_COLOR) && StringUtils.equals(other.CD_SIZE, findPO.CD_SIZE));
                return src != null ? src.INFO.QT_TARGET == src.INFO.QTY && src.INFO.CODES.size() == 0 ? src.INFO.QT_TARGET : src.INFO.CODES.size() : 0;
            }) :  mBillList.sum(wsScs -> wsScs.DET.PRODUCTS.sum(e -> e.INFO.CODES.size() == 0 && e.INFO.QT_TARGET == e.INFO.QTY ? e.INFO.QTY : e.INFO.CODES.size()));
    }

    /**
     * Total and inspected both show the inspected sum; desired shows the ordered sum.
     */
    private void notifyCount() {
        int insp = calculateInspQty(null);
        mCountView.setTotal(insp);
        mCountView.setDesired(calculateTargetQty(null));
        mCountView.setInsp(insp);
    }

    @Override
    protected void onAfterViews(View prevView) {
        super.onAfterViews(prevView);
        onCustomerDepartChanged();
        // The first field's button lists instruction types from CODE_DEFINED. Picking one stores
        // its CD_APPLY in OTHER_TYPE, opens the instruction dialog and closes the type dialog.
        mEtFirst.setOnButtonClickListener(v -> UsDlgListView.build(root, (usListDialog, usListView) -> usListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<Info_Apply>(((Apply<UsList<Info_Apply>>) CODE_DEFINED.Apply_Wms_InOutTypeList).INFO) {
            @Override
            public void onInitialize(final UsListAdapter listAdapter) {
                listAdapter.addHeader(Header.CD).addHeader(Header.DS).isSelectRow(true).setOnRowSelctedChangeListener((before, current) -> onRowSelect(current));
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void displayObject(final UsListAdapter listAdapter, final Info_Apply obj) {
                Row row = listAdapter.newRow();
                row.cell(Header.CD).setText(obj.CD_APPLY);
                row.cell(Header.DS).setText(obj.DS_APPLY_ONLY);
                row.setTag(obj);
            }

            public void onRowSelect(Row row) {
                final Info_Apply selected = row.<Info_Apply>getTag();
                OTHER_TYPE = selected.CD_APPLY;
                UsDlgListView.build(root, new OtherDeliInspOrderLayoutListener(Form_Wms_OtherDeliInsp.this)).setTitle("기타입/출고지시").show();
                usListDialog.dismiss();
            }
        })).removeNegativeButton().setTitle("기타입/출고지시").show());
        // The third field's button lists the loaded bills with their number, customer, line count,
        // status and date.
        mEtThird.setOnButtonClickListener(v -> UsDlgListView.build(root, (usListDialog, usListView) -> usListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<WmsOtherInOutMst>(mBillList) {
            @Override
            public void onInitialize(final UsListAdapter listAdapter) {
                listAdapter.addHeader(DefHeader.Index).addHeader(Header.AplyNo).addHeader(Header.CD).addHeader(Header.DS).addHeader(Header.QtOrder).addHeader(Header.Qt).addHeader(Header.ResultSt).addHeader(Header.Dt);
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void displayObject(final UsListAdapter listAdapter, final WmsOtherInOutMst obj) {
                Row row = listAdapter.newRow();
                row.cell(Header.AplyNo).setText(obj.INOUT_NO);
                row.cell(Header.CD).setText(obj.CD_CUSTOMER);
                row.cell(Header.DS).setText(obj.DS_CUSTOMER);
                row.cell(Header.QtOrder).setIntText(obj.DET.PRODUCTS.size());
                // Every row here shows the inspected total across all loaded bills, because null
                // is passed.
                row.cell(Header.Qt).setIntText(calculateInspQty(null));
                row.cell(Header.ResultSt).setText(obj.getRESULT_ST());
                row.cell(Header.Dt).setText(obj.DT_RFID);
                row.setTag(obj);
            }
        })).setTitle("검수내역 조회").show());
        // The date field's button opens the inspection history dialog.
        mDvBill.setOnButtonClickListener(v -> UsDlgListView.build(root, new OtherDeliInspLayoutListener(this)).setTitle("검수내역 조회").show());
        // Restoring previous work runs last, after all listeners are wired.
        prevWorkLoad();
    }

    /**
     * Resets the form to a new, empty job: scanner buffer, inputs, both list views, counts and
     * mBillList. OTHER_TYPE goes back to "1" and save and date are unlocked.
     */
    @Override
    protected void onCustomerDepartChanged() {
        super.onCustomerDepartChanged();
        ScannerHelper.Clear();
        mDvBill.setEnabled(true);
        mEtFirst.setText("");
        mEtSecond.setText("");
        // "(New)" marks that no saved bill is selected.
        mEtThird.setText("(New)");
        mEtProductBarcode.setText("");
        mEtSerial.setText("");
        mListView.clear();
        mCountView.clear();
        mBillList.clear();
        mEtFirst.setButtonEnabled(true);
        OTHER_TYPE = "1";
        lockingState(false);
    }

    /**
     * Asks the server for unfinished work and appends it to mBillList in the background. When any
     * bills come back, confirming the server message restores the header from the first bill and
     * redraws.
     */
    private void prevWorkLoad() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            Apply<UsList<WmsOtherInOutMst>> body;

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<Apply<UsList<WmsOtherInOutMst>>> response = Rest.USUNG_WMS.wms_otherInOut_previousWorkLoad().execute();
                if (response.isSuccessful()) {
                    body = response.body();
                    // A YN_APPLY of false shows the server message and adds nothing.
                    if (!body.YN_APPLY) {
                        UsToast.show(root, "이전 검수내역 조회 중 오류가 발생했습니다.\n" + body.DS_MSG);
                    } else if (body.INFO != null) {
                        mBillList.addAll(body.INFO);
                    }
                } else {
                    UsToast.showErrorBody(root, response);
                }
                // The response status is checked first, so body is read only on success. A null
                // or empty INFO also counts as failure, so no prompt is shown.
                return response.isSuccessful() && body.YN_APPLY && body.INFO != null && body.INFO.size() > 0;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success != null && success) {
                    UsDlgSimple.build(root, () -> {
                        // The header comes from the first restored bill. Its date is locked so the
                        // restored work keeps its date.
                        WmsOtherInOutMst bill = mBillList.get(0);
                        mDvBill.setDate(bill.DT_RFID);
                        mDvBill.setEnabled(false);
                        mEtFirst.setText("지시 총 수량 : " + calculateTargetQty(null));
                        mEtSecond.setCDSConlon(new CDS(bill.CD_CUSTOMER, bill.DS_CUSTOMER));
                        OTHER_TYPE = bill.TP_OTHER;
                        mListView.reDraw();
                    }).removeNegativeButton().setMsg(body.DS_MSG).show();
                }
            }
        });
    }

    /**
     * A single bill in status "C" skips the server call entirely. Otherwise every bill is marked
     * WORK_CANCEL and posted. The follow-up runs afterward either way: onCustomApply when given,
     * else a form reset.
     */
    private void onInitStatusCancel(final Action.P0 onCustomApply) {
        if (mBillList.size() == 1 && StringUtils.equals(mBillList.get(0).getRESULT_ST(), "C")) {
            if (onCustomApply != null) {
                onCustomApply.apply();
            } else {
                onCustomerDepartChanged();
            }
            return;
        }
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                // The status is set on the local bills before the update is sent, so mBillList
                // carries WORK_CANCEL from then on.
                mBillList.loop(bill ->  bill.setRESULT_ST("WORK_CANCEL"));
                Response<Apply<UsList<WmsOtherInOutMst>>> response = Rest.USUNG_WMS.wms_otherInOut_updateStatus(mBillList).execute();
                if (response.isSuccessful()) {
                    if (!response.body().YN_APPLY) {
                        UsToast.show(root, response.body().DS_MSG);
                    }
                } else {
                    UsToast.showErrorBody(root, response);
                }
                return response.isSuccessful() && response.body().YN_APPLY;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Runs whether or not the server accepted the cancel, so the screen always resets
                // or closes.
                if (onCustomApply != null) {
                    onCustomApply.apply();
                } else {
                    onCustomerDepartChanged();
                }
            }
        });
    }

    /**
     * Stamps every bill with the date chosen in mDvBill and posts a status update. On success
     * mBillList is replaced with the bills the server returns and the header is filled from the
     * first one.
     */
    final void refreshDatas() {
        // With no bills loaded there is nothing to send, so confirming the search only resets the form.
        if (!(mBillList.size() > 0)) {
            UsToast.show(root, R.string.msg_no_selected);
            onCustomerDepartChanged();
        } else {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    // The date is copied from the view inside the background call, just before
                    // sending.
                    mBillList.loop(billMst -> billMst.DT_RFID = mDvBill.getDateText());

                    Response<Apply<UsList<WmsOtherInOutMst>>> response = Rest.USUNG_WMS.wms_otherInOut_updateStatus(mBillList).execute();
                    if (response.isSuccessful()) {
                        Apply<UsList<WmsOtherInOutMst>> body = response.body();
                        if (body.YN_APPLY) {
                            // From here on mBillList refers to the server's returned list.
                            mBillList = body.INFO;
                        } else {
                            UsDlgSimple.build(root).setTitle("알림").setMsg(body.DS_MSG).show();
                        }
                    } else {
                        UsToast.showErrorBody(root, response);
                    }
                    return response.isSuccessful() && response.body().YN_APPLY && mBillList.size() > 0;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    // A null result leaves the form untouched. False resets it, which includes the
                    // case where the server returned no bills.
                    if (aBoolean != null) {
                        if (aBoolean) {
                            mEtFirst.setText("지시 총 수량 : " + calculateTargetQty(null));
                            WmsOtherInOutMst billMst = mBillList.get(0);
                            mEtSecond.setCDSConlon(new CDS(billMst.CD_CUSTOMER, billMst.DS_CUSTOMER));
                            mDvBill.setEnabled(false);
                            mListView.reDraw();
                        } else {
                            onCustomerDepartChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks run in order and the first failure wins. Instruction text and bills are required, and
     * so is a customer. Every line's QTY must equal its QT_TARGET, and each status must be null or
     * "B". All bills must share the first bill's TP_OTHER. Under department "V", no row in the
     * current list view may be non-normal.
     */
    private boolean validateSave() {
        String msg = null;
        if (StringUtils.isBlank(mEtFirst.getText()) || mBillList.size() == 0) {
            msg = "지시 정보가 없습니다. 지시를 다시 선택 후 작업해주세요.";
        } else if (StringUtils.isBlank(mEtSecond.getText())) {
            msg = "업체/매장 정보가 없습니다. 지시를 확인해주세요.";
        } else if (mBillList.find(bill -> bill.DET.PRODUCTS.find(wsScs -> wsScs.INFO.QT_TARGET != wsScs.INFO.QTY) != null) != null) {
            msg = "지시 대비 검수수량이 일치하지 않는 상품이 있습니다.";
        } else if (mBillList.find(bill -> bill.getRESULT_ST() != null && !bill.getRESULT_ST().equals("B") ) != null) {
            // The same search is repeated to get the offending bill for the message.
            WmsOtherInOutMst bill = mBillList.find(bill1 -> bill1.getRESULT_ST() != null && !bill1.getRESULT_ST().equals("B"));
            msg = "검수 시작 상태가 아닌 지시가 있습니다.[ " + bill.INOUT_NO + " : " + bill.getRESULT_ST() + " 상태 ]";
        } else if (mBillList.find(bill -> !mBillList.get(0).TP_OTHER.equals(bill.TP_OTHER)) != null) {
            msg = "기타 유형이 다른 지시가 있습니다.";
        } else if (DefSetting.CD_DEPART.equals("V") && mListView.rows(row -> row.getRowStatus() != Row.Status.NORMAL).size() > 0) {
            msg = "변환되지 않았거나 변환할 수 없는 상품이 존재합니다.";
        }
        if (!StringUtils.isEmpty(msg)) {
            toastOrDlgShowWithSound(true, true, msg);
        }
        return StringUtils.isEmpty(msg);
    }

    /**
     * Builds one Bill from the first bill's date, type, in/out codes and customer. Every scanned
     * code from every line of every bill is appended to its INFO list.
     */
    private void save() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Bill<UsList<String>> bill = new Bill<UsList<String>>(new UsList<String>());
                WmsOtherInOutMst billMst = mBillList.get(0);
                bill.DT_BILL = billMst.DT_RFID;
                bill.TP_BILL = billMst.TP_OTHER;
                bill.TEMP0 = billMst.INOUT_TCD;
                bill.TEMP1 = billMst.INOUT_TCD_NM;
                bill.CD_CUSTOMER = billMst.CD_CUSTOMER;
                bill.DS_CUSTOMER = billMst.DS_CUSTOMER;

                mBillList.loop(bill1 -> {
                    bill1.DET.PRODUCTS.loop(wsScs -> {
                        bill.INFO.addAll(wsScs.INFO.CODES);
                    });
                });
                Response<Bill<Info_Apply>> response = Rest.USUNG_WMS.wms_otherInOut_postTrans(bill).execute();
                boolean isSucc = false;
                if (response.isSuccessful()) {
                    Bill<Info_Apply> body = response.body();
                    // A rejected post shows the server's message in an error-coloured dialog, and
                    // isSucc stays false.
                    if (body.INFO.YN_APPLY) {
                        isSucc = true;
                    } else {
                        final Bill<Info_Apply> sfinal = body;
                        UsDlgListView.build(root, (usListDialog, usListView) -> {
                            usListView.setAdapter(listAdapter -> listAdapter.addHeader(DefHeader.DS_REMARK, Properties.build().setWidth(550)));
                            Row row = usListView.newRow();
                            row.cell(DefHeader.DS_REMARK).setText(sfinal.INFO.DS_MSG);
                            row.setErrorBackgroundColor();
                            usListView.notifyDataSetChanged();
                        }).setTitle("전송실패").removeNegativeButton().show();
                    }
                } else {
                    UsToast.showErrorBody(root, response);
                }
                // Success needs both an HTTP success and INFO.YN_APPLY. Only then does
                // onPostExecute play the success sound, toast and reset the form.
                return response.isSuccessful() && response.body().INFO.YN_APPLY ? true : isSucc;
            }

            @Override
            protected void onPostExecute(Boolean b) {
                if (b != null && b) {
                    ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
                    UsToast.show(root, R.string.msg_save_success);
                    onCustomerDepartChanged();
                }
            }
        });
    }

    /**
     * Only requires that an instruction has been chosen; the barcode argument is not examined.
     */
    private String scanCheck(String barcode) {
        return StringUtils.isBlank(mEtFirst.getText()) ? "지시를 선택해주세요." : null;
    }

    @Override
    public void onScannerBarcode(String rfidcode) {
        // Codes of 27 or more characters are treated as QR input. The handler it calls accepts
        // only exactly 32, so 27–31 character codes get the invalid-QR message.
        if (rfidcode.length() >= 27) {
            if (!onScannerRfidcode(rfidcode, "QR_SCAN")) {
                toastOrDlgShowWithSound(true, false, "유효하지 않는 QR코드입니다.\n" + rfidcode);
            }
        }
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode) {
        // Only 32-character codes are passed on; anything else is rejected without a message.
        return rfidcode.length() == 32 ? onScannerRfidcode(rfidcode, "TEST_STANFIELD") : false;
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode, String readSource) {
        // The code must be 32 characters and an instruction must be chosen. The tag is converted
        // to an "88" barcode, the product is looked up, and the code goes to the first bill whose
        // matching line still has room.
        if (rfidcode.length() != 32) return false;
        String msg = scanCheck(rfidcode);
        if (!StringUtils.isEmpty(msg)) {
            ScannerHelper.Stop();
            toastOrDlgShowWithSound(true, false, msg);
        } else {
            // A code already present on any line of any bill is rejected silently, so one tag
            // counts once.
            if (mBillList.contains(billMst -> billMst.DET.PRODUCTS.find(wsScs -> wsScs.INFO.CODES.contains(rfidcode)) != null)) return false;
            String tmpCode = UsCommon.convertTo88Barcode(rfidcode);
            if (tmpCode != null && tmpCode.startsWith("88")) {
                JsonObject obj = ProductUtil.convertBarcode(tmpCode);
                if (obj != null) {
                    Product product = new Product(obj);
                    WmsOtherInOutMst findBill = mBillList.find(wmsOtherInOutMst -> {
                        // Room means QT_TARGET exceeds the codes already scanned. Example: a line
                        // with target 2 and 2 codes is full, so the next tag of that product is
                        // rejected unless another bill still needs it.
                        Scs<Info_CodesQtyTarget> findScs = wmsOtherInOutMst.DET.PRODUCTS.find(po -> StringUtils.equals(po.CD_STYLE, product.style) && StringUtils.equals(po.CD_COLOR, product.color) && StringUtils.equals(po.CD_SIZE, product.size) && po.INFO.QT_TARGET > po.INFO.CODES.size());
                        return findScs != null;
                    });
                    if (findBill != null) {
                        Scs<Info_CodesQtyTarget> findWS_SCS = findBill.DET.PRODUCTS.find(wsScs -> StringUtils.equals(wsScs.CD_STYLE, product.style) && StringUtils.equals(wsScs.CD_COLOR, product.color) && StringUtils.equals(wsScs.CD_SIZE, product.size));
                        if (findWS_SCS != null) {

                            // Adding the code and raising QTY together keeps CODES.size() and QTY
                            // in step for lines filled by scanning.
                            findWS_SCS.INFO.CODES.add(rfidcode);
                            findWS_SCS.INFO.QTY++;

                            return mListView.displayObject(findBill);
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(final String rfidcode, String readSource) {
        // Department "V" path: a new, valid-length code is not matched to an instruction. Instead
        // it becomes its own placeholder bill, to be merged later by onGetCallbackConvertAction.
        if (!mBillList.contains(billMst -> billMst.DET.PRODUCTS.find(wsScs -> wsScs.INFO.CODES.contains(rfidcode)) != null)) {
            if (UsCommon.isDuveticaCodeLength(rfidcode)) {
                String msg = scanCheck(rfidcode);
                if (!StringUtils.isEmpty(msg)) {
                    ScannerHelper.Stop();
                    toastOrDlgShowWithSound(true, false, msg);
                } else {
                    // The line is created with blank color and size, which is exactly what
                    // onGetConvertUidList selects for conversion.
                    Scs<Info_CodesQtyTarget> ws_scs = new Scs<>(rfidcode, "", "");
                    ws_scs.INFO = new Info_CodesQtyTarget();

                    ws_scs.INFO.CODES.add(rfidcode);
                    ws_scs.INFO.QTY++;

                    WmsOtherInOutMst bill = new WmsOtherInOutMst();
                    bill.DET = new WmsOtherInOutDet();
                    bill.DET.PRODUCTS.add(ws_scs);
                    mBillList.add(bill);
                    return mListView.displayObject(bill);
                }
            }
        }
        return false;
    }

    /**
     * Locking disables both saving and changing the work date.
     */
    final void lockingState(boolean isLock) {
        mBtnSave.setEnabled(!isLock);
        mDvBill.setEnabled(!isLock);
    }

    /**
     * This form restores nothing from saved state.
     */
    @Override
    protected void restoreState(JsonObject input) {
    }

    @Override
    protected boolean saveState(JsonObject output) {
        // Returning false means no state is written for this form.
        return false;
    }
}

/*
 * Builds a re-encoding screen. Scanned barcodes are resolved over REST into product and RFID UID
 * rows. The encoding button then opens a dialog that steps through the eligible rows one at a
 * time. For each row, a tag read stores its TID and starts a fixed chain of scanner callbacks:
 * write tag, write access password, write kill password, lock. After a successful lock, the UID
 * and TID are posted to the server, and only when that post succeeds does the dialog move to the
 * next row. The dialog listener's fields (rows, currentRowIdx, TID, and the two buttons) carry
 * state across these callbacks, and onShowingDailog must assign them before reDrawTo first runs.
 */
package com.ixmenex.common.form;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.app.AbstPageFragment;
import com.ixmenex.common.app.Page;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.connection.AbstScanner;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.UsCommon;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Response;

@Page(titleRes = R.string.common_rfid_re_encoding)
@LayoutById(R.layout.form_def_cmn_rfiduid_encode_exist)
public class Form_Def_Cmn_RfiduidEncode_Exist extends AbstPageFragment<Form_Def_Cmn_RfiduidEncode> {

    /**
     * Barcode input field; onReadBarcode empties it before each lookup, so the field is ready for
     * the next scan.
     */
    @ViewById(R.id.et_rfid_code)
    UsEditText mEtRfidCode;
    /**
     * Rows carry the full RFID UID string as their tag; the dialog casts it back to String both to
     * show the row and to find it again after each write step.
     */
    @ViewById(R.id.us_listView)
    UsListView mListView;

    /**
     * Sets continuous RFID reading and reports tags even when they are not new, so the same tag
     * can be read again within the dialog; the filter is reset to null here.
     */
    @Override
    public boolean onInitializeScanner(boolean connected) {
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(false);
        ScannerHelper.SetTagEncode(true); // TID 읽기

        ScannerHelper.SetFilter(null);
        return true;
    }

    @Override
    public AbstScanner.Filter usingFilter() {
        return ProjectManager.onScannerSettingListener().getDefaultFilter();
    }

    @Override
    public void onInitRootFragment() {
        ((Form_Def_Cmn_RfiduidEncode) mRootFrag)//
                .setBottomButtonToClear(() -> mListView.rows().size() > 1);

        // 인코딩 - 선택한 행부터 재인코딩 다이얼로그를 연다
        mRootFrag.setBottomButton(R.string.btn_encoding, view -> {
            // Captured once when the button is pressed. It sets the starting row index when the
            // dialog opens; reDrawTo picks its row by currentRowIdx rather than by its argument.
            Row selectedRow = mListView.getSelectedRow();
            // The first function returns an error text when nothing is selected; otherwise the
            // dialog is built in the second function, which returns true.
            UsToast.showIfError(root, c -> (selectedRow == null) ? c.getString(R.string.msg_no_selected) : null, c -> {
                LinearLayout layout = new LinearLayout(c);
                layout.setOrientation(LinearLayout.VERTICAL);

                // Read-only view of the current row's product text; reDrawTo refreshes it for
                // every row.
                UsEditText etProductInfo = new UsEditText(c);
                etProductInfo.setTitleWeight(0.35f);
                etProductInfo.setReadOnly(true);
                etProductInfo.setTitle(DefHeader.DS_PROD_INFO.getTitleRes());

                // Holds the current row's full UID as its code and a shortened form for display;
                // every write step and every row lookup reads getCDS().getCode(), never the
                // displayed text.
                UsEditText etRfiduid = new UsEditText(c);
                etRfiduid.setTitleWeight(0.35f);
                etRfiduid.setTitle(R.string.common_tcp_port);
                etRfiduid.setTitle(DefHeader.CD_RFIDUID.getTitleRes());
                etRfiduid.setReadOnly(true);

                // Shows per-step progress or failure text for the current tag, with a background
                // color for the result.
                TextView etResult = new TextView(c);
                etResult.setGravity(Gravity.CENTER);

                layout.addView(etProductInfo);
                layout.addView(etRfiduid);
                layout.addView(etResult);

                UsDlgSimple.build(c, new AbstListenDialog.OnListenDialogListener() {
                    // Non-cancelable progress dialog built in onShowingDailog; each terminal
                    // result (write failure or lock result) dismisses it.
                    AlertDialog encodeStartDlg;
                    // This indexes rows, not the list view. It starts at the selected row's place
                    // in rows (0 when it is not there), and only a successful lock advances it.
                    int currentRowIdx = 0;
                    Row currentRow;
                    UsList<Row> rows;
                    // TID of the tag read for the current row; reDrawTo resets it, so each row
                    // needs a fresh tag read before encoding.
                    String TID = null;
                    Button btnEncoding;
                    Button btnClose;
                    // Set false per row by reDrawTo and not read anywhere else in this listener.
                    boolean encodingSuccess;

                    // Ignores its argument and shows rows[currentRowIdx]. With rows empty it
                    // toasts and clicks close, so btnClose must already be assigned. With 3 rows
                    // and currentRowIdx 3 after the last lock, neither branch runs and the last
                    // row stays shown with encoding disabled.
                    final void reDrawTo(Row row) {
                        TID = null;

                        if (rows != null && rows.size() != 0 && rows.size() > currentRowIdx) {
                            String cdRfiduid;
                            currentRow = rows.get(currentRowIdx);
                            cdRfiduid = (String) currentRow.getTag();

                            mListView.setSelectedAndSmoothScrollTo(currentRow);
                            etProductInfo.setText(currentRow.cell(DefHeader.DS_PROD_INFO).getText());
                            etRfiduid.setCDS(cdRfiduid, OnRfidUidReplaceListener.replaceShortUid(cdRfiduid));
                            etResult.setBackgroundColor(Color.TRANSPARENT);
                            etResult.setText("");
                            encodingSuccess = false;
                            // Re-enabling here also lets onScanRfidTid accept tag reads again for
                            // the new row.
                            btnEncoding.setEnabled(true);
                        } else if (rows == null || rows.size() == 0) {
                            UsToast.show(c, R.string.msg_no_work);
                            btnClose.performClick();
                        }
                    }

                    @Override
                    public boolean onScanRfidTid(String rfid, String TID) {
                        // A disabled encoding button means a write is in progress or all rows are
                        // done, so scans are ignored until a failure or reDrawTo re-enables it.
                        if (!btnEncoding.isEnabled()) {
                            return false;
                        }
                        // this.TID is the tag already read for this row and TID is the new read;
                        // after a failed write the button is enabled again, but only the same tag
                        // may be retried.
                        if (!StringUtils.isEmpty(this.TID) && !StringUtils.equals(this.TID, TID)) {
                            UsToast.show(root, R.string.msg_tid_value_has_changed);
                            ScannerHelper.Stop();
                            return false;
                        }

                        this.TID = TID;

                        ScannerHelper.Stop();
                        etResult.setText("RFID TID : " + TID);
                        etResult.setBackgroundColor(Color.parseColor("#a6c9ff"));
                        // A valid read starts encoding at once; the encoding button is only needed
                        // when no TID has been read yet.
                        onPositiveBtnClick();
                        return true;
                    }

                    // TID PASS
                    @Override
                    public boolean onTagWrite(boolean isSuccess, String message) {
                        if (isSuccess) {
                            etResult.setText("Write 성공, AccessPw 시작..");

                            // Step two of the chain: the current password argument is a fixed
                            // constant and the new one is DefSetting.TP_ACCESS, falling back to
                            // that constant when blank.
                            ScannerHelper.writeAccessPassword(//
                                    "00000000", //
                                    StringUtils.isBlank(DefSetting.TP_ACCESS) ? "00000000" : DefSetting.TP_ACCESS);
                        } else {
                            // Any failed step ends the chain. It marks the row whose tag equals
                            // the dialog's UID as an error and re-enables encoding so the same tag
                            // can be retried.
                            String msg = "WriteTagID : " + message;

                            // 실패한 경우 실패음을 출력합니다
                            ScannerHelper.playSound(SoundHelper.Type.FAIL);
                            etResult.setBackgroundColor(Color.parseColor("#F25E5E"));
                            etResult.setText(msg);

                            // 리스트 로우 배경색 빨간색 업데이트
                            mListView.row(row -> StringUtils.equals(etRfiduid.getCDS().getCode(), (String) row.getTag()))
                                    .setErrorBackgroundColor();
                            btnEncoding.setEnabled(true);
                            mListView.notifyDataSetChanged();

                            if (encodeStartDlg != null && encodeStartDlg.isShowing()) {
                                encodeStartDlg.dismiss();
                            }
                        }
                        return true;
                    }

                    // AccessPW PASS
                    @Override
                    public boolean onTagWriteAccessPw(boolean isSuccess, String message) {
                        if (isSuccess) {
                            etResult.setText("AccessPw 성공, KillPw 시작..");

                            // Step three uses the access password just written as the current
                            // password and TP_KILL, or the constant, as the kill password.
                            ScannerHelper.writeKillPassword(//
                                    StringUtils.isBlank(DefSetting.TP_ACCESS) ? "00000000" : DefSetting.TP_ACCESS, //
                                    StringUtils.isBlank(DefSetting.TP_KILL) ? "00000000" : DefSetting.TP_KILL);
                            return true;
                        } else {
                            String msg = "WriteAccessPw : " + message;

                            // 실패한 경우 실패음을 출력합니다
                            ScannerHelper.playSound(SoundHelper.Type.FAIL);
                            etResult.setBackgroundColor(Color.parseColor("#F25E5E"));
                            etResult.setText(msg);

                            // 리스트 로우 배경색 빨간색 업데이트
                            mListView.row(row -> StringUtils.equals(etRfiduid.getCDS().getCode(), (String) row.getTag()))
                                    .setErrorBackgroundColor();
                            btnEncoding.setEnabled(true);
                            mListView.notifyDataSetChanged();

                            if (encodeStartDlg != null && encodeStartDlg.isShowing()) {
                                encodeStartDlg.dismiss();
                            }
                            return false;
                        }
                    }

                    // KillPW PASS
                    @Override
                    public boolean onTagWriteKillPw(boolean isSuccess, String message) {
                        if (isSuccess) {
                            etResult.setText("KillPw 성공, TagLock 시작..");
                            // Final step: locks the tag using the access password written in step
                            // two.
                            ScannerHelper.tagLock("0030", "0020", //
                                    StringUtils.isBlank(DefSetting.TP_ACCESS) ? "00000000" : DefSetting.TP_ACCESS);
                            return true;
                        } else {
                            String msg = "WriteKillPw : " + message;

                            // 실패한 경우 실패음을 출력합니다
                            ScannerHelper.playSound(SoundHelper.Type.FAIL);
                            etResult.setBackgroundColor(Color.parseColor("#F25E5E"));
                            etResult.setText(msg);

                            // 리스트 로우 배경색 빨간색 업데이트
                            mListView.row(row -> StringUtils.equals(etRfiduid.getCDS().getCode(), (String) row.getTag()))
                                    .setErrorBackgroundColor();
                            btnEncoding.setEnabled(true);
                            mListView.notifyDataSetChanged();

                            if (encodeStartDlg != null && encodeStartDlg.isShowing()) {
                                encodeStartDlg.dismiss();
                            }
                            return false;
                        }
                    }

                    // TagLock PASS
                    @Override
                    public boolean onTagLock(boolean isSuccess, String message) {
                        ScannerHelper.playSound(isSuccess ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                        etResult.setBackgroundColor(Color.parseColor(isSuccess ? "#a6c9ff" : "#F25E5E"));
                        String msg = "Tag Lock : " + message;
                        etResult.setText(msg);
                        // The progress dialog closes on both lock outcomes, so no step is left
                        // showing progress.
                        if (encodeStartDlg != null && encodeStartDlg.isShowing()) {
                            encodeStartDlg.dismiss();
                        }

                        if (isSuccess) {
                            // Keeping encoding disabled blocks scans while the history post runs;
                            // reDrawTo re-enables it only once the server accepts the post.
                            btnEncoding.setEnabled(false);
                            Row row = mListView.row(row1 -> StringUtils.equals(etRfiduid.getCDS().getCode(), (String) row1.getTag()));
                            row.setSuccessBackgroundColor();
                            // Advancing before apply means even a failed history post leaves the
                            // next row selected; reDrawTo is what brings that row into view.
                            currentRowIdx++;
                            if (rows != null && rows.size() == currentRowIdx) {
                                btnEncoding.setEnabled(false);
                            }

                            // The post runs after the lock and before reDrawTo clears TID, so it
                            // sends the TID of the tag that was just locked.
                            apply(etRfiduid.getCDS().getCode(), row);
                            mListView.notifyDataSetChanged();
                            return true;
                        } else {
                            mListView.row(row -> StringUtils.equals(etRfiduid.getCDS().getCode(), (String) row.getTag()))
                                    .setErrorBackgroundColor();
                            btnEncoding.setEnabled(true);
                            mListView.notifyDataSetChanged();
                            return false;
                        }
                    }

                    @Override
                    public void onPositiveBtnClick() {
                        // Encoding requires a TID from onScanRfidTid; pressing the button before
                        // any tag is read only shows a prompt and a failure sound.
                        if (StringUtils.isEmpty(TID)) {
                            etResult.setBackgroundColor(Color.parseColor("#F25E5E"));
                            etResult.setText(root.getString(R.string.msg_must_read_blank_tag_starting_encoding));
                            ScannerHelper.playSound(SoundHelper.Type.FAIL);
                            return;
                        }

                        UsToast.show(c, R.string.msg_start_encoding);
                        if (encodeStartDlg != null) {
                            encodeStartDlg.show();
                        }

                        // Disabling before WriteTag makes onScanRfidTid reject reads until this
                        // chain fails or reDrawTo moves on.
                        btnEncoding.setEnabled(false);
                        // Step one of the chain: the data written is a fixed prefix followed by
                        // the row's full UID; onTagWrite receives the result.
                        ScannerHelper.WriteTag("00000000", "4000" + etRfiduid.getCDS().getCode());
                    }

                    // Records the UID and TID pair on the server in the background; only a
                    // successful response calls reDrawTo for the next row.
                    private void apply(String cdRfiduid, Row row) {
                        UsAsync.execute(c, new UsAsync.OnExecuteCallback<Boolean>() {

                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                                Response<Void> response = DefRest.RFIDUID_PUBLISH//
                                        .postExistEncodeHistory(cdRfiduid, TID)//
                                        .execute();
                                if (response.isSuccessful()) {
                                    return true;
                                } else {
                                    // The error body is shown first; returning false then produces
                                    // the generic update-failed notice in onPostExecute.
                                    UsToast.showErrorBody(c, response);
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean done) {
                                // A null result is skipped, so nothing is redrawn.
                                if (done != null) {
                                    if (done) {
                                        btnEncoding.setEnabled(false);
                                        reDrawTo(row);
                                    } else {
                                        showFailedTagUpdateMessage(true);
                                    }
                                }
                            }

                            @Override
                            public boolean onException(Context context, Exception e) {
                                // Connection, timeout, unknown-host and response errors all show
                                // the update-failed notice and count as handled; other exceptions
                                // go to the default handling.
                                if (e instanceof ConnectException || e instanceof UsRetrofit.ResponseException//
                                        || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                                    showFailedTagUpdateMessage(true);
                                    return true;
                                }
                                return super.onException(context, e);
                            }
                        });
                    }

                    @Override
                    public void onShowingDailog(AlertDialog alertDialog, Button btnPositive, Button btnNeutral) {
                        // Runs once when the dialog appears; it clears scanner state and forces
                        // RFID mode, and clear() later switches back to barcode mode.
                        ScannerHelper.Clear();

                        if (ScannerHelper.getMode() == MODE.BARCODE) {
                            ScannerHelper.SetMode(MODE.RFID);
                        }

                        encodeStartDlg = new AlertDialog.Builder(c)//
                                .setView(new ProgressBar(c)) //
                                .setCancelable(false) //
                                .create();
                        encodeStartDlg.getWindow()//
                                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        // The positive button is removed when the dialog is built, so the neutral
                        // button acts as the encoding button and goes through the same TID check.
                        btnEncoding = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        btnEncoding.setOnClickListener(view -> onPositiveBtnClick());

                        btnClose = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        btnClose.setOnClickListener(view -> dlgDismiss(alertDialog));

                        // The list is fixed when the dialog opens. It takes rows with NORMAL or
                        // ERROR status, so rows that failed earlier are offered again.
                        rows = mListView.rows().findAll(row -> //
                                row.getRowStatus() == Row.Status.NORMAL || row.getRowStatus() == Row.Status.ERROR);
                        // Matches the selected row by identity; when the selected row was filtered
                        // out, currentRowIdx stays 0 and encoding starts at the first eligible
                        // row.
                        for (int i = 0; i < rows.size(); i++) {
                            if (rows.get(i) == selectedRow) {
                                currentRowIdx = i;
                                break;
                            }
                        }

                        // Must come after btnEncoding, btnClose and rows are assigned, since
                        // reDrawTo uses all three.
                        reDrawTo(selectedRow);

                        // 네트워크 상태 검증 해주어야 한다
                        if (!DefCommon.isNetworkConnected(c)) {
                            UsDlgSimple.build(c)//
                                    .setTitle(R.string.text_notice)//
                                    .setMsg(R.string.msg_network_isnt_connected)//
                                    .removeNegativeButton()//
                                    .show();
                            dlgDismiss(alertDialog);
                        }

                    }

                    private void dlgDismiss(AlertDialog alertDialog) {
                        alertDialog.dismiss();
                    }

                }).setView(layout) //
                        .removePositiveButton() //
                        .setNeutralButton(R.string.btn_encoding) //
                        .setNegativeButton() //
                        .listenScanner() //
                        .setGravity(Gravity.BOTTOM) //
                        .setTitle(R.string.common_rfid_re_encoding) //
                        .show();
                return true;
            });
        });

        // 취소 - 변경사항이 있는지 묻는다
        mRootFrag.setBottomButton(R.string.btn_close, view -> {
            // Passes the current rows so the confirm dialog can weigh whether there is unsaved
            // work before closing.
            DefStaticDlg.showConfirmClose(root, mListView.rows(), null);
        });
    }

    @Override
    protected void onAfterViews() {

        // Enter on the field and its button both take the same lookup path as a scanned barcode.
        mEtRfidCode.setOnKeyEnterDownListener(this::onReadBarcode);
        mEtRfidCode.setOnButtonClickListener(view -> onReadBarcode(mEtRfidCode.getText()));

        // Two columns; the UID column shows a shortened UID through the replace listener while the
        // row tag keeps the full value.
        mListView.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(190))//
                .addHeader(DefHeader.CD_RFIDUID, TextProperties.build().setWidth(190)//
                        .setReplace(new OnRfidUidReplaceListener())) //
                .isSelectRow(true));
    }

    /**
     * Besides emptying the input and list, returns the scanner to barcode mode if the dialog left
     * it in RFID mode.
     */
    @Override
    protected void clear() {
        mEtRfidCode.setText("");
        mListView.clear();
        if (ScannerHelper.getMode() == MODE.RFID) {
            ScannerHelper.SetMode(MODE.BARCODE);
        }
    }

    /**
     * Shown when a tag was encoded but the server did not record it, whether from a rejected
     * response or a network error.
     */
    final void showFailedTagUpdateMessage(boolean beep) {
        if (beep) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }
        UsDlgSimple.build(root)//
                .setTitle(R.string.text_notice)//
                .setMsg(R.string.msg_tag_encode_failed_update)//
                .removeNegativeButton()//
                .show();
    }

    @Override
    public void onReadBarcode(String barcode) {
        mEtRfidCode.setText("");
        // Checks run in order: any department except "V" needs exactly 32 characters; "V" must
        // pass UsCommon's length check; then a matching value in the UID column is rejected. For
        // example, a 30-character code outside "V" fails the first check, and no request is sent.
        UsToast.showIfErrorOrExecuteRest(root,//
                c -> (barcode.length() != 32 && !DefSetting.CD_DEPART.equals("V"))//
                        ? c.getString(R.string.msg_input_it, getString(R.string.cmn_digit_it, 32))//V 부서 제품은 24자리 일수도 있기 때문
                        : !UsCommon.isDuveticaCodeLength(barcode) && DefSetting.CD_DEPART.equals("V")
                        ? "24자리 이상을 스캔해주세요."
                        : mListView.row(DefHeader.CD_RFIDUID, barcode) != null
                        ? c.getString(R.string.msg_error_already_exist_serial, barcode) : null,//
                DefRest.RFIDUID_PUBLISH.getRfidcodeByBarcode(barcode),
                prod -> {
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

                    // Only the success path adds a row; a failed lookup just plays the failure
                    // sound through the last argument.
                    Row row = mListView.newRow();

                    row//
                            .cell(DefHeader.DS_PROD_INFO)//
                            .setText(prod.DS_PRODUCT);
                    row//
                            .cell(DefHeader.CD_RFIDUID)//
                            .setText(prod.INFO.CD_UID);
                    // The UID stored as the tag is what reDrawTo shows and what every write step
                    // matches rows against.
                    row.setTag(prod.INFO.CD_UID);
                    mListView.notifyDataSetChanged();
                },
                () -> ScannerHelper.playSound(SoundHelper.Type.FAIL));
    }

}

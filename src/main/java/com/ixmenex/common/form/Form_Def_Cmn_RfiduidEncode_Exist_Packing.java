/*
 * Re-encodes the RFID tags of one packing box and then reports the new tag IDs to the server.
 * Scanning a short barcode loads the box's packing codes into mPackingCodes. Scanning an item code
 * then adds a row to the list. The encoding dialog walks a chained sequence of scanner callbacks:
 * read the tag TID, write the tag, write the access password, write the kill password, then lock
 * the tag. Each locked row is recorded in mSuccessCodes and removed from the list. Apply sends the
 * recorded code-to-TID pairs with the box number, and clear() resets all of this state.
 */
package com.ixmenex.common.form;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.app.AbstPageFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.Page;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.connection.AbstScanner;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsCountTextView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.form.Header;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_def_cmn_rfiduid_encode_exist_packing)
@Page(titleRes = R.string.common_rfid_re_encoding_packing)
public class Form_Def_Cmn_RfiduidEncode_Exist_Packing
  extends AbstPageFragment<Form_Def_Cmn_RfiduidEncode>
  implements ConfirmCloseable {

  @ViewById(R.id.etBoxNumber)             UsEditText          mEtBoxNumber;
  @ViewById(R.id.countTextView)           UsCountTextView     mCountTextView;
  @ViewById(R.id.et_rfid_code)            UsEditText          mEtRfidCode;
  @ViewById(R.id.us_listView)             UsListView          mListView;

  Button mBtnApply;

  /**
   * Maps each packing code of the current box to the info string returned by the packing-details
   * lookup. It is filled only when a box barcode is scanned and emptied by clear().
   */
  Map<String, String> mPackingCodes  = new HashMap<>();
  /**
   * Maps each packing code whose tag lock succeeded to the TID read for it. The size gap between
   * this map and mPackingCodes gives the remaining count and decides whether Apply asks for
   * confirmation.
   */
  Map<String, String> mSuccessCodes  = new HashMap<>();

  @Override public Collection getCollection() {
    // Exposes the loaded packing entries, so the collection is empty until a box has been scanned.
    return mPackingCodes.values();
  }

  @Override public boolean onInitializeScanner(boolean isFirstShowing) {
    // Reads continuously, reports tags already seen, and enables tag encoding with no filter, so
    // the dialog's TID callback can fire repeatedly for the same tag.
    ScannerHelper.SetContinousReading(true);
    ScannerHelper.SetOnlyNewTag(false);
    ScannerHelper.SetTagEncode(true);
    ScannerHelper.SetFilter(null);
    return true;
  }

  @Override public AbstScanner.Filter usingFilter() {
    return ProjectManager.onScannerSettingListener()
      .getDefaultFilter();
  }

  @Override public void onInitRootFragment() {
    ((Form_Def_Cmn_RfiduidEncode) mRootFrag).setBottomButtonToClear(() -> mPackingCodes.size() > 1);
    mRootFrag.setBottomButton(R.string.btn_encoding, (view) -> {

      Row selectedRow = mListView.getSelectedRow();
      // The first lambda yields the no-selection message when no list row is selected and null
      // otherwise. The second lambda builds and shows the encoding dialog.
      UsToast.showIfError(root, context -> {
        if (selectedRow == null) {
          return context.getString(R.string.msg_no_selected);
        }
        return null;

      }, context -> {
        LinearLayout layout = new LinearLayout (context);
        layout.setOrientation (LinearLayout.VERTICAL);

        UsEditText etProductInfo = new UsEditText (context);
        etProductInfo.setTitleWeight (0.35f);
        etProductInfo.setReadOnly (true);
        etProductInfo.setTitle (DefHeader.DS_PROD_INFO.getTitleRes ());

        UsEditText etRfiduid = new UsEditText (context);
        etRfiduid.setTitleWeight (0.35f);
        etRfiduid.setTitle (Header.DS_SERIAL.getTitleRes ());
        etRfiduid.setReadOnly (true);

        TextView etResult = new TextView (context);
        etResult.setGravity (Gravity.CENTER);

        layout.addView (etProductInfo);
        layout.addView (etRfiduid);
        layout.addView (etResult);

        UsDlgSimple
          .build (context, new AbstListenDialog.OnListenDialogListener() {

            // TID of the tag being encoded. reDrawTo resets it to null so that each row starts
            // with no tag bound.
            String TID = null;
            // Index into rows. It advances by one on each successful lock, and once it reaches
            // rows.size() the encoding button stays disabled.
            int currentRowIdx = 0;
            UsList rows;
            Row currentRow;

            // Controls
            Button btnEncoding, btnClose;
            boolean encodingSuccess;
            AlertDialog encodeStartDlg;

            @Override public boolean onScanRfidTid (String code, String tid) {
              // Ignores reads while an encode step is in flight, because onPositiveBtnClick
              // disables the button before writing.
              if (!btnEncoding.isEnabled ()) {
                return false;
              }
              // Once a TID is bound to the current row, a read of a different tag stops the
              // scanner and is rejected. This keeps the write sequence on one physical tag.
              if (!StringUtils.isEmpty(TID) && !StringUtils.equals(TID, tid)) {
                UsToast.show (root, R.string.msg_tid_value_has_changed);
                ScannerHelper.Stop ();
                return false;
              }
              TID = tid;
              ScannerHelper.Stop ();
              etResult.setText ("RFID TID : " + TID);
              etResult.setBackgroundColor (Color.parseColor ("#a6c9ff"));
              // A successful first read starts the write immediately, without a button press.
              onPositiveBtnClick();
              return true;
            }

            @Override public boolean onTagWrite(boolean success, String message) {
              if (success) {
                // Write succeeded, so the next step in the chain is the access password. Its
                // result arrives in onTagWriteAccessPw.
                etResult.setText ("Write 성공, AccessPw 시작..");
                ScannerHelper.writeAccessPassword ("00000000", DefSetting.TP_ACCESS);

              } else {
                String errorMsg = "WriteTagID : " + message;
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                etResult.setBackgroundColor(Color.parseColor("#F25E5E"));
                etResult.setText(errorMsg);

                // Marks as failed the row whose tag equals the code shown in the dialog, and
                // re-enables encoding so the user can retry the same row.
                mListView.row(row -> StringUtils.equals (etRfiduid.getCDS ().getCode (), (String) row.getTag ()))
                  .setErrorBackgroundColor ();
                btnEncoding.setEnabled (true);
                mListView.notifyDataSetChanged ();

                if (encodeStartDlg != null && encodeStartDlg.isShowing ()) {
                  encodeStartDlg.dismiss ();
                }
              }
              return true;
            }

            @Override public boolean onTagWriteAccessPw(boolean success, String message) {
              if (success) {
                etResult.setText("AccessPw 성공, KillPw 시작..");
                // The access password succeeded, so the kill password is written next. Its result
                // arrives in onTagWriteKillPw.
                ScannerHelper.writeKillPassword(DefSetting.TP_ACCESS, DefSetting.TP_KILL);
                return true;
              }

              String errorMsg = "WriteAccessPw : " + message;
              ScannerHelper.playSound(SoundHelper.Type.FAIL);
              etResult.setBackgroundColor(Color.parseColor("#F25E5E"));
              etResult.setText(errorMsg);

              mListView.row(row -> StringUtils.equals (etRfiduid.getCDS ().getCode (), (String) row.getTag ()))
                .setErrorBackgroundColor ();
              btnEncoding.setEnabled (true);
              mListView.notifyDataSetChanged ();

              if (encodeStartDlg != null && encodeStartDlg.isShowing ()) {
                encodeStartDlg.dismiss ();
              }
              return false;
            }

            @Override public boolean onTagWriteKillPw(boolean success, String message) {
              if (success) {
                etResult.setText("KillPw 성공, TagLock 시작..");
                // The kill password succeeded, so the tag is locked as the last step. Its result
                // arrives in onTagLock.
                ScannerHelper.tagLock("0030", "0020", DefSetting.TP_ACCESS);
                return true;
              }

              String errorMsg = "WriteKillPw : " + message;
              ScannerHelper.playSound(SoundHelper.Type.FAIL);
              etResult.setBackgroundColor(Color.parseColor("#F25E5E"));
              etResult.setText(errorMsg);

              mListView.row(row -> StringUtils.equals (etRfiduid.getCDS ().getCode (), (String) row.getTag ()))
                .setErrorBackgroundColor ();
              btnEncoding.setEnabled (true);
              mListView.notifyDataSetChanged ();

              if (encodeStartDlg != null && encodeStartDlg.isShowing ()) {
                encodeStartDlg.dismiss ();
              }
              return false;
            }

            @Override public boolean onTagLock (boolean success, String message) {
              // The sound and background colour follow the lock result. The progress dialog is
              // dismissed on both outcomes.
              ScannerHelper.playSound(success ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
              etResult.setBackgroundColor (Color.parseColor (success ? "#a6c9ff" : "#F25E5E"));
              String errorMsg = "Tag Lock : " + message;
              etResult.setText (errorMsg);

              if (encodeStartDlg != null && encodeStartDlg.isShowing ()) {
                encodeStartDlg.dismiss ();
              }

              if (success) {
                btnEncoding.setEnabled(false);

                // Finds the list row for the code being encoded, matched by its tag.
                Row row = mListView.row(row1 -> StringUtils.equals (etRfiduid.getCDS().getCode(), (String) row1.getTag()));
                row.setSuccessBackgroundColor ();
                currentRowIdx++;
                if (rows != null && rows.size() == currentRowIdx) {
                  btnEncoding.setEnabled (false);
                }

                // Posts the encode history for this code and TID before the success is recorded
                // locally. The local bookkeeping below does not wait for the request.
                CDS cds = etRfiduid.getCDS();
                apply(cds.getCode (), row);

                // Records the success, and the count text shows total packing against remaining.
                // For example, with 10 packing codes and 3 successes it shows 10 and 7.
                mSuccessCodes.put(cds.getCode(), TID);
                mCountTextView.setAnyText(String.format("총 패킹: %d pcs\n남은 수량: %d pcs", mPackingCodes.size(), mPackingCodes.size() - mSuccessCodes.size ()));
                mCountTextView.setTotal(mSuccessCodes.size());

                // The finished row leaves the list and the scanner returns to barcode mode, ready
                // for the next item scan.
                mListView.removeRow(row);
                mListView.notifyDataSetChanged();
                if (ScannerHelper.getMode() == MODE.RFID) {
                  ScannerHelper.SetMode(MODE.BARCODE);
                }
                return true;
              }

              // A failed lock marks the row as an error and re-enables encoding for a retry.
              mListView.row(row1 -> StringUtils.equals (etRfiduid.getCDS().getCode(), (String) row1.getTag()))
                .setErrorBackgroundColor ();
              btnEncoding.setEnabled (true);
              mListView.notifyDataSetChanged ();
              return false;
            }

            private void apply (String code, Row row) {
              // Sends the encode history for this code and TID. Success disables encoding, and
              // failure only plays the fail sound.
              UsAsync.executeRest(context
                , DefRest.RFIDUID_PUBLISH.postExistEncodeHistory(code, TID)
                , v -> {
                  btnEncoding.setEnabled (false);

                }, () -> {
                  ScannerHelper.playSound (SoundHelper.Type.FAIL);
                });
            }

            @Override public void onPositiveBtnClick() {
              // Encoding needs a tag TID read first. Without one the method shows the
              // read-a-blank-tag message and returns.
              if (StringUtils.isEmpty (TID)) {
                etResult.setBackgroundColor (Color.parseColor ("#F25E5E"));
                etResult.setText (root.getString (R.string.msg_must_read_blank_tag_starting_encoding));
                ScannerHelper.playSound (SoundHelper.Type.FAIL);
                return;
              }
              UsToast.show (context, R.string.msg_start_encoding);

              if (encodeStartDlg != null) {
                encodeStartDlg.show ();
              }

              // Disabled until a write-chain callback fails or the next row is drawn, so scans
              // arriving meanwhile are ignored.
              btnEncoding.setEnabled(false);
              // The data written is a fixed prefix followed by the code shown in the dialog.
              // onTagWrite receives the result.
              ScannerHelper.WriteTag ("00000000","4000" + etRfiduid.getCDS ().getCode ());
            }

            @Override public void onShowingDailog (AlertDialog dialog, Button btnPositive, Button btnNegative) {
              // Clears the scanner and switches it to RFID mode so that the dialog receives tag
              // reads.
              ScannerHelper.Clear ();
              if (ScannerHelper.getMode () == MODE.BARCODE) {
                ScannerHelper.SetMode (MODE.RFID);
              }

              // A non-cancelable spinner with a transparent window, shown during writes and
              // dismissed by the failure and lock callbacks.
              encodeStartDlg = new AlertDialog.Builder(context)
                .setView(new ProgressBar(context))
                .setCancelable(false).create();
              encodeStartDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

              btnEncoding = dialog.getButton (AlertDialog.BUTTON_NEUTRAL);
              // The neutral button is rewired to start encoding directly, using the same path as
              // an automatic TID read.
              btnEncoding.setOnClickListener (v -> onPositiveBtnClick ());

              btnClose = dialog.getButton (AlertDialog.BUTTON_NEGATIVE);
              btnClose.setOnClickListener (v -> dlgDismiss (dialog));

              // Only rows in NORMAL or ERROR status are candidates, so failed rows can be encoded
              // again.
              rows = mListView.rows ().findAll (row -> row.getRowStatus () == Row.Status.NORMAL || row.getRowStatus () == Row.Status.ERROR);
              // Draws the row selected in the list, not the row at currentRowIdx.
              reDrawTo (selectedRow);
            }

            private void dlgDismiss (AlertDialog dialog) {
              dialog.dismiss();
            }

            private void reDrawTo (Row row) {
              TID = null;
              // With no candidate rows, the dialog shows a no-work message and closes itself
              // through the close button. When the index has run past the rows, nothing is
              // redrawn.
              if (rows == null || rows.size () == 0 || rows.size () <= currentRowIdx) {
                if (rows == null || rows.size () == 0) {
                  UsToast.show (context, R.string.msg_no_work);
                  btnClose.performClick ();
                }
              } else {
                // A given row takes precedence, and otherwise the row at currentRowIdx is used.
                // The row's tag holds the code that will be written.
                Row r = row != null ? row : (Row) rows.get (currentRowIdx);
                String barcode = (String) r.getTag ();

                currentRow = r;
                mListView.setSelectedAndSmoothScrollTo(currentRow);
                etProductInfo.setText (currentRow.cell (DefHeader.DS_PROD_INFO).getText ());
                // The display value is the serial derived from the code by
                // OnRfidSerialReplaceListener. getCDS().getCode() returns the raw code that the
                // callbacks match rows against.
                etRfiduid.setCDS (barcode, OnRfidSerialReplaceListener.replaceSerial (barcode));
                etResult.setBackgroundColor(Color.TRANSPARENT);
                etResult.setText("");
                encodingSuccess = false;
                btnEncoding.setEnabled(true);
              }
            }
          })
          .setView (layout)
          .removePositiveButton ()
          .setNeutralButton (R.string.btn_encoding)
          .setNegativeButton ()
          .listenScanner ()
          .setGravity (Gravity.BOTTOM)
          .setTitle (R.string.common_rfid_re_encoding)
          .show();

        return true;
      });
    });

    mBtnApply = mRootFrag.setBottomButton(R.string.common_apply, (View view) -> {

      String message = null;

      // Apply requires a scanned box number. Without one it plays the fail sound and shows the
      // message.
      if (StringUtils.isBlank (mEtBoxNumber.getText ())) {
        message = "패킹 박스번호를 스캔해주세요.";
      }

      if (!StringUtils.isBlank (message)) {
        ScannerHelper.playSound (SoundHelper.Type.FAIL);
        UsToast.show (root, message);
        return;
      }

      // If some packing codes are still not encoded, a confirmation dialog appears first, and its
      // confirm action runs the same apply as the equal-count case.
      if (mPackingCodes.size () != mSuccessCodes.size ()) {
        UsDlgSimple.build (root, (AbstListenDialog.OnListenDialogListener) () -> apply())
          .setTitle (R.string.text_notice)
          .setMsg ("패킹 총 수량과 재인코딩 완료 수량이 일치하지 않습니다.\n그래도 적용하시겠습니까?")
          .setNegativeButton ()
          .show();
      } else {
        apply ();
      }
    });

    mRootFrag.setBottomButton (R.string.btn_close, v -> {
      // Offers close confirmation using the loaded packing entries.
      DefStaticDlg.showConfirmClose (root, mPackingCodes.values (), null);
    });
    clear ();
  }

  private void apply () {
    UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
      @Override public Boolean doInBackground() throws IOException
        , UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

        // Builds one Uid per encoded code, pairing the code with its TID.
        UsList<Uid<String>> uids = new UsList<> (list -> {
          for (Map.Entry<String, String> entry : mSuccessCodes.entrySet()) {
            list.add (new Uid<>(entry.getKey(), entry.getValue()));
          }
        });

        // Runs synchronously on the background thread, sending the box number with the encoded
        // pairs.
        Response<Apply<String>> response = Rest.USUNG_FACT.fact_packing_encodeUpdateTid (mEtBoxNumber.getText (), uids).execute ();

        if (response.isSuccessful ()) {
          Apply<String> body = response.body ();
          // When the server refuses, its INFO text is shown. The YN_APPLY flag becomes the result
          // either way.
          if (!body.YN_APPLY) {
            UsToast.show (root, (String) body.INFO);
          }
          return body.YN_APPLY;
        } else {
          // Shows the error body for a non-2xx response and reports failure.
          UsToast.showErrorBody (root, response);
          return false;
        }
      }

      @Override protected void onPostExecute(Boolean s) {
        // Only a true result shows the applied message and resets the screen. A null or false
        // result leaves everything in place.
        if (s != null && s) {
          UsToast.show (root, "적용 됐습니다.");
          clear ();
        }
      }
    });
  }

  @Override protected void onAfterViews() {
    // The enter key and the field's button both route the typed text through the same handler as a
    // scanned barcode.
    mEtRfidCode.setOnKeyEnterDownListener(this::onReadBarcode);
    mEtRfidCode.setOnButtonClickListener(v -> onReadBarcode (mEtRfidCode.getText ()));

    // Two columns, product info and RFID code. The RFID code column is displayed through
    // OnRfidUidReplaceListener, and rows are selectable for the encoding dialog.
    mListView.setAdapter (adapter -> adapter
      .addHeader (DefHeader.DS_PROD_INFO, Properties.build ()
        .setWidth (190))
      .addHeader (DefHeader.CD_RFIDUID, TextProperties.build ()
        .setWidth (190)
        .setReplace (new OnRfidUidReplaceListener ()))
      .isSelectRow (true));
  }

  @Override protected void clear() {
    mEtBoxNumber.setText("");
    // Both counts reset to zero together with the maps and the list.
    mCountTextView.setAnyText(String.format("총 패킹: %d pcs\n남은 수량: %d pcs",0, 0));
    mCountTextView.setTotal(0);
    mEtRfidCode.setText("");

    mPackingCodes.clear();
    mSuccessCodes.clear();
    mListView.clear();

    // Returns the scanner to barcode mode so that the next scan is treated as a box or item
    // barcode.
    if (ScannerHelper.getMode () == MODE.RFID) {
      ScannerHelper.SetMode (MODE.BARCODE);
    }
  }

  @Override public void onReadBarcode(String barcode) {

    // The branch depends on the barcode length. With no box number loaded, codes of 22 or more
    // characters are rejected, and shorter ones are treated as a box barcode. For example, a
    // 30-character scan asks for the box first, while a 15-character scan loads packing details.
    if (StringUtils.isBlank(mEtBoxNumber.getText()) && barcode.length() > 21) {
      ScannerHelper.playSound(SoundHelper.Type.FAIL);
      UsToast.show(root, "패킹 박스번호를 먼저 스캔해주세요.");

    } else if (StringUtils.isBlank(mEtBoxNumber.getText()) && barcode.length() < 22) {

      // This branch has no local validation and asks the server for the box's packing details.
      UsToast.showIfErrorOrExecuteRest(root, context -> null

        , Rest.USUNG_FACT.fact_packing_details(barcode)
        , result -> {

          // The box number is set only after the lookup succeeds. Both maps are replaced for the
          // new box.
          mEtBoxNumber.setText(barcode);
          mPackingCodes.clear();
          mSuccessCodes.clear ();
          ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

          for (Uid uid : result) {
            mPackingCodes.put(uid.CD_UID, (String) uid.INFO);
          }
          // Right after loading, total and remaining are both the result size and the success
          // total is zero.
          mCountTextView.setAnyText(String.format("총 패킹: %d pcs\n남은 수량: %d pcs", result.size (), result.size ()));
          mCountTextView.setTotal(0);

        }
        , () -> {
          ScannerHelper.playSound(SoundHelper.Type.FAIL);
        });

    } else {
      // With a box loaded, each scan is an item code. The input field is cleared before
      // validation.
      mEtRfidCode.setText ("");

      UsToast.showIfErrorOrExecuteRest (root, context -> {

          // Outside department V a code must be exactly 32 characters. In department V, the length
          // check is UsCommon.isDuveticaCodeLength instead.
          if (barcode.length () != 32 && !DefSetting.CD_DEPART.equals("V")) {
            return context.getString (R.string.msg_input_it, getString (R.string.cmn_digit_it, 32));
          }

          // V 부서인 경우
          if(!UsCommon.isDuveticaCodeLength(barcode) && DefSetting.CD_DEPART.equals("V")){
            // In department V, the code is rejected when UsCommon.isDuveticaCodeLength fails.
            return "24자리 이상을 스캔해주세요.";
          }

          // Rejects a code already present in the list, a code that is not part of the box, a code
          // already encoded, and any code once every packing code has been encoded.
          if (mListView.row (DefHeader.CD_RFIDUID, barcode) != null) {
            return context.getString(R.string.msg_error_already_exist_serial, barcode);
          }
          if (mPackingCodes.get (barcode) == null) {
            return "패킹자료에 없는 RFID 상품입니다.";
          }
          if (mSuccessCodes.get (barcode) != null) {
            return "이미 패킹 재인코딩 완료된 RFID 코드입니다.";
          }
          if (mPackingCodes.size () > 0 && mPackingCodes.size () == mSuccessCodes.size ()) {
            return "해당 패킹 박스의 재인코딩이 모두 완료 됐습니다.";
          }
          return null;

        }, DefRest.RFIDUID_PUBLISH.getRfidcodeByBarcode (barcode)

        , (ds) -> {
          ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

          // Adds a row for the looked-up product. The row's tag is the returned CD_UID, and the
          // encoding dialog writes and matches rows by that tag.
          Row row = mListView.newRow();
          row.cell(DefHeader.DS_PROD_INFO).setText(ds.DS_PRODUCT);
          row.cell(DefHeader.CD_RFIDUID).setText(((Uid) ds.INFO).CD_UID);
          row.setTag (((Uid) ds.INFO).CD_UID);
          mListView.notifyDataSetChanged();
        }, () -> {
          ScannerHelper.playSound(SoundHelper.Type.FAIL);
        });
    }
  }
}

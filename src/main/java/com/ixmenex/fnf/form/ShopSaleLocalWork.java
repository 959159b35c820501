/*
 * Supplies the shop sale registration work to the online-checkable local-work framework, mostly as
 * default methods. It names the work, creates and migrates two local SQLCipher tables (a bill
 * master and its detail lines), deletes old rows, and sets up and fills the transfer-status popup.
 * Unsent bills are read through StaticQueryService and sent bills from the server through Rest,
 * and both land as rows in the same popup columns. The 88-barcode helpers form a chain: text
 * listeners cap field length, Enter or the field button runs check88BarcodeSerial,
 * UsCommon.convertRfidBarcode joins the pair, and getRfiduidAndExecuteAction asks the server for
 * an RFID UID before calling the caller's action. The customer search and the SMS/POS choice are
 * dialogs that return their result through a callback. Implementing forms must supply the send,
 * cancel, local-delete and redraw methods.
 */
package com.ixmenex.fnf.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Cmn_Trans;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Eai.EaiMemberData;
import com.ixmenex.fnf.webservice.model.Eai.EaiMemberRequest;
import com.ixmenex.fnf.webservice.model.Eai.EaiMemberResponse;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Extending OnlineCheckableLocalWork makes every override here a hook the framework calls. The
 * methods left abstract must be written by each implementing form.
 */
public interface ShopSaleLocalWork extends OnlineCheckableLocalWork {

    /**
     * Request type codes sent as EaiMemberRequest.V_TYPE by the customer search. The search picks
     * one from the checked radio button: customer number, name plus last four phone digits, or
     * full mobile number.
     */
    String TYPE_CID = "1";             //고객번호 조회
    String TYPE_NAME_MOBILE_R4 = "2";  //고객명 + 휴대폰 조회
    String TYPE_MOBILE = "3";          //휴대폰번호 조회

    /**
     * A source-retention StringDef, so lint limits annotated Strings to the three codes above
     * while nothing of it remains at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TYPE_CID, TYPE_NAME_MOBILE_R4, TYPE_MOBILE })
    @interface CUSTOMER_REQ_TYPE {
    }

    @NonNull
    @Override
    default String getBusinessName() {
        // Business key that identifies this work to the framework.
        return "SHOP_SALE_REGIST";
    }

    @Override
    default int getWorkNameRes() {
        // String resource used as the menu title for this work.
        return R.string.menu_title_tablet_sale_regist;
    }

    @Override
    default int getTableVersion() {
        // Schema version of the local tables. onUpgradeTable handles old versions 0 to 3 and
        // brings each of them to the layout onCreateTable builds, so raising this number needs a
        // new case there.
        return 4;
    }

    @Override
    default void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case goes straight to the current layout in one step, so cases 2 and 3 do not fall
        // through into each other, while 0 and 1 share the destructive path. An oldVersion that
        // matches no case changes nothing.
        switch (oldVersion) {
            case 0:
            case 1:
                // Versions 0 and 1 drop both tables, which discards every stored bill, and then
                // rebuild them empty. No case copies rows of the detail table; it is only dropped
                // here.
                db.execSQL("DROP TABLE SHOP_TEMP_SALE_REGIST_MST");
                db.execSQL("DROP TABLE SHOP_TEMP_SALE_REGIST_DET");

                onCreateTable(db);
                break;
            case 2:
                // Rename, create, copy, drop: the old master moves aside so onCreateTable can
                // build the new layout under the original name. CREATE TABLE IF NOT EXISTS leaves
                // the existing detail table as it is.
                db.execSQL("ALTER TABLE SHOP_TEMP_SALE_REGIST_MST RENAME TO EX_SHOP_TEMP_SALE_REGIST_MST");

                onCreateTable(db);

                // Copied rows get the literal 'N' for both YN_GROUP and YN_SMALL_GROUP, not the
                // column default 'Y' for YN_GROUP. YN_POS_SEND is missing from the column list, so
                // it takes its default 'N'.
                db.execSQL("INSERT INTO SHOP_TEMP_SALE_REGIST_MST " +
                           " ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, DT_BILL, CD_BILL, CD_SERVERBILL, TP_SALE, YN_GROUP, " +
                           "   YN_SMALL_GROUP, DS_PHONE, DS_NOTE, YN_ONLINE, YN_SHIP, YN_RFID, YN_TRANS, DM_SAVE, DT_TRANS, DS_TRANS, CD_USER ) " +
                           " SELECT  CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, DT_BILL, CD_BILL, CD_SERVERBILL, TP_SALE, 'N', 'N', " +
                                      "DS_PHONE, DS_NOTE, YN_ONLINE, YN_SHIP, YN_RFID, YN_TRANS, DM_SAVE, DT_TRANS, DS_TRANS, CD_USER   " +
                           "   FROM EX_SHOP_TEMP_SALE_REGIST_MST ");

                // Removes the renamed source table once its rows have been copied into the new
                // master.
                db.execSQL("DROP TABLE EX_SHOP_TEMP_SALE_REGIST_MST");
                break;
            case 3:
                db.execSQL("ALTER TABLE SHOP_TEMP_SALE_REGIST_MST RENAME TO EX_SHOP_TEMP_SALE_REGIST_MST");

                onCreateTable(db);

                // The same copy as the version-2 path, except that YN_POS_SEND is listed and set
                // to 'N' explicitly. Old rows still get 'N' for both group flags.
                db.execSQL("INSERT INTO SHOP_TEMP_SALE_REGIST_MST " +
                                   " ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, DT_BILL, CD_BILL, CD_SERVERBILL, TP_SALE, YN_GROUP, " +
                                   "   YN_SMALL_GROUP, DS_PHONE, DS_NOTE, YN_ONLINE, YN_SHIP, YN_POS_SEND, YN_RFID, YN_TRANS, DM_SAVE, DT_TRANS, DS_TRANS, CD_USER ) " +
                                   " SELECT  CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, DT_BILL, CD_BILL, CD_SERVERBILL, TP_SALE, 'N', 'N', " +
                                   "DS_PHONE, DS_NOTE, YN_ONLINE, YN_SHIP, 'N', YN_RFID, YN_TRANS, DM_SAVE, DT_TRANS, DS_TRANS, CD_USER   " +
                                   "   FROM EX_SHOP_TEMP_SALE_REGIST_MST ");

                db.execSQL("DROP TABLE EX_SHOP_TEMP_SALE_REGIST_MST");
                break;
        }
    }

    @Override
    default void onCreateTable(SQLiteDatabase db) {
        // One master row per sale bill. The primary key covers company, department, customer,
        // machine, bill date, bill number and user, so one bill number can repeat across machines
        // or users. IF NOT EXISTS lets the upgrade paths call this while the detail table still
        // exists.
        db.execSQL(new StringBuilder()
                           .append(" CREATE TABLE IF NOT EXISTS SHOP_TEMP_SALE_REGIST_MST ( ")
                           .append(" CD_COMPANY      TEXT NOT NULL, ")
                           .append(" CD_DEPART       TEXT NOT NULL, ")
                           .append(" CD_CUSTOMER 	 TEXT NOT NULL, ")
                           .append(" DS_MACHINE      TEXT NOT NULL, ")
                           .append(" DT_BILL         TEXT NOT NULL, ")
                           .append(" CD_BILL         TEXT NOT NULL, ")
                           .append(" CD_SERVERBILL   TEXT , ")
                           .append(" TP_SALE         TEXT NOT NULL, ")
                           .append(" YN_GROUP        TEXT NOT NULL DEFAULT 'Y', ")
                           .append(" YN_SMALL_GROUP  TEXT NOT NULL DEFAULT 'N', ")               //소그룹 여부
                           .append(" DS_PHONE        TEXT          , ")
                           .append(" DS_NOTE         TEXT          , ")
                           .append(" YN_ONLINE       TEXT NOT NULL DEFAULT 'N', ")
                           .append(" YN_SHIP         TEXT NOT NULL DEFAULT 'N', ")
                           .append(" YN_POS_SEND     TEXT NOT NULL DEFAULT 'N', ")               //POS 전송 여부
                           .append(" YN_RFID         TEXT NOT NULL DEFAULT 'Y', ")
                           .append(" YN_TRANS        TEXT NOT NULL DEFAULT 'N', ")
                           .append(" DM_SAVE         TEXT , ")
                           .append(" DT_TRANS        TEXT , ")
                           .append(" DS_TRANS        TEXT , ")
                           .append(" CD_USER         TEXT NOT NULL, ")
                           .append("   CONSTRAINT SHOP_TEMP_SALE_REGIST_MST PRIMARY KEY ( " +
                                           "CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, DT_BILL, CD_BILL, CD_USER ) )")
                           .toString());

        // Detail lines of a bill, keyed by the bill columns plus style, color, size, NO_LINE and
        // user. There is no DS_MACHINE column, so a line links to its master only through company,
        // department, customer, date, bill number and user.
        db.execSQL(new StringBuilder()
                           .append(" CREATE TABLE IF NOT EXISTS SHOP_TEMP_SALE_REGIST_DET ( ")
                           .append(" CD_COMPANY      TEXT NOT NULL, ")
                           .append(" CD_DEPART       TEXT NOT NULL, ")
                           .append(" CD_CUSTOMER 	 TEXT NOT NULL, ")
                           .append(" DT_BILL         TEXT NOT NULL, ")
                           .append(" CD_BILL         TEXT NOT NULL, ")
                           .append(" CD_SERVERBILL   TEXT , ")
                           .append(" CD_MARGIN       TEXT NOT NULL, ")
                           .append(" DS_MARGIN       TEXT NOT NULL, ")
                           .append(" UN_TAG          NUMBER        , ")
                           .append(" CD_STYLE        TEXT NOT NULL, ")
                           .append(" CD_COLOR        TEXT NOT NULL, ")
                           .append(" CD_SIZE         TEXT NOT NULL, ")
                           .append(" CD_UID          TEXT , ")
                           .append(" DS_TID          TEXT , ")
                           .append(" QTY				NUMERIC, ")
                           .append(" NO_LINE         TEXT, ")
                           .append(" CD_USER         TEXT NOT NULL, ")
                           .append(" DM_READ         NUMBER        ,  ")
                           .append("   CONSTRAINT SHOP_TEMP_SALE_REGIST_DET PRIMARY KEY ( " +
                                           "CD_COMPANY, CD_DEPART, CD_CUSTOMER, DT_BILL, CD_BILL, CD_STYLE, CD_COLOR, CD_SIZE, NO_LINE, CD_USER ) )")
                           .toString());
    }

    /*****************************************************************************************************
     * 전송 버튼 클릭 시 Process
     */
    @Override
    boolean onTransSendButtonClicked(Context context, RowList transSelectedRows) throws IOException;

    /*****************************************************************************************************
     * 전송 취소 버튼 클릭 시 Process
     */
    @Override
    boolean onTransRequestCancelOnline(Context context, UsList<Row> transSelectedRows) throws IOException;

    /**
     * Abstract like the send and cancel hooks above; each implementing form supplies its own local
     * delete for the selected rows.
     */
    @Override
    boolean onTransRequestDeleteLocal(Context context, UsList<Row> transSelectedRows) throws IOException;

    /**
     * Returns false unless an implementing form overrides it.
     */
    default boolean onGroupSale () {
        return false;
    }

    @Override
    default void onTransTypeChanged(Context context, Boolean YN_TRANS, UsButton btnSend, UsButton btnCancel) {
        // Sent rows can't be sent or deleted, so both buttons hide. A null YN_TRANS takes the else
        // branch: both buttons show and the cancel button is relabelled with the delete text.
        if (YN_TRANS != null && YN_TRANS) {
            btnSend.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        } else {
            btnSend.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(R.string.btn_delete);
        }
    }

    @Override
    default void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {
        // The order of calls fixes the popup's column order. TEMP5 and TEMP6 show the group and
        // small-group flags filled in onTransPopupSearchClicked. TEMP0 to TEMP4, TEMP7 and
        // DS_CUSTOMER are registered hidden, so every row has these cells but they are not
        // displayed.
        adapter.addHeader(DefHeader.Check)
                .addHeader(DefHeader.YN_TRANS)
                .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_sale))
                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_tp_sale).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TEMP5, Properties.build().setWidth(90).setTitleRes(R.string.common_tp_sale_group).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TEMP6, Properties.build().setWidth(90).setTitleRes(R.string.common_tp_sale_small_group).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.QT, Properties.build().setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TP_PRODUCT, TextProperties.build().setWidth(95))
                .addHeader(DefHeader.DT_TRANS)
                .addHeader(DefHeader.DS_TRANS)
                .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP2, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP3, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP4, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP7, Properties.build().setVisible(false))
                .addHeader(DefHeader.DS_CUSTOMER, Properties.build().setVisible(false));
    }

    @Override
    default JsonObject getTransStatus(String fromDate, String toDate) {
        // The status for the date range comes from the local query service, not from the server.
        return StaticQueryService.DFSHOP_SALE_REGIST.getTransStatus(fromDate, toDate).execute();
    }

    @Override
    boolean onTransPopupRequestReDraw(Context context, UsListView listView, String YN_POS_SEND, String YN_TRANS, Boolean YN_ONLINE)
            throws IOException;

    @Override
    default void onDeleteLocalOldDatas(Context context, SQLiteDatabase transaction, String dateDel, Boolean YN_TRANS) {
        // Turns the three-state flag into a LIKE pattern: null gives "%" (any status), true gives
        // "Y" and false gives "N".
        String ynTrans;
        if (YN_TRANS == null) {
            ynTrans = "%";
        } else if (YN_TRANS) {
            ynTrans = "Y";
        } else {
            ynTrans = "N";
        }

        // Detail lines go first, while the masters that the subquery reads still exist; deleting
        // masters first would leave the subquery empty and the lines behind. Lines match only by
        // CD_BILL and DT_BILL, and DT_BILL is compared as text, so the cutoff must use the same
        // format as the stored dates.
        transaction.execSQL("DELETE FROM SHOP_TEMP_SALE_REGIST_DET " +
                "       WHERE CD_BILL IN ( " +
                "                          SELECT CD_BILL " +
                "                            FROM SHOP_TEMP_SALE_REGIST_MST " +
                "                          WHERE YN_TRANS LIKE '" + ynTrans + "' " +
                "                              AND DT_BILL <= '" + dateDel + "' " +
                "                         ) " +
                "          AND DT_BILL <= '" + dateDel + "' ");

        // Uses the same filter as the subquery above, so it removes exactly the masters whose
        // lines were just deleted.
        transaction.execSQL("DELETE FROM SHOP_TEMP_SALE_REGIST_MST " +
                "       WHERE YN_TRANS LIKE '" + ynTrans + "' " +
                "          AND DT_BILL <= '" + dateDel + "' ");

        // Records the cutoff and both table names, with the current time, in
        // LOCAL_WORK_DELETE_LOG. All three statements run on the handle passed in, so committing
        // or rolling back is up to the caller.
        transaction.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES " +
                "('" + dateDel + "', 'SHOP_TEMP_SALE_REGIST_MST | SHOP_TEMP_SALE_REGIST_DET', CURRENT_TIMESTAMP)");
    }

    /*****************************************************************************************************
     * 고객ID Textview의 Listener 설정 (최대 20자리)
     */
    default void onSetCustIDTextListener(UsEditText etOppoSlips) {
        // Text longer than 20 characters is cut to 20 and the cursor is moved to the end. The
        // setText call fires this listener again, but the text is then 20 long, so it stops after
        // one extra pass.
        etOppoSlips.addTextChangedListener(new UsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                if (cs.length() > 20) {
                    etOppoSlips.setText(etOppoSlips.getText().substring(0, 20));
                    etOppoSlips.setSelection(etOppoSlips.getText().length());
                }
            }
        });

        // Enter only hides the keyboard and clears focus; it does not start any lookup.
        etOppoSlips.setOnKeyEnterDownListener(text -> etOppoSlips.hideSoftInputAndClearFocus());
    }

    /**
     * Tests in order and reports only the first failure: barcode blank or shorter than 13, barcode
     * not starting with "88", serial blank or shorter than 7. Longer values pass here, because the
     * listeners already cap them at 13 and 7. For example, a valid 13-digit "88…" barcode with a
     * 6-character serial fails the third test: the fail sound plays, a toast shows and the method
     * returns false.
     */
    default boolean check88BarcodeSerial(Context context, String productBarcode, String serialNo) {
        String invalid = null;
        if (StringUtils.isBlank(productBarcode) || (StringUtils.isNotBlank(productBarcode) && productBarcode.length() < 13)) {
            invalid = "상품바코드 13자리를 입력해주세요.";
        } else if (StringUtils.isNotBlank(productBarcode) && !productBarcode.startsWith("88")) {
            invalid = "상품바코드는 88로 시작해야 합니다.";
        } else if (StringUtils.isBlank(serialNo) || (StringUtils.isNotBlank(serialNo) && serialNo.length() < 7)) {
            invalid = "일련번호 7자리를 입력해주세요.";
        }

        if (StringUtils.isNotBlank(invalid)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(context, invalid);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Sets up manual entry of product barcode plus serial. Both fields are length-capped, Enter on
     * the barcode moves to the serial, and Enter or the serial's button validates, converts and
     * resolves the RFID UID. onAction receives only a UID the server accepted.
     */
    default void onSet88BarcodeSerialTextListener(Context context,
                                                  UsEditText etProductBarcode,
                                                  UsEditText etSerial,
                                                  Action.P1<String> onAction) {

        //상품바코드 입력
        etProductBarcode.addTextChangedListener(new UsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Caps the barcode at 13 characters in the same way as the customer-ID field, with
                // the cursor kept at the end.
                if (cs.length() > 13) {
                    etProductBarcode.setText(etProductBarcode.getText().substring(0, 13));
                    etProductBarcode.setSelection(etProductBarcode.getText().length());
                }
            }
        });

        // Focus moves to the serial field only when the barcode has exactly 13 characters;
        // otherwise Enter just hides the keyboard.
        etProductBarcode.setOnKeyEnterDownListener(text -> {
            etProductBarcode.hideSoftInputAndClearFocus();

            if (StringUtils.isNotBlank(etProductBarcode.getText())
                    && etProductBarcode.getText().length() == 13) {

                etSerial.requestFocusText();
            }
        });

        //일련번호 입력
        etSerial.addTextChangedListener(new UsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Caps the serial at 7 characters so it matches the length
                // check85BarcodeSerial-style test in check88BarcodeSerial.
                if (cs.length() > 7) {
                    etSerial.setText(etSerial.getText().substring(0, 7));
                    etSerial.setSelection(etSerial.getText().length());
                }
            }
        });

        // Enter gets the typed serial as the lambda argument but reads the barcode from its field,
        // then follows the same validate, convert and resolve path as the button below.
        etSerial.setOnKeyEnterDownListener(serial -> {

            if (check88BarcodeSerial(context, etProductBarcode.getText(), serial)) {
                String convertedRfidCode = UsCommon.convertRfidBarcode(etProductBarcode.getText(), serial);

                getRfiduidAndExecuteAction(context, convertedRfidCode, onAction);
            }
        });

        // The field's button reads both values from the fields and runs the same path as Enter.
        etSerial.setOnButtonClickListener(view -> {
            if (check88BarcodeSerial(context, etProductBarcode.getText(), etSerial.getText())) {
                String convertedRfidCode = UsCommon.convertRfidBarcode(etProductBarcode.getText(), etSerial.getText());
                getRfiduidAndExecuteAction(context, convertedRfidCode, onAction);
            }
        });
    }

    /**
     * The converted code must be exactly 24 characters, and the network is checked before any
     * background work starts. Either failure plays the fail sound and shows a toast instead of
     * calling the server.
     */
    default void getRfiduidAndExecuteAction(Context context, String convertedRfidCode, Action.P1<String> onAction) {
        String invalidMsg = "";
        if (StringUtils.isBlank(convertedRfidCode) || convertedRfidCode.length() != 24) {
            invalidMsg = "[변환실패]\n유효하지 않은 상품바코드 + 일련번호 입니다.";
        } else if (!DefCommon.isNetworkConnected(context)) {
            invalidMsg = "네트워크 연결상태를 확인해주세요.";
        }

        if (StringUtils.isNotBlank(invalidMsg)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(context, invalidMsg);
        } else {
            // The Retrofit call runs synchronously inside doInBackground. A non-successful
            // response shows its error body and returns "", which onPostExecute treats as failure.
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<String>() {
                @Override
                public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    Response<String> response = Rest.USUNG_SHOP.getRfidUid(convertedRfidCode).execute();

                    if (response.isSuccessful()) {
                        return response.body();
                    } else {
                        UsToast.showErrorBody(context, response);
                    }

                    return "";
                }

                @Override
                protected void onPostExecute(String rfidUid) {
                    // Only a UID longer than 24 characters reaches onAction. The "" from a failed
                    // call, a null body or a short value leads to the fail sound and an
                    // information dialog.
                    if (StringUtils.isNotBlank(rfidUid) && rfidUid.length() > 24) {
                        onAction.apply(rfidUid);
                    } else {
                        ScannerHelper.playSound(SoundHelper.Type.FAIL);

                        UsDlgSimple.build(context)
                                   .removeNegativeButton()
                                   .setTitle("알림")
                                   .setMsg("유효하지않은 RFID코드 입니다.\n(32자리가 아니거나 변환값이 존재하지않습니다).")
                                   .show();
                    }
                }
            });
        }
    }

    /**
     * Opens a member search dialog. A header holds the search-type radio group, the three inputs
     * and the search button, and the list below shows results. Pressing OK on a selected row hands
     * that row to onApplyAction.
     */
    default void openCustomerSearchPopup(Context context, Action.P1<Row> onApplyAction) {
        UsDlgListView.build(context, new UsDlgListView.OnLayoutInflateListener() {

            // These fields of the anonymous listener are set in onLayoutInflated and then read by
            // preSearchCheck, onSearch and the async callback, so they are only valid after
            // inflation.
            UsRadioGroup rgReqType;
            UsEditText etCid, etName, etPhoneNumber;
            ImageView ivCidClear, ivNameClear, ivPhoneNumberClear;
            UsButton btnSearch;

            @Override
            public void onLayoutInflated(UsDlgListView dlgView, UsListView listView) {
                @SuppressLint("InflateParams")
                View header = LayoutInflater.from(context).inflate(R.layout.dlg_customer_search, null);

                rgReqType = header.findViewById(R.id.rgReqType);

                etCid = header.findViewById(R.id.etCid);
                // The customer ID is typed in upper case.
                etCid.setAllCaps(true);
                ivCidClear = header.findViewById(R.id.etCid_clear);
                ivCidClear.setOnClickListener(view -> etCid.setText(""));
                etCid.addTextChangedListener(new UsEditText.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The clear icon shows once the field has text and becomes INVISIBLE,
                        // keeping its layout space, when the field is empty. Checking the current
                        // visibility first avoids calling setVisibility on every keystroke.
                        if (s.length() >= 1 && ivCidClear.getVisibility() != View.VISIBLE) {
                            ivCidClear.setVisibility(View.VISIBLE);
                        } else if (s.length() == 0 && ivCidClear.getVisibility() == View.VISIBLE) {
                            ivCidClear.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                etName = header.findViewById(R.id.etName);
                etName.setInputType(InputType.TYPE_CLASS_TEXT);
                ivNameClear = header.findViewById(R.id.etName_clear);
                ivNameClear.setOnClickListener(view -> etName.setText(""));
                etName.addTextChangedListener(new UsEditText.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() >= 1 && ivNameClear.getVisibility() != View.VISIBLE) {
                            ivNameClear.setVisibility(View.VISIBLE);
                        } else if (s.length() == 0 && ivNameClear.getVisibility() == View.VISIBLE) {
                            ivNameClear.setVisibility(View.INVISIBLE);
                        }

                        // Cut to 20 characters; setSelectLast keeps the cursor at the end after
                        // the text is replaced.
                        if (s.length() > 20) {    //고객명 최대 20자리
                            etName.setText(etName.getText().substring(0, 20));
                            etName.setSelectLast();
                        }
                    }
                });

                etPhoneNumber = header.findViewById(R.id.etPhoneNumber);
                etPhoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                ivPhoneNumberClear = header.findViewById(R.id.etPhoneNumber_clear);
                ivPhoneNumberClear.setOnClickListener(view -> etPhoneNumber.setText(""));
                etPhoneNumber.addTextChangedListener(new UsEditText.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() >= 1 && ivPhoneNumberClear.getVisibility() != View.VISIBLE) {
                            ivPhoneNumberClear.setVisibility(View.VISIBLE);
                        } else if (s.length() == 0 && ivPhoneNumberClear.getVisibility() == View.VISIBLE) {
                            ivPhoneNumberClear.setVisibility(View.INVISIBLE);
                        }

                        // Cut to 13 characters, with the cursor moved to the end as for the name
                        // field.
                        if (s.length() > 13) {    //휴대폰번호 최대 13자리
                            etPhoneNumber.setText(etPhoneNumber.getText().substring(0, 13));
                            etPhoneNumber.setSelectLast();
                        }
                    }
                });

                btnSearch = header.findViewById(R.id.btnSearch);
                // Search validates the inputs first; the request only starts when preSearchCheck
                // returns an empty string.
                btnSearch.setOnClickListener(view -> onSearch(listView));

                dlgView.addView(header);
                // Generic headers hold the member fields: DT_START is the join date, CD_BILL the
                // CID, DS_CUSTOMER the name, DS_BILL the gender and DS_TARGET the mobile number.
                // isSelectRow(true) allows the single selection that onPositiveBtnClick reads.
                listView.setAdapter(adapter ->
                    adapter.addHeader(DefHeader.DT_START, Properties.build().setTitleRes(R.string.text_customer_join_date))
                           .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.text_customer_cid).setGravity(Gravity.CENTER))
                           .addHeader(DefHeader.DS_CUSTOMER, Properties.build().setTitleRes(R.string.text_customer_name).setWidth(90))
                           .addHeader(DefHeader.DS_BILL, Properties.build().setTitleRes(R.string.text_customer_gender).setWidth(55).setGravity(Gravity.CENTER))
                           .addHeader(DefHeader.DS_TARGET, Properties.build().setTitleRes(R.string.text_customer_phone_number).setWidth(150).setGravity(Gravity.CENTER))
                           .isSelectRow(true)
                );

            }

            // Returns "" when the inputs are enough, otherwise the message to show. CID mode needs
            // a CID. Name-plus-phone mode needs at least one of name or phone. Phone mode needs a
            // number of at least 10 characters, so 9 digits fail and 10 pass. With no radio
            // checked, nothing is tested and "" comes back.
            private String preSearchCheck() {
                int checkedId = rgReqType.getCheckedId();

                if (checkedId == R.id.rb_customer_cid                             //고객번호 조회
                        && StringUtils.isBlank(etCid.getText())) {

                    return "고객 CID를 입력해주세요.";
                } else if (checkedId == R.id.rb_customer_name_phone           //고객명 + 휴대폰 조회
                        && StringUtils.isAllBlank(etName.getText(), etPhoneNumber.getText())) {

                    return "이름 혹은 휴대폰 번호 뒷 4자리를 입력해주세요.";

                } else if (checkedId == R.id.rb_customer_phone) {
                    //휴대폰번호 미입력 또는 10자리 미만 check
                    String phoneNumber = etPhoneNumber.getText();
                    if (StringUtils.isBlank(phoneNumber)) {
                        return "휴대폰 번호를 입력해주세요.";
                    } else if (phoneNumber.length() < 10) {
                        return "휴대폰 번호 10자리 이상을 입력해주세요.";
                    }
                }

                return "";
            }

            private void onSearch(UsListView listView) {
                //PreSearchCheck
                String preCheck = preSearchCheck();
                if (StringUtils.isNotBlank(preCheck)) {
                    UsToast.show(context, preCheck);
                    return;
                }

                UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                    String responseErrBody;

                    @Override
                    protected void onPreExecute() {
                        // Hides the keyboard of whichever input has focus, then clears old results
                        // so a failed search leaves the list empty.
                        if (etCid.isFocused()) {
                            etCid.hideSoftInputAndClearFocus();
                        } else if (etName.isFocused()) {
                            etName.hideSoftInputAndClearFocus();
                        } else if (etPhoneNumber.isFocused()) {
                            etPhoneNumber.hideSoftInputAndClearFocus();
                        }

                        listView.clear();
                    }

                    @Override
                    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                        // Any checked id other than the CID or name-plus-phone buttons, including
                        // none checked, is sent as TYPE_MOBILE. The name and CID are sent empty
                        // outside their own modes.
                        int checkedId = rgReqType.getCheckedId();

                        EaiMemberRequest request = new EaiMemberRequest();
                        request.V_TYPE = checkedId == R.id.rb_customer_cid
                                ? TYPE_CID : checkedId == R.id.rb_customer_name_phone
                                ? TYPE_NAME_MOBILE_R4
                                : TYPE_MOBILE;    //고객번호 조회 1, 고객명 + 핸드폰 뒤 4자리 조회 2, 휴대폰번호 조회 3

                        //고객번호 조회시 등록한 CID로 요청, 고객명 + 핸드폰 뒷 4자리 조회 및 휴대폰번호 조회 시에 빈공백으로 요청
                        request.V_CID = checkedId == R.id.rb_customer_cid ? etCid.getText() : "";

                        // The configured department code is sent as the brand for every search
                        // type.
                        request.V_BRAND = DefSetting.CD_DEPART;

                        // 고객명 + 핸드폰 뒷 4자리
                        request.V_NAME = checkedId == R.id.rb_customer_name_phone ? etName.getText() : "";

                        // 고객명 + 핸드폰 뒷 4자리 조회 시 : V_MOBILE_R4 에 핸드폰 뒷 4자리 넣어서 보내기
                        // 휴대폰번호 전체 조회 시 : V_MOBILE 에 휴대폰번호 넣어서 보내기
                        String phoneNumber = etPhoneNumber.getText();
                        // In name-plus-phone mode the phone field is sent as the last four digits,
                        // in phone mode as the full number. In CID mode neither mobile field is
                        // set here, so they keep EaiMemberRequest's own initial values.
                        if (checkedId == R.id.rb_customer_name_phone) {
                            request.V_MOBILE_R4 = phoneNumber;
                            request.V_MOBILE = "";
                        } else if (checkedId == R.id.rb_customer_phone) {
                            request.V_MOBILE_R4 = "";
                            request.V_MOBILE = phoneNumber;
                        }

                        // A synchronous call inside doInBackground; an IOException or
                        // ResponseException propagates to UsAsync.
                        Response<EaiMemberResponse<UsList<EaiMemberData>>> response = Rest.USUNG_DUTYFREE.getCustomerMember(request).execute();

                        if (response.isSuccessful()) {
                            EaiMemberResponse<UsList<EaiMemberData>> body = response.body();

                            // Covers HTTP success with a failure reported inside the body. The
                            // message is kept and shown in a dialog by onPostExecute.
                            if (!body.isSuccess()) {
                                responseErrBody = "[EAI Failed]\n" + body.RESPONSE_MSG;
                                return false;
                            }

                            // A null list, or a list whose one element is null, counts as no
                            // match. The toast shows here and responseErrBody stays unset, so
                            // onPostExecute shows no dialog.
                            if (body.RESPONSE_DATA == null || (body.RESPONSE_DATA.size() == 1 && body.RESPONSE_DATA.get(0) == null)) {
                                UsToast.show(context, "조회된 고객이 없습니다.");
                                return false;
                            }

                            // Rows are added to the list model in the background, and the view
                            // refreshes only in onPostExecute on success.
                            for (EaiMemberData item : body.RESPONSE_DATA) {
                                Row row = listView.newRow();

                                row.cell(DefHeader.DT_START).setText(item.JOIN_DATE);       //가입일자
                                row.cell(DefHeader.CD_BILL).setText(item.CID);              //고객(CID)
                                row.cell(DefHeader.DS_CUSTOMER).setText(item.NAME);         //고객명
                                row.cell(DefHeader.DS_BILL).setText(item.GENDER);           //성별
                                row.cell(DefHeader.DS_TARGET).setText(item.PHONE_MOBILE);   //전화번호(휴대폰)
                            }

                            return true;
                        } else {
                            // On an HTTP failure, the raw error body text becomes the dialog
                            // message.
                            responseErrBody = response.errorBody().string();
                        }

                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean isSuccess) {
                        // A false result without an error body shows nothing more, because the
                        // no-member case has already shown its toast.
                        if (isSuccess != null && isSuccess) {
                            listView.notifyDataSetChanged();
                        } else if (StringUtils.isNotBlank(responseErrBody)) {
                            UsDlgSimple.build(context)
                                    .removeNegativeButton()
                                    .setTitle("알림")
                                    .setMsg(responseErrBody)
                                    .show();
                        }
                    }
                });
            }

            @Override
            public void onPositiveBtnClick(UsListView listView) {
                // OK without a selected row only shows a toast; onApplyAction gets a row only when
                // one is selected.
                Row selectedRow = listView.getSelectedRow();
                if (selectedRow == null) {
                    UsToast.show(context, "선택된 항목이 없습니다.");
                } else {
                    onApplyAction.apply(selectedRow);
                }
            }
        }).setTitle("회원조회").show();
    }

    @Override
    default void onTransPopupSearchClicked(Context context,
                                                  UsList<View> cdsFilterGroup,
                                                  UsListView listView,
                                                  Form_Def_Cmn_Trans.TransPopupListener transPopupListener,
                                                  Action.P0 actionPostExecute) {
        // Finds the filter views by type and takes the first spinner, edit text and date view in
        // the group. The search quietly does nothing when the spinner is missing, has no
        // selection, has a blank code or display, or when there is no edit text.
        UsSpinner cdsTransSaleType = (UsSpinner) cdsFilterGroup.find(view -> view instanceof UsSpinner);
        UsEditText etBoxNum = (UsEditText) cdsFilterGroup.find(view -> view instanceof UsEditText);
        UsDateView dateView = (UsDateView) cdsFilterGroup.find(view -> view instanceof UsDateView);
        if (cdsTransSaleType == null
                || cdsTransSaleType.getSelectedCDS() == null
                || StringUtils.isAnyBlank(cdsTransSaleType.getSelectedCDS().getCode(),
                        cdsTransSaleType.getSelectedCDS().getDisplay())
                || etBoxNum == null) {
            return;
        }

        CDS selectedSaleType = cdsTransSaleType.getSelectedCDS();
        // "ALL" with an empty box number asks the framework to redraw the popup in its usual way.
        // Any other sale type, or any box number, goes through the filtered query below.
        if (StringUtils.equals(selectedSaleType.getCode(), "ALL") && StringUtils.isBlank(etBoxNum.getText())) {
            transPopupListener.requestReDraw();
        } else {
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {

                JsonArray array;

                @Override
                protected void onPreExecute() {
                    listView.clear();
                }

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                    String saleType = selectedSaleType.getCode();

                    // Untransferred rows come from the local query service and transferred rows
                    // from the server. In the local query, a code equal to "ALL" is sent as the
                    // LIKE wildcard "%".
                    if (!transPopupListener.YN_TRANS) {
                        // The local query receives false as its flag, together with the date
                        // range, the sale type pattern and the box number.
                        array = StaticQueryService.DFSHOP_SALE_REGIST.getTransListWithSaleType(dateView.getFromDateText(), dateView.getToDateText(), false, saleType.equals("ALL") ? "%" : saleType, etBoxNum.getText()).execute();
                    } else {
                        // The server receives the sale type code unchanged, so "ALL" is sent as
                        // is.
                        Response<JsonArray> response = Rest.USUNG_DUTYFREE.dfShop_sale_getTransListWithSaleType(dateView.getFromDateText(), dateView.getToDateText(), saleType, etBoxNum.getText()).execute();

                        if (response.isSuccessful()) {
                            array = response.body();
                        }
                    }

                    // array stays null when the server response is not successful. An empty array
                    // also counts as failure, and onPostExecute then shows the nothing-found
                    // toast.
                    return array != null && array.size() > 0;
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    if (isSuccess != null && isSuccess) {
                        // Some JSON keys differ from the column names: TP_BILL fills TP_WORK,
                        // YN_GROUP fills TEMP5, YN_SMALLGROUP fills TEMP6 and DS_WORKTYPE fills
                        // TP_PRODUCT.
                        for (JsonElement jsonElement : array) {
                            Row row = listView.newRow();

                            row.cell(DefHeader.YN_TRANS).setText(jsonElement, "YN_TRANS");
                            row.cell(DefHeader.DT_BILL).setText(jsonElement, "DT_BILL");
                            row.cell(DefHeader.CD_BILL).setText(jsonElement, "CD_BILL");
                            row.cell(DefHeader.TP_WORK).setText(jsonElement, "TP_BILL");
                            row.cell(DefHeader.QT).setText(jsonElement, "QT");
                            row.cell(DefHeader.TEMP5).setText(jsonElement, "YN_GROUP");
                            row.cell(DefHeader.TEMP6).setText(jsonElement, "YN_SMALLGROUP");
                            row.cell(DefHeader.TP_PRODUCT).setText(jsonElement, "DS_WORKTYPE");
                            row.cell(DefHeader.DT_TRANS).setText(jsonElement, "DT_TRANS");
                            row.cell(DefHeader.DS_TRANS).setText(jsonElement, "DS_TRANS");
                        }

                        listView.notifyDataSetChanged();
                    } else {
                        UsToast.show(context, R.string.msg_empty_found);
                    }

                    // Runs after both outcomes of the async search. The early return and the
                    // requestReDraw path do not reach it.
                    actionPostExecute.apply();
                }
            });
        }
    }

    /**
     * Asks whether the send goes by SMS or to POS, using two checkboxes that act like radio
     * buttons so exactly one is always checked.
     */
    default void onConfirmPosSend(Context context, Action.P1<Boolean> onConfirm) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(10, 10, 10, 10);
        layout.setGravity(Gravity.CENTER);

        CheckBox checkBoxSMS = new CheckBox(context);
        checkBoxSMS.setPadding(10, 10, 30, 10);
        CheckBox checkBoxPOS = new CheckBox(context);
        checkBoxPOS.setPadding(10, 10, 10, 10);

        checkBoxSMS.setText("SMS 전송");
        // Checking SMS unchecks POS. Unchecking SMS while POS is also unchecked checks POS again,
        // and POS's listener then unchecks SMS, which is already unchecked and so fires no further
        // callback.
        checkBoxSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        //체크 시 다른 박스 자동 체크 해제
                        checkBoxPOS.setChecked(false);
                    } else {
                        //둘 다 체크가 아닐 시에는 POS 전송 다시 체크
                        if (!checkBoxPOS.isChecked()) {
                            checkBoxPOS.setChecked(true);
                        }
                    }
                }
        );
        // Set after the SMS listener is attached but before POS has one, so the dialog opens with
        // SMS chosen and POS unchecked.
        checkBoxSMS.setChecked(true);

        checkBoxPOS.setText("POS 전송");
        // Mirrors the SMS listener: checking POS clears SMS, and clearing the last checked box
        // re-checks the other one.
        checkBoxPOS.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        //체크 시 다른 박스 자동 체크 해제
                        checkBoxSMS.setChecked(false);
                    } else {
                        //둘 다 체크가 아닐 시에는 SMS 전송 다시 체크
                        if (!checkBoxSMS.isChecked()) {
                            checkBoxSMS.setChecked(true);
                        }
                    }
                }
        );

        layout.addView(checkBoxSMS);
        layout.addView(checkBoxPOS);

        UsDlgSimple.build(context, (AbstListenDialog.OnListenDialogListener) () -> {
            // Only the positive listener calls onConfirm: true means POS was chosen and false
            // means SMS.
            onConfirm.apply(checkBoxPOS.isChecked());
        })
                .setNegativeButton()
                .setTitle("전송될 시스템을 선택해주세요.")
                .setView(layout)
                .show();
    }
}

/*
 * Defines the common submenu entries as enum constants, each pairing a title string, an icon
 * drawable and an ActionableSub.Action lambda that receives the context, the menu activity, the
 * calling object and an activity hash. Several actions build chained dialogs with UsDlgSimple: a
 * first dialog collects input, and its listener opens a confirmation or follow-up dialog that does
 * the real work. Slow work goes to UsAsync, whose doInBackground does database, file or Retrofit
 * calls and whose onPostExecute reports the result. Actions read and write shared static state in
 * DefSetting, DefPref and ScannerHelper, such as the kill-tag certificate number, the device
 * certification flag and info, and the scanner connection.
 */
package com.ixmenex.common.app.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.LocalWorkSQLiteHelper;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.DeviceCertify;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Each constant carries its resources and action in the fields set by the constructor, so a caller
 * reaches all three through the ActionableSub getters at the end of the enum.
 */
public enum DefaultActionSub implements ActionableSub {
    CMN_PDA_OPERATION_TIME(R.string.submenu_title_cmn_pda_operation_time, R.drawable.sel_menu_swing_conn,
            (context, menuActivity, caller_method, actvityHash) -> {
                // Acts only when Build.MODEL starts with EF4, EF5 or C72; on any other model the
                // entry does nothing and shows no message.
                if(StringUtils.startsWithAny(Build.MODEL, "EF4", "EF5", "C72")) {
                    DefStaticDlg.viewOperationHour(context);
                }
            }
    ),

    /**
     * Deletes old local work data in two dialogs: the first picks a transfer filter and a base
     * date, and the second confirms before the delete runs in the background.
     */
    CMN_DELETE_OLD_DATA(R.string.submenu_title_cmn_delete_olddata, R.drawable.sel_menu_swing_conn,
            (context, menuActivity, caller_method, actvityHash) -> {
                LinearLayout llView = new LinearLayout(context);
                llView.setOrientation(LinearLayout.VERTICAL);

                UsRadioGroup rgTrans = new UsRadioGroup(context);
                rgTrans.setOrientation(LinearLayout.HORIZONTAL);
                // The TRANS_ALL preset supplies the all, transferred and not-transferred options;
                // the transferred option starts checked.
                rgTrans.setPreDefine(UsRadioGroup.PreDefine.TRANS_ALL);
                rgTrans.check(R.id.rb_trans_yes);
                final UsDateView dvBaseDate = new UsDateView(context);
                dvBaseDate.useSideButton(false);
                dvBaseDate.setTitle(R.string.common_dt);
                dvBaseDate.setTitleWeight(0.3f);
                // The base date defaults to seven days before today in yyyyMMdd form, so by
                // default only data older than a week is targeted.
                dvBaseDate.setDate(DefCommon.getTodayMinusGapDate("yyyyMMdd", 7));
                llView.addView(rgTrans);
                llView.addView(dvBaseDate);
                // Pressing confirm on this first dialog does not delete anything; it only opens
                // the confirmation dialog built inside it.
                UsDlgSimple.build(context,  (AbstListenDialog.OnListenDialogListener) () -> {
                    // The confirmation text is filled with the chosen date and a label picked from
                    // the checked option: all, transferred, or not transferred.
                    UsDlgSimple.build(context,  (AbstListenDialog.OnListenDialogListener) () -> {
                        // 최종 실행에 대한 핸들러
                        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                            @Override
                            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                // The delete works on the helper registered under the database
                                // name data.db, cast to LocalWorkSQLiteHelper.
                                LocalWorkSQLiteHelper helper  = (LocalWorkSQLiteHelper) ProjectManager.dbHelper().findDbByDbName("data.db");
                                // The all option has no case in the switch, so it reaches
                                // onDeleteOldData as null, while yes maps to true and no maps to
                                // false.
                                Boolean trans = null;
                                switch (rgTrans.getCheckedId()) {
                                    case R.id.rb_trans_yes : trans = true; break;
                                    case R.id.rb_trans_no :  trans = false; break;
                                }
                                // The date and the filter are read from the views when the
                                // background task runs, so they match what the user confirmed.
                                return helper.onDeleteOldData(context, dvBaseDate.getDateText(), trans);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // The check tolerates a null result; only a true result shows the
                                // deleted toast, and false or null shows nothing.
                                if(result != null && result) {
                                    UsToast.show(context, R.string.msg_deleted);
                                }
                            }
                        });

                    }).setMsg(R.string.msg_confirm_delete_old_data, dvBaseDate.getDateText(), context.getString(rgTrans.getCheckedId() == R.id.rb_trans_all ? R.string.common_all
                            : (rgTrans.getCheckedId() == R.id.rb_trans_yes ? R.string.common_trans : R.string.common_trans_not)))
                            .setNegativeButton()
                            .show();
                }).setView(llView)
                        .setUnRegistAutoCloseDialog(true)
                        .setMsg(R.string.dlg_title_delete_old_data)
                        .setNegativeButton()
                        .show();

            }
    ),

    CMN_NOTICE_UPDATE(R.string.submenu_title_cmn_notice_update, R.drawable.sel_menu_swing_conn,
            (context, menuActivity, caller_method, actvityHash) -> {
                // Shows a fixed toast and does nothing else.
                UsToast.show(context, "준비중입니다..");

            }
    ),
    CMN_SCANNER_CONNECT(R.string.submenu_title_shp_scanner_connect, R.drawable.sel_menu_swing_conn,
            (context, menuActivity, caller_method, actvityHash) -> {
                // Opens scanner equipment selection straight away, with no connection or model
                // check first.
                ScannerHelper.SelectEquipMent();

            }
    ),

    CMN_OPTIONS(R.string.submenu_title_shp_scanner_option, R.drawable.sel_menu_swing_ant,
            (context, menuActivity, caller_method, actvityHash) -> {
                // The option screen needs an AbstMain caller; any other caller gets no dialog and
                // no message.
                if (caller_method instanceof AbstMain) {
                    // Options open only while a scanner is connected; otherwise a no-scanner toast
                    // is shown.
                    if (ScannerHelper.IsConnected()) {
                        ScannerHelper.ShowScannerOption((AbstMain) caller_method, actvityHash);
                    } else {
                        UsToast.show(context, R.string.msg_scanner_none_scanner);
                    }
                }
            }
    ),

    /**
     * Kills an RFID tag in two steps: a six-digit certificate dialog checked against
     * DefSetting.KILL_TAG_CERT_NUMBER, then a dialog for the access and kill passwords.
     */
    CMN_KILL_TAG(R.string.submenu_title_cmn_kill_tag, R.drawable.menu_delivery_insp,
            (context, menuActivity, caller_method, actvityHash) -> {
                // 서버의 킬태그 인증번호 조회 (확인 버튼의 대조값)
                menuActivity.getKillTagCertifyNumber();
                // The layout is inflated with no parent because it becomes the dialog's content
                // view.
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewDlg = inflater.inflate(R.layout.dlg_kill_tag_certify, null);
                EditText etOne = (EditText) viewDlg.findViewById(R.id.et_number_one);
                EditText etTwo = (EditText) viewDlg.findViewById(R.id.et_number_two);
                EditText etThree = (EditText) viewDlg.findViewById(R.id.et_number_three);
                EditText etFour = (EditText) viewDlg.findViewById(R.id.et_number_four);
                EditText etFive = (EditText) viewDlg.findViewById(R.id.et_number_five);
                EditText etSix = (EditText) viewDlg.findViewById(R.id.et_number_six);

                // The listener keeps the dialog and its buttons as fields filled in
                // onShowingDailog; the watcher is attached only there, after btnConfirm is set, so
                // the watcher callbacks can use it.
                UsDlgSimple.build(context, new AbstListenDialog.OnListenDialogListener() {
                    AlertDialog alertDialog;
                    Button btnConfirm;
                    Button btnClose;
                    // One watcher is shared by all six fields, so afterTextChanged uses focus to
                    // tell which field was edited.
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Confirm is enabled only while all six fields hold text, and this is
                            // recomputed on every edit.
                            btnConfirm.setEnabled(validCombineSuccess());
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            btnConfirm.setEnabled(validCombineSuccess());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // After one character is typed, focus moves to the next field unless
                            // all six are already filled; for example, typing 3 into the second
                            // field while the fourth is empty moves focus to the third.
                            String len1char = s.toString();
                            if(etOne.isFocused()) {
                                if(len1char.length() == 1 && !validCombineSuccess()) {
                                    etTwo.requestFocus();
                                }
                            } else if (etTwo.isFocused()) {
                                if(len1char.length() == 1 && !validCombineSuccess()) {
                                    etThree.requestFocus();
                                }
                            } else if (etThree.isFocused()) {
                                if(len1char.length() == 1 && !validCombineSuccess()) {
                                    etFour.requestFocus();
                                }
                            } else if(etFour.isFocused()) {
                                if(len1char.length() == 1 && !validCombineSuccess()) {
                                    etFive.requestFocus();
                                }
                            } else if(etFive.isFocused()) {
                                if(len1char.length() == 1 && !validCombineSuccess()) {
                                    etSix.requestFocus();
                                }
                            } else if(etSix.isFocused()){
                                // On the last field a single character ends entry: the keyboard
                                // call is made and confirm is re-evaluated.
                                if(len1char.length() == 1){
                                    menuActivity.hideImplicitKeybarod(true);
                                    btnConfirm.setEnabled(validCombineSuccess());
                                }
                            }
                        }

                        // StringUtils.isNoneBlank is true only if every field contains at least
                        // one non-whitespace character.
                        private boolean validCombineSuccess() {
                            return StringUtils.isNoneBlank(etOne.getText().toString(), etTwo.getText().toString(), etThree.getText().toString(), etFour.getText().toString(), etFive.getText().toString(),etSix.getText().toString());
                        }
                    };
                    @Override
                    public void onShowingDailog(final AlertDialog alertDialog, final Button btnPositive, Button btnNeutral) {
                        this.alertDialog = alertDialog;
                        // The button in the dialog's negative slot acts as confirm and runs the
                        // certificate check, while the positive-slot button closes the dialog.
                        btnConfirm = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        btnConfirm.setOnClickListener((View v) -> {
                            onPositiveBtnClick();
                        });
                        // Confirm starts disabled and is enabled later only by the watcher.
                        btnConfirm.setEnabled(false);
                        btnClose = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        btnClose.setOnClickListener((View v) ->  {
                            dlgDismiss(this.alertDialog);
                        });
                        // The neutral button, labelled clear, empties all six fields and returns
                        // focus to the first; each clear goes through the watcher, which disables
                        // confirm again.
                        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener((View v) -> {
                            etOne.setText("");
                            etTwo.setText("");
                            etThree.setText("");
                            etFour.setText("");
                            etFive.setText("");
                            etSix.setText("");
                            etOne.requestFocus();
                            menuActivity.hideImplicitKeybarod(false);
                        });
                        etOne.addTextChangedListener(textWatcher);
                        etTwo.addTextChangedListener(textWatcher);
                        etThree.addTextChangedListener(textWatcher);
                        etFour.addTextChangedListener(textWatcher);
                        etFive.addTextChangedListener(textWatcher);
                        etSix.addTextChangedListener(textWatcher);
                        etOne.requestFocus();
                        menuActivity.hideImplicitKeybarod(false);
                    }

                    @Override
                    public void onPositiveBtnClick() {
                        // The six fields are joined in order into one candidate number.
                        String certNumber = etOne.getText().toString() + etTwo.getText().toString()
                                + etThree.getText().toString() + etFour.getText().toString()
                                + etFive.getText().toString() + etSix.getText().toString();

                        String failMessage = null;
                        // Length is checked before content: with one field empty the joined text
                        // has five characters and gets the not-entered message, while six
                        // characters that differ from the stored number get the mismatch message.
                        if(certNumber.length() != 6) {
                            failMessage = "인증번호 6자리가 입력되지 않았습니다.";
                        } else if(!StringUtils.equals(DefSetting.KILL_TAG_CERT_NUMBER, certNumber)){
                            failMessage = "인증번호가 일치하지 않습니다.";
                        }

                        // On failure the FAIL sound plays and a toast is shown, and the dialog
                        // stays open for another try.
                        if(!StringUtils.isBlank(failMessage)) {
                            ScannerHelper.playSound(SoundHelper.Type.FAIL);
                            UsToast.show(context, failMessage);
                        } else {
                            // On success the certificate dialog closes and a password dialog opens
                            // with two UsEditText fields stacked vertically.
                            dlgDismiss(alertDialog);
                            LinearLayout llEdit = new LinearLayout(context);
                            llEdit.setOrientation(LinearLayout.VERTICAL);
                            final UsEditText etPwAccess = new UsEditText(context);
                            etPwAccess.setTitle("PW ACCESS");
                            etPwAccess.setTitleWeight(0.5f);
                            final UsEditText etPwKill = new UsEditText(context);
                            etPwKill.setTitle("PW KILL");
                            etPwKill.setTitleWeight(0.5f);
                            llEdit.addView(etPwAccess);
                            llEdit.addView(etPwKill);
                            // listenScanner routes RFID reads to onScanRfidTid, so reading a tag
                            // can start the kill without pressing a button.
                            UsDlgSimple.build(context, new AbstListenDialog.OnListenDialogListener() {
                                AlertDialog alertDialog;
                                @Override
                                public void onShowingDailog(AlertDialog alertDialog, final Button btnPositive, Button btnNeutral) {
                                    this.alertDialog = alertDialog;
                                    // The neutral button, labelled with the kill-tag title, starts
                                    // the kill with the current password text.
                                    Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                                    btnNegative.setOnClickListener((View v) ->  {
                                        String accessPw = etPwAccess.getText();
                                        String killPw = etPwKill.getText();

                                        // Both passwords must be exactly eight characters;
                                        // otherwise a length toast is shown with 8 as its argument
                                        // and no kill is sent.
                                        if(accessPw.length() == 8 && killPw.length() == 8) {
                                            UsToast.show(context, "킬태그를 시작합니다.");
                                            ScannerHelper.killTag(accessPw, killPw);
                                        } else {
                                            UsToast.show(context, R.string.msg_default_input_length, 8);
                                        }
                                    });
                                    // Turns off the new-tags-only setting each time this dialog is
                                    // shown.
                                    ScannerHelper.SetOnlyNewTag(false);
                                }

                                @Override
                                public boolean onScanRfidTid(String tid, String epc) {
                                    // A read that arrives before the dialog is shown reports
                                    // false; once shown, a read stops the scanner and clicks the
                                    // neutral button, so the kill uses whatever passwords are
                                    // typed at that moment.
                                    if(alertDialog != null) {
                                        ScannerHelper.Stop();
                                        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                                        return  true;
                                    }
                                    return  false;
                                }

                                // Left empty because the positive button is removed from this
                                // dialog.
                                @Override
                                public void onPositiveBtnClick() {

                                }

                                @Override
                                public void onNeutralBtnClick() {

                                }
                            }).listenScanner()
                                    .setView(llEdit)
                                    .removePositiveButton()
                                    .setNegativeButton()
                                    .setNeutralButton(R.string.submenu_title_cmn_kill_tag)
                                    .show();
                        }

                    }

                    // Guards against a dialog that was never shown.
                    private void dlgDismiss(AlertDialog alertDialog) {
                        if(alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }

                    @Override
                    public void onNeutralBtnClick() {

                    }
                }).setView(viewDlg)
                        .setTitle("인증")
                        .setNegativeButton()
                        .setUnRegistAutoCloseDialog(true)
                        .setNeutralButton(R.string.btn_clear)
                        .show();
            }
    ),

    /**
     * Zips the local .db files, uploads the archive as a multipart request, and deletes the
     * archive afterwards.
     */
    CMN_UploadDb(R.string.submenu_title_cmn_upload_db, R.drawable.vector_upload,
            (context, menuActivity, caller_method, actvityHash) -> {
                        UsDlgSimple.build(context, new AbstListenDialog.OnListenDialogListener() {
                            @Override
                            public void onPositiveBtnClick() {
                                // The zip file, the file list and the buffer size are fields so
                                // that doInBackground, onException and zip all share them.
                                UsAsync.execute(context, new UsAsync.OnExecuteCallback() {
                                    File zipFile;
                                    File[] dbFiles;
                                    int BUFFER_SIZE = 8192;

                                    @Override
                                    public Object doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                        String parentPath = UsSQLiteHelper.getDbRootPath(context);
                                        File parentFile = new File(parentPath);
                                        // Only names ending in .db, in any letter case, are kept;
                                        // master.db is kept only while under 5242880 bytes (5
                                        // MiB), and every other .db file is kept whatever its
                                        // size. For example, Work.DB is included, but a 6 MiB
                                        // master.db is left out.
                                        dbFiles = parentFile.listFiles((File dir, String name) -> {
                                            if(!name.toLowerCase().endsWith(".db")) {
                                                return  false;
                                            } else if (name.toLowerCase().equals("master.db")) {
                                                File dbFile = new File(dir.getPath() + File.separator + name);
                                                if(dbFile.length() < 5242880L) {
                                                    return  true;
                                                }
                                                return  false;
                                            }
                                            return true;

                                        });
                                        // With no matching files a toast is shown and nothing is
                                        // zipped or uploaded.
                                        if(dbFiles.length == 0) {
                                            UsToast.show(context, R.string.msg_not_exist_db);
                                            return null;
                                        }

                                        // Zip Process
                                        String zipPath = parentPath + File.separator + DefSetting.CD_USER + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + ".zip";
                                        // The archive is written into the same database folder and
                                        // named from DefSetting.CD_USER plus a yyyyMMdd_HHmmss
                                        // timestamp, so uploads taken at different times do not
                                        // share a name.
                                        try {
                                            zip(dbFiles, zipPath);
                                            zipFile = new File(zipPath);
                                        } catch (IOException e) {
                                            // A zip failure is reported by toast and ends the task
                                            // before any request is built.
                                            e.printStackTrace();
                                            UsToast.show(context, R.string.msg_fail_zip);
                                            return null;
                                        }

                                        // Request
                                        MediaType mediaType = MediaType.parse("multipart/form-data");
                                        // The archive is sent as a multipart/form-data part named
                                        // uploaded_file, using the zip's own file name.
                                        RequestBody requestFile = RequestBody.create(mediaType, zipFile);
                                        MultipartBody.Part formData = MultipartBody.Part.createFormData("uploaded_file", zipFile.getName(), requestFile);
                                        Call<String> call = DefRest.USUNG_BASE.uploadDb(formData);

                                        // The call runs synchronously on the background thread; on
                                        // success the server's body text is shown as a toast,
                                        // otherwise the error body is shown.
                                        Response<String> response = call.execute();
                                        if(response.isSuccessful()) {
                                            UsToast.show(context, response.body());
                                        } else {
                                            UsToast.showErrorBody(context, response);
                                        }
                                        // The archive is deleted after either outcome; if the
                                        // request throws instead, onException deletes it.
                                        zipFile.delete();
                                        return null;
                                    }

                                    @Override
                                    public boolean onException(Context context, Exception e) {
                                        // zipFile stays null when the failure happened before the
                                        // archive was created, so there is nothing to delete.
                                        if (zipFile != null) {
                                            zipFile.delete();
                                        }
                                        return super.onException(context, e);
                                    }

                                    // Each file becomes one entry named after the text following
                                    // its last slash; for example, /data/db/work.db is stored as
                                    // work.db, so archived entries carry no folder path.
                                    public void zip(File[] files, String zipFile) throws IOException {
                                        BufferedInputStream origin = null;
                                        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
                                        try {
                                            byte data[] = new byte[BUFFER_SIZE];

                                            for (int i = 0; i < files.length; i++) {
                                                FileInputStream fi = new FileInputStream(files[i]);
                                                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                                                // The inner finally closes each input stream even if
                                                // copying that file fails, and the outer finally
                                                // always closes the zip stream.
                                                try {
                                                    String path = files[i].getPath();
                                                    ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
                                                    out.putNextEntry(entry);
                                                    int count;
                                                    // read returns -1 at end of file and can return
                                                    // fewer bytes than the buffer holds, so only count
                                                    // bytes are written on each pass.
                                                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                                                        out.write(data, 0, count);
                                                    }
                                                }
                                                finally {
                                                    origin.close();
                                                }
                                            }
                                        } finally {
                                            out.close();
                                        }
                                    }
                                });

                            }
                        }).setMsg(R.string.msg_confim_upload_db)
                          .setNegativeButton()
                          .show();
            }
    ),

    /**
     * Registers this device and its reader with the server, along with up to seventeen remark
     * values that are typed in or scanned as barcodes.
     */
    DEVICE_CERTIFICATION(R.string.submenu_title_device_certification, R.drawable.vector_build,
            (context, menuActivity, caller_method, actvityHash) -> {
                // Only devices whose model starts with EF4, EF5 or ET51 can be certified; other
                // devices get a toast and the action stops.
                if(!StringUtils.startsWithAny(Build.MODEL, "EF4","EF5", "ET51" )) {
                    UsToast.show(context, "BLUEBIRD, ZEBRA 단말기가 아니면 인증할 수 없습니다.");
                    return;
                } else if (!ScannerHelper.IsConnected()) {
                    UsToast.show(context, "리더기와 연결되어 있지 않으면 인증할 수 없습니다.");
                    return;
                } else if(!StringUtils.equalsAny("SHOP", "SHOP")) {
                    return;
                }
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewDlg = inflater.inflate(R.layout.dlg_device_certification, null);
                final UsEditText etShop = (UsEditText) viewDlg.findViewById(R.id.et_shop);
                final UsEditText etDeviceSerial = (UsEditText) viewDlg.findViewById(R.id.et_device_serial);
                final UsEditText etScannerSerial = (UsEditText) viewDlg.findViewById(R.id.et_scanner_serial);
                Field[] fields = null;
                // Existing certification info is read by reflection only when the device is
                // already certified and the info object is present; otherwise the remarks start
                // empty.
                if(DefSetting.IS_DEVICE_CERTIFICATION && DefSetting.DEVICE_CERTIFY_INFO != null) {
                    fields = DefSetting.DEVICE_CERTIFY_INFO.getClass().getDeclaredFields();
                }
                // Remark views are stored under keys 1 to 17, matching the REMARK tags and the
                // DS_REMARK field numbers.
                final SparseArray<UsEditText> remarkComponentsArr = new SparseArray<UsEditText>(17);
                for (int i = 1; i <= 17 ; i++) {
                    final UsEditText etRemark = (UsEditText) viewDlg.findViewWithTag("REMARK" + i);
                    if(fields != null) {
                        for (Field field : fields) {
                            field.setAccessible(true);
                            // A view is filled from the field whose name ends with the same
                            // number; for example, i equal to 3 matches DS_REMARK3, and the search
                            // stops at the first match. An IllegalAccessException leaves that view
                            // unchanged.
                            if (field.getName().equals("DS_REMARK" + i)) {
                                try {
                                    // Concatenating with an empty string turns the field value
                                    // into text for the view.
                                    String value = field.get(DefSetting.DEVICE_CERTIFY_INFO) + "";
                                    etRemark.setText(value);
                                } catch (IllegalAccessException e) {

                                }
                                break;
                            }
                        }
                    }
                    remarkComponentsArr.put(i, etRemark);
                }

                // The shop field shows the customer code and name from DefSetting.
                etShop.setCDSConlon(new CDS(DefSetting.CD_CUSTOMER, DefSetting.DS_CUSTOMER));
                // The view titles hold the device model and the reader display name, and the texts
                // hold the serial numbers; trans later sends titles as DS_DEVICE and DS_READER and
                // texts as the serials.
                etDeviceSerial.setTitle(Build.MODEL);
                etDeviceSerial.setText(DefSetting.MACHINE_SERIAL);
                etScannerSerial.setTitle(DefPref.LAST_CONNECTED_SCANNER.get().getDisplay());
                etScannerSerial.setText(ScannerHelper.getBluebirdRFR900Serialnum() );
                UsDlgSimple.build(context, new AbstListenDialog.OnListenDialogListener() {
                    AlertDialog alertDialog;
                    @Override
                    public void onShowingDailog(final AlertDialog alertDialog, final Button btnPositive, Button btnNeutral) {
                        this.alertDialog = alertDialog;
                        // Pressing the positive button asks for confirmation first; when the
                        // device is already certified, the message adds a line saying the current
                        // entries will replace the stored ones.
                        btnPositive.setOnClickListener((View v) -> {
                            UsDlgSimple.build(context,  (AbstListenDialog.OnListenDialogListener) () -> {
                                trans();
                            }).setNegativeButton()
                                    .setTitle("알림")
                                    .setMsg("장비인증 정보를 전송하시겠습니까?" + (DefSetting.IS_DEVICE_CERTIFICATION && DefSetting.DEVICE_CERTIFY_INFO != null ? "\n현재내역으로 업데이트 됩니다." : ""))
                                    .show();
                        });
                    }

                    @Override
                    public boolean onScanBarcode(String barCode) {
                        // A barcode is ignored with a toast once all seventeen remarks are filled,
                        // and a blank barcode is ignored silently.
                        if(validateRemarkComp()) {
                            UsToast.show(context, "비고가 모두 입력되었습니다. 인증버튼을 눌러주세요.");
                        } else {
                            if(StringUtils.isBlank(barCode)) {
                                return false;
                            }
                            UsEditText targetEditText = null;
                            // The scan goes into the first empty remark; for example, with remarks
                            // 1 to 4 filled, the barcode lands in remark 5.
                            for (int i = 1; i <= remarkComponentsArr.size(); i++) {
                                targetEditText = remarkComponentsArr.get(i);
                                if (StringUtils.isBlank(targetEditText.getText())) {
                                    break;
                                }
                            }
                            if(targetEditText == null) {
                                UsToast.show(context, "Not Found - Remark Component");
                                return  false;
                            }
                            // Reports the barcode as handled after it is placed and the beep
                            // plays.
                            targetEditText.setText(barCode);
                            ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                            return  true;
                        }
                        return false;
                    }

                    @Override
                    public void onPositiveBtnClick() {

                    }
                    private void trans() {
                        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                            @Override
                            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                // The request holds the device and reader names from the view
                                // titles, their serials from the view texts, and all seventeen
                                // remark values.
                                DeviceCertify dv = new DeviceCertify();
                                dv.DS_DEVICE = etDeviceSerial.getTitle();
                                dv.DS_READER = etScannerSerial.getTitle();
                                dv.CD_DEVICE_SERIAL = etDeviceSerial.getText();
                                dv.CD_READER_SERIAL = etScannerSerial.getText();

                                dv.DS_REMARK1 = remarkComponentsArr.get(1).getText();
                                dv.DS_REMARK2 = remarkComponentsArr.get(2).getText();
                                dv.DS_REMARK3 = remarkComponentsArr.get(3).getText();
                                dv.DS_REMARK4 = remarkComponentsArr.get(4).getText();
                                dv.DS_REMARK5 = remarkComponentsArr.get(5).getText();
                                dv.DS_REMARK6 = remarkComponentsArr.get(6).getText();
                                dv.DS_REMARK7 = remarkComponentsArr.get(7).getText();
                                dv.DS_REMARK8 = remarkComponentsArr.get(8).getText();
                                dv.DS_REMARK9 = remarkComponentsArr.get(9).getText();
                                dv.DS_REMARK10 = remarkComponentsArr.get(10).getText();
                                dv.DS_REMARK11 = remarkComponentsArr.get(11).getText();
                                dv.DS_REMARK12 = remarkComponentsArr.get(12).getText();
                                dv.DS_REMARK13 = remarkComponentsArr.get(13).getText();
                                dv.DS_REMARK14 = remarkComponentsArr.get(14).getText();
                                dv.DS_REMARK15 = remarkComponentsArr.get(15).getText();
                                dv.DS_REMARK16 = remarkComponentsArr.get(16).getText();
                                dv.DS_REMARK17 = remarkComponentsArr.get(17).getText();

                                // The request runs synchronously inside the background task.
                                Response<Apply<DeviceCertify>> response = Rest.USUNG_COMMON.auth_device_trans(dv).execute();
                                if(response.isSuccessful()) {
                                    Apply<DeviceCertify> apply = response.body();
                                    // On approval, the certification flag and info are updated in
                                    // DefSetting, so the next time this dialog opens it is
                                    // prefilled and its button reads as modify; on refusal, the
                                    // server's message is shown.
                                    if(apply.YN_APPLY) {
                                        DefSetting.IS_DEVICE_CERTIFICATION = true;
                                        DefSetting.DEVICE_CERTIFY_INFO = (DeviceCertify) apply.INFO;
                                    } else {
                                        UsToast.show(context, apply.DS_MSG);
                                    }
                                    return apply.YN_APPLY;
                                } else {
                                    UsToast.showErrorBody(context, response);
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // On success the result toast is shown and the main certification
                                // dialog is dismissed if it is still open.
                                if(result != null && result) {
                                    UsToast.show(context, "장비인증 되었습니다.");
                                    if(alertDialog!= null && alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                    // Checks all seventeen remarks without stopping early and returns true only
                    // when none of them is blank.
                    private boolean validateRemarkComp() {
                        boolean valid = true;
                        for(int i = 1; i <= 17; i++) {
                            if(StringUtils.isBlank(remarkComponentsArr.get(i).getText())) {
                                valid = false;
                            }
                        }
                        return  valid;
                    }
                }).setView(viewDlg)
                    .setPositiveButtonListener(DefSetting.DEVICE_CERTIFY_INFO != null && DefSetting.IS_DEVICE_CERTIFICATION ? R.string.header_yn_auth_modify : R.string.header_yn_auth)
                    .listenScanner()
                    .setUnRegistAutoCloseDialog(true)
                    .setTitle(R.string.submenu_title_device_certification)
                    .setNegativeButton()
                    .show();

            }
    ),

    /**
     * Switches the reader mode only while a scanner is connected; otherwise a no-scanner toast is
     * shown.
     */
    MODE_CHANGE(R.string.common_reader_mode_change, R.drawable.vector_upload,
            (context, menuActivity, caller_method, actvityHash) -> {
                if(ScannerHelper.IsConnected()) {
                    ScannerHelper.ChangeMode();
                } else {
                    UsToast.show(context, R.string.msg_scanner_none_scanner);
                }
            }
    );

    /**
     * String resource id used as this entry's menu title.
     */
    int mTitleRes;
    /**
     * Drawable resource id used as this entry's menu icon.
     */
    int mIconRes;
    /**
     * Action run when the entry is chosen, supplied as a lambda by each constant.
     */
    ActionableSub.Action mAction;

    DefaultActionSub(int mTitleRes, int mIconRes, ActionableSub.Action action) {
        this.mTitleRes = mTitleRes;
        this.mIconRes = mIconRes;
        this.mAction = action;
    }

    @Override
    public int getTitleRes() {
        return mTitleRes;
    }

    @Override
    public int getIconRes() {
        return mIconRes;
    }

    @Override
    public ActionableSub.Action getAction() {
        return mAction;
    }

    /**
     * Builds a dialog with a work-type radio group, preset to barcode, and a text field that
     * forces capital letters.
     */
    private static void showWorkBarcodeDialog(Context context, View v ) {
        LinearLayout llWork = new LinearLayout(context);
        llWork.setOrientation(LinearLayout.VERTICAL);
        final UsRadioGroup rgWorkBarcode = new UsRadioGroup(context);
        rgWorkBarcode.setOrientation(LinearLayout.HORIZONTAL);
        rgWorkBarcode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rgWorkBarcode.setPreDefine(UsRadioGroup.PreDefine.WORK);
        rgWorkBarcode.check(R.id.rb_work_barcode);
        llWork.addView(rgWorkBarcode);
        final UsEditText et = new UsEditText(context);
        et.setAllCaps(true);
        llWork.addView(et);
        UsDlgSimple.build(context,  (AbstListenDialog.OnListenDialogListener) () -> {
            // Empty input closes the flow without any scanner call.
            if (et.isEmpty()) {
                return;
            }
            // Only when the barcode option is checked is the typed text passed to
            // ScannerHelper.listenDlg in BARCODE mode.
            if (rgWorkBarcode.getCheckedId() == R.id.rb_work_barcode) {
                ScannerHelper.listenDlg(MODE.BARCODE, et.getText());
            }
        }).setView(llWork)
                .setNegativeButton()
                .show();
    }
}

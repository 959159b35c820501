/*
 * Shows a download screen that fetches the master database and, when an info database is
 * registered, that one too, using a background task. After the fetch it rebuilds the encrypted
 * database attachments and reinitializes RFID codes. A day spinner from 1 to 180 stores its
 * zero-based index in DefPref.LAST_DOWNLOAD_BASE_DATE, and download turns it back into a day count
 * by adding one. Success is decided by the RFID step. Success saves the download record and
 * refreshes the last-update label, and failure deletes the database files and removes the record.
 */
package com.ixmenex.common.formV2.backup;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.app.AbstSubMenuFragment;
import com.ixmenex.common.app.DefaultForm;
import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.form.DefaultFormListener;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.RfidCodeUtils;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;

import org.apache.commons.io.FileUtils;

public class Form_Def_Cmn_Download_Back extends AbstSubMenuFragment implements DefaultForm<Form_Def_Cmn_Download_Back.FormListener> {

    private TextView tvDownloadBtn;
    /**
     * Holds "1 day" through "180 days", and each entry's code is the day count as text.
     */
    private UsSpinner mSpnDownloadBaseDay;
    private TextView tvLastUpdate;

    @Override
    public Class<FormListener> getDefaultFormListenerClass() {
        return FormListener.class;
    }

    @Override
    public FormListener getDefaultInstatnt() {
        return new FormListener() {
        };
    }

    @Override
    public View getContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_download, null, false);

        this.tvDownloadBtn = view.findViewById(R.id.tvDownloadBtn);
        tvLastUpdate = view.findViewById(R.id.tvLastUpdate);
        mSpnDownloadBaseDay = (UsSpinner) view.findViewById(R.id.spn_download_base_day);

        tvDownloadBtn.setOnClickListener(view1 -> download());


        String day = getString(R.string.common_day);
        // Because codes start at 1 and the preference holds an index, choosing "7 days" saves 6,
        // and set(6) restores the 7th entry.
        for(int i = 1; i <= 180; i++) mSpnDownloadBaseDay.add(new CDS(String.valueOf(i), String.valueOf(i) + " " + day));
        mSpnDownloadBaseDay.set(DefPref.LAST_DOWNLOAD_BASE_DATE.get());
        // the preference holds the zero-based spinner index (day count - 1)
        mSpnDownloadBaseDay.setOnSpinnerListener(cds -> {
            DefPref.LAST_DOWNLOAD_BASE_DATE.set(cds.getIntCode() - 1);
        });

        // Hidden spinner means download uses the preference's default value rather than the saved
        // choice.
        if(!onDefault().useDownloadBaseDay())
            mSpnDownloadBaseDay.setVisibility(View.GONE);

        useTopbar(onDefault().useShownCustomerBrand());

        // Initializes the last-update label right after the view is built.
        onCustomerDepartChanged();
        return view;
    }

    @Override
    protected void onCustomerDepartChanged() {
        // Shows the saved time only for the user who made the last download and clears the label
        // for anyone else.
        if(DefPref.isLastDownloadUserSame())
            tvLastUpdate.setText(DefPref.LAST_UPDATE.get());
        else
            tvLastUpdate.setText("");
    }

    private void download() {

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            // Resolved on every click. masterHelper is dereferenced directly, while infoHelper may
            // be null, and then its download and file deletion are skipped.
            UsSQLiteHelper masterHelper = ProjectManager.dbHelper().findDbByDbName("master.db");
            UsSQLiteHelper infoHelper = ProjectManager.dbHelper().findDbByDbName("info.db");

            @Override
            protected void onPreExecute() {
                tvLastUpdate.setText("");
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                try {
                    masterHelper.downlaod(DefRest.DEF_USUNG_COMMON.getMasterDb());
                    // Sends the index plus one, so a saved 6 asks for 7 days, and with the spinner
                    // disabled it sends the default plus one.
                    if (infoHelper != null) infoHelper.downlaod(DefRest.DEF_USUNG_COMMON.getInfoDb((onDefault().useDownloadBaseDay() ? DefPref.LAST_DOWNLOAD_BASE_DATE.get() : DefPref.LAST_DOWNLOAD_BASE_DATE.getDefValue()) + 1));
                    EncryptedDatabase encDbObj = EncryptedDatabase.getEncDbObj(masterHelper);
                    if (encDbObj != null) {
                        // Dropping the attachments and attaching them again ties them to the files
                        // that were just replaced.
                        encDbObj.detachDatabases();
                        encDbObj.initializeAttachDatabases();
                    }
                    // When both downloads succeed, this initialization's result becomes the task's
                    // result.
                    boolean b = RfidCodeUtils.initialize();
                    return b;
                } catch (IllegalStateException e) {
                    UsToast.show(root, e.getMessage());
                } catch (SQLiteDatabaseCorruptException | SQLiteDiskIOException e) {
                    // The dialog is shown only for messages containing "disk". Every caught
                    // exception ends in return false and so in the cleanup branch.
                    if (e.getMessage().contains("disk")) {
                        UsDlgSimple.build(root)
                                .setMsg("PDA 데이터 암호화가 실패했습니다.\n다시 다운로드 받아주세요.")
                                .removeNegativeButton().show();
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean b) {

                // Checks for null first so that a missing result counts as a failure.
                if (b != null && b) {
                    DefPref.setDownload();
                    tvLastUpdate.setText(DefPref.LAST_UPDATE.get());
                    UsToast.show(root, R.string.msg_download_completed);

                } else {
                    // Deletes the possibly incomplete files and clears the download record so
                    // neither reflects a failed download.
                    FileUtils.deleteQuietly(new File(masterHelper.getPath()));
                    if (infoHelper != null) FileUtils.deleteQuietly(new File(infoHelper.getPath()));
                    DefPref.removeDownload();
                    UsToast.show(root, R.string.msg_failed_download);
                }

            }
        });
    }

    /**
     * Switches supplied by the host, checked when the view is built and again when a download
     * runs.
     */
    public interface FormListener extends DefaultFormListener {

        default boolean useDownloadBaseDay() {
            return true;
        }

        default boolean useShownCustomerBrand() { return true; }
    }
}

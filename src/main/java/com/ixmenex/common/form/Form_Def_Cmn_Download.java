/*
 * Provides a screen that runs a background download of the master database and, when an info
 * database helper exists, the info database. It then re-attaches the encrypted databases and
 * initializes RFID code data. A day spinner offers 1 to 180 days, and its saved value is one less
 * than the chosen number. A true result records and shows the download time. A false or null
 * result deletes the database files and removes the download record.
 */
package com.ixmenex.common.form;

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

public class Form_Def_Cmn_Download extends AbstSubMenuFragment implements DefaultForm<Form_Def_Cmn_Download.FormListener> {
    private TextView tvDownloadBtn;
    private TextView tvLastUpdate;
    private UsSpinner mSpnDownloadBaseDay;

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
        tvDownloadBtn = view.findViewById(R.id.tvDownloadBtn);
        tvLastUpdate = view.findViewById(R.id.tvLastUpdate);
        mSpnDownloadBaseDay = view.findViewById(R.id.spn_download_base_day);

        tvDownloadBtn.setOnClickListener(v -> {
            download();
        });

        String str = getString(R.string.common_day);
        // Codes are "1" to "180". The listener below saves getIntCode()-1, so choosing 7 days
        // saves 6, and doInBackground requests getInfoDb(6 + 1), which is 7.
        for (int i=1; i<=180; i++) {
            mSpnDownloadBaseDay.add(new CDS(String.valueOf(i), String.valueOf(i) + " " + str));
        }

        mSpnDownloadBaseDay.set(DefPref.LAST_DOWNLOAD_BASE_DATE.get());
        mSpnDownloadBaseDay.setOnSpinnerListener(cds -> {
            DefPref.LAST_DOWNLOAD_BASE_DATE.set(cds.getIntCode()-1);
        });

        // Hiding only affects the view; doInBackground also checks useDownloadBaseDay and then
        // uses the preference default instead of the saved value.
        if(!onDefault().useDownloadBaseDay()) mSpnDownloadBaseDay.setVisibility(View.GONE);

        useTopbar(onDefault().useShownCustomerBrand());
        // Must run after tvLastUpdate is assigned, since onCustomerDepartChanged writes to it.
        onCustomerDepartChanged();

        return view;
    }

    @Override
    protected void onCustomerDepartChanged() {
        // The stored update time is shown only when isLastDownloadUserSame is true; otherwise the
        // field is cleared.
        boolean lastdownloadUserSame = DefPref.isLastDownloadUserSame();
        if (lastdownloadUserSame) tvLastUpdate.setText(DefPref.LAST_UPDATE.get());
        else tvLastUpdate.setText("");
    }

    private void download() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

            // Both helpers are looked up when download() builds this callback. A null infoHelper
            // skips the info download and its file deletion, while masterHelper has no null check.
            UsSQLiteHelper masterHelper = ProjectManager.dbHelper().findDbByDbName("master.db");
            UsSQLiteHelper infoHelper = ProjectManager.dbHelper().findDbByDbName("info.db");


            @Override
            protected void onPreExecute() {
                tvLastUpdate.setText("");
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                try {
                    masterHelper.downlaod(DefRest.DEF_USUNG_COMMON.getMasterDb()); //마스터 다운로드
                    if (infoHelper != null) {
                        int baseDate = onDefault().useDownloadBaseDay() ?
                                DefPref.LAST_DOWNLOAD_BASE_DATE.get() : (int) DefPref.LAST_DOWNLOAD_BASE_DATE.getDefValue();
                        infoHelper.downlaod(DefRest.DEF_USUNG_COMMON.getInfoDb(baseDate + 1));
                    }

                    // The attached databases are detached and attached again once the new files
                    // are in place; this is skipped when getEncDbObj returns null.
                    EncryptedDatabase em = EncryptedDatabase.getEncDbObj(masterHelper);
                    if (em != null) {
                        em.detachDatabases();
                        em.initializeAttachDatabases();
                    }
                    // The task result is this boolean, so a false from initialize also triggers
                    // the failure cleanup in onPostExecute.
                    return RfidCodeUtils.initialize();
                } catch (IllegalStateException e) {
                    UsToast.show(root, e.getMessage());
                    return false;
                } catch (SQLiteDatabaseCorruptException | SQLiteDiskIOException e) {
                    // The dialog appears only when the message contains "disk"; either way the
                    // result is false.
                    if (e.getMessage().contains("disk")) {
                        UsDlgSimple.build(root)
                                .setMsg("PDA 데이터 암호화가 실패했습니다.\n다시 다운로드 받아주세요.")
                                .removeNegativeButton().show();
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean s) {
                // A null result counts as failure, the same as false.
                if (s != null && s) {
                    DefPref.setDownload();
                    tvLastUpdate.setText(DefPref.LAST_UPDATE.get());
                    UsToast.show(root, R.string.msg_download_completed);
                } else {
                    FileUtils.deleteQuietly(new File(masterHelper.getPath()));
                    if (infoHelper != null) FileUtils.deleteQuietly(new File(infoHelper.getPath()));
                    DefPref.removeDownload();
                    UsToast.show(root, R.string.msg_failed_download);
                }
            }
        });
    }


    /**
     * Both defaults return true, and getDefaultInstatnt returns an instance that keeps them.
     */
    public interface FormListener extends DefaultFormListener {
        default boolean useDownloadBaseDay() {
            return true;
        }

        default boolean useShownCustomerBrand() {
            return true;
        }
    }
}

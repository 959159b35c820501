/*
 * Downloads the master, info and stylies databases for a fact-download screen, then swaps in a
 * newly encrypted data database and re-attaches the databases. Users build a list of styles with
 * quantities through a search popup that each subclass supplies. Those style codes limit the
 * stylies download; an empty list is sent as an empty JSON array. Database failures zip every .db
 * file in the database folder and upload it. On any failure the downloaded files are deleted and
 * the download flag is cleared.
 */
package com.ixmenex.common.form;

import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstSubMenuFragment;
import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.RfidCodeUtils;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;

public abstract class Form_Def_Fact_Download extends AbstSubMenuFragment {

	public UsListView mListView;
	public UsEditText mTvTotalCount;

	@Override
	public View getContentView(LayoutInflater inflater) {
		useTopbar(true);

		// inflate xml
		View view = inflater.inflate(R.layout.form_def_fact_download, null, false);

		// setting topbar
		setBtnTitle(R.id.submenu_btn1, R.string.btn_download, v -> {
			// show "do not select item" popup, if there are no selected items.
			if(mListView.rows().size() == 0) {
				// With an empty list the user must confirm before download runs through the dialog
				// listener; otherwise it starts straight away.
				UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> download())
						.setTitle(R.string.text_notice)
						.setMsg(R.string.msg_not_selected_items_no_convert_degree)
						.setNegativeButton().show();
			}
			else {
				download();
			}
		});
		setBtnTitle(R.id.submenu_btn2, R.string.btn_close, v -> root.replaceInitFragment());

		// define header for list view
		mListView = view.findViewById(R.id.lstList);
		mListView.setAdapter(adapter -> adapter
				.addHeader(DefHeader.CD_STYLE)
				.addHeader(DefHeader.QT)
		);

		// initialize total count view
		mTvTotalCount = view.findViewById(R.id.et_qt_total);
		// The two differing literals never compare equal, so the field is enabled exactly when
		// DefSetting.TP_CUSTOMER is not "C".
		mTvTotalCount.setEnabled((!StringUtils.equals("SHOP", "LABEL") && !StringUtils.equals(DefSetting.TP_CUSTOMER, "C")));
		mTvTotalCount.setOnButtonClickListener(v -> popupShowSearchDp());

		return view;
	}

	@Override
	public void onCustomerDepartChanged() {
		// A change of customer or department drops the selected styles, so the total is reset to
		// "0" to match.
		mListView.clear();
		mTvTotalCount.setText("0");
	}

	/**
	 * Serializes the style codes as a JSON array, for example ["A1","B2"], or "[]" when empty;
	 * subclasses may override to call a different service.
	 */
	protected Call<ResponseBody> getUidDbByStylesRestService(List<String> cdStyleList) {
		return DefRest.FACT_DOWNLOAD.getUidDbByStyles(new Gson().toJson(cdStyleList));
	}

	private void download() {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

			// These helpers are looked up once, when the callback is built, and the pre,
			// background and post steps all share them.
			UsSQLiteHelper masterHelper = ProjectManager.dbHelper().findDbByDbName("master.db");
			UsSQLiteHelper infoHelper = ProjectManager.dbHelper().findDbByDbName("info.db");
			UsSQLiteHelper styliesHelper = ProjectManager.dbHelper().findDbByDbName("stylies.db");
			UsSQLiteHelper dataHelper = ProjectManager.dbHelper().findDbByDbName("data.db");

			@Override
			protected void onPreExecute() {
				SQLiteDatabase sqLiteDatabase;

				// Opens and closes each database with the SQLCipher password before the background
				// work starts; data.db is opened writable, the others readable.
				if(dataHelper != null) {
					sqLiteDatabase = dataHelper.getWritableDatabase(DefSetting.SQLITE_PASSWORD);
					if(sqLiteDatabase != null) sqLiteDatabase.close();
				}
				if(masterHelper != null) {
					sqLiteDatabase = masterHelper.getReadableDatabase(DefSetting.SQLITE_PASSWORD);
					if(sqLiteDatabase != null) sqLiteDatabase.close();
				}
				if(infoHelper != null) {
					sqLiteDatabase = infoHelper.getReadableDatabase(DefSetting.SQLITE_PASSWORD);
					if(sqLiteDatabase != null) sqLiteDatabase.close();
				}
				if(styliesHelper != null) {
					sqLiteDatabase = styliesHelper.getReadableDatabase(DefSetting.SQLITE_PASSWORD);
					if(sqLiteDatabase != null) sqLiteDatabase.close();
				}
			}

			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				try {
					// download master.db, info.db
					masterHelper.downlaod(DefRest.DEF_USUNG_COMMON.getMasterDb());
					if(infoHelper != null) infoHelper.downlaod(DefRest.DEF_USUNG_COMMON.getInfoDb());
					RfidCodeUtils.initialize();

					// download stylies.db
					if(mListView.rows().size() > 0){
						List<String> list = new ArrayList<>();
						// Sends the CD_STYLE text of every row, so quantities play no part in what
						// is downloaded.
						for(Row row : mListView.rows()) list.add(row.cell(DefHeader.CD_STYLE).getText());

						styliesHelper.downlaod(getUidDbByStylesRestService(list));
					} else styliesHelper.downlaod(getUidDbByStylesRestService(new ArrayList<>()));

					// replace encrypted database
					EncryptedDatabase.replaceEncryptionDatabase(dataHelper);
					EncryptedDatabase encDb = EncryptedDatabase.getEncDbObj(masterHelper);

					// attach new master.db to current encrypted database
					if(encDb != null) {
						encDb.detachDatabases();
						encDb.initializeAttachDatabases();
					}

					return true;
				} catch (IllegalStateException e) {
					UsToast.show(root, e.getMessage());
					return false;
				} catch (SQLiteDatabaseCorruptException | SQLiteDiskIOException e) {
					// The notice dialog appears only for disk errors, but the database folder is
					// zipped and uploaded for corruption errors as well.
					if(e.getMessage().contains("disk")) {
						UsDlgSimple.build(root)
								.setMsg("PDA 데이터 암호화가 실패했습니다.\n다시 다운로드 받아주세요.")
								.removeNegativeButton()
								.show();
					}

					uploadSqliteErrorDb();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A null result counts as failure, just like false.
				if(result != null && result) {
					DefPref.setDownload();

					UsToast.show(root, R.string.msg_download_completed);
				} else {
					// Only the master, info and stylies files are deleted; data.db is closed but
					// its file is kept.
					try { dataHelper.close(); }
					catch (IllegalStateException e) { /* ignored */ }

					// delete db files
					FileUtils.deleteQuietly(new File(masterHelper.getPath()));
					if(infoHelper != null) FileUtils.deleteQuietly(new File(infoHelper.getPath()));
					FileUtils.deleteQuietly(new File(styliesHelper.getPath()));

					DefPref.removeDownload();
				}
			}

		});
	}

	//--- search code (each download form brings its own style search popup)
	protected abstract void popupShowSearchDp();

	protected void uploadSqliteErrorDb() {
		// The field root supplies the context here; from the next line on, the local File named
		// root hides it in this method.
		String dbRootPath = UsSQLiteHelper.getDbRootPath(root);
		File root = new File(dbRootPath);
		FilenameFilter filter = (dir, filename) -> filename.toLowerCase().endsWith(".db");
		File[] files = root.listFiles(filter);
		if(files == null || files.length <= 0) return;

		// The zip goes into the same folder, named CD_USER_yyyyMMdd_HHmmss_ERROR_DB.zip, so each
		// attempt gets its own file.
		String sourceFolder = dbRootPath + File.separator + DefSetting.CD_USER + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()) + "_ERROR_DB.zip";
		try (ZipOutputStream destination = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(sourceFolder)))) {
			byte[] data = new byte[8192];

			for(int i = 0; i < files.length; i++) {
				try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(files[i]), 8192)) {
					// The entry name is the text after the last "/", so the archive stores bare
					// file names without folders.
					ZipEntry entry = new ZipEntry(files[i].getPath().substring(files[i].getPath().lastIndexOf("/") + 1));
					destination.putNextEntry(entry); // Add a new entry to the ZIP OutputStream file

					int count;
					while ((count = origin.read(data, 0, 8192)) != -1) {
						destination.write(data, 0, count);
					}
				}
			}
		} catch(IOException e) {
			// zipping failed, nothing to upload
			return;
		}

		File sqliteZipFile = new File(sourceFolder);

		// Uploaded as the multipart field "uploaded_file" in a synchronous call on the calling
		// thread.
		RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), sqliteZipFile);
		MultipartBody.Part body = MultipartBody.Part.createFormData("uploaded_file", sqliteZipFile.getName(), requestFile);

		try {
			Call<?> call = DefRest.USUNG_BASE.uploadDb(body);
			call.execute();
		} catch(IOException e) { /* ignored */ }

		// The zip is deleted whether or not the upload succeeded, because any IOException from the
		// call is swallowed.
		sqliteZipFile.delete();
	}

}

/*
 * Runs a delivery-check screen where each scanned waybill barcode is looked up on the WMS service
 * and the returned bill is listed with a running box count. The list view's adapter is bound to
 * mBills, so a bill only appears after it is added to mBills and reDraw is called. A duplicate
 * barcode is caught against mBills before any request, and its existing row is scrolled to and
 * selected instead. The clear and close buttons ask for confirmation only while bills exist, and
 * clearing reuses onCustomerDepartChanged.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_wms_deliverycheck)
public class Form_Wms_DeliveryCheck extends AbstAnnotationSubMenuFragment {

	/**
	 * Backing collection for the list view; the newest bill sits first because onPostExecute
	 * inserts at index 0.
	 */
	private UsList<Bill<String>> mBills = new UsList<Bill<String>>();

	@ViewById(R.id.et_totBox)
	private UsEditText mEtTotBox;
	@ViewById(R.id.listView)
	private UsListView mListView;
	
	@Override
	protected boolean saveState(JsonObject state) {
		return false;
	}

	@Override
	protected void restoreState(JsonObject state) {

	}

	@Override
	protected void onCustomerDepartChanged() {
		// The view is cleared along with the backing list; the count is read after clearing, so
		// the field resets to "0건".
		mListView.clear();
		mBills.clear();
		mEtTotBox.setText(mBills.size() + "건");
	}

	@Override
	public boolean initializeScanner(boolean isStart) {

		super.initializeScanner(isStart);

		// Scanner setup uses the work type's option and the project's default filter, then turns
		// on continuous, new-tags-only reading.
		ScannerHelper.Initialize(this, getManutype().getOption(),
				ProjectManager.onScannerSettingListener().getDefaultFilter());
		ScannerHelper.SetContinousReading(true);
		ScannerHelper.SetOnlyNewTag(true);

		return true;
	}

	private void setBottomButtons() {

		setBottomButton(R.string.btn_clear, view -> {
            if (mBills.size() != 0) {
                // Confirming runs the same reset as a customer change; with nothing scanned the
                // user gets a toast and a fail sound instead.
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) Form_Wms_DeliveryCheck.this::onCustomerDepartChanged)
                        .setMsg(R.string.msg_confirm_clear).setNegativeButton()
                        .show();
            } else {
                UsToast.show(root, R.string.msg_no_work);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        });

		setBottomButton(R.string.btn_close, v -> {
            if (mBills.size() != 0) {
                // Leaving asks for confirmation only when scanned bills would be lost.
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                        .setMsg(R.string.msg_confirm_close).setNegativeButton()
                        .show();
            } else {
                root.replaceInitFragment();
            }
        });
	}

	@Override
	protected void onAfterViews(View v) {
		super.onAfterViews(v);

		setBottomButtons();

		ScannerHelper.SetMode(MODE.BARCODE);

		mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<Bill<String>>(mBills) {

			@Override
			public void onInitialize(UsListAdapter adapter) {
				// Four columns: delivery date (titled with the inspection-date string), waybill,
				// shop and quantity, with rows selectable.
				adapter.addHeader(Header.DT_DELI, Properties.build().setTitleRes(R.string.common_dt_insp).setWidth(60))
						.addHeader(DefHeader.CD_WAYBILL, Properties.build().setWidth(120))
						.addHeader(Header.CD_SHOP, Properties.build().setWidth(45).setGravity(Gravity.CENTER))
						.addHeader(DefHeader.QT, Properties.build().setWidth(40).setGravity(Gravity.CENTER))
						.isSelectRow(true);
			}

			@Override
			public void displayObject(UsListAdapter adapter, Bill<String> bill) {
				// A row is built only the first time a bill is shown; later redraws leave it as it
				// is, since bills are not edited after being added.
				Row row = adapter.row(bill);
				if (row == null) {
					row = adapter.newRow();
					row.cell(Header.DT_DELI).setText(bill.DT_BILL);
					row.cell(DefHeader.CD_WAYBILL).setText(bill.CD_BILL);
					row.cell(Header.CD_SHOP).setText(bill.CD_CUSTOMER);
					row.cell(DefHeader.QT).setIntText(bill.TOTAL_QTY);
					row.setTag(bill);
				}
			}

			// This screen has no code conversion, so the conversion hooks return null and do
			// nothing.
			public UsList<String> getConvertUidList() {
				return null;
			}

			public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> products) {
			}
		});
	}

	@Override
	public void onScannerBarcode(String barcode) {

		// Duplicate check compares CD_BILL with the barcode; the matching row is then found by its
		// waybill cell text, which displayObject filled from CD_BILL.
		if (mBills.find(e -> StringUtils.equals(e.CD_BILL, barcode)) != null) {
			UsToast.show(root, R.string.msg_already_scanned_box);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			Row row = mListView.rows()
					.find(e -> StringUtils.equals(e.cell(DefHeader.CD_WAYBILL).getText(), barcode));
			mListView.smoothScrollTo(row);
			mListView.setSelectedRow(row);
			mListView.displayObject(row.getTag());
		} else if (!UsAsync.isRunning()) {
			UsAsync.execute(root, new UsAsync.OnExecuteCallback<Bill<String>>() {
				@Override
				public Bill<String> doInBackground() throws IOException, UsRetrofit.ResponseException,
						DefConst.MappingListNotFoundException {
					// The request runs synchronously on the background thread.
					Response<Bill<String>> response = Rest.USUNG_WMS.getBoxInfo(barcode).execute();
					if (response.isSuccessful()) {
						return response.body();
					}

					// A failed response shows the server's error body and yields null, which makes
					// onPostExecute play the fail sound.
					UsToast.showErrorBody(root, response);
					return null;
				}

				@Override
				protected void onPostExecute(Bill<String> resultBill) {
					if(resultBill != null) {
						// Inserting at 0 keeps the latest scan at the top; the count text is
						// refreshed from the new size.
						mBills.add(0, resultBill);
						mListView.reDraw();
						mEtTotBox.setText(mBills.size() + "건");
					}
					ScannerHelper.playSound(resultBill == null ? SoundHelper.Type.FAIL : SoundHelper.Type.BEEP_BARCODE);
				}
			});
		}
	}

}

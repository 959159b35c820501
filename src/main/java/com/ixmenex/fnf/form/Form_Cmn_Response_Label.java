/*
 * Lets a user load label-request bills for a date range and optional product filter, check RFID
 * tags against each bill line, and post the checked bills. searchRequest replaces mBillList with
 * the server result and redraws the list, whose adapter turns each bill line into one row showing
 * requested versus inspected counts. RFID reads reach onScannerRfidcode, which records a tag in
 * the INSPECT_UIDS of a bill line whose TARGET_UIDS hold it. They come either from the scanner or
 * from an admin's barcode plus serial, converted and looked up on the server. save posts all
 * bills; a full success resets the screen through onCustomerDepartChanged, while a partial one
 * shows a per-bill result dialog and drops only the accepted bills.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.AbstDialog;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.AbstHeader;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.LabelReqBill;
import com.ixmenex.fnf.webservice.model.SdcsQty;
import com.ixmenex.fnf.webservice.model.TargetInspectUidList;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_cmn_response_label)
public class Form_Cmn_Response_Label extends AbstAnnotationSubMenuFragment implements ConfirmCloseable
{
	@ViewById(R.id.et_product)UsEditText mEtProduct;
	@ViewById(R.id.dv_request) UsDateView mDvRequest;
	@ViewById(R.id.et_productBarcode) private UsEditText mEtProductBarcode;
	@ViewById(R.id.et_serial) private UsEditText mEtSerial;
	@ViewById(R.id.btn_search) private UsButton mBtnSearch;
	@ViewById(R.id.listView) private UsListView mListView;
	@ViewById(R.id.countView) private UsCountView mCountView;

	/**
	 * Bills from the last search. Each bill's INFO holds its product lines, and each line's INFO
	 * holds the expected tags (TARGET_UIDS) and those already read (INSPECT_UIDS). searchRequest
	 * replaces it, and the adapter, the scan handlers and save read it.
	 */
	private UsList<LabelReqBill<SdcsQty<TargetInspectUidList>>> mBillList = new UsList<>();
	
	/**
	 * Set in onAfterViews, true only when the logged-in user code is ADMIN; gates manual barcode
	 * and serial entry and the filling of the barcode field from scans.
	 */
	private boolean isMenualInspectable = false;

	@Override
	public Collection getCollection()
	{
		return mListView.rows();
	}
	
	/**
	 * Resets the screen to its empty state: scanner buffer, list rows, product filter, loaded
	 * bills and counter, plus the manual fields when they are shown. save also calls it once every
	 * bill has been accepted.
	 */
	@Override
	protected void onCustomerDepartChanged()
	{
		ScannerHelper.Clear();
		mListView.clear();
		
		mEtProduct.setText("");
		mEtProduct.hideSoftInputAndClearFocus();

		mBillList.clear();
		mCountView.clear();

		if (isMenualInspectable)
		{
			mEtProductBarcode.setText("");
			mEtSerial.setText("");
		}
	}

	@Override
	public boolean initializeScanner(boolean inputMode)
	{
		super.initializeScanner(inputMode);

		// Asks the scanner for continuous reads that report only new tags; onScannerRfidcode
		// separately ignores tags already inspected.
		ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());

		ScannerHelper.SetContinousReading(true);
		ScannerHelper.SetOnlyNewTag(true);
		return true;
	}

	@Override
	protected void onAfterViews(View parent)
	{
		// The clear button is enabled only while bills are loaded; the transfer button asks for
		// confirmation and then saves only if validateSave finds at least one inspected tag.
		setBottomButtonToClear(() -> mBillList.size() > 0);
		setBottomButton(R.string.btn_trans, v -> UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {if(validateSave()) save();}).setNegativeButton().setTitle(R.string.text_notice).setMsg(R.string.msg_confirm_trans).show());
		setBottomButtonToClose(mBillList);

		setScannerStatusView(mCountView);

		mEtProduct.setAllCaps(true);
		mBtnSearch.setOnClickListener(v -> {
			// A selected row or any inspected UID counts as work in progress. A search discards the
			// current bills, so the user is asked to confirm first.
			if (mListView.getSelectedRow() != null || mBillList.sum(bill -> bill.INFO.sum(sdcsQty -> ((TargetInspectUidList)sdcsQty.INFO).INSPECT_UIDS.size())) > 0)
			{
				UsDlgSimple.build(root, new AbstDialog.OnDialogListener()
				{
					// Only the positive choice searches, with a blank filter sent as an empty
					// string; cancelling keeps the current bills and scans untouched.
					@Override public void onPositiveBtnClick() { searchRequest(mDvRequest.getFromDateText(), mDvRequest.getToDateText(), StringUtils.isBlank(mEtProduct.getText()) ? "" : mEtProduct.getText()); }
					@Override public void onNegativeBtnClick()
					{
					}
				}).setMsg(R.string.msg_working_data_exist_confirm_search2).setNegativeButton().show();
			}
			else
			{
				searchRequest(mDvRequest.getFromDateText(), mDvRequest.getToDateText(), StringUtils.isBlank(mEtProduct.getText()) ? "" : mEtProduct.getText());
			}
		});

		mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<LabelReqBill<SdcsQty<TargetInspectUidList>>>(mBillList)
		{
			@Override
			public void onInitialize(UsListAdapter adapter)
			{
				// QT_REQUEST is summed in the footer, and QT_PREENT shows how many tags have been
				// read for each line.
				adapter
						.addHeader(DefHeader.Index)
						.addHeader(DefHeader.DT_REQUEST)
						.addHeader(DefHeader.TP_REQUEST)
						.addHeader(DefHeader.CD_REQUESTNUM)
						.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200).setGravity(Gravity.CENTER))
						.addHeader(DefHeader.QT_REQUEST, Properties.build().setHeaderType(AbstHeader.Type.SUM))
						.addHeader(DefHeader.QT_PREENT)
						.isHaveFooter(true)
						.isSelectRow(true);
			}

			@Override
			public void displayObject(UsListAdapter adapter, LabelReqBill<SdcsQty<TargetInspectUidList>> object)
			{
				for(SdcsQty<TargetInspectUidList> sdcsQty : object.INFO)
				{
					// Rows are keyed per bill and product line, e.g. bill R001 with style ABC,
					// color BK, size 95 and degree 1 gives R001ABC-BK-95(1). Redisplaying a bill
					// therefore finds its existing rows and only refreshes the inspected count and
					// colour.
					String key = object.CD_REQUESTBILL + sdcsQty.CD_STYLE + "-" + sdcsQty.CD_COLOR + "-" + sdcsQty.CD_SIZE + "(" + sdcsQty.DS_DEGREE + ")";

					Row row = adapter.row(key);
					if(row == null)
					{
						row = adapter.newRow();
						row.cell(DefHeader.DT_REQUEST).setText(object.DT_REQUEST);
						row.cell(DefHeader.TP_REQUEST).setText(object.TP_REQUEST);
						row.cell(DefHeader.CD_REQUESTNUM).setText(object.CD_REQUESTBILL);
						row.cell(DefHeader.CD_PROD).setText(sdcsQty.CD_STYLE + "-" + sdcsQty.CD_COLOR + "-" + sdcsQty.CD_SIZE + "(" + sdcsQty.DS_DEGREE + ")");
						row.cell(DefHeader.QT_REQUEST).setIntText(sdcsQty.QTY);

						row.setTag(key);
					}
					row
							.cell(DefHeader.QT_PREENT).setIntText(sdcsQty.INFO.INSPECT_UIDS.size());

					// A line keeps the error background until its inspected count equals the
					// requested QTY, e.g. QTY 3 with 2 tags read is error-coloured, and with 3
					// read it is normal.
					if (sdcsQty.QTY != sdcsQty.INFO.INSPECT_UIDS.size())
						row.setErrorBackgroundColor();
					else
						row.setNormalBackgroundColor();
				}
			}

			@Override
			public void onDrawEnd()
			{
				// The counter total is the number of inspected tags across all bills, not the
				// number of rows.
				mCountView.setTotal(mBillList.sum(bill-> bill.INFO.sum(sdcsQty-> ((TargetInspectUidList)sdcsQty.INFO).INSPECT_UIDS.size())));
			}

			@Override
			public void onReDrawAll(UsListAdapter adapter)
			{
				// Redraws iterate the current mBillList field, so a list swapped in by
				// searchRequest is what appears.
				super.onReDrawAll(adapter);
				for(LabelReqBill<SdcsQty<TargetInspectUidList>> bill : mBillList)
				{
					displayObject(adapter, bill);
				}
			}

			@Override
			public UsList<String> getConvertUidList() { return null; }

			@Override
			public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertAction) {}
		});

		// The assignment both stores the admin flag and decides whether the manual entry fields
		// are shown and wired. Enter in either field, or the serial field's button, triggers
		// applyMenualInput.
		if (isMenualInspectable = DefSetting.CD_USER.equals("ADMIN"))
		{
			mEtProductBarcode.setVisibility(View.VISIBLE);
			mEtSerial.setVisibility(View.VISIBLE);

			mEtProductBarcode.setAllCaps(true);
			mEtSerial.setAllCaps(true);

			mEtProductBarcode.setOnKeyEnterDownListener(s-> applyMenualInput());
			mEtSerial.setOnKeyEnterDownListener(s-> applyMenualInput());

			mEtSerial.setOnButtonClickListener(v-> applyMenualInput());
		}
	}

	/**
	 * Checks run in order and only the first failure is reported, with a fail sound and a toast. A
	 * valid pair needs a 7-character serial whose concatenation with the barcode is 20 characters,
	 * so a 13-character barcode. The pair is converted locally to an RFID code, which the server
	 * then maps to a tag UID before it goes through the same matching as a scanned tag.
	 */
	private void applyMenualInput()
	{
		mEtSerial.hideSoftInputAndClearFocus();
		
		String barcode = mEtProductBarcode.getText();
		String serial = mEtSerial.getText();

		String error = null;
		
		if(!isMenualInspectable)
			error = getString(R.string.msg_only_admin_use_it);
		else if(mBillList.size() == 0)
			error = getString(R.string.msg_please_check_request_inquiry);
		else if (!DefCommon.isNetworkConnected(root))
			error = getString(R.string.msg_please_check_internet_connection);
		else if (StringUtils.isBlank(barcode))
			error = getString(R.string.msg_no_product_barcode_entered);
		else if (StringUtils.isBlank(serial))
			error = getString(R.string.msg_no_serial_entered);
		else if (!UsCommon.is88Barcode(barcode))
			error = getString(R.string.msg_product_barcode_format_is_not_correct);
		else if (serial.length() != 7)
			error = getString(R.string.msg_please_input_serial_seven_digit);
		else if ((barcode + serial).length() != 20)
			error = getString(R.string.msg_combination_product_barcode_serial);

		if (!StringUtils.isBlank(error))
		{
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsToast.show(root, error);
		}
		else
		{
			String rfidcode = UsCommon.convertRfidBarcode(barcode, serial);

			// A local conversion failure is reported in a dialog titled with step 1; a failed
			// server lookup uses step 2.
			if (StringUtils.isBlank(rfidcode))
			{
				ScannerHelper.playSound(SoundHelper.Type.FAIL);

				UsDlgSimple.build(root)
						.removeNegativeButton()
						.setTitle(getString(R.string.msg_error_covert, 1))
						.setMsg(getString(R.string.msg_failed_convert_barcode_serial) + "\n[" + rfidcode + "]")
						.show();
			}
			else
			{
				UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>()
				{
					@Override
					protected void onPreExecute()
					{
						if (mEtProduct.isFocused()) mEtProduct.clearFocus();
					}

					@Override
					public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
					{
						// A non-successful reply shows the error body and falls through to the
						// empty string, which onPostExecute treats as not found.
						Response<String> response = Rest.USUNG_SHOP.getRfidUid(rfidcode).execute();

						if (response.isSuccessful())
							return response.body();
						else
							UsToast.showErrorBody(root, response);

						return "";
					}

					@Override
					protected void onPostExecute(String rfidcode)
					{
						if (StringUtils.isBlank(rfidcode))
						{
							ScannerHelper.playSound(SoundHelper.Type.FAIL);

							UsDlgSimple.build(root)
									.removeNegativeButton()
									.setTitle(getString(R.string.msg_error_covert, 2))
									.setMsg(R.string.msg_rfid_code_not_found)
									.show();
						}
						else
						{
							boolean hasRfidcode;

							// Department V routes through the Duvetica handler, which here ends in
							// the same onScannerRfidcode matching.
							if(DefSetting.CD_DEPART.equals("V"))
								hasRfidcode = onScannerRfidcodeDuvetica(rfidcode, "MenualInput");
							else
								hasRfidcode = onScannerRfidcode(rfidcode, "MenualInput");

							// The manual fields are cleared only when the tag was accepted, so a
							// rejected pair stays in place for correction.
							if (hasRfidcode)
							{
								mEtProductBarcode.setText("");
								mEtSerial.setText("");
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Clears bills and rows before the request runs, so the screen stays empty if the call fails.
	 */
	final void searchRequest(String fromDate, String toDate, String product)
	{
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<LabelReqBill<SdcsQty<TargetInspectUidList>>>>()
		{
			@Override
			protected void onPreExecute()
			{
				mBillList.clear();
				mListView.clear();

				mEtProduct.hideSoftInputAndClearFocus();

				if (isMenualInspectable)
				{
					mEtProductBarcode.setText("");
					mEtSerial.setText("");

					if (mEtProductBarcode.isFocused()) 
						mEtProductBarcode.clearFocus();
					else if(mEtProduct.isFocused()) 
						mEtProduct.clearFocus();
					else if (mEtSerial.isFocused()) 
						mEtSerial.clearFocus();
				}
			}
			
			@Override
			public UsList<LabelReqBill<SdcsQty<TargetInspectUidList>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
			{
				Response<Apply<UsList<LabelReqBill<SdcsQty<TargetInspectUidList>>>>> response = Rest.USUNG_COMMON.cmn_responseLabel_getTransedList(fromDate, toDate, product).execute();
				
				if(response.isSuccessful())
				{
					Apply<UsList<LabelReqBill<SdcsQty<TargetInspectUidList>>>> apply = response.body();
					// A refused apply still returns its INFO, so any bills sent with the refusal
					// are shown alongside the server message.
					if(!apply.YN_APPLY)
						UsToast.show(root, apply.DS_MSG);
				
					return response.body().INFO;
				}

				// A failed HTTP reply returns null, which onPostExecute ignores, leaving the list
				// emptied by onPreExecute.
				UsToast.show(root, response.errorBody().string());
				return null;
			}

			@Override protected void onPostExecute(UsList<LabelReqBill<SdcsQty<TargetInspectUidList>>> list) 
			{
				if(list != null)
				{
					mBillList = list;
					mListView.reDraw();
				}
			}
		});
	}

	/**
	 * Saving is refused only when no tag has been inspected in any bill; partially inspected lines
	 * are still posted.
	 */
	private boolean validateSave()
	{
		String error = null;
		
		if (mBillList.sum(bill -> bill.INFO.sum(sdcsQty -> ((TargetInspectUidList)sdcsQty.INFO).INSPECT_UIDS.size())) == 0)
			error = getString(R.string.msg_no_work);
		
		if(!StringUtils.isBlank(error))
		{
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsToast.show(root, error);
		}

		return StringUtils.isBlank(error);
	}

	private void save()
	{
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>()
		{
			// Filled from the server reply in doInBackground and read in onPostExecute to remove
			// the accepted bills after a partial failure.
			UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>> successBills = new UsList<>();
			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
			{
				Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_COMMON.cmn_responseLabel_postTrans(mBillList).execute();

				if(response.isSuccessful())
				{
					ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> applybill = response.body();

					// true is returned only when every bill was applied. Otherwise a dialog lists
					// each bill, coloured by outcome, and false is returned.
					boolean isMessage = applybill.INFO.any((bill) -> !bill.INFO.YN_APPLY);
					successBills = applybill.INFO.findAll((bill) -> bill.INFO.YN_APPLY);

					if(!isMessage) return true;

					UsDlgListView.build(root, (frame, contentView) ->
					{
						UsListView detailListView = frame.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
						detailListView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)));

						detailListView.setAdapter((adapter)-> {
							adapter
									.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
									.addHeader(DefHeader.CD_PROD);
						});

						contentView.setAdapter((adapter)->
						{
							adapter
								.addHeader(DefHeader.DT_BILL, R.string.common_tp_requestDate)
								.addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_cd_requestNum))
								.addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
								.setOnRowSelctedChangeListener((prev, curr)->
								{
									// Selecting a bill row lists the products and remarks of the
									// bill stored in that row's tag.
									detailListView.clear();

									for (Ds_Product<Info_Remark> product : ((Info_TransProducts<Ds_Product<Info_Remark>>)((Bill)curr.getTag()).INFO).PRODUCTS)
									{
										Row detailrow = detailListView.newRow();
										detailrow.cell(DefHeader.DS_REMARK).setText(product.INFO.DS_REMARK);
										detailrow.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
									}

									detailListView.notifyDataSetChanged();
								})
								.isSelectRow(true);
						});

						for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : applybill.INFO)
						{
							Row row = contentView.newRow();
							row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
							row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
							row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK);
							row.setTag(bill);

							if (bill.INFO.YN_APPLY)
								row.setSuccessBackgroundColor();
							else
								row.setErrorBackgroundColor();
						}

						contentView.notifyDataSetChanged();
					})
					.setTitle(R.string.dlg_title_trans_result)
					.removeNegativeButton()
					.show();

				}
				else
					UsDlgSimple.build(root).setMsg(response.errorBody().string()).show();

				// Reached on partial failure and on a failed HTTP reply; the latter leaves
				// successBills empty, so nothing is removed.
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				// Full success reuses onCustomerDepartChanged to reset. Otherwise, bills accepted
				// by the server are matched by request date against bill date and by request
				// number against bill code, then removed, so a retry posts only the rest.
				if(result != null && result)
				{
					UsToast.show(root, R.string.msg_save_success);
					onCustomerDepartChanged();
				}
				else
				{
					if(successBills.size() != 0)
					{
						mListView.clear();
						mBillList.removeAll(bill-> successBills.contains(successBill-> StringUtils.equals(bill.DT_REQUEST, successBill.DT_BILL) && StringUtils.equals(bill.CD_REQUESTBILL, successBill.CD_BILL)));
						mListView.reDraw();
					}
				}
			}
		});
	}
	
	@Override public void onScannerBarcode(String barcode)
	{
		// Only admin sessions use scanned barcodes. A barcode accepted by is88Barcode fills the
		// manual barcode field, leaving the serial to be typed; other barcodes are ignored.
		if(isMenualInspectable && UsCommon.is88Barcode(barcode))
		{
			if(mBillList.size() == 0)
			{
				ScannerHelper.playSound(SoundHelper.Type.FAIL);
				UsToast.show(root, R.string.msg_please_check_request_inquiry);
				return;
			}
			
			ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
			mEtProductBarcode.setText(barcode);
		}
	}

	/**
	 * No screen state is restored here, and saveState stores nothing and reports false.
	 */
	@Override
	protected void restoreState(JsonObject saveObject)
	{

	}

	@Override
	protected boolean saveState(JsonObject saveObject)
	{
		return false;
	}

	/**
	 * A plain scanner read is passed on with LONG_CLICK as its read point.
	 */
	@Override
	public boolean onScannerRfidcode(String rfidcode)
	{
		return onScannerRfidcode(rfidcode, "LONG_CLICK");
	};
	
	/**
	 * Rejects, returning false, a tag that no bill line expects and a tag already inspected
	 * anywhere. Otherwise it picks the first bill with a line that expects the tag and is not yet
	 * full, adds the tag to that bill's first line expecting it, and redraws the bill's rows. A
	 * tag whose expecting lines are all full is rejected as well.
	 */
	@Override
	public boolean onScannerRfidcode(String rfidcode, String scannerPoint)
	{
		if(!mBillList.contains(bill-> bill.INFO.contains(sdcsQty-> ((TargetInspectUidList)sdcsQty.INFO).TARGET_UIDS.contains(rfidcode))))
			return false;

		if(mBillList.contains(bill-> bill.INFO.contains(sdcsQty-> ((TargetInspectUidList)sdcsQty.INFO).INSPECT_UIDS.contains(rfidcode))))
			return false;

		LabelReqBill<SdcsQty<TargetInspectUidList>> findBill = mBillList.find(bill-> bill.INFO.contains(sdcsQty-> ((TargetInspectUidList)sdcsQty.INFO).TARGET_UIDS.contains(rfidcode) && sdcsQty.QTY != ((TargetInspectUidList)sdcsQty.INFO).INSPECT_UIDS.size()));
		if(findBill != null)
		{
			((TargetInspectUidList)findBill.INFO.find(sdcsQty-> ((TargetInspectUidList)sdcsQty.INFO).TARGET_UIDS.contains(rfidcode)).INFO).INSPECT_UIDS.add(rfidcode);
			// The result of displaying the bill becomes the accept flag that the manual path uses
			// to clear its fields.
			return mListView.displayObject(findBill);
		}

		return false;
	};

	/**
	 * Duvetica reads share the general matching and differ only in the read point passed on.
	 */
	@Override
	public boolean onScannerRfidcodeDuvetica(String rfidcode, String scannerPoint)
	{
		return onScannerRfidcode(rfidcode, "DUVETICA");
	}
}

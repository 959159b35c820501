/*
 * Runs an inbound inspection screen for one box. A box barcode is looked up on the server, its
 * products and their expected tag codes are listed, and each RFID or QR tag scan is matched to a
 * product and counted. The single field mBill holds the loaded bill: search, save, delete and the
 * reset in onCustomerDepartChanged replace it, while the two list adapters, the counters, the scan
 * handlers and the save checks read it when they run. The expected order is box barcode scan or
 * pick from the list, then tag scans, then save, which posts the bill and may offer a resend when
 * the reply has TEMP3 set to Y.
 */
package com.ixmenex.fnf.form;

import android.view.View;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.Overview;
import com.ixmenex.fnf.webservice.model.PackingBill;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Form_Wms_EnterInsp extends Form_Default_Inspection_Layout_Mst
{
	/**
	 * Starts as an empty nested bill so mBill.INFO.INFO is non-null before the first lookup. Each
	 * product's getCodes() holds its expected tag codes, and its INFO list holds the codes already
	 * scanned, with qty raised by one per added code.
	 */
	ApplyBill<PackingBill<ProductList<List<String>>>> mBill = new ApplyBill<>(new PackingBill<>(new ProductList<>()));

	@Override
	protected void setViewsTitle()
	{
		mDvBill.setTitle(R.string.common_dt_enter);
		mEtFirst.setTitle(R.string.common_barcode_box);
		mEtThird.setTitle(R.string.common_fact);
	}

	@Override
	protected void enableButtons()
	{
		// The side button on the box field opens the box lookup dialog set up in onAfterViews.
		mEtFirst.useSideButton(true);
	}

	@Override
	protected void enableOtherFeatures()
	{
		// The count view shows desired against inspected totals, which both adapters fill in
		// onDrawEnd, and it is also registered as the scanner status view.
		mCountView.useDetailCount(true);
		mCountView.setInspTitle(R.string.common_insped);
		mCountView.setTargetTitle(R.string.common_enter);
		setScannerStatusView(mCountView);
	}

	@Override
	protected void setTextReadOnly()
	{
		mEtSecond.setReadOnly(true);
	}

	@Override
	protected void setViewsVisibility()
	{
		mEtSecond.setVisibility(View.GONE);
	}

	@Override
	protected void setBottomButtons()
	{
		setBottomButton(R.string.btn_clear, view -> {
			// Clearing is offered only when the box field has text; the confirm action is the same
			// full reset used before loading another box.
			if (!StringUtils.isEmpty(mEtFirst.getText()))
			{
				UsDlgSimple.build(root, this::onCustomerDepartChanged).setMsg(R.string.msg_confirm_clear).setNegativeButton().show();
			}
		});
		setBottomButton(R.string.btn_save, view -> {
			// TEMP2 equal to Y means the box was already sent, so saving is refused and the box
			// code is shown in the message instead of a confirmation.
			if (StringUtils.equals(mBill.INFO.TEMP2, "Y"))
			{
				UsDlgSimple.build(root).setMsg(root.getString(R.string.msg_already_transed_box_it, mBill.INFO.CD_BILL)).setNegativeButton().show();
			}
			else
			{
				UsDlgSimple.build(root, () -> {
					// validate runs only after the user confirms, and save runs only if it passes.
					if (validate())
					{
						save();
					}
				}).setMsg(R.string.msg_confirm_trans).setNegativeButton().show();
			}
		});
		setBottomButton(R.string.btn_close, view -> {
			// Leaving asks for confirmation only when rows are on screen; with an empty list it
			// returns to the start fragment directly.
			if (mListView.rows().size() > 0)
			{
				UsDlgSimple.build(root, () -> {
					root.replaceInitFragment();
				}).setMsg(R.string.msg_confirm_close).setNegativeButton().show();
			}
			else
			{
				root.replaceInitFragment();
			}
		});
	}

	/**
	 * Left empty; both list adapters are installed in onAfterViews.
	 */
	@Override
	protected void onInitializeListAdapter()
	{
	}

	@Override
	protected void onCustomerDepartChanged()
	{
		// The bill is replaced before the list is cleared and redrawn, so the redraw renders the
		// new empty bill and the counters drop to zero. The box field is re-enabled because a
		// successful search disables it, and the scanner goes back to barcode mode to read the
		// next box.
		mBill = new ApplyBill<>(new PackingBill<>(new ProductList<>()));
		mListView.clear();
		mEtFirst.setText("");
		mEtFirst.setEnabled(true);
		mEtThird.setText("");
		mDvBill.setToday();
		mListView.reDraw();
		mCountView.clear();
		ScannerHelper.SetMode(MODE.BARCODE);
	}

	@Override
	protected void onAfterViews(View view)
	{
		super.onAfterViews(view);
		// Scanning starts in barcode mode because scanCheck refuses tag scans until a box code is
		// in the field.
		ScannerHelper.SetMode(MODE.BARCODE);
		// One row per product: the row is looked up by the product object, created once with the
		// product code and expected count, and on later calls only the inspected count and colour
		// change.
		mListView.setAdapter(R.id.rb_tp_style,
		                     new UsListView.OnProductAdapterInitialize<List<String>>(mBill.INFO.INFO, mCountView)
		                     {
			                     @Override
			                     public void displayProduct(UsListAdapter adapter, Product<List<String>> product)
			                     {
				                     Row row = adapter.row(product);
				                     if (row == null)
				                     {
					                     row = adapter.newRow();
					                     row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener()
					                                                                       .displayProduct(Product.Field.PRODUCT_CODE,
					                                                                                       product));
					                     // The expected count column takes the number of codes the
					                     // product should have.
					                     row.cell(DefHeader.QT_PREENT).setIntText(product.sizeCodes());
					                     row.setTag(product);
				                     }
				                     row.cell(DefHeader.QT_INSP).setIntText(product.qty);
				                     // A sent box shows success colour. Otherwise a product is
				                     // normal only when qty equals its expected code count: 3
				                     // expected with qty 3 is normal, and 3 expected with qty 2 is
				                     // error.
				                     if (StringUtils.equals(mBill.INFO.TEMP2, "Y"))
				                     {
					                     row.setSuccessBackgroundColor();
				                     }
				                     else
				                     if (product.sizeCodes() == product.qty)
				                     {
					                     row.setNormalBackgroundColor();
				                     }
				                     else
				                     {
					                     row.setErrorBackgroundColor();
				                     }
			                     }

			                     @Override
			                     public void onInitialize(UsListAdapter adapter)
			                     {
				                     // The long press on a row opens a two-item menu: reset this
				                     // row's product, or reset every product.
				                     adapter.addHeader(DefHeader.Index)
				                            .addHeader(DefHeader.CD_PROD)
				                            .addHeader(DefHeader.QT_PREENT)
				                            .addHeader(DefHeader.QT_INSP)
				                            .setOnRowLongClickListener(row -> {
					                            UsDlgSimple.build(root).setItems(new UsDlgSimple.OnItemClickListener()
					                            {
						                            @Override
						                            protected int[] res()
						                            {
							                            return new int[] { R.string.common_clear_it, R.string.common_clear_all };
						                            }

						                            @Override
						                            protected Object[] getTitleResArgs(int finalR)
						                            {
							                            // Only the single-item entry gets the row's product
							                            // code as a title argument; the clear-all title has
							                            // no arguments.
							                            return finalR == R.string.common_clear_it ? new Object[]{row.cell(DefHeader.CD_PROD).getText()} : null;
						                            }

						                            @Override
						                            protected void onItemClick(int res, String value)
						                            {
							                            switch (res)
							                            {
							                            case R.string.common_clear_it:
							                            {
								                            // This adapter tags each row with its product, so
								                            // the tag is cast back here. A product with scans is
								                            // reset and one without scans is removed, so
								                            // pressing twice on a product with 2 scans first
								                            // zeroes it and then removes it.
								                            if (!modifyOrDelete((Product) row.getTag()))
								                            {
									                            mBill.INFO.INFO.remove(row.getTag());
								                            }
							                            }
							                            break;
							                            case R.string.common_clear_all:
							                            {
								                            // The iterator callback allows removal during the
								                            // loop: products with scans are reset, and unscanned
								                            // ones are dropped from the bill.
								                            mBill.INFO.INFO.forEachIterator((itr, product) -> {
									                            if (!modifyOrDelete(product))
									                            {
										                            itr.remove();
									                            }
								                            });
							                            }
							                            break;
							                            }
							                            // ScannerHelper.Clear runs after either choice, then
							                            // the redraw rebuilds the rows, colours and counters
							                            // from the changed products.
							                            ScannerHelper.Clear();
							                            mListView.reDraw();
						                            }

						                            // Resets scanned data; returns false when there was nothing to reset so the product gets removed
						                            private boolean modifyOrDelete(Product<List<String>> product)
						                            {
							                            if (product.INFO.size() > 0)
							                            {
								                            product.dm_read = 0;
								                            product.qty = 0;
								                            product.INFO.clear();
								                            return true;
							                            }
							                            return false;
						                            }
					                            }).setNegativeButton().show();
					                            return true;
				                            })
				                            .isHaveFooter(true);
			                     }

			                     @Override
			                     public void onReDrawAll(UsListAdapter adapter)
			                     {
				                     // The parent redraw runs first, then every product of the
				                     // current bill is drawn again. The mBill field is read here,
				                     // not the list given to the constructor, so a bill replaced
				                     // by search or save is the one drawn.
				                     super.onReDrawAll(adapter);
				                     for (Product<List<String>> product : mBill.INFO.INFO)
				                     {
					                     displayProduct(adapter, product);
				                     }
			                     }

			                     @Override
			                     public void onDrawEnd()
			                     {
				                     // Desired is the total of expected codes and inspected the
				                     // total of scanned codes. For example, products with 3 and 2
				                     // codes and one scan each give 5 desired and 2 inspected.
				                     mCountView.setDesired(mBill.INFO.INFO.sum(Product::sizeCodes));
				                     mCountView.setInsp(mBill.INFO.INFO.sum(p -> p.INFO.size()));
			                     }

			                     @Override
			                     public UsList<String> getConvertUidList()
			                     {
				                     return null;
			                     }

			                     @Override
			                     public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> para)
			                     {
			                     }
		                     });
		mListView.addAdapter(R.id.rb_tp_rfid,
		                     new UsListView.OnProductAdapterInitialize<List<String>>(mBill.INFO.INFO, mCountView)
		                     {
			                     @Override
			                     public void displayProduct(UsListAdapter adapter, Product<List<String>> product)
			                     {
				                     // One row per expected code, looked up by the code string, so
				                     // a product with 4 codes gives 4 rows that share its product
				                     // code.
				                     for (String code : product.getCodes())
				                     {
					                     Row row = adapter.row(code);
					                     if (row == null)
					                     {
						                     row = adapter.newRow();
						                     row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener()
						                                                                       .displayProduct(Product.Field.PRODUCT_CODE,
						                                                                                       product));
						                     row.cell(Header.DS_SERIAL).setText(code);
						                     // The UID column shows only the first 24 characters
						                     // of the code. The serial column keeps the whole code
						                     // for its replace listener to pass through
						                     // UsCommon.convertSerial.
						                     row.cell(DefHeader.CD_RFIDUID).setText(code.substring(0, 24));
					                     }
					                     // The tag is set on every call, so an existing row also
					                     // carries its code.
					                     row.setTag(code);
					                     // Per code: a sent box shows success, a scanned code
					                     // shows normal, and an expected code not yet scanned
					                     // shows error.
					                     if (StringUtils.equals(mBill.INFO.TEMP2, "Y"))
					                     {
						                     row.setSuccessBackgroundColor();
					                     }
					                     else
					                     if (product.INFO.contains(code))
					                     {
						                     row.setNormalBackgroundColor();
					                     }
					                     else
					                     {
						                     row.setErrorBackgroundColor();
					                     }
				                     }
			                     }

			                     @Override
			                     public void onInitialize(UsListAdapter adapter)
			                     {
				                     adapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(190))
				                            .addHeader(Header.DS_SERIAL,
				                                       Properties.build()
				                                                 .setWidth(80)
				                                                 .setTextReplaceListener((r, h) -> UsCommon.convertSerial(r.cell(Header.DS_SERIAL)
				                                                                                                           .getText())))
				                            .addHeader(DefHeader.CD_RFIDUID,
				                                       TextProperties.build().setWidth(220).setReplace(new OnRfidUidReplaceListener()))
				                            .isHaveFooter(true);
			                     }

			                     @Override
			                     public void onReDrawAll(UsListAdapter adapter)
			                     {
				                     super.onReDrawAll(adapter);
				                     for (Product<List<String>> product : mBill.INFO.INFO)
				                     {
					                     displayProduct(adapter, product);
				                     }
			                     }

			                     @Override
			                     public void onDrawEnd()
			                     {
				                     // Same totals as the barcode adapter, so switching views
				                     // keeps the counters consistent.
				                     mCountView.setDesired(mBill.INFO.INFO.sum(Product::sizeCodes));
				                     mCountView.setInsp(mBill.INFO.INFO.sum(p -> p.INFO.size()));
			                     }

			                     @Override
			                     public UsList<String> getConvertUidList()
			                     {
				                     return null;
			                     }

			                     @Override
			                     public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> para)
			                     {
			                     }
		                     });

		// Pressing Enter in the box field sends the typed text down the same path as a scanned
		// barcode.
		mEtFirst.setOnKeyEnterDownListener(s -> onScannerBarcode(s));
		mEtFirst.setOnButtonClickListener(v -> {
			// Lookup dialog: the user picks a date and optional box text, queries the server's
			// overview, and picks a box to load.
			UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener()
			             {
				             // These fields are shared by the inflate callback, the background
				             // query and its post step. result holds the body of the last
				             // successful query.
				             UsDateView dv;
				             UsEditText et;
				             List<Overview> result;

				             @Override
				             public void onLayoutInflated(UsDlgListView dlg, UsListView listView)
				             {
					             dv = dlg.addView(UsDateView.class);
					             dv.setSelectionMode(UsDateView.SELECTION_MODE_SINGLE);
					             dv.setTitle(R.string.common_dt_enter);
					             dv.setTitleWeight(0.2f);
					             et = dlg.addView(UsEditText.class);
					             et.setTitle(R.string.common_barcode_box);
					             et.setTitleWeight(0.3f);
					             et.useSideButton(true);
					             et.setOnButtonClickListener(b -> {
						             // The query runs through UsAsync; onPreExecute empties the
						             // dialog list first so each search shows only its own rows.
						             UsAsync.execute(root, new UsAsync.OnExecuteCallback<Integer>()
						             {
							             @Override
							             protected void onPreExecute()
							             {
								             listView.clear();
							             }

							             @Override
							             public Integer doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
							             {
								             // The request takes the box text and the chosen date.
								             // result is overwritten only on a successful
								             // response, and the HTTP code is passed to
								             // onPostExecute.
								             retrofit2.Response<List<Overview>> response = Rest.USUNG_WMS.getEnterBoxOverview(et.getText(), dv.getDateText())
								                                                                         .execute();
								             if (response.isSuccessful())
								             {
									             result = response.body();
								             }
								             return response.code();
							             }

							             @Override
							             protected void onPostExecute(Integer result_)
							             {
								             if (result != null)
								             {
									             // Rows are sorted by comparing YN_TRANS as strings,
									             // so a box with N comes before one with Y, which
									             // lists unsent boxes first.
									             Collections.sort(result, (v1, v2) -> v1.YN_TRANS.compareTo(v2.YN_TRANS));
								             }
								             switch (result_)
								             {
								             case 200:
								             {
									             for (Overview overview : result)
									             {
										             Row row = listView.newRow();
										             // Empty dates are written as empty text. Sent boxes
										             // get the success colour and all others the error
										             // colour.
										             row.cell(DefHeader.DT_TRANS)
										                .setText(StringUtils.isEmpty(overview.DT_DELIVERY) ? "" : overview.DT_DELIVERY);
										             row.cell(DefHeader.DT_END)
										                .setText(StringUtils.isEmpty(overview.DT_RFIDENT) ? "" : overview.DT_RFIDENT);
										             row.cell(DefHeader.YN_TRANS).setText(overview.YN_TRANS);
										             row.cell(Header.ENTERED_BOXID).setText(overview.CD_BIll);
										             if (StringUtils.equals(overview.YN_TRANS, "Y"))
										             {
											             row.setSuccessBackgroundColor();
										             }
										             else
										             {
											             row.setErrorBackgroundColor();
										             }
									             }
									             listView.notifyDataSetChanged();
								             }
								             break;
								             // No-content and not-found both show the no-result
								             // toast; any other code leaves the list empty with no
								             // message.
								             case 204:
								             case 404:
								             {
									             UsToast.show(root, R.string.msg_no_search_result);
								             }
								             break;
								             }
							             }
						             });
					             });
					             listView.setAdapter(adapter -> {
						             adapter.addHeader(DefHeader.YN_TRANS,
						                               Properties.build().setTitleRes(R.string.common_yn_wms_enter).setWidth(50))
						                    .addHeader(Header.ENTERED_BOXID,
						                               Properties.build().setTitleRes(R.string.common_barcode_box).setWidth(180))
						                    .addHeader(DefHeader.DT_TRANS,
						                               Properties.build().setTitleRes(R.string.common_dt_packing_trans).setWidth(100))
						                    .addHeader(DefHeader.DT_END,
						                               Properties.build().setTitleRes(R.string.common_dt_wms_enter_trans).setWidth(90))
						                    .isSelectRow(true);
					             });
				             }

				             @Override
				             public void onPositiveBtnClick(UsListView listView)
				             {
					             // Only a selected row is used. Its box code goes through
					             // onScannerBarcode, so it gets the same format check, overwrite
					             // confirmation and search as a scanned box.
					             Row row = listView.getSelectedRow();
					             if (row == null)
					             {
						             UsToast.show(root, R.string.msg_no_selected);
					             }
					             else
					             {
						             onScannerBarcode(row.cell(Header.ENTERED_BOXID).getText());
					             }
				             }
			             })
			             .setTitle(R.string.common_wms_enter_list)
			             .setNegativeButton()
			             .show();
		});
	}

	@Override
	protected boolean saveState(JsonObject toJson)
	{
		// No screen state is written here, and restoreState below reads nothing back.
		return false;
	}

	@Override
	protected void restoreState(JsonObject savedSate)
	{

	}

	@Override
	public boolean onScannerRfidcode(String rfidUid)
	{
		// scanCheck shows its own dialog and plays the fail sound when it refuses, so this method
		// only returns false.
		if (!scanCheck(rfidUid))
		{
			return false;
		}
		// The code is credited to the first product that expects it and has not recorded it yet. A
		// repeated scan, or a code no product expects, changes nothing but still returns true, so
		// false means only that scanCheck refused the scan.
		for (Product<List<String>> product : mBill.INFO.INFO)
		{
			if (product.getCodes().contains(rfidUid) && !product.INFO.contains(rfidUid))
			{
				product.INFO.add(rfidUid);
				product.qty++;
				mListView.displayObject(product);
				break;
			}
		}
		return true;
	}

	/**
	 * Checks run in order and only the first failure is reported: no box in the field, box already
	 * sent, then for department V a code that UsCommon.isDuveticaCodeLength rejects. On failure
	 * the scanner is stopped and the fail sound plays.
	 */
	private boolean scanCheck(String rfidUid)
	{
		int resId = 0;
		if (StringUtils.isEmpty(mEtFirst.getText()))
		{
			resId = R.string.msg_plz_scan_box_barcode;
		}
		else
		if (StringUtils.equals(mBill.INFO.TEMP2, "Y"))
		{
			resId = R.string.msg_already_transed;
		}
		else
		if (StringUtils.equals(DefSetting.CD_DEPART, "V") && !UsCommon.isDuveticaCodeLength(rfidUid))
		{
			resId = R.string.msg_incorrect_code;
		}
		if (resId != 0)
		{
			UsDlgSimple.build(root).setMsg(resId).show();
			ScannerHelper.Stop();
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
		}
		return resId == 0;
	}

	@Override
	public boolean onScannerRfidcode(String epcUid, String tid)
	{
		// The TID is ignored, and matching uses the EPC string alone.
		return onScannerRfidcode(epcUid);
	}

	@Override
	public boolean onScannerRfidcodeDuvetica(String qrSting, String barcode)
	{
		// Same matching as onScannerRfidcode, but on the QR string. It returns the display result
		// for a matched code, and false when the check fails, the code is repeated, or no product
		// expects it.
		if (scanCheck(qrSting))
		{
			for (Product<List<String>> product : mBill.INFO.INFO)
			{
				if (product.getCodes().contains(qrSting) && !product.INFO.contains(qrSting))
				{
					product.INFO.add(qrSting);
					product.qty++;
					return mListView.displayObject(product);
				}
			}
		}
		return false;
	}

	@Override
	public void onScannerBarcode(String cd_Bill)
	{
		// A code is refused only when it starts with neither S nor A, is shorter than 27
		// characters and is not exactly 9 long. A 10-character code starting with B is refused,
		// while a 9-character code, any code starting with S or A, or a 30-character code passes.
		if (!cd_Bill.startsWith("S") && !cd_Bill.startsWith("A") && cd_Bill.length() < 27 && cd_Bill.length() != 9)
		{
			UsToast.show(root, R.string.msg_only_rfid_tags);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
		}
		else
		{
			// Long codes are QR-scanned tag codes, shorter ones are box barcodes
			if (cd_Bill.length() >= 27)
			{
				// The QR text is passed to the RFID handler as the EPC, so the warning with the
				// scanned text shows only when scanCheck refused it.
				if (!onScannerRfidcode(cd_Bill, "QR_SCAN"))
				{
					toastOrDlgShowWithSound(true, false, "유효하지 않는 QR코드입니다.\n" + cd_Bill);
				}
			}
			else
			{
				ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
				// Rows on screen mean work in progress, so the user must confirm. The reset runs
				// before the search so rows of the old box are not mixed with the new one.
				if (mListView.rows().size() > 0)
				{
					UsDlgSimple.build(root, () -> {
						onCustomerDepartChanged();
						search(cd_Bill);
					}).setTitle(R.string.msg_working_data_exist_confirm_search2).setNegativeButton().show();
				}
				else
				{
					search(cd_Bill);
				}
			}
		}
	}

	private void search(String barcode)
	{
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Integer>()
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			public Integer doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
			{
				// mBill is replaced only by a successful response with a body; the HTTP code alone
				// decides what onPostExecute shows.
				retrofit2.Response<ApplyBill<PackingBill<ProductList<List<String>>>>> response = Rest.USUNG_WMS.getBox(barcode).execute();
				if (response.isSuccessful() && response.body() != null)
				{
					mBill = response.body();
				}
				return response.code();
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				switch (result)
				{
				case 200:
				{
					// The box field shows the bill code and is disabled, so another box loads only
					// through a new scan or after a reset. The third field shows the transfer
					// date.
					mEtFirst.setText(mBill.INFO.CD_BILL);
					mEtFirst.setEnabled(false);
					mEtThird.setText(mBill.INFO.DT_TRANS);
					for (Product<List<String>> product : mBill.INFO.INFO)
					{
						mListView.displayObject(product);
					}
					// The scanner switches to RFID only from barcode mode, ready for tag scans of
					// the loaded box.
					if (ScannerHelper.getMode() == MODE.BARCODE)
					{
						ScannerHelper.SetMode(MODE.RFID);
					}
				}
				break;
				case 204:
				{
					UsDlgSimple.build(root).setMsg(R.string.msg_no_search_result).show();
				}
				break;
				// Any code other than 200 or 204 shows the internal error message.
				default:
				{
					UsDlgSimple.build(root).setMsg(R.string.msg_internal_error).show();
				}
				break;
				}
			}
		});
	}

	private boolean validate()
	{
		int resId = 0;
		// A sent box is refused first. Otherwise at least one scanned code across all products is
		// needed, so two products with no scans sum to 0 and get the no-work toast.
		if (StringUtils.equals(mBill.INFO.TEMP2, "Y"))
		{
			resId = R.string.msg_already_transed;
		}
		else
		if (mBill.INFO.INFO.sum(p -> p.INFO.size()) == 0)
		{
			resId = R.string.msg_no_work;
		}
		if (resId != 0)
		{
			UsToast.show(root, resId);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
		}
		return resId == 0;
	}

	private void save()
	{
		// All three dates take the same value from the date view.
		mBill.INFO.DT_BILL = mDvBill.getDateText();
		mBill.INFO.DT_ENTER = mDvBill.getDateText();
		mBill.INFO.DT_TRANS = mDvBill.getDateText();
		// TEMP3 holding null or the text "null" is set to N. A value of Y is kept, which lets the
		// resend from isForceProceed go out with Y.
		if (mBill.INFO.TEMP3 == null || StringUtils.equals(mBill.INFO.TEMP3, "null"))
		{
			mBill.INFO.TEMP3 = "N";
		}
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Integer>()
		{
			@Override
			public Integer doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
			{
				// The bill is posted under its own code. On a 2xx reply the body replaces mBill;
				// on failure the old bill stays.
				retrofit2.Response<ApplyBill<PackingBill<ProductList<List<String>>>>> response = Rest.USUNG_WMS.transBox(mBill.INFO.CD_BILL, mBill)
				                                                                                                .execute();
				if (response.isSuccessful())
				{
					mBill = response.body();
				}
				return response.code();
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// A non-2xx code shows the internal error. Otherwise a DS_MSG of a single space
				// with YN_APPLY true shows the success text, and any other case shows DS_MSG as
				// the server sent it. Confirming the dialog calls isForceProceed.
				UsDlgSimple.build(root, () -> {
					isForceProceed();
				}).setMsg(result < 200 || result > 299 ? root.getString(R.string.msg_internal_error)
				          : StringUtils.equals(mBill.DS_MSG, " ") && mBill.YN_APPLY ? root.getString(R.string.msg_trans_success) : mBill.DS_MSG)
				   .show();
				// The list is rebuilt from the bill now held, which is the server reply when the
				// save succeeded.
				mListView.clear();
				for (Product<List<String>> product : mBill.INFO.INFO)
				{
					mListView.displayObject(product);
				}
				// The success sound needs exactly 200 and YN_APPLY true; a 201 with YN_APPLY true
				// still plays the fail sound.
				ScannerHelper.playSound(result == 200 && mBill.YN_APPLY ? SoundHelper.Type.SUCCESS : SoundHelper.Type.FAIL);
			}
		});
	}

	private void isForceProceed()
	{
		// Acts only when TEMP3 is Y, which after save comes from the server reply. Confirming runs
		// save again with TEMP3 still Y; declining sets it to N for the next save.
		if (!StringUtils.isEmpty(mBill.INFO.TEMP3) && StringUtils.equals(mBill.INFO.TEMP3, "Y"))
		{
			UsDlgSimple.build(root, new AbstDialog.OnDialogListener()
			           {
				           @Override
				           public void onPositiveBtnClick()
				           {
					           save();
				           }

				           @Override
				           public void onNegativeBtnClick()
				           {
					           mBill.INFO.TEMP3 = "N";
				           }
			           })
			           .setMsg(R.string.msg_confirm_send_despite_qty_difference)
			           .setNegativeButton()
			           .show();
		}
	}

	private void delete()
	{
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Integer>()
		{
			@Override
			public Integer doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
			{
				// The bill is sent to the delete call under its own code, and only a successful
				// reply replaces mBill.
				retrofit2.Response<ApplyBill<PackingBill<ProductList<List<String>>>>> response = Rest.USUNG_WMS.deleteBox(mBill.INFO.CD_BILL, mBill)
				                                                                                                .execute();
				if (response.isSuccessful())
				{
					mBill = response.body();
				}
				return response.code();
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				// An empty DS_MSG shows the success text; otherwise the server's message is shown
				// whatever the code.
				UsDlgSimple.build(root).setMsg(StringUtils.isEmpty(mBill.DS_MSG) ? root.getString(R.string.msg_trans_success) : mBill.DS_MSG).show();
				// The list is redrawn only for 200 with YN_APPLY true, and the same condition
				// picks the sound.
				if (result == 200 && mBill.YN_APPLY)
				{
					mListView.reDraw();
				}
				ScannerHelper.playSound(result == 200 && mBill.YN_APPLY ? SoundHelper.Type.SUCCESS : SoundHelper.Type.FAIL);
			}
		});
	}
}

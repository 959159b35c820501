/*
 * Collects scanned 32-character item codes into a working list grouped by style, color and size,
 * shows one row per code, and posts every collected code in a single bill. Hardware scans, camera
 * scans and code-only tags enter through the onScanner callbacks. Each one appends a Uid (code
 * plus tid) to a product's INFO and to its code list, and adds one to qty. A search popup can load
 * an already transmitted bill in place of the working list. That disables mBtnSave, and every edit
 * path checks that button's enabled state. onCustomerDepartChanged resets the list, the views and
 * the button, and runs at start, after a successful send and before a load.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsImageButton;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * mProductList is the one shared store that scanning, the list adapter, conversion, manual removal
 * and sending all read and change. The list view is rebuilt from it on reDraw.
 */
@LayoutById(R.layout.form_wms_product_disposal)
public class Form_Wms_Discard_Rfiduid extends AbstAnnotationSubMenuFragment implements MenuActivity.OnCameraBarcodeScanListener, ConfirmCloseable {

	@ViewById(R.id.listView)
	UsListView mListView;
	@ViewById(R.id.et_barcode)
	private UsEditText mEtBarcode;
	@ViewById(R.id.et_total)
	private UsEditText mEtTotal;
	@ViewById(R.id.countView)
	private UsCountView mCountView;
	@ViewById(R.id.btn_barcode)
	private UsImageButton mBtnBarcode;
	/**
	 * Not injected; it is assigned from setBottomButton in onAfterViews. Its enabled flag also
	 * serves as the editable state that scans and row long-clicks check.
	 */
	Button mBtnSave;
	@ViewById(R.id.dv_bill)
	UsDateView mDvBill;

	/**
	 * Each Product keeps three views of its codes in step: getCodes(), INFO (one Uid per code,
	 * holding the tid) and qty. Removal paths update all three so the total and the rows stay
	 * consistent.
	 */
	ProductList<UsList<Uid<String>>> mProductList = new ProductList<>();

	@Override
	public Collection getCollection() {
		// Returns the displayed rows rather than mProductList.
		return mListView.rows();
	}

	@Override
	public boolean initializeScanner(boolean dummy) {
		super.initializeScanner(dummy);

		// Configures the scanner with this screen's option and the default filter, then turns on
		// continuous reading and new-tag-only reporting.
		ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
		ScannerHelper.SetContinousReading(true);
    ScannerHelper.SetOnlyNewTag(true);
		return true;
	}

	@Override
	protected void onAfterViews(View root) {
		super.onAfterViews(root);

		// Clear is offered only while at least one product is collected.
		setBottomButtonToClear(() -> mProductList.size() > 0);
		setBottomButton(R.string.btn_search, v -> showPopup());
		// Transmission needs a confirmation first, then validateTrans must pass before trans runs.
		mBtnSave = setBottomButton(R.string.btn_trans, v -> UsDlgSimple.build(this.root,
				(AbstListenDialog.OnListenDialogListener) () -> {
            if (validateTrans()) {
				        trans();
            }
		    })
				.setNegativeButton()
				.setTitle("알림")
				.setMsg("전송하시겠습니까?")
				.show());
		setBottomButtonToClose(mProductList);
		setScannerStatusView(mCountView);

		// The camera result comes back through onCameraBarcodeScan.
		mBtnBarcode.setOnClickListener(v -> this.root.requestBarcodeCameraScan());

		// The adapter ties mProductList to the list view and the count view. The convert callbacks
		// below let codes without color and size be resolved into full products.
		mListView.setAdapter(new UsListView.OnProductAdapterInitialize<UsList<Uid<String>>>(mProductList, mCountView) {
			@Override
			public UsList<String> getConvertUidList() {
				// Picks every code whose product has blank color and size and whose code does not
				// start with "88". Products from onScannerRfidcodeDuvetica have empty color and
				// size, so their codes qualify unless they start with "88".
				UsList<String> cd_rfiduids = new UsList<>();
				for (Product product : mProductList) {
					for (Uid<String> uid : ((UsList<Uid<String>>) product.INFO)) {
						if (!uid.CD_UID.startsWith("88") && StringUtils.isBlank(product.color) && StringUtils.isBlank(product.size)) {
							cd_rfiduids.add(uid.CD_UID);
						}
					}
				}

				return cd_rfiduids;
			}

			@Override
			public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> sdcsList) {
				// For each conversion result that carries a style, each listed code is matched to
				// the product holding it. If no product has that style/color/size yet, the holder
				// is relabelled in place. Otherwise the code is moved into the existing product
				// and the holder is dropped.
				for (Sdcs<UsList<String>> sdcs : sdcsList) {
					if (StringUtils.isBlank(sdcs.CD_STYLE)) {
						continue;
					}
					for (String cd_rfiduid : sdcs.INFO) {
						Product<UsList<Uid<String>>> product = mProductList.find(item -> item.INFO.contains((Function.P1<Uid<String>, Boolean>) uid -> uid.CD_UID.equals(cd_rfiduid)));
						if (product != null) {
							Product<UsList<Uid<String>>> find = mProductList.find(item -> StringUtils.equals(item.style, sdcs.CD_STYLE)
									&& StringUtils.equals(item.color, sdcs.CD_COLOR)
									&& StringUtils.equals(item.size, sdcs.CD_SIZE));

							if (find == null) {
								product.style = sdcs.CD_STYLE;
								product.color = sdcs.CD_COLOR;
								product.size = sdcs.CD_SIZE;
							} else {
								find.qty++;
								find.addCode(cd_rfiduid);
								// Moves INFO.get(0) as the code's Uid. This relies on the holder
								// having one Uid, which is how onScannerRfidcodeDuvetica builds
								// it.
								find.INFO.add(product.INFO.get(0));
								mProductList.remove(product);
							}
						}
					}
				}
			}

			@Override
			public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
				// Codes that failed conversion lose their Uid from the holding product. A product
				// whose INFO becomes empty is removed before the redraw.
				return cd_rfiduids -> {
					for (String cd_rfiduid : cd_rfiduids) {
						Product<UsList<Uid<String>>> find = mProductList.find(item -> item.INFO.contains((Function.P1<Uid<String>, Boolean>) uid -> uid.CD_UID.equals(cd_rfiduid)));
						if(find != null) {
							find.INFO.remove((Function.P1<Uid<String>, Boolean>) uid -> uid.CD_UID.equals(cd_rfiduid));
							if(find.INFO.size() == 0) {
								mProductList.remove(find);
							}
						}
					}
					mListView.reDraw();
				};
			}

			@Override
			public void onInitialize(UsListAdapter adapter) {
				// CD_RFIDUID is a hidden column with the full code, which showAlert uses to find
				// rows. DS_SERIAL shows the same code through replaceSerial.
				adapter.addHeader(DefHeader.Index).addHeader(DefHeader.CD_PROD).addHeader(DefHeader.CD_RFIDUID, Properties.build().setWidth(310).setVisible(false)).addHeader(Header.DS_SERIAL, Properties.build().setWidth(80)
						.setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())))
						.setOnRowLongClickListener(row -> {

							// After a transmitted bill is loaded, long-click does nothing.
							if (!mBtnSave.isEnabled()) {
								return false;
							}

							mListView.setSelectedRow(row);
							mListView.notifyDataSetChanged();

							// The row tag is the code set in displayProduct, so it finds the
							// owning product through containsCode.
							final String tag = (String) row.getTag();
							final Product<UsList<Uid<String>>> product = mProductList.find(item -> item.containsCode(tag));
							if (product != null) {
								UsDlgSimple.build(Form_Wms_Discard_Rfiduid.this.root)
										.setItems(new UsDlgSimple.OnItemClickListener() {
											@Override
											protected int[] res() {
												return new int[]{R.string.common_clear_it, R.string.common_clear_all};
											}

											@Override
											protected Object[] getTitleResArgs(int res) {
												if (res == R.string.common_clear_it) {
                          // Only the single-clear entry gets arguments for its title: the product
                          // text and the formatted serial.
                          return new Object[]{row.cell(DefHeader.CD_PROD).getText() + "\n[" + OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText()) + "]"};
												}
												return null;
											}

											@Override
											protected void onItemClick(int res, String prompt) {
												switch (res) {
													case R.string.common_clear_all:
														mProductList.clear();
														break;
													case R.string.common_clear_it:
														// Removes the code from INFO and from the codes and
														// lowers qty. The product goes once no codes remain.
														product.INFO.remove((Function.P1<Uid<String>, Boolean>) data -> data.CD_UID.equals(tag));
														product.getCodes().remove(tag);
														product.qty--;
														if (product.sizeCodes() == 0) {
															mProductList.remove(product);
														}
														break;
												}
												// Runs after either choice, together with the
												// redraw.
												ScannerHelper.Clear();
												mListView.reDraw();
											}
										})
										.setNegativeButton().show();
							}
							return true;
						}).isHaveFooter(false);
			}

			@Override
			public void displayProduct(UsListAdapter adapter, Product<UsList<Uid<String>>> product) {

				// Rows are keyed by code, so a redraw adds rows only for codes that don't have one
				// yet.
				for (final String cd_rfid : product.getCodes()) {

					if (adapter.row(cd_rfid) == null) {
						Row row = adapter.newRow();
						row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
						row.cell(DefHeader.CD_RFIDUID).setText(cd_rfid);
						row.cell(Header.DS_SERIAL).setText(cd_rfid);
						row.setTag(cd_rfid);
					}
				}
			}

			@Override
			public void onDrawEnd() {
				super.onDrawEnd();
				// Keeps the total field in step with each redraw.
				setTotalText();
			}
		});

		onCustomerDepartChanged();
	}

	@Override
	protected void onCustomerDepartChanged() {
		// Full reset: scanner, product list, rows and barcode field are cleared, and mBtnSave is
		// re-enabled so scanning and editing work again.
		ScannerHelper.Clear();
		mProductList.clear();
		mListView.clear();
		mEtBarcode.setText("");
		setTotalText();
		mBtnSave.setEnabled(true);
		mListView.reDraw();
	}

	final void setTotalText() {
		// Counts codes, not products. For example, products holding 3 and 2 codes show "5"
		// followed by the unit suffix.
		mEtTotal.setText(mProductList.sizeOfCode() + "건");
	}

	private void showPopup() {
		// Opens a list dialog with a date field. Its side button fetches the transmitted bills for
		// that date, and the positive button loads the selected one.
		UsDlgListView.build(this.root, new UsDlgListView.OnLayoutInflateListener() {
					UsDateView dateView;

					@Override
					public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
						listView.setAdapter(adapter -> {
							adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_disposal))
									.addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_cd_disposalBill).setGravity(Gravity.CENTER))
									.addHeader(DefHeader.QT, Properties.build().setGravity(Gravity.CENTER))
									.addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(180).setGravity(Gravity.CENTER))
									.isHaveFooter(true)
									.isSelectRow(true);
						});

						dateView = dialog.addView(new UsDateView(getActivity()));
						dateView.setTitle(R.string.common_dt_disposal);
						dateView.setTitleWeight(0.4f);
						// The search date starts from the screen's bill date.
						dateView.setDate(mDvBill.getDateText());
						dateView.useSideButton(true);
						dateView.setOnButtonClickListener(v -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
									@Override
									protected void onPreExecute() {
										listView.clear();
									}

									@Override
									public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

										// Runs off the UI thread. An unsuccessful response shows
										// its error body and returns null. A response with
										// YN_APPLY false shows DS_MSG but still returns its INFO.
										Response<Apply<JsonArray>> dataCall = Rest.USUNG_WMS.wms_prodDiscard_getTransedList(dateView.getDateText()).execute();
										if (dataCall.isSuccessful()) {
											Apply<JsonArray> s = dataCall.body();
											if (!s.YN_APPLY) {
												UsToast.show(root, s.DS_MSG);
											}
											return dataCall.body().INFO;
										} else {
											UsToast.show(root, dataCall.errorBody().string());
										}
										return null;
									}

									@Override
									protected void onPostExecute(JsonArray jsonArray) {
										// One row per returned element, tagged with the raw JSON.
										// Each cell reads its named field.
										if (jsonArray != null) {
											for (JsonElement json : jsonArray) {
												final Row row = listView.newRow();
												row.cell(DefHeader.DT_BILL).setText(json, "DT_DISCARD");
												row.cell(DefHeader.CD_BILL).setText(json, "CD_DISCARDBILL");
												row.cell(DefHeader.QT).setText(json, "QT");
												row.cell(DefHeader.DS_PROD_INFO).setText(json, "DS_PRODUCT");
												row.setTag(json);
											}
											listView.notifyDataSetChanged();
										}
									}
								})
						);
					}

					@Override
					public void onPositiveBtnClick(UsListView listView) {
						// A row must be selected before confirmSearchBill runs.
						final Row row = listView.getSelectedRow();
						if (row == null) {
							UsToast.show(root, R.string.msg_no_selected);
							return;
						}
						confirmSearchBill(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText());
					}
				})
				.setTitle("폐기전송 리스트")
				.show();
	}

	final void confirmSearchBill(final String dt_discard, final String cd_discardBill) {
		// Asks before discarding work only when products are collected. An empty list loads
		// directly.
		if (mProductList.size() > 0) {
			UsDlgSimple.build(this.root, (AbstListenDialog.OnListenDialogListener) () -> searchDiscardBill(dt_discard, cd_discardBill))
					.setNegativeButton()
					.setTitle("알림")
					.setMsg("작업중인 데이터가 있습니다.\n초기화 후 재조회 하시겠습니까?")
					.show();
		} else {
			searchDiscardBill(dt_discard, cd_discardBill);
		}
	}

	private void searchDiscardBill(String dt_discard, String cd_discardBill) {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
					@Override
					protected void onPreExecute() {
						// The reset runs before the fetch, so a loaded bill replaces the working
						// list instead of merging with it.
						onCustomerDepartChanged();
					}

					@Override
					public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
						Response<Apply<JsonArray>> dataCall = Rest.USUNG_WMS.wms_prodDiscard_getTransedDetails(dt_discard, cd_discardBill).execute();
						if (dataCall.isSuccessful()) {
							Apply<JsonArray> s = dataCall.body();
							if (!s.YN_APPLY) {
								UsToast.show(root, s.DS_MSG);
							}
							return dataCall.body().INFO;
						} else {
							UsToast.show(root, dataCall.errorBody().string());
						}
						return null;
					}

					@Override
					protected void onPostExecute(JsonArray jsonArray) {
						// A success beep plays for any non-null result, even an empty array. A
						// fail sound plays for null.
						ScannerHelper.playSound(jsonArray != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
						if (jsonArray != null) {
							for (JsonElement json : jsonArray) {
								Product<UsList<Uid<String>>> product = new Product<>(json);
								final Product<UsList<Uid<String>>> newProduct = product;
								// Grouping matches the scan path: style, color and size are
								// compared with StringUtils.equals, so nulls match nulls.
								Product<UsList<Uid<String>>> find = mProductList.find(item -> StringUtils.equals(item.style, newProduct.style)
										&& StringUtils.equals(item.color, newProduct.color)
										&& StringUtils.equals(item.size, newProduct.size));
								if (find == null) {
									product.INFO = new UsList<>();
									mProductList.add(product);
								} else {
									product = find;
								}
								// Each element adds one code, with DS_RFIDTID stored as that
								// code's Uid info.
								final String cd_rfid = DefRest.getString(json, "CD_RFIDUID");
								product.addCode(cd_rfid);
								product.qty++;
								{
									Uid<String> uid = new Uid<>();
									uid.CD_UID = cd_rfid;
									uid.INFO = DefRest.getString(json, "DS_RFIDTID");
									product.INFO.add(uid);
								}
							}
							// A loaded bill is read-only. Disabling mBtnSave blocks scans,
							// long-click removal and sending until the next reset.
							mBtnSave.setEnabled(false);
							mListView.reDraw();
						}
					}
				}
		);
	}

	private boolean validateTrans() {

		// An empty list is rejected. When DefSetting.CD_DEPART is "V", any product still missing
		// color or size also blocks the send.
		String msg = null;
		if (mProductList.size() == 0) {
			msg = "작업 내용이 없습니다.";
		} else if (DefSetting.CD_DEPART.equals("V")
				&& mProductList.contains(p -> StringUtils.isAnyBlank(p.color, p.size))) {
			msg = "변환되지 않은 상품이 있습니다.\n품번변환 후 전송 가능합니다.";
		}

		// Returns true only when no message was set; otherwise it shows the message in a dialog.
		if (!StringUtils.isBlank(msg)) {
			UsDlgSimple.build(root).removeNegativeButton().setTitle("알림").setMsg(msg).show();
		}
		return StringUtils.isBlank(msg);
	}

	private void trans() {

		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

					private Apply<Bill<UsList<Uid<String>>>> body;

					@Override
					public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

						// The bill carries mDvBill's date and every product's Uids in one flat
						// list, one per code.
						Bill<UsList<Uid<String>>> bill = new Bill<>(new UsList<>());
						bill.DT_BILL = mDvBill.getDateText();
						for (Product<UsList<Uid<String>>> product : mProductList) {
							bill.INFO.addAll(product.INFO);
						}

						Response<Apply<Bill<UsList<Uid<String>>>>> call = Rest.USUNG_WMS.wms_prodDiscard_postTrans(bill).execute();
						if (call.isSuccessful()) {
							body = call.body();
							// Three outcomes. YN_APPLY true returns true. False with no INFO shows
							// DS_MSG at once. False with INFO returns false, and onPostExecute
							// then lists the failing items.
							if (body.YN_APPLY) {
								return true;
							} else if (body.INFO == null) {
								showAlert(body.DS_MSG, null);
							}
						} else {
							showAlert(call.errorBody().string(), null);
						}
						return false;
					}

					@Override
					protected void onPostExecute(Boolean yn_apply) {
						// Only a non-null result is handled. Success resets the screen; a refusal
						// with item details opens the detailed alert.
						if (yn_apply != null) {
							if (yn_apply) {
								UsToast.show(root, "전송이 완료되었습니다.");
								onCustomerDepartChanged();
							} else if (body != null && body.INFO != null) {
								showAlert("상품정보 에러", body.INFO.INFO);
							}
						}
					}

					// Without a row list a plain failure dialog opens. With one, a list dialog
					// shows the failing items and offers to exclude them.
					private void showAlert(String msg, UsList<Uid<String>> rowList) {
						if (rowList == null) {
							UsDlgSimple.build(root).removeNegativeButton().setTitle("전송실패").setMsg(msg).show();
						} else {
							UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
										@Override
										public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
											listView.setAdapter(adapter -> {
												adapter.addHeader(DefHeader.DS_REMARK);
											});

											for (Uid<String> uid : rowList) {
												// Only entries whose INFO contains a line break and
												// is longer than 24 characters are listed. Each
												// listed one is also highlighted in the main list,
												// matched on the hidden CD_RFIDUID cell.
												if (uid.INFO.contains("\n")) {
													if (uid.INFO.length() > 24) {
														final Row row = listView.newRow();
														row.cell(DefHeader.DS_REMARK).setText(uid.INFO);
														row.setTag(uid.CD_UID);
														row.setErrorBackgroundColor();

														final Row view = mListView.row(r -> r.cell(DefHeader.CD_RFIDUID).getText().equals(uid.CD_UID));
														if (view != null) {
															view.setErrorBackgroundColor();
														}
													}
												}
											}
											listView.notifyDataSetChanged();
                      mListView.notifyDataSetChanged();
										}
									})
									.setTitle(msg)
									.removeNegativeButton()
									.setNeutralButtonListener(R.string.btn_except, (dialog, which) -> {
										// The exclude button removes every code whose returned
										// INFO contains a line break from codes, qty and INFO.
										// Emptied products are removed through the iterator rather
										// than the list while the iteration runs.
										mProductList.forEachIterator((i, product) -> {
											for (Uid<String> uid : rowList) {
												if (uid.INFO.contains("\n") && product.containsCode(uid.CD_UID)) {
													product.getCodes().remove(uid.CD_UID);
													product.qty--;
													product.INFO.remove((Function.P1<Uid<String>, Boolean>) uid2 -> uid2.CD_UID.equals(uid.CD_UID));
												}
											}
											if (product.sizeCodes() == 0) {
												i.remove();
											}
										});
										mListView.reDraw();
									})
									.show();
						}
					}
				}
		);
	}

	@Override
	public void onCameraBarcodeScan(String barcode) {
		// Camera results go through the same path as hardware barcodes.
		onScannerBarcode(barcode);
	}

	@Override
	public void onScannerBarcode(String value) {

		// Only 32-character values are accepted, and they are passed on with the fixed tid
		// "QR_SCAN". Success beeps and clears the barcode field; everything else plays the fail
		// sound.
		if (value.length() == 32) {
			if (onScannerRfidcode(value, "QR_SCAN")) {
				ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
				mEtBarcode.setText("");
				return;
			}
		}
		ScannerHelper.playSound(SoundHelper.Type.FAIL);
	}

	//공통
	@Override
	public boolean onScannerRfidcode(String rfid) {
		// The one-argument form supplies the fixed tid "TEST_TID".
		return onScannerRfidcode(rfid, "TEST_TID");
	}

	@Override
	public boolean onScannerRfidcode(String rfid, String tid) {

		String msg = null;
		// Once a transmitted bill is loaded, scanning stops and the user is told the data can't be
		// changed.
		if (!mBtnSave.isEnabled()) {
			msg = "전송완료된 데이터는 수정할 수 없습니다.";
		}

		if (!StringUtils.isBlank(msg)) {

			ScannerHelper.Stop();
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsDlgSimple.build(root).removeNegativeButton().setTitle("알림").setMsg(msg).show();
			return false;
		}

		// Codes that are not 32 characters long, or that are already held by any product, are
		// ignored.
		if (rfid.length() != 32) {
			return false;
		}

		if (mProductList.contains(Product.Field.CODE, rfid)) {
			return false;
		}

		// Only a converted barcode starting with "88" is looked up. A null conversion or lookup
		// returns false without changing the list.
		String barcode = UsCommon.convertTo88Barcode(rfid);
		if (barcode != null && barcode.startsWith("88")) {
			JsonObject jsonObject = ProductUtil.convertBarcode(barcode);

			if (jsonObject != null) {
				Product<UsList<Uid<String>>> product = new Product<>(jsonObject);
				final Product<UsList<Uid<String>>> newProduct = product;
				// The new code joins an existing product with the same style/color/size, or starts
				// a new product with an empty INFO.
				Product<UsList<Uid<String>>> find = mProductList.find(item -> StringUtils.equals(item.style, newProduct.style)
						&& StringUtils.equals(item.color, newProduct.color)
						&& StringUtils.equals(item.size, newProduct.size));
				if (find == null) {
					product.INFO = new UsList<>();
					mProductList.add(product);
				} else {
					product = find;
				}

				product.qty++;
				product.addCode(rfid);

        Uid<String> data = new Uid<>();
        data.CD_UID = rfid;
        data.INFO = tid;
        product.INFO.add(data);

				// The result of the display call is returned to the scanner as the accept flag.
				return mListView.displayObject(product);
			}
		}

		return false;
	}

	@Override
	public boolean onScannerRfidcodeDuvetica(String rfid, String tid) {
		if (!mBtnSave.isEnabled()) {
			ScannerHelper.Stop();
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsDlgSimple.build(root).removeNegativeButton().setTitle("알림").setMsg("전송완료된 데이터는 수정할 수 없습니다.").show();
			return false;
		}

		// Length is checked by UsCommon.isDuveticaCodeLength instead of the fixed 32.
		if (!UsCommon.isDuveticaCodeLength(rfid)) {
			return false;
		}

		// Duplicates are found through the Uids in INFO, not through the code list.
		if (mProductList.contains(data -> data.INFO.contains((Function.P1<Uid<String>, Boolean>) uid -> uid.CD_UID.equals(rfid)))) {
			return false;
		}

		// Each such code becomes its own product with empty color and size and no grouping, which
		// leaves it for getConvertUidList to resolve later.
		Product<UsList<Uid<String>>> product = new Product<>(rfid, "", "");

		product.qty++;
		product.addCode(rfid);

    Uid<String> data = new Uid<>();
    data.CD_UID = rfid;
    data.INFO = tid;
    product.INFO = new UsList<>();
    product.INFO.add(data);


    mProductList.add(product);

		return mListView.displayObject(product);
	}


	/*NOT USED REGION*/
	@Override
	protected boolean saveState(JsonObject jsonObject) {
		// Returns false without writing anything into jsonObject.
		return false;
	}

	@Override
	protected void restoreState(JsonObject jsonObject) {
	}
}

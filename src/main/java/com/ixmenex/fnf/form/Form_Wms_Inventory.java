/*
 * Runs an inventory-count screen: the first barcode scanned sets the location, then RFID tag codes
 * are grouped into products and sent with the location and today's date to the WMS service.
 * Scanned products live in mBill.INFO.INFO, which the list view's product adapter is bound to.
 * Codes that must be converted first collect in mProductListTemp; the adapter's getConvertUidList
 * hands them out, and onCallbackConvertAction merges the converted style/color/size products back
 * into the bill. onCustomerDepartChanged resets the bill, lists and location, and is used by
 * clear, by a location change and after a successful save. Saving goes validate, confirm,
 * background request, then a result dialog.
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
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_wms_inventory)
public class Form_Wms_Inventory extends AbstAnnotationSubMenuFragment {

	private ProductList<String> mProductList = new ProductList<>();
	/**
	 * Filled one product per code by onScannerRfidcodeDuvetica and drained by getConvertUidList;
	 * validate refuses to save while it still holds entries and rows are shown.
	 */
	private ProductList<String> mProductListTemp = new ProductList<String>(); // 88_바코드 관리 위해 임시사용

	@ViewById(R.id.countView)
	private UsCountView mCountView;
	@ViewById(R.id.dv_work)
	private UsDateView mDvWork;
	@ViewById(R.id.et_location)
	private UsEditText mEtLocation;
	@ViewById(R.id.et_work)
	private UsEditText mEtWork;
	@ViewById(R.id.listview)
	private UsListView mListView;

	/**
	 * The object sent on save; INFO.INFO is the scanned product list, and YN_APPLY/DS_MSG hold the
	 * apply flag and message.
	 */
	private ApplyBill<Bill<ProductList<String>>> mBill = new ApplyBill<>(new Bill<>(new ProductList<String>()));

	@Override
	protected boolean saveState(JsonObject state) {
		return false;
	}

	@Override
	protected void restoreState(JsonObject state) {

	}

	@Override
	public boolean initializeScanner(boolean isStart) {

		super.initializeScanner(isStart);

		ScannerHelper.Initialize(this, getManutype().getOption(),
				ProjectManager.onScannerSettingListener().getDefaultFilter());
		ScannerHelper.SetContinousReading(true);
		ScannerHelper.SetOnlyNewTag(true);

		return true;
	}

	protected void setBottomButtons() {

		setBottomButton(R.string.btn_clear, view -> {
			// Clear and close decide by the list view's row count rather than by the bill.
			if (mListView.rows().size() == 0) {
				UsToast.show(root, R.string.msg_no_work);
				ScannerHelper.playSound(SoundHelper.Type.FAIL);
			} else {
				UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) Form_Wms_Inventory.this::onCustomerDepartChanged)
						.setMsg(R.string.msg_confirm_clear).setNegativeButton().show();
			}
		});

		setBottomButton(R.string.btn_save, v -> {
            // Saving is offered only after validate passes, and runs only once the user confirms.
            if (validate()) {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) Form_Wms_Inventory.this::save)
                        .setMsg(R.string.msg_confirm_save)
                        .setNegativeButton()
                        .show();
            }
        });

		setBottomButton(R.string.btn_close, v -> {
            if (mListView.rows().size() == 0) {
                root.replaceInitFragment();
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                        .setMsg(R.string.msg_confirm_clear).setNegativeButton()
                        .show();
            }
        });
	}

	@Override
	protected void onAfterViews(View v) {
		super.onAfterViews(v);

		setBottomButtons();

		// The work date is fixed to today and locked, so save always sends the current date text.
		mDvWork.setToday();
		mDvWork.setEnabled(false);

		mBill.YN_APPLY = false;
		mBill.DS_MSG = "";
		mEtWork.setText(R.string.common_new);
		// Pressing Enter in the location field only drops focus; the location is taken later by
		// save.
		mEtLocation.setOnKeyEnterDownListener(text -> mEtLocation.clearFocus());

		mListView.setAdapter(new UsListView.OnProductAdapterInitialize<String>((ProductList<String>) mBill.INFO.INFO, mCountView) {

			// Collects codes from the temp products, skipping codes starting with "88" and any
			// product that already has a color or size, then empties the temp list so each code is
			// handed out once. Example: one temp product with blank color and size and codes [A,
			// 88B] gives [A].
			public UsList<String> getConvertUidList() {

				UsList<String> uidList = new UsList<String>();

				for (Product<String> product : mProductListTemp) {
					for (String uid : product.getCodes()) {
						if (uid.startsWith("88") || (StringUtils.isNotBlank(product.color)
								|| StringUtils.isNotBlank(product.size))) {
							continue;
						}

						uidList.add(uid);
					}
				}

				mProductListTemp.clear();

				return uidList;
			}

			public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> products) {

				// Each converted item that has a style is matched on style, color and size. A new
				// match becomes a product holding all its codes, with qty equal to the code count.
				// An existing match gets the missing codes, and qty grows by the value
				// addCodesIfNotExists returns.
				for (final Sdcs<UsList<String>> product : products) {
					if (StringUtils.isBlank(product.CD_STYLE)) {
						continue;
					}

					Product<String> result = mBill.INFO.INFO.find((Product<String> p) -> {
						return StringUtils.equals(p.style, product.CD_STYLE)
								&& StringUtils.equals(p.color, product.CD_COLOR)
								&& StringUtils.equals(p.size, product.CD_SIZE);
					});

					if (result == null) { // 신규
						result = new Product<>(product);
						result.addCodes(product.INFO); // code 업데이트
						result.qty = product.INFO.size();
						mBill.INFO.INFO.add(result);
					} else {
						result.qty += result.addCodesIfNotExists(product.INFO);
					}
				}
			}

			public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
				return (list) -> {
					// Failed codes are removed from the bill list, and a product left with no codes
					// is dropped.
					for (String code : list) {
						Product<String> product = mBill.INFO.INFO.find(Product.Field.CODE, code);
						if (product != null) {
							product.getCodes().remove(code);
							// qty drops by one for each code removed, so it keeps tracking the
							// code count.
							product.qty--;
							if (product.getCodes().size() == 0) {
								mBill.INFO.INFO.remove(product);
							}
						}
					}
					// The list is redrawn once, after all the failed codes are processed.
					mListView.reDraw();
				};
			}

			public void displayProduct(UsListAdapter adapter, Product<String> product) {
				// The row is created once per product, but the quantity cell is rewritten on every
				// call so redraws show updated counts.
				Row row = adapter.row(product);
				if (row == null) {
					row = adapter.newRow();
					row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener()
							.displayProduct(Product.Field.PRODUCT_CODE, product));
					row.setTag(product);
				}
				row.cell(DefHeader.QTY).setIntText(product.qty);
				row.setTag(product);
			}

			@Override
			public void onInitialize(UsListAdapter adapter) {
				adapter.addHeader(DefHeader.Index).addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER))
						.addHeader(DefHeader.QTY, Properties.build().setGravity(Gravity.CENTER)).setOnRowLongClickListener(row -> {

							// A long press on a row with a nonzero quantity offers deletion. The
							// bill entries removed are those whose style+color+size string equals
							// the row's product. The row is removed directly and the adapter
							// notified. Returning true consumes the press.
							int qty = row.cell(DefHeader.QTY).getAsInt();
							if (qty != 0) {
								UsDlgSimple
										.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                                            Product tag = (Product) row.getTag();
                                            mBill.INFO.INFO.remove(
                                                    (Function.P1<Product, Boolean>) product -> StringUtils.equals(product.style + product.color + product.size,
                                                            tag.style + tag.color + tag.size));
                                            mListView.removeRow(row);
                                            mListView.notifyDataSetChanged();
                                        })
										.setMsg(R.string.msg_confirm_delete_selected_line).setNegativeButton().show();
							}

							return true; // longClick
						}).isHaveFooter(true);
			}
		});
	}

	@Override
	public void onScannerBarcode(String barcode) {
		if(StringUtils.isEmpty(mEtLocation.getText())) { // 최초 로케이션 등록
			mEtLocation.setText(barcode);
			ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
			mEtLocation.clearFocus();
		} else {
			// Codes of 27+ characters go to RFID handling. Shorter ones mean a new location: on
			// confirmation the work is wiped first, because onCustomerDepartChanged also blanks
			// the location, and then the new barcode is set.
			if (barcode.length() >= 27) { // Rfid바코드 스캔 시
				onScannerRfidcode(barcode);
			} else { // 로케이션 변경
				UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                    onCustomerDepartChanged();
                    mEtLocation.setText(barcode);
                    mEtLocation.clearFocus();
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                }).setMsg(R.string.msg_working_data_exist_confirm_search2).setNegativeButton().show();
			}
		}
	}

	@Override
	protected void onCustomerDepartChanged() {

		mListView.clear();

		mBill.YN_APPLY = false;
		mBill.DS_MSG = "";
		mBill.INFO.INFO.clear();

		mEtLocation.setText("");

		mProductListTemp.clear();
		mProductList.clear();
	}

	@Override
	public boolean onScannerRfidcode(String codes, String encodeType) {

		// The encode type is ignored; both overloads clear the location focus and share the same
		// handling.
		if (mEtLocation.isFocused()) {
			mEtLocation.clearFocus();
		}

		return onScannerRfidcode(codes);
	}

	@Override
	public boolean onScannerRfidcode(String code) {

		if (mEtLocation.isFocused()) {
			mEtLocation.clearFocus();
		}

		// Only a 32-character code whose conversion starts with "88" is accepted. A 27–31
		// character barcode routed here from onScannerBarcode therefore ends in the incorrect-code
		// toast.
		String productInfo = UsCommon.convertTo88Barcode(code);
		if (code.length() == 32 && productInfo != null && productInfo.startsWith("88")) {
			JsonObject product = ProductUtil.convertBarcode(productInfo);
			// If the 88 string cannot be turned into product data, nothing is added, yet the scan
			// still counts as handled (true) with no sound.
			if (product != null) {
				Product<String> p = new Product<String>(product);
				// Products are matched by their displayed product code, not by style, color and
				// size as in the conversion merge.
				Product<String> scannedProduct = mBill.INFO.INFO.find((Product<String> p1) -> { // 제품번호 체크
					return StringUtils.equals(ProjectManager.onScannerSettingListener()
							.displayProduct(Product.Field.PRODUCT_CODE, p1),
							ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, p));
				});

				if (scannedProduct != null) {
					// Rescanning a known tag changes nothing, though the list is still redrawn.
					if (!scannedProduct.containsCode(code)) {
						scannedProduct.addCode(code); // 이전 코드와 다른 경우만 추가
						scannedProduct.qty++;
						scannedProduct.seq = productInfo; // item 값 88로 세팅
					}

				} else { // 미등록인 경우 추가
					p.seq = productInfo; // item 값 88로 세팅
					p.addCode(code);
					p.qty++;
					mBill.INFO.INFO.add(p);
				}

				mListView.reDraw();
			}

			return true;
		} else { // 88 바코드가 아닐경우
			UsToast.show(root, R.string.msg_incorrect_code);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);

			return false;
		}
	}

	@Override
	public boolean onScannerRfidcodeDuvetica(String code, String productInfo) {
		// A code is taken only if it is new to the temp list and has a valid length; it becomes a
		// one-code, qty-1 product. The result of displayObject is returned, and false for repeats
		// or bad lengths.
		if (!mProductListTemp.contains(Product.Field.CODE, code) && UsCommon.isDuveticaCodeLength(code)) {
			if (mProductListTemp.find(Product.Field.CODE, code) == null) {
				Product<String> p = new Product<>(code, "", "");
				p.qty = 1;
				p.addCode(code);
				mProductListTemp.add(p);

				return mListView.displayObject(p);
			}
		}

		return false;
	}

	private boolean validate() {
		// Saving needs a location and at least one product, and also no unconverted temp codes
		// while rows are shown.
		if (StringUtils.isEmpty(mEtLocation.getText()) || mBill.INFO.INFO == null || mBill.INFO.INFO.size() == 0) {
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsToast.show(root, R.string.msg_no_work);
			return false;
		} else if (mListView.rows().size() != 0 && mProductListTemp.size() != 0) {
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			UsToast.show(root, R.string.msg_convert_first_and_continue);
			return false;
		}

		return true;
	}

	private void save() {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<Bill<ProductList<String>>>>() {
			@Override
			public ApplyBill<Bill<ProductList<String>>> doInBackground()
					throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

				// Date and location are copied into the bill just before sending; the location
				// also goes as the request's first argument.
				mBill.INFO.DT_BILL = mDvWork.getDateText();
				mBill.INFO.TEMP0 = mEtLocation.getText();
				Response<ApplyBill<Bill<ProductList<String>>>> result = Rest.USUNG_WMS
						.sendInventoryInquiry(mBill.INFO.TEMP0, mBill).execute();

				// The body is returned whatever the status; a null body makes onPostExecute stop
				// silently.
				return result.body();
			}

			@Override
			protected void onPostExecute(ApplyBill<Bill<ProductList<String>>> bill) {
				if (bill == null) {
					return;
				}

				// The server's message is shown first. On confirmation, a rejected bill with an
				// error list shows each product's remark (its INFO), product code and seq
				// highlighted as errors, while an applied bill resets the screen. A rejected bill
				// without a list does nothing more.
				UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                    if (!bill.YN_APPLY && bill.INFO.INFO != null) { // 재고실사 오류
                        UsDlgListView.build(root, (view, lv) -> {
                            lv.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK)
                                    .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER))
                                    .addHeader(DefHeader.CD_RFIDUID, Properties.build().setWidth(250)));

                            for (Product<String> product : bill.INFO.INFO) {
                                Row row = lv.newRow();
                                row.cell(DefHeader.DS_REMARK).setText((String) product.INFO);
                                row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener()
                                        .displayProduct(Product.Field.PRODUCT_CODE, product));
                                row.cell(DefHeader.CD_RFIDUID).setText(product.seq);
                                row.setErrorBackgroundColor();
                            }
                        }).setTitle(R.string.msg_trans_result).show();
                    } else if (bill.YN_APPLY) {
                        onCustomerDepartChanged();
                    }
                }).setMsg(bill.DS_MSG).show();
			}
		});
	}

}

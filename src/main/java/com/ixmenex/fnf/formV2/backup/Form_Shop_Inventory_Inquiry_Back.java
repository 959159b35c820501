/*
 * Looks up a scanned or typed product's stock across shops and lists one row per shop, color and
 * size. A barcode is normalized to its "88" form and checked, then a background call fetches the
 * style's color/size list and the product record. On success the call fills the header fields and
 * the color spinner and starts a stock search at once. The search sends one query built from
 * CD_STYLE and the two spinners, then refills mProductList, which the list adapter and the
 * quantity sort header also use. The color spinner's listener rebuilds the size spinner from
 * mColorSizeJArray.
 */
package com.ixmenex.fnf.formV2.backup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Shop;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.Order;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsImageButton;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Info_Url;
import com.ixmenex.fnf.webservice.model.StockSalePrice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@LayoutById(R.layout.form_shop_inventory_inquiry)
public class Form_Shop_Inventory_Inquiry_Back extends AbstAnnotationSubMenuFragment implements MenuActivity.OnCameraBarcodeScanListener {

	// region ViewById
	@ViewById(R.id.rg_type)
	UsRadioGroup mRgType;

	@ViewById(R.id.et_barcode)
	UsEditText mEtBarcode;

	@ViewById(R.id.btn_barcode)
	UsImageButton mBtnBarcode;

	@ViewById(R.id.et_productCode)
	UsEditText mEtProductCode;

	@ViewById(R.id.et_productName)
	UsEditText mEtProductName;

	@ViewById(R.id.et_unTag)
	UsEditText mEtUnTag;

	@ViewById(R.id.et_unCurrent)
	UsEditText mEtUnCurrent;

	@ViewById(R.id.spn_color)
	UsSpinner mSpnColor;

	@ViewById(R.id.spn_size)
	UsSpinner mSpnSize;

	@ViewById(R.id.listView)
	UsListView mListView;
	// endregion

	ProductList<Scs<Info_Shop_Stock_Qty>> mProductList = new ProductList<>();
	/**
	 * Replaced on each scan by the background call. Each element carries CD_COLOR and CD_SIZE, and
	 * the first also supplies CD_STYLE, DS_STYLE and UN_TAG. It stays null until the first scan,
	 * and while it is null the color listener reads SCSs instead.
	 */
	JsonArray mColorSizeJArray;
	/**
	 * Cleared before each scan request and set from the first color/size element only on success.
	 * searchStock copies it into the query.
	 */
	private String CD_STYLE;
	/**
	 * Read only by the color listener, as its source of size codes when mColorSizeJArray is null.
	 */
	List<Scs<Info_Url>> SCSs;

	@Override
	protected void onAfterViews(View view) {

		// Clear reuses the same reset as a customer/department change.
		setBottomButton(R.string.btn_clear, v -> onCustomerDepartChanged());

		setBottomButton(R.string.btn_search, v -> searchStock());

		setBottomButton(R.string.btn_close, v -> root.replaceInitFragment());


		// Switching between own and other shops empties the results, because they were fetched for
		// the previous scope; the search has to be run again.
		mRgType.setOnCheckedChangeListener((group, checkedId) -> {
			mListView.clear();
			mProductList.clear();
		});


		mEtBarcode.setOnKeyEnterDownListener(this::onScannerBarcode);

		mBtnBarcode.setOnClickListener(v -> root.requestBarcodeCameraScan());

		// Each color change rebuilds the size list: first an "All" entry with a null code, then
		// each distinct size seen for that color. For example, elements (BK,90), (BK,95) and
		// (WH,90) give All, 90, 95 when BK is chosen.
		mSpnColor.setOnSpinnerListener(cds -> {
					if (cds == null) return;
					mSpnSize.clear();

					mSpnSize.add(new CDS(null, getString(R.string.common_all)));

					if (mColorSizeJArray != null) {
						for (JsonElement jsonElement : mColorSizeJArray) {
							if (Objects.equals(cds.getCode(), Rest.getString(jsonElement, "CD_COLOR"))) {
								if (!mSpnSize.contains(CDS.Type.CODE, Rest.getString(jsonElement, "CD_SIZE")))
									mSpnSize.add(new CDS(Rest.getString(jsonElement, "CD_SIZE"), Rest.getString(jsonElement, "CD_SIZE")));
							}
						}
					} else {
						for (Scs<Info_Url> scs : SCSs) {
							if (!mSpnSize.contains(CDS.Type.CODE, scs.CD_SIZE)) {
								mSpnSize.add(new CDS(scs.CD_SIZE, scs.CD_SIZE));
							}
						}
					}

					// Selecting entry 0, the "All" option, leaves size unfiltered for the next
					// search.
					mSpnSize.set(0);
				}
		);

		UsListView.OnProductAdapterInitialize adapterInitialize = new UsListView.OnProductAdapterInitialize<Scs<Info_Shop_Stock_Qty>>(mProductList) {
			@Override
			public void onInitialize(UsListAdapter adapter) {
				adapter.addHeader(DefHeader.CD_COLOR, Properties.build().setWidth(40))
						.addHeader(DefHeader.CD_SIZE)
						.addHeader(DefHeader.QT_STOCK, Properties.build()
								.setWidth(65)
								.setHeaderClickListener(R.drawable.vector_sort, new Properties.OnHeaderClickListener() {

									// Kept per listener and starting at DESC, so successive clicks
									// alternate between the two directions.
									Order order = Order.DESC;

									@Override
									public void onHeaderClick(Context context, UsListView listView) {

										Collections.sort(mProductList, (lh, rh) -> {
											int result = 0;

											// When exactly one quantity is zero, the base order
											// puts the zero last; otherwise quantities ascend.
											// DESC negates the whole result. Example [3,0,7]: the
											// first click gives [0,7,3] and the second gives
											// [3,7,0].
											if (lh.INFO.INFO.QTY == 0 && rh.INFO.INFO.QTY != 0 || lh.INFO.INFO.QTY != 0 && rh.INFO.INFO.QTY == 0) {
												result = Integer.compare(lh.INFO.INFO.QTY, rh.INFO.INFO.QTY) * -1;
											} else if (lh.INFO.INFO.QTY != rh.INFO.INFO.QTY) {
												result = Integer.compare(lh.INFO.INFO.QTY, rh.INFO.INFO.QTY);
											}

											if (order == Order.DESC) {
												result *= -1;
											}
											return result;
										});

										// The flip comes after sorting, so the next click uses the
										// other direction.
										order = order == Order.DESC ? Order.ASC : Order.DESC;

										// The sort only reorders mProductList, so the rows must be
										// redrawn to show it.
										mListView.reDraw();
									}
								}))
						.addHeader(DefHeader.DS_SHOP, Properties.build().setWidth(150))
						.addHeader(DefHeader.TEMP0, TextProperties.build(R.string.common_tell, 200).setGravity(Gravity.START)
								.setReplace(new TextProperties.OnReplaceListener.Telephone()))
						.setOnRowLongClickListener(row -> {
							// The number is taken from the telephone cell's text.
							Intent callIt = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + row.cell(DefHeader.TEMP0).getText()));

							// A confirmation dialog is shown only if some activity can handle the
							// dial intent; otherwise a toast tells the user the call can't be
							// made.
							if (callIt.resolveActivity(getActivity().getPackageManager()) != null) {
								UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
									root.startActivity(callIt);
								})
										.setMsg(R.string.msg_confirm_call_at, row.cell(DefHeader.DS_SHOP).getText() + "(" + new TextProperties.OnReplaceListener.Telephone().replace(row.cell(DefHeader.TEMP0).getText()) + ")")
										.setPositiveButtonListener(R.string.btn_call)
										.setNegativeButton()
										.show();
							} else {
								UsToast.show(root, R.string.msg_cant_call);
							}
							// Returning true consumes the long click.
							return true;
						});

			}

			@Override
			public void displayProduct(UsListAdapter adapter, Product<Scs<Info_Shop_Stock_Qty>> product) {
				// A row is created only for a product that has none yet, so displaying the same
				// product again neither duplicates nor refreshes its row.
				Row row = adapter.row(product);
				if (row == null) {
					row = adapter.newRow();

					row.cell(DefHeader.CD_COLOR).setText(product.INFO.CD_COLOR);
					row.cell(DefHeader.CD_SIZE).setText(product.INFO.CD_SIZE);
					row.cell(DefHeader.QT_STOCK).setIntText(product.INFO.INFO.QTY);
					row.cell(DefHeader.DS_SHOP).setText(product.INFO.INFO.DS_SHOP);
					row.cell(DefHeader.TEMP0).setText(product.INFO.INFO.DS_TELL);
					row.cell(DefHeader.TEMP0).setColor(Color.BLUE);
					row.setTag(product);
				}
			}

			@Override
			public UsList<String> getConvertUidList() {
				return null;
			}

			@Override
			public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> skcs) {

			}
		};

		mListView.setAdapter(adapterInitialize);
	}

	@Override
	public boolean initializeScanner(boolean init) {
		super.initializeScanner(init);

		// Scanning uses continuous reading, and only new tags are reported.
		ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
		ScannerHelper.SetContinousReading(true);
		ScannerHelper.SetOnlyNewTag(true);  // 연속 실행 관련.
		return true;
	}

	@Override
	protected void onCustomerDepartChanged() {
		// Only the inputs, spinners and displayed rows are reset; mProductList and CD_STYLE keep
		// their values until the next scan or search.
		mEtBarcode.setText("");
		mEtProductCode.setText("");
		mEtProductName.setText("");
		mEtUnTag.setText("");
		mEtUnCurrent.setText("");
		mSpnColor.clear();
		mSpnSize.clear();
		mListView.clear();
	}

	@Override
	protected void restoreState(JsonObject savedInstanceState) {

	}

	@Override
	protected boolean saveState(JsonObject outState) {
		// Nothing is saved, matching the empty restoreState.
		return false;
	}

	@Override
	public void onCameraBarcodeScan(String value) {
		// Camera scans take the same validation and lookup path as hardware scans and the Enter
		// key.
		onScannerBarcode(value);
	}

	private void searchStock() {
		// Color and size come from the spinners' codes, so an "All" selection sends a null code.
		// The query list holds only this one product until the callback replaces it.
		Scs<Info_Shop_Stock_Qty> scs = new Scs<>();
		scs.CD_STYLE = CD_STYLE;
		scs.CD_COLOR = mSpnColor.getSelectedBy(CDS.Type.CODE);
		scs.CD_SIZE = mSpnSize.getSelectedBy(CDS.Type.CODE);

		Product<Scs<Info_Shop_Stock_Qty>> product = new Product<>(scs);

		mListView.clear();
		mProductList.clear();
		mProductList.add(product);
		// The flag is true when the own-shop radio button is checked.
		UsCommon.searchStockBack(root, mProductList, mRgType.getCheckedId() == R.id.rb_type_own, shops -> {
			mProductList.clear();
			// The current price comes from the first shop's first entry, formatted with grouping
			// separators; for example, 129000 shows as "129,000".
			mEtUnCurrent.setText(String.format("%,d", shops.get(0).INFO.get(0).INFO.INFO.UN_PRICE));

			for (Shop<UsList<Scs<Apply<StockSalePrice>>>> shop : shops) {
				for (Scs<Apply<StockSalePrice>> scss : shop.INFO) {
					// Each shop entry becomes its own product, rebuilt into Info_Shop_Stock_Qty so
					// that the adapter and the sort can read QTY, DS_SHOP and DS_TELL.
					Product<Scs<Info_Shop_Stock_Qty>> product1 = new Product(scss);
					product1.INFO = new Scs<>();

					product1.INFO.CD_COLOR = scss.CD_COLOR;
					product1.INFO.CD_STYLE = scss.CD_STYLE;
					product1.INFO.CD_SIZE = scss.CD_SIZE;
					product1.INFO.INFO = new Info_Shop_Stock_Qty();
					product1.INFO.INFO.QTY = scss.INFO.INFO.QT_STOCK;
					product1.INFO.INFO.DS_SHOP = shop.DS_SHOP;	// 판매처 명.
					product1.INFO.INFO.DS_TELL = shop.DS_TELL;	// 판매처 전화번호.

					mProductList.add(product1);
					mListView.displayObject(product1);
				}
			}
		});
	}

	@Override
	public void onScannerBarcode(String barcode) {
		// Data Setting
		String productBarcode = barcode;
		Product<JsonObject> product;

		// A 32-character code is converted first; any other length is checked as it is, and the
		// value must then start with "88".
		if (productBarcode.length() == 32) {
			productBarcode = UsCommon.convertTo88Barcode(productBarcode);
		}

		// Validation
		if (productBarcode != null && productBarcode.startsWith("88")) {

			JsonObject jProduct = ProductUtil.convertBarcode(productBarcode);

			// A barcode that ProductUtil can't convert returns without a toast or a sound.
			if (jProduct != null) {
				product = new Product<>(jProduct);
			} else {
				return;
			}
		} else {
			// Anything that does not pass the "88" check gets an error toast and the fail sound.
			UsToast.show(root, R.string.msg_incorrect_code);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			return;
		}

		// api 호출
		String barcode88 = productBarcode;
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
			JsonElement jsonElement;

			@Override
			protected void onPreExecute() {
				// Clearing the style here means a failed lookup can't leave a previous product's
				// style behind for a later search.
				mEtBarcode.setText("");
				CD_STYLE = null;
			}

			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				// Both queries use the converted barcode. The color/size list alone decides
				// success, and an empty list reports failure.
				mColorSizeJArray = DefStaticQueryService.CMN.getAllStyleColorSize(barcode88).execute();

				jsonElement = DefStaticQueryService.CMN.getProductByBarcode(barcode88).execute();

				return mColorSizeJArray.size() != 0;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A null result skips both the sound and every field update.
				if (result != null) {
					ScannerHelper.playSound(result ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);

					if (result) {
						mSpnColor.clear();
						mSpnSize.clear();

						// The first color/size element supplies the style, name and tag price,
						// while the product code shows the barcode record's style, color and size
						// joined by hyphens, such as "AB123-BK-95".
						JsonObject jObjStyle = mColorSizeJArray.get(0).getAsJsonObject();

						JsonObject jObjProduct = jsonElement.getAsJsonObject();

						CD_STYLE = Rest.getString(jObjStyle, "CD_STYLE");
						mEtProductCode.setText(Rest.getString(jObjProduct, "CD_STYLE") + "-" + Rest.getString(jObjProduct, "CD_COLOR") + "-" + Rest.getString(jObjProduct, "CD_SIZE"));
						mEtProductName.setText(Rest.getString(jObjStyle, "DS_STYLE"));
						// The tag price is formatted with grouping separators, like the current
						// price.
						mEtUnTag.setText(String.format("%,d", Rest.getInt(jObjStyle, "UN_TAG")));

						// The color list starts with "All" (null code), followed by each distinct
						// color in the array.
						mSpnColor.add(new CDS(null, getString(R.string.common_all)));

						for (JsonElement jsonElement : mColorSizeJArray) {
							if (!mSpnColor.contains(CDS.Type.CODE, Rest.getString(jsonElement, "CD_COLOR"))) {
								mSpnColor.add(new CDS(Rest.getString(jsonElement, "CD_COLOR"), Rest.getString(jsonElement, "CD_COLOR")));
							}
						}

						mSpnColor.set(0);

						// The search runs immediately with the freshly filled spinners and the new
						// CD_STYLE.
						searchStock();
					} else {
						// The message shows the barcode as it was received, not the converted
						// form.
						UsToast.show(root, R.string.msg_is_not_product_barcode, barcode);
					}
				}
			}
		});
	}
}

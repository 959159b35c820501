/*
 * Drives a screen that sends stock to a receiving shop, in one of two work types. In ORDER, the
 * user loads existing orders from the server and scans goods against their target quantities. In
 * NORMAL, the user picks a receiving shop and the scanned goods form new bills. mSelectedOrders is
 * the shared working set: bills hold products, products hold scanned codes, and the main list
 * draws one row per product from it through displayObject. Barcode and RFID scans are checked,
 * turned into product identities and merged into that set, while one RFID format waits in
 * mTempOrdersForDuvetica until the list adapter converts it. Save sends the unsent bills, delete
 * cancels sent ones, and each result dialog then prunes or resets the working set.
 */
package com.ixmenex.fnf.form;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgModify;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.CDSList;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Customer;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.RTBill;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Shop;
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
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.StockSalePrice;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_shop_rt_mst)
public class Form_Shop_RT_Delivery extends AbstAnnotationSubMenuFragment {

	@ViewById(R.id.listView)	    private UsListView 	mListView;
	@ViewById(R.id.countView)       private UsCountView 	mCountView;
	@ViewById(R.id.et_barcode)    		private UsEditText  mEtBarcode;
	@ViewById(R.id.spn_workType)        private UsSpinner   mSpnWorkType;
	@ViewById(R.id.dv_work)        		private UsDateView	mdvWork; 					//Date
	@ViewById(R.id.et_tShop)            private UsEditText  mEtToShop;							//수령매장
	@ViewById(R.id.et_order)            private UsEditText  mEtOrder;							//작업번호
	@ViewById(R.id.dt_order)            private UsDateView  mDvOrder;
	@ViewById(R.id.chk_customerDelivery)private CheckBox    mChkCustomerDelivery;				//고객출고여부
	/**
	 * Working set of bills. The main list adapter is built over it, and every row, count, save
	 * request and delete request is derived from it. Bills with YN_TRANS "Y" are already recorded
	 * on the server; "N" bills are still local.
	 */
	private UsList<RTBill<UsList<Uid<String>>>> mSelectedOrders	= new UsList<>();
	/**
	 * Bills made from raw RFID codes that still need conversion to style, color and size. While it
	 * is non-empty, stock check, save and row long-clicks are refused with
	 * msg_convert_first_and_continue. getConvertUidList empties it.
	 */
	private UsList<RTBill<UsList<Uid<String>>>> mTempOrdersForDuvetica = new UsList<>();
	private ProductList<String> mProductList = new ProductList<>();
	/**
	 * Receiving-shop choices, fetched on the first shop dialog and reused afterwards for
	 * filtering. It stays null until a fetch succeeds.
	 */
	private CDSList mShopList;

	/**
	 * Resets the whole work: data, list rows, both dates to today, the customer-delivery box and
	 * the three text fields. It is used by the clear button, by every work-type change, and after
	 * a save or delete that leaves nothing to do.
	 */
	@Override
	protected void onCustomerDepartChanged() {
		mProductList.clear();
		mListView.clear();
        mSelectedOrders.clear();
		mTempOrdersForDuvetica.clear();
        mdvWork.setToday();
        mDvOrder.setToday();
		mChkCustomerDelivery.setChecked(false);
        mEtToShop.setText("");
        mEtOrder.setText("");
        mEtBarcode.setText("");
		
		ScannerHelper.Clear();
	}

	/**
	 * Turns on continuous reading and the only-new-tag option after the base scanner setup. The
	 * RFID handlers below still check containsCode themselves before adding a code to a product.
	 */
	@Override
	public boolean initializeScanner(boolean isCallApplyOption) {
		super.initializeScanner(isCallApplyOption);
		ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
		ScannerHelper.SetContinousReading(true);
		ScannerHelper.SetOnlyNewTag(true);
		return true;
	}


	private void setBottomButtons()  {
			// Clear warns with a fail sound when there is nothing to clear (no rows, no shop, no
			// order). Otherwise it asks before calling onCustomerDepartChanged.
			setBottomButton(R.string.btn_clear, v->{
									if (mListView.rows().size() == 0 && StringUtils.isEmpty(mEtToShop.getText()) && StringUtils.isEmpty(mEtOrder.getText())) {
										UsToast.show(root, R.string.msg_no_work);
										ScannerHelper.playSound(SoundHelper.Type.FAIL);
									}else {
										UsDlgSimple.build(root, this::onCustomerDepartChanged)
												.setMsg(R.string.msg_confirm_clear).setNegativeButton().show();
									}
								}
			);
		setBottomButton(R.string.btn_check_stock, v->{
									int resid = 0;

									if(mListView.rows().size() == 0) {
										resid = R.string.msg_no_work;
									} else if (mListView.rows().size() != 0 && mTempOrdersForDuvetica.size() != 0){
										resid = R.string.msg_convert_first_and_continue;
									} else {
										checkStock();
									}

									if (resid != 0) {
										UsToast.show(root, resid);
										ScannerHelper.playSound(SoundHelper.Type.FAIL);
									}
								}
        );
		setBottomButton(R.string.btn_trans, v->{
                                    // saveValidation runs before the confirm dialog and shows its
                                    // own message when it fails, so the dialog appears only for a
                                    // sendable state.
                                    if(saveValidation()) {
										UsDlgSimple.build(root, () -> save()).setMsg(R.string.msg_confirm_trans).setNegativeButton().show();
									}
								}
        );
		setBottomButton(R.string.btn_delete, v->{
                                    if(mListView.rows().size() != 0) {
										// Here validation runs after the user confirms, inside the
										// dialog callback, so the confirm question appears even
										// when nothing is deletable.
										UsDlgSimple.build(root, () -> {
											if(deleteValidation()) delete();
										}).setMsg(R.string.msg_confirm_delete).setNegativeButton().show();
									} else {
										UsToast.show(root, R.string.msg_no_work);
										ScannerHelper.playSound(SoundHelper.Type.FAIL);
									}
                                }
        );
		setBottomButton(R.string.btn_close, v->{
                                    // Closing asks for confirmation only when rows would be lost;
                                    // an empty list closes at once.
                                    if(mListView.rows().size() != 0) {
										UsDlgSimple.build(root, () -> {
											root.replaceInitFragment();
										}).setMsg(R.string.msg_confirm_close).setNegativeButton().show();
									}else {
										root.replaceInitFragment();
									}
                                }
                        );
	}
	/**
	 * Work types. The codes equal the CDS codes held by the spinner, so isOrder and the code 1 and
	 * code 2 checks in the listeners compare against them. display is the spinner label.
	 */
	private enum ORDERS {
		NORMAL(1,"일반"), ORDER(2,"지시");
		private int code;
		private String display;
		ORDERS(int code, String display) {
			this.code = code;
			this.display = display;
		}
		public int getCode() {
			return code;
		}
		public String getDisplay() {
			return display;
		}
	}
	/**
	 * ORDER is added first, so index 0, selected at the end, is the ORDER type. On each change,
	 * the shop button is enabled only for NORMAL (1) and the order button only for ORDER (2). The
	 * work is then reset, and for ORDER the order dialog opens straight away.
	 */
	private void setSpinner() {
		mSpnWorkType.add(new CDS(ORDERS.ORDER.getCode(), ORDERS.ORDER.getDisplay()));
		mSpnWorkType.add(new CDS(ORDERS.NORMAL.getCode(), ORDERS.NORMAL.getDisplay()));
		mSpnWorkType.setDisplayType(1);
		mSpnWorkType.setOnSpinnerListener(cds -> {
			mEtToShop.setButtonEnabled(cds.getIntCode() == 1);
			mEtOrder.setButtonEnabled(cds.getIntCode() == 2);
			onCustomerDepartChanged();
			openRtOrderDialog(cds.getIntCode() == 2);
		});
		mSpnWorkType.set(0);
	}

	/**
	 * Needs a non-empty mSelectedOrders and shows the first bill's order date and shop. With one
	 * bill, the order field holds its NO_SEQ; with three bills, it holds the first NO_SEQ plus the
	 * suffix with the count 2. The shop text here is a bare code, which getToShopCode returns
	 * whole.
	 */
	private void fillViews() {
		mDvOrder.setDate(mSelectedOrders.get(0).DT_ORDER);
    	mEtToShop.setText(mSelectedOrders.get(0).CD_TSHOP);
    	mEtOrder.setText(mSelectedOrders.size() == 1 ? mSelectedOrders.get(0).NO_SEQ : mSelectedOrders.get(0).NO_SEQ + " 외 " + (mSelectedOrders.size() - 1) + "건");
	}

	/**
	 * Does nothing when active is false, so the spinner listener can call it for both types. The
	 * dialog searches orders in the chosen date range through the side button, and OK with a
	 * selected row loads that order's detail.
	 */
	private void openRtOrderDialog(boolean active) {
		if(!active) return;
		UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
			UsDateView dv;
			@Override
			public void onLayoutInflated(UsDlgListView listDlg, UsListView listView) {
				dv = listDlg.addView(UsDateView.class);
				dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
				dv.useSideButton(true);
				dv.setOnButtonClickListener(b -> {
					search(listView);
				});

				// YN_TRANS is kept in a hidden column because getOrderDetail reads its request
				// values back from these cells rather than from the row tag.
				listView.setAdapter(adapter ->
										adapter.addHeader(DefHeader.YN_TRANS, Properties.build().setVisible(false))
												.addHeader(DefHeader.DT_ORDER)
												.addHeader(DefHeader.CD_TSHOP, Properties.build().setWidth(70))
												.addHeader(DefHeader.QT_TARGET)
												.addHeader(DefHeader.QT_DELI)
												.isSelectRow(true)
				);
			}
			@Override
			public void onPositiveBtnClick(UsListView listView) {
				Row selectedRow = listView.getSelectedRow();
				if(selectedRow == null) {
					UsToast.show(root, R.string.msg_no_selected);
					ScannerHelper.playSound(SoundHelper.Type.FAIL);
				} else {
					getOrderDetail(selectedRow);
				}
			}

			private void search(UsListView listView) {
				UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill>>() {
					@Override
					protected void onPreExecute() {
						listView.clear();
					}
					@Override
					public UsList<RTBill> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
						// The range comes from the date view in range mode. The request runs in
						// UsAsync's background step, and rows are filled later in onPostExecute.
						Response<UsList<RTBill>> response = Rest.USUNG_SHOP.getRTOrders(dv.getFromDateText(), dv.getToDateText()).execute();
						if(response.isSuccessful()) {
							return response.body();
						} else {
							// A failed response shows its error here and returns null, which
							// onPostExecute ignores without a second message. An empty successful
							// reply gets the no-result toast instead.
							UsToast.showErrorBody(root, response);
						}
						return null;
					}

					@Override
					protected void onPostExecute(UsList<RTBill> result) {
						if(result != null && result.size() != 0) {
							for (RTBill rtBill : result) {
								Row row = listView.newRow();
								row.cell(DefHeader.YN_TRANS).setText(rtBill.YN_TRANS);
								row.cell(DefHeader.DT_ORDER).setText(rtBill.DT_ORDER);
								row.cell(DefHeader.CD_TSHOP).setText(rtBill.CD_TSHOP);
								row.cell(DefHeader.QT_TARGET).setIntText(rtBill.QT_REQUEST);
								row.cell(DefHeader.QT_DELI).setIntText(rtBill.QT_RT);
								row.setTag(rtBill);
							}
							listView.notifyDataSetChanged();
						} else if(result != null) {
							UsToast.show(root, R.string.msg_no_search_result);
							ScannerHelper.playSound(SoundHelper.Type.FAIL);
						}
					}
				});
			}
		}).setTitle(getString(R.string.common_list)).setNegativeButton().show();
	}

	/**
	 * Sends the selected row's shop, sent flag and order date, each trimmed. On a non-empty reply
	 * it replaces mSelectedOrders outright, so codes scanned against the previous order are
	 * dropped. The main list is then cleared and each bill is drawn again.
	 */
	private void getOrderDetail(Row row) {

		UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<UsList<Uid<String>>>>>() {
			@Override
			public UsList<RTBill<UsList<Uid<String>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				String ynTrans = row.cell(DefHeader.YN_TRANS).getText();
				String dtOrder = row.cell(DefHeader.DT_ORDER).getText();
				String cdTShop = row.cell(DefHeader.CD_TSHOP).getText();
				Response<UsList<RTBill<UsList<Uid<String>>>>> response = Rest.USUNG_SHOP.getRTOrderDetail(cdTShop.trim(), ynTrans.trim(), dtOrder.trim()).execute();
				if (response.isSuccessful()) {
					return response.body();
				} else {
					UsToast.show(root, response.errorBody().string());
				}
				return null;
			}

			@Override
			protected void onPostExecute(UsList<RTBill<UsList<Uid<String>>>> result) {
				if (result != null && result.size() != 0) {
					mSelectedOrders = result;
					fillViews();
					mListView.clear();
					for (RTBill order : mSelectedOrders) {
						mListView.displayObject(order);
					}
				}
			}
		});
	}

	/**
	 * Shop picker. The first opening fetches the shop list; later openings filter the cached
	 * mShopList by the keyword typed into the dialog's text field.
	 */
	private void openShopDialog() {
		UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
			UsEditText et;
			@Override
			public void onLayoutInflated(UsDlgListView listDlg, UsListView listView) {
				et = listDlg.addView(UsEditText.class);
				et.useSideButton(true);
				et.setOnButtonClickListener(b-> displayShops(listView, et.getText()));
				et.setTitle("매장코드/매장명");
				et.setTitleWeight(0.5f);
				listView.setAdapter(adapter ->
											adapter.addHeader(DefHeader.CD_TSHOP, Properties.build().setWidth(80))
													.addHeader(DefHeader.DS_REMARK, Properties.build().setTitleRes(R.string.header_cd_tshop).setWidth(200))
													.isSelectRow(true)
				);
				if(mShopList == null || mShopList.size() == 0) {
					getShopList(listView, "");
				} else {
					displayShops(listView, et.getText());
				}
			}

			@Override
			public void onPositiveBtnClick(UsListView listView) {
				Row r = listView.getSelectedRow();
				if(r == null) {
					UsToast.show(root, R.string.msg_no_selected);
					ScannerHelper.playSound(SoundHelper.Type.FAIL);
				} else {
					// The text is stored as "code - name", and getToShopCode later cuts at the
					// first space to get the code back. Choosing a shop reloads that shop's
					// recorded bills, asking first when current rows would be replaced.
					mEtToShop.setText(r.cell(DefHeader.CD_TSHOP).getText() + " - " + r.cell(DefHeader.DS_REMARK).getText());

					if(mListView.rows().size() != 0) {
						UsDlgSimple.build(root, () -> retrieveData()).setMsg(R.string.msg_working_data_exist_confirm_search2).setNegativeButton().show();
					} else {
						retrieveData();
					}
				}
			}

			// Fetches only while mShopList is null. Customers are requested with type "SHOP", and
			// the entry equal to DefSetting.CD_CUSTOMER is left out, so the device's own customer
			// is never offered as recipient.
			private void getShopList(UsListView listView, String keyward) {
				if(mShopList == null) {
					UsAsync.execute(root, new UsAsync.OnExecuteCallback() {
						@Override
						public Object doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
							Response<List<Customer>> response = DefRest.DEF_USUNG_COMMON.getCustomers("SHOP").execute();
							if (response.isSuccessful()) {
								mShopList = new CDSList();
								for (Customer d : response.body()) {
									if (!StringUtils.equals(d.CD_CUSTOMER, DefSetting.CD_CUSTOMER)) {
										mShopList.add(new CDS(d.CD_CUSTOMER, d.DS_CUSTOMER));
									}
								}
							} else {
								UsToast.showErrorBody(root, response);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							// mShopList stays null after a failed fetch, so nothing is drawn and
							// the next opening of the dialog tries the request again.
							if(mShopList != null) displayShops(listView, keyward);
						}
					});
				}
			}


			private void displayShops(UsListView listView, String keyward) {
				listView.clear();
				for(final CDS cds : mShopList) {
					// An empty keyword lists every shop. Otherwise a shop is listed when the
					// keyword is a case-sensitive substring of its code or its name; for example,
					// keyword "12" matches code "S123".
					if(StringUtils.isEmpty(keyward) || StringUtils.contains(cds.getCode(), keyward) || StringUtils.contains(cds.getDisplay(), keyward)) {
						Row row = listView.newRow();
						row.cell(DefHeader.CD_TSHOP).setText(cds.getCode());
						row.cell(DefHeader.DS_REMARK).setText(cds.getDisplay());
					}
				}
				listView.notifyDataSetChanged();
			}
		}).setTitle(R.string.header_cd_tshop).setNegativeButton().show();
	}

	/**
	 * Loads the bills already recorded for the chosen shop and work date, clearing the current
	 * rows and data first. An empty reply returns null, which leaves the screen empty with no
	 * message. Loaded bills are followed by a dialog telling the user to delete before reworking
	 * them.
	 */
	private void retrieveData() {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<UsList<Uid<String>>>>>() {
			@Override
			protected void onPreExecute() {
				mListView.clear();
				mSelectedOrders.clear();
			}
			@Override
			public UsList<RTBill<UsList<Uid<String>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				// DefSetting.CD_CUSTOMER is sent as the sending side, and getToShopCode strips the
				// shop name off the recipient text.
				Response<UsList<RTBill<UsList<Uid<String>>>>> response = Rest.USUNG_SHOP.getRTDetails(DefSetting.CD_CUSTOMER, getToShopCode(), mdvWork.getDateText(), "Y").execute();
				if (response.isSuccessful()) {
					if(response.body().size() != 0) {
						return response.body();
					}
				} else {
					UsToast.showErrorBody(root, response);
				}
				return null;
			}
			@Override
			protected void onPostExecute(UsList<RTBill<UsList<Uid<String>>>> result) {
				if(result != null && result.size() != 0) {
					ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
					mSelectedOrders.addAll(result);
					UsDlgSimple.build(root).setMsg(R.string.msg_delete_first_if_you_want_to_rework).removeNegativeButton().show();
					for(RTBill order : mSelectedOrders) {
						mListView.displayObject(order);
					}
				}
			}
		});
	}

	/**
	 * Routes typed input by length: 20 or 32 characters go to the RFID handler, and anything else
	 * goes to the barcode handler. A 13-character entry is therefore treated as a barcode.
	 */
	private void getProduct(String barcode) {
		if(barcode.length() != 20 && barcode.length() != 32) {
			onScannerBarcode(barcode);
		} else {
			onScannerRfidcode(barcode);
		}
	}
	@Override
	protected void onAfterViews(View v) {
		super.onAfterViews(v);
		setBottomButtons();
		setSpinner();
		mEtOrder.setOnButtonClickListener(b-> openRtOrderDialog(true));
		// Reloads only when the listener reports two different dates and a recipient shop is set.
		// When rows are present, it confirms before replacing them.
		mdvWork.setOnDateSelectedListener((type, fromDate, toDate) -> {
			if(!StringUtils.equals(fromDate, toDate) && !StringUtils.isEmpty(mEtToShop.getText())) {
				if(mListView.rows().size() != 0) {
					UsDlgSimple.build(root, this::retrieveData).setMsg(R.string.msg_working_data_exist_confirm_search2).show();
				} else {
					retrieveData();
				}
			}
		});
		mEtBarcode.setOnKeyEnterDownListener(barcode-> getProduct(barcode));
		mEtBarcode.setOnButtonClickListener((b)-> getProduct(mEtBarcode.getText()));
		mEtToShop.setOnButtonClickListener((b)-> openShopDialog());
		// The adapter is built over mSelectedOrders and redraws from that field. The overrides
		// below cover code conversion, row drawing and the long-click editing rules.
		mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<RTBill<UsList<Uid<String>>>>(mSelectedOrders) {
			 // Gathers every code held by the temporary bills, empties the temporary list, and
			 // hands the codes over for conversion. Converted results come back in
			 // onCallbackConvertAction, and failed codes come back in
			 // onFailedCodeListExceptAction.
			 @Override public UsList<String> getConvertUidList() {
			 	 UsList<String> uListBarcode = new UsList<>();

				 for (RTBill<UsList<Uid<String>>> b : mTempOrdersForDuvetica) {
					 for(Product<UsList<Uid<String>>> p : b.PRODUCTS) {
						 uListBarcode.addAll(p.getCodes());
					 }
				 }

				 mTempOrdersForDuvetica.clear();

				 return uListBarcode;
			 }

             @Override public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertedResultList) {
                 // When no bill is unsent, each converted product becomes its own new unsent RFID
                 // bill, with an empty NO_SEQ and YN_DIRECT false.
                 if(mSelectedOrders.findAll(f-> StringUtils.equals(f.YN_TRANS, "N")).size() == 0) {
                     for(Sdcs<UsList<String>> sdcs : convertedResultList) {
                         RTBill<UsList<Uid<String>>> newOrder = new RTBill<>();
                         newOrder.NO_SEQ = "";
                         newOrder.YN_RFID = true;
                         newOrder.YN_TRANS = "N";
                         newOrder.YN_DIRECT = false;
                         newOrder.PRODUCTS = new ProductList<>();
                         Product<UsList<Uid<String>>> product = new Product<>(sdcs.CD_STYLE, sdcs.CD_COLOR, sdcs.CD_SIZE);
                         product.addCodes(sdcs.INFO);
                         newOrder.PRODUCTS.add(product);
                         mSelectedOrders.add(newOrder);
                     }
                 } else {
					 for(Sdcs<UsList<String>> sdcs : convertedResultList) {
						 // Otherwise the converted product is looked up by style+color+size across
						 // all bills. If no bill holds it, NORMAL mode starts a new bill and ORDER
						 // mode skips it, because orders take only their own products. If a bill
						 // holds it, each code is added unless already present, so a repeated tag
						 // counts once.
						 RTBill<UsList<Uid<String>>> rtBill = mSelectedOrders.find(r-> r.PRODUCTS.find(Product.Field.PRODUCT_CODE, sdcs.CD_STYLE + sdcs.CD_COLOR + sdcs.CD_SIZE) != null);
                         if (rtBill == null) {
                             if (!isOrder()) {
								 RTBill<UsList<Uid<String>>> newOrder = new RTBill<>();
								 newOrder.NO_SEQ = "";
								 newOrder.YN_RFID = true;
								 newOrder.YN_TRANS = "N";
								 newOrder.YN_DIRECT = false;
								 newOrder.PRODUCTS = new ProductList<>();
								 Product<UsList<Uid<String>>> product = new Product<>(sdcs.CD_STYLE, sdcs.CD_COLOR, sdcs.CD_SIZE);
								 product.addCodes(sdcs.INFO);
								 newOrder.PRODUCTS.add(product);
								 mSelectedOrders.add(newOrder);
							 } else {
                                 continue;
                             }
						 } else {
							 Product<UsList<Uid<String>>> product = rtBill.PRODUCTS.find(Product.Field.PRODUCT_CODE, sdcs.CD_STYLE + sdcs.CD_COLOR + sdcs.CD_SIZE);
                             for(String barcode : sdcs.INFO) {
                                 if(!product.containsCode(barcode)) {
                                     product.addCode(barcode);
                                 }
                             }
                         }
                     }
                 }
             }
             // Each code that failed conversion is removed from the product holding it, and a
             // product left with no codes is removed from its bill. The list is redrawn once,
             // after all failed codes are handled.
             @Override public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                 return failedConvertCodeList -> {
					 for(String failedConvertBarcode : failedConvertCodeList) {
						 RTBill<UsList<Uid<String>>> rtBill = mSelectedOrders.find(r-> r.PRODUCTS.find(Product.Field.CODE, failedConvertBarcode) != null);
                         if(rtBill != null) {
							 Product<UsList<Uid<String>>> product = rtBill.PRODUCTS.find(Product.Field.CODE, failedConvertBarcode);
							 if(product != null) {
								 product.getCodes().remove(failedConvertBarcode);
								 if(product.getCodes().size() == 0) {
									 rtBill.PRODUCTS.remove(product);
								 }
							 }
						 }
					 }
					 mListView.reDraw();
                 };
             }

			 // After the base redraw, every bill in mSelectedOrders is drawn again, so any change
			 // to the working set shows up after reDraw.
			 @Override
			 public void onReDrawAll(UsListAdapter adapter) {
				 super.onReDrawAll(adapter);
				 for(RTBill rtBill : mSelectedOrders) {
					 mListView.displayObject(rtBill);
				 }
			 }

			 @Override
    		public void onInitialize(UsListAdapter adapter) {
				// Check stays hidden, but save still reads its "T" text. Header.YN_RFID and
				// DefHeader.YN_TRANS together choose the long-click branch below.
				adapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(175).setGravity(Gravity.CENTER))
						.addHeader(DefHeader.Check, Properties.build().setTitleRes(R.string.common_direct).setWidth(40).setGravity(Gravity.CENTER).setVisible(false))
						.addHeader(DefHeader.QT_STOCK)
						.addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.header_qt_order))
						.addHeader(DefHeader.QT_INSP)
						.addHeader(Header.YN_RFID, Properties.build().setWidth(50).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.YN_TRANS, Properties.build().setVisible(false))
						.addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_serverbill).setGravity(Gravity.CENTER))
						.setOnRowLongClickListener(row -> {
							// Long-click is refused while raw codes wait for conversion, and it is
							// ignored on rows with nothing scanned.
							if(mListView.rows().size() != 0 && mTempOrdersForDuvetica.size() != 0) {
								UsToast.show(root, R.string.msg_convert_first_and_continue);
								return true;
							}
							if(row.cell(DefHeader.QT_INSP).getAsInt() <= 0) return true;

							// ORDER mode: sent lines cannot be removed here. An unsent RFID line
							// has its codes cleared but keeps the product and its target. An
							// unsent barcode line opens the quantity editor.
							if(isOrder()) {
								if(row.cell(Header.YN_RFID).getAsBool()) {
									if(row.cell(DefHeader.YN_TRANS).getAsBool()) {
										UsDlgSimple.build(root).setMsg("지시건 삭제는 영업MD 문의").setNegativeButton().show();
									} else {
										UsDlgSimple.build(root, () -> {
											((Product<UsList<Uid<String>>>) row.getTag()).getCodes().clear();
											ScannerHelper.Clear();
											mListView.reDraw();
										}).setMsg(R.string.msg_confirm_clear_selected_line).setNegativeButton().show();
									}
								} else {
									if(row.cell(DefHeader.YN_TRANS).getAsBool()) {
										UsDlgSimple.build(root).setMsg("지시건 삭제는 영업MD 문의").setNegativeButton().show();
									} else {
										showBarcodeModifyDlg(row);
									}
								}
							} else {
								// NORMAL mode: a sent line is cancelled on the server through
								// deleteServerData, and an unsent RFID line removes its whole bill
								// from the working set. An unsent barcode line opens the quantity
								// editor. Every branch returns true, consuming the long click.
								if(row.cell(Header.YN_RFID).getAsBool()) {
									if(row.cell(DefHeader.YN_TRANS).getAsBool()) {
										UsDlgSimple.build(root, ()-> deleteServerData(row)).setMsg(R.string.msg_confim_delete_server_data).setNegativeButton().show();
										return true;
									} else {
										UsDlgSimple.build(root, ()-> {
											Product<UsList<Uid<String>>> p = (Product<UsList<Uid<String>>>) row.getTag();
											// Bills are matched by object identity with the row's
											// product tag, so only the bill holding that exact
											// product object is removed.
											mSelectedOrders.remove(r-> r.PRODUCTS.find(f-> f == p) != null);
											mListView.reDraw();
										}).setMsg(R.string.msg_confirm_delete_selected_line).setNegativeButton().show();
									}
								} else {
									if(row.cell(DefHeader.YN_TRANS).getAsBool()) {
										UsDlgSimple.build(root, ()-> deleteServerData(row)).setMsg(R.string.msg_confim_delete_server_data).setNegativeButton().show();
									} else {
										showBarcodeModifyDlg(row);
									}
								}
							}
							return true;
						})
            			.isHaveFooter(true)
						.isSelectRow(true);
    	}
		// Edits the scanned count of a barcode line by adding codes to, or removing codes from,
		// the product in the row tag; the list is redrawn afterwards.
		private void showBarcodeModifyDlg(Row row) {
			UsDlgModify.build(root, new UsDlgModify.OnModifyListener () {
				UsEditText et_qt;
				Product<UsList<Uid<String>>> pd = (Product<UsList<Uid<String>>>) row.getTag();
				@Override
				public void onInitializeModifyViews(UsDlgModify dlg, Context context) {
					dlg.newDisplayView(row, DefHeader.CD_PROD);

					// The target line is shown only if the row carries a QT_TARGET header.
					for (Map.Entry header : row.getHeaders()) {
						if(header.getKey() == DefHeader.QT_TARGET) {
							dlg.newDisplayView(row, DefHeader.QT_TARGET);
							break;
						}
					}

					et_qt = dlg.addModifyView(UsEditText.class, row, DefHeader.QT_INSP);
					et_qt.setMinMaxValue(0, Integer.MAX_VALUE);
				}

				@Override
				public void onShowingDailog(AlertDialog dlg, Button btnPositive, Button btnNeutral) {
					et_qt.setSelectAll();
					et_qt.requestFocusText();
				}

				@Override
				public void onOkButtonClick(UsDlgModify dlg) {
					// An empty entry does nothing. Zero clears the product's codes in ORDER mode,
					// keeping the ordered line, or removes the product's whole bill in NORMAL
					// mode.
					if(StringUtils.isEmpty(et_qt.getText())) return;
					int qt_inspect = Integer.parseInt(et_qt.getText());
					if(qt_inspect == 0) {
						if(isOrder())
							pd.getCodes().clear(); //이 바코드 삭제
						else
							mSelectedOrders.remove(rtBill-> rtBill.PRODUCTS.find(product -> product == pd) != null);
					} else if(qt_inspect < row.cell(DefHeader.QT_INSP).getAsInt()) { 	//현재 있는 QT_INSP 하고 변경하려는 qt_inspect 비교
						// Lowering the count removes codes from the front; from 5 to 3 removes
						// two. The loop bound re-reads the cell, but the cell keeps its old value
						// until reDraw, so exactly the difference is removed.
						for(int i = 0; i < row.cell(DefHeader.QT_INSP).getAsInt() - qt_inspect; i++) {
							pd.getCodes().remove(0);
						}
					} else {
						// Raising the count copies the first code; from 2 to 4 adds it twice. The
						// editor opens only from long-click, which requires QT_INSP above zero, so
						// a first code exists.
						for(int i = 0; i < qt_inspect - row.cell(DefHeader.QT_INSP).getAsInt(); i++) {
							String s = pd.getCodes().get(0);
							pd.addCode(s);
						}
					}
					mListView.reDraw();
				}

				@Override
				public void onNeutralButtonClick(UsDlgModify dlg) {
					UsDlgSimple.build(root, () -> {
						// Delete removes only this product from its bill, whereas a zero count in
						// NORMAL mode removes the whole bill.
						mSelectedOrders.find(rtBill -> rtBill.PRODUCTS.contains(pd)).PRODUCTS.remove(pd);
						mListView.reDraw();
					}).setMsg(R.string.msg_confim_delete).setNegativeButton().show();
				}
			}).setPositiveButtonTitle(R.string.common_modify).setNeutralButton(R.string.common_delete).show();
		}
		// Rows are keyed by product. adapter.row finds an existing row; otherwise a new row is
		// made with the fields that do not change. Stock and scanned count are refreshed on every
		// call. The row color is success for a sent bill, normal when target equals scanned, and
		// error otherwise, so target 3 with 2 codes shows as error.
		@Override
		public void displayObject(UsListAdapter adapter, RTBill<UsList<Uid<String>>> o) {
			for(Product<UsList<Uid<String>>> product : o.PRODUCTS) {
				Row row = adapter.row(product);
				if(row == null) {
					row = adapter.newRow();
					// The Check cell is editable only for TP_ORDER "3" and shows "T" for direct
					// bills. save reads the "T" back into YN_DIRECT.
					row.cell(DefHeader.Check).getProperties().setEnable(StringUtils.equals(o.TP_ORDER, "3"));
					row.cell(DefHeader.Check).setText(o.YN_DIRECT ? "T" : "");
					row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
					row.cell(DefHeader.QT_TARGET).setIntText(product.qty);
					row.cell(DefHeader.YN_TRANS).setText(o.YN_TRANS);
					row.cell(Header.YN_RFID).setText(o.YN_RFID);
					row.cell(DefHeader.CD_BILL).setText(o.CD_RTBILL);
					row.setTag(product);
				}
				// degree holds the stock text set by checkStock; the scan handlers start it at
				// "0".
				row.cell(DefHeader.QT_STOCK).setText(product.degree);
				row.cell(DefHeader.QT_INSP).setIntText(product.sizeCodes());
				if(StringUtils.equals(o.YN_TRANS, "Y"))
					row.setSuccessBackgroundColor();
				else if(row.cell(DefHeader.QT_TARGET).getAsInt() == row.cell(DefHeader.QT_INSP).getAsInt())
					row.setNormalBackgroundColor();
				else
					row.setErrorBackgroundColor();
			}
		}
		// The count view total is summed from the data in mSelectedOrders, not from the rows, so
		// it covers every code in every bill.
		@Override
		public void onDrawEnd() {
			mCountView.setInsp(mSelectedOrders.sum(s-> s.PRODUCTS.sum(Product::sizeCodes)));
		}
	});
	setScannerStatusView(mCountView); 
}

	private boolean isOrder() {
		return mSpnWorkType.getSelectedCDSIntCode() == ORDERS.ORDER.getCode();
	}
	/**
	 * Returns the text before the first space, so "S001 - Shop" gives "S001". Text without a space
	 * is returned whole, and empty text gives an empty code.
	 */
	private String getToShopCode() {
		String text = mEtToShop.getText();
		int idx = text.indexOf(" ");
		return idx < 0 ? text : text.substring(0, idx);
	}
	/**
	 * The reference code is not used; both overloads share one path.
	 */
	@Override public boolean onScannerRfidcode(String rfidcode, String refRfidCode) { return onScannerRfidcode(rfidcode); }
	/**
	 * Checks run in order, and the first failure wins: length, then recipient (NORMAL) or order
	 * (ORDER), then whether the order holds RFID bills, then whether ORDER targets are already
	 * met. A missing recipient or order stops the scanner and opens its picker.
	 */
	@Override public boolean onScannerRfidcode(String rfidcode) {
		int resId = 0;
		if(!( rfidcode.length() == 32 || rfidcode.length() == 20)) {
			resId = R.string.msg_incorrect_code;
		} else {
			if(!isOrder() && StringUtils.isEmpty(mEtToShop.getText())) {
				resId = R.string.msg_plz_enter_receipient;
				ScannerHelper.Stop();
				mEtToShop.performButtonClick();
			} else if(isOrder() && StringUtils.isEmpty(mEtOrder.getText())) {
				resId = R.string.msg_select_order_first;
				ScannerHelper.Stop();
				mEtOrder.performButtonClick();
			} else if(isOrder() && mSelectedOrders.size() != 0 && mSelectedOrders.findAll(findOrder-> findOrder.YN_RFID).size() == 0) {
				resId = R.string.msg_order_is_not_rfid;
			} else if(isOrder()
								&& mListView.rows().sum(sumTarget-> sumTarget.cell(DefHeader.QT_TARGET).getAsInt())
									== mListView.rows().sum(sumInsp-> sumInsp.cell(DefHeader.QT_INSP).getAsInt())) {
				resId = R.string.msg_satisfy_target_quantities;
			} else {
				String bcWithout24Header;
				// A 20-character tag is split into its first 13 characters and the remaining 7,
				// which UsCommon.convertRfidBarcode combines. A 32-character tag is used
				// unchanged. bc88 is always converted from the original tag.
				if(rfidcode.length() == 20) {
					String rfidNoBarCode = rfidcode.substring(0, 13);
					String comp = rfidcode.substring(13);
					String bcFrom13 = UsCommon.convertRfidBarcode(rfidNoBarCode, comp);
					bcWithout24Header = bcFrom13;
				} else {
					bcWithout24Header = rfidcode;
				}
				String bc88 = UsCommon.convertTo88Barcode(rfidcode);

				if(bcWithout24Header.length() == 24) {
					// 24자리 코드는 서버에서 UID를 조회한 뒤 처리
					String converted = bcWithout24Header;
					// The lookup runs asynchronously, so this method returns true at once. Any
					// error is shown later from onPostExecute, with the same toast, fail sound and
					// scanner stop.
					UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {
						@Override 			public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
							Response<String> res = Rest.USUNG_SHOP.getRfidUid(converted).execute();
							if(res.isSuccessful()) return res.body();
							else UsToast.showErrorBody(root, res);
							return "";
						}
						@Override protected void onPostExecute(String result) {
							final String convedBc88 = UsCommon.convertTo88Barcode(result);
							int retResult;
							// The server result is accepted only when it is 32 characters long and
							// its converted form starts with "88". It then takes the same ORDER
							// and NORMAL routing as a direct 32-character tag.
							if (convedBc88 != null && result.length() == 32 && convedBc88.startsWith("88")) {
								if(mSpnWorkType.getSelectedCDS().getIntCode() == 2) {
									if (mSelectedOrders == null || mSelectedOrders.size() == 0) {
										openRtOrderDialog(true);
										retResult = R.string.msg_select_order_first;
									} else {
										retResult = displayObjectRFID(result, convedBc88, mSpnWorkType.getSelectedCDS().getIntCode() == 1 ? ORDERS.NORMAL : ORDERS.ORDER);
									}
                                } else {
									retResult = displayObjectRFID(result, convedBc88, mSpnWorkType.getSelectedCDS().getIntCode() == 1 ? ORDERS.NORMAL : ORDERS.ORDER);
                                }
							} else {
								retResult = R.string.msg_incorrect_code;
							}
							if(retResult != 0) {
								UsToast.show(root, retResult);
								ScannerHelper.playSound(SoundHelper.Type.FAIL);
								ScannerHelper.Stop();
							}
						}
					});
				} else if(bc88 != null && bcWithout24Header.length() == 32 && bc88.startsWith("88")) {
                    if(mSpnWorkType.getSelectedCDS().getIntCode() == 2) {
                        if (mSelectedOrders == null || mSelectedOrders.size() == 0) {
                            openRtOrderDialog(true); //주문번호 모를때 주문처 번호를 먼저지정해야한다.
                            resId = R.string.msg_select_order_first;
                        } else {
							resId = displayObjectRFID(bcWithout24Header, bc88, mSpnWorkType.getSelectedCDS().getIntCode() == 1 ? ORDERS.NORMAL : ORDERS.ORDER);
                        }
                    } else {
						resId = displayObjectRFID(bcWithout24Header, bc88, mSpnWorkType.getSelectedCDS().getIntCode() == 1 ? ORDERS.NORMAL : ORDERS.ORDER);
                    }

				} else {
					resId = R.string.msg_incorrect_code;
				}
			}
		}
		if(resId != 0) {
			UsToast.show(root, resId);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			ScannerHelper.Stop();
		}
		// True means the tag was accepted or handed to the asynchronous lookup.
		return resId != 0 ? false : true;
	}

    /**
     * rfidcode is the tag added as a code, and barcode identifies the product. The method also
     * returns 0 when ORDER mode ignores the tag; only an unknown product gives an error id.
     */
    private int displayObjectRFID(String rfidcode, String barcode, ORDERS ORDER) {
		JsonObject jsonProduct = ProductUtil.convertBarcode(barcode);
		if(jsonProduct == null || jsonProduct.isJsonNull()) return R.string.msg_invalidate_barcode;

		Product product = new Product<>(jsonProduct);
		product.dm_read = System.currentTimeMillis();
        product.degree = "0";
		// A tag already in an unsent bill is ignored. Otherwise there must be an unsent RFID bill
		// with a product lacking the tag, and then unsent bills holding this product whose
		// bill-wide qty total differs from their code total. The first such bill whose product
		// lacks the tag takes it. Because totals are bill-wide, qty 2+3 with codes 2+1 still
		// accepts a tag for the product already at 2 of 2.
		if(ORDER == ORDERS.ORDER) {
			if (mSelectedOrders.findAll(sameOrderNo -> StringUtils.equals(sameOrderNo.YN_TRANS, "N") && sameOrderNo.PRODUCTS.find(r -> r.containsCode(rfidcode)) != null).size() == 0) {
				UsList<RTBill<UsList<Uid<String>>>> findOrder = mSelectedOrders.findAll(r -> r.YN_RFID && StringUtils.equals(r.YN_TRANS, "N") && r.PRODUCTS.find(p -> !p.containsCode(rfidcode)) != null);
				if (findOrder == null || findOrder.size() == 0) return 0;

				findOrder = mSelectedOrders.findAll(r -> StringUtils.equals(r.YN_TRANS, "N") && r.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE))) != null);
				if (findOrder.size() == 0) return 0;
				findOrder = findOrder.findAll(r -> StringUtils.equals(r.YN_TRANS, "N") && r.PRODUCTS.sum(p -> p.qty) != r.PRODUCTS.sum(Product::sizeCodes));
				for (RTBill<UsList<Uid<String>>> order : findOrder) {
					Product<UsList<Uid<String>>> foundProduct = order.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE)));
					if (foundProduct.containsCode(rfidcode)) continue;
					foundProduct.addCode(rfidcode);
					mListView.displayObject(order);
					break;
				}
			}
		} else {
			// NORMAL mode: with no bills, a new list is started holding one direct RFID bill.
			// Otherwise the tag joins the unsent bill that has this product, or a new direct bill,
			// and is skipped if the product already holds it.
			if(mSelectedOrders == null || mSelectedOrders.size() == 0) {
				RTBill<UsList<Uid<String>>> rtbill;
				mSelectedOrders = new UsList<>();
				rtbill = new RTBill<>();
				product.addCode(rfidcode);
				rtbill.PRODUCTS.add(product);
				rtbill.YN_RFID = true;
				rtbill.YN_TRANS = "N";
				rtbill.YN_DIRECT = true;
				mSelectedOrders.add(rtbill);
				mListView.displayObject(rtbill);
			} else {
				RTBill<UsList<Uid<String>>> rtbill = mSelectedOrders.find(r-> StringUtils.equals(r.YN_TRANS, "N") && r.PRODUCTS.find(p-> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE))) != null);

				if(rtbill == null) {
					rtbill = new RTBill<>();
					product.addCode(rfidcode);
					rtbill.PRODUCTS.add(product);
					rtbill.YN_RFID = true;
					rtbill.YN_TRANS = "N";
					rtbill.YN_DIRECT = true;
					mSelectedOrders.add(rtbill);
				} else {
					Product<UsList<Uid<String>>> code = rtbill.PRODUCTS.find(p-> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE)));
					if(!code.containsCode(rfidcode)) {
						code.addCode(rfidcode);
					}
				}
				mListView.displayObject(rtbill);
			}
		}
		return 0;
	}
	/**
	 * Unlike the RFID path, the same barcode can be added many times; each scan counts one piece.
	 */
	private int displayObjectBarcode(String barcode, ORDERS orders) {
		JsonObject jsonProduct = ProductUtil.convertBarcode(barcode);
		if(jsonProduct == null || jsonProduct.isJsonNull()) return R.string.msg_invalidate_barcode;
		 
		Product product = new Product<>(jsonProduct);
        product.degree = "0";
		if(orders == ORDERS.ORDER) {
			// In ORDER mode, a barcode whose product is on no bill is ignored with no error. One
			// scan adds one code to the first unsent non-RFID bill of that product that is still
			// under its qty.
			if(mSelectedOrders.findAll(f-> f.PRODUCTS.find(r-> StringUtils.equals(r.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE))) != null).size() == 0) {
            	return 0;
            }
			UsList<RTBill<UsList<Uid<String>>>> findOrder = mSelectedOrders.findAll(findOrderNotTrans-> StringUtils.equals(findOrderNotTrans.YN_TRANS, "N") &&
											findOrderNotTrans.PRODUCTS.find(fff-> StringUtils.equals(fff.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE))) != null).findAll(ff->!ff.YN_RFID);

            // When every candidate is already full, nothing is added, yet 0 is still returned, so
            // onScannerBarcode plays the success beep.
            for(RTBill<UsList<Uid<String>>> order : findOrder) {
                Product<UsList<Uid<String>>> foundOrder = order.PRODUCTS.find(r-> StringUtils.equals(r.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE)));

                if(foundOrder == null) continue;
                if(foundOrder.qty != foundOrder.sizeCodes()) {
					foundOrder.addCode(barcode);
                    mListView.displayObject(order);
                    mListView.notifyDataSetChanged();
                    break;
                }
            }
        } else {
			// NORMAL mode: the barcode joins the unsent bill that already holds its product, or
			// starts a new direct, non-RFID bill. There is no duplicate check, so scanning the
			// same barcode three times gives QT_INSP 3.
			RTBill<UsList<Uid<String>>> rtBill = mSelectedOrders.find(foundBill -> StringUtils.equals(foundBill.YN_TRANS, "N") && foundBill.PRODUCTS.find(f -> StringUtils.equals(f.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE))) != null);

			if (rtBill == null) {
				rtBill = new RTBill<>();
				rtBill.NO_SEQ = "";
				rtBill.YN_RFID = false;
				rtBill.YN_TRANS = "N";
				rtBill.YN_DIRECT = true;
				rtBill.PRODUCTS.add(product);
				product.addCode(barcode);
				mSelectedOrders.add(rtBill);
			} else {
				Product<UsList<Uid<String>>> find = rtBill.PRODUCTS.find(r -> StringUtils.equals(r.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE)));
				find.addCode(barcode);
			}
			mListView.displayObject(rtBill);
        }
		return 0;
	}

	/**
	 * Codes of 20 or 32 characters go to the RFID handler unless CD_DEPART is "V". With "V", codes
	 * that pass UsCommon's length check go to the handler that parks raw codes for conversion.
	 */
	@Override public void onScannerBarcode(String barcode) {
		if((barcode.length() == 32 || barcode.length() == 20) && !StringUtils.equals(DefSetting.CD_DEPART, "V")) {
			onScannerRfidcode(barcode);
			return;
		} else if(StringUtils.equals(DefSetting.CD_DEPART, "V")) {
			if (UsCommon.isDuveticaCodeLength(barcode)) {
				onScannerRfidcodeDuvetica(barcode, "");
				return;
			}
		}

        // Checks then run in order, and the first failure wins: recipient set (fillViews fills it
        // in ORDER mode too), orders loaded in ORDER mode, at least one non-RFID bill in ORDER
        // mode, and the barcode not belonging to an RFID product. A failure shows a toast, and
        // either a fail or a beep sound always plays.
        int resId = 0;
		if(StringUtils.isEmpty(mEtToShop.getText())) {
			resId = R.string.msg_plz_enter_receipient;
			mEtToShop.performButtonClick();
		} else if(isOrder() && (mSelectedOrders == null || mSelectedOrders.size() == 0)) {
			resId = R.string.msg_select_order_first;
			openRtOrderDialog(true);
		} else if(isOrder() && mSelectedOrders.size() != 0 && mSelectedOrders.findAll(a-> !a.YN_RFID).size() == 0) {
			resId = R.string.msg_order_is_not_barcode;
		} else if(ProductUtil.isBarcodeRFIDProduct(barcode)) {
			resId = R.string.msg_barcode_you_scanned_is_rfid_product_try_scan_QR_code_or_read_rfid;
		}

		if(resId == 0) resId = displayObjectBarcode(barcode, mSpnWorkType.getSelectedCDS().getIntCode() == 1 ? ORDERS.NORMAL :  ORDERS.ORDER);

		if(resId != 0) {
			UsToast.show(root, resId);
		}
		ScannerHelper.playSound(resId != 0 ? SoundHelper.Type.FAIL : SoundHelper.Type.BEEP_BARCODE);
	}

	/**
	 * Runs the same checks as onScannerRfidcode, but a valid code is not converted here. Instead
	 * it is parked in the temporary list as a product whose style holds the raw code, inside its
	 * own unsent RFID bill, and drawn. A code already parked is ignored, and conversion happens
	 * later through getConvertUidList.
	 */
	@Override
	public boolean onScannerRfidcodeDuvetica(String rfcode, String dsRemark) {

		int retResult = 0;

		if(!UsCommon.isDuveticaCodeLength(rfcode)) {
			retResult = R.string.msg_incorrect_code;
		} else if(!isOrder() && StringUtils.isEmpty(mEtToShop.getText())) {
			retResult = R.string.msg_plz_enter_receipient;
			ScannerHelper.Stop();
			mEtToShop.performButtonClick();
		} else if(isOrder() && StringUtils.isEmpty(mEtOrder.getText())) {
			retResult = R.string.msg_select_order_first;
			ScannerHelper.Stop();
			mEtOrder.performButtonClick();
		} else if(isOrder() && mSelectedOrders.size() != 0 && mSelectedOrders.findAll(findOrder-> findOrder.YN_RFID).size() == 0) {
			retResult = R.string.msg_order_is_not_rfid;
		} else if(isOrder()
				&& mListView.rows().sum(sumTarget-> sumTarget.cell(DefHeader.QT_TARGET).getAsInt())
				== mListView.rows().sum(sumInsp-> sumInsp.cell(DefHeader.QT_INSP).getAsInt())) {
			retResult = R.string.msg_satisfy_target_quantities;
		} else {
			RTBill<UsList<Uid<String>>> foundRtBill = mTempOrdersForDuvetica.find(f -> f.PRODUCTS.find(Product.Field.CODE, rfcode) != null);

			if (foundRtBill == null) {
				RTBill<UsList<Uid<String>>> rtBill = new RTBill<>();

				rtBill.NO_SEQ = "";
				rtBill.YN_RFID = true;
				rtBill.YN_TRANS = "N";
				rtBill.YN_DIRECT = false;
				rtBill.PRODUCTS = new ProductList<>();
				Product<UsList<Uid<String>>> product = new Product<>(rfcode, "", "");

				product.addCode(rfcode);

				rtBill.PRODUCTS.add(product);
				mListView.displayObject(rtBill);
				mTempOrdersForDuvetica.add(rtBill);
			}
		}

		if(retResult != 0) {
			UsToast.show(root, retResult);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			ScannerHelper.Stop();
		}

		return retResult != 0 ? false : true;
	}


	/**
	 * Looks up stock for every product in the working set. For each stock line returned, the bill
	 * holding a product with the same style+color+size gets that product's degree set to the stock
	 * quantity text and is redrawn. When several shops return the same product, the last one
	 * processed sets the value.
	 */
	private void checkStock() {
		ProductList productList = new ProductList<>();
		for(RTBill<UsList<Uid<String>>> rtBill : mSelectedOrders) {
			for(Product<UsList<Uid<String>>> product : rtBill.PRODUCTS) {
				productList.add(product);
			}
		}

		UsCommon.searchStock(root, productList, true, false, p-> {
			for(Shop<UsList<Scs<Apply<StockSalePrice>>>>  shop : p) {
				for(Scs<Apply<StockSalePrice>> stock : shop.INFO) {
					RTBill<UsList<Uid<String>>> rtBill = mSelectedOrders.find(f -> f.PRODUCTS.find(p1 -> StringUtils.equals(p1.style + p1.color + p1.size, stock.CD_STYLE + stock.CD_COLOR + stock.CD_SIZE)) != null);
					if (rtBill != null) {
						Product<UsList<Uid<String>>> find = rtBill.PRODUCTS.find(p1 -> StringUtils.equals(p1.style + p1.color + p1.size, stock.CD_STYLE + stock.CD_COLOR + stock.CD_SIZE));
						find.degree = stock.INFO.INFO.QT_STOCK + "";
						mListView.displayObject(rtBill);
					}
				}
			}
		});
	}

	/**
	 * The first failure wins: no rows, raw codes pending, no scanned codes, no shop, or no codes
	 * in unsent bills. In ORDER mode, any line scanned above its target fails (target 2, scanned
	 * 3), while lines below target or at zero pass. In NORMAL mode, an unsent bill with at least
	 * one code must exist.
	 */
	private boolean saveValidation() {
		int resId = 0;
		if(mListView.rows().size() == 0) {
            resId = R.string.msg_no_work;
        } else if(mListView.rows().size() != 0 && mTempOrdersForDuvetica.size() != 0) {
			resId = R.string.msg_convert_first_and_continue;
		} else if(mSelectedOrders.sum(sum-> sum.PRODUCTS.sum(Product::sizeCodes)) == 0) {
            resId = R.string.msg_no_work;
        } else if(StringUtils.isEmpty(mEtToShop.getText())) {
            resId = R.string.msg_input_shop_recv;
			mEtToShop.performButtonClick();
        } else if(mSelectedOrders.findAll(r->StringUtils.equals(r.YN_TRANS, "N")).sum(s -> s.PRODUCTS.sum(Product::sizeCodes)) == 0) {
			resId = R.string.msg_no_work;
		} else if(isOrder()) {
            for(Row row : mListView.rows()) {
                if(row.cell(DefHeader.QT_INSP).getAsInt() == 0) continue;
                if(row.cell(DefHeader.QT_TARGET).getAsInt() < row.cell(DefHeader.QT_INSP).getAsInt()) {
                    resId = R.string.msg_qty_not_match;
                }
            }
        } else {
			// The two-part condition is true exactly when the bill holds at least one code; the
			// equal-quantity part is already covered by the second part.
			UsList<RTBill<UsList<Uid<String>>>> notTransedList = mSelectedOrders.findAll(r -> {
					//지시가 아니면서 같은 수량인 경우에도 전송
					if((r.PRODUCTS.sum(p->p.qty) == r.PRODUCTS.sum(Product::sizeCodes) && r.PRODUCTS.sum(Product::sizeCodes) > 0) || r.PRODUCTS.sum(Product::sizeCodes) > 0)
						return StringUtils.equals(r.YN_TRANS, "N");
					return false; });

			if(notTransedList == null || notTransedList.size() == 0)
                resId = R.string.msg_no_work;
        }
        
        if(resId != 0) {
            UsToast.show(root, resId);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return false;
        }
		return true;
	}

    /**
     * Sends every unsent bill with at least one code, which is the same set saveValidation looks
     * for in NORMAL mode.
     */
    private void save() {
		final UsList<RTBill<UsList<Uid<String>>>> request= mSelectedOrders.findAll(r -> {
			if((r.PRODUCTS.sum(p->p.qty) == r.PRODUCTS.sum(Product::sizeCodes) && r.PRODUCTS.sum(Product::sizeCodes) > 0) || r.PRODUCTS.sum(Product::sizeCodes) > 0)
				return StringUtils.equals(r.YN_TRANS, "N");
			return false;
		});

		// YN_DIRECT is copied from each row's Check cell to the request bill holding that row's
		// product, matched by identity.
		for(Row row : mListView.rows()) {
			Product<UsList<Uid<String>>> p = (Product<UsList<Uid<String>>>) row.getTag();
			RTBill<UsList<Uid<String>>> temp =  request.find(r-> r.PRODUCTS.find(f-> f == p) != null);
			if(temp != null) {
				temp.YN_DIRECT = StringUtils.equals(row.cell(DefHeader.Check).getText(), "T");
			}
		}
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>>() {
            @Override
            public ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				for(RTBill rtBill : request) {
					rtBill.CD_TSHOP = getToShopCode();
					rtBill.DT_WORK = mdvWork.getDateText();
					// NORMAL bills get TP_ORDER "1", and other work types leave TP_ORDER as it was
					// loaded. Bills of type "1" take the work date as their order date.
					if(mSpnWorkType.getSelectedCDSIntCode() == 1)
						rtBill.TP_ORDER = mSpnWorkType.getSelectedCDSIntCode() + "";

					if(StringUtils.equals(rtBill.TP_ORDER, "1"))
						rtBill.DT_ORDER = mdvWork.getDateText();
				}
				Response<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_SHOP.rtDeliverySend(request).execute();
				if(response.isSuccessful()) {
					return response.body();
				} else {
					UsToast.showErrorBody(root, response);
				}
                return null;
            }

            @Override
            protected void onPostExecute(ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> result) {
                // The result dialog lists one row per returned bill, and selecting a row lists
                // that bill's product remarks in the lower list.
                if(result != null) {
					UsDlgListView.build(root, (dlg, listView)-> {
						UsListView resultList = dlg.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
						resultList.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)));
						resultList.setAdapter(adapter1 -> adapter1.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
																.addHeader(DefHeader.CD_PROD));
						listView.setAdapter(adapter -> adapter
												.addHeader(DefHeader.DT_BILL, R.string.common_dt_work)
												.addHeader(DefHeader.CD_BILL, Properties.build().setGravity(Gravity.CENTER).setTitleRes(R.string.header_cd_orderbill))
												.addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
												.setOnRowSelctedChangeListener((rowOld, row) -> {
													resultList.clear();
													for(final Ds_Product<Info_Remark> dtl : ((Info_TransProducts<Ds_Product<Info_Remark>>)((RTBill)row.getTag()).INFO).PRODUCTS) {
														Row pN = resultList.newRow();
														pN.cell(DefHeader.DS_REMARK).setText(dtl.INFO.DS_REMARK);
														pN.cell(DefHeader.CD_PROD).setText(dtl.DS_PRODUCT);
													}
													resultList.notifyDataSetChanged();
												})
												.isSelectRow(true));
						int successCount = 0;
						for(RTBill<Info_TransProducts<Ds_Product<Info_Remark>>> r : result.INFO) {
								Row row = listView.newRow();
								row.cell(DefHeader.DT_BILL).setText(r.DT_WORK); 		// 일자
								row.cell(DefHeader.CD_BILL).setText(r.NO_SEQ); 			// 전표번호
								row.cell(DefHeader.DS_TRANS).setText(r.INFO.DS_REMARK.trim());
								row.setTag(r);
								// Applied bills leave the working set. In ORDER mode, that is the
								// bill with the same NO_SEQ and DT_ORDER; in NORMAL mode, it is
								// every bill holding a product with a returned style+color+size. A
								// failed ORDER bill gets YN_DIRECT set to true. When every bill
								// applied, the screen is reset.
								if(r.INFO.YN_APPLY) {
									row.setSuccessBackgroundColor();
									++successCount;
									if(isOrder()) {
										mSelectedOrders.remove(selectedRT -> StringUtils.equals(selectedRT.NO_SEQ, r.NO_SEQ) && StringUtils.equals(selectedRT.DT_ORDER, r.DT_ORDER));
									} else {
										for(Product selectedP : r.PRODUCTS) {
											mSelectedOrders.remove(find-> find.PRODUCTS.find(f-> StringUtils.equals(f.style + f.color + f.size, selectedP.style + selectedP.color + selectedP.size)) != null);
										}
									}
								}
								else {
									row.setErrorBackgroundColor();
									if(isOrder()) {
										mSelectedOrders.find(tt-> StringUtils.equals(tt.NO_SEQ, r.NO_SEQ) && StringUtils.equals(tt.DT_ORDER, r.DT_ORDER)).YN_DIRECT = true;
									}
								}
						}

						//전부 성공
						if(successCount == result.INFO.size())
							onCustomerDepartChanged();

						listView.notifyDataSetChanged();
                        mListView.reDraw();
					}).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();
                }
            }
        });
    }
	/**
	 * Passes only when something is scanned and at least one bill is already sent.
	 */
	private boolean deleteValidation() {
		int resId = 0;
		if(mListView.rows().sum(row -> row.cell(DefHeader.QT_INSP).getAsInt()) == 0) {
			resId = R.string.msg_no_work;
		} else if(mSelectedOrders.findAll(a -> StringUtils.equals(a.YN_TRANS, "Y")).size() == 0) {
			resId = R.string.msg_bill_is_not_transed;
		}

		if(resId != 0) {
			UsToast.show(root, resId);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
			return false;
		}
		return true;
	}
    /**
     * ORDER mode only shows a message. NORMAL mode sends the sent bills whose qty total equals
     * their code total or that hold codes, so a sent bill with both totals zero is included too.
     */
    private void delete() {
    	if(isOrder()) {
    		UsDlgSimple.build(root).setMsg("지시건 삭제는 영업MD 문의").show();
    		ScannerHelper.playSound(SoundHelper.Type.FAIL);
		} else {
			final UsList<RTBill<UsList<Uid<String>>>> request = mSelectedOrders.findAll(r -> {
				if((r.PRODUCTS.sum(p-> p.qty) == r.PRODUCTS.sum(Product::sizeCodes) || r.PRODUCTS.sum(Product::sizeCodes) > 0))
					return StringUtils.equals(r.YN_TRANS, "Y");
				return false;
			});

			UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<Uid<Info_Apply>>>>() {
				@Override public UsList<RTBill<Uid<Info_Apply>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
					Response<UsList<RTBill<Uid<Info_Apply>>>> response = Rest.USUNG_SHOP.rtDeliveryDelete(request).execute();
					if (response.isSuccessful()) {
						return response.body();
					} else {
						UsToast.showErrorBody(root, response);
					}
					return null;
				}
				@Override protected void onPostExecute(UsList<RTBill<Uid<Info_Apply>>> result) {
					openDeleteResultDlg(result);
					if(result != null) {
						for(RTBill bill : result) {
							// An applied cancel is matched by DT_WORK and CD_RTBILL. A type "1"
							// bill is dropped; any other bill becomes unsent again, with its bill
							// number and all codes cleared, ready for rescanning. An empty working
							// set resets the screen.
							if(((Info_Apply) ((Uid) bill.INFO).INFO).YN_APPLY) {
								RTBill<UsList<Uid<String>>> matchedBill = mSelectedOrders.find(m-> StringUtils.equals(m.DT_WORK, bill.DT_WORK) && StringUtils.equals(m.CD_RTBILL, bill.CD_RTBILL));
								if(StringUtils.equals(matchedBill.TP_ORDER, "1")) {
									mSelectedOrders.remove(matchedBill);
								} else {
									matchedBill.YN_TRANS = "N";
									matchedBill.CD_RTBILL = "";
									for(Product<UsList<Uid<String>>> p : matchedBill.PRODUCTS) {
										p.getCodes().clear();
									}
								}
							}
						}
						if(mSelectedOrders.size() == 0) onCustomerDepartChanged();
						else mListView.reDraw();
					}
				}
			});
		}
	}

	/**
	 * Cancels one sent line. found is the bill holding the row's product by identity, and it is
	 * taken when the callback object is built, before the request runs.
	 */
	private void deleteServerData(Row row) {
		final Product<UsList<Uid<String>>> pd = (Product<UsList<Uid<String>>>) row.getTag();
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<Uid<Info_Apply>>>>() {
			final RTBill<UsList<Uid<String>>> found = mSelectedOrders.find(f-> f.PRODUCTS.find(ff-> ff == pd) != null);
			final UsList<Product<UsList<Uid<String>>>> others = new UsList<>();
			@Override protected void onPreExecute() {
				// Every product except this one is set aside from found.PRODUCTS before the delete
				// request is sent, and put back if the delete is not applied. The list that goes
				// to the server therefore holds one bill carrying only this product.
				for(Product<UsList<Uid<String>>> p : found.PRODUCTS) {
					if(!StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) others.add(p);
				}
				for(Product<UsList<Uid<String>>> p : others) found.PRODUCTS.remove(p);
			}
			@Override public UsList<RTBill<Uid<Info_Apply>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				final UsList<RTBill<UsList<Uid<String>>>> deleteList = new UsList<>();
				deleteList.add(found);
				Response<UsList<RTBill<Uid<Info_Apply>>>> response = Rest.USUNG_SHOP.rtDeliveryDelete(deleteList).execute();
				if (response.isSuccessful()) {
					return response.body();
				} else {
					UsToast.showErrorBody(root, response);
				}
				return null;
			}
			@Override protected void onPostExecute(UsList<RTBill<Uid<Info_Apply>>> result) {
				openDeleteResultDlg(result);
				// Only the first result is checked. On success in ORDER mode, the bill becomes
				// unsent and its remaining products lose their codes; in NORMAL mode, the bill is
				// removed. The set-aside products are put back only in the else branch below.
				if(result != null && result.get(0).INFO.INFO.YN_APPLY) {
					if(isOrder()) {
						(mSelectedOrders.find(ff -> ff.PRODUCTS.find(fff -> fff == pd) != null)).YN_TRANS = "N";
						for(Product<UsList<Uid<String>>> clearAll : mSelectedOrders.find(ff -> ff.PRODUCTS.find(fff -> fff == pd) != null).PRODUCTS) {
							clearAll.getCodes().clear();
						}
					}
					else mSelectedOrders.remove(f -> f.PRODUCTS.find(ff -> ff == pd) != null);

					if(mSelectedOrders.size() == 0) onCustomerDepartChanged();
					else mListView.reDraw();
				} else {
					for(Product<UsList<Uid<String>>> p : others) found.PRODUCTS.add(p);
					mListView.reDraw();
				}
			}
		});
	}

	/**
	 * Shows cancel results, one row per bill with its date, number and server message, colored by
	 * YN_APPLY. A null result shows nothing.
	 */
	private void openDeleteResultDlg(UsList<RTBill<Uid<Info_Apply>>> result) {
		if(result != null) {
			UsDlgListView.build(root, (dlg, listView)-> {
				UsListView resultList = dlg.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
				resultList.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)));
				resultList.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
														.addHeader(DefHeader.CD_PROD));
				listView.setAdapter(adapter -> adapter
														.addHeader(DefHeader.DT_BILL, R.string.common_dt_work)
														.addHeader(DefHeader.CD_BILL, Properties.build().setGravity(Gravity.CENTER).setTitleRes(R.string.header_cd_orderbill))
														.addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
														.isSelectRow(true));
				for(RTBill<Uid<Info_Apply>> r : result) {
					Row row = listView.newRow();
					row.cell(DefHeader.DT_BILL).setText(r.DT_WORK); 		// 일자
					row.cell(DefHeader.CD_BILL).setText(r.NO_SEQ); 			// 전표번호
					row.cell(DefHeader.DS_TRANS).setText(r.INFO.INFO.DS_MSG);
					row.setTag(r);
					if(r.INFO.INFO.YN_APPLY) {
						row.setSuccessBackgroundColor();
					}
					else {
						row.setErrorBackgroundColor();
					}
				}
				listView.notifyDataSetChanged();
			}).setTitle(R.string.dlg_title_cancel_result).removeNegativeButton().show();
		}
	}
	/**
	 * No screen state is kept between restores: restoreState reads nothing, and saveState stores
	 * nothing and reports false.
	 */
	@Override protected void restoreState(JsonObject obj) {}
	@Override protected boolean saveState(JsonObject obj) {return false;}
}

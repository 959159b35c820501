package com.ixmenex.fnf.formV2.backup;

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
import com.ixmenex.fnf.form.Header;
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
public class Form_Shop_RT_Delivery_Back extends AbstAnnotationSubMenuFragment {

  @ViewById(R.id.dt_order) private UsDateView mDvOrder;
  @ViewById(R.id.dv_work) private UsDateView mdvWork;
  @ViewById(R.id.spn_workType) private UsSpinner mSpnWorkType;
  @ViewById(R.id.chk_customerDelivery) private CheckBox mChkCustomerDelivery;
  @ViewById(R.id.et_tShop) private UsEditText mEtToShop;
  @ViewById(R.id.et_order) private UsEditText mEtOrder;
  @ViewById(R.id.et_barcode) private UsEditText mEtBarcode;
  @ViewById(R.id.listView) private UsListView mListView;
  @ViewById(R.id.countView) private UsCountView mCountView;

  /**
   * Cached receiving shops. It stays null until the first successful fetch in the shop dialog,
   * which leaves out the customer equal to DefSetting.CD_CUSTOMER. Later dialogs filter this list
   * locally instead of calling the server again.
   */
  private CDSList mShopList;
  /**
   * Working set of bills, each holding the products and their scanned codes. It is the adapter's
   * backing data and is replaced by order details, refilled by retrieveData, and extended by
   * scans. Save sends only bills with YN_TRANS "N", and delete and deleteValidation look only at
   * bills with YN_TRANS "Y".
   */
  private UsList<RTBill<UsList<Uid<Integer>>>> mSelectedOrders = new UsList<>();
  /**
   * Placeholder bills from the alternate scan handler. getConvertUidList drains them into the
   * conversion request. While any are present, the stock check, send and long-click edits show
   * msg_convert_first_and_continue instead of running.
   */
  private UsList<RTBill<UsList<Uid<Integer>>>> mTempOrdersForDuvetica = new UsList<>();

  private ProductList<String> mProductList = new ProductList<>();

  /**
   * Work types offered by the spinner. code is compared with the spinner's integer code (1 for
   * NORMAL, 2 for ORDER) and display is the label shown for it.
   */
  private enum ORDERS {
    NORMAL(1, "일반"),
    ORDER(2, "지시");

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
    // The scanner's state is cleared together with the form, because initializeScanner puts the
    // scanner into only-new-tag mode.
    ScannerHelper.Clear();
  }

  @Override
  public boolean initializeScanner(boolean isLandingPage) {
    super.initializeScanner(isLandingPage);
    ScannerHelper.Initialize(
      this,
      getManutype().getOption(),
      ProjectManager.onScannerSettingListener().getDefaultFilter()
    );
    ScannerHelper.SetContinousReading(true);
    ScannerHelper.SetOnlyNewTag(true);
    return true;
  }

  /**
   * Registers five bottom buttons: clear, stock check, send, delete and close. Each button either
   * refuses with a toast and a fail sound or asks for confirmation before it acts.
   */
  private void setBottomButtons() {
    setBottomButton(R.string.btn_clear, view -> {
      // Clearing is refused only when there is nothing at all: no list rows, no shop text and no
      // order text.
      if (mListView.rows().size() == 0
        && StringUtils.isEmpty(mEtToShop.getText())
        && StringUtils.isEmpty(mEtOrder.getText())) {
        UsToast.show(root, R.string.msg_no_work);
        ScannerHelper.playSound(SoundHelper.Type.FAIL);
        return;
      }

      UsDlgSimple.build(root, this::onCustomerDepartChanged)
        .setMsg(R.string.msg_confirm_clear)
        .setNegativeButton()
        .show();
    });
    setBottomButton(R.string.btn_check_stock, view -> {
      int errorMsgId = 0;
      // The stock check needs at least one row and an empty temporary list. Otherwise it shows the
      // matching message and plays a fail sound.
      if (mListView.rows().size() == 0) {
        errorMsgId = R.string.msg_no_work;
      } else if (mListView.rows().size() != 0 && mTempOrdersForDuvetica.size() != 0) {
        errorMsgId = R.string.msg_convert_first_and_continue;
      } else {
        checkStock();
      }

      if (errorMsgId != 0) {
        UsToast.show(root, errorMsgId);
        ScannerHelper.playSound(SoundHelper.Type.FAIL);
      }
    });
    setBottomButton(R.string.btn_trans, view -> {
      // The confirmation appears only after saveValidation passes, and save runs only when the
      // user confirms it.
      if (saveValidation()) {
        UsDlgSimple.build(root, this::save)
          .setMsg(R.string.msg_confirm_trans)
          .setNegativeButton()
          .show();
      }
    });
    setBottomButton(R.string.btn_delete, v -> {
      if (mListView.rows().size() != 0) {
        UsDlgSimple.build(root, () -> {
          // Validation runs inside the confirmation callback, so the user confirms first and may
          // then be told that there is nothing to delete.
          if (deleteValidation()) {
            delete();
          }
        }).setMsg(R.string.msg_confirm_delete).setNegativeButton().show();
      } else {
        UsToast.show(root, R.string.msg_no_work);
        ScannerHelper.playSound(SoundHelper.Type.FAIL);
      }
    });
    setBottomButton(R.string.btn_close, v -> {
      // Closing without rows skips the confirmation.
      if (mListView.rows().size() != 0) {
        UsDlgSimple.build(root, () -> {
          root.replaceInitFragment();
        }).setMsg(R.string.msg_confirm_close).setNegativeButton().show();
      } else {
        root.replaceInitFragment();
      }
    });
  }

  /**
   * ORDER is added before NORMAL, so index 0 is ORDER and set(0) makes it the starting work type.
   */
  private void setSpinner() {
    mSpnWorkType.add(new CDS(ORDERS.ORDER.getCode(), ORDERS.ORDER.getDisplay()));
    mSpnWorkType.add(new CDS(ORDERS.NORMAL.getCode(), ORDERS.NORMAL.getDisplay()));

    mSpnWorkType.setDisplayType(1);
    // On each change, only the shop button (code 1) or only the order button (code 2) is enabled,
    // the form is reset, and the order dialog opens only for code 2, because openRtOrderDialog
    // does nothing when given false.
    mSpnWorkType.setOnSpinnerListener(cds -> {
      mEtToShop.setButtonEnabled(cds.getIntCode() == 1);
      mEtOrder.setButtonEnabled(cds.getIntCode() == 2);
      onCustomerDepartChanged();
      openRtOrderDialog(cds.getIntCode() == 2);
    });

    mSpnWorkType.set(0);
  }

  /**
   * Fills the header fields from the first selected bill, so mSelectedOrders must not be empty;
   * getOrderDetail calls this only after checking the result size.
   */
  private void fillViews() {
    mDvOrder.setDate(mSelectedOrders.get(0).DT_ORDER);
    mEtToShop.setText(mSelectedOrders.get(0).CD_TSHOP);
    // With one bill, the order field shows its NO_SEQ. With three bills whose first NO_SEQ is
    // "A1", it shows "A1", the fixed separator text, 2, and the fixed suffix text.
    mEtOrder.setText(
      mSelectedOrders.size() == 1 ?
        mSelectedOrders.get(0).NO_SEQ
        : mSelectedOrders.get(0).NO_SEQ + " 외 " + (mSelectedOrders.size()-1) + "건");
  }

  /**
   * Opens a dialog that searches order bills by date range and loads the chosen bill's details.
   * Nothing happens when isCall is false.
   */
  private void openRtOrderDialog(boolean isCall) {
    if (isCall) {
      UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
        private UsDateView dv;
        @Override
        public void onLayoutInflated(UsDlgListView dlgListView, UsListView listView) {
          dv = dlgListView.addView(UsDateView.class);
          dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
          dv.useSideButton(true);
          dv.setOnButtonClickListener(view -> search(listView));

          listView.setAdapter(adapter -> {
            // YN_TRANS is hidden but kept as a column, because getOrderDetail reads it from the
            // selected row's cell.
            adapter
              .addHeader(DefHeader.YN_TRANS, Properties.build().setVisible(false))
              .addHeader(DefHeader.DT_ORDER)
              .addHeader(DefHeader.CD_TSHOP, Properties.build().setWidth(70))
              .addHeader(DefHeader.QT_TARGET)
              .addHeader(DefHeader.QT_DELI)
              .isSelectRow(true);
          });
        }

        @Override
        public void onPositiveBtnClick(UsListView listView) {
          // Without a selected row, the dialog stays open and reports it. With one, the detail
          // request starts from that row's key cells.
          Row row = listView.getSelectedRow();
          if (row == null) {
            UsToast.show(root, R.string.msg_no_selected);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return;
          }

          getOrderDetail(row);
        }

        // Queries orders for the date range and lists them. The list is cleared before the
        // request, so a failed search leaves it empty.
        private void search(UsListView pListView) {
          UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill>>() {
            @Override
            protected void onPreExecute() {
              pListView.clear();
            }

            @Override
            public UsList<RTBill> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
              Response<UsList<RTBill>> res = Rest.USUNG_SHOP
                .getRTOrders(dv.getFromDateText(), dv.getToDateText())
                .execute();

              if (res.isSuccessful()) {
                return res.body();
              } else {
                UsToast.showErrorBody(root, res);
              }

              return null;
            }


            @Override
            protected void onPostExecute(UsList<RTBill> result) {
              // Only a non-null empty result gets the no-result message and fail sound; null means
              // the error toast was already shown.
              if (result == null || result.size() == 0) {
                if (result != null) {
                  UsToast.show(root, R.string.msg_no_search_result);
                  ScannerHelper.playSound(SoundHelper.Type.FAIL);
                }
                return;
              }

              Row row;
              for (RTBill bill : result) {
                row = pListView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(bill.YN_TRANS);
                row.cell(DefHeader.DT_ORDER).setText(bill.DT_ORDER);
                row.cell(DefHeader.CD_TSHOP).setText(bill.CD_TSHOP);
                // The dialog's target column shows QT_REQUEST and its delivered column shows
                // QT_RT.
                row.cell(DefHeader.QT_TARGET).setIntText(bill.QT_REQUEST);
                row.cell(DefHeader.QT_DELI).setIntText(bill.QT_RT);

                // The tag holds the whole bill, but getOrderDetail reads the trimmed YN_TRANS,
                // DT_ORDER and CD_TSHOP cell texts instead.
                row.setTag(bill);
              }

              pListView.notifyDataSetChanged();
            }
          });
        }
      }).setTitle(getString(R.string.common_list)).setNegativeButton().show();
    }
  }

  private void getOrderDetail(Row row) {
    // Loads the bills behind a selected order row, keyed by receiving shop, sent flag and order
    // date. A successful non-empty result replaces the working set and is drawn from scratch.
    UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<UsList<Uid<Integer>>>>>() {
      @Override
      public UsList<RTBill<UsList<Uid<Integer>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        String YN_TRANS = row.cell(DefHeader.YN_TRANS).getText();
        String DT_ORDER = row.cell(DefHeader.DT_ORDER).getText();
        String CD_TSHOP = row.cell(DefHeader.CD_TSHOP).getText();

        Response<UsList<RTBill<UsList<Uid<Integer>>>>> res = Rest.USUNG_SHOP.getRTOrderDetailBack(
          CD_TSHOP.trim(),
          YN_TRANS.trim(),
          DT_ORDER.trim()
        ).execute();

        if (res.isSuccessful()) {
          return res.body();
        } else {
          // The failure path shows the raw error-body text instead of using showErrorBody.
          UsToast.show(root, res.errorBody().string());
        }

        return null;
      }

      @Override
      protected void onPostExecute(UsList<RTBill<UsList<Uid<Integer>>>> result) {
        // An error or empty response leaves the current bills and the screen untouched.
        if (result == null || result.size() == 0) {
          return;
        }

        // The reference is replaced rather than filled, so any bills loaded earlier are dropped,
        // not merged.
        mSelectedOrders = result;
        fillViews();

        mListView.clear();
        for (RTBill bill : mSelectedOrders) {
          mListView.displayObject(bill);
        }
      }
    });
  }

  //region ::: barcode input
  private void getProduct(String code) {
    // Codes of 20 or 32 characters go to the RFID path and all other lengths go to the barcode
    // path. For example, a 13-character code is handled by onScannerBarcode.
    if (code.length() == 20 || code.length() == 32) {
      onScannerRfidcode(code);
    } else {
      onScannerBarcode(code);
    }
  }
  //endregion

  //region ::: receiving shop
  private void openShopDialog() {
    // Dialog for picking the receiving shop. The side button filters the cached list by the typed
    // code or name.
    UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
      private UsEditText et;
      @Override
      public void onLayoutInflated(UsDlgListView dlgListView, UsListView listView) {
        et = dlgListView.addView(UsEditText.class);
        et.useSideButton(true);
        et.setOnButtonClickListener(view -> displayShops(listView, et.getText()));
        et.setTitle("매장코드/매장명");
        et.setTitleWeight(0.5f);

        listView.setAdapter(adapter -> {
          adapter
            .addHeader(DefHeader.CD_TSHOP, Properties.build().setWidth(80))
            .addHeader(DefHeader.DS_REMARK, Properties.build().setTitleRes(R.string.header_cd_tshop).setWidth(200))
            .isSelectRow(true)
          ;
        });

        // On first use the list is fetched with an empty filter; later openings filter the cache
        // with the field text.
        if (mShopList == null || mShopList.size() == 0) {
          getShopList(listView, "");
        } else {
          displayShops(listView, et.getText());
        }
      }

      @Override
      public void onPositiveBtnClick(UsListView listView) {
        Row row = listView.getSelectedRow();
        if (row == null) {
          UsToast.show(root, R.string.msg_no_selected);
          ScannerHelper.playSound(SoundHelper.Type.FAIL);
          return;
        }

        // The field stores "code - name". retrieveData and save recover the code with
        // substringBefore the first space; for example, "S001 - Main" gives "S001".
        mEtToShop.setText(row.cell(DefHeader.CD_TSHOP).getText()
          + " - " + row.cell(DefHeader.DS_REMARK).getText());

        // If rows already exist, the user must confirm before retrieveData clears them and reloads
        // bills for the new shop.
        if (mListView.rows().size() != 0) {
          UsDlgSimple.build(root, Form_Shop_RT_Delivery_Back.this::retrieveData)
            .setMsg(R.string.msg_working_data_exist_confirm_search2)
            .setNegativeButton().show();
        } else {
          retrieveData();
        }
      }

      private void getShopList(UsListView listView, String word) {
        // Fetches only while the cache is null. A failed fetch leaves it null, so onPostExecute
        // draws nothing and the next dialog tries again.
        if (mShopList == null) {
          UsAsync.execute(root, new UsAsync.OnExecuteCallback() {
            @Override
            public Object doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
              Response<List<Customer>> res = DefRest.DEF_USUNG_COMMON.getCustomers("SHOP").execute();
              if (res.isSuccessful()) {
                mShopList = new CDSList();
                for (Customer cust : res.body()) {
                  // The own customer code is left out so it cannot be chosen as the receiving
                  // shop.
                  if (!StringUtils.equals(cust.CD_CUSTOMER, DefSetting.CD_CUSTOMER)) {
                    mShopList.add(new CDS(cust.CD_CUSTOMER, cust.DS_CUSTOMER));
                  }
                }
              } else {
                UsToast.showErrorBody(root, res);
              }

              return null;
            }

            @Override
            protected void onPostExecute(Object o) {
              if (mShopList == null) {
                return;
              }
              displayShops(listView, word);
            }
          });
        }
      }

      // An empty word lists every cached shop. Otherwise a shop is shown when its code or name
      // contains the word, compared case-sensitively; for example, "01" matches code "S010".
      private void displayShops(UsListView listView, String word) {
        listView.clear();

        Row row;
        for (CDS shop : mShopList) {
          if (StringUtils.isEmpty(word)
            || StringUtils.contains(shop.getCode(), word)
            || StringUtils.contains(shop.getDisplay(), word)) {
            row = listView.newRow();
            row.cell(DefHeader.CD_TSHOP).setText(shop.getCode());
            row.cell(DefHeader.DS_REMARK).setText(shop.getDisplay());
          }
        }

        listView.notifyDataSetChanged();
      }

    }).setTitle(R.string.header_cd_tshop).setNegativeButton().show();
  }

  /**
   * Reloads the bills stored for the own customer, the chosen receiving shop and the work date.
   * The list and the working set are cleared before the request, so a failed or empty reload
   * leaves both empty.
   */
  private void retrieveData() {
    UsAsync.execute(
      root,
      new UsAsync.OnExecuteCallback<UsList<RTBill<UsList<Uid<Integer>>>>>() {
        @Override
        protected void onPreExecute() {
          mListView.clear();
          mSelectedOrders.clear();
        }

        @Override
        public UsList<RTBill<UsList<Uid<Integer>>>> doInBackground()
          throws IOException,
          UsRetrofit.ResponseException,
          DefConst.MappingListNotFoundException {
          Response<UsList<RTBill<UsList<Uid<Integer>>>>> res = Rest.USUNG_SHOP
            .getRTDetailsBack(
              DefSetting.CD_CUSTOMER,
              StringUtils.substringBefore(mEtToShop.getText(), " "),
              mdvWork.getDateText(),
              "Y"
            )
            .execute();

          if (res.isSuccessful()) {
            // An empty body is turned into null, so onPostExecute ends quietly with no sound or
            // dialog.
            if (res.body().size() != 0) {
              return res.body();
            }
          } else {
            UsToast.showErrorBody(root, res);
          }

          return null;
        }

        @Override
        protected void onPostExecute(UsList<RTBill<UsList<Uid<Integer>>>> result) {
          if (result == null || result.size() == 0) {
            return;
          }

          ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
          // addAll is enough here because onPreExecute emptied the list before the request.
          mSelectedOrders.addAll(result);
          UsDlgSimple.build(root)
            .setMsg(R.string.msg_delete_first_if_you_want_to_rework)
            .removeNegativeButton()
            .show();

          for (RTBill bill : mSelectedOrders) {
            mListView.displayObject(bill);
          }
        }
      }
    );
  }
  //endregion

  @Override
  protected void onAfterViews(View view) {
    super.onAfterViews(view);
    setBottomButtons();
    setSpinner();

    // The order field's button reopens the order dialog; the spinner listener enables that button
    // only in ORDER mode.
    mEtOrder.setOnButtonClickListener(me -> openRtOrderDialog(true));

    mdvWork.setOnDateSelectedListener((type, fromDate, toDate) -> {
      // A reload happens only when the listener gives different from and to values and a shop is
      // already chosen. Existing rows trigger a confirmation first, and that dialog has no
      // negative button.
      if (!StringUtils.equals(fromDate, toDate)) {
        if (!StringUtils.isEmpty(mEtToShop.getText())) {
          if (mListView.rows().size() != 0) {
            UsDlgSimple.build(root, this::retrieveData)
              .setMsg(R.string.msg_working_data_exist_confirm_search2).show();
          } else {
            retrieveData();
          }
        }
      }
    });

    // Both Enter and the side button send the typed text through getProduct, so it takes the same
    // length-based routing as a scanner read.
    mEtBarcode.setOnKeyEnterDownListener(data -> getProduct(data));
    mEtBarcode.setOnButtonClickListener(me -> getProduct(mEtBarcode.getText()));
    mEtToShop.setOnButtonClickListener(me -> openShopDialog());

    // The adapter is built over mSelectedOrders and draws each bill's products as rows. It also
    // runs the conversion of parked temporary scans and removes codes that failed conversion.
    mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<RTBill<UsList<Uid<Integer>>>>(mSelectedOrders) {
      @Override
      public UsList<String> getConvertUidList() {
        UsList<String> result = new UsList<>();
        for (RTBill<UsList<Uid<Integer>>> order : mTempOrdersForDuvetica) {
          for (Product<UsList<Uid<Integer>>> pd : order.PRODUCTS) {
            result.addAll(pd.getCodes());
          }
        }

        mTempOrdersForDuvetica.clear();

        return result;
      }

      @Override
      public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> converted) {
        // If no bill is open (YN_TRANS "N"), each converted item becomes a new single-product RFID
        // bill. Otherwise each item joins the bill that already holds the same product code; in
        // NORMAL mode an unmatched item becomes a new bill, and in ORDER mode it is dropped.
        UsList<RTBill<UsList<Uid<Integer>>>> ordResult = mSelectedOrders.findAll(o -> StringUtils.equals(o.YN_TRANS, "N"));
        if (ordResult.size() == 0) {
          RTBill<UsList<Uid<Integer>>> order;
          for (Sdcs<UsList<String>> sdcs : converted) {
            order = new RTBill<>();
            order.NO_SEQ = "";
            order.YN_RFID = true;
            order.YN_TRANS = "N";
            order.YN_DIRECT = false;
            order.PRODUCTS = new ProductList<>();

            Product pdInfo = new Product<>(sdcs.CD_STYLE, sdcs.CD_COLOR, sdcs.CD_SIZE);
            pdInfo.addCodes(sdcs.INFO);
            order.PRODUCTS.add(pdInfo);

            mSelectedOrders.add(order);
          }
        } else {
          RTBill<UsList<Uid<Integer>>> bill;
          for (Sdcs<UsList<String>> sdcs : converted) {
            // The product code used for matching is the concatenation of style, colour and size;
            // for example "AB12", "BK" and "M" give "AB12BKM".
            bill = mSelectedOrders.find(o -> o.PRODUCTS.find(Product.Field.PRODUCT_CODE, sdcs.CD_STYLE + sdcs.CD_COLOR + sdcs.CD_SIZE) != null);
            if (bill == null) {
              if (!isOrder()) {
                bill = new RTBill<>();
                bill.NO_SEQ = "";
                bill.YN_RFID = true;
                bill.YN_TRANS = "N";
                bill.YN_DIRECT = false;
                bill.PRODUCTS = new ProductList<>();

                Product pdInfo = new Product<>(sdcs.CD_STYLE, sdcs.CD_COLOR, sdcs.CD_SIZE);
                pdInfo.addCodes(sdcs.INFO);
                bill.PRODUCTS.add(pdInfo);

                mSelectedOrders.add(bill);
              }
            } else {
              Product<UsList<Uid<Integer>>> pd = bill.PRODUCTS.find(Product.Field.PRODUCT_CODE, sdcs.CD_STYLE + sdcs.CD_COLOR + sdcs.CD_SIZE);
              for (String barcode : sdcs.INFO) {
                // When merging, codes already held by the product are skipped, so a tag converted
                // twice is counted once.
                if (!pd.containsCode(barcode)) {
                  pd.addCode(barcode);
                }
              }
            }
          }
        }
      }

      @Override
      public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
        // For each code that failed conversion, removes it from the product holding it and drops
        // products left with no codes. A bill left with no products stays in the list. The list is
        // redrawn once at the end.
        return (list) -> {
          RTBill<UsList<Uid<Integer>>> orderInfo;
          for (String code : list) {
            orderInfo = mSelectedOrders.find(o -> o.PRODUCTS.find(Product.Field.CODE, code) != null);
            if (orderInfo != null) {
              Product<UsList<Uid<Integer>>> pd = orderInfo.PRODUCTS.find(Product.Field.CODE, code);
              if (pd != null) {
                pd.getCodes().remove(code);
                if (pd.getCodes().size() == 0) {
                  orderInfo.PRODUCTS.remove(pd);
                }
              }
            }
          }
          mListView.reDraw();
        };
      }

      @Override
      public void onInitialize(UsListAdapter adapter) {
        // The direct-check column is hidden but still filled in displayObject and read by save to
        // set YN_DIRECT. The footer is turned on here.
        adapter
          .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(175).setGravity(Gravity.CENTER))
          .addHeader(DefHeader.Check, Properties.build().setTitleRes(R.string.common_direct).setWidth(40).setGravity(Gravity.CENTER).setVisible(false))
          .addHeader(DefHeader.QT_STOCK)
          .addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.header_qt_order))
          .addHeader(DefHeader.QT_INSP)
          .addHeader(Header.YN_RFID, Properties.build().setWidth(50).setGravity(Gravity.CENTER))
          .addHeader(DefHeader.YN_TRANS, Properties.build().setVisible(false))
          .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_serverbill).setGravity(Gravity.CENTER))
          .setOnRowLongClickListener(row -> {

            // Edits are blocked while temporary scans wait for conversion; returning true consumes
            // the long click in every case.
            if (mListView.rows().size() != 0 && mTempOrdersForDuvetica.size() != 0) {
              UsToast.show(root, R.string.msg_convert_first_and_continue);
              return true;
            }

            // Rows with no scanned quantity ignore the long click.
            if (row.cell(DefHeader.QT_INSP).getAsInt() <= 0) {
              return true;
            }

            // In ORDER mode, sent rows only show a fixed message. Unsent RFID rows have their
            // product's codes cleared, keeping the row and its target, and unsent barcode rows
            // open the quantity dialog.
            if (isOrder()) {
              if (row.cell(Header.YN_RFID).getAsBool()) {
                if (row.cell(DefHeader.YN_TRANS).getAsBool()) {
                  UsDlgSimple.build(root)
                    .setMsg("지시건 삭제는 영업MD 문의")
                    .setNegativeButton().show();
                } else {
                  UsDlgSimple.build(root, () -> {
                    Product<UsList<Uid<Integer>>> pd = row.getTag();
                    pd.getCodes().clear();
                    ScannerHelper.Clear();
                    mListView.reDraw();
                  }).setMsg(R.string.msg_confirm_clear_selected_line)
                    .setNegativeButton()
                    .show();
                }
              } else {
                if (row.cell(DefHeader.YN_TRANS).getAsBool()) {
                  UsDlgSimple.build(root)
                    .setMsg("지시건 삭제는 영업MD 문의")
                    .setNegativeButton().show();
                } else {
                  showBarcodeModifyDlg(row);
                }
              }
            } else {
              // In NORMAL mode, sent rows offer a server delete of that product. Unsent RFID rows
              // remove their bill, and unsent barcode rows open the quantity dialog.
              if (row.cell(Header.YN_RFID).getAsBool()) {
                if (row.cell(DefHeader.YN_TRANS).getAsBool()) {
                  UsDlgSimple.build(root, () -> {
                    deleteServerData(row);
                  }).setMsg(R.string.msg_confim_delete_server_data)
                    .setNegativeButton()
                    .show();
                } else {
                  UsDlgSimple.build(root, () -> {
                    // This removes the whole bill that holds the row's product, not just the
                    // product. Bills made by scanning in NORMAL mode hold a single product each.
                    mSelectedOrders.remove(bill -> bill.PRODUCTS.find(pd -> pd == row.getTag()) != null);
                    mListView.reDraw();
                  }).setMsg(R.string.msg_confirm_delete_selected_line)
                    .setNegativeButton()
                    .show();
                }
              } else {
                if (row.cell(DefHeader.YN_TRANS).getAsBool()) {
                  UsDlgSimple.build(root, () -> deleteServerData(row))
                    .setMsg(R.string.msg_confim_delete_server_data)
                    .setNegativeButton()
                    .show();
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

      // Quantity editor for barcode rows. It shows the product, the target when the row has that
      // column, and an editable scanned count between 0 and Integer.MAX_VALUE.
      private void showBarcodeModifyDlg(Row row) {
        UsDlgModify.build(root, new UsDlgModify.OnModifyListener() {
          UsEditText et_qt;
          Product<UsList<Uid<Integer>>> pd = row.getTag();

          @Override
          public void onInitializeModifyViews(UsDlgModify modifyDlg, Context context) {
            modifyDlg.newDisplayView(row, DefHeader.CD_PROD);

            // Walks the row's headers only to find out whether a target column exists, so the
            // target is shown only for rows that have one.
            for (Map.Entry entry : row.getHeaders()) {
              if (entry.getKey() == DefHeader.QT_TARGET) {
                modifyDlg.newDisplayView(row, DefHeader.QT_TARGET);
                break;
              }
            }

            et_qt = modifyDlg.addModifyView(UsEditText.class, row, DefHeader.QT_INSP);
            et_qt.setMinMaxValue(0, Integer.MAX_VALUE);

          }
          @Override
          public void onShowingDailog(AlertDialog alertDialog, Button btnPos, Button btnNegative) {
            et_qt.setSelectAll();
            et_qt.requestFocusText();
          }

          @Override
          public void onOkButtonClick(UsDlgModify modifyDlg) {
            if (StringUtils.isEmpty(et_qt.getText())) return;
            // 0 clears the codes in ORDER mode or removes the bill in NORMAL mode. A smaller value
            // drops codes from the front; with QT_INSP 5 and input 3, index 0 is removed twice. A
            // larger value repeats the first code; with input 7, it is appended twice.
            int qt = Integer.parseInt(et_qt.getText());
            if (qt == 0) {
              if (isOrder()) {
                pd.getCodes().clear();
              } else {
                mSelectedOrders.remove(bill -> bill.PRODUCTS.find(product -> product == pd) != null);
              }
            } else if (qt < row.cell(DefHeader.QT_INSP).getAsInt()) {
              for (int i = 0; i < row.cell(DefHeader.QT_INSP).getAsInt() - qt; i++) {
                pd.getCodes().remove(0);
              }
            } else {
              // Growing relies on at least one existing code. This holds because the long click is
              // ignored when QT_INSP is 0 or less.
              for (int i = 0; i < qt - row.cell(DefHeader.QT_INSP).getAsInt(); i++) {
                String code = pd.getCodes().get(0);
                pd.addCode(code);
              }
            }

            mListView.reDraw();
          }

          @Override
          public void onNeutralButtonClick(UsDlgModify modifyDlg) {
            UsDlgSimple.build(root, () -> {
              mSelectedOrders.find(bill -> bill.PRODUCTS.contains(pd)).PRODUCTS.remove(pd);
              mListView.reDraw();
            }).setMsg(R.string.msg_confim_delete)
              .setNegativeButton()
              .show();
          }
        }).setPositiveButtonTitle(R.string.common_modify)
          .setNeutralButton(R.string.common_delete)
          .show();

      }

      @Override
      public void onReDrawAll(UsListAdapter adapter) {
        // After the base redraw, every bill in the working set is drawn again. Callers that change
        // codes or remove bills use this to refresh all rows.
        super.onReDrawAll(adapter);

        for (RTBill bill : mSelectedOrders) {
          mListView.displayObject(bill);
        }
      }

      @Override
      public void displayObject(UsListAdapter adapter, RTBill<UsList<Uid<Integer>>> item) {
        Row row;
        for (Product<UsList<Uid<Integer>>> pd : item.PRODUCTS) {
          row = adapter.row(pd);
          if (row == null) {
            row = adapter.newRow();
            // The direct check is editable only for TP_ORDER "3". It shows "T" for a direct bill.
            row.cell(DefHeader.Check).getProperties().setEnable(StringUtils.equals(item.TP_ORDER, "3"));
            row.cell(DefHeader.Check).setText(!item.YN_DIRECT ? "" : "T");
            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, pd));
            row.cell(DefHeader.QT_TARGET).setIntText(pd.qty);
            row.cell(DefHeader.YN_TRANS).setText(item.YN_TRANS);
            row.cell(Header.YN_RFID).setText(item.YN_RFID);
            row.cell(DefHeader.CD_BILL).setText(item.CD_RTBILL);
            row.setTag(pd);
          }

          row.cell(DefHeader.QT_STOCK).setText(pd.degree);

          row.cell(DefHeader.QT_INSP).setIntText(pd.sizeCodes());
          // Sent bills are green. Otherwise a row is normal when target equals scanned and an
          // error colour when they differ; for example, target 3 with 2 scanned shows the error
          // colour, and 3 of 3 shows normal.
          if (StringUtils.equals(item.YN_TRANS, "Y")) {
            row.setSuccessBackgroundColor();
          } else if (row.cell(DefHeader.QT_TARGET).getAsInt() == row.cell(DefHeader.QT_INSP).getAsInt()) {
            row.setNormalBackgroundColor();
          } else {
            row.setErrorBackgroundColor();
          }
        }
      }

      @Override
      public void onDrawEnd() {
        // The counter shows the total number of codes across all products of all bills, including
        // sent ones.
        mCountView.setInsp(mSelectedOrders.sum(x -> x.PRODUCTS.sum(p -> p.sizeCodes())));
      }
    });

    setScannerStatusView(mCountView);
  }

  private boolean isOrder() {
    // True when the spinner's integer code is 2.
    return mSpnWorkType.getSelectedCDSIntCode() == ORDERS.ORDER.getCode();
  }

  //region ::: onScannerCallback
  @Override
  public boolean onScannerRfidcode(String rfid, String barcode) {
    // The barcode given with an RFID read is ignored; only the tag code is checked and used.
    return onScannerRfidcode(rfid);
  }

  @Override
  public boolean onScannerRfidcode(String code) {
    int msgId = 0;
    if (code.length() == 32 || code.length() == 20) {
      if (!isOrder() && StringUtils.isEmpty(mEtToShop.getText())) {
        msgId = R.string.msg_plz_enter_receipient;
        ScannerHelper.Stop();
        mEtToShop.performButtonClick();
      } else if (isOrder() && StringUtils.isEmpty(mEtOrder.getText())) {
        msgId = R.string.msg_select_order_first;
        ScannerHelper.Stop();
        mEtOrder.performButtonClick();
      } else if (isOrder()
        && mSelectedOrders.size() != 0
        && mSelectedOrders.findAll(ord -> ord.YN_RFID).size() == 0) {
        msgId = R.string.msg_order_is_not_rfid;
      } else if (isOrder()
        && mListView.rows().sum(r -> r.cell(DefHeader.QT_TARGET).getAsInt()) == mListView.rows().sum(r -> r.cell(DefHeader.QT_INSP).getAsInt())) {
        msgId = R.string.msg_satisfy_target_quantities;
      } else {
        String rfidCode;
        // A 20-character code is converted from its first 13 characters and its last 7. A
        // 32-character code is used as it is.
        if (code.length() == 20) {
          rfidCode = UsCommon.convertRfidBarcode(code.substring(0, 13), code.substring(13));
        } else {
          rfidCode = code;
        }
        String barcode = UsCommon.convertTo88Barcode(code);
        if (rfidCode.length() == 24) {
          // a 24-character code is resolved to its UID on the server first
          final String convertedRfidcode = rfidCode;
          // The result of this path is reported from onPostExecute, so the method returns true
          // without waiting for the lookup.
          UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {
            @Override
            public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
              Response<String> res = Rest.USUNG_SHOP.getRfidUid(convertedRfidcode).execute();
              if (res.isSuccessful()) {
                return res.body();
              } else {
                UsToast.showErrorBody(root, res);
              }

              // An empty result fails the 32-character check in onPostExecute and is reported as
              // an incorrect code.
              return "";
            }

            @Override
            protected void onPostExecute(String code) {
              int msg = 0;

              final String barcode = UsCommon.convertTo88Barcode(code);
              // A looked-up code is accepted only if it is 32 characters long and its converted
              // barcode starts with "88".
              if (barcode == null || code.length() != 32 || !barcode.startsWith("88")) {
                msg = R.string.msg_incorrect_code;
              } else if (mSpnWorkType.getSelectedCDS().getIntCode() == 2 && (mSelectedOrders == null || mSelectedOrders.size() == 0)) {
                msg = R.string.msg_select_order_first;
                openRtOrderDialog(true);
              } else {
                msg = displayObjectRFID(code, barcode, mSpnWorkType.getSelectedCDS().getIntCode() == 1 ? ORDERS.NORMAL : ORDERS.ORDER);
              }

              if (msg != 0) {
                UsToast.show(root, msg);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                ScannerHelper.Stop();
              }
            }
          });
        } else {
          // Codes that are not 24 characters long are checked here at once with the same rules as
          // the looked-up path.
          if (barcode == null || rfidCode.length() != 32 || !barcode.startsWith("88")) {
            msgId = R.string.msg_incorrect_code;
          } else {
            if (mSpnWorkType.getSelectedCDS().getIntCode() == 2) {
              if (mSelectedOrders == null || mSelectedOrders.size() == 0) {
                msgId = R.string.msg_select_order_first;
                openRtOrderDialog(true);
              } else {
                msgId = displayObjectRFID(rfidCode, barcode, mSpnWorkType.getSelectedCDS().getIntCode() == 1 ? ORDERS.NORMAL : ORDERS.ORDER);
              }
            } else {
              msgId = displayObjectRFID(rfidCode, barcode, mSpnWorkType.getSelectedCDS().getIntCode() == 1 ? ORDERS.NORMAL : ORDERS.ORDER);
            }
          }
        }
      }
    } else {
      msgId = R.string.msg_incorrect_code;
    }

    // Any failure shows the message, plays the fail sound, stops reading and returns false.
    if (msgId != 0) {
      UsToast.show(root, msgId);
      ScannerHelper.playSound(SoundHelper.Type.FAIL);
      ScannerHelper.Stop();
      return false;
    }

    return true;
  }

  /**
   * Converts the barcode into a product and adds the RFID code to a fitting bill. It returns a
   * message id, or 0 when nothing is to be reported, including in ORDER mode when no bill takes
   * the code. The read time is stamped, and stock starts as "0" until checkStock fills it.
   */
  private int displayObjectRFID(String rfidcode, String barcode, ORDERS type) {
    JsonObject conv = ProductUtil.convertBarcode(barcode);
    if (conv == null || conv.isJsonNull()) {
      return R.string.msg_invalidate_barcode;
    }
    Product<UsList<Uid<Integer>>> pd = new Product<>(conv);
    pd.dm_read = System.currentTimeMillis();
    pd.degree = "0";

    if (type == ORDERS.ORDER) {
      // In ORDER mode the code is used only if no open bill already holds it, and only if some
      // open RFID bill has a product without it.
      if (mSelectedOrders.findAll(bill -> StringUtils.equals(bill.YN_TRANS, "N") && bill.PRODUCTS.find(p -> p.containsCode(rfidcode)) != null).size() == 0) {
        UsList<RTBill<UsList<Uid<Integer>>>> selOrder = mSelectedOrders.findAll(
          bill -> bill.YN_RFID
            && StringUtils.equals(bill.YN_TRANS, "N")
            && bill.PRODUCTS.find(p -> !p.containsCode(rfidcode)) != null);
        if (selOrder != null && selOrder.size() != 0) {
          UsList<RTBill<UsList<Uid<Integer>>>> list = mSelectedOrders.findAll(
            bill -> StringUtils.equals(bill.YN_TRANS, "N")
              && bill.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null);

          if (list.size() != 0) {

            // Among the open bills with this product code, only bills not yet full are tried,
            // meaning the sum of targets differs from the sum of codes. The first one whose
            // product lacks the code takes it. For example, a bill at 1 of 2 takes the tag and
            // becomes 2 of 2.
            for (RTBill<UsList<Uid<Integer>>> bill : list.findAll(bill -> StringUtils.equals(bill.YN_TRANS, "N") && bill.PRODUCTS.sum(p -> p.qty) != bill.PRODUCTS.sum(p -> p.sizeCodes()))) {
              Product<UsList<Uid<Integer>>> tpd = bill.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE)));
              if (!tpd.containsCode(rfidcode)) {
                tpd.addCode(rfidcode);
                mListView.displayObject(bill);
                return 0;
              }
            }
          }
        }
      }
    } else {
      // In NORMAL mode, an empty or null working set is started fresh with one new direct RFID
      // bill holding this product and code.
      if (mSelectedOrders == null || mSelectedOrders.size() == 0) {
        mSelectedOrders = new UsList<>();

        RTBill<UsList<Uid<Integer>>> order = new RTBill<>();
        pd.addCode(rfidcode);
        order.PRODUCTS.add(pd);
        order.YN_RFID = true;
        order.YN_TRANS = "N";
        order.YN_DIRECT = true;
        mSelectedOrders.add(order);

        mListView.displayObject(order);
      } else {
        // Otherwise the tag joins the open bill that already has this product code, or a new
        // single-product bill is made for it.
        RTBill<UsList<Uid<Integer>>> order = mSelectedOrders.find(bill -> StringUtils.equals(bill.YN_TRANS, "N") && bill.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null);
        if (order == null) {
          order = new RTBill<>();
          pd.addCode(rfidcode);
          order.PRODUCTS.add(pd);
          order.YN_RFID = true;
          order.YN_TRANS = "N";
          order.YN_DIRECT = true;
          mSelectedOrders.add(order);
        } else {
          Product<UsList<Uid<Integer>>> ppd = order.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE)));
          // A tag already held by the product is not added again, so rereading a tag does not
          // raise the count.
          if (!ppd.containsCode(rfidcode)) {
            ppd.addCode(rfidcode);
          }
        }

        mListView.displayObject(order);
      }
    }

    return 0;
  }

  /**
   * Converts the barcode and adds it as a code. Unlike tags, the same barcode is added once per
   * scan, so three scans of one barcode give QT_INSP 3.
   */
  private int displayObjectBarcode(String barcode, ORDERS type) {
    JsonObject conv = ProductUtil.convertBarcode(barcode);
    if (conv == null || conv.isJsonNull()) {
      return R.string.msg_invalidate_barcode;
    }
    Product<UsList<Uid<Integer>>> pd = new Product<>(conv);
    pd.degree = "0";

    if (type == ORDERS.ORDER) {
      // In ORDER mode the barcode goes only to open non-RFID bills holding this product. Products
      // whose scans already equal their target are skipped, and the first one with room takes the
      // barcode.
      if (mSelectedOrders.findAll(bill -> bill.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null).size() != 0) {
        for (RTBill<UsList<Uid<Integer>>> bill : mSelectedOrders
          .findAll(
            bill -> StringUtils.equals(bill.YN_TRANS, "N")
            && bill.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null)
          .findAll(
            bill -> !bill.YN_RFID
          )
        ) {
          Product<UsList<Uid<Integer>>> tpd = bill.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE)));
          if (tpd != null) {
            if (tpd.qty == tpd.sizeCodes()) {
              continue;
            }

            tpd.addCode(barcode);
            mListView.displayObject(bill);
            mListView.notifyDataSetChanged();
            break;
          }
        }
      }
    } else {
      // In NORMAL mode the barcode joins the open bill with the same product code, or a new direct
      // non-RFID bill is made for it.
      RTBill<UsList<Uid<Integer>>> order = mSelectedOrders.find(bill -> StringUtils.equals(bill.YN_TRANS, "N") && bill.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null);
      if (order == null) {
        order = new RTBill<>();
        order.NO_SEQ = "";
        order.YN_RFID = false;
        order.YN_TRANS = "N";
        order.YN_DIRECT = true;

        order.PRODUCTS.add(pd);
        pd.addCode(barcode);
        mSelectedOrders.add(order);
      } else {
        Product<UsList<Uid<Integer>>> tpd = order.PRODUCTS.find(p -> StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE)));
        tpd.addCode(barcode);
      }

      mListView.displayObject(order);
    }

    return 0;
  }

  @Override
  public void onScannerBarcode(String code) {
    // Codes of 32 or 20 characters go to the RFID handler unless CD_DEPART is "V". For example, a
    // 32-character code with department "A" takes the RFID path, while with "V" it falls through.
    if (!((code.length() != 32 && code.length() != 20) || StringUtils.equals(DefSetting.CD_DEPART, "V"))) {
      onScannerRfidcode(code);
      return;
    }

    // With department "V", codes passing UsCommon's length check go to the alternate handler with
    // an empty barcode.
    if (StringUtils.equals(DefSetting.CD_DEPART, "V") && UsCommon.isDuveticaCodeLength(code)) {
      onScannerRfidcodeDuvetica(code, "");
      return;
    }

    int msgId = 0;
    // A receiving shop is required here even in ORDER mode, unlike the RFID path, which asks for
    // the order instead. ORDER mode also needs loaded orders, at least one of them a non-RFID
    // bill.
    if (StringUtils.isEmpty(mEtToShop.getText())) {
      msgId = R.string.msg_plz_enter_receipient;
      mEtToShop.performButtonClick();
    } else if (isOrder() && (mSelectedOrders == null || mSelectedOrders.size() == 0)) {
      msgId = R.string.msg_select_order_first;
      openRtOrderDialog(true);
    } else if (isOrder()
      && mSelectedOrders.size() != 0
      && mSelectedOrders.findAll(ord -> !ord.YN_RFID).size() == 0) {
      msgId = R.string.msg_order_is_not_barcode;
    } else if (ProductUtil.isBarcodeRFIDProduct(code)) {
      msgId = R.string.msg_barcode_you_scanned_is_rfid_product_try_scan_QR_code_or_read_rfid;
    } else {
      msgId = displayObjectBarcode(code, mSpnWorkType.getSelectedCDS().getIntCode() == 1 ? ORDERS.NORMAL : ORDERS.ORDER);
    }

    if (msgId != 0) {
      UsToast.show(root, msgId);
    }

    // Every barcode attempt plays a sound, a beep on success and a fail sound otherwise; unlike
    // the RFID path, reading is not stopped.
    ScannerHelper.playSound(msgId == 0 ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
  }

  @Override
  public boolean onScannerRfidcodeDuvetica(String rfidcode, String barcode) {
    int msgId = 0;
    if (!UsCommon.isDuveticaCodeLength(rfidcode)) {
      msgId = R.string.msg_incorrect_code;

    } else if (!isOrder() && StringUtils.isEmpty(mEtToShop.getText())) {
      msgId = R.string.msg_plz_enter_receipient;
      ScannerHelper.Stop();
      mEtToShop.performButtonClick();
    } else if (isOrder() && StringUtils.isEmpty(mEtOrder.getText())) {
      msgId = R.string.msg_select_order_first;
      ScannerHelper.Stop();
      mEtOrder.performButtonClick();
    } else if (isOrder()
      && mSelectedOrders.size() != 0
      && mSelectedOrders.findAll(ord -> ord.YN_RFID).size() == 0) {
      msgId = R.string.msg_order_is_not_rfid;
    } else if (isOrder()
      && mListView.rows().sum(r -> r.cell(DefHeader.QT_TARGET).getAsInt()) == mListView.rows().sum(r -> r.cell(DefHeader.QT_INSP).getAsInt())) {
      msgId = R.string.msg_satisfy_target_quantities;
    } else {
      // Duplicate reads of the same code are ignored and still return true.
      RTBill<UsList<Uid<Integer>>> order = mTempOrdersForDuvetica.find(o -> o.PRODUCTS.find(Product.Field.CODE, rfidcode) != null);
      if (order == null) {
        order = new RTBill<>();
        order.NO_SEQ = "";
        order.YN_RFID = true;
        order.YN_TRANS = "N";
        order.YN_DIRECT = false;
        order.PRODUCTS = new ProductList<>();

        Product<UsList<Uid<Integer>>> pdInfo = new Product<>(rfidcode, "", "");
        pdInfo.addCode(rfidcode);
        order.PRODUCTS.add(pdInfo);

        mListView.displayObject(order);
        mTempOrdersForDuvetica.add(order);
      }
    }

    if (msgId != 0) {
      UsToast.show(root, msgId);
      ScannerHelper.playSound(SoundHelper.Type.FAIL);
      ScannerHelper.Stop();
      return false;
    }

    return true;
  }
  //endregion

  private void checkStock() {
    // Gathers every product of every bill and requests their stock. Each stock entry's QT_STOCK is
    // written as text into the matching product's degree and redrawn; for example, 7 shows as "7"
    // in the stock column.
    ProductList<UsList<Uid<Integer>>> searchPds = new ProductList<>();
    for (RTBill<UsList<Uid<Integer>>> order : mSelectedOrders) {
      for (Product<UsList<Uid<Integer>>> pd : order.PRODUCTS) {
        searchPds.add(pd);
      }
    }

    UsCommon.searchStockBack(root,
      searchPds,
      true,
      shops -> {

        for (Shop<UsList<Scs<Apply<StockSalePrice>>>> shop : shops) {
          for (Scs<Apply<StockSalePrice>> skc : shop.INFO) {
            // Matching uses style, colour and size. If several bills hold the same product, only
            // the first bill found is updated.
            RTBill<UsList<Uid<Integer>>> order = mSelectedOrders.find(
              bill -> bill.PRODUCTS.find(
                p -> StringUtils.equals(p.style + p.color + p.size, skc.CD_STYLE + skc.CD_COLOR + skc.CD_SIZE)) != null);
            if (order != null) {
              Product<UsList<Uid<Integer>>> pd = order.PRODUCTS.find(p -> StringUtils.equals(p.style + p.color + p.size, skc.CD_STYLE + skc.CD_COLOR + skc.CD_SIZE));
              pd.degree = skc.INFO.INFO.QT_STOCK + "";
              mListView.displayObject(order);
            }
          }
        }
      }
    );
  }

  /**
   * Runs checks in order and shows the first failing message with a fail sound. There must be
   * rows, no temporary scans, some scanned codes, a receiving shop, and codes in at least one open
   * bill.
   */
  private boolean saveValidation() {
    int msgId = 0;
    if (mListView.rows().size() == 0) {
      msgId = R.string.msg_no_work;
    } else if (mListView.rows().size() != 0 && mTempOrdersForDuvetica.size() != 0) {
      msgId = R.string.msg_convert_first_and_continue;
    } else if (mSelectedOrders.sum(o -> o.PRODUCTS.sum(p -> p.sizeCodes())) == 0) {
      msgId = R.string.msg_no_work;
    } else if (StringUtils.isEmpty(mEtToShop.getText())) {
      msgId = R.string.msg_input_shop_recv;
      mEtToShop.performButtonClick();
    } else if (mSelectedOrders.findAll(bill -> StringUtils.equals(bill.YN_TRANS, "N")).sum(order -> order.PRODUCTS.sum(p -> p.sizeCodes())) == 0) {
      msgId = R.string.msg_no_work;
    } else {
      if (isOrder()) {
        Boolean target = false;
        // In ORDER mode, rows with no scans are skipped and under-scanned rows are allowed. Any
        // row scanned beyond its target blocks sending; for example, target 2 with 3 scanned gives
        // msg_qty_not_match.
        for (Row row : mListView.rows()) {
          if (row.cell(DefHeader.QT_INSP).getAsInt() == 0) {
            continue;
          } else if (row.cell(DefHeader.QT_TARGET).getAsInt() < row.cell(DefHeader.QT_INSP).getAsInt()) {
            target = true;
            break;
          }
        }

        if (target) {
          msgId = R.string.msg_qty_not_match;
        }

      } else {
        // (A and B) or B reduces to B, so this keeps open bills that have at least one scanned
        // code.
        UsList<RTBill<UsList<Uid<Integer>>>> bill = mSelectedOrders.findAll(b -> (b.PRODUCTS.sum(p -> p.qty) == b.PRODUCTS.sum(p -> p.sizeCodes()) && b.PRODUCTS.sum(p -> p.sizeCodes()) > 0 || b.PRODUCTS.sum(p -> p.sizeCodes()) > 0) && StringUtils.equals(b.YN_TRANS, "N"));
        if (bill.size() == 0) {
          msgId = R.string.msg_no_work;
        }
      }
    }

    if (msgId != 0) {
      UsToast.show(root, msgId);
      ScannerHelper.playSound(SoundHelper.Type.FAIL);

      return false;
    }

    return true;
  }

  private void save() {
    // The request holds the same bills that saveValidation accepts: open bills with at least one
    // code.
    UsList<RTBill<UsList<Uid<Integer>>>> request = mSelectedOrders.findAll(b -> (b.PRODUCTS.sum(p -> p.qty) == b.PRODUCTS.sum(p -> p.sizeCodes()) && b.PRODUCTS.sum(p -> p.sizeCodes()) > 0 || b.PRODUCTS.sum(p -> p.sizeCodes()) > 0) && StringUtils.equals(b.YN_TRANS, "N"));

    RTBill bill;
    // Each requested bill's YN_DIRECT is set from the hidden check cell of its product's row,
    // where "T" means direct. Matching is by product object.
    for (Row row : mListView.rows()) {
      Product<?> _pd = row.getTag();
      bill = request.find(b -> b.PRODUCTS.find(pd -> pd == _pd) != null);
      if (bill != null) {
        bill.YN_DIRECT = StringUtils.equals(row.cell(DefHeader.Check).getText(), "T");
      }
    }

    UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>>() {
      @Override
      public ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The requested bill objects themselves get the shop code and work date. In NORMAL mode
        // TP_ORDER becomes "1", and bills with TP_ORDER "1" also take the work date as DT_ORDER.
        for (RTBill order : request) {
          order.CD_TSHOP = StringUtils.substringBefore(mEtToShop.getText(), " ");
          order.DT_WORK = mdvWork.getDateText();
          if (mSpnWorkType.getSelectedCDSIntCode() == 1) {
            order.TP_ORDER = mSpnWorkType.getSelectedCDSIntCode() + "";
          }
          if (StringUtils.equals(order.TP_ORDER, "1")) {
            order.DT_ORDER = mdvWork.getDateText();
          }
        }

        Response<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> res = Rest.USUNG_SHOP
          .rtDeliverySendBack(request)
          .execute();

        if (res.isSuccessful()) {
          return res.body();
        } else {
          UsToast.showErrorBody(root, res);
        }

        return null;
      }

      @Override
      protected void onPostExecute(ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> result) {
        if (result == null) {
          return;
        }

        UsDlgListView.build(root, (dialog, listView) -> {

          UsListView madListView = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
          // A height of 0 with weight 1 makes the lower list take its share of leftover space by
          // weight instead of its content height.
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
          madListView.setLayoutParams(params);
          madListView.setAdapter(adapter -> {
            adapter
              .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
              .addHeader(DefHeader.CD_PROD);
          });

          listView.setAdapter(adapter -> {
            adapter
              .addHeader(DefHeader.DT_BILL, R.string.common_dt_work)
              .addHeader(DefHeader.CD_BILL, Properties.build().setGravity(Gravity.CENTER).setTitleRes(R.string.header_cd_orderbill))
              .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
              .setOnRowSelctedChangeListener((oldRow, newRow) -> {
                // Choosing a result row refills the lower list with that bill's product remarks
                // and names.
                madListView.clear();

                RTBill<Info_TransProducts<Ds_Product<Info_Remark>>> srBill = newRow.getTag();
                Row mad_row;
                for (Ds_Product<Info_Remark> pd : srBill.INFO.PRODUCTS) {
                  mad_row = madListView.newRow();
                  mad_row.cell(DefHeader.DS_REMARK).setText(pd.INFO.DS_REMARK);
                  mad_row.cell(DefHeader.CD_PROD).setText(pd.DS_PRODUCT);
                }

                madListView.notifyDataSetChanged();

              })
              .isSelectRow(true);
          });

          int cnt = 0;
          Row row;
          for (RTBill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : result.INFO) {
            row = listView.newRow();
            row.cell(DefHeader.DT_BILL).setText(bill.DT_WORK);
            row.cell(DefHeader.CD_BILL).setText(bill.NO_SEQ);
            row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK.trim());

            row.setTag(bill);

            if (bill.INFO.YN_APPLY) {
              row.setSuccessBackgroundColor();
              cnt++;

              // For an applied bill, ORDER mode removes the local bill with the same NO_SEQ and
              // DT_ORDER. NORMAL mode removes every local bill holding a product with the same
              // style, colour and size.
              if (isOrder()) {
                mSelectedOrders.remove(b -> StringUtils.equals(b.NO_SEQ, bill.NO_SEQ) && StringUtils.equals(b.DT_ORDER, bill.DT_ORDER));
              } else {
                for (Product<?> pd : bill.PRODUCTS) {
                  mSelectedOrders.remove(
                    b -> b.PRODUCTS.find(
                      p -> StringUtils.equals(p.style + p.color + p.size, pd.style + pd.color + pd.size)
                    ) != null);
                }
              }
            } else {
              row.setErrorBackgroundColor();

              // For a bill that was not applied in ORDER mode, the matching local bill is marked
              // direct.
              if (isOrder()) {
                mSelectedOrders.find(b -> StringUtils.equals(b.NO_SEQ, bill.NO_SEQ) && StringUtils.equals(b.DT_ORDER, bill.DT_ORDER)).YN_DIRECT = true;
              }

            }
          }

          // Counts applied bills. If all were applied, the whole form resets; an empty result list
          // also gives 0 of 0 and resets.
          if (cnt == result.INFO.size()) {
            onCustomerDepartChanged();
          }

          listView.notifyDataSetChanged();
          mListView.reDraw();
        }).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();
      }
    });
  }

  /**
   * Deleting needs scanned quantity on the screen and at least one sent bill.
   */
  private boolean deleteValidation() {
    int msgId = 0;
    if (mListView.rows().sum(r -> r.cell(DefHeader.QT_INSP).getAsInt()) == 0) {
      msgId = R.string.msg_no_work;
    } else if (mSelectedOrders.findAll(bill -> StringUtils.equals(bill.YN_TRANS, "Y")).size() == 0) {
      msgId = R.string.msg_bill_is_not_transed;
    }

    if (msgId != 0) {
      UsToast.show(root, msgId);
      ScannerHelper.playSound(SoundHelper.Type.FAIL);
      return false;
    }

    return true;
  }

  private void delete() {
    // Deletion is never done in ORDER mode; a fixed message is shown instead.
    if (isOrder()) {
      UsDlgSimple.build(root)
        .setMsg("지시건 삭제는 영업MD 문의")
        .show();
      ScannerHelper.playSound(SoundHelper.Type.FAIL);
      return;
    }

    // Sends sent bills whose target sum equals their code sum or that have any codes; a bill with
    // no targets and no codes also passes the first test.
    UsList<RTBill<UsList<Uid<Integer>>>> request = mSelectedOrders.findAll(b -> (b.PRODUCTS.sum(p -> p.qty) == b.PRODUCTS.sum(p -> p.sizeCodes()) || b.PRODUCTS.sum(p -> p.sizeCodes()) > 0) && StringUtils.equals(b.YN_TRANS, "Y"));

    UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<Uid<Info_Apply>>>>() {
      @Override
      public UsList<RTBill<Uid<Info_Apply>>> doInBackground()
        throws IOException,
        UsRetrofit.ResponseException,
        DefConst.MappingListNotFoundException {

        Response<UsList<RTBill<Uid<Info_Apply>>>> res2 = Rest.USUNG_SHOP.rtDeliveryDeleteBack(
          request
        ).execute();

        if (res2.isSuccessful()) {
          return res2.body();
        } else {
          UsToast.showErrorBody(root, res2);
        }

        return null;
      }

      @Override
      protected void onPostExecute(UsList<RTBill<Uid<Info_Apply>>> result) {
        // The result dialog is shown first; it ignores a null result itself.
        openDeleteResultDlg(result);

        if (result != null) {
          RTBill<UsList<Uid<Integer>>> bill;
          for (RTBill<Uid<Info_Apply>> res : result) {
            // Applied bills are matched locally by DT_WORK and CD_RTBILL. TP_ORDER "1" bills are
            // removed, and other bills become open again with no bill code and empty codes,
            // keeping their targets.
            if (res.INFO.INFO.YN_APPLY) {
              bill = mSelectedOrders.find(
                _bill -> StringUtils.equals(_bill.DT_WORK, res.DT_WORK) && StringUtils.equals(_bill.CD_RTBILL, res.CD_RTBILL)
              );

              if (StringUtils.equals(bill.TP_ORDER, "1")) {
                mSelectedOrders.remove(bill);
              } else {
                bill.YN_TRANS = "N";
                bill.CD_RTBILL = "";

                for (Product<UsList<Uid<Integer>>> pd : bill.PRODUCTS) {
                  pd.getCodes().clear();
                }
              }
            }
          }

          if (mSelectedOrders.size() == 0) {
            onCustomerDepartChanged();
          } else {
            mListView.reDraw();
          }
        }
      }
    });
  }

  private void deleteServerData(Row row) {
    // Deletes one sent product on the server by sending its bill trimmed to that product code. The
    // bill and the other products are resolved when the callback object is built, before the task
    // runs.
    Product<UsList<Uid<Integer>>> pd = row.getTag();
    UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<Uid<Info_Apply>>>>() {
      final RTBill<UsList<Uid<Integer>>> bill = mSelectedOrders.find(b -> b.PRODUCTS.find(p -> p == pd) != null);
      final UsList<Product<UsList<Uid<Integer>>>> others = bill.PRODUCTS.findAll(
        p -> !StringUtils.equals(p.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))
      );

      @Override
      protected void onPreExecute() {
        // This trims the bill's products to the selected product code before sending. The trimming
        // changes the local bill itself, not a copy, and is undone if the delete is not applied.
        bill.PRODUCTS.removeAll(others);
      }

      @Override
      public UsList<RTBill<Uid<Info_Apply>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        UsList<RTBill<UsList<Uid<Integer>>>> req = new UsList<>();
        req.add(bill);

        Response<UsList<RTBill<Uid<Info_Apply>>>> res = Rest.USUNG_SHOP.rtDeliveryDeleteBack(req).execute();

        if (res.isSuccessful()) {
          return res.body();
        } else {
          UsToast.showErrorBody(root, res);
        }

        return null;
      }

      @Override
      protected void onPostExecute(UsList<RTBill<Uid<Info_Apply>>> result) {
        openDeleteResultDlg(result);

        // Success is judged only from the first returned entry. ORDER mode reopens the bill and
        // clears all its products' codes, and NORMAL mode removes the bill.
        if (result != null && result.get(0).INFO.INFO.YN_APPLY) {
          if (isOrder()) {
            mSelectedOrders.find(
              bill -> bill.PRODUCTS.find(
                p -> p == pd)
                != null).YN_TRANS = "N";

            for (Product<UsList<Uid<Integer>>> pdd :
              mSelectedOrders.find(
                bill -> bill.PRODUCTS.find(
                  p -> p == pd
                ) != null).PRODUCTS) {
              pdd.getCodes().clear();
            }

          } else {
            mSelectedOrders.remove(b -> b.PRODUCTS.find(pd2 -> pd2 == pd) != null);
          }

          if (mSelectedOrders.size() == 0) {
            onCustomerDepartChanged();
          } else {
            mListView.reDraw();
          }
        } else {
          // The other products are added back at the end. For example, with P1, P2 and P3 and P2
          // selected, a failure leaves the order P2, P1, P3.
          bill.PRODUCTS.addAll(others);
          mListView.reDraw();
        }
      }
    });
  }

  /**
   * Lists each delete result with its work date, number and message, in green when applied and in
   * the error colour otherwise.
   */
  private void openDeleteResultDlg(UsList<RTBill<Uid<Info_Apply>>> result) {
    if (result == null) {
      return;
    }

    UsDlgListView.build(root, (dialog, listView) -> {
      UsListView madListView = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
      madListView.setLayoutParams(params);
      madListView.setAdapter(adapter -> {
        adapter
          .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
          .addHeader(DefHeader.CD_PROD);
      });

      listView.setAdapter(adapter -> {
        adapter
          .addHeader(DefHeader.DT_BILL, R.string.common_dt_work)
          .addHeader(DefHeader.CD_BILL, Properties.build().setGravity(Gravity.CENTER).setTitleRes(R.string.header_cd_orderbill))
          .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
          .isSelectRow(true);
      });

      Row row;
      for (RTBill<Uid<Info_Apply>> bill : result) {
        row = listView.newRow();
        row.cell(DefHeader.DT_BILL).setText(bill.DT_WORK);
        row.cell(DefHeader.CD_BILL).setText(bill.NO_SEQ);
        row.cell(DefHeader.DS_TRANS).setText(bill.INFO.INFO.DS_MSG);
        row.setTag(bill);

        if (bill.INFO.INFO.YN_APPLY) {
          row.setSuccessBackgroundColor();
        } else {
          row.setErrorBackgroundColor();
        }
      }

      listView.notifyDataSetChanged();
    }).setTitle(R.string.dlg_title_cancel_result).removeNegativeButton().show();

  }

  @Override
  protected boolean saveState(JsonObject model) {
    return false;
  }

  @Override
  protected void restoreState(JsonObject model) {
  }
}

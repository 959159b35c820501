/*
 * Loads one outgoing delivery box from the warehouse service by its bill code, lists the products
 * and expected quantities it should hold, checks RFID or QR reads against them, and posts the
 * scanned codes back. onScannerBarcode routes every code. Short codes pass scanCheck and then
 * searchBill, which fills mProductList and mWmsInspection, locks the box field and switches the
 * scanner to RFID. Tag reads are merged into products by style, color and size and drawn by one of
 * two list adapters, which also update the counters. Save runs validateSave and then save, and
 * onCustomerDepartChanged resets all shared state after a successful save.
 */
package com.ixmenex.fnf.form;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Info_QtyTarget;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Wms.WmsInspection;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_wms_delivery_insp)
public class Form_Wms_DeliveryInsp extends Form_Default_Inspection_Layout_Mst<Info_Qty> {
  /**
   * Set to "1" or "2" by the radio-group listener and reset to "1" by onCustomerDepartChanged.
   */
  private String TP_DELIVERY = "1";

  @ViewById(R.id.rg_tp_deli)
  private UsRadioGroup mRgDeli;
  @ViewById(R.id.btn_err_list)
  private UsButton mBtnErrList;
  private Button mBtnSave;

  /**
   * Computed by validateSave and sent as TEMP0 ("Y"/"N"). It is true when the summed expected
   * quantity differs from the number of scanned codes.
   */
  private boolean isConfirm = false;
  /**
   * Stays null until searchBill succeeds. YN_EXIST decides whether rows may be edited and whether
   * save is locked. TEMP2 holds the error text shown by the error-list button, and a rejected save
   * also writes to it.
   */
  private WmsInspection mWmsInspection;

  @Override
  protected void setViewsTitle() {
    mDvBill.setTitle(R.string.common_dt_work);
    mEtFirst.setTitle(R.string.common_shop);
    mEtSecond.setTitle(R.string.dlg_title_waybill);
    if (android.os.Build.MODEL.startsWith("EF4")) {
      mEtSecond.setTitleWeight(0.4f);
    }
  }

  @Override
  protected void setViewsVisibility() {
    mEtThird.setVisibility(View.GONE);
  }

  @Override
  protected void setTextReadOnly() {
    mEtFirst.setReadOnly(true);
  }

  @Override
  protected void enableButtons() {
    mEtSecond.useSideButton(true);
  }

  @Override
  protected void enableOtherFeatures() {
    // The work date can't be edited. It is set to today, or to the server's DT_RFID when the box
    // was already inspected.
    mDvBill     .setEnabled(false);
    mCountView  .useDetailCount(true);
    mCountView  .useValidateCount(false);
    mCountView  .setTargetTitle(R.string.common_delivery);
    mCountView  .setInspTitle(R.string.common_insp);
  }

  @Override
  protected void setBottomButtons() {
    // The Clear button gets a condition that is true only while at least one product is listed.
    setBottomButtonToClear(()-> mProductList.size() > 0);
    // Save first asks for confirmation. validateSave must run before save because it also sets
    // isConfirm, which save sends as TEMP0.
    mBtnSave = setBottomButton(R.string.btn_save, v -> UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) ()-> {
      if (validateSave()) {
        save();
      }
    }).setNegativeButton().setMsg("저장 하시겠습니까?").show());
    setBottomButtonToClose(mProductList);
  }

  /**
   * Collects the codes that must be converted by the adapter: codes not starting with "88" in
   * products whose color and size are both blank. Placeholder products made by
   * onScannerRfidcodeDuvetica have this shape. A product with a color or a size set is skipped
   * whatever its codes look like.
   */
  private UsList<String> onGetConvertUidList() {
    final UsList<String> uidList = new UsList<>();

    // 변환되지 않은 88바코드를 찾음 (mProductList : 리스트의 원본 mProductList)
    for (Product product : mProductList) {
      for (String code : (List<String>)product.getCodes()) {
        if (!code.startsWith("88") && StringUtils.isBlank(product.color) && StringUtils.isBlank(product.size)) {
          uidList.add(code);
        }
      }
    }

    return uidList;
  }

  /**
   * Applies conversion results. For each converted code, the product holding it is found. If a
   * different product already has the same style, color and size, the code moves there (qty+1,
   * addCode) and the holder is removed. Otherwise the holder's style, color and size are
   * overwritten in place. Example: placeholder P holds X, the result says S/C/M, and Q is already
   * S/C/M, so Q gains X, its qty rises by one and P is dropped.
   */
  private void onGetCallbackConvertAction(UsList<Sdcs<UsList<String>>> success) {
    for (Sdcs sdcs : success) {
      // A result without a style is skipped. Its product keeps a blank color and size and
      // therefore keeps the error background.
      if (StringUtils.isBlank(sdcs.CD_STYLE))
        continue;

      for (String code : (UsList<String>)sdcs.INFO) {
        Product product = mProductList.find(Product.Field.CODE, code);

        if (product != null) {
          Product colNullProd = mProductList.find(p -> StringUtils.equals(p.style, sdcs.CD_STYLE)
                  && StringUtils.equals(p.color, sdcs.CD_COLOR) && StringUtils.equals(p.size, sdcs.CD_SIZE));

          // A match that is the holder itself is also updated in place, so the product is never
          // merged into itself.
          if (colNullProd == null || colNullProd == product) {
            product.style = sdcs.CD_STYLE;
            product.color = sdcs.CD_COLOR;
            product.size = sdcs.CD_SIZE;
          } else {
            colNullProd.qty++;
            colNullProd.addCode(code);
            mProductList.remove(product);
          }
        }
      }
    }
  }

  /**
   * Returns the action run for codes that failed conversion. Each such code is removed from its
   * product, a product left with no codes is removed, and the list is redrawn once at the end.
   */
  private Action.P1<UsList<String>> onGetFailedCodeListExceptAction() {
    return codeList -> {
      for (String code : codeList) {
        Product product = mProductList.find(Product.Field.CODE, code);

        if (product != null) {
          product.getCodes().remove(code);
          if (product.getCodes().size() == 0) {
            mProductList.remove(product);
          }
        }
      }
      mListView.reDraw();
    };
  }

  /**
   * Registers two adapters keyed by the view-type radio buttons. rb_tp_style shows one row per
   * product and rb_tp_rfid shows one row per scanned code. Both share the same conversion hooks
   * and counter logic.
   */
  @Override
  protected void onInitializeListAdapter() {
    // ■■■■■ 리스트 ■■■■■
    mListView.setAdapter(R.id.rb_tp_style, new UsListView.OnProductAdapterInitialize<Info_Qty>(mProductList, mCountView) {
      @Override
      public UsList<String> getConvertUidList() {
        return onGetConvertUidList();
      }

      @Override
      public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> success) {
        onGetCallbackConvertAction(success);
      }

      @Override
      public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
        return onGetFailedCodeListExceptAction();
      }

      @Override
      public void onInitialize(UsListAdapter adapter) {
        adapter.addHeader(DefHeader.Index)
                .addHeader(DefHeader.CD_PROD)
                .addHeader(DefHeader.QT_DELI)
                .addHeader(DefHeader.QT_INSP)
                .setOnRowLongClickListener(row -> {
                  // Modify and delete on long-click are offered only when a box is loaded that was
                  // not already inspected, which is the same case in which lockingState leaves
                  // save enabled. The predicate is true for products carrying a nonzero expected
                  // quantity.
                  if (mWmsInspection != null && !mWmsInspection.YN_EXIST) {
                    DefStaticDlg.modifyOrDeleteRowProductTag(
                            root, mListView, row, mProductList, true,
                            product -> product.INFO != null && ((Info_Qty) product.INFO).QTY != 0);
                  }
                  return true;
                })
                .isHaveFooter(true);
      }

      @Override
      public void displayProduct(UsListAdapter adapter, Product<Info_Qty> product) {
        // The row is looked up by its product. The product code and delivery quantity are written
        // only when the row is first created, while the inspected count and the background are
        // refreshed on every draw.
        Row row = adapter.row(product);

        if (row == null) {
          row = adapter.newRow();
          row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
          row.cell(DefHeader.QT_DELI).setIntText(product.INFO != null ? product.INFO.QTY : 0);
          row.setTag(product);
        }

        row.cell(DefHeader.QT_INSP).setIntText(product.sizeCodes());

        // A row is marked as an error when its product is not on the delivery (no INFO, or QTY 0)
        // or when it still lacks a color or size because it was never converted.
        if (product.INFO == null || product.INFO.QTY == 0) {
          row.setErrorBackgroundColor();
        } else {
          if (StringUtils.isBlank(product.color) || StringUtils.isBlank(product.size)) {
            row.setErrorBackgroundColor();
          } else {
            row.setNormalBackgroundColor();
          }
        }
      }

      @Override
      public void onDrawEnd() {
        // Total and inspected both count scanned codes, desired sums the expected QTY, and error
        // counts codes in products not on the delivery. Example: A expects 5 and has 4 codes, B
        // expects 0 and has 2, so total 6, desired 5, inspected 6, error 2.
        mCountView.setTotal(mProductList.sizeOfCode());
        mCountView.setDesired(mProductList.sum(p -> p.INFO == null ? 0 : p.INFO.QTY));
        mCountView.setInsp(mProductList.sizeOfCode());
        mCountView.setError(mProductList.findAll(p -> p.INFO == null || p.INFO.QTY == 0).sum(p -> p.getCodes().size()));
      }
    });

    // RFID
    mListView.addAdapter(R.id.rb_tp_rfid, new UsListView.OnProductAdapterInitialize<Info_Qty>(mProductList, mCountView) {
      @Override
      public UsList<String> getConvertUidList() {
        return onGetConvertUidList();
      }

      @Override
      public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> success) {
        onGetCallbackConvertAction(success);
      }

      @Override
      public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
        return onGetFailedCodeListExceptAction();
      }

      @Override
      public void onInitialize(UsListAdapter adapter) {
        adapter .addHeader(DefHeader.Index)
                .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(190))
                .addHeader(Header.DS_SERIAL, Properties.build().setWidth(DefSetting.CD_DEPART.equals("V") ? 170 : 80).setTextReplaceListener((row, header) -> {
                  return OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText());
                }))
                .addHeader(DefHeader.CD_RFIDUID, TextProperties.build().setWidth(220).setReplace(new OnRfidUidReplaceListener()))
                .isHaveFooter(true);
      }

      @Override
      public void displayProduct(UsListAdapter adapter, Product<Info_Qty> product) {
        // One row per code, found and tagged by the code string. The serial and UID cells both
        // receive the raw code, and their header replace listeners reformat it for display.
        for (String code : product.getCodes()) {
          Row row = adapter.row(code);

          if (row == null) {
            row = adapter.newRow();
            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
            row.cell(Header.DS_SERIAL).setText(code);
            row.cell(DefHeader.CD_RFIDUID).setText(code);
            row.setTag(code);
          }

          if (product.INFO == null || product.INFO.QTY == 0) {
            row.setErrorBackgroundColor();
          } else {
            if (StringUtils.isBlank(product.color) || StringUtils.isBlank(product.size)) {
              row.setErrorBackgroundColor();
            } else {
              row.setNormalBackgroundColor();
            }
          }
        }
      }

      @Override
      public void onDrawEnd() {
        mCountView.setTotal(mProductList.sizeOfCode());
        mCountView.setDesired(mProductList.sum(p -> p.INFO == null ? 0 : p.INFO.QTY));
        mCountView.setInsp(mProductList.sizeOfCode());
        mCountView.setError(mProductList.findAll(p -> p.INFO == null || p.INFO.QTY == 0).sum(p -> p.getCodes().size()));
      }
    });
  }

  @Override
  protected void onAfterViews(View fragmentView) {
    // The superclass sets up the views first. The full reset then puts the form into empty barcode
    // mode before any listener fires.
    super.onAfterViews(fragmentView);

    onCustomerDepartChanged();

    mRgDeli.setOnCheckedChangeListener((group, checkedId) -> {
      TP_DELIVERY = checkedId == R.id.rb_type_pasdas ? "1" : "2";
    });

    // Pressing Enter in the box field is handled exactly like a scanned barcode, so it goes
    // through the same checks.
    mEtSecond.setOnKeyEnterDownListener(barcode -> {
      onScannerBarcode(barcode);
    });

    // The side button opens a box search dialog. The date-range button fetches the boxes in that
    // range into the list. A long-click, or the positive button with a selected row, loads that
    // bill through onScannerBarcode.
    mEtSecond.setOnButtonClickListener(v -> {
      UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {

        UsDateView dv;

        @Override
        public void onLayoutInflated(UsDlgListView dlg, UsListView listView) {
          dv = dlg.addView(UsDateView.class);
          dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
          dv.setTitle(R.string.common_dt_insp);
          dv.setTitleWeight(0.2f);
          dv.useSideButton(true);
          dv.setOnButtonClickListener(v -> {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<Bill<Info_QtyTarget>>>() {
              @Override
              protected void onPreExecute() {
                // The list is cleared before each fetch so repeated searches don't append to old
                // results.
                listView.clear();
              }

              @Override
              public UsList<Bill<Info_QtyTarget>> doInBackground() throws IOException, UsRetrofit.ResponseException {
                // On an unsuccessful response the error body is shown and null is returned, which
                // onPostExecute ignores.
                Response<UsList<Bill<Info_QtyTarget>>> response = Rest.USUNG_WMS.wms_delivery_searchBoxList(dv.getFromDateText(), dv.getToDateText()).execute();
                if (response.isSuccessful()) {
                  return response.body();
                } else {
                  UsToast.showErrorBody(root, response);
                  return null;
                }
              }

              @Override
              protected void onPostExecute(UsList<Bill<Info_QtyTarget>> success) {
                if (success != null) {
                  for (Bill<Info_QtyTarget> bill : success) {
                    Row row = listView.newRow();

                    row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                    row.cell(DefHeader.CD_CUSTOMER).setText(bill.CD_CUSTOMER);
                    row.cell(DefHeader.DS_CUSTOMER).setText(bill.DS_CUSTOMER);
                    row.cell(DefHeader.QT_TARGET).setIntText(bill.INFO.QT_TARGET);
                    row.cell(DefHeader.QTY).setIntText(bill.INFO.QTY);
                    row.cell(DefHeader.DS_PROD_INFO).setText(bill.DS_BILL);

                    // Each row is tagged with its Bill, but only the CD_BILL cell text is read
                    // back when a row is chosen.
                    row.setTag(bill);
                  }
                  listView.notifyDataSetChanged();
                }
              }
            });
          });

          listView.setAdapter(adapter -> {
            adapter
                    .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_insp))
                    .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.form_def_shop_enter_inspection_cd_bill).setWidth(145))
                    .addHeader(DefHeader.CD_CUSTOMER, Properties.build().setTitleRes(R.string.common_shop).setWidth(65))
                    .addHeader(DefHeader.DS_CUSTOMER, Properties.build().setTitleRes(R.string.common_shop_name))
                    .addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.common_delivery))
                    .addHeader(DefHeader.QTY, Properties.build().setTitleRes(R.string.common_insp))
                    .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(210))
                    .setOnRowLongClickListener(row -> {
                      // The dialog is dismissed, then the bill code goes through onScannerBarcode,
                      // so the same-box and re-search rules of scanCheck still apply.
                      dlg.dismiss();
                      onScannerBarcode(row.cell(DefHeader.CD_BILL).getText());
                      return true;
                    })
                    .isSelectRow(true);
          });
        }

        @Override
        public void onPositiveBtnClick(UsListView listView) {
          // Needs a selected row, which isSelectRow(true) makes possible. Without one a toast is
          // shown.
          Row row = listView.getSelectedRow();
          if (row == null) {
            UsToast.show(root, R.string.msg_no_selected);
          } else {
            onScannerBarcode(row.cell(DefHeader.CD_BILL).getText());
          }
        }

        @Override
        public void onShowingDailog(AlertDialog dialog, Button positive, Button negative) {

        }
      })
              .setTitle(R.string.dialog_title_search_insped_items)
              .show();
    });

    mBtnErrList.setOnClickListener(v -> {
      // TEMP2 is shown only if a box is loaded. The button itself is enabled only after a search
      // or a failed save leaves TEMP2 non-empty.
      if (mWmsInspection != null)
        showErrorPopup("오류내역", mWmsInspection.TEMP2);
    });
  }

  @Override
  protected void onCustomerDepartChanged() {
    super.onCustomerDepartChanged();

    ScannerHelper.Clear();
    ScannerHelper.SetMode(MODE.BARCODE);

    mDvBill     .setDate(DefCommon.getTodayDate("yyyyMMdd"));
    mEtFirst    .setText("");
    mEtSecond   .setText("");    mEtSecond.setEnabled(true);
    mProductList.clear();
    mListView   .clear();
    mCountView  .clear();
    mRgDeli     .setEnabled(true);
    mRgDeli     .check(R.id.rb_type_pasdas);
    mBtnErrList .setEnabled(false);

    mWmsInspection  = null;
    TP_DELIVERY     = "1";
    isConfirm       = false;

    lockingState(false);
  }

  private void showErrorPopup(String title, String message) {
    // The dialog shows a single error-colored row holding the message in a wide remark column and
    // offers only the positive button.
    UsDlgListView.build(root, (dlg, listView) -> {
      listView.setAdapter(adapter -> {
        adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setWidth(550));
      });

      Row row = listView.newRow();
      row.cell(DefHeader.DS_REMARK).setText(message);
      row.setErrorBackgroundColor();

      listView.notifyDataSetChanged();
    })
            .setTitle(title)
            .removeNegativeButton()
            .show();
  }

  private void reSearchBill(String cdBill) {
    // Loading a different box replaces the current work, so searchBill runs only after the user
    // confirms.
    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> searchBill(cdBill))
            .setNegativeButton()
            .setMsg(getString(R.string.msg_working_data_exist_confirm_search, cdBill))
            .show();
  }

  /**
   * Loads a box. The UI is cleared before the request. In the background, each returned Scs
   * becomes a product whose INFO.QTY is the target quantity and whose codes are the codes already
   * recorded. The UI is updated only when true is returned.
   */
  private void searchBill(String cd_bill) {
    UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
      @Override
      protected void onPreExecute() {
        mDvBill     .setDate(DefCommon.getTodayDate("yyyyMMdd"));
        mProductList.clear();
        mListView   .clear();
        mCountView  .clear();
      }

      @Override
      public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        Response<WmsInspection<UsList<Scs<Info_ListQty<String>>>>> response = Rest.USUNG_WMS.wms_delivery_searchBox(cd_bill).execute();

        if (response.isSuccessful()) {
          // The body is stored before the loop so that onPostExecute can read YN_EXIST, TEMP1,
          // TEMP2 and the customer fields.
          mWmsInspection = response.body();

          for (Scs<Info_ListQty<String>> scs : response.body().INFO) {
            Product product = new Product(scs);
            product.INFO = new Info_Qty();
            ((Info_Qty) product.INFO).QTY = scs.INFO.QT_TARGET;
            product.getCodes().addAll(scs.INFO.LIST);
            // qty mirrors the code count, separately from the expected quantity. Example: target 3
            // with 2 listed codes gives INFO.QTY 3 and qty 2.
            product.qty = product.getCodes().size();
            mProductList.add(product);
          }
          return true;
        } else {
          // On failure the error body text is shown with a sound and false is returned. The
          // cleared list stays empty and the box field stays editable.
          toastOrDlgShowWithSound(true, false, response.errorBody().string());
          return false;
        }
      }

      @Override
      protected void onPostExecute(Boolean success) {
        if (success != null && success) {
          // For an already inspected box, the server's date replaces today and lockingState(true)
          // disables save. Otherwise save stays enabled.
          if (mWmsInspection.YN_EXIST) {
            mDvBill.setDate(mWmsInspection.DT_RFID);
          }
          lockingState(mWmsInspection.YN_EXIST);

          if (!StringUtils.isEmpty(mWmsInspection.TEMP2))
            mBtnErrList.setEnabled(true);

          // TEMP1 "1" or "2" checks the first delivery option and any other value checks the
          // direct option. The group is then disabled so the type can't change for this box.
          mRgDeli.check(StringUtils.equalsAny(mWmsInspection.TEMP1, "1", "2") ? R.id.rb_type_pasdas : R.id.rb_type_direct);
          mRgDeli.setEnabled(false);

          mEtFirst.setCDSConlon(new CDS(mWmsInspection.CD_CUSTOMER, mWmsInspection.DS_CUSTOMER));
          mEtSecond.setText(mWmsInspection.CD_BILL);
          mEtSecond.setEnabled(false);

          ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
          // Once a box is loaded, the scanner switches to RFID so that later reads arrive as tag
          // serials.
          ScannerHelper.SetMode(MODE.RFID);

          mListView.reDraw();
        }
      }
    });
  }

  /**
   * Checks in order and keeps only the first failing message: no box loaded, no scanned codes, any
   * product not on the delivery, and, for CD_DEPART "V" only, any row not in normal status.
   * isConfirm is computed whether or not a check fails.
   */
  private boolean validateSave() {
    String message = null;

    if (mWmsInspection == null) message = "출고예정 정보가 없습니다. 박스를 재스캔 해주세요.";
    // ■■■■■ 리스트에 아무것도 없는 경우 ■■■■■
    else if (mProductList.sizeOfCode() == 0) message = "검수내역이 없습니다. RFID 상품을 리딩해주세요.";
    // ■■■■■ 출고되지 않은 상품이 있으면 메시지 출력 ■■■■■
    else if (mProductList.find(p -> p.INFO == null || p.INFO.QTY == 0) != null) message = "출고 상품이 아닌 상품이 존재합니다.";
    // ■V사 전용■ 정상 상태가 아닌 행이 존재하면
    else if (DefSetting.CD_DEPART.equals("V")
            && mListView.rows(row -> row.getRowStatus() != Row.Status.NORMAL).size() > 0)
      message = "변환되지 않았거나 변환할 수 없는 상품이 존재합니다.";

    if (!StringUtils.isEmpty(message))
      toastOrDlgShowWithSound(true, true, message);

    // Example: expected sum 12 with 12 codes gives false ("N"), and 11 codes gives true ("Y").
    isConfirm = (mProductList.sum(p -> p.INFO == null ? 0 : p.INFO.QTY) != mProductList.sizeOfCode());

    return StringUtils.isEmpty(message);
  }

  private void save() {
    UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
      @Override
      public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // TP_BILL is "1" for the first delivery option and "3" otherwise. INFO is a flat list of
        // every scanned code from every product.
        Bill<UsList<String>> bill = new Bill<>(new UsList());
        bill.DT_BILL  = mDvBill.getDateText();
        bill.CD_BILL  = mEtSecond.getText();
        bill.TP_BILL  = mRgDeli.getCheckedId() == R.id.rb_type_pasdas ? "1" : "3";
        bill.TEMP0    = isConfirm ? "Y" : "N";
        for (Product<Info_Qty> product : mProductList) {
          bill.INFO.addAll(product.getCodes());
        }

        Response<Bill<Info_Apply>> response = Rest.USUNG_WMS.wms_delivery_postTrans(bill).execute();
        // The body is read before the success check. The final return tests isSuccessful first, so
        // a missing body on failure is never dereferenced there.
        Bill<Info_Apply> resultBill = response.body();

        if (response.isSuccessful()) {
          // When the server does not apply the bill, DS_MSG is shown and kept in TEMP2.
          // onPostExecute then enables the error-list button so the message can be reopened.
          if (!resultBill.INFO.YN_APPLY) {
            showErrorPopup("전송실패", resultBill.INFO.DS_MSG);
            mWmsInspection.TEMP2 = resultBill.INFO.DS_MSG;
          }
        } else {
          UsToast.showErrorBody(root, response);
        }

        return response.isSuccessful() && resultBill.INFO.YN_APPLY;
      }

      @Override
      protected void onPostExecute(Boolean success) {
        // On success a sound and toast are given and the form is fully reset. On failure with a
        // stored message, the error-list button is enabled.
        if (success != null && success) {
          ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
          UsToast.show(root, R.string.msg_save_success);
          onCustomerDepartChanged();
        } else if (mWmsInspection != null && !StringUtils.isEmpty(mWmsInspection.TEMP2)) {
          mBtnErrList.setEnabled(true);
        }
      }
    });
  }

  enum ScanType {
    RFID, BARCODE,
  }
  
  /**
   * Return contract: null means continue, "" means already handled so nothing is shown, and any
   * other text is a message to show. BARCODE is checked only while a box is loaded with products:
   * the same code gives the same-box message, and a different code asks to re-search and returns
   * "". RFID with no box code switches back to barcode mode and prompts for the box. RFID with an
   * empty list reports missing product info.
   */
  private String scanCheck(ScanType scantype, String code) {
    switch (scantype) {
      case BARCODE :
        if (!StringUtils.isEmpty(mEtSecond.getText()) && mProductList.size() > 0) {
          if (mEtSecond.getText().equals(code)) 
            return getString(R.string.msg_same_box_scan);
          else if (!mEtSecond.getText().equals(code) && mProductList.size() > 0) {
            reSearchBill(code);
            return "";
          }
        }
        break;
      case RFID :
        if (StringUtils.isEmpty(mEtSecond.getText())) {
          ScannerHelper.Clear();
          ScannerHelper.SetMode(MODE.BARCODE);
          return getString(R.string.msg_plz_scan_box_barcode);
        } else if (mProductList.size() == 0) {
          return getString(R.string.msg_not_exist_prod_info);
        }
        break;
    }
    
    return null;
  }
  
  @Override
  protected void restoreState(JsonObject fnfState) {

  }

  @Override
  protected boolean saveState(JsonObject fnfState) {
    return false;
  }
  @Override
  public void onScannerBarcode(String code) {
    // Codes of 27 or more characters skip scanCheck and are treated as QR reads. The RFID path
    // accepts only exactly 32 characters, so for example a 30-character code gets the invalid-QR
    // message. Shorter codes either show scanCheck's message, stay silent on "", or load the box.
    String scanCheck = code.length() >= 27 ? null : scanCheck(ScanType.BARCODE, code);
    if (scanCheck != null) {
      if (!StringUtils.isEmpty(scanCheck))
        toastOrDlgShowWithSound(true, false, scanCheck);
    } else if (code.length() >= 27) {
      if (!onScannerRfidcode(code, "QR_SCAN"))
        toastOrDlgShowWithSound(true, false, "유효하지 않는 QR코드입니다.\n" + code);
    } else
      searchBill(code);
  }
  @Override
  public boolean onScannerRfidcode(String serial) {
    // Only 32-character serials are accepted. The call then delegates with a fixed type string.
    if (serial.length() != 32)
      return false;

    return onScannerRfidcode(serial, "TEST_STANFIELD");
  }
  @Override
  public boolean onScannerRfidcode(String serial, String type) {
    if (serial.length() != 32)
      return false;

    // When blocked, the scanner is stopped so that continuing reads don't repeat the message.
    String scanCheck = scanCheck(ScanType.RFID, serial);
    if (!StringUtils.isEmpty(scanCheck)) {
      ScannerHelper.Stop();
      toastOrDlgShowWithSound(true, false, scanCheck);
    } else if (!mProductList.contains(Product.Field.CODE, serial)) {
      String rfidCodeConverted = UsCommon.convertTo88Barcode(serial);

      // The serial is used only if it converts to a code starting with "88" and convertBarcode
      // returns product data. Otherwise false is returned.
      if (rfidCodeConverted != null && rfidCodeConverted.startsWith("88")) {
        JsonObject object = ProductUtil.convertBarcode(rfidCodeConverted);
        if (object != null) {
          Product product = new Product(object);
          // product is reassigned below, so the lambda captures this unchanging copy.
          Product scanned = product;
          Product newProd = mProductList.find(p -> StringUtils.equals(p.style, scanned.style)
                  && StringUtils.equals(p.color, scanned.color) && StringUtils.equals(p.size, scanned.size));

          // A read is merged into an existing product with the same style, color and size.
          // Example: two tags of the same item yield one product with qty 2 and two codes.
          if (newProd == null)
            mProductList.add(product);
          else
            product = newProd;

          product.addCode(serial);
          product.qty++;

          return mListView.displayObject(product);
        }
      }
    }
    return false;
  }

  @Override
  public boolean onScannerRfidcodeDuvetica(String uid, String serial) {
    // Only unlisted uids that pass the length check are taken. Each becomes its own placeholder
    // product with the uid as style and a blank color and size. It then shows as an error and
    // appears in onGetConvertUidList until converted.
    if (!mProductList.contains(Product.Field.CODE, uid) && UsCommon.isDuveticaCodeLength(uid)) {
      String scanCheck = scanCheck(ScanType.RFID, uid);
      if (!StringUtils.isEmpty(scanCheck)) {
        ScannerHelper.Stop();
        toastOrDlgShowWithSound(true, false, scanCheck);
      } else {
        Product<Info_Qty> product = new Product<>(uid, "", "");
        product.INFO = new Info_Qty();
        product.addCode(uid);
        product.qty++;
        mProductList.add(product);
        return mListView.displayObject(product);
      }
    }
    return false;
  }

  /**
   * Save is disabled while the flag is true, which searchBill sets for boxes already inspected.
   */
  private void lockingState(boolean flag) {
    mBtnSave.setEnabled(!flag);
  }
}

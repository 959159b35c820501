/*
 * Runs a shop receiving inspection. The user loads up to ten waybill (box) numbers in a dialog,
 * which turns each box's expected UIDs from the local database into entries in mProductList. RFID
 * scans then tick those UIDs off. Save writes each box that has scanned, not yet applied products
 * into two local tables, one master row plus one detail row per UID, and flags the products as
 * applied. The transmission callbacks list local or server bills, post the checked bills' details,
 * record each bill's result locally and show any failures in a two-pane dialog. mProductList is
 * the shared state behind the main list, the count view, saveState, the scanner callbacks and
 * save.
 */
package com.ixmenex.fnf.formV2.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.database.SelectExecuter;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Cmn_Trans;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_QtyTarget;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Fragment bound to the inspection layout that also serves the transmission popup
 * (OnlineCheckableLocalWork) and confirm-on-close (ConfirmCloseable) callbacks.
 */
@LayoutById(R.layout.form_shop_enter_insp)
@SuppressWarnings({"serial", "ConstantConditions"})
public class Form_Shop_Enter_Insp_Back extends AbstAnnotationSubMenuFragment implements OnlineCheckableLocalWork, ConfirmCloseable {

  // Per-product data attached to Product.INFO. DT_BILL and NO_LINE come from the box lookup, and
  // PRODUCTS holds every expected UID of this product in the box. YN_APPLY turns true once save
  // has written the product; after that, scans and later saves skip it.
  class Info_Products implements Info {
    public String DT_BILL;
    public String NO_LINE;
    /**
     * Its size is the delivery (target) quantity shown for the product, and it is compared with
     * the product's scanned code count to choose the row colour.
     */
    public List<String> PRODUCTS = new ArrayList<>();
    public boolean YN_APPLY;
  }

  // Holds one Product per box number plus product code. product.seq holds the waybill number and
  // the product's codes hold the scanned UIDs. A non-zero size enables saveState and the clear
  // button, and the list itself is handed to the close button.
  ProductList<Info_Products> mProductList = new ProductList<>();

  @ViewById(R.id.listview) UsListView mListView;
  // Its to-date text is saved and restored as DT_BILL, and getDateText supplies DT_WORK for new
  // master rows.
  @ViewById(R.id.dv_bill) private UsDateView mDvBill;
  @ViewById(R.id.countView) UsCountView   mCountView;

  @Override
  public Collection getCollection() {
    // The rows of the main list are what this form exposes as its collection.
    return mListView.rows();
  }

  @Override
  public String getBusinessName() {
    // Same text as the prefix of both local table names, and the same key DefStaticQueryService
    // uses for this work.
    return "SHOP_ENTER_INSPECTION";
  }

  @Override
  public int getWorkNameRes() {
    return R.string.submenu_title_shop_enter_inspection;
  }

  /* ------------------------------------------------------------------------*
   *  Local Database
   * ------------------------------------------------------------------------*/
  @Override
  public int getTableVersion() {
    // Version 2 pairs with onUpgradeTable, which rebuilds both tables when the stored version is 0
    // or 1.
    return 2;
  }

  @Override
  public void onUpgradeTable(SQLiteDatabase db, int oldVersion, int version) {
    // Old layouts are not migrated. Both tables are dropped, so any local inspection rows stored
    // under version 0 or 1 are discarded before onCreateTable recreates the tables empty.
    if(oldVersion == 0 || oldVersion == 1) {
      db.execSQL("DROP TABLE SHOP_ENTER_INSPECTION_MST");
      db.execSQL("DROP TABLE SHOP_ENTER_INSPECTION_DET");
      onCreateTable(db);
    }
  }

  // The master key is company, department, customer, user, machine, bill date and waybill. The
  // detail key adds style, colour, size and UID, so each UID of a box gets its own detail row. IF
  // NOT EXISTS lets repeated calls leave existing tables alone.
  @Override
  public void onCreateTable(SQLiteDatabase db) {
    //상점입하 마스터
    db.execSQL("CREATE TABLE  IF NOT EXISTS SHOP_ENTER_INSPECTION_MST ( " +
            "  CD_COMPANY          TEXT NOT NULL, " +     //회사코드
            "  CD_DEPART           TEXT NOT NULL, " +
            "  CD_CUSTOMER         TEXT NOT NULL, " +     //거래처
            "  CD_USER             TEXT NOT NULL, " +     //사용자
            "  DS_MACHINE          TEXT NOT NULL, " +     //기계명
            "  DT_BILL             TEXT NOT NULL, " +
            "  CD_BILL             TEXT NOT NULL, " +
            "  DT_WORK             TEXT NOT NULL, " +     //작업일
            "  DT_TRANS            TEXT, " +              //전송일시
            "  YN_TRANS            TEXT NOT NULL DEFAULT 'N', " +       //마감여부
            "  DS_TRANS            TEXT, " +              //마감상태설명
            " " +
            "  CONSTRAINT SHOP_ENTER_INSPECTION_MST PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL ) " +
            ")");

    //상점입하 명세서(입고번호 + 스타일 + 컬러 + UID)
    db.execSQL("CREATE TABLE IF NOT EXISTS SHOP_ENTER_INSPECTION_DET ( " +
            "  CD_COMPANY  	       TEXT NOT NULL, " +     //회사코드
            "  CD_DEPART  	         TEXT NOT NULL, " +
            "  CD_CUSTOMER  	       TEXT NOT NULL, " +     //거래처
            "  CD_USER   	         TEXT NOT NULL, " +     //사용자
            "  DS_MACHINE   	       TEXT NOT NULL, " +     //기계명
            "  DT_BILL  	           TEXT NOT NULL, " +
            "  CD_BILL  	           TEXT NOT NULL, " +
            "  CD_STYLE 	           TEXT NOT NULL, " +     //스타일코드
            "  CD_COLOR	           TEXT NOT NULL, " +     //색상코드
            "  CD_SIZE 	           TEXT NOT NULL, " +     //사이즈코드
            "  CD_UID	 	           TEXT, " +              //제품UID
            "  QT_TARGET	        TEXT NOT NULL DEFAULT 0, " +
            "  QTY 	  	           TEXT NOT NULL DEFAULT 0, " +
            "  NO_LINE 		         TEXT, " +
            "  DM_READ              NUMBER NOT NULL DEFAULT 0, " +       //스캔시간
            " " +

            "  CONSTRAINT SHOP_ENTER_INSPECTION_DET PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL , CD_STYLE, CD_COLOR, CD_SIZE, CD_UID) " +
            ")	");
  }

  /* ------------------------------------------------------------------------*
   *  마감
   * ------------------------------------------------------------------------*/
  @Override
  public void onTransTypeChanged(Context context, Boolean isOnline, UsButton btnTrans, UsButton btnConfirmLocal) {
    // A null isOnline is handled as offline. Online hides both buttons, while offline shows them
    // and relabels the local confirm button as delete.
    if(isOnline != null && isOnline) {
      btnTrans.setVisibility(View.GONE);
      btnConfirmLocal.setVisibility(View.GONE);
    }
    else {
      btnTrans.setVisibility(View.VISIBLE);
      btnConfirmLocal.setVisibility(View.VISIBLE);
      btnConfirmLocal.setText(R.string.btn_delete);
    }
  }

  @Override
  public void onTransPopupListAdapterInitialize(Context context, UsListAdapter CheckRowAdapter) {
    // Column layout for the transmission popup. The waybill column is widened to 130, and the
    // footer row is enabled.
    CheckRowAdapter
            .addHeader(DefHeader.Check)
            .addHeader(DefHeader.YN_TRANS)
            .addHeader(DefHeader.DT_BILL,        R.string.form_def_shop_enter_inspection_dt_bill)
            .addHeader(DefHeader.CD_BILL,        R.string.common_waybill_num, 130)
            .addHeader(DefHeader.QT_TARGET,      R.string.header_qt_delivery)
            .addHeader(DefHeader.QT,             R.string.common_qt_insp)
            .addHeader(DefHeader.DT_WORK)
            .addHeader(DefHeader.DS_PROD_INFO)
            .addHeader(DefHeader.DT_TRANS)
            .addHeader(DefHeader.DS_TRANS)
            .isHaveFooter(true);
  }

  @Override
  public boolean onTransPopupRequestReDraw(Context context, UsListView CheckRowListView, String dtStart, String dtEnd, Boolean isOnline) throws IOException {
    // Online reads the bill list from the server, and offline reads the local transmission list.
    // Both fill the same columns so the popup looks alike either way.
    if(isOnline) {
      Response<UsList<Bill<Info_DsStyleQty>>> response = Rest.USUNG_SHOP.enter_getBillList(dtStart, dtEnd).execute();
      // No rows are added when the HTTP call fails, and false tells the caller the redraw did not
      // happen.
      if(!response.isSuccessful()) return false;

      for(Bill<Info_DsStyleQty> po : response.body()) {
        Row row = CheckRowListView.newRow();
        // Every bill returned by the server is shown as transmitted, with an empty transmission
        // remark.
        row.cell(DefHeader.YN_TRANS).setText("Y");
        row.cell(DefHeader.DT_BILL).setText(po.DT_BILL);
        row.cell(DefHeader.DT_WORK).setText(po.DT_WORK);
        row.cell(DefHeader.CD_BILL).setText(po.CD_BILL);
        row.cell(DefHeader.QT_TARGET).setIntText(po.INFO.QT_TARGET);
        row.cell(DefHeader.QT).setIntText(po.INFO.QTY);
        row.cell(DefHeader.DS_PROD_INFO).setText(po.INFO.DS_STYLE);
        row.cell(DefHeader.DT_TRANS).setText(po.DT_TRANS);
        row.cell(DefHeader.DS_TRANS).setText("");
      }
    }
    else {
      JsonArray array = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransList(dtStart, dtEnd, isOnline, true).execute();
      for(JsonElement element : array) {
        Row row = CheckRowListView.newRow();
        row.cell(DefHeader.YN_TRANS).setText(element, "YN_TRANS");
        row.cell(DefHeader.DT_BILL).setText(element, "DT_BILL");
        row.cell(DefHeader.CD_BILL).setText(element, "CD_BILL");
        row.cell(DefHeader.QT_TARGET).setText(element, "QT_TARGET");
        row.cell(DefHeader.QT).setText(element, "QTY");
        row.cell(DefHeader.DT_WORK).setText(element, "DT_WORK");
        // With QT_STYLE 0 the cell shows DS_STYLE alone. With QT_STYLE 3 it shows
        // msg_single_and_others formatted with DS_STYLE and 3.
        int qtStyle = DefRest.getInt(element, "QT_STYLE");
        String dsStyle = DefRest.getString(element, "DS_STYLE");
        row.cell(DefHeader.DS_PROD_INFO).setText(qtStyle == 0 ? dsStyle : context.getString(R.string.msg_single_and_others, dsStyle, qtStyle));
        row.cell(DefHeader.DT_TRANS).setText(element, "DT_TRANS");
        row.cell(DefHeader.DS_TRANS).setText(element, "DS_TRANS");
      }
    }
    return true;
  }

  @Override
  public JsonObject getTransStatus(String dtStart, String dtEnd) {
    return DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransStatus(dtStart, dtEnd).execute();
  }

  @Override
  public boolean onTransSendButtonClicked(Context context, RowList checkedRow) throws IOException {
    // Payload shape: one Bill per checked row. Its INFO is a list of Sscs entries, one per SEQ,
    // style, colour and size. Each entry carries summed target and inspected quantities plus the
    // list of UIDs with their own target values.
    UsList<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> postData = new UsList<>();

    for(Row row : checkedRow) {
      String dtBill = row.cell(DefHeader.DT_BILL).getText();
      String cdBill = row.cell(DefHeader.CD_BILL).getText();

      Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>> bill = new Bill<>(new UsList<>());
      bill.DT_BILL = dtBill;
      bill.CD_BILL = cdBill;
      bill.DT_WORK = row.cell(DefHeader.DT_WORK).getText();

      // Reads the local detail rows for this waybill. The lookup is by waybill number only,
      // without the bill date.
      JsonArray array = DefStaticQueryService.SHOP_ENTER_INSPECTION.getDetail(cdBill, true).execute();
      for(JsonElement element : array) {
        Sscs<Info_ListQty<Uid<Info_QtyTarget>>> clone = new Sscs<>(element);
        // Rows with the same SEQ, style, colour and size merge into one entry. The first such row
        // becomes the entry, and its INFO is replaced by a fresh Info_ListQty that all matching
        // rows add into.
        Sscs<Info_ListQty<Uid<Info_QtyTarget>>> findSscs = bill.INFO.get(sscs -> StringUtils.equals(sscs.SEQ, clone.SEQ)
                && StringUtils.equals(sscs.CD_STYLE, clone.CD_STYLE)
                && StringUtils.equals(sscs.CD_COLOR, clone.CD_COLOR)
                && StringUtils.equals(sscs.CD_SIZE,  clone.CD_SIZE));
        if(findSscs == null) {
          findSscs = clone;
          findSscs.INFO = new Info_ListQty<>();
          bill.INFO.add(findSscs);
        }

        // Example: one size with two detail rows, one scanned (QT_TARGET 1, QTY 1) and one missing
        // (QT_TARGET 1, QTY 0). They yield a single entry with target 2 and quantity 1 that lists
        // both UIDs.
        int qtTarget    = DefRest.getInt(element, "QT_TARGET");
        int qty         = DefRest.getInt(element, "QTY");
        findSscs.INFO.QT_TARGET += qtTarget;
        findSscs.INFO.QTY       += qty;

        // A row with an empty CD_UID still adds to the quantities but gets no entry in the UID
        // list.
        if(!DefRest.getString(element, "CD_UID").isEmpty()) {
          findSscs.INFO.LIST.add(new Uid<>(element, new Info_QtyTarget(element)));
        }
      }
      postData.add(bill);
    }

    // The response holds an overall YN_APPLY flag plus one result bill per posted bill, each with
    // its own apply flag, remark and product-level remarks.
    Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_SHOP.enter_postTrans(postData).execute();
    if(response.isSuccessful()) {
      //전송처리 결과
      ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> resultBills = response.body();
      // When the server reports the whole request as not applied, the result dialog is shown even
      // if every individual bill below succeeded.
      boolean isHasResult = !resultBills.YN_APPLY;

      for(Bill<Info_TransProducts<Ds_Product<Info_Remark>>> resultBill : resultBills.INFO) {
        // Success stores the server's transmission time and remark locally. Failure stores the
        // remark with an empty transmission time, so the bill stays unsent.
        if(resultBill.INFO.YN_APPLY) {
          //자료에 제품번호, 성공, 전송일시
          DefStaticQueryService.SHOP_ENTER_INSPECTION.updateTrans(true, resultBill.DT_TRANS, resultBill.INFO.DS_REMARK, resultBill.DT_BILL, resultBill.CD_BILL).execute();
        }
        else {
          isHasResult = true;
          //자료에 제품번호, 실패
          DefStaticQueryService.SHOP_ENTER_INSPECTION.updateTrans(false, "",  resultBill.INFO.DS_REMARK, resultBill.DT_BILL, resultBill.CD_BILL).execute();
        }
      }

      // The result dialog appears only when something failed. When nothing failed, the method
      // returns true at once. After showing the dialog, control falls through to return false.
      if(isHasResult) {
        UsDlgListView.build(context, (dialog, mainListView) -> {
          UsListView subListView = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
          // A height of 0 with weight 1 lets the product sub-list take the remaining height below
          // the bill list.
          subListView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)));
          subListView.setAdapter(adapter -> adapter
                  .addHeader(DefHeader.DS_REMARK,  Properties.build().setGravity(Gravity.START))
                  .addHeader(DefHeader.CD_PROD));

          mainListView.setAdapter(adapter -> adapter
                  .addHeader(DefHeader.DT_BILL,    R.string.form_def_shop_enter_inspection_dt_bill)
                  .addHeader(DefHeader.CD_BILL,    R.string.form_def_shop_enter_inspection_cd_bill)
                  .addHeader(DefHeader.DS_TRANS,   Properties.build().setGravity(Gravity.START))
                  .setOnRowSelctedChangeListener((previousRow, selectedRow) -> {
                    // Each selection change rebuilds the sub-list from the result bill stored as
                    // the row tag below, listing each product's remark and product code.
                    subListView.clear();
                    Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill = (Bill<Info_TransProducts<Ds_Product<Info_Remark>>>) selectedRow.getTag();
                    for(Ds_Product<Info_Remark> ds_product : bill.INFO.PRODUCTS) {
                      Row row = subListView.newRow();
                      row.cell(DefHeader.DS_REMARK).setText(ds_product.INFO.DS_REMARK);
                      row.cell(DefHeader.CD_PROD).setText(ds_product.DS_PRODUCT);
                    }
                    subListView.notifyDataSetChanged();
                  })
                  .isSelectRow(true));

          for(Bill<Info_TransProducts<Ds_Product<Info_Remark>>> resultBill : resultBills.INFO) {
            Row row = mainListView.newRow();
            row.cell(DefHeader.DT_BILL).setText(resultBill.DT_BILL);
            row.cell(DefHeader.CD_BILL).setText(resultBill.CD_BILL);
            row.cell(DefHeader.DS_TRANS).setText(resultBill.INFO.DS_REMARK);
            row.setTag(resultBill);

            // Each bill row is coloured by its own apply flag, so failed bills stand out in the
            // list.
            if(resultBill.INFO.YN_APPLY) {
              row.setSuccessBackgroundColor();
            }
            else {
              row.setErrorBackgroundColor();
            }
          }

          mainListView.notifyDataSetChanged();
        })
        .setTitle(R.string.dlg_title_trans_result)
        .removeNegativeButton()
        .show();
      }
      else {
        return true;
      }
    }
    else {
      // A non-success HTTP response shows the raw error body text, and the method returns false.
      UsDlgSimple.build(context)
              .setMsg(response.errorBody().string())
              .show();
    }
    return false;
  }

  @Override
  public boolean onTransRequestDeleteLocal(Context context, UsList<Row> checkedRow) throws IOException {
    // Deletes each checked bill's local data by bill date and waybill. The method returns true
    // after the loop.
    for(Row row : checkedRow) {
      DefStaticQueryService.SHOP_ENTER_INSPECTION.delete(row.cell(DefHeader.DT_BILL).getText(),
              row.cell(DefHeader.CD_BILL).getText()
      ).execute();
    }
    return true;
  }

  @Override
  public boolean onTransRequestCancelOnline(Context context, UsList<Row> checkedRow) throws IOException {
    // Cancelling an online transmission is not offered for this work; the call always reports
    // false.
    return false;
  }

  @Override
  public void onExceptionAction(Context context, Object data) {
    // Acts only on a RowList. It asks the server about the listed bills, and any bill the server
    // flags is marked transmitted locally with a fixed remark text. This covers a send whose
    // server response never arrived.
    if(data instanceof RowList) {
      UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {

        @Override
        public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
          UsList<Bill> billList = new UsList<>();
          for(Row row : ((RowList) data)) {
            String cdBill = row.cell(DefHeader.CD_BILL).getText();
            String dtBill = row.cell(DefHeader.DT_BILL).getText();
            billList.add(new Bill(dtBill, cdBill));
          }

          Response<UsList<Bill>> response = Rest.USUNG_SHOP.enter_checkTrans(billList).execute();
          if(response.isSuccessful()) {
            int transCount = 0;
            for(Bill bill : response.body()) {
              // Only bills whose TEMP0 equals "Y" are recorded as transmitted, using the server's
              // DT_TRANS.
              if(StringUtils.equals(bill.TEMP0, "Y")) {
                DefStaticQueryService.SHOP_ENTER_INSPECTION.updateTrans(true, bill.DT_TRANS, "서버응답 없음으로 인한 전송완료", bill.DT_BILL, bill.CD_BILL).execute();
                ++transCount;
              }
            }

            // A success toast appears only when at least one bill was updated.
            return transCount != 0;
          }
          else {
            return false;
          }
        }

        @Override
        protected void onPostExecute(Boolean result) {
          if(result) {
            UsToast.show(context, R.string.msg_trans_success);
          }
        }
      });
    }
  }

  @Override
  public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String workDate, Boolean isOnline) {
    // A null isOnline becomes "%", which LIKE matches against any YN_TRANS. true becomes "Y" and
    // false becomes "N".
    String tempIsOnline = isOnline == null ? "%" : isOnline ? "Y" : "N";

    // Detail rows are removed first because the subquery picks their waybills from master rows
    // that the next statement deletes.
    db.execSQL("DELETE FROM SHOP_ENTER_INSPECTION_DET " +
            "       WHERE CD_BILL IN  (SELECT CD_BILL " +
            "                                  FROM SHOP_ENTER_INSPECTION_MST " +
            "                                 WHERE YN_TRANS LIKE ?" +
            "                                   AND DT_WORK <= ?" +
            "                                 ) ", new Object[]{tempIsOnline, workDate});
    db.execSQL("DELETE FROM SHOP_ENTER_INSPECTION_MST " +
            "       WHERE YN_TRANS LIKE ?" +
            "           AND DT_WORK <= ? ", new Object[]{tempIsOnline, workDate}
    );

    //연계된 데이타가 없는 UID 삭제
    db.execSQL("DELETE FROM SHOP_ENTER_INSPECTION_DET " +
            "      WHERE NOT EXISTS ( " +
            "                         SELECT 'X' FROM SHOP_ENTER_INSPECTION_MST EM " +
            "                          WHERE EM.CD_COMPANY  = SHOP_ENTER_INSPECTION_DET.CD_COMPANY  AND EM.CD_DEPART = SHOP_ENTER_INSPECTION_DET.CD_DEPART " +
            "                            AND EM.CD_CUSTOMER = SHOP_ENTER_INSPECTION_DET.CD_CUSTOMER AND EM.CD_USER   = SHOP_ENTER_INSPECTION_DET.CD_USER " +
            "                            AND EM.DS_MACHINE  = SHOP_ENTER_INSPECTION_DET.DS_MACHINE  AND EM.DT_BILL   = SHOP_ENTER_INSPECTION_DET.DT_BILL AND EM.CD_BILL = SHOP_ENTER_INSPECTION_DET.CD_BILL " +
            "                        ) ");

    // Logs which tables were purged and the cutoff work date.
    db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES (?, 'SHOP_ENTER_INSPECTION_MST | SHOP_ENTER_INSPECTION_DET', CURRENT_TIMESTAMP)", new Object[]{workDate});
  }

  @Override
  public void onTransPopupSearchClicked(Context context, UsList<View> views, UsListView CheckRowListView, Form_Def_Cmn_Trans.TransPopupListener transPopupListener, Action.P0 onFinished) {
    // Takes the first edit text and the first date view among the popup's views; the box number
    // and the date range come from them.
    UsEditText etBoxNum = (UsEditText) views.find(view -> view instanceof UsEditText);
    UsDateView dvDate   = (UsDateView) views.find(view -> view instanceof UsDateView);

    //박스번호가 없으면 기간 조회
    if(StringUtils.isBlank(etBoxNum.getText())) {
      // With no box number, the popup falls back to its normal date-range redraw.
      transPopupListener.requestReDraw();
    }
    else {
      UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
        JsonArray array;

        @Override
        protected void onPreExecute() {
          // The list is cleared on the UI thread before the background query runs.
          CheckRowListView.clear();
        }

        @Override
        public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
          String dtStart = dvDate.getFromDateText();
          String dtEnd   = dvDate.getToDateText();
          String boxNum  = etBoxNum.getText();

          // The listener's YN_TRANS flag picks the source. false searches local data by box
          // number, and true asks the server. A failed server call leaves array null, so the
          // result is false and the not-found toast appears.
          if(!transPopupListener.YN_TRANS) {
            array = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransListByBoxNum(dtStart, dtEnd, false, true, boxNum).execute();
          }
          else {
            Response<JsonArray> response = Rest.USUNG_SHOP.enter_getBillListByBoxNum(dtStart, dtEnd, boxNum).execute();
            if(response.isSuccessful()) {
              array = response.body();
            }
          }
          return array != null && array.size() > 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
          if(result != null && result) {
            for(JsonElement element : array) {
              Row row = CheckRowListView.newRow();
              row.cell(DefHeader.YN_TRANS).setText(element, "YN_TRANS");
              row.cell(DefHeader.DT_BILL).setText(element, "DT_BILL");
              row.cell(DefHeader.CD_BILL).setText(element, "CD_BILL");
              row.cell(DefHeader.QT_TARGET).setText(element, "QT_TARGET");
              row.cell(DefHeader.QT).setText(element, "QTY");
              row.cell(DefHeader.DT_WORK).setText(element, "DT_WORK");
              int qtStyle = DefRest.getInt(element, "QT_STYLE");
              String dsStyle = DefRest.getString(element, "DS_STYLE");
              row.cell(DefHeader.DS_PROD_INFO).setText(qtStyle == 0 ? dsStyle : context.getString(R.string.msg_single_and_others, dsStyle, qtStyle));
              row.cell(DefHeader.DT_TRANS).setText(element, "DT_TRANS");
              row.cell(DefHeader.DS_TRANS).setText(element, "DS_TRANS");
            }
            CheckRowListView.notifyDataSetChanged();
          }
          else {
            UsToast.show(context, R.string.msg_empty_found);
          }
          // onFinished runs on both outcomes, so the popup can finish its search state whether or
          // not rows were found.
          onFinished.apply();
        }
      });
    }
  }

  /* ------------------------------------------------------------------------*
   *  Life Cycle
   * ------------------------------------------------------------------------*/
  @Override
  @SuppressWarnings({"unchecked", "ConstantConditions"})
  protected boolean saveState(JsonObject jsonSaveState) {
    // State is saved only when products are loaded, and false reports that nothing was saved.
    // CD_DEPART is written here, but restoreState does not read it back.
    if(mProductList.size() > 0) {
      jsonSaveState.addProperty("CD_DEPART",              DefSetting.CD_DEPART);
      jsonSaveState.addProperty("DT_BILL",                   mDvBill.getToDateText());
      jsonSaveState.add("RESTORE_PRODUCT_LIST",           mProductList.toJsonArray());
      return true;
    }
    else return false;
  }

  @Override
  protected void restoreState(JsonObject jsonSavedState) {
    // Replaces the whole product list with the saved one, then redraws so every product's row and
    // colour is rebuilt.
    mDvBill.setDate(DefRest.getString(jsonSavedState, "DT_BILL"));
    mProductList.clear();
    mProductList.addAll(ProductList.fromJsonArray(jsonSavedState.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_Products.class));
    mListView.reDraw();
  }

  @Override
  public final boolean initializeScanner(boolean isSubScannerUse) {
    super.initializeScanner(isSubScannerUse);
    // Continuous reading and new-tag-only mode are set after Initialize.
    ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
    ScannerHelper.SetContinousReading(true);
    ScannerHelper.SetOnlyNewTag(true);
    return true;
  }

  @Override
  protected void onCustomerDepartChanged() {
    // Discards all scanner, list, count and product state. Save also calls this after it succeeds,
    // so the screen starts empty for the next boxes.
    ScannerHelper.Clear();
    mListView.clear();
    mCountView.clear();
    mProductList.clear();
    mListView.reDraw();
  }

  @Override
  @SuppressWarnings({"ConstantConditions"})
  protected void onAfterViews(View rootView) {
    super.onAfterViews(rootView);
    setScannerStatusView(mCountView);

    // The bill date cannot be edited by hand. The date view's button instead opens the box
    // selection dialog below.
    mDvBill.setDateEnabled(false);

    // The clear button is offered only while products are loaded.
    setBottomButtonToClear(() -> mProductList.size() > 0);

    // Save asks for confirmation, then runs validateSave in the background. true shows a toast and
    // resets the screen. false redraws the list so applied flags and colours are current. null
    // leaves the screen untouched.
    setBottomButton(R.string.btn_save, view ->
            UsDlgSimple.build(root, () -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
              @Override
              public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                //제품UID 중복체크 후 저장
                return validateSave();
              }

              @Override
              protected void onPostExecute(Boolean result) {
                if(result != null) {
                  if(result) {
                    UsToast.show(root, R.string.msg_save_success);
                    onCustomerDepartChanged();
                  }
                  else {
                    mListView.reDraw();
                  }
                }
              }
            })).setNegativeButton().setMsg(R.string.msg_confirm_save).show());

    setBottomButtonToClose(mProductList);

    // Box selection dialog. Box numbers come from a scan or from typing, each accepted box adds
    // its products to mProductList, and OK redraws the main list.
    mDvBill.setOnButtonClickListener(view -> {
      UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
         UsEditText et;
         UsListView listView;

        @Override
        public boolean onScanBarcode(String barcode) {
          searchBoxNumber(barcode);
          return true;
        }

        @Override
        public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
          et = dialog.addView(UsEditText.class);
          et.setTitle(R.string.common_waybill_num);
          et.useSideButton(true);
          et.setAllCaps(true);
          // Enter triggers the side button, which searches the typed number and then empties the
          // field.
          et.setOnKeyEnterDownListener(text -> et.performButtonClick());
          et.setOnButtonClickListener(view -> {
            searchBoxNumber(et.getText());
            et.setText("");
          });

          this.listView = listView;
          listView.setAdapter(adapter -> adapter
                  .addHeader(DefHeader.Check)
                  .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_waybill_num).setWidth(180).setGravity(Gravity.CENTER))
                  .addHeader(DefHeader.QT_TARGET)
                  .addHeader(DefHeader.QT_INSP));

          // Reopening the dialog rebuilds one row per distinct box number from mProductList.
          // Example: a box whose products expect 5 UIDs in total with 3 scanned codes shows target
          // 5 and inspected 3.
          List<String> seqs = mProductList.distinct(Product.Field.SEQ);
          for(String seq : seqs) {
            ProductList<Info_Products> products = (ProductList<Info_Products>) mProductList.findAll(Product.Field.SEQ, seq);
            Row row = listView.newRow();
            row.cell(DefHeader.CD_BILL).setText(seq);

            int qtTarget = products.size(products1 -> products1.INFO.PRODUCTS.size());
            int qty      = products.sizeOfCode();
            row.cell(DefHeader.QT_TARGET).setIntText(qtTarget);
            row.cell(DefHeader.QT_INSP).setIntText(qty);

            // Any applied product makes the box green. Otherwise matching counts give the normal
            // colour, and a mismatch gives the error colour.
            Product applied = products.find(products1 -> products1.INFO.YN_APPLY);
            if(applied != null) {
              row.setSuccessBackgroundColor();
            }
            else if(qtTarget == qty) {
              row.setNormalBackgroundColor();
            }
            else {
              row.setErrorBackgroundColor();
            }
          }

          listView.notifyDataSetChanged();
        }

        private void searchBoxNumber(String searchText) {
          // At most ten boxes can be loaded. The eleventh attempt plays the fail sound and loads
          // nothing.
          if(listView.rows().size() >= 10) {
            UsToast.show(root, R.string.msg_warning_max_insp, 10);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
          }
          else {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
              String dt_bill;

              @Override
              public JsonArray doInBackground() throws UsRetrofit.ResponseException {
                Integer errMsgResId = null;

                // Checks run in order, and each later step runs only while errMsgResId is still
                // null, so the first failure decides the message.
                if(listView.row(DefHeader.CD_BILL, searchText) != null) {
                  errMsgResId = R.string.msg_already_added_box_it;    //이미 추가된 박스번호입니다.
                }

                if(errMsgResId == null) {
                  // The master row for the box supplies the DT_BILL stored on every product loaded
                  // from it.
                  JsonObject master = DefStaticQueryService.SHOP_ENTER_INSPECTION.getMaster(searchText).execute();
                  if(master == null) {
                    errMsgResId = R.string.msg_not_found_box_number_it;    //찾을수 없는 박스번호입니다.
                  }
                  else {
                    dt_bill = DefRest.getString(master, "DT_BILL");
                  }
                }

                JsonArray jReturns = null;
                if(errMsgResId == null) {
                  //RFID가 아닌 제품 겟수
                  int RFID_SIZE = 0;

                  // A detail row counts as RFID only with a non-blank UID and YN_RFID true.
                  // RFID_SIZE counts the rows that fail that test.
                  jReturns = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTargetDetail(searchText).execute();
                  for(JsonElement jReturn : jReturns) {
                    String cdUid = DefRest.getString(jReturn, "CD_UID");
                    boolean isRfid = !StringUtils.isBlank(cdUid) && DefRest.getBool(jReturn, "YN_RFID");
                    if(!isRfid) {
                      ++RFID_SIZE;
                      continue;
                    }

                    // An RFID UID that is already loaded under any box rejects the whole box.
                    Product productCompare = mProductList.find(Product.Field.CODE, DefRest.getString(jReturn, "CD_UID"));
                    if(productCompare != null) {
                      errMsgResId = R.string.msg_already_contains_is_at;  //는 이미 포함된 제품입니다.
                      break;
                    }
                  }

                  //비RFID 상품만 담긴 박스
                  if(jReturns != null && jReturns.size() == RFID_SIZE) {
                    // Example: 4 detail rows, none of them RFID, give RFID_SIZE 4, equal to the
                    // array size, so the box is refused. An empty result (0 rows) is refused the
                    // same way.
                    UsToast.show(root, "비RFID 상품만 담긴 박스번호입니다.");
                    return null;
                  }
                }

                if(errMsgResId != null) {
                  // The box number is passed as the format argument of the error message.
                  UsToast.show(root, errMsgResId, searchText);
                  return null;
                }
                else {
                  return jReturns;
                }
              }

              @Override
              protected void onPostExecute(JsonArray jReturns) {
                // null means the box was refused, so the fail sound plays. Any array plays the
                // barcode beep.
                ScannerHelper.playSound(jReturns == null? SoundHelper.Type.FAIL : SoundHelper.Type.BEEP_BARCODE);

                if(jReturns != null) {
                  for(JsonElement jReturn : jReturns) {
                    String cd_uid = DefRest.getString(jReturn, "CD_UID");

                    Info_Products info_products;

                    // Rows are taken only when the department code is "V" or the UID is 32
                    // characters long; other rows are skipped. Non-"V" builds the product from the
                    // UID converted to a barcode, and "V" builds it from the style, colour and
                    // size columns.
                    if(DefSetting.CD_DEPART.equals("V") || cd_uid.length() == 32) {
                      Product product;

                      if(!DefSetting.CD_DEPART.equals("V")) {
                        String barcode = UsCommon.convertTo88Barcode(cd_uid);
                        product = new Product(ProductUtil.convertBarcode(barcode));
                      }
                      else {
                        String cdStyle = DefRest.getString(jReturn, "CD_STYLE");
                        String cdColor = DefRest.getString(jReturn, "CD_COLOR");
                        String cdSize  = DefRest.getString(jReturn, "CD_SIZE");
                        product = new Product(cdStyle, cdColor, cdSize);
                      }

                      // Tags the product with its box number. dm_read starts at 0 so the first
                      // RFID scan records its time.
                      product.seq = searchText;
                      product.dm_read = 0;

                      // The same product in the same box merges into one entry, and a UID already
                      // in PRODUCTS is not added twice.
                      Product findProduct = mProductList.find(Product.Field.SEQ_PRODUCT_CODE, product.get(Product.Field.SEQ_PRODUCT_CODE));
                      if(findProduct == null) {
                        info_products  = new Info_Products();
                        info_products.DT_BILL  = dt_bill;
                        info_products.NO_LINE  = DefRest.getString(jReturn, "NO_LINE");
                        info_products.PRODUCTS.add(cd_uid);
                        product.INFO = info_products;
                        mProductList.add(product);
                      }
                      else {
                        info_products = (Info_Products) findProduct.INFO;
                        if(!info_products.PRODUCTS.contains(cd_uid)) {
                          info_products.PRODUCTS.add(cd_uid);
                        }
                        product = findProduct;
                      }

                      // A row whose QTY is non-zero was already inspected, so its UID counts as
                      // scanned straight away.
                      if(DefRest.getInt(jReturn, "QTY") != 0) {
                        ++product.qty;
                        product.addCode(cd_uid);
                      }
                    }
                  }

                  //mProductList 에 담는 작업에서 성공했다면 리스트에 보여주기
                  Row row = listView.newRow();
                  // The counts are summed over this box's products only: expected UIDs for the
                  // target and scanned codes for the inspected count.
                  row.cell(DefHeader.CD_BILL).setText(searchText);

                  int qtTarget = mProductList.findAll(Product.Field.SEQ, searchText).size(products1 -> ((Info_Products)products1.INFO).PRODUCTS.size());
                  int qtQty    = mProductList.findAll(Product.Field.SEQ, searchText).size(Product::sizeCodes);
                  row.cell(DefHeader.QT_TARGET).setIntText(qtTarget);
                  row.cell(DefHeader.QT_INSP).setIntText(qtQty);

                  // A newly added box is coloured as an error whatever its counts; the colour is
                  // recomputed only when the dialog is rebuilt.
                  row.setErrorBackgroundColor();
                  listView.notifyDataSetChanged();
                }
              }
            });
          }
        }

        private void deleteSelection() {
          // Needs at least one checked row. After confirmation, each checked box is removed from
          // the dialog along with every product carrying that box number.
          RowList checkedRow = listView.getCheckedRow();
          if(checkedRow.size() == 0) {
            UsToast.show(root, R.string.msg_no_selected);
            return;
          }

          UsDlgSimple.build(root, () -> {
            for(Row row : checkedRow) {
              listView.removeRow(row);
              mProductList.removeAll(Product.Field.SEQ, row.cell(DefHeader.CD_BILL).getText());
            }
            listView.notifyDataSetChanged();
          }).setMsg(R.string.msg_confirm_delete_selected).setNegativeButton().show();
        }

        @Override
        public void onShowingDailog(AlertDialog dialog, Button positiveButton, Button negativeButton) {
          // Replacing the neutral button's click listener after the dialog is shown keeps the
          // dialog open while the selection is deleted.
          dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> deleteSelection());
        }

        @Override
        public void onPositiveBtnClick(UsListView selectedListView) {
          // OK clears the scanner buffer and count view, then redraws the main list from the
          // updated mProductList.
          ScannerHelper.Clear();
          mCountView.clear();
          mListView.reDraw();
        }
      })
      .setTitle(getString(R.string.submenu_title_shop_enter_inspection) + " " + getString(R.string.common_list) + " (10박스 까지 가능)")
      .setNeutralButton(R.string.btn_delete_selection)
      .removeNegativeButton()
      .listenScanner().show();
    });

    // The main list adapter is bound to mProductList and mCountView, so displayObject and reDraw
    // work from products rather than from raw rows.
    mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Info_Products>(mProductList, mCountView) {

      @Override
      public void onInitialize(UsListAdapter adapter) {
        adapter
                .addHeader(DefHeader.Index)
                .addHeader(DefHeader.CD_BILL,    R.string.common_waybill_num, 90)
                .addHeader(DefHeader.CD_PROD,    Properties.build().setWidth(165))
                .addHeader(DefHeader.QT_TARGET,  R.string.header_qt_delivery, 40)
                .addHeader(DefHeader.QTY,        R.string.common_qt_insp, 40)
                .isHaveFooter(true);
      }

      @Override
      public void displayProduct(UsListAdapter adapter, Product<Info_Products> product) {
        // A product's existing row is reused. A new row gets the box number and display code once,
        // while the quantities and colour are refreshed on every call.
        Row row = adapter.row(product);
        if(row == null) {
          row = adapter.newRow();
          row.setTag(product);
          Product finalProduct = product;
          row.cell(DefHeader.CD_BILL).setText(finalProduct.seq);
          row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, finalProduct));
          row.setTag(finalProduct);
        }

        //해당제품으로 검색된 겟수
        row.cell(DefHeader.QT_TARGET).setIntText(product.INFO.PRODUCTS.size());
        //스캔된 유니크 겟수
        row.cell(DefHeader.QTY).setIntText(product.sizeCodes());

        // Example: 3 expected UIDs with 2 scanned gives the error colour, 3 of 3 gives the normal
        // colour, and an applied product is green whatever its counts.
        if(product.INFO.YN_APPLY) {
          row.setSuccessBackgroundColor();
        }
        else if(product.INFO.PRODUCTS.size() == product.sizeCodes()) {
          row.setNormalBackgroundColor();
        }
        else {
          row.setErrorBackgroundColor();
        }
      }

      @Override
      public void onReDrawAll(UsListAdapter adapter) {
        // After the base redraw, every product is displayed, which rebuilds each row and its
        // colour.
        super.onReDrawAll(adapter);
        for(Product<Info_Products> product : mProductList) {
          displayProduct(adapter, product);
        }
      }

      @Override
      public UsList<String> getConvertUidList() {
        // Returning null gives no UIDs for conversion, and the conversion callback below does
        // nothing.
        return null;
      }

      @Override
      public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> resultUids) {

      }
    });
  }

  /* ------------------------------------------------------------------------*
   *  DB관리 내용
   * ------------------------------------------------------------------------*/
  final boolean validateSave() {
    // Runs on the background thread from the save button. Order of checks: an empty list, product
    // parsing, then UIDs already used in local data; only if all pass does save run.
    String errMsg = null;

    //저장할 내용이 있나?
    if(mProductList.size() < 1) {
      // Message text for when there is nothing to save.
      errMsg = "저장 가능한 작업내역이 없습니다.";
    }

    if(!StringUtils.isBlank(errMsg)) {
      ScannerHelper.playSound(SoundHelper.Type.FAIL);
      UsDlgSimple.build(root)
              .setTitle("알림").setMsg(errMsg).removeNegativeButton().show();
      return false;
    }

    if(!mProductList.validateParsing(root, mCountView)) {
      return false;
    }
    else if(!mProductList.validateContainsNotUidsAtQuery(root, R.string.msg_already_used, mCountView, new ProductList.OnContainsUidsAtQueryListener<Info_Products>() {
      // Conflict popup columns: TEMP0 shows the box in this session holding the UID, and DT_BILL
      // and CD_BILL show the stored bill that already contains it.
      @Override
      public void onInitialize(UsListAdapter adapter) {
        adapter
                .addHeader(DefHeader.TEMP0, Properties.build(R.string.form_def_shop_enter_inspection_cd_bill, 115).setGravity(Gravity.START))
                .addHeader(DefHeader.DT_BILL, R.string.form_def_shop_enter_inspection_include_dt_bill)
                .addHeader(DefHeader.CD_BILL, R.string.form_def_shop_enter_inspection_include_cd_bill);
      }

      @Override
      public void onNewDisplay(Row row, JsonElement jReturn) {
        // Looks up the loaded product by the conflicting UID so the popup can name the box it was
        // loaded under.
        Product product = mProductList.find(Product.Field.CODE, DefRest.getString(jReturn, "CD_UID"));
        row.cell(DefHeader.TEMP0).setText(product != null ? product.seq : null);
        row.cell(DefHeader.DT_BILL).setText(jReturn, "DT_BILL");
        row.cell(DefHeader.CD_BILL).setText(jReturn, "CD_BILL");
      }

      @SuppressWarnings("ConstantConditions")
      @Override
      public SelectExecuter.RetArray onExecute(List<String> uids) {
        // Checks the UID list against local data; the first two arguments are passed as null.
        return DefStaticQueryService.SHOP_ENTER_INSPECTION.checkIsUsedUids(null, null, uids);
      }
    })) {
      return false;
    }
    else {
      return save();
    }
  }

  // Loops over each distinct box number and keeps only its products that are not yet applied. A
  // box is skipped when it has nothing left or no scanned codes. For each remaining box, the old
  // local rows are deleted, then one master row and the detail rows are inserted. Returns true
  // when at least one box was written.
  private boolean save() {
    boolean isAdd = false;
    List<String> seqs = mProductList.distinct(Product.Field.SEQ);

    for(String seq : seqs) {
      ProductList<Info_Products> savedProduct = (ProductList<Info_Products>) mProductList.findAll(product -> product.seq.equals(seq) && !product.INFO.YN_APPLY);

      //insert 할 자료가 있는지 확인
      if(savedProduct.size() == 0) {
        continue;
      }

      // Example: a box whose two unapplied products have no scanned codes sums to 0. It is
      // skipped, nothing is written, and it stays editable.
      int allCodeCount = savedProduct.sum(product -> product.getCodes().size());
      if(allCodeCount == 0) {
        continue;
      }

      // All products of a box took DT_BILL from the same master lookup, so the first product's
      // value stands for the box.
      String dt_bill = savedProduct.get(0).INFO.DT_BILL;

      // Deleting first lets a box be saved again, replacing its earlier rows instead of colliding
      // with the primary keys.
      DefStaticQueryService.SHOP_ENTER_INSPECTION.delete(dt_bill, seq).execute();

      DefStaticQueryService.SHOP_ENTER_INSPECTION.insertMaster(insert -> insert.newRow()
              .add("DT_BILL", dt_bill)
              .add("CD_BILL", seq)
              .add("DT_WORK", mDvBill.getDateText())
              .insert()).execute();

      // Detail rows are queued inside this callback and written by execute; DT_WORK on the master
      // row comes from the bill date view.
      DefStaticQueryService.SHOP_ENTER_INSPECTION.insertDetail(insert -> {
        for(Product<Info_Products> product : savedProduct) {
          // One row per scanned UID with QTY 1; QT_TARGET is 1 when the UID is in the expected
          // list and 0 otherwise.
          for(String code : product.getCodes()) {
            insert.newRow()
                    .add("DT_BILL",     dt_bill)
                    .add("CD_BILL",     seq)
                    .add("NO_LINE",     product.INFO.NO_LINE)
                    .add("CD_STYLE",    product.style)
                    .add("CD_COLOR",    product.color)
                    .add("CD_SIZE",     product.size)
                    .add("CD_UID",      code)
                    .add("QT_TARGET",
                            product.INFO.PRODUCTS.contains(code) ? 1 : 0
                    )
                    .add("QTY",         1)
                    .add("DM_READ",     product.dm_read)
                    .insert();
          }

          // Expected but unscanned UIDs get QT_TARGET 1 and QTY 0. Example: expected {A,B,C} with
          // scanned {A,C} writes A(1,1), C(1,1) and B(1,0).
          for(String code : product.INFO.PRODUCTS) {
            if(!product.containsCode(code)) {
              insert.newRow()
                      .add("DT_BILL",     dt_bill)
                      .add("CD_BILL",     seq)
                      .add("NO_LINE",     product.INFO.NO_LINE)
                      .add("CD_STYLE",    product.style)
                      .add("CD_COLOR",    product.color)
                      .add("CD_SIZE",     product.size)
                      .add("CD_UID",      code)
                      .add("QT_TARGET",             1)
                      .add("QTY",                   0)
                      .add("DM_READ",     product.dm_read > 0 ? product.dm_read : 0)
                      .insert();
            }
          }
        }
        // The box's products are flagged as applied once their rows are queued, so later scans and
        // saves pass them by.
        savedProduct.loop(product -> product.INFO.YN_APPLY = true);
      }).execute();
      // Marks that at least one box was written, which decides the return value and suppresses the
      // no-work toast.
      isAdd = true;
    }

    if(!isAdd) {
      UsToast.show(root, R.string.msg_no_work);
    }
    return isAdd;
  }

  @Override
  public boolean onScannerRfidcode(final String rfidcode) {
    // Delegates to the two-argument form.
    return onScannerRfidcode(rfidcode, "TEST");
  }

  @Override
  public boolean onScannerRfidcode(String rfidcode, String filter) {
    boolean isSuccess = false;

    // With no boxes loaded, every tag is rejected.
    if(mProductList.size() == 0) {
      return false;
    }

    //UID등록
    Product<Info_Products> findProduct = mProductList.find( product -> !product.INFO.YN_APPLY
            && product.INFO.PRODUCTS.contains(rfidcode)
            && !product.getCodes().contains(rfidcode)
    );

    // A tag is accepted only if it is in the expected list of an unapplied product and has not
    // been scanned yet. Unknown, repeated or already-applied tags return false.
    if(findProduct != null) {
      findProduct.addCode(rfidcode);
      findProduct.qty += 1;
      isSuccess = true;
      // dm_read keeps the time of the product's first scan; later scans leave it unchanged.
      if(findProduct.dm_read <= 0) {
        findProduct.dm_read = System.currentTimeMillis();
      }
      // Refreshes only this product's row, updating its inspected count and colour.
      mListView.displayObject(findProduct);
    }

    return isSuccess;
  }

  @Override
  public boolean onScannerRfidcodeDuvetica(String rfidcode, String filter) {
    // Delegates to the common RFID handler with an empty filter.
    return onScannerRfidcode(rfidcode, "");
  }
}

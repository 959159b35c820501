/*
 * Shows, for each local work type reachable from the last main menu, how many records are
 * untransmitted, transmitted and confirmed over a date range, and opens per-type popups for
 * sending, deleting or confirming them. getContentView builds the list and calls searchWorks.
 * searchWorks collects and instantiates the LocalWork fragment classes, then reads their counts in
 * the background, replacing transmitted counts with a server count for OnlineCheckable works. Cell
 * clicks go through popupTransList to a ConfirmPopupListener or TransPopupListener dialog. Each
 * dialog reloads its own list after every action and, when closed after an action, calls
 * searchWorks again. FormListener hooks let callers adjust the views and behaviour.
 */
package com.ixmenex.common.form;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstSubMenuFragment;
import com.ixmenex.common.app.DefaultForm;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Business;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Info_TransQty;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sqlcipher.database.SQLiteException;

import retrofit2.Response;

/**
 * Summary list fragment whose row tags hold the LocalWork instances; the popup listeners read the
 * form's DT_FROM/DT_TO and hooks through the reference passed to them.
 */
public class Form_Def_Cmn_Trans extends AbstSubMenuFragment implements DefaultForm<Form_Def_Cmn_Trans.FormListener> {
    /**
     * mDvWork is the range date picker driving every search; mUsSpinner holds the week choices and
     * is filled only when useInquiryBaseDate is true.
     */
    UsDateView mDvWork;
    UsSpinner  mUsSpinner;
    UsListView mListView;

    /**
     * Copied from the date view at the start of each searchWorks and handed to the popups, so a
     * popup opens with the range the counts were computed for.
     */
    String DT_FROM;
    String DT_TO;

    /**
     * Hooks with no-op or false defaults. useTotal toggles the total column and the three-way
     * trans filter, and a non-null useTransAlertDiffQty result replaces the standard send
     * confirmation text.
     */
    public interface FormListener extends DefaultFormListener{
        default void onCreateView(Context context, UsDateView dvWork, UsSpinner spRange) {};
        default boolean useTotal() {return false;}
        default void onAdditionalDlgListView(Context context, UsListView listView, UsDlgListView dlgListView, UsDateView dvWork, Form_Def_Cmn_Trans.TransPopupListener pl) {}
        default void onTransTypeChanged(Context context, Boolean isTrans, UsButton btnSend, UsButton btnDelete) {}
        default boolean useInquiryBaseDate() {return false;}
        default void onDateChange(Form_Def_Cmn_Trans form, UsDateView.Type type, String dateText) {}
        default void onDlgComponentChangeNotify(Context context, UsListView listView, boolean isTrans) {}
        default void onDlgListViewScanBarcode(Context context, UsListView listView, String barcode) {}
        default String useTransAlertDiffQty(LocalWork mLocalWork, RowList checkedRows) { return null;}
    }
    @Override
    public Class<FormListener> getDefaultFormListenerClass() { return FormListener.class; }

    @Override
    public FormListener getDefaultInstatnt() {
        // Anonymous instance with no overrides, so every hook keeps its default behaviour.
        return new FormListener() {
        };
    }

    @Override
    public View getContentView(LayoutInflater inflater) {
        // Button 1 reruns the search and button 2 asks root to go back to its initial fragment.
        setBtnTitle(R.id.submenu_btn1, R.string.btn_search, v->searchWorks());
        setBtnTitle(R.id.submenu_btn2, R.string.btn_close, v->root.replaceInitFragment());

        View view = inflater.inflate(R.layout.form_def_cmn_trans, null, false);

        mDvWork = view.findViewById(R.id.dv_work);
        mUsSpinner = view.findViewById(R.id.dv_range);

        // Picking a new range searches at once, and DT_FROM/DT_TO are refreshed from the view
        // inside searchWorks.
        mDvWork.setOnDateSelectedListener(((type, dateFrom, dateTo) -> searchWorks()));

        // When useInquiryBaseDate is true, setInquiryBaseDate runs after this hook, so its week
        // entries are appended to the spinner and its date call comes after anything the hook set.
        onDefault().onCreateView(root, mDvWork, mUsSpinner);

        if(onDefault().useInquiryBaseDate())
            setInquiryBaseDate();

        mListView = view.findViewById(R.id.us_listView);
        // Each row's tag is its LocalWork. A click on the NO column opens the trans popup filtered
        // to untransmitted (false), YES to transmitted (true), TOT to all (null), and CONFIRM
        // opens the confirm popup with isConfirm false.
        mListView.setAdapter(adapter->adapter
                .addHeader(DefHeader.TP_WORK, Properties.build().setGravity(Gravity.START))
                .addHeader(DefHeader.QT_TRANS_NO, Properties.build().setCellClickListener((header, row, cell)->{
                    LocalWork localWork = (LocalWork)row.getTag();
                    popupTransList(localWork, false, null);
                }))
                .addHeader(DefHeader.QT_TRANS_YES, Properties.build().setCellClickListener((header, row, cell) -> {
                    LocalWork localWork = (LocalWork)row.getTag();
                    popupTransList(localWork, true, null);
                }))
                .addHeader(DefHeader.QT_TRANS_CONFIRM, Properties.build().setVisible(true).setCellClickListener((header, row, cell) -> {
                    LocalWork localWork = (LocalWork)row.getTag();
                    popupTransList(localWork, true, false);
                }))
                .addHeader(DefHeader.QT_TRANS_TOT, Properties.build().setVisible(onDefault().useTotal())
                    .setCellClickListener((header, row, cell)->{
                    LocalWork localWork = (LocalWork)row.getTag();
                    popupTransList(localWork, null, null);
                }).setIntValueHandleType(Properties.IntValueHandleType.EMPTY_TO_EMPTY))
                .setDecorator(row->{
                    row.cell(DefHeader.QT_TRANS_TOT).setIntText(row.cell(DefHeader.QT_TRANS_NO).getAsInt() +
                            row.cell(DefHeader.QT_TRANS_YES).getAsInt());
                })
                .isHaveFooter(true));

        // First load, so the list is filled when the view is first shown.
        searchWorks();
        return view;
    }

    /**
     * Adds four entries whose codes are day counts 7, 14, 21 and 28, each labelled with the week
     * number and the common_week text. The stored LAST_INQUIRY_BASE_WEEK value is matched against
     * those codes and also subtracted in days from today. For example, a stored 14 selects the
     * second entry and sets the date to today minus 14 days.
     */
    private void setInquiryBaseDate() {
        String strWeek = getString(R.string.common_week);
        for(int w = 1; w <= 4; w++) {
            mUsSpinner.add(new CDS(w * 7, String.valueOf(w) + " "+ strWeek));
        }
        mUsSpinner.setBy(CDS.Type.CODE, String.valueOf(DefPref.LAST_INQUIRY_BASE_WEEK.get()));
        mDvWork.setToday(Calendar.DATE, -DefPref.LAST_INQUIRY_BASE_WEEK.get());
        // A new choice is persisted, moves the date back by its day count and reruns the search.
        mUsSpinner.setOnSpinnerListener(v->{
            DefPref.LAST_INQUIRY_BASE_WEEK.set(v.getIntCode());
            mDvWork.setToday(Calendar.DATE, -v.getIntCode());
            searchWorks();
        });
    }

    @Override
    protected void onCustomerDepartChanged() {
        searchWorks();
    }

    /**
     * Rebuilds the summary list. It gathers candidate works on the calling thread, then loads
     * counts in the background and fills rows in onPostExecute.
     */
    public void searchWorks() {
        DT_FROM = mDvWork.getFromDateText();
        DT_TO = mDvWork.getToDateText();

        Map<LocalWork, Info_TransQty> localWorks = new LinkedHashMap<>();
        if( MenuActivity.getLastMainMenu() != null) {
            // Quick menus come first, followed by group subs not already present, so each sub is
            // considered once and quick-menu order wins. contains relies on BaseSub equality.
            List<BaseSub> subs = new ArrayList<>(MenuActivity.getLastMainMenu().getQuickMenus());
            for (AbstSubGroup group : MenuActivity.getLastMainMenu().getGroups()) {
                for (BaseSub sub : group.getSubs()) {
                    if(!subs.contains(sub))
                        subs.add(sub);
                }
            }
            _loop:
            for(BaseSub sub : subs) {
                // Only FormSubs whose fragment class is a LocalWork subtype count. Each one is
                // created through its no-arg constructor just to query its work name, business and
                // status.
                if(sub instanceof FormSub && LocalWork.class.isAssignableFrom(((FormSub)sub).getFragmentClass())) {
                    try {
                        LocalWork work = (LocalWork) (((FormSub)sub).getFragmentClass()).newInstance();
                        // When DefSetting.TP_CUSTOMER equals "9", only works whose business name
                        // is WMS_INVENTORY or SHOP_INVENTORY are kept; otherwise every LocalWork
                        // is kept.
                        if(!DefSetting.TP_CUSTOMER.equals("9") || work.getBusinessName().equals("WMS_INVENTORY")
                                || work.getBusinessName().equals("SHOP_INVENTORY")) {
                            //타입이 같은 멀티작업유형간 중복 제거
                            for(LocalWork workM : localWorks.keySet()) {
                                // A work is skipped if an already kept work has the same work name
                                // resource, so the first in menu order wins. continue _loop moves
                                // on to the next sub.
                                if(workM.getWorkNameRes() == work.getWorkNameRes())
                                    continue _loop;
                            }
                            // A null value is a placeholder that the background step replaces with
                            // a counts object.
                            localWorks.put(work, null);
                        }
                    }catch (Exception e) {
                        if (e instanceof IllegalAccessException) {
                            Log.e(getClass().getSimpleName(), "IllegalAccessException exception", e);
                        }
                        UsToast.show(root, "로컬 작업 유형을 찾는 중 오류가 발생했습니다.");
                    }
                }
            }
        }

        // With no work types found, the message is shown and the current list is left as it was,
        // because clearing happens only in onPreExecute.
        if(localWorks.size() == 0) {
            UsToast.show(root, R.string.msg_no_founds_available_work_type);
            return;
        }

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            protected void onPreExecute() {
                // Clears on the UI thread before the background step, so rows from the previous
                // search never mix with new ones.
                mListView.clear();
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                // Only works that implement OnlineCheckableLocalWork are checked online first.
                for(Map.Entry<LocalWork, Info_TransQty> entity : localWorks.entrySet())
                    if(entity.getKey() instanceof OnlineCheckableLocalWork)
                        ((OnlineCheckableLocalWork) entity.getKey()).onTransedCheck(root, DT_FROM, DT_TO);

                // Each work gets a fresh Info_TransQty. A null status JSON or an SQLiteException
                // leaves its default values, and QT_TRANS_CONFIRM is read only when the key exists
                // and is not JSON null.
                for(Map.Entry<LocalWork, Info_TransQty> entity : localWorks.entrySet()) {
                    Info_TransQty qty = new Info_TransQty();
                    try {

                        JsonObject json = entity.getKey().getTransStatus(DT_FROM, DT_TO);
                        if(json != null) {
                            JsonElement next = json.get("QT_TRANS_CONFIRM");
                            if(next != null && !next.isJsonNull())
                                qty.QT_TRANS_CONFIRM = DefRest.getInt(json, "QT_TRANS_CONFIRM");
                            qty.QT_TRANS_YES = DefRest.getInt(json, "QT_TRANS_YES");
                            qty.QT_TRANS_NO = DefRest.getInt(json, "QT_TRANS_NO");
                        }
                    }catch (SQLiteException e){
                        // A local database error shows a warning with the business name and still
                        // stores the default counts. Other exceptions leave doInBackground.
                        UsToast.show(root, String.format("%s\n%s", "[warning]",entity.getKey().getBusinessName()));
                    }
                    // Replacing the value of an existing key in an insertion-ordered LinkedHashMap
                    // is not a structural change, so doing it while iterating entrySet does not
                    // break the iteration.
                    localWorks.put(entity.getKey(), qty);
                }

                // For OnlineCheckable works, each business name is collected once and that work's
                // transmitted count is reset to 0, so a business the server does not report shows
                // 0. Only the first work per business name is zeroed here. The update loop below
                // also stops at the first matching work, so later works sharing that business keep
                // their local count.
                List<String> checkedBusinesses = new ArrayList<>();
                for(Map.Entry<LocalWork, Info_TransQty> entity : localWorks.entrySet()) {
                    if(entity.getKey() instanceof OnlineCheckable && !checkedBusinesses.contains(entity.getKey().getBusinessName())) {
                        checkedBusinesses.add(entity.getKey().getBusinessName());
                        entity.getValue().QT_TRANS_YES = 0;
                    }
                }
                if(checkedBusinesses.size() > 0) {
                    // The business names go as a JSON array string, and the call runs
                    // synchronously because this is already the background step.
                    Response<List<Business<Info_Qty>>> response = DefRest.DEF_USUNG_COMMON.getTransedBusinessesCount(DT_FROM, DT_TO
                            , new Gson().toJson(checkedBusinesses)).execute();

                    if(response.isSuccessful()) {
                        for(Business<Info_Qty> business : response.body()) {
                            for (Map.Entry<LocalWork, Info_TransQty> entity : localWorks.entrySet()) {
                                if(entity.getKey() instanceof OnlineCheckable &&
                                        Objects.equals(business.CD_BUSINESS, entity.getKey().getBusinessName())) {
                                    entity.getValue().QT_TRANS_YES = business.INFO.QTY;
                                    break;
                                }
                            }
                        }
                    } else {
                        // A failed response shows its error body, and the checked works keep the 0
                        // set above. The method still returns true, so the rows are drawn.
                        UsToast.show(root, response.errorBody().string());
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                // Rows follow map insertion order, that is, menu order. The total cell uses the
                // same NO plus YES sum as the decorator, and the tag gives the click handlers
                // their LocalWork.
                if(isSuccess != null && isSuccess) {
                    for(Map.Entry<LocalWork, Info_TransQty> entity : localWorks.entrySet()) {
                        Row row = mListView.newRow();
                        row.cell(DefHeader.TP_WORK).setText(entity.getKey().getWorkNameRes());
                        row.cell(DefHeader.QT_TRANS_CONFIRM).setIntText(entity.getValue().QT_TRANS_CONFIRM);
                        row.cell(DefHeader.QT_TRANS_YES).setIntText(entity.getValue().QT_TRANS_YES);
                        row.cell(DefHeader.QT_TRANS_NO).setIntText(entity.getValue().QT_TRANS_NO);
                        row.cell(DefHeader.QT_TRANS_TOT).setIntText(
                                row.cell(DefHeader.QT_TRANS_NO).getAsInt() + row.cell(DefHeader.QT_TRANS_YES).getAsInt());
                        row.setTag(entity.getKey());
                    }
                    mListView.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * A non-null isConfirm selects the confirm popup, which is only allowed for WMS_INVENTORY and
     * SHOP_INVENTORY; any other business gets a message dialog and nothing opens. The trans popup
     * gets isTrans, where null means all. Both dialogs drop the default buttons because the
     * listeners add their own bottom row.
     */
    private void popupTransList(LocalWork localWork, Boolean isTrans, Boolean isConfirm) {
        if (!localWork.getBusinessName().equals("WMS_INVENTORY") && !localWork.getBusinessName().equals("SHOP_INVENTORY")
                && isConfirm != null) {
            UsDlgSimple.build(root).setMsg("마감 기능은 재고실사만 존재합니다.").show();
            return;
        }
        if (null != isConfirm) {
            // DT_FROM/DT_TO are the values from the last searchWorks, not the current date view
            // text.
            UsDlgListView.build(root, new ConfirmPopupListener(Form_Def_Cmn_Trans.this, root, DT_FROM, DT_TO, isConfirm))
                    .setTitle(getString(R.string.common_tp_work) + " : "+ getString(localWork.getWorkNameRes()))
                    .removePositiveButton().removeNegativeButton().show();
        } else {
            UsDlgListView.build(root, new TransPopupListener(Form_Def_Cmn_Trans.this, root, localWork, DT_FROM, DT_TO, isTrans))
                    .setTitle(getString(R.string.common_tp_work) + " : "+ getString(localWork.getWorkNameRes()))
                    .removePositiveButton().removeNegativeButton().show();
        }
    }

    /**
     * Builds the confirm popup for shop inventory. It has a fixed date range, a
     * confirmed/unconfirmed/all filter in YN_CONFIRM, and a checkable list of targets. Middle
     * summary and confirm post the checked targets to the server.
     */
    public static class ConfirmPopupListener implements UsDlgListView.OnLayoutInflateListener {
        Context mContext;
        UsListView mListView;
        UsButton btnMiddleSummary, btnConfirm;
        UsButton btnClose;

        String DT_FROM;
        String DT_TO;
        public Boolean YN_CONFIRM;

        UsDateView dvWork;
        UsRadioGroup rgConfirm;
        Form_Def_Cmn_Trans mFormFragment;
        /**
         * Set by the middle summary and confirm buttons whenever they are pressed, even with no
         * selection or a cancelled prompt, so closing the popup then refreshes the form.
         */
        boolean needReDrawFragment = false;

        public ConfirmPopupListener(Form_Def_Cmn_Trans formFragment, Context context, String fromDate, String toDate, Boolean isConfirm) {
            mFormFragment = formFragment;
            mContext = context;
            DT_FROM = fromDate;
            DT_TO = toDate;
            YN_CONFIRM = isConfirm;
        }

        @Override
        public void onLayoutInflated(UsDlgListView dlgListView, UsListView listView) {
            mListView = listView;

            dvWork = dlgListView.addView(UsDateView.class);
            dvWork.setTitle(R.string.common_dt);
            dvWork.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
            dvWork.setDateFrom(DT_FROM);
            dvWork.setDateTo(DT_TO);
            // Disabled so the popup always uses the range handed in by the form.
            dvWork.setEnabled(false);

            rgConfirm = new UsRadioGroup(mContext);
            rgConfirm.setOrientation(LinearLayout.HORIZONTAL);
            rgConfirm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rgConfirm.setPreDefine(UsRadioGroup.PreDefine.CONFIRM);
            // The initial check happens before the listener is attached, so it does not trigger a
            // load; the requestReDraw at the end of this method does the first load.
            if (YN_CONFIRM == null)
                rgConfirm.check(R.id.rb_confirm_all);
            else
                rgConfirm.check(YN_CONFIRM ? R.id.rb_confirm_yes : R.id.rb_confirm_no);
            rgConfirm.setOnCheckedChangeListener((group, checkedId) -> {
                switch (checkedId) {
                    case R.id.rb_confirm_all:
                        YN_CONFIRM = null;
                        break;
                    case R.id.rb_confirm_yes:
                        YN_CONFIRM = true;
                        break;
                    case R.id.rb_confirm_no:
                        YN_CONFIRM = false;
                        break;
                }
                // The action buttons show for the all and unconfirmed filters and hide for the
                // confirmed filter. The buttons are created further down, but the listener only
                // runs on a later user change, by which time both exist.
                if (YN_CONFIRM == null || !YN_CONFIRM) {
                    btnMiddleSummary.setVisibility(View.VISIBLE);
                    btnConfirm.setVisibility(View.VISIBLE);
                } else {
                    btnMiddleSummary.setVisibility(View.GONE);
                    btnConfirm.setVisibility(View.GONE);
                }
                requestReDraw();
            });

            LinearLayout panelConfirm = dlgListView.addView(LinearLayout.class);
            panelConfirm.setOrientation(LinearLayout.HORIZONTAL);
            panelConfirm.addView(rgConfirm);

            // Nothing is added to this panel here, so it is hidden when it has no children.
            ConstraintLayout panelAdd = dlgListView.addView(ConstraintLayout.class);
            panelAdd.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if(panelAdd.getChildCount() == 0)
                panelAdd.setVisibility(View.GONE);

            btnMiddleSummary = new UsButton(mContext);
            btnMiddleSummary.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnMiddleSummary.setText(R.string.btn_middle_summary);
            // After a confirm prompt, the checked rows are posted with the middle summary flag
            // set, which is sent as "Y".
            btnMiddleSummary.setOnClickListener(v -> {
                RowList rows = mListView.getCheckedRow();
                if (rows.size() == 0) {
                    UsToast.show(mContext, R.string.msg_no_selected);
                } else {
                    UsDlgSimple.build(mContext, () -> onTransSendBtnClicked(rows, true))
                            .setMsg(R.string.msg_confirm_trans_selected3)
                            .setNegativeButton()
                            .show();
                }
                needReDrawFragment = true;
            });
            btnConfirm = new UsButton(mContext);
            btnConfirm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnConfirm.setText(R.string.btn_confirm);
            // Same flow as middle summary but posts with "N".
            btnConfirm.setOnClickListener(v -> {
                RowList rows = mListView.getCheckedRow();
                if (rows.size() == 0) {
                    UsToast.show(mContext, R.string.msg_no_selected);
                } else {
                    UsDlgSimple.build(mContext, () -> onTransSendBtnClicked(rows, false))
                            .setMsg(R.string.msg_confirm_trans_selected2)
                            .setNegativeButton()
                            .show();
                }
                needReDrawFragment = true;
            });
            btnClose = new UsButton(mContext);
            btnClose.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnClose.setText(R.string.btn_close);

            // Each bottom button has width 0 and weight 1, so the three share the row equally.
            LinearLayout panelButton = dlgListView.addView(UsDlgListView.ContentLayoutType.BOTTOM, LinearLayout.class);
            panelButton.setOrientation(LinearLayout.HORIZONTAL);
            panelButton.addView(btnMiddleSummary);
            panelButton.addView(btnConfirm);
            panelButton.addView(btnClose);

            // The Check column provides the selection read by getCheckedRow. The other columns
            // match the fields filled in requestReDraw.
            mListView.setAdapter(adapter -> adapter
                    .addHeader(DefHeader.Check)
                    .addHeader(DefHeader.YN_CONFIRM, Properties.build().setWidth(70))
                    .addHeader(DefHeader.DT_TARGET)
                    .addHeader(DefHeader.CD_TARGET)
                    .addHeader(DefHeader.DS_TARGET)
                    .addHeader(DefHeader.QT, Properties.build().setWidth(80))
                    .addHeader(DefHeader.DS_ERROR, Properties.build().setWidth(500))
                    .isHaveFooter(true));

            dlgListView.listenScanner();

            // First load of the list, using the initial YN_CONFIRM value.
            requestReDraw();
        }

        /**
         * Sends one Bill per checked row with DT_TARGET stripped of dashes, e.g. "YYYY-MM-DD"
         * becomes "YYYYMMDD", plus CD_TARGET. When the server applies the request, its message is
         * shown in onPostExecute. When it does not, a result dialog lists each returned bill with
         * a success or error background from that bill's own YN_APPLY. A failed HTTP response
         * shows the error body.
         */
        private void onTransSendBtnClicked(RowList rows, boolean isMiddleSummary) {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
                // Written in the background step and read in onPostExecute, so the success dialog
                // shows the server's DS_MSG.
                String msg = "";

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    UsList<Bill> list = new UsList<>();
                    for(Row row : rows) {
                        String DT_TARGET = row.cell(DefHeader.DT_TARGET).getText().replace("-","");
                        String CD_TARGET = row.cell(DefHeader.CD_TARGET).getText();
                        Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill = new Bill<>();
                        bill.DT_TARGET = DT_TARGET;
                        bill.CD_TARGET = CD_TARGET;
                        list.add(bill);
                    }

                    Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response =
                            Rest.USUNG_SHOP.postShopInventoryConfirm(isMiddleSummary?"Y":"N", list).execute();
                    if(response == null) {
                        return false;
                    } else if(response.isSuccessful()) {
                        ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> result = response.body();
                        if(result.YN_APPLY) {
                            msg = result.DS_MSG;
                            return true;
                        } else {
                            msg = result.DS_MSG;
                            UsDlgListView.build(mContext, (dView, lv) -> {
                                lv.setAdapter(a -> a
                                        .addHeader(DefHeader.DT_TARGET, R.string.common_dt_work)
                                        .addHeader(DefHeader.CD_TARGET, R.string.common_work_num)
                                        .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                                        .isSelectRow(true));

                                for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> productsBill : result.INFO) {
                                    Row row = lv.newRow();
                                    row.cell(DefHeader.DT_TARGET).setText(productsBill.DT_TARGET);
                                    row.cell(DefHeader.CD_TARGET).setText(productsBill.CD_TARGET);
                                    row.cell(DefHeader.DS_TRANS).setText(productsBill.INFO.DS_REMARK);
                                    row.setTag(productsBill);
                                    if (productsBill.INFO.YN_APPLY)
                                        row.setSuccessBackgroundColor();
                                    else
                                        row.setErrorBackgroundColor();
                                }
                                lv.notifyDataSetChanged();
                            })
                                    .setTitle(R.string.dlg_title_trans_result)
                                    .removeNegativeButton()
                                    .show();
                            return false;
                        }
                    } else  {
                        UsDlgSimple.build(mContext)
                                .setMsg(response.errorBody().string())
                                .show();
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    if (isSuccess != null && isSuccess) {
                        UsDlgSimple.build(mContext)
                                .setMsg(msg)
                                .show();
                    }
                    // Reloads the list whatever the outcome, so applied rows change state or drop
                    // out of the filter.
                    requestReDraw();
                }

                @Override
                public boolean onException(Context context, Exception exception) {
                    boolean rs = false;
                    if (exception instanceof SocketException || exception instanceof SocketTimeoutException) {
                        UsDlgSimple.build(context, ()-> requestReDraw()).setMsg(R.string.msg_server_isnt_response).show();
                        rs = true;
                    }
                    return rs;
                }
            });
        }

        @Override
        public void onShowingDailog(AlertDialog dialog, Button positiveButton, Button declineButton) {
            btnClose.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    if (needReDrawFragment)
                        mFormFragment.searchWorks();
                } catch (Exception e) {/*do nothing*/ }
            });
        }

        /**
         * Clears the list, then fetches confirm targets for the date view range and the YN_CONFIRM
         * flag as "Y" or "N". Rows are filled with TEMP0 as the confirm state, INFO.QTY as
         * quantity and TEMP1 as error text. A failed response leaves the list empty.
         */
        public void requestReDraw() {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Response<UsList<Bill<Info_DsStyleQty>>>>() {
                @Override
                protected void onPreExecute() {
                    mListView.clear();
                }

                @Override
                public Response<UsList<Bill<Info_DsStyleQty>>> doInBackground() throws IOException, UsRetrofit.ResponseException {
                    return Rest.USUNG_SHOP.getShopInventoryConfirmList(dvWork.getFromDateText(),
                            dvWork.getToDateText(),
                            YN_CONFIRM ? "Y" : "N").execute();
                }

                @Override
                protected void onPostExecute(Response<UsList<Bill<Info_DsStyleQty>>> response) {
                    if(response.isSuccessful()) {
                        for (Bill<Info_DsStyleQty> bill : response.body()) {
                            Row row = mListView.newRow();
                            row.cell(DefHeader.YN_CONFIRM).setText(bill.TEMP0);
                            row.cell(DefHeader.DT_TARGET).setText(bill.DT_TARGET);
                            row.cell(DefHeader.CD_TARGET).setText(bill.CD_TARGET);
                            row.cell(DefHeader.DS_TARGET).setText(bill.DS_TARGET);
                            row.cell(DefHeader.QT).setIntText(bill.INFO.QTY);
                            row.cell(DefHeader.DS_ERROR).setText(bill.TEMP1);
                        }
                        mListView.notifyDataSetChanged();
                    }
                }
            });
        }


    }

    /**
     * Builds the send/delete popup for one LocalWork. The work supplies the list columns, extra
     * master views, the row loading and the send and delete operations, while the form's
     * FormListener hooks can add views, adjust buttons and handle scans. YN_TRANS holds the
     * filter: null for all, true for transmitted, false for untransmitted.
     */
    public static class TransPopupListener implements UsDlgListView.OnLayoutInflateListener {
        Context mContext;
        public LocalWork mLocalWork;
        UsListView mListView;

        String DT_FROM;
        String DT_TO;
        public Boolean YN_TRANS;

        UsDateView dvWork;
        UsRadioGroup rgTrans;
        UsButton btnSend;
        UsButton btnDelete;
        UsButton btnClose;

        Form_Def_Cmn_Trans mFormFragment;
        /**
         * Set as soon as a send or delete starts, so closing the popup afterwards refreshes the
         * form's counts.
         */
        boolean needReDrawFragment = false;

        public TransPopupListener(Form_Def_Cmn_Trans formFragment, Context context, LocalWork localWork, String fromDate, String toDate, Boolean isTrans){
            mFormFragment = formFragment;
            mContext = context;
            mLocalWork = localWork;
            DT_FROM = fromDate;
            DT_TO = toDate;
            YN_TRANS = isTrans;
        }

        @Override
        public void onLayoutInflated(UsDlgListView dlgListView, UsListView listView) {
            mListView = listView;

            dvWork = dlgListView.addView(UsDateView.class);
            dvWork.setTitle(R.string.common_dt);
            dvWork.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
            dvWork.setDateFrom(DT_FROM);
            dvWork.setDateTo(DT_TO);
            dvWork.setEnabled(false);

            // Receives this listener, so the hook can read mLocalWork and YN_TRANS or call
            // requestReDraw, along with the list, the dialog and the fixed date view.
            mFormFragment.onDefault().onAdditionalDlgListView(mContext, mListView, dlgListView, dvWork, this);

            rgTrans = new UsRadioGroup(mContext);
            rgTrans.setOrientation(LinearLayout.HORIZONTAL);
            rgTrans.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The three-way filter with an all option is used only when the form shows the total
            // column.
            rgTrans.setPreDefine(mFormFragment.onDefault().useTotal() ?
                    UsRadioGroup.PreDefine.TRANS_ALL : UsRadioGroup.PreDefine.TRANS);
            // The initial check happens before the listener is attached. The first load instead
            // comes from performCurrentCheckedChange in onShowingDailog, which runs the listener
            // once with the current choice.
            if(YN_TRANS == null)
                rgTrans.check(R.id.rb_trans_all);
            else
                rgTrans.check(YN_TRANS ? R.id.rb_trans_yes : R.id.rb_trans_no);
            rgTrans.setOnCheckedChangeListener((RadioGroup group, int checkedId ) -> {
                switch (checkedId) {
                    case R.id.rb_trans_all:
                        YN_TRANS = null;
                        break;
                    case R.id.rb_trans_yes:
                        YN_TRANS = true;
                        break;
                    case R.id.rb_trans_no:
                        YN_TRANS = false;
                        break;
                }
                // The work's hook runs before the form's hook, so the form can override the button
                // states the work set for this filter.
                mLocalWork.onTransTypeChanged(mContext, YN_TRANS, btnSend, btnDelete);
                mFormFragment.onDefault().onTransTypeChanged(mContext, YN_TRANS, btnSend, btnDelete);
                requestReDraw();
            });

            LinearLayout panelTrans = dlgListView.addView(LinearLayout.class);
            panelTrans.setOrientation(LinearLayout.HORIZONTAL);
            panelTrans.addView(rgTrans);

            ConstraintLayout panelAdd = dlgListView.addView(ConstraintLayout.class);
            panelAdd.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The work may place its own master views in panelAdd; the panel is hidden when it
            // adds none.
            mLocalWork.onTransPopupMstInitialize(panelAdd);
            if(panelAdd.getChildCount() == 0)
                panelAdd.setVisibility(View.GONE);

            btnSend = new UsButton(mContext);
            btnSend.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnSend.setText(R.string.btn_trans);
            btnSend.setOnClickListener(v -> {
                RowList rows = mListView.getCheckedRow();
                if(rows.size() == 0) {
                    UsToast.show(mContext, R.string.msg_no_selected);
                    return;
                }

                // A non-null text from the form replaces the standard send confirmation. Either
                // way, sending starts only after the user confirms.
                String alertMsg = mFormFragment.onDefault().useTransAlertDiffQty(mLocalWork, rows);
                if(alertMsg != null) {
                    UsDlgSimple.build(mContext, () -> onTransSendBtnClicked(rows))
                            .setMsg(alertMsg).setNegativeButton().show();
                } else {
                    UsDlgSimple.build(mContext, () -> onTransSendBtnClicked(rows))
                            .setMsg(R.string.msg_confirm_trans_selected).setNegativeButton().show();
                }
            });
            btnDelete = new UsButton(mContext);
            btnDelete.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnDelete.setText(R.string.btn_delete);
            btnDelete.setOnClickListener(v -> {
                RowList rows = mListView.getCheckedRow();
                if(rows.size() == 0) {
                    UsToast.show(mContext, R.string.msg_no_selected);
                    return;
                }

                // When every row is checked and the list has more than one row, the first prompt
                // adds the delete-all text and a second confirmation follows. For example, 5 of 5
                // checked needs two confirmations, while 2 of 5 or 1 of 1 needs one.
                UsDlgSimple.build(mContext, () -> {
                    if(mListView.getCount() > 1 && rows.size() == mListView.getCount()) {
                        UsDlgSimple.build(mContext, () -> onSend(rows))
                                .setMsg(R.string.msg_confirm_delete_ask_twice).setNegativeButton().show();
                    } else {
                        onSend(rows);
                    }
                }).setTitle(R.string.text_notice)
                        .setStrikingMsg((mListView.getCount() > 1 && rows.size() == mListView.getCount() ? mContext.getString(R.string.msg_confirm_delete_all) + "\n" : "")
                                + mContext.getString(R.string.msg_confirm_delete_selected))
                        .setNegativeButton().show();
            });
            btnClose = new UsButton(mContext);
            btnClose.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnClose.setText(R.string.btn_close);

            LinearLayout panelButton = dlgListView.addView(UsDlgListView.ContentLayoutType.BOTTOM, LinearLayout.class);
            panelButton.setOrientation(LinearLayout.HORIZONTAL);
            panelButton.addView(btnSend);
            panelButton.addView(btnDelete);
            panelButton.addView(btnClose);

            // The LocalWork defines the list columns.
            mListView.setAdapter(adapter-> mLocalWork.onTransPopupListAdapterInitialize(mContext, adapter));

            dlgListView.listenScanner();
        }

        /**
         * Deletes through the LocalWork in the background. On success it shows the work's delete
         * text for the current filter and reruns the form's type-change hook so the buttons match.
         * It always reloads the list afterwards.
         */
        private void onSend(RowList rows) {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    return mLocalWork.onTransDeleteButtonClicked(mContext, rows);
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    if (isSuccess != null && isSuccess) {
                        UsDlgSimple.build(mContext)
                                .setMsg(mLocalWork.getDeleteSuccessTextRes(YN_TRANS))
                                .show();
                        mFormFragment.onDefault().onTransTypeChanged(mContext, YN_TRANS, btnSend, btnDelete);
                    }
                    requestReDraw();
                }
            });
            needReDrawFragment = true;
        }

        /**
         * Sends through the LocalWork in the background, shows the success message on success, and
         * always reloads the list.
         */
        private void onTransSendBtnClicked(RowList rows) {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    return mLocalWork.onTransSendButtonClicked(mContext, rows);
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    if (isSuccess != null && isSuccess) {
                        UsDlgSimple.build(mContext)
                                .setMsg(R.string.msg_trans_success)
                                .show();
                    }
                    requestReDraw();
                }

                @Override
                public boolean onException(Context context, Exception exception) {
                    boolean rs = false;
                    if (exception instanceof SocketException || exception instanceof SocketTimeoutException) {
                        UsDlgSimple.build(context, () -> {
                            if (mLocalWork instanceof ExceptionHandleable) {
                                mLocalWork.onExceptionAction(context, rows);
                                requestReDraw();
                            }
                        }).setMsg(R.string.msg_server_isnt_response).show();
                        rs = true;
                    }
                    return rs;
                }
            });
            needReDrawFragment = true;
        }

        @Override
        public boolean onScanBarcode(String barcode) {
            mFormFragment.onDefault().onDlgListViewScanBarcode(mContext, mListView, barcode);
            return true;
        }

        @Override
        public void onShowingDailog(AlertDialog dialog, Button positiveButton, Button declineButton) {
            btnClose.setOnClickListener(v->{
                try {
                    dialog.dismiss();
                    if(needReDrawFragment)
                        mFormFragment.searchWorks();
                } catch(Exception e) {/*do nothing*/}
            });
            // Replays the current radio choice, which runs both type-change hooks and performs the
            // first list load.
            rgTrans.performCurrentCheckedChange();
        }

        /**
         * Clears the list, then lets the LocalWork fill it in the background for the date view
         * range and YN_TRANS. Only on a true result is the list refreshed and the form hook told
         * the filter, where null counts as not transmitted.
         */
        public void requestReDraw() {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                protected void onPreExecute() {
                    mListView.clear();
                }

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    return mLocalWork.onTransPopupRequestReDraw(mContext, mListView, dvWork.getFromDateText(), dvWork.getToDateText(), YN_TRANS);
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    if(isSuccess != null && isSuccess) {
                        mListView.notifyDataSetChanged();
                        mFormFragment.onDefault().onDlgComponentChangeNotify(mContext, mListView, YN_TRANS != null && YN_TRANS);
                    }
                }
            });
        }
    }

}

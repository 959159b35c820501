/*
 * Shows, for each local work type reachable from the current main menu, how many records in a date
 * range are unsent, sent and closed, and opens popups to send, delete or close those records.
 * searchWorks collects one LocalWork instance per distinct work name from the menu. In one UsAsync
 * task it asks each work for its local status and, for OnlineCheckable works, replaces the sent
 * count with a server count, then fills the list. Each row keeps its LocalWork as the tag, and
 * clicking a count cell opens TransPopupListener or ConfirmPopupListener with the last searched
 * DT_FROM and DT_TO. After an action, the close button of either popup reruns searchWorks so the
 * counts here refresh.
 */
package com.ixmenex.common.formV2.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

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
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.DefaultFormListener;
import com.ixmenex.common.form.ExceptionHandleable;
import com.ixmenex.common.form.LocalWork;
import com.ixmenex.common.form.OnlineCheckable;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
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
import com.ixmenex.common.views.listview.AbstHeader;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sqlcipher.database.SQLiteException;

import retrofit2.Response;

/**
 * The default listener from getDefaultInstatnt overrides nothing, so useTotal and
 * useInquiryBaseDate are false and every hook keeps its empty default.
 */
public class Form_Def_Cmn_Trans_Back extends AbstSubMenuFragment implements DefaultForm<Form_Def_Cmn_Trans_Back.FormListener> {
    UsDateView mDvWork;
    UsListView mListView;
    UsSpinner mUsSpinner;
    /**
     * Range captured by the latest searchWorks; the popups get these values instead of reading
     * mDvWork again, so they open on the range the counts were computed for.
     */
    String DT_FROM, DT_TO;

    @Override
    public Class<FormListener> getDefaultFormListenerClass() {
        return Form_Def_Cmn_Trans_Back.FormListener.class;
    }

    @Override
    public FormListener getDefaultInstatnt() {
        return new Form_Def_Cmn_Trans_Back.FormListener() {
        };
    }

    @Override
    public View getContentView(LayoutInflater inflater) {
        // Both the search button and any date selection rerun searchWorks, which clears and
        // rebuilds the whole list.
        setBtnTitle(R.id.submenu_btn1, R.string.btn_search, v -> {
            searchWorks();
        });
        setBtnTitle(R.id.submenu_btn2, R.string.btn_close, v -> {
            root.replaceInitFragment();
        });

        View view = inflater.inflate(R.layout.form_def_cmn_trans, null, false);

        mDvWork = view.findViewById(R.id.dv_work);
        mUsSpinner = view.findViewById(R.id.dv_range);

        mDvWork.setOnDateSelectedListener((type, dateFrom, dateTo) -> {
            searchWorks();
        });
        //화면 생성시 이벤트
        onDefault().onCreateView(root, mDvWork, mUsSpinner);

        // The week spinner is filled only when the listener turns on useInquiryBaseDate;
        // onCreateView runs before this, so any week items added here come after it.
        if (onDefault().useInquiryBaseDate()) {
            setInquiryBaseDate();
        }

        mListView = view.findViewById(R.id.us_listView);
        // Column click handlers cast the row tag set in searchWorks' onPostExecute back to
        // LocalWork and pass a filter pair to popupTransList: unsent cell (false, null), sent cell
        // (true, null), closed cell (true, false), total cell (null, null). A non-null second
        // value opens the closing popup instead of the transfer popup.
        mListView.setAdapter(addapter -> {
            addapter.addHeader(DefHeader.TP_WORK, Properties.build().setGravity(Gravity.START))
                    .addHeader(DefHeader.QT_TRANS_NO, Properties.build().setCellClickListener((header, row, cell) -> {
                        popupTransList((LocalWork) row.getTag(), false, null);
                    }))
                    .addHeader(DefHeader.QT_TRANS_YES, Properties.build().setCellClickListener((header, row, cell) -> {
                        popupTransList((LocalWork) row.getTag(), true, null);
                    }))
                    .addHeader(DefHeader.QT_TRANS_CONFIRM, Properties.build().setCellClickListener((header, row, cell) -> {
                        popupTransList((LocalWork) row.getTag(), true, false);
                    }).setVisible(true))
                    .addHeader(DefHeader.QT_TRANS_TOT, Properties.build().setVisible(onDefault().useTotal()).setCellClickListener((header, row, cell) -> {
                        popupTransList((LocalWork) row.getTag(), null, null);
                    }).setIntValueHandleType(Properties.IntValueHandleType.EMPTY_TO_EMPTY))
                    .setDecorator(new UsListAdapter.Decorator() {
                        @Override
                        public void onCellCreate(View cellView, Row row, AbstHeader header, int position, int innerPost) {
                            ((ViewGroup.MarginLayoutParams) cellView.getLayoutParams()).setMargins(2, 2, 2, 2);
                        }

                        @Override
                        public void onDecorate(View cellView, Row row, AbstHeader header, int position, int innerPost) {
                            cellView.setBackgroundColor(Color.parseColor(position % 2 == 0 ? "#ffcdd2" : "#ffebee"));
                        }
                    })
                    .isHaveFooter(true);
        });

        // Initial load when the view is built; it reads the date view, so it runs after
        // onCreateView and the optional week setup have set the range.
        searchWorks();
        return view;
    }

    /**
     * Fills the spinner with four entries whose codes are day counts: i from 1 to 4 gives codes 7,
     * 14, 21 and 28, labelled with i and the week string. The stored LAST_INQUIRY_BASE_WEEK code
     * picks the starting entry and is passed negated to setToday; for example a stored 14 selects
     * the second entry and calls setToday(5, -14). Picking another entry stores its code, resets
     * the date view the same way and searches again, so the choice carries over to the next visit.
     */
    private void setInquiryBaseDate() {
        String week = getString(R.string.common_week);
        for (int i = 1; i <= 4; i++) {
            mUsSpinner.add(new CDS(i * 7, String.valueOf(i) + " " + week));
        }
        mUsSpinner.setBy(CDS.Type.CODE, String.valueOf(DefPref.LAST_INQUIRY_BASE_WEEK.get()));
        mDvWork.setToday(5, -DefPref.LAST_INQUIRY_BASE_WEEK.get());
        mUsSpinner.setOnSpinnerListener(item -> {
            DefPref.LAST_INQUIRY_BASE_WEEK.set(item.getIntCode());
            mDvWork.setToday(5, -item.getIntCode());
            searchWorks();
        });
    }

    @Override
    protected void onCustomerDepartChanged() {
        searchWorks();
    }

    /**
     * Builds the work list synchronously, then loads counts in one UsAsync task and fills the list
     * in onPostExecute. With no main menu, or no menu entry whose fragment class implements
     * LocalWork, it only shows the no-work toast and leaves the current list as it was.
     */
    public void searchWorks() {
        DT_FROM = mDvWork.getFromDateText();
        DT_TO = mDvWork.getToDateText();
        // LinkedHashMap keeps menu order for the rows; values stay null until the background step
        // puts an Info_TransQty for every key.
        Map<LocalWork, Info_TransQty> localWorks = new LinkedHashMap<>();

        if (MenuActivity.getLastMainMenu() != null) {
            // Quick menus come first, then each group's subs not already collected, so an entry
            // present in both places is checked once and ordered by its quick-menu position.
            List<BaseSub> subs = new ArrayList<>(MenuActivity.getLastMainMenu().getQuickMenus());

            for (AbstSubGroup subGroup : MenuActivity.getLastMainMenu().getGroups()) {
                for (BaseSub sub : subGroup.getSubs()) {
                    if (!subs.contains(sub)) {
                        subs.add(sub);
                    }
                }
            }

            for (BaseSub baseSub : subs) {
                if (baseSub instanceof FormSub && LocalWork.class.isAssignableFrom(((FormSub) baseSub).getFragmentClass())) {
                    try {
                        // A fresh instance is made on each search, so the fragment class needs an
                        // accessible no-argument constructor; a failure for one entry shows a
                        // toast and the loop moves on to the next entry.
                        LocalWork localWork = (LocalWork) ((FormSub) baseSub).getFragmentClass().newInstance();

                        //TP_CUSTOMER가 9이면 WMS_INVENTORY, SHOP_INVENTORY 업무만 표시
                        if (DefSetting.TP_CUSTOMER.equals("9")) {
                            if (!localWork.getBusinessName().equals("WMS_INVENTORY") && !localWork.getBusinessName().equals("SHOP_INVENTORY")) {
                                continue;
                            }
                        }

                        // Instances are new on every pass, so duplicates are found by work name
                        // resource instead of by map key; when two entries share a name, the first
                        // one met is kept.
                        boolean isDuplicated = false;

                        for (LocalWork work : localWorks.keySet()) {
                            if (work.getWorkNameRes() == localWork.getWorkNameRes()) {
                                isDuplicated = true;
                                break;
                            }
                        }

                        if (!isDuplicated) {
                            localWorks.put(localWork, null);
                        }
                    } catch (Exception e) {
                        if (e instanceof IllegalAccessException) {
                            Log.e(getClass().getSimpleName(), "IllegalAccessException exception", e);
                        }
                        UsToast.show(root, "로컬 작업 유형을 찾는 중 오류가 발생했습니다.");
                    }
                }
            }
        }

        if (localWorks.size() == 0) {
            UsToast.show(root, R.string.msg_no_founds_available_work_type);

        } else {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                protected void onPreExecute() {
                    // Rows are cleared before the background work, so a failed load leaves the
                    // list empty rather than showing old counts.
                    mListView.clear();
                }

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    //1. 작업별 onTransedCheck 먼저 처리
                    for (Map.Entry<LocalWork, Info_TransQty> localWork : localWorks.entrySet()) {
                        // Every OnlineCheckableLocalWork gets onTransedCheck before any
                        // getTransStatus call in the next loop.
                        if (localWork.getKey() instanceof OnlineCheckableLocalWork) {
                            ((OnlineCheckableLocalWork) localWork.getKey()).onTransedCheck(root, DT_FROM, DT_TO);
                        }
                    }

                    //2. Local DB이 전송여부 처리
                    for (Map.Entry<LocalWork, Info_TransQty> localWork : localWorks.entrySet()) {
                        // Every key gets a new Info_TransQty even when getTransStatus returns null
                        // or throws SQLiteException, so the later steps can read getValue() for
                        // every entry; only the counts present in the JSON are copied.
                        Info_TransQty transQty = new Info_TransQty();

                        try {
                            JsonObject jo = localWork.getKey().getTransStatus(DT_FROM, DT_TO);

                            if (jo != null) {
                                JsonElement jeTransConfirm = jo.get("QT_TRANS_CONFIRM");

                                // QT_TRANS_CONFIRM is copied only when the key is present and not
                                // JSON null; otherwise the Info_TransQty default stays.
                                if (jeTransConfirm != null && !jeTransConfirm.isJsonNull()) {
                                    transQty.QT_TRANS_CONFIRM = DefRest.getInt(jo, "QT_TRANS_CONFIRM");
                                }

                                transQty.QT_TRANS_YES = DefRest.getInt(jo, "QT_TRANS_YES");
                                transQty.QT_TRANS_NO = DefRest.getInt(jo, "QT_TRANS_NO");
                            }
                        } catch (SQLiteException e) {
                            UsToast.show(root, String.format("%s\n%s","[warning]", localWork.getKey().getBusinessName()));
                        }

                        // put on a key already in a LinkedHashMap replaces the value without a
                        // structural change, so the entrySet iteration continues and the row order
                        // stays the same.
                        localWorks.put(localWork.getKey(), transQty);
                    }

                    //3. OnlineCheckable공통 처리
                    List<String> checkedBizs = new ArrayList<>();
                    // For each distinct business name among OnlineCheckable works, the first such
                    // entry has its local sent count reset to 0 and the name is queued for the
                    // server; a later entry with the same name keeps its local count.
                    for (Map.Entry<LocalWork, Info_TransQty> localWork : localWorks.entrySet()) {
                        if (localWork.getKey() instanceof OnlineCheckable && !checkedBizs.contains(localWork.getKey().getBusinessName())) {
                            checkedBizs.add(localWork.getKey().getBusinessName());
                            localWork.getValue().QT_TRANS_YES = 0;
                        }
                    }

                    if (checkedBizs.size() > 0) {
                        Gson gson = new Gson();
                        // The names go as one JSON array string, for example ["A","B"] for two
                        // businesses, with the same date range as the local query.
                        Response<List<Business<Info_Qty>>> response = DefRest.DEF_USUNG_COMMON.getTransedBusinessesCount(DT_FROM, DT_TO, gson.toJson(checkedBizs)).execute();

                        if (response.isSuccessful()) {
                            // Each returned business writes its QTY into the first OnlineCheckable
                            // entry with an equal business name, which is the same entry reset
                            // above; a business missing from the response keeps its 0.
                            for (Business<Info_Qty> business : response.body()) {
                                for (Map.Entry<LocalWork, Info_TransQty> localWork : localWorks.entrySet()) {
                                    if (localWork.getKey() instanceof OnlineCheckable && Objects.equals(business.CD_BUSINESS, localWork.getKey().getBusinessName())) {
                                        localWork.getValue().QT_TRANS_YES = business.INFO.QTY;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A non-successful response shows its error body and leaves the reset
                            // sent counts at 0; the task still returns true, so the rows are
                            // drawn.
                            UsToast.show(root, response.errorBody().string());
                        }
                    }

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        for (Map.Entry<LocalWork, Info_TransQty> entry : localWorks.entrySet()) {
                            Row row = mListView.newRow();
                            row.cell(DefHeader.TP_WORK).setText(entry.getKey().getWorkNameRes());
                            row.cell(DefHeader.QT_TRANS_CONFIRM).setIntText(entry.getValue().QT_TRANS_CONFIRM);
                            row.cell(DefHeader.QT_TRANS_YES).setIntText(entry.getValue().QT_TRANS_YES);
                            row.cell(DefHeader.QT_TRANS_NO).setIntText(entry.getValue().QT_TRANS_NO);
                            // The total is built from the cells just set, unsent plus sent: 3
                            // unsent and 5 sent give 8, and the closed count is not added.
                            row.cell(DefHeader.QT_TRANS_TOT).setIntText(row.cell(DefHeader.QT_TRANS_NO).getAsInt() + row.cell(DefHeader.QT_TRANS_YES).getAsInt());
                            // The column click handlers cast this tag back to LocalWork.
                            row.setTag(entry.getKey());
                        }
                        mListView.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * A non-null ynConfirm asks for the closing popup, which only the two inventory business names
     * may open; any other work gets a notice dialog and nothing more. The closing popup takes no
     * LocalWork, while the transfer popup gets the work and ynTrans as its starting filter. Both
     * remove the dialog's own positive and negative buttons because each listener adds its own
     * button row.
     */
    private void popupTransList(LocalWork localWork, Boolean ynTrans, Boolean ynConfirm) {
        //마감 팝업은 WMS_INVENTORY, SHOP_INVENTORY 업무만 지원
        if (!localWork.getBusinessName().equals("WMS_INVENTORY") && !localWork.getBusinessName().equals("SHOP_INVENTORY") && ynConfirm != null) {
            UsDlgSimple.build(root).setMsg("마감 기능은 재고실사만 존재합니다.").show();
            return;
        }

        if (ynConfirm != null) {
            UsDlgListView.build(root, new Form_Def_Cmn_Trans_Back.ConfirmPopupListener(this, root, DT_FROM, DT_TO, ynConfirm))
                    .setTitle(getString(R.string.common_tp_work) + " : " + getString(localWork.getWorkNameRes()))
                    .removePositiveButton()
                    .removeNegativeButton()
                    .show();
        } else {
            UsDlgListView.build(root, new Form_Def_Cmn_Trans_Back.TransPopupListener(this, root, localWork, DT_FROM, DT_TO, ynTrans))
                    .setTitle(getString(R.string.common_tp_work) + " : " + getString(localWork.getWorkNameRes()))
                    .removePositiveButton()
                    .removeNegativeButton()
                    .show();
        }
    }

    /**
     * Optional hooks for this form and its transfer popup; each default does nothing, returns
     * false or returns null.
     */
    public interface FormListener extends DefaultFormListener {
        default void onCreateView(Context context, UsDateView dateView, UsSpinner usSpinner) {
        }

        default void onDateChange(Form_Def_Cmn_Trans_Back thiz, UsDateView.Type type, String selectedDates) {
        }

        default boolean useTotal() {
            return false;
        }

        default boolean useInquiryBaseDate() {
            return false;
        }

        /**
         * A non-null message replaces the standard send confirmation text, and null keeps the
         * standard text; the user must confirm the send in both cases.
         */
        default String useTransAlertDiffQty(LocalWork localWork, RowList targetRows) {
            return null;
        }

        /**
         * Called from the transfer popup after the work's own onTransTypeChanged, and again after
         * a successful delete.
         */
        default void onTransTypeChanged(Context context, Boolean ynTrans, UsButton btnSend, UsButton btnDelete) {
        }

        /**
         * Receives true only when the filter is sent; both all (null) and unsent give false.
         */
        default void onDlgComponentChangeNotify(Context context, UsListView listView, boolean YN_TRANS) {
        }

        default void onDlgListViewScanBarcode(Context context, UsListView listView, String barcode) {
        }

        default void onAdditionalDlgListView(Context context, UsListView listView, UsDlgListView dlg, UsDateView dv, Form_Def_Cmn_Trans_Back.TransPopupListener transPopupListener) {
        }
    }

    /**
     * Dialog content for one LocalWork: a read-only date range, a three-way sent filter, an
     * optional area the work fills, the work's list, and send, delete and close buttons. Loading,
     * sending and deleting are delegated to the LocalWork, and YN_TRANS is null for all, true for
     * sent and false for unsent.
     */
    public static class TransPopupListener implements UsDlgListView.OnLayoutInflateListener {
        Form_Def_Cmn_Trans_Back mFormFragment;
        Context mContext;
        UsListView mListView;
        UsDateView dvWork;
        UsRadioGroup rgTrans;
        UsButton btnSend, btnDelete, btnClose;
        String DT_FROM, DT_TO;
        public Boolean YN_TRANS;
        public LocalWork mLocalWork;

        /**
         * Set when a send or delete is started; the close button then reruns the fragment's
         * searchWorks.
         */
        boolean needReDrawFragment = false;

        public TransPopupListener(Form_Def_Cmn_Trans_Back fragment, Context context, LocalWork localWork, String DT_FROM, String DT_TO, Boolean YN_TRANS) {
            mFormFragment = fragment;
            mContext = context;
            mLocalWork = localWork;
            this.DT_FROM = DT_FROM;
            this.DT_TO = DT_TO;
            this.YN_TRANS = YN_TRANS;
        }

        @Override
        public void onLayoutInflated(UsDlgListView dialog, UsListView usListView) {
            this.mListView = usListView;

            dvWork = dialog.addView(UsDateView.class);
            dvWork.setTitle(R.string.common_dt);
            dvWork.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
            dvWork.setDateFrom(DT_FROM);
            dvWork.setDateTo(DT_TO);
            // The range is fixed to the one from the main screen, and requestReDraw reads it back
            // from this view.
            dvWork.setEnabled(false);

            // rgTrans, btnSend and btnDelete are still null when this hook runs, although it
            // receives this listener.
            mFormFragment.onDefault().onAdditionalDlgListView(mContext, mListView, dialog, dvWork, this);

            rgTrans = new UsRadioGroup(mContext);
            rgTrans.setOrientation(LinearLayout.HORIZONTAL);
            rgTrans.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The preset follows useTotal, the same switch that shows the total column on the main
            // list.
            rgTrans.setPreDefine(mFormFragment.onDefault().useTotal() ? UsRadioGroup.PreDefine.TRANS_ALL : UsRadioGroup.PreDefine.TRANS);

            // A null filter selects the all button, so opening from the total cell starts
            // unfiltered.
            if (YN_TRANS == null) {
                rgTrans.check(R.id.rb_trans_all);
            } else {
                rgTrans.check(YN_TRANS ? R.id.rb_trans_yes : R.id.rb_trans_no);
            }

            // Each change updates YN_TRANS, lets the work and then the form hook adjust the send
            // and delete buttons, and reloads the list with the new filter. An id not listed
            // leaves YN_TRANS unchanged but still reloads.
            rgTrans.setOnCheckedChangeListener((group, checkedId) -> {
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
                mLocalWork.onTransTypeChanged(mContext, YN_TRANS, btnSend, btnDelete);
                mFormFragment.onDefault().onTransTypeChanged(mContext, YN_TRANS, btnSend, btnDelete);
                requestReDraw();
            });

            //라디오 버튼
            LinearLayout radioLay = dialog.addView(LinearLayout.class);
            radioLay.setOrientation(LinearLayout.HORIZONTAL);
            radioLay.addView(rgTrans);

            //팝업 중앙 리스트 바로 위 레이아웃
            ConstraintLayout groupLayout = dialog.addView(ConstraintLayout.class);
            groupLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The work may add views to this area; when it adds none, the empty area is hidden.
            mLocalWork.onTransPopupMstInitialize(groupLayout);
            if (groupLayout.getChildCount() == 0) {
                groupLayout.setVisibility(View.GONE);
            }

            //전송하기
            btnSend = new UsButton(mContext);
            btnSend.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnSend.setText(R.string.btn_trans);
            // Needs at least one checked row; the rows are captured at click time and sent only
            // after the user confirms.
            btnSend.setOnClickListener(v -> {
                RowList checkedRow = mListView.getCheckedRow();
                if (checkedRow.size() != 0) {
                    String alertMessage = mFormFragment.onDefault().useTransAlertDiffQty(mLocalWork, checkedRow);
                    if (alertMessage != null) {
                        UsDlgSimple.build(mContext, () -> {
                            onTransSendBtnClicked(checkedRow);
                        }).setMsg(alertMessage)
                                .setNegativeButton()
                                .show();

                    } else {
                        UsDlgSimple.build(mContext, () -> {
                            onTransSendBtnClicked(checkedRow);
                        }).setMsg(R.string.msg_confirm_trans_selected)
                                .setNegativeButton()
                                .show();
                    }
                } else {
                    UsToast.show(mContext, R.string.msg_no_selected);
                }
            });

            //삭제하기
            btnDelete = new UsButton(mContext);
            btnDelete.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnDelete.setText(R.string.btn_delete);
            // Deleting every row of a list with more than one row asks twice: the first dialog
            // puts the delete-all text before the usual message, then a second confirmation
            // follows. For example, 3 of 3 rows checked asks twice, 2 of 3 asks once, and 1 of 1
            // asks once.
            btnDelete.setOnClickListener(v -> {
                RowList checkedRow = mListView.getCheckedRow();
                if (checkedRow.size() != 0) {
                    UsDlgSimple.build(mContext, () -> {
                        if (mListView.getCount() > 1 && checkedRow.size() == mListView.getCount()) {
                            UsDlgSimple.build(mContext, () -> {
                                onSend(checkedRow);
                            }).setMsg(R.string.msg_confirm_delete_ask_twice)
                                    .setNegativeButton()
                                    .show();
                        } else {
                            onSend(checkedRow);
                        }
                    })
                            .setTitle(R.string.text_notice)
                            .setStrikingMsg((mListView.getCount() > 1 && checkedRow.size() == mListView.getCount() ? mContext.getString(R.string.msg_confirm_delete_all) + "\n" : "") + mContext.getString(R.string.msg_confirm_delete_selected))
                            .setNegativeButton()
                            .show();
                } else {
                    UsToast.show(mContext, R.string.msg_no_selected);
                }
            });

            //닫기
            btnClose = new UsButton(mContext);
            btnClose.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnClose.setText(R.string.btn_close);

            LinearLayout buttonLayout = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, LinearLayout.class);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

            buttonLayout.addView(btnSend);
            buttonLayout.addView(btnDelete);
            buttonLayout.addView(btnClose);

            // The work defines the popup's columns.
            usListView.setAdapter(adapter -> {
                mLocalWork.onTransPopupListAdapterInitialize(mContext, adapter);
            });

            // Scanned barcodes reach onScanBarcode, which hands them to the form hook together
            // with the popup list.
            dialog.listenScanner();
        }

        /**
         * Runs the work's onTransDeleteButtonClicked for the checked rows in UsAsync. On true it
         * shows the work's delete-success text for the current filter and calls the form's
         * onTransTypeChanged; the list reloads whatever the result.
         */
        private void onSend(RowList checkedRow) {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    return mLocalWork.onTransDeleteButtonClicked(mContext, checkedRow);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        UsDlgSimple.build(mContext).setMsg(mLocalWork.getDeleteSuccessTextRes(YN_TRANS)).show();
                        mFormFragment.onDefault().onTransTypeChanged(mContext, YN_TRANS, btnSend, btnDelete);
                    }
                    requestReDraw();
                }
            });

            // Set right after the task is started, not on its result, so closing refreshes the
            // main screen even when the delete returned false.
            needReDrawFragment = true;
        }

        /**
         * Sends the checked rows through the work's onTransSendButtonClicked; a true result shows
         * the success message, and the list reloads in every case.
         */
        private void onTransSendBtnClicked(RowList checkedRow) {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    return mLocalWork.onTransSendButtonClicked(mContext, checkedRow);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        UsDlgSimple.build(mContext).setMsg(R.string.msg_trans_success).show();
                    }

                    requestReDraw();
                }

                @Override
                public boolean onException(Context context, Exception e) {
                    // Only socket errors and timeouts are handled here. A no-response dialog is
                    // shown and, on confirm, a work implementing ExceptionHandleable gets
                    // onExceptionAction for the same rows, followed by a reload. Returning false
                    // leaves any other exception to UsAsync.
                    if (e instanceof SocketException || e instanceof SocketTimeoutException) {
                        UsDlgSimple.build(context, () -> {
                            if (mLocalWork instanceof ExceptionHandleable) {
                                ((ExceptionHandleable) mLocalWork).onExceptionAction(context, checkedRow);
                                requestReDraw();
                            }
                        }).setMsg(R.string.msg_server_isnt_response).show();
                        return true;
                    }

                    return false;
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
        public void onShowingDailog(AlertDialog dialog, Button btnPositive, Button btnNegative) {
            btnClose.setOnClickListener(view -> {
                try {
                    dialog.dismiss();

                    if (needReDrawFragment) {
                        mFormFragment.searchWorks();
                    }
                } catch (Exception e) {
                }
            });

            // Re-runs the checked-change handling for the current selection; this gives the popup
            // its first load and the first button adjustment.
            rgTrans.performCurrentCheckedChange();
        }

        /**
         * Clears the list, asks the work to fill it for the dialog's range and YN_TRANS, and on
         * true refreshes the view and calls onDlgComponentChangeNotify. Send, delete, filter
         * changes and the socket-error path all end here.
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
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        mListView.notifyDataSetChanged();

                        mFormFragment.onDefault().onDlgComponentChangeNotify(mContext, mListView, YN_TRANS != null && YN_TRANS);
                    }
                }
            });
        }
    }

    /**
     * Closing popup for shop inventory: it lists bills for the fixed date range filtered by closed
     * state and closes the checked bills on the server. It holds no LocalWork and calls the shop
     * inventory endpoints directly; YN_CONFIRM is true for closed, false for open and null for
     * all.
     */
    public static class ConfirmPopupListener implements UsDlgListView.OnLayoutInflateListener {
        Form_Def_Cmn_Trans_Back mFormFragment;
        Context mContext;
        UsListView mListView;
        UsDateView dvWork;
        UsRadioGroup rgConfirm;
        UsButton btnConfirm, btnClose;
        String DT_FROM, DT_TO;
        public Boolean YN_CONFIRM;

        boolean needReDrawFragment = false;

        public ConfirmPopupListener(Form_Def_Cmn_Trans_Back fragment, Context context, String DT_FROM, String DT_TO, Boolean YN_CONFIRM) {
            mFormFragment = fragment;
            mContext = context;
            this.DT_FROM = DT_FROM;
            this.DT_TO = DT_TO;
            this.YN_CONFIRM = YN_CONFIRM;
        }

        @Override
        public void onLayoutInflated(UsDlgListView dialog, UsListView usListView) {
            this.mListView = usListView;

            dvWork = dialog.addView(UsDateView.class);
            dvWork.setTitle(R.string.common_dt);
            dvWork.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
            dvWork.setDateFrom(DT_FROM);
            dvWork.setDateTo(DT_TO);
            dvWork.setEnabled(false);

            rgConfirm = new UsRadioGroup(mContext);
            rgConfirm.setOrientation(LinearLayout.HORIZONTAL);
            rgConfirm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rgConfirm.setPreDefine(UsRadioGroup.PreDefine.CONFIRM);

            // popupTransList opens this popup only with false, from the closed-count cell, so it
            // starts on the open bills.
            if (YN_CONFIRM == null) {
                rgConfirm.check(R.id.rb_confirm_all);
            } else {
                rgConfirm.check(YN_CONFIRM ? R.id.rb_confirm_yes : R.id.rb_confirm_no);
            }

            // The action button is hidden while the closed filter is on, since those bills are
            // already closed; the all and open filters show it. Every change reloads the list.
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

                if (YN_CONFIRM != null && YN_CONFIRM) {
                    btnConfirm.setVisibility(View.GONE);
                } else {
                    btnConfirm.setVisibility(View.VISIBLE);
                }

                requestReDraw();
            });

            //라디오 버튼
            LinearLayout radioLay = dialog.addView(LinearLayout.class);
            radioLay.setOrientation(LinearLayout.HORIZONTAL);
            radioLay.addView(rgConfirm);

            //팝업 중앙 리스트 바로 위 레이아웃
            ConstraintLayout groupLayout = dialog.addView(ConstraintLayout.class);
            groupLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Nothing is added to this area here, so it is hidden when empty.
            if (groupLayout.getChildCount() == 0) {
                groupLayout.setVisibility(View.GONE);
            }

            //전송하기
            btnConfirm = new UsButton(mContext);
            btnConfirm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnConfirm.setText(R.string.btn_trans);
            // needReDrawFragment is set on every click, even when nothing is checked, so closing
            // the popup afterwards reruns searchWorks.
            btnConfirm.setOnClickListener(v -> {
                RowList checkedRow = mListView.getCheckedRow();
                if (checkedRow.size() != 0) {
                    UsDlgSimple.build(mContext, () -> {
                        onTransSendBtnClicked(checkedRow);
                    }).setMsg(R.string.msg_confirm_trans_selected2)
                            .setNegativeButton()
                            .show();
                } else {
                    UsToast.show(mContext, R.string.msg_no_selected);
                }

                needReDrawFragment = true;
            });

            //닫기
            btnClose = new UsButton(mContext);
            btnClose.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            btnClose.setText(R.string.btn_close);

            LinearLayout buttonLayout = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, LinearLayout.class);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

            buttonLayout.addView(btnConfirm);
            buttonLayout.addView(btnClose);

            // Columns are the check box, bill date, bill code, description and quantity;
            // onTransSendBtnClicked reads the date and code cells back to build its request.
            mListView.setAdapter(mAddapter -> {
                mAddapter.addHeader(DefHeader.Check)
                        .addHeader(DefHeader.DT_TARGET)
                        .addHeader(DefHeader.CD_TARGET)
                        .addHeader(DefHeader.DS_TARGET)
                        .addHeader(DefHeader.QT, Properties.build().setWidth(80))
                        .isHaveFooter(true);
            });

            dialog.listenScanner();
            // Unlike the transfer popup, this one loads as soon as its views are built.
            requestReDraw();
        }

        /**
         * Turns each checked row into a Bill with DT_TARGET stripped of dashes (yyyy-MM-dd becomes
         * yyyyMMdd) and CD_TARGET, and posts the whole list in one request. YN_APPLY true returns
         * true. Otherwise a result dialog lists each returned bill with its remark, coloring the
         * row by that bill's own YN_APPLY, and false is returned; a non-successful response shows
         * its error body and also returns false.
         */
        private void onTransSendBtnClicked(RowList checkedRow) {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                    UsList<Bill> list = new UsList<>();

                    for (Row row : checkedRow) {
                        String DT_TARGET = row.cell(DefHeader.DT_TARGET).getText().replace("-", "");
                        String CD_TARGET = row.cell(DefHeader.CD_TARGET).getText();
                        Bill bill = new Bill<>();
                        bill.DT_TARGET = DT_TARGET;
                        bill.CD_TARGET = CD_TARGET;
                        list.add(bill);
                    }

                    Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> result = Rest.USUNG_SHOP.postShopInventoryConfirmBack(list).execute();

                    if (result != null && result.isSuccessful()) {
                        ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> applyBill = result.body();

                        if (applyBill.YN_APPLY) {
                            return true;
                        } else {
                            UsDlgListView.build(mContext, (dialog2, listView) -> {

                                listView.setAdapter(adapter -> {
                                    adapter.addHeader(DefHeader.DT_TARGET, R.string.common_dt_work)
                                            .addHeader(DefHeader.CD_TARGET, R.string.common_work_num)
                                            .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                                            .isSelectRow(true);
                                });

                                for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> b : applyBill.INFO) {
                                    Row row = listView.newRow();
                                    row.cell(DefHeader.DT_TARGET).setText(b.DT_TARGET);
                                    row.cell(DefHeader.CD_TARGET).setText(b.CD_TARGET);
                                    row.cell(DefHeader.DS_TRANS).setText(b.INFO.DS_REMARK);
                                    row.setTag(b);

                                    if (b.INFO.YN_APPLY) {
                                        row.setSuccessBackgroundColor();
                                    } else {
                                        row.setErrorBackgroundColor();
                                    }
                                }
                                listView.notifyDataSetChanged();

                            })
                                    .setTitle(R.string.dlg_title_trans_result)
                                    .removeNegativeButton()
                                    .show();

                            return false;
                        }
                    } else {
                        UsDlgSimple.build(mContext)
                                .setMsg(result.errorBody().string())
                                .show();

                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        UsDlgSimple.build(mContext).setMsg(R.string.msg_trans_success).show();
                    }

                    // The list reloads after every outcome, so bills closed by the request drop
                    // out of the open filter.
                    requestReDraw();
                }

                @Override
                public boolean onException(Context context, Exception e) {
                    // On a socket error or timeout, shows the no-response dialog and reloads after
                    // the user confirms; returning false leaves any other exception to UsAsync.
                    if (e instanceof SocketException || e instanceof SocketTimeoutException) {
                        UsDlgSimple.build(context, () -> {
                            requestReDraw();
                        }).setMsg(R.string.msg_server_isnt_response).show();
                        return true;
                    }

                    return false;
                }
            });
        }

        @Override
        public void onShowingDailog(AlertDialog dialog, Button btnPositive, Button btnNegative) {
            // Same close behavior as the transfer popup: dismiss, then rerun searchWorks if the
            // confirm button was clicked.
            btnClose.setOnClickListener(view -> {
                try {
                    dialog.dismiss();

                    if (needReDrawFragment) {
                        mFormFragment.searchWorks();
                    }
                } catch (Exception e) {
                }
            });
        }

        /**
         * Reloads from getShopInventoryConfirmList with the dialog's range and Y or N taken from
         * YN_CONFIRM; each bill becomes a row with its date, code, description and quantity. A
         * non-successful response leaves the list cleared.
         */
        public void requestReDraw() {
            UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Response<UsList<Bill<Info_DsStyleQty>>>>() {
                @Override
                protected void onPreExecute() {
                    mListView.clear();
                }

                @Override
                public Response<UsList<Bill<Info_DsStyleQty>>> doInBackground() throws IOException, UsRetrofit.ResponseException {
                    return Rest.USUNG_SHOP.getShopInventoryConfirmList(dvWork.getFromDateText(), dvWork.getToDateText(), YN_CONFIRM ? "Y" : "N").execute();
                }

                @Override
                protected void onPostExecute(Response<UsList<Bill<Info_DsStyleQty>>> result) {
                    if (result.isSuccessful()) {
                        for (Bill<Info_DsStyleQty> bill : result.body()) {
                            Row row = mListView.newRow();
                            row.cell(DefHeader.DT_TARGET).setText(bill.DT_TARGET);
                            row.cell(DefHeader.CD_TARGET).setText(bill.CD_TARGET);
                            row.cell(DefHeader.DS_TARGET).setText(bill.DS_TARGET);
                            row.cell(DefHeader.QT).setIntText(bill.INFO.QTY);
                        }
                        mListView.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}

/*
 * Provides the shared frame for sub-menu screens hosted by MenuActivity: a top bar with customer
 * and brand titles, a scrolling content area filled by the subclass's getContentView, and a row of
 * bottom buttons. The calls run in a fixed order: onAttach stores the activity in root, onCreate
 * reads the FormSub argument that every later step relies on, onCreateView builds the views, and
 * onStart asks the subclass to set up the scanner. Clicking a top-bar title switches the customer
 * or department, refreshes the titles and calls onCustomerDepartChanged, and switching the
 * department also re-attaches the encrypted data database in the background. The bottom-button
 * helpers chain a confirm step, an async REST call and a result dialog, and the scanner callbacks
 * toggle a status view's reading indicator.
 */
package com.ixmenex.common.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.app.menu.MenuState;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.CustomerDepart;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsCountTextView;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsCountView2;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.app.menu.Sub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstSubMenuFragment extends Fragment implements
        View.OnClickListener, OnScannerListener {
    /**
     * Uses the runtime class's simple name, so each concrete screen logs under its own name rather
     * than this base class's.
     */
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * Set by a cast in onAttach, so attaching to any other activity type throws
     * ClassCastException; it serves as the context for toasts, dialogs and customer changes.
     */
    public MenuActivity root;
    /**
     * Registered through setScannerStatusView; while it is null, isScannerReading does nothing and
     * the reading state is not shown.
     */
    private View mStatusView;
    protected LinearLayout mBottomButtonLayout;
    protected View mBaseView;
    protected TextView mTvTopCustomer, mTvTopBrand;

    /**
     * Taken from the included layout; it is hidden by useTopbar(false) and by updateTopbar for the
     * duty-free sale screen.
     */
    private View mTopBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later method uses root as its context, so it must be set before onCreateView runs,
        // which the fragment lifecycle guarantees.
        root = (MenuActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a FormSub under the MenuType class name: with no arguments this
        // throws NullPointerException, and with another type it throws ClassCastException. The
        // sub-menu code is then copied into the shared static settings.
        mManutype = (FormSub) getArguments().getSerializable(MenuType.class.getName());
        DefSetting.DS_SUBMENU = mManutype.getSubmenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // If a DefaultForm subclass returns null from onDefault, the screen only shows a toast and
        // gets no view at all, so none of the base views or buttons exist.
        if (this instanceof DefaultForm) {
            if (((DefaultForm) this).onDefault() == null) {
                UsToast.show(root, "DefaultFormListener is null.");
                return null;
            }
        }
        mBaseView = inflater.inflate(R.layout.fragment_base_submenu, container,
                false);
        mBottomButtonLayout = (LinearLayout) mBaseView
                .findViewById(R.id.submenu_bottom_btn_layout);
        mTopBar = mBaseView.findViewById(R.id.include);

        try {
            // A menu in DEBUG state shows a placeholder layout instead of calling getContentView;
            // a null content view leaves the scroll area empty.
            View contentView = (mManutype.state() == MenuState.DEBUG) ?
                    inflater.inflate(R.layout.sub_not_releaseed, null, false) : getContentView(inflater);
            if (contentView != null) {
                ScrollView mainContentLayout = (ScrollView) mBaseView
                        .findViewById(R.id.submenu_content);
                mainContentLayout.addView(contentView);
            }
        } catch (Exception e) {
            // Every exception is logged and shows a toast, and the base
            // view is still built, so the screen opens without content.
            Log.e("AbstFragment.class", "AbstFragment onCreateView exception", e);
            UsToast.show(root, "메뉴 화면 초기화 중 오류가 발생했습니다.");
        }
        mTvTopCustomer = (TextView) mBaseView.findViewById(R.id.top_store_title);
        mTvTopBrand = (TextView) mBaseView.findViewById(R.id.top_brand_title);
        // Switching is offered only when the assigned list is null or has more than one entry.
        // With customer type "2", both titles become clickable: the brand title switches the
        // department and re-attaches the database, while the customer title switches the customer
        // without re-attaching.
        if(DefSetting.ASSIGNED_CUSTOMER_DEPARTS == null || DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1) {
            if("2".equals(DefSetting.TP_CUSTOMER)) {
                mTvTopBrand.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.selector_us_date_view, 0);
                mTvTopBrand.setOnClickListener(v -> DefStaticDlg.changeCustomerDepart(root, CustomerDepart.Type.DEPART, () -> {
                    updateTopbar();
                    onCustomerDepartChanged();
                    // 권한변경 시 디비를 다시 연결한다.
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

                        @Override
                        protected void onPreExecute() {
                            UsToast.show(root, "암호화 중 입니다. 잠시만 기다려주세요.");
                        }

                        @Override
                        public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            // Detaching first means initializeAttachDatabases starts with no
                            // attachments. When no encrypted database is found for "data.db",
                            // nothing is touched and false is returned, so onPostExecute shows the
                            // failure toast.
                            EncryptedDatabase db = EncryptedDatabase.getEncDbObj(ProjectManager.dbHelper().findDbByDbName("data.db"));
                            if(db != null) {
                                db.detachDatabases();
                                db.initializeAttachDatabases();
                            }
                            return db != null;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // A null result is treated the same as false.
                            UsToast.show(root, result != null && result ? "암호화 됐습니다." : "암호화에 실패했습니다.");
                        }
                    });
                }));
                mTvTopCustomer.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.selector_us_date_view, 0);
                mTvTopCustomer.setOnClickListener(v -> {
                    DefStaticDlg.changeCustomerDepart(root, CustomerDepart.Type.CUSTOMER, () -> {
                        updateTopbar();
                        onCustomerDepartChanged();
                    });
                });
            } else {
                // For any other customer type, only menus whose enum name contains "DOWNLOAD" get
                // the selector icon and a click handler, and the selection dialog is opened with a
                // null type.
                boolean isChangeable = mManutype.name().contains("DOWNLOAD");

                mTvTopBrand.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, isChangeable ? R.drawable.selector_us_date_view : 0, 0);
                if(isChangeable) {
                    mTvTopBrand.setOnClickListener(v -> DefStaticDlg.changeCustomerDepart(root, null, () -> {
                        updateTopbar();
                        onCustomerDepartChanged();
                        // 권한변경 시 디비를 다시 연결한다.
                        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

                            @Override
                            protected void onPreExecute() {
                                UsToast.show(root, "암호화 중 입니다. 잠시만 기다려주세요.");
                            }

                            @Override
                            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                EncryptedDatabase db = EncryptedDatabase.getEncDbObj(ProjectManager.dbHelper().findDbByDbName("data.db"));
                                if(db != null) {
                                    db.detachDatabases();
                                    db.initializeAttachDatabases();
                                }
                                return db != null;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                UsToast.show(root, result != null && result ? "암호화 됐습니다." : "암호화에 실패했습니다.");
                            }
                        });
                    }));
                }
            }
        }
        // Fills both titles on every build. For example, a list of size 1 wires no handlers and
        // hides the bar, a list of size 3 wires handlers and shows the bar, and a null list wires
        // handlers but then hides the bar.
        updateTopbar();
        if(DefSetting.ASSIGNED_CUSTOMER_DEPARTS == null || DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() == 1) {
            useTopbar(false);
        }
        // Runs after the top bar is set up, so a subclass hook sees the final bar state and can
        // still change it, for example with useTopbar.
        onAfterViews(mBaseView);
        // Runs last, so the warning dialog appears over a screen that is already built.
        alertPdaOperationHour();
        return mBaseView;
    }

    protected abstract void onCustomerDepartChanged();

    protected final void alertPdaOperationHour() {
        // Uptime since boot, converted to whole hours with the fraction dropped. For example,
        // 400.9 hours gives 400 and no dialog, while 401 hours shows the dialog, but only on
        // device models starting with "EF4" or "EF5". The dialog's listener is empty, so the
        // dialog only informs the user.
        int operationHour = (int) TimeUnit.MILLISECONDS.toHours(SystemClock.uptimeMillis());

        if(operationHour > 400) {
            if (StringUtils.startsWithAny(Build.MODEL, "EF4", "EF5")) {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {

                }).setMsg(getString(R.string.msg_warning_operate_hour, operationHour)).show();
            }
        }
    }

    protected void useTopbar(boolean use) {
        // GONE, rather than INVISIBLE, lets the content take the space the bar used.
        mTopBar.setVisibility(use ? View.VISIBLE : View.GONE);
    }

    /**
     * 화면 초기화
     */
    public abstract View getContentView(LayoutInflater inflater);

    /**
     * 라이프 사이클 : 화면 그려주기 직전(클릭이나 스캔을 받기 위한 후처리)
     */
    protected void onAfterViews(View baseView) {
    }

    /**
     * Reset hook called after a successful apply in setBottomButtonWithApplyProductCall; the
     * default does nothing.
     */
    protected void clear() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the reading indicator before the subclass runs its setup. initializeScanner gets
        // the current connection state, and only a true return requests a reconnect to the last
        // scanner; the default returns false, so the base never reconnects.
        isScannerReading(false);
        if (initializeScanner(ScannerHelper.IsConnected()))
            ScannerHelper.requestConnectLastScanner();
        onStartView();
    }

    protected void onStartView() {

    }

    /**
     * 스캐너 초기화
     */
    public boolean initializeScanner(boolean isConnectedScanner) {
        return false;
    }

    /**
     * Null until onCreate has run, so getManutype and updateTopbar must not be used before that.
     */
    private FormSub mManutype;

    public FormSub getManutype() {
        return mManutype;
    }

    public void updateTopbar() {
        // Compared by identity with the Sub constant; on that screen the whole bar is hidden and
        // the titles are left unset.
        if(mManutype == Sub.DUTYFREESHOP_SALE_REGIST) {
            mTopBar.setVisibility(View.GONE);
        } else {
            String mainMenu;
            // Picks the customer title. An empty main-menu code uses DS_CUSTOMER when it is
            // non-empty and DS_USER otherwise; "M" uses the shop, "S" the supplier warehouse, and
            // "C" or any other code the user. isEmpty also covers null, so the switch never gets a
            // null string.
            if (StringUtils.isEmpty(DefSetting.DS_MAINMENU))
                mainMenu = StringUtils.isEmpty(DefSetting.DS_CUSTOMER) ? DefSetting.DS_USER
                        : DefSetting.DS_CUSTOMER;
            else {
                switch (DefSetting.DS_MAINMENU) {
                    case "M":
                        mainMenu = DefSetting.DS_SHOP;
                        break;
                    case "S":
                        mainMenu = DefSetting.DS_SUPPLIER_WH;
                        break;
                    case "C":
                    default:
                        mainMenu = DefSetting.DS_USER;
                }
            }
            mTvTopCustomer.setText(mainMenu);
            // When the brand is empty, the department is shown instead.
            mTvTopBrand.setText(StringUtils.isEmpty(DefSetting.DS_BRAND) ? DefSetting.DS_DEPART : DefSetting.DS_BRAND);
        }
    }

    @Deprecated
    public Button findBottomBtn(int resid) {
        return (Button) mBaseView.findViewById(resid);
    }

    @Deprecated
    public Button setBtnTitle(Integer resid, int titleResid) {
        return setBtnTitle(resid, titleResid, this);
    }

    @Deprecated
    public Button setBtnTitle(Integer resid, int titleResid, View.OnClickListener onClickListener) {
        // 버튼 중복검사
        Button button = (resid != null) ? (Button) mBottomButtonLayout.findViewById(resid) :
                null;
        if (button == null) {
            button = new Button(getActivity());
            if(resid != null) button.setId(resid);
            button.setBackgroundResource(R.drawable.sel_bottom_background);
            button.setTextColor(getResources().getColorStateList(R.color.below_button_text_color));
            // The text size is 80% of the default Korean font size in pixels. The height is 45dp
            // converted to pixels, and a zero width with weight 1 makes the buttons share the row
            // equally, so three buttons each take a third.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_kor_size_def) * 0.8f);
            button.setGravity(Gravity.CENTER);
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
                    getResources().getDisplayMetrics());
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, (int) height, 1f);
            button.setLayoutParams(params);
            mBottomButtonLayout.addView(button);
        }
        button.setText(titleResid);
        // The default listener passed by the two-argument overload is this fragment, whose onClick
        // does nothing unless a subclass overrides it.
        button.setOnClickListener(onClickListener);
        return button;
    }

    public Button setBottomButton(int titleResid, View.OnClickListener onClickListener) {
        return setBtnTitle(null, titleResid, onClickListener);
    }

    public Button setBottomButtonWithApplyProductCall(int titleResid, Function.P1<Context, String> confirm, UsAsync.OnCall<Apply<List<Ds_Product<Info_Remark>>>> callback) {
        // The confirm function and a lambda are handed to UsToast.showIfError, and the lambda
        // starts the REST call and returns true. When YN_APPLY is true, clear() runs and the
        // server message is shown; otherwise a dialog lists each rejected product with its remark,
        // every row marked as an error.
        final Button button = setBottomButton(titleResid, v -> {
            UsToast.showIfError(root, confirm, context -> {
                UsAsync.executeRest(context, callback, results -> {
                    if (results.YN_APPLY) {
                        clear();
                        UsToast.show(context, results.DS_MSG);
                    } else {
                        UsDlgListView.build(context, (dialog, listview) -> {
                            listview.setAdapter(adapter -> adapter
                                    .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                    .addHeader(DefHeader.CD_PROD)
                            );

                            for (Ds_Product<Info_Remark> remarks : results.INFO) {
                                Row row = listview.newRow();
                                row.cell(DefHeader.DS_REMARK).setText(remarks.INFO.DS_REMARK);
                                row.cell(DefHeader.CD_PROD).setText(remarks.DS_PRODUCT);
                                row.setErrorBackgroundColor();
                            }
                            listview.notifyDataSetChanged();
                        })
                                .setTitle(results.DS_MSG)
                                .removeNegativeButton()
                                .show();
                    }
                });
                return true;
            });
        });
        return button;
    }

    public Button setBottomButtonWithMultiBill(int textResid, Function.P1<Context, String> confirm, UsAsync.OnCall<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> callback) {
        return setBottomButtonWithMultiBill(textResid, confirm, callback, null, false);
    }

    public Button setBottomButtonWithMultiBill(int textResid, Function.P1<Context, String> confirm, UsAsync.OnCall<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> callback, Action.P2<Context, UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> after, boolean isFoot) {
        final Button button = setBottomButton(textResid, v -> {
            UsToast.showIfError(root, confirm, context -> {
                // The optional after action runs on every result, before the check for failed
                // bills.
                UsAsync.executeRest(context, callback, results -> {
                    if(after != null) {
                        after.apply(context, results);
                    }

                    // The dialog opens only when at least one bill has YN_APPLY false; if every
                    // bill was applied, only the after action has run.
                    if(results.contains(result -> !result.INFO.YN_APPLY)) {
                        // When isFoot is false, a bill list sits above a remark list that shows
                        // the products of the selected bill. When isFoot is true, a single bill
                        // list is built on root instead of the callback context.
                        if(!isFoot) {
                            UsDlgListView.build(context, (dialog, listview) -> {
                                final UsListView remarkListview = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                                remarkListview.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)));

                                remarkListview.setAdapter(adapter -> adapter
                                        .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                        .addHeader(DefHeader.CD_PROD)
                                );

                                listview.setAdapter(adapter -> adapter
                                        .addHeader(DefHeader.DT_BILL, R.string.common_dt_work)
                                        .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.form_def_shop_return_regist_cd_bill))
                                        .addHeader(DefHeader.TP_PRODUCT, TextProperties.build().setReplace(new TextProperties.OnReplaceListener.YN_RFID(context)))
                                        .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                                        .setOnRowSelctedChangeListener((beforeRow, selectedRow) -> {
                                            // Cleared first, so selecting another bill replaces
                                            // the product rows instead of adding to them.
                                            remarkListview.clear();
                                            for (Ds_Product<Info_Remark> remarks : ((Bill<Info_TransProducts<Ds_Product<Info_Remark>>>) selectedRow.getTag()).INFO.PRODUCTS) {
                                                Row row = remarkListview.newRow();
                                                row.cell(DefHeader.DS_REMARK).setText(remarks.INFO.DS_REMARK);
                                                row.cell(DefHeader.CD_PROD).setText(remarks.DS_PRODUCT);
                                            }
                                            remarkListview.notifyDataSetChanged();
                                        })
                                        .isSelectRow(true)
                                );

                                for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : results) {
                                    Row row = listview.newRow();
                                    row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                                    row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                                    row.cell(DefHeader.TP_PRODUCT).setText(bill.YN_RFID);
                                    row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK);

                                    // The tag holds the bill, so the selection listener can cast
                                    // it back and read its products.
                                    row.setTag(bill);

                                    // Applied bills are marked as successes and the rest as
                                    // errors, so a mixed result is visible at a glance.
                                    if (bill.INFO.YN_APPLY) {
                                        row.setSuccessBackgroundColor();
                                    } else {
                                        row.setErrorBackgroundColor();
                                    }
                                }
                                listview.notifyDataSetChanged();

                            }).setTitle(R.string.dlg_title_trans_result)
                                    .removeNegativeButton()
                                    .show();
                        } else {
                            UsDlgListView.build(root, (dialog, listview) -> {
                                listview.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_work)
                                        .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.form_def_shop_return_regist_cd_bill).setGravity(Gravity.CENTER))
                                        .addHeader(DefHeader.TP_PRODUCT, TextProperties.build().setReplace(new TextProperties.OnReplaceListener.YN_RFID(context)))
                                        .addHeader(DefHeader.DS_TRANS)
                                );

                                for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : results) {
                                    Row row = listview.newRow();
                                    row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                                    row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                                    row.cell(DefHeader.TP_PRODUCT).setText(bill.YN_RFID);
                                    // Each line break is doubled, for example "a\nb" becomes
                                    // "a\n\nb", to space out multi-line remarks in this
                                    // single-list layout.
                                    row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK.replaceAll("\n", "\n\n"));

                                    row.setTag(bill);

                                    if (bill.INFO.YN_APPLY) {
                                        row.setSuccessBackgroundColor();
                                    } else {
                                        row.setErrorBackgroundColor();
                                    }
                                }
                                listview.notifyDataSetChanged();

                            }).setTitle(R.string.dlg_title_trans_result)
                                    .removeNegativeButton()
                                    .show();
                        }
                    }
                });
                return true;
            });
        });
        return button;
    }

    public Button setBottomButtonToClear(Function.P0<Boolean> confirm) {
        return setBottomButtonToClear(confirm, null);
    }

    public Button setBottomButtonToClear(Function.P0<Boolean> confirm, Action.P0 afterClear) {
        final Button button = setBottomButton(R.string.btn_clear, v -> {
            // When confirm returns true, the reset and afterClear wait for the user's
            // confirmation. A null or false confirm resets at once and then runs
            // afterClear.
            if(confirm != null && confirm.apply()) {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                    // The reset is done by onCustomerDepartChanged, not by clear(), so subclasses
                    // put their clear logic in that hook.
                    onCustomerDepartChanged();
                    if(afterClear != null)
                        afterClear.apply();
                })
                        .setMsg(R.string.msg_confirm_clear)
                        .setNegativeButton()
                        .show();
            } else {
                onCustomerDepartChanged();

                if(afterClear != null)
                    afterClear.apply();
            }
        });
        return button;
    }

    public Button setBottomButtonToClose(Collection collection) {
        final Button button = setBottomButton(R.string.btn_close, v -> {
            // The collection and the listener, null here, are passed to
            // DefStaticDlg.showConfirmClose, which decides how closing is confirmed.
            DefStaticDlg.showConfirmClose(root, collection, null);
        });
        return button;
    }

    public Button setBottomButtonToClose(Collection collection, DefStaticDlg.OnSave listener) {
        final Button button = setBottomButton(R.string.btn_close, v -> {
            DefStaticDlg.showConfirmClose(root, collection, listener);
        });
        return button;
    }

    public void clearBottomBtnAll() {
        // Buttons created with an id are removed as well, so a later setBtnTitle with that id
        // builds a new button.
        mBottomButtonLayout.removeAllViews();
    }

    public void setScannerStatusView(View v) {
        mStatusView = v;
    }

    private void isScannerReading(boolean isReading) {
        // Custom count views get isReading directly. Any other view uses its selected state, which
        // onScannerStartStop reads to choose between start and stop.
        if (mStatusView != null) {
            if (mStatusView instanceof UsCountView) ((UsCountView) mStatusView).isReading(isReading);
            else if (mStatusView instanceof UsCountView2) ((UsCountView2) mStatusView).isReading(isReading);
            else if (mStatusView instanceof UsCountTextView) ((UsCountTextView) mStatusView).isReading(isReading);
            else mStatusView.setSelected(isReading);
        }
    }

    @Override
    public void onInitialize() {
        // After a connection, it resets the indicator and calls initializeScanner(true) so the
        // subclass configures the connected scanner.
        isScannerReading(false);
        initializeScanner(true);
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onScannerClear() {
    }

    @Override
    public void onScannerConnect(Context context, boolean connected) {
        if (connected) {
            UsToast.show(context, R.string.msg_scan_connected);
            // On connect, it applies the custom settings, stores the connection time in
            // preferences, resets the shared read counter and then runs onInitialize. On failure,
            // it only increments the stored count of failed connections.
            ScannerHelper.applyCustomSettings();
            DefPref.START_READER_CONNECTION_TIME.set(new SimpleDateFormat("yyyy년 MM년 dd일 HH시mm분ss초").format(new Date()));
            DefSetting.TOTAL_READ_TIMES = 0;
            onInitialize();
        } else {
            UsToast.show(context, R.string.msg_scan_conn_failed);
            DefPref.FAIL_CONNECTION_TIMES.set(DefPref.FAIL_CONNECTION_TIMES.get() + 1);
        }
    }

    @Override
    public void onScannerStart() {
        isScannerReading(true);
    }

    @Override
    public void onScannerStop() {
        isScannerReading(false);
    }

    @Override
    public void onScannerLost() {
        // The indicator is always cleared, but the toast needs root and is skipped while it is
        // null.
        isScannerReading(false);

        if (root != null)
            UsToast.show(root, R.string.msg_scan_disconnected);
    }

    @Override
    public void onScannerWrite(boolean success, String result) {

    }

    @Override
    public void onScannerMode(MODE mode) {

    }

    @Override
    public void onScannerBarcode(String barcode) {

    }

    public void onScannerStartStop(View v) {
        // Expects v's selected state to mean "reading", which isScannerReading keeps up to date
        // when v is the registered plain status view: a selected view stops the scanner, otherwise
        // it starts.
        if (v.isSelected()) {
            ScannerHelper.Stop();
        } else {
            ScannerHelper.Start();
        }
    }
}

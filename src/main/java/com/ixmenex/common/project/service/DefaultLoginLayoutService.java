/*
 * Drives the login screen: it hides the shop and brand controls, restores a saved ID and, when
 * auto-login was saved, signs in at once. The login method checks permissions, network and input,
 * then fetches a LoginResponse in the background through the subclass's getLoginResponse and
 * copies the result into the static DefSetting fields and DefPref preferences. Master users and
 * customer types 1 and 9 go to the admin menu; everyone else gets a customer/department picked,
 * local databases prepared in a second background task, and then the subclass's main menu.
 * onCreated must run before login, since login reads the activity and checkboxes it binds.
 */
package com.ixmenex.common.project.service;

import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixmenex.R;
import com.ixmenex.common.app.AdminMenuActivity;
import com.ixmenex.common.app.LoginActivity;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.model.CustomerDepart;
import com.ixmenex.common.model.Info;
import com.ixmenex.common.model.LoginRequest;
import com.ixmenex.common.model.LoginResponse;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.RfidCodeUtils;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Subclasses supply the server call and the main-menu target, and may override the empty hooks,
 * which run at fixed points of login.
 */
public abstract class DefaultLoginLayoutService<T extends Info> extends LoginLayoutService {
    /**
     * Set only in onCreated; login and every callback dereference it, so calling login before
     * onCreated fails.
     */
    private LoginActivity mActivity;
    private UsSpinner mSpinner1;
    private EditText mEtId;
    private EditText mEtPassword;

    private Button mBtnLogin;

    private CheckBox cbSaveId;
    private CheckBox cbAutoLogin;

    @Override
    public final void onCreated(LoginActivity activity) {
        mActivity = activity;
        mActivity.requestDefaultPermission();


        mActivity.findViewById(R.id.login_et_shop).setVisibility(View.GONE);
        mActivity.findViewById(R.id.login_btn_popupSearchShop).setVisibility(View.GONE);

        // The brand spinner is hidden here but still handed to onInitializeViews, so a subclass
        // can use or reshow it.
        mSpinner1 = (UsSpinner) activity.findViewById(R.id.login_sp_brand);
        mSpinner1.setVisibility(View.GONE);

        mEtId = (EditText) mActivity.findViewById(R.id.login_et_id);
        // AllCaps upper-cases typed characters, so the saved and sent ID is upper case unless set
        // in code.
        mEtId.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        mEtPassword = (EditText) mActivity.findViewById(R.id.login_et_password);

        mBtnLogin = (Button) mActivity.findViewById(R.id.login_btn_login);
        // The button trims both fields; the logo dialog below passes them untrimmed.
        mBtnLogin.setOnClickListener(v -> login(mEtId.getText().toString().trim(),
                mEtPassword.getText().toString().trim()));

        cbSaveId = (CheckBox) mActivity.findViewById(R.id.login_cb_saveId);
        // Auto-login is only selectable while save-ID is checked; the listener reads cbAutoLogin,
        // which is assigned before the setChecked call further down can fire it.
        cbSaveId.setOnCheckedChangeListener((buttonView, isChecked) ->
                cbAutoLogin.setEnabled(isChecked));

        cbAutoLogin = (CheckBox) mActivity.findViewById(R.id.login_cb_autoLogin);

        onInitializeViews(mSpinner1);

        // Restore order matters: saved ID first, then the saved password and an immediate login
        // only when auto-login was also saved.
        if (DefPref.CHECK_SAVE_ID.get()) {
            cbSaveId.setChecked(true);

            String id = DefPref.LAST_LOGIN_ID.get();
            mEtId.setText(id);

            if (DefPref.CHECK_AUTO_LOGIN.get()) {
                cbAutoLogin.setChecked(true);

                String password = DefPref.LAST_LOGIN_PS.get();
                mEtPassword.setText(password);
                login(id, password);
            }
        } else {
            cbAutoLogin.setEnabled(false);
        }

        // 로고를 5초간 누르고 있으면 CD_DEPART / TP_CUSTOMER 입력 창 표시
        mActivity.findViewById(R.id.login_sub_logo).setOnTouchListener(new View.OnTouchListener() {
            // One handler and runnable per logo view, so a new press re-posts the same runnable
            // and a release removes it.
            Handler handler = new Handler();
            Runnable run = () -> {
                LinearLayout linearLayout = new LinearLayout(mActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                UsEditText usEditTextCdDepart = new UsEditText(mActivity);
                usEditTextCdDepart.setTitleWeight(0.3f);
                usEditTextCdDepart.setTitle("CD_DEPART");
                usEditTextCdDepart.setAllCaps(true);
                UsEditText usEditTextTpCus = new UsEditText(mActivity);
                usEditTextTpCus.setTitleWeight(0.3f);
                usEditTextTpCus.setTitle("TP_CUSTOMER");
                usEditTextTpCus.setInputType(InputType.TYPE_CLASS_NUMBER);
                linearLayout.addView(usEditTextCdDepart);
                linearLayout.addView(usEditTextTpCus);
                UsDlgSimple.build(mActivity, new AbstListenDialog.OnListenDialogListener() {
                    @Override
                    public void onPositiveBtnClick() {
                        String cd_depart = usEditTextCdDepart.getText().toString();
                        String tp_customer = usEditTextTpCus.getText().toString();
                        // Checks run in order (department code, customer type, ID, password) and
                        // the first empty one stops with a toast; ID and password must come from
                        // the main form fields.
                        if (cd_depart.length() == 0) {
                            UsToast.show(mActivity, "CD_DEPART 코드를 입력해주세요.");
                            return;
                        }
                        if (tp_customer.length() == 0) {
                            UsToast.show(mActivity, "TP_CUSTOMER 코드를 입력해주세요.");
                            return;
                        }

                        String id = mEtId.getText().toString();
                        if (id.length() == 0) {
                            UsToast.show(mActivity, "임시 목적으로 사용할 사용자의 ID를 입력해주세요.");
                            mEtId.requestFocus();
                            return;
                        }

                        String password = mEtPassword.getText().toString();
                        if (password.length() == 0) {
                            UsToast.show(mActivity, "임시 목적으로 사용할 사용자의 비밀번호를 입력해주세요.");
                            mEtPassword.requestFocus();
                            return;
                        }

                        // These statics are consumed and nulled by login, so they apply to this
                        // one attempt only.
                        DefSetting.TEMP_CD_DEPART = cd_depart;
                        DefSetting.TEMP_TP_CUSTOMER = tp_customer;
                        login(id, password);
                    }
                }).setView(linearLayout).setNegativeButton().show();
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Example: pressing at 0 ms posts the dialog for 5000 ms; releasing at
                        // 3000 ms removes it, so nothing shows.
                        handler.postDelayed(run, 5000);
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(run);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(run);
                        break;
                }
                // Returning true consumes the down event, which keeps the later up and cancel
                // events coming to this listener so the pending runnable can be removed.
                return true;
            }
        });
    }

    /**
     * Hook run once during onCreated, after views are bound and before saved values are restored.
     */
    protected void onInitializeViews(UsSpinner spinner) {
    }

    /**
     * Any early return below leaves the screen as it is; only a successful response moves on to
     * another activity.
     */
    public final void login(final String id, final String password) {
        // check permissions
        if (!mActivity.checkSelfDefaultPermissions()) {
            UsDlgSimple.build(mActivity, new AbstListenDialog.OnListenDialogListener() {
                @Override
                public void onPositiveBtnClick() {
                    mActivity.requestDefaultPermission();
                }
            }).setMsg(R.string.msg_need_permission).show();
            return;
        }

        // check network
        if (!DefCommon.isNetworkConnected(mActivity)) {
            UsDlgSimple.build(mActivity).setMsg(R.string.msg_network_isnt_connected).show();
            return;
        }

        // The one-shot TEMP values are copied to locals and nulled here, before input checks, so a
        // login rejected below also discards them.
        DefSetting.clear();
        // 로고 5초 입력값(TEMP_*)은 이번 로그인에만 쓴다
        final String tempTpCustomer = DefSetting.TEMP_TP_CUSTOMER, tempCdDepart = DefSetting.TEMP_CD_DEPART;
        DefSetting.TEMP_TP_CUSTOMER = DefSetting.TEMP_CD_DEPART = null;

        onBeforLogin();

        Integer resId = null;
        // Built-in checks come first; the subclass validation runs only when ID and password are
        // both non-empty, and any non-null string resource aborts with a dialog.
        if (id.length() < 1) {
            resId = R.string.msg_req_id;
        } else if (password.length() < 1) {
            resId = R.string.msg_req_password;
        }

        if (resId == null) {
            resId = checkAndGetLoginRequestValidateStrRes();
        }

        if (resId != null) {
            UsDlgSimple.build(mActivity).setMsg(resId).show();
            return;
        }

        UsAsync.execute(mActivity, new UsAsync.OnExecuteCallback<LoginResponse<T>>() {
            @Override
            public LoginResponse<T> doInBackground() throws IOException, UsRetrofit.ResponseException {
                LoginRequest req = new LoginRequest();
                req.CD_USER = id;
                req.DS_PASSWORD = password;
                // Runs on the background thread, so getLoginResponse may block on the network.
                Response<LoginResponse<T>> res = getLoginResponse(req);
                if (res.isSuccessful()) {
                    return res.body();
                }

                // A failed HTTP response shows the server's error body on the UI thread and
                // returns null, which onPostExecute then ignores.
                final String errorMsg = res.errorBody().string();
                mActivity.runOnUiThread(() -> UsDlgSimple.build(mActivity).setMsg(errorMsg).show());
                return null;
            }

            @Override
            protected void onPostExecute(final LoginResponse<T> res) {
                if (res != null) {
                    // Non-master users with no assigned customer/department cannot continue;
                    // master users skip this check.
                    if (!res.YN_MASTER && res.ASSIGNED_CUSTOMER_DEPARTS.size() == 0) {
                        UsToast.show(mActivity, R.string.msg_no_brand_at_login);
                        return;
                    }

                    DefSetting.IS_ADMIN = res.YN_MASTER;
                    DefSetting.EQUIP_NUM = res.DS_MACHINE;
                    // 로고 5초 입력값(TEMP_*)이 있으면 그 고객사 구분/부서로 시작
                    DefSetting.TP_CUSTOMER = StringUtils.isBlank(tempTpCustomer) ? res.TP_CUSTOMER : tempTpCustomer;


                    DefSetting.CD_USER = id;
                    DefSetting.DS_USER = res.DS_USER;
                    DefSetting.ASSIGNED_CUSTOMER_DEPARTS = res.ASSIGNED_CUSTOMER_DEPARTS;
                    DefSetting.DM_SERVERTIME = res.DM_SERVERTIME;

                    // pref
                    DefPref.LAST_LOGIN_ID.set(id);
                    // The password is stored only when both boxes are checked; otherwise an empty
                    // string overwrites any earlier one.
                    DefPref.LAST_LOGIN_PS.set(cbSaveId.isChecked() && cbAutoLogin.isChecked() ? password : "");
                    DefPref.CHECK_SAVE_ID.set(cbSaveId.isChecked());
                    DefPref.CHECK_AUTO_LOGIN.set(cbAutoLogin.isChecked());

                    // This branch tests the server's TP_CUSTOMER, not the dialog override stored
                    // above, and skips department selection, onLoginSuccess and database setup.
                    if (res.YN_MASTER || res.TP_CUSTOMER.equals("1")
                            || res.TP_CUSTOMER.equals("9")) {
                        // 관리자 혹은 TP_CUSTOMER 1, 9 는 관리자 메뉴 화면
                        DefSetting.TP_ACCESS = "464E4B52";
                        DefSetting.TP_KILL = "464E4B52";
                        onFinishAndNextMainMenuActivity(res);
                        DefCommon.finishAndNextActivity(mActivity, AdminMenuActivity.class);
                        return;
                    }

                    CustomerDepart findCustomerDepart = null;
                    if (DefPref.LAST_LOGIN_CUSTOMER_DEPART.exist()) {
                        // 가장 최근 접근한 브랜드로 시작
                        final CustomerDepart cdl = DefPref.LAST_LOGIN_CUSTOMER_DEPART.get();
                        // Looks for the assigned entry matching both the saved customer and
                        // department codes; if the lookup yields null, the block below falls back.
                        findCustomerDepart = DefSetting.ASSIGNED_CUSTOMER_DEPARTS
                                .get(cdp -> cdp.CD_CUSTOMER.equals(cdl.CD_CUSTOMER)
                                        && cdp.CD_DEPART.equals(cdl.CD_DEPART));
                    }

                    if (findCustomerDepart == null) {
                        // 최근 접근한 브랜드 이력이 없으면 처음 내려온 값으로 시작
                        findCustomerDepart = DefSetting.ASSIGNED_CUSTOMER_DEPARTS.get(0);
                        DefPref.LAST_LOGIN_CUSTOMER_DEPART.set(findCustomerDepart);
                    }

                    // Only the department code takes the dialog override; its name and the
                    // customer fields still come from the chosen entry.
                    DefSetting.CD_DEPART = StringUtils.isBlank(tempCdDepart) ? findCustomerDepart.CD_DEPART : tempCdDepart;
                    DefSetting.DS_DEPART = findCustomerDepart.DS_DEPART;
                    DefSetting.CD_CUSTOMER = findCustomerDepart.CD_CUSTOMER;
                    DefSetting.DS_CUSTOMER = findCustomerDepart.DS_CUSTOMER;


                    // Reader connection times and counters start from empty and zero on each
                    // successful non-admin login.
                    DefPref.START_READER_CONNECTION_TIME.set("");
                    DefPref.END_READER_CONNECTION_TIME.set("");
                    DefPref.TRY_CONNECTION_TIMES.set(0);
                    DefPref.FAIL_CONNECTION_TIMES.set(0);
                    DefPref.DISCONNECT_TIMES.set(0);

                    // Called on the UI thread before the database task starts, so local databases
                    // may not be ready inside this hook.
                    onLoginSuccess(res);

                    UsAsync.execute(mActivity, new UsAsync.OnExecuteCallback<Boolean>() {
                        @Override
                        public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                            UsSQLiteHelper dbHelper1;
                            // master.db and info.db are downloaded when missing and initialized
                            // when present; RfidCodeUtils is initialized only when a master.db
                            // helper is registered.
                            if ((dbHelper1 = ProjectManager.dbHelper().findDbByDbName("master.db")) != null) {
                                if (!dbHelper1.exist()) {
                                    dbHelper1.downlaod(DefRest.DEF_USUNG_COMMON.getMasterDb());
                                } else {
                                    dbHelper1.initialize();
                                }

                                RfidCodeUtils.initialize();
                            }

                            UsSQLiteHelper dbHelper2;
                            if ((dbHelper2 = ProjectManager.dbHelper().findDbByDbName("info.db")) != null) {
                                if (!dbHelper2.exist()) {
                                    dbHelper2.downlaod(DefRest.DEF_USUNG_COMMON.getInfoDb());
                                } else {
                                    dbHelper2.initialize();
                                }
                            }

                            UsSQLiteHelper dbHelper3;
                            // stylies.db is never downloaded here, only initialized if it already
                            // exists.
                            if ((dbHelper3 = ProjectManager.dbHelper().findDbByDbName("stylies.db")) != null) {
                                if (dbHelper3.exist()) {
                                    dbHelper3.initialize();
                                }
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            // Navigation waits for the database task so the main menu opens with
                            // the local databases prepared.
                            onFinishAndNextMainMenuActivity(res);
                            DefCommon.finishAndNextMainMenuActivity(mActivity, getAbstMain(res));
                        }
                    });
                }
            }
        });
    }

    /**
     * 로그인 요청 전 호출
     */
    protected void onBeforLogin() {
    }

    /**
     * Returns a string resource id to block login with that message, or null to allow it.
     */
    protected Integer checkAndGetLoginRequestValidateStrRes() {
        return null;
    }

    /**
     * Called from the background task, never on the UI thread.
     */
    protected abstract Response<LoginResponse<T>> getLoginResponse(LoginRequest req) throws IOException;

    /**
     * Called on both success paths just before the activity is finished and replaced.
     */
    protected void onFinishAndNextMainMenuActivity(LoginResponse res) {
    }

    protected void onLoginSuccess(LoginResponse<T> res) {
    }

    /**
     * Supplies the main menu passed to finishAndNextMainMenuActivity after database setup.
     */
    protected abstract AbstMain getAbstMain(LoginResponse<T> res);
}

/*
 * Configures the application at startup: init() fills one ProjectManagerBuilder chain with
 * anonymous implementations and then calls create(). Those implementations cover the version
 * check, login and menu routing, the admin menu layout, update and date checks, scanner defaults,
 * product display, the transfer-history popup and the local databases. Several callbacks read
 * static DefSetting fields such as TP_CUSTOMER, CD_USER, CD_DEPART and DM_SERVERTIME, while login
 * writes ONLINE_MALL, TP_ACCESS and TP_KILL. The popup listener keeps its input views in instance
 * fields, so its search, scan and reset callbacks can reach the views that onAdditionalDlgListView
 * builds.
 */
package com.ixmenex.fnf.app;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstApp;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.DefSub;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.dialog.AbstDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Cmn_Trans;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.LoginRequest;
import com.ixmenex.common.model.LoginResponse;
import com.ixmenex.common.project.ProjectManagerBuilder;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.project.db.DefaultSQLiteHelper;
import com.ixmenex.common.project.db.LocalWorkSQLiteHelper;
import com.ixmenex.common.project.listener.OnProjectListener;
import com.ixmenex.common.project.listener.OnScannerSettingListener;
import com.ixmenex.common.project.listener.OnUpdateListener;
import com.ixmenex.common.project.service.DefaultAdminLayoutService;
import com.ixmenex.common.project.service.DefaultIntroLayoutService;
import com.ixmenex.common.project.service.DefaultLoginLayoutService;
import com.ixmenex.common.scanner.EQUIPMENT;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.connection.AbstScanner;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.scanner.option.Power;
import com.ixmenex.common.scanner.option.ScannerSetting;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.CodeOption;
import com.ixmenex.common.utils.code.DefBarcodeSpec;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.app.menu.Main;
import com.ixmenex.fnf.app.menu.SubGroup;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.scanner.FormScannerOption;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.Setting;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.OnlineMall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Application subclass whose one override, init(), registers all project-specific behavior with
 * the shared framework.
 */
public class UsApp extends AbstApp {

    /**
     * Builds the whole configuration as a single builder chain: each setter returns the builder so
     * the calls can be chained, and create() ends the chain.
     */
    @Override
    protected void init() {
        // Passing this gives the builder the application instance, and the database helpers at the
        // end of the chain reuse it as their context.
        new ProjectManagerBuilder(this)
                // 애플리케이션 오류로깅 설정
                .setExceptionReportUrl("https://rfid.example/base/reportError")
                // 인트로 기능 설정
                .setIntroLayoutService(new DefaultIntroLayoutService() {
                    // 버전체크 API
                    @Override
                    public Response getVersionCheckResponse() throws IOException {
                        // execute() is the synchronous Retrofit call, so this blocks until the
                        // server answers and must run off the UI thread; the raw Response is
                        // handed back for the framework to inspect.
                        return DefRest.DEF_USUNG_COMMON.common_version().execute();
                    }
                })
                // 로그인 기능 설정
                .setLoginLayoutService(new DefaultLoginLayoutService<OnlineMall>() {
                    @Override
                    protected void onBeforLogin() {
                        // Clears the app's Setting before every login attempt, so values from an
                        // earlier session cannot carry into the new one.
                        Setting.clear();
                    }

                    // 로그인 성공 이후 연결될 메뉴 반환
                    @Override
                    protected AbstMain getAbstMain(LoginResponse<OnlineMall> response) {
                        // The checks run in priority order. An account with both YN_ONLINESHOP and
                        // YN_PERMANENT set gets DIRECT_SHOP, and a null INFO falls through to the
                        // plain SHOP menu. Only the online-shop branch stores INFO in
                        // DefSetting.ONLINE_MALL; the other branches leave that field as it was.
                        if (response.INFO != null && response.INFO.YN_ONLINESHOP)
                        {
                            DefSetting.ONLINE_MALL = response.INFO;
                            return Main.DIRECT_SHOP;
                        }
                        else if (response.INFO != null && response.INFO.YN_PERMANENT) {
                            return Main.SHOP_PERMANENT;
                        } else {
                            return Main.SHOP;
                        }
                    }

                    // 로그인 API
                    @Override
                    protected Response<LoginResponse<OnlineMall>> getLoginResponse(LoginRequest request) throws IOException {
                        // Synchronous login request; an IOException from the network propagates
                        // out to the framework's login flow.
                        return Rest.USUNG_COMMON.auth_login(request).execute();
                    }

                    @Override
                    protected void onLoginSuccess(LoginResponse<OnlineMall> response) {
                        // Every successful login stores the same fixed hex string in both
                        // TP_ACCESS and TP_KILL, replacing whatever an earlier login left there.
                        DefSetting.TP_ACCESS = "464E4B52";
                        DefSetting.TP_KILL = "464E4B52";
                    }
                })
                // 관리자메뉴 기능 설정
                .setAdminLayoutService(new DefaultAdminLayoutService() {

                    // 메인메뉴 설정 (메뉴 전체리스트. 버튼속성과 서브메뉴 리스트 설정)
                    @Override
                    protected void setMainMenu(MenuInitializer initializer) {
                        boolean shop = DefSetting.TP_CUSTOMER.equals("9");
                        // 판매직 메뉴 구성
                        if (DefSetting.TP_CUSTOMER.equals("9")) {
                            // The two trailing strings are passed through as given; this entry
                            // reuses the shop button label.
                            initializer.add(Main.SHOP_STOCK, R.string.menu_btn_shop, "9", "SHOP");
                        }
                        // 일반 창고 직원 메뉴 구성
                        else {
                            initializer.add(Main.LABEL, R.string.menu_btn_label, "4", "LABEL");

                            // The edits below go into the group list returned by Main.FACTORY
                            // itself, so the contains check keeps a repeated call of setMainMenu
                            // from adding CMN_WORK_CHECK a second time.
                            AbstMain factory = Main.FACTORY;

                            for (AbstSubGroup group : factory.getGroups()) {
                                // Only the first group titled subgroup_title_shp_system is
                                // touched; break ends the scan there, whether or not an add was
                                // needed.
                                if (group.getTitleRes() == R.string.subgroup_title_shp_system) {
                                    if (!group.getSubs().contains(DefSub.CMN_WORK_CHECK)) {
                                        group.getSubs().add(DefSub.CMN_WORK_CHECK);
                                    }
                                    break;
                                }
                            }

                            // FACTORY and FACTORY_CHN are registered with the same pair
                            // "3"/"FACT", just as SHOP and CS both use "1"; the values are
                            // forwarded unchanged.
                            initializer.add(factory, R.string.menu_btn_fact, "3", "FACT");
                            initializer.add(Main.FACTORY_CHN, R.string.menu_btn_fact_china, "3", "FACT");

                            AbstMain wms = Main.WMS;
                            try{
                                wms.getGroups().remove(SubGroup.CMN_KILL_TAG); // Main.WMS is shared: an earlier setup's insertion goes first
                                // Only the two listed user codes get CMN_KILL_TAG, and a null
                                // CD_USER matches neither. The tag goes just before the last
                                // group, so groups [A, B, C] become [A, B, CMN_KILL_TAG, C]. With
                                // an empty group list the index is -1, add throws
                                // IndexOutOfBoundsException, and the catch lets the menu register
                                // without the tag.
                                if(StringUtils.equalsAny(DefSetting.CD_USER, "ADMIN", "JJKJMS")){
                                    wms.getGroups().add(wms.getGroups().size() - 1, SubGroup.CMN_KILL_TAG);
                                }
                            }catch (IndexOutOfBoundsException ignored){}
                            // Registered after the edit, so the initializer receives the group
                            // list in its current state.
                            initializer.add(wms, R.string.menu_btn_wms, "2", "WMS");
                            initializer.add(Main.SHOP, R.string.menu_btn_shop, "1", "SHOP");
                            initializer.add(Main.DFSHOP, R.string.menu_btn_dutyfreeshop, "6", "DFSHOP");
                            initializer.add(Main.CS, R.string.menu_btn_cs, "1", "CS");
                        }
                    }
                })
                // 프로젝트 부가 설정 (메시지창 설정, 추가 정보 설정 등)
                .setOnProjectListener(new OnProjectListener() {
                    // Offers the update in a simple dialog; only the positive and negative buttons
                    // react, and the positive label is replaced by the update string.
                    @Override
                    @SuppressWarnings("ConstantConditions")
                    public void onNeedUpdate(Context context, UsRetrofit.NeedUpdateException e, final OnUpdateListener onUpdateListener) {
                        UsDlgSimple.build(context, new AbstDialog.OnDialogListener() {
                                    @Override
                                    public void onPositiveBtnClick() {
                                        // The cast requires the dialog's context to be an
                                        // Activity; the download address comes from the
                                        // NeedUpdateException that triggered the prompt.
                                        DefCommon.updateAPK((Activity) context, e.getUpdateUrl());
                                    }

                                    @Override
                                    public void onNegativeBtnClick() {
                                        // Declining is reported only when a listener was supplied;
                                        // with none, this callback does nothing further.
                                        if (onUpdateListener != null) {
                                            onUpdateListener.onUserCancel();
                                        }
                                    }
                                }).setMsg(R.string.msg_update)
                                .setPositiveButtonListener(R.string.common_update)
                                .show();
                    }

                    // The result decides whether the menu change goes ahead. It is false after
                    // either notice dialog, and true on a matching date or after any exception.
                    @Override
                    public boolean confirmReplaceMenu(MenuActivity menuActivity, MenuType menuType) {
                        try {
                            // A blank or non-numeric server time stops the change with a notice
                            // telling the user to log in again.
                            if (StringUtils.isBlank(DefSetting.DM_SERVERTIME) || !TextUtils.isDigitsOnly(DefSetting.DM_SERVERTIME)) {
                                UsDlgSimple.build(menuActivity)
                                        .setTitle(R.string.text_notice)
                                        .setMsg("서버의 시간 정보를 확인할 수 없습니다.\n다시 로그인 해주세요.")
                                        .removeNegativeButton()
                                        .show();
                                return false;
                            }

                            String strServerDate = DefSetting.DM_SERVERTIME;
                            // Both dates become ints and are compared exactly, so the change
                            // passes only when the server value equals the device's yyyyMMdd date.
                            // A server value of another length never matches. A value above
                            // 2147483647, such as a twelve-digit yyyyMMddHHmm string, makes
                            // parseInt throw NumberFormatException, and the catch below handles
                            // it.
                            int int_serverDate = Integer.parseInt(strServerDate);
                            int int_pdaDate = Integer.parseInt(DefCommon.getTodayDate("yyyyMMdd"));
                            if(int_serverDate == int_pdaDate) return true;
                            // On a date mismatch the notice points the user to the device's
                            // network time settings, and the change is refused.
                            UsDlgSimple.build(menuActivity)
                                    .setTitle("PDA 네트워크 시간 설정이 올바르지 않습니다.")
                                    .setMsg("[설정]-[날짜 및 시간]-네트워크 시간 사용 및 인터넷 시간대 사용 여부를 확인해주세요.\n시간대 변경 이후에도 동일한 오류 발생 시 앱을 재실행해주세요.")
                                    .removeNegativeButton()
                                    .show();
                            return false;
                        } catch (Exception e) {
                            // Errors produce only a toast, worded differently for a number format
                            // failure; the method then falls through to return true, so the menu
                            // change still proceeds.
                            if (e instanceof NumberFormatException) {
                                UsToast.show(menuActivity, "시스템 시간 확인 중 오류가 발생했습니다.");
                            } else {
                                UsToast.show(menuActivity, "시스템 시간 확인 중 알 수 없는 오류가 발생했습니다.");
                            }
                        }
                        return true;
                    }

                    // Fixed answers: initReadingResource always returns false, and checkOldDatas,
                    // onExceptionLogging and setBrandLogo have empty bodies.
                    @Override
                    public boolean initReadingResource(Context context) {
                        return false;
                    }

                    @Override
                    public void checkOldDatas(Context context) { }

                    @Override
                    public void onExceptionLogging(Exception e) {

                    }

                    @Override
                    public void setBrandLogo(Context context, ImageView ivBrand) {
                    }
                })

                // 임베디드 RFID+Barcode 리더기 설정
                .setOnScannerSettingListener(new OnScannerSettingListener() {
                    // 스캔된 데이터로부터 바코드규약 판별
                    @Override
                    public boolean discernDefBarcodeSpec(DefBarcodeSpec defBarcodeSpec, String scannedData) {
                        // Only the PRODUCT spec is really tested, through UsCommon.is88Barcode;
                        // every other spec falls through to true and accepts any scanned data.
                        switch (defBarcodeSpec) {
                            case PRODUCT:
                                return UsCommon.is88Barcode(scannedData);
                        }
                        return true;
                    }

                    @Override
                    public List<CodeOption> getCodeOptionList() {
                        // A new empty list is returned on each call, so no code options are
                        // offered and callers can modify the result without affecting later calls.
                        return new ArrayList<>();
                    }

                    // 부서코드 기준 기본 EPC 필터
                    @Override
                    public AbstScanner.Filter getDefaultFilter() {
                        // CD_DEPART must be non-null. For department "V" an EPC passes if it is
                        // exactly 24 characters long, which short-circuits before substring, or if
                        // the two hex digits at index 27-28 decode to "V". Any other department
                        // decodes the four hex digits at index 27-30 and trims the text before
                        // comparing. EPCs that reach substring must be at least 29 or 31
                        // characters long respectively.
                        if(DefSetting.CD_DEPART.equals("V")) {
                            return defaultEPC -> defaultEPC.length() == 24 ||
                                        StringUtils.equals(DefCommon.hexToString(defaultEPC.substring(27, 29)), DefSetting.CD_DEPART);
                        } else {
                            return defaultEPC -> StringUtils.equals(DefCommon.hexToString(defaultEPC.substring(27, 31)).trim(), DefSetting.CD_DEPART);
                        }
                    }

                    // 사용할 바코드스캐너 모듈 설정
                    @Override
                    public EQUIPMENT[] useScanner() {
                        // Only these two built-in scanner types are offered to the framework.
                        return new EQUIPMENT[]{EQUIPMENT.BLUEBIRD, EQUIPMENT.C72};
                    }

                    // 외부 스캐너 설정 관리 설정 (스캐너 설정 문항 구성 및 적용 값 결정)
                    @Override
                    public Class<? extends AbstFormScannerOption> getAbstFormScannerOptionImpl() {
                        return FormScannerOption.class;
                    }

                    // 스캐너 권장 설정 적용
                    @Override
                    public void onDefaultSetting(final AbstScanner itScanner, final ScannerSetting itScannerOption) {
                        // Every option gets power VALUE_30 except two: the rfiduid-encode option
                        // gets VALUE_05 and the shop_label_response option gets VALUE_08. The
                        // continue statements skip the default, so each option is set exactly
                        // once.
                        for (FormScannerOption option : FormScannerOption.values()) {
                            if (option.titleRes() == R.string.submenu_title_cmn_rfiduid_encode) {
                                itScannerOption.setPower(option, Power.VALUE_05);
                                continue;
                            }else if(option.titleRes == R.string.shop_label_response){
                                itScannerOption.setPower(option, Power.VALUE_08);
                                continue;
                            }
                            itScannerOption.setPower(option, Power.VALUE_30);
                        }
                    }

                    // Product 클래스 객체 필드에 대한 화면 표시 방법을 구성한다.
                    @Override
                    public String displayProduct(Product.Field field, Product item) {
                        // Worked example with style A, color B, size C and degree 1: STYLE gives
                        // A, STYLE_COLOR gives A-B, PRODUCT_CODE gives A-B-C, STYLE_DEGREE gives
                        // A(1) and STYLE_DEGREE_COLOR gives A-B(1). A null degree drops the degree
                        // part entirely, and any field not listed returns null.
                        switch (field) {
                            case STYLE: {
                                return item.style;
                            }
                            case STYLE_COLOR: {
                                return item.style + "-" + item.color;
                            }
                            case PRODUCT_CODE: {
                                return item.style + "-" + item.color + "-" + item.size;
                            }
                            case STYLE_DEGREE : {
                                return item.style + (item.degree != null ? "(" + item.degree + ")" : "");
                            }
                            case STYLE_DEGREE_COLOR : {
                                return item.style + "-" + item.color + (item.degree != null ? "(" + item.degree + ")" : "");
                            }
                            case PRODUCT_DEGREE_CODE: {
                                // The degree format depends on TP_CUSTOMER. For "3" the degree is
                                // joined with a dash (A-B-C-1), and a blank degree adds nothing.
                                // For other types it is bracketed (A-B-C(1)), and a blank degree
                                // still adds brackets, giving A-B-C().
                                return item.style + "-" + item.color + "-" + item.size + (item.degree != null ? (StringUtils.equalsAny(DefSetting.TP_CUSTOMER, "3") ? (StringUtils.isBlank(item.degree) ? "" : "-" + item.degree) : "(" + item.degree + ")") : "");
                            }
                        }
                        return null;
                    }

                    // onPassRfidUtilsInitialize always answers true, and both onScanerSearch
                    // overloads always return null, whatever the input.
                    @Override
                    public boolean onPassRfidUtilsInitialize() {
                        return true;
                    }


                    @Override
                    public Object onScanerSearch(AbstScanner itScanner, String keyCode) {
                        return null;
                    }


                    @Override
                    public Object onScanerSearch(AbstScanner itScanner, String epc, String companyId, String tagSource) throws DefConst.MappingListNotFoundException {
                        return null;
                    }



                    // 스캔된 바코드를 상품 정보로 변환
                    @Override
                    public JsonObject onConvertBarcodeToProduct(String data) {
                        // Barcode-to-product conversion is handed entirely to
                        // ProductUtil.convertBarcode, and its JsonObject is returned as is.
                        return ProductUtil.convertBarcode(data);
                    }
                })
                .addDefaultFormListener(new Form_Def_Cmn_Trans.FormListener() {

                    // Views used by the search, scan and reset callbacks. One listener instance
                    // holds them, so building a new popup replaces the previous references.
                    // Callbacks that dereference a field without a null check rely on that view
                    // having been set first.
                    UsEditText etStyleCode;
                    UsEditText etTotalBill;
                    UsEditText etBoxnum;
                    UsEditText etInvoice;
                    UsSpinner spnType;
                    // Horizontal row added to the popup; it holds the total counter and, for one
                    // business, the type spinner.
                    LinearLayout linearLayout;

                    // 팝업 위에 부가 컴포넌트 별 이벤트 처리
                    @Override
                    public void onAdditionalDlgListView(Context context, UsListView usListView,
                                                        UsDlgListView usDlgListView, UsDateView usDateView, final Form_Def_Cmn_Trans.TransPopupListener listener) {
                        // 건수 표시용 UI
                        etTotalBill = new UsEditText(context);
                        etTotalBill.setTitle(R.string.common_total_bill);
                        etTotalBill.setTitleWeight(0.4f);
                        etTotalBill.setStyle(0);
                        // Editing and the side button are off, because the value is only written
                        // by onDlgComponentChangeNotify and onTransTypeChanged.
                        etTotalBill.setEditEnable(false);
                        etTotalBill.useSideButton(false);
                        // Zero width with weight 1 lets the row split its width evenly with the
                        // spinner, which uses the same parameters.
                        etTotalBill.setLayoutParams(new LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        linearLayout = usDlgListView.addView(LinearLayout.class);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayout.addView(etTotalBill);
                        // 검색 요청 시 참조할 조건 컴포넌트 목록
                        UsList stateList = new UsList<>();

                        // 유형 설정
                        if(listener.mLocalWork.getBusinessName().equals("SHOP_SALE_REGIST")) {
                            // The type filter is built only when the local work's business name is
                            // SHOP_SALE_REGIST; it offers the codes ALL, 1 and 2 and starts on
                            // ALL.
                            spnType = new UsSpinner(context);
                            spnType.setTitle(R.string.common_type);
                            spnType.setDisplayType(1);
                            spnType.setListViewHeight(UsDlgListView.ListViewHeight.WRAP_CONTENT);
                            spnType.setSpinnerIconStyle(1);
                            spnType.add(new CDS("ALL", context.getString(R.string.common_all)));
                            spnType.add(new CDS("1", context.getString(R.string.common_sale)));
                            spnType.add(new CDS("2", context.getString(R.string.common_return)));
                            spnType.set(0);
                            spnType.setLayoutParams(new LinearLayout.LayoutParams(0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            // With the spinner beside it the counter gets half the row, so its
                            // title weight grows from 0.4 to 0.6.
                            etTotalBill.setTitleWeight(0.6f);
                            linearLayout.addView(spnType);
                        }

                        // 박스번호 입력 및 검색 버튼 처리
                        etBoxnum = usDlgListView.addView(UsEditText.class);
                        etBoxnum.setTitle(R.string.common_no_box);
                        etBoxnum.setAllCaps(true);
                        etBoxnum.useSideButton(true);
                        etBoxnum.setEditEnable(true);
                        etBoxnum.setOnButtonClickListener(v ->
                                listener.mLocalWork.onTransPopupSearchClicked(context, stateList, usListView, listener, () ->
                                    onDlgComponentChangeNotify(context, usListView, listener.YN_TRANS)));
                        // Filters are collected in the order date range, type spinner, box number.
                        // The click lambda holds the list object itself, so entries added after
                        // setOnButtonClickListener are still present when the button is pressed.
                        stateList.add(usDateView);
                        stateList.add(spnType);
                        stateList.add(etBoxnum);
                    }

                    // Clears the style filter and requests a redraw only when ALL is selected; a
                    // null selection, or one with a blank code or display, is ignored.
                    private void onSpinnerItemSelected(Form_Def_Cmn_Trans.TransPopupListener listener, CDS selectedCDS){
                        // 전체 선택시 화면 초기화
                        if(selectedCDS != null && !StringUtils.isAnyBlank(selectedCDS.getCode(), selectedCDS.getDisplay())){
                            if(selectedCDS.getCode().equals("ALL")){
                                etStyleCode.setText("");
                                listener.requestReDraw();
                            }
                        }
                    }
                    // With no filter at all (blank style, type ALL, blank box) it only redraws and
                    // skips the query. Otherwise it clears the list in onPreExecute, queries in
                    // doInBackground and builds rows in onPostExecute.
                    private void onStyleSearch(final Form_Def_Cmn_Trans.TransPopupListener listener, final Context context, final UsListView usListView, final UsDateView usDateView, View v) {
                        if (StringUtils.isBlank(etStyleCode.getText()) && spnType.getSelectedCDS() != null
                                && spnType.getSelectedCDS().getCode().equals("ALL")
                                && StringUtils.isBlank(etBoxnum.getText())) {
                            listener.requestReDraw();
                            return;
                        }

                        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                            JsonArray array;

                            @Override
                            protected void onPreExecute() {
                                usListView.clear();
                            }

                            @Override
                            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                // A missing spinner selection counts as ALL. The local query, used
                                // when YN_TRANS is false, replaces ALL and blank filters with "%",
                                // while the server query receives the raw text and type code.
                                String strType = spnType.getSelectedCDS() == null ? "ALL" : spnType.getSelectedCDS().getCode();
                                if (!listener.YN_TRANS) {
                                    array = StaticQueryService.FACT_PACKING_REGIST.getTransListWithStyleCodeBoxBarcode(
                                            usDateView.getFromDateText(), usDateView.getToDateText(), false,
                                            strType.equals("ALL") ? "%" : strType,
                                            StringUtils.isBlank(etStyleCode.getText()) ? "%" : etStyleCode.getText(),
                                            StringUtils.isBlank(etBoxnum.getText()) ? "%" : etBoxnum.getText()).execute();
                                } else {
                                    Response<JsonArray> response = Rest.USUNG_FACT.fact_packing_getTransListWithStyleCodeBoxBarcode(usDateView.getFromDateText(),
                                            usDateView.getToDateText(), strType, etStyleCode.getText(), etBoxnum.getText()).execute();
                                    // A failed response leaves array null, which the return below
                                    // treats as nothing found.
                                    if (response.isSuccessful()) {
                                        array = response.body();
                                    }
                                }
                                // True only for a non-empty result; null and empty both lead to
                                // the not-found toast.
                                return (array != null && array.size() > 0);
                            }

                            @Override
                            protected void onPostExecute(Boolean isFound) {
                                if (isFound != null && isFound) {
                                    Row row;
                                    // Each JSON element becomes one row. Some keys land under
                                    // differently named headers, such as DT_ENTER under DT_TARGET
                                    // and DS_STYLE under CD_PROD, and TEMP0 to TEMP6 receive the
                                    // remaining keys.
                                    for (JsonElement jsonElement : array) {
                                        row = usListView.newRow();
                                        row.cell(DefHeader.YN_TRANS).setText(jsonElement, "YN_TRANS");
                                        row.cell(DefHeader.DT_BILL).setText(jsonElement, "DT_BILL");
                                        row.cell(DefHeader.DT_TARGET).setText(jsonElement, "DT_ENTER");
                                        row.cell(DefHeader.CD_BILL).setText(jsonElement, "CD_BILL");
                                        row.cell(DefHeader.TP_ASSORT).setText(jsonElement, "TP_ASSORT");
                                        row.cell(DefHeader.QT).setText(jsonElement, "QTY");
                                        row.cell(DefHeader.CD_PROD).setText(jsonElement, "DS_STYLE");
                                        row.cell(DefHeader.DT_TRANS).setText(jsonElement, "DT_TRANS");
                                        row.cell(DefHeader.DS_TRANS).setText(jsonElement, "DS_TRANS");
                                        row.cell(DefHeader.TEMP0).setText(jsonElement, "CD_WAREHOUSE");
                                        row.cell(DefHeader.TEMP1).setText(jsonElement, "NO_ASN");
                                        row.cell(DefHeader.TEMP2).setText(jsonElement, "CD_ASSORT");
                                        row.cell(DefHeader.TEMP3).setText(jsonElement, "CD_STYLEDEGREE");
                                        row.cell(DefHeader.TEMP4).setText(jsonElement, "CD_GROUPPO");
                                        row.cell(DefHeader.TEMP5).setText(jsonElement, "CD_NATION");
                                        row.cell(DefHeader.TEMP6).setText(jsonElement, "DS_INDIVIDUALPO");
                                    }
                                    usListView.notifyDataSetChanged();
                                } else {
                                    UsToast.show(context, R.string.msg_empty_found);
                                }
                                // The counter is refreshed whether or not rows were found, so
                                // after an empty result it shows the cleared list's count.
                                onDlgComponentChangeNotify(context, usListView, listener.YN_TRANS);
                            }
                        });
                    }

                    // Invoice lookup; a blank invoice number only redraws. The rest follows the
                    // style search: clear the list, query the local or server source by YN_TRANS,
                    // then fill the rows.
                    private void onInvoiceSearch(final Form_Def_Cmn_Trans.TransPopupListener listener, final Context context, final UsListView usListView, final UsDateView usDateView, View v) {
                        if (StringUtils.isBlank(etInvoice.getText())) {
                            listener.requestReDraw();
                            return;
                        }

                        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                            JsonArray array;

                            @Override
                            protected void onPreExecute() {
                                usListView.clear();
                            }

                            @Override
                            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                if (!listener.YN_TRANS) {
                                    array = StaticQueryService.FACT_INVOICE.getTransList(
                                            usDateView.getFromDateText(), usDateView.getToDateText(), false,
                                            StringUtils.isBlank(etInvoice.getText()) ? "%" : etInvoice.getText()).execute();
                                } else {
                                    Response<JsonArray> response = Rest.USUNG_FACT.fact_invoice_transList(usDateView.getFromDateText(),
                                            usDateView.getToDateText(), etInvoice.getText()).execute();
                                    if (response.isSuccessful()) {
                                        array = response.body();
                                    }
                                }
                                return (array != null && array.size() > 0);
                            }

                            @Override
                            protected void onPostExecute(Boolean isFound) {
                                if (isFound != null && isFound) {
                                    Row row;
                                    for (JsonElement jsonElement : array) {
                                        row = usListView.newRow();
                                        // Invoice rows put IV_NO under CD_BILL and CD_IV_GROUPNO
                                        // under CD_TARGET, unlike the packing rows.
                                        row.cell(DefHeader.YN_TRANS).setText(jsonElement, "YN_TRANS");
                                        row.cell(DefHeader.CD_BILL).setText(jsonElement, "IV_NO");
                                        row.cell(DefHeader.CD_TARGET).setText(jsonElement, "CD_IV_GROUPNO");
                                        // QTY is read as an int through DefRest.getInt and written
                                        // with setIntText, while the other cells copy text
                                        // straight from the JSON.
                                        row.cell(DefHeader.QTY).setIntText(DefRest.getInt(jsonElement, "QTY"));
                                        row.cell(DefHeader.DT_TRANS).setText(jsonElement, "DT_TRANS");
                                        row.cell(DefHeader.DS_TRANS).setText(jsonElement, "DS_TRANS");
                                        row.cell(DefHeader.TEMP0).setText(jsonElement, "SYS_ID");
                                        row.cell(DefHeader.TEMP1).setText(jsonElement, "IV_DATE");
                                        row.cell(DefHeader.TEMP2).setText(jsonElement, "DT_WORK");
                                    }
                                    usListView.notifyDataSetChanged();
                                } else {
                                    UsToast.show(context, R.string.msg_empty_found);
                                }
                                onDlgComponentChangeNotify(context, usListView, listener.YN_TRANS);
                            }
                        });
                    }

                    // Box lookup; a blank box number only redraws. The two sources return
                    // different types, a JsonArray locally and a list of Bill from the server, so
                    // each branch fills its own field and onPostExecute picks the matching one by
                    // YN_TRANS.
                    private void onBoxSearch(final Form_Def_Cmn_Trans.TransPopupListener listener, final Context context, final UsListView usListView, final UsDateView usDateView, View v) {
                        if (StringUtils.isBlank(etBoxnum.getText())) {
                            listener.requestReDraw();
                            return;
                        }

                        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                            UsList bills;
                            JsonArray array;
                            @Override
                            protected void onPreExecute() {
                                usListView.clear();
                            }

                            @Override
                            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                if (!listener.YN_TRANS) {
                                    array = StaticQueryService.FACT_DDP.getTransList(
                                            usDateView.getFromDateText(), usDateView.getToDateText(), false,
                                            StringUtils.isBlank(etBoxnum.getText()) ? "%" : etBoxnum.getText()).execute();
                                    // The local branch returns here on its own result, so the
                                    // bills check below applies only to server data.
                                    return (array != null && array.size() > 0);
                                } else {
                                    Response<UsList<Bill<String>>> response = Rest.USUNG_FACT.fact_ddp_getTransList(usDateView.getFromDateText(),
                                            usDateView.getToDateText(), etBoxnum.getText()).execute();
                                    if (response.isSuccessful()) {
                                        bills = response.body();
                                    }
                                }
                                return (bills != null && bills.size() > 0);
                            }

                            @Override
                            protected void onPostExecute(Boolean isFound) {
                                if (isFound != null && isFound) {
                                    Row row;
                                    if(!listener.YN_TRANS) {
                                        for (JsonElement jsonElement : array) {
                                            row = usListView.newRow();
                                            row.cell(DefHeader.YN_TRANS).setText(jsonElement, "YN_TRANS");
                                            row.cell(DefHeader.CD_BILL).setText(jsonElement, "CD_BILL");
                                            row.cell(DefHeader.DT_BILL).setText(jsonElement, "DT_BILL");
                                            row.cell(DefHeader.DT_WORK).setText(jsonElement, "DT_WORK");
                                            row.cell(DefHeader.DT_TRANS).setText(jsonElement, "DT_TRANS");
                                            row.cell(DefHeader.DS_TRANS).setText(jsonElement, "DS_TRANS");
                                        }
                                    }
                                    else {
                                        // The raw bills field is cast to UsList<Bill> so that its
                                        // elements can be read as Bill objects.
                                        for (Bill bill : (UsList<Bill>) bills) {
                                            row = usListView.newRow();
                                            // 전송 완료 목록이므로 YN_TRANS는 Y로 지정
                                            row.cell(DefHeader.YN_TRANS).setText("Y");
                                            row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                                            row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                                            row.cell(DefHeader.DT_WORK).setText(bill.DT_WORK);
                                            row.cell(DefHeader.DT_TRANS).setText(bill.DT_TRANS);
                                            // The bill's DS_BILL text fills the DS_TRANS column.
                                            row.cell(DefHeader.DS_TRANS).setText(bill.DS_BILL);}
                                    }
                                    usListView.notifyDataSetChanged();
                                } else {
                                    UsToast.show(context, R.string.msg_empty_found);
                                }
                                onDlgComponentChangeNotify(context, usListView, listener.YN_TRANS);
                            }
                        });
                    }

                    @Override
                    public void onDlgComponentChangeNotify(Context context, UsListView usListView, boolean isTransData) {
                        if (etTotalBill != null) {
                            // The counter always shows the list's current row count: 12 rows are
                            // written as DefCommon.formatDecimal(12). Before any popup has been
                            // built, etTotalBill is null and nothing happens.
                            etTotalBill.setText(DefCommon.formatDecimal(usListView.getCount()));
                        }
                    }

                    @Override
                    public void onDlgListViewScanBarcode(Context context, UsListView usListView, String barcode) {
                        if (etBoxnum != null) {
                            // A scan in the popup beeps, copies the barcode into the box field and
                            // presses its side button, so scanning runs the same search as a
                            // manual click. Without a box field the scan is ignored.
                            ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                            etBoxnum.setText(barcode);
                            etBoxnum.performButtonClick();
                        }
                    }

                    // 전송 유형 변경 시 입력값 초기화
                    @Override
                    public void onTransTypeChanged(Context context, Boolean isTrans, UsButton btnTrans, UsButton btnHistory) {
                        // Changing the transfer type clears every filter view that exists and
                        // resets the counter to "0"; the null checks let this run for views that
                        // were never built.
                        if(etStyleCode != null) {
                            etStyleCode.setText("");
                        }
                        if(etTotalBill != null) {
                            etTotalBill.setText("0");
                        }
                        if(etBoxnum != null){
                            etBoxnum.setText("");
                        }
                        if(etInvoice != null){
                            etInvoice.setText("");
                        }
                    }
                })
                // 데이터베이스 기능 설정
                .setDbHelper(new DbHelper(this, (builder) -> builder
                        .addHelper(new DefaultSQLiteHelper(this, "master.db"))
                        .addHelper(new DefaultSQLiteHelper(this, "info.db"))
                        .addHelper(new DefaultSQLiteHelper(this, "stylies.db"))
                        .addHelper(new LocalWorkSQLiteHelper(this, "data.db", 1, Main.values()))))
                .create();
    }
}

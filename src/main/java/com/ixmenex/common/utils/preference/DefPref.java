/*
 * Declares the app's named, typed preference entries as static fields, each with its key and,
 * where given, a default value. A few helpers read or write groups of these entries. The download
 * helpers record which department, customer and user the last download was made for, and compare
 * those against the values currently held in DefSetting. SharedPreferences files are opened
 * through the Application passed to init and cached by name, so init has to run before the first
 * getPreference call. The nested RestoreSubMenu saves, checks and consumes a JSON snapshot per sub
 * menu, user and customer, using one shared preference object whose key it rewrites before each
 * use.
 */
package com.ixmenex.common.utils.preference;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.model.CustomerDepart;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefSetting;
import com.zebra.scannercontrol.DCSSDKDefs;

import java.util.HashMap;
import java.util.Map;

public class DefPref {
    //region PREF_FIELDS
    public static TypeSafePrefObj.IntValue LAST_DOWNLOAD_PERCENTAGE = new TypeSafePrefObj.IntValue("LAST_DOWNLOAD_PERCENTAGE", 0);
    public static TypeSafePrefObj.IntValue LAST_DOWNLOAD_BASE_DATE = new TypeSafePrefObj.IntValue("LAST_DOWNLOAD_BASE_DATE", 179); // 부서에 조회 가능한 시작 기준

    public static TypeSafePrefObj.StringValue LAST_UPDATE = new TypeSafePrefObj.StringValue("LAST_UPDATE");
    public static TypeSafePrefObj.StringValue LAST_DOWNLOAD_CD_DEPART = new TypeSafePrefObj.StringValue("LAST_DOWNLOAD_CD_DEPART");
    public static TypeSafePrefObj.StringValue LAST_DOWNLOAD_CD_CUSTOMER = new TypeSafePrefObj.StringValue("LAST_DOWNLOAD_CD_CUSTOMER");
    public static TypeSafePrefObj.StringValue LAST_DOWNLOAD_CD_USER = new TypeSafePrefObj.StringValue("LAST_DOWNLOAD_CD_USER");

    public static TypeSafePrefObj.BoolValue CHECK_SAVE_ID = new TypeSafePrefObj.BoolValue("CHECK_SAVE_ID", false);
    public static TypeSafePrefObj.BoolValue CHECK_AUTO_LOGIN = new TypeSafePrefObj.BoolValue("CHECK_AUTO_LOGIN", false);
    public static TypeSafePrefObj.BoolValue DONT_ASK_SETTING_WHEN_PRINGTING = new TypeSafePrefObj.BoolValue("DONT_ASK_SETTING_WHEN_PRINGTING", false);

    public static TypeSafePrefObj.StringValue LAST_LOGIN_ID = new TypeSafePrefObj.StringValue("LAST_LOGIN_ID");
    public static TypeSafePrefObj.StringValue LAST_LOGIN_PS = new TypeSafePrefObj.StringValue("LAST_LOGIN_PS");

    /**
     * Uses the Json wrapper with CustomerDepart.class, so the type rebuilt from the stored text is
     * fixed here.
     */
    public static TypeSafePrefObj.Json<CustomerDepart> LAST_LOGIN_CUSTOMER_DEPART = new TypeSafePrefObj.Json<CustomerDepart>(CustomerDepart.class, "LAST_LOGIN_CUSTOMER_DEPART");

    public static TypeSafePrefObj.CdsValue LAST_SELECTED_DEPART = new TypeSafePrefObj.CdsValue("LAST_SELECTED_DEPART");
    public static TypeSafePrefObj.CdsValue LAST_CONNECTED_SCANNER = new TypeSafePrefObj.CdsValue("LAST_CONNECTED_SCANNER");
    public static TypeSafePrefObj.CdsValue LAST_CONNECTED_PRINTER = new TypeSafePrefObj.CdsValue("LAST_CONNECTED_PRINTER", new CDS("192.168.0.*", "9100"));
    public static TypeSafePrefObj.IntValue LAST_INQUIRY_BASE_WEEK = new TypeSafePrefObj.IntValue("LAST_INQUIRY_BASE_WEEK", 7);
    //endregion PREF_FIELDS
    //region - 유에이치에프등에 의해 추가된 키/값
    //쓰로틀..
    public static TypeSafePrefObj.StringValue START_READER_CONNECTION_TIME = new TypeSafePrefObj.StringValue("START_READER_CONNECTION_TIME", "0");
    public static TypeSafePrefObj.StringValue END_READER_CONNECTION_TIME = new TypeSafePrefObj.StringValue("END_READER_CONNECTION_TIME", "0");
    //시도 횟수 저장
    public static TypeSafePrefObj.IntValue TRY_CONNECTION_TIMES = new TypeSafePrefObj.IntValue("TRY_CONNECTION_TIMES", 0);
    public static TypeSafePrefObj.IntValue FAIL_CONNECTION_TIMES = new TypeSafePrefObj.IntValue("FAIL_CONNECTION_TIMES", 0);
    public static TypeSafePrefObj.IntValue DISCONNECT_TIMES = new TypeSafePrefObj.IntValue("DISCONNECT_TIMES", 0);

    /**
     * The reader mode is written as the enum constant's name, so renaming a MODE constant changes
     * the text this entry holds.
     */
    public static TypeSafePrefObj.StringValue LAST_READER_MODE = new TypeSafePrefObj.StringValue("LAST_READER_MODE", MODE.RFID.name());
    //블루버드 리더기 유형 저장
    public static TypeSafePrefObj.IntValue BLUEBIRD_REGION = new TypeSafePrefObj.IntValue("BLUEBIRD_REGION");

    //BLE 설정 키/값
    public static TypeSafePrefObj.IntValue MOT_SETTING_OPMODE = new TypeSafePrefObj.IntValue("MOT_SETTING_OPMODE", DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL.value);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_SCANNER_DETECTION = new TypeSafePrefObj.BoolValue("MOT_SETTING_SCANNER_DETECTION", true);

    /**
     * Event flags default to on, while the notification flags below default to off.
     */
    public static TypeSafePrefObj.BoolValue MOT_SETTING_EVENT_ACTIVE  = new TypeSafePrefObj.BoolValue("MOT_SETTING_EVENT_ACTIVE", true);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_EVENT_AVAILABLE  = new TypeSafePrefObj.BoolValue("MOT_SETTING_EVENT_AVAILABLE", true);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_EVENT_BARCODE  = new TypeSafePrefObj.BoolValue("MOT_SETTING_EVENT_BARCODE", true);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_EVENT_IMAGE  = new TypeSafePrefObj.BoolValue("MOT_SETTING_EVENT_IMAGE", true);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_EVENT_VIDEO  = new TypeSafePrefObj.BoolValue("MOT_SETTING_EVENT_VIDEO", true);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_EVENT_BINARY_DATA  = new TypeSafePrefObj.BoolValue("MOT_SETTING_EVENT_BINARY_DATA", true);

    public static TypeSafePrefObj.BoolValue MOT_SETTING_NOTIFICATION_ACTIVE  = new TypeSafePrefObj.BoolValue("MOT_SETTING_NOTIFICATION_ACTIVE", false);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_NOTIFICATION_AVAILABLE  = new TypeSafePrefObj.BoolValue("MOT_SETTING_NOTIFICATION_AVAILABLE", false);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_NOTIFICATION_BARCODE  = new TypeSafePrefObj.BoolValue("MOT_SETTING_NOTIFICATION_BARCODE", false);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_NOTIFICATION_IMAGE  = new TypeSafePrefObj.BoolValue("MOT_SETTING_NOTIFICATION_IMAGE", false);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_NOTIFICATION_VIDEO  = new TypeSafePrefObj.BoolValue("MOT_SETTING_NOTIFICATION_VIDEO", false);
    public static TypeSafePrefObj.BoolValue MOT_SETTING_NOTIFICATION_BINARY_DATA  = new TypeSafePrefObj.BoolValue("MOT_SETTING_NOTIFICATION_BINARY_DATA", false);

    //zebra scan setting 키
    public static TypeSafePrefObj.BoolValue ZEBRA_BARCODE_AIM_ENABLE = new TypeSafePrefObj.BoolValue("ZEBRA_BARCODE_AIM_ENABLE",true);
    public static TypeSafePrefObj.BoolValue ZEBRA_BARCODE_SCAN_ENABLE = new TypeSafePrefObj.BoolValue("ZEBRA_BARCODE_SCAN_ENABLE",true);

    //endregion - 유에이치에프등에 의해 추가된 키/값
    //region - public static 메소드
    public static void setDownload() {
        // Records when and for whom data was downloaded; all four entries are written together, so
        // isLastDownloadUserSame compares against one matching set.
        LAST_UPDATE.set(DefCommon.getDetailDisplayDate(null));
        LAST_DOWNLOAD_CD_DEPART.set(DefSetting.CD_DEPART);
        LAST_DOWNLOAD_CD_CUSTOMER.set(DefSetting.CD_CUSTOMER);
        LAST_DOWNLOAD_CD_USER.set(DefSetting.CD_USER);
    }

    public static boolean isLastDownloadUserSame(){
        // True only when department, customer and user all match; one differing code, such as the
        // same user and department under another customer, gives false.
        return DefSetting.CD_DEPART.equals(LAST_DOWNLOAD_CD_DEPART.get())
                && DefSetting.CD_CUSTOMER.equals(LAST_DOWNLOAD_CD_CUSTOMER.get())
                && DefSetting.CD_USER.equals(LAST_DOWNLOAD_CD_USER.get());
    }

    /**
     * Clears the same four entries setDownload writes and leaves the other download fields, such
     * as the percentage and base date, untouched.
     */
    public static void removeDownload(){
        LAST_UPDATE.remove();
        LAST_DOWNLOAD_CD_DEPART.remove();
        LAST_DOWNLOAD_CD_CUSTOMER.remove();
        LAST_DOWNLOAD_CD_USER.remove();
    }
    //endregion - public static  메소드

    private static Application mApplication;
    /**
     * Must be called before any preference is opened, because getPreference dereferences
     * mApplication without a check.
     */
    public static void init(Application application){
        mApplication = application;
    }

    /**
     * Caches one SharedPreferences per file name, so repeated lookups skip the Context call.
     */
    private static Map<String, SharedPreferences> preferencesMap = new HashMap<>();
    protected static SharedPreferences getPreference(final String name) {
        if(preferencesMap.containsKey(name))
            return preferencesMap.get(name);

        // Private mode makes the file readable only by this app.
        SharedPreferences ret = mApplication.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferencesMap.put(name, ret);
        return ret;
    }

    //region - 메뉴의 서브 정보 복원
    public static class RestoreSubMenu {
        /**
         * Shared by all sub menus; perform replaces its initial key before any read or write.
         */
        private static TypeSafePrefObj.JsonValue pref = new TypeSafePrefObj.JsonValue("UsPref." + RestoreSubMenu.class.getSimpleName(), null, null);

        /**
         * A null sub menu or null params leaves any stored state unchanged. RESTORE_DATE is added
         * to the caller's own params object before it is saved.
         */
        public static void setCurrentState(FormSub formSubE, JsonObject params){
            if(params == null) return;
            if(formSubE == null) return;

            params.addProperty("RESTORE_DATE", DefCommon.getDetailDisplayDate(null));
            perform(formSubE).set(params);
        }

        public static boolean existLastState(FormSub formSubE){
            return perform(formSubE).exist();
        }
        /**
         * Reads and then removes, so a saved state is handed back by the first call and is gone
         * for later ones with the same sub menu, user and customer.
         */
        public static JsonObject getLastState(FormSub formSubE){
            if(formSubE == null) return null;
            JsonObject ret = perform(formSubE).get();
            removeLastState(formSubE);
            return ret;
        }
        public static void removeLastState(FormSub formSubE){
            if(formSubE == null) return;

            perform(formSubE).remove();
        }

        // the shared pref object is re-keyed per sub menu, user and customer
        private static TypeSafePrefObj.JsonValue perform(FormSub formSubE){
            // Because the key lives on the shared object, each perform must be followed directly
            // by its set, get, exist or remove. For sub menu A, user u1 and customer c9 the key is
            // "A.u1.c9".
            pref.key = formSubE.name() + "." + DefSetting.CD_USER + "." + DefSetting.CD_CUSTOMER;
            return pref;
        }
    }
    //endregion - 메뉴의 서브 정보 복원
}

/*
 * Extends the shared DefConst with table names and business keys for this app. The nested Table
 * extends DefConst.Table, so callers reach both inherited and added names through Const.Table.
 */
package com.ixmenex.fnf.utils;

import com.ixmenex.common.utils.DefConst;

public class Const extends DefConst{
    public static class Table extends DefConst.Table{
        //팩토리
        public static final String LABEL_TAKEOVER_REGIST_MST = "LABEL_TAKEOVER_REGIST_MST";
        public static final String LABEL_TAKEOVER_REGIST_TARGET = "LABEL_TAKEOVER_REGIST_TARGET";
        public static final String LABEL_TAKEOVER_CONFIRM_TARGET = "LABEL_TAKEOVER_CONFIRM_TARGET";
        public static final String FACT_TAKEOVER_CONFIRM_MST = "FACT_TAKEOVER_CONFIRM_MST";

        public static final String TABLE_BARCODE = "BARCODE";
        //shop
        public static final String SHOP_TEMPORAY_SALE_REGIST_MST = "SHOP_TEMP_SALE_REGIST_MST";  //  임시판매등록MST
        /**
         * The stored table name reads TEMP while the constant reads TEMPORAY; SQL uses the string
         * value.
         */
        public static final String SHOP_TEMPORAY_SALE_REGIST_DET = "SHOP_TEMP_SALE_REGIST_DET";  //  임시판매등록DET
    }
    /**
     * Bussines is a non-static inner class, yet its members are compile-time constants, so
     * Const.Bussines.X needs no instance.
     */
    public class Bussines{
        //팩토리
        public static final String LABEL_TAKEOVER_REGIST_MST = "LABEL_TAKEOVER_REGIST_MST";    //라벨인수 등록
        public static final String LABEL_TAKEOVER_REGIST_TARGET = "LABEL_TAKEOVER_REGIST_TARGET";    //라벨인수 등록
        public static final String LABEL_TAKEOVER_CONFIRM_TARGET = "LABEL_TAKEOVER_CONFIRM_TARGET";  //라벨인수 확정
        public static final String FACT_TAKEOVER_CONFIRM = "FACT_TAKEOVER_CONFIRM";  //라벨인수 확정
    }
}

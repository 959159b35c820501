/*
 * Holds SQL DDL strings for the local database, built at class load from the Const.Table names. An
 * index statement can run only after its table's statement. The statements for the two label
 * takeover registration tables use IF NOT EXISTS, so they can run again on each start without
 * error.
 */
package com.ixmenex.fnf.utils;

public class DBCreation {
    /**
     * Primary key is company, depart, delivery date and RFID UID, so one tag may appear once per
     * delivery date. DT_CONFIRM and DM_REGISTER are NOT NULL with no default, so each insert must
     * supply them. YN_CONFIRM becomes 'Y' when left out. The constraint reuses the table name.
     */
    public static final String LABEL_TAKEOVER_REGIST =
            "CREATE TABLE IF NOT EXISTS " + Const.Table.LABEL_TAKEOVER_REGIST_MST +"(" +
                    "CD_COMPANY       TEXT NOT NULL, " +
                    "CD_DEPART        TEXT NOT NULL, " +
                    "DT_DELIVERY      TEXT NOT NULL, " +
                    "CD_RFIDUID       TEXT NOT NULL, " +
                    "DS_RFIDTID       TEXT, " +
                    "DT_ORDER         TEXT, " +
                    "ORDER_SEQ        NUMBER, " +
                    "CD_STYLE         TEXT, " +
                    "DS_DEGREE        TEXT, " +
                    "CD_COLOR         TEXT, " +
                    "CD_SIZE          TEXT, " +
                    "YN_CONFIRM       TEXT NOT NULL DEFAULT 'Y', " +
                    "DT_CONFIRM       TEXT NOT NULL, " +
                    "CD_REGISTER      TEXT, " +
                    "DM_REGISTER      TEXT NOT NULL, " +
                    "CD_CHANGE        TEXT, " +
                    "DM_CHANGE        TEXT, " +
                    " CONSTRAINT " + Const.Table.LABEL_TAKEOVER_REGIST_MST +
                    " PRIMARY KEY (CD_COMPANY, CD_DEPART, DT_DELIVERY, CD_RFIDUID)" +
                    ")";
    /**
     * Covers exactly the primary-key columns in the same order.
     */
    public static final String LABEL_TAKEOVER_REGIST_IDX = " CREATE INDEX IF NOT EXISTS IDX_"
            + Const.Table.LABEL_TAKEOVER_REGIST_MST + "_01 ON " + Const.Table.LABEL_TAKEOVER_REGIST_MST
            + " ( "
            + "CD_COMPANY "
            + ", CD_DEPART "
            + ", DT_DELIVERY"
            + ", CD_RFIDUID) ";

    /**
     * No primary key, so duplicate rows are accepted. CD_ORDERSEQ and NO_SEQ are TEXT and sort as
     * strings, e.g. '10' before '9'.
     */
    public static final String LABEL_TAKEOVER_REGIST_TARGET =
            "CREATE TABLE IF NOT EXISTS " + Const.Table.LABEL_TAKEOVER_REGIST_TARGET + "(" +
                    "CD_COMPANY       TEXT   NOT NULL," +    // 회사코드
                    "CD_DEPART        TEXT   NOT NULL," +    // 매장코드키
                    "CD_STYLE         TEXT   NOT NULL," +    // 스타일코드
                    "CD_COLOR         TEXT   NOT NULL," +    // 칼라코드
                    "CD_SIZE          TEXT   NOT NULL," +    // 사이즈키
                    "DS_DEGREE        TEXT   NOT NULL," +   // 차수
                    "CD_ORDERSEQ      TEXT   NOT NULL," +   // 자재입고오더번호
                    "NO_SEQ           TEXT   NOT NULL," +    // 순번
                    "CD_RFIDUID       TEXT   NOT NULL," +    // RFIDUID
                    "DS_STYLEBARCODE  TEXT," +               // 스타일바코드
                    "DS_RFIDBARCODE   TEXT," +               // RFID바코드
                    "CD_LABELSHOP     TEXT," +               // 라벨래칭상가코드
                    "DT_ORDER         TEXT" +               // 실제입고일자
                    ")";
    /**
     * Non-unique index over all nine NOT NULL columns in declaration order. Lookups that filter on
     * a leading prefix, such as CD_COMPANY and CD_DEPART, can use it.
     */
    public static final String LABEL_TAKEOVER_REGIST_TARGET_IDX = "CREATE INDEX IF NOT EXISTS IDX_"
            + Const.Table.LABEL_TAKEOVER_REGIST_TARGET + "_01 ON " + Const.Table.LABEL_TAKEOVER_REGIST_TARGET
            + " (" + "CD_COMPANY, CD_DEPART, CD_STYLE, CD_COLOR, CD_SIZE, DS_DEGREE, CD_ORDERSEQ, NO_SEQ, CD_RFIDUID" + ")";


    public static final String LABEL_TAKEOVER_CONFIRM_TARGET =
            "CREATE TABLE IF NOT EXIST" + Const.Table.LABEL_TAKEOVER_CONFIRM_TARGET + "(" +
                    "CD_COMPANY       TEXT NOT NULL, " +
                    "CD_COMPANY       TEXT NOT NULL, " +
                    "CD_COMPANY       TEXT NOT NULL, " +
                    "CD_COMPANY       TEXT NOT NULL, " +
                    "CD_COMPANY       TEXT NOT NULL, " +
                    "CD_COMPANY       TEXT NOT NULL, " +
                    "CD_COMPANY       TEXT NOT NULL, " +
                    "CD_COMPANY       TEXT NOT NULL " +
                    ")";
    public static final String LABEL_TAKEOVER_CONFIRM_TARGET_IDX = "";

}

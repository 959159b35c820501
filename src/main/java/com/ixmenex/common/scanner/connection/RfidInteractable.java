/*
 * Marks a scanner as RFID-capable, and AbstScanner.getMode uses that to report RFID mode by
 * default. Searching and writing must be implemented. The password, lock and kill operations have
 * defaults that do nothing or return false, so an implementation supports them only by overriding
 * them.
 */
package com.ixmenex.common.scanner.connection;

import com.ixmenex.common.utils.DefConst;

/**
 * RFID 태그를 다루는 스캐너: 태그 검색, 쓰기와 (장비가 지원하면) 비밀번호, 잠금, 킬.
 * 지원하지 않는 작업은 false 를 돌려준다.
 */
public interface RfidInteractable {

    boolean setSearch(String param);

    /**
     * Throws MappingListNotFoundException when no mapping list matches the search.
     */
    boolean setSearch(String tagType, String columnID, String columnVal) throws DefConst.MappingListNotFoundException;

    void removeSearch();

    /**
     * Defaults to false, so implementations must opt in explicitly.
     */
    default boolean useRemoveSearch() {
        return false;
    }

    void writeTag(String tagId, String value);

    default void killTag(String accessPw, String killPw) {
    }

    default boolean writeAccessPassword(String accessPw, String tagId) {
        return false;
    }

    default boolean writeKillPassword(String killPw, String tagId) {
        return false;
    }

    default boolean tagLock(String mask, String accessPw, String killPw) {
        return false;
    }

    default boolean readAccessPassword(String accessPw) {
        return false;
    }

    default boolean readKillPassword(String killPw) {
        return false;
    }
}

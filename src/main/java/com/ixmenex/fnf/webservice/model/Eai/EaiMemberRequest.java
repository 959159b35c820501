/*
 * Holds the query sent to look up a member: V_TYPE picks whether V_CID, V_MOBILE or V_NAME with
 * the mobile number is the key.
 */
package com.ixmenex.fnf.webservice.model.Eai;

public class EaiMemberRequest {
    public String V_BRAND;
    public String V_CID; // 회원카드번호
    public String V_TYPE; // 조회구분(01:회원카드번호,02:회원휴대폰번호,03:회원명+휴대폰번호)
    public String V_MOBILE; // 휴대폰번호
    public String V_MOBILE_R4;

    public String V_NAME; // 이름

    public EaiMemberRequest() {
    }

}

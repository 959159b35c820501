package com.ixmenex.fnf.webservice.model.Eai;

/**
 * Response payload for one member. The int point fields hold 0 until assigned, so an unset value
 * cannot be told apart from a real zero.
 */
public class EaiMemberData {
    public String CID; // 회원카드번호
    public String AUTH_REALNAME; // 실명인증 회원이름
    public String NAME;
    public String STATUS; // 회원상태코드 정상.EEX0
    public String STATUS_NAME; // 회원상태명	정상/휴면/탈퇴/추천인
    public String JOIN_DATE;
    public String GRADE; // 멤버십고객등급WN05 : 고객등급코드 정보
    public String GRADE_NAME; // 멤버십고객등급명 WN05 : 고객등급코드 정보
    public String BIRTH_DAY;
    public String GENDER;
    public String PHONE_MOBILE;
    public String ADDR;
    public String BUY_LAST;
    public String SLEEP_YN;
    public int NOW_POINT; // 포인트
    public int USE_POINT; // 사용포인트
    public int GET_POINT; // 획득포인트
    public int GET_AMOUNT; // 적립금액

    public EaiMemberData() {
    }


}

package com.ixmenex.common.utils;

import android.graphics.Bitmap;

import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.CustomerDepart;
import com.ixmenex.fnf.webservice.model.DeviceCertify;
import com.ixmenex.fnf.webservice.model.OnlineMall;

public abstract class DefSetting {

	/* 업무정보 */
	public static String CD_COMPANY = "FNF"; //대표 회사코드
	public static String CD_DEPART = ""; //대표 부서코드
	public static String DS_DEPART = null; //대표 부서명

	@Deprecated
	public static String CD_SHOP = ""; //대표 매장코드

	@Deprecated
	public static String CD_SUPPLIER_WH = ""; //대표 거래처창고코드(창고 있는 경우에만 해당)

	@Deprecated
	public static String DS_SUPPLIER_WH = ""; //대표 거래처창고명

	public static String EQUIP_NUM = ""; //임시번호

	@Deprecated
	public static String CD_BRAND = "";//대표 브랜드코드

	public static String CD_USER = "";//로그인 USER
	public static String DS_USER = "";//로그인 USER 이름
	public static String USER_PASSWORD = "";//사용자 비밀번호
	public static String CD_DOWNLOADED_DEPART_LOGO = "";//현재 업무에서 로고가 다운 되었는지 여부(DEPART 코드가 달라질경우 다시 로고 다운을 위함)
	public static double APP_INCHES = 0.0;//10inch 인지 체크 부분
	public static long APP_LAST_ACTION = 0;//마지막 행동 시간
	public static Bitmap BRAND_LOGO = null;//현재 선택된 브랜드의 로고
	public static String ANDROID_ID = "";//UUID 라고 보면 되겠다.
	public static String MACHINE_SERIAL = "";//단말기 시리얼 번호
	public static String MACHINE_GUBUN = "1";//현재 내 단말기 기기 구분값
	public static String DS_PHONENUM = "";//핸드폰 번호
	@Deprecated
	public static String TP_USERTYPE = "";//사용자 유형
	public static String TP_CUSTOMER = null;//고객사 구분
	public static String TEMP_CD_DEPART;//로그인 로고 5초 입력: 시작할 부서코드
	public static String TEMP_TP_CUSTOMER;//로그인 로고 5초 입력: 시작할 고객사 구분
	public static String CD_CUSTOMER;
	public static String DS_CUSTOMER;
	public static boolean IS_ADMIN = false;//어드민인지 체크, false : 관리자 아님, true : 관리자
	public static boolean IS_MANAGER = false;//관리자인지 체크, false : 관리자 아님, true : 관리자

	//자격인증후 인증 정보 가지고 있음
	public static boolean IS_DEVICE_CERTIFICATION = false;
	public static DeviceCertify DEVICE_CERTIFY_INFO = null;

	//할당된 거래처 부서 목록
	public static UsList<CustomerDepart> ASSIGNED_CUSTOMER_DEPARTS = null;
	public static String TP_ACCESS;
	public static String TP_KILL;
	public static Integer TOTAL_READ_TIMES;
	public static String KILL_TAG_CERT_NUMBER;
	public static boolean IS_ZEBRA_ATTACHED = false;
	public static boolean IS_10MB_CHECKED = false;//10mb IMSI 카드인지 체크
	public static int CD_VERSION = 94;  //버전 코드

	public static String DS_VERSION = "1.9.0";//사용자 지정 버전명

	public static String DM_SERVERTIME;
	public static String SQLITE_PASSWORD;

	@Deprecated
	public static String DS_SUBMENU = "";

	//Online Mall
	public static OnlineMall ONLINE_MALL = null;

	public static boolean YN_RFID_BRAND = true; //처리되는 브랜드임

	/* 메뉴명 (업무정보) */
	@Deprecated
	public static String DS_MAINMENU = "";//main화면에서 보여지는 메뉴명

	@Deprecated
	public static String DS_SHOP = "";//매장명

	@Deprecated
	public static String DS_BRAND = "";//브랜드명

	public static void clear() {

		CD_COMPANY = "FNF";
		CD_DEPART = "";
		DS_DEPART = null;
		CD_SHOP = "";
		CD_SUPPLIER_WH = "";
		DS_MAINMENU = "";
		EQUIP_NUM = "";
		CD_BRAND = "";
		DS_BRAND = "";
		YN_RFID_BRAND = true;

		CD_USER = "";
		DS_USER = "";
		USER_PASSWORD = "";
		TP_USERTYPE = "";
		TP_CUSTOMER = null;
		CD_CUSTOMER = null;
		IS_ADMIN = false;
		IS_MANAGER = false;

		IS_DEVICE_CERTIFICATION = false;
		DEVICE_CERTIFY_INFO = null;
		ASSIGNED_CUSTOMER_DEPARTS = null;
		TP_ACCESS = null;
		TP_KILL = null;
		TOTAL_READ_TIMES = 0;
		APP_LAST_ACTION = 0;
		KILL_TAG_CERT_NUMBER = null;
		IS_10MB_CHECKED = false;
		DM_SERVERTIME = "";

		ONLINE_MALL = null;
		recycleBrandLogo();
	}

	//현재 부서코드
	public static String getDepartment() {
		return CD_DEPART;
	}

	//현재 브랜드 로고 재활용
	public static void recycleBrandLogo() {
		//현재 브랜드 로고 닫기
		if (BRAND_LOGO != null) {
			BRAND_LOGO.recycle();
			BRAND_LOGO = null;
		}
		//현재 회사 부서 로고 Flag 닫기
		CD_DOWNLOADED_DEPART_LOGO = "";
	}
}

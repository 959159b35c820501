/*
 * Gathers shared constants: database file names, HTTP status codes, menu-type and cancel-state
 * codes, business and table name strings, scanner message codes, and intent action and extra keys.
 * Nested classes group the related string sets, and a static block builds one text colour list
 * when the class loads. Other code reads these values directly. The few non-final statics are
 * process-wide, so a change made by one caller is seen by every other.
 */
package com.ixmenex.common.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.res.ColorStateList;
import android.graphics.Color;

public class DefConst {

	/**
	 * A compile-time constant, so branches that test it are fixed when the code is compiled.
	 */
	public static final boolean ENABLE_SCREENSHOT_MODE = false;

	/**
	 * File names of the four local databases; code that opens a database must use these exact
	 * names to find the existing data.
	 */
	public static final String DB_INFO = "info.db";
	public static final String DB_MASTER = "master.db";
	public static final String DB_DATA = "data.db";
	public static final String DB_STYLIES = "stylies.db";

	/**
	 * Each value matches the standard HTTP meaning: 200 OK, 400 Bad Request, 404 Not Found, 204 No
	 * Content.
	 */
	public static final int SUCCESS = 200;
	public static final int BAD_REQUEST = 400;
	public static final int NOT_FOUND = 404;
	public static final int NO_CONTENT = 204;

	private static final String TAG = DefConst.class.getSimpleName();

	/**
	 * A checked exception with no fields or message, so it can only signal the case; callers must
	 * catch or declare it.
	 */
	public static class MappingListNotFoundException extends Exception {

	}

	/**
	 * Resolved once at class load; getDefaultAdapter returns null on a device without Bluetooth,
	 * so readers must check for null.
	 */
	public static final BluetoothAdapter BLUETOOTH_ADAPTER = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Mutable and static, so it acts as a process-wide switch that keeps its value until code
	 * resets it or the process restarts.
	 */
	public static boolean CREATE_TABLES_AND_CHECK_OLD_DATAS = false;

	//업데이트 알림창 보여진적이 있는지 체크하는 용도(알림창을 계속 뜨게 만드는것 방지하기 위함)
	public static boolean IS_SHOWN_FORM_UPDATE_ALERT = false;

	/**
	 * Not final, so code may change these minimums at runtime, and every later reader sees the new
	 * value.
	 */
	public static int LENGTH_DEFAULT_SEARCH = 5; //상품바코드가 아닌 일반 코드로 검색하는 경우 최소글자수 기본 값
	public static int LENGTH_DEFAULT_500BYTES = 165; //CHECK문자열 500byte 기본값


	/**
	 * One-letter codes meant to be compared with a menu's type value; keep them distinct from each
	 * other.
	 */
	public static final String MAINMENU_TYPE_S = "S";//서브메뉴와 1대1
	public static final String MAINMENU_TYPE_C = "C";//카데고리-서브메뉴 1대 다
	public static final String MAINMENU_TYPE_M = "M";//그룹
	public static final String MAINMENU_TYPE_L = "L";//웹에 임베드된 URL를 바로 여는 경우

	//검수완료/취소 기능할 때 취소착수,성공,실패의 경우를 구분하여 처리하기 위함
	public static final String WMS_CANCEL_COMPLETE = "C";
	/**
	 * WMS_CANCEL_COMPLETE uses "C", the same letter as MAINMENU_TYPE_C, so compare these codes
	 * only against a cancel-state field.
	 */
	public static final String WMS_CANCEL_FAIL = "E";
	public static final String WMS_CANCEL_START = "B";
	public static final String WMS_CANCEL_ROLLBACK = "A";

	/* 
	내용 : 업무 모듈 고유값
	비고 : 각 업무구현 수행시 필요 
	*/
	public class Bussines {

		/**
		 * Bussines is a non-static inner class, but its String constants are compile-time
		 * constants, so code reads them as DefConst.Bussines.NAME without any instance.
		 */
		public static final String UPDATE_ALERTABLE_VERSION = "UPDATE_ALERTABLE_VERSION";//버전 업그레이드 가능 노출용
		public static final String SHOP_RT_ENTER = "SHOP_RT_ENTER";
		public static final String SHOP_RT_DELIVERY = "SHOP_RT_DELIVERY";
		public static final String SHOP_SALE_REGIST = "SHOP_SALE_REGIST";
		public static final String SHOP_INVENTORY = "SHOP_INVENTORY";
		public static final String SHOP_RETURN_REGIST = "SHOP_RETURN_REGIST";
		public static final String WMS_INVENTORY = "WMS_INVENTORY";
		public static final String SHOP_ENTER_INSPECTION = "SHOP_ENTER_INSPECTION";

		public static final String FACT_INVOICE = "FACT_INVOICE";
		/* 입고통보등록 */
		public static final String FACT_ASN = "FACT_ASN";
		public static final String FACT_FINISHED_PROD_INSPECT = "FACT_FINISHED_PROD_INSPECT";
		public static final String FACT_DDP_DELIVERY = "FACT_DDP_DELIVERY";

		public static final String FACT_DELIVERY = "FACT_DELIVERY";

		public static final String K2_QC_QC = "K2_QC_QC";
		public static final String K2_FACT_PRE_QC = "K2_FACT_PRE_QC";

		public static final String K2_FACT_DELIVERY_REGIST = "K2_FACT_DELIVERY_REGIST";
		public static final String LOCAL_WORK_VERSION = "LOCAL_WORK_VERSION";
		public static final String LOCAL_WORK_DELETE_LOG = "LOCAL_WORK_DELETE_LOG";

	}

	/* 
	내용 : 테이블 모듈 정의값
	비고 : 각 테이블별로 관련 참조용 
	*/
	public static class Table {

		/**
		 * Table names that code places into SQL text; renaming one without renaming the real table
		 * breaks every query that uses it.
		 */
		public final static String RFIDCODE = "RFIDCODE";
		public final static String BARCODE = "BARCODE";

		//매장입고검수
		public final static String SHOP_ENTER_INSPECTION_MST = "SHOP_ENTER_INSPECTION_MST";
		public final static String SHOP_ENTER_INSPECTION_DET = "SHOP_ENTER_INSPECTION_DET";

		//매장입고
		public final static String SHOP_RT_ENTER_MST = "SHOP_RT_ENTER_MST";
		public final static String SHOP_RT_ENTER_DET = "SHOP_RT_ENTER_DET";

		//매장출고
		public final static String SHOP_RT_DELIVERY_MST = "SHOP_RT_DELIVERY_MST";
		public final static String SHOP_RT_DELIVERY_DET = "SHOP_RT_DELIVERY_DET";

		//매장판매
		public final static String SHOP_SALE_REGIST_MST = "SHOP_SALE_REGIST_MST";
		public final static String SHOP_SALE_REGIST_DET = "SHOP_SALE_REGIST_DET";

		//매장재고
		public final static String SHOP_INVENTORY_MST = "SHOP_INVENTORY_MST";
		public final static String SHOP_INVENTORY_DET = "SHOP_INVENTORY_DET";

		//매장반품
		public final static String SHOP_RETURN_REGIST_MST = "SHOP_RETURN_REGIST_MST";
		public final static String SHOP_RETURN_REGIST_DET = "SHOP_RETURN_REGIST_DET";

		//매장재고차수
		public final static String SHOP_INVENTORY_ORDER = "SHOP_INVENTORY_ORDER";

		//기존 트코드 입고 DATA
		public final static String SHOP_ENTER_TARGET_MST = "SHOP_ENTER_TARGET_MST";
		public final static String SHOP_ENTER_TARGET_DET = "SHOP_ENTER_TARGET_DET";

		//기존 트코드 반품 DATA
		public final static String SHOP_RETRUN_TARGET_MST = "SHOP_RETRUN_TARGET_MST";
		public final static String SHOP_RETRUN_TARGET_DET = "SHOP_RETRUN_TARGET_DET";

		//창고재고
		public final static String WMS_INVENTORY_MST = "WMS_INVENTORY_MST";
		public final static String WMS_INVENTORY_DET = "WMS_INVENTORY_DET";

		//작업완료데이터 (차수가 세팅된 데이터 조회)
		public final static String CMN_INVENTORY_MST = "CMN_INVENTORY_MST";
		public final static String CMN_INVENTORY_DET = "CMN_INVENTORY_DET";
		public final static String CMN_INVENTORY_INFO = "CMN_INVENTORY_INFO";

		//입고통보등록 
		public final static String FACT_ASN_MST = "FACT_ASN_MST";
		public final static String FACT_ASN_DET = "FACT_ASN_DET";
		public final static String FACT_ASN_INFO = "FACT_ASN_INFO";

		//샘플CMMS
		public final static String FACT_INVOICE_MST = "FACT_INVOICE_MST";
		public final static String FACT_INVOICE_DET = "FACT_INVOICE_DET";
		public final static String FACT_INVOICE_INFO = "FACT_INVOICE_INFO";

		public final static String FACT_FINISHED_INSP_MST = "FACT_FINISHED_INSP_MST";
		public final static String FACT_FINISHED_INSP_DET = "FACT_FINISHED_INSP_DET";
		public final static String FACT_FINISHED_PO = "FACT_FINISHED_PO";

		public final static String FACT_DDP_MST = "FACT_DDP_MST";

		public final static String FACT_DELIVERY_INSP_MST = "FACT_DELIVERY_INSP_MST";
		public final static String FACT_DELIVERY_INSP_DET = "FACT_DELIVERY_INSP_DET";
		public final static String FACT_DELIVERY_TARGET_DET = "FACT_DELIVERY_TARGET_DET";

	}

	/**
	 * Built once in the static block below and shared, so code that changes a view's text colour
	 * must not expect a separate copy.
	 */
	public static final ColorStateList COLOR_STATE_LIST;//text-color 설정

	static {

		// Each row in states pairs with the colour at the same index in colors, so both arrays
		// must stay the same length and order.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_enabled}, // enabled
				new int[]{-android.R.attr.state_enabled}, // disabled
				new int[]{-android.R.attr.state_checked}, // unchecked
				new int[]{android.R.attr.state_pressed}  // pressed
		};

		// ColorStateList takes the first state row that matches. Every view state is either
		// enabled or not, so it always lands on row one or two. All four entries are black, so
		// text is black in every state.
		int[] colors = new int[]{
				Color.BLACK
				, Color.BLACK
				, Color.BLACK
				, Color.BLACK
		};

		//모든 텍스트를 블랙으로 통일
		COLOR_STATE_LIST = new ColorStateList(states, colors);
	}

	/**
	 * Integer message codes 30 through 38, one for each scanner event name; keep them distinct so
	 * one event is never taken for another.
	 */
	public static class ZebraConst {

		public static final String PREFS_NAME = "BarcodeScannerPrefs";
		public static final int BARCODE_RECEIVED = 30;
		public static final int SESSION_ESTABLISHED = 31;
		public static final int SESSION_TERMINATED = 32;
		public static final int SCANNER_APPEARED = 33;
		public static final int SCANNER_DISAPPEARED = 34;
		public static final int FW_UPDATE_EVENT = 35;
		public static final int AUX_SCANNER_CONNECTED = 36;
		public static final int IMAGE_RECEIVED = 37;
		public static final int VIDEO_RECEIVED = 38;

	}

	public static class Action {

		/**
		 * Action, category and extra-key strings exchanged with the scanner service through
		 * intents; they must match its strings exactly.
		 */
		public static final String DW_ACTION = "com.symbol.datawedge.api.ACTION";
		public static final String DW_BARCODE_ACTION = "com.symbol.dwsingleusertokens.single";
		public static final String DW_BARCODE_CATEGORY = "zebra.intent.dwsingleusertokens.SINGLE";
		public static final String DW_DATA_STRING = "com.symbol.datawedge.data_string";
		public static final String DW_DATA_LABEL_TYPE = "com.symbol.datawedge.label_type";
		public static final String DW_APIRESULT_ACTION = "com.symbol.datawedge.api.RESULT_ACTION";
		public static final String ZEBRA_DATA_WEDGE_RECEIVED_IDENTIFIER = "COMMAND_IDENTIFIER";

		/**
		 * Broadcast action names in the app's own namespace for scanner connection and battery
		 * events.
		 */
		public static final String ON_SCANNER_BATTERY_CHANGED = "com.ixmenex.onScannerBatteryChanged";
		public static final String ON_SCANNER_CONNECTED = "com.ixmenex.onScannerConnected";
		public static final String ON_SCANNER_DISCONNECTED = "com.ixmenex.onScannerDisConnected";

	}

	public static class Extra {

		/**
		 * Intent extra keys under which battery current, minimum and maximum values travel.
		 */
		public static final String BATTERY_CURRENT = "extraBatteryCurrent";
		public static final String BATTERY_MIN = "extraBatteryMin";
		public static final String BATTERY_MAX = "extraBatteryMax";
	}
}

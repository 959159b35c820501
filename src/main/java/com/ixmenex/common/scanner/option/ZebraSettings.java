package com.ixmenex.common.scanner.option;

import java.lang.reflect.Field;

/**
 * 지브라 RFID 리더 설정 값.
 */
public class ZebraSettings {

    /**
     * 규제 지역: 필드 이름이 리더의 지역 코드, 값이 설정 화면의 선택 색인 (기본 11: KOR).
     * 설정 화면은 이 클래스의 필드를 차례로 목록에 넣는다.
     */
    public static class RegionIndex {
        public static final int USA = 0;
        public static final int CAN = 1;
        public static final int MEX = 2;
        public static final int BRA = 3;
        public static final int ARG = 4;
        public static final int EU = 5;
        public static final int IND = 6;
        public static final int AUS = 7;
        public static final int NZL = 8;
        public static final int CHN = 9;
        public static final int JPN = 10;
        public static final int KOR = 11;
        public static final int TWN = 12;
        public static final int HKG = 13;
        public static final int SGP = 14;
        public static final int THA = 15;
        public static final int VNM = 16;
        public static final int MYS = 17;
        public static final int IDN = 18;
        public static final int PHL = 19;

        /** 색인의 지역 코드, 없으면 null. */
        public static String getName(int index) {
            for (Field f : RegionIndex.class.getDeclaredFields()) {
                try {
                    if (f.getType() == int.class && f.getInt(null) == index) return f.getName();
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
            return null;
        }
    }
}

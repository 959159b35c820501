package com.ixmenex.common.utils.code;

/**
 * <pre>
 * File : CodeOption.java
 * Desc : RFID 코드 변환 규칙 하나 (프로젝트가 OnScannerSettingListener.getCodeOptionList 로 제공)
 * </pre>
 */
public abstract class CodeOption {

    /** 규칙 이름 */
    public abstract String name();

    /** 코드에서 이 규칙이 읽는 원래 문자열 */
    public abstract String getOrigrnalString(String code);

    /** 코드가 이 규칙으로 변환될 수 있는지 */
    public abstract boolean validate(String code);

    @Override
    public String toString() {
        return name();
    }

    /**
     * 원래 문자열을 매핑 표로 바꾸는 규칙. 매핑이 없으면 변환 불가.
     */
    public abstract static class Mapping extends CodeOption {

        /** 매핑된 값, 없으면 null */
        public abstract String get(String code);

        @Override
        public boolean validate(String code) {
            return get(code) != null;
        }
    }
}

package com.ixmenex.common.form;

/**
 * 프로젝트가 공통 폼(DefaultForm)의 동작을 바꾸는 리스너의 상위 타입.
 * ProjectManagerBuilder.addDefaultFormListener 로 등록한다.
 */
public interface DefaultFormListener {
}

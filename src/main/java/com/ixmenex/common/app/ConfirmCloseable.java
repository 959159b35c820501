package com.ixmenex.common.app;

import java.util.Collection;

/**
 * 닫기 전에 확인이 필요한 화면. 작업 목록이 비어있지 않으면 닫기 확인을 묻는다.
 */
public interface ConfirmCloseable {

    Collection getCollection();
}

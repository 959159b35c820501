/*
 * Runtime annotation giving a page class its tab title string resource; inherited by subclasses
 * and read by reflection.
 */
package com.ixmenex.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 페이지형 화면(AbstPagingableSubMenuFragment)의 한 페이지: 탭 타이틀
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Page {
    int titleRes();
}

/*
 * Runtime, class-level annotation holding a layout resource id that createViewByAnnotation reads
 * by reflection to build a screen.
 */
package com.ixmenex.common.app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 화면 클래스의 레이아웃(R.layout). AnnotationFragment.createViewByAnnotation 이 읽는다.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LayoutById {
    int value();
}

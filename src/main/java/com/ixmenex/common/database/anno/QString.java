package com.ixmenex.common.database.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a select query. The value is the id of the string resource that holds the query text; 0
 * names the resource by the interface and method, e.g. "Cmn_getProductByBarcode".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface QString {
    int value() default 0;
}

package com.ixmenex.common.database.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Updates the @Set columns of the rows matching the @Where parameters and the whereEqual columns,
 * whose values come from the default param setter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface QueryUpdate {
    String table();

    String[] whereEqual() default {};
}

package com.ixmenex.common.database.anno;

import com.ixmenex.common.database.Direction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a parameter to the key a query reads (":KEY" in the query text). IN binds a list, LIKE
 * wraps the value with '%' on the side(s) the direction names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Where {
    String value();

    Type type() default Type.NORMAL;

    Direction direction() default Direction.BOTH;

    enum Type {
        NORMAL, LIKE, IN
    }
}

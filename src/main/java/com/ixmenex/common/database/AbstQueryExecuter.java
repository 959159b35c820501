package com.ixmenex.common.database;

import com.ixmenex.common.database.anno.Where;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the executers StaticQuery hands out: one per call of a query interface method, taking
 * that call's arguments through replaceArgs.
 */
public abstract class AbstQueryExecuter {
    protected final List<ParamSetter> mParamSetters = new ArrayList<>();

    public abstract AbstQueryExecuter replaceArgs(Object... args);

    /**
     * One setter per @Where key of the method's parameters.
     */
    protected void setupParamSetter(Method method) {
        mParamSetters.clear();
        for (Annotation[] annotations : method.getParameterAnnotations()) {
            Where anno = getWhereAnno(annotations);
            if (anno != null && getParamSetter(anno.value()) == null) {
                mParamSetters.add(new ParamSetter(anno.value()));
            }
        }
    }

    protected ParamSetter getParamSetter(String key) {
        for (ParamSetter setter : mParamSetters) {
            if (setter.getKey().equals(key)) return setter;
        }
        return null;
    }

    protected static Where getWhereAnno(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof Where) return (Where) annotation;
        }
        return null;
    }

    /**
     * A LIKE value with its '%' on the side(s) the direction names.
     */
    protected static String likeValue(Object value, Direction direction) {
        String text = value instanceof Boolean ? ((Boolean) value ? "Y" : "N") : value.toString();
        return (direction != Direction.BEHIND ? "%" : "") + text + (direction != Direction.FRONT ? "%" : "");
    }
}

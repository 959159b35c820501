package com.ixmenex.common.database;

import com.ixmenex.common.database.anno.QString;
import com.ixmenex.common.database.anno.QueryDelete;
import com.ixmenex.common.database.anno.QueryInsert;
import com.ixmenex.common.database.anno.QueryUpdate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes a query interface (DefStaticQueryService, StaticQueryService) callable: each call of its
 * methods gives a new executer for that method and those arguments, by the method's annotation
 * (@QString: the select executer its return type names; @QueryInsert (InsertExecuter, or
 * ModelInsertExecuter where the method returns one), @QueryUpdate,
 * @QueryDelete). Nothing touches the database before execute().
 */
public class StaticQuery {

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return service.getName();
                }
            }
            return executer(method).replaceArgs(args);
        });
    }

    static AbstQueryExecuter executer(Method method) throws ReflectiveOperationException {
        if (method.isAnnotationPresent(QString.class)) {
            try {
                return (AbstQueryExecuter) method.getReturnType().getConstructor(Method.class).newInstance(method);
            } catch (InvocationTargetException e) {
                throw (RuntimeException) e.getCause();
            }
        } else if (method.isAnnotationPresent(QueryInsert.class)) {
            return method.getReturnType() == ModelInsertExecuter.class ? new ModelInsertExecuter(method) : new InsertExecuter(method);
        } else if (method.isAnnotationPresent(QueryUpdate.class)) {
            return new UpdateExecuter(method);
        } else if (method.isAnnotationPresent(QueryDelete.class)) {
            return new DeleteExecuter(method);
        }
        throw new UnsupportedOperationException(method.toString());
    }
}

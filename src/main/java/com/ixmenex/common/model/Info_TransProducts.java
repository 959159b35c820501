/*
 * An apply flag and a remark with a product list whose element type T the caller picks.
 */
package com.ixmenex.common.model;

import com.ixmenex.common.domain.UsList;

public class Info_TransProducts<T> implements Info {
    public boolean YN_APPLY;
    public String DS_REMARK;
    public UsList<T> PRODUCTS = new UsList<>();
}

package com.ixmenex.fnf.form;

import com.ixmenex.common.form.Form_Def_Cmn_ProductSearch;

/**
 *  상품 조회
 */
public class Form_Cmn_ProductSearch extends Form_Def_Cmn_ProductSearch {
}

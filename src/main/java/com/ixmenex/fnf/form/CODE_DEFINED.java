package com.ixmenex.fnf.form;

import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Info_Apply;

/**
 * Code lists the forms pick from without a server call.
 * Apply_Wms_InOutTypeList: the other enter/delivery types of Form_Wms_OtherDeliInsp; CD_APPLY is
 * its OTHER_TYPE ("1" enter, "2" delivery, any other value return).
 */
final class CODE_DEFINED {

    static final Apply<UsList<Info_Apply>> Apply_Wms_InOutTypeList = new Apply<>();

    static {
        Apply_Wms_InOutTypeList.YN_APPLY = true;
        Apply_Wms_InOutTypeList.INFO = new UsList<>();
        String[][] types = {{"1", "기타입고"}, {"2", "기타출고"}, {"3", "반품"}};
        for (String[] type : types) {
            Info_Apply info = new Info_Apply();
            info.CD_APPLY = type[0];
            info.DS_APPLY_ONLY = type[1];
            Apply_Wms_InOutTypeList.INFO.add(info);
        }
    }

    private CODE_DEFINED() {
    }
}

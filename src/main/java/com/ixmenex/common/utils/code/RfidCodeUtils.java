package com.ixmenex.common.utils.code;

import com.google.gson.JsonObject;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;

/**
 * <pre>
 * File : RfidCodeUtils.java
 * Desc : RFID 코드(EPC)를 상품 필드(품번, 차수, 컬러, 사이즈)로 변환
 *        EPC -> 88바코드 -> 마스터 DB 의 BARCODE 로 조회
 * </pre>
 */
public class RfidCodeUtils {

    /**
     * 마스터 DB 다운로드/초기화 후 호출
     * @return 변환에 쓰는 마스터 DB 가 있는지
     */
    public static boolean initialize() {
        UsSQLiteHelper master = ProjectManager.dbHelper() == null ? null : ProjectManager.dbHelper().findDbByDbName("master.db");
        return master != null && master.exist();
    }

    /**
     * @return 코드에서 읽은 필드 값, 변환할 수 없는 코드이면 null
     */
    public static String parse(Product.Field field, String code) {
        String barcode = code == null ? null : UsCommon.convertTo88Barcode(code);
        JsonObject json = barcode == null || barcode.isEmpty() ? null : ProductUtil.convertBarcode(barcode);
        return json == null ? null : field.get(json);
    }
}

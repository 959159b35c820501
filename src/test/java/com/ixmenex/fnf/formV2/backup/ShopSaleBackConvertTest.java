package com.ixmenex.fnf.formV2.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Info_UidTid;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The 'V' department's sale (backup form): tags scanned as unconverted products (the raw code as
 * style, no colour or size) are sent for conversion, and the answer either merges a tag into the
 * line of the same product and margin or turns the tag's line into that product.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSaleBackConvertTest {

    private final Form_Shop_Sale_Regist_Back back = new Form_Shop_Sale_Regist_Back();
    private final Form_Shop_Sale_Regist_Back_ProductAdapterInit init =
            new Form_Shop_Sale_Regist_Back_ProductAdapterInit(back, back.mProductList, null);

    private Product<Info_UidTid> line(String style, String color, String size, int qty, String code) {
        Product<Info_UidTid> p = new Product<>(style, color, size);
        p.qty = qty;
        p.INFO = new Info_UidTid();
        p.INFO.TEMP0 = "M1";
        p.INFO.TEMP1 = "정상";
        p.addCode(code);
        p.INFO.uidTids.add(new Uid<>(code, "TID-" + code));
        back.mProductList.add(p);
        return p;
    }

    private Sdcs<UsList<String>> converted(String style, String color, String size, String... codes) {
        Sdcs<UsList<String>> sdcs = new Sdcs<>(new UsList<>());
        sdcs.CD_STYLE = style;
        sdcs.CD_COLOR = color;
        sdcs.CD_SIZE = size;
        for (String code : codes) sdcs.INFO.add(code);
        return sdcs;
    }

    @Test
    public void onlyUnconvertedTagsAreSentAndTheAnswerMergesOrConverts() {
        Product<Info_UidTid> known = line("ST1", "BK", "95", 2, "8801");
        Product<Info_UidTid> tag1 = line("V0001", "", "", 1, "V0001");
        Product<Info_UidTid> tag2 = line("V0002", "", "", 1, "V0002");
        Product<Info_UidTid> tag3 = line("V0003", "", "", 1, "V0003");
        line("8809", "", "", 1, "8809");

        assertEquals(UsList.of("V0001", "V0002", "V0003"), init.getConvertUidList());

        UsList<Sdcs<UsList<String>>> answer = new UsList<>();
        answer.add(converted("ST1", "BK", "95", "V0001"));
        answer.add(converted("ST2", "WH", "100", "V0002"));
        answer.add(converted("", "", "", "V0003"));
        init.onCallbackConvertAction(answer);

        // V0001 joins the known line: one more piece, its code and its tag, and its own line goes
        assertEquals(3, known.qty);
        assertSame(known, back.mProductList.find(Product.Field.CODE, "V0001"));
        assertEquals(2, known.INFO.uidTids.size());
        assertNull(back.mProductList.find(p -> p == tag1));
        // V0002 has no line of its product: its own line becomes that product
        assertEquals("ST2", tag2.style);
        assertEquals("WH", tag2.color);
        assertEquals("100", tag2.size);
        // an answer without a style leaves the tag unconverted
        assertEquals("", tag3.color);
        assertEquals(4, back.mProductList.size());
    }

    @Test
    public void aLineWithTwoTagsOfOneProductKeepsBothWhenConverted() {
        Product<Info_UidTid> tags = line("V0001", "", "", 2, "V0001");
        tags.addCode("V0002");
        tags.INFO.uidTids.add(new Uid<>("V0002", "TID-V0002"));

        UsList<Sdcs<UsList<String>>> answer = new UsList<>();
        answer.add(converted("ST2", "WH", "100", "V0001", "V0002"));
        init.onCallbackConvertAction(answer);

        // the line becomes that product with both tags, not merged into itself and dropped
        assertEquals(1, back.mProductList.size());
        assertEquals(2, back.mProductList.get(0).qty);
        assertEquals(2, back.mProductList.get(0).getCodes().size());
    }
}

/*
 * Drives the packing form's conversion steps on a fresh form. The helpers seed form.mProductList
 * with products and their scanned codes. Each test calls one step, and products() then renders the
 * list for comparison.
 */
package com.ixmenex.fnf.form;

import static org.junit.Assert.assertEquals;

import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.views.listview.UsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The packing box's RFID conversion: which scanned codes go to the server, how converted codes
 * join the product they belong to, and how codes that failed are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PackingConvertTest {

    /**
     * JUnit makes a new instance for each test method, so each test has its own form and product
     * list.
     */
    private final Form_Fact_Packing_Regist form = new Form_Fact_Packing_Regist();

    /**
     * Appends a product holding one Uid per code to the form's list, so the call order fixes the
     * order the assertions expect.
     */
    private Product<UsList<Uid<String>>> product(String style, String color, String size, String... codes) {
        Product<UsList<Uid<String>>> p = new Product<>(style, color, size);
        p.INFO = new UsList<>();
        for (String code : codes) p.INFO.add(new Uid<>(code, null));
        form.mProductList.add(p);
        return p;
    }

    private static Sdcs<UsList<String>> converted(String style, String degree, String color, String size, String... codes) {
        Sdcs<UsList<String>> s = new Sdcs<>(new UsList<>(List.of(codes)));
        s.CD_STYLE = style;
        s.DS_DEGREE = degree;
        s.CD_COLOR = color;
        s.CD_SIZE = size;
        return s;
    }

    /**
     * Each product becomes style-color-size, a colon, then its codes, each led by a space; all
     * three blank gives "--: E3".
     */
    private List<String> products() {
        List<String> out = new ArrayList<>();
        for (Product<UsList<Uid<String>>> p : form.mProductList) {
            StringBuilder sb = new StringBuilder(p.style + "-" + p.color + "-" + p.size + ":");
            for (Uid<String> uid : p.INFO) sb.append(' ').append(uid.CD_UID);
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    public void onlyNon88CodesOfProductsWithoutColorAndSizeAreSentForConversion() {
        // The 88 code is skipped, while E1 and E2 keep their order.
        product("", "", "", "E1", "8801234567890", "E2");
        product("ST", "BK", "95", "E3");

        assertEquals(List.of("E1", "E2"), form.onGetConvertUidList());
    }

    @Test
    public void convertedCodesJoinTheirProductOrNameTheUnknownOneAndStylelessResultsAreSkipped() {
        product("ST", "BK", "95", "E0");
        product("", "", "", "E1");
        product("", "", "", "E2");
        product("", "", "", "E3");

        // E1 comes back as ST-BK-95, which already holds E0, so it joins that product and its
        // blank product goes. E2 names its blank product NEW-WH-100. E3's styleless result leaves
        // its product blank.
        form.onGetCallbackConvertAction(new UsList<>(List.of(
                converted("ST", "01", "BK", "95", "E1"),
                converted("NEW", "02", "WH", "100", "E2"),
                converted("", "", "", "", "E3"))));

        assertEquals(List.of("ST-BK-95: E0 E1", "NEW-WH-100: E2", "--: E3"), products());
    }

    @Test
    public void failedCodesAreDroppedAndAProductLeftEmptyGoes() {
        product("", "", "", "E1");
        product("", "", "", "E2", "E3");

        form.mListView = new UsListView(RuntimeEnvironment.getApplication());
        // E1 and E2 fail: the first product is left empty and goes, and the second keeps only E3.
        form.onGetFailedCodeListExceptAction().apply(new UsList<>(List.of("E1", "E2")));

        assertEquals(List.of("--: E3"), products());
    }
}

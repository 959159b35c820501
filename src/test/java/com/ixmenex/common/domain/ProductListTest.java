/*
 * Checks how ProductList merges scanned codes into products and counts them. newList builds a list
 * whose converter cuts style, color and size out of an RFID tag, so tags sharing those parts
 * become one product. row builds a JSON line with fixed style, color and size, used for the
 * barcode and grouping cases. The last two tests cover rejected input: a key field that does not
 * identify a product, and a tag of the wrong length.
 */
package com.ixmenex.common.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.google.gson.JsonObject;
import com.ixmenex.common.model.Info_Qty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ProductList merges scanned codes into products and counts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductListTest {

    // Test tags: style in chars 0-5, color 6-7, size 8-10 (the converter below reads them).
    private static final String TAG_A1 = "STYLE1BK095" + "000000000000000000001";
    private static final String TAG_A2 = "STYLE1BK095" + "000000000000000000002";
    /**
     * A1 and A2 share style, color and size and differ only in the tail, so they merge; B1 has
     * size 100 and stays apart.
     */
    private static final String TAG_B1 = "STYLE1BK100" + "000000000000000000003";

    private static ProductList<Info_Qty> newList() {
        return new ProductList<>(new OnConvertListener<Info_Qty>() {
            @Override
            public Product<Info_Qty> onConvertBarcode(String barcode, JsonObject json, Product<Info_Qty> product) {
                // Barcode conversion leaves the product as it is; the tests here convert RFID tags
                // and JSON rows only.
                return product;
            }

            @Override
            public Product<Info_Qty> onConvertRfid(String rfid, Product<Info_Qty> product) {
                product.style = rfid.substring(0, 6);
                product.color = rfid.substring(6, 8);
                product.size = rfid.substring(8, 11);
                return product;
            }
        });
    }

    @Test
    public void rfidTagsOfOneProductMergeAndRepeatedTagIsRejected() {
        ProductList<Info_Qty> list = newList();

        Product<Info_Qty> first = list.add(Product.Type.RFID, Product.Field.PRODUCT_CODE, TAG_A1);
        Product<Info_Qty> second = list.add(Product.Type.RFID, Product.Field.PRODUCT_CODE, TAG_A2);
        Product<Info_Qty> other = list.add(Product.Type.RFID, Product.Field.PRODUCT_CODE, TAG_B1);
        // A tag already in the list is rejected with null and does not raise any count.
        Product<Info_Qty> repeat = list.add(Product.Type.RFID, Product.Field.PRODUCT_CODE, TAG_A1);

        assertSame(first, second);
        assertNull(repeat);
        assertEquals(2, list.size());
        assertEquals(2, first.qty);
        assertEquals(1, other.qty);
        // size counts products (2), while sizeOfCode counts distinct tags (3); the sum of
        // quantities is 2 + 1 = 3.
        assertEquals(3, list.sizeOfCode());
        assertSame(first, list.find(Product.Field.CODE, TAG_A2));
        assertEquals(3, list.sum(p -> p.qty));
    }

    @Test
    public void jsonRowsFillProductAndSeqKeepsLinesApart() {
        // Without a converter, style, color and size come from the row's own fields.
        ProductList<Info_Qty> list = new ProductList<>();

        list.add(Product.Type.BARCODE, Product.Field.SEQ_PRODUCT_CODE, row("1", "8800000000011", 2));
        list.add(Product.Type.BARCODE, Product.Field.SEQ_PRODUCT_CODE, row("2", "8800000000012", 1));
        Product<Info_Qty> again = list.add(Product.Type.BARCODE, Product.Field.SEQ_PRODUCT_CODE, row("1", "8800000000011", 3));

        assertEquals(2, list.size());
        assertEquals(5, again.qty);
        assertEquals("STYLE1", again.style);
        assertEquals(1, again.sizeCodes());
        // The distinct line values come back as "1" and "2", the two lines added.
        assertEquals(UsList.of("1", "2"), list.distinct(Product.Field.SEQ));
    }

    @Test
    public void linesOfOneStyleAndDegreeGroupUnderTheKeyOfTheirRows() {
        ProductList<Info_Qty> list = new ProductList<>();
        JsonObject first = row("1", "8800000000011", 2);
        first.addProperty("DS_DEGREE", "1");
        JsonObject second = row("2", "8800000000012", 1);
        second.addProperty("DS_DEGREE", "1");
        list.add(Product.Type.BARCODE, Product.Field.SEQ_PRODUCT_CODE, first);
        list.add(Product.Type.BARCODE, Product.Field.SEQ_PRODUCT_CODE, second);

        // Both rows share style STYLE1 and degree 1, so there is one distinct key. Both also share
        // color BK, so both are found under the key of the second row.
        assertEquals(UsList.of(Product.Field.STYLE_DEGREE.get(first)), list.distinct(Product.Field.STYLE_DEGREE));
        assertEquals(2, list.findAll(Product.Field.STYLE_DEGREE_COLOR, Product.Field.STYLE_DEGREE_COLOR.get(second)).size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void keyFieldMustIdentifyAProduct() {
        // STYLE alone is not a field that identifies a product, so add throws
        // IllegalArgumentException.
        newList().add(Product.Type.RFID, Product.Field.STYLE, TAG_A1);
    }

    @Test
    public void rfidTagOfWrongLengthIsNotAdded() {
        ProductList<Info_Qty> list = newList();
        JsonObject json = new JsonObject();
        // "SHORT" is far shorter than a full tag such as TAG_A1, so the list refuses it and adds
        // only the valid tag.
        json.addProperty("CD_UID", "SHORT");

        assertNull(list.add(Product.Type.RFID, Product.Field.PRODUCT_CODE, json));
        assertNotNull(list.add(Product.Type.RFID, Product.Field.PRODUCT_CODE, TAG_A1));
        assertEquals(1, list.size());
    }

    private static JsonObject row(String line, String code, int qty) {
        JsonObject json = new JsonObject();
        json.addProperty("NO_LINE", line);
        json.addProperty("CD_STYLE", "STYLE1");
        json.addProperty("CD_COLOR", "BK");
        json.addProperty("CD_SIZE", "095");
        json.addProperty("CD_UID", code);
        json.addProperty("QTY", qty);
        return json;
    }
}

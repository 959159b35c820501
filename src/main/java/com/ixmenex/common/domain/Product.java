/*
 * Models one product by line sequence, style, degree, color and size, and keeps the item codes
 * collected for it. A product can be built from a JSON row, an RFID tag, a scanned barcode or
 * several model types. The nested Field enum names each attribute and several concatenated keys,
 * and reads them either from JSON or from an instance, so products can be grouped by a chosen
 * combination. convert handles scans: it turns the raw code into a Product, passes it to an
 * optional callback, and lets an optional listener replace the result.
 */
package com.ixmenex.common.domain;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Ssdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.utils.code.RfidCodeUtils;
import com.ixmenex.common.webservice.DefRest;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Product<T> {
    public String seq;
    public String style;
    public String degree;
    public String color;
    public String size;
    public int qty;
    /**
     * Read time in milliseconds. The string constructors stamp the current time, the JSON
     * constructor copies DM_READ or 0, and the model-type constructors leave it at 0.
     */
    public long dm_read;
    public T INFO;

    /**
     * mCodes and mCodeSet are independent, and adding to one never updates the other.
     */
    UsList<String> mCodes = new UsList<>();
    HashSet<String> mCodeSet = new HashSet<>();

    public enum Field {
        SEQ,
        STYLE,
        DEGREE,
        COLOR,
        SIZE,
        CODE,
        STYLE_COLOR,
        STYLE_DEGREE,
        STYLE_DEGREE_COLOR,
        PRODUCT_CODE,
        PRODUCT_DEGREE_CODE,

        SEQ_PRODUCT_CODE,
        SEQ_PRODUCT_DEGREE_CODE;

        public String get(JsonElement json) {
            switch (this) {
                case SEQ:
                    // An empty NO_LINE becomes null, so SEQ_PRODUCT_CODE and
                    // SEQ_PRODUCT_DEGREE_CODE then begin with the text "null" through string
                    // concatenation.
                    return !DefRest.getString(json, "NO_LINE").isEmpty() ? DefRest.getString(json, "NO_LINE") : null;
                case STYLE:
                    return DefRest.getString(json, "CD_STYLE");
                case DEGREE:
                    return DefRest.getString(json, "DS_DEGREE");
                case COLOR:
                    return DefRest.getString(json, "CD_COLOR");
                case SIZE:
                    return DefRest.getString(json, "CD_SIZE");
                case STYLE_COLOR:
                    // Key names are passed in the same order in which the instance get
                    // concatenates the matching fields.
                    return DefRest.getString(json, "CD_STYLE", "CD_COLOR");
                case STYLE_DEGREE:
                    return DefRest.getString(json, "CD_STYLE", "DS_DEGREE");
                case STYLE_DEGREE_COLOR:
                    return DefRest.getString(json, "CD_STYLE", "DS_DEGREE", "CD_COLOR");
                case PRODUCT_CODE:
                    return DefRest.getString(json, "CD_STYLE", "CD_COLOR", "CD_SIZE");
                case PRODUCT_DEGREE_CODE:
                    return DefRest.getString(json, "CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE");
                case SEQ_PRODUCT_CODE:
                    return SEQ.get(json) + DefRest.getString(json, "CD_STYLE", "CD_COLOR", "CD_SIZE");
                case SEQ_PRODUCT_DEGREE_CODE:
                    return SEQ.get(json) + DefRest.getString(json, "CD_STYLE", "DS_DEGREE", "CD_COLOR", "CD_SIZE");
                case CODE:
                    return DefRest.getString(json, "CD_UID");
            }

            return null;
        }

        /**
         * Maps a grouping radio button to its Field. Any other id gives null, and SEQ, CODE and
         * the SEQ_ keys have no button.
         */
        public static Field getById(int viewId) {
            switch (viewId) {
                default:
                    return null;
                case R.id.rb_product_styleColor:
                    return Field.STYLE_COLOR;
                case R.id.rb_product_styleDegree:
                    return Field.STYLE_DEGREE;
                case R.id.rb_product_productCode:
                    return Field.PRODUCT_CODE;
                case R.id.rb_product_productDegreeCode:
                    return Field.PRODUCT_DEGREE_CODE;
                case R.id.rb_product_styleDegreeColor:
                    return Field.STYLE_DEGREE_COLOR;
                case R.id.rb_product_style:
                    return Field.STYLE;
                case R.id.rb_product_size:
                    return Field.SIZE;
                case R.id.rb_product_color:
                    return Field.COLOR;
                case R.id.rb_product_degree:
                    return Field.DEGREE;
            }
        }
    }

    public static <T> Product<T> convert(Type type, String code) {
        return convert(type, code, null, null);
    }

    public static <T> Product<T> convert(Type type, String code, Action.P1<Product<T>> callback, OnConvertListener listener) {
        switch (type) {
            case BARCODE:
                // With no scanner-setting listener, the flow falls to the final return null; the
                // listener is fetched again for the actual conversion.
                if (ProjectManager.onScannerSettingListener() == null)
                    break;

                JsonObject jo = ProjectManager.onScannerSettingListener().onConvertBarcodeToProduct(code);
                if (jo == null)
                    return null;

                Product product = new Product(jo);
                // The read time is overwritten with the current time, replacing any DM_READ copied
                // from the JSON.
                product.dm_read = System.currentTimeMillis();

                // The callback sees the product first. The listener's return value, which may be
                // another product or null, then becomes the result.
                if (callback != null)
                    callback.apply(product);

                return listener != null ? listener.onConvertBarcode(code, jo, product) : product;
            case RFID:
                // Each attribute is parsed from the tag separately, and the four-argument
                // constructor takes degree last.
                Product<T> p = new Product<>(RfidCodeUtils.parse(Field.STYLE, code), RfidCodeUtils.parse(Field.COLOR, code), RfidCodeUtils.parse(Field.SIZE, code), RfidCodeUtils.parse(Field.DEGREE, code));
                if (callback != null)
                    callback.apply(p);

                return listener != null ? listener.onConvertRfid(code, p) : p;
        }

        return null;
    }


    public static String get(Field type, JsonElement json) {
        return type.get(json);

    }

    /**
     * CODE has no case here, so it returns null; item codes live in mCodes instead. Composite keys
     * concatenate with no separator and show a null field as "null": style "A1", color null and
     * size "M" give "A1nullM" for PRODUCT_CODE.
     */
    public String get(Field type) {
        switch (type) {
            case SEQ:
                return seq;
            case STYLE:
                return style;
            case DEGREE:
                return degree;
            case COLOR:
                return color;
            case SIZE:
                return size;
            case STYLE_COLOR:
                return style + color;
            case STYLE_DEGREE:
                return style + degree;
            case STYLE_DEGREE_COLOR:
                return style + degree + color;
            case PRODUCT_CODE:
                return style + color + size;
            case PRODUCT_DEGREE_CODE:
                return style + degree + color + size;
            case SEQ_PRODUCT_CODE:
                return seq + style + color + size;
            case SEQ_PRODUCT_DEGREE_CODE:
                return seq + style + degree + color + size;
        }

        return null;
    }

    public void set(Field type, String value) {
        switch (type) {
            // Only the five single attributes can be set; composite keys and CODE are ignored.
            default:
                return;
            case SEQ:
                seq = value;
                break;
            case STYLE:
                style = value;
                break;
            case DEGREE:
                degree = value;
                break;
            case COLOR:
                color = value;
                break;
            case SIZE:
                size = value;
                break;
        }
    }

    /**
     * Returns the live list, so changes made by callers alter this product.
     */
    public UsList<String> getCodes() {
        return mCodes;
    }

    public int sizeCodes() {
        return mCodes.size();
    }

    public boolean containsCode(String uid) {
        return mCodes.contains(uid);
    }

    /**
     * Duplicates are allowed; addCodesIfNotExists skips codes already present.
     */
    public void addCode(String uid) {
        mCodes.add(uid);
    }

    public void addCodes(List<String> codes) {
        mCodes.addAll(codes);
    }

    /**
     * Each code is checked against the growing list, so repeats within the input are added once.
     * For example, existing [A] plus input [A, B, B] adds only B and returns 1.
     */
    public int addCodesIfNotExists(List<String> codes) {
        int cnt = 0;
        for(String code : codes) {
            if(!mCodes.contains(code)){
                mCodes.add(code);
                cnt++;
            }
        }

        return cnt;
    }

    public HashSet<String> getCodeSet() {
        return mCodeSet;
    }

    public boolean containsCodeSet(String uid) {
        return mCodeSet.contains(uid);
    }

    public void addCodeSet(String uid) {
        mCodeSet.add(uid);
    }

    public enum Type {
        RFID,
        BARCODE,
    }

    public Product() {
    }

    public Product(String style, String color, String size) {
        this.style = style;
        this.color = color;
        this.size = size;
        dm_read = System.currentTimeMillis();
    }

    public Product(String style, String color, String size, String degree) {
        this.style = style;
        this.color = color;
        this.size = size;
        this.degree = degree;
        dm_read = System.currentTimeMillis();
    }

    /**
     * The sequence comes first and degree last, which differs from the field declaration order.
     */
    public Product(String seq, String style, String color, String size, String degree) {
        this.seq = seq;
        this.style = style;
        this.color = color;
        this.size = size;
        this.degree = degree;
        dm_read = System.currentTimeMillis();
    }

    /**
     * Empty NO_LINE and DS_DEGREE become null, while style, color and size are kept exactly as
     * returned, empty or not.
     */
    public Product(JsonElement json) {
        seq = !DefRest.getString(json, "NO_LINE").isEmpty() ? DefRest.getString(json, "NO_LINE") : null;
        style = DefRest.getString(json, "CD_STYLE");
        color = DefRest.getString(json, "CD_COLOR");
        size = DefRest.getString(json, "CD_SIZE");
        degree = !DefRest.getString(json, "DS_DEGREE").isEmpty() ? DefRest.getString(json, "DS_DEGREE") : null;

        dm_read = DefRest.isNotNull(json, "DM_READ") ? DefRest.getLong(json, "DM_READ") : 0;
    }

    /**
     * Scs and Sscs carry no degree, and Scs and Sdcs carry no sequence, so those fields stay null;
     * dm_read stays 0 in all four.
     */
    public Product(Scs product) {
        style = product.CD_STYLE;
        degree = null;
        color = product.CD_COLOR;
        size = product.CD_SIZE;
    }

    public Product(Sscs product) {
        seq = product.SEQ;
        style = product.CD_STYLE;
        degree = null;
        color = product.CD_COLOR;
        size = product.CD_SIZE;
    }

    public Product(Sdcs product) {
        style = product.CD_STYLE;
        degree = product.DS_DEGREE;
        color = product.CD_COLOR;
        size = product.CD_SIZE;
    }

    public Product(Ssdcs product) {
        seq = product.SEQ;
        style = product.CD_STYLE;
        degree = product.DS_DEGREE;
        color = product.CD_COLOR;
        size = product.CD_SIZE;
    }

    /**
     * 判断序号、款式、颜色、尺码和等级是否都相同。
     */
    public boolean isSscsdIdentical(Product product) {
        // StringUtils.equals treats two nulls as equal, so products missing the same attributes
        // still match. qty, INFO, dm_read and the codes are not compared.
        if (!StringUtils.equals(seq, product.seq))
            return false;
        if (!StringUtils.equals(style, product.style))
            return false;
        if (!StringUtils.equals(color, product.color))
            return false;
        if (!StringUtils.equals(size, product.size))
            return false;
        if (!StringUtils.equals(degree, product.degree))
            return false;

        return true;
    }

    @Override
    public String toString() {
        // Includes qty and INFO but not the collected codes.
        return "{" +
                "SEQ=" + seq +
                ", STYLE='" + style + '\'' +
                ", COLOR='" + color + '\'' +
                ", SIZE='" + size + '\'' +
                ", DEGREE='" + degree + '\'' +
                ", QTY=" + qty +
                ", INFO=" + INFO +
                '}';
    }
}

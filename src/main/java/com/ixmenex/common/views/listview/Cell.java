/*
 * Holds one list-view cell: a text value, a color and a Properties object, tied to its header and
 * row. Text is written through several setters (plain strings, Y/N flags, product codes, JSON
 * columns read through DefRest, formatted string resources) and read back as text, an int or a
 * three-state boolean. The Context serves only to resolve string resources, and equality and
 * hashing look at the text alone.
 */
package com.ixmenex.common.views.listview;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.webservice.DefRest;

import org.apache.commons.lang3.StringUtils;

public class Cell {
    private final AbstHeader mHeader;
    private final Row mRow;
    private final Properties mProperties;
    private final Context mContext;
    private int mColor;
    private String mText;

    public Cell(Context _context, AbstHeader _header, Row _row) {
        mColor = Color.BLACK;
        mContext = _context;
        mHeader = _header;
        mRow = _row;
        mText = "";
        mProperties = new Properties();
    }

    public Properties getProperties() {
        return mProperties;
    }

    public AbstHeader getHeader() {
        return mHeader;
    }

    public void setColor(int _color) {
        mColor = _color;
    }

    public int getColor() {
        return mColor;
    }

    public String getText() {
        return mText;
    }

    /**
     * Any parse failure, including null or empty text, yields -1, so stored text "-1" looks the
     * same as a non-numeric value.
     */
    public int getAsInt() {
        int number;
        try {
            number = Integer.parseInt(mText);
        } catch ( Exception e){
            number = -1;
        }
        return number;
    }

    /**
     * Only exactly "Y" or "N" map to true or false; anything else, including null or lowercase
     * "y", gives null.
     */
    public Boolean getAsBool() {
        return mText != null && StringUtils.equalsAny(mText, "Y", "N") ?
                mText.equals("Y") : null;
    }

    public void setText(boolean yesNo){
        mText = yesNo ? "Y" : "N";
    }

    public void setText(String _text) {
        mText = _text;
    }

    /**
     * A product code: style-color-size.
     */
    public void setText(String style, String color, String size) {
        // For "A1", "BK", "95" this stores "A1-BK-95"; a null part is written as the text null.
        mText = style + "-" + color + "-" + size;
    }

    public void setTextOfStyleInfo(JsonElement jsonElement) {
        int qtStyle = DefRest.getInt(jsonElement, "QT_STYLE");
        String dsStyle = DefRest.getString(jsonElement, "DS_STYLE");
        // DefRest.getInt returns -1 for a missing QT_STYLE, so only an exact 0 keeps the bare
        // DS_STYLE; -1 and positive counts both go through the resource format with the style name
        // and the count.
        mText = qtStyle != 0 ?
                mContext.getString(R.string.msg_single_and_others, dsStyle, qtStyle) : dsStyle;
    }

    public void setText(JsonElement jsonElement, String columnName) {
        setText(DefRest.getString(jsonElement, columnName));
    }

    public void setText(int resId, Object... args){
        mText = mContext.getString( resId, args);
    }

    public void setIntText(JsonElement jsonElement, String columnName) {
        setIntText(DefRest.getInt(jsonElement, columnName));
    }

    /**
     * The JSON overload never passes null here, because DefRest.getInt returns -1 for a missing
     * column, and that is stored as "-1".
     */
    public void setIntText(Integer _qty) {
        if( _qty != null )
            mText = String.valueOf(_qty);
        else
            mText = StringUtils.equalsAny("BRAND_A","BRAND_B", "BRAND_A") ? "0" : null;// build-specific check; a missing quantity is shown as 0
    }

    @Override
    public String toString() {
        return "Cell{" +
                "mHeader=" + mHeader +
                ", mText='" + mText + '\'' +
                '}';
    }

    /**
     * Header, row and color are ignored, so two cells in different columns with the same text are
     * equal; hashCode follows this by hashing only the text.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cell cell = (Cell) o;
        return StringUtils.equals(mText, cell.mText);
    }

    @Override
    public int hashCode() {
        return mText == null ? 0 : mText.hashCode();
    }
}

/*
 * Adds an optional OnReplaceListener to a text column's Properties. display first lets the base
 * Properties turn the cell text into the shown text, then passes that result through the listener
 * when one is set. newInstance carries the listener into the new instance, and the setter
 * overrides return TextProperties so chained building keeps the subtype.
 */
package com.ixmenex.common.views.listview;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.ixmenex.R;

/**
 * Properties of a text column whose stored text is shown through a replace rule
 * (e.g. "Y"/"N" as RFID/바코드, a telephone number with dashes).
 */
public class TextProperties extends Properties {

    public interface OnReplaceListener {
        String replace(String text);

        /** "Y" shows as RFID, "N" as barcode; other text as it is */
        class YN_RFID implements OnReplaceListener {
            private final Context mContext;

            public YN_RFID(Context context) {
                mContext = context;
            }

            @Override
            public String replace(String text) {
                // Because the constant is compared first, a null text falls through unchanged;
                // only exact, case-sensitive "Y" and "N" are replaced.
                if ("Y".equals(text)) return mContext.getString(R.string.ui_rfid);
                if ("N".equals(text)) return mContext.getString(R.string.ui_barcode);
                return text;
            }
        }

        /** a telephone number formatted with dashes */
        class Telephone implements OnReplaceListener {
            @Override
            public String replace(String text) {
                if (text == null) return null;
                // formatNumber returns null when it cannot format the text for the region code
                // given, so the fallback shows the raw text, for example an input that is not a
                // phone number.
                String formatted = PhoneNumberUtils.formatNumber(text, "KR");
                return formatted != null ? formatted : text;
            }
        }
    }

    private OnReplaceListener mReplace;

    public static TextProperties build() {
        return new TextProperties();
    }

    public static TextProperties build(int titleRes) {
        return build().setTitleRes(titleRes);
    }

    public static TextProperties build(int titleRes, int width) {
        return build().setTitleRes(titleRes).setWidth(width);
    }

    public TextProperties setReplace(OnReplaceListener replace) {
        mReplace = replace;
        return this;
    }

    public OnReplaceListener getReplace() {
        return mReplace;
    }

    @Override
    protected Properties newInstance() {
        TextProperties p = new TextProperties();
        // The listener is shared by reference, so both instances apply the same object.
        p.mReplace = mReplace;
        return p;
    }

    @Override
    String display(Row row, AbstHeader header, String text) {
        // The replace rule sees the base class's display result, not the raw cell text; with no
        // listener set, that result is returned as it is.
        String shown = super.display(row, header, text);
        return mReplace != null ? mReplace.replace(shown) : shown;
    }

    @Override
    public TextProperties setTitleRes(int titleRes) {
        // Calls the base setter, then returns this as a TextProperties, so build(titleRes) can
        // still chain setReplace afterwards.
        super.setTitleRes(titleRes);
        return this;
    }

    @Override
    public TextProperties setWidth(int width) {
        super.setWidth(width);
        return this;
    }

    @Override
    public TextProperties setGravity(int gravity) {
        super.setGravity(gravity);
        return this;
    }

    @Override
    public TextProperties setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }
}

package com.ixmenex.common.views.listview;

import android.view.Gravity;

/**
 * A list column. The enums of headers (DefHeader, Header) implement this and hand their defaults
 * (title, width, type, gravity) to the adapter, where a column's Properties can override them.
 */
public interface AbstHeader {

    enum Type {
        /** plain text column */
        NONE,
        /** row number, filled by the adapter */
        INDEX,
        /** check box column: the cell text is "T" or "F" */
        CHECKBOX,
        /** number column summed in the footer */
        SUM,
        /** number column summed in the footer */
        CONTROL,
        /** column that only carries data, hidden unless the form titles or sizes it */
        TEMP
    }

    Type getType();

    int getTitleRes();

    int getWidth();

    default int getGravity() {
        return Gravity.CENTER;
    }
}

package com.ixmenex.common.views.listview;

import android.view.Gravity;

/**
 * The columns of a UsListAdapter bound to a product list, declared in its onBindHeader: a column
 * per header (with its title or Properties), or a plain text column named by a label, whose cells
 * a row finds with Row.cell(label).
 */
public class UsListHeader {

    /**
     * A column named by its label text; two labels with the same text are the same column.
     */
    static final class Label implements AbstHeader {
        final String name;

        Label(String name) {
            this.name = name;
        }

        @Override
        public Type getType() {
            return Type.NONE;
        }

        @Override
        public int getTitleRes() {
            return -1;
        }

        @Override
        public int getWidth() {
            return 80;
        }

        @Override
        public int getGravity() {
            return Gravity.CENTER;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Label && name.equals(((Label) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final UsListAdapter mAdapter;

    UsListHeader(UsListAdapter adapter) {
        mAdapter = adapter;
    }

    public UsListHeader add(AbstHeader header, int titleRes) {
        mAdapter.addHeader(header, titleRes);
        return this;
    }

    public UsListHeader add(AbstHeader header, Properties properties) {
        mAdapter.addHeader(header, properties);
        return this;
    }

    /**
     * A column with the header's own title, width and type.
     */
    public UsListHeader addLabel(AbstHeader header) {
        mAdapter.addHeader(header);
        return this;
    }

    /**
     * A text column titled by the label.
     */
    public UsListHeader addLabel(String label) {
        mAdapter.addHeader(new Label(label), Properties.build().setTitle(label));
        return this;
    }
}

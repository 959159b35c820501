package com.ixmenex.common.views.listview;

import android.view.View;

/**
 * The view side of a list row: a Holder keeps the view one row is drawn into, handed to the
 * drawing hooks of UsListAdapter (onRowDrawing, onBindViewHolder) so a form can fill the row's
 * cells and put listeners on the row's view.
 */
public abstract class AbstView {

    public static class Holder {
        /** the view the row is drawn into */
        public final View itemView;

        public Holder(View itemView) {
            this.itemView = itemView;
        }
    }
}

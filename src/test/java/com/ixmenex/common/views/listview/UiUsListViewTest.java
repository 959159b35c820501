/*
 * Exercises UsListView through its adapter set-up. setUp declares a check, a product, a quantity
 * and a hidden TEMP0 column, turns on row selection and a footer, and logs each selection change
 * as a before/current pair in selections. Rows are built with addRow and found again by tag, by
 * cell value or by predicate. part reaches into the list's first child to read the header strip at
 * index 0 and the footer strip at index 2. The tests call notifyDataSetChanged after changing
 * cells and before reading the footer sum.
 */
package com.ixmenex.common.views.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmenex.common.form.DefHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The list as the forms use it: columns declared in setAdapter, rows added and filled, checked
 * through the header box or setCheckedAll, counted, summed in the footer, selected.
 */
@RunWith(RobolectricTestRunner.class)
public class UiUsListViewTest {

    private UsListView listView;
    /**
     * Each entry is {before, current} as the selection listener receives them; before is null on
     * the first selection.
     */
    private final List<Row[]> selections = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        listView = new UsListView(activity);
        listView.setAdapter(adapter -> adapter
                .addHeader(DefHeader.Check)
                .addHeader(DefHeader.CD_PROD)
                .addHeader(DefHeader.QT)
                .addHeader(DefHeader.TEMP0)
                .isSelectRow(true)
                .setOnRowSelctedChangeListener((before, current) -> selections.add(new Row[]{before, current}))
                .isHaveFooter(true));
    }

    private Row addRow(String prod, String qty) {
        Row row = listView.newRow();
        row.cell(DefHeader.CD_PROD).setText(prod);
        row.cell(DefHeader.QT).setText(qty);
        row.cell(DefHeader.TEMP0).setText("hidden-" + prod);
        // The tag is the product code, which listView.row(tag) looks up.
        row.setTag(prod);
        return row;
    }

    private LinearLayout part(int index) {
        // The list's first child is a layout of strips; the tests read the header at index 0 and
        // the footer at index 2.
        return (LinearLayout) ((LinearLayout) listView.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void rowsAreFoundCountedAndSummedInTheFooter() {
        // The grouped "1,200" counts as 1200 and the empty quantity adds nothing, so the footer
        // expects 1,200 + 300 = 1,500.
        addRow("A", "1,200");
        Row b = addRow("B", "");
        addRow("C", "300");
        listView.notifyDataSetChanged();

        assertEquals(3, listView.getCount());
        assertSame(b, listView.row("B"));
        assertSame(b, listView.row(DefHeader.CD_PROD, "B"));
        // Only "C" sorts after "B", so the predicate matches one row.
        assertEquals(1, listView.rows(r -> r.cell(DefHeader.CD_PROD).getText().compareTo("B") > 0).size());

        // header and footer show the visible columns only (TEMP0 is hidden): check, prod, qty
        assertEquals(3, part(0).getChildCount());
        assertEquals(3, part(2).getChildCount());
        // Footer index 2 is the quantity column, after check and product.
        assertEquals("1,500", ((TextView) part(2).getChildAt(2)).getText().toString());

        // a value that is not a number makes the column's sum 0
        b.cell(DefHeader.QT).setText("x");
        listView.notifyDataSetChanged();
        assertEquals("0", ((TextView) part(2).getChildAt(2)).getText().toString());

        // removeRow returns true for a row the list held; after that neither the tag lookup nor
        // the count includes it.
        assertTrue(listView.removeRow(b));
        assertNull(listView.row("B"));
        assertEquals(2, listView.getCount());
    }

    @Test
    public void checkingAllSkipsDisabledCellsAndTheHeaderBoxChecksTheColumn() {
        Row a = addRow("A", "1");
        Row b = addRow("B", "2");
        // With B's check cell disabled, setCheckedAll checks only A.
        b.cell(DefHeader.Check).getProperties().setEnable(false);

        listView.setCheckedAll(true);
        assertEquals(1, listView.getCheckedRow().size());
        assertSame(a, listView.getCheckedRow(DefHeader.Check).get(0));

        // setChecked on the Check column clears the check set above, leaving no checked rows.
        listView.setChecked(DefHeader.Check, false);
        assertEquals(0, listView.getCheckedRow().size());

        CheckBox headerBox = (CheckBox) part(0).getChildAt(0);
        // Checking the header box writes "T" into A's check cell and makes isChecked true.
        headerBox.setChecked(true);
        assertEquals("T", a.cell(DefHeader.Check).getText());
        assertTrue(listView.isChecked());

        // clear removes every row and also resets the header box to unchecked.
        listView.clear();
        assertEquals(0, listView.getCount());
        assertEquals(false, headerBox.isChecked());
    }

    @Test
    public void selectingARowTellsTheListenerOnlyWhenTheSelectionChanges() {
        Row a = addRow("A", "1");
        Row b = addRow("B", "2");

        // Selecting index 0 fires (null, A); selecting A again changes nothing and fires no call;
        // the predicate then selects B and fires (A, B), giving two entries.
        listView.setSelectedRow(0);
        listView.setSelectedRow(a);
        listView.setSelectedRow(r -> "B".equals(r.getTag()));

        assertSame(b, listView.getSelectedRow());
        assertEquals(2, selections.size());
        assertNull(selections.get(0)[0]);
        assertSame(a, selections.get(1)[0]);
        assertSame(b, selections.get(1)[1]);
    }

    @Test
    public void columnsSetAgainReplaceTheShownOnes() {
        // A second setAdapter replaces the columns, so the header strip now holds one cell instead
        // of three.
        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.CD_PROD));

        assertEquals(1, part(0).getChildCount());
    }

    @Test
    public void reDrawRefillsTheRowsFromTheCollection() {
        List<String> products = new ArrayList<>();
        products.add("A");
        products.add("B");
        // reDraw reads products again, which is how the removal of A below shows up.
        listView.setAdapter("collection", new UsListView.OnCollectionAdapterInitialize<String>(products) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.CD_PROD).addHeader(DefHeader.QT).isHaveFooter(true);
            }

            @Override
            public void displayObject(UsListAdapter adapter, String object) {
                Row row = adapter.row(object);
                // Reuses the row tagged with the object, or else adds a new row tagged with it, so
                // a redraw refills rows instead of adding duplicates.
                if (row == null) row = adapter.newRow().setTag(object);
                row.cell(DefHeader.CD_PROD).setText(object);
                row.cell(DefHeader.QT).setText("5");
            }

            @Override
            public com.ixmenex.common.domain.UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(com.ixmenex.common.domain.UsList<com.ixmenex.common.model.Sdcs<com.ixmenex.common.domain.UsList<String>>> result) {
            }
        });
        assertEquals(2, listView.getCount());

        products.add("C");
        // displayObject shows one new object through the same callback, without a full redraw.
        listView.displayObject("C");
        assertEquals(3, listView.getCount());

        products.remove("A");
        // After A is taken out of the collection, reDraw leaves only the B and C rows.
        listView.reDraw();
        assertEquals(2, listView.getCount());
        // With no check column, quantity is footer index 1; two rows of 5 sum to 10.
        assertEquals("10", ((TextView) part(2).getChildAt(1)).getText().toString());
    }
}

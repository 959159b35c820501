/*
 * Exercises UsDateView and UsEditText on a Robolectric activity. The date tests compare against
 * day(offset), today shifted and formatted as yyyyMMdd, and record listener callbacks as strings
 * in calls. The edit-text tests check how a set CDS, the validater and the min/max range shape
 * what getText, getCDS and the listeners see.
 */
package com.ixmenex.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.ixmenex.common.domain.CDS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The fields as the forms read them: dates as yyyyMMdd, a CDS kept until the text is typed over,
 * the enter key and side button guarded by the validater, and the number range.
 */
@RunWith(RobolectricTestRunner.class)
public class UiUsFieldsTest {

    private Activity activity;
    /**
     * JUnit makes a new instance for each test, so calls starts empty in every one.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // Uses the same yyyyMMdd pattern as the view's text getters, so the strings compare equal.
        return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(c.getTime());
    }

    @Test
    public void aRangeRunsFromTheOffsetToToday() {
        UsDateView dv = new UsDateView(activity);
        dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
        // In range mode an offset of -14 days puts the from date 14 days back and leaves the to
        // date on today.
        dv.setToday(Calendar.DATE, -14);
        assertEquals(day(-14), dv.getFromDateText());
        assertEquals(day(0), dv.getToDateText());

        dv.setOnDateSelectedListener((type, from, to) -> calls.add(type + " " + from + " " + to));
        // false picks the to date: the listener gets type TO, the unchanged from date and the new
        // to date.
        dv.onDatePicked(false, "20240131");
        assertEquals("TO " + day(-14) + " 20240131", calls.get(0));
    }

    @Test
    public void aSingleDateReportsTheDateBeforeAndAfter() {
        UsDateView dv = new UsDateView(activity);
        // In single mode the to date reads the same as the single date.
        dv.setDate("20240105");
        assertEquals("20240105", dv.getDateText());
        assertEquals("20240105", dv.getToDateText());

        dv.setOnDateSelectedListener((type, before, after) -> calls.add(type + " " + before + " " + after));
        // true picks the single date; the listener gets the old date then the new one, here
        // 20240105 then 20240110.
        dv.onDatePicked(true, "20240110");
        assertEquals("20240110", dv.getDateText());
        assertEquals(List.of("SINGLE 20240105 20240110"), calls);
    }

    @Test
    public void theCdsIsKeptUntilTheTextIsTypedOver() {
        UsEditText et = new UsEditText(activity);
        et.setCDS("S001", "본점");
        assertEquals("본점", et.getText());
        assertEquals("S001", et.getCDS().getCode());

        // setCDSConlon shows "code : display", while getCDS still returns the code that was set.
        et.setCDSConlon(new CDS("S002", "지점"));
        assertEquals("S002 : 지점", et.getText());
        assertEquals("S002", et.getCDS().getCode());

        // Typing over the text drops the set CDS, and getCDS then uses the typed text as its code.
        et.getEditText().setText("직접입력");
        assertEquals("직접입력", et.getCDS().getCode());
    }

    @Test
    public void enterAndTheButtonRunOnlyWhenTheValidaterPasses() {
        UsEditText et = new UsEditText(activity);
        et.setAllCaps(true);
        et.setOnKeyEnterDownListener(text -> calls.add("enter " + text));
        et.setOnButtonClickListener(v -> calls.add("button " + et.getText()));
        // Texts shorter than 4 chars fail, so neither enter nor the side button reaches its
        // listener.
        et.setValidater((context, text) -> text.length() >= 4);

        et.getEditText().setText("ab");
        et.getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        et.performButtonClick();
        assertTrue(calls.isEmpty());

        et.getEditText().setText("abcd");
        et.getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        et.performButtonClick();
        // With all caps on, both listeners see "ABCD" although "abcd" was typed.
        assertEquals(List.of("enter ABCD", "button ABCD"), calls);
    }

    @Test
    public void theNumberRangeRejectsValuesOutside() {
        UsEditText et = new UsEditText(activity);
        et.setMinMaxValue(0, 100);
        et.getEditText().setText("");
        et.getEditText().append("1");
        et.getEditText().append("5");
        // Appending "0" would make 150, above the max of 100, so that char is refused and the text
        // stays "15".
        et.getEditText().append("0");
        assertEquals("15", et.getText());
        assertFalse(et.isEmpty());
        // clear empties the field, so isEmpty turns true.
        et.clear();
        assertTrue(et.isEmpty());
    }
}

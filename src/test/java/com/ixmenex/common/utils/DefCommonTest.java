/*
 * Checks DefCommon's string conversions: hex text to characters, stripping a reader prefix from a
 * validated code, and turning dates into and out of the CODE (yyyyMMdd) and DISPLAY (yyyy-MM-dd)
 * forms of CDS.Type. Each test builds its input inline and asserts the result.
 */
package com.ixmenex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ixmenex.common.domain.CDS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/**
 * The conversions that the scanner filter (depart code in the EPC) and the forms (tags, dates)
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefCommonTest {

    @Test
    public void hexToStringDecodesDepartCodeOfEpc() {
        // Chars 27-30 of an EPC hold the depart code as hex text, padded with a space.
        String epc = "3034257BF7194E4000000001" + "000" + DefCommon.stringToHex(" V") + "0";
        assertEquals("V", DefCommon.hexToString(epc.substring(27, 31)).trim());
        assertEquals("AB", DefCommon.hexToString("4142"));
    }

    @Test
    public void hexToStringKeepsInputThatIsNotText() {
        // Hex that does not decode to printable text, and text that is not hex at all, both come
        // back unchanged.
        assertEquals("0A0B", DefCommon.hexToString("0A0B"));
        assertEquals("ZZ", DefCommon.hexToString("ZZ"));
    }

    @Test
    public void transValidateCodeDropsReaderPrefixAndRejectsOtherLengths() {
        String code = "00000000000000000000000000163790";
        // A 36-char input with the "3000" prefix is cut to the 32-char code, exactly 32 chars pass
        // as they are, and 31 chars give null.
        assertEquals(code, DefCommon.transValidateCode("3000" + code));
        assertEquals(code, DefCommon.transValidateCode(code));
        assertNull(DefCommon.transValidateCode(code.substring(1)));
    }

    @Test
    public void dateCodeAndDisplayFormsRoundTrip() {
        Calendar cal = Calendar.getInstance();
        // clear zeroes the time fields, so getTime is midnight and can equal what parseDate
        // returns for a date-only string; 2024-02-29 also checks a leap day.
        cal.clear();
        cal.set(2024, Calendar.FEBRUARY, 29);

        assertEquals("20240229", DefCommon.formatDate(CDS.Type.CODE, cal));
        assertEquals("2024-02-29", DefCommon.formatDate(CDS.Type.DISPLAY, cal));
        assertEquals(cal.getTime(), DefCommon.parseDate(CDS.Type.DISPLAY, "2024-02-29"));
        // Text that cannot be parsed yields null, not an exception.
        assertNull(DefCommon.parseDate(CDS.Type.CODE, "not a date"));
    }
}

/*
 * Checks that IntelHexRecord parses one Intel HEX line into its byte count, address, record type
 * and data bytes. A line with a wrong checksum, one that is cut short, or one with no leading
 * colon each throws IllegalArgumentException.
 */
package com.mivivik.module.phychips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntelHexRecordTest {

    @Test
    public void parsesADataRecord() {
        IntelHexRecord record = new IntelHexRecord(":0300300002337A1E");
        assertEquals(3, record.length());
        assertEquals(0x0030, record.address());
        assertEquals(0, record.type());
        assertArrayEquals(new byte[]{0x02, 0x33, 0x7A}, record.data());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsABadChecksum() {
        // This is the valid record with only its last checksum byte changed, so only the checksum
        // check can reject it.
        new IntelHexRecord(":0300300002337A1F");
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsATruncatedLine() {
        new IntelHexRecord(":0300300002");
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsALineWithoutColon() {
        new IntelHexRecord("0300300002337A1E");
    }
}

package com.mivivik.module.phychips;

public class IntelHexRecord {

    private String hexLine = null;
    private int length = 0;
    private int address = 0;
    private int type = 0;
    private int checksum = 0;
    private byte[] data = null;

    /**
     * Construct data record from a line in an IntelHex file.
     * @param line Line from IntelHex file.
     * @throws IllegalArgumentException When the line is not a valid IntelHex
     *         data line.
     */
    public IntelHexRecord(String line) throws IllegalArgumentException {
        this.hexLine = line;
        if (!parseRecord()) {
            throw new IllegalArgumentException(line);
        }
    }

    /**
     * Check the checksum of the record (to validate from file).
     * @return Computed checksum of the record.
     */
    private int computeChecksum() {

        int sum = 0;

        // Sums every byte pair after the colon, stopping before the final checksum pair.
        for (int i = 1; i != this.hexLine.length() - 2; i+=2) {
            sum +=  Integer.parseInt(this.hexLine.substring(i,i+2), 16);
        }

        // The two's complement of the low byte of the sum. For example, a sum of 500 gives 500 %
        // 256 = 244, and 256 - 244 = 12. A sum that is a multiple of 256 gives 0.
        return ((256 - (sum%256))%256);
    }

    /**
     * Parse the hex line to initialize data.
     * @return True if parsed, false if invalid record.
     */
    private boolean parseRecord() {

        // Expected layout: a colon, then the byte count (2 hex digits), address (4), record type
        // (2), the data bytes, and the checksum (2).
        if (hexLine.charAt(0) != ':') {
            return false;
        }

        length = Integer.parseInt(this.hexLine.substring(1,3), 16);
        if (this.hexLine.length() < 11 + (length * 2)) {
            return false;
        }
        address = Integer.parseInt(this.hexLine.substring(3,7), 16);
        type = Integer.parseInt(this.hexLine.substring(7,9), 16);

        byte [] m_data = new byte[length];
        for (int i = 0; i != length; i++) {
            m_data[i] = (byte) Integer.parseInt(this.hexLine.substring(9 + (i*2),9 + (i*2) + 2), 16);
        }

        assert(m_data.length == length);
        this.data = m_data;

        this.checksum = Integer.parseInt(this.hexLine.substring(this.hexLine.length()-2), 16);

        if (this.checksum != computeChecksum()) {
            return false;
        }
        return true;
    }

    public int length() {
        return this.length;
    }
    public int type() {
        return this.type;
    }
    public int address() {
        return this.address;
    }
    public byte [] data() {
        return this.data;
    }
}

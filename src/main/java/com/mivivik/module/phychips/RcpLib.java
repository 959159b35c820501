package com.mivivik.module.phychips;

/**
 * RCP frame helpers: big-endian fields and the frame CRC (CRC-16/CCITT, initial 0xFFFF) over the
 * bytes from the message type through the end mark.
 */
public class RcpLib {

    public static void convertIntToByteArray(int value, byte[] dest, int offset, int size) {
        for (int i = 0; i < size; i++) dest[offset + i] = (byte) (value >> (8 * (size - 1 - i)));
    }

    public static int convertByteArrayToInt(byte[] src, int offset, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) value = (value << 8) | (src[offset + i] & 0xFF);
        return value;
    }

    public static int covertUShorttoInt(short value) {
        return value & 0xFFFF;
    }

    public static int covertUbytetoInt(byte value) {
        return value & 0xFF;
    }

    private static int crc(int[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }

    /** CRC of an encoded packet: packet[1] through the end mark at packet[5 + payload_len]. */
    public static int calculateCRC(RcpPacket packet) {
        int end = 5 + packet.payload_len + 1;
        int[] data = new int[end];
        for (int i = 0; i < end; i++) data[i] = packet.packet[i];
        return crc(data, 1, end);
    }

    /** Whether a received frame's last two bytes are the CRC of its bytes from index 1. */
    public static boolean Chk_CRC(int[] frame) {
        if (frame.length < 4) return false;
        int expected = ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF);
        return crc(frame, 1, frame.length - 2) == expected;
    }

    /** Values as hex text, two digits each. */
    public static String int2str(int[] data) {
        return new String(EpcConverter.toHexString(data));
    }
}

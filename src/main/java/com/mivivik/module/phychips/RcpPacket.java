/*
 * Builds and checks frames in one reusable byte buffer: 0xBB at index 0, a type byte at 1, a code
 * byte at 2, a two-byte payload length at 3, the payload from 5, 0x7E right after the payload and
 * a two-byte CRC after that. The single instance owns the buffer and both lengths, so encoding and
 * checking share state and only one frame fits at a time. Encoding needs startEncodePacket, then
 * the payload bytes written from index 5, then endEncodePacket. checkValidPacket relies on
 * payload_len already matching the frame in the buffer.
 */
package com.mivivik.module.phychips;

public class RcpPacket {
    /**
     * The only instance; the private constructor keeps others from being made, so all callers
     * share one buffer.
     */
    public static final RcpPacket INSTANCE = new RcpPacket();
    public int packet_len;
    public int payload_len;
    /**
     * Largest payload the buffer holds; the buffer is 8 bytes longer to fit the five header bytes,
     * the end byte and two CRC bytes.
     */
    private int maxPacketSize = 256;
    private RcpPacket() {
        packet = new byte[maxPacketSize + 8];
    }

    public static RcpPacket getInstance() {
        return INSTANCE;
    }

    public byte[] packet;

    /**
     * Grows the buffer only when the payload exceeds the current maximum, and never shrinks it; a
     * regrow is a fresh array, so earlier contents are lost. Example: payload 300 gives a 308-byte
     * buffer and packet_len 308 with the end byte and CRC, or 306 without.
     */
    public void checkPacketSize(int payload_len, boolean isEndByte) {
        if (payload_len > maxPacketSize) {
            maxPacketSize = payload_len;
            packet = new byte[payload_len + 8];
        }
        this.payload_len = payload_len;
        if (isEndByte) {
            this.packet_len = payload_len + 5 + 3 /* endByte + 2byteCRC */;
        } else {
            this.packet_len = payload_len + 5 + 1;
        }
    }


    public void startEncodePacket(byte high_layer, byte low_layer, int payload_len, boolean isEndByte) throws RcpException {
        checkPacketSize(payload_len, isEndByte);

        packet[0] = (byte) 0xBB;
        packet[1] = high_layer;
        packet[2] = low_layer;
        // The length goes into indices 3 and 4; the payload area between index 5 and the end byte
        // is not written here.
        RcpLib.convertIntToByteArray(payload_len, packet, 3, 2);
        // The end byte sits directly after the payload, so it moves with payload_len.
        packet[5 + payload_len] = 0x7E;
    }

    /**
     * Must run after startEncodePacket, because it uses the payload_len set there; for a 10-byte
     * payload the CRC fills indices 16 and 17.
     */
    public void endEncodePacket() throws RcpException {
        int crc = RcpLib.calculateCRC(this);
        RcpLib.convertIntToByteArray(crc, packet, 5 + payload_len + 1, 2);
    }

    private void checkPayloadLength(int length) throws RcpException {
        if (payload_len != length) {
            throw new RcpException("invalid packet format", (byte) 3);
        }
    }

    private void checkPayloadIsZero() throws RcpException {
        // Passes only for a one-byte payload whose byte is 0.
        if ((payload_len != 1) || (packet[5] != 0)) {
            throw new RcpException("invalid packet format", (byte) 3);
        }
    }

    private void checkPayloadIs31() throws RcpException {
        if ((payload_len != 1) || (packet[5] != 0x1F)) {
            throw new RcpException("invalid packet format", (byte) 3);
        }
    }

    /**
     * Checks run in order: fixed bytes, then CRC, then per-code payload rules; the first failure
     * throws with code 3 for format or 4 for CRC.
     */
    public void checkValidPacket() throws RcpException {

        /* check valid packet */
        if (packet[0] != (byte) 0xBB
                || (packet[1] != 0x00 && packet[1] != 0x01 && packet[1] != 0x02)
                || packet[payload_len + 5] != 0x7E) {
            throw new RcpException("invalid packet format", (byte) 3);
        }

        /* check packet CRC */
        int crc_calc;

        // The computed CRC is compared with the two bytes stored right after the end byte.
        crc_calc = RcpLib.calculateCRC(this);

        if (RcpLib.convertByteArrayToInt(packet, 5 + payload_len + 1, 2) != crc_calc) {
            throw new RcpException("invalid packet: CRC mismatch", (byte) 4);
        }

        // Type 0 frames stop here with no per-code checks, so the type tests in later branches
        // only see types 1 and 2.
        if (packet[1] == 0x00) {
            return; /* no further field checks for this message type */
        }

        try {
            // Code bytes not named below pass without a payload check.
            if (packet[2] == 1) {
                checkPayloadIsZero();
            } else if (packet[2] == 3) {/* do nothing */}
            else if (packet[2] == 6) {
                checkPayloadLength(1);
            } else if (packet[2] == 7) {
                checkPayloadIsZero();
            } else if (packet[2] == 8) {
                checkPayloadIsZero();
            } else if (packet[2] == 11) {
                // Byte 11 must have its low seven bits clear, so it is 0 or 0x80, giving a
                // required payload length of 7 or 135.
                int len = 7 + RcpLib.covertUbytetoInt(packet[11]);

                if ((len != payload_len) || ((packet[11] & 0x7F) != 0))
                    throw new RcpException("invalid packet format", (byte) 3);
            } else if (packet[2] == 12) {
                checkPayloadIsZero();
            } else if (packet[2] == 13) {
                // Needs a two-byte payload whose second byte, at index 6, has its low three bits
                // clear.
                if ((payload_len != 2) || ((packet[6] & 0x07) != 0))
                    throw new RcpException("invalid packet format", (byte) 3);
            } else if (packet[2] == 14) {
                checkPayloadIsZero();
            } else if (packet[2] == 17) {
                checkPayloadLength(2);
            } else if (packet[2] == 18) {
                checkPayloadIsZero();
            } else if (packet[2] == 19) {
                checkPayloadLength(11);
            } else if (packet[2] == 20) {
                checkPayloadIsZero();
            } else if (packet[2] == 21) {
                checkPayloadLength(2);
            } else if (packet[2] == 22) {
                checkPayloadIsZero();
            } else if (packet[2] == 23) {
                checkPayloadIsZero();
            } else if ((packet[2] == 34) || (packet[2] == 36)) {
                /* no payload check */
            } else if (packet[2] == 39) {
                // Type 1 needs a single 0 byte and type 2 a single 0x1F byte.
                if (packet[1] == 1) {
                    checkPayloadIsZero();
                } else if (packet[1] == 2) {
                    checkPayloadIs31();
                }
            } else if (packet[2] == 40) {
                checkPayloadIsZero();
            } else if (packet[2] == 41) {
                /* no payload check */
            } else if (packet[2] == 48) {
                // The first payload byte gives the rest of the length: a first byte of 4 requires
                // a 5-byte payload.
                checkPayloadLength(1 + RcpLib.covertUbytetoInt(packet[5]));
            } else if (packet[2] == 49) {
                checkPayloadIsZero();
            } else if (packet[2] == 50) {
                checkPayloadLength(4);
            } else if (packet[2] == 51) {
                checkPayloadIsZero();
            } else if (packet[2] == 52) {
                checkPayloadLength(1);
            } else if (packet[2] == 53) {
                checkPayloadIsZero();
            } else if (packet[2] == 54) {
                if (packet[1] == 1) {
                    checkPayloadIsZero();
                } else if (packet[1] == 2) {
                    checkPayloadIs31();
                }
            } else if (packet[2] == 37) {
                if (packet[1] == 1) {
                    checkPayloadIsZero();
                } else if (packet[1] == 2) {
                    checkPayloadIs31();
                }
            } else if (packet[2] == 55) {
                checkPayloadIsZero();
            } else if (packet[2] == 70) {
                checkPayloadIsZero();
            } else if (packet[2] == 71) {
                checkPayloadIsZero();
            } else if (packet[2] == 72) {
                checkPayloadIsZero();
            } else if (packet[2] == 101) {
                checkPayloadIsZero();
            } else if (packet[2] == (byte) 0x82) {
                checkPayloadIsZero();
            } else if (packet[2] == (byte) 0xB7) {
                checkPayloadLength(1);
            } else if (packet[2] == (byte) 0xC5) {
                checkPayloadLength(2);
            } else if (packet[2] == (byte) 0xD2) {
                checkPayloadIsZero();
            } else if (packet[2] == (byte) 0xD3) {
                checkPayloadIsZero();
            } else if (packet[2] == (byte) 0xD4 || packet[2] == (byte) 0xD8) {
                /* no payload check */
            } else if (packet[2] == (byte) 0xD9) {
                checkPayloadIsZero();
            } else if (packet[2] == (byte) 0xFF) {
                checkPayloadLength(1);
            }
        } catch (RcpException e) {
            throw e;
        }
    }

}

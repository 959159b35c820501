/*
 * Turns received reader frames into stored results and Handler messages. Bytes arrive through the
 * listener, which widens them to sign-extended ints, so later reads mask with 0xFF; it checks the
 * CRC unless the target is PR9000, then hands the ints to parse9200RxData. That method reads the
 * code byte and payload length, then either copies the frame into static buffers and raises the
 * static valid flag for other code to read through the getters, or, for tag reports, builds a text
 * line and posts it to the Handler. The buffers and option flags are static and shared by every
 * instance; only the Handler and target type belong to one instance.
 */
package com.mivivik.module.phychips;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class RcpResponse {
    /**
     * Holds the code byte, both length bytes and the payload of the last stored frame; each stored
     * frame replaces it with a new array.
     */
    private static int[] tmpCodeLengthPayload;
    private Handler handler = null;
    /**
     * Set true by the parser and never cleared here; setValid lets a reader reset it before
     * waiting for the next frame.
     */
    private static boolean valid;
    /**
     * When set, tag reports drop the first two payload bytes from the EPC.
     */
    private static boolean ignorePC;
    private static boolean convertLocate;
    /**
     * When set, tag reports carry only the value, with no EPC text.
     */
    private static boolean epcSelect;
    /**
     * When set, tag reports append the value after the EPC text.
     */
    private static boolean rssiTrackingState = true;
    private static int[] tmpData;

    private targetType type = null;

    public enum targetType {
        PR9000,
        PR9200

    }

    public int[] getTmpData() {
        return tmpData;
    }

    public int[] getTmpCodeLengthPayload() {
        return tmpCodeLengthPayload;
    }

    /**
     * Like the other setters, this writes a static field through this, so the change reaches every
     * instance.
     */
    public void setIgnorePC(boolean ignorePC) {
        this.ignorePC = ignorePC;
    }

    public void setConvertLocate(boolean convertLocate) {
        this.convertLocate = convertLocate;
    }

    public void setEpcSelect(boolean epcSelect) {
        this.epcSelect = epcSelect;
    }

    public void setRssiTrackingState(boolean rssiTrackingState) {
        this.rssiTrackingState = rssiTrackingState;
    }

    public boolean getRssiTrackingState() {
        return this.rssiTrackingState;
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Swaps only the Handler; the static buffers and flags keep their contents.
     */
    public void reinit(Handler handler) {
        this.handler = handler;
    }

    public RcpResponse(targetType rcpType, Handler handler) {
        this.type = rcpType;
        this.handler = handler;

    }

    private OnBytesAvailableListener listener = new OnBytesAvailableListener() {

        @Override
        public void onBytesAvailable(byte[] data) {
            int[] recvData = new int[data.length];
            for (int k = 0; k < recvData.length; k++) {
                // Each byte is sign-extended, so 0xC8 becomes -56 in the int array.
                recvData[k] = ((Byte) data[k]).byteValue();
            }
            targetType type = RcpResponse.this.type;
            // PR9000 frames skip the CRC check; PR9200 frames are dropped and logged when the CRC
            // check fails.
            if ((type == targetType.PR9000) || RcpLib.Chk_CRC(recvData)) {
                switch (type) {
                    case PR9000:
                    case PR9200:
                        parse9200RxData(recvData);
                        break;
                }
            } else {
                Log.i("RCPRsp", "crc_error");
            }
        }
    };

    public OnBytesAvailableListener getOnBytesAvailableListener() {
        return listener;
    }

    public void parse9200RxData(int[] rx_buf) {
        // At least the five header bytes must be present before the length can be read.
        if (rx_buf == null || rx_buf.length < 5) {
            Log.i("RCPRsp", "length_error");
            return;
        }
        // Big-endian length from bytes 3 and 4: 0x01 and 0x02 give 258.
        int payload_len = ((rx_buf[3] & 0xFF) << 8) | (rx_buf[4] & 0xFF);
        // The claimed payload must fit in what arrived; extra trailing bytes such as the end byte
        // and CRC are allowed.
        if (payload_len > rx_buf.length - 5) {
            Log.i("RCPRsp", "length_error");
            return;
        }
        byte commandCode = (byte) rx_buf[2];
        int[] payload = new int[payload_len];
        System.arraycopy(rx_buf, 5, payload, 0, payload_len);
        switch (commandCode) {
            case (byte) 0x82:
            case (byte) 0x83:
            case (byte) 0x85:
            case (byte) 0x87:
            case (byte) 0xAF:
            case (byte) 0xB1:
            case (byte) 0xD2:
            case (byte) 0xD3:
            case 0x07:
            case 0x0C:
            case 0x0E:
            case 0x12:
            case 0x14:
            case 0x16:
            case 0x17:
            case 0x1F:
            case 0x31:
            case 0x33:
            case 0x35:
            case 0x37:
            case 0x46:
            case 0x47:
            case 0x48:
            case 0x58:
            case 0x65:
            case 0x66:
                // data is copied to temporary buffer
                RcpResponse.tmpCodeLengthPayload = new int[3 + payload_len];
                // Copying from index 2 keeps code, length and payload together: a 4-byte payload
                // gives a 7-int array.
                System.arraycopy(rx_buf, 2, RcpResponse.tmpCodeLengthPayload, 0, 3 + payload_len);
                RcpResponse.valid = true;
                break;

            case (byte) 0xAE:
                // data is copied to temporary buffer
                RcpResponse.tmpCodeLengthPayload = new int[3 + payload_len];
                System.arraycopy(rx_buf, 2, RcpResponse.tmpCodeLengthPayload, 0, 3 + payload_len);
                RcpResponse.valid = true;
                return;

            // Both buffers get -1 as their first element, overwriting the code byte in one and the
            // first payload byte in the other.
            case (byte) 0xFF:
                if (payload_len < 1) {
                    return;
                }
                // both buffers are marked with -1 in their first element
                RcpResponse.tmpCodeLengthPayload = new int[3 + payload_len];
                System.arraycopy(rx_buf, 2, RcpResponse.tmpCodeLengthPayload, 0, 3 + payload_len);
                RcpResponse.tmpCodeLengthPayload[0] = -1;
                payload[0] = -1;
                RcpResponse.tmpData = payload;
                RcpResponse.valid = true;
                break;

            case 0x03:
            case 0x08:
                // data is copied to temporary buffer
                RcpResponse.tmpCodeLengthPayload = new int[3 + payload_len];
                System.arraycopy(rx_buf, 2, RcpResponse.tmpCodeLengthPayload, 0, 3 + payload_len);
                RcpResponse.valid = true;
                return;

            // Only tmpData is updated here; its first payload element is replaced by the code 0x1E
            // and tmpCodeLengthPayload keeps its old contents.
            case 0x1E:
                if (payload_len < 1) {
                    return;
                }
                payload[0] = 0x1E;
                RcpResponse.tmpData = payload;
                RcpResponse.valid = true;
                return;

            case 0x30:
                // data is copied to temporary buffer
                tmpCodeLengthPayload = new int[3 + payload_len];
                System.arraycopy(rx_buf, 2, RcpResponse.tmpCodeLengthPayload, 0, 3 + payload_len);
                valid = true;
                return;

            case 0x29: {
                tmpCodeLengthPayload = new int[3 + payload_len];
                System.arraycopy(rx_buf, 2, RcpResponse.tmpCodeLengthPayload, 0, 3 + payload_len);
                valid = true;

                // Besides storing the frame, posts its payload as text with arg1 7.
                Message message = handler.obtainMessage();
                message.what = 0;
                message.arg1 = 7;
                message.arg2 = 0;
                int[] echoData = new int[tmpCodeLengthPayload.length - 3];
                System.arraycopy(tmpCodeLengthPayload, 3, echoData, 0, tmpCodeLengthPayload.length - 3);
                message.obj = RcpLib.int2str(echoData);
                this.handler.sendMessage(message);
            }
            break;

            case 0x23: {
                // the last four payload bytes hold two level/gain pairs combined into one RSSI value
                int epcEnd = payload_len - 4;
                // The four trailing bytes must exist, and with ignorePC two leading bytes as well,
                // or the EPC array size would be negative.
                if (epcEnd < 0 || (ignorePC && payload_len < 6)) {
                    return;
                }
                int levelI = payload[epcEnd] & 0xFF;
                int levelQ = payload[payload_len - 3] & 0xFF;
                int gainI = payload[payload_len - 2] & 0xFF;
                int gainQ = payload[payload_len - 1] & 0xFF;
                // Each channel gives a dB value; the two are added as powers. Example: both levels
                // 100 and both gains 0 give -23 dB each, about -19.99 combined, and the int cast
                // truncates toward zero to -19.
                double dbI = Math.log10(levelI) * 20.0 - gainI - 33.0 - 30.0;
                double dbQ = Math.log10(levelQ) * 20.0 - gainQ - 33.0 - 30.0;
                double linearI = Math.pow(10.0, dbI / 20.0);
                double linearQ = Math.pow(10.0, dbQ / 20.0);
                int rssi = (int) (Math.log10(Math.sqrt(Math.pow(linearI, 2.0) + Math.pow(linearQ, 2.0))) * 20.0);

                Message message = this.handler.obtainMessage();
                if (convertLocate) {
                    // map the RSSI onto a 0..100 locate scale
                    double rssiValue = rssi;
                    int locate;
                    // Example: rssi -70 gives (-35 * 1.7) + 101 = 41.5, cast to 41; rssi -60 gives
                    // (20 * 3) + 3 = 63.
                    if (rssiValue < -65.0) {
                        locate = (int) ((rssiValue + 35.0) * 1.7 + 101.0);
                    } else if (!(rssiValue >= -80.0)) {
                        locate = 2;
                    } else {
                        locate = (int) ((rssiValue + 80.0) * 3.0 + 3.0);
                    }
                    // Results of 97 and above become 100 and negatives become 0: rssi -40 maps to
                    // 123 and is shown as 100.
                    rssi = locate >= 97 ? 100 : locate < 0 ? 0 : locate;
                    message.what = 0;
                    message.arg1 = 17;
                    message.arg2 = 0;
                } else {
                    message.what = 0;
                    message.arg1 = 5;
                    message.arg2 = 0;
                }

                int[] epc;
                if (ignorePC) {
                    // With ignorePC the EPC skips two leading bytes and the four trailing bytes: a
                    // 20-byte payload yields a 14-byte EPC.
                    int epcLength = payload_len - 6;
                    epc = new int[epcLength];
                    System.arraycopy(payload, 2, epc, 0, epcLength);
                } else {
                    epc = new int[epcEnd];
                    System.arraycopy(payload, 0, epc, 0, epcEnd);
                }
                String dataStr;
                // The text is the bare value, the hex EPC alone, or the hex EPC followed by
                // ";loc:" or ";rssi:" and the value.
                if (epcSelect) {
                    dataStr = String.valueOf(rssi);
                } else {
                    String epcStr = new String(EpcConverter.toHexString(epc));
                    if (rssiTrackingState) {
                        if (convertLocate) {
                            dataStr = epcStr + ";loc:" + String.valueOf(rssi);
                        } else {
                            dataStr = epcStr + ";rssi:" + String.valueOf(rssi);
                        }
                    } else {
                        dataStr = epcStr;
                    }
                }
                message.obj = dataStr;
                this.handler.sendMessage(message);
                return;
            }

            case 0x24: {
                // the last four payload bytes hold two level/gain pairs combined into one RSSI value
                int dataEnd = payload_len - 4;
                if (dataEnd < 0) {
                    return;
                }
                int levelI = payload[dataEnd] & 0xFF;
                int levelQ = payload[payload_len - 3] & 0xFF;
                int gainI = payload[payload_len - 2] & 0xFF;
                int gainQ = payload[payload_len - 1] & 0xFF;
                double dbI = Math.log10(levelI) * 20.0 - gainI - 33.0 - 30.0;
                double dbQ = Math.log10(levelQ) * 20.0 - gainQ - 33.0 - 30.0;
                double linearI = Math.pow(10.0, dbI / 20.0);
                double linearQ = Math.pow(10.0, dbQ / 20.0);
                int rssi = (int) (Math.log10(Math.sqrt(Math.pow(linearI, 2.0) + Math.pow(linearQ, 2.0))) * 20.0);

                // The EPC length comes from payload[3] and the custom bytes fill the gap before
                // the four trailing bytes. Example: payload_len 20 and payload[3] 0x20 give an EPC
                // of 10 and custom length 16 - 10 - 3 = 3.
                int epcLength = decodeLength(payload[3] & 0xFF);
                int customLength = dataEnd - epcLength - 3;
                if (customLength < 0) {
                    return;
                }
                int[] epc = new int[epcLength];
                int[] custom = new int[customLength];
                // The EPC copy starts at index 3, so it includes the byte its length was read
                // from.
                System.arraycopy(payload, 3, epc, 0, epcLength);
                System.arraycopy(payload, epcLength + 3, custom, 0, customLength);

                Message message = this.handler.obtainMessage();
                message.what = 0;
                message.arg1 = 18;
                message.arg2 = 0;
                String dataStr = new String(EpcConverter.toHexString(epc)) + ";rssi:" + String.valueOf(rssi);
                // Text has the form hex EPC, ";rssi:" and value, then "^custom=" and the custom
                // bytes.
                message.obj = dataStr + "^custom=" + RcpLib.int2str(custom);
                this.handler.sendMessage(message);
                return;
            }

            case 0x25:
                if (payload_len != 1) {
                    if (payload_len == 0) {
                        return;
                    }
                    int epcLength = decodeLength(payload[0]);
                    if (epcLength > payload_len) {
                        return;
                    }
                    int[] epc = new int[epcLength];
                    int restLength = payload_len - epcLength;
                    int[] rest = new int[restLength];
                    System.arraycopy(payload, 0, epc, 0, epcLength);
                    System.arraycopy(payload, epcLength, rest, 0, restLength);
                    return;
                }
                break;

            case 0x22:
                // With ignorePC the two skipped bytes must exist, or the EPC array size would be
                // negative.
                if (ignorePC && payload_len < 2) {
                    return;
                }
                // Same text layout as code 0x23, but with the literal "null" where a value would
                // be, since this frame carries no level bytes.
                if (convertLocate) {
                    Message message = this.handler.obtainMessage();
                    message.what = 0;
                    message.arg1 = 17;
                    message.arg2 = 0;
                    int[] epc = null;
                    if (ignorePC) {
                        epc = new int[payload_len - 2];
                        System.arraycopy(payload, 2, epc, 0, payload_len - 2);

                    } else {
                        epc = new int[payload_len];
                        System.arraycopy(payload, 0, epc, 0, payload_len);
                    }
                    String dataStr = null;
                    if (epcSelect) {
                        dataStr = "null";
                    } else {
                        dataStr = new String(EpcConverter.toHexString(epc));
                        if (rssiTrackingState) {
                            dataStr +=
                                    (";" +
                                            "loc:" +
                                            "null");
                        }
                    }
                    message.obj = dataStr;
                    this.handler.sendMessage(message);
                    return;
                }

                // Non-locate variant, posted with arg1 5 and ";rssi:null" in place of a value.
                Message message = this.handler.obtainMessage();
                message.what = 0;
                message.arg1 = 5;
                message.arg2 = 0;


                int[] epc = null;

                if (ignorePC) {
                    epc = new int[payload_len - 2];
                    System.arraycopy(payload, 2, epc, 0, payload_len - 2);
                } else {
                    epc = new int[payload_len];
                    System.arraycopy(payload, 0, epc, 0, payload_len);
                }
                String dataStr = null;

                if (epcSelect) {
                    dataStr = "null";
                } else {
                    dataStr = new String(EpcConverter.toHexString(epc));
                    if (rssiTrackingState) {
                        dataStr +=
                                (";" +
                                        "rssi:" +
                                        "null");

                    }
                }
                message.obj = dataStr;
                this.handler.sendMessage(message);
                return;

            default:
                break;
        }

    }


    // byte length taken from the upper five bits of the given value, plus two
    private static int decodeLength(int length) {
        // Example: 0x30 shifted right by two is 0x0C, masking keeps 12, plus two gives 14; the
        // result is twice the top five bits plus two.
        return (((length >> 2) & 0xFE) + 2);

    }

}

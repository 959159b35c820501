/*
 * Decodes one framed response from a barcode engine into fields that the getters expose.
 * parseBarcodeData resets every field, cuts the body out of the frame, and branches on its first
 * byte to set a numeric packet type plus the fields that type carries. It hands text conversion
 * and PSEND parameter decoding to private helpers, which write into the same instance fields. Each
 * parse overwrites all state, so the getters reflect only the most recent call.
 */
package com.mivivik.module.phychips;

import android.util.Log;

import com.mivivik.module.LogUtil;
import com.mivivik.module.Utils;

class BarcodeParser {

  private static final String logTag = BarcodeParser.class.getSimpleName();

  /**
   * Body of the last frame, which is the input minus its first six and last four bytes. Index 0 is
   * the opcode, 1 the source, 2 the status, and the type-specific fields start at index 3.
   */
  private byte[] packet;
  /**
   * 0 when a known opcode was fully decoded. -1 otherwise, including for null, short or truncated
   * input and unknown opcodes.
   */
  private int result;

  /**
   * -1 before any parse, 0 for an unknown opcode or a body too short for its fields, and 1 to 12
   * as assigned per opcode in parseBarcodeData.
   */
  private int packetType;

  private byte opcode;
  private byte source;
  private int status;
  private int reasonOfNak;
  private int barcodeType;
  private int eventType;
  private String revision;

  // for data
  private String barcodeData;

  // for capability
  private int baudrate;
  private int parity;
  private int multiPacketOption;
  private String supportedCmds;

  // for psend
  private int beep;

  // for parameter command response
  private int requestParam;
  private int requestParamData;

  /**
   * Level used for every log call here. The getters and text helpers pass true instead of
   * logEnabled, so they log even when logEnabled is false.
   */
  private int logLevel = Log.DEBUG;
  private boolean logEnabled = true;

  public BarcodeParser() {
    LogUtil.log(Log.DEBUG, logEnabled, logTag, "SBParser");

    clearProperties();
  }

  /**
   * The -1, 0 and "" values mean "not carried by this packet". Running this at the start of every
   * parse keeps fields of an earlier packet from surviving into a packet type that does not set
   * them.
   */
  private void clearProperties() {
    LogUtil.log(logLevel, logEnabled, logTag, "clearProperties");

    result = -1;
    packetType = -1;

    opcode = 0;
    source = 0;
    status = -1;
    reasonOfNak = -1;
    barcodeType = -1;
    eventType = -1;
    revision = "";

    barcodeData = "";
    baudrate = -1;
    parity = -1;
    multiPacketOption = -1;
    supportedCmds = "";
    beep = -1;
    requestParam = -1;
    requestParamData = -1;
  }

  protected final int getResult() {
    LogUtil.log(logLevel, true, logTag, "getResult");
    return result;
  }

  protected final int getType() {
    LogUtil.log(logLevel, true, logTag, "getType");
    return packetType;
  }

  protected final int getStatus() {
    LogUtil.log(logLevel, true, logTag, "getStatus");
    return status;
  }

  protected final int getReasonOfNak() {
    LogUtil.log(logLevel, true, logTag, "getReasonOfNak");
    return reasonOfNak;
  }

  protected final String getBarcodeData() {
    LogUtil.log(logLevel, true, logTag, "getBarcodeData");
    return barcodeData;
  }

  protected final int getSupportedBaudrate() {
    LogUtil.log(logLevel, true, logTag, "getSupportedBaudrate");
    return baudrate;
  }

  protected final int getSupportedParity() {
    LogUtil.log(logLevel, true, logTag, "getSupportedParity");
    return parity;
  }

  protected final int getSupportedOption() {
    LogUtil.log(logLevel, true, logTag, "getSupportedOption");
    return multiPacketOption;
  }

  protected final String getSupportedCmds() {
    LogUtil.log(logLevel, true, logTag, "getSupportedCmds");
    return supportedCmds;
  }

  protected final void parseBarcodeData(byte[] data) {
    LogUtil.log(logLevel, true, logTag, "parseBarcodeData");
    
    clearProperties();

    if (packet != null) {
      packet = null;
    }

    result = -1;

    if (data == null || data.length <= 0) {
      return;
    }

    try {
      // A 20-byte frame gives a 10-byte body copied from data[6..15]. Input shorter than 10 bytes
      // makes the size negative; that exception is caught and the method returns with result -1
      // and packetType -1. Exactly 10 bytes gives an empty body, so packet[0] throws below and
      // packetType becomes 0.
      packet = new byte[data.length - 7 - 3];
      System.arraycopy(data, 6, packet, 0, packet.length);
    } catch (Exception e) {
      return;
    }

    try {
      opcode = packet[0];
      source = packet[1];
      // Only the low two bits count, so a status byte of 0x87 yields 3.
      status = packet[2] & 0xFF & 3;

      if (opcode == (byte) 0xD0) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE ACK");

        packetType = 3;
        result = 0;
      } else if (opcode == (byte) 0xD1) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE NAK");

        packetType = 4;
        // The 0x9B mask always clears bits 2, 5 and 6 of the reason byte, so 0xFF yields 0x9B.
        reasonOfNak = packet[3] & 0x9B;
        result = 0;
      } else if (opcode == (byte) 0xA4) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE REV");

        packetType = 9;
        revision = getVersionFromAscii(packet);
        result = 0;
      } else if (opcode == 0x0A) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE TIMEOUT");

        packetType = 12;
        result = 0;
      } else if (opcode == (byte) 0xD4) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE CAPA");

        packetType = 2;
        // Big-endian 16-bit value from body bytes 3 and 4: 0x01, 0xC2 gives 256 + 194 = 450.
        baudrate = ((packet[3] & 0xFF) * 0x100)
            + (packet[4] & 0xFF);
        parity = packet[5] & 0xFF;
        multiPacketOption = packet[6] & 0xFF;
        supportedCmds = getSupportedCommands(packet);
        result = 0;
      } else if (opcode == (byte) 0xF3) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE DECODE_DATA");

        packetType = 5;

        barcodeType = packet[3] & 0xFF;

        // The payload text always ends with ";sym:" and the symbology text, unless the conversion
        // failed and returned "".
        barcodeData = getBarcodePayload(packet);

        if (barcodeData != null) {
          try {
            // A payload starting with "NR;" is reclassified as type 12, the timeout type, and its
            // text is dropped. A payload shorter than three characters, such as the "" returned on
            // a conversion error, takes the catch branch and gets the same treatment.
            if (barcodeData.substring(0, 3).equals("NR;")) {
              packetType = 12;
              barcodeData = "";
            }
          } catch (StringIndexOutOfBoundsException e) {
            packetType = 12;
            barcodeData = "";
          }
        }

        result = 0;
      } else if (opcode == (byte) 0xF6) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE EVENT");

        packetType = 6;
        eventType = packet[3] & 0xFF;
        result = 0;
      } else if (opcode == (byte) 0xC6) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE PSEND");

        packetType = 8;

        beep = packet[3] & 0xFF;

        // Bytes after the beep byte at index 4 decide the layout. Exactly one byte becomes the
        // value with parameter 0, so a body C6 xx xx 01 05 gives requestParamData 5. Several bytes
        // are walked by parseParamData, and none leaves both fields 0.
        if ((packet.length - 4) == 1) {
          requestParam = 0;
          requestParamData = packet[4] & 0xFF;
        } else if ((packet.length - 4) > 0) {
          parseParamData(packet, 4);
        } else {
          requestParam = 0;
          requestParamData = 0;
        }
        // If parseParamData runs past the body, the catch below skips this assignment, leaving
        // result -1 and packetType 0.
        result = 0;
      } else if (opcode == (byte) 0xB1) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE IMDATA");

        packetType = 7;
        result = 0;
      } else if (opcode == (byte) 0x80) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE MGMT");

        packetType = 10;
        result = 0;
      } else if (opcode == (byte) 0xB4) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE VDATA");

        packetType = 11;
        result = 0;
      } else if (opcode == (byte) 0xD6) {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE BATCH");

        packetType = 1;
        result = 0;
      } else {
        LogUtil.log(logLevel, logEnabled, logTag, "BARCODE UNKNOWN");

        packetType = 0;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      LogUtil.log(logLevel, logEnabled, logTag, "INDEX ERROR. BARCODE UNKNOWN");

      packetType = 0;
    }

    if (logEnabled) {
      LogUtil.log(logLevel, logEnabled, logTag, "Result = " + result);
      LogUtil.log(logLevel, logEnabled, logTag, "PacketType = " + packetType);

      LogUtil.log(logLevel, logEnabled, logTag, "Opcode = " + opcode);
      LogUtil.log(logLevel, logEnabled, logTag, "Src = " + source);
      LogUtil.log(logLevel, logEnabled, logTag, "Status = " + status);
      LogUtil.log(logLevel, logEnabled, logTag, "ReasonOfNak = " + reasonOfNak);
      LogUtil.log(logLevel, logEnabled, logTag, "BarcodeType = " + barcodeType);
      LogUtil.log(logLevel, logEnabled, logTag, "EventType = " + eventType);
      LogUtil.log(logLevel, logEnabled, logTag, "Revision = " + revision);

      LogUtil.log(logLevel, logEnabled, logTag, "Baudrate = " + baudrate);
      LogUtil.log(logLevel, logEnabled, logTag, "Parity = " + parity);
      LogUtil.log(logLevel, logEnabled, logTag, "Multi Packet Option = " + multiPacketOption);
      LogUtil.log(logLevel, logEnabled, logTag, "Supportedcmds = " + supportedCmds);
      LogUtil.log(logLevel, logEnabled, logTag, "Beep = " + beep);
      LogUtil.log(logLevel, logEnabled, logTag, "mRequestParam = " + requestParam + " mRequestParamData = "
          + requestParamData);
    }
  }

  // Walks the parameter entries of a PSEND packet, filling requestParam / requestParamData.
  private void parseParamData(byte[] data, int startIndex) {
    LogUtil.log(logLevel, logEnabled, logTag, "parseParamData");

    if (data == null || data.length <= 0) {
      return;
    }

    byte[] paramData = new byte[data.length - startIndex];
    System.arraycopy(data, startIndex, paramData, 0, paramData.length);

    // Each entry is a parameter number read by getParam followed by its value, and the byte at the
    // entry start picks the layout. A byte without a high F nibble is a one-byte number then a
    // one-byte value: 05 01 gives requestParam 5, requestParamData 1. Later entries overwrite
    // earlier ones.
    for (int index = startIndex; index < data.length; index++) {
      if ((data[index] & 0xF0) == 0xF0) {
        int lowNibble = data[index] & 0x0F;
        if (lowNibble == 3) {
          LogUtil.log(logLevel, logEnabled, logTag, "parseParamData F3");
          // The prefix is skipped and the number read. getParam returns the index after the
          // number, and the loop increment then steps over one more byte without storing it.
          index++;
          index = getParam(data, index);
        } else if (lowNibble == 4) {
          LogUtil.log(logLevel, logEnabled, logTag, "parseParamData F4");
          index++;
          index = getParam(data, index);
          // The value is the two big-endian bytes after the number. index++ plus the loop
          // increment move past both.
          requestParamData = (data[index] & 0xff) * 0x100 + (data[index + 1] & 0xff);
          index++;
        } else if (lowNibble == 6) {
          LogUtil.log(logLevel, logEnabled, logTag, "parseParamData F6");
          index++;
          // The number is read from the byte after the prefix, but the returned index is ignored.
          // An F6 entry consumes three bytes counting its prefix, and an F7 entry consumes five.
          getParam(data, index);
          index++;
        } else if (lowNibble == 7) {
          LogUtil.log(logLevel, logEnabled, logTag, "parseParamData F7");
          index++;
          getParam(data, index);
          index += 3;
        } else {
          LogUtil.log(logLevel, logEnabled, logTag, "parseParamData FX");
          // getParam starts at the prefix itself, so the prefix becomes the high byte of the
          // number: F1 20 05 gives requestParam 0xF120 and value 5. An F8 prefix instead takes
          // three bytes for the number.
          index = getParam(data, index);
          requestParamData = data[index] & 0xff;
        }
      } else {
        LogUtil.log(logLevel, logEnabled, logTag, "parseParamData XX");
        index = getParam(data, index);
        requestParamData = data[index] & 0xff;
      }
    }
  }

  /**
   * Builds text from body index 3 onward, one char per byte. Each byte is formatted as two
   * uppercase hex digits (negative bytes appear as unsigned, e.g. FF), passed to Utils.strToInt
   * with radix 16 and cast to char. A NumberFormatException yields "".
   */
  private String getVersionFromAscii(byte[] data) {
    LogUtil.log(logLevel, true, logTag, "getVeriosnFromAscii");

    if (data == null || data.length <= 0) {
      return "";
    } else {
      try {
        StringBuilder asciiData = new StringBuilder();
        String tempByte;

        for (int i = 3; i < data.length; i++) {
          tempByte = String.format("%02X", data[i]);
          Integer val = Utils.strToInt(tempByte, 16);
          char ch = (char) val.intValue();
          asciiData.append(ch);
        }

        return asciiData.toString();
      } catch (NegativeArraySizeException | NumberFormatException e) {
        return "";
      }
    }
  }

  /**
   * Builds text from body index 4 onward in the same way as getVersionFromAscii. It then appends
   * ";sym:" and the result of Utils.getSymbologyDtoB for the type byte at index 3.
   */
  private String getBarcodePayload(byte[] data) {
    LogUtil.log(logLevel, true, logTag, "getBarcodePayload");

    if (data == null || data.length <= 0) {
      return "";
    } else {
      try {
        StringBuilder asciiData = new StringBuilder();
        String tempByte;

        for (int i = 4; i < data.length; i++) {
          tempByte = String.format("%02X", data[i]);
          Integer val = Utils.strToInt(tempByte, 16);
          char ch = (char) val.intValue();
          asciiData.append(ch);
        }

        asciiData.append(";sym:" + Utils.getSymbologyDtoB(data[3] & 0xFF));
      
        return asciiData.toString();
      } catch (NegativeArraySizeException | NumberFormatException e) {
        return "";
      }
    }
  }

  /**
   * Lists body bytes from index 7 on as hex pairs, each followed by ';'. Bytes 0x0A, 0xF3 give
   * "0A;F3;", and a body of seven bytes or fewer gives "".
   */
  private String getSupportedCommands(byte[] data) {
    LogUtil.log(logLevel, true, logTag, "getSupportedCommands");

    if (data == null || data.length <= 0) {
      return "";
    } else {
      try {
        StringBuilder cmdData = new StringBuilder();

        for (int i = 7; i < data.length; i++) {
          cmdData.append(String.format("%02X", data[i] & 0xFF) + ";");
        }

        return cmdData.toString();
      } catch (NegativeArraySizeException | NumberFormatException e) {
        return "";
      }
    }
  }

  /**
   * Stores a big-endian parameter number starting at index into requestParam and returns the index
   * of the first byte after it. An F8 prefix takes three bytes including itself (F8 01 02 gives
   * 0xF80102 = 16253186), another F prefix takes two bytes, and any other byte is the number
   * alone.
   */
  private int getParam(byte[] data, int index) {
    LogUtil.log(logLevel, logEnabled, logTag, "getParam");

    if ((data[index] & 0xF0) == 0xF0) {
      if ((data[index] & 0x0F) == 8) {
        LogUtil.log(logLevel, logEnabled, logTag, "getParam F8");
        requestParam = (data[index++] & 0xff) * 0x100 * 0x100;
        requestParam += (data[index++] & 0xff) * 0x100;
        requestParam += (data[index++] & 0xff);
      } else {
        LogUtil.log(logLevel, logEnabled, logTag, "getParam FX");
        requestParam = (data[index++] & 0xff) * 0x100;
        requestParam += (data[index++] & 0xff);
      }
    } else {
      LogUtil.log(logLevel, logEnabled, logTag, "getParam XX");
      requestParam = data[index++] & 0xff;
    }

    return index;
  }
}

package com.mivivik.module;

/**
 * Codes of the reader module's messages to the caller's handler. A message's what is the group
 * (RF 0, SD 1, BC 2), its arg1 the command or event, its arg2 the result.
 */
public class SDConsts {

    public static class RFCmdMsg {
        public static final int INVENTORY = 5;
        public static final int READ = 7;
        public static final int LOCATE = 17;
        public static final int INVENTORY_CUSTOM_READ = 18;
    }

    public static class RFResult {
        public static final int SUCCESS = 0;
        public static final int FAILURE = -1;
        public static final int ARGUMENT_ERROR = -3;
        public static final int OTHER_CMD_RUNNING_ERROR = -4;
        public static final int NOT_AVAILABLE = -7;
        public static final int TIMEOUT = -32;
        public static final int NOT_SUPPORTED = -36;
    }

    public static class SDCmdMsg {
        public static final int TRIGGER_PRESSED = 41;
        public static final int TRIGGER_RELEASED = 42;
        public static final int SLED_BATTERY_STATE_CHANGED = 43;
        public static final int SLED_WAKEUP = 47;
        public static final int SLED_UNKNOWN_DISCONNECTED = 51;
    }

    public static class SDResult {
        public static final int SUCCESS = 0;
        public static final int FAILURE = -1;
        public static final int NOT_AVAILABLE = -7;
    }

    public static class BCCmdMsg {
        public static final int BARCODE_TRIGGER_PRESSED = 81;
        public static final int BARCODE_TRIGGER_RELEASED = 82;
        public static final int BARCODE_READ = 88;
    }

    public static class BCResult {
        public static final int SUCCESS = 0;
        public static final int TIMEOUT = -32;
    }
}

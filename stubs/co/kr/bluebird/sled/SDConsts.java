package co.kr.bluebird.sled;

/**
 * Stand-in for the Bluebird sled SDK constants (no device here). Message groups are the "what" of
 * a reader message (RF 0, SD 1, BC 2); the command ids are its arg1, the results its arg2.
 */
public class SDConsts {

    public static final int Msg_RFMsg = 0;
    public static final int Msg_SDMsg = 1;
    public static final int Msg_BCMsg = 2;

    public static class RFCmdMsg {
        public static final int INVENTORY = 5;
        public static final int READ = 7;
        public static final int WRITE_ACCESS_PASSWORD = 9;
        public static final int WRITE_KILL_PASSWORD = 10;
        public static final int WRITE = 11;
        public static final int LOCK = 15;
        public static final int KILL = 16;
        public static final int INVENTORY_CUSTOM_READ = 18;
    }

    public static class RFResult {
        public static final int SUCCESS = 0;
        public static final int FAILURE = -1;
        public static final int NOT_INVENTORY_STATE = -2;
        public static final int MODE_ERROR = -3;
        public static final int LOW_BATTERY = -5;
        public static final int ARGUMENT_ERROR = -7;
        public static final int OTHER_CMD_RUNNING_ERROR = -12;
    }

    public static class SDCmdMsg {
        public static final int TRIGGER_PRESSED = 41;
        public static final int TRIGGER_RELEASED = 42;
        public static final int SLED_BATTERY_STATE_CHANGED = 43;
        public static final int SLED_MODE_CHANGED = 45;
        public static final int SLED_WAKEUP = 47;
        public static final int SLED_UNKNOWN_DISCONNECTED = 51;
    }

    public static class SDResult {
        public static final int SUCCESS = 0;
        public static final int FAILURE = -1;
        public static final int ALREADY_CONNECTED = -10;
    }

    public static class BCCmdMsg {
        public static final int BARCODE_READ = 80;
        public static final int BARCODE_TRIGGER_PRESSED = 81;
        public static final int BARCODE_TRIGGER_RELEASED = 82;
    }

    public static class BCResult {
        public static final int SUCCESS = 0;
        public static final int FAILURE = -1;
    }

    public static class RFRegion {
        public static final int KOREA = 0;
        public static final int USA = 1;
        public static final int EUROPE = 2;
        public static final int JAPAN = 3;
        public static final int CHINA = 4;
    }

    public static class RFMode {
        public static final int DSB_ASK_1 = 0;
        public static final int PR_ASK_1 = 1;
        public static final int PR_ASK_2 = 2;
    }

    public static class RFToggle {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class RFInvSessionTarget {
        public static final int TARGET_A = 0;
        public static final int TARGET_B = 1;
    }

    public static class RFSession {
        public static final int SESSION_S0 = 0;
        public static final int SESSION_S1 = 1;
        public static final int SESSION_S2 = 2;
        public static final int SESSION_S3 = 3;
    }
}

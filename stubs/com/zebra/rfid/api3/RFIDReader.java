package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here). The reader "sees" the tags a run or a
 * test puts in its antenna field ({@link #putInField}); while an inventory runs, it buffers a report
 * for each tag in the field that passes its pre-filters and raises a read event, as the SDK does.
 * {@link #pressTrigger}/{@link #releaseTrigger} play the handheld trigger. Reports carry the
 * 32-bit PC word before the EPC (4 hex digits), like the device's tag ID.
 */
public class RFIDReader {

    private static final Map<String, String> FIELD = new LinkedHashMap<>();
    private static final List<RFIDReader> CONNECTED = new ArrayList<>();

    private final String hostName;
    private boolean connected;
    private boolean inventory;
    private MEMORY_BANK accessBank;
    private final List<TagData> buffer = new ArrayList<>();
    private int batteryLevel = 100;

    public final Config Config = new Config();
    public final Actions Actions = new Actions();
    public final Events Events = new Events();

    RFIDReader(String hostName) {
        this.hostName = hostName;
    }

    /** Puts a tag (EPC hex, TID hex) in the antenna field; a running inventory reads it at once. */
    public static void putInField(String epc, String tid) {
        FIELD.put(epc, tid);
        for (RFIDReader reader : new ArrayList<>(CONNECTED)) if (reader.inventory) reader.report(epc, tid);
    }

    public static void emptyField() {
        FIELD.clear();
    }

    /** Handheld trigger pressed on every connected reader. */
    public static void pressTrigger() {
        trigger(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
    }

    public static void releaseTrigger() {
        trigger(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
    }

    private static void trigger(HANDHELD_TRIGGER_EVENT_TYPE type) {
        for (RFIDReader reader : new ArrayList<>(CONNECTED)) {
            if (reader.Events.handheldEvent)
                reader.Events.notifyStatus(new Events.StatusEventData(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT,
                        new Events.HandheldTriggerEventData(type), null));
        }
    }

    public String getHostName() {
        return hostName;
    }

    public void connect() throws InvalidUsageException, OperationFailureException {
        connected = true;
        if (!CONNECTED.contains(this)) CONNECTED.add(this);
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        stopInventory();
        connected = false;
        CONNECTED.remove(this);
    }

    /** The link drops (reader out of reach). */
    void lose() {
        inventory = false;
        connected = false;
        CONNECTED.remove(this);
    }

    public boolean isConnected() {
        return connected;
    }

    public void PostConnectReaderUpdate() throws InvalidUsageException, OperationFailureException {
        checkConnected();
    }

    private void checkConnected() throws OperationFailureException {
        if (!connected) throw new OperationFailureException(RFIDResults.RFID_READER_NOT_CONNECTED, "reader not connected");
    }

    void startInventory(MEMORY_BANK bank) throws OperationFailureException {
        checkConnected();
        accessBank = bank;
        inventory = true;
        for (Map.Entry<String, String> tag : new ArrayList<>(FIELD.entrySet())) {
            if (!inventory) return;
            report(tag.getKey(), tag.getValue());
        }
    }

    void stopInventory() throws OperationFailureException {
        if (!inventory) return;
        inventory = false;
        if (Events.inventoryStopEvent)
            Events.notifyStatus(new Events.StatusEventData(STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT, null, null));
    }

    private void report(String epc, String tid) {
        if (!Actions.PreFilters.pass(epc)) return;
        String tagId = "3000" + epc;
        TagData data = accessBank == null
                ? new TagData(tagId, null, (short) -50, null, null)
                : new TagData(tagId, accessBank == MEMORY_BANK.MEMORY_BANK_TID ? tid : epc, (short) -50,
                ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ, ACCESS_OPERATION_STATUS.ACCESS_SUCCESS);
        synchronized (buffer) {
            buffer.add(data);
        }
        Events.notifyRead(this);
    }

    public class Config {
        public final Antennas Antennas = new Antennas();
        private final RegulatoryConfig regulatoryConfig = new RegulatoryConfig();
        private ENUM_TRIGGER_MODE triggerMode = ENUM_TRIGGER_MODE.RFID_MODE;

        /** Asks for the device status; the battery level comes back as a battery event. */
        public void getDeviceStatus(boolean battery, boolean power, boolean temperature) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            if (battery && Events.batteryEvent)
                Events.notifyStatus(new Events.StatusEventData(STATUS_EVENT_TYPE.BATTERY_EVENT, null,
                        new Events.BatteryData(batteryLevel, null)));
        }

        public boolean setTriggerMode(ENUM_TRIGGER_MODE mode, boolean persist) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            triggerMode = mode;
            return true;
        }

        public RegulatoryConfig getRegulatoryConfig() throws InvalidUsageException, OperationFailureException {
            return regulatoryConfig;
        }

        public void saveConfig() throws InvalidUsageException, OperationFailureException {
            checkConnected();
        }
    }

    public class Actions {
        public final Inventory Inventory = new Inventory();
        public final TagAccess TagAccess = new TagAccess(RFIDReader.this);
        public final PreFilters PreFilters = new PreFilters();

        /** Takes up to max buffered tag reports. */
        public TagData[] getReadTags(int max) {
            synchronized (buffer) {
                int n = Math.min(max, buffer.size());
                TagData[] tags = buffer.subList(0, n).toArray(new TagData[0]);
                buffer.subList(0, n).clear();
                return tags;
            }
        }

        public class Inventory {
            public void perform() throws InvalidUsageException, OperationFailureException {
                startInventory(null);
            }

            public void stop() throws InvalidUsageException, OperationFailureException {
                stopInventory();
            }
        }
    }
}

package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): event data types.
 */
public class Events {

    private final java.util.List<RfidEventsListener> listeners = new java.util.ArrayList<>();
    boolean tagReadEvent, handheldEvent, batteryEvent, inventoryStopEvent;

    public void addEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
        listeners.add(listener);
    }

    public void removeEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
        listeners.remove(listener);
    }

    public void setTagReadEvent(boolean on) { tagReadEvent = on; }
    public void setHandheldEvent(boolean on) { handheldEvent = on; }
    public void setBatteryEvent(boolean on) { batteryEvent = on; }
    public void setInventoryStopEvent(boolean on) { inventoryStopEvent = on; }
    /**
     * The batch-mode, disconnect, inventory-start, power and operation-end-summary setters do
     * nothing in this stub, so those events never arrive, unlike the SDK, where each setter turns
     * on its notification.
     */
    public void setBatchModeEvent(boolean on) { }
    public void setReaderDisconnectEvent(boolean on) { }
    public void setInventoryStartEvent(boolean on) { }
    public void setPowerEvent(boolean on) { }
    public void setOperationEndSummaryEvent(boolean on) { }

    void notifyRead(Object source) {
        if (!tagReadEvent) return;
        for (RfidEventsListener l : new java.util.ArrayList<>(listeners)) l.eventReadNotify(new RfidReadEvents(source));
    }

    void notifyStatus(StatusEventData data) {
        for (RfidEventsListener l : new java.util.ArrayList<>(listeners)) l.eventStatusNotify(new RfidStatusEvents(data));
    }

    public static class BatteryData {
        private final int level;
        private final String cause;

        public BatteryData(int level, String cause) {
            this.level = level;
            this.cause = cause;
        }

        public int getLevel() {
            return level;
        }

        public String getCause() {
            return cause;
        }
    }

    public static class HandheldTriggerEventData {
        private final HANDHELD_TRIGGER_EVENT_TYPE event;

        public HandheldTriggerEventData(HANDHELD_TRIGGER_EVENT_TYPE event) {
            this.event = event;
        }

        public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
            return event;
        }
    }

    public static class StatusEventData {
        private final STATUS_EVENT_TYPE type;
        public final HandheldTriggerEventData HandheldTriggerEventData;
        public final BatteryData BatteryData;

        public StatusEventData(STATUS_EVENT_TYPE type, HandheldTriggerEventData trigger, BatteryData battery) {
            this.type = type;
            this.HandheldTriggerEventData = trigger;
            this.BatteryData = battery;
        }

        public STATUS_EVENT_TYPE getStatusEventType() {
            return type;
        }
    }
}

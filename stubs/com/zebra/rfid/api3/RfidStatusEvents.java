package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): a status event (trigger, inventory stop,
 * battery).
 */
public class RfidStatusEvents {
    public final Events.StatusEventData StatusEventData;

    public RfidStatusEvents(Events.StatusEventData data) {
        StatusEventData = data;
    }
}

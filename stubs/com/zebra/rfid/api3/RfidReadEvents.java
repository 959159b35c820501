package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): "tags are waiting in the reader's
 * buffer" (the listener fetches them with Actions.getReadTags).
 */
public class RfidReadEvents {
    private final Object source;

    public RfidReadEvents(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}

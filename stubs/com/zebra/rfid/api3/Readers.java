package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here). The readers "present" are the ones a run
 * or a test plugs in ({@link #plugIn}); attached handlers hear them appear and disappear.
 */
public class Readers {

    public interface RFIDReaderEventHandler {
        void RFIDReaderAppeared(ReaderDevice device);

        void RFIDReaderDisappeared(ReaderDevice device);
    }

    private static final List<ReaderDevice> PRESENT = new ArrayList<>();
    private static final List<RFIDReaderEventHandler> HANDLERS = new ArrayList<>();

    private final ENUM_TRANSPORT transport;
    private boolean disposed;

    public Readers(Context context, ENUM_TRANSPORT transport) {
        this.transport = transport;
    }

    /** A reader comes in reach (switched on, paired, docked). */
    public static ReaderDevice plugIn(String name, String address) {
        ReaderDevice device = new ReaderDevice(name, address);
        PRESENT.add(device);
        for (RFIDReaderEventHandler h : new ArrayList<>(HANDLERS)) h.RFIDReaderAppeared(device);
        return device;
    }

    /** A reader goes out of reach: its connection drops. */
    public static void unplug(ReaderDevice device) {
        PRESENT.remove(device);
        device.getRFIDReader().lose();
        for (RFIDReaderEventHandler h : new ArrayList<>(HANDLERS)) h.RFIDReaderDisappeared(device);
    }

    public static void attach(RFIDReaderEventHandler handler) {
        if (!HANDLERS.contains(handler)) HANDLERS.add(handler);
    }

    public static void deattach(RFIDReaderEventHandler handler) {
        HANDLERS.remove(handler);
    }

    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException {
        if (disposed) throw new InvalidUsageException("Readers disposed");
        return new ArrayList<>(PRESENT);
    }

    public void Dispose() {
        disposed = true;
    }
}

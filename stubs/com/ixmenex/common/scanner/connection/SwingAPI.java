package com.ixmenex.common.scanner.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Swing Bluetooth RFID/barcode reader SDK (no device here). The reader "sees" the
 * tags a run or a test puts in its antenna field ({@link #putInField}) and the barcode put under its
 * trigger ({@link #pullTrigger}); it reports them, as the SDK does, through broadcasts on
 * {@link AbstBluetoothConection#ACTION_MESSAGE}. Like the device, it reports each tag once until the
 * inventory is cleared, unless all-tag report is on. {@link #loseLink} plays a dropped Bluetooth link.
 */
public class SwingAPI extends BaseAPI {

    private static final SwingAPI DEFAULT = new SwingAPI();
    private static final List<String> FIELD = new ArrayList<>();

    private Context context;
    private BluetoothDevice device;
    private boolean connected;
    private boolean reading;
    private boolean continuous;
    private boolean allTagReport;
    private InventoryMode mode = InventoryMode.INVENTORY_NORMAL;
    private String searchTarget;
    private int power;
    private int buzzerVolume;
    private boolean menuEnable;
    private final Set<String> reported = new LinkedHashSet<>();

    public static SwingAPI getDefaultAPI() {
        return DEFAULT;
    }

    /** Puts tags (EPC hex) in the antenna field; a running inventory reads them at once. */
    public static void putInField(String... epcs) {
        for (String epc : epcs) FIELD.add(epc);
        if (DEFAULT.reading) DEFAULT.inventoryRound();
    }

    /** Empties the antenna field. */
    public static void emptyField() {
        FIELD.clear();
    }

    /** Scans a barcode with the reader's trigger. */
    public static void pullTrigger(String barcode) {
        if (DEFAULT.connected) DEFAULT.send(22, barcode.getBytes());
    }

    /** Drops the Bluetooth link, as when the reader is switched off or out of range. */
    public static void loseLink() {
        if (!DEFAULT.connected) return;
        DEFAULT.connected = false;
        DEFAULT.reading = false;
        DEFAULT.send(5, null);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void connect(BluetoothDevice device) {
        this.device = device;
        connected = device != null;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Ends the connection. */
    public void stop() {
        reading = false;
        connected = false;
    }

    public void swing_readStart() {
        if (!connected) return;
        reading = true;
        send(7, null);
        inventoryRound();
    }

    public void swing_readStop() {
        if (!connected || !reading) return;
        reading = false;
        send(8, null);
    }

    public boolean swing_on_inventory() {
        return reading;
    }

    public void swing_clear_inventory() {
        reported.clear();
        if (connected) send(18, null);
    }

    public void swing_setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public void swing_setAllTagReport(boolean allTagReport) {
        this.allTagReport = allTagReport;
    }

    public void swing_set_inventory_mode(InventoryMode mode) {
        this.mode = mode;
    }

    public void swing_set_add_search_target(int id, String target) {
        searchTarget = id + "," + target;
    }

    public void swing_setPower(int power) {
        this.power = power;
    }

    public void swing_setBuzzerVolume(int volume) {
        this.buzzerVolume = volume;
    }

    public void swing_setMenuEnable(boolean enable) {
        this.menuEnable = enable;
    }

    /** Writes the EPC bank of the first tag in the field from the given word offset. */
    public void swing_writeMemory(int tagCount, int wordOffset, int wordSize, String value) {
        if (!connected) return;
        String result = "00001";
        if (!FIELD.isEmpty() && value.length() == wordSize * 4) {
            String epc = FIELD.get(0);
            int start = (wordOffset - 1) * 4;
            if (start >= 0 && start <= epc.length()) {
                String written = epc.substring(0, start) + value
                        + (start + value.length() < epc.length() ? epc.substring(start + value.length()) : "");
                FIELD.set(0, written);
                result = "00000";
            }
        }
        send(21, result.getBytes());
    }

    /**
     * One inventory round over the field: normal mode reports EPCs, search mode the matching ones.
     * Tags are reported one after another on the main thread, so a stop between two reports ends
     * the round.
     */
    private void inventoryRound() {
        reportFrom(new ArrayList<>(FIELD), 0);
    }

    private void reportFrom(final List<String> tags, final int index) {
        if (!reading || index >= tags.size()) return;
        String epc = tags.get(index);
        if (mode == InventoryMode.SEARCH_WILDCARD) {
            send(19, ("901," + epc).getBytes());
        } else if (allTagReport || reported.add(epc)) {
            reported.add(epc);
            send(17, epc.getBytes());
        }
        new Handler(Looper.getMainLooper()).post(() -> reportFrom(tags, index + 1));
    }

    private void send(int what, byte[] data) {
        if (context == null) return;
        Intent intent = new Intent(AbstBluetoothConection.ACTION_MESSAGE);
        intent.putExtra("WHAT", what);
        if (data != null) intent.putExtra("BYTE_ARRAY_DATA", data);
        context.sendBroadcast(intent);
    }
}

package device;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for the C72 hand-held terminal's built-in reader (no device here): its UHF RFID module
 * and its barcode engine, both behind the terminal's trigger. The app opens it with a
 * {@link Listener}. A run or a test puts tags in its antenna field ({@link #putInField}, EPC and
 * TID) and a barcode in front of the engine ({@link #putBarcode}), and pulls and releases the
 * trigger, which the reader reports to the listener. An inventory the app starts reports each tag
 * in the field once (and each tag put in while it runs); a scan the app starts reads the barcode in
 * front of the engine. {@link #unplug} takes the reader away: an open reader reports the loss and
 * none opens until {@link #plug}. Events reach the listener on the main looper.
 */
public final class C72Reader {

    /** What the reader reports to the app. */
    public interface Listener {
        void onTrigger(boolean pulled);

        void onTag(String epc, String tid);

        void onBarcode(String barcode);

        void onLost();
    }

    private static final C72Reader READER = new C72Reader();
    private static final Map<String, String> FIELD = new LinkedHashMap<>();
    private static boolean plugged = true;
    private static String barcode;

    private Listener listener;
    private Handler handler;
    private boolean inventory;
    private boolean scan;
    private int power = 30;
    private final Set<String> reported = new HashSet<>();

    /** Opens the reader for the listener; null when it is unplugged. */
    public static C72Reader open(Listener listener) {
        if (!plugged) return null;
        READER.close();
        READER.listener = listener;
        READER.handler = new Handler(Looper.getMainLooper());
        return READER;
    }

    public void close() {
        stop();
        listener = null;
    }

    public boolean isOpen() {
        return plugged && listener != null;
    }

    /** Output power in dBm, 1 to 30. */
    public boolean setPower(int dbm) {
        if (!isOpen() || dbm < 1 || dbm > 30) return false;
        power = dbm;
        return true;
    }

    public int getPower() {
        return power;
    }

    /** Starts an inventory: each tag in the field is reported once. */
    public boolean startInventory() {
        if (!isOpen()) return false;
        stop();
        inventory = true;
        for (String epc : new ArrayList<>(FIELD.keySet())) report(epc);
        return true;
    }

    /** Turns the barcode engine on: it reads the barcode in front of it, once. */
    public boolean startScan() {
        if (!isOpen()) return false;
        stop();
        scan = true;
        scanBarcode();
        return true;
    }

    /** Stops an inventory or a scan. */
    public void stop() {
        inventory = false;
        scan = false;
        reported.clear();
    }

    public static void putInField(String epc, String tid) {
        FIELD.put(epc, tid);
        READER.report(epc);
    }

    public static void emptyField() {
        FIELD.clear();
    }

    public static void putBarcode(String code) {
        barcode = code;
        READER.scanBarcode();
    }

    public static void pullTrigger() {
        READER.post(l -> l.onTrigger(true));
    }

    public static void releaseTrigger() {
        READER.post(l -> l.onTrigger(false));
    }

    /** The reader is taken away: an open reader reports the loss. */
    public static void unplug() {
        plugged = false;
        Listener lost = READER.listener;
        READER.close();
        if (lost != null) READER.handler.post(lost::onLost);
    }

    public static void plug() {
        plugged = true;
    }

    private void report(String epc) {
        if (!inventory || !isOpen() || !reported.add(epc)) return;
        String tid = FIELD.get(epc);
        post(l -> l.onTag(epc, tid));
    }

    private void scanBarcode() {
        if (!scan || !isOpen() || barcode == null) return;
        String code = barcode;
        barcode = null;
        scan = false;
        post(l -> l.onBarcode(code));
    }

    private void post(Consumer<Listener> event) {
        if (handler != null) handler.post(() -> {
            if (isOpen()) event.accept(listener);
        });
    }
}

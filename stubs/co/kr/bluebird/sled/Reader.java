package co.kr.bluebird.sled;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Bluebird sled SDK reader (no device here). The sled is "attached" when a run or
 * a test says so ({@link #attachSled}); it reads the tags put in its antenna field
 * ({@link #putInField}) and the barcode put under its trigger ({@link #putBarcode}), and reports
 * them, as the SDK does, as messages to the handler given to getReader: what 0 (RF) arg1 18 with
 * "EPC;rssi:R^TID=..." for each tag of a custom inventory, arg1 5 with "EPC;rssi:R" for a standard
 * one (the RSSI inventory); what 2 (BC) arg1 80 with the barcode; what 0 arg1 9/10/11/15/16 with
 * the result of an access command in arg2; what 1 (SD) arg1 51 when the sled is detached. Results: 0 success, -1 failure,
 * -10 already connected, -12 another command running.
 */
public class Reader {

    private static final Reader INSTANCE = new Reader();
    private static final Map<String, String> FIELD = new LinkedHashMap<>();
    /** the signal strength (dBm) each tag in the field answers with: a nearer tag is stronger */
    private static final Map<String, Double> RSSI = new LinkedHashMap<>();
    private static boolean attached;
    private static String barcode;

    private Handler handler;
    private boolean open;
    private boolean inventory;
    private boolean custom;
    private boolean selected;
    private SelectionCriterias selection;
    private int triggerMode;
    private int power = 30;
    private int region, rfMode = 1, toggle = 1, session, sessionTarget;
    private final List<String> reported = new ArrayList<>();

    public static Reader getReader(Context context, Handler handler) {
        INSTANCE.handler = handler;
        return INSTANCE;
    }

    /** The sled is put on the terminal. */
    public static void attachSled() {
        attached = true;
    }

    /** The sled is taken off: an open connection reports the loss. */
    public static void detachSled() {
        attached = false;
        if (INSTANCE.open) {
            INSTANCE.open = false;
            INSTANCE.inventory = false;
            INSTANCE.send(1, 51, 0, null);
        }
    }

    public static void putInField(String epc, String tid) {
        putInField(epc, tid, -50.0);
    }

    public static void putInField(String epc, String tid, double rssi) {
        FIELD.put(epc, tid);
        RSSI.put(epc, rssi);
        if (INSTANCE.inventory) INSTANCE.report(epc, tid);
    }

    public static void emptyField() {
        FIELD.clear();
        RSSI.clear();
    }

    /** A barcode under the trigger; a pulled barcode trigger reads it at once. */
    public static void putBarcode(String code) {
        barcode = code;
    }

    public boolean SD_Open() {
        open = attached;
        return open;
    }

    public void SD_Close() {
        open = false;
        inventory = false;
    }

    public int SD_Connect() {
        if (!attached) return -1;
        if (open) return -10;
        open = true;
        return 0;
    }

    public int SD_GetConnectState() {
        return open && attached ? 1 : 0;
    }

    /** Wakes the sled; it answers with a wake-up message (what 1, arg1 47). */
    public void SD_Wakeup() {
        if (attached) send(1, 47, 0, null);
    }

    public int SD_GetBatteryStatus() {
        return attached ? 100 : -1;
    }

    public String SD_GetSerialNumber() {
        return attached ? "SLED-STAND-IN" : null;
    }

    public int SD_GetTriggerMode() {
        return triggerMode;
    }

    public int SD_SetTriggerMode(int mode) {
        triggerMode = mode;
        return 0;
    }

    public int BC_SetTriggerState(boolean on) {
        if (!open) return -1;
        if (on && barcode != null) {
            String code = barcode;
            barcode = null;
            send(2, 80, 0, code + "\r\n;");
        }
        return 0;
    }

    private int startInventory(boolean custom, boolean selected) {
        if (!open) return -1;
        if (inventory) return -12;
        this.custom = custom;
        this.selected = selected;
        inventory = true;
        reported.clear();
        for (Map.Entry<String, String> tag : new ArrayList<>(FIELD.entrySet())) report(tag.getKey(), tag.getValue());
        return 0;
    }

    public int RF_PerformInventoryCustom(int mode, int bank, int length, String password, boolean selected) {
        return startInventory(true, selected);
    }

    public int RF_PerformInventory(boolean multi, boolean selected, boolean rssi) {
        return startInventory(false, selected);
    }

    public int RF_PerformInventoryWithLocating(boolean multi, boolean selected, boolean rssi) {
        return startInventory(false, selected);
    }

    public int RF_StopInventory() {
        if (!open) return -1;
        inventory = false;
        return 0;
    }

    private void report(String epc, String tid) {
        if (!inventory) return;
        if (selected && selection != null && !selection.matches(epc, tid)) return;
        reported.add(epc);
        if (custom) send(0, 18, 0, epc + ";rssi:" + RSSI.get(epc) + "^TID=" + tid);
        else send(0, 5, 0, epc + ";rssi:" + RSSI.get(epc));
    }

    public int RF_SetSelection(SelectionCriterias criterias) {
        selection = criterias;
        return open ? 0 : -1;
    }

    public int RF_RemoveSelection() {
        selection = null;
        return open ? 0 : -1;
    }

    public int RF_SetRadioPowerState(int power) {
        if (power < 5 || power > 30) return -1;
        this.power = power;
        return open ? 0 : -1;
    }

    public int RF_GetRegion() { return region; }
    public int RF_SetRegion(int region) { this.region = region; return 0; }
    public int RF_GetRFMode() { return rfMode; }
    public int RF_SetRFMode(int mode) { rfMode = mode; return 0; }
    public int RF_GetToggle() { return toggle; }
    public int RF_SetToggle(int toggle) { this.toggle = toggle; return 0; }
    public int RF_GetSession() { return session; }
    public int RF_SetSession(int session) { this.session = session; return 0; }
    public int RF_GetInventorySessionTarget() { return sessionTarget; }
    public int RF_SetInventorySessionTarget(int target) { sessionTarget = target; return 0; }

    /** Access commands act on the first tag in the field and answer with a message. */
    private int access(int command) {
        if (!open) return -1;
        if (inventory) return -12;
        send(0, command, FIELD.isEmpty() ? -1 : 0, null);
        return 0;
    }

    public int RF_READ(int bank, int offset, int length, String password, boolean selected) { return access(7); }
    public int RF_WriteAccessPassword(String tagId, String accessPw, boolean selected) { return access(9); }
    public int RF_WriteKillPassword(String tagId, String killPw, boolean selected) { return access(10); }

    /** Writes the data (PC word and EPC) over the first tag's ID; the data comes before the password, as Bluebird.writeTag hands them on. */
    public int RF_WriteTagID(int bank, String data, String accessPw, boolean selected) {
        if (!open) return -1;
        if (!FIELD.isEmpty()) {
            String epc = FIELD.keySet().iterator().next();
            String tid = FIELD.remove(epc);
            FIELD.put(data, tid);
        }
        return access(11);
    }

    public int RF_LOCK(String mask, String accessPw, String killPw, boolean selected) { return access(15); }

    public int RF_KILL(String killPw, String accessPw, boolean selected) {
        int result = access(16);
        if (result == 0 && !FIELD.isEmpty()) FIELD.remove(FIELD.keySet().iterator().next());
        return result;
    }

    private void send(int what, int arg1, int arg2, Object obj) {
        if (handler != null) handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }
}

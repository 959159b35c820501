/*
 * All state is static: there is one scanner connection, one open screen, one set of reading rules
 * and one intercepting dialog for the whole app. initHelper must run first, because equipment
 * selection, discovery, broadcasts and toasts all do nothing without sContext. A connection is
 * made by EQUIPMENT.connect with FORWARD as its listener, and FORWARD relays each event to
 * whichever screen Initialize last registered. The rule setters store each value before pushing
 * it, and applyRules pushes them all again after connect, after a reported connection and after a
 * mode switch that opens a new connection.
 */
package com.ixmenex.common.scanner;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.connection.AbstScanner;
import com.ixmenex.common.scanner.connection.RfidInteractable;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.utils.preference.DefPref;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 앱의 스캐너 하나를 다룬다: 장비 선택과 연결, 열린 화면(리스너)과 그 읽기 규칙, 시작/정지, 소리.
 * 연결 클래스는 이 도우미의 리스너에 알리고, 도우미가 지금 열린 화면에 넘긴다.
 * 읽기 규칙(연속 읽기, 새 태그만, 태그 인코딩, 필터)은 여기 남아 있어 다시 연결된 스캐너에도 적용된다.
 */
public class ScannerHelper {
    private static final String TAG = ScannerHelper.class.getSimpleName();

    /**
     * Actions broadcast through sContext by onScannerConnected, onScannerDisConnected and
     * onScannerBatteryChanged; receivers must use these exact strings.
     */
    public static final String ACTION_CONNECTED = "com.ixmenex.onScannerConnected";
    public static final String ACTION_DISCONNECTED = "com.ixmenex.onScannerDisConnected";
    public static final String ACTION_BATTERY_CHANGED = "com.ixmenex.onScannerBatteryChanged";
    /**
     * Sled-attached action that startDiscovery listens for, alongside Bluetooth ACL connections.
     */
    private static final String ACTION_SLED_ATTACHED = "kr.co.bluebird.android.sled.action.SLED_ATTACHED";

    /**
     * 스캔을 가로채는 열린 창 (예: 코드 입력 창). 받아들이면 true: 화면에는 전달되지 않는다.
     */
    public interface OnListenDlg {
        boolean onListen(MODE mode, String code);

        /**
         * Returns false by default, so a dialog that only handles codes lets RFID+TID reads pass
         * on to the screen.
         */
        default boolean onListenOfTid(String epc, String tid) {
            return false;
        }

        /** 태그 작업 결과 (job: READ, WRITE, WRITE_ACCESS_PW, WRITE_KILL_PW, LOCK). */
        default boolean onTagResult(String job, boolean success, String result) {
            return false;
        }
    }

    /**
     * Set only by initHelper; while it is null, selection, discovery, broadcasts and the failure
     * toast are skipped, and connect passes null to EQUIPMENT.connect.
     */
    private static Context sContext;
    /**
     * The current connection: replaced by connect and by a mode switch that opens a new
     * connection, and null after Release.
     */
    private static AbstScanner sScanner;
    /**
     * Kept with sAddress so SetMode can open the other mode's connection on the same device and
     * FORWARD can save it as the last connected scanner.
     */
    private static EQUIPMENT sEquipment;
    private static String sAddress;

    /**
     * The screen receiving events; null on the main menu, in which case FORWARD drops void events
     * and returns false for boolean ones.
     */
    private static OnScannerListener sForm;
    /**
     * Pushed to the scanner when a screen initializes on a connected scanner and after a mode
     * switch opens a connected replacement.
     */
    private static AbstFormScannerOption sOption;
    /**
     * These rule values live here rather than only on the scanner, so a reconnected or replaced
     * connection gets them back through applyRules.
     */
    private static AbstScanner.Filter sFilter;
    private static boolean sContinous;
    private static boolean sOnlyNewTag;
    private static boolean sTagEncode;
    /** 스캐너를 듣는 열린 창들 (AbstListenDialog.listenScanner) 에 읽기와 태그 작업 결과를 넘긴다. */
    private static OnListenDlg sListenDlg = new OnListenDlg() {
        @Override
        public boolean onListen(MODE mode, String code) {
            // Only barcodes are offered here; an RFID code gives false and goes on to the screen,
            // since RFID reads reach dialogs only through onListenOfTid.
            return mode == MODE.BARCODE && AbstListenDialog.dispatchBarcode(code);
        }

        @Override
        public boolean onListenOfTid(String epc, String tid) {
            return AbstListenDialog.dispatchRfidTid(epc, tid);
        }

        @Override
        public boolean onTagResult(String job, boolean success, String result) {
            // "READ" and any unknown job fall to default and return false, so while this default
            // is installed isDlgListenTagRead never consumes a result.
            switch (job) {
                case "WRITE":
                    return AbstListenDialog.dispatchTagWrite(success, result);
                case "WRITE_ACCESS_PW":
                    return AbstListenDialog.dispatchTagWriteAccessPw(success, result);
                case "WRITE_KILL_PW":
                    return AbstListenDialog.dispatchTagWriteKillPw(success, result);
                case "LOCK":
                    return AbstListenDialog.dispatchTagLock(success, result);
                default:
                    return false;
            }
        }
    };
    /**
     * Non-null while discovery is registered, which stops startDiscovery from registering a second
     * receiver.
     */
    private static BroadcastReceiver sDiscoveryReceiver;

    /** 연결 클래스가 알리는 곳: 지금 열린 화면에 넘긴다. */
    private static final OnScannerListener FORWARD = new OnScannerListener() {
        @Override
        public void onInitialize() {
            if (sForm != null) sForm.onInitialize();
        }

        @Override
        public void onScannerClear() {
            if (sForm != null) sForm.onScannerClear();
        }

        @Override
        public void onScannerConnect(Context context, boolean connected) {
            // The equipment name and address are saved before the screen hears of the connection,
            // so requestConnectLastScanner can reconnect later. The rules are pushed again here
            // because the connection reports its open state through this callback after connect()
            // has already pushed them.
            if (connected) {
                if (sEquipment != null)
                    DefPref.LAST_CONNECTED_SCANNER.set(new CDS(sEquipment.name(), sAddress == null ? "" : sAddress));
                applyRules();
            }
            // With no screen open, the scanner's custom settings are applied here instead; with a
            // screen open, this callback only forwards the event.
            if (sForm != null) sForm.onScannerConnect(context, connected);
            else if (connected) applyCustomSettings();
        }

        @Override
        public void onScannerStart() {
            if (sForm != null) sForm.onScannerStart();
        }

        @Override
        public void onScannerStop() {
            if (sForm != null) sForm.onScannerStop();
        }

        @Override
        public void onScannerLost() {
            if (sForm != null) sForm.onScannerLost();
        }

        @Override
        public void onScannerWrite(boolean success, String result) {
            if (sForm != null) sForm.onScannerWrite(success, result);
        }

        @Override
        public void onScannerMode(MODE mode) {
            // The menu's mode display is updated even when no screen is open.
            displayMode(mode);
            if (sForm != null) sForm.onScannerMode(mode);
        }

        @Override
        public void onScannerBarcode(String barcode) {
            if (sForm != null) sForm.onScannerBarcode(barcode);
        }

        @Override
        public boolean onScannerRfidcode(String rfidcode) {
            // No screen means false, meaning the read is not accepted.
            return sForm != null && sForm.onScannerRfidcode(rfidcode);
        }

        @Override
        public boolean onScannerRfidcode(String rfidcode, String tid) {
            return sForm != null && sForm.onScannerRfidcode(rfidcode, tid);
        }

        @Override
        public boolean onScannerRfidcodeDuvetica(String rfidcode, String tid) {
            return sForm != null && sForm.onScannerRfidcodeDuvetica(rfidcode, tid);
        }

        @Override
        public boolean onScannerFind(String rfidcode) {
            return sForm != null && sForm.onScannerFind(rfidcode);
        }

        @Override
        public boolean onScannerUseRssiOrLoc() {
            return sForm != null && sForm.onScannerUseRssiOrLoc();
        }

        @Override
        public boolean onScannerUseLocatingInventory() {
            return sForm != null && sForm.onScannerUseLocatingInventory();
        }

        @Override
        public void onRssiOrLocCalculate(double calculatedRssi) {
            if (sForm != null) sForm.onRssiOrLocCalculate(calculatedRssi);
        }

        @Override
        public boolean useRemoveSearch() {
            return sForm != null && sForm.useRemoveSearch();
        }

        @Override
        public void onScannerWriteAccessPw(boolean success, String result) {
            if (sForm != null) sForm.onScannerWriteAccessPw(success, result);
        }

        @Override
        public void onScannerWriteKillPw(boolean success, String result) {
            if (sForm != null) sForm.onScannerWriteKillPw(success, result);
        }

        @Override
        public void onScannerTagLock(boolean success, String result) {
            if (sForm != null) sForm.onScannerTagLock(success, result);
        }
    };

    /** 메뉴 화면이 시작할 때: 연결, 소리, 알림에 쓸 화면. */
    public static void initHelper(Context context) {
        // Replaces any earlier context; displayMode only works when this is a MenuActivity.
        sContext = context;
        SoundHelper.init(context);
    }

    /** 스캔을 받지 않는 화면 (메인 메뉴). */
    public static void Initialize() {
        // Clears the screen, its option and the filter (on the scanner too); continuous,
        // new-tag-only and encoding rules keep their values.
        sForm = null;
        sOption = null;
        SetFilter(null);
    }

    /**
     * 화면이 스캔을 받는다: 화면의 스캐너 설정 항목(출력)과 EPC 필터를 적용한다.
     */
    public static void Initialize(OnScannerListener listener, AbstFormScannerOption option, AbstScanner.Filter filter) {
        sForm = listener;
        sOption = option;
        SetFilter(filter);
        // The option is pushed only to a scanner that is connected now; SetMode pushes it again
        // after switching to a connected replacement.
        if (sScanner != null && sScanner.isConnected() && option != null) sScanner.setScannerSetting(option);
    }

    /** 장비 고르기: 업무 앱이 쓰는 장비 중에서 (블루투스 장비는 짝지은 기기도 고른다). */
    public static void SelectEquipMent() {
        // Nothing happens before initHelper or when the project lists no equipment.
        if (sContext == null) return;
        final EQUIPMENT[] equipments = ProjectManager.onScannerSettingListener().useScanner();
        if (equipments == null || equipments.length == 0) return;
        // A single piece of equipment skips the choice dialog.
        if (equipments.length == 1) {
            selectAddress(equipments[0]);
            return;
        }
        String[] titles = new String[equipments.length];
        for (int i = 0; i < equipments.length; i++) titles[i] = equipments[i].getTitle();
        new AlertDialog.Builder(sContext)
                .setTitle(R.string.submenu_title_shp_scanner_connect)
                .setItems(titles, (dialog, which) -> selectAddress(equipments[which]))
                .show();
    }

    private static void selectAddress(final EQUIPMENT equipment) {
        // Equipment that is not Bluetooth connects with a null address.
        if (!equipment.isBluetooth()) {
            connect(equipment, null);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only already-paired devices are listed, each as "name\naddress"; without an adapter the
        // dialog opens with no entries.
        final List<BluetoothDevice> devices = adapter == null ? new ArrayList<>() : new ArrayList<>(adapter.getBondedDevices());
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
        new AlertDialog.Builder(sContext)
                .setTitle(equipment.getTitle())
                .setItems(names, (dialog, which) -> connect(equipment, devices.get(which).getAddress()))
                .show();
    }

    /**
     * 장비에 연결한다 (연결된 스캐너는 먼저 놓는다). 연결은 연결 클래스가 onScannerConnect 로 알린다.
     *
     * @return 장비의 연결을 만들었으면 true
     */
    public static boolean connect(EQUIPMENT equipment, String address) {
        // The old connection is released and disconnected first, so only one connection exists at
        // a time.
        if (sScanner != null) Release(true);
        sEquipment = equipment;
        sAddress = address;
        // Opens in the last saved mode; previous is null, so a connection class with
        // init(previous) opens fresh.
        sScanner = equipment.connect(sContext, FORWARD, lastMode(), address, null);
        if (sScanner == null) {
            // On failure sEquipment and sAddress still name the failed equipment while sScanner is
            // null.
            if (sContext != null) android.widget.Toast.makeText(sContext, R.string.msg_scan_conn_failed, android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        // The rules are pushed right away, before the connection reports it is open.
        applyRules();
        return true;
    }

    private static MODE lastMode() {
        // Turns the saved string into a MODE: "BARCODE" gives BARCODE, while null or an unknown
        // name is caught and gives RFID.
        try {
            return MODE.valueOf(DefPref.LAST_READER_MODE.get());
        } catch (IllegalArgumentException | NullPointerException e) {
            return MODE.RFID;
        }
    }

    /** 마지막으로 연결했던 장비에 다시 연결한다. 없으면 이 단말 모델의 장비에. */
    public static void requestConnectLastScanner() {
        // Nothing is done while a scanner is already connected.
        if (IsConnected()) return;
        CDS last = DefPref.LAST_CONNECTED_SCANNER.get();
        // The saved pair's code is the equipment name and its display is the address; a name no
        // longer in EQUIPMENT is logged and the search falls through to the device model.
        if (last != null && !StringUtils.isBlank(last.getCode())) {
            try {
                connect(EQUIPMENT.valueOf(last.getCode()), last.getDisplay());
                // Returns even when connect reports failure, so a failed saved scanner does not
                // try the model match.
                return;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "unknown scanner " + last.getCode(), e);
            }
        }
        // Picks the first equipment, in useScanner order, whose model prefixes match Build.MODEL.
        EQUIPMENT[] equipments = ProjectManager.onScannerSettingListener().useScanner();
        if (equipments == null) return;
        for (EQUIPMENT equipment : equipments) {
            if (equipment.isThisDevice()) {
                connect(equipment, null);
                return;
            }
        }
    }

    /** 장비가 다시 붙기를 기다린다 (블루버드 슬레드 연결, 블루투스 연결): 붙으면 다시 연결한다. */
    public static void startDiscovery() {
        // Does nothing without a context or while a receiver is already registered.
        if (sContext == null || sDiscoveryReceiver != null) return;
        sDiscoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: the first sled attach or any Bluetooth ACL connection unregisters the
                // receiver and then tries to reconnect.
                stopDiscovery();
                requestConnectLastScanner();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_SLED_ATTACHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        sContext.registerReceiver(sDiscoveryReceiver, filter);
    }

    public static void stopDiscovery() {
        // Unregistering a receiver Android no longer knows is logged, and the field is cleared
        // either way.
        if (sContext == null || sDiscoveryReceiver == null) return;
        try {
            sContext.unregisterReceiver(sDiscoveryReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "stopDiscovery", e);
        }
        sDiscoveryReceiver = null;
    }

    /**
     * Pushes filter, continuous reading, new-tag-only and tag encoding, in that order.
     */
    private static void applyRules() {
        if (sScanner == null) return;
        sScanner.setFilter(sFilter);
        sScanner.continousReading(sContinous);
        sScanner.onlyNewTag(sOnlyNewTag);
        sScanner.tagEncode(sTagEncode);
    }

    public static boolean IsConnected() {
        return sScanner != null && sScanner.isConnected();
    }

    public static void Start() {
        if (sScanner != null) sScanner.start();
    }

    public static void Stop() {
        if (sScanner != null) sScanner.stop();
    }

    /** 읽은 태그 기록을 비운다 (새 태그만 읽기에서 다시 읽힌다). */
    public static void Clear() {
        if (sScanner != null) sScanner.clear();
    }

    /**
     * Each setter stores its value first, so a later connection still gets it, then pushes it if a
     * scanner exists.
     */
    public static void SetContinousReading(boolean isContinous) {
        sContinous = isContinous;
        if (sScanner != null) sScanner.continousReading(isContinous);
    }

    public static void SetOnlyNewTag(boolean isOnlyNewTag) {
        sOnlyNewTag = isOnlyNewTag;
        if (sScanner != null) sScanner.onlyNewTag(isOnlyNewTag);
    }

    public static void SetTagEncode(boolean isTagEncode) {
        sTagEncode = isTagEncode;
        if (sScanner != null) sScanner.tagEncode(isTagEncode);
    }

    public static void SetFilter(AbstScanner.Filter filter) {
        sFilter = filter;
        if (sScanner != null) sScanner.setFilter(filter);
    }

    public static MODE getMode() {
        return sScanner != null ? sScanner.getMode() : null;
    }

    /**
     * 읽기 모드를 바꾼다. 모드마다 연결 클래스가 있는 장비는 새 연결이 이전 연결을 넘겨받고,
     * 한 연결이 두 모드를 다루는 장비는 트리거 모드를 바꾼다.
     */
    public static void SetMode(MODE mode) {
        // No-op without a scanner, for a null mode, or when the scanner is already in that mode.
        if (sScanner == null || mode == null || sScanner.getMode() == mode) return;
        // hasModeConnection is true only when the equipment has both connection classes, for
        // example switching RFID to BARCODE builds the barcode class with the RFID connection
        // passed to its init.
        if (sEquipment != null && sEquipment.hasModeConnection(mode)) {
            AbstScanner previous = sScanner;
            AbstScanner next = sEquipment.connect(sContext, FORWARD, mode, sAddress, previous);
            // If the new connection cannot be built, the old one stays current and the mode does
            // not change; the previous connection is handed to the new one's init and is not
            // released here.
            if (next != null) {
                sScanner = next;
                applyRules();
                if (sOption != null && next.isConnected()) next.setScannerSetting(sOption);
            }
        } else {
            // For equipment that uses a single connection for both modes, the display shows
            // whatever mode the scanner reports after the change.
            sScanner.onModeChange();
            displayMode(sScanner.getMode());
        }
    }

    public static void ChangeMode() {
        MODE mode = getMode();
        // Toggles between RFID and BARCODE; without a scanner, getMode is null and nothing
        // happens.
        if (mode != null) SetMode(mode == MODE.RFID ? MODE.BARCODE : MODE.RFID);
    }

    /** 메뉴 화면의 모드 표시 (MenuActivity.displayScannerMode). */
    private static void displayMode(MODE mode) {
        // Shown only when the helper's context is a MenuActivity.
        if (sContext instanceof MenuActivity && mode != null) ((MenuActivity) sContext).displayScannerMode(mode);
    }

    /** 스캐너를 놓는다 (disconnect 이면 장비 연결도 끊는다). */
    public static void Release(boolean disconnect) {
        // sScanner is cleared before release, so calls made while the old connection shuts down
        // find no scanner.
        AbstScanner scanner = sScanner;
        sScanner = null;
        if (scanner != null) scanner.release(disconnect);
    }

    public static void Disconnect() {
        // Unlike Release, this keeps sScanner, so the same connection object remains current.
        if (sScanner != null) sScanner.disconnect();
    }

    public static void Dispose() {
        // Also keeps the reference in sScanner.
        if (sScanner != null) sScanner.Dispose();
    }

    public static void requestBatteryState() {
        if (sScanner != null) sScanner.requestBatteryState();
    }

    public static void applyCustomSettings() {
        if (sScanner != null) sScanner.applyCustomSettings();
    }

    public static void ShowScannerOption(AbstMain main, MenuType menuType) {
        if (sScanner != null) sScanner.showScannerOption(main, menuType);
    }

    public static String getBluebirdRFR900Serialnum() {
        // Returns "" when there is no scanner.
        return sScanner != null ? sScanner.getBluebirdRFR900Serialnum() : "";
    }

    private static RfidInteractable rfid() {
        // Tag operations work only on connections implementing RfidInteractable; on other
        // connections void calls do nothing and boolean calls return false.
        return sScanner instanceof RfidInteractable ? (RfidInteractable) sScanner : null;
    }

    public static void removeSearch() {
        if (rfid() != null) rfid().removeSearch();
    }

    public static void WriteTag(String tagId, String value) {
        if (rfid() != null) rfid().writeTag(tagId, value);
    }

    public static boolean writeAccessPassword(String accessPw, String tagId) {
        return rfid() != null && rfid().writeAccessPassword(accessPw, tagId);
    }

    public static boolean writeKillPassword(String killPw, String tagId) {
        return rfid() != null && rfid().writeKillPassword(killPw, tagId);
    }

    public static boolean tagLock(String mask, String accessPw, String killPw) {
        return rfid() != null && rfid().tagLock(mask, accessPw, killPw);
    }

    public static void killTag(String accessPw, String killPw) {
        if (rfid() != null) rfid().killTag(accessPw, killPw);
    }

    /** 스캔을 가로챌 창을 등록한다 (창이 닫히면 null). */
    public static void setListenDlg(OnListenDlg dlg) {
        // Replaces the default dispatcher; passing null turns off all interception, including the
        // default dispatch to listening dialogs.
        sListenDlg = dlg;
    }

    /** 열린 창이 코드를 받아들였으면 true: 화면에는 전달하지 않는다. */
    public static boolean listenDlg(MODE mode, String code) {
        // False when no dialog is set, so the caller passes the code to the screen.
        return sListenDlg != null && sListenDlg.onListen(mode, code);
    }

    public static boolean listenDlgOfTid(String epc, String tid) {
        return sListenDlg != null && sListenDlg.onListenOfTid(epc, tid);
    }

    public static boolean isDlgListenTagRead(boolean success, String result) {
        // The job strings here match the cases in the default dispatcher's switch.
        return sListenDlg != null && sListenDlg.onTagResult("READ", success, result);
    }

    public static boolean isDlgListenTagWrite(boolean success, String result) {
        return sListenDlg != null && sListenDlg.onTagResult("WRITE", success, result);
    }

    public static boolean isDlgListenTagWriteAccessPw(boolean success, String result) {
        return sListenDlg != null && sListenDlg.onTagResult("WRITE_ACCESS_PW", success, result);
    }

    public static boolean isDlgListenTagWriteKillPw(boolean success, String result) {
        return sListenDlg != null && sListenDlg.onTagResult("WRITE_KILL_PW", success, result);
    }

    public static boolean isDlgListenTagLock(boolean success, String result) {
        return sListenDlg != null && sListenDlg.onTagResult("LOCK", success, result);
    }

    /** 메뉴 화면에 연결과 배터리를 알린다. */
    public static void onScannerConnected(int max, int min, int current) {
        if (sContext == null) return;
        // Receivers read the battery values under these extra names.
        sContext.sendBroadcast(new Intent(ACTION_CONNECTED)
                .putExtra("extraBatteryMax", max)
                .putExtra("extraBatteryMin", min)
                .putExtra("extraBatteryCurrent", current));
    }

    public static void onScannerDisConnected() {
        if (sContext == null) return;
        sContext.sendBroadcast(new Intent(ACTION_DISCONNECTED));
    }

    public static void onScannerBatteryChanged(int current) {
        if (sContext == null) return;
        sContext.sendBroadcast(new Intent(ACTION_BATTERY_CHANGED).putExtra("extraBatteryCurrent", current));
    }

    public static void playSound(SoundHelper.Type type) {
        // Delegates to the static AbstScanner.playSound, so it plays even when no connection is
        // open.
        AbstScanner.playSound(type);
    }
}

/*
 * Drives a Bluetooth RFID and barcode reader through one static SwingAPI that all instances share.
 * The constructor registers a receiver for ACTION_MESSAGE broadcasts and schedules the device
 * connect one second later on the main thread. Commands such as reading, searching, writing and
 * power or volume settings go straight to swingAPI. Their results come back later as broadcasts,
 * which receiverScannerMessage decodes by their "WHAT" code and forwards to mListener. release
 * marks the status as RELEASE, unregisters the receiver, drops the listener, can disconnect, and
 * then nulls the context, so the instance cannot reconnect afterwards.
 */
package com.ixmenex.common.scanner.connection;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixmenex.R;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.scanner.option.Power;
import com.ixmenex.common.scanner.option.ScannerCustomPref;
import com.ixmenex.common.scanner.option.ScannerSetting;
import com.ixmenex.common.scanner.option.Volume;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to connect SWING RFID Scanner
 */
public class Swing extends AbstScanner implements RfidInteractable {

    /**
     * The constructor sets INIT and release sets RELEASE; after a lost connection, discovery
     * restarts only if the status is RELEASE.
     */
    private static enum APIStatus {INIT, RELEASE}

    /**
     * Static, so every instance works on the same API object; each connectApi call replaces it
     * with SwingAPI.getDefaultAPI().
     */
    private static SwingAPI swingAPI;
    private static APIStatus apiStatus;
    private static Dialog scannerListDialog;
    /**
     * A wildcard pattern in which each 'x' matches any one character. setSearchWildCardTag sets it
     * and clear resets it to null, and search results (code 19) are ignored while it is null.
     */
    private static String searchTagID; // 검색기능 사용시 검색 할 ID 지정
    /**
     * Set when a write is sent and cleared on the write-complete broadcast; a write result reaches
     * the listener only while this is true.
     */
    private static boolean nowWriting = false;

    /**
     * Kept so that disconnect and release can cancel a connect that is still pending.
     */
    private Handler connectHandler;

    public Swing(Context context, OnScannerListener listener, String bluetoothAddress) {
        super(context, listener, bluetoothAddress);

        // Scan Listener 등록
        mContext.registerReceiver(receiverScannerMessage, new IntentFilter(AbstBluetoothConection.ACTION_MESSAGE));

        apiStatus = APIStatus.INIT;
        connectApi();
    }

    public void connectApi() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address, so the null
        // check below does not cover that case.
        final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mBluetoothAddress);
        if (bluetoothDevice != null) {
            swingAPI = SwingAPI.getDefaultAPI();
            swingAPI.setContext(mContext);

            // An existing connection is stopped first, so connect always starts from a stopped
            // API.
            if (swingAPI.isConnected())
                swingAPI.stop();

            final Handler handler = new Handler(Looper.getMainLooper());
            connectHandler = handler;
            // The connect runs 1000 ms later on the main looper; removeCallbacksAndMessages on
            // connectHandler cancels it if disconnect or release runs first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swingAPI.connect(bluetoothDevice);
                }
            }, 1000);
        }
    }


    @Override
    protected List<ScannerCustomPref> getCustomSettings() {
        List<ScannerCustomPref> list = new ArrayList<>();
        // The menu-enable option is offered only when IS_ADMIN is set; otherwise the list is
        // empty.
        if (DefSetting.IS_ADMIN)
            list.add(ScannerCustomPref.MENU_ENABLE);
        return list;
    }

    @Override
    protected void applyCustomSetting(ScannerCustomPref preference) {
        // The option is matched by its string resource id. preference.get() must be a Boolean, and
        // a failed cast is caught and logged.
        if (preference.getNameRes() == R.string.scanner_custom_option_swing_menu_enable) {

            if (swingAPI != null) {
                try {
                    swingAPI.swing_setMenuEnable((Boolean) preference.get());
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "swing applyCustomSetting exception", e);
                    if (e instanceof NullPointerException)
                        Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
                }
            }
        }
    }

    @Override
    public boolean isConnected() {
        return swingAPI != null && swingAPI.isConnected();
    }

    @Override
    public void start() {
        // Stopping first means a start always sends readStop before readStart.
        stop();
        if (swingAPI != null) {
            swingAPI.swing_readStart();
        }
    }

    @Override
    public void stop() {
        if (swingAPI != null) {
            swingAPI.swing_readStop();
        }
    }

    @Override
    public boolean setSearch(String tagType, String columnID, String columnVal) throws DefConst.MappingListNotFoundException {
        // The project listener returns an Object that is cast to String; if it is null,
        // setSearchWildCardTag returns false and the search mode stays unchanged.
        String info = (String) ProjectManager.onScannerSettingListener().onScanerSearch(this, tagType, columnID, columnVal);
        return setSearchWildCardTag(info);
    }

    @Override
    public boolean setSearch(String param) {
        String info = (String) ProjectManager.onScannerSettingListener().onScanerSearch(this, param);
        return setSearchWildCardTag(info);
    }

    @Override
    public void removeSearch() {
        if (swingAPI != null) {
            swingAPI.swing_set_inventory_mode(BaseAPI.InventoryMode.INVENTORY_NORMAL);
            // Turns off the all-tag reporting that setSearchWildCardTag switched on.
            setAllTagReportSetting(false);
        }
    }

    private boolean setSearchWildCardTag(String tagID) {
        if (swingAPI != null && tagID != null) {
            // Registers tagID as the search target with the fixed argument 901, then switches the
            // reader to wildcard search. All-tag reporting is the reverse of only-new-tags mode
            // (see onlyNewTag), so tags already seen are reported again.
            swingAPI.swing_set_add_search_target(901, tagID);
            swingAPI.swing_set_inventory_mode(BaseAPI.InventoryMode.SEARCH_WILDCARD);
            searchTagID = tagID;
            setAllTagReportSetting(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void writeTag(String writeTagId, String value) {
        if (swingAPI != null) {
            nowWriting = true;

            // One tag, starting at word offset 1; the word count is 4 characters per word with
            // integer division, so 24 characters give 6 words and 10 characters give 2.
            int iTagCnt = 1;
            int iWordoffset = 1;
            int iWordSize = value.length() / 4;
            String writeValue = value;

            swingAPI.swing_writeMemory(iTagCnt, iWordoffset, iWordSize, writeValue);
        }
    }

    @Override
    public void clear() {
        // Clearing searchTagID makes the receiver ignore any search result (code 19) that comes in
        // later.
        super.clear();
        searchTagID = null;
        if (swingAPI != null)
            swingAPI.swing_clear_inventory();
    }

    @Override
    public void continousReading(boolean isContinuous) {
        // The receiver reads the continousReading field after each accepted tag to decide whether
        // to stop, so the base-class call must run too.
        super.continousReading(isContinuous);

        if (swingAPI != null && swingAPI.isConnected()) {
            try {
                swingAPI.swing_setContinuous(isContinuous);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "swing continousReading exception", e);
                if (e instanceof NullPointerException)
                    Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
            }
        }
    }

    @Override
    public void onlyNewTag(boolean isNewOnly) {
        super.onlyNewTag(isNewOnly);
        if (swingAPI != null && swingAPI.isConnected()) {
            try {
                // The value is inverted: only-new-tags mode turns all-tag reporting off.
                swingAPI.swing_setAllTagReport(!isNewOnly);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "swing onlyNewTag exception", e);
                if (e instanceof NullPointerException)
                    Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
            }
        }
    }

    public boolean nowReading() {
        return swingAPI != null && swingAPI.swing_on_inventory();
    }

    public void setAllTagReportSetting(boolean isAllTagReport) {
        if (swingAPI != null && swingAPI.isConnected()) {
            try {
                swingAPI.swing_setAllTagReport(isAllTagReport);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "swing setAllTagReportSetting exception", e);
                if (e instanceof NullPointerException)
                    Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
            }
        }
    }

    @Override
    public boolean setScannerSetting(AbstFormScannerOption scannerOption) {
        // Returns false without touching the device when there is no connected API.
        if (swingAPI == null || swingAPI.isConnected() == false)
            return false;

        ScannerSetting setting = loadSetting();
        try {
            // Uses the saved power for this option if one exists, and the default setting
            // otherwise. A failure is only logged, so the volume is still applied.
            Power power =
                    setting.containsPower(scannerOption)
                            ? setting.getPower(scannerOption)
                            : getDefaultSetting().getPower(scannerOption);
            swingAPI.swing_setPower(power.value(this));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "swing setScannerSetting-1 exception", e);
            if (e instanceof NullPointerException)
                Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
        }
        try {
            // The volume is sent as an int, and getVolumeValue gives the Volume ordinal.
            swingAPI.swing_setBuzzerVolume((int) setting.getVolume().value(this));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "swing setScannerSetting-2 exception", e);
            if (e instanceof NullPointerException)
                Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
        }
        setVolume(setting.getVolume());

        // Returns true even when either device call threw.
        return true;
    }

    @Override
    public Volume getVolumeMin() {
        return Volume.VIBE;
    }

    @Override
    public Volume getVolumeMax() {
        return Volume.HIGH;
    }

    @Override
    public float getVolumeValue(Volume volume) {
        // The ordinal is the device value, and the supported range is VIBE to HIGH.
        return volume.ordinal();
    }

    @Override
    public Power getPowerMin() {
        return Power.VALUE_07;
    }

    @Override
    public Power getPowerMax() {
        return Power.VALUE_30;
    }

    @Override
    public int getPowerValue(Power power) {
        // Reverses the enum order: the first Power constant maps to values().length - 1 and the
        // last maps to 0.
        return Power.values().length - power.ordinal() - 1;
    }

    @Override
    public void disconnect() {
        // Cancels a pending delayed connect so it cannot reconnect after this disconnect.
        if (connectHandler != null)
            connectHandler.removeCallbacksAndMessages(null);
        if (swingAPI != null) {
            stop();
            if (swingAPI != null) {
                // Power is set to 0 before the API connection is stopped.
                swingAPI.swing_setPower(0);
                swingAPI.stop();
            }
        }
    }

    @Override
    public void release(boolean isDisconnect) {
        // Set first so that the delayed discovery check after a lost connection sees RELEASE.
        apiStatus = APIStatus.RELEASE;
        if (connectHandler != null)
            connectHandler.removeCallbacksAndMessages(null);

        try {
            // Unregistering twice throws; the exception is swallowed, and only a
            // NullPointerException is logged.
            mContext.unregisterReceiver(receiverScannerMessage);
        } catch (Exception e) {
            if (e instanceof NullPointerException)
                Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
        }
        // Cleared before disconnect; every listener call in the receiver checks for null first.
        mListener = null;

        if (isDisconnect)
            disconnect();

        // Nulled last because disconnect does not use it; connectApi would later pass a null
        // context to the API.
        mContext = null;
    }

    private final BroadcastReceiver receiverScannerMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "WHAT" extra gives -1, which matches no branch, so the broadcast is
            // ignored.
            int dataType = intent.getIntExtra("WHAT", -1);
            String barcode_data = intent.getStringExtra("STRING_DATA");
            byte[] byteArray = intent.getByteArrayExtra("BYTE_ARRAY_DATA");

            boolean isReadSuccess = false;

            // dataType: 5 connection lost, 7 read start, 8 read stop, 18 memory cleared,
            // 17 RFID EPC, 22 barcode, 19 search result, 21 write complete
            if (dataType == 5) {
                if (mListener != null)
                    mListener.onScannerLost();

                // Listeners are told about the loss first; after 3000 ms discovery restarts only
                // if apiStatus is RELEASE by then, which release() sets.
                ScannerHelper.Release(true);

                final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (apiStatus == APIStatus.RELEASE)
                            ScannerHelper.startDiscovery();
                    }
                }, 3000);

            } else if (dataType == 7) {
                if (mListener != null)
                    mListener.onScannerStart();

            } else if (dataType == 8) {
                if (mListener != null)
                    mListener.onScannerStop();

            } else if (dataType == 18) {
                if (mListener != null)
                    mListener.onScannerClear();

            } else if (dataType == 17) {
                String tagID = new String(byteArray).trim();

                // A null mFilter accepts every tag; "_NOTAG" reads are never forwarded.
                if (tagID != null && (mFilter == null || mFilter.doFilter(tagID))) {
                    // 무시할 코드가 맞을경우 리스너를 호출하지 않음
                    // 제어로 전달하지 않고 스캐너 자체에서 처리하기 위함
                    if (!"_NOTAG".equalsIgnoreCase(tagID) && mListener != null) {
                        // If listenDlg returns true the tag goes to a dialog and not to the
                        // listener, but it still counts as a successful read.
                        if (ScannerHelper.listenDlg(MODE.RFID, tagID) == false)
                            mListener.onScannerRfidcode(tagID);
                        isReadSuccess = true;
                    }
                }

                // In single-read mode the reader stops after the first accepted tag.
                if (isReadSuccess && continousReading == false)
                    stop();

            } else if (dataType == 22) {
                // The value from STRING_DATA is replaced by the decoded byte array.
                barcode_data = new String(byteArray).trim();
                if (mListener != null && ScannerHelper.listenDlg(MODE.BARCODE, barcode_data) == false)
                    mListener.onScannerBarcode(barcode_data);

            } else if (dataType == 19) {
                String id = new String(byteArray).trim();
                if (searchTagID != null) {
                    // Each 'x' becomes the regex '.', and find() matches anywhere, so "30xx"
                    // matches "AB3012". Other regex characters in the pattern keep their regex
                    // meaning.
                    Pattern pattern = Pattern.compile(searchTagID.replaceAll("[x]", "."));
                    Matcher matcher = pattern.matcher(id);

                    if (matcher.find()) {
                        playSound(SoundHelper.Type.TAG_FOUND);
                        if (mListener != null)
                            mListener.onScannerFind(id.split(",")[1]);
                    }
                }

            } else if (dataType == 21) {
                String result = new String(byteArray).trim();
                if (mListener != null && nowWriting)
                    mListener.onScannerWrite("00000".equals(result), result);
                // Cleared in every case, so a later write-complete with no write pending is not
                // reported.
                nowWriting = false;
            }
        }
    };
}

/*
 * Wraps one static SDKHandler shared by every instance: init creates it once and must run first,
 * or the other methods throw. Each of the three listing methods switches the SDK's operational
 * mode to one transport, merges the active and available scanner lists, and copies serial number,
 * name and id into a transport-specific BarcodeScannerInfo. getScannerId maps a hardware serial
 * number to the id that connect and disconnect take. SDK status results pass through
 * throwExceptionsForStatusCodes, which turns error codes into BarcodeScannerSdkException.
 */
package com.zebra.barcode.sdk;

import android.content.Context;

import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.SDKHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The class exposes operations that SDK gives on higher level. This is helper
 * class for handling low-level calls such as disconnecting scanner and etc...
 */

 final class LegacySdkProxy {

    /**
     * Static, so init from any context sets the handler seen by all instances and by getSdk; it
     * stays null until init runs.
     */
    private static SDKHandler sdkHandler;
    private Context context;

    /**
     *
     * @param context      instance of application or activity context.
     */
    LegacySdkProxy(Context context) {
        this.context = context;
    }

    /**
     * Get instance of SDK
     * @return instance of SDK
     */
    public static SDKHandler getSdk() {
        // Throws AssertionError here, while the instance methods signal the same missing init with
        // NullPointerException.
        if (sdkHandler == null) {
            throw new AssertionError("You have to initialize SDK first");
        }
        return sdkHandler;
    }

    /**
     * Synchronized so concurrent first calls create only one handler; later calls ignore their
     * context and return the existing handler. Scanner detection is switched on only at creation.
     */
    public static synchronized SDKHandler init(Context context) {
        if (sdkHandler == null) {
            sdkHandler = new SDKHandler(context);
            sdkHandler.dcssdkEnableAvailableScannersDetection(true);
        }
        return sdkHandler;

    }

    /**
     * Gets information about version of SDK
     * @return information about version of SDK
     */
    String getSdkVersion() {
        if (sdkHandler == null) {
            throw new NullPointerException("You have to initialize SDK first");
        }

        return sdkHandler.dcssdkGetVersion();
    }

    /**
     * Get list of available bluetooth scanners
     * @return list of available scanners
     * @throws BarcodeScannerSdkException
     */
    ArrayList<BarcodeScannerInfo> getBluetoothScanners() throws BarcodeScannerSdkException {
        if (sdkHandler == null) {
            throw new NullPointerException("You have to initialize SDK first");
        }
        // Disable the operation modes.
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);
            // Set the SDK to the most commonly used bluetooth mode.
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);

        // The mode was set to disabled and then to Bluetooth normal, so the lists read below
        // reflect that transport; every entry is tagged BLUETOOTH.
        ArrayList<BarcodeScannerInfo> result = new ArrayList<>();
        // Each merged entry becomes one BluetoothScannerInfo; an empty SDK list yields an empty,
        // non-null result.
        for (DCSScannerInfo scanner : getActiveAvailableScanners()) {
            BluetoothScannerInfo bluetoothScannerInfo = new BluetoothScannerInfo();
            bluetoothScannerInfo.setHardwareId(scanner.getScannerHWSerialNumber());
            bluetoothScannerInfo.setName(scanner.getScannerName());
            bluetoothScannerInfo.setId(scanner.getScannerID());
            bluetoothScannerInfo.setBarcodeScannerType(BarcodeScannerType.BLUETOOTH);

            result.add(bluetoothScannerInfo);
        }

        return result;
    }


    /**
     * Get list of available bluetooth le scanners
     * @return list of available scanners
     * @throws BarcodeScannerSdkException
     */
    ArrayList<BarcodeScannerInfo> getBluetoothLeScanners() throws BarcodeScannerSdkException {
        if (sdkHandler == null) {
            throw new NullPointerException("You have to initialize SDK first");
        }
        // Disable the operation modes.
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);
            // Set the SDK to bluetooth low energy mode.
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE);

        // Same flow as getBluetoothScanners, but after switching to Bluetooth LE mode, and entries
        // are tagged BLUETOOTH_LE.
        ArrayList<BarcodeScannerInfo> result = new ArrayList<>();
        for (DCSScannerInfo scanner : getActiveAvailableScanners()) {
            BluetoothLeScannerInfo bluetoothLeScannerInfo = new BluetoothLeScannerInfo();
            bluetoothLeScannerInfo.setHardwareId(scanner.getScannerHWSerialNumber());
            bluetoothLeScannerInfo.setName(scanner.getScannerName());
            bluetoothLeScannerInfo.setId(scanner.getScannerID());
            bluetoothLeScannerInfo.setBarcodeScannerType(BarcodeScannerType.BLUETOOTH_LE);

            result.add(bluetoothLeScannerInfo);
        }

        return result;
    }

    /**
     * Method will fetch USB scanner devices.
     * @return array list of scanner objects
     * @throws BarcodeScannerSdkException when some of the underlying system functions ended with error.
     */
    ArrayList<BarcodeScannerInfo> getUsbScanners() throws BarcodeScannerSdkException {
        if (sdkHandler == null) {
            throw new NullPointerException("You have to initialize SDK first");
        }

        // Disabling first and then selecting SNAPI mode makes the following lists come from the
        // USB transport; each entry is tagged USB.
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);

        ArrayList<BarcodeScannerInfo> result = new ArrayList<>();
        for (DCSScannerInfo scanner : getActiveAvailableScanners()) {
            UsbScannerInfo usbScannerInfo = new UsbScannerInfo();
            usbScannerInfo.setHardwareId(scanner.getScannerHWSerialNumber());
            usbScannerInfo.setName(scanner.getScannerName());
            usbScannerInfo.setId(scanner.getScannerID());
            usbScannerInfo.setBarcodeScannerType(BarcodeScannerType.USB);

            result.add(usbScannerInfo);
        }
        return result;
    }

    /**
     * Returns the active scanners followed by the available ones in one list; a scanner reported
     * in both lists appears twice, since nothing here removes duplicates.
     */
    private List<DCSScannerInfo> getActiveAvailableScanners() throws BarcodeScannerSdkException {
        List<DCSScannerInfo> allScanners = new ArrayList<>();
        // The SDK fills the passed list; a failing status throws before the available list is
        // read.
        throwExceptionsForStatusCodes(sdkHandler.dcssdkGetActiveScannersList(allScanners));

        ArrayList<DCSScannerInfo> available = new ArrayList<>();
        throwExceptionsForStatusCodes(sdkHandler.dcssdkGetAvailableScannersList(available));

        allScanners.addAll(available);

        return allScanners;
    }

    /**
     * Searches the merged list in order, so an active scanner wins over an available one with the
     * same serial, and returns -1 when none matches. A null serial matches a scanner whose serial
     * is null, since Objects.equals treats two nulls as equal.
     */
    int getScannerId(String serialNumber) throws BarcodeScannerSdkException {
        try {
            ArrayList<DCSScannerInfo> active = new ArrayList<DCSScannerInfo>();
            List<DCSScannerInfo> allScanners = getActiveAvailableScanners();
            for (DCSScannerInfo scanner : allScanners) {
                if (Objects.equals(scanner.getScannerHWSerialNumber(), serialNumber)) {
                    return scanner.getScannerID();
                }
            }
        }
        catch (Exception ex) {
            // Rethrows the caught exception unchanged, so callers see the same
            // BarcodeScannerSdkException or runtime error.
            throw  ex;
        }

        return -1;
    }

    void connect(int scannerId) throws BarcodeScannerSdkException {
        if (sdkHandler == null) {
            throw new NullPointerException("You have to initialize SDK first");
        }

        // The id comes from getScannerId or a listed BarcodeScannerInfo; statuses such as
        // SCANNER_ALREADY_ACTIVE or RESPONSE_TIMEOUT become exceptions.
        DCSSDKDefs.DCSSDK_RESULT result = sdkHandler.dcssdkEstablishCommunicationSession(scannerId);
        throwExceptionsForStatusCodes(result);
    }


    void disconnect(int scannerId) throws BarcodeScannerSdkException {
        if (sdkHandler == null) {
            throw new NullPointerException("You have to initialize SDK first");
        }

        // Ends a session opened by connect; statuses such as SCANNER_NOT_ACTIVE are raised as
        // BarcodeScannerSdkException.
        DCSSDKDefs.DCSSDK_RESULT result = sdkHandler.dcssdkTerminateCommunicationSession(scannerId);
        throwExceptionsForStatusCodes(result);
    }

    /**
     * Returns normally for success and for any status not listed in the switch; each listed status
     * throws with a readable message naming it.
     */
    private void throwExceptionsForStatusCodes(DCSSDKDefs.DCSSDK_RESULT result) throws BarcodeScannerSdkException {
        switch (result) {
            case DCSSDK_RESULT_FAILURE:
                throw new BarcodeScannerSdkException("Failure");
            case DCSSDK_RESULT_SCANNER_NOT_AVAILABLE:
                throw new BarcodeScannerSdkException("Scanner Not Available");
            case DCSSDK_RESULT_SCANNER_NOT_ACTIVE:
                throw new BarcodeScannerSdkException("Scanner Not Active");
            case DCSSDK_RESULT_INVALID_PARAMS:
                throw new BarcodeScannerSdkException("Invalid Params");
            case DCSSDK_RESULT_RESPONSE_TIMEOUT:
                throw new BarcodeScannerSdkException("Response Timeout");
            case DCSSDK_RESULT_OPCODE_NOT_SUPPORTED:
                throw new BarcodeScannerSdkException("Opcode Not Supported");
            case DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE:
                throw new BarcodeScannerSdkException("Scanner Already Active");
            case DCSSDK_RESULT_FIRMWARE_UPDATE_IN_PROGRESS:
                throw new BarcodeScannerSdkException("Firmware Update In Progress");
            case DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED:
                throw  new BarcodeScannerSdkException("Firmware Update Aborted");
            case DCSSDK_RESULT_SCALE_NOT_PRESENT:
                throw new BarcodeScannerSdkException("Scale Not Present");
        }
    }
}

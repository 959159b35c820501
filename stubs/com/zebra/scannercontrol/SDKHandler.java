package com.zebra.scannercontrol;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Zebra barcode scanner SDK (no device here). The scanners "attached" are the ones
 * a run or a test plugs in ({@link #plugIn}); a scanner with an open session reports the barcodes
 * and RFID tags put under its trigger ({@link #scan}, {@link #scanRfid}) to the delegate, if the
 * delegate subscribed to barcode events. Attributes are kept per scanner and read back as
 * "&lt;attribute&gt;&lt;id&gt;..&lt;/id&gt;&lt;value&gt;..&lt;/value&gt;&lt;/attribute&gt;".
 */
public class SDKHandler {

    /** Barcode type number the scanner gives to RFID tag data. */
    public static final int TYPE_RFID_RAW = 225;

    private static final List<DCSScannerInfo> ATTACHED = new ArrayList<>();
    private static final List<SDKHandler> HANDLERS = new ArrayList<>();
    private static final Map<Integer, Map<String, String>> ATTRIBUTES = new HashMap<>();

    private IDcsSdkApiDelegate delegate;
    private int events;
    private boolean detection;

    public SDKHandler(Context context) {
        HANDLERS.add(this);
    }

    public static DCSScannerInfo plugIn(int id, String name, String serial) {
        DCSScannerInfo scanner = new DCSScannerInfo(id, name, serial, DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI);
        ATTACHED.add(scanner);
        for (SDKHandler h : new ArrayList<>(HANDLERS))
            if (h.detection && h.delegate != null && (h.events & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value) != 0)
                h.delegate.dcssdkEventScannerAppeared(scanner);
        return scanner;
    }

    public static void unplug(DCSScannerInfo scanner) {
        ATTACHED.remove(scanner);
        boolean wasActive = scanner.active;
        scanner.active = false;
        for (SDKHandler h : new ArrayList<>(HANDLERS)) {
            if (h.delegate == null) continue;
            if (wasActive && (h.events & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value) != 0)
                h.delegate.dcssdkEventCommunicationSessionTerminated(scanner.getScannerID());
            if ((h.events & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value) != 0)
                h.delegate.dcssdkEventScannerDisappeared(scanner.getScannerID());
        }
    }

    public static void scan(DCSScannerInfo scanner, String barcode, int barcodeType) {
        if (!scanner.active || !"1".equals(attributes(scanner.getScannerID()).getOrDefault("SCAN", "1"))) return;
        for (SDKHandler h : new ArrayList<>(HANDLERS))
            if (h.delegate != null && (h.events & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value) != 0)
                h.delegate.dcssdkEventBarcode(barcode.getBytes(), barcodeType, scanner.getScannerID());
    }

    public static void scanRfid(DCSScannerInfo scanner, String epc) {
        scan(scanner, epc, TYPE_RFID_RAW);
    }

    private static Map<String, String> attributes(int id) {
        return ATTRIBUTES.computeIfAbsent(id, k -> new HashMap<>());
    }

    public void dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        this.delegate = delegate;
    }

    public void dcssdkSubsribeForEvents(int events) {
        this.events |= events;
    }

    /**
     * The mode is ignored and success is always returned in this stub, unlike the SDK, where the
     * mode chooses the kinds of scanner connection the handler works with.
     */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable) {
        detection = enable;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * A fixed text here, where the SDK returns its own version string.
     */
    public String dcssdkGetVersion() {
        return "stand-in";
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> list) {
        for (DCSScannerInfo s : ATTACHED) if (!s.active) list.add(s);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> list) {
        for (DCSScannerInfo s : ATTACHED) if (s.active) list.add(s);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    private DCSScannerInfo find(int id) {
        for (DCSScannerInfo s : ATTACHED) if (s.getScannerID() == id) return s;
        return null;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerId) {
        DCSScannerInfo scanner = find(scannerId);
        if (scanner == null) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        if (scanner.active) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE;
        scanner.active = true;
        if (delegate != null && (events & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value) != 0)
            delegate.dcssdkEventCommunicationSessionEstablished(scanner);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerId) {
        DCSScannerInfo scanner = find(scannerId);
        if (scanner == null) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        if (!scanner.active) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
        scanner.active = false;
        if (delegate != null && (events & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value) != 0)
            delegate.dcssdkEventCommunicationSessionTerminated(scannerId);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** Attribute get/set ("attrib_list" ids; "attribute" id/value pairs), aim and scan enable. */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerID) {
        DCSScannerInfo scanner = find(scannerID);
        if (scanner == null || !scanner.active) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
        Map<String, String> attributes = attributes(scannerID);
        // Opcodes other than aim on/off, scan enable/disable and attribute set/get match no case
        // and still report success without effect, unlike the SDK, which sends each command to the
        // scanner.
        switch (opCode) {
            case DCSSDK_DEVICE_AIM_ON: attributes.put("AIM", "1"); break;
            case DCSSDK_DEVICE_AIM_OFF: attributes.put("AIM", "0"); break;
            case DCSSDK_DEVICE_SCAN_ENABLE: attributes.put("SCAN", "1"); break;
            case DCSSDK_DEVICE_SCAN_DISABLE: attributes.put("SCAN", "0"); break;
            case DCSSDK_RSM_ATTR_SET: {
                Matcher m = Pattern.compile("<attribute><id>(\\d+)</id>.*?<value>([^<]*)</value></attribute>").matcher(inXML);
                while (m.find()) attributes.put(m.group(1), m.group(2));
                break;
            }
            case DCSSDK_RSM_ATTR_GET: {
                Matcher m = Pattern.compile("<attrib_list>([^<]*)</attrib_list>").matcher(inXML);
                if (!m.find()) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
                StringBuilder sb = new StringBuilder("<outArgs><scannerID>" + scannerID + "</scannerID><arg-xml><attrib_list>");
                for (String id : m.group(1).split(",")) {
                    id = id.trim();
                    sb.append("<attribute><id>").append(id).append("</id><value>")
                            .append(attributes.getOrDefault(id, "0")).append("</value></attribute>");
                }
                sb.append("</attrib_list></arg-xml></outArgs>");
                if (outXML != null) outXML.append(sb);
                break;
            }
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }
}

/*
 * Fronts an RFID reader attached over USB and routes each RF_ and SD_ call to one of two backends:
 * a SerProtocol serial link when the module type is 100, or a separate phychips Reader when it is
 * 200. The type comes from scanning the attached USB devices. One instance is built and later
 * rebound through the synchronized getReader; SD_Open then creates and opens the matching backend,
 * and SD_Close tears both down. Calls mostly return -3 for bad arguments, -4 when busy or blocked
 * and -7 when not ready, instead of throwing. Locating inventories swap several radio settings,
 * saved in a LocatingSettings, and RF_StopInventory restores them.
 */
package com.mivivik.module;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

/**
 * The constructor is private, so the only way to get an instance is through getReader. The static
 * moduleType is re-detected only by getReader, RF_StopInventory, SD_Open, SD_Close,
 * SD_GetConnectState and SD_DisplayDataToLCD; every other method dispatches on the last detected
 * value.
 */
public class Reader extends AbstractReader implements ISerialManager {
    private static final String TAG = Reader.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final String[] strRFModuleInitError = new String[]{"Level", "Pulse", "Edge", "Autostand"};

    /**
     * Broadcast intent passed to UsbManager.requestPermission. checkUSBPermission replaces it on
     * every call through setPermissionIntent, and getPermission does nothing while it is null.
     */
    private PendingIntent permissionIntent;
    /**
     * The single Reader. It is created on the first getReader call that has a non-null context and
     * handler, and every later call reuses it.
     */
    private static Reader instance = null;
    /**
     * Static delegate for type-200 modules, fetched in getReader whenever detection reports 200.
     * It stays null until such a module has been seen, which is why SD_Close, RF_StopInventory,
     * RF_UpdateRegistry and SD_GetConnectState test it for null.
     */
    private static com.mivivik.module.phychips.Reader phyReader = null;
    /**
     * Bound at construction and rebound by getReader. SD_Open hands it to SerProtocol, and
     * detectModuleType and checkUSBPermission both need it to reach the USB service.
     */
    private Context context;
    private Handler handler;
    /**
     * Serial link for type-100 modules. It is null until SD_Open creates it and null again after
     * SD_Close; isReadyForCommand reports false while it is null, so type-100 commands then return
     * -7.
     */
    private SerProtocol serialProtocol;
    /**
     * Holds the radio values that applyLocatingSettings(true) saved, so that
     * applyLocatingSettings(false) can write them back. It is created lazily by either locating
     * entry point.
     */
    private LocatingSettings locatingSettings;
    /**
     * True only when the constructor or the latest getReader rebind received a non-null context
     * and handler. Most commands check it through isAvailable.
     */
    private boolean available = false;
    /**
     * Guards the rebind branch of getReader. Because getReader is also static synchronized, this
     * lock is always taken while the class monitor is already held.
     */
    private static final Object instanceLock = new Object();
    // 100 = IDRO module, 200 = PHY module, 0 = no module connected
    private static int moduleType = 100;
    /**
     * Fetched lazily in checkUSBPermission. getPermission uses it without a null check, so
     * getPermission depends on checkUSBPermission having set it first.
     */
    private UsbManager usbManager;

    /**
     * If either argument is null the object is still built, but it is marked unavailable and keeps
     * no context or handler.
     */
    private Reader(Context paramContext, Handler paramHandler) {
        LogUtil.log(Log.DEBUG, false, TAG, "Reader");
        if (paramContext == null || paramHandler == null) {
            LogUtil.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
            available = false;
            return;
        }
        context = paramContext;
        handler = paramHandler;
        available = true;
    }

    /**
     * Classifies the attached USB hardware. It returns 0 when the device list is empty. Otherwise
     * it returns 100, unless some device has the fixed product name, or the fixed vendor ID
     * together with one of four product IDs, in which case it returns 200. A match is never set
     * back to 100, so device order does not matter: with a non-matching device first and a
     * matching one second, the result is 200. It reads the context field and writes no state.
     */
    private int detectModuleType() {
        UsbManager usbMgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        int vendrID;

        if (usbMgr.getDeviceList().isEmpty()) {
            return 0;
        }
        else {
            // Default used when at least one device is attached but none matches.
            vendrID = 100;
            for (UsbDevice dev : usbMgr.getDeviceList().values()) {
                int vID = dev.getVendorId();
                int pID = dev.getProductId();
                String pdtName = dev.getProductName();
                // getProductName can return null on Android. Calling equals on the constant keeps
                // that case from throwing and simply falls through to the ID test.
                if ("RED4S".equals(pdtName)
                        || (vID == 4292
                    && (pID == 60000 || pID == 60001 || pID == 60016 || pID == 60032)
                          )
                        ){
                    vendrID = 200;
                }
                LogUtil.log(Log.DEBUG, false, TAG, "Dev = " + pdtName + " , vendorID = " + vID + " ,productID = "+pID+" ,vendorID = "+vendrID);
            }
        }
        return vendrID;
    }

    /**
     * Static and synchronized, so concurrent callers always see one instance. Null arguments
     * return null and leave any existing instance untouched. The first call constructs and
     * detects. Later calls re-detect; for type 100 they stop a running inventory and rebind the
     * context and handler, and for type 200 they refetch the PHY reader. An empty bus or an
     * unknown type is only logged.
     */
    public static synchronized Reader getReader(Context cxt, Handler h) {
        LogUtil.log(Log.DEBUG, false, TAG, "getReader");
        if (cxt == null || h == null) {
            LogUtil.log(0, true, TAG, "getReader argument Error");
            return null;
        }
        if (instance == null) {
            instance = new Reader(cxt, h);
            // Detection reads the context that the constructor has just stored, so it must come
            // after construction.
            moduleType = instance.detectModuleType();
            if (moduleType == 100) {
                LogUtil.log(Log.DEBUG, false, TAG, "getReader::IDRO");
            }
            else if (moduleType == 200) {
                LogUtil.log(Log.DEBUG, false, TAG, "getReader::PHY");
                // If the first detection finds 0 or 100, phyReader stays null until a later
                // getReader call sees a type-200 module.
                phyReader = com.mivivik.module.phychips.Reader.getReader(cxt,h);
            } else if (moduleType == 0) {
                LogUtil.log(Log.DEBUG, false, TAG, "ConnectState DISCONNECTED 1");
            } else {
                LogUtil.log(Log.DEBUG, false, TAG, "UNKNOWN 1");
            }
        } else {
            synchronized (instanceLock) {
                moduleType = instance.detectModuleType();
                if (moduleType == 100) {
                    LogUtil.log(Log.DEBUG, false, TAG, "getReader::reinit IDRO");
                    // running command 2 is an inventory
                    if (instance.serialProtocol != null
                            && (instance.serialProtocol.getRunningCommand() == 2)) {
                        // RF_StopInventory re-detects the module and, if locating settings are
                        // active, restores them before the context and handler are swapped below.
                        instance.RF_StopInventory();
                    }

                    LogUtil.log(Log.DEBUG, false, TAG, "reInit");
                    if (cxt == null || h == null) {
                        LogUtil.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
                        instance.available = false;
                    } else {
                        instance.context = cxt;
                        instance.handler = h;
                        instance.available = true;
                        if (instance.serialProtocol != null) {

                            // The new pair is pushed into the link only when the link is open. A
                            // closed link receives the pair on the next SD_Open, which calls
                            // setContextHandler itself.
                            if (instance.serialProtocol.isOpened()) {
                                instance.serialProtocol.setContextHandler(instance.context, instance.handler);
                            }
                        }
                    }
                }
                else if (moduleType == 200) {
                    LogUtil.log(Log.DEBUG, false, TAG, "getReader::reinit PHY");
                    // Called with the new context and handler on every rebind, so the PHY delegate
                    // is obtained again each time.
                    phyReader = com.mivivik.module.phychips.Reader.getReader(cxt,h);
                } else if (moduleType == 0) {
                    LogUtil.log(Log.DEBUG, false, TAG, "ConnectState DISCONNECTED 2");
                } else {
                    LogUtil.log(Log.DEBUG, false, TAG, "UNKNOWN 2");
                }
            }
        }
        // The instance is returned even when detection gives 0 or an unknown value. Most
        // module-dispatched methods then fall through to -1.
        return instance;

    }

    @Override
    public int RF_GetDutyCycle() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetDutyCycle");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            String str = serialProtocol.getSetting(52);

            if ("".equals(str)) {
                return -1;
            }
            return Utils.toInt(str);
        }
        else if(moduleType == 200){
            // Equivalent to isAvailable() && phyReader.isOpen(), except that the non-short-circuit
            // | evaluates both sides. phyReader must therefore be non-null whenever moduleType is
            // 200.
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetDutyCycle();
            else
                return -7;
        }
        return -1;

    }

    @Override
    public int RF_SetDutyCycle(int paramInt) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetDutyCycle");
        if (paramInt > 1000 ||
                paramInt < 0) {
            LogUtil.log(0, true, TAG, "Dutycycle range = SDConsts.RFDutyCycle.MIN_DUTY ~ SDConsts.RFDutyCycle.MAX_DUTY millisecond");
            return -3;
        }
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if(isCommandBusy()){
                return -4;
            }
            return serialProtocol.setSetting(52, Integer.toString(paramInt));
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetDutyCycle(paramInt);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetAccessTimeout() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetAccessTimeout");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            String str = serialProtocol.getSetting(51);

            if ("".equals(str)) {
                return -1;
            }
            return Utils.toInt(str);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetAccessTimeout();
            else
                return -7;
        }
        return -1;

    }

    @Override
    public int RF_SetAccessTimeout(int paramInt) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetAccessTimeout");
        if (paramInt > 10000 ||
                paramInt < 100) {
            LogUtil.log(0, true, TAG, "RFAccessTimeout range = SDConsts.RFAccessTimeout.MIN_ACCESS_TIMEOUT ~ SDConsts.RFAccessTimeout.MAX_ACCESS_TIMEOUT milliseconds");
            return -3;
        }
        if(moduleType == 100){
            if(isCommandBusy()){
                return -4;
            }
            return serialProtocol.setSetting(51, Integer.toString(paramInt));
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetAccessTimeout(paramInt);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetRadioPowerState() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetRadioPowerState");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(31);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetRadioPowerState();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_SetRadioPowerState(int paramInt) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetRadioPowerState");
        if(moduleType == 100){
            if (paramInt > 24 || paramInt < 5) {
                LogUtil.log(0, true, TAG, "RadioPower range = SDConsts.RFPower.MIN_POWER ~ SDConsts.RFPower.MAX_POWER");
                return -3;
            }
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(31, Integer.toString(10 * paramInt),
                    null, null, "0");
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetRadioPowerState(paramInt);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetSingulationControl() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetSingulationControl");
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(33);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetSingulationControl();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetMinSingulationControl() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetMinSingulationControl");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(26);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetMinSingulationControl();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetMaxSingulationControl() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetMaxSingulationControl");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(28);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetMaxSingulationControl();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_SetSingulationControl(int singulationCount, int minCount, int maxCount) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetSingulationControl");
        if (maxCount == 0) {
            maxCount = 15;
        }
        if (singulationCount < minCount || singulationCount > maxCount || singulationCount < 0 ||
                singulationCount > 15 || minCount > maxCount || minCount > 15 || minCount < 0 ||
                maxCount > 15 || maxCount < 0) {
            LogUtil.log(0, true, TAG, "RFSingulation range = SDConsts.RFSingulation.MIN_SINGULATION ~ SDConsts.RFSingulation.MAX_SINGULATION");
            return -3;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(33, Integer.toString(singulationCount),
                    Integer.toString(minCount), Integer.toString(maxCount), "0");
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetSingulationControl(singulationCount,minCount,maxCount);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_ResetConfigToFactoryDefaults() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_ResetConfigToFactoryDefaults");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }

            return !serialProtocol.resetToFactoryDefaults() ? -1 : 0;
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_ResetConfigToFactoryDefaults();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetRegion() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetRegion");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.getRegion();
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetRegion();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_SetRegion(int regionType) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetRegion");
        if (regionType > 32 || regionType < 0) {
            LogUtil.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.CHILE");
            return -3;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            int nation = serialProtocol.getRegionType(regionType);
            int modtype = detectModuleType();
            LogUtil.log(Log.DEBUG, false, TAG, "regionType = " + nation + " ,modType = " + modtype);
            return serialProtocol.setRegion(Integer.toString(regionType));
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetRegion(regionType);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public String RF_GetLibVersion() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetLibVersion");
        return "1.20.00.0";
    }

    @Override
    public int RF_GetRssiTrackingState() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetRssiTrackingState");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            String str = serialProtocol.getSetting(17);
            if (str == null || "".equals(str)) {
                return -1;
            }
            return Utils.toInt(str);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetRssiTrackingState();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_SetRssiTrackingState(int rssiState) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetRssiTrackingState");
        if (rssiState < 0 || rssiState > 1) {
            LogUtil.log(0, true, TAG, "RFRssi range = SDConsts.RFRssi.ON or SDConsts.RFRssi.OFF");
            return -3;
        }
        if(moduleType == 100){
            if(isCommandBusy()){
                return -4;
            }
            return serialProtocol.setSetting(17, Integer.toString(rssiState));
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetRssiTrackingState(rssiState);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetSession() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetSession");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            String str = serialProtocol.getSetting(38);
            if ("".equals(str)) {
                return -1;
            }
            return Utils.toInt(str);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetSession();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_SetSession(int sessionType) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetSession");
        if (sessionType > 3 || sessionType < 0) {
            LogUtil.log(0, true, TAG, "RFSession range = SDConsts.RFSession.SESSION_S0 ~ SDConsts.RFSession.SESSION_S3");
            return -3;
        }
        if(moduleType == 100){
            if(isCommandBusy()){
                return -4;
            }
            return serialProtocol.setSetting(38, Integer.toString(sessionType));
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetSession(sessionType);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetToggle() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetToggle");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(40);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetToggle();
            else
                return -7;
        }
        return -1;

    }

    @Override
    public int RF_SetToggle(int toggleState) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetToggle");
        if (toggleState > 1 || toggleState < 0) {
            LogUtil.log(0, true, TAG, "RFToggle range = SDConsts.RFToggle.ON or SDConsts.RFToggle.OFF");
            return -3;
        }
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(40, Integer.toString(toggleState), null, null, "0");
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetToggle(toggleState);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_RemoveSelection() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_RemoveSelection");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(27, "0", null, "0", "0");

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_RemoveSelection();
            else
                return -7;
        }
        return -1;

    }

    @Override
    public int RF_SetSelection(SelectionCriterias selectionCriteria) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetSelection");
        if (selectionCriteria == null ||
                selectionCriteria.getCriteria().size() <= 0 ||
                selectionCriteria.getCriteria().size() > 8) {
            LogUtil.log(0, true, TAG, "selectionCriteria is null or selectionCriteria's size < SelectionCriterias.CRITERIA_MIN_COUNT or size > SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        }
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.setSelection(selectionCriteria);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetSelection(selectionCriteria);
            else
                return -7;
        }
        return -1;

    }

    @Override
    public SelectionCriterias RF_GetSelection() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetSelection");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return null;
            }
            if (isCommandBlocked()) {
                return null;
            } else if (isCommandBusy()) {
                return null;
            }
            return serialProtocol.getSelection();

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetSelection();
            else
                return null;
        }
        return null;
    }

    @Override
    public int RF_ModuleReboot() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_ModuleReboot");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(36);

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_ModuleReboot();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetDwelltime() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetDwelltime");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(19);

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetDwelltime();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_SetDwelltime(int dwell) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetDwelltime");
        if (dwell > 400 || dwell < 50) {
            LogUtil.log(0, true, TAG, "RFDwell range = SDConsts.RFDwell.MIN_DWELL ~ SDConsts.RFDwell.MAX_DWELL");
            return -3;
        }
        if(moduleType == 100){

            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.executeCommand(19, Integer.toString(dwell), null, null, "0");
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetDwelltime(dwell);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public String RF_GetRFIDVersion() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetRFIDVersion");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return "Error";
            }
            if (isCommandBlocked()) {
                return "Error";

            } else if (isCommandBusy()) {
                return "Error";
            }
            return Integer.toString(serialProtocol.executeCommand(22));

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetRFIDVersion();
            else
                return "Error";
        }
        return "NO_VENODR_MODULE";
    }

    @Override
    public int RF_UpdateRFIDFirmware(String fwName) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_UpdateRFIDFirmware");
        if(moduleType == 100){
            if (fwName == null) {
                return -3;
            }
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.updateRfidFirmware(fwName);

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_UpdateRFIDFirmware(fwName);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_GetInventorySessionTarget() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetInventorySessionTarget");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            String str = serialProtocol.getSetting(25);

            if ("".equals(str)) {
                return -1;
            }
            return Utils.toInt(str);

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetInventorySessionTarget();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_SetInventorySessionTarget(int inventorySession) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetInventorySessionTarget");
        if (inventorySession < 0 ||
                inventorySession > 1) {
            LogUtil.log(0, true, TAG, "RFInvSessionTarget range = SDConsts.RFInvSessionTarget.TARGET_A ~ SDConsts.RFInvSessionTarget.TARGET_B");
            return -3;
        }
        if(moduleType == 100){
            if(isCommandBusy()){
                return -4;
            }
            return serialProtocol.setSetting(25, Integer.toString(inventorySession));
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetInventorySessionTarget(inventorySession);
            else
                return -7;
        }
        return -1;

    }

    @Override
    public int RF_GetSelectionFlag() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetSelectionFlag");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            String str = serialProtocol.getSetting(39);

            if ("".equals(str)) {
                return -1;
            }
            return Utils.toInt(str);

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetSelectionFlag();
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_SetSelectionFlag(int selectionFlag) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetSelectionFlag");
        if (selectionFlag <= 0 || selectionFlag > 3) {
            LogUtil.log(0, true, TAG, "RFSelectionFlag range = SDConsts.RFSelectionFlag.ALL ~ SDConsts.RFSelectionFlag.ASSERTED");
            return -3;
        }
        if(moduleType == 100){
            if(isCommandBusy()){
                return -4;
            }
            return serialProtocol.setSetting(39, Integer.toString(selectionFlag));
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetSelectionFlag(selectionFlag);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_PerformInventory(boolean stopOnVolumeTag, boolean isEnableSelection, boolean isRssiMonitor) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_PerformInventory");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                return -1;
            }
            return serialProtocol.performInventory(stopOnVolumeTag, isRssiMonitor, false, false);

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_PerformInventory(stopOnVolumeTag,isEnableSelection,isRssiMonitor);
            else
                return -7;
        }
        return -1;

    }

    @Override
    public int RF_PerformInventoryWithLocating(boolean stopOnVolumeTag, boolean isEnableSelection, boolean isRssiMonitor) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_PerformInventoryWithLocating");
        if(moduleType == 100){
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if (this.locatingSettings == null) {
                this.locatingSettings = new LocatingSettings();
            } else {
                this.locatingSettings.reset();
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                return -1;
            }
            return serialProtocol.performInventory(stopOnVolumeTag, isRssiMonitor, false, true);

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_PerformInventoryWithLocating(stopOnVolumeTag,isEnableSelection,isRssiMonitor);
            else
                return -7;
        }
        return -1;

    }

    @Override
    public int RF_PerformInventoryForLocating(String anchoredTagEPC) {
        int nResult = 0;
        LogUtil.log(Log.DEBUG, false, TAG, "RF_PerformInventoryForLocating");
        if(moduleType == 100){
            if (anchoredTagEPC == null || anchoredTagEPC.length() == 0 || anchoredTagEPC.length() % 2 != 0
                    || anchoredTagEPC.length() > 64) {
                return -3;
            }
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if ((nResult = applyLocatingSettings(true)) != 0) {
                LogUtil.log(0, true, TAG, "Error reason 1 = " + nResult);
                return -1;
            }
            SelectionCriterias selectionCriteria = new SelectionCriterias();
            // The length argument counts four bits per character, so a 24-character EPC gives 96.
            if ((nResult = selectionCriteria.makeCriteria(1, anchoredTagEPC,
                    4, 4 * anchoredTagEPC.length(),
                    0)) != 0) {
                LogUtil.log(0, true, TAG, "Error reason 2 = " + nResult);
                return -1;
            }
            // Going through RF_SetSelection repeats the ready, blocked and busy checks, and any
            // nonzero result aborts with -1. Settings already changed by applyLocatingSettings
            // remain applied, and RF_StopInventory restores them because enabled is already set.
            if ((nResult = RF_SetSelection(selectionCriteria)) != 0) {
                LogUtil.log(0, true, TAG, "Error reason 3 = " + nResult);
                return -1;
            }
            if (!this.serialProtocol.setSelectionEnabled(true)) {
                return -1;
            }
            return serialProtocol.performInventory(false, true, true, false);

        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_PerformInventoryForLocating(anchoredTagEPC);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_StopInventory() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_StopInventory");
        moduleType = detectModuleType();
        LogUtil.log(Log.DEBUG, false, TAG, "RF_StopInventory::mModVendorID = " + moduleType);
        int resultCode = -1;
        if (moduleType  == 0)
            return 0;
        if(moduleType == 100){
            if (!isAvailable() || !isSerialReady()) {
                return -1;
            }
            int i = serialProtocol.stopInventory();
            if (i != 0) {
                return i;
            }
            if (this.locatingSettings != null && this.locatingSettings.isEnabled()) {
                applyLocatingSettings(false);
            }
            return i;

        }
        else if(moduleType == 200){
            // The expression yields -1 when the reader is unavailable or when phyReader is null or
            // closed, and that case is reported as -7.
            if ((resultCode = (!isAvailable() | (phyReader == null || !phyReader.isOpen() ? true : false) ? -1 : 0)) == -1)
                return -7;
            resultCode = phyReader.RF_StopInventory();
        }
        return resultCode;
    }

    @Override
    public int RF_BlockWrite(int memType, int startAddress, String writeData, String accessPassword) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_BlockWrite");
        int result = checkMemType(memType);
        if (result == -3) {
            return result;
        }
        if ((result = checkAccessPassword(accessPassword)) == -3) {
            return result;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.blockWrite(memType, startAddress, writeData, accessPassword);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_BlockWrite(memType, startAddress, writeData, accessPassword);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_BlockPermalock(int memType, int offset, int mask, String accessPassword) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_BlockPermalock");
        int result = checkAccessPassword(accessPassword);

        if (result == -3) {
            return result;
        }
        if(moduleType == 100) {

            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.blockPermalock(memType, offset, mask, accessPassword);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_BlockPermalock(memType, offset, mask, accessPassword);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_BlockErase(int memType, int startAddress, int eraseLength, String accessPassword) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_BlockErase");
        int result = checkMemType(memType);
        if (result == -3) {
            return result;
        }
        if ((result = checkAccessPassword(accessPassword)) == -3) {
            return result;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            return serialProtocol.blockErase(memType, startAddress, eraseLength, accessPassword);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_BlockErase(memType, startAddress, eraseLength, accessPassword);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_KILL(String killPassword, String accessPassword, boolean isEnableSelection) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_KILL");
        LogUtil.log(Log.DEBUG, false, TAG, "checkKillPassword");
        int result = 0;
        if (killPassword == null || 8 != killPassword.length()) {
            LogUtil.log(0, true, TAG, "killPassword length error. Correct length = SDConsts.KILL_PASSWORD_LENGTH");
            result = -3;
        }
        if (result == -3) {
            return result;
        }
        if ((result = checkAccessPassword(accessPassword)) == -3) {
            return result;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                LogUtil.log(0, true, TAG, "Please, Set selection");
                return -1;
            }
            return serialProtocol.kill(killPassword, accessPassword);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_KILL(killPassword, accessPassword,isEnableSelection);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_LOCK(String killMask, String killAction, String accessPassword, boolean isEnableSelection) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_LOCK");
        if (killMask == null || 4 != killMask.length()) {
            LogUtil.log(0, true, TAG, "Mask error. Correct length = SDConsts.LOCK_MASK_LENGTH");
            return -3;
        }
        if (killAction == null || 4 != killAction.length()) {
            LogUtil.log(0, true, TAG, "Action error. Correct length = SDConsts.LOCK_ACTION_LENGTH");
            return -3;
        }
        int result = checkAccessPassword(accessPassword);
        if (result == -3) {
            return result;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                return -1;
            }
            return serialProtocol.lock(killMask, killAction, accessPassword);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_LOCK(killMask, killAction, accessPassword,isEnableSelection);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_PerformInventoryCustom(int bank, int pointer, int pointerType, String password, boolean isEnableSelection) {
        if(moduleType == 100) {
            LogUtil.log(Log.DEBUG, false, TAG, "RF_PerformInventoryCustom");
            int result = checkMemType(bank);
            if (result == -3) {
                return result;
            }
            if ((result = checkAccessPassword(password)) == -3) {
                return result;
            }
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBusy()) {
                return -4;
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                LogUtil.log(0, true, TAG, "Please, Set selection");
                return -1;
            }
            return serialProtocol.performInventoryCustom(bank, pointer, pointerType, password);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_PerformInventoryCustom(bank,pointer,pointerType,password,isEnableSelection);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_READ(int bank, int pointer, int pointerType, String password, boolean isEnableSelection) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_READ");
        int result = checkMemType(bank);
        if (result == -3) {
            return result;
        }
        if ((result = checkAccessPassword(password)) == -3) {
            return result;

        }
        if(moduleType == 100) {

            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                return -1;
            }

            return serialProtocol.read(bank, pointer, pointerType, password);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_READ(bank,pointer,pointerType,password,isEnableSelection);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_WRITE(int bank, int pointer, String writeData, String password, boolean isEnableSelection) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_WRITE");
        int result = checkMemType(bank);
        if (result == -3) {
            return result;
        }
        if ((result = checkAccessPassword(password)) == -3) {
            return result;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                return -1;
            }

            return serialProtocol.write(bank, pointer, writeData, password, 14);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_WRITE(bank,pointer,writeData,password,isEnableSelection);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_WriteAccessPassword(String newAccessPassword, String currentAccessPassword, boolean isEnableSelection) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_WriteAccessPassword");
        int checkResult = checkAccessPassword(currentAccessPassword);
        if (checkResult == -3) {
            return checkResult;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                return -1;
            }

            return serialProtocol.write(0, 2, newAccessPassword, currentAccessPassword, 15);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_WriteAccessPassword(newAccessPassword,currentAccessPassword,isEnableSelection);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_WriteKillPassword(String currentKillPassword, String accessPassword, boolean isEnableSelection) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_WriteKillPassword");
        int checkResult = checkAccessPassword(accessPassword);
        if (checkResult == -3) {
            return checkResult;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                return -1;
            }

            return serialProtocol.write(0, 0, currentKillPassword, accessPassword, 16);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_WriteKillPassword(currentKillPassword,accessPassword,isEnableSelection);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_WriteTagID(int idLength, String tagID, String accessPassword, boolean isEnableSelection) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_WriteTagID");
        int checkResult = checkAccessPassword(accessPassword);
        if (checkResult == -3) {
            return checkResult;
        }
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBlocked()) {
                return -4;
            } else if (isCommandBusy()) {
                return -4;
            }
            if (!(this.serialProtocol.setSelectionEnabled(isEnableSelection))) {
                return -1;
            }

            return serialProtocol.write(1, idLength, tagID, accessPassword, 20);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_WriteTagID(idLength,tagID,accessPassword,isEnableSelection);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int SetAntiCollisionMode(int Q_Mode, int startQ, int minQ, int maxQ) {
        LogUtil.log(Log.DEBUG, false, TAG, "Set Anti-Collision Mode");
        if(moduleType == 100){
            return -4;
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.SetAntiCollisionMode(Q_Mode,startQ,minQ,maxQ);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_UpdateRegistry() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_UpdateRegistry");
        if(moduleType == 100){
            return -4;
        }
        else if(moduleType == 200){
            // Only availability and the PHY reader's presence are checked here, not whether it is open.
            if (isAvailable() && phyReader != null)
                return phyReader.RF_UpdateRegistry();
            else
                return -7;
        }
        return -1;

    }

    @Override
    public int SD_DisplayDataToLCD(String display) {
        LogUtil.log(Log.DEBUG, false, TAG, "SD_DisplayDataToLCD");
        int i;
        i = 0;
        moduleType = instance.detectModuleType();
        if(moduleType == 100){
        }
        else if(moduleType == 200){
            if (!isAvailable())
                return -7;
        }
        return i;
    }

    @Override
    public boolean SD_Open() {
        return SD_Open("default");
    }

    @Override
    public boolean SD_Open(String modeluserSetName) {
        LogUtil.log(Log.DEBUG, false, TAG, "SD_Open");
        moduleType = detectModuleType();
        boolean result = false;
        LogUtil.log(Log.DEBUG, false, TAG, "SD_Open::mModVendorID = " + moduleType);
        if (moduleType == 100) {
            LogUtil.log(Log.DEBUG, false, TAG , "open IDRO");
            if (this.context != null && this.handler != null) {
                if (this.serialProtocol == null) {
                    this.serialProtocol = new SerProtocol(context, handler);
                } else {
                    this.serialProtocol.setContextHandler(context, handler);
                }
            }
            if (this.serialProtocol != null) {
                result = this.serialProtocol.open();
                LogUtil.log(Log.DEBUG, false, TAG, "SD_Open::result = " + result);
            }
        } else if (moduleType == 200) {
            LogUtil.log(Log.DEBUG, false, TAG , "open PHY");
            if(phyReader != null) {
                if (checkUSBPermission() == true){
                    result = phyReader.SD_Open();
                }else{
                    LogUtil.log(Log.DEBUG, false, TAG, "not ALLOW USB PERMIT");
                }
            }
        }
        return result;
    }

    public void setPermissionIntent(PendingIntent pendingIntent){
        this.permissionIntent = pendingIntent;
    }

    public void getPermission(UsbDevice device) {

        if((device != null) && (permissionIntent != null)) {
            LogUtil.log(0, true, TAG, "getPermission");
            if (usbManager.hasPermission(device) == false) {
                LogUtil.log(0, true, TAG, "requestPermission");
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }

    public boolean checkUSBPermission() {
        // Every attached device must hold permission, not only the reader. requestPermission
        // answers asynchronously, so a device that was just asked normally still lacks permission;
        // the first call then returns false, and a later SD_Open after the grant can succeed. The
        // loop returns false at the first device without permission.
        try {
            // A new broadcast intent is built on every call and replaces the stored one before any
            // request is made.
            final PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("kr.co.andante.mobiledgs.USB_PERMISSION"), 0);
            setPermissionIntent(permissionIntent);
            if (usbManager == null) {
                LogUtil.log(Log.DEBUG, false, TAG, "get USBMgr!");
                usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            }

            for (UsbDevice usbDev : usbManager.getDeviceList().values()) {
                LogUtil.log(Log.DEBUG, false, TAG, "Devices = " + usbDev.toString());
                getPermission(usbDev);

                if (usbManager.hasPermission(usbDev) == false) {
                    LogUtil.log(Log.DEBUG, true, TAG, "no permission!");
                    return false;
                }
            }
        }catch (NoClassDefFoundError ex) {
            LogUtil.log(0, true, TAG, "Can't find class");
            return false;
        }
        return true;
    }

    @Override
    public boolean SD_Close() {
        LogUtil.log(Log.DEBUG, false, TAG, "SD_Close");
        moduleType = detectModuleType();
        LogUtil.log(Log.DEBUG, false, TAG, "SD_Close::mModVendorID = " + moduleType);
        if (isAvailable() && isSerialReady()) {
            this.serialProtocol.close();
            LogUtil.log(Log.DEBUG, false, TAG, "IDRO::close = false");
        }
        this.serialProtocol = null;
        if (phyReader != null) {
            boolean result = phyReader.SD_Close();
            LogUtil.log(Log.DEBUG, false, TAG, "PHY::close = " + result);
        }
        return true;
    }

    @Override
    public int SD_GetConnectState() {
        LogUtil.log(Log.DEBUG, false, TAG, "SD_GetConnectState");
        if (!isAvailable()) {
            return -7;
        }
        moduleType = detectModuleType();
        LogUtil.log(Log.DEBUG, false, TAG, "SD_GetConnectState::mModVendorID = " + moduleType);
        if (moduleType == 100) {
            if (!isSerialReady()) {
                return -7;
            }
        } else if (moduleType == 200) {
            if (phyReader == null || !phyReader.isOpen()) {
                return -7;
            }
        } else {
            return -1;
        }
        // Reaching this point means the type is 100 or 200 and its backend passed the check above,
        // so the result is 1.
        if (moduleType == 0) {
            return 0;
        } else {
            return 1;
        }
    }


    @Override
    public int SD_UpdateSLEDFirmware(String newFWName) {
        LogUtil.log(Log.DEBUG, false, TAG, "SD_UpdateSLEDFirmware");
        if (newFWName == null) {
            return -3;
        }
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        } else if (isCommandBusy()) {
            return -4;
        }
        return this.serialProtocol.updateSledFirmware(newFWName);
    }

    @Override
    public int RF_SetEnableChannels(int channels, String[] channelBand) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetEnableChannels");
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBusy()) {
                return -4;
            }
            return this.serialProtocol.setEnableChannels(channels, channelBand);
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_SetEnableChannels(channels,channelBand);
            else
                return -7;
        }
        return -1;
    }

    @Override
    public int RF_SetEnableChannels(String channels, String[] channelBand) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetEnableChannels");
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return -7;
            }
            if (isCommandBusy()) {
                return -4;
            }
            return this.serialProtocol.setEnableChannels(SerProtocol.toRegionCode(channels), channelBand);
        }
        else if(moduleType == 200){
            return 0;
        }
        return -1;
    }

    @Override
    public String[] RF_GetEnableChannels() {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetEnableChannels");
        if(moduleType == 100) {
            if (!isReadyForCommand()) {
                return null;
            }
            return this.serialProtocol.getEnableChannels();
        }
        else if(moduleType == 200){
            if (!(!isAvailable() | !phyReader.isOpen()))
                return phyReader.RF_GetEnableChannels();
            else
                return null;
        }
        return null;
    }

    @Override
    public int RF_SetRegionISO(String paramString) {
        LogUtil.log(Log.DEBUG, false, TAG, "RF_SetRegionISO");
        if (!isReadyForCommand()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        } else if (isCommandBusy()) {
            return -4;
        }
        boolean bool = true;
        String str = null;
        int nation = SerProtocol.toRegionCode(paramString);
        if ((nation > 32) || (nation < 0)) {
            LogUtil.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.CHILE");
            return -3;
        }
        int regionType = serialProtocol.getRegionType(nation);
        LogUtil.log(Log.DEBUG, false, TAG, "processSDCmdString b");
        str = serialProtocol.processSDCmdString((byte) 9);
        // The error codes -1 and -32 are replaced by text that contains no marker, so a known
        // region type is then rejected with -1.
        if (Integer.toString(-1).equals(str)) {
            str = "Error";
        } else if (Integer.toString(-32).equals(str)) {
            str = "Timeout error";
        }
        // the module's serial number must match the requested region type
        if (str != null) {
            // Types 0 to 8 each require their own marker in the identification string. Any other
            // type is let through and only logged as abnormal.
            switch (regionType) {
                case 0:
                    if (str.contains("RFR900N")) {
                        break;
                    }
                    bool = false;
                    LogUtil.log(0, true, TAG, "Not supported region.");
                    break;
                case 1:
                    if (str.contains("RFR900W")) {
                        break;
                    }
                    bool = false;
                    LogUtil.log(0, true, TAG, "Not supported region.");
                    break;
                case 2:
                    if (str.contains("RFR900J1")) {
                        break;
                    }
                    bool = false;
                    LogUtil.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_1.");
                    break;
                case 3:
                    if (str.contains("RFR900J2")) {
                        break;
                    }
                    bool = false;
                    LogUtil.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_2.");
                    break;
                case 4:
                    // The case-8 marker begins with this case's marker, so it is excluded
                    // explicitly; otherwise a module identified for case 8 would pass here as
                    // well.
                    if (str.contains("RFR900C") && !str.contains("RFR900CL")) {
                        break;
                    }
                    bool = false;
                    LogUtil.log(0, true, TAG, "This RFR900 can't change to other region except CHINA.");
                    break;
                case 5:
                    if (str.contains("RFR900EG")) {
                        break;
                    }
                    bool = false;
                    LogUtil.log(0, true, TAG, "This RFR900 can't change to other region except EGYPT.");
                    break;
                case 6:
                    if (str.contains("RFR900DZ")) {
                        break;
                    }
                    bool = false;
                    LogUtil.log(0, true, TAG, "This RFR900 can't change to other region except ALGERIA.");
                    break;
                case 7:
                    if (str.contains("RFR900MA")) {
                        break;
                    }
                    bool = false;
                    LogUtil.log(0, true, TAG, "This RFR900 can't change to other region except MOROCCO.");
                    break;
                case 8:
                    if (str.contains("RFR900CL")) {
                        break;
                    }
                    bool = false;
                    LogUtil.log(0, true, TAG, "This RFR900 can't change to other region except CHILE.");
                    break;
                default:
                    bool = true;
                    LogUtil.log(0, true, TAG, "This device has abnormal serial number");
                    break;
            }
            if (!bool) {
                return -1;
            }
        }
        // Reached when the markers match, when the type is outside 0 to 8, or when the
        // identification string is null and the whole check is skipped.
        return this.serialProtocol.setRegion(Integer.toString(nation));
    }

    @Override
    public boolean RF_checkRegionISO(String paramString) {
        boolean bool = false;
        LogUtil.log(Log.DEBUG, false, TAG, "RF_GetRegion");
        int nation = SerProtocol.toRegionCode(paramString);
        if ((nation > 32) || (nation < 0)) {
            LogUtil.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.CHILE");
            return bool;
        }
        // Returns false when no serial protocol exists. Returns true only when
        // the code for paramString equals the module's current region.
        if (!isSerialReady()) {
            return bool;
        }
        int devRegion = this.serialProtocol.getRegion();
        LogUtil.log(Log.DEBUG, false, TAG, "RF_checkRegionISO::nation = " + nation + " ,devRegion = " + devRegion);
        if (nation == devRegion)
            bool = true;
        return bool;
    }

    /**
     * Logs on every false result, so each failing command adds one log line.
     */
    private boolean isAvailable() {
        if (!available) {

            LogUtil.log(0, true, TAG, "Reader is not available. Retry GetReader.");
        }
        return available;
    }

    /**
     * Only tests whether a SerProtocol object exists, not whether it is open.
     */
    private boolean isSerialReady() {
        if (this.serialProtocol == null) {
            LogUtil.log(0, true, TAG, "Serial is not exist");
            return false;
        }
        return true;
    }

    /**
     * Short-circuits: when the reader is unavailable, the serial check and its log line are
     * skipped.
     */
    private boolean isReadyForCommand() {
        if (!isAvailable() || !isSerialReady()) {
            return false;
        }
        return true;
    }

    /**
     * Any running command other than 0 counts as busy, and so does a missing link. Setters that
     * check only this therefore return -4, not -7, before SD_Open.
     */
    private boolean isCommandBusy() {
        if (this.serialProtocol != null) {
            if (this.serialProtocol.getRunningCommand() != 0) {
                LogUtil.log(0, true, TAG, "Can't process command. Other command is processing. " + serialProtocol.getRunningCommand());
                return true;
            }
        } else
            return true;
        return false;
    }

    /**
     * Unlike isCommandBusy, a missing link does not count as blocked. Callers that test both rely
     * on isReadyForCommand or isCommandBusy to cover that case.
     */
    private boolean isCommandBlocked() {
        if ((this.serialProtocol != null) && (this.serialProtocol.isBlocked() == true)) {
            LogUtil.log(0, true, TAG, "Can't process command. blocked. Other command is processing.");
            return true;
        }
        return false;
    }

    /**
     * Only the length is checked: null or anything other than 8 characters gives -3, and the
     * content is not inspected.
     */
    private static int checkAccessPassword(String accessPassword) {
        int result = 0;
        LogUtil.log(Log.DEBUG, false, TAG, "checkAccessPassword");
        if ((accessPassword == null) || (8 != accessPassword.length())) {
            LogUtil.log(0, true, TAG, "accessPassword length error. Correct length = SDConsts.ACCESS_PASSWORD_LENGTH");
            result = -3;
        }
        return result;
    }

    /**
     * Accepts 0 to 3 inclusive; anything else gives -3.
     */
    private static int checkMemType(int memType) {
        int result = 0;
        LogUtil.log(Log.DEBUG, false, TAG, "checkMemType");
        if ((memType > 3) || (memType < 0)) {
            LogUtil.log(0, true, TAG, "RFMemType range = SDConsts.RFMemType.RESERVED ~ SDConsts.RFMemType.USER");
            result = -3;
        }
        return result;
    }

    // Saves the current settings and applies the locating settings, or restores the saved ones.
    private int applyLocatingSettings(boolean setEnable) {
        // With true, each value is read and stored, then overwritten, in this order: the
        // singulation trio, duty cycle, dwell, power, toggle and selection flag. Any failure
        // returns at once with its code. enabled is set only after every step succeeds, and
        // RF_StopInventory restores only when it is set.
        int result = 0;

        if (setEnable) {
            if (this.locatingSettings == null) {
                this.locatingSettings = new LocatingSettings();
            }

            {
                // A read counts as successful when it returns 0 or more; each write further down
                // must return exactly 0.
                if ((result = serialProtocol.executeCommand(33)) < 0) {
                    return result;
                }
                this.locatingSettings.setSingulation(result);
            }
            {
                if ((result = serialProtocol.executeCommand(26)) < 0) {
                    return result;
                }
                this.locatingSettings.setMinSingulation(result);
            }
            {
                if ((result = serialProtocol.executeCommand(28)) < 0) {
                    return result;
                }
                this.locatingSettings.setMaxSingulation(result);
            }
            // While locating, singulation becomes 1, with a range of 0 to 15.
            if ((result = serialProtocol.executeCommand(33, Integer.toString(1),
                    Integer.toString(0), Integer.toString(15), "0")) != 0) {
                return result;
            }
            {
                int dutyCycle = 0;
                String str = this.serialProtocol.getSetting(52);

                // An empty setting reads as -1 and returns before any duty cycle is saved.
                if ("".equals(str)) {
                    dutyCycle = -1;
                } else {
                    dutyCycle = Utils.toInt(str);
                }
                if (dutyCycle < 0) {
                    return dutyCycle;
                }
                this.locatingSettings.setDutyCycle(dutyCycle);
            }
            // The duty cycle is forced to 0 while locating.
            if ((result = this.serialProtocol.setSetting(52, Integer.toString(0))) != 0) {
                return result;
            }
            {
                if ((result = serialProtocol.executeCommand(19)) < 0) {
                    return result;
                }
                this.locatingSettings.setDwell(result);
            }
            // The dwell is forced to 50, the lowest value RF_SetDwelltime accepts.
            if ((result = serialProtocol.executeCommand(19, Integer.toString(50), null, null, "0")) != 0) {
                return result;
            }

            {
                if ((result = serialProtocol.executeCommand(31)) < 0) {
                    return result;
                }
                this.locatingSettings.setPower(result);
            }
            // Power is sent as "300" directly, in the same ten-times text form that
            // RF_SetRadioPowerState builds from a level.
            if ((result = serialProtocol.executeCommand(31, Integer.toString(300), null, null, "0")) != 0) {
                return result;
            }

            {
                if ((result = serialProtocol.executeCommand(40)) < 0) {
                    return result;
                }
                this.locatingSettings.setToggle(result);
            }
            // Toggle is forced on (1) while locating.
            if ((result = serialProtocol.executeCommand(40, Integer.toString(1), null, null, "0")) != 0) {
                return result;
            }
            {
                int selectionFlag = 0;
                String str = this.serialProtocol.getSetting(39);

                if ("".equals(str)) {
                    selectionFlag = -1;
                } else {
                    selectionFlag = Utils.toInt(str);
                }
                if (selectionFlag < 0) {
                    return selectionFlag;
                }
                this.locatingSettings.setSelectionFlag(selectionFlag);
            }
            // The selection flag is forced to 3, the highest value RF_SetSelectionFlag accepts.
            if ((result = this.serialProtocol.setSetting(39, Integer.toString(3))) != 0) {
                return result;
            }
            this.locatingSettings.setEnabled(true);
        } else {
            // Restoring when nothing was ever saved does nothing and returns 0.
            if (this.locatingSettings == null) {
                return result;
            }
            // Values are written back in the same order they were saved. A failure stops midway
            // and leaves enabled true, so a later RF_StopInventory runs the whole restore again.
            if ((result = serialProtocol.executeCommand(33, Integer.toString(this.locatingSettings.getSingulation()),
                    Integer.toString(this.locatingSettings.getMinSingulation()), Integer.toString(this.locatingSettings.getMaxSingulation()), "0")) != 0) {
                return result;
            }
            if ((result = serialProtocol.setSetting(52, Integer.toString(this.locatingSettings.getDutyCycle()))) != 0) {
                return result;
            }
            if ((result = serialProtocol.executeCommand(19, Integer.toString(this.locatingSettings.getDwell()), null, null, "0")) != 0) {
                return result;
            }

            // Power goes back through the same ten-times scaling as RF_SetRadioPowerState: a saved
            // 20 is sent as "200".
            if ((result = serialProtocol.executeCommand(31, Integer.toString(10 * this.locatingSettings.getPower()), null, null, "0")) != 0) {
                return result;
            }
            if ((result = serialProtocol.executeCommand(40, Integer.toString(this.locatingSettings.getToggle()), null, null, "0")) != 0) {
                return result;
            }
            if ((result = serialProtocol.setSetting(39, Integer.toString(this.locatingSettings.getSelectionFlag()))) != 0) {
                return result;
            }
            this.locatingSettings.setEnabled(false);
            this.locatingSettings.reset();
        }
        return result;
    }

    @Override
    public int SD_SetBTName(String btName) {
        LogUtil.log(Log.DEBUG, false, TAG, "SD_SetBTName");
        int resultCode = -36;
        return resultCode;
    }

    @Override
    public String SD_GetBTName() {
        // Returns fixed text; no module is contacted.
        LogUtil.log(Log.DEBUG, false, TAG, "SD_GetBTName");
        String btName = "Not Supported API";
        return btName;
    }

    @Override
    public String SD_GetBTVersion() {
        LogUtil.log(Log.DEBUG, false, TAG, "SD_GetBTVersion");
        String btVer = "Not Supported API";
        return btVer;
    }

}

/*
 * Declares, as abstract methods only, the command set a reader implementation must provide:
 * opening and closing the connection, paired configuration getters and setters, inventory and
 * locating runs, tag memory access, and firmware updates. The class holds no fields or state and
 * imposes no call order of its own. A subclass must implement every method before it can be
 * instantiated.
 */
package com.mivivik.module;

/**
 * The commands of a sled reader. RF_ commands reach the RFID module, SD_ commands the sled. Results
 * are 0 or a value on success and a negative code on failure (SDConsts.RFResult).
 */
public abstract class AbstractReader {
    /**
     * Returns the same SelectionCriterias type that RF_SetSelection takes, so a criterion that is
     * read can be written back.
     */
    public abstract SelectionCriterias RF_GetSelection();
    public abstract String RF_GetLibVersion();
    public abstract String RF_GetRFIDVersion();
    public abstract String SD_GetBTName();
    public abstract String SD_GetBTVersion();
    public abstract String[] RF_GetEnableChannels();
    /**
     * Returns a boolean rather than an int result code, as SD_Open and SD_Close also do.
     */
    public abstract boolean RF_checkRegionISO(String paramString);
    public abstract boolean SD_Close();
    public abstract boolean SD_Open();
    public abstract boolean SD_Open(String modeluserSetName);
    /**
     * Erase takes a length, while RF_BlockWrite takes the data string. Both end with the access
     * password.
     */
    public abstract int RF_BlockErase(int memType, int startAddress, int eraseLength, String accessPassword);
    public abstract int RF_BlockPermalock(int memType, int offset, int mask, String accessPassword);
    public abstract int RF_BlockWrite(int memType, int startAddress, String writeData, String accessPassword);
    public abstract int RF_GetAccessTimeout();
    public abstract int RF_GetDutyCycle();
    public abstract int RF_GetDwelltime();
    public abstract int RF_GetInventorySessionTarget();
    public abstract int RF_GetMaxSingulationControl();
    public abstract int RF_GetMinSingulationControl();
    public abstract int RF_GetRadioPowerState();
    public abstract int RF_GetRegion();
    public abstract int RF_GetRssiTrackingState();
    public abstract int RF_GetSelectionFlag();
    public abstract int RF_GetSession();
    public abstract int RF_GetSingulationControl();
    public abstract int RF_GetToggle();
    public abstract int RF_KILL(String killPassword, String accessPassword, boolean isEnableSelection);
    public abstract int RF_LOCK(String killMask, String killAction, String accessPassword, boolean isEnableSelection);
    public abstract int RF_ModuleReboot();
    public abstract int RF_PerformInventory(boolean stopOnVolumeTag, boolean isEnableSelection, boolean isRssiMonitor);
    public abstract int RF_PerformInventoryCustom(int bank, int pointer, int pointerType, String password, boolean isEnableSelection);
    /**
     * Takes a single EPC to anchor on, instead of the three flags that RF_PerformInventory and
     * RF_PerformInventoryWithLocating share.
     */
    public abstract int RF_PerformInventoryForLocating(String anchoredTagEPC);
    public abstract int RF_PerformInventoryWithLocating(boolean stopOnVolumeTag, boolean isEnableSelection, boolean isRssiMonitor);
    /**
     * RF_READ also takes a pointerType. RF_WRITE takes writeData in that place and otherwise keeps
     * the same order of bank, pointer, password and selection flag.
     */
    public abstract int RF_READ(int bank, int pointer, int pointerType, String password, boolean isEnableSelection);
    public abstract int RF_RemoveSelection();
    public abstract int RF_ResetConfigToFactoryDefaults();
    public abstract int RF_SetAccessTimeout(int paramInt);
    public abstract int RF_SetDutyCycle(int paramInt);
    public abstract int RF_SetDwelltime(int dwell);
    /**
     * There are two overloads, one taking channels as a String and one as an int, each with the
     * same band array. RF_GetEnableChannels returns a String array rather than either form.
     */
    public abstract int RF_SetEnableChannels(String channels, String[] channelBand);
    public abstract int RF_SetEnableChannels(int channels, String[] channelBand);
    public abstract int RF_SetInventorySessionTarget(int inventorySession);
    public abstract int RF_SetRadioPowerState(int paramInt);
    /**
     * The region can be set by int or by an ISO string, but RF_GetRegion returns only the int
     * form.
     */
    public abstract int RF_SetRegion(int regionType);
    public abstract int RF_SetRegionISO(String paramString);
    public abstract int RF_SetRssiTrackingState(int rssiState);
    public abstract int RF_SetSelection(SelectionCriterias selectionCriteria);
    public abstract int RF_SetSelectionFlag(int selectionFlag);
    public abstract int RF_SetSession(int sessionType);
    /**
     * The three parameters correspond to RF_GetSingulationControl, RF_GetMinSingulationControl and
     * RF_GetMaxSingulationControl, in that order.
     */
    public abstract int RF_SetSingulationControl(int singulationCount, int minCount, int maxCount);
    public abstract int RF_SetToggle(int toggleState);
    public abstract int RF_StopInventory();
    public abstract int RF_UpdateRFIDFirmware(String fwName);
    public abstract int RF_UpdateRegistry();
    public abstract int RF_WRITE(int bank, int pointer, String writeData, String password, boolean isEnableSelection);
    /**
     * The new password comes before the current one here. Swapping the two arguments compiles
     * without error, since both are Strings.
     */
    public abstract int RF_WriteAccessPassword(String newAccessPassword, String currentAccessPassword, boolean isEnableSelection);
    /**
     * The current kill password comes first and the access password second. This method has no
     * parameter for a new kill password.
     */
    public abstract int RF_WriteKillPassword(String currentKillPassword, String accessPassword, boolean isEnableSelection);
    public abstract int RF_WriteTagID(int idLength, String tagID, String accessPassword, boolean isEnableSelection);
    public abstract int SD_DisplayDataToLCD(String display);
    public abstract int SD_GetConnectState();
    public abstract int SD_SetBTName(String btName);
    public abstract int SD_UpdateSLEDFirmware(String newFWName);
    /**
     * This is the only method without an RF_ or SD_ prefix. Its four ints are passed in the order
     * Q_Mode, startQ, minQ, maxQ.
     */
    public abstract int SetAntiCollisionMode(int Q_Mode, int startQ, int minQ, int maxQ);
}

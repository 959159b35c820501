package com.mivivik.module;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.mivivik.module.phychips.driver.UsbSerialDriver;
import com.mivivik.module.phychips.driver.UsbSerialPort;
import com.mivivik.module.phychips.driver.UsbSerialProber;
import com.mivivik.module.phychips.util.SerialInputOutputManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The serial protocol of the IDRO RFID module, on the module's USB serial port. Text lines ending in
 * CR: the host sends "command,arg1,arg2,arg3,arg4"; the module answers "=command,result[,text]".
 * While an inventory runs (command 2) it reports each tag as "T,epc,rssi" (custom inventory
 * "U,epc,rssi,data"), and a read's data as "R,result,data"; these go to the caller's handler as
 * what 0 with arg1 5, 18 and 7. A lost link goes as what 1, arg1 51. Results: 0 or a value on
 * success, -1 failure, -32 no answer in time.
 */
public class SerProtocol {
    private static final String TAG = SerProtocol.class.getSimpleName();
    private static final long ANSWER_TIMEOUT_MILLIS = 2000;

    static final int CMD_INVENTORY = 2;
    static final int CMD_STOP_INVENTORY = 3;
    static final int CMD_CUSTOM_INVENTORY = 6;
    static final int CMD_READ = 7;
    static final int CMD_KILL = 8;
    static final int CMD_IDENTITY = 9;
    static final int CMD_LOCK = 10;
    static final int CMD_BLOCK_WRITE = 11;
    static final int CMD_BLOCK_ERASE = 12;
    static final int CMD_BLOCK_PERMALOCK = 13;
    static final int CMD_SELECTION_ENABLE = 21;
    static final int CMD_GET_SETTING = 23;
    static final int CMD_SET_SETTING = 24;
    static final int CMD_SELECTION = 27;
    static final int CMD_GET_SELECTION = 29;
    static final int CMD_REGION = 30;
    static final int CMD_RESET_DEFAULTS = 34;
    static final int CMD_CHANNELS = 35;
    static final int CMD_RFID_FIRMWARE = 41;
    static final int CMD_SLED_FIRMWARE = 42;

    /**
     * Regions by code (SDConsts.RFRegion order, KOREA 0 to CHILE 32): ISO country code and the
     * region type, which names the module build that may use it (0 RFR900N, 1 RFR900W, 2 RFR900J1,
     * 3 RFR900J2, 4 RFR900C, 5 RFR900EG, 6 RFR900DZ, 7 RFR900MA, 8 RFR900CL).
     */
    private static final String[] REGION_ISO = {
        "KR", "US", "EU", "JP", "JP2", "CN", "TW", "BR", "AU", "NZ", "SG", "MY", "TH", "VN", "ID", "PH", "IN",
        "HK", "RU", "ZA", "IL", "MX", "CA", "AR", "PE", "UY", "CO", "TR", "SA", "EG", "DZ", "MA", "CL"};
    private static final int[] REGION_TYPE = {
        0, 1, 0, 2, 3, 4, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 5, 6, 7, 8};

    private Context context;
    private Handler handler;
    private UsbSerialPort port;
    private SerialInputOutputManager ioManager;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LinkedBlockingQueue<String[]> answers = new LinkedBlockingQueue<>();
    private final StringBuilder line = new StringBuilder();
    private volatile int runningCommand;
    private volatile boolean blocked;

    public SerProtocol(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setContextHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public static int toRegionCode(String iso) {
        for (int i = 0; i < REGION_ISO.length; i++) {
            if (REGION_ISO[i].equalsIgnoreCase(iso)) {
                return i;
            }
        }
        return -1;
    }

    public int getRegionType(int regionCode) {
        return regionCode >= 0 && regionCode < REGION_TYPE.length ? REGION_TYPE[regionCode] : -1;
    }

    /*
     * Link
     */

    public boolean isOpened() {
        return port != null;
    }

    /** Opens the module's serial port: the first USB serial port a driver is known for. */
    public boolean open() {
        if (port != null) {
            return true;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (drivers.isEmpty() || drivers.get(0).getPorts().isEmpty()) {
            LogUtil.log(0, true, TAG, "no serial port");
            return false;
        }
        UsbSerialPort serialPort = drivers.get(0).getPorts().get(0);
        UsbDeviceConnection connection = usbManager.openDevice(serialPort.getDriver().getDevice());
        if (connection == null) {
            return false;
        }
        try {
            serialPort.open(connection);
            serialPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            LogUtil.log(0, true, TAG, "open " + e);
            try {
                serialPort.close();
            } catch (IOException ignored) {
                // not opened
            }
            connection.close();
            return false;
        }
        port = serialPort;
        answers.clear();
        line.setLength(0);
        ioManager = new SerialInputOutputManager(port, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                receive(new String(data, StandardCharsets.US_ASCII));
            }

            @Override
            public void onRunError(Exception e) {
                LogUtil.log(0, true, TAG, "link lost " + e);
                closePort();
                handler.obtainMessage(1, 51, 0).sendToTarget();
            }
        });
        executor.submit(ioManager);
        return true;
    }

    public void close() {
        if (runningCommand == CMD_INVENTORY) {
            stopInventory();
        }
        closePort();
    }

    private void closePort() {
        if (ioManager != null) {
            ioManager.stop();
            ioManager = null;
        }
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                // already gone
            }
            port = null;
        }
        runningCommand = 0;
    }

    /*
     * Lines
     */

    private void receive(String text) {
        for (char c : text.toCharArray()) {
            if (c == '\r' || c == '\n') {
                if (line.length() > 0) {
                    dispatch(line.toString().split(",", -1));
                    line.setLength(0);
                }
            } else {
                line.append(c);
            }
        }
    }

    private void dispatch(String[] fields) {
        String kind = fields[0];
        if (kind.startsWith("=")) {
            answers.add(fields);
        } else if ("T".equals(kind) && fields.length >= 3) {
            handler.obtainMessage(0, 5, 0, fields[1] + ";rssi:" + fields[2]).sendToTarget();
        } else if ("U".equals(kind) && fields.length >= 4) {
            handler.obtainMessage(0, 18, 0, fields[1] + ";rssi:" + fields[2] + "^custom=" + fields[3]).sendToTarget();
        } else if ("R".equals(kind) && fields.length >= 3) {
            handler.obtainMessage(0, 7, Utils.toInt(fields[1]), fields[2]).sendToTarget();
        } else {
            Log.d(TAG, "unknown line " + String.join(",", fields));
        }
    }

    /** Sends a command and waits for its answer: {result, text}, result -32 when none came. */
    private synchronized String[] transact(int command, String... args) {
        UsbSerialPort current = port;
        if (current == null) {
            return new String[]{"-1", ""};
        }
        StringBuilder out = new StringBuilder().append(command);
        for (String arg : args) {
            out.append(',').append(arg == null ? "" : arg);
        }
        out.append('\r');
        int previous = runningCommand;
        runningCommand = command;
        try {
            answers.clear();
            current.write(out.toString().getBytes(StandardCharsets.US_ASCII), 1000);
            long end = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS;
            for (String[] answer; (answer = answers.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
                if (answer[0].equals("=" + command)) {
                    return new String[]{answer.length > 1 ? answer[1] : "-1", answer.length > 2 ? answer[2] : ""};
                }
            }
            return new String[]{"-32", ""};
        } catch (IOException | InterruptedException e) {
            LogUtil.log(0, true, TAG, "transact " + e);
            return new String[]{"-1", ""};
        } finally {
            runningCommand = previous;
        }
    }

    private int result(int command, String... args) {
        return Utils.toInt(transact(command, args)[0]);
    }

    /*
     * Commands
     */

    public int getRunningCommand() {
        return runningCommand;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /** Command n without arguments reads its value. */
    public int executeCommand(int command) {
        return result(command);
    }

    /** Command n with arguments sets it; 0 on success. */
    public int executeCommand(int command, String arg1, String arg2, String arg3, String arg4) {
        return result(command, arg1, arg2, arg3, arg4);
    }

    /** A setting's value as text, "" when it could not be read. */
    public String getSetting(int setting) {
        String[] answer = transact(CMD_GET_SETTING, Integer.toString(setting));
        return "0".equals(answer[0]) ? answer[1] : "";
    }

    public int setSetting(int setting, String value) {
        return result(CMD_SET_SETTING, Integer.toString(setting), value);
    }

    /** The answer of an SD command as text: its text, or its result when it failed. */
    public String processSDCmdString(byte command) {
        String[] answer = transact(command);
        return "0".equals(answer[0]) ? answer[1] : answer[0];
    }

    public boolean resetToFactoryDefaults() {
        return result(CMD_RESET_DEFAULTS) == 0;
    }

    public int getRegion() {
        return result(CMD_REGION);
    }

    public int setRegion(String regionCode) {
        return result(CMD_REGION, regionCode);
    }

    public int setEnableChannels(int regionCode, String[] channelBand) {
        return result(CMD_CHANNELS, Integer.toString(regionCode), channelBand == null ? "" : String.join(" ", channelBand));
    }

    public String[] getEnableChannels() {
        String[] answer = transact(CMD_CHANNELS);
        return "0".equals(answer[0]) ? answer[1].split(" ") : null;
    }

    /** Selection criteria as "action memType startByte lengthBit mask" items, ";" between them. */
    public int setSelection(SelectionCriterias criterias) {
        StringBuilder items = new StringBuilder();
        for (Object o : criterias.getCriteria()) {
            SelectionCriterias.Criteria c = (SelectionCriterias.Criteria) o;
            if (items.length() > 0) items.append(';');
            items.append(c.getSelectAction()).append(' ').append(c.getSelectMemType()).append(' ')
                .append(c.getSelectStartPosByte()).append(' ').append(c.getSelectMaskLengthBit()).append(' ').append(c.getSelectMask());
        }
        return result(CMD_SELECTION, "1", items.toString(), "0", "0");
    }

    public SelectionCriterias getSelection() {
        String[] answer = transact(CMD_GET_SELECTION);
        if (!"0".equals(answer[0])) {
            return null;
        }
        SelectionCriterias criterias = new SelectionCriterias();
        for (String item : answer[1].split(";")) {
            String[] f = item.trim().split(" ");
            if (f.length == 5) {
                criterias.makeCriteria(Utils.toInt(f[0]), f[4], Utils.toInt(f[2]), Utils.toInt(f[3]), Utils.toInt(f[1]));
            }
        }
        return criterias;
    }

    /** Whether the next tag command reads only the selected tags; true when the module took it. */
    public boolean setSelectionEnabled(boolean enabled) {
        return result(CMD_SELECTION_ENABLE, enabled ? "1" : "0") == 0;
    }

    /** Starts an inventory; it runs (command 2) until stopInventory. */
    public int performInventory(boolean stopOnVolumeTag, boolean rssiMonitor, boolean locateOne, boolean locating) {
        int result = result(CMD_INVENTORY, flag(stopOnVolumeTag), flag(rssiMonitor), flag(locateOne), flag(locating));
        if (result == 0) {
            runningCommand = CMD_INVENTORY;
        }
        return result;
    }

    public int performInventoryCustom(int bank, int pointer, int pointerType, String password) {
        int result = result(CMD_CUSTOM_INVENTORY, Integer.toString(bank), Integer.toString(pointer), Integer.toString(pointerType), password);
        if (result == 0) {
            runningCommand = CMD_INVENTORY;
        }
        return result;
    }

    public int stopInventory() {
        int result = result(CMD_STOP_INVENTORY);
        if (result == 0) {
            runningCommand = 0;
        }
        return result;
    }

    public int read(int bank, int pointer, int pointerType, String password) {
        return result(CMD_READ, Integer.toString(bank), Integer.toString(pointer), Integer.toString(pointerType), password);
    }

    /** Writes data to a bank; command says which write (14 data, 15 access password, 16 kill password, 20 tag id). */
    public int write(int bank, int pointer, String data, String password, int command) {
        return result(command, Integer.toString(bank), Integer.toString(pointer), data, password);
    }

    public int kill(String killPassword, String accessPassword) {
        return result(CMD_KILL, killPassword, accessPassword, "", "");
    }

    public int lock(String mask, String action, String accessPassword) {
        return result(CMD_LOCK, mask, action, accessPassword, "");
    }

    public int blockWrite(int memType, int startAddress, String data, String accessPassword) {
        return result(CMD_BLOCK_WRITE, Integer.toString(memType), Integer.toString(startAddress), data, accessPassword);
    }

    public int blockErase(int memType, int startAddress, int length, String accessPassword) {
        return result(CMD_BLOCK_ERASE, Integer.toString(memType), Integer.toString(startAddress), Integer.toString(length), accessPassword);
    }

    public int blockPermalock(int memType, int offset, int mask, String accessPassword) {
        return result(CMD_BLOCK_PERMALOCK, Integer.toString(memType), Integer.toString(offset), Integer.toString(mask), accessPassword);
    }

    public int updateRfidFirmware(String fileName) {
        return updateFirmware(CMD_RFID_FIRMWARE, fileName);
    }

    public int updateSledFirmware(String fileName) {
        return updateFirmware(CMD_SLED_FIRMWARE, fileName);
    }

    /** Sends a firmware file line by line; other commands are blocked meanwhile. */
    private int updateFirmware(int command, String fileName) {
        blocked = true;
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(fileName))) {
            for (String text; (text = in.readLine()) != null; ) {
                if (!text.trim().isEmpty() && result(command, text.trim()) != 0) {
                    return -1;
                }
            }
            return result(command);
        } catch (IOException e) {
            LogUtil.log(0, true, TAG, "updateFirmware " + e);
            return -1;
        } finally {
            blocked = false;
        }
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }
}

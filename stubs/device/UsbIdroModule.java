package device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.mivivik.module.phychips.driver.UsbSerialDriver;
import com.mivivik.module.phychips.driver.UsbSerialPort;
import com.mivivik.module.phychips.driver.UsbSerialProber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the IDRO RFID module at the far end of its USB serial port (no device here). A run
 * or a test attaches it to a USB device id ({@link #register}); the module's serial driver then
 * finds this port. It speaks the text lines of the module's SerProtocol: "command,args" in,
 * "=command,result[,text]" out, and during an inventory (command 2, stopped by 3) "T,epc,rssi" once
 * for each tag a run or a test puts in its antenna field ({@link #putInField}). Settings (23 get,
 * 24 set) and numbered values (a command without arguments reads, with arguments sets) are kept.
 * {@link #unplug} drops the link: the port's reads and writes fail.
 */
public class UsbIdroModule implements UsbSerialDriver {

    private static final List<String> FIELD = Collections.synchronizedList(new ArrayList<>());
    private static final LinkedBlockingQueue<String> TO_HOST = new LinkedBlockingQueue<>();
    private static final Map<String, String> VALUES = new HashMap<>();
    private static final Set<String> REPORTED = new LinkedHashSet<>();
    private static volatile boolean plugged;
    private static boolean inventory;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public static synchronized void register(int vendorId, int productId) {
        UsbSerialProber.getDefaultProbeTable().addProduct(vendorId, productId, UsbIdroModule.class);
        plugged = true;
        inventory = false;
        FIELD.clear();
        REPORTED.clear();
        TO_HOST.clear();
        VALUES.clear();
    }

    public static void unplug() {
        plugged = false;
    }

    public static synchronized void putInField(String... epcs) {
        Collections.addAll(FIELD, epcs);
        if (inventory) reportField();
    }

    public UsbIdroModule(UsbDevice device) {
        this.device = device;
        ports.add(new Port());
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    class Port implements UsbSerialPort {
        private final StringBuilder line = new StringBuilder();

        @Override
        public UsbSerialDriver getDriver() {
            return UsbIdroModule.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (!plugged) throw new IOException("not plugged");
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (!plugged) throw new IOException("link lost");
            try {
                String text = TO_HOST.poll(timeoutMillis, TimeUnit.MILLISECONDS);
                if (text == null) return 0;
                byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(bytes, 0, dest, 0, bytes.length);
                return bytes.length;
            } catch (InterruptedException e) {
                return 0;
            }
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (!plugged) throw new IOException("link lost");
            for (byte b : src) {
                if (b == '\r') {
                    handle(line.toString().split(",", -1));
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
            return src.length;
        }

        @Override
        public void close() {
        }
    }

    private static synchronized void handle(String[] f) {
        String command = f[0];
        switch (command) {
            case "2":
                inventory = true;
                REPORTED.clear();
                answer(command, "0");
                reportField();
                return;
            case "3":
                inventory = false;
                answer(command, "0");
                return;
            case "9":
                answer(command, "0", "RFR900N");
                return;
            case "23":
                answer(command, "0", VALUES.getOrDefault("setting" + f[1], "0"));
                return;
            case "24":
                VALUES.put("setting" + f[1], f[2]);
                answer(command, "0");
                return;
            default:
                if (f.length == 1) {
                    answer(command, VALUES.getOrDefault(command, "0"));
                } else {
                    VALUES.put(command, f[1]);
                    answer(command, "0");
                }
        }
    }

    private static void reportField() {
        for (String epc : new ArrayList<>(FIELD)) {
            if (REPORTED.add(epc)) TO_HOST.add("T," + epc + ",-50\r");
        }
    }

    private static void answer(String command, String result, String... text) {
        TO_HOST.add("=" + command + "," + result + (text.length > 0 ? "," + text[0] : "") + "\r");
    }
}

package com.mivivik.module.phychips.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the attached USB devices that a serial driver knows, by vendor and product id. The default
 * table knows the CP210x bridges of the PHY reader module.
 */
public class UsbSerialProber {
    private static final String TAG = UsbSerialProber.class.getSimpleName();
    private static final ProbeTable DEFAULT_TABLE = new ProbeTable();

    static {
        for (int productId : new int[]{0xEA60, 0xEA61, 0xEA70, 0xEA80}) {
            DEFAULT_TABLE.addProduct(0x10C4, productId, Cp21xxSerialDriver.class);
        }
    }

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(DEFAULT_TABLE);
    }

    /** The table getDefaultProber uses; a product added here is found from then on. */
    public static ProbeTable getDefaultProbeTable() {
        return DEFAULT_TABLE;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> type = probeTable.findDriver(device.getVendorId(), device.getProductId());
        if (type == null) {
            return null;
        }
        try {
            return type.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "probeDevice " + type.getName(), e);
            return null;
        }
    }

    /** Vendor and product ids mapped to the driver class that serves them. */
    public static class ProbeTable {
        private final Map<Long, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

        public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
            drivers.put(((long) vendorId << 16) | productId, driverClass);
            return this;
        }

        public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
            return drivers.get(((long) vendorId << 16) | productId);
        }
    }
}

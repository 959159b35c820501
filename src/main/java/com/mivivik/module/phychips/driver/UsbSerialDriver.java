package com.mivivik.module.phychips.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A USB device that carries serial ports.
 */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}

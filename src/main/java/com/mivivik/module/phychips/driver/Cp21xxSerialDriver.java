/*
 * Drives a CP210x USB-to-UART bridge with one port for each USB interface. Opening a port claims
 * its interface, picks that interface's bulk IN and OUT endpoints and switches the UART on with a
 * vendor control request. setParameters sends the rate and line format as further control
 * requests. read and write move data over the bulk endpoints, and close switches the UART off and
 * releases the interface. Every call goes through the connection stored by open, so open must come
 * first.
 */
package com.mivivik.module.phychips.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CP210x USB to UART bridge: one port per interface, set up through vendor control requests
 * (interface enable, baud rate, line control) and moved over its two bulk endpoints.
 */
public class Cp21xxSerialDriver implements UsbSerialDriver {
    /**
     * bmRequestType for every control request here: host to device, vendor type, interface
     * recipient.
     */
    private static final int REQTYPE_HOST_TO_DEVICE = 0x41;
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_BAUDRATE = 0x1E;
    private static final int USB_TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public Cp21xxSerialDriver(UsbDevice device) {
        this.device = device;
        // The port index equals the interface index, and control later sends that index as wIndex
        // to select the interface on the device.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            ports.add(new Cp21xxSerialPort(i));
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    class Cp21xxSerialPort implements UsbSerialPort {
        private final int portNumber;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        Cp21xxSerialPort(int portNumber) {
            this.portNumber = portNumber;
        }

        @Override
        public UsbSerialDriver getDriver() {
            return Cp21xxSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // A second open without a close is refused, so the stored connection is never replaced
            // while in use.
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            usbInterface = device.getInterface(portNumber);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim interface " + portNumber);
            }
            // If an interface had several bulk endpoints in one direction, the last one found
            // would be kept.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
            }
            // The connection is stored only after a successful claim, so a failed open leaves the
            // port closed and open may be tried again. It must be set before control, which sends
            // through this field.
            this.connection = connection;
            control(IFC_ENABLE, 1, null);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // The rate goes as four bytes, lowest first: 115200 (0x0001C200) becomes 00 C2 01 00.
            byte[] baud = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
            control(SET_BAUDRATE, 0, baud);
            // line control: data bits in the high byte, parity in bits 4..7, stop bits (0 = 1 bit)
            control(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | (stopBits == STOPBITS_1 ? 0 : 2), null);
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            int n = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
            // A negative transfer result, from an error or a timeout, is reported as 0 bytes, the
            // same as nothing arriving.
            return Math.max(n, 0);
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            int n = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
            // Unlike read, a negative result here is thrown as an error.
            if (n < 0) {
                throw new IOException("Error writing " + src.length + " bytes");
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            // The finally closes the connection and clears the field even when disabling the UART
            // or releasing the interface throws, so the port can be opened again later.
            try {
                control(IFC_ENABLE, 0, null);
                connection.releaseInterface(usbInterface);
            } finally {
                connection.close();
                connection = null;
            }
        }

        private void control(int request, int value, byte[] data) throws IOException {
            // wLength is 0 for requests that carry only wValue and no data stage.
            int length = data == null ? 0 : data.length;
            if (connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, portNumber, data, length, USB_TIMEOUT_MILLIS) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }
    }
}

/*
 * Reads a serial port in 200 ms timed reads and passes a fresh copy of each non-empty chunk to the
 * listener, until stop is called or a read throws. stop may be called from another thread, so both
 * flags are volatile.
 */
package com.mivivik.module.phychips.util;

import com.mivivik.module.phychips.driver.UsbSerialPort;

/**
 * Reads a serial port until stopped, handing each received chunk to the listener; a read error ends
 * the run and is handed on too.
 */
public class SerialInputOutputManager implements Runnable {
    private static final int READ_TIMEOUT_MILLIS = 200;

    private final UsbSerialPort port;
    private final Listener listener;
    private final byte[] buffer = new byte[4096];
    private volatile boolean running;
    private volatile boolean stopRequested;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        stopRequested = true;
        running = false;
    }

    @Override
    public void run() {
        // A stop that came before run began keeps the loop from starting. stopRequested is never
        // cleared, so a stopped instance will not loop again.
        running = !stopRequested;
        try {
            while (running) {
                int n = port.read(buffer, READ_TIMEOUT_MILLIS);
                // Data that arrives after stop is dropped.
                if (n > 0 && running) {
                    // The chunk is copied because the next read reuses buffer.
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    listener.onNewData(data);
                }
            }
        } catch (Exception e) {
            // An error thrown after stop is not reported.
            if (running) {
                listener.onRunError(e);
            }
        } finally {
            running = false;
        }
    }
}

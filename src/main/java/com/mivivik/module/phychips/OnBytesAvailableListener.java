package com.mivivik.module.phychips;

/**
 * Receives each complete frame read from the reader.
 */
public interface OnBytesAvailableListener {
    void onBytesAvailable(byte[] data);
}

package com.mivivik.module;

/**
 * A reader reached over a serial link (the module's serial protocol or the PHY reader's USB
 * serial port).
 */
public interface ISerialManager {
}

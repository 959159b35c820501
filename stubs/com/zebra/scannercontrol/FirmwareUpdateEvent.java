package com.zebra.scannercontrol;

/**
 * Stand-in for the Zebra barcode scanner SDK (no device here): firmware update progress (never
 * raised here).
 */
public class FirmwareUpdateEvent {
}

/*
 * Callbacks the SDK makes for scanner arrival, sessions, barcodes, images, video, binary data and
 * firmware.
 */
package com.zebra.scannercontrol;

/**
 * Stand-in for the Zebra barcode scanner SDK (no device here): receives the SDK's events.
 */
public interface IDcsSdkApiDelegate {
    void dcssdkEventScannerAppeared(DCSScannerInfo scanner);

    void dcssdkEventScannerDisappeared(int scannerId);

    void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo scanner);

    void dcssdkEventCommunicationSessionTerminated(int scannerId);

    void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID);

    void dcssdkEventImage(byte[] imageData, int imageDataLength);

    void dcssdkEventVideo(byte[] videoData, int videoDataLength);

    void dcssdkEventBinaryData(byte[] binaryData, int binaryDataLength);

    void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent);

    void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner);
}

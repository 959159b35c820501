/*
 * Drives the built-in reader, which handles both RFID and barcode. The reader is opened in the
 * constructor, and its listener callbacks (trigger, tag, barcode, lost) feed back into start and
 * stop. The start flag is shared by all of these: reads arriving while it is false are ignored,
 * and a single read turns it off again. mMode decides whether start runs an inventory or a barcode
 * scan, and onModeChange toggles it.
 */
package com.ixmenex.common.scanner.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.scanner.option.Power;
import com.ixmenex.common.scanner.option.ScannerCustomPref;
import com.ixmenex.common.scanner.option.ScannerSetting;
import com.ixmenex.common.utils.DefSetting;

import java.util.List;

import device.C72Reader;

/**
 * C72 단말 내장 리더 (RFID 와 바코드). 트리거나 start() 가 지금 모드로 태그 읽기 또는 바코드 스캔을 한다.
 */
public class Sdk_C72 extends AbstScanner implements C72Reader.Listener {

    private C72Reader mReader;
    private MODE mMode = MODE.RFID;
    /**
     * True only while a read is running; it blocks repeated starts, and the callbacks check it.
     */
    private boolean start;

    public Sdk_C72(Context context, OnScannerListener listener, String bluetoothAddress) {
        super(context, listener, bluetoothAddress);
        mReader = C72Reader.open(this);
        // ScannerHelper 가 이 연결을 가진 뒤에 알린다
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) return;
            if (isConnected()) {
                ScannerHelper.onScannerConnected(100, 0, 100);
                mListener.onScannerMode(mMode);
            }
            // onScannerConnect is always sent with the connection result; the mode is announced
            // only when the reader is open.
            mListener.onScannerConnect(mContext, isConnected());
        });
    }

    @Override
    public void start() {
        if (mReader == null || start) return;
        // The flag takes the reader's return value, so a refused start leaves it false and
        // onScannerStart is not sent.
        start = mMode == MODE.RFID ? mReader.startInventory() : mReader.startScan();
        if (start && mListener != null) mListener.onScannerStart();
    }

    @Override
    public void stop() {
        // Returning early when not running means onScannerStop is sent at most once per successful
        // start.
        if (!start) return;
        start = false;
        if (mReader != null) mReader.stop();
        if (mListener != null) mListener.onScannerStop();
    }

    @Override
    public void disconnect() {
        if (mReader != null) mReader.close();
        // Clearing the reference makes isConnected false, which blocks later start and
        // setScannerSetting calls.
        mReader = null;
    }

    @Override
    public boolean isConnected() {
        return mReader != null && mReader.isOpen();
    }

    @Override
    public void release(boolean disconnect) {
        // The listener is cleared first so the screen being released gets no onScannerStop from
        // the stop that follows.
        mListener = null;
        stop();
        if (disconnect) disconnect();
    }

    @Override
    public MODE getMode() {
        return mMode;
    }

    @Override
    public void onModeChange() {
        // A running read is stopped first so it does not carry on after the mode switches.
        stop();
        mMode = mMode == MODE.RFID ? MODE.BARCODE : MODE.RFID;
        if (mListener != null) mListener.onScannerMode(mMode);
    }

    @Override
    public boolean setScannerSetting(AbstFormScannerOption option) {
        if (!isConnected()) return false;
        ScannerSetting setting = loadSetting();
        // Uses the saved power for this option, or else the default, and applies the saved volume
        // for sounds.
        Power power = setting.containsPower(option) ? setting.getPower(option) : getDefaultSetting().getPower(option);
        setVolume(setting.getVolume());
        return mReader.setPower(power.value(this));
    }

    @Override
    public int getPowerValue(Power power) {
        // Device power counts from 1: the first Power constant maps to 1, the next to 2, and so
        // on.
        return power.ordinal() + 1;
    }

    @Override
    protected List<ScannerCustomPref> getCustomSettings() {
        // With no device settings, applyCustomSettings returns at once and the option dialog lists
        // none.
        return null;
    }

    @Override
    protected void applyCustomSetting(ScannerCustomPref preference) {
    }

    @Override
    public void onTrigger(boolean pulled) {
        if (pulled) start();
        else stop();
    }

    @Override
    public void onTag(String epc, String tid) {
        // The EPC is only recorded when onlyNewTag is set. It is recorded before the filter runs,
        // so a tag the filter rejects still counts as already read.
        if (mListener == null || !start || (onlyNewTag && !readTagSet.add(epc))) return;
        if (mFilter != null && !tagEncode && !mFilter.doFilter(epc)) return;
        // Open dialogs get the tag first, by TID and then by EPC, and the screen gets it only if
        // neither dialog takes it. The beep sounds only when a handler returns true. When
        // CD_DEPART equals "V", the alternate listener method is used.
        if (ScannerHelper.listenDlgOfTid(epc, tid) || ScannerHelper.listenDlg(MODE.RFID, epc)
                || (DefSetting.CD_DEPART.equals("V") ? mListener.onScannerRfidcodeDuvetica(epc, tid) : mListener.onScannerRfidcode(epc, tid)))
            playSound(SoundHelper.Type.BEEP_RFID);
        // The counter counts every tag that passes the checks above, whether or not the beep
        // sounded.
        DefSetting.TOTAL_READ_TIMES++;
        if (!continousReading) stop();
    }

    @Override
    public void onBarcode(String barcode) {
        if (mListener == null || !start) return;
        // Barcodes ignore continuousReading and stop after one read, and no sound is played here.
        if (!ScannerHelper.listenDlg(MODE.BARCODE, barcode)) mListener.onScannerBarcode(barcode);
        stop();
    }

    @Override
    public void onLost() {
        // A null listener means the connection was already released, so the loss is not reported
        // twice.
        if (mListener == null) return;
        ScannerHelper.onScannerDisConnected();
        mListener.onScannerLost();
        ScannerHelper.Release(true);
    }
}

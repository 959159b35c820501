/*
 * Adapts a Bluebird sled reader to the app's scanner layer, in two modes: the nested BARCODE and
 * RFID classes each drive the same SDK reader in one mode. init creates a main-looper Handler and
 * then passes it to the SDK reader, so every SDK result comes back as a Message on the UI thread.
 * Each subclass handler first offers a message to commonHandleMessage, which covers tag-operation
 * results, the read timeout, trigger events, battery, mode switch and connect or disconnect.
 * Messages it does not take fall through to code that decodes barcodes or EPCs and hands them to
 * the listener. The shared state is mReader, connectivityHandler, isSelected and the per-subclass
 * start flag. The search, tag-command and settings methods all stop scanning and confirm the
 * connection before they talk to the reader.
 */
package com.ixmenex.common.scanner.connection;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import co.kr.bluebird.sled.SDConsts;
import co.kr.bluebird.sled.SelectionCriterias;

import com.mivivik.module.Reader;
import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.scanner.option.Power;
import com.ixmenex.common.scanner.option.ScannerCustomPref;
import com.ixmenex.common.scanner.option.ScannerSetting;
import com.ixmenex.common.scanner.option.Volume;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.preference.DefPref;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for both reader modes: owns the SDK reader handle and the message handler, and holds every
 * selection, tag-command, settings and code-parsing routine that both modes share.
 */
abstract public class Bluebird
    extends AbstScanner
    implements RfidInteractable
{
    private static final String TAG = Bluebird.class.getSimpleName();

    /**
     * Intent actions compared against in mDiscoveryReceiver; only SLED_ATTACHED triggers any work
     * there.
     */
    public static final String SLED_ATTACHED = "kr.co.bluebird.android.sled.action.SLED_ATTACHED";
    public static final String SLED_DETACHED = "kr.co.bluebird.android.sled.action.SLED_DETACHED";
    /**
     * Created by initHandler at the start of init and passed to Reader.getReader, so it is
     * non-null whenever init has set mReader; stays null until init runs.
     */
    protected Handler connectivityHandler;

    /**
     * Private 'what' codes for delayed messages posted to connectivityHandler; they differ from
     * the SDK's 0, 1 and 2 'what' values, so the handlers can tell them apart.
     */
    protected static final int MESSAGE_WAIT_UNTIL_READING = 1411776513;
    protected static final int MESSAGE_CONTINOUS_READING  = 1411776514;

    /**
     * Delay before the MESSAGE_WAIT_UNTIL_READING message fires and commonHandleMessage calls
     * stop(); a successful read removes that message first.
     */
    protected static final long WAIT_UNTIL_READING_TIME_MILLIS = 5000; // 5sec
    protected static final long CONTINOUS_READING_TIME_MILLIS  = 500;

    /**
     * True only after RF_SetSelection returned 0 in setSelectionCriterias; passed into the RFID
     * inventory calls, switches the RFID handler from normal reads to onScannerFind, and is
     * carried over when init(reader) reuses a live connection.
     */
    boolean isSelected;

    /**
     * Second reader handle, checked only by showScannerOption here, where it serves when mReader
     * is null.
     */
    protected Reader mDR900Reader;
    protected co.kr.bluebird.sled.Reader mReader;
    /**
     * Filled by RFID.init from the reader it replaces; parseFirmwareVersion yields values of this
     * shape.
     */
    protected Integer mFirmwareVersion;

    /**
     * Used by commonHandleMessage to ignore connect requests (arg1 47) while the keyguard
     * restricts input.
     */
    public KeyguardManager keyguardManager;

    public Bluebird(
        Context context,
        OnScannerListener listener
    ) {
        super(context, listener, "");
        // Runs on every construction, so the SDK barcode sound stays off for both modes; the app
        // plays its own sounds through SoundHelper instead.
        Sdk_BluebirdBarcode.useBarcodeSound(context, false);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Barcode mode: sets trigger mode 1, arms the barcode trigger on start, and reads BC messages
     * ('what' 2) in its handler.
     */
    public static class BARCODE
        extends Bluebird
    {
        /**
         * Three states: null before the first start, so both the first start() and the first
         * stop() pass their guards; TRUE while scanning; FALSE once stopped.
         */
        private Boolean start;

        public BARCODE(
            Context context,
            OnScannerListener listener
        ) {
            super(context, listener);
        }

        @Override
        public boolean init(Bluebird reader) {
            // Must come first, because both paths below hand connectivityHandler to getReader, and
            // the SDK posts results to whatever handler it was given.
            this.initHandler();

            if (reader != null) {
                // Halts the previous reader's scan without firing onScannerStop, so the listener
                // sees no stop event during a mode switch.
                reader.stop(false);
            }

            // Reuse path: the previous instance already holds a live connection (state 1), so no
            // SD_Open is done; volume and selection are copied, and onScannerConnect is not fired
            // again because the link never dropped.
            if (
                reader != null
                    && reader.mReader != null
                    && reader.mReader.SD_GetConnectState() == 1
            ) {
                // connectivityHandler
                this.mReader = co.kr.bluebird.sled.Reader.getReader(this.mContext, this.connectivityHandler);
                // reader
                this.setVolume(reader.getVolume());
                this.isSelected = reader.isSelected;
                // mode
                this.setMode();
                this.mListener.onScannerMode(this.getMode());
                this.mListener.onInitialize();

                return this.isConnected();
            }

            // Fresh path: SD_Open opens the link; connect callbacks fire only if the state is
            // already 1, and SD_Wakeup runs whenever the open succeeded. If the open fails,
            // mReader is cleared and isConnected reports false.
            this.mReader = co.kr.bluebird.sled.Reader.getReader(this.mContext, this.connectivityHandler);
            if (this.mReader.SD_Open()) {
                if (mReader.SD_GetConnectState() == 1) {
                    this.setMode();
                    this.mListener.onScannerConnect(this.mContext, true);
                    this.mListener.onScannerMode(this.getMode());
                    this.mListener.onInitialize();
                }

                this.mReader.SD_Wakeup();
            }
            else {
                this.mReader = null;
            }

            return this.isConnected();
        }

        @Override
        public void release(boolean disconnect) {
            // Stops silently, then drops the listener; handler code checks mListener for null
            // before most calls, so late SDK messages do not reach a released listener.
            this.clear();
            this.stop(false);

            this.mListener = null;

            if (disconnect) {
                this.disconnect();
            }
        }

        @Override
        public boolean isConnected() {
            // Barcode mode counts any held reader handle as connected, unlike RFID.isConnected,
            // which also asks the SDK for connect state 1.
            return this.mReader != null;
        }

        @Override
        public void start() {
            // Only TRUE blocks, so a repeated trigger while scanning does not re-arm the reader or
            // fire onScannerStart twice.
            if (Boolean.TRUE.equals(this.start)) {
                return;
            }

            this.start = true;

            if (this.mReader != null) {
                // Clear pending reader messages
                this.connectivityHandler.removeMessages(0);
                this.connectivityHandler.removeMessages(1);
                this.connectivityHandler.removeMessages(2);

                // Send command to barcode scan
                this.mReader.BC_SetTriggerState(true);

                if (this.mListener != null) {
                    this.mListener.onScannerStart();
                }

                // When waitUntilReading is false, a scan with no read ends after 5000 ms: the
                // delayed message reaches commonHandleMessage, which calls stop().
                if (!this.waitUntilReading) {
                    this.connectivityHandler.sendMessageDelayed(
                        this.connectivityHandler.obtainMessage(
                            Bluebird.MESSAGE_WAIT_UNTIL_READING
                        ),
                        Bluebird.WAIT_UNTIL_READING_TIME_MILLIS
                    );
                }
            }
        }

        @Override
        public void stop() {
            // Only FALSE blocks; a null start (never started) still runs stop(true).
            if (Boolean.FALSE.equals(this.start)) {
                return;
            }

            this.start = false;

            this.stop(true);
        }

        @Override
        public void disconnect() {
            if (this.mReader != null) {
                this.mReader.SD_Close();
                this.mReader = null;
            }
        }

        @Override
        public MODE getMode() {
            return MODE.BARCODE;
        }

        @Override
        protected void stop(boolean hasListener) {
            if (this.connectivityHandler != null) {
                this.connectivityHandler.removeMessages(Bluebird.MESSAGE_WAIT_UNTIL_READING);
                this.connectivityHandler.removeMessages(Bluebird.MESSAGE_CONTINOUS_READING);
            }

            // The handler removals inside this block rely on init having created
            // connectivityHandler before it set mReader.
            if (this.mReader != null) {
                // Clear pending reader messages
                this.connectivityHandler.removeMessages(0);
                this.connectivityHandler.removeMessages(1);
                this.connectivityHandler.removeMessages(2);

                // Send command to barcode scan
                this.mReader.BC_SetTriggerState(false);

                if (this.mListener != null) {
                    if (hasListener) {
                        this.mListener.onScannerStop();
                    }
                }
            }
        }

        @Override
        protected void setMode() {
            // Writes the trigger mode only when it differs, so repeated init or reconnect does not
            // resend the same setting.
            if (this.mReader != null) {
                // 1: barcode trigger mode
                if (this.mReader.SD_GetTriggerMode() != 1) {
                    this.mReader.SD_SetTriggerMode(1);
                }
            }
        }

        /*
         * Bluebird barcode connectivityHandler
         */
        private void initHandler() {
            // Bound to the main looper, so every SDK callback below runs on the UI thread, and
            // listener and toast calls can touch views directly.
            this.connectivityHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg)
                {
                    // disconnect nulls mReader; messages still queued after that are dropped here.
                    if (mReader == null) {
                        return;
                    }

                    // commonHandleMessage returns true when it consumed the message; only
                    // unconsumed messages reach the barcode decoding below.
                    if (commonHandleMessage(msg)) {
                        return;
                    }

                    // BC messages: arg1 81 calls start(), 82 calls stop(), and 80 carries the
                    // scanned text in msg.obj.
                    if (msg.what == 2) {
                        if (msg.arg1 == 81)
                        {
                            Bluebird.BARCODE.this.start();
                        }
                        else if (msg.arg1 == 82)
                        {
                            Bluebird.BARCODE.this.stop();
                        }
                        else if (msg.arg1 == 80) // barcode read
                        {
                            // The code is the part before the first ';', with CR/LF removed and
                            // trimmed. Example: "AB12\r\n;suffix" gives "AB12". Text made only of
                            // ';' splits to an empty array, so code stays null.
                            String currentData = (String) msg.obj;
                            String code = null;
                            boolean scanning = false;

                            if (currentData != null) {
                                String[] dataArr = currentData.split("[;]");

                                if (dataArr.length > 0) {
                                    code =
                                        dataArr[0]
                                            .replaceAll("(\\r\\n|\\r|\\n|\\n\\r)", "")
                                            .trim();
                                }

                                // Blank results are not delivered and do not set scanning, so the
                                // trigger is re-armed below if the scan is still active.
                                if (!DefCommon.isNullOrBlank(code)) {
                                    if (Bluebird.BARCODE.this.mListener != null
                                        && Bluebird.BARCODE.this.start
                                    ) {
                                        // ScannerHelper.listenDlg gets the code first; the
                                        // listener receives it only when listenDlg returns false.
                                        if (!ScannerHelper.listenDlg(MODE.BARCODE, code)) {
                                            Bluebird.BARCODE.this.mListener.onScannerBarcode(code);
                                        }

                                        scanning = true;
                                        // After this stop() the start flag is FALSE, so the check
                                        // below always takes its stop branch, and that second
                                        // stop() returns at its guard.
                                        Bluebird.BARCODE.this.stop();
                                    }

                                    if (scanning) {
                                        Bluebird.BARCODE.this.connectivityHandler.removeMessages(
                                            Bluebird.MESSAGE_WAIT_UNTIL_READING
                                        );
                                    }
                                }
                            }

                            // && binds tighter than ||: stop when a read was delivered and
                            // waitUntilReading is false, or when scanning is not active.
                            // Otherwise, for example a blank read while start is TRUE, the trigger
                            // is set again so scanning continues.
                            if (scanning && !Bluebird.BARCODE.this.waitUntilReading
                                || !Boolean.TRUE.equals(Bluebird.BARCODE.this.start)
                            ) {
                                Bluebird.BARCODE.this.stop();
                            }
                            else {
                                Bluebird.BARCODE.this.mReader.BC_SetTriggerState(true);
                            }
                        }
                    }
                    else if (msg.what == Bluebird.MESSAGE_CONTINOUS_READING) {
                        // Re-arms the trigger when the private continuous-reading message arrives,
                        // as long as mReader is still set.
                        Bluebird.BARCODE.this.mReader.BC_SetTriggerState(true);
                    }
                }
            };
        }
    }

    /**
     * RFID mode: sets trigger mode 0, runs an inventory on start, and decodes RF messages ('what'
     * 0) into EPC and TID values for the listener.
     */
    public static class RFID
        extends Bluebird
    {
        /**
         * Same three states as BARCODE.start: null before the first start, TRUE while an inventory
         * is running, FALSE once stopped.
         */
        protected Boolean start;

        public RFID(
            Context context,
            OnScannerListener listener
        ) {
            super(context, listener);
        }

        @Override
        public boolean init(Bluebird reader) {
            this.initHandler();

            if (reader != null) {
                reader.stop(false);
            }

            if (
                reader != null
                    && reader.mReader != null
                    && reader.mReader.SD_GetConnectState() == 1
            ) {
                // connectivityHandler
                this.mReader = co.kr.bluebird.sled.Reader.getReader(this.mContext, this.connectivityHandler);
                // reader
                this.setVolume(reader.getVolume());
                this.isSelected = reader.isSelected;
                // RFID also carries the firmware version over, which the barcode reuse path does
                // not.
                this.mFirmwareVersion = reader.mFirmwareVersion;
                // mode
                this.setMode();
                this.mListener.onScannerMode(this.getMode());
                this.mListener.onInitialize();

                return this.isConnected();
            }

            this.mReader = co.kr.bluebird.sled.Reader.getReader(this.mContext, this.connectivityHandler);
            if (this.mReader.SD_Open()) {
                if (mReader.SD_GetConnectState() == 1) {
                    this.setMode();
                    this.mListener.onScannerConnect(this.mContext, true);
                    this.mListener.onScannerMode(this.getMode());
                    this.mListener.onInitialize();
                }

                this.mReader.SD_Wakeup();
            }
            else {
                this.mReader = null;
            }

            return this.isConnected();
        }

        @Override
        public void release(boolean disconnect) {
            this.clear();
            this.stop(false);

            this.mListener = null;

            if (disconnect) {
                this.disconnect();
            }
        }

        @Override
        public boolean isConnected() {
            // Requires both a handle and SDK connect state 1, so a reader that was opened but
            // dropped reports as disconnected.
            return this.mReader != null
                && this.mReader.SD_GetConnectState() == 1;
        }

        @Override
        public void start() {
            if (Boolean.TRUE.equals(this.start)) {
                return;
            }

            this.start = true;

            if (this.mReader != null) {
                int result;

                // Picks the inventory call: with RSSI or location in use, the listener chooses a
                // locating inventory or a plain one; otherwise a custom inventory runs with fixed
                // arguments. All three calls take isSelected, so an active selection filter
                // applies.
                if (this.mListener.onScannerUseRssiOrLoc()) {
                    if (this.mListener.onScannerUseLocatingInventory()) {
                        result = this.mReader.RF_PerformInventoryWithLocating(false, this.isSelected, true);
                    }
                    else {
                        result = this.mReader.RF_PerformInventory(false, this.isSelected, true);
                    }
                }
                else {
                    result = this.mReader.RF_PerformInventoryCustom(
                        2,
                        0,
                        6,
                        "00000000",
                        this.isSelected
                    );
                }

                // 0 means the inventory started: the listener is told, and the no-read timeout is
                // armed when waitUntilReading is false. For -12 and -5 a toast shows the SDK
                // constant name from parseResultCode; any other failure is silent.
                if (result == 0) {
                    if (this.mListener != null) {
                        this.mListener.onScannerStart();
                    }

                    if (!this.waitUntilReading) {
                        this.connectivityHandler.sendMessageDelayed(
                            this.connectivityHandler.obtainMessage(
                                Bluebird.MESSAGE_WAIT_UNTIL_READING
                            ),
                            Bluebird.WAIT_UNTIL_READING_TIME_MILLIS
                        );
                    }
                }
                else if (result == -12 || result == -5) {
                    UsToast.show(this.mContext, parseResultCode(result));
                }
            }
        }

        @Override
        public void stop() {
            if (Boolean.FALSE.equals(this.start)) {
                return;
            }

            this.start = false;

            this.stop(true);
        }

        @Override
        public void disconnect() {
            if (this.mReader != null) {
                this.mReader.SD_Close();
                this.mReader = null;
            }
        }

        @Override
        public MODE getMode() {
            return MODE.RFID;
        }

        @Override
        protected void stop(boolean hasListener) {
            // Only the timeout message is removed here; queued RF messages stay, unlike the
            // barcode stop.
            if (this.connectivityHandler != null) {
                this.connectivityHandler.removeMessages(Bluebird.MESSAGE_WAIT_UNTIL_READING);
            }

            if (this.mReader != null) {
                int result = this.mReader.RF_StopInventory();

                // 정지에 성공한 경우에만 리스너에 알림
                if (result == 0 && this.mListener != null) {
                    if (hasListener) {
                        this.mListener.onScannerStop();
                    }
                }
            }
        }

        @Override
        protected void setMode() {
            // Writes trigger mode 0 only when it differs, mirroring BARCODE.setMode.
            if (this.mReader != null) {
                // 0: rfid trigger mode
                if (this.mReader.SD_GetTriggerMode() != 0) {
                    this.mReader.SD_SetTriggerMode(0);
                }
            }
        }

        /*
         * Bluebird rfid connectivityHandler
         */
        protected void initHandler() {
            // Same main-looper binding as the barcode handler; only RF messages ('what' 0) not
            // taken by commonHandleMessage are decoded here.
            this.connectivityHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg)
                {
                    if (mReader == null) {
                        return;
                    }

                    if (commonHandleMessage(msg)) {
                        return;
                    }

                    // commonHandleMessage already consumes arg1 7, so of the two arg1 values
                    // excluded here, only 5 reaches the plain-EPC branch further down.
                    if (msg.what == 0)
                    {
                        boolean bContinue = false;

                        // Apart from 5 and 7, only arg1 18 with a payload is processed; any other
                        // RF message is ignored.
                        if (msg.arg1 != 5 && msg.arg1 != 7) {
                            // EPC 와 TID 를 함께 읽은 경우
                            if (msg.arg1 == 18 && msg.obj != null) {
                                String currentData = (String) msg.obj;
                                // EPC is the text before the first ';', TID the text after the
                                // first '='. Example: "E1;X=T1" gives EPC "E1" and TID "T1". With
                                // no '=', indexOf is -1 and the TID becomes the whole string.
                                String epchCode = currentData.split("[;]")[0];
                                String tidCode = currentData.substring(currentData.indexOf("=") + 1);

                                // V 는 24, 28, 32, 36 자리, 그 외는 32, 36 자리(또는 tagEncode)만 처리
                                if (
                                    epchCode != null
                                        && (
                                        DefSetting.CD_DEPART.equals("V")
                                            ? (
                                            epchCode.length() == 24
                                                || epchCode.length() == 28
                                                || epchCode.length() == 32
                                                || epchCode.length() == 36
                                        )
                                            : (
                                            epchCode.length() == 32
                                                || epchCode.length() == 36
                                                || Bluebird.RFID.this.tagEncode
                                        )
                                    )
                                ) {
                                    // Trims the EPC for department V. A 28-char EPC loses its
                                    // first 4 chars and becomes 24. A 36-char EPC whose chars
                                    // 28-35 are all '0' keeps chars 4-27 (24 chars). Any other
                                    // 36-char EPC drops its first 4 chars and becomes 32.
                                    if (DefSetting.CD_DEPART.equals("V")) {
                                        if (epchCode.length() == 28) {
                                            // 앞 4자리를 제거한 24자리만 노출
                                            epchCode = epchCode.substring(4);
                                        }
                                        else if (epchCode.length() == 36) {
                                            // 끝 8자리가 모두 0 이면 앞 4자리를 제거한 24자리만 사용
                                            if (StringUtils.containsOnly(epchCode.substring(28, 36), "0")) {
                                                epchCode = epchCode.substring(4, 28);
                                            }
                                            else {
                                                // 앞 4자리를 제거한 32자리만 노출
                                                epchCode = epchCode.substring(4);
                                            }
                                        }
                                    }
                                    else {
                                        if (epchCode.length() == 36) {
                                            // 앞 4자리를 제거한 32자리만 노출
                                            epchCode = epchCode.substring(4);
                                        }
                                    }

                                    // Save and show read epc codes to screen
                                    if (Bluebird.RFID.this.mListener != null
                                        && Bluebird.RFID.this.start
                                        && (
                                            !Bluebird.RFID.this.onlyNewTag
                                                || !Bluebird.RFID.this.readTagSet.contains(epchCode)
                                        )
                                    ) {
                                        if (Bluebird.RFID.this.onlyNewTag) {
                                            Bluebird.RFID.this.readTagSet.add(epchCode);
                                        }

                                        // 특정 Tag Filtering
                                        if (Bluebird.RFID.this.mFilter == null
                                            || Bluebird.RFID.this.tagEncode
                                            || Bluebird.RFID.this.mFilter.doFilter(epchCode)
                                        ) {
                                            // With no selection, the first handler in the || chain
                                            // that returns true stops the rest and triggers the
                                            // beep; department V routes to the Duvetica listener
                                            // callback, and there RSSI is not evaluated.
                                            if (!Bluebird.RFID.this.isSelected) {
                                                if (DefSetting.CD_DEPART.equals("V")) {
                                                    if (
                                                        ScannerHelper.listenDlgOfTid(epchCode, tidCode)
                                                            || ScannerHelper.listenDlg(MODE.RFID, epchCode)
                                                            || Bluebird.RFID.this.mListener.onScannerRfidcodeDuvetica(epchCode, tidCode)
                                                    ) {
                                                        Bluebird.RFID.this.playSound(SoundHelper.Type.BEEP_RFID);
                                                    }
                                                }
                                                else {
                                                    if (
                                                        ScannerHelper.listenDlgOfTid(epchCode, tidCode)
                                                            || ScannerHelper.listenDlg(MODE.RFID, epchCode)
                                                            || Bluebird.RFID.this.mListener.onScannerRfidcode(epchCode, tidCode)
                                                    ) {
                                                        if (Bluebird.RFID.this.mListener.onScannerUseRssiOrLoc()) {
                                                            // RSSI is the raw payload text between the first ':'
                                                            // and the first '^'. Example: "...:-55.5^..." gives
                                                            // -55.5. If either mark is missing, substring or
                                                            // parseDouble throws inside the handler.
                                                            double rssi1 = Double.parseDouble(((String) msg.obj).substring(((String) msg.obj).indexOf(":") + 1, ((String) msg.obj).indexOf("^")));
                                                            Bluebird.RFID.this.mListener.onRssiOrLocCalculate(rssi1);
                                                            AbstScanner.playSound(SoundHelper.Type.TAG_FOUND, 1.0f);
                                                        }
                                                        else {
                                                            AbstScanner.playSound(SoundHelper.Type.BEEP_RFID, 1.0f);
                                                        }
                                                    }
                                                }
                                            }
                                            else {
                                                // 태그 검색시 Tag 체크에 따라 TagFound 발생
                                                if (Bluebird.RFID.this.mListener.onScannerFind(epchCode)) {
                                                    AbstScanner.playSound(SoundHelper.Type.TAG_FOUND, 1.0f);
                                                }
                                            }

                                            // Global counter, raised once per read that passed the
                                            // gates and the filter, in both branches.
                                            DefSetting.TOTAL_READ_TIMES++;

                                            bContinue = true;
                                        }
                                    }

                                    if (bContinue)
                                    {
                                        // A delivered read cancels the no-read timeout; unless
                                        // continousReading is set, the inventory stops after this
                                        // first read.
                                        Bluebird.RFID.this.connectivityHandler.removeMessages(Bluebird.MESSAGE_WAIT_UNTIL_READING);

                                        if (!Bluebird.RFID.this.continousReading) {
                                            Bluebird.RFID.this.stop();
                                        }
                                    }
                                }
                            }
                        }
                        else if (msg.obj != null) {
                            // EPC Data
                            String currentData = (String) msg.obj;
                            String[] dataArr = currentData.split("[;]");
                            String epchCode = dataArr[0];

                            if (epchCode != null && (epchCode.length() == 32 || epchCode.length() == 36)) {
                                // Save and show read epc codes to screen
                                if (Bluebird.RFID.this.mListener != null
                                    && Bluebird.RFID.this.start
                                    && (
                                        !Bluebird.RFID.this.onlyNewTag
                                            || !Bluebird.RFID.this.readTagSet.contains(epchCode)
                                    )
                                ) {
                                    if (Bluebird.RFID.this.onlyNewTag) {
                                        Bluebird.RFID.this.readTagSet.add(epchCode);
                                    }

                                    // 특정 Tag Filtering
                                    if (Bluebird.RFID.this.mFilter == null
                                        || Bluebird.RFID.this.mFilter.doFilter(epchCode)
                                    ) {
                                        if (!Bluebird.RFID.this.isSelected) {
                                            if (
                                                ScannerHelper.listenDlg(MODE.RFID, epchCode)
                                                    || Bluebird.RFID.this.mListener.onScannerRfidcode(epchCode)
                                            ) {
                                                if (Bluebird.RFID.this.mListener.onScannerUseRssiOrLoc()) {
                                                    // RSSI comes from the second ';' part, after its
                                                    // ':'. Example: "E;R:-60" gives -60. A payload with
                                                    // no ';' makes dataArr[1] throw.
                                                    double rssi1 = Double.parseDouble(dataArr[1].substring(dataArr[1].indexOf(":") + 1));
                                                    Bluebird.RFID.this.mListener.onRssiOrLocCalculate(rssi1);
                                                    AbstScanner.playSound(SoundHelper.Type.TAG_FOUND, 1.0f);
                                                }
                                                else {
                                                    Bluebird.RFID.this.playSound(SoundHelper.Type.BEEP_RFID);
                                                }
                                            }
                                        }
                                        else {
                                            // 태그 검색시 Tag 체크에 따라 TagFound 발생
                                            if (Bluebird.RFID.this.mListener.onScannerFind(epchCode)) {
                                                AbstScanner.playSound(SoundHelper.Type.TAG_FOUND, 1.0f);
                                            }
                                        }

                                        DefSetting.TOTAL_READ_TIMES++;

                                        bContinue = true;
                                    }
                                }

                                if (bContinue)
                                {
                                    Bluebird.RFID.this.connectivityHandler.removeMessages(Bluebird.MESSAGE_WAIT_UNTIL_READING);

                                    if (!Bluebird.RFID.this.continousReading) {
                                        Bluebird.RFID.this.stop();
                                    }
                                }
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Handles messages both modes share and returns true when consumed: RF tag-operation results
     * (arg2 is the SDK result, 0 meaning success), the private timeout, and SD events on 'what' 1.
     * Everything else returns false, so the subclass handler decodes it.
     */
    protected boolean commonHandleMessage(Message msg)
    {
        boolean result = true;

        if (msg.what == 0)
        {
            if (msg.arg1 == 7) { // tag read
                // Tag-read results go only to a listening dialog; the listener is never called for
                // them.
                ScannerHelper.isDlgListenTagRead(msg.arg2 == 0, parseResultCode(msg.arg2));
            }
            else if (msg.arg1 == 9) { // write access password
                // Each write or lock result goes to a listening dialog first; the listener
                // callback runs only when no dialog took it, with a Korean text from
                // parseResultCodeToTranslate.
                if (!ScannerHelper.isDlgListenTagWriteAccessPw(msg.arg2 == 0, parseResultCodeToTranslate(msg.arg2))) {
                    if (this.mListener != null) {
                        this.mListener.onScannerWriteAccessPw(msg.arg2 == 0, parseResultCodeToTranslate(msg.arg2));
                    }
                }
            }
            else if (msg.arg1 == 10) { // write kill password
                if (!ScannerHelper.isDlgListenTagWriteKillPw(msg.arg2 == 0, parseResultCodeToTranslate(msg.arg2))) {
                    if (this.mListener != null) {
                        this.mListener.onScannerWriteKillPw(msg.arg2 == 0, parseResultCodeToTranslate(msg.arg2));
                    }
                }
            }
            else if (msg.arg1 == 11) { // write tag
                if (!ScannerHelper.isDlgListenTagWrite(msg.arg2 == 0, parseResultCodeToTranslate(msg.arg2))) {
                    if (this.mListener != null) {
                        this.mListener.onScannerWrite(msg.arg2 == 0, parseResultCodeToTranslate(msg.arg2));
                    }
                }
            }
            else if (msg.arg1 == 15) { // tag lock
                if (!ScannerHelper.isDlgListenTagLock(msg.arg2 == 0, parseResultCodeToTranslate(msg.arg2))) {
                    if (this.mListener != null) {
                        this.mListener.onScannerTagLock(msg.arg2 == 0, parseResultCodeToTranslate(msg.arg2));
                    }
                }
            }
            else if (msg.arg1 == 16) {
                // For arg1 16, the SDK constant name for arg2 is shown as a toast.
                UsToast.show(this.mContext, parseResultCode(msg.arg2));
            }
            else {
                result = false;
            }
        }
        else if (msg.what == Bluebird.MESSAGE_WAIT_UNTIL_READING) {
            // Private timeout posted by start(): ends the scan through the subclass stop(), which
            // fires onScannerStop.
            this.stop();
        }
        else if (msg.what == 1) {
            // SD event 42 stops scanning and takes a wake lock through the hosting activity, which
            // must be a MenuActivity; 41 starts scanning.
            if (msg.arg1 == 42) {
                this.stop();

                ((MenuActivity) this.mContext).wakeLock();
            }
            else if (msg.arg1 == 41) {
                this.start();
            }
            else if (msg.arg1 == 43) // battery
            {
                ScannerHelper.onScannerBatteryChanged(msg.arg2);
            }
            else if (msg.arg1 == 45) { // mode change
                // The RFID instance follows arg2 (1 gives BARCODE, anything else RFID); the
                // BARCODE instance always asks for RFID. Example: RFID instance with arg2 1
                // switches to barcode.
                if (this.getMode() == MODE.RFID) {
                    ScannerHelper.SetMode(msg.arg2 == 1 ? MODE.BARCODE : MODE.RFID);
                }
                else {
                    ScannerHelper.SetMode(MODE.RFID);
                }

                // The new mode is saved for the next launch; if getMode() is null, name() throws
                // and RFID is saved instead.
                try {
                    DefPref.LAST_READER_MODE.set(ScannerHelper.getMode().name());
                }
                catch (NullPointerException e) {
                    DefPref.LAST_READER_MODE.set(MODE.RFID.name());
                }
            }
            else if (msg.arg1 == 47) {
                // 잠금 화면 상태에서는 처리하지 않음
                if (this.keyguardManager.inKeyguardRestrictedInputMode()) {
                    // Returns true, so the connect request counts as consumed even though it is
                    // ignored.
                    return result;
                }

                // For arg2 0, SD_Connect results 0 and -10 both count as connected (the same pair
                // every method in this class accepts). On success the mode is set, the battery
                // reported and the listener notified, with an early return. Otherwise the code is
                // sent to the server, a sound may play, and onScannerConnect(false) runs. Any
                // other arg2 goes straight to that false notice.
                if (msg.arg2 == 0) //SD_Connect
                {
                    int conn = this.mReader.SD_Connect();
                    if (conn == 0 || conn == -10) {
                        this.setMode();
                        // getBattery
                        ScannerHelper.onScannerConnected(
                            100,
                            0,
                            this.mReader.SD_GetBatteryStatus()
                        );
                        // onScannerConnect
                        if (this.mListener != null) {
                            this.mListener.onScannerConnect(this.mContext, true);
                            this.mListener.onScannerMode(this.getMode());
                        }

                        return result;
                    }

                    DefCommon.readerConnectionInfoSendToServer(this.mContext, conn);

                    // EF4, EF5 모델에 한해 사운드 재생
                    if (Build.MODEL.startsWith("EF5") || StringUtils.startsWithAny(Build.MODEL, "EF4", "EF5")) {
                        ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
                    }
                }

                if (this.mListener != null) {
                    this.mListener.onScannerConnect(this.mContext, false);
                }
            }
            else if (msg.arg1 == 51) { // disconnected
                // SD event 51: clears connected state, notifies the listener, reports to the
                // server, and then releases every scanner before discovery restarts, so the next
                // attach starts from a released state.
                ScannerHelper.onScannerDisConnected();

                if (this.mListener != null) {
                    this.mListener.onScannerLost();
                }

                DefCommon.readerConnectionInfoSendToServer(this.mContext, "SLED_UNKNOWN_DISCONNECTED");

                // EF4, EF5 모델에 한해 사운드 재생
                if (Build.MODEL.startsWith("EF5") || StringUtils.startsWithAny(Build.MODEL, "EF4", "EF5")) {
                    ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
                }
                ScannerHelper.Release(true);
                ScannerHelper.startDiscovery();
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }

        return result;
    }

    /*
     * Connectivity methods
     */
    public boolean init() {
        // Without a previous reader, subclasses take the fresh SD_Open path.
        return this.init(null);
    }
    public abstract boolean init(Bluebird reader);
    protected abstract void stop(boolean hasListener);

    /*
     * Common methods
     */
    public abstract MODE getMode();

    protected abstract void setMode();

    @Override
    public boolean setSearch(String tagNo, String wsId, String sToolSrl) throws DefConst.MappingListNotFoundException {
        // The project's setting listener builds the criteria, and its exception propagates to the
        // caller. A null result returns false and leaves the reader and isSelected untouched.
        SelectionCriterias criterias =
            (SelectionCriterias) ProjectManager.onScannerSettingListener().onScanerSearch(this, tagNo, wsId, sToolSrl);
        if (criterias != null) {
            this.printCriteria(criterias);
            return this.setSelectionCriterias(criterias);
        }

        return false;
    }

    /**
     * Debug log only. Each criterion adds one line such as "0]SelectAction : ..., SelectMask :
     * ..." after a newline.
     */
    private static void printCriteria(SelectionCriterias criterias) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < criterias.getCriteria().size(); i++) {
            SelectionCriterias.Criteria criteria = (SelectionCriterias.Criteria) criterias.getCriteria().get(i);
            result.append("\n");
            result.append(i);
            result.append("]").append("SelectAction : ").append(criteria.getSelectAction()).append(", ");
            result.append("SelectMask : ").append(criteria.getSelectMask()).append(", ");
            result.append("SelectMaskLengthBit : ").append(criteria.getSelectMaskLengthBit()).append(", ");
            result.append("SelectMemType : ").append(criteria.getSelectMemType()).append(", ");
            result.append("SelectStartPosByte : ").append(criteria.getSelectStartPosByte());
        }

        Log.d(TAG, "setSearch: " + result.toString());
    }

    /**
     * Builds one criterion with action 1. Odd-length masks are padded with "0", while the bit
     * length counts only the original characters at 4 bits each. Example: "ABC" gives mask "ABC0"
     * and 12 bits. Memory type is 0 for EPC and 1 otherwise.
     */
    public static int makeCriteria(SelectionCriterias criterias, String str, Integer offset, boolean isEpc) {
        return criterias.makeCriteria(
            1,
            (str.length() % 2 == 0 ? str : str + "0"), // mask (padded to an even length)
            offset,
            str.length() * 4,
            (isEpc ? 0 : 1)
        );
    }

    @Override
    public boolean setSearch(String str) {
        // Single-string variant of the search above, with the same null handling and selection
        // path.
        SelectionCriterias criterias =
            (SelectionCriterias) ProjectManager.onScannerSettingListener().onScanerSearch(this, str);
        if (criterias != null) {
            this.printCriteria(criterias);
            return this.setSelectionCriterias(criterias);
        }

        return false;
    }

    /**
     * After stopping, the connection is confirmed with the accepted 0 or -10 pair. isSelected then
     * records whether RF_SetSelection returned 0. If the connect fails, isSelected keeps its old
     * value and false is returned.
     */
    private boolean setSelectionCriterias(SelectionCriterias criterias) {
        if (this.mReader != null) {
            // 다시 set 작업이 발생하면 reader가 정지되어 있어야 함.
            this.stop();

            int result = this.mReader.SD_Connect();
            if (result == 0 || result == -10) {
                this.isSelected = this.mReader.RF_SetSelection(criterias) == 0;

                return this.isSelected;
            }
        }

        return false;
    }

    @Override
    public void removeSearch() {
        // The flag is cleared before the SDK call, so inventories stop passing a selection even if
        // removal fails; with no reader, nothing changes.
        if (this.mReader != null) {
            this.isSelected = false;

            this.mReader.RF_RemoveSelection();
        }
    }

    /**
     * Common path for tag commands: stop silently, confirm the connection, then run the command.
     * The boolean reports only whether the SDK accepted the command (0); the actual outcome
     * arrives later as an RF message handled in commonHandleMessage.
     */
    protected boolean sendCmd(Function.P0<Boolean> function) {
        if (this.mReader != null) {
            this.stop(false);

            int result = this.mReader.SD_Connect();
            if (result == 0 || result == -10) {
                return function.apply();
            }
        }

        return false;
    }

    @Override
    public boolean readAccessPassword(String accessPw) {
        // Same call shape as readKillPassword; only the second RF_READ argument differs (2 here, 0
        // there).
        return this.sendCmd(() ->
            this.mReader.RF_READ(0, 2, 2, accessPw, false) == 0);
    }

    @Override
    public boolean readKillPassword(String killPw) {
        return this.sendCmd(() ->
            this.mReader.RF_READ(0, 0, 2, killPw, false) == 0);
    }

    @Override
    public boolean writeAccessPassword(String accessPw, String tagId) {
        return this.sendCmd(() ->
            this.mReader.RF_WriteAccessPassword(tagId, accessPw, false) == 0);
    }

    @Override
    public boolean writeKillPassword(String killPw, String tagId) {
        return this.sendCmd(() ->
            this.mReader.RF_WriteKillPassword(tagId, killPw, false) == 0);
    }

    @Override
    public boolean tagLock(String mask, String accessPw, String killPw) {
        return this.sendCmd(() ->
            this.mReader.RF_LOCK(mask, accessPw, killPw, false) == 0);
    }

    @Override
    public void writeTag(String writeData, String accessPw) {
        // Sets radio power to the Power.VALUE_05 level before writing. The SDK return value is
        // discarded, so success or failure is known only from the arg1 11 message in
        // commonHandleMessage.
        if (this.mReader != null) {
            this.stop(false);

            int result = this.mReader.SD_Connect();
            if (result == 0 || result == -10) {
                this.mReader.RF_SetRadioPowerState(Power.VALUE_05.value(this));
                this.mReader.RF_WriteTagID(1, accessPw, writeData, false);
            }
        }
    }

    @Override
    public void killTag(String accessPw, String killPw)
    {
        // Uses the sendCmd checks, but the boolean result is discarded, since this method returns
        // nothing.
        this.sendCmd(() ->
            this.mReader.RF_KILL(killPw, accessPw, false) == 0);
    }

    @Override
    public void showScannerOption(AbstMain activity, MenuType menuType) {
        // The options dialog opens only after the connection is confirmed; with no mReader,
        // mDR900Reader is used and must report connect state 1.
        if (this.mReader != null) {
            this.stop(false);

            int result = this.mReader.SD_Connect();
            if (result == 0 || result == -10) {
                super.showScannerOption(activity, menuType);
            }
        }
        else if (this.mDR900Reader != null) {
            this.stop(false);

            if (this.mDR900Reader.SD_GetConnectState() == 1) {
                super.showScannerOption(activity, menuType);
            }
        }
    }

    @Override
    public boolean setScannerSetting(AbstFormScannerOption option) {
        if (this.mReader != null) {
            // Settings are loaded before stopping. Power comes from the saved setting for this
            // option, or else from the defaults, and is applied with the volume. Returns true only
            // when the connection check passed.
            ScannerSetting setting = this.loadSetting();

            this.stop(false);

            int result = this.mReader.SD_Connect();
            if (result == 0 || result == -10) {
                Power power = setting.containsPower(option)
                    ? setting.getPower(option)
                    : this.getDefaultSetting().getPower(option);

                this.mReader.RF_SetRadioPowerState(power.value(this));
                this.setVolume(setting.getVolume());

                return true;
            }
        }

        return false;
    }

    @Override
    public Volume getVolumeMin() {
        return Volume.MUTE;
    }

    @Override
    public Volume getVolumeMax() {
        return Volume.HIGH;
    }

    @Override
    public Power getPowerMin() {
        return Power.VALUE_05;
    }

    @Override
    public Power getPowerMax() {
        return Power.VALUE_30;
    }

    @Override
    public int getPowerValue(Power power) {
        // Maps the enum position to a 1-based level. Example: the first constant gives 1.
        return power.ordinal() + 1;
    }

    @Override
    protected List<ScannerCustomPref> getCustomSettings() {
        // The order here is the order the custom options are listed in.
        List<ScannerCustomPref> list = new ArrayList<>();
        list.add(ScannerCustomPref.BLUEBIRD_RFMODE);
        list.add(ScannerCustomPref.BLUEBIRD_REGION);
        list.add(ScannerCustomPref.BLUEBIRD_RFTOGGLE);
        list.add(ScannerCustomPref.BLUEBIRD_RFINVSESSIONTARGET);
        list.add(ScannerCustomPref.BLUEBIRD_RFSESSION);
        return list;
    }

    @Override
    protected void applyCustomSetting(com.ixmenex.common.scanner.option.ScannerCustomPref custom) {
        if (this.mReader != null) {
            // Keyed by the option's name resource; each case writes to the reader only when the
            // current value differs, and an unknown option does nothing.
            switch (custom.getNameRes()) {
                case R.string.scanner_custom_option_bluebird_rfmode: {
                    int i = (int) custom.get();
                    if (this.mReader.RF_GetRFMode() != i) {
                        this.mReader.RF_SetRFMode(i);
                    }
                    break;
                }
                case R.string.scanner_custom_option_bluebird_region: {
                    int i = (int) custom.get();

                    // 현재 설정 값 비교
                    if (this.mReader.RF_GetRegion() != i) {
                        // 리전 값 셋팅
                        this.mReader.RF_SetRegion(i);
                    }

                    // 한국어 환경이 아니면 리전을 2로 고정
                    if (!Locale.getDefault().getLanguage().equals("ko") && i != 2) {
                        this.mReader.RF_SetRegion(2);
                        DefPref.BLUEBIRD_REGION.set(2);
                    }
                    break;
                }
                case R.string.scanner_custom_option_bluebird_rftoggle: {
                    int i = (int) custom.get();
                    if (this.mReader.RF_GetToggle() != i) {
                        this.mReader.RF_SetToggle(i);
                    }
                    break;
                }
                case R.string.scanner_custom_option_bluebird_rfinvsessiontarget: {
                    int i = (int) custom.get();
                    if (this.mReader.RF_GetInventorySessionTarget() != i) {
                        this.mReader.RF_SetInventorySessionTarget(i);
                    }
                    break;
                }
                case R.string.scanner_custom_option_bluebird_rfsession: {
                    int i = (int) custom.get();
                    if (this.mReader.RF_GetSession() != i) {
                        this.mReader.RF_SetSession(i);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void requestBatteryState() {
        // Reads the sled battery synchronously and passes it on; mReader is dereferenced without a
        // null check.
        ScannerHelper.onScannerBatteryChanged(
            this.mReader.SD_GetBatteryStatus()
        );
    }

    /*
     * OnScannerSettingListener.
     */
    @Override
    public String getBluebirdRFR900Serialnum() {
        if (this.mReader == null || this.mReader.SD_GetConnectState() != 1) {
            // Returns a fixed Korean "not connected" message instead of null when the reader is
            // missing or its state is not 1, so callers can display the value directly.
            return "리더기와 연결되지 않았습니다.";
        }
        else {
            return this.mReader.SD_GetSerialNumber();
        }
    }

    @Override
    public boolean useRemoveSearch() {
        // False when no listener is attached, for example after release.
        return this.mListener != null
            && this.mListener.useRemoveSearch();
    }

    /**
     * A single static receiver shared by all instances. On attach it stops discovery before asking
     * ScannerHelper to reconnect the last scanner; detach needs no action here because connection
     * loss arrives as SD event 51.
     */
    protected static final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (Bluebird.SLED_ATTACHED.equals(action))
            {
                ScannerHelper.stopDiscovery();
                ScannerHelper.requestConnectLastScanner();
            }
            else if (Bluebird.SLED_DETACHED.equals(action))
            {
                // Nothing to do on detach
            }
        }
    };

    public static BroadcastReceiver getDiscoveryReceiver()
    {
        return Bluebird.mDiscoveryReceiver;
    }

    /**
     * Scans the public int fields of SDConsts.RFResult by reflection and returns the name of the
     * first field whose value equals code. Example: an unmatched 999 gives "UNKNOWN (999)"; the
     * null Locale means the number is formatted without localization.
     */
    protected static String parseResultCode(int code)
    {
        try {
            for (Field field : SDConsts.RFResult.class.getFields()) {
                if (int.class.equals(field.getType()) && field.getInt(null) == code) {
                    return field.getName();
                }
            }
        }
        catch (Exception e) {
            Log.e(Bluebird.TAG, "parseResultCode exception", e);

            if (e instanceof NullPointerException) {
                Log.e(Bluebird.TAG, "parseCode NullPointerException", e);
            }
        }
        return String.format((Locale) null, "UNKNOWN (%d)", code);
    }

    protected static String parseResultCodeToTranslate(int code)
    {
        // Korean user-facing texts for a fixed set of SDK result codes; any other code keeps the
        // default text with the number in brackets.
        String msg = "알 수 없는 오류[" + code + "]";

        switch (code) {
            case -36:
                msg = "지원되지 않는 API입니다.";
                break;
            case -32:
                msg = "태그 접근시간이 초과 됐습니다.";
                break;
            case -14:
                msg = "충전상태 에러입니다.";
                break;
            case -12:
                msg = "배터리가 부족합니다.";
                break;
            case -1:
                msg = "리더기 기타 에러입니다.";
                break;
            case 4:
                msg = "이미 인코딩된 태그입니다.";
                break;
            case 9:
                msg = "재시도 횟수가 초과하여 실패 됐습니다.";
                break;
            case -17:
                msg = "중지되었습니다. 다시 시도하세요.";
                break;
            case -16:
                msg = "리더기 통신 에러입니다.";
                break;
            case -7:
                msg = "리더기 상태 혹은 조건 에러입니다.";
                break;
            case -6:
                msg = "리더기 모드 에러입니다.";
                break;
            case -5:
                msg = "리더기와 연결되어 있지 않습니다.";
                break;
            case -4:
                msg = "다른 명령어가 실행되고 있습니다.";
                break;
            case -3:
                msg = "Access PW 오류입니다.";
                break;
        }

        // Code 0 has no case in the switch and gets its success text here.
        if (code == 0) {
            msg = "성공 !";
        }

        return msg;
    }

    /**
     * General form of parseResultCode over any constants class. Example: a match gives
     * "ClassName.FIELD(code)"; no match gives "UNKNOWN (code)".
     */
    protected static String parseCode(int code, Class cls)
    {
        try {
            for (Field field : cls.getFields()) {
                if (int.class.equals(field.getType()) && field.getInt(null) == code) {
                    return field.getDeclaringClass().getSimpleName()
                        + "."
                        + field.getName()
                        + "("
                        + code
                        + ")";
                }
            }
        }
        catch (Exception e) {
            Log.e(Bluebird.TAG, "parseCode exception", e);

            if (e instanceof NullPointerException) {
                Log.e(Bluebird.TAG,  "parseCode NullPointerException", e);
            }
        }

        return String.format((Locale) null, "UNKNOWN (%d)", code);
    }

    protected String parseMessage(Message msg)
    {
        String code;

        switch (msg.what) {
            case 0:
                // 'What' 0, 1 and 2 are the RF, SD and BC message groups the handlers dispatch on,
                // so each maps to its own command and result constant classes.
                code = parseCode(msg.arg1, SDConsts.RFCmdMsg.class) + " : " + parseCode(msg.arg2, SDConsts.RFResult.class);
                break;
            case 1:
                code = parseCode(msg.arg1, SDConsts.SDCmdMsg.class) + " : " + parseCode(msg.arg2, SDConsts.SDResult.class);
                break;
            case 2:
                code = parseCode(msg.arg1, SDConsts.BCCmdMsg.class) + " : " + parseCode(msg.arg2, SDConsts.BCResult.class);
                break;
            default:
                code = String.format((Locale) null, "UNKNOWN what (%d)", msg.what);
        }
        return code;
    }

    /**
     * Returns the first run of eight digits as an Integer, which always fits. Example:
     * "ab12345678cd" gives 12345678; longer runs yield their first eight digits, and text without
     * eight consecutive digits returns null.
     */
    public static Integer parseFirmwareVersion(String version)
    {
        Matcher m = Pattern.compile("[0-9]{8}").matcher(version);
        if (m.find()) {
            return Integer.parseInt(m.group());
        }
        return null;
    }
}

/*
 * Receives barcodes that arrive as broadcasts with the scan-context action and passes them to the
 * listener. The constructor registers the receiver and reports a successful connection at once,
 * with no device handshake. Only disconnect unregisters the receiver, and release calls it only
 * when asked to. Power, settings and custom options return fixed values, and start and stop do
 * nothing.
 */
package com.ixmenex.common.scanner.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.scanner.option.Power;
import com.ixmenex.common.scanner.option.ScannerCustomPref;

import java.util.List;

public class Sdk_Shr200 extends AbstScanner {

    private static final String ACTION_SCANSERVICE_SCANCONTEXT = "com.android.scanservice.scancontext";
    private BroadcastReceiver mScanDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only broadcasts with the scan-context action are forwarded; the text comes from the
            // "Scan_context" extra and is passed on as is, even when the extra is missing and the
            // value is null.
            if (mListener != null && intent.getAction().equals(ACTION_SCANSERVICE_SCANCONTEXT)) {
                String code = intent.getStringExtra("Scan_context");
                mListener.onScannerBarcode(code);
            }
        }
    };

    public Sdk_Shr200(Context context, OnScannerListener listener, String bluetoothAddress) {
        super(context, listener, bluetoothAddress);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SCANSERVICE_SCANCONTEXT);
        context.registerReceiver(mScanDataReceiver, intentFilter);
        // Connection is reported as succeeded during construction, which matches isConnected
        // returning true whatever happens.
        listener.onScannerConnect(context,true);
    }

    @Override
    public void release(boolean isDisconnect) {
        // With isDisconnect false the receiver stays registered, so barcodes keep reaching the
        // listener after release.
        if (isDisconnect)
            disconnect();
    }


    @Override
    protected void applyCustomSetting(ScannerCustomPref preference) {

    }

    @Override
    protected List<ScannerCustomPref> getCustomSettings() {
        return null;
    }

    @Override
    public int getPowerValue(Power power) {
        return 0;
    }

    @Override
    public boolean setScannerSetting(AbstFormScannerOption scannerOption) {
        return false;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void disconnect() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException on
            // Android; this is caught and logged, so calling disconnect more than once does not
            // throw.
            mContext.unregisterReceiver(mScanDataReceiver);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "disconnect exception", e);
            if (e instanceof NullPointerException)
                Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
        }
    }
}

/*
 * Drives a barcode engine entirely through broadcast intents. Each request carries a sequence
 * number in EXTRA_INT_DATA3, and the engine's callback broadcasts echo that number, so replies are
 * matched to requests by it. The constructor registers mScanDataReceiver and then sends an open
 * request. When the open succeeds, the receiver keeps the returned handle and turns scan sound
 * off, and decoded-data broadcasts go to the listener as strings. disconnect closes with the
 * stored handle and unregisters, while the static useBarcodeSound runs its own open, set-sound,
 * close chain with a short-lived receiver.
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

public class Sdk_BluebirdBarcode extends AbstScanner {

	/**
	 * Sequence numbers are sent with each request and read back from each callback; the receivers
	 * switch on them to tell which request a reply answers.
	 */
	private static final int 									SEQ_BARCODE_OPEN = 100;
	private static final int 									SEQ_BARCODE_CLOSE = 200;
	private static final int 									SEQ_BARCODE_GET_STATUS = 300;
	private static final int 									SEQ_BARCODE_SET_TRIGGER_ON = 400;
	private static final int 									SEQ_BARCODE_SET_TRIGGER_OFF = 500;
	private static final int 									SEQ_BARCODE_SET_PARAMETER = 600;
	private static final int 									SEQ_BARCODE_GET_PARAMETER = 700;
	private static final String 								STATUS_TRIGGER_ON = "STATUS_TRIGGER_ON";
	private static final String 								STATUS_OPEN = "STATUS_OPEN";
	private static final String 								STATUS_CLOSE = "STATUS_CLOSE";
	/**
	 * Only the constructor assigns this, to STATUS_CLOSE.
	 */
	private String 												mCurrentStatus;
	/**
	 * Handle the engine returns in EXTRA_HANDLE; close and set-parameter requests must carry it.
	 * It stays 0 until a success callback arrives.
	 */
	private int 												mBarcodeHandle;

	/**
	 * Action names and extra keys of the broadcast protocol; requests use the plain actions, and
	 * replies arrive on the CALLBACK actions.
	 */
	public static class Constants {
		public static final String ACTION_BARCODE_OPEN						= "kr.co.bluebird.android.bbapi.action.BARCODE_OPEN";
		public static final String ACTION_BARCODE_CLOSE						= "kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE";
		public static final String ACTION_BARCODE_SET_TRIGGER				= "kr.co.bluebird.android.bbapi.action.BARCODE_SET_TRIGGER";
		public static final String ACTION_BARCODE_GET_STATUS				= "kr.co.bluebird.android.action.BARCODE_GET_STATUS";
		public static final String ACTION_BARCODE_CALLBACK_GET_STATUS		= "kr.co.bluebird.android.action.BARCODE_CALLBACK_GET_STATUS";
		public static final String ACTION_BARCODE_SET_PARAMETER				= "kr.co.bluebird.android.bbapi.action.BARCODE_SET_PARAMETER";
		public static final String ACTION_BARCODE_GET_PARAMETER				= "kr.co.bluebird.android.bbapi.action.BARCODE_GET_PARAMETER";

		public static final String ACTION_BARCODE_CALLBACK_DECODING_DATA	= "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA";
		public static final String ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS	= "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS";
		public static final String ACTION_BARCODE_CALLBACK_REQUEST_FAILED	= "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED";
		public static final String ACTION_BARCODE_CALLBACK_PARAMETER		= "kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_PARAMETER";

		public static final String EXTRA_HANDLE								= "EXTRA_HANDLE";
		public static final String EXTRA_INT_DATA2							= "EXTRA_INT_DATA2";
		public static final String EXTRA_INT_DATA3							= "EXTRA_INT_DATA3";

		public static final String EXTRA_STR_DATA1							= "EXTRA_STR_DATA1";
		public static final String EXTRA_BARCODE_DECODING_DATA				= "EXTRA_BARCODE_DECODING_DATA";

		public static final int BARCODE_CLOSE								= 0;
		public static final int BARCODE_OPEN								= 1;
		public static final int BARCODE_TRIGGER_ON							= 2;

		//	error code
		public static final int ERROR_FAILED = -1;	//	Request failed for unspecified reason.
		public static final int ERROR_NOT_SUPPORTED = -2;	//	Request not supported.
		public static final int ERROR_NO_RESPONSE = -4;	//	Target did not respond.
		public static final int ERROR_BATTERY_LOW = -5;	//	Battery level is too low.
		public static final int ERROR_BARCODE_DECODING_TIMEOUT = -6;	//	Decoding data not received in time.
	}

	public Sdk_BluebirdBarcode(Context context, OnScannerListener listener, String tag) {
		super(context, listener, tag);
		mCurrentStatus = STATUS_CLOSE;
		// The listener hears "connected" here, before the open request has even been sent or
		// answered.
		listener.onScannerConnect(context, true);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_DECODING_DATA);
		intentFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS);
		intentFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_REQUEST_FAILED);
		intentFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_PARAMETER);
		intentFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_GET_STATUS);

		// The receiver is registered before the open broadcast so the success reply carrying the
		// handle cannot arrive unheard.
		context.registerReceiver(mScanDataReceiver, intentFilter);
		context.sendBroadcast(getBarcodeOpenIntent());
	}

	/**
	 * Sets scan sound on or off without an instance, by chaining open, set parameter with the
	 * returned handle, then close. The anonymous receiver unregisters itself once the chain ends
	 * or the open fails.
	 */
	public static void useBarcodeSound(Context context, boolean bool) {
		BroadcastReceiver receiver = new BroadcastReceiver() {

			// Kept across onReceive calls because the close step runs in a later callback than the
			// open that delivered the handle.
			int mSeqHandle;

			@Override
			public void onReceive(final Context context, Intent intent) {
				final String action = intent.getAction();
				// A broadcast without a sequence number reads as 0, matches no case and is
				// ignored.
				int seqNumber = intent.getIntExtra(Constants.EXTRA_INT_DATA3, 0);

				if (action.equals(Constants.ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS)) {
					int handle = 0;
					switch (seqNumber) {
						case SEQ_BARCODE_OPEN :
							handle = mSeqHandle = intent.getIntExtra(Constants.EXTRA_HANDLE, 0);
							context.sendBroadcast(getSetSoundIntent(handle, bool));
							break;
						case SEQ_BARCODE_SET_PARAMETER :
							// Set-parameter succeeded: close the session with the remembered
							// handle, then drop this receiver to end the chain.
							context.sendBroadcast(getBarcodeCloseIntent(mSeqHandle));
							try {
								context.unregisterReceiver(this);

							} catch(Exception e) {
								// Only a NullPointerException is logged; any other exception from
								// unregistering is swallowed silently.
								if(e instanceof NullPointerException) {
									Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
								}
							}
							break;
					}
				} else if (action.equals(Constants.ACTION_BARCODE_CALLBACK_REQUEST_FAILED)) {
					// A failed set-parameter still leaves a handle open, so it is closed; a failed
					// open has no handle, so the receiver is only unregistered.
					if (seqNumber == SEQ_BARCODE_SET_PARAMETER) {
						context.sendBroadcast(getBarcodeCloseIntent(mSeqHandle));
					}
					// Failures of other sequences leave the receiver registered and waiting.
					if (seqNumber == SEQ_BARCODE_OPEN || seqNumber == SEQ_BARCODE_SET_PARAMETER) {
						try {
							context.unregisterReceiver(this);
						} catch(Exception e) {
							Log.e(getClass().getSimpleName(), "unregisterReceiver exception", e);
						}
					}
				} else if (action.equals(Constants.ACTION_BARCODE_CALLBACK_PARAMETER)) {
				} else if (action.equals(Constants.ACTION_BARCODE_CALLBACK_GET_STATUS)) {
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS);
		intentFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_REQUEST_FAILED);
		intentFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_PARAMETER);
		intentFilter.addAction(Constants.ACTION_BARCODE_CALLBACK_GET_STATUS);

		// Registered before the open is sent so the reply cannot be missed.
		context.registerReceiver(receiver, intentFilter);
		context.sendBroadcast(getBarcodeOpenIntent());
	}

	/**
	 * An open carries no handle; the engine supplies one in the success callback.
	 */
	private static Intent getBarcodeOpenIntent() {
		Intent intent = new Intent();
		intent.setAction(Constants.ACTION_BARCODE_OPEN);
		intent.putExtra(Constants.EXTRA_INT_DATA3, SEQ_BARCODE_OPEN);
		return intent;
	}

	private static Intent getBarcodeCloseIntent(int handle) {
		Intent intent = new Intent();
		intent.setAction(Constants.ACTION_BARCODE_CLOSE);
		intent.putExtra(Constants.EXTRA_HANDLE, handle);
		intent.putExtra(Constants.EXTRA_INT_DATA3, SEQ_BARCODE_CLOSE);
		return intent;
	}

	private static Intent getSetSoundIntent(int handle, boolean bool) {
		Intent intent = new Intent(Constants.ACTION_BARCODE_SET_PARAMETER);
		intent.putExtra(Constants.EXTRA_HANDLE, handle);
		//	parameter number of the scan sound
		intent.putExtra(Constants.EXTRA_INT_DATA2, 502);
		// The flag travels as a string: true becomes "1" and false becomes "0".
		intent.putExtra(Constants.EXTRA_STR_DATA1, bool ? "1" : "0");
		intent.putExtra(Constants.EXTRA_INT_DATA3, SEQ_BARCODE_SET_PARAMETER);
		return intent;
	}

	/**
	 * Receiver for the session the constructor opens; it stays registered until disconnect.
	 */
	private BroadcastReceiver mScanDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			int seqNumber = intent.getIntExtra(Constants.EXTRA_INT_DATA3, 0);

			if (action.equals(Constants.ACTION_BARCODE_CALLBACK_DECODING_DATA)) {
				// A missing extra gives null, and the scan is then dropped rather than reported.
				byte[] barcodeData = intent.getByteArrayExtra(Constants.EXTRA_BARCODE_DECODING_DATA);
				if (mListener != null && barcodeData != null) {
					// Bytes are turned into text with the platform default charset.
					mListener.onScannerBarcode(new String(barcodeData));
				}
			} else if (action.equals(Constants.ACTION_BARCODE_CALLBACK_REQUEST_SUCCESS)) {
				// The handle is read from every success callback, whichever request it answers; a
				// reply without the extra sets it to 0.
				mBarcodeHandle = intent.getIntExtra(Constants.EXTRA_HANDLE, 0);
				switch (seqNumber) {
					case SEQ_BARCODE_OPEN :
						// Right after opening, scan sound is switched off with the same parameter
						// request that useBarcodeSound sends.
						mContext.sendBroadcast(getSetSoundIntent(mBarcodeHandle, false));
						break;
				}
			} else if (action.equals(Constants.ACTION_BARCODE_CALLBACK_REQUEST_FAILED)) {
			} else if (action.equals(Constants.ACTION_BARCODE_CALLBACK_PARAMETER)) {
			} else if (action.equals(Constants.ACTION_BARCODE_CALLBACK_GET_STATUS)) {
			}
		}
	};

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void disconnect() {
		// Close is sent first, then the receiver is removed. If unregistering throws, for example
		// on a second call, the exception is logged and swallowed.
		try {
			mContext.sendBroadcast(getBarcodeCloseIntent(mBarcodeHandle));
			mContext.unregisterReceiver(mScanDataReceiver);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "disconnect exception", e);
			if(e instanceof NullPointerException) {
				Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
			}
		}
	}

	@Override
	public boolean setScannerSetting(AbstFormScannerOption frmScannerOption) {
		return false;
	}

	@Override
	public boolean isConnected() {
		// Reports connected regardless of whether the open request succeeded.
		return true;
	}

	@Override
	public int getPowerValue(Power power) {
		return 0;
	}

	@Override
	public void release(boolean relase) {
		// Only true disconnects; false leaves the session and the receiver in place.
		if (relase) {
			disconnect();
		}
	}

	@Override
	protected List<ScannerCustomPref> getCustomSettings() {
		return null;
	}

	@Override
	protected void applyCustomSetting(ScannerCustomPref scannerCustomPref) {
	}
}

/*
 * Connects to an RFID reader through a Reader object's SD_ and RF_ calls, with results arriving as
 * Handler messages on the main looper. init either copies volume, selection and firmware from an
 * already-connected main connector, or opens the reader itself and posts a synthetic connect
 * message. initHandler's handler hands each message first to commonHandleMessage, which handles
 * connection, battery and timeout events. Remaining tag reads are checked by code length, the
 * new-tag set and the filter before reaching the listener. start begins an inventory and may
 * schedule a delayed stop message, which stop and each accepted tag cancel.
 */
package com.ixmenex.common.scanner.connection;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivivik.module.Reader;
import com.mivivik.module.SDConsts;
import com.mivivik.module.SelectionCriterias;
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
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Sdk_DR900 extends Bluebird.RFID {

	public Sdk_DR900(Context context, OnScannerListener listener) {
		super(context, listener);
	}

	/**
	 * Builds one line per criterion, prefixed by its index as in "0]SelectAction : ...", and only
	 * logs it; the reader is not touched.
	 */
	private static void printCriteria(SelectionCriterias criterias) {
		StringBuilder sb = new StringBuilder();
		SelectionCriterias.Criteria criteria;

		for (int i = 0; i < criterias.getCriteria().size(); i++) {
			criteria = (SelectionCriterias.Criteria) criterias.getCriteria().get(i);

			sb.append('\n');
			sb.append(i);
			sb.append(']');
			sb.append("SelectAction : ").append(criteria.getSelectAction()).append(", ");
			sb.append("SelectMask : ").append(criteria.getSelectMask()).append(", ");
			sb.append("SelectMaskLengthBit : ").append(criteria.getSelectMaskLengthBit()).append(", ");
			sb.append("SelectMemType : ").append(criteria.getSelectMemType()).append(", ");
			sb.append("SelectStartPosByte : ").append(criteria.getSelectStartPosByte());
		}
		Log.d(Bluebird.class.getSimpleName(), "setSearch: " + sb.toString());
	}

	@Override
	public boolean setSearch(final String cd, final String name, final String serial) throws DefConst.MappingListNotFoundException
	{
		// Criteria come from the project's setting listener; null means nothing to search for, and
		// false is returned without touching the reader.
		SelectionCriterias criterias = (SelectionCriterias)ProjectManager.onScannerSettingListener().onScanerSearch(this, cd, name, serial);
		if(criterias != null) {
			printCriteria(criterias);
			return setSelectionCriterias(criterias);
		}
		return false;
	}

	/**
	 * Stops any running inventory before changing the selection, and requires connect state 1.
	 * isSelected records whether the reader returned 0, so later reads are routed to onScannerFind
	 * as search hits.
	 */
	private boolean setSelectionCriterias(final SelectionCriterias criterias) {
		if (mDR900Reader == null)
			return false;
		stop();

		//	1 : reader connected
		if(mDR900Reader.SD_GetConnectState() != 1) {
			return false;
		}

		return (isSelected = (mDR900Reader.RF_SetSelection(criterias) == 0));
	}

	@Override
	public void removeSearch() {
		if (mDR900Reader == null)
			return;
		// Cleared before the reader call so later reads go back to onScannerRfidcode.
		isSelected = false;
		mDR900Reader.RF_RemoveSelection();
	}

	@Override
	protected boolean sendCmd(Function.P0<Boolean> callback) {
		if (mDR900Reader == null)
			return false;
		stop(false);

		if(mDR900Reader.SD_GetConnectState() != 1) {
			return false;
		}

		return callback.apply();
	}

	@Override
	public boolean setScannerSetting(final AbstFormScannerOption frmScannerOption)
	{
		if (mDR900Reader == null)
			return false;

		// Read before stopping. The Power comes from the saved setting when it holds one for this
		// option, otherwise from the default setting.
		ScannerSetting setting = loadSetting();
		stop(false);

		if(mDR900Reader.SD_GetConnectState() != 1) {
			return false;
		}

		Power power = setting.containsPower(frmScannerOption) ? setting.getPower(frmScannerOption) : getDefaultSetting().getPower(frmScannerOption);
		mDR900Reader.RF_SetRadioPowerState(power.value(this));
		setVolume(setting.getVolume());
		return true;
	}

	@Override
	protected List<ScannerCustomPref> getCustomSettings() {
		List<ScannerCustomPref> list = new ArrayList<>();
		list.add(ScannerCustomPref.BLUEBIRD_REGION);
		list.add(ScannerCustomPref.BLUEBIRD_RFTOGGLE);
		list.add(ScannerCustomPref.BLUEBIRD_RFINVSESSIONTARGET);
		list.add(ScannerCustomPref.BLUEBIRD_RFSESSION);
		return list;
	}

	@Override
	protected String parseMessage(Message msg) {
		//	what : 0 = RF, 1 = SD, 2 = BC message
		switch (msg.what) {
			case 0:
				// Each pair renders as "command : result", with both names looked up in the
				// SDConsts classes that match msg.what.
				return parseCode(msg.arg1, SDConsts.RFCmdMsg.class) + " : " + parseCode(msg.arg2, SDConsts.RFResult.class);
			case 1:
				return parseCode(msg.arg1, SDConsts.SDCmdMsg.class) + " : " + parseCode(msg.arg2, SDConsts.SDResult.class);
			case 2:
				return parseCode(msg.arg1, SDConsts.BCCmdMsg.class) + " : " + parseCode(msg.arg2, SDConsts.BCResult.class);
			default:
				// A null Locale formats the number without localization.
				return String.format((Locale) null, "UNKNOWN what (%d)", msg.what);
		}
	}

	@Override
	protected boolean commonHandleMessage(Message msg) {
		// Returning true marks the message as consumed, and the handler then skips its tag
		// processing.
		if (msg.what == 1) {
			// Under what 1, arg1 43 passes arg2 to the battery update.
			if (msg.arg1 == 43) {
				ScannerHelper.onScannerBatteryChanged(msg.arg2);
				return true;
			} else if (msg.arg1 == 47) {
				// While the keyguard restricts input, connect events are consumed and nothing is
				// reported.
				if (keyguardManager.inKeyguardRestrictedInputMode())
					return true;
				// arg2 0 together with connect state 1 counts as connected. Any other state is
				// sent to the server, and both that case and a non-zero arg2 fall through to
				// reporting a failed connection.
				if (msg.arg2 == 0) {
					final int state = mDR900Reader.SD_GetConnectState();
					if (state == 1) {
						setMode();
						ScannerHelper.onScannerConnected(100, 0, 100);
						if (mListener != null) {
							mListener.onScannerConnect(mContext, true);
							mListener.onScannerMode(MODE.RFID);
						}
						return true;
					} else {
						DefCommon.readerConnectionInfoSendToServer(mContext, state);
						if (StringUtils.equalsAny(Build.MODEL, "EF400", "EF500")) {
							ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
						}
					}
				}
				if (mListener != null) {
					mListener.onScannerConnect(mContext, false);
				}
				return true;
			} else if (msg.arg1 == 51) {
				ScannerHelper.onScannerDisConnected();
				if (mListener != null) {
					mListener.onScannerLost();
				}
				DefCommon.readerConnectionInfoSendToServer(mContext, "SLED_UNKNOWN_DISCONNECTED");
				if (StringUtils.equalsAny(Build.MODEL, "DR900", "EF400")) {
					ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
				}
				ScannerHelper.Release(true);
				ScannerHelper.startDiscovery();
				return true;
			}
		} else if (msg.what == 0) {
			// What 0 with arg1 7 is consumed here with a success flag of arg2 == 0, so only arg1 5
			// reaches the handler's tag branch.
			if (msg.arg1 == 7) {
				ScannerHelper.isDlgListenTagRead(msg.arg2 == 0, parseResultCode(msg.arg2));
				return true;
			}
		} else if (msg.what == 1411776513) {
			//	delayed stop of an inventory started by start()
			stop();
			return true;
		}
		return false;
	}

	@Override
	public boolean init(Bluebird mainConnector) {
		// The handler must exist first because Reader.getReader is given it.
		initHandler();
		if (mainConnector != null) {
			// The main connector's inventory is stopped quietly before its state is copied.
			mainConnector.stop(false);
		}
		if (mainConnector != null && mainConnector.mDR900Reader != null && mainConnector.mDR900Reader.SD_GetConnectState() == 1) {
			mDR900Reader = Reader.getReader(mContext, connectivityHandler);
			setVolume(mainConnector.getVolume());
			isSelected = mainConnector.isSelected;
			mFirmwareVersion = mainConnector.mFirmwareVersion;
			mListener.onScannerMode(MODE.RFID);
			mListener.onInitialize();
		} else {
			mDR900Reader = Reader.getReader(mContext, connectivityHandler);
			// A failed open leaves the reader null, so isConnected returns false and most methods
			// return early.
			if (mDR900Reader.SD_Open() == true) {
				if (mDR900Reader.SD_GetConnectState() == 1) {
					mListener.onScannerConnect(mContext, true);
					mListener.onInitialize();
					// Posts what 1, arg1 47, arg2 0 so the connect path in commonHandleMessage
					// runs later on the main looper, as for a real reader event.
					connectivityHandler.sendMessage(connectivityHandler.obtainMessage(1, 47, 0));
				}
			} else {
				mDR900Reader = null;
			}
		}
		return isConnected();
	}

	@Override
	public void requestBatteryState() {
		// Only checks for a lost connection; no battery level is requested from the reader here.
		if (mDR900Reader != null && mDR900Reader.SD_GetConnectState() != 1) {
			ScannerHelper.onScannerDisConnected();
		}
	}

	@Override
	public boolean isConnected() {
		return mDR900Reader != null && mDR900Reader.SD_GetConnectState() == 1;
	}

	@Override
	public MODE getMode() {
		return MODE.RFID;
	}

	@Override
	protected void stop(boolean showMsg) {
		if(connectivityHandler != null) {
			// The pending timeout is removed first so it cannot fire after a manual stop.
			connectivityHandler.removeMessages(1411776513);
		}
		// onScannerStop fires only when the reader accepts the stop with 0 and showMsg is true.
		if (mDR900Reader != null && mDR900Reader.RF_StopInventory() == 0) {
			if (mListener != null && showMsg) {
				mListener.onScannerStop();
			}
		}
	}

	@Override
	public void disconnect() {
		if (mDR900Reader != null) {
			// Nulling the reader makes the handler ignore any messages still queued.
			mDR900Reader.SD_Close();
			mDR900Reader = null;
		}
	}

	@Override
	public void start() {
		// start is a Boolean field; TRUE means an inventory was already requested, so a repeat
		// call returns at once.
		if (Boolean.TRUE.equals(start)) {
			return;
		}
		start = Boolean.TRUE;
		if (mDR900Reader != null) {
			// isSelected decides whether the inventory uses the selection criteria set earlier.
			int result = mDR900Reader.RF_PerformInventory(false, isSelected, true);
			if (result == 0) {
				if (mListener != null) {
					mListener.onScannerStart();
				}
				if (!waitUntilReading) {
					// Without waitUntilReading, a run with no accepted tag for 5000 ms ends when
					// the delayed message reaches commonHandleMessage, which calls stop().
					connectivityHandler.sendMessageDelayed(connectivityHandler.obtainMessage(1411776513), 5000L);
				}
			} else if (result == -12 || result == -5) {
				UsToast.show(mContext, parseResultCode(result));
			}
		}
	}

	@Override
	protected void initHandler() {
		// Messages are handled on the main looper, so listener callbacks run on the UI thread.
		connectivityHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (mDR900Reader == null)
					return;
				if (commonHandleMessage(msg))
					return;
				if (msg.what == 0) {
					if ((msg.arg1 == 5 || msg.arg1 == 7) && msg.obj != null) {
						// The text before the first ';' is the tag code; only codes of 32 or 36
						// characters are processed.
						String[] parts = ((String) msg.obj).split("[;]");
						String rfidCode = parts[0];
						boolean changed = false;
						if (rfidCode != null && (rfidCode.length() == 32 || rfidCode.length() == 36)) {
							// Reads count only while a listener exists and start is TRUE.
							if (mListener != null && start) {
								// With onlyNewTag, the set both screens and records codes. A code
								// is added before mFilter runs, so a filtered-out code is also
								// never reconsidered.
								if (!onlyNewTag || !readTagSet.contains(rfidCode)) {
									if (onlyNewTag) {
										readTagSet.add(rfidCode);
									}
									if (mFilter == null || mFilter.doFilter(rfidCode)) {
										// Without a selection the read is an ordinary scan that
										// beeps if the dialog or the listener accepts it; with one
										// it is a search hit that plays the found sound.
										if (!isSelected) {
											if (ScannerHelper.listenDlg(MODE.RFID, rfidCode) || mListener.onScannerRfidcode(rfidCode)) {
												playSound(SoundHelper.Type.BEEP_RFID);
											}
										} else {
											if (mListener.onScannerFind(rfidCode)) {
												AbstScanner.playSound(SoundHelper.Type.TAG_FOUND, 1.0f);
											}
										}
										// Counted for every tag that passes the filter, whether or
										// not the listener accepted it.
										DefSetting.TOTAL_READ_TIMES++;
										changed = true;
									}
								}
							}
							// Each accepted tag cancels the timeout, and without continousReading
							// the first one ends the inventory.
							if (changed) {
								connectivityHandler.removeMessages(1411776513);
								if (!continousReading) {
									stop();
								}
							}
						}
					}
				}
			}
		};
	}

	@Override
	protected void setMode() {
	}

	@Override
	protected void applyCustomSetting(ScannerCustomPref scannerCustomPref) {
	}
}

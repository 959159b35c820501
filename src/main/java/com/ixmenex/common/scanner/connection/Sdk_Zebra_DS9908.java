/*
 * Drives a USB-attached scanner through the Zebra scanner-control SDK and turns its callbacks into
 * app events. The constructor does several things in order: it builds the SDKHandler, subscribes
 * to the events that preferences select, and registers this object as delegate. It then fills the
 * shared static scanner list and, when exactly one inactive SNAPI scanner is present, opens a
 * session on a background task. The SDK callbacks that are handled never act directly; each posts
 * a coded Message to mZebraDataHandler, which runs on the main looper, updates the static
 * isConnected flag and forwards barcodes, connects and losses. The option dialog and the attribute
 * readers talk to the scanner only through executeXMLCommand with XML argument strings.
 */
package com.ixmenex.common.scanner.connection;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.ixmenex.R;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.helper.ZebraBarcode;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.scanner.option.Power;
import com.ixmenex.common.scanner.option.ScannerCustomPref;
import com.ixmenex.common.scanner.option.ScannerSetting;
import com.ixmenex.common.scanner.option.Volume;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.webservice.UsRetrofit;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;
import com.zebra.scannercontrol.SDKHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class Sdk_Zebra_DS9908 extends AbstScanner implements IDcsSdkApiDelegate {
	protected String TAG = getClass().getSimpleName();
	private SDKHandler mZebraSdkHandler;
	/**
	 * USB SNAPI entries copied from mDCSScannerList; filled once in initializeZebraSDK and read by
	 * init to decide whether to connect automatically.
	 */
	private UsList<DCSScannerInfo> mActiveSNAPIScannerList = new UsList<>();
	/**
	 * Static, so every instance shares it; initializeDcsSdk clears it and refills it from both the
	 * available and the active lists, and case 31 of the handler searches it by scanner ID.
	 */
	public static UsList<DCSScannerInfo> mDCSScannerList = new UsList<>();

	@Override
	public boolean isConnected() {
		// Reports the static flag, which stays false until a session-established message reaches
		// the handler.
		return isConnected;
	}

	/**
	 * Scanner chosen for the session, set in connect's onPreExecute; release and
	 * requestBatteryState check it for null, but the dialog's background task and the attribute
	 * readers require it to be set before they run.
	 */
	DCSScannerInfo mScanner;
	Context mContext;

	/**
	 * Setup starts inside the constructor, so creating the object already shows a toast and may
	 * begin a background connection.
	 */
	public Sdk_Zebra_DS9908(Context context, OnScannerListener listener) {
		super(context, listener, "");
		mContext = context;
		initializeZebraSDK();
	}

	/**
	 * Order matters: the handler must exist before preferences are applied, initializeDcsSdk must
	 * fill mDCSScannerList before the SNAPI filter reads it, and init needs the filtered list.
	 */
	private void initializeZebraSDK() {
		if (mZebraSdkHandler == null) {
			mZebraSdkHandler = new SDKHandler(mContext);
		}
		UsToast.show(mContext, "USB케이블로 연결된 스캐너를 찾고 있습니다.");
		restoreZebraPreference();
		initializeDcsSdk();

		// Only USB SNAPI entries are kept; scanners found through the Bluetooth modes are left out
		// of automatic connection.
		for (DCSScannerInfo scanner : mDCSScannerList) {
			if (scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI) {
				mActiveSNAPIScannerList.add(scanner);
			}
		}
		init();
	}

	/**
	 * Builds a bitmask by OR-ing the value of each SDK event type whose preference is on, then
	 * subscribes with it; with every preference off the mask is 0. For example, with only the
	 * notification and barcode preferences on, the mask is APPEARANCE | DISAPPEARANCE | BARCODE.
	 */
	private void restoreZebraPreference() {
		int nNotifications = 0;
		if (DefPref.MOT_SETTING_NOTIFICATION_AVAILABLE.get()) {
			nNotifications |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value | DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value;
		}
		/* event for change in Session Status (connection/disconnection of scanner) */
		if (DefPref.MOT_SETTING_EVENT_ACTIVE.get()) {
			nNotifications |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value | DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value;
		}
		if (DefPref.MOT_SETTING_EVENT_BARCODE.get()) {
			nNotifications |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value;
		}
		if (DefPref.MOT_SETTING_EVENT_IMAGE.get()) {
			nNotifications |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_IMAGE.value;
		}
		if (DefPref.MOT_SETTING_EVENT_VIDEO.get()) {
			nNotifications |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_VIDEO.value;
		}
		if (DefPref.MOT_SETTING_EVENT_BINARY_DATA.get()) {
			nNotifications |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BINARY_DATA.value;
		}
		mZebraSdkHandler.dcssdkSubsribeForEvents(nNotifications);
	}

	private void initializeDcsSdk() {
		// The delegate is registered before detection is enabled so discovery and session
		// callbacks reach this object.
		mZebraSdkHandler.dcssdkSetDelegate(this);
		mZebraSdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
		mZebraSdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);
		mZebraSdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE);
		mZebraSdkHandler.dcssdkEnableAvailableScannersDetection(true);
		// Clearing first keeps entries from an earlier instance out of the shared static list.
		if (mDCSScannerList.size() != 0)
			mDCSScannerList.clear();
		mZebraSdkHandler.dcssdkGetAvailableScannersList(mDCSScannerList);
		mZebraSdkHandler.dcssdkGetActiveScannersList(mDCSScannerList);
		// Subscribes to barcode events here regardless of the barcode preference read in
		// restoreZebraPreference.
		mZebraSdkHandler.dcssdkSubsribeForEvents(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value);
	}

	/**
	 * With no SNAPI scanner a toast asks the user to check the cable; with exactly one that is not
	 * yet active a connection starts; with two or more, or one already active, nothing is done
	 * here.
	 */
	private void init() {
		if (mActiveSNAPIScannerList.size() == 0) {
			UsToast.show(mContext, "연결된 스캐가 없습니다.\n케이블을 확인해주세요.");
		} else if (mActiveSNAPIScannerList.size() == 1 && !mActiveSNAPIScannerList.get(0).isActive()) {
			connect(mActiveSNAPIScannerList.get(0));
		}
	}

	/**
	 * mScanner is set in onPreExecute, before the background step reads it. The background step
	 * opens a session and, if that succeeds, sends an attribute GET for 35010 as a check, so the
	 * result is true only when both calls succeed. A null result is ignored, false shows a failure
	 * toast, and true shows a toast and calls the listener's onInitialize.
	 */
	private void connect(final DCSScannerInfo scanner) {
		UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
			@Override
			protected void onPreExecute() {
				mScanner = scanner;
				UsToast.show(mContext, "스캐너와 연결중입니다. 잠시만 기다려주세요..");
			}

			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				Boolean result = false;
				if (mZebraSdkHandler != null) {
					DCSSDKDefs.DCSSDK_RESULT nResult = mZebraSdkHandler.dcssdkEstablishCommunicationSession(mScanner.getScannerID());
					if (nResult == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
						final String inXML = "<inArgs><scannerID>" + mScanner.getScannerID() + "</scannerID><cmdArgs><arg-xml><attrib_list>35010</attrib_list></arg-xml></cmdArgs></inArgs>";
						// outXML is null, so the reply is discarded and only the command's success
						// counts.
						result = executeXMLCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, inXML, null, mScanner.getScannerID());
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result != null) {
					if (result) {
						UsToast.show(mContext, "연결되었습니다.");
						mListener.onInitialize();
					} else {
						UsToast.show(mContext, "연결에 실패했습니다.");
					}
				}
			}
		});
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	/**
	 * Does nothing; within this class the session is closed only by release.
	 */
	@Override
	public void disconnect() {
	}

	/**
	 * Closes the session if a scanner was chosen, detaches the delegate so later SDK callbacks
	 * stop reaching this object, then drops handler messages that are still pending.
	 */
	@Override
	public void release(boolean disconnect) {
		if (mZebraSdkHandler != null) {
			if (mScanner != null) {
				mZebraSdkHandler.dcssdkTerminateCommunicationSession(mScanner.getScannerID());
			}
			mZebraSdkHandler.dcssdkSetDelegate(null);
		}
		mZebraDataHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Queries no battery level; it reports a disconnect to ScannerHelper when the chosen scanner
	 * is inactive or the static flag is false, and does nothing when no scanner was chosen.
	 */
	@Override
	public void requestBatteryState() {
		if (mScanner != null && (!mScanner.isActive() || !isConnected)) {
			ScannerHelper.onScannerDisConnected();
		}
	}

	/**
	 * Returns true only when the SDK reports DCSSDK_RESULT_SUCCESS, and false when the SDK handler
	 * is null. A null outXML is replaced by a local buffer, so callers that pass null never see
	 * the reply.
	 */
	final boolean executeXMLCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int nScannerID) {
		if (mZebraSdkHandler != null) {
			if (outXML == null)
				outXML = new StringBuilder();
			if (mZebraSdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(opCode, inXML, outXML, nScannerID) == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens only when a scanner is chosen and connected. Checkboxes start from preferences, and
	 * the slider spans the Volume ordinals between Volume.min and Volume.max for this scanner.
	 * Each underlined link opens a sheet of codes to scan. The positive button sends the aim, scan
	 * and volume commands in the background. Preferences and the saved setting change only when
	 * all three succeed, although earlier commands may already have taken effect on the device.
	 */
	@Override
	public void showScannerOption(AbstMain main, MenuType menuType) {
		if (mScanner != null && isConnected) {
			stop();
			ScannerSetting setting = loadSetting();
			View optionView = View.inflate(mContext, R.layout.dlg_scanner_option_for_zebra, null);
			CheckBox chkBarcodeAim = optionView.findViewById(R.id.chk_barcode_aim);
			chkBarcodeAim.setChecked(DefPref.ZEBRA_BARCODE_AIM_ENABLE.get());

			CheckBox chkBarcodeScanDisable = optionView.findViewById(R.id.chk_barcode_scan_disable);
			chkBarcodeScanDisable.setChecked(DefPref.ZEBRA_BARCODE_SCAN_ENABLE.get());

			Slider sliderVolume = optionView.findViewById(R.id.sliderVolume);
			Volume volume = setting.getVolume();
			sliderVolume.setValueFrom(Volume.min(this).ordinal());
			sliderVolume.setValueTo(Volume.max(this).ordinal());
			sliderVolume.setValue(volume.ordinal());
			sliderVolume.setStepSize(1f);
			// The float slider value is mapped back to a Volume constant by ordinal, so the slider
			// range must stay inside Volume.values().
			sliderVolume.setLabelFormatter(value -> mContext.getResources().getString(Volume.values()[(int) value].getTitleRes()));

			TextView tvShowCountryType = optionView.findViewById(R.id.tv_show_country_type);
			// OR-ing keeps the existing paint flags and adds only the underline.
			tvShowCountryType.setPaintFlags(tvShowCountryType.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvShowCountryType.setOnClickListener(v -> UsDlgSimple.build(mContext).setView(View.inflate(mContext, R.layout.dlg_scanner_country_type, null)).setTitle("리더기 하단 빨간색 LED 점등 시 스캔해주세요.").removeNegativeButton().show());

			TextView tvShowToneTypes = optionView.findViewById(R.id.tv_show_tone_types);
			tvShowToneTypes.setPaintFlags(tvShowToneTypes.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvShowToneTypes.setOnClickListener(v -> UsDlgSimple.build(mContext).setView(View.inflate(mContext, R.layout.dlg_scanner_rfid_tone_types, null)).setTitle("원하시는 톤 타입을 스캔해주세요.").removeNegativeButton().show());

			TextView tvShowHandsFreeTypes = optionView.findViewById(R.id.tv_show_hands_free_types);
			tvShowHandsFreeTypes.setPaintFlags(tvShowHandsFreeTypes.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvShowHandsFreeTypes.setOnClickListener(v -> UsDlgSimple.build(mContext).setView(View.inflate(mContext, R.layout.dlg_scanner_hands_free_power_types, null)).setTitle("건을 누르지 않고 리딩될 파워를 스캔합니다.").removeNegativeButton().show());

			TextView tvShowHandsHeldTypes = optionView.findViewById(R.id.tv_show_hands_held_types);
			tvShowHandsHeldTypes.setPaintFlags(tvShowHandsHeldTypes.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvShowHandsHeldTypes.setOnClickListener(v -> UsDlgSimple.build(mContext).setView(View.inflate(mContext, R.layout.dlg_scanner_hands_held_power_types, null)).setTitle("건을 눌렀을 때 리딩될 파워를 스캔합니다.").removeNegativeButton().show());

			TextView tvShowAutoModeTypes = optionView.findViewById(R.id.tv_show_auto_mode_types);
			tvShowAutoModeTypes.setPaintFlags(tvShowAutoModeTypes.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvShowAutoModeTypes.setOnClickListener(v -> UsDlgSimple.build(mContext).setView(View.inflate(mContext, R.layout.dlg_scanner_automatic_mode_types, null)).setTitle("스캔/리딩 모드를 스캔합니다.").removeNegativeButton().show());

			UsDlgSimple.build(mContext, (AbstListenDialog.OnListenDialogListener) () ->
					UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
						@Override
						protected void onPreExecute() {
							UsToast.show(mContext, "설정값 적용 중입니다. 잠시만 기다려주세요..");
						}

						@Override
						public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
							String inXML = "<inArgs><scannerID>" + mScanner.getScannerID() + "</scannerID></inArgs>";
							// inXML carries only the scanner ID; the on or off state is chosen by
							// the opcode, not by an argument.
							boolean bAim = executeXMLCommand(chkBarcodeAim.isChecked() ? DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_AIM_ON : DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_AIM_OFF, inXML, null, mScanner.getScannerID());
							boolean bScanDisable = executeXMLCommand(chkBarcodeScanDisable.isChecked() ? DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_SCAN_ENABLE : DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_SCAN_DISABLE, inXML, null, mScanner.getScannerID());
							// Writes the slider's volume to attribute 140, the same attribute
							// getBarcodeVolume reads: 0 for HIGH, 1 for MIDDLE and 2 for the rest.
							int level = Math.min(2, Volume.HIGH.ordinal() - (int) sliderVolume.getValue());
							// Math.min caps level at 2, so every slider position two or more steps
							// below HIGH writes 2.
							String volume1 = "<inArgs><scannerID>" + mScanner.getScannerID() + "</scannerID><cmdArgs><arg-xml><attrib_list><attribute><id>140</id><datatype>B</datatype><value>" + level + "</value></attribute></attrib_list></arg-xml></cmdArgs></inArgs>";
							StringBuilder outXML = new StringBuilder();
							boolean volume = executeXMLCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET, volume1, outXML, mScanner.getScannerID());
							// All three commands have already been sent by this point, so each
							// runs even if an earlier one failed.
							return bAim && bScanDisable && volume;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (result != null) {
								if (result) {
									DefPref.ZEBRA_BARCODE_AIM_ENABLE.set(chkBarcodeAim.isChecked());
									DefPref.ZEBRA_BARCODE_SCAN_ENABLE.set(chkBarcodeScanDisable.isChecked());
									// Stores the slider position as a Volume by ordinal, the same
									// mapping the label formatter uses.
									setting.setVolume(Volume.values()[(int) sliderVolume.getValue()]);
									saveSetting(setting);
									UsToast.show(mContext, "설정되었습니다.");
								}
							}
						}
					}))
					.setView(optionView).
							setNegativeButton().setTitle(R.string.submenu_title_shp_scanner_option_zebra).setUnRegistAutoCloseDialog(true).show();
		}
	}

	/**
	 * Reads attribute 140 and maps the device level onto the scale the dialog writes from: device
	 * 0 returns 2, 1 returns 1, anything else returns 0. Each closing value tag parses the most
	 * recent text, so if there are several value elements the last one wins. A failed parse,
	 * non-numeric text or an empty reply is swallowed and leaves soundpower at 0, which returns 2.
	 * The command's own result is not checked.
	 */
	private int getBarcodeVolume() {
		String inXml1 = "<inArgs><scannerID>" + mScanner.getScannerID() + "</scannerID><cmdArgs><arg-xml><attrib_list>140</attrib_list></arg-xml></cmdArgs></inArgs>";
		StringBuilder outXml1 = new StringBuilder();
		executeXMLCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, inXml1, outXml1, mScanner.getScannerID());
		int soundpower = 0;
		try {
			XmlPullParser loParser = Xml.newPullParser();
			loParser.setInput(new StringReader(outXml1.toString()));
			int eventType = loParser.getEventType();
			String value = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = loParser.getName();
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						break;
					case XmlPullParser.TEXT:
						value = loParser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (name.equals("value")) {
							soundpower = Integer.parseInt(value != null ? value.trim() : "0");
						}
						break;
				}
				eventType = loParser.next();
			}
		} catch (Exception ex) {
		}
		if (soundpower == 0) {
			return 2;
		} else if (soundpower == 1) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Same parsing as getBarcodeVolume but for attribute 35010, returning the parsed number
	 * directly; 0, which includes a failed parse or an empty reply, becomes 8.
	 */
	private int getRFIDPower() {
		String inXml1 = "<inArgs><scannerID>" + mScanner.getScannerID() + "</scannerID><cmdArgs><arg-xml><attrib_list>35010</attrib_list></arg-xml></cmdArgs></inArgs>";
		StringBuilder outXml1 = new StringBuilder();
		executeXMLCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, inXml1, outXml1, mScanner.getScannerID());
		int soundpower = 0;
		try {
			XmlPullParser loParser = Xml.newPullParser();
			loParser.setInput(new StringReader(outXml1.toString()));
			int eventType = loParser.getEventType();
			String value = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = loParser.getName();
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						break;
					case XmlPullParser.TEXT:
						value = loParser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (name.equals("value")) {
							soundpower = Integer.parseInt(value != null ? value.trim() : "0");
						}
						break;
				}
				eventType = loParser.next();
			}
		} catch (Exception ex) {
		}
		if (soundpower == 0) {
			return 8;
		} else {
			return soundpower;
		}
	}

	@Override
	public boolean setScannerSetting(AbstFormScannerOption option) {
		// Always reports false for the generic option form; this scanner's options are changed in
		// showScannerOption.
		return false;
	}

	@Override
	public int getPowerValue(Power power) {
		return 0;
	}

	@Override
	public String getBluebirdRFR900Serialnum() {
		// Returns the hardware serial of the chosen scanner while it is active, otherwise the base
		// class's value.
		if (mScanner != null && mScanner.isActive()) {
			return mScanner.getScannerHWSerialNumber();
		}
		return super.getBluebirdRFR900Serialnum();
	}

	@Override
	protected List<ScannerCustomPref> getCustomSettings() {
		// Returns null, not an empty list.
		return null;
	}

	@Override
	protected void applyCustomSetting(ScannerCustomPref setting) {
	}

	/**
	 * Static, so it is shared by every instance and outlives any single one; written by handler
	 * cases 31 and 34, read by isConnected and requestBatteryState.
	 */
	private static boolean isConnected;
	// message codes: 30 barcode received, 31 session established/terminated, 33 scanner appeared, 34 scanner disappeared
	protected Handler mZebraDataHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Removes every CR and LF and the surrounding whitespace from the bytes, decoded
				// with the platform default charset, and drops blank results. RFID Raw data goes
				// to an open dialog first, then to the listener, and the RFID beep plays if either
				// accepts it. Other types reach the listener only when no dialog consumed them.
				case 30:
					ZebraBarcode decodeData = (ZebraBarcode) msg.obj;
					String barcodeData = new String(decodeData.getBarcodeData()).replaceAll("(\\r\\n|\\r|\\n|\\n\\r)", "").trim();
					String barcodeType = ZebraBarcode.Types.getBarcodeType(decodeData.getBarcodeType());
					if (!StringUtils.isBlank(barcodeData)) {
						if (mListener != null) {
							if (barcodeType.equals("RFID Raw")) {
								if (ScannerHelper.listenDlg(MODE.RFID, barcodeData) || mListener.onScannerRfidcode(barcodeData)) {
									playSound(SoundHelper.Type.BEEP_RFID);
								}
							} else {
								if (!ScannerHelper.listenDlg(MODE.BARCODE, barcodeData)) {
									mListener.onScannerBarcode(barcodeData);
								}
							}
						}
					}
					break;
				// Session establishment posts a DCSScannerInfo, so casting msg.obj to int throws
				// ClassCastException and the catch takes that object; termination posts an Integer
				// ID.
				case 31:
					DCSScannerInfo activeScanner = null;
					try {
						mDCSScannerList.find(t -> t.getScannerID() == (int) msg.obj);
					} catch (ClassCastException e) {
						activeScanner = (DCSScannerInfo) msg.obj;
					}

					// Only a non-null, active scanner counts as connected; otherwise a code 34
					// message is posted, with -99 standing in for the ID when no scanner object is
					// at hand.
					isConnected = activeScanner != null && activeScanner.isActive();
					if (!isConnected) {
						Sdk_Zebra_DS9908.this.dcssdkEventScannerDisappeared(activeScanner != null ? activeScanner.getScannerID() : -99);
					} else {
						ScannerHelper.onScannerConnected(100, 0, 100);
						ScannerHelper.playSound(SoundHelper.Type.READING);
					}
					break;
				// Clears the flag after notifying ScannerHelper and the listener, so isConnected
				// is already false when the next message is handled.
				case 34:
					ScannerHelper.onScannerDisConnected();
					if (mListener != null) {
						mListener.onScannerLost();
					}
					isConnected = false;
					ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
					break;
			}
		}
	};

	@Override
	public void dcssdkEventScannerAppeared(DCSScannerInfo scanner) {
		mZebraDataHandler.obtainMessage(33, scanner).sendToTarget();
	}

	@Override
	public void dcssdkEventScannerDisappeared(int scannerId) {
		// Called by the SDK and also by case 31; the int ID is boxed into msg.obj.
		mZebraDataHandler.obtainMessage(34, scannerId).sendToTarget();
	}

	@Override
	public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo scanner) {
		mZebraDataHandler.obtainMessage(31, scanner).sendToTarget();
	}

	@Override
	public void dcssdkEventCommunicationSessionTerminated(int scannerId) {
		// Shares code 31 with establishment; the handler tells the two apart by the type of
		// msg.obj.
		mZebraDataHandler.obtainMessage(31, scannerId).sendToTarget();
	}

	@Override
	public void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID) {
		// Packs the bytes, type and source ID into one ZebraBarcode so the main-thread handler
		// receives them as a single object.
		mZebraDataHandler.obtainMessage(30, new ZebraBarcode(barcodeData, barcodeType, fromScannerID)).sendToTarget();
	}

	/**
	 * Image, video, binary, firmware and auxiliary-scanner callbacks are accepted from the SDK but
	 * do nothing.
	 */
	@Override
	public void dcssdkEventImage(byte[] imageData, int imageDataLength) {
	}

	@Override
	public void dcssdkEventVideo(byte[] videoData, int videoDataLength) {
	}

	@Override
	public void dcssdkEventBinaryData(byte[] binaryData, int binaryDataLength) {
	}

	@Override
	public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent) {
	}

	@Override
	public void dcssdkEventAuxScannerAppeared(DCSScannerInfo dcsScannerInfo, DCSScannerInfo dcsScannerInfo1) {
	}
}

/*
 * Drives a Zebra handheld RFID reader through the RFID API3 SDK, and takes barcode scans from
 * DataWedge broadcasts, passing every result to an OnScannerListener. The constructor builds the
 * shared Readers object and then connects to an available reader in the background. On success,
 * updateReaderConnection turns on SDK events, registers an EventsHandler, caches the antenna 1 and
 * regulatory config, and starts a 60-second battery poll. A scan starts from start() or from the
 * hardware trigger. It runs a filtered inventory when prefilters are set (isSelected) or a TID
 * read access when they are not, and EventsHandler trims, deduplicates and forwards each tag on
 * the UI thread. Custom settings change the cached config objects and set hasChanged, so that
 * saveSetting later writes them to the reader.
 */
package com.ixmenex.common.scanner.connection;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgSimple;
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
import com.ixmenex.common.scanner.option.ZebraSettings;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;
import com.zebra.rfid.api3.ACCESS_OPERATION_CODE;
import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE;
import com.zebra.rfid.api3.Events;
import com.zebra.rfid.api3.FILTER_ACTION;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.MEMORY_BANK;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.PreFilters.PreFilter;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.RFIDResults;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RegulatoryConfig;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.STATE_AWARE_ACTION;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.TARGET;
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one reader connection per instance, but the Readers object and the three cached config
 * objects are static, so every instance shares them. disconnect and Dispose clear that shared
 * state for all instances.
 */
public class Zebra extends AbstScanner implements RfidInteractable, Readers.RFIDReaderEventHandler {

  private static final String TAG = Zebra.class.getSimpleName();

  /**
   * Set in connectReader and cleared in disconnect; most methods check it for null before making
   * SDK calls.
   */
  protected RFIDReader mReader;
  protected ReaderDevice mReaderDevice;
  /**
   * Created only when null in initReader and set back to null in Dispose, so the next initReader
   * builds a fresh one.
   */
  protected static Readers mReaders;

  /**
   * Each task object runs only once. After execute the field is set to null so that a new task is
   * built on the next start, and it stays null when there is no context.
   */
  private UsAsync ASYNC_INVT_START_TASK;
  private UsAsync ASYNC_INVT_STOP_TASK;

  /**
   * Read from antenna 1 in updateReaderConnection and null until then. They are edited locally by
   * applyCustomSetting, setScannerSetting and setPreFilters, then written back to the reader.
   */
  protected static Antennas.AntennaRfConfig mAntennaRfConfig;
  protected static Antennas.SingulationControl mSingulationControl;
  protected static RegulatoryConfig mRegulatoryConfig;
  /**
   * At most one listener is registered, because updateReaderConnection removes the old one before
   * adding a new one.
   */
  private EventsHandler mRfidEventsHandler;
  /**
   * The last BATTERY_EVENT data. While it is null, the battery level is reported as -1 when the
   * connection comes up.
   */
  private Events.BatteryData mBatteryData;
  private ScheduledExecutorService mScheduler;
  private ScheduledFuture<?> mTaskHandle;

  /**
   * True while a scan runs from this side. It stops start and stop from running twice, and
   * EventsHandler forwards tags only while it is true.
   */
  private boolean start;
  /**
   * Set when a custom setting differs from the cached config. It is cleared only after
   * saveSetting's background write succeeds, so a failed write is tried again at the next save or
   * connect.
   */
  private boolean hasChanged = false;

  /**
   * True after setPreFilters succeeds and false after removeSearch. It decides between
   * Inventory.perform and a TID read access, and between the find callback and the plain tag
   * callbacks.
   */
  private boolean isSelected;
  /**
   * Set to RFID on connect and flipped by onModeChange. A trigger press runs the RFID inventory
   * only in RFID mode.
   */
  private MODE mCurrentMode;

  public KeyguardManager keyguardManager;

  /**
   * initReader runs before the receiver is registered, but its connection work is asynchronous, so
   * the reader is not yet connected when the constructor returns.
   */
  public Zebra(Context context, OnScannerListener listener) {
    super(context, listener, "");
    keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    initReader();
    // regist
    IntentFilter filter = new IntentFilter();
    // These actions and categories must match the intent plugin settings and the SEND_RESULT reply
    // in createDWProfile. If one side changes, the other must change too, or scans and replies
    // stop arriving.
    filter.addAction("com.symbol.datawedge.api.RESULT_ACTION");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addAction("com.symbol.dwsingleusertokens.single");
    filter.addCategory("zebra.intent.dwsingleusertokens.SINGLE");
    context.registerReceiver(mScanDataReceiver, filter);
  }

  /**
   * 디바이스 감지
   *
   * @param device device
   */
  @Override
  public void RFIDReaderAppeared(ReaderDevice device) {
    // While the keyguard restricts input, a reader that reappears is ignored. Otherwise
    // ScannerHelper is asked to reconnect the last scanner.
    if (keyguardManager.inKeyguardRestrictedInputMode()) return;
    ScannerHelper.requestConnectLastScanner();
  }

  /**
   * 디바이스 제거
   *
   * @param device device
   */
  @Override
  public void RFIDReaderDisappeared(ReaderDevice device) {
    // Marks the scanner as disconnected before telling the listener, then reports to the server,
    // plays a sound and releases this scanner with a full disconnect.
    ScannerHelper.onScannerDisConnected();
    if (mListener != null) mListener.onScannerLost();
    DefCommon.readerConnectionInfoSendToServer(mContext, "ZEBRA_DISCONNECTED");
    ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
    ScannerHelper.Release(true);
  }


  @Override
  public Power getPowerMin() {
    return Power.VALUE_10;
  }

  @Override
  public Power getPowerMax() {
    return Power.VALUE_300;
  }

  @Override
  public int getPowerValue(Power power) {
    // The power index is the enum position plus one, so the first Power constant gives 1 and the
    // third gives 3.
    return power.ordinal() + 1;
  }

  @Override
  protected List<ScannerCustomPref> getCustomSettings() {
    // Lists the four Zebra options in display order. applyCustomSetting matches each of them by
    // its name resource.
    List<ScannerCustomPref> customSettings = new ArrayList<>();
    customSettings.add(ScannerCustomPref.ZEBRA_REGION);
    customSettings.add(ScannerCustomPref.ZEBRA_RFSESSION);
    customSettings.add(ScannerCustomPref.ZEBRA_INVT_STATE);
    customSettings.add(ScannerCustomPref.ZEBRA_SL_FLAG);
    return customSettings;
  }

  @Override
  protected void applyCustomSetting(ScannerCustomPref pref) {
    // Works only after a reader and its cached config exist. Each case compares the stored
    // preference with the current value and changes the cached object only when they differ.
    // Nothing reaches the reader here, because saveSetting does that later.
    if (mReader != null) {
      switch (pref.getNameRes()) {
        // Inventory State
        case R.string.scanner_custom_option_zebra_inventory_state:
          if (mSingulationControl != null) {
            // The preference value must be an Integer; any other type throws ClassCastException at
            // this cast.
            final int val = (Integer) pref.get();
            if (mSingulationControl.Action.getInventoryState().getValue() != val) {
              mSingulationControl.Action.setInventoryState(INVENTORY_STATE.GetInventoryState(val));
              hasChanged = true;
            }
          }
          break;
        // Regulatory Region
        case R.string.scanner_custom_option_zebra_region:
          if (mRegulatoryConfig != null) {
            // Turns the stored region index into a region name and compares it null-safely with
            // the current region, so an unchanged region leaves hasChanged alone.
            final String region = ZebraSettings.RegionIndex.getName((Integer) pref.get());
            if (!StringUtils.equals(region, mRegulatoryConfig.getRegion())) {
              mRegulatoryConfig.setRegion(region);
              hasChanged = true;
            }
          }
          break;
        // Session
        case R.string.scanner_custom_option_zebra_session:
          if (mSingulationControl != null) {
            final int val = (Integer) pref.get();
            if (mSingulationControl.getSession().getValue() != val) {
              mSingulationControl.setSession(SESSION.GetSession(val));
              hasChanged = true;
            }
          }
          break;
        // SL Flag
        case R.string.scanner_custom_option_zebra_sl_flag:
          if (mSingulationControl != null) {
            final int val = (Integer) pref.get();
            if (mSingulationControl.Action.getSLFlag().getValue() != val) {
              mSingulationControl.Action.setSLFlag(SL_FLAG.GetSLFlag(val));
              hasChanged = true;
            }
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean setScannerSetting(AbstFormScannerOption option) {
    // 연결상태 체크
    if (mReader != null && mReader.isConnected()) {
      String errorMessage = null;
      ScannerSetting setting = loadSetting();
      stop();
      // The saved setting wins. If it has no power for this option, the default setting's power is
      // used instead.
      Power power = setting.containsPower(option) ? setting.getPower(option) : getDefaultSetting().getPower(option);
      mAntennaRfConfig.setTransmitPowerIndex(power.value(this));
      try {
        mReader.Config.Antennas.setAntennaRfConfig(1, mAntennaRfConfig);
      } catch (InvalidUsageException e) {
        errorMessage = e.getVendorMessage();
      } catch (OperationFailureException e) {
        errorMessage = e.getVendorMessage();
      }
      // 에러메시지가 있을 경우 다이얼로그 띄움
      if (!StringUtils.isBlank(errorMessage)) {
        UsDlgSimple.build(mContext).removeNegativeButton().setTitle("Notify").setMsg(errorMessage).show();
        return false;
      }
      setVolume(setting.getVolume());
      return true;
    }
    return false;
  }

  @Override
  protected void saveSetting(ScannerSetting setting) {
    // The base class stores the setting first, then the pending reader config is pushed in the
    // background.
    super.saveSetting(setting);
    saveSetting();
  }

  private void saveSetting() {
    // Write Excute Option
    UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {
      @Override
      public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        if (mReader != null && mSingulationControl != null) {
          try {
            if(hasChanged) {
              mReader.Config.Antennas.setSingulationControl(1, mSingulationControl);
              mReader.Config.saveConfig();
            }
          } catch (InvalidUsageException | OperationFailureException e) {
            return false;
          }
        }
        return true;
      }

      @Override
      protected void onPostExecute(Boolean isSuccess) {
        // doInBackground returns false when the SDK call threw, so the flag is kept for the next save.
        if(isSuccess != null && isSuccess) hasChanged = false;
      }
    });
  }

  @Override
  public void release(boolean shouldDisconnect) {
    // Clears the base state and stops the battery timer. The listener is set to null, so later SDK
    // callbacks skip their listener calls. The reader is disconnected only on request.
    clear();
    stopTimer();
    mListener = null;
    mBatteryData = null;
    if (shouldDisconnect) disconnect();
  }

  @Override
  public void Dispose() {
    // 리더기 Dispose
    if (mReaders != null) {
      // Detaches only when the DefSetting flag shows an attach, which keeps one attach across all
      // instances. It then disposes the shared Readers object and sets it to null so initReader
      // rebuilds it. Any exception is only logged.
      try {
        // 사용종료 시 리더기 DeAttach
        if(DefSetting.IS_ZEBRA_ATTACHED) {
          Readers.deattach(this);
          DefSetting.IS_ZEBRA_ATTACHED = false;
        }
        mReaders.Dispose();
        mReaders = null;
      } catch (Exception e) {
        Log.e(getClass().getSimpleName(), "zebra Dispose exception", e);
        if(e instanceof NullPointerException) {
          Log.e(getClass().getSimpleName(), "parseCode NullPointerException", e);
        }
      }
    }
  }

  @Override
  public boolean isConnected() {
    return mReader != null && mReader.isConnected();
  }

  // 스캔 시작
  @Override
  public void start() {
    // Does nothing when already started or without a reader. The listener hears onScannerStart
    // before the background task starts the read, and the task field is cleared because each task
    // object runs only once.
    if(start) return;
    if (mReader != null) {
      if (ASYNC_INVT_START_TASK == null) initInventoryStartAsyncTask();
      if (ASYNC_INVT_START_TASK != null) {
        if(mListener != null) mListener.onScannerStart();
        start = true;
        ASYNC_INVT_START_TASK.execute();
        ASYNC_INVT_START_TASK = null;
      }
    }
  }

  // 스캔 중지
  @Override
  public void stop() {
    // The flag is cleared before the SDK call, so a second stop, such as the one from
    // INVENTORY_STOP_EVENT after a trigger release, does nothing. SDK errors are swallowed, and
    // then onScannerStop is not called.
    if(!start) return;
    start = false;
    if (mReader != null) {
      try {
        if (isSelected) mReader.Actions.Inventory.stop();
        else mReader.Actions.TagAccess.stopAccess();
        if (mListener != null) mListener.onScannerStop();
      } catch (InvalidUsageException | OperationFailureException e) {
      }
    }
  }

  @Override
  public void disconnect() {
    // regist
    try {
      // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
      // for example on a second disconnect, so that case is ignored.
      mContext.unregisterReceiver(mScanDataReceiver);
    } catch (IllegalArgumentException ignored) {
    }
    if (mReader != null) {
      try {
        // The listener is removed before disconnecting, and the static config caches are cleared
        // so the next connection reloads them. On an SDK error only mReader is cleared.
        if (mRfidEventsHandler != null) {
          mReader.Events.removeEventsListener(mRfidEventsHandler);
          mRfidEventsHandler = null;
        }
        mReader.disconnect();
        mReader = null;
        mSingulationControl = null;
        mAntennaRfConfig = null;
        mRegulatoryConfig = null;
        ASYNC_INVT_START_TASK = null;
        ASYNC_INVT_STOP_TASK = null;
      } catch (InvalidUsageException | OperationFailureException e) {
        mReader = null;
      }
    }
  }

  /**
   * Treats the pattern as hex, at 4 bits per character, so a 24-character pattern gives a 96-bit
   * mask on the EPC bank. With flag true, matching tags go to inventoried state B on S1 and the
   * others to A; with flag false, matching tags go to A. It always returns true.
   */
  public static boolean makePreFilter(PreFilter preFilter, String pattern, Integer offset, boolean flag) {
    preFilter.setTagPattern(pattern);
    preFilter.setBitOffset(offset);
    preFilter.setTagPatternBitCount(pattern.length() * 4);
    preFilter.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
    preFilter.setFilterAction(FILTER_ACTION.FILTER_ACTION_STATE_AWARE);
    preFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S1);
    preFilter.StateAwareAction.setStateAwareAction(flag ? STATE_AWARE_ACTION.STATE_AWARE_ACTION_INV_B_NOT_INV_A : STATE_AWARE_ACTION.STATE_AWARE_ACTION_INV_A);
    return true;
  }

  /**
   * Builds a debug log entry with one indexed block per filter; the reader is not touched.
   */
  private void printPreFilter(PreFilter... preFilters) {
    StringBuilder sb = new StringBuilder();
    if (preFilters != null) {
      for (int i = 0; i < preFilters.length; i++) {
        PreFilter preFilter = preFilters[i];
        sb.append("\n");
        sb.append(i);
        sb.append("]");
        sb.append("Tag Pattern : ");
        sb.append(preFilter.getStringTagPattern());
        sb.append(",\n");
        sb.append("Bit Offset : ");
        sb.append(preFilter.getBitOffset());
        sb.append(",\n");
        sb.append("TagPattern Bit Count : ");
        sb.append(preFilter.getTagPatternBitCount());
        sb.append(",\n");
        sb.append("Memory Bank : ");
        sb.append(preFilter.getMemoryBank().toString());
        sb.append(",\n");
        sb.append("Filter Action : ");
        sb.append(preFilter.getFilterAction().toString());
      }
    }
    Log.d(TAG, "setSearch [ZEBRA_PREFILTERS]: " + sb.toString());
  }

  // 태그필터
  @Override
  public boolean setSearch(String tagCode) {
    // The project's setting listener builds the filter. A null result means no filter, and false
    // is returned with nothing changed.
    PreFilter preFilter = (PreFilter) ProjectManager.onScannerSettingListener().onScanerSearch(this, tagCode);
    if (preFilter != null) {
      printPreFilter(preFilter);
      return setPreFilters(preFilter);
    }
    return false;
  }

  // 검색 태그필터
  @Override
  public boolean setSearch(String tagCode, String itemCode, String flag) throws DefConst.MappingListNotFoundException {
    // Same as the single-code search, but the project listener returns an array of filters for
    // tag, item and flag codes.
    PreFilter[] preFilters = (PreFilter[]) ProjectManager.onScannerSettingListener().onScanerSearch(this, tagCode, itemCode, flag);
    if (preFilters != null) {
      printPreFilter(preFilters);
      return setPreFilters(preFilters);
    }
    return false;
  }

  /**
   * Stops the scan, checks the connection and clears old filters, which resets the inventory
   * state. It then adds each filter, stopping at the first SDK error. With exactly one filter, the
   * inventory state becomes B so that only tags the filter moved to B are read. With more filters
   * the state is left as it was.
   */
  public boolean setPreFilters(PreFilter... preFilters) {
    String errorMessage = "";
    if (mReader != null) {
      stop();
      if (!isConnected()) return false;
      removeSearch();
      try {
        // 태그필터 설정/셋팅
        if (preFilters.length == 0) errorMessage = "설정된 필터 값이 없습니다.";
        for (PreFilter f : preFilters) {
          try {
            mReader.Actions.PreFilters.add(f);
          } catch (InvalidUsageException e) {
            errorMessage = e.getVendorMessage();
          } catch (OperationFailureException e) {
            errorMessage = e.getVendorMessage();
          }
          if (!StringUtils.isBlank(errorMessage)) break;
        }
        if (mSingulationControl != null && preFilters.length == 1) {
          mSingulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_B);
          mReader.Config.Antennas.setSingulationControl(1, mSingulationControl);
        }
      } catch (InvalidUsageException | OperationFailureException e) {
        errorMessage = "SingulationControl: " + (e instanceof OperationFailureException ? ((OperationFailureException) e).getResults() : ((InvalidUsageException) e).getInfo());
      }
      // 에러메시지가 있을 경우 다이얼로그 띄움
      if (!StringUtils.isBlank(errorMessage)) {
        UsDlgSimple.build(mContext).removeNegativeButton().setTitle("필터 세팅 실패").setMsg(errorMessage).show();
        return false;
      }
      // From now on the start task runs Inventory.perform and tag reads go to onScannerFind.
      isSelected = true;
      return true;
    }
    return false;
  }

  @Override
  public void removeSearch() {
    // isSelected is cleared even when no filters exist. Filters are deleted only when some are
    // set, and then the inventory state is put back to AB_FLIP on antenna 1. SDK errors are
    // swallowed.
    if (mReader != null) {
      isSelected = false;
      try {
        // 태그필터 해제
        if (mReader.Actions.PreFilters.length() > 0) {
          mReader.Actions.PreFilters.deleteAll();
          if (mSingulationControl != null && mSingulationControl.Action.getInventoryState() != INVENTORY_STATE.INVENTORY_STATE_AB_FLIP) {
            mSingulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_AB_FLIP);
            mReader.Config.Antennas.setSingulationControl(1, mSingulationControl);
          }
        }
      } catch (InvalidUsageException | OperationFailureException e) {
      }
    }
  }

  @Override
  public boolean useRemoveSearch() {
    // Without a listener this is false.
    return mListener != null && mListener.useRemoveSearch();
  }

  @Override
  public void writeTag(String tid, String rfid) {

  }

  @Override
  public void onModeChange() {
    // Sets the opposite trigger mode. mCurrentMode flips only when the SDK reports success, and
    // the toast shows the mode either way. Of all failures, only an unconfigured region gets a
    // dialog; the others are silent.
    try {
      // RFID / 바코드 모드 전환
      if (mReader.Config.setTriggerMode(mCurrentMode == MODE.RFID ? ENUM_TRIGGER_MODE.BARCODE_MODE : ENUM_TRIGGER_MODE.RFID_MODE, true)) {
        mCurrentMode = mCurrentMode == MODE.RFID ? MODE.BARCODE : MODE.RFID;
      }
      UsToast.show(mContext, "현재모드: " + mCurrentMode.name());
    } catch (InvalidUsageException | OperationFailureException e) {
      String errorMessage = null;
      if (e instanceof OperationFailureException) {
        if (((OperationFailureException) e).getResults() == RFIDResults.RFID_READER_REGION_NOT_CONFIGURED) {
          errorMessage = "[Region Is Not Configured]\nRegion 이 구성되지 않았습니다.";
        }
      }
      if (!StringUtils.isBlank(errorMessage)) {
        UsDlgSimple.build(mContext).removeNegativeButton().setTitle("알림").setMsg(errorMessage).show();
      }
    }
  }

  @Override
  public void requestBatteryState() {
    // Asks for battery status only; the reply comes back as the BATTERY_EVENT handled in
    // eventStatusNotify.
    if (mReader != null && isConnected()) {
      try {
        mReader.Config.getDeviceStatus(true, false, false);
      } catch (InvalidUsageException | OperationFailureException ignored) {
      }
    }
  }

  /**
   * Uses one scheduler thread that runs at once and then every 60 seconds. A second call does
   * nothing while a scheduler exists, and the task stops the timer itself once mReader becomes
   * null.
   */
  private void startTimer() {
    if (mScheduler == null) {
      mScheduler = Executors.newScheduledThreadPool(1);
      Runnable batteryMonitor = () -> {
        try {
          if (mReader != null) {
            mReader.Config.getDeviceStatus(true, false, false);
          } else {
            stopTimer();
          }
        } catch (InvalidUsageException | OperationFailureException ignored) {
        }
      };
      mTaskHandle = mScheduler.scheduleAtFixedRate(batteryMonitor, 0, 60, TimeUnit.SECONDS);
    }
  }

  /**
   * Cancels with interrupt and shuts the scheduler down. Both fields are set to null even if it
   * never started, so startTimer can make a new one.
   */
  private void stopTimer() {
    if (mTaskHandle != null) {
      mTaskHandle.cancel(true);
      mScheduler.shutdown();
    }
    mTaskHandle = null;
    mScheduler = null;
  }

  // 리더기 연결
  public boolean connectReader(ReaderDevice readerDevice) {
    // Runs on initReader's background thread. An OperationFailureException gets a message while an
    // InvalidUsageException leaves it blank, and both play the fail sound and return false. On
    // success the result is the live connection state.
    mReaderDevice = readerDevice;
    mReader = mReaderDevice.getRFIDReader();
    try {
      mReader.connect();
    } catch (InvalidUsageException | OperationFailureException e) {
      String errorMessage = "";
      if (e instanceof OperationFailureException) {
        errorMessage = "지브라 리더기 연결 중 오류가 발생했습니다.";
      }
      ScannerHelper.playSound(SoundHelper.Type.FAIL);
      UsToast.show(mContext, "[connectReader]\n" + errorMessage);
      return false;
    }
    return isConnected();
  }

  /**
   * TC20 =  시리얼포트 사용, 그 외 = Bluetooth 사용
   */
  public void initReader() {
    // Readers is built once per process through the static field. Attach, and with it DataWedge
    // profile creation, happens only on the first build while the DefSetting flag is false.
    if (mReaders == null) {
      if (Build.MODEL.contains("TC20")) {
        // TC20 uses the serial port instead of Bluetooth
        mReaders = new Readers(mContext, ENUM_TRANSPORT.SERVICE_SERIAL);
      } else {
        mReaders = new Readers(mContext, ENUM_TRANSPORT.BLUETOOTH);
      }
      if (!DefSetting.IS_ZEBRA_ATTACHED) {
        Readers.attach(this);
        DefSetting.IS_ZEBRA_ATTACHED = true;
        createDWProfile();
      }
    }

    // Lists available readers in the background. With none, get(0) throws
    // IndexOutOfBoundsException and the "not found" toast appears. With one, it connects. With
    // more than one it calls choosePopupReaderList and returns true, and updateReaderConnection
    // then goes on only if mReader was set.
    UsAsync.execute(mContext, new UsAsync.OnExecuteCallback<Boolean>() {

      @Override
      protected void onPreExecute() {
        UsToast.show(mContext, "지브라 리더기를 찾고 있습니다.");
      }

      @Override
      public Boolean doInBackground() throws UsRetrofit.ResponseException {
        // 연결된 디바이스(리더기) 목록
        try {
          ArrayList<ReaderDevice> rfidDevices = mReaders.GetAvailableRFIDReaderList();
          if (rfidDevices.size() > 1) {
            choosePopupReaderList();
            return true;
          } else {
            return connectReader(rfidDevices.get(0));
          }
        } catch (InvalidUsageException | IndexOutOfBoundsException e) {
          String errorMessage = "지브라 리더기를 찾을 수 없습니다.";
          if (e instanceof InvalidUsageException) {
            errorMessage = "유효하지 않은 지브라 리더기 사용입니다.\n" + ((InvalidUsageException) e).getInfo();
          }
          ScannerHelper.playSound(SoundHelper.Type.FAIL);
          UsToast.show(mContext, "[readerList]\n" + errorMessage);
          return false;
        }
      }

      @Override
      protected void onPostExecute(Boolean isSuccess) {
        // After success the order is: configure and subscribe, report the connection with the
        // battery level or -1, notify the listener, write pending custom settings, then call
        // onInitialize.
        if (isSuccess != null && isSuccess) {
          if (updateReaderConnection(true)) {
            ScannerHelper.onScannerConnected(100, 0, mBatteryData == null ? -1 : mBatteryData.getLevel());
            if (mListener != null) mListener.onScannerConnect(mContext, true);
            if(hasChanged) saveSetting();
            if (mListener != null) mListener.onInitialize();
          }
        } else {
          UsToast.show(mContext, "지브라 리더기와 연결이 실패 되었습니다.");
        }
      }
    });
  }

  /**
   * 리더기 설정 업데이트
   *
   * @param subscribe subscribe
   */
  private boolean updateReaderConnection(boolean subscribe) {
    // The event flags are set before subscribing, even when subscribe is false. Any SDK error on
    // the subscribe path returns false, which skips every connect callback in initReader.
    if (mReader == null) return false;
    mReader.Events.setBatchModeEvent(true);
    mReader.Events.setReaderDisconnectEvent(true);
    mReader.Events.setInventoryStartEvent(true);
    mReader.Events.setInventoryStopEvent(true);
    mReader.Events.setTagReadEvent(true);
    mReader.Events.setHandheldEvent(true);
    mReader.Events.setBatteryEvent(true);
    mReader.Events.setPowerEvent(true);
    mReader.Events.setOperationEndSummaryEvent(true);
    if (subscribe) {
      try {
        mReader.PostConnectReaderUpdate();
        if (mRfidEventsHandler != null) mReader.Events.removeEventsListener(mRfidEventsHandler);
        mRfidEventsHandler = new EventsHandler();
        mReader.Events.addEventsListener(mRfidEventsHandler);

        // The listener is already registered at this point, so the battery reply reaches
        // EventsHandler.
        mReader.Config.getDeviceStatus(true, false, false);
        mReader.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, true);
        mCurrentMode = MODE.RFID;

        /** config setting */
        mSingulationControl = mReader.Config.Antennas.getSingulationControl(1);
        mAntennaRfConfig = mReader.Config.Antennas.getAntennaRfConfig(1);
        mRegulatoryConfig = mReader.Config.getRegulatoryConfig();
        /** End */
        startTimer();
      } catch (InvalidUsageException | OperationFailureException ignored) {
        return false;
      }
    }
    return isConnected();
  }

  /** stop 된 안테나 시작 */
  private void initInventoryStartAsyncTask() {
    // Without a context no task is built, and start() and the trigger handler then do nothing.
    if(mContext == null) return;
    ASYNC_INVT_START_TASK = new UsAsync(mContext, new UsAsync.OnExecuteCallback<Void>() {
      @Override
      public Void doInBackground() throws UsRetrofit.ResponseException {
        try {
          // In search mode, inventory runs with the prefilters already set. Otherwise a TID bank
          // read access starts with count and offset 0, and its results arrive through
          // eventReadNotify. On an SDK error, stop() clears the start flag.
          if (isSelected) {
            mReader.Actions.Inventory.perform();
          } else {
            TagAccess.ReadAccessParams p = mReader.Actions.TagAccess.new ReadAccessParams();
            p.setCount(0);
            p.setOffset(0);
            p.setMemoryBank(MEMORY_BANK.MEMORY_BANK_TID);
            mReader.Actions.TagAccess.readEvent(p, null, null);
          }
        } catch (InvalidUsageException | OperationFailureException e) {
          String errorMessage = "";
          if (e instanceof OperationFailureException) {
            errorMessage += ((OperationFailureException) e).getResults();
          } else {
            errorMessage += ((InvalidUsageException) e).getInfo();
          }
          stop();
        }
        return null;
      }
    }, false, false);
  }

  /** start 된 안테나 중지 */
  private void initInventoryStopAsyncTask() {
    // On an SDK error a dialog is posted to the UI thread, which requires mContext to be an
    // Activity.
    if(mContext == null) return;
    ASYNC_INVT_STOP_TASK = new UsAsync(mContext, new UsAsync.OnExecuteCallback<Void>() {
      @Override
      public Void doInBackground() throws UsRetrofit.ResponseException {
        try {
          if (isSelected) {
            mReader.Actions.Inventory.stop();
          } else {
            mReader.Actions.TagAccess.stopAccess();
          }
        } catch (InvalidUsageException | OperationFailureException e) {
          String errorMessage = "";
          if (e instanceof OperationFailureException) {
            errorMessage += ((OperationFailureException) e).getResults();
          } else {
            errorMessage += ((InvalidUsageException) e).getInfo();
          }
          String finalErrorMessage = errorMessage;
          ((Activity) mContext).runOnUiThread(() -> UsDlgSimple.build(mContext).removeNegativeButton().setTitle("알림").setMsg("지브라 리더기 인벤토리 멈춤 중 오류가 발생했습니다.\n" + finalErrorMessage).show());
        }
        return null;
      }
    }, false, false);
  }

  /**
   * DataWedge 프로파일 생성 (BARCODE / KEYSTROKE / INTENT 플러그인 설정 및 APP_LIST 등록)
   */
  private void createDWProfile() {
    // App Config

    Bundle profileConfig = new Bundle();
    // The profile name is built from the company code and fixed parts. CREATE_IF_NOT_EXIST leaves
    // a profile that already exists unchanged.
    profileConfig.putString("PROFILE_NAME", DefSetting.CD_COMPANY + "_" + "SHOP".toUpperCase() + "_" + "RFID");
    profileConfig.putString("PROFILE_ENABLED", "true"); // Seems these are all strings

    profileConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

    // Plugin config = BARCODE
    Bundle barcodeConfig = new Bundle();
    barcodeConfig.putString("PLUGIN_NAME", "BARCODE");
    // RESET_CONFIG makes the barcode plugin start from defaults plus only the settings listed
    // here.
    barcodeConfig.putString("RESET_CONFIG", "true");
    Bundle barcodeProps = new Bundle();
    barcodeProps.putString("scanner_selection", "auto");
    barcodeProps.putString("scanner_input_enabled", "true");
    barcodeProps.putString("trigger-wakeup", "true");
    barcodeProps.putInt("volume_slider_type", 2);
    barcodeConfig.putBundle("PARAM_LIST", barcodeProps);

    // Plugin config = KETSTROKE
    Bundle keystrokeConfig = new Bundle();
    keystrokeConfig.putString("PLUGIN_NAME", "KEYSTROKE");
    Bundle keystrokeProps = new Bundle();
    // Keystroke output is off, so scans arrive only through the intent plugin and not as typed
    // keys.
    keystrokeProps.putString("keystroke_output_enabled", "false");
    keystrokeProps.putString("keystroke_action_char", "9");
    keystrokeProps.putString("keystroke_delay_extended_ascii", "500");
    keystrokeProps.putString("keystroke_delay_control_chars", "800");
    keystrokeConfig.putBundle("PARAM_LIST", keystrokeProps);

    // Plugin config = INTENT
    Bundle intentConfig = new Bundle();
    Bundle intentProps = new Bundle();

    intentProps.putString("intent_output_enabled", "true");
    // This action and category are the ones the constructor's receiver listens for, so scan data
    // reaches mScanDataReceiver.
    intentProps.putString("intent_action", "com.symbol.dwsingleusertokens.single");
    intentProps.putString("intent_category", "zebra.intent.dwsingleusertokens.SINGLE");
    intentProps.putInt("intent_delivery", 2);
    intentConfig.putString("PLUGIN_NAME", "INTENT");
    intentConfig.putString("RESET_CONFIG", "true");
    intentConfig.putBundle("PARAM_LIST", intentProps);

    ArrayList<Bundle> pluginData = new ArrayList<>();
    pluginData.add(barcodeConfig);
    pluginData.add(keystrokeConfig);
    pluginData.add(intentConfig);
    profileConfig.putParcelableArrayList("PLUGIN_CONFIG", pluginData);

    // APP_LIST - Associate the profile with this app
    Bundle app = new Bundle();
    // Ties the profile to every activity of this package. The cast needs mContext to be an
    // Activity.
    app.putString("PACKAGE_NAME", ((Activity) mContext).getPackageName());
    app.putStringArray("ACTIVITY_LIST", new String[]{"*"});
    profileConfig.putParcelableArray("APP_LIST", new Bundle[]{app});

    Intent i = new Intent();
    i.setAction("com.symbol.datawedge.api.ACTION");
    i.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig);
    // These extras make DataWedge reply with RESULT_ACTION carrying this identifier, which is what
    // the receiver checks for.
    i.putExtra("SEND_RESULT", "true");
    // Add our own unique identifier to the Intent
    i.putExtra("COMMAND_IDENTIFIER", "RFID_DATAWEDGE_PROFILE_CREATION"); // put our identifier
    mContext.sendBroadcast(i);
  }

  public void choosePopupReaderList() {
  }

  /**
   * DataWedge 결과 / 바코드 데이터 수신
   */
  private BroadcastReceiver mScanDataReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A blank action is ignored. A scan is forwarded only with a listener and non-blank data,
      // and only when no open dialog takes it through ScannerHelper.listenDlg.
      String action = intent.getAction();
      if (!StringUtils.isBlank(action)) {
        switch (action) {
          case "com.symbol.dwsingleusertokens.single":
            String barcodeOrRfidcode = intent.getStringExtra("com.symbol.datawedge.data_string");
            String labelType = intent.getStringExtra("com.symbol.datawedge.label_type");
            if (mListener != null && !StringUtils.isBlank(barcodeOrRfidcode) && !ScannerHelper.listenDlg(MODE.BARCODE, barcodeOrRfidcode)) {
              mListener.onScannerBarcode(barcodeOrRfidcode);
            }
            break;
          case "com.symbol.datawedge.api.RESULT_ACTION":
            // Handles only the reply to the SET_CONFIG broadcast sent in createDWProfile, matched
            // by its command identifier.
            String command = intent.getStringExtra("COMMAND");
            String commandIdentifier = intent.getStringExtra("COMMAND_IDENTIFIER");
            String result = intent.getStringExtra("RESULT");
            // APP통신 / 프로파일 생성 성공 여부
            if (!StringUtils.isBlank(command)
                && StringUtils.equals(command, "com.symbol.datawedge.api.SET_CONFIG")
                && StringUtils.equals(commandIdentifier, "RFID_DATAWEDGE_PROFILE_CREATION")) {
              Bundle result_info = new Bundle();
              if (intent.hasExtra("RESULT_INFO")) {
                result_info = intent.getBundleExtra("RESULT_INFO");
                String resultCode = result_info.getString("RESULT_CODE");
              }
              boolean isSuccess = StringUtils.equals(result, "SUCCESS");
              String resultInfo = "";
              for (String key : result_info.keySet()) {
                resultInfo += key + ": " + result_info.getString(key) + "\n";
              }
            }
            break;
        }
      }
    }
  };

  /**
   * Receives SDK callbacks off the UI thread. Any work that touches the listener or the UI is
   * posted to the Activity.
   */
  public class EventsHandler implements RfidEventsListener {

    /**
     * Takes up to 100 buffered tags per notify. Tags from a TID read access go through the first
     * branch, and the others, such as inventory results, through the second.
     */
    @Override
    public void eventReadNotify(RfidReadEvents rfidReadEvents) {

      // Get read TagData from buffer
      TagData[] myTags = mReader.Actions.getReadTags(100);

      if (myTags != null) {
        for (int i = 0; i < myTags.length; i++) {
          // getTagID is the ID that is trimmed and forwarded, getMemoryBankData is the bank read
          // by the access, and the peak RSSI is passed on in find mode.
          String tagID = myTags[i].getTagID(); // tagID
          String rfidcode = myTags[i].getMemoryBankData(); // rfidcode
          short rssi = myTags[i].getPeakRSSI(); // rssi

          if (DefSetting.CD_DEPART.equals("V")) {
            // Tags are accepted by ID length in hex characters: 24, 28, 32 or 36 for department
            // "V", otherwise 32 or 36 unless tagEncode is set. A tag of any other length is
            // skipped, and the tags after it in the same batch are still looked at.
            if (tagID.length() != 24 && tagID.length() != 28 && tagID.length() != 32 && tagID.length() != 36) continue;
          } else {
            if (tagID.length() != 32 && tagID.length() != 36 && !tagEncode) continue;
          }
          // A blank ID or bank value ends the whole batch when not in search mode. After one tag
          // is handled here the method returns, so later tags in the same batch are not looked at.
          if (myTags[i].getOpCode() == ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ && myTags[i].getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS) {
            if (StringUtils.isAnyBlank(tagID, rfidcode)) {
              if (!isSelected) return;
            }
            // 앞 4자리 제거 후 더미코드 사용여부 판단
            if (DefSetting.CD_DEPART.equals("V")) {
              if (tagID.length() == 28) {
                tagID = tagID.substring(4);
              } else if (tagID.length() == 36) {
                tagID = StringUtils.containsOnly(tagID.substring(28, 36), "0") ? tagID.substring(4, 28) : tagID.substring(4);
              }
            } else if (tagID.length() == 36) {
              tagID = tagID.substring(4);
            }
            // The onlyNewTag check runs on the reader thread, but the tag is added to readTagSet
            // later on the UI thread. The same ID read twice in one quick burst can therefore pass
            // this check twice, so the UI thread drops an ID that is already in the set.
            if(mListener != null && start && !(onlyNewTag && readTagSet.contains(tagID))) {
              String rfid = tagID;
              ((Activity) mContext).runOnUiThread(() -> {
                if(onlyNewTag && !readTagSet.add(rfid)) return;
                if(mFilter != null && !mFilter.doFilter(rfid)) return;
                // Outside search mode, open dialogs get the tag first. Department V passes
                // rfidcode to listenDlg, and other departments pass the trimmed ID. Find mode goes
                // to onScannerFind and updates RSSI on a match.
                if (!isSelected) {
                  if (DefSetting.CD_DEPART.equals("V")) {
                    if (ScannerHelper.listenDlgOfTid(rfid, rfidcode) || ScannerHelper.listenDlg(MODE.RFID, rfidcode) || mListener.onScannerRfidcodeDuvetica(rfid, rfidcode)) playSound(SoundHelper.Type.BEEP_RFID);
                  } else {
                    if (ScannerHelper.listenDlgOfTid(rfid, rfidcode) || ScannerHelper.listenDlg(MODE.RFID, rfid) || mListener.onScannerRfidcode(rfid, rfidcode)) {
                      // When the listener uses RSSI or location, the RSSI is handed on and a found
                      // tone plays instead of the plain beep.
                      if (mListener.onScannerUseRssiOrLoc()) {
                        mListener.onRssiOrLocCalculate(rssi);
                        AbstScanner.playSound(SoundHelper.Type.TAG_FOUND, 1.0f);
                      } else {
                        AbstScanner.playSound(SoundHelper.Type.BEEP_RFID, 1.0f);
                      }
                    }
                  }
                } else {
                  if (mListener.onScannerFind(rfid)) {
                    mListener.onRssiOrLocCalculate(rssi);
                    AbstScanner.playSound(SoundHelper.Type.TAG_FOUND, 1.0f);
                  }
                }
              });
              // Without continuous reading, the first forwarded tag stops the scan, and because
              // start is cleared, no more tags in the batch are forwarded.
              if(!continousReading) stop();
            }
            return;
          }
          // A null op status counts as success here. This branch passes no bank data, and a blank
          // ID ends the batch.
          if (myTags[i] != null && (myTags[i].getOpStatus() == null
              || myTags[i].getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS)) {
            if (StringUtils.isAnyBlank(tagID)) return;
            // 앞 4자리 제거 후 더미코드 사용여부 판단
            if (DefSetting.CD_DEPART.equals("V")) {
              if (tagID.length() == 28) {
                tagID = tagID.substring(4);
              } else if (tagID.length() == 36) {
                // Uses the same trimming as the read-access branch, so both branches give the same
                // ID for the same tag.
                tagID = StringUtils.containsOnly(tagID.substring(28, 36), "0") ? tagID.substring(4, 28) : tagID.substring(4);
              }
            } else if (tagID.length() == 36) {
              tagID = tagID.substring(4);
            }
            if(mListener != null && start && !(onlyNewTag && readTagSet.contains(tagID))) {
              String rfid = tagID;
              ((Activity) mContext).runOnUiThread(() -> {
                if(onlyNewTag && !readTagSet.add(rfid)) return;
                if(mFilter != null && !mFilter.doFilter(rfid)) return;
                if (!isSelected) {
                  // Unlike the read-access branch, only listenDlg and the ID-only callback are
                  // tried, with no TID dialog and no department V split.
                  if (ScannerHelper.listenDlg(MODE.RFID, rfid) || mListener.onScannerRfidcode(rfid)) {
                    if (mListener.onScannerUseRssiOrLoc()) {
                      mListener.onRssiOrLocCalculate(rssi);
                      AbstScanner.playSound(SoundHelper.Type.TAG_FOUND, 1.0f);
                    } else {
                      playSound(SoundHelper.Type.BEEP_RFID);
                    }
                  }
                } else {
                  if (mListener.onScannerFind(rfid)) {
                    mListener.onRssiOrLocCalculate(rssi);
                    AbstScanner.playSound(SoundHelper.Type.TAG_FOUND, 1.0f);
                  }
                }
              });
              // Same rule as above: without continuous reading the scan stops after the first
              // forwarded tag.
              if(!continousReading) stop();
            }
          }
        }
      }
    }

    /**
     * On trigger press, start is set whenever a task exists. The inventory runs only in RFID mode;
     * in barcode mode the built task is kept for the next press, and the listener still hears
     * onScannerStart.
     */
    @Override
    public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {
      // Trigger Events
      if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
        // trigger 눌렀을 때 on
        if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
          // 시작 시그널 전송
          if (ASYNC_INVT_START_TASK == null) initInventoryStartAsyncTask();
          if (ASYNC_INVT_START_TASK != null) {
            start = true;
            // RFID 모드 일 경우
            if (mCurrentMode == MODE.RFID) {
              ASYNC_INVT_START_TASK.execute();
              ASYNC_INVT_START_TASK = null;
            }
            // startcall
            if (mListener != null) ((Activity) mContext).runOnUiThread(() -> mListener.onScannerStart());
          }
          // trigger 때었을 때 off
        } else if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED) {
          // A release with no scan running is ignored. In RFID mode the stop task runs, and
          // onScannerStop is posted even when no stop task could be built.
          if(!start) return;
          // 종료 신호 전송
          if (ASYNC_INVT_STOP_TASK == null) initInventoryStopAsyncTask();
          if (ASYNC_INVT_STOP_TASK != null) {
            start = false;
            if (mCurrentMode == MODE.RFID) {
              ASYNC_INVT_STOP_TASK.execute();
              ASYNC_INVT_STOP_TASK = null;
            }
          }
          // stop call
          if (mListener != null) ((Activity) mContext).runOnUiThread(() -> mListener.onScannerStop());
        }
        // Inventory Stop Event
      } else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT) {
        // stop() does nothing if the trigger release has already cleared start.
        stop();
        // Battery Event
      } else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.BATTERY_EVENT) {
        // The level is always forwarded. The cause text is trimmed and compared case-insensitively
        // with two phrases, and only those two post a toast.
        mBatteryData = rfidStatusEvents.StatusEventData.BatteryData;
        ScannerHelper.onScannerBatteryChanged(mBatteryData.getLevel());
        if (mBatteryData.getCause() != null) {
          String cause = mBatteryData.getCause().trim();
          String errorMessage = "";
          if (cause.equalsIgnoreCase("Battery level critical")) {
            errorMessage = mContext.getString(R.string.battery_status_critical_message);
          } else if (cause.equalsIgnoreCase("Battery level low")) {
            errorMessage = mContext.getString(R.string.battery_status_low_message);
          }
          if (!StringUtils.isBlank(errorMessage)) {
            String finalErrorMessage = errorMessage;
            ((Activity) mContext).runOnUiThread(() -> UsToast.show(mContext, finalErrorMessage));
          }
        }
      }
    }
  }
}

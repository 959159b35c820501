/*
 * Hosts the app's menu screens in one content area and wraps them in a shared top bar, a
 * navigation drawer, two fold toggles and a scanner mode and battery indicator. Menu choices pass
 * through confirmReplace, which applies a device-certification gate and a project hook. They then
 * reach replaceFragment, which either runs an actionable menu's action or builds the menu's
 * fragment, swaps it in and rewires the fold and replace listeners to it. The current and last
 * main menu types are static, so static helpers can read them without an instance. Two one-minute
 * timers compare DefSetting.APP_LAST_ACTION, which touches, screen replacements and unlocks reset,
 * against idle limits. One locks the screen through device admin and the other offers auto logout.
 * Scanner broadcasts, camera barcode results and activity results go to the current fragment when
 * it implements the matching callback interface.
 */
package com.ixmenex.common.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixmenex.R;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.ActionableSub;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.DefaultActionSub;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.form.UpdateAlertable;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.project.listener.ScreenLockListener;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.DeviceCertify;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

public class MenuActivity extends AbstActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener, UpdateAlertable {

	/**
	 * Public request code. onActivityResult here checks only 101 itself, so results with other
	 * codes go to the barcode parser, then to the fragment's OnActivityResultListener, then to the
	 * superclass.
	 */
	public static final int REQUEST_CODE_FILE_SELECT = 1;

	/**
	 * Implemented by a content fragment that uses the fold toggles. Both use flags default to
	 * true, so an implementer shows both toggles unless it overrides one. Each callback receives
	 * the toggle's new checked state.
	 */
	public static interface OnFoldingListener {
		default boolean useFoldingMst() {
			return true;
		}

		default boolean useFoldingDet() {
			return true;
		}

		default void onFoldingMst(boolean toBeFolded) {
		}

		default void onFoldingDet(boolean toBeFolded) {
		}
	}

	/**
	 * Receives the decoded text of a camera scan started by requestBarcodeCameraScan.
	 * onActivityResult calls it only when the contents are non-null.
	 */
	public static interface OnCameraBarcodeScanListener {
		public void onCameraBarcodeScan(String result);
	}

	/**
	 * Implemented by a fragment that wants to hear when it is being replaced. It gets
	 * onReplaceInitMenuType when the incoming menu is the initial one, and onReplace with the
	 * incoming type otherwise.
	 */
	public interface OnReplaceFragmentListener {
		default void onReplace(MenuType replacedMenuType) {
		}

		default void onReplaceInitMenuType() {
		}
	}

	/**
	 * Lets the current fragment claim activity results that are not camera scan results. Results
	 * it does not claim fall through to the superclass.
	 */
	public static interface OnActivityResultListener {
		/** Return True if this request has been handled by this listener. */
		public boolean onFragmentResult(int requestCode, int resultCode, Intent data);
	}

	private static final String TAG = MenuActivity.class.getSimpleName();

	/**
	 * Collects Rx subscriptions registered through addObserverDisposable so onDestroy can dispose
	 * them together. Per RxJava, a disposable added after that is disposed at once.
	 */
	private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
	private Context context = MenuActivity.this;

	private NavigationDrawerFragment mNavigationDrawerFragment;

	/** 글꼴 설정이 적용되는 Title Text */
	private TextView topTitle;
	/** Version 정보 표시 텍스트 */
	private TextView topVersion;
	/** 모드 정보 표시 텍스트 */
	private TextView topMode;
	/** 메뉴 열기 버튼 */
	private ImageView topLeftMenu;
	/** 처음으로 이동 버튼 */
	private ImageView topHome;
	/** 폴더 상위 펼침접힘 */
	ToggleButton mTbFoldMst;
	/** 폴더 하위 펼침접힘 */
	ToggleButton mTbFoldDet;
	/** RFID 리더기 작업 모드 */
	ToggleButton mTbScannerMode;
	/** 스캐너 배터리 상태 */
	TextView mPbBettery;

	/**
	 * Static, so the double-press window is shared by every caller of twoCountExit, including
	 * other activities. Zero makes the first press always fall outside the 2000 ms window.
	 */
	private static long backPressedTime = 0;
	private static Toast mBackPressedToast;
	private static final long FINISH_INTERVAL_TIME = 2000;

	/**
	 * Static so getCurrentMenuType, getLastMainMenu and switchToCurrentForm work without an
	 * instance. Both keep their last values when a new instance of this activity is created.
	 */
	private static MenuType mCurrentMenuType;
	private static AbstMain mLastMainMenu;

	/**
	 * Read from the launching intent. onClick and onBackPressed compare it with the current menu
	 * to tell the home screen from the others.
	 */
	private MenuType mInitMenuType;
	/**
	 * The fragment most recently created by replaceFragment. Scanner, folding, camera, unlock and
	 * result callbacks are routed to it by interface checks.
	 */
	private Fragment mFragment;
	private OnFoldingListener mOnFoldingListener;
	private OnReplaceFragmentListener mReplaceFragmentListener;

	/** 브랜드 영역 표시 Text */
	private TextView tvBrand;
	/** 고객사 영역 표시 Text */
	private TextView tvCustomer;
	private DevicePolicyManager mDPM; // 기기 관리자
	private Timer mTimer; // 잠금 설정 메인 타이머
	private TimerTask mTimerTask;
	private KeyguardManager keyguardManager; // 대기 모드 상태 가져오는 매니저
	InputMethodManager mInputMethodManager;
	private FirebaseAnalytics mFirebaseAnalytics;
	// Screen Timer
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Set when the add-admin screen is launched. onActivityResult keeps it true only on RESULT_OK,
	 * so a granted prompt is not raised again.
	 */
	private boolean isShowing = false; // 기기 관리자 팝업 중복 실행 방지
	private boolean isScreenLockState = false; // 화면 잠금모드
	// Action Timer
	private Timer mActionTimer; // 자동 로그아웃 타이머
	private TimerTask mActionTimerTask;
	private volatile boolean mAutoLogoutShown = false; // 자동 로그아웃 팝업 중복 방지

	// 잠금 화면 상태일 때 화면을 잠시 깨움
	public void wakeLock() {
		// Refreshes the idle clock first, so the lock timer's count restarts even when the screen
		// is not locked and the method returns early.
		DefSetting.APP_LAST_ACTION = System.currentTimeMillis();
		if (!keyguardManager.inKeyguardRestrictedInputMode())
			return;//잠금 화면 상태가 아니라면 return;
		if (mPowerManager == null)
			mPowerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		// Acquired with a one-second timeout and released at once. ACQUIRE_CAUSES_WAKEUP turns the
		// screen on and ON_AFTER_RELEASE keeps it lit briefly after release. The field is
		// therefore null again on return.
		if (mWakeLock == null) {
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK |
							PowerManager.ACQUIRE_CAUSES_WAKEUP |
							PowerManager.ON_AFTER_RELEASE,
					"WAKELOCK");
			mWakeLock.acquire(1000);// 1000ms = 1초동안 잠금 해제 상태 유지
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// On devices whose model starts with either prefix, the keyguard is also dismissed while
		// this window shows.
		if (StringUtils.startsWithAny(Build.MODEL, "EF4", "EF5")) getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// The initial menu is recorded as current before the layout is set. Only an AbstMain is
		// handed to the drawer as its root; any other type gives the drawer null.
		mInitMenuType = (MenuType)getIntent().getSerializableExtra(MenuType.class.getName());
		onMenuTypeChanged(mInitMenuType);
		setContentView(R.layout.activity_menu_base);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(mInitMenuType instanceof AbstMain ? (AbstMain) mInitMenuType : null, R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		topTitle = (TextView) findViewById(R.id.top_title);
		topMode = (TextView) findViewById(R.id.top_mode);
		topVersion = (TextView) findViewById(R.id.top_version);
		topLeftMenu = (ImageView) findViewById(R.id.ivTopLeftMenu);
		topHome = (ImageView) findViewById(R.id.ivTopHome);
		mTbFoldMst = (ToggleButton) findViewById(R.id.top_btn_fold_mst);
		mTbScannerMode = (ToggleButton) findViewById(R.id.top_btn_scanner_mode);
		// Each fold toggle forwards its new state to whichever fragment replaceFragment last
		// registered. With no listener, the toggle just changes state.
		mTbFoldMst.setOnCheckedChangeListener((v, toBeFolded) -> {
			if (mOnFoldingListener != null) {
				mOnFoldingListener.onFoldingMst(toBeFolded);
			}
		});
		mTbFoldDet = (ToggleButton) findViewById(R.id.top_btn_fold_det);
		mTbFoldDet.setOnCheckedChangeListener((v, toBeFolded) -> {
			if (mOnFoldingListener != null) {
				mOnFoldingListener.onFoldingDet(toBeFolded);
			}
		});
		// Checked means RFID and unchecked means barcode. SetMode is sent only when a scanner is
		// connected and its current mode differs. A setChecked from displayScannerMode that
		// matches the reader's mode therefore changes nothing.
		mTbScannerMode.setOnCheckedChangeListener((v, isChecked) -> {
			if (!ScannerHelper.IsConnected())
				return;

			MODE mode = ScannerHelper.getMode();
			if (isChecked && mode == MODE.BARCODE) {
				ScannerHelper.SetMode(MODE.RFID);
			} else if (!isChecked && mode == MODE.RFID) {
				ScannerHelper.SetMode(MODE.BARCODE);
			}
		});

		mPbBettery = (TextView) findViewById(R.id.top_pb_battery);

		// Tapping the battery label asks the scanner for a fresh battery state, which comes back
		// as a broadcast.
		mPbBettery.setOnClickListener(v -> ScannerHelper.requestBatteryState());
		topTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_kor_size_l));
		tvBrand = (TextView) findViewById(R.id.top_brand_title);
		tvCustomer = (TextView) findViewById(R.id.top_store_title);
		// Only the database registered as data.db goes through EncryptedDatabase. If no helper by
		// that name exists, the step is skipped.
		UsSQLiteHelper dbHelper = ProjectManager.dbHelper().findDbByDbName("data.db"); // SQLite DB 로컬데이터 암호화
		if (dbHelper != null) {
			EncryptedDatabase.getEncryptedDb(dbHelper);
		}
		updateTopbar();

		topLeftMenu.setOnClickListener(this);
		topHome.setOnClickListener(this);

		// The saved reader mode is reset to RFID on every creation. This happens before the helper
		// is initialised and before the reconnect that runs after 2000 ms.
		DefPref.LAST_READER_MODE.set(MODE.RFID.name());
		ScannerHelper.initHelper(this);

		reConnectScanner(2000);
		// Both timers fire their first check immediately, so the idle clock must be fresh before
		// they start or a stale value could trigger a lock or logout at once.
		DefSetting.APP_LAST_ACTION = System.currentTimeMillis(); // 유휴 시간은 메뉴 시작부터
		startTimer();
		startActionGestureTimer();
		// Replace Home Menu.
		replaceInitFragment();
	}

	// 바코드/RFID 코드를 직접 입력하는 테스트용 다이얼로그
	private void showScannerInputDialog(View v) {
		// Nothing is shown unless the current fragment takes scanner input, because every dialog
		// outcome casts mFragment to OnScannerListener.
		if (!(mFragment instanceof OnScannerListener)) {
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		UsRadioGroup rg = new UsRadioGroup(this);
		rg.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams radioGroupParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		rg.setLayoutParams(radioGroupParam);
		rg.setPreDefine(UsRadioGroup.PreDefine.WORK);
		// Barcode is preselected, so entering text and confirming sends a barcode unless the other
		// option is chosen.
		rg.check(R.id.rb_work_barcode);
		layout.addView(rg);

		UsEditText editText = new UsEditText(this);
		layout.addView(editText);

		UsDlgSimple.build(this, () -> {
			// An empty entry dispatches nothing. Otherwise the text goes to the fragment as a
			// barcode or as an RFID code, and a department code of V uses the alternate RFID call
			// with a fixed second argument.
			if (editText.isEmpty())
				return;

			if (rg.getCheckedId() == R.id.rb_work_barcode) {
				((OnScannerListener) mFragment).onScannerBarcode(editText.getText());
			} else {
				if (!DefSetting.CD_DEPART.equals("V")) {
					((OnScannerListener) mFragment).onScannerRfidcode(editText.getText());
				} else {
					((OnScannerListener) mFragment).onScannerRfidcodeDuvetica(editText.getText(), "DUVE_TID_TEST");
				}
			}
		}).setView(layout).setNegativeButton().show();
	}

	/** 스캐너 초기 연결 또는 재연결 - delay(ms) 후 연결 */
	public void reConnectScanner(int delay) {
		// Non-cancelable, with a transparent background and only a spinner, so it blocks input for
		// the whole delay. It is dismissed right after requestConnectLastScanner returns, not when
		// a connection is confirmed.
		AlertDialog progressDialog = new AlertDialog.Builder(context)
			.setView(new ProgressBar(context))
			.setCancelable(false)
			.create();
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // AlertDialog 배경 투명으로 
		progressDialog.show();

		// delay 만큼 지연
		new Handler().postDelayed(() -> {
			// 스캐너 재연결
			ScannerHelper.requestConnectLastScanner();
			progressDialog.dismiss();
		}, delay);
	}

	/**
	 * Makes the label visible and replaces its left drawable. A resource id of 0 leaves it with no
	 * drawable.
	 */
	public void setBatteryResource(int redId) {
		if (mPbBettery.getVisibility() != View.VISIBLE)
			mPbBettery.setVisibility(View.VISIBLE);

		mPbBettery.setCompoundDrawables(null, null, null, null);
		mPbBettery.setCompoundDrawablesWithIntrinsicBounds(redId == 0 ? null : ContextCompat.getDrawable(this, redId), null, null, null);
	}

	public void hideScannerMode() {
		if (mTbScannerMode.getVisibility() == View.VISIBLE)
			mTbScannerMode.setVisibility(View.GONE);
	}

	/**
	 * Disposables added here are disposed together in onDestroy.
	 */
	public void addObserverDisposable(Disposable disposable) {
		mCompositeDisposable.add(disposable);
	}

	/**
	 * Returns true when the disposable was in the set. Per RxJava, remove also disposes it.
	 */
	public boolean removeObserverDisposable(Disposable disposable) {
		return mCompositeDisposable.remove(disposable);
	}

	/** 고객사/부서 설정 후 Top 바에 고객사/브랜드와 버전을 표시함. */
	private void updateTopbar() {
		// Brand and customer labels are hidden when no assignment list exists or exactly one
		// customer/department is assigned. An empty list or several entries show the brand (the
		// department name when the brand is empty) and the user name.
		if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS == null || DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() == 1) {
			tvBrand.setVisibility(View.GONE);
			tvCustomer.setVisibility(View.GONE);
		} else {
			// 브랜드가 공백일때 부서명 표시
			tvBrand.setText(StringUtils.isEmpty(DefSetting.DS_BRAND) ? DefSetting.DS_DEPART : DefSetting.DS_BRAND);
			tvCustomer.setText(DefSetting.DS_USER);
		}
		topMode.setText("");
		// For example, a version setting of 1.2 shows as v1.2.
		topVersion.setText("v" + DefSetting.DS_VERSION);
	}

	/**
	 * Only AbstMain types update the last main menu, so opening a sub menu leaves it unchanged.
	 * Being static, it can run in onCreate before any view exists.
	 */
	public static void onMenuTypeChanged(MenuType menuType) {
		mCurrentMenuType = menuType;
		if (menuType instanceof AbstMain) {
			mLastMainMenu = (AbstMain) menuType;
		}
	}

	/**
	 * Shows the toggle if it is gone and checks it for RFID. The checked-change listener then
	 * sends SetMode only if the reader's actual mode differs.
	 */
	public void displayScannerMode(MODE mode) {
		if (mTbScannerMode.getVisibility() == View.GONE)
			mTbScannerMode.setVisibility(View.VISIBLE);

		mTbScannerMode.setChecked(mode == MODE.RFID);
	}

	public MenuType getInitMenuType() {
		return mInitMenuType;
	}

	public Fragment getFragment() {
		return mFragment;
	}

	@Override
	public void onNavigationDrawerItemSelected(BaseSub menuType) {
		// The project may reset its reading resources for this activity before the drawer choice
		// goes through the same gate as any other replace.
		if (ProjectManager.onProjectListener() != null) {
			ProjectManager.onProjectListener().initReadingResource(MenuActivity.this);
		}
		confirmReplace(menuType);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Click Event */
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.ivTopLeftMenu:
				mNavigationDrawerFragment.openDrawer();
				break;
			case R.id.ivTopHome:
				// Off the initial screen, home first asks the fragment, or the current page of a
				// paging fragment, whether closing needs confirmation, and goes straight to the
				// initial menu only when neither applies. On the initial screen it acts only for
				// admins, moving them to the admin menu and clearing the table-check flag.
				if (mInitMenuType != mCurrentMenuType) {
					if (mFragment instanceof ConfirmCloseable) {
						// 닫기 확인이 필요한 화면
						DefStaticDlg.showConfirmClose(this, ((ConfirmCloseable) mFragment).getCollection(),
								(mFragment instanceof DefStaticDlg.OnSave ? (DefStaticDlg.OnSave) mFragment : null));
					} else if (mFragment instanceof AbstPagingableSubMenuFragment) {
						// 페이지형 화면은 현재 페이지 기준으로 닫기 확인
						AbstPageFragment page = (AbstPageFragment) ((AbstPagingableSubMenuFragment) mFragment).getCurrentPage();
						// A page that is not ConfirmCloseable passes a null collection, and one
						// that is not OnSave passes no save callback.
						DefStaticDlg.showConfirmClose(this, (page instanceof ConfirmCloseable ? ((ConfirmCloseable) page).getCollection() : null),
								(page instanceof DefStaticDlg.OnSave ? (DefStaticDlg.OnSave) page : null));
					} else {
						// 초기 메뉴로 이동
						replaceInitFragment();
					}
				} else {
					if (DefSetting.IS_ADMIN) {
						DefCommon.finishAndNextActivity(context, AdminMenuActivity.class);
						DefConst.CREATE_TABLES_AND_CHECK_OLD_DATAS = false;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the initial menu. On the listed model prefixes it also queries the server unless the
	 * certification flag and info are both already set.
	 */
	public void replaceInitFragment() {
		replaceFragment(mInitMenuType);

		// 단말 인증 여부 조회
		if (!(DefSetting.IS_DEVICE_CERTIFICATION && DefSetting.DEVICE_CERTIFY_INFO != null) && StringUtils.startsWithAny(Build.MODEL, "EF4", "EF5", "ET51"))
			getDeviceCertification();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so scanner states and unlock events
		// update the bar only while the activity is started. The three scanner actions are
		// app-defined names.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixmenex.onScannerConnected");
		intentFilter.addAction("com.ixmenex.onScannerDisConnected");
		intentFilter.addAction("com.ixmenex.onScannerBatteryChanged");
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mBatteryBroadcastReceiver, intentFilter);

		// On models whose name contains this text, the alarm stream volume is changed while the
		// activity is started and changed again in onStop.
		if (Build.MODEL.contains("TC20")) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_ALARM, -100, 0);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mBatteryBroadcastReceiver);

		if (Build.MODEL.contains("TC20")) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_ALARM, 100, 0);
		}
	}

	BroadcastReceiver mBatteryBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 스캐너 연결/배터리 상태 표시 및 화면 잠금 해제 처리
			if (intent.getAction() == null)
				return;
			// Connected shows the label with an icon on models starting with ET, and with the
			// battery percent elsewhere; a missing extra shows 0%. User present means the keyguard
			// was dismissed, so the lock check restarts from a fresh idle clock and the scanner
			// reconnects where supported.
			switch (intent.getAction()) {
				case "com.ixmenex.onScannerConnected":
					mPbBettery.setVisibility(View.VISIBLE);
					if (Build.MODEL.startsWith("ET")) {
						mPbBettery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.connected, 0, 0, 0); // 연결 표시
					} else {
						mPbBettery.setText(intent.getIntExtra("extraBatteryCurrent", 0) + "%");
					}
					break;
				case "com.ixmenex.onScannerDisConnected":
					mPbBettery.setVisibility(View.GONE);
					break;
				case "com.ixmenex.onScannerBatteryChanged":
					mPbBettery.setText(intent.getIntExtra("extraBatteryCurrent", 0) + "%");
					break;
				case Intent.ACTION_USER_PRESENT:   //화면 잠금 해제 후
					// Cancelling first matters: startTimer returns early while a timer exists, so
					// without it the lock timer cancelled before locking would never restart.
					cancleTimer();
					DefSetting.APP_LAST_ACTION = System.currentTimeMillis();
					whenScreenUnLockScannerConn(); // 스캐너 재연결
					startTimer();
					break;
			}
		}
	};

	public void confirmReplace(MenuType menuType) {
		// On the listed model prefixes without both certification flag and info, only the scanner
		// connect and certification menus open. Any other choice shows the certification alert and
		// skips the project hook.
		if (!(DefSetting.IS_DEVICE_CERTIFICATION && DefSetting.DEVICE_CERTIFY_INFO != null) && StringUtils.startsWithAny(Build.MODEL, "EF4", "EF5", "ET51")) {
			if (menuType == DefaultActionSub.CMN_SCANNER_CONNECT || menuType == DefaultActionSub.DEVICE_CERTIFICATION) {
				replaceFragment(menuType);
			} else {
				alertDeviceCertification();
			}
			return;
		}

		// With a project listener, a false return from confirmReplaceMenu vetoes the replace.
		// Without one, every choice is applied.
		if (ProjectManager.onProjectListener() == null
				|| ProjectManager.onProjectListener().confirmReplaceMenu(this, menuType)) {
			replaceFragment(menuType);
		}
	}

	public void replaceFragment(MenuType menuType) {
		// Any replace counts as user activity and resets the idle clock.
		DefSetting.APP_LAST_ACTION = System.currentTimeMillis();
		// ActionableSub 유형 메뉴는 지정된 Action 실행
		if (menuType instanceof ActionableSub) {
			// Actionable menus only clear the scanner search and run their action with the initial
			// and current menu types. mFragment, the title and the current menu type stay as they
			// are here.
			ScannerHelper.removeSearch();
			((ActionableSub) menuType).getAction().onAction(context, MenuActivity.this, mInitMenuType, mCurrentMenuType);
		} else {
			// 액션이 아닌 일반적인 화면이동시
			try {
				// Tag encoding is switched off, the search removed, and the focused view loses
				// focus and the soft keyboard before the old fragment is swapped out.
				ScannerHelper.SetTagEncode(false);
				ScannerHelper.removeSearch();

				View view = getCurrentFocus();
				if (view != null && mInputMethodManager != null) {
					mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
					view.clearFocus();
				}

				// A FormSub names its fragment class, created through its no-argument constructor;
				// any other type gets the main menu fragment. If creation throws, the catch below
				// runs and mFragment keeps the old fragment.
				if (menuType instanceof FormSub) {
					Class<Fragment> f = (Class<Fragment>) ((FormSub) menuType).getFragmentClass();
					mFragment = f.newInstance();
				} else {
					mFragment = MainMenuFragment.class.newInstance();
				}
				// 폴더접힘 버튼 display 처리
				if (mFragment instanceof OnFoldingListener) {
					// Both toggles are unchecked before mOnFoldingListener changes, so any
					// resulting change callbacks still reach the previous listener rather than the
					// new fragment.
					mTbFoldMst.setChecked(false);
					mTbFoldDet.setChecked(false);
					mOnFoldingListener = (OnFoldingListener) mFragment;
					mTbFoldMst.setVisibility(mOnFoldingListener.useFoldingMst() ? View.VISIBLE : View.GONE);
					mTbFoldDet.setVisibility(mOnFoldingListener.useFoldingDet() ? View.VISIBLE : View.GONE);
				} else {
					mTbFoldMst.setVisibility(View.GONE);
					mTbFoldDet.setVisibility(View.GONE);
					mOnFoldingListener = null;
				}
				// 프레그먼트에 데이터 전달할 번들 생성(메뉴타입 전달)
				Bundle arg = new Bundle();
				// The fragment reads its menu type from its arguments under the MenuType class
				// name, the same key the launching intent uses.
				arg.putSerializable(MenuType.class.getName(), menuType);
				mFragment.setArguments(arg);
				// 화면 전환
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.content, mFragment);
				// commit only schedules the swap, so the new fragment is not yet attached when the
				// following lines run.
				transaction.commit();
				// top Title을 선택한 메뉴로 설정
				setTopTitle(getString(menuType.getTitleRes()));

				onMenuTypeChanged(menuType);

				// The outgoing fragment's listener hears about the replace that removes it. Only
				// afterwards is the listener switched to the new fragment.
				if (mReplaceFragmentListener != null) {
					if (menuType == mInitMenuType)
						mReplaceFragmentListener.onReplaceInitMenuType();
					else
						mReplaceFragmentListener.onReplace(menuType);
				}
				mReplaceFragmentListener = mFragment instanceof OnReplaceFragmentListener ? (OnReplaceFragmentListener) mFragment : null;
				// Logs a select_content event with the menu title as item_name.
				loggingFirebaseEvent("item_name", getString(menuType.getTitleRes()), "select_content"); // Firebase Event Logging
			} catch (Exception ex) {
				// Any exception ends the replace with an error toast, and only a
				// NullPointerException is also logged. Steps already done, such as toggle changes,
				// are not undone.
				if (ex instanceof NullPointerException) {
					Log.e("MenuActivity.class", "MenuActivity replaceFragment exception", ex);
				}
				UsToast.show(MenuActivity.this, "화면 이동 중 오류가 발생했습니다.");
			}
		}
	}

	public void setTopTitle(String title) {
		topTitle.setText(String.format("%s", title));
	}

	public static MenuType getCurrentMenuType() {
		return mCurrentMenuType;
	}

	/**
	 * 현재 화면을 새로 연다 (작업 스레드에서 불려도 UI 스레드에서 교체)
	 */
	public static void switchToCurrentForm(MenuActivity activity) {
		// The current menu type is read when the runnable runs on the UI thread, not when this is
		// called.
		activity.runOnUiThread(() -> activity.replaceFragment(mCurrentMenuType));
	}

	public static AbstMain getLastMainMenu() {
		return mLastMainMenu;
	}

	@Override
	public void onBackPressed() {
		// Off the initial menu, two presses within two seconds act like the home button. On it,
		// admins need the same double press to reach the admin menu. Other users get a dialog
		// whose negative button, labelled OK, finishes and whose positive button, labelled Cancel,
		// does nothing.
		if (mInitMenuType != mCurrentMenuType) {
			if (twoCountExit(context)) onClick(topHome);
		} else {
			if (DefSetting.IS_ADMIN) {
				if (twoCountExit(context)) {
					DefCommon.finishAndNextActivity(context, AdminMenuActivity.class);
					DefConst.CREATE_TABLES_AND_CHECK_OLD_DATAS = false;
				}
			} else {
				new AlertDialog.Builder(context).setCancelable(false)//
						.setMessage(context.getString(R.string.msg_exit_msg2)) //
						.setNegativeButton(context.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						})//
						.setPositiveButton(context.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}).show();
			}
		}
	}

	/**
	 * Example: a press at t=10000 stores 10000, shows the hint toast and returns false. A press at
	 * 11500 gives 1500 <= 2000, resets the time to 0 and returns true. One at 13000 instead gives
	 * 3000 and starts a new window. Any hint toast still showing is cancelled first.
	 */
	public static boolean twoCountExit(Context context) {
		if (mBackPressedToast != null)
			mBackPressedToast.cancel();
		long tempTime = System.currentTimeMillis();
		long intervalTime = tempTime - backPressedTime;

		if (intervalTime <= FINISH_INTERVAL_TIME) {
			backPressedTime = 0;
			return true;
		} else {
			backPressedTime = tempTime;
			mBackPressedToast = Toast.makeText(context, context.getString(R.string.msg_exit_msg1), Toast.LENGTH_SHORT);
			mBackPressedToast.show();
			return false;
		}
	}

	@Override
	public void finish() {
		// Finishing through this override shuts the scanner down (stop, clear, dispose, release)
		// before the activity ends.
		ScannerHelper.Stop();
		ScannerHelper.Clear();
		ScannerHelper.Dispose();
		ScannerHelper.Release(true);
		super.finish();
	}

	public void requestBarcodeCameraScan() {
		// display the Camera Barcode Scanner
		final IntentIntegrator integrator = new IntentIntegrator(this);
		// The result returns through onActivityResult, where IntentIntegrator.parseActivityResult
		// recognises it.
		integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
	}

	/** 화면 잠금 전 스캐너 연결 해지 */
	public void whenScreenLockScannerDisconn() {
		// EF4, EF5, C72, CK 모델 대상
		if (isScreenLockState) return;
		// Skipped when a lock is already recorded. This runs on the timer thread, so on the listed
		// model prefixes the battery label is hidden through runOnUiThread before the scanner is
		// released and disconnected.
		if (StringUtils.startsWithAny(Build.MODEL, "EF4", "EF5", "C72", "CK")) {
			((Activity) context).runOnUiThread(() -> mPbBettery.setVisibility(View.GONE));
			ScannerHelper.Release(true);
			ScannerHelper.Disconnect();
		}
	}

	/** 화면 잠금해제 후 스캐너 재연결 */
	public void whenScreenUnLockScannerConn() {
		// EF4, EF5, C72, CK 모델 대상
		if (!ScannerHelper.IsConnected() && StringUtils.startsWithAny(Build.MODEL, "EF4", "EF5", "C72", "CK")) {
			// Reconnects only when disconnected on the listed prefixes. The saved reader mode
			// becomes the current mode, or RFID when none is known, and a ScreenLockListener
			// fragment receives today's date as yyyyMMdd.
			ScannerHelper.requestConnectLastScanner();
			DefPref.LAST_READER_MODE.set((ScannerHelper.getMode() != null ? ScannerHelper.getMode() : MODE.RFID).name());
			if (mFragment instanceof ScreenLockListener) {
				((ScreenLockListener)mFragment).onUnLockScreenEvent(DefCommon.getTodayDate("yyyyMMdd"));
			}
		}
		// Cleared on every call so the next idle lock can release the scanner again.
		isScreenLockState = false;
	}

	/**************************** 화면 잠금설정 Process Start *****************************/
	public static class ScreenLockDeviceAdminReceiver extends DeviceAdminReceiver {
		/**
		 * The component named in the add-admin request and checked by isAdminActive. Both
		 * callbacks only call super.
		 */
		@Override
		public void onEnabled(Context context, Intent intent) {
			super.onEnabled(context, intent);
		}

		// 기기관리 권한 해제시
		@Override
		public void onDisabled(Context context, Intent intent) {
			super.onDisabled(context, intent);
		}
	}

	// 잠금설정 Timer 호출 위치 - onCreate
	// 화면 터치시 마지막 동작 시간 갱신
	@Override
	public synchronized boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch resets the idle clock read by both timers before the event is dispatched.
		DefSetting.APP_LAST_ACTION = System.currentTimeMillis();
		return super.dispatchTouchEvent(ev);
	}

	public synchronized void startTimer() {
		if (mTimer != null) return; // 이미 실행중임
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs once a minute starting immediately, and only while the keyguard is not
				// shown. Example: last action at 0 and now 601000 ms gives 601 s > 600, so a lock
				// is due; at 600000 ms it gives 600 and waits.
				if (!keyguardManager.inKeyguardRestrictedInputMode()) {
					long lockSeconds = (System.currentTimeMillis() - DefSetting.APP_LAST_ACTION) / 1000L;
					if (lockSeconds > 600L) {// 10분
						ComponentName deviceAdmin = new ComponentName(context, ScreenLockDeviceAdminReceiver.class);
						if (mDPM == null)
							mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
						// Without admin rights, the add-admin screen is requested once, guarded by
						// isShowing. With rights, the timer is cancelled, the scanner released
						// where supported, the lock state set and the screen locked.
						if (!mDPM.isAdminActive(deviceAdmin) && !isShowing) {
							isShowing = true;
							Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
							intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
							intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "잠금 설정 권한");
							startActivityForResult(intent, 101);
						} else if (mDPM.isAdminActive(deviceAdmin)) {
							// 배터리 충전 상태 조회
							Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
							int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
							if (status == BatteryManager.BATTERY_STATUS_CHARGING) { // 충전중인 경우

							}
							// Cancelling before locking ends the periodic check.
							// ACTION_USER_PRESENT restarts it after unlock.
							cancleTimer();
							whenScreenLockScannerDisconn(); // 화면 잠금 전에 스캐너 연결 해지
							isScreenLockState = true;
							mDPM.lockNow();
						}
					}
				}
			}
		};
		// schedule 실행 : Timer 실행
		mTimer.schedule(mTimerTask, 0, 60000); // 0 : 지연없이 즉시 시작, 60000 : 1분 간격
	}

	// 잠금설정 Timer 종료
	public synchronized void cancleTimer() {
		// Clearing mTimer lets startTimer build a new one, because a cancelled java.util.Timer
		// cannot be scheduled again.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
			mTimerTask = null;
		}
	}

	/**
	 * 함수명 : onActivityResult
	 * <p>
	 * 설  명 : 기기관리자 활성화에 대한 개별 User Control 허용
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 is the device admin prompt. Granting keeps isShowing true; refusal clears it
		// and stops the lock timer until an unlock restarts it.
		synchronized (this) {
			// ADMIN 권한 사용자 체크
			if (requestCode == 101) {
				isShowing = resultCode == RESULT_OK;
				if (!isShowing) cancleTimer();
			}
		}
		// Every result is offered to the scan integration first. A non-null parse is a scan and
		// reaches the fragment only with contents, so a cancelled scan is dropped. Other results
		// reach the superclass only when the fragment does not claim them.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) { // camera BarcodeScan result Handling
			if (mFragment instanceof OnCameraBarcodeScanListener && result.getContents() != null) {
				((OnCameraBarcodeScanListener) mFragment).onCameraBarcodeScan(result.getContents());
			}
		} else if (!(mFragment instanceof OnActivityResultListener && ((OnActivityResultListener) mFragment).onFragmentResult(requestCode, resultCode, data))) {
			// 카메라 바코드 스캔 결과가 아니고 Fragment에서 처리하지 않은 경우
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**************************** FirebaseAnalytics Process start *****************************/
	protected void loggingFirebaseEvent(String key, String value, String eventName) {
		// Does nothing until onCreate has obtained the analytics instance.
		if (mFirebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString(key, value);
			mFirebaseAnalytics.logEvent(eventName, bundle);
		}
	}

	/**************************** App Versioning Process start *****************************/
	@Override
	public int getFormVersion() {
		return 0;
	} // 버전 추가시 실제 버전 번호로 수정

	// 첫번째 버전부터 자기 버전에 필요한 업그레이드 메시지를 정리
	// 없는 버전에 대해서는 null 처리
	@Override
	public int[] getUpgradeFormMsgs(int oldVersion) {
		return null;
	}


	/************************* 단말 인증처리 ***************************/
	/** 단말 미인증 처리 경고 다이얼로그 */
	public void alertDeviceCertification() {
		// Skipped once certification info is stored. The dialog has no negative button, and
		// confirming opens the certification menu.
		if (DefSetting.DEVICE_CERTIFY_INFO != null) return;

		UsDlgSimple.build(context, () -> replaceFragment(DefaultActionSub.DEVICE_CERTIFICATION))
			.removeNegativeButton()
			.setTitle("알림")
			.setMsg("인증되지 않은 장비입니다.\n인증 후 사용가능합니다.")
			.show();
	}

	/** 서버 인증처리 현황 조회 및 응답값 처리 */
	private void getDeviceCertification() {
		// Needs a customer code and a network connection; otherwise the certification state is
		// left untouched.
		if (StringUtils.isBlank(DefSetting.CD_CUSTOMER) || !DefCommon.isNetworkConnected(context)) return;
		UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
			@Override
			protected void onPreExecute() {
				// Both are cleared before the query, so confirmReplace's gate stays closed on the
				// listed models until a successful answer arrives.
				DefSetting.IS_DEVICE_CERTIFICATION = false;
				DefSetting.DEVICE_CERTIFY_INFO = null;
			}

			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				/** 단말 인증 체크 */
				Response<Apply<DeviceCertify>> response = Rest.USUNG_COMMON.auth_device_certify().execute();
				// Only a successful response with YN_APPLY true stores the info. A failed response
				// shows its error body as a toast and returns false.
				if (response.isSuccessful()) {
					Apply<DeviceCertify> ds = response.body();
					if (ds.YN_APPLY) {
						DefSetting.IS_DEVICE_CERTIFICATION = true;
						DefSetting.DEVICE_CERTIFY_INFO = ds.INFO;
					}
					return ds.YN_APPLY;
				} else {
					UsToast.showErrorBody(context, response);
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Only an explicit false shows the alert; a null result does not.
				if (result != null && !result) {
					alertDeviceCertification();
				}
			}
		});
	}

	/************************** KillTag Number Process Start **************************/
	public void getKillTagCertifyNumber() {
		// Runs the query in the background. No post-execute step is defined, so the outcome is
		// visible only through DefSetting.KILL_TAG_CERT_NUMBER.
		UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
			@Override
			protected void onPreExecute() {
				// Cleared before the query. If the query fails, is not applied or returns a blank
				// number, it stays null and no entered number matches.
				DefSetting.KILL_TAG_CERT_NUMBER = null;
			}

			@Override
			public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				/** 서버 killTag 인증번호 조회 */
				Response<Apply<String>> response = Rest.USUNG_COMMON.auth_device_killTagCertifyNumber().execute();
				if (response.isSuccessful() && response.body().YN_APPLY && !StringUtils.isBlank(response.body().INFO)) {
					DefSetting.KILL_TAG_CERT_NUMBER = response.body().INFO;
					return true;
				}
				return false;
			}

		});
	}

	public void hideImplicitKeybarod(boolean hide) {
		// Does nothing unless a view has focus and the input method manager was obtained in
		// onCreate.
		if (getCurrentFocus() != null && mInputMethodManager != null) {
			 mInputMethodManager.toggleSoftInput(hide ? InputMethodManager.SHOW_IMPLICIT : InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/****************** Action Timer Process Start *******************/
	// Activity 실행시 Timer 실행
	private void startActionGestureTimer() {
		mActionTimer = new Timer();
		mActionTimerTask = new TimerTask() {
			@Override
			public void run() {
				// 21600 s is six hours. Example: last action at 0 and now 21601000 ms gives 21601
				// > 21600, so the dialog is due.
				long LockTimes = 21600L;
				long lockSeconds = (System.currentTimeMillis() - DefSetting.APP_LAST_ACTION) / 1000L;
				if (lockSeconds > LockTimes) { // 6시간
					// The flag limits the dialog to one per idle period, and any check under the
					// limit clears it for the next period. Confirming turns off auto login, clears
					// the table-check flag, releases the scanner and moves to the login screen.
					if (mAutoLogoutShown) return;
					mAutoLogoutShown = true;
					runOnUiThread(() -> UsDlgSimple.build(context, () -> {
						DefPref.CHECK_AUTO_LOGIN.set(false);
						DefConst.CREATE_TABLES_AND_CHECK_OLD_DATAS = false;
						ScannerHelper.Release(true);
						DefCommon.finishAndNextActivity(context, LoginActivity.class);
					}).setTitle(R.string.title_dialog_auto_logout)
					  .setMsg(R.string.msg_dialog_auto_logout)
					  .show());
				} else {
					mAutoLogoutShown = false;
				}
			}
		};
		mActionTimer.schedule(mActionTimerTask, 0, 60000); // 0 : 지연없이 즉시 시작, 60000 : 1분 간격
	}

	@Override
	protected void onDestroy() {
		// 잠금설정 Timer 종료
		cancleTimer();
		// Action Timer 종료
		if (mActionTimer != null) {
			// The action timer is stopped like the lock timer. Its task would otherwise keep
			// checking every minute after the activity is destroyed.
			mActionTimer.cancel();
			mActionTimer = null;
			mActionTimerTask = null;
		}
		// RxJava2 Disposable Dispose
		if (!mCompositeDisposable.isDisposed())
			mCompositeDisposable.dispose();

		super.onDestroy();
	}
}

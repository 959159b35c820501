/*
 * Prepares the login screen and the device identity the rest of the app reads from DefSetting.
 * onCreate clears DefSetting, fills in the machine serial and Android id through a chain of
 * fallbacks, and tries to turn on Bluetooth. It then shows either the default login layout or one
 * supplied by the project's layout service. The permission helpers request only permissions that
 * are still missing. Any permission that is already granted, or is granted in the callback, goes
 * through onPermissionGranted, which stores the phone number once READ_PHONE_STATE is allowed.
 */
package com.ixmenex.common.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;

import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.service.LayoutService;
import com.ixmenex.common.utils.DefSetting;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends AbstActivity {
	
	static final int REQUEST_PERMISSION_CODE = 0;
	
	LayoutService layoutService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing must happen first, because the identifier values set below would otherwise be
		// wiped.
		DefSetting.clear();

		// A null service selects the built-in login layout below.
		layoutService = ProjectManager.loginLayoutService();

		DefSetting.MACHINE_SERIAL = Build.SERIAL;
		DefSetting.ANDROID_ID = Build.SERIAL;
		// First fallback: if the build serial is empty or the literal "unknown", both values come
		// from the Wi-Fi MAC address.
		if (StringUtils.isEmpty(DefSetting.MACHINE_SERIAL) || DefSetting.MACHINE_SERIAL.equals("unknown")) {
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			DefSetting.MACHINE_SERIAL = manager.getConnectionInfo().getMacAddress();
			DefSetting.ANDROID_ID = manager.getConnectionInfo().getMacAddress();
		}

		// Second fallback: if the value is still empty or equals this fixed MAC string, ANDROID_ID
		// comes from secure settings, and MACHINE_SERIAL changes only on models starting with
		// "C72" or "CK" running Q or later, so the two values can differ from here on.
		if (StringUtils.isEmpty(DefSetting.MACHINE_SERIAL) || StringUtils.equals(DefSetting.MACHINE_SERIAL, "02:00:00:00:00:00")) {
			DefSetting.ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (StringUtils.startsWithAny(Build.MODEL, "C72", "CK") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				DefSetting.MACHINE_SERIAL = Settings.Global.getString(getContentResolver(), "Serial");
			}
		}

		try {
			// 블루투스 사용
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!bluetoothAdapter.isEnabled())
				bluetoothAdapter.enable();
		} catch (Exception e) {
			// Only a NullPointerException, such as a device with no Bluetooth adapter, is logged;
			// other exceptions are caught without logging, and onCreate carries on either way.
			if ( e instanceof NullPointerException){
				Log.e("LoginActivity.class", "LoginActivity onCreate exception", e);
			}
		}

		if (layoutService == null) {
			// 기본 로그인 화면 설정
			setContentView(R.layout.activity_login);
		} else {
			// 로그인 화면 설정
			setContentView(layoutService.getLayoutRes());

			// 로그인 화면 초기화
			this.layoutService.onCreated(this);
		}
	}

	/**
	 * The order of this list does not matter; each entry is checked on its own.
	 */
	String[] DEFAULT_REQUEST_PERMISSION = new String[] {
			// 1. READ_PHONE
			Manifest.permission.READ_PHONE_STATE,
			// 2. WRITE_EXTERNAL
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			// 3. READ_EXTERNAL
			Manifest.permission.READ_EXTERNAL_STORAGE,
			// 4. gps
			Manifest.permission.ACCESS_FINE_LOCATION };
	
	public void requestDefaultPermission() {
		requestPermission(DEFAULT_REQUEST_PERMISSION);
	}
	
	/**
	 * Permissions that are already granted are handled at once. The missing ones are sent together
	 * in a single system request under REQUEST_PERMISSION_CODE, and no request is made when none
	 * are missing.
	 */
	public void requestPermission(String... permissions) {
		List<String> requires = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this,
					permission) != PackageManager.PERMISSION_GRANTED) {
				requires.add(permission);
			} else {
				// 퍼미션 허용됨
				onPermissionGranted(permission);
			}
		}
		// 퍼미션이 허용되지 않음
		if (requires.size() != 0) {
			ActivityCompat.requestPermissions(this,
					requires.toArray(new String[0]),
					REQUEST_PERMISSION_CODE);
		}
	}
	
	public boolean checkSelfDefaultPermissions() {
		return checkSelfPermissions(DEFAULT_REQUEST_PERMISSION);
	}
	
	/**
	 * Returns true only if every listed permission is granted; an empty list also returns true.
	 */
	public boolean checkSelfPermissions(String... permissions) {
		for (String permission : permissions) {
			if ( ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	
	// 퍼미션 콜백
	@Override
	 public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Results with other request codes are ignored, and denied permissions trigger nothing.
		if (requestCode == REQUEST_PERMISSION_CODE) {
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					onPermissionGranted(permissions[i]);
				}
			} 
		} 
	} 
		
	// 퍼미션 처리
	private void onPermissionGranted(String permission) {
		// READ_PHONE_STATE is the only permission with an action; other granted permissions are
		// no-ops.
		switch (permission) {
		case Manifest.permission.READ_PHONE_STATE:
			DefSetting.DS_PHONENUM = getTelephony();
			break;
		}

	}

	// 전화번호 가져오기
	private String getTelephony() {
		// Stays "" when the permission is missing; a null from getLine1Number is returned as null.
		String phoneNum = "";

		// READ_PHONE_STATE 퍼미션이 없는 경우 default 값으로 ""을 전달한다.
		try {

			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				phoneNum = telephonyManager.getLine1Number();
			}
			// +8210 으로 시작하는 번호는 010 형식으로 변환한다.
			if (phoneNum != null && phoneNum.startsWith("+8210")) {
				// Example: "+821012345678" becomes "01012345678".
				phoneNum = phoneNum.replace("+8210", "010");
			}

		}catch (Exception e){
			if ( e instanceof NullPointerException){
				Log.e("LoginActivity.class", "LoginActivity getTelephony exception", e);
			}
		}

		return phoneNum;
	}

	// 뒤로가기 버튼 눌렀을때 처리 함수
	@Override
	public void onBackPressed() {
		// Only the positive button finishes the activity; the negative button just closes the
		// dialog.
		UsDlgSimple.build(this, new AbstListenDialog.OnListenDialogListener() {
			@Override
			public void onPositiveBtnClick() {
				finish();
			}
		}).setMsg(R.string.msg_exit_msg2).setNegativeButton().show();

	}
}

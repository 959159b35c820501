/*
 * Static helpers for an Android app: number and date formatting, hex and fixed-length code
 * conversion, network status, zip extraction, activity switching, local SQLite table upgrades, and
 * downloading and installing an update APK. Most methods stand alone; the only shared state is the
 * static format objects and the preference entries in DefPref. There are two APK paths. updateAPK
 * fetches the whole file through UsAsync, while testUpdateAPK runs ApkFileDownloadTask, which
 * resumes a partial update.apk with an HTTP Range request and a byte count kept in
 * DefPref.LAST_DOWNLOAD_PERCENTAGE. Both check the unknown-sources setting first and end by
 * opening the package installer on the downloaded file.
 */
package com.ixmenex.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.JsonSyntaxException;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstApp;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Info_Reader;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.utils.ex.RecordSet;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

@SuppressWarnings("unchecked")
public class DefCommon {
    private static final String TAG = "DefCommon";
    /**
     * 버퍼 사이즈
     */
    private static int BUFFER_SIZE = 8192;
    private static Dialog printerSettingDialog;

	/**
	 * 숫자 형식화 객체
	 */
	protected final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,###");
	/**
	 * 날짜 형식화 객체 (코드용)
	 */
	protected final static SimpleDateFormat DATE_FORMAT_CODE = new SimpleDateFormat("yyyyMMdd");
	/**
	 * 날짜 형식화 객체 (조회용)
	 */
	protected final static SimpleDateFormat DATE_FORMAT_DISPLAY = new SimpleDateFormat("yyyy-MM-dd");
	protected final static SimpleDateFormat DATE_FORMAT_DISPLAY_DETAIL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**************************************************************************
	 * <pre>
	 * Zip 스트림을 지정 폴더에 압축 해제
	 * </pre>
	 * @param zipStream
	 * @param targetDir
	 * @return 압축 해제된 파일 목록
	 **************************************************************************/
	public static UsList<File> unzip(InputStream zipStream, String targetDir) throws IOException {
		// Collects every accepted entry, directories included, in archive order; entries skipped
		// by the target-folder check are not added.
		UsList<File> files = new UsList<>();
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			// The trailing separator matters because entry names are joined to this string by
			// plain concatenation; without it "out" plus "a.txt" would become the sibling
			// "outa.txt".
			if (!targetDir.endsWith(File.separator)) {
				targetDir = targetDir + File.separator;
			}
			File dir = new File(targetDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			// Line breaks are removed and whitespace trimmed only for the base used in entry paths
			// and in the containment check; the mkdirs call above still uses the unmodified
			// targetDir.
			String baseDir = targetDir.replaceAll("(\\r\\n|\\r|\\n|\\n\\r)", "").trim();
			String basePath = new File(baseDir).getCanonicalPath();
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipStream, BUFFER_SIZE));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					String path = baseDir + entry.getName();
					File file = new File(path);
					// Canonical paths resolve "..", "." and symbolic links, so an entry named
					// "../x" under base /data/out resolves to /data/x and fails the prefix test
					// below.
					String filePath = file.getCanonicalPath();
					// Appending the separator to basePath stops a sibling such as /data/outside
					// from passing as a child of /data/out.
					if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
						// 대상 폴더 밖을 가리키는 항목은 건너뜀
						Log.e("DefCommon.class", "Zip entry outside target directory: " + entry.getName());
						continue;
					}
					files.add(file);
					if (entry.isDirectory()) {
						if (!file.isDirectory()) {
							file.mkdirs();
						}
						continue;
					}
					// Parent folders are created here because an archive may hold a file entry
					// without a separate entry for its folder.
					File parent = file.getParentFile();
					if (parent != null && !parent.isDirectory()) {
						parent.mkdirs();
					}
					// The false flag truncates any existing file of the same name, so extraction
					// overwrites rather than appends.
					FileOutputStream fos = new FileOutputStream(file, false);
					BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
					try {
						int read;
						// Reading from the ZipInputStream returns -1 at the end of the current
						// entry, not the end of the archive, so this loop copies exactly one
						// entry.
						while ((read = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
							bos.write(buffer, 0, read);
						}
						zis.closeEntry();
					} catch (IOException e) {
						// 항목 하나의 쓰기 실패는 기록 후 호출자에게 전달
						Log.e("DefCommon.class", "IOException exception", e);
						throw e;
					} finally {
						// The flush has to come before fos.close so that bytes still held in the
						// buffered stream reach the file; the later bos.close then closes the same
						// underlying stream again.
						bos.flush();
						fos.close();
						bos.close();
					}
				}
			} catch (IOException e) {
				Log.e("DefCommon.class", "IOException exception", e);
				throw e;
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			Log.e("DefCommon.class", "IOException exception", e);
			throw e;
		}
		return files;
	}

	/**
	 * Converts to HSV and scales only brightness (value) by 0.8, leaving hue and saturation as
	 * they are; a value of 1.0 becomes 0.8 and 0.5 becomes 0.4. The single-argument HSVToColor
	 * returns a fully opaque color, so any alpha in the input is dropped.
	 */
	public static int darkenColor(int color){
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

	/**************************************************************************
	 * <pre>
	 * int형 변환 실패시 0 리턴
	 * </pre>
	 * @param txt
	 * @return
	 **************************************************************************/
	public static int tryParseInt(String txt) {
		// null, empty, non-numeric text and values beyond the int range all make parseInt throw,
		// so for example "12a" and "2147483648" both give 0.
		int result = 0;
		try {
			result = Integer.parseInt(txt);
		} catch(Exception e) {}
		return result;
	}

	/**************************************************************************
	 * <pre>
	 * 날짜 유효성 확인.
	 * </pre>
	 * @param dateString
	 * @param format
	 * @return
	 **************************************************************************/
	public static boolean tryDateFormatCheck(String dateString, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.KOREA);
		// Non-lenient parsing rejects out-of-range fields such as month 13 or day 30 in February,
		// which lenient mode would roll into the next month.
		sdf.setLenient(false);
		try {
			sdf.parse(dateString);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**************************************************************************
	 * <pre>
	 * 자릿수만큼 앞에 0을 채운 숫자 문자열 반환 (예: 7, 3 -> "007")
	 * </pre>
	 **************************************************************************/
	public static String formatDecimalStr(int value, int length) {
		// The width only pads and never truncates: (1234, 3) gives "1234", and (-7, 3) gives "-07"
		// because the minus sign counts toward the width.
		return String.format("%0" + length + "d", value);
	}

	/**************************************************************************
	 * <pre>
	 * 1000 단위 쉼표 문자열 반환
	 * </pre>
	 * @param value
	 * @return
	 **************************************************************************/
	public static String formatDecimal(int value) {
		try {
			// Uses the shared "#,###" pattern, so 1234567 becomes "1,234,567" and 0 becomes "0".
			return DECIMAL_FORMAT.format(value);
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}

	/**************************************************************************
	 * <pre>
	 * 1000 단위 쉼표 문자열 반환
	 * </pre>
	 * @param value
	 * @return
	 **************************************************************************/
	public static String formatDecimal(String value) {
		// Commas are stripped before parsing so text that is already formatted can be formatted
		// again: "1,234" becomes 1234 and then "1,234". Text that is not an int makes parseInt
		// throw, and that exception is not caught here.
		return formatDecimal(Integer.parseInt(value.replace(",", "")));
	}

	/**************************************************************************
	 * <pre>
	 * 날짜 형식화 문자열 반환
	 * </pre>
	 * @param ymd
	 * @param cal
	 * @return
	 **************************************************************************/
	public static String formatDate(CDS.Type ymd, Calendar cal) {
		// CODE gives yyyyMMdd and DISPLAY gives yyyy-MM-dd; any other type, including null, falls
		// through to the literal text below instead of throwing.
		if (ymd == CDS.Type.CODE) {
			return DATE_FORMAT_CODE.format(cal.getTime());
		}
		if (ymd == CDS.Type.DISPLAY) {
			return DATE_FORMAT_DISPLAY.format(cal.getTime());
		}
		return "type is null";
	}

	/**************************************************************************
	 * <pre>
	 * 	날짜 Data 반환
	 * </pre>
	 * @param ymd
	 * @param value
	 * @return
	 **************************************************************************/
	public static Date parseDate(CDS.Type ymd, String value) {
		// Returns null both when the text does not match the chosen pattern and when the type is
		// neither CODE nor DISPLAY, so callers cannot tell the two cases apart.
		try {
			if (ymd == CDS.Type.CODE) {
				return DATE_FORMAT_CODE.parse(value);
			}
			if (ymd == CDS.Type.DISPLAY) {
				return DATE_FORMAT_DISPLAY.parse(value);
			}
		} catch (ParseException e) {
			return null;
		}
		return null;
	}

	/**************************************************************************
	 * <pre>
	 * 오늘 날짜 형식화 문자열 반환 (코드용)
	 * </pre>
	 * @param gap
	 * @return
	 **************************************************************************/
	public static String getDate(Integer gap) {
		// gap is a day offset from the current time: -1 gives yesterday and null means today.
		// Calendar.add carries over month and year boundaries.
		Calendar today = Calendar.getInstance();
		if (gap != null) {
			today.add(Calendar.DATE, gap);
		}
		return DATE_FORMAT_CODE.format(today.getTime());
	}

	/**
	 * Same day-offset rule as getDate, but includes the time of day in yyyy-MM-dd HH:mm:ss form.
	 */
	public static String getDetailDisplayDate(Integer gap) {
		Calendar today = Calendar.getInstance();
		if (gap != null) {
			today.add(Calendar.DATE, gap);
		}
		return DATE_FORMAT_DISPLAY_DETAIL.format(today.getTime());
	}

	/**************************************************************************
	 * <pre>
	 * RadioGroup Enables / Disables
	 * </pre>
	 * @param radioGroup
	 * @param enabled
	 **************************************************************************/
	@Deprecated
	public static void setEnableRadioGroup(RadioGroup radioGroup, boolean enabled) {
		// Compares only the group's own enabled flag, so if it already matches, the children are
		// left as they are even if they disagree with it.
		if (radioGroup.isEnabled() == enabled)
			return;

		radioGroup.setEnabled(enabled);
		View childView = null;
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			childView = radioGroup.getChildAt(i);
			// When DefSetting.YN_RFID_BRAND is false, the rb_work_rfid button stays disabled even
			// while the rest of the group is enabled.
			if (!DefSetting.YN_RFID_BRAND && childView.getId() == R.id.rb_work_rfid) {
				childView.setEnabled(false);
			} else {
				childView.setEnabled(enabled);
			}
		}
	}

	/**
	 * 네트워크 연결 확인
	 * @return true : 가능, false : 불가
	 */
	public static boolean isNetworkConnected(Context context) {
		// Uses the application context to look up the service, so the ConnectivityManager is not
		// tied to the lifetime of the caller's context.
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	/**
	 * 네트워크 상태 확인
	 * @return 활성화 상태 X : 네트워크 비활성화, 활성화 상태 O : 네트워크 타입, Wi-Fi 만 Power(%) 포함
	 */
	public static String getNetworkStatusString(Context context) {
		String result = "";
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() != ConnectivityManager.TYPE_WIFI) {
				result = "Network : " + info.getTypeName();
			} else {
				WifiManager wifimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifimanager.getConnectionInfo();
				// calculateSignalLevel with 101 levels maps the RSSI onto 0 to 100, which is shown
				// directly as a percentage.
				result = "Network : " + info.getTypeName() + ", Power : "+ WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101) + "%";
			}
		} else {
			result = "Network isn't Activited.";
		}
		return result;
	}

	/**
	 * String 2 Hex
	 * @param str 문자열
	 * @return 변환된 문자열
	 */
	public static String stringToHex(String str) {

		String result = "";

		for (int i = 0; i < str.length(); i++) {
			// Each char's UTF-16 code is written as at least two uppercase hex digits, so "A1"
			// becomes "4131". Chars above 0xFF produce three or four digits, so the output does
			// not have a fixed width per char.
			result += String.format("%02X", (int) str.charAt(i));
		}

		return result;
	}

	/**
	 * Hex 2 String
	 * @param str 문자열
	 * @return 변환된 문자열
	 */
	public static String hexToString(String str){
		try {
			// The hex is read as one unsigned number and its bytes are decoded as UTF-8: "4142"
			// becomes "AB". Text that is not valid hex throws, and the catch below returns the
			// input unchanged.
			String hexToStr = new String(new BigInteger(str, 16).toByteArray(), "utf-8");

			for (char c : hexToStr.toCharArray()) {
				// Decoded text is accepted only if every char is a letter, digit or space; "2D"
				// decodes to "-", so the original "2D" is returned instead.
				if (Character.isLetter(c) || Character.isDigit(c) || Character.isSpaceChar(c)) {
					continue;
				} else {
					return str;
				}
			}
			return hexToStr;
		} catch (Exception e){
			if (e instanceof UnsupportedEncodingException) {
				Log.e("DefCommon.class", "UnsupportedEncodingException exception", e);
			}
			Log.e("DefCommon.class", "DefCommon hexToString exception", e);
			return str;
		}
	}

    /**
     * 널 혹은 공백 확인
     *
     * @param value 값
     */
    public static boolean isNullOrBlank(String value) {
        // Whitespace is not treated as blank here: " " returns false.
        return (value == null || "".equals(value));
    }


    public static String getTodayDate(String pattern){

        long now = System.currentTimeMillis();

        Date date = new Date(now);

        // The pattern follows SimpleDateFormat syntax and uses the default locale, for example
        // "yyyyMMdd" or "HH:mm".
        SimpleDateFormat sdfNow = new SimpleDateFormat(pattern);
        String todayDay = sdfNow.format(date);

        return todayDay;
    }

    public static String getTodayMinusGapDate(String pattern, int minusDay){
        // minusDay is subtracted from now, so 3 gives three days ago and a negative value moves
        // forward.
        Date d =  DateUtils.addDays(new Date(), - minusDay);
        return DateFormatUtils.format(d, pattern);
    }

    @Deprecated
    public static void createOrAlterTable(String tableName) {
        // Looks up the helper that owns the table, opens it with the SQLCipher password and
        // delegates to the overload below, which closes the database when it finishes.
        UsSQLiteHelper usSQLiteHelper = ProjectManager.dbHelper().findDbByTableName(tableName);
        SQLiteDatabase db = usSQLiteHelper.getWritableDatabase(DefSetting.SQLITE_PASSWORD);
        List<String> notExistColumns = ProjectManager.dbHelper().getTableColumns(tableName);
        createOrAlterTable(db, tableName, notExistColumns);
    }


    public static void createOrAlterTable (SQLiteDatabase db, String tableName, List<String> notExistColumns) {
        // Checks sqlite_master for a table with this exact name; no row means the table must be
        // created from scratch.
        if (!RecordSet.Import(db, String.format((Locale) null,
                " select  type, name " +
                        " from    sqlite_master " +
                        " where   type = 'table' " +
                        " and     name = '%s' ",
                tableName)).next()) {
            String query = String.format((Locale) null, " create table %s ( ", tableName);
            // Every column is declared varchar(1). With columns a and b the text becomes " create
            // table t (  a varchar(1),  b varchar(1), " before the trim below.
            for (String column : notExistColumns) {
                query += String.format((Locale) null, " %s varchar(1), ", column);
            }
            // Removes the last two characters, the trailing ", " left by the loop, before closing
            // the parenthesis.
            query = query.substring(0, query.length() - 2) + " ) ";
            db.execSQL(query);

        } else {
            for (String column : notExistColumns) {
                // A column counts as present when the stored CREATE text contains " name
                // varchar(1)"; the doubled %% in the format becomes the % wildcards of LIKE.
                if (!RecordSet.Import(db, String.format((Locale) null,
                        " select  type, name, sql " +
                                " from    sqlite_master " +
                                " where   type = 'table' " +
                                " and     name = '%s' " +
                                " and     sql like '%%%s%%' ",
                        tableName, String.format((Locale) null, " %s varchar(1)", column))).next()) {
                    try {
                        // Any failure to add a column is caught and the loop moves on to the next
                        // column, so one bad column does not stop the others; only SQLiteException
                        // is logged.
                        db.execSQL(String.format((Locale) null,
                                " alter table %s add column %s varchar(1) ",
                                tableName, column));

                    } catch (Exception e) {
                        if (e instanceof SQLiteException) {
                            Log.e("DefCommon.class", "SQLiteException exception", e);
                        }
                    }
                }
            }

        }
        // Closes the database it was given, so the caller must not use db after this call.
        db.close();
    }

    /**************************************************************************
     * <pre>
     * 00000000000000000000000000163790 형태의 유효성 확인
     * </pre>
     * @param value
     * @return
     **************************************************************************/
    public static boolean isValidateCode(String value) {
        // A value longer than 32 characters loses its first 4 before the length check: 36
        // characters leaves 32 and passes, 34 leaves 30 and fails, and exactly 32 passes
        // unchanged.
        if (value.length() > 32) {
            value = value.substring(4);
        }
        if (value.length() != 32) {
            return false;
        }
        return true;
    }

    /**************************************************************************
     * <pre>
     * 00000000000000000000000000163790 형태로 변경
     * </pre>
     * @param value
     * @return
     **************************************************************************/
    public static String transValidateCode(String value) {
        // Same trimming rule as isValidateCode, but returns the 32-character result, or null when
        // the length does not work out.
        if (value.length() > 32) {
            value = value.substring(4);
        }
        if (value.length() != 32) {
            return null;
        }
        return value;
    }

    public static void finishAndNextActivity(Context fromContext, Class toClass) {
        // Passing a null menu type means the switch is skipped only when the current context is
        // already an instance of toClass.
        finishAndNextMainMenuActivity(fromContext, toClass, null);
    }

    public static void finishAndNextMainMenuActivity(Context fromContext, MenuType menuType) {
        // Always targets MenuActivity; the menu type decides which menu it opens and whether a
        // switch is needed at all.
        finishAndNextMainMenuActivity(fromContext, MenuActivity.class, menuType);
    }

    /**************************************************************************
     * <pre>
     * MenuActivity 호출 및 현재 Activity Finish
     * </pre>
     * @param fromContext
     * @param toClass
     * @param menuType
     **************************************************************************/
    private static void finishAndNextMainMenuActivity(Context fromContext, Class toClass, MenuType menuType) {
        Intent intent = new Intent(fromContext, toClass);
        // Does nothing when either argument is null, or when the caller is already the target
        // class and either no menu type was given or MenuActivity already shows that type.
        if (fromContext == null ||
                toClass == null ||
                (fromContext.getClass().getName().equals(toClass.getName()) && (menuType == null || MenuActivity.getCurrentMenuType().equals(menuType)))) {
            return;
        }
        // SINGLE_TOP reuses the target when it is already on top of the stack instead of creating
        // a second instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The menu type travels under the MenuType class name as key; it can be null when called
        // through finishAndNextActivity.
        intent.putExtra(MenuType.class.getName(), menuType);

        fromContext.startActivity(intent);
        // Only an Activity can be finished; for any other context the new screen is started and
        // the caller stays alive.
        if (fromContext instanceof Activity) {
            ((Activity)fromContext).finish();
        }
    }

    /**
     * Shared format instances created lazily: each holder class is initialised, and its format
     * built, only on the first call to its getter, and class initialisation runs once per class
     * loader.
     */
    public static class DefaultFormat {
        private DefaultFormat() {}

        public static SimpleDateFormat getDefDateFormatInstance() {
            return DefaultDateFormatHolder.defDateFormat;
        }

        public static DecimalFormat getDefDecimalFormatInstance() {
            return DefaultDecimalFormatHolder.defDecimalFormat;
        }

        private static class DefaultDateFormatHolder {
            public static final SimpleDateFormat defDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        private static class DefaultDecimalFormatHolder {
            public static final DecimalFormat defDecimalFormat = new DecimalFormat("###,###");
        }
    }

    /**
     * 폴더 리턴. SDCard 기준. 없으면, 핸드폰 내부 메모리
     */
    public static File getDefaultFilesDir(Context context) {
        // MEDIA_MOUNTED means external storage is readable and writable; otherwise app-private
        // internal storage is used. Both update paths store update.apk here.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // 외부저장 가능
            return context.getExternalFilesDir(null);
        } else {
            // 외부저장 불가능 ( 내부 메모리에 저장 )
            return context.getFilesDir();
        }
    }

    /**
     * APK File 다운로드 Test (이어받기 지원)
     */
    public static void testUpdateAPK(final Activity context, String updateUrl) {
        // Uses the resumable ApkFileDownloadTask, which shows its own progress dialog, instead of
        // the one-shot download in updateAPK.
        if (checkInstallNonMarketApps(context)) {
            new ApkFileDownloadTask(context, updateUrl).execute();

        } else {
            // The blocked-install dialog is posted to the main looper so it can be shown when the
            // caller is not on the UI thread; its only button opens the system security settings.
            new Handler(Looper.getMainLooper()).post(() -> {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.msg_install_blocked)
                        .setMessage(Html.fromHtml(context.getString(R.string.msg_install_non_market_apps))) // 기능설명이 있는 HTML 형식 텍스트이기 때문에 팝업 표시를 위해서 Html.fromHtml() 를 적용해 줌
                        .setPositiveButton(R.string.common_setting, (dialogInterface, i) -> {
                            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            context.startActivity(intent);
                        })
                        .setCancelable(false)
                        .show();
            });
        }
    }

    /**
     * APK File 다운로드
     */
    public static void updateAPK(final Activity context, final String url) {
        // One-shot download: any earlier update.apk is deleted and the whole file is fetched
        // again, with no resume.
        if (checkInstallNonMarketApps(context)) {
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Only HTTP 200 leads to a file being written; any other status goes straight
                    // to returning false.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        File file = new File(getDefaultFilesDir(context), "update.apk");
                        // The folder is created in case it does not exist yet, and the old file is
                        // removed so the new download never mixes with earlier bytes.
                        file.getParentFile().mkdirs();
                        file.delete();

                        try (InputStream in = connection.getInputStream();
                             FileOutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[4096];
                            int byteRead;
                            while ((byteRead = in.read(buffer)) != -1) {
                                out.write(buffer, 0, byteRead);
                            }

                            return true;
                        } catch (SSLException e) {
                            // After an SSL failure this shows a network error dialog, then leaves
                            // the try block and ends with false at the bottom of the method.
                            UsDlgSimple.build(context)
                                    .setMsg(R.string.msg_error_occurred_network_communication)
                                    .show();
                        } catch (IOException e) {
                            return false;
                        }
                    }

                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // A null result is treated as failure as well, so only an explicit true opens
                    // the installer.
                    if (result != null && result) {
                        File file = new File(getDefaultFilesDir(context), "update.apk");

                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                        } else {
                            uri = Uri.fromFile(file);
                        }

                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 필수
                        // This setFlags replaces the one above it, so the flags are NEW_TASK and
                        // CLEAR_TASK, and the addFlags below adds read permission on the content
                        // URI.
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 필수
                        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true); // 필수
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 필수
                        context.startActivity(install);

                    } else {
                        Toast.makeText(context, R.string.msg_download_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.msg_install_blocked)
                        .setMessage(Html.fromHtml(context.getString(R.string.msg_install_non_market_apps))) // 기능설명이 있는 HTML 형식 텍스트이기 때문에 팝업 표시를 위해서 Html.fromHtml() 를 적용해 줌
                        .setPositiveButton(R.string.common_setting, (dialogInterface, i) -> {
                            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            context.startActivity(intent);
                        })
                        .setCancelable(false)
                        .show();
            });
        }
    }

    private static boolean checkInstallNonMarketApps(Activity context) {
        // 안드로이드 버전에 따라 체크가 다름
        int unknownSourcesSetting;
        // API 17 moved INSTALL_NON_MARKET_APPS from Settings.Secure to Settings.Global, so the
        // lookup depends on the running version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            unknownSourcesSetting = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        } else {
            unknownSourcesSetting = Settings.Global.getInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);
        }

        // A missing setting reads as 0 and counts as blocked; any nonzero value counts as allowed.
        if (unknownSourcesSetting == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resumable download of update.apk: it appends to the bytes already in the file and asks the
     * server for the rest with a Range header. The cumulative byte count kept in
     * DefPref.LAST_DOWNLOAD_PERCENTAGE drives the progress bar across attempts.
     */
    private static class ApkFileDownloadTask extends AsyncTask<Void, String, Object> {
        private Context mContext;
        private ProgressDialog mDlg;
        private String mDownUrl;

        public ApkFileDownloadTask (Context context, String downUrlObj) {
            mContext = context;
            mDownUrl = downUrlObj;

            // The dialog is created and shown in the constructor, so the task must be constructed
            // on the UI thread.
            mDlg = new ProgressDialog(mContext);
            mDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDlg.setMessage(mContext.getString(R.string.msg_downloading));

            // The retry button closes this dialog and starts a new task with the same context and
            // URL; it stays disabled until onPostExecute reports a failure.
            mDlg.setButton(ProgressDialog.BUTTON_NEUTRAL, mContext.getString(R.string.btn_try_again), (dialog, which) -> {
                mDlg.dismiss();
                new ApkFileDownloadTask(mContext, mDownUrl).execute();
            });

            mDlg.show();
            mDlg.getButton(ProgressDialog.BUTTON_NEUTRAL).setEnabled(false);
        }

        @Override
        protected Object doInBackground(Void... params) {
            RandomAccessFile bfop = null;
            try {
                File tmp = new File(getDefaultFilesDir(mContext), "update.apk");

                if (!tmp.exists())
                    tmp.createNewFile();

                long exist = 0;

                bfop = new RandomAccessFile(tmp.getAbsolutePath(), "rw");
                // The current file length is both the resume offset and the start of the requested
                // byte range; the write position is moved to the end so new bytes are appended.
                exist = bfop.length();//이미 다운받은 데이터
                bfop.seek(exist);

                URL url = new URL(mDownUrl);
                URLConnection con = url.openConnection();
                // An open-ended range such as "bytes=4000-" asks for everything from byte 4000 on;
                // a server that honours it replies 206 with only the remaining bytes.
                con.setRequestProperty("Range", "bytes=" + String.valueOf(exist) + "-");
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
                con.connect();

                // getContentLength returns -1 when the length is unknown. real_size is the
                // expected total: with 4000 bytes on disk and 6000 sent, it is 10000.
                long file_size = con.getContentLength();
                long real_size = file_size + exist;
                HttpURLConnection httpConnection = (HttpURLConnection) con;
                int responseCode = httpConnection.getResponseCode();

                // A missing or zero length is treated as success, so the installer is opened on
                // whatever update.apk already holds.
                if(file_size <= 0){//받을 데이터 없음.
                    return true;
                }
                // A 200 reply ignores the range and sends the whole file, so a length equal to
                // what is on disk means the file is already complete.
                if(responseCode == HttpURLConnection.HTTP_OK && file_size == exist){//이미 다 읽음
                    return true;
                }
                // 416 means the requested start lies past the end of the resource; it is treated
                // as complete only when at least 7,000,000 bytes are already on disk.
                if(responseCode == 416 && exist >= 7000000){//이미 다 읽었음.
                    return true;
                }
                if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL){
                    // A 200 reply to a resumed request restarts from byte 0, so the file is
                    // truncated and the stored count reset; otherwise old and new bytes would mix.
                    if (responseCode == HttpURLConnection.HTTP_OK && exist > 0) {//전체 데이터를 처음부터 받음
                        bfop.setLength(0);
                        exist = 0;
                        real_size = file_size;
                        DefPref.LAST_DOWNLOAD_PERCENTAGE.set(0);
                    }
                    InputStream input = con.getInputStream();
                    try {
                            byte[] buffer = new byte[4096];
                            int nRead = 0;
                            // Starts from the byte count saved by the previous attempt. With 4000
                            // saved, 1000 new bytes read and real_size 10000, progress is 5000 *
                            // 100 / 10000 = 50.
                            int readPercent = DefPref.LAST_DOWNLOAD_PERCENTAGE.get();
                            if (exist < real_size) {//이어받기를 할 데이터가 있음
                                while ((nRead = input.read(buffer)) != -1) {
                                    readPercent += nRead;
                                    // The long multiply keeps the count times 100 from overflowing
                                    // int before the division.
                                    publishProgress("progress", String.valueOf((int) (readPercent * 100L / real_size)));
                                    // The count is saved after each chunk so an interrupted
                                    // download resumes with a matching progress value.
                                    DefPref.LAST_DOWNLOAD_PERCENTAGE.set(readPercent);
                                    bfop.write(buffer, 0, nRead);
                                }
                                return true;
                            }
                            return true;
                    } catch (IOException e) {
                        return false;

                    } finally {
                        // These close the file and the network stream; the outer finally closes
                        // bfop again, and closing an already closed RandomAccessFile has no
                        // effect.
                        bfop.close();
                        input.close();
                    }
                }
            } catch (Exception e) {
                // Failures are sorted for the user: a JSON error means a malformed response, IO
                // and response errors are split by whether a network is connected, and anything
                // else shows the raw exception.
                if (e instanceof JsonSyntaxException) {
                    UsDlgSimple.build(mContext).setMsg(R.string.msg_server_response_is_wrong).show();
                    UsRetrofit.handleException(e);

                } else if (e instanceof IOException || e instanceof UsRetrofit.ResponseException) {
                    if (DefCommon.isNetworkConnected(mContext)) {
                        UsDlgSimple.build(mContext).setMsg(R.string.msg_server_isnt_response).show();
                        UsRetrofit.handleException(e);

                    } else {
                        UsDlgSimple.build(mContext).setMsg(R.string.msg_network_isnt_connected).show();
                    }

                } else {
                    UsDlgSimple.build(mContext).setException(e).show();
                }
            } finally {
                if (bfop != null) {
                    try {
                        bfop.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Reached after any handled exception and for response codes other than 200, 206 and
            // the cases above, so those all count as failures.
            return false;
        }

        @Override
        protected void onPostExecute(Object result) {
            // On failure the dialog stays open with the retry button enabled, and the partial file
            // and saved count are kept for the next attempt.
            if (result == null || !((Boolean) result)) {
                Toast.makeText(mContext, R.string.msg_download_failed, Toast.LENGTH_SHORT).show();
                mDlg.getButton(ProgressDialog.BUTTON_NEUTRAL).setEnabled(true);
                return;
            }

            // The saved count is cleared only after success, so the next update download starts at
            // zero progress.
            DefPref.LAST_DOWNLOAD_PERCENTAGE.set(0);
            mDlg.dismiss();

            File file = new File(getDefaultFilesDir(mContext), "update.apk");

            Uri uri;
            //Android Nougat 이상에서 URI에 직접 접근이 차단되어 값을 변경함.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);

            } else {
                uri = Uri.fromFile(file);
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 필수
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 필수
            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true); // 필수
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 필수
            mContext.startActivity(install);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Values come in as a tag and a number; "progress" sets the bar to a percentage from 0
            // to 100 and "max" sets the bar's maximum.
            if(values[0].equals("progress")){
                mDlg.setProgress(Integer.parseInt(values[1]));
            }else if(values[0].equals("max")){
                mDlg.setMax(Integer.parseInt(values[1]));
            }
        }

    }


    public static void readerConnectionInfoSendToServer(Context context, int jniErroCode) {
        String ErrorString;
        // Turns the reader's negative error codes into readable labels; codes not listed get a
        // generic unknown-error label that includes the number.
        if(jniErroCode == -36) ErrorString = "(-36) NOT_SUPPORTED_API";
        else if(jniErroCode == -32) ErrorString = "Timeout Error(-32) ACCESS_TIMEOUT";
        else if(jniErroCode == -14) ErrorString = "(-14) CHARGING_STATE_ERROR";
        else if(jniErroCode == -13) ErrorString = "(-13) FILE_IS_NOT_EXIST";
        else if(jniErroCode == -12) ErrorString = "(-12) LOW_BATTERY";
        else if(jniErroCode == -9) ErrorString = "(-9) ALREADY_DISCONNECTED";
        else if(jniErroCode == -8) ErrorString = "SD Connect Error(-8) DUP_CMD_ERROR";
        else if(jniErroCode == -7) ErrorString = "Condition Error(-7) READER_OR_SERIAL_STATUS_ERROR";
        else if(jniErroCode == -6) ErrorString = "(-6) MODE_ERROR";
        else if(jniErroCode == -5) ErrorString = "(-5) SD_NOT_CONNECTED";
        else if(jniErroCode == -4) ErrorString = "Serial Error(-4) OTHER_CMD_RUNNING_ERROR || Command State Error(-4) OTHER_CMD_RUNNING_ERROR";
        else if(jniErroCode == -3) ErrorString = "(-3) ARGUMENT_ERROR";
        else if(jniErroCode == -1) ErrorString = "(-1) OTHER_ERROR";
        else ErrorString = "알 수 없는 에러(" + jniErroCode + ")";

        readerConnectionInfoSendToServer(context, ErrorString);

    }

    public static void readerConnectionInfoSendToServer(Context context, String status) {
        // The end time and disconnect count are saved to preferences before the network check
        // below, so they are recorded even when nothing is sent.
        DefPref.END_READER_CONNECTION_TIME.set(new SimpleDateFormat("yyyy년 MM년 dd일 HH시mm분ss초").format(new Date()));
        DefPref.DISCONNECT_TIMES.set(DefPref.DISCONNECT_TIMES.get() + 1);

        Info_Reader info = new Info_Reader();
        info.START_READER_CONNECTION_TIME = DefPref.START_READER_CONNECTION_TIME.get();
        info.END_READER_CONNECTION_TIME = DefPref.END_READER_CONNECTION_TIME.get();
        info.TRY_CONNECTION_TIMES = DefPref.TRY_CONNECTION_TIMES.get();
        info.FAIL_CONNECTION_TIMES = DefPref.FAIL_CONNECTION_TIMES.get();
        info.DISCONNECT_TIMES = DefPref.DISCONNECT_TIMES.get();

        Activity lastActivity = null;
        // The last resumed screen is known only when the context is the AbstApp application
        // object; for any other context both screen fields are reported as "null".
        if (context != null && context instanceof AbstApp) {
            lastActivity = ((AbstApp) context).getLastResumeActivity();
        }
        info.LAST_ACTIVITY = lastActivity == null ? "null" : lastActivity.getClass().getSimpleName();
        info.LAST_FRAGMENT = lastActivity == null || !(lastActivity instanceof MenuActivity) ? "null" : ((MenuActivity) lastActivity).getFragment().getClass().getSimpleName();

        // uptimeMillis counts time since boot excluding deep sleep and is truncated to whole
        // hours: 5,400,000 ms reports 1.
        info.OPERATION_HOUR = (int)TimeUnit.MILLISECONDS.toHours(SystemClock.uptimeMillis());
        info.TOTAL_READ_TIMES = DefSetting.TOTAL_READ_TIMES;
        info.REMARK = status;

        // The report is built every time, but it is posted only when a context exists and a
        // network is connected.
        if (context == null || !isNetworkConnected(context)) {
            return;
        }

        UsAsync.execute(context, new UsAsync.OnExecuteCallback() {
            @Override
            public Object doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return DefRest.DEF_USUNG_COMMON.postReaderConnectionFailInfo(info).execute();
            }

            @Override
            public boolean onException(Context context, Exception e) {
                //화면에 에러를 표시하지 않는다.
                return true;
            }
        });
    }

    public static String[] splitByNumber(String str, int size) {
        if(size < 1 || str == null) return null;

        // \G anchors each match to the end of the previous one, so the lookbehind splits after
        // every size characters: ("abcdefg", 3) gives ["abc", "def", "g"]. A null string or a size
        // below 1 returns null.
        return str.split("(?<=\\G.{" + size + "})");
    }

    /**
     * 외부 저장소 사용 가능 시 로컬 DB 파일 크기가 10MB를 초과하는지 확인
     */
    public static boolean isLocalDbStorageHeavy() {
        // Checked only while external storage is mounted; otherwise the answer is always false.
        if(isExternalMemoryAvailable()){
            UsSQLiteHelper dbHelper = ProjectManager.dbHelper().findDbByDbName("data.db");
            String path = dbHelper.getPath();
            // Integer division drops the fraction of a megabyte, so a 10.9 MB file counts as 10
            // and is not over the limit; the file must reach 11 MB to return true.
            long file_size = new File(path).length() / 1024 / 1024;

            String localDbStorageSize = String.valueOf(file_size);
            if (Long.parseLong(localDbStorageSize) > 10L) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isExternalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }


}

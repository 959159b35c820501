/*
 * Static helpers that turn a scanned barcode or RFID UID into style, degree, color and size (SCS)
 * records. Each lookup opens a readable SQLCipher database through ProjectManager's db helper with
 * DefSetting.SQLITE_PASSWORD. It runs one query and copies the columns into Gson objects. Company,
 * department and customer codes are read from DefSetting static fields and written into the SQL
 * text, while the scanned value is bound as a parameter. Every query method closes its cursor in
 * finally, and SQLite errors end in null (or false) rather than an exception.
 */
package com.ixmenex.fnf.utils;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.utils.DefSetting;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

public class ProductUtil {
    private static final String TAG = "ProductUtil";

    /**
     * Same as the two-argument form with no row filter, so the first matching row is accepted.
     */
    public static JsonObject convertBarcode(String barcodeData) {
        return convertBarcode(barcodeData, null);
    }

    /**
     * Same as the two-argument form with no row filter, so every related barcode is kept.
     */
    public static JsonArray getScsByConvertedBarcode(String barcodeData) {
        return getScsByConvertedBarcode(barcodeData, null);
    }

    // 바코드 문자열을 표준코드(SCS)로 변환
    public static JsonObject convertBarcode(String barcodeData, Function.P1<Cursor, Boolean> onFilterRow) {
        // A null barcode makes trim() throw; that exception is not an SQLite one, so the method
        // falls through and returns the still-null result.
        Cursor cursor = null;
        JsonObject result = null;

        try {
            // When more than one assigned customer depart is set, the lookup spans all of them
            // through an IN list of quoted CD_DEPART values; otherwise it is limited to
            // DefSetting.CD_DEPART. LIMIT 1 means at most one row comes back.
            final String sql =
                    StringUtils.equalsAny("SHOP", "SHOP", "DFSHOP")
                            && DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1
                            ? " SELECT CD_STYLE, DS_DEGREE, CD_COLOR, CD_SIZE" +
                            " FROM BARCODE" +
                            String.format(" WHERE CD_COMPANY = '%s' AND CD_DEPART IN (%s) AND DS_BARCODE = ? ",
                                    DefSetting.CD_COMPANY,
                                    StringUtils.join(DefSetting.ASSIGNED_CUSTOMER_DEPARTS.select((depart) -> "'" + depart.CD_DEPART + "'"), ", ")) +
                            " LIMIT 1 "
                            : " SELECT CD_STYLE, DS_DEGREE, CD_COLOR, CD_SIZE" +
                            " FROM BARCODE" +
                            String.format(" WHERE CD_COMPANY = '%s' AND CD_DEPART = '%s' AND DS_BARCODE = ? ",
                                    DefSetting.CD_COMPANY, DefSetting.CD_DEPART) +
                            " LIMIT 1 ";
            // Customer type "3" reads the style table from stylies.db; any other type reads from
            // master.db.
            final String masterDbName = StringUtils.equalsAny(DefSetting.TP_CUSTOMER, "3") ? "stylies.db" : "master.db";
            final SQLiteDatabase masterDb = ProjectManager.dbHelper().findDbByDbName(masterDbName).getReadableDatabase(DefSetting.SQLITE_PASSWORD);

            cursor = masterDb.rawQuery(sql, new String[]{barcodeData.trim()});

            if (cursor.moveToNext()) {
                JsonObject scsInfo = new JsonObject();
                scsInfo.addProperty("CD_STYLE", cursor.getString(cursor.getColumnIndex("CD_STYLE")));
                scsInfo.addProperty("DS_DEGREE", cursor.getString(cursor.getColumnIndex("DS_DEGREE")));
                scsInfo.addProperty("CD_COLOR", cursor.getString(cursor.getColumnIndex("CD_COLOR")));
                scsInfo.addProperty("CD_SIZE", cursor.getString(cursor.getColumnIndex("CD_SIZE")));

                // The filter sees the cursor still positioned on the matched row, so it can read
                // any selected column; returning false leaves the result null, the same as no
                // match.
                if (onFilterRow == null || onFilterRow.apply(cursor)) {
                    result = scsInfo;
                }
            }
        } catch (Exception ex) {
            if (ex instanceof SQLiteException | ex instanceof net.sqlcipher.database.SQLiteException) {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    // RFID코드로 먼저 찾고, 없으면 바코드로 표준코드(SCS) 변환
    public static JsonObject convertBarcodeForFactory(String rfidUid, String barcodeData) {
        Cursor cursor = null;
        JsonObject result = null;

        try {
            // Both halves of the UNION ALL may match. SEQ 1 marks an RFIDCODE hit and SEQ 2 a
            // BARCODE hit, so ORDER BY SEQ with LIMIT 1 prefers the RFID mapping and falls back to
            // the barcode.
            final String sql =
                    // RFID코드 조회
                    " SELECT CD_STYLE, DS_DEGREE, CD_COLOR, CD_SIZE, SEQ" +
                    " FROM" +
                    " (" +
                    "  SELECT CD_STYLE, DS_DEGREE, CD_COLOR, CD_SIZE, 1 AS SEQ" +
                    "  FROM RFIDCODE" +
                    String.format(" WHERE CD_COMPANY = '%s' AND CD_DEPART = '%s' AND CD_CUSTOMER = '" + DefSetting.CD_CUSTOMER + "' AND CD_RFIDUID = ? ",
                            DefSetting.CD_COMPANY, DefSetting.CD_DEPART) +
                    // 바코드 조회
                    " UNION ALL" +
                    "  SELECT CD_STYLE, DS_DEGREE, CD_COLOR, CD_SIZE, 2 AS SEQ" +
                    "  FROM BARCODE" +
                    String.format(" WHERE CD_COMPANY = '%s' AND CD_DEPART = '%s' AND DS_BARCODE = ? ",
                            DefSetting.CD_COMPANY, DefSetting.CD_DEPART) +
                    " )" +
                    " ORDER BY SEQ" +
                    " LIMIT 1 ";
            // Factory lookups always use stylies.db, whatever the customer type.
            final String masterDbName = "stylies.db";
            final SQLiteDatabase masterDb = ProjectManager.dbHelper().findDbByDbName(masterDbName).getReadableDatabase(DefSetting.SQLITE_PASSWORD);

            // The binding order must follow the placeholders: the RFID UID for the inner RFIDCODE
            // query first, then the barcode.
            cursor = masterDb.rawQuery(sql, new String[]{rfidUid.trim(), barcodeData.trim()});

            // LIMIT 1 gives at most one row, so this loop body runs once or not at all.
            while (cursor.moveToNext()) {
                JsonObject scsInfo = new JsonObject();
                scsInfo.addProperty("CD_STYLE", cursor.getString(cursor.getColumnIndex("CD_STYLE")));
                scsInfo.addProperty("DS_DEGREE", cursor.getString(cursor.getColumnIndex("DS_DEGREE")));
                scsInfo.addProperty("CD_COLOR", cursor.getString(cursor.getColumnIndex("CD_COLOR")));
                scsInfo.addProperty("CD_SIZE", cursor.getString(cursor.getColumnIndex("CD_SIZE")));

                result = scsInfo;
                break;
            }
        } catch (Exception ex) {
            if (ex instanceof SQLiteException | ex instanceof net.sqlcipher.database.SQLiteException) {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    // 바코드 문자열을 표준코드(SCS)로 변환
    public static JsonArray getScsByConvertedBarcode(String barcodeData, Function.P1<Cursor, Boolean> onFilterRow) {
        Cursor cursor = null;
        JsonArray result = new JsonArray();

        try {
            // W_SCS holds the scanned barcode's rows. The second branch joins back to BARCODE to
            // collect every barcode of the same style in the same company and department. For
            // example, scanning one size of style S returns that barcode first, then all color and
            // size barcodes of S.
            final String sql =
                    "WITH W_SCS AS (" +
                            "SELECT CD_STYLE, CD_COLOR, CD_SIZE, DS_BARCODE, CD_COMPANY, CD_DEPART" +
                            " FROM BARCODE" +
                            " WHERE DS_BARCODE = ? AND CD_COMPANY = '" + DefSetting.CD_COMPANY.trim() + "' AND CD_DEPART  = '" + DefSetting.CD_DEPART.trim() + "'" +
                            ")" +
                            " SELECT *" +
                            "  FROM (" +
                            "          SELECT CD_STYLE, CD_COLOR, CD_SIZE, DS_BARCODE,  1 AS NO" +
                            "            FROM W_SCS" +
                            "          UNION" +
                            "         SELECT A.CD_STYLE, A.CD_COLOR, A.CD_SIZE, A.DS_BARCODE, 2 AS NO" +
                            "            FROM BARCODE A, W_SCS B" +
                            "           WHERE A.CD_STYLE   = B.CD_STYLE" +
                            "             AND A.CD_COMPANY = B.CD_COMPANY" +
                            "             AND A.CD_DEPART  = B.CD_DEPART" +
                            "        ) ORDER BY NO";

            Log.d(TAG, "getScsByConvertedBarcode: " + sql);

            final String masterDbName = StringUtils.equalsAny(DefSetting.TP_CUSTOMER, "3") ? "stylies.db" : "master.db";
            final SQLiteDatabase masterDb = ProjectManager.dbHelper().findDbByDbName(masterDbName).getReadableDatabase(DefSetting.SQLITE_PASSWORD);

            cursor = masterDb.rawQuery(sql, new String[]{barcodeData.trim()});

            // ORDER BY NO puts the scanned barcode's own row (NO 1) first, then the style's other
            // barcodes; the scanned one, which the second branch gives again, is added once.
            if (cursor.moveToNext()) {
                do {
                    JsonObject scsInfo = new JsonObject();
                    scsInfo.addProperty("CD_STYLE", cursor.getString(cursor.getColumnIndex("CD_STYLE")));
                    scsInfo.addProperty("CD_COLOR", cursor.getString(cursor.getColumnIndex("CD_COLOR")));
                    scsInfo.addProperty("CD_SIZE", cursor.getString(cursor.getColumnIndex("CD_SIZE")));
                    scsInfo.addProperty("DS_BARCODE", cursor.getString(cursor.getColumnIndex("DS_BARCODE")));

                    // A single rejected row discards the whole answer and returns null, not just
                    // that row.
                    if (onFilterRow != null && !onFilterRow.apply(cursor)) {
                        return null;
                    }
                    // JsonObject equality compares members, and NO is not copied, so the scanned
                    // barcode's duplicate from the second branch matches the earlier entry.
                    if (!result.contains(scsInfo)) result.add(scsInfo);
                } while (cursor.moveToNext());
            } else {
                // An unknown barcode returns null rather than an empty array, just as errors do.
                return null;
            }
        } catch (Exception ex) {
            if (ex instanceof SQLiteException | ex instanceof net.sqlcipher.database.SQLiteException) {
                return null;
            }
            // Every other exception also returns null, so callers cannot tell a failure from no
            // match.
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * Reports whether a barcode's style, color and size is flagged for RFID in STYLE, reading
     * master.db for all customer types.
     */
    public static boolean isBarcodeRFIDProduct(String barcodeData) {
        Cursor cursor = null;

        try {
            // MAX makes the query always return exactly one row, NULL when nothing joins. Because
            // 'Y' sorts after 'N', a Y on any matching row wins: rows N and Y give Y and the
            // method returns true.
            final String sql = " SELECT MAX(B.YN_RFID) AS YN_RFID" +
                    "   FROM BARCODE A, STYLE B" +
                    "  WHERE A.CD_COMPANY = B.CD_COMPANY" +
                    "   AND A.CD_DEPART  = B.CD_DEPART" +
                    "   AND A.CD_STYLE   = B.CD_STYLE" +
                    "   AND A.CD_COLOR   = B.CD_COLOR" +
                    "   AND A.CD_SIZE    = B.CD_SIZE" +
                    "   AND A.CD_COMPANY = '" + DefSetting.CD_COMPANY + "'" +
                    "   AND A.CD_DEPART  = '" + DefSetting.CD_DEPART + "'" +
                    "   AND A.DS_BARCODE = ?";
            final String masterDbName = "master.db";
            final SQLiteDatabase masterDb = ProjectManager.dbHelper().findDbByDbName(masterDbName).getReadableDatabase(DefSetting.SQLITE_PASSWORD);

            cursor = masterDb.rawQuery(sql, new String[]{barcodeData.trim()});

            while (cursor.moveToNext()) {
                // A NULL (no match) or any value other than "Y" gives false.
                return StringUtils.equals(cursor.getString(cursor.getColumnIndex("YN_RFID")), "Y");
            }
        } catch (Exception ex) {
            if (ex instanceof SQLiteException | ex instanceof net.sqlcipher.database.SQLiteException) {
                return false;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return false;
    }

    // 재고조사(RFID) 조사대상에 해당하는 제품이면 해당 SCS를 반환
    public static JsonObject checkViewRfidStockScs(String ordDate, String ordNum, String cdStyle, String cdColor, String cdSize) {
        Cursor cursor = null;
        JsonObject result = null;

        try {
            // The inner query turns NULL columns into '*', meaning "any". Each outer condition is
            // then trivially true for '*' and otherwise compares with the argument. SEASON is
            // compared with the first three characters of the style code: style ABC123 matches
            // season ABC.
            final String sql =
                    "SELECT *" +
                            "  FROM (" +
                            " SELECT DISTINCT IFNULL(SEASON, '*')   AS SEASON," +
                            "                 IFNULL(CD_STYLE, '*') AS CD_STYLE," +
                            "                 IFNULL(CD_COLOR, '*') AS CD_COLOR," +
                            "                 IFNULL(CD_SIZE, '*')  AS CD_SIZE" +
                            "   FROM VIEW_RFIDSTOCK_SCS" +
                            "  WHERE ORDDATE = ?" +
                            "    AND ORDNUM = ?" +
                            "    AND BRAND = '" + DefSetting.CD_DEPART + "'" +
                            "       )" +
                            " WHERE SEASON = CASE SEASON WHEN '*' THEN '*' ELSE SUBSTR(?, 1, 3) END" +
                            "   AND CD_STYLE = CASE CD_STYLE WHEN '*' THEN '*' ELSE ? END" +
                            "   AND CD_COLOR = CASE CD_COLOR WHEN '*' THEN '*' ELSE ? END" +
                            "   AND CD_SIZE = CASE CD_SIZE WHEN '*' THEN '*' ELSE ? END";
            final SQLiteDatabase lcDb = ProjectManager.dbHelper().findDbByDbName("data.db").getReadableDatabase(DefSetting.SQLITE_PASSWORD);

            // cdStyle is bound twice: once for the season prefix and once for the style itself,
            // matching the six placeholders in order.
            cursor = lcDb.rawQuery(sql, new String[]{ordDate, ordNum, cdStyle, cdStyle, cdColor, cdSize});

            while (cursor.moveToNext()) {
                JsonObject scsInfo = new JsonObject();
                scsInfo.addProperty("CD_STYLE", cursor.getString(cursor.getColumnIndex("CD_STYLE")));
                scsInfo.addProperty("CD_COLOR", cursor.getString(cursor.getColumnIndex("CD_COLOR")));
                scsInfo.addProperty("CD_SIZE", cursor.getString(cursor.getColumnIndex("CD_SIZE")));

                result = scsInfo;
                break;
            }
        } catch (Exception ex) {
            if (ex instanceof SQLiteException | ex instanceof net.sqlcipher.database.SQLiteException) {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }
}

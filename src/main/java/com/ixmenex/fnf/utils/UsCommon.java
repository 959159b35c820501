/*
 * Converts between 13-digit barcodes and 96-bit RFID tag values written as 24 hex characters. It
 * also checks barcode check digits, formats prices, runs stock lookups over the network and turns
 * objects into Base64 strings and back. convertRfidBarcode builds a bit string from the fixed
 * header, filter and partition bits plus company, item and serial fields, then turns it to hex.
 * convertTo88Barcode and convertSerial read those same bit ranges back through hexToBinaryCode and
 * binToDecimalCode, so changing one width moves every later field offset in both directions. The
 * three stock searches differ only in which Rest call they make and which flags they pass.
 */
package com.ixmenex.fnf.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ixmenex.R;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Shop;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.StockSalePrice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * 개별 사용 커다큰 유틸들은 이곳에서 처리한다.
 */
public class UsCommon extends DefCommon {

    /**
     * RFID 태그(96bit) 구성
     * header 8 / filter 3 / partition 3 / company 30 / item 14 / serial 38
     */
    private static final String V_HEADER          = "00110000";
    /**
     * Header, filter and partition take 14 bits, so company is bits 14 to 43, item 44 to 57 and
     * serial 58 to 95, 96 bits in all; the offsets in convertTo88Barcode and convertSerial are
     * sums of these lengths.
     */
    private static final String V_FILTER          = "011";
    private static final String V_PARTITION       = "011";
    private static final int    V_COMPANYBITS     = 30;
    private static final int    V_ITEMBITS        = 14;
    private static final int    V_SERIALBITS      = 38;

    /**
     * Groups thousands with commas and shows no decimals, so 1234567 becomes "1,234,567".
     */
    private static final DecimalFormat priceFormatter = new DecimalFormat("###,###");

    /**88 바코드 확인하기
     * 반환되는 88바코드인지 확인하기
     *
     * @param strBar 바코드 값
     * @return 88 타입인 경우 true, 아닌 경우 false
     */
    public static boolean is88Barcode(String strBar) {
        // Only 13-character values are checked; the first 12 digits are weighted 1,3,1,3... and
        // the 13th must equal the check digit derived from their sum.
        if (strBar.length() != 13) return false;

        char[] barStr = strBar.substring(0, 12).toCharArray();
        int sum = 0;
        int[] intArr = { 1, 3 };

        for (int i = 0; i < barStr.length; i++) {
            int tempNum = Character.getNumericValue(barStr[i]);
            sum += tempNum * intArr[i % 2];
        }

        // Check digit is 10 minus the last digit of the sum, with 10 mapped to 0; for
        // 4006381333931 the weighted sum is 89, giving 1, which matches the last digit.
        int tempNum = 10 - sum % 10;
        if (tempNum == 10) {
            tempNum = 0;
        }

        if (tempNum == Integer.parseInt(strBar.substring(12))) {
            return true;
        }

        return false;
    }

    /**코드 문자열 자르기
     * 요청된 형식으로 문자열 자르기
     * param1: 원본 문자열
     * param2: 시작 인덱스
     * param3: 끝 인덱스
     * @return 잘라낸 문자열, 실패시 ""
     */
    public static String cutStrCodeFromTo(String target, int from, int to) {
        // A null, empty or out-of-range request yields an empty string instead of an exception, so
        // the converters can chain cuts on short input.
        String result = "";
        try {
            if (target != null && !target.isEmpty()) {
                result = target.substring(from, to);
            }
        } catch (IndexOutOfBoundsException e) {
        }
        return result;
    }

    /**헥사 데이터를 2진수로 변환
     * 변환값은 96자리만큼 반환한다.(헥사 24자리 = 96bit)
     * @param strHex 헥사 데이터
     * @return 이진수 데이터
     */
    public static String hexToBinaryCode(String strHex) {
        StringBuilder sb = new StringBuilder();
        // Removes the first "0X" after upper-casing, so a "0x" prefix is accepted; only exactly 24
        // hex characters (96 bits) are converted, otherwise null is returned.
        String hexString = strHex.trim().toUpperCase().replaceFirst("0X", "");
        if (hexString.isEmpty() || hexString.length() != 24){
            return null;
        } else {
            for (int i = 0; i < hexString.length(); i++) {
                // Each hex character becomes one 4-bit group padded with leading zeros, e.g. '3'
                // gives "0011" and 'A' gives "1010"; a non-hex character makes parseInt throw
                // NumberFormatException, which the callers catch.
                String bi = Integer.toBinaryString(Integer.parseInt(hexString.charAt(i) + "", 16));
                while (bi.length() < 4)
                    bi = "0" + bi;

                sb.append(bi);
            }
            return sb.toString();
        }
    }

    /**
     * 10진수를 2진수로 변환
     *
     * @param strBin 10진수 데이터
     * @return 2진수 데이터
     */
    private static String decToBinaryCode(String strBin) {
        String binString = "";

        if (StringUtils.isNumeric(strBin)) {
            // Non-numeric input returns an empty string; a value above Integer.MAX_VALUE makes
            // parseInt throw NumberFormatException, which convertRfidBarcode catches. Binary
            // digits are built by repeated halving, e.g. "5" gives remainders 1, 0 and a final 1,
            // i.e. "101".
            int binNumber = Integer.parseInt(strBin);
            int originNumber = binNumber;

            while (binNumber > 1) {
                String bi = String.valueOf(binNumber % 2);
                binString = bi + binString;
                binNumber = (int) Math.floor(Double.valueOf(String.valueOf(binNumber / 2)));
            }
            if (binNumber == 1) binString = 1 + binString;
            if (originNumber == 0)
                binString = "0000";
            else if (binString.length() % 4 != 0)
                binString = StringUtils.leftPad(binString, binString.length() + 4 - (binString.length() % 4), "0");

            // The digit string is parsed as a decimal BigInteger, so the left padding added above
            // is dropped again: "0101" comes back as "101" and 0 as "0". Callers therefore
            // left-pad to the field width themselves.
            BigInteger convertNumber = new BigInteger(binString);

            return String.valueOf(convertNumber);
        }
        return "";
    }

    /**2진수를 10진수로 변환
     * 3자리만큼 반환 한다.
     * @param strbin 이진수 데이터
     * @return 10진수 데이터
     */
    public static String binToDecimalCode(String strbin) {
        if (StringUtils.isNumeric(strbin)) {
            try {
                // Parses as base 2 and pads to at least three digits, so "1010" gives "010" and
                // "11111111" gives "255". Input with digits other than 0 and 1, values past int
                // range and non-numeric input all come back as "0".
                return StringUtils.leftPad(String.valueOf(Integer.parseInt(strbin, 2)), 3, "0");
            } catch (NumberFormatException e) {
                return "0";
            }
        }
        return "0";
    }

    /**
     * 2진수를 16진수로 변환
     * @param strbin 이진수 데이터
     * @return 오류시 "", 정상시 16진수 데이터 반환
     */
    private static String binToHexaCode(String strbin) {
        String hexString = "";

        if(StringUtils.isNumeric(strbin)) {
            // Pads on the left to a whole number of 4-bit groups, so "101" becomes "0101".
            if(strbin.length() % 4 != 0) {
                strbin = StringUtils.leftPad(strbin, strbin.length() + 4 - (strbin.length() % 4), "0");
            }

            int loopCou = strbin.length() / 4;
            int tempNum = 0;
            for(int i = 1; i <= loopCou; i++) {
                String temp = binToDecimalCode(cutStrCodeFromTo(strbin, (4 * (i - 1)), (4 * i)));
                tempNum = Integer.parseInt(temp);
                // Values 10 to 15 map to 'A' to 'F' by adding 55 to reach their character codes,
                // e.g. 11 gives 66, 'B'; smaller values stay decimal digits.
                if(tempNum > 9) { hexString += String.valueOf((char) (tempNum + 55)); }
                else { hexString += String.valueOf(tempNum); }
            }
        }
        return hexString;
    }

    /** 변환한 88바코드 데이터 반환
     * param1: 변환할 값
     * 2진수 변환 및 비트 자르기를 통해, 최종 변환값 반환
     * @return 88바코드 변환값
     */
    public static String convertTo88Barcode(String invtag) {
        // Expects a 32-character tag whose first 24 characters are the 96-bit hex value; other
        // lengths return null.
        if (invtag.length() != 32) {
            return null;
        } else {
            try {
                String hexbin = cutStrCodeFromTo(invtag, 0, 24);
                // The 25th character is appended unchanged as the last barcode digit;
                // convertRfidBarcode does not encode the check digit in the bits.
                String temp = cutStrCodeFromTo(invtag, 24, 25);

                hexbin = hexToBinaryCode(hexbin);
                // Company is bits 14 to 43 and item bits 44 to 57. The company is turned to
                // decimal with padding to only three digits, so its length follows its numeric
                // value.
                String bin = cutStrCodeFromTo(hexbin, (V_HEADER.length() + V_FILTER.length() + V_PARTITION.length()), (V_HEADER.length() + V_FILTER.length() + V_PARTITION.length() + V_COMPANYBITS));
                String dec = binToDecimalCode(cutStrCodeFromTo(hexbin, (V_HEADER.length() + V_FILTER.length() + V_PARTITION.length() + V_COMPANYBITS), (V_HEADER.length() + V_FILTER.length() + V_PARTITION.length() + V_COMPANYBITS + V_ITEMBITS)));
                bin = binToDecimalCode(bin);
                dec = dec.length() == 2 ? "0" + dec : dec;
                // Result is the company digits, then at least three item digits, then the copied
                // character; non-hex input ends in an empty string through the
                // NumberFormatException catch.
                String result = bin + dec + temp;
                return result;
            } catch (NumberFormatException e) {
                return "";
            }
        }
    }

    /**
     * Encodes a 13-digit barcode and a 7-digit serial into 24 hex characters, returning an empty
     * string for any other lengths. The first nine digits fill the 30-bit company field, digits 10
     * to 12 with a leading zero fill the 14-bit item field, and the 13th digit is not encoded.
     */
    public static String convertRfidBarcode(String barcode, String serial) {
        if (barcode == null || barcode.length() != 13) {
            return "";
        } else if (serial == null || serial.length() != 7) {
            return "";
        } else {
            try {
                String strCompany = cutStrCodeFromTo(barcode, 0, 9);
                String strItem = "0" + cutStrCodeFromTo(barcode, 9, 12);
                String VRFTag = V_HEADER;
                VRFTag += V_FILTER;
                VRFTag += V_PARTITION;
                VRFTag += StringUtils.leftPad(decToBinaryCode(strCompany), V_COMPANYBITS, "0");
                VRFTag += StringUtils.leftPad(decToBinaryCode(strItem), V_ITEMBITS, "0");
                // The serial is stored as the decimal number "10" + serial, e.g. "0000123" becomes
                // 100000123, which fits int range and 38 bits; convertSerial strips the two
                // leading characters back off.
                VRFTag += StringUtils.leftPad(decToBinaryCode("10" + serial), V_SERIALBITS, "0");
                // The fixed first 14 bits 00110000, 011, 011 make every 24-character result start
                // with "306".
                VRFTag = binToHexaCode(VRFTag);
                return VRFTag;
            } catch (NumberFormatException e) {
                return "";
            }
        }
    }

    public static String hexToDecimal(String hexstr, int from, int to) {
        // Parses the slice from from up to to as base 16 into a long, e.g. "1F" gives "31"; bad
        // hex or indexes throw to the caller.
        return String.valueOf(Long.parseLong(hexstr.substring(from, to), 16));
    }

    public static String convertSerial(String barcode) {
        try {
            // Only the first 24 characters are read; shorter input throws
            // StringIndexOutOfBoundsException and returns an empty string.
            String hexbin = cutStrCodeFromTo(barcode.substring(0, 24), 0, 24);
            hexbin = hexToBinaryCode(hexbin);
            // Takes bits 59 to 95, the serial field without its top bit, which is 0 for the values
            // convertRfidBarcode writes; a 37-bit cut is then padded back to 38 bits.
            hexbin = cutStrCodeFromTo(hexbin, (V_HEADER.length() + V_FILTER.length() + V_PARTITION.length() + V_COMPANYBITS + V_ITEMBITS + 1), (V_HEADER.length() + V_FILTER.length() + V_PARTITION.length() + V_COMPANYBITS + V_ITEMBITS + V_SERIALBITS));
            hexbin = hexbin.length() == 37 ? "0" + hexbin : hexbin; // 37자리 SERIAL인 경우 0하나 붙임.
            String serial = binToDecimalCode(hexbin);
            // Drops the "10" prefix added at encoding, so 100000123 yields "0000123".
            serial = cutStrCodeFromTo(serial, 2, serial.length());
            return serial;
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    public static String convertPriceWithFormatter(int price) {
        return priceFormatter.format(price);
    }

    public static <T> void searchStock(final Context context, final ProductList<T> productList, final boolean isOwnShop,
                                       final boolean requestSelloutPrice, final Action.P1<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>> action) {
        // Without a network connection or with no products, a fail sound plays, a toast is shown
        // and no request is made.
        if (!isNetworkConnected(context)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(context, "인터넷 연결상태를 확인해주세요."); return;
        } else if (productList == null || productList.size() == 0) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(context, "조회할 상품정보가 없습니다."); return;
        }

        UsAsync.execute(context, new UsAsync.OnExecuteCallback<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>>() {
            @Override
            public UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                UsList<Scs> updateList = new UsList<>();
                // Each product is reduced to its style, color and size as an Scs item for the
                // request body.
                for (Product product : productList) {
                    updateList.add(new Scs(product.style, product.color, product.size));
                }
                Response<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>> result =
                        Rest.USUNG_SHOP.getProductInfo(isOwnShop ? "T" : "F", requestSelloutPrice ? "T" : "F", updateList).execute();

                if (result.isSuccessful()) return result.body();
                else {
                    // On an HTTP error the error body is shown and null is returned.
                    UsToast.showErrorBody(context, result); }
                return null;
            }

            @Override protected void onPostExecute(UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>> result) {
                // The action runs only for a non-null, non-empty result; otherwise the empty-found
                // message is shown.
                if (!(result == null || result.size() == 0)) action.apply(result);
                else UsToast.show(context, R.string.msg_empty_found);
            }
        });
    }


    /**
     * Same checks and flow as searchStock, but the request goes to getProductInfoV2.
     */
    public static <T> void searchStockV2(final Context context, final ProductList<T> productList, final boolean isOwnShop, final boolean requestSelloutPrice, final Action.P1<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>> action) {
        if (!isNetworkConnected(context)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(context, "인터넷 연결상태를 확인해주세요."); return;
        } else if (productList == null || productList.size() == 0) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(context, "조회할 상품정보가 없습니다."); return;
        }

        UsAsync.execute(context, new UsAsync.OnExecuteCallback<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>>() {
            @Override
            public UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                UsList<Scs> updateList = new UsList<>();
                for (Product product : productList) {
                    updateList.add(new Scs(product.style, product.color, product.size));
                }
                Response<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>> result =
                        Rest.USUNG_SHOP.getProductInfoV2(isOwnShop ? "T" : "F", requestSelloutPrice ? "T" : "F", updateList).execute();

                if (result.isSuccessful()) return result.body();
                else {
                    UsToast.showErrorBody(context, result); }
                return null;
            }

            @Override protected void onPostExecute(UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>> result) {
                if (!(result == null || result.size() == 0)) action.apply(result);
                else UsToast.show(context, R.string.msg_empty_found);
            }
        });
    }



    @Deprecated
    public static <T> void searchStockBack(final Context context, final ProductList<T> productList, final boolean isOwnShop, final Action.P1<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>> action) {
        if (!isNetworkConnected(context)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(context, "인터넷 연결상태를 확인해주세요."); return;
        } else if (productList == null || productList.size() == 0) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(context, "조회할 상품정보가 없습니다."); return;
        }

        UsAsync.execute(context, new UsAsync.OnExecuteCallback<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>>() {
            @Override
            public UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                UsList<Scs> updateList = new UsList<>();
                for (Product product : productList) {
                    updateList.add(new Scs(product.style, product.color, product.size));
                }
                Response<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>> result =
                        Rest.USUNG_SHOP.getProductInfoBack(isOwnShop ? "T" : "F", updateList).execute();

                if (result.isSuccessful()) return result.body();
                else {
                    UsToast.showErrorBody(context, result); }
                return null;
            }

            @Override protected void onPostExecute(UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>> result) {
                if (!(result == null || result.size() == 0)) action.apply(result);
                else UsToast.show(context, R.string.msg_empty_found);
            }
        });
    }

    /**
     * duvetica 코드 확인하기
     */
    public static boolean isDuveticaCodeLength(String inputStr) {
        // Accepts only lengths 24, 28 or 32; the characters themselves are not checked.
        if (inputStr.length() == 24 || inputStr.length() == 28 || inputStr.length() == 32) {
            return true;
        }

        return false;
    }

    public static String getSerialize(Object o) {
        byte[] bytes;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(baos);
            // Writes the object with Java serialization; any exception, such as a non-serializable
            // member, yields null, but only IOExceptions are logged.
            os.writeObject(o);
            bytes = baos.toByteArray();
        } catch (Exception e) {
            bytes = null;
            if(e instanceof IOException) Log.e("UsCommon.class", "UsCommon getSerialize exception", e);
        }
        // Base64.DEFAULT output contains line breaks, which the DEFAULT decoding in getDeserialize
        // accepts.
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static Object getDeserialize(String str) {
        Object o;
        byte[] bytes = Base64.decode(str, Base64.DEFAULT);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Reverses getSerialize and leaves the cast to the caller; a failed read gives null,
            // and a ClassNotFoundException returns null without a log entry.
            o = ois.readObject();
        } catch (Exception e) {
            o = null;
            if(e instanceof IOException) Log.e("UsCommon.class", "UsCommon getDeserialize exception", e);
        }
        return o;
    }

}

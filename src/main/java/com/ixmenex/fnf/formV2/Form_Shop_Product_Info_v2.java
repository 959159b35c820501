/*
 * Looks up a product from a scanned, typed or camera-read barcode and shows its code, name,
 * color/size, tag price, image and a second price. onScannerBarcode checks the barcode, turns it
 * into a Product, and fetches the product row in the background. When that row arrives and the
 * network is up, searchProduct sends a second request for the image URL, name and price. A
 * non-empty URL then starts setUrlImage, which downloads the picture in a third background task.
 * The clear button empties every field through onCustomerDepartChanged.
 */
package com.ixmenex.fnf.formV2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsImageButton;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Info_Url;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * 상품조회
 */
@LayoutById(R.layout.form_shop_product_info)
public class Form_Shop_Product_Info_v2 extends AbstAnnotationSubMenuFragment implements MenuActivity.OnCameraBarcodeScanListener {
    @ViewById(R.id.btn_barcode)
    UsImageButton mBtnBarcode;
    @ViewById(R.id.et_barcode)
    UsEditText mEtBarcode;
    @ViewById(R.id.et_productCode)
    UsEditText mEtProductCode;
    @ViewById(R.id.et_productName)
    UsEditText mEtProductName;
    @ViewById(R.id.et_colorSize)
    UsEditText mEtColorSize;
    @ViewById(R.id.et_unTag)
    UsEditText mEtUnTag;
    @ViewById(R.id.et_unCurrent)
    UsEditText mEtUnCurrent;
    @ViewById(R.id.urlImage)
    ImageView mUrlImage;


    /**
     * The Enter key in the barcode field and the camera button both end in onScannerBarcode; the
     * camera result arrives through onCameraBarcodeScan.
     */
    @Override
    protected void onAfterViews(View view) {
        // 하단 메뉴바 버튼 세팅
        setBottomButton(R.string.btn_clear, btn -> { onCustomerDepartChanged(); });
        setBottomButton(R.string.btn_close, btn -> { root.replaceInitFragment(); });

        // 바코드 키이벤트 설정
        mEtBarcode.setOnKeyEnterDownListener( (barcode) -> onScannerBarcode(barcode) );
        mBtnBarcode.setOnClickListener( btn -> { root.requestBarcodeCameraScan(); });
    }

    @Override
    public boolean initializeScanner(boolean bFocus) {
        // The base setup runs first, then ScannerHelper is set up with this menu's option and the
        // project's default filter, for continuous reading of new tags only; true is always
        // returned.
        super.initializeScanner(bFocus);

        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);

        return true;
    }

    /**
     * Resets every text field and the image, so the screen looks as it did before any scan.
     */
    @Override
    protected void onCustomerDepartChanged() {
        // 초기화
        mEtBarcode.setText("");
        mEtProductCode.setText("");
        mEtProductName.setText("");
        mEtColorSize.setText("");
        mEtUnTag.setText("");
        mUrlImage.setImageBitmap(null);
        mEtUnCurrent.setText("");
    }

    /**
     * 상품별 이미지 가격 검색
     * @param pd Product
     * @param cd_season String
     * */
    private void searchProduct(Product pd, String cd_season) {
        // 상품별 이미지 가격 검색
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Info_Url>() {
            @Override
            protected void onPreExecute() {
                // Clears the previous product's picture first, so an old image does not stay when
                // the new result has no URL or its download fails.
                mUrlImage.setImageBitmap(null);
            }

            @Override
            public Info_Url doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // The request runs synchronously on the background thread; a non-success response
                // becomes null, and onPostExecute then changes nothing.
                Response<Info_Url> res = Rest.USUNG_SHOP.getProductPriceV2(cd_season, pd.style, pd.color, pd.size, pd.degree).execute();
                return res.isSuccessful() ? res.body() : null;
            }
            @Override
            protected void onPostExecute(Info_Url result) {
                if (result != null) {
                    // The image and the name are replaced only when the server sends non-empty
                    // values, so the name from the barcode lookup stays otherwise.
                    if(!StringUtils.isEmpty(result.DS_URL)){
                        setUrlImage(result.DS_URL);
                    }

                    if(!StringUtils.isEmpty(result.DS_STYLE)){
                        mEtProductName.setText(result.DS_STYLE);
                    }

                    // UN_TAG from this response goes into mEtUnCurrent, while mEtUnTag keeps the
                    // value from the barcode lookup; "%,d" groups digits, so 12000 shows as
                    // 12,000.
                    mEtUnCurrent.setText(String.format("%,d", result.UN_TAG));
                }
            }
        });
    }

    /**
     * 이미지 Url 세팅
     * @param url String
     * */
    private void setUrlImage(String url){
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Bitmap>() {
            @Override
            public Bitmap doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Bitmap mIcon = null;
                InputStream inputStream = null;

                try {
                    // http 주소만 https로 변경
                    inputStream = new URL(url.replaceFirst("^http://", "https://")).openStream();
                    // BitmapFactory.decodeStream returns null when the data is not an image, and
                    // the ImageView is then left as it is.
                    mIcon = BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    UsToast.show(root, "이미지를 내려받는데 실패하였습니다.");
                } finally {
                    // The stream is closed whether or not decoding worked, and errors from close
                    // are ignored.
                    if (inputStream != null) {
                        try { inputStream.close(); } catch (IOException ignored) { }
                    }
                }
                return mIcon;
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                if(result != null){
                    mUrlImage.setImageBitmap(result);
                }
            }
        });
    }

    @Override
    public void onScannerBarcode(String barcode) {
        // Only 32-character input is converted with UsCommon.convertTo88Barcode; any other length
        // is used as typed.
        String bc = barcode.length() == 32 ? UsCommon.convertTo88Barcode(barcode) : barcode;
        // A null conversion result or a code not starting with "88" is rejected with a toast and
        // the fail sound, before any request is made.
        if (bc == null || !bc.startsWith("88")) {
            UsToast.show(root, R.string.msg_incorrect_code);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return;
        }

        JsonObject js = ProductUtil.convertBarcode(bc);
        // When ProductUtil cannot parse the barcode, the method returns without a toast or a
        // sound.
        if (js == null) return;
        // The callbacks capture pd, and searchProduct later uses its style, color, size and
        // degree.
        Product pd = new Product<>(js);

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
            @Override
            protected void onPreExecute() { mEtBarcode.setText(""); }

            @Override
            public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // 스캔 바코드로 조회하기 위해 32면 88로 변경하여 서버전송
                final String barcode32 = barcode.length() == 32 ? bc : barcode;
                // The converted code is sent for 32-character input; otherwise the barcode goes as
                // entered.
                return DefStaticQueryService.CMN.getProductByBarcode(barcode32).execute();
            }

            @Override
            protected void onPostExecute(JsonObject result) {
                // The beep or the fail sound tells the user whether the server returned a product
                // row.
                ScannerHelper.playSound(result != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);

                // The fields are filled only for a non-null row; the image and price search then
                // runs only with a network connection, using CD_SEASON from this row.
                if (result != null) {
                    mEtProductCode.setText(Rest.getString(result, "CD_STYLE"));
                    mEtProductName.setText(Rest.getString(result, "DS_STYLE"));
                    // Color and size are joined with a slash, so color A and size B show as A/B.
                    mEtColorSize.setText(Rest.getString(result, "CD_COLOR") + "/" + Rest.getString(result, "CD_SIZE"));
                    mEtUnTag.setText(String.format("%,d", Rest.getInt(result, "UN_TAG")));

                    // 상품별 이미지 가격 조회
                    if (DefCommon.isNetworkConnected(root))
                        searchProduct(pd, DefRest.getString(result, "CD_SEASON"));
                }
            }
        });
    }

    @Override
    public void onCameraBarcodeScan(String barcode) {
        // Camera scans go through the same checks and lookup as hardware scans.
        onScannerBarcode(barcode);
    }

    /**
     * Activity Life Cycle Over Riding
     */
    @Override
    protected boolean saveState(JsonObject data) { return false; }

    /**
     * saveState returns false and restoreState does nothing, so this class writes no field values
     * into the JsonObject and reads none back.
     */
    @Override
    protected void restoreState(JsonObject data) { /* Empty */}


}

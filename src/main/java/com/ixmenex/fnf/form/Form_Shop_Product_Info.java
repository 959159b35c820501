/*
 * Shows product details for a barcode that comes from the hardware scanner, from Enter in the
 * barcode field, or from a camera scan; all three paths go to onScannerBarcode. That method
 * converts 32-character input, requires an "88" prefix and parses the code into a Product. It then
 * looks the barcode up in the background. On a hit it fills code, name, colour/size and UN_TAG.
 * When the network is connected it also calls searchProduct, which may replace the name, sets the
 * current value and downloads the picture through setUrlImage. onCustomerDepartChanged empties
 * every field and the image, and no state is saved.
 */
package com.ixmenex.fnf.form;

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

@LayoutById(R.layout.form_shop_product_info)
public class Form_Shop_Product_Info extends AbstAnnotationSubMenuFragment implements MenuActivity.OnCameraBarcodeScanListener {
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

    @ViewById(R.id.btn_barcode)
    UsImageButton mBtnBarcode;

    @Override
    protected void onAfterViews(View view) {
        // The clear button reuses onCustomerDepartChanged, so clearing by hand and changing
        // customer or department reset the same fields.
        setBottomButton(R.string.btn_clear, v -> onCustomerDepartChanged());
        setBottomButton(R.string.btn_close, v -> root.replaceInitFragment());

        // Enter in the barcode field takes the same path as a hardware scan.
        mEtBarcode.setOnKeyEnterDownListener(this::onScannerBarcode);

        mBtnBarcode.setOnClickListener(v -> {
            root.requestBarcodeCameraScan();
        });
    }

    @Override
    public boolean initializeScanner(boolean isRFID) {
        super.initializeScanner(isRFID);
        // Initialized with the current menu type's option and the project's default filter before
        // the reading options below are set; the method returns true in every case.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());

//      연속인식
        ScannerHelper.SetContinousReading(true);
//      중복제외
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }


    @Override
    protected void onCustomerDepartChanged() {
        mEtBarcode.setText("");
        mEtProductCode.setText("");
        mEtProductName.setText("");
        mEtColorSize.setText("");
        mEtUnTag.setText("");
        mUrlImage.setImageBitmap(null);
        mEtUnCurrent.setText("");
    }

    /**
     * cd_season comes from the local lookup's CD_SEASON, while style, colour, size and degree come
     * from the parsed barcode. The call returns the body only on HTTP success and otherwise null,
     * which leaves every field as it was.
     */
    private void searchProduct(final Product pd, final String cd_season) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Info_Url>() {
            @Override
            protected void onPreExecute() {
                // Cleared before the request so the previous product's picture does not stay on
                // screen while the new one loads or when the new one has no URL.
                mUrlImage.setImageBitmap(null);
            }

            @Override
            public Info_Url doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<Info_Url> ret = Rest.USUNG_SHOP.getProductPrice(cd_season, pd.style, pd.color, pd.size, pd.degree).execute();
                return ret.isSuccessful() ? ret.body() : null;
            }

            @Override
            protected void onPostExecute(Info_Url info_url) {
                if (info_url != null) {
                    // Each value is applied only when non-empty, so the name from the local lookup
                    // survives a blank remote DS_STYLE.
                    if (!StringUtils.isEmpty(info_url.DS_URL)) {
                        setUrlImage(info_url.DS_URL);
                    }

                    if (!StringUtils.isEmpty(info_url.DS_STYLE)) {
                        mEtProductName.setText(info_url.DS_STYLE);
                    }

                    // Formatted with grouping separators, for example 129000 becomes "129,000" in
                    // a locale that uses commas.
                    mEtUnCurrent.setText(String.format("%,d", info_url.UN_TAG));
                }
            }
        });
    }


    private void setUrlImage(final String imageUrl) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Bitmap>() {
            @Override
            public Bitmap doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Bitmap bitmap = null;

                try {
                    // Upgrade a plain http address to https
                    try (InputStream in = new URL(imageUrl.replaceFirst("^http://", "https://")).openStream()) {
                        // The stream is closed by try-with-resources; BitmapFactory.decodeStream
                        // returns null for data it cannot decode, which leaves bitmap null.
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } catch (IOException ex) {
                    UsToast.show(root, "이미지를 내려받는데 실패하였습니다.");
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null result keeps the image that was cleared in searchProduct's onPreExecute.
                if (bitmap != null) {
                    mUrlImage.setImageBitmap(bitmap);
                }
            }
        });
    }

    @Override
    public void onScannerBarcode(String tag) {
        // 32-character input is converted first, and the result then goes through the null and
        // "88" checks below.
        if (tag.length() == 32) {
            tag = UsCommon.convertTo88Barcode(tag);
        }

        // Anything that does not start with "88" is rejected with a toast and the fail sound, for
        // example "8801234567890" passes and "4901234567890" does not.
        if (null == tag || !tag.startsWith("88")) {
            UsToast.show(root, R.string.msg_incorrect_code);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return;
        }

        // When the barcode cannot be parsed, the method ends here without a sound or a message.
        JsonObject convertBarcode = ProductUtil.convertBarcode(tag);
        if(convertBarcode != null) {
            // Parsed on the UI thread before the task starts, so searchProduct later uses the same
            // style, colour and size.
            final Product pd = new Product<>(convertBarcode);
            final String barcode = tag;

            UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
                @Override
                protected void onPreExecute() {
                    // The field is emptied for the next scan, while the captured barcode variable
                    // keeps the value for the lookup.
                    mEtBarcode.setText("");
                }

                @Override
                public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    if (barcode.length() == 32) {
                        return DefStaticQueryService.CMN.getProductByBarcode(barcode).execute();

                    }
                    return DefStaticQueryService.CMN.getProductByBarcode(barcode).execute();
                }

                @Override
                protected void onPostExecute(JsonObject ret) {
                    // The sound tells whether the local lookup found a row.
                    ScannerHelper.playSound(ret != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                    if (ret != null) {
                        mEtProductCode.setText(Rest.getString(ret, "CD_STYLE"));
                        mEtProductName.setText(Rest.getString(ret, "DS_STYLE"));
                        // Colour and size are joined with a slash, for example "BK" and "95" give
                        // "BK/95".
                        mEtColorSize.setText(Rest.getString(ret, "CD_COLOR") + "/" + Rest.getString(ret, "CD_SIZE"));
                        mEtUnTag.setText(String.format("%,d", Rest.getInt(ret, "UN_TAG")));

                        // The remote price and image query runs only with a network connection, so
                        // offline scans show local data alone.
                        if (DefCommon.isNetworkConnected(root)) {
                            searchProduct(pd, DefRest.getString(ret, "CD_SEASON"));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCameraBarcodeScan(String barcode) {
        // Camera results take the same path as hardware scans, including the prefix check and
        // sounds.
        onScannerBarcode(barcode);
    }

    @Override
    protected void restoreState(JsonObject savedState) {

    }

    /**
     * Returns false and restoreState ignores its input, so nothing on this screen survives
     * recreation.
     */
    @Override
    protected boolean saveState(JsonObject saveStateObject) {
        return false;
    }
}

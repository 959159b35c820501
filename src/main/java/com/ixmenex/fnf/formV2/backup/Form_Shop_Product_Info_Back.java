/*
 * Shows product details for a barcode that comes from the hardware scanner, from Enter in the
 * barcode field or from a camera scan, all of which go through onScannerBarcode. That handler
 * turns 32-character codes into the "88" form, parses the code into a Product and looks it up
 * through DefStaticQueryService.CMN. It fills the code, name, color/size and UN_TAG fields from
 * the lookup. When the device is online, searchProduct then queries Rest.USUNG_SHOP with the
 * parsed product and the returned season. That query can overwrite the name and the current-price
 * field, and it hands any image URL to setUrlImage, which downloads the picture in its own task.
 */
package com.ixmenex.fnf.formV2.backup;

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
public class Form_Shop_Product_Info_Back extends AbstAnnotationSubMenuFragment
		implements MenuActivity.OnCameraBarcodeScanListener {
	
	@ViewById(R.id.et_barcode)
	UsEditText mEtBarcode;
	@ViewById(R.id.btn_barcode)
	UsImageButton mBtnBarcode;
	
	@ViewById(R.id.et_productCode)
	UsEditText mEtProductCode;
	@ViewById(R.id.et_productName)
	UsEditText mEtProductName;
	@ViewById(R.id.et_colorSize)
	UsEditText mEtColorSize;
	@ViewById(R.id.et_unTag)
	UsEditText mEtUnTag;
	@ViewById(R.id.urlImage)
	ImageView mUrlImage;
	@ViewById(R.id.et_unCurrent)
	UsEditText mEtUnCurrent;

	@Override
	protected boolean saveState(JsonObject stateBundle) {
		// Nothing is written here and restoreState reads nothing, so the field contents are not
		// carried across a state save.
		return false;
	}
	
	@Override
	protected void restoreState(JsonObject stateBundle) {
	}
	
	@Override
	protected void onAfterViews(View rootView) {
		// The clear button reuses onCustomerDepartChanged, so a field added to this form has to be
		// reset there for both paths to clear it.
		setBottomButton(R.string.btn_clear, v -> onCustomerDepartChanged());
		setBottomButton(R.string.btn_close, v -> root.replaceInitFragment());
		
		// Enter in the barcode field runs the same handler as a scanner read, so typed and scanned
		// codes are treated alike.
		mEtBarcode.setOnKeyEnterDownListener(this::onScannerBarcode);
		mBtnBarcode.setOnClickListener(v -> root.requestBarcodeCameraScan());
	}
	
	@Override//바코드 스캐너 초기화
	public boolean initializeScanner(boolean isActiveFragment) {
		super.initializeScanner(isActiveFragment);
		
		// The scanner is bound to this fragment with the menu type's option and the project's
		// default filter.
		ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
		ScannerHelper.SetContinousReading(true);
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
	 * pd supplies style, color, size and degree from the parsed barcode, and cd_season comes from
	 * the barcode lookup's CD_SEASON.
	 */
	private void searchProduct(final Product pd, final String cd_season) {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Info_Url>() {
			@Override
			protected void onPreExecute() {// 화면 컴포넌트는 OnPreExecute에서
				// Clearing the image first stops the previous product's picture from staying up
				// when the new product has no URL or its download fails.
				mUrlImage.setImageBitmap(null);
			}
			
			@Override
			public Info_Url doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				Response<Info_Url> response = Rest.USUNG_SHOP.getProductPrice(cd_season, pd.style, pd.color, pd.size, pd.degree).execute();
				// An unsuccessful HTTP response becomes null, which onPostExecute treats as
				// nothing to update.
				return response.isSuccessful() ? response.body() : null;
			}
			
			@Override
			protected void onPostExecute(Info_Url item) {
				if (item != null) {
					// The name is replaced only when the service returns one, so the name from the
					// barcode lookup otherwise stays. UN_TAG is always written with grouping, e.g.
					// 129000 shows as "129,000".
					if (StringUtils.isEmpty(item.DS_URL) == false) setUrlImage(item.DS_URL);
					
					if (StringUtils.isEmpty(item.DS_STYLE) == false) mEtProductName.setText(item.DS_STYLE);
					mEtUnCurrent.setText(String.format("%,d", item.UN_TAG));
				}
			}
		});
	}
	
	private void setUrlImage(final String imageUrl) {
		UsAsync.execute(root, new UsAsync.OnExecuteCallback<Bitmap>() {
			@Override
			public Bitmap doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
				// A failed connection or read leaves bitmap null. decodeStream also returns null
				// for data it cannot decode, and in both cases onPostExecute shows nothing.
				Bitmap bitmap = null;
				try {
					URL url = new URL(imageUrl);
					try (InputStream is = url.openStream()) {
						bitmap = BitmapFactory.decodeStream(is);  //url로 부터 다운받은 이미지 Bitmap으로 저장
					}
				
				} catch (IOException e) {
					UsToast.show(root, "이미지를 내려받는데 실패하였습니다.");
				}
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap item) {
				if (item != null) {
					mUrlImage.setImageBitmap(item);
				}
			}
		});
	}

	@Override
	public void onScannerBarcode(String barcode) {
		// 2차원 바코드 스캔시 가공해서 1차원 88 바코드 포맷으로 변경
		String converted = barcode;
		// Only 32-character codes are converted. Any other length passes through unchanged and
		// must already start with "88".
		if (barcode.length() == 32) {
			converted = UsCommon.convertTo88Barcode(barcode);
		}
		
		// A null conversion result or a missing "88" prefix gives the incorrect-code toast and the
		// fail sound.
		if (converted != null && converted.startsWith("88")) {
			JsonObject obj = ProductUtil.convertBarcode(converted);
			// When ProductUtil cannot parse the code, the scan is dropped with no sound or
			// message.
			if (obj != null) {
				final Product pd = new Product(obj);
				final String newBarcode = converted;
				UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
					@Override
					protected void onPreExecute() {// 화면 컴포넌트는 OnPreExecute에서
						mEtBarcode.setText("");
					}
					
					@Override
					public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
						// converted equals barcode for every length other than 32, so both
						// branches query the code that passed the prefix check.
						String temp = (barcode.length() == 32) ? newBarcode : barcode; 
						return DefStaticQueryService.CMN.getProductByBarcode(temp).execute();
					}
					
					@Override
					protected void onPostExecute(JsonObject item) {
						// The beep or fail sound is chosen only after the lookup, so it tells
						// whether the product was found.
						ScannerHelper.playSound(item != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
						
						if (item != null) {
							mEtProductCode.setText(Rest.getString(item, "CD_STYLE"));
							mEtProductName.setText(Rest.getString(item, "DS_STYLE"));
							// Color and size are joined by a slash, e.g. "BK" and "95" show as
							// "BK/95".
							mEtColorSize.setText(Rest.getString(item, "CD_COLOR")+"/"+Rest.getString(item, "CD_SIZE"));
							mEtUnTag.setText(String.format("%,d",Rest.getInt(item, "UN_TAG")));

							// When offline, only the barcode lookup's values are shown and no
							// price or image is fetched.
							if (DefCommon.isNetworkConnected(root)) {
								searchProduct(pd, DefRest.getString(item, "CD_SEASON"));
							}
						}
					}
				});
			}
		} else {
			UsToast.show(root, R.string.msg_incorrect_code);
			ScannerHelper.playSound(SoundHelper.Type.FAIL);
		}
	}
	
	
	@Override
	public void onCameraBarcodeScan(String barcode) {
		// Camera scans go through the same handler as hardware scans, including the 32-character
		// conversion.
		onScannerBarcode(barcode);
	}
}

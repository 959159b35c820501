/*
 * Looks up how much stock of one scanned product each shop holds. A scanned or typed barcode must
 * resolve to a code starting with "88". Its style's color/size combinations and the product record
 * are then fetched in the background, which fills the product fields and the color spinner and
 * runs searchStock. Choosing a color rebuilds the size spinner from the cached combinations.
 * searchStock sends one style/color/size query to UsCommon.searchStockV2 and flattens the per-shop
 * results into list rows. CD_STYLE and mColorSizeJArray are written by the scan and read later by
 * the spinner listener and by searchStock.
 */
package com.ixmenex.fnf.formV2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Shop;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.Order;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsImageButton;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Info_Url;
import com.ixmenex.fnf.webservice.model.StockSalePrice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@LayoutById(R.layout.form_shop_inventory_inquiry)
public class Form_Shop_Inventory_Inquiry_v2 extends AbstAnnotationSubMenuFragment implements MenuActivity.OnCameraBarcodeScanListener {

    @ViewById(R.id.et_productCode) UsEditText mEtProductCode;
    @ViewById(R.id.et_productName) UsEditText mEtProductName;
    @ViewById(R.id.et_unTag) UsEditText mEtUnTag;
    @ViewById(R.id.et_unCurrent) UsEditText mEtUnCurrent;
    @ViewById(R.id.et_barcode) UsEditText mEtBarcode;
    @ViewById(R.id.btn_barcode) UsImageButton mBtnBarcode;
    @ViewById(R.id.rg_type) UsRadioGroup mRgType;
    @ViewById(R.id.spn_color) UsSpinner mSpnColor;
    @ViewById(R.id.spn_size) UsSpinner mSpnSize;
    @ViewById(R.id.listView) UsListView mListView;

    /**
     * Backs the list view. During a search it holds only the single query product, and it is then
     * refilled with one entry per shop and color/size result; header sorting reorders it in place.
     */
    ProductList<Scs<Info_Shop_Stock_Qty>> mProductList;
    List<Scs<Info_Url>> SCSs;
    private String CD_STYLE;
    /**
     * Combinations returned by the last successful scan lookup. Each element carries CD_COLOR and
     * CD_SIZE, and the first element also supplies CD_STYLE, DS_STYLE and UN_TAG.
     */
    JsonArray mColorSizeJArray;

    public Form_Shop_Inventory_Inquiry_v2() {
        mProductList = new ProductList<>();
    }


    @Override
    protected void onAfterViews(View selectView) {

        // Clear reuses onCustomerDepartChanged, which empties the inputs, spinners and list view
        // but leaves CD_STYLE and mProductList as they are.
        setBottomButton(R.string.btn_clear, button -> onCustomerDepartChanged());
        setBottomButton(R.string.btn_search, button -> searchStock());
        setBottomButton(R.string.btn_close, button -> root.replaceInitFragment());


        // Results depend on the own/other shop type, so changing it discards them; the user must
        // search again.
        mRgType.setOnCheckedChangeListener((group, checkedId) -> {
            mListView.clear();
            mProductList.clear();
        });


        mEtBarcode.setOnKeyEnterDownListener(barcode -> onScannerBarcode(barcode));
        mBtnBarcode.setOnClickListener(v -> root.requestBarcodeCameraScan());


        // Rebuilds the size choices for the picked color: "All" first, then each distinct CD_SIZE
        // among combinations whose CD_COLOR equals the selected code. For example, (BK,90),
        // (BK,95), (WH,90) with BK selected gives All, 90, 95.
        mSpnColor.setOnSpinnerListener(selectedObject -> {
            CDS<?> cds = (CDS<?>) selectedObject;
            if (cds == null) return;
            mSpnSize.clear();
            mSpnSize.add(new CDS<Object>(null, getString(R.string.common_all)));
            if (mColorSizeJArray != null) {
                for (JsonElement element : mColorSizeJArray) {
                    if (Objects.equals(cds.getCode(), Rest.getString(element, "CD_COLOR"))) {
                        if (!mSpnSize.contains(CDS.Type.CODE, Rest.getString(element, "CD_SIZE"))) {
                            mSpnSize.add(new CDS<Object>(Rest.getString(element, "CD_SIZE"), Rest.getString(element, "CD_SIZE")));
                        }
                    }
                }

            } else {
                // Used only when no combinations are cached: it lists each distinct size found in
                // SCSs without filtering by color.
                for (Scs<Info_Url> scs : SCSs) {
                    if (!mSpnSize.contains(CDS.Type.CODE, scs.CD_SIZE)) {
                        mSpnSize.add(new CDS<>(scs.CD_SIZE, scs.CD_SIZE));
                    }
                }
            }

            // Index 0 is always the "All" entry added above.
            mSpnSize.set(0);
        });


        mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Scs<Info_Shop_Stock_Qty>>(mProductList) {
            @Override
            public void onInitialize(UsListAdapter adapter) {

                adapter.addHeader(DefHeader.CD_COLOR, Properties.build().setWidth(40))
                        .addHeader(DefHeader.CD_SIZE)
                        .addHeader(DefHeader.QT_STOCK, Properties.build().setWidth(65)
                                .setHeaderClickListener(R.drawable.vector_sort, new Properties.OnHeaderClickListener() {
                                    // Kept per header listener across clicks. It starts at DESC,
                                    // so the first click applies the DESC ordering and each click
                                    // then flips it.
                                    Order order = Order.DESC;

                                    @Override
                                    public void onHeaderClick(Context context, UsListView view) {

                                        Collections.sort(mProductList, (p1, p2) -> {

                                            int compare = 0;

                                            // When exactly one quantity is zero, the raw
                                            // comparison is reversed so that zero sorts after
                                            // non-zero; otherwise it is plain ascending. The DESC
                                            // flip then inverts everything. Traced: quantities 3,
                                            // 0, 5 become 0, 5, 3 under DESC and 3, 5, 0 under
                                            // ASC.
                                            if (p1.INFO.INFO.QTY == 0 && p2.INFO.INFO.QTY != 0 || p1.INFO.INFO.QTY != 0 && p2.INFO.INFO.QTY == 0) {
                                                compare = Integer.compare(p1.INFO.INFO.QTY, p2.INFO.INFO.QTY) * -1;
                                            } else if (p1.INFO.INFO.QTY != p2.INFO.INFO.QTY) {
                                                compare = Integer.compare(p1.INFO.INFO.QTY, p2.INFO.INFO.QTY);
                                            }

                                            if (order == Order.DESC) compare *= -1;
                                            return compare;
                                        });

                                        // Toggled after sorting so the next click applies the
                                        // opposite order before the list is redrawn.
                                        order = order == Order.DESC ? Order.ASC : Order.DESC;
                                        mListView.reDraw();
                                    }
                                })
                        )
                        .addHeader(DefHeader.DS_SHOP, Properties.build().setWidth(150))
                        .addHeader(DefHeader.TEMP0, TextProperties.build(R.string.common_tell, 200)
                                .setGravity(Gravity.START)
                                .setReplace(new TextProperties.OnReplaceListener.Telephone()))
                        .setOnRowLongClickListener(row -> {

                            // A long press dials the shop's number taken from the TEMP0 cell.
                            // resolveActivity returning null means no app can handle ACTION_DIAL,
                            // so a toast is shown instead. Otherwise the call starts only after
                            // the user confirms the dialog, which names the shop and shows the
                            // formatted number.
                            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + row.cell(DefHeader.TEMP0).getText()));
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                UsDlgSimple.build(root, () -> root.startActivity(intent))
                                        .setMsg(R.string.msg_confirm_call_at, row.cell(DefHeader.DS_SHOP).getText() + "(" + new TextProperties.OnReplaceListener.Telephone().replace(row.cell(DefHeader.TEMP0).getText()) + ")")
                                        .setPositiveButtonListener(R.string.btn_call)
                                        .setNegativeButton().show();
                            } else {
                                UsToast.show(root, R.string.msg_cant_call);
                            }


                            return true;
                        });
            }


            @Override
            public void displayProduct(UsListAdapter adapter, Product<Scs<Info_Shop_Stock_Qty>> product) {
                // A row is created only when the product has none yet, so displaying the same
                // product again does not duplicate it. The product is stored as the row tag.
                if (adapter.row(product) == null) {
                    Row row = adapter.newRow();

                    row.cell(DefHeader.CD_COLOR).setText(product.INFO.CD_COLOR);
                    row.cell(DefHeader.CD_SIZE).setText(product.INFO.CD_SIZE);
                    row.cell(DefHeader.QT_STOCK).setIntText(product.INFO.INFO.QTY);
                    row.cell(DefHeader.DS_SHOP).setText(product.INFO.INFO.DS_SHOP);
                    row.cell(DefHeader.TEMP0).setText(product.INFO.INFO.DS_TELL);
                    row.cell(DefHeader.TEMP0).setColor(Color.BLUE);
                    row.setTag(product);
                }
            }


            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }


            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> pdcsList) {
            }
        });
    }


    @Override
    public boolean initializeScanner(boolean isScannerAction) {

        super.initializeScanner(isScannerAction);

        // Sets up the hardware scanner with this menu type's option and the project's default
        // filter, in continuous-reading and only-new-tag mode. The method returns true after
        // configuring it.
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
        mEtUnTag.setText("");
        mEtUnCurrent.setText("");
        mSpnColor.clear();
        mSpnSize.clear();
        mListView.clear();
    }


    @Override
    protected void restoreState(JsonObject instanceState) {

    }

    @Override
    protected boolean saveState(JsonObject outState) {
        return false;
    }

    @Override
    public void onCameraBarcodeScan(String value) {
        onScannerBarcode(value);
    }

    @Override
    public void onScannerBarcode(String tag) {
        // 32-character tags are converted to an 88 product barcode first
        String productBarcode;
        // Only a tag of exactly 32 characters is converted; any other length is treated as the
        // barcode itself.
        if (tag.length() == 32) {
            productBarcode = UsCommon.convertTo88Barcode(tag);
        } else {
            productBarcode = tag;
        }

        // Anything null or not starting with "88" gets the incorrect-code toast and fail sound. A
        // null result from convertBarcode ends the scan without any message.
        if (productBarcode != null && productBarcode.startsWith("88")) {
            JsonObject barcodeJson = ProductUtil.convertBarcode(productBarcode);
            if (barcodeJson != null) {
                final Product<?> product = new Product<>(barcodeJson);

                UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                    JsonElement searchProduct;

                    @Override
                    protected void onPreExecute() {
                        // Clears the input for the next scan and drops the previous style, so a
                        // failed lookup cannot leave an old style to be searched.
                        mEtBarcode.setText("");
                        CD_STYLE = null;
                    }

                    @Override
                    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                        // Both queries run off the UI thread. The result is true only when the
                        // style has at least one color/size combination, and onPostExecute ignores
                        // a null result.
                        mColorSizeJArray = DefStaticQueryService.CMN.getAllStyleColorSize(productBarcode).execute();
                        searchProduct = DefStaticQueryService.CMN.getProductByBarcode(productBarcode).execute();

                        return mColorSizeJArray.size() != 0;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result != null) {
                            ScannerHelper.playSound(result ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);

                            if (result) {
                                mSpnColor.clear();
                                mSpnSize.clear();

                                // The first combination supplies the style code, name and tag
                                // price. The product code field is built from the barcode lookup
                                // as STYLE-COLOR-SIZE, e.g. "AB123-BK-95".
                                JsonObject object = mColorSizeJArray.get(0).getAsJsonObject();
                                JsonObject productObject = searchProduct.getAsJsonObject();

                                CD_STYLE = Rest.getString(object, "CD_STYLE");
                                mEtProductCode.setText(Rest.getString(productObject, "CD_STYLE") + "-" + Rest.getString(productObject, "CD_COLOR") + "-" + Rest.getString(productObject, "CD_SIZE"));
                                mEtProductName.setText(Rest.getString(object, "DS_STYLE"));
                                // %,d adds grouping separators, e.g. 129000 shows as "129,000" in
                                // an English locale.
                                mEtUnTag.setText(String.format("%,d", Rest.getInt(object, "UN_TAG")));


                                mSpnColor.add(new CDS<Object>(null, getString(R.string.common_all)));
                                for (JsonElement element : mColorSizeJArray) {

                                    if (!mSpnColor.contains(CDS.Type.CODE, Rest.getString(element, "CD_COLOR"))) {
                                        mSpnColor.add(new CDS<Object>(Rest.getString(element, "CD_COLOR"), Rest.getString(element, "CD_COLOR")));
                                    }
                                }

                                // Selects "All" before searching, so the first search after a scan
                                // covers every color of the style.
                                mSpnColor.set(0);
                                searchStock();
                            } else {
                                UsToast.show(root, R.string.msg_is_not_product_barcode, tag);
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


    private void searchStock() {
        // The query takes the style from the last scan plus the spinner selections. The "All"
        // entries carry a null code.
        Scs<Info_Url> scs = new Scs<>();
        scs.CD_STYLE = CD_STYLE;
        scs.CD_COLOR = mSpnColor.getSelectedBy(CDS.Type.CODE);
        scs.CD_SIZE = mSpnSize.getSelectedBy(CDS.Type.CODE);


        final Product<Scs<Info_Shop_Stock_Qty>> product = new Product<>(scs);

        // searchStockV2 reads its query from mProductList, so the list must contain only this
        // product when the call is made.
        mListView.clear();
        mProductList.clear();
        mProductList.add(product);


        // The third argument is true when the own-shop radio button is checked. The callback
        // replaces the query entry with the shop results.
        UsCommon.searchStockV2(root, mProductList, mRgType.getCheckedId() == R.id.rb_type_own, true, list -> {
            mProductList.clear();

            // The current price is taken from the first result entry of the first shop.
            mEtUnCurrent.setText(String.format("%,d", list.get(0).INFO.get(0).INFO.INFO.UN_PRICE));

            for (Shop<UsList<Scs<Apply<StockSalePrice>>>> shop : list) {


                // Every result entry of every shop becomes its own row, so 2 shops with 3 sizes
                // each give 6 rows. The quantity comes from QT_STOCK, and the shop name and phone
                // number from the enclosing shop.
                for (Scs<Apply<StockSalePrice>> shopScs : shop.INFO) {
                    Product<Scs<Info_Shop_Stock_Qty>> shopProduct = new Product<>(shopScs);
                    shopProduct.INFO = new Scs<>();
                    shopProduct.INFO.CD_COLOR = shopScs.CD_COLOR;
                    shopProduct.INFO.CD_STYLE = shopScs.CD_STYLE;
                    shopProduct.INFO.CD_SIZE = shopScs.CD_SIZE;
                    shopProduct.INFO.INFO = new Info_Shop_Stock_Qty();
                    shopProduct.INFO.INFO.QTY = shopScs.INFO.INFO.QT_STOCK;
                    shopProduct.INFO.INFO.DS_SHOP = shop.DS_SHOP;
                    shopProduct.INFO.INFO.DS_TELL = shop.DS_TELL;


                    mProductList.add(shopProduct);
                    mListView.displayObject(shopProduct);
                }
            }
        });
    }


}

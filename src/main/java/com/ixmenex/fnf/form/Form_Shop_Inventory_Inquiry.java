/*
 * Shows a style's stock across shops, starting from a barcode that is scanned, typed or read by
 * the camera. A 32-character code is first converted to an 88-code, and any code that does not
 * start with "88" is rejected. onScannerBarcode loads the style's color/size rows and the product
 * record in the background, fills the color spinner, stores CD_STYLE and then calls searchStock.
 * searchStock sends the style and the selected color and size to UsCommon.searchStock and flattens
 * the per-shop result into mProductList, which the list view draws. The color spinner's listener
 * rebuilds the size spinner from mColorSizeJArray, the rows kept from the last scan.
 */
package com.ixmenex.fnf.form;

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
import com.ixmenex.common.dialog.AbstListenDialog;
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

/**
 * Long-pressing a result row offers to dial that shop's telephone number after a confirmation
 * dialog.
 */
@LayoutById(R.layout.form_shop_inventory_inquiry)
public class Form_Shop_Inventory_Inquiry extends AbstAnnotationSubMenuFragment implements MenuActivity.OnCameraBarcodeScanListener {
    @ViewById(R.id.rg_type)                 UsRadioGroup mRgType;
    @ViewById(R.id.et_barcode)              UsEditText mEtBarcode;
    @ViewById(R.id.et_productCode)          UsEditText mEtProductCode;
    @ViewById(R.id.et_productName)          UsEditText mEtProductName;
    @ViewById(R.id.et_unTag)                UsEditText mEtUnTag;
    @ViewById(R.id.et_unCurrent)            UsEditText mEtUnCurrent;
    @ViewById(R.id.btn_barcode)             UsImageButton mBtnBarcode;
    @ViewById(R.id.spn_color)               UsSpinner mSpnColor;
    @ViewById(R.id.spn_size)                UsSpinner mSpnSize;
    @ViewById(R.id.listView)                UsListView mListView;

    /**
     * Holds a single query product until the search returns, and then one entry per shop, color
     * and size from the result.
     */
    ProductList<Scs<Info_Shop_Stock_Qty>> mProductList = new ProductList<>();
    /**
     * Color/size rows of the last scanned style; null until a scan completes, and replaced on each
     * scan.
     */
    JsonArray mColorSizeJArray;
    /**
     * Reset to null when each scan starts and set only when the style is found, so a failed scan
     * leaves no stale style.
     */
    private String CD_STYLE;
    /**
     * Read by the color listener as the source of sizes while no color/size rows have been loaded.
     */
    List<Scs<Info_Url>> SCSs;

    @Override
    protected void onAfterViews(View view) {
        // Clear shares the reset used when the customer department changes.
        setBottomButton(R.string.btn_clear, view1 -> onCustomerDepartChanged());
        setBottomButton(R.string.btn_search, view1 -> searchStock());
        setBottomButton(R.string.btn_close, view1 -> root.replaceInitFragment());

        // Results fetched for one shop scope are dropped as soon as the other scope is chosen.
        mRgType.setOnCheckedChangeListener((group, checkedId) -> {
            mListView.clear();
            mProductList.clear();
        });

        //Barcode Scan
        mEtBarcode.setOnKeyEnterDownListener(this::onScannerBarcode);
        // The camera result comes back through onCameraBarcodeScan into the same path as typed
        // input.
        mBtnBarcode.setOnClickListener(view1 -> root.requestBarcodeCameraScan());

        //Color Selected
        mSpnColor.setOnSpinnerListener(item -> {
            // A null selection leaves the size spinner as it is.
            if(item == null) return;
            mSpnSize.clear();
            // The "all" entry has a null code, so searchStock sends a null size for it.
            mSpnSize.add(new CDS(null, getString(R.string.common_all)));
            if(mColorSizeJArray != null) {
                // Sizes are limited to rows of the chosen color, with duplicates skipped; rows
                // (BK,S),(BK,M),(WH,S) with BK chosen give All, S, M. Choosing the all-color entry
                // matches only rows whose CD_COLOR is null.
                for(JsonElement Jtmp : mColorSizeJArray)
                    if(Objects.equals(item.getCode(), Rest.getString(Jtmp, "CD_COLOR"))
                            && !mSpnSize.contains(CDS.Type.CODE, Rest.getString(Jtmp, "CD_SIZE")))
                        mSpnSize.add(new CDS(Rest.getString(Jtmp, "CD_SIZE"), Rest.getString(Jtmp, "CD_SIZE")));
            } else
                for(Scs<Info_Url> info_urlScs : SCSs)
                    if(!mSpnSize.contains(CDS.Type.CODE, info_urlScs.CD_SIZE))
                        mSpnSize.add(new CDS(info_urlScs.CD_SIZE, info_urlScs.CD_SIZE));
            // Puts the size spinner back on its first entry, "all".
            mSpnSize.set(0);
        });

        mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Scs<Info_Shop_Stock_Qty>>(mProductList) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.CD_COLOR, Properties.build().setWidth(40))
                        .addHeader(DefHeader.CD_SIZE)
                        .addHeader(DefHeader.QT_STOCK, Properties.build().setWidth(65).setHeaderClickListener(R.drawable.vector_sort, new Properties.OnHeaderClickListener() {
                            // Kept per header listener and starting at DESC, so successive clicks
                            // alternate the direction.
                            Order order = Order.DESC;

                            @Override
                            public void onHeaderClick(Context context, UsListView view) {
                                // When exactly one quantity is zero, the plain comparison is
                                // reversed, so zeros sit apart from the numeric order. Quantities
                                // 0,3,5 sort as 0,5,3 on the first (DESC) click and as 3,5,0 on
                                // the next (ASC). Equal quantities compare as 0 and keep their
                                // order, because Collections.sort is stable.
                                Collections.sort(mProductList, (product1, product2) -> {
                                    int compare = 0;
                                    if(product1.INFO.INFO.QTY == 0 && product2.INFO.INFO.QTY != 0 ||
                                            product1.INFO.INFO.QTY != 0 && product2.INFO.INFO.QTY == 0)
                                        compare = Integer.compare(product1.INFO.INFO.QTY, product2.INFO.INFO.QTY) * -1;
                                    else
                                        if(product1.INFO.INFO.QTY != product2.INFO.INFO.QTY)
                                            compare = Integer.compare(product1.INFO.INFO.QTY, product2.INFO.INFO.QTY);
                                    // Descending negates the whole result, including the zero
                                    // rule.
                                    return order == Order.DESC ? compare * -1 : compare;
                                });
                                // Flipped only after sorting, so the next click reverses this one.
                                order = order == Order.DESC ? Order.ASC : Order.DESC;
                                mListView.reDraw();
                            }
                        }))
                        .addHeader(DefHeader.DS_SHOP, Properties.build().setWidth(150))
                        .addHeader(DefHeader.TEMP0, TextProperties.build(R.string.common_tell, 200).setGravity(Gravity.START).setReplace(new TextProperties.OnReplaceListener.Telephone()))
                        .setOnRowLongClickListener(row -> {
                            // The raw telephone text, under the tel scheme, becomes the dial URI.
                            // The formatted form is used only in the confirmation message.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + row.cell(DefHeader.TEMP0).getText()));
                            // The call is offered only when some activity handles ACTION_DIAL;
                            // otherwise a toast explains that calling is impossible.
                            if(intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                // Dialing starts only from the positive button of the confirmation
                                // dialog.
                                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.startActivity(intent))
                                        .setMsg(R.string.msg_confirm_call_at, row.cell(DefHeader.DS_SHOP).getText() + "(" +
                                                new TextProperties.OnReplaceListener.Telephone().replace(row.cell(DefHeader.TEMP0).getText()) + ")")
                                        .setPositiveButtonListener(R.string.btn_call)
                                        .setNegativeButton()
                                        .show();
                            } else
                                UsToast.show(root, R.string.msg_cant_call);

                            // Returning true consumes the long click.
                            return true;
                        });
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Scs<Info_Shop_Stock_Qty>> product) {
                Row row;
                // A row is created only when the product has none, so displaying the same product
                // again neither duplicates nor updates it.
                if(adapter.row(product) == null){
                    row = adapter.newRow();
                    row.cell(DefHeader.CD_COLOR).setText(product.INFO.CD_COLOR);
                    row.cell(DefHeader.CD_SIZE).setText(product.INFO.CD_SIZE);
                    row.cell(DefHeader.QT_STOCK).setIntText(product.INFO.INFO.QTY);
                    row.cell(DefHeader.DS_SHOP).setText(product.INFO.INFO.DS_SHOP);
                    row.cell(DefHeader.TEMP0).setText(product.INFO.INFO.DS_TELL);
                    // Blue marks the telephone column as the long-press target.
                    row.cell(DefHeader.TEMP0).setColor(Color.BLUE);

                    row.setTag(product);
                }
            }
            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }
            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> list) {}
        });
    }

    /**
     * Scanner initialize
     */
    @Override
    public boolean initializeScanner(boolean isMobile) {
        super.initializeScanner(isMobile);
        ScannerHelper.Initialize(this,
                getManutype().getOption(),
                ProjectManager.onScannerSettingListener().getDefaultFilter());
        // Reading is set to continuous and limited to new tags once the scanner is initialized
        // with the menu option and the default filter.
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    protected void onCustomerDepartChanged() {
        //Clear All Data
        mEtBarcode.setText("");
        // Only the views are cleared: CD_STYLE, mColorSizeJArray and mProductList keep their
        // values, so the next search still targets the last scanned style.
        mEtProductCode.setText("");
        mEtProductName.setText("");
        mEtUnTag.setText("");
        mEtUnCurrent.setText("");
        mSpnColor.clear();
        mSpnSize.clear();
        mListView.clear();
    }

    @Override
    public void onCameraBarcodeScan(String barcode) { onScannerBarcode(barcode); }

    /**
     * Color and size come from the spinners, so the "all" entries send null codes.
     */
    private void searchStock(){
        Scs<Info_Shop_Stock_Qty> scs = new Scs<>();
        scs.CD_STYLE = CD_STYLE;
        scs.CD_COLOR = mSpnColor.getSelectedBy(CDS.Type.CODE);
        scs.CD_SIZE = mSpnSize.getSelectedBy(CDS.Type.CODE);

        Product<Scs<Info_Shop_Stock_Qty>> product = new Product<>(scs);
        mListView.clear();
        mProductList.clear();
        // The single placeholder product is the query passed to UsCommon.searchStock; the callback
        // replaces it with the results.
        mProductList.add(product);
        // The own-shop flag is true only while rb_type_own is checked.
        UsCommon.searchStock(root, mProductList, mRgType.getCheckedId() == R.id.rb_type_own, true, list -> {
            mProductList.clear();
            // Product code and current price come from the first shop's first entry, so the
            // callback needs at least one shop with one entry, otherwise get(0) throws.
            mEtProductCode.setText(list.get(0).INFO.get(0).CD_STYLE + "-" + list.get(0).INFO.get(0).CD_COLOR + "-" + list.get(0).INFO.get(0).CD_SIZE);
            // "%,d" groups digits by the default locale, e.g. 129000 becomes "129,000".
            mEtUnCurrent.setText(String.format("%,d", list.get(0).INFO.get(0).INFO.INFO.UN_PRICE));
            // Flattens shops by entries: 2 shops with 3 sizes each give 6 rows, each carrying its
            // shop's name and telephone.
            for(Shop<UsList<Scs<Apply<StockSalePrice>>>> shop : list){
                for(Scs<Apply<StockSalePrice>> scsStock : shop.INFO) {
                    Product<Scs<Info_Shop_Stock_Qty>> product1 = new Product<>(scsStock);
                    // INFO is replaced by a new Scs, so the row holds quantity, shop name and
                    // telephone rather than the price record it was built from.
                    product1.INFO = new Scs<>();
                    product1.INFO.CD_COLOR = scsStock.CD_COLOR;
                    product1.INFO.CD_STYLE = scsStock.CD_STYLE;
                    product1.INFO.CD_SIZE = scsStock.CD_SIZE;
                    product1.INFO.INFO = new Info_Shop_Stock_Qty();
                    product1.INFO.INFO.QTY = scsStock.INFO.INFO.QT_STOCK;
                    product1.INFO.INFO.DS_SHOP = shop.DS_SHOP;
                    product1.INFO.INFO.DS_TELL = shop.DS_TELL;
                    mProductList.add(product1);
                    // Each row is drawn as soon as it is added.
                    mListView.displayObject(product1);
                }
            }
        });
    }

    @Override
    public void onScannerBarcode(String barcode) {
        String barcodeNew;
        // Only 32-character input is converted; any other length is checked as it is.
        if(barcode.length() == 32) {
            barcodeNew = UsCommon.convertTo88Barcode(barcode);
        }
        else
            barcodeNew = barcode;

        // Both a failed conversion (null) and a code without the "88" prefix get a toast and the
        // fail sound.
        if(barcodeNew == null || !barcodeNew.startsWith("88")) {
            UsToast.show(root, R.string.msg_incorrect_code);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }
        else {
            final JsonObject converted = ProductUtil.convertBarcode(barcodeNew);
            // A barcode that ProductUtil cannot convert is dropped with no sound or message.
            if(converted == null) return;
            final Product<JsonObject> productConvert = new Product<>(converted);
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>(){
                JsonElement searchProduct;

                @Override
                protected void onPreExecute() {
                    // Runs before the background work, so the field is ready for the next scan
                    // while the lookup runs.
                    mEtBarcode.setText("");
                    CD_STYLE = null;
                }

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    // Both queries run off the UI thread, and the color/size rows go straight into
                    // the shared field. The style counts as found only when at least one
                    // color/size row comes back.
                    mColorSizeJArray = DefStaticQueryService.CMN.getAllStyleColorSize(barcodeNew).execute();
                    searchProduct = DefStaticQueryService.CMN.getProductByBarcode(barcodeNew).execute();
                    return mColorSizeJArray.size() != 0;
                }

                @Override
                protected void onPostExecute(Boolean isFound) {
                    // A null result gets no sound and no message.
                    if (isFound != null) {
                        ScannerHelper.playSound(isFound ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                        if (isFound) {
                            mSpnColor.clear();
                            mSpnSize.clear();
                            // Style name, tag price and CD_STYLE come from the first color/size
                            // row, while the product code comes from the barcode lookup and so
                            // shows the scanned item's own color and size.
                            JsonObject Jsty = mColorSizeJArray.get(0).getAsJsonObject();
                            JsonObject Jp = searchProduct.getAsJsonObject();

                            CD_STYLE = Rest.getString(Jsty, "CD_STYLE");
                            mEtProductCode.setText(Rest.getString(Jp, "CD_STYLE") + "-" + Rest.getString(Jp, "CD_COLOR") + "-" + Rest.getString(Jp, "CD_SIZE"));
                            mEtProductName.setText(Rest.getString(Jsty, "DS_STYLE"));
                            mEtUnTag.setText(String.format("%,d", Rest.getInt(Jsty, "UN_TAG")));
                            // "all" goes first and each color is added once, however many sizes it
                            // has.
                            mSpnColor.add(new CDS(null, getString(R.string.common_all)));
                            for (JsonElement Jtmp : mColorSizeJArray)
                                if(!mSpnColor.contains(CDS.Type.CODE, Rest.getString(Jtmp, "CD_COLOR")))
                                    mSpnColor.add(new CDS(Rest.getString(Jtmp, "CD_COLOR"), Rest.getString(Jtmp, "CD_COLOR")));
                            // Selects "all" and searches straight away, so a successful scan
                            // always lists stock for the whole style.
                            mSpnColor.set(0);
                            searchStock();
                        } else
                            UsToast.show(root, R.string.msg_is_not_product_barcode, barcode);
                    }
                }
            });
        }
    }

    /**
     * No state is saved, so restoreState has nothing to restore and does nothing.
     */
    @Override
    protected boolean saveState(JsonObject state) { return false; }
    @Override
    protected void restoreState(JsonObject state) { }
}

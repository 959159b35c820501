/*
 * Checks the scanned codes of rows that have no degree yet against the server, then regroups every
 * row's codes by the degree the server reports. onPreExecute stops the scanner and sets
 * form.isValidPopupOpen. doInBackground collects the CD_UID of each such code and passes them to
 * mProductList.queryToCodes with FACT_DELIVERY_INSP.checkIsExistAtTarget. onPostExecute groups the
 * returned records, then moves, copies or splits the codes of the form's rows according to those
 * groups. It shows the codes the server did not return in a dialog, clears the popup flag and
 * redraws the list, sharing form.mProductList with the form throughout.
 */
package com.ixmenex.fnf.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class Form_Fact_Packing_Regist$2 extends UsAsync.OnExecuteCallback<JsonArray> {
    final Form_Fact_Packing_Regist form;
    /**
     * Filled in doInBackground and then reduced in onPostExecute by every code the server
     * returned, so whatever remains is what the "not in db" dialog lists.
     */
    List readedCodes = new ArrayList();
    Form_Fact_Packing_Regist$2(Form_Fact_Packing_Regist form) {
        this.form = form;
    }

    protected void onPreExecute() {
        // Halting the scanner keeps new codes from being added to rows while this task reads the
        // codes and later rewrites them.
        ScannerHelper.Stop();
        form.isValidPopupOpen = true;
    }

    public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        Iterator productIterator = form.mProductList.iterator();

        while(productIterator.hasNext()) {
            Product product = (Product)productIterator.next();
            // Only rows with a blank degree contribute codes, so codes on rows that already have a
            // degree are never queried and never reported as missing.
            if (StringUtils.isBlank(product.degree)) {
                List codes = ((UsList)product.INFO).select((Function.P1<Uid, String>) (uid) -> uid.CD_UID);
                this.readedCodes.addAll(codes);
            }
        }

        // A null or empty result is not an error here; onPostExecute treats both as "not in db".
        JsonArray array = form.mProductList.queryToCodes(DefStaticQueryService.FACT_DELIVERY_INSP::checkIsExistAtTarget, this.readedCodes);
        return array;
    }

    protected void onPostExecute(JsonArray array) {
        // If nothing came back, the else branch shows msg_not_in_db with the first flag set to
        // true, and no row is changed.
        if (array != null && array.size() > 0) {
            ProductList confirmList = new ProductList();
            Iterator iter = array.iterator();

            Product product;
            // Builds one group per distinct style, degree, color and size. For example, records
            // A/1/RED/M, A/1/RED/M and A/2/RED/M give two groups, and the first one holds two
            // codes.
            while(iter.hasNext()) {
                JsonElement e = (JsonElement)iter.next();
                product = new Product(e);
                // A copy that does not change, because product is reassigned below and the lambda
                // needs a value that stays fixed.
                Product p = product;
                Product find = (Product)confirmList.find((Function.P1<Product, Boolean>) (x) -> {
                    return StringUtils.equals(x.style, p.style) && StringUtils.equals(x.degree, p.degree) && StringUtils.equals(x.color, p.color) && StringUtils.equals(x.size, p.size);
                });
                if (find == null) {
                    confirmList.add(product);
                } else {
                    product = find;
                }

                product.addCode(DefRest.getString(e, "CD_UID"));
            }

            // Removes every matched code from the scanned set. For example, if u1, u2 and u3 were
            // scanned and the server returned u1 and u2, then u3 remains and isExistCodes becomes
            // true.
            iter = confirmList.iterator();

            while(iter.hasNext()) {
                product = (Product)iter.next();
                this.readedCodes.removeAll(product.getCodes());
            }

            // codes left over were not found in the database
            boolean isExistCodes = this.readedCodes.size() > 0;
            final ProductList invalidProducts = new ProductList();
            // For each row, list holds the groups with the same style, color and size, of any
            // degree. A row with no such group is left as it is.
            form.mProductList.forEachIterator((iterator, product1) -> {
                UsList<Product> list = confirmList.findAll((Function.P1<Product, Boolean>) (x) -> {
                    return StringUtils.equals(x.style, product1.style) && StringUtils.equals(x.color, product1.color) && StringUtils.equals(x.size, product1.size);
                });
                if (list.size() != 0) {
                    UsList<Uid> removeCodes = new UsList();
                    UsList<Uid> invalidCodes = new UsList();
                    ((UsList)product1.INFO).forEachIterator((Action.P2<Iterator, Uid>) (iterator1, uid) -> {
                        // The code is in none of the matching groups, so the server did not return
                        // it for this product.
                        if (list.containsNot((x) -> {
                            return x.getCodes().contains(uid.CD_UID);
                        })) {
                            // Such a code is moved only off a row without a degree. It goes to a
                            // shared row keyed by style, color and size with a blank degree, which
                            // is created the first time it is needed. A row that already has a
                            // degree keeps its unmatched codes.
                            if (StringUtils.isBlank(product1.degree)) {
                                Product invalidProduct = (Product)invalidProducts.find((Function.P1<Product, Boolean>) (x) -> {
                                    return StringUtils.equals(x.style, product1.style) && StringUtils.equals(x.color, product1.color) && StringUtils.equals(x.size, product1.size) && StringUtils.isBlank(x.degree);
                                });
                                if (invalidProduct == null) {
                                    invalidProduct = new Product(product1.style, product1.color, product1.size);
                                    invalidProduct.INFO = new UsList();
                                    invalidProducts.add(invalidProduct);
                                }

                                ((UsList)invalidProduct.INFO).add(uid);
                                removeCodes.add(uid);
                            }
                        } else {
                            // This branch is reached only when some group holds the code, so a
                            // single group is used directly. With several groups, the first one
                            // holding the code gives the degree.
                            String degree = (list.size() == 1 ? (Product)list.get(0) : (Product)list.find((x) -> {
                                return x.getCodes().contains(uid.CD_UID);
                            })).degree;
                            if (StringUtils.isBlank(product1.degree)) {
                                // Looks for a different row with the same style, color and size
                                // whose degree already equals the server's degree; product1 itself
                                // is excluded.
                                Product findCell = form.mProductList.find(x -> !(!StringUtils.equals(x.style, product1.style) || !StringUtils.equals(x.color, product1.color) || !StringUtils.equals(x.size, product1.size) || !StringUtils.equals(x.degree, degree) || x == product1));
                                // When such a row exists, the code moves to it. The exception is
                                // assortment type "M" with a degree other than form.CD_GROUPPO:
                                // then the code stays on product1 as a new Uid with the same
                                // CD_UID and INFO.
                                if (findCell != null && !StringUtils.isBlank(findCell.degree) && StringUtils.equals(findCell.degree, degree)) {
                                    if (StringUtils.equals(form.TP_ASSORT, "M") && !StringUtils.equals(degree, form.CD_GROUPPO)) {
                                        Uid invalidCode = new Uid();
                                        invalidCode.CD_UID = uid.CD_UID;
                                        invalidCode.INFO = uid.INFO;
                                        invalidCodes.add(invalidCode);
                                        removeCodes.add(uid);
                                    } else {
                                        ((UsList)findCell.INFO).add(uid);
                                        removeCodes.add(uid);
                                    }
                                } else if (StringUtils.equals(form.TP_ASSORT, "M") && !StringUtils.equals(degree, form.CD_GROUPPO)) {
                                    product1.degree = degree;
                                    Uid invalidCode = new Uid();
                                    invalidCode.CD_UID = uid.CD_UID;
                                    invalidCode.INFO = uid.INFO;
                                    invalidCodes.add(invalidCode);
                                    removeCodes.add(uid);
                                } else {
                                    product1.degree = degree;
                                }
                            } else {
                                // The code's degree matches the row's, so the code stays on the
                                // row as a copy. The return ends the handling of this code only,
                                // not of the row.
                                if (StringUtils.equals(product1.degree, degree)) {
                                    Uid invalidCode = new Uid();
                                    invalidCode.CD_UID = uid.CD_UID;
                                    invalidCode.INFO = uid.INFO;
                                    invalidCodes.add(invalidCode);
                                    removeCodes.add(uid);
                                    return;
                                }

                                // This takes the group holding this code whose degree differs from
                                // the row's.
                                Product degreeDiffProduct = (Product)list.find((x) -> {
                                    return !StringUtils.equals(product1.degree, x.degree) && x.getCodes().contains(uid.CD_UID);
                                });
                                // For example, if a blank row holds u1 with degree 1 and u2 with
                                // degree 2, then u1 sets the row's degree to 1 and u2 reaches the
                                // branch below. If no differing group holds the code, it is kept
                                // as a copy only when some group has the row's degree.
                                if (degreeDiffProduct == null) {
                                    if (list.find((x) -> {
                                        return StringUtils.equals(product1.degree, x.degree);
                                    }) != null) {
                                        Uid invalidCode = new Uid();
                                        invalidCode.CD_UID = uid.CD_UID;
                                        invalidCode.INFO = uid.INFO;
                                        invalidCodes.add(invalidCode);
                                        removeCodes.add(uid);
                                    }
                                } else {
                                    // The code goes to a shared row keyed by style, color, size
                                    // and the differing degree, which is created on first use. So
                                    // a row with mixed degrees is split into one row per degree.
                                    String diffDegree = degreeDiffProduct.degree;
                                    Product invalidProduct = (Product)invalidProducts.find((Function.P1<Product, Boolean>) (x) -> {
                                        return StringUtils.equals(x.style, product1.style) && StringUtils.equals(x.color, product1.color) && StringUtils.equals(x.size, product1.size) && StringUtils.equals(x.degree, diffDegree);
                                    });
                                    if (invalidProduct == null) {
                                        invalidProduct = new Product(product1.style, product1.color, product1.size, diffDegree);
                                        invalidProduct.INFO = new UsList();
                                        invalidProducts.add(invalidProduct);
                                    }

                                    ((UsList)invalidProduct.INFO).add(uid);
                                    removeCodes.add(uid);
                                }
                            }

                        }
                    });
                    // Codes are removed only after the iteration has finished. Because removeAll
                    // runs before addAll, the copies built above survive even if they count as
                    // equal to the originals.
                    if (removeCodes.size() > 0) {
                        ((UsList)product1.INFO).removeAll(removeCodes);
                    }

                    if (invalidCodes.size() > 0) {
                        ((UsList)product1.INFO).addAll(invalidCodes);
                    }

                    // A row is dropped only when it has no codes left and a qty of 0. Rows that
                    // carry a target quantity stay even when empty.
                    if (((UsList)product1.INFO).size() == 0 && product1.qty == 0) {
                        iterator.remove();
                    }

                }
            });
            // The new rows are added after the loop, so they are not processed again within this
            // pass.
            form.mProductList.addAll(invalidProducts);
            // The dialog lists each remaining code together with the product of the row that still
            // holds it, and gives each row the error background.
            if (isExistCodes) {
                UsDlgListView.build(form.root, (view, listView) -> {
                    listView.setAdapter((adapter) -> adapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(170)).addHeader(Header.DS_SERIAL, Properties.build().setWidth(90)));
                    Iterator codeIterator = readedCodes.iterator();

                    while(codeIterator.hasNext()) {
                        String code = (String)codeIterator.next();
                        Product codeProduct = (Product)form.mProductList.find((x) -> {
                            return ((UsList)x.INFO).contains((Function.P1<Uid, Boolean>) (z) -> {
                                return StringUtils.equals(z.CD_UID, code);
                            });
                        });
                        Row row = listView.newRow();
                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, codeProduct));
                        row.cell(Header.DS_SERIAL).setText(OnRfidSerialReplaceListener.replaceSerial(code));
                        row.setErrorBackgroundColor();
                    }

                    listView.notifyDataSetChanged();
                }).setTitle(R.string.msg_not_in_db, new Object[0]).removeNegativeButton().show();
            }

            // The success message is shown whenever the server returned anything, even when the
            // dialog of missing codes is also shown.
            form.toastOrDlgShowWithSound(false, false, new String[]{form.getString(R.string.msg_success_searched)});
        } else {
            form.toastOrDlgShowWithSound(true, false, new String[]{form.getString(R.string.msg_not_in_db)});
        }

        // The popup flag is cleared and the list redrawn whether or not anything was found.
        form.isValidPopupOpen = false;
        form.mListView.reDraw();
    }
}

/*
 * Drives the scanned-product list of the sale form: it sets up the list columns and row gestures,
 * draws each product of form.mProductList as a row linked through the row tag, and keeps the count
 * view's total equal to the summed quantity. It also takes part in code conversion:
 * getConvertUidList picks which scanned codes to send, onCallbackConvertAction fills in or merges
 * products with the returned style, degree, color and size, and the failed-code action strips
 * codes that could not be converted. A full redraw walks the whole product list again.
 */
package com.ixmenex.fnf.formV2;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgModify;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Info_UidTid;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.utils.UsCommon;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class Form_Shop_Sale_Regist_v2$3 extends UsListView.OnProductAdapterInitialize<Info_UidTid> {
    final Form_Shop_Sale_Regist_v2 form;

    /**
     * The product list and count view go to the base class, while the form is kept for reaching
     * its list view, spinner and root.
     */
    Form_Shop_Sale_Regist_v2$3(Form_Shop_Sale_Regist_v2 form, ProductList productList, UsCountView usCountView) {
        super(productList, usCountView);
        this.form = form;
    }

    @Override
    public UsList<String> getConvertUidList() {
        // 전환 할 코드를 리스트로 만든다.
        UsList<String> codes = new UsList<>();
        for (Product<Info_UidTid> product : form.mProductList) {
            for (String uid : product.getCodes()) {
                // Codes starting with "88", and every code of a product that already has a color
                // or size, are skipped. For example, a product with blank color and size and codes
                // ["A1", "8801"] contributes only "A1".
                if (uid.startsWith("88") || StringUtils.isNotBlank(product.color) || StringUtils.isNotBlank(product.size))
                    continue;
                codes.add(uid);
            }
        }
        return codes;
    }

    @Override
    public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> networkList) {
        for (Sdcs<UsList<String>> sdcs : networkList) {
            // 값이 없는경우 무시
            if (StringUtils.isBlank(sdcs.CD_STYLE))
                continue;
            for (String uid : sdcs.INFO) {
                Product<Info_UidTid> product = form.mProductList.find(Product.Field.CODE, uid);
                // Codes no longer in the list are ignored; the search below excludes the product
                // itself and also requires equal INFO.TEMP0 and INFO.TEMP1, so the same item with
                // different values in those fields stays on separate rows.
                if (product == null)
                    continue;
                // 해당하는 상품찾기 상품value를 채운다.
                Product<Info_UidTid> find = form.mProductList.find(p -> p != product && StringUtils.equals(p.style, sdcs.CD_STYLE) &&
                        StringUtils.equals(p.degree, sdcs.DS_DEGREE) &&
                        StringUtils.equals(p.color, sdcs.CD_COLOR) &&
                        StringUtils.equals(p.size, sdcs.CD_SIZE) &&
                        StringUtils.equals(p.INFO.TEMP0, product.INFO.TEMP0) &&
                        StringUtils.equals(p.INFO.TEMP1, product.INFO.TEMP1));
                // With no matching product yet, this product takes the resolved style, degree,
                // color and size. Otherwise this product's qty and codes merge into the match and
                // this product is dropped. For example, two codes resolving to the same item with
                // equal TEMP0 and TEMP1 end as one row with qty 1 → 2.
                if (find == null) {
                    product.style = sdcs.CD_STYLE;
                    product.degree = sdcs.DS_DEGREE;
                    product.color = sdcs.CD_COLOR;
                    product.size = sdcs.CD_SIZE;
                } else {
                    find.qty += product.qty;
                    for (String code : product.getCodes()) find.addCode(code);
                    find.INFO.uidTids.addAll(product.INFO.uidTids);
                    // The codes were copied into the match, so later uids of the removed product
                    // are found on the match by the code lookup.
                    form.mProductList.remove(product);
                }
            }
        }
    }

    @Override
    public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
        // 전환에 사용된 코드가 아닌 경우
        return uidList -> {
            // Each failed uid is removed from its product, and a product left with no codes is
            // dropped. For example, codes [A, B] with A failing keeps the product with [B]; if B
            // also fails, the product goes.
            for (String uid : uidList) {
                Product<Info_UidTid> product = form.mProductList.find(Product.Field.CODE, uid);
                if (product != null) {
                    product.getCodes().remove(uid);
                    if (product.getCodes().size() == 0) {
                        form.mProductList.remove(product);
                    }
                }
            }
            // One redraw after all removals refreshes the rows and the total.
            form.mListView.reDraw();
        };
    }

    @Override
    public void onInitialize(UsListAdapter adapter) {
        // TEMP0 is a hidden tag-price column shown through the price formatter; TEMP1 is hidden
        // and holds the code used to set the margin spinner; TEMP2 shows the margin value.
        adapter.addHeader(DefHeader.Index)
                .addHeader(DefHeader.CD_PROD)
                .addHeader(DefHeader.TEMP0, Properties.build().setTitleRes(R.string.common_am_tag).setWidth(80).setVisible(false).setTextReplaceListener((r, p) -> UsCommon.convertPriceWithFormatter(r.cell(DefHeader.TEMP0).getAsInt())))
                .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP2, Properties.build().setWidth(100).setTitleRes(R.string.common_tp_margin))
                .addHeader(DefHeader.QTY)
                .setOnRowSelctedChangeListener((prev, selected) -> {
                    // A row with a blank TEMP1 leaves the margin spinner as it is.
                    if (StringUtils.isBlank(selected.cell(DefHeader.TEMP1).getText()))
                        return;
                    form.mSpnTpMargin.setSilentlyBy(CDS.Type.CODE, selected.cell(DefHeader.TEMP1).getText());
                })
                .setOnRowLongClickListener(row -> {
                    // The long-pressed row becomes the selected row and is redrawn before any
                    // dialog opens.
                    form.mListView.setSelectedRow(row);
                    form.mListView.notifyDataSetChanged();
                    Product<Info_UidTid> product = (Product<Info_UidTid>) row.getTag();
                    // A row without a product tag returns false, so the long click is not
                    // consumed.
                    if (product == null)
                        return false;

                    // When no uid of the product starts with "88", the shared modify-or-delete
                    // dialog is used; otherwise a dialog that edits only the quantity opens.
                    if (product.INFO.uidTids.find(u -> u.CD_UID.startsWith("88")) == null) {
                        DefStaticDlg.modifyOrDeleteRowProductTag(form.root, form.mListView, row, form.mProductList, true);
                    } else {
                        // 아니면 수량만 변경가능하게
                        UsDlgModify.build(form.root, new UsDlgModify.OnModifyListener() {
                            UsEditText et_qt;
                            @Override
                            public void onInitializeModifyViews(UsDlgModify dlg, Context context) {
                                dlg.newDisplayView(row, DefHeader.CD_PROD);
                                for (Map.Entry header : row.getHeaders()) {
                                    // The target quantity is shown only when the row has a
                                    // QT_TARGET column.
                                    if (header.getKey() == DefHeader.QT_TARGET) {
                                        dlg.newDisplayView(row, DefHeader.QT_TARGET);
                                        break;
                                    }
                                }
                                et_qt = dlg.addModifyView(UsEditText.class, row, DefHeader.QTY);
                                // The range is the full int range, so negative quantities are
                                // accepted.
                                et_qt.setMinMaxValue(Integer.MIN_VALUE, Integer.MAX_VALUE);
                            }
                            @Override
                            public void onShowingDailog(AlertDialog dialog, Button positive, Button neutral) {
                                et_qt.setSelectAll();
                                et_qt.requestFocusText();
                            }
                            @Override
                            public void onOkButtonClick(UsDlgModify dlg) {
                                // A blank field counts as 0, and 0 goes to the delete confirmation
                                // instead of being stored.
                                int qty = Integer.parseInt(StringUtils.isBlank(et_qt.getText()) ? "0" : et_qt.getText());
                                if (qty == 0) {
                                    onNeutralButtonClick(dlg);
                                    return;
                                }
                                product.qty = qty;
                                // The read time is stamped only on the first edit, while it is
                                // still zero or less.
                                if (product.dm_read <= 0)
                                    product.dm_read = System.currentTimeMillis();
                                form.mListView.displayObject(product);
                            }
                            @Override
                            public void onNeutralButtonClick(UsDlgModify dlg) {
                                // The product and its row are removed only after the user
                                // confirms, then the list is redrawn.
                                UsDlgSimple.build(form.root, (AbstListenDialog.OnListenDialogListener) () -> {
                                    form.mProductList.remove(product);
                                    form.mListView.removeRow(row);
                                    form.mListView.reDraw();
                                }).setMsg(R.string.msg_confim_delete).setNegativeButton().show();
                            }
                        }).setPositiveButtonTitle(R.string.common_modify).setNeutralButton(R.string.common_delete).show();
                    }
                    // Returning true marks the long click as handled.
                    return true;
                })
                .isSelectRow(true)
                .isHaveFooter(true);
    }

    @Override
    public void displayProduct(UsListAdapter listAdapter, Product<Info_UidTid> product) {
        // An existing row for the product is reused; only a new row gets the product code text,
        // the fixed TEMP0 value and the tag that links it back to the product.
        Row row = listAdapter.row(product);
        if (row == null) {
            row = listAdapter.newRow();
            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
            row.cell(DefHeader.TEMP0).setText("130000");
            row.setTag(product);
        }
        // These cells are refreshed on every call, so later changes to the product, such as
        // quantity or conversion results, show up.
        row.cell(DefHeader.TEMP1).setText(product.INFO.TEMP0);
        row.cell(DefHeader.TEMP2).setText(product.INFO.TEMP1);
        row.cell(DefHeader.QTY).setIntText(product.qty);

        // A product still lacking a color or size, for example one not yet converted, is drawn
        // with the error background.
        if (StringUtils.isBlank(product.color) || StringUtils.isBlank(product.size))
            row.setErrorBackgroundColor();
        else
            row.setNormalBackgroundColor();
    }

    @Override
    public void onReDrawAll(UsListAdapter listAdapter) {
        // The base redraw runs first, then every product is drawn again, creating rows for any
        // that have none.
        super.onReDrawAll(listAdapter);
        for (Product<Info_UidTid> product : form.mProductList) {
            displayProduct(listAdapter, product);
        }
    }

    @Override
    public void onDrawEnd() {
        // The total is the sum of all product quantities; for example, products with qty 2 and 3
        // give 5.
        form.mCountView.setTotal(form.mProductList.sum(p -> p.qty));
    }
}

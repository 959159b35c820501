/*
 * Static helpers that each build and show at most one dialog on the given Context, then return
 * without waiting, so results arrive later in callbacks. The dialogs are a close confirmation that
 * can save first, a pick list that writes the chosen customer or department into DefSetting, an
 * uptime readout, a quantity editor or clear prompt for a product row, and two product search
 * popups whose rows carry their JSON element as the row tag. showConfirmClose casts the context to
 * MenuActivity, so it must be called from that activity.
 */
package com.ixmenex.common.dialog;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.CustomerDepart;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;

import org.apache.commons.lang3.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The dialogs that several screens share: closing a form with work on it, changing the customer
 * or department, the PDA operation time, changing or deleting a product row, and the product
 * search popups.
 */
public class DefStaticDlg {

    /** a form that can save its work before it is closed */
    public interface OnSave {
        void onSave();
    }

    /** the product search popup's query and choice */
    public interface OnSearchListener {
        /**
         * Called while the popup's adapter is set up, after the product code and style columns and
         * row selection are declared, so extra columns or settings can be added.
         */
        default void onInitialize(UsDlgListView listView, UsListAdapter adapter) {}

        /**
         * Runs on each search with the field given to searchProduct and the current search box
         * text; a null result leaves the list empty.
         */
        JsonArray onExecute(Product.Field field, String value);

        /**
         * Called for each result row after its code, style and tag are set.
         */
        default void onDrawRow(Row row, JsonObject json) {}

        /**
         * Receives the picked row's JSON object, after the popup has been dismissed.
         */
        void onClick(JsonObject json);
    }

    /** the product the barcode search popup picked (addList null), or the products checked */
    public interface OnBarcodeSearchListener {
        void onSearched(JsonElement barcodeObject, List<JsonElement> addList);
    }

    /**
     * Closes the form (back to the first menu). With work in the collection the user confirms
     * first, and with an OnSave can save it before closing.
     */
    public static void showConfirmClose(Context context, Collection collection, OnSave onSave) {
        // The cast throws ClassCastException for any context that is not a MenuActivity, even when
        // there is no work to confirm.
        MenuActivity activity = (MenuActivity) context;
        // A null or empty collection means no work, so the form closes at once without asking.
        if (collection == null || collection.isEmpty()) {
            activity.replaceInitFragment();
            return;
        }
        // Closing without saving is the action handed to build; setNegativeButton gives the user a
        // way to stay on the form.
        UsDlgSimple dlg = UsDlgSimple.build(context, activity::replaceInitFragment)
                .setTitle(R.string.text_notice)
                .setMsg(context.getString(R.string.msg_have_data_working_on) + "\n" + context.getString(R.string.msg_confirm_close))
                .setNegativeButton();
        if (onSave != null) {
            // Only with an OnSave is there a third button; it saves first and then closes.
            dlg.setNeutralButtonListener(R.string.btn_save, (dialog, which) -> {
                onSave.onSave();
                activity.replaceInitFragment();
            });
        }
        dlg.show();
    }

    /**
     * Lets the user pick one of the customers / departments assigned at login and makes it the
     * current one (type null: the department). The action runs after a change.
     */
    public static void changeCustomerDepart(Context context, CustomerDepart.Type type, Action.P0 onChanged) {
        // The list is read from DefSetting at call time; when it is null or empty no dialog opens
        // and onChanged never runs.
        final UsList<CustomerDepart> assigned = DefSetting.ASSIGNED_CUSTOMER_DEPARTS;
        if (assigned == null || assigned.isEmpty()) return;
        // Any type other than CUSTOMER, null included, lists and sets departments.
        final boolean byCustomer = type == CustomerDepart.Type.CUSTOMER;
        UsDlgListView.build(context, (dialog, listView) -> {
            listView.setAdapter(adapter -> adapter
                    .addHeader(byCustomer ? DefHeader.CD_CUSTOMER : DefHeader.CD_DEPART, Properties.build().setWidth(80))
                    .addHeader(byCustomer ? DefHeader.DS_CUSTOMER : DefHeader.DS_DEPART, Properties.build().setWidth(200))
                    .isSelectRow(true)
                    .setOnRowSelctedChangeListener((before, row) -> {
                        // The chosen row's object overwrites the shared DefSetting code and name,
                        // the dialog closes, and only then does onChanged run, so it sees the new
                        // values.
                        CustomerDepart cd = row.getTag();
                        if (byCustomer) {
                            DefSetting.CD_CUSTOMER = cd.CD_CUSTOMER;
                            DefSetting.DS_CUSTOMER = cd.DS_CUSTOMER;
                        } else {
                            DefSetting.CD_DEPART = cd.CD_DEPART;
                            DefSetting.DS_DEPART = cd.DS_DEPART;
                        }
                        dialog.dismiss();
                        if (onChanged != null) onChanged.apply();
                    }));
            // Entries are read in order, so when codes repeat, the first entry's object becomes
            // the row tag and is what gets written to DefSetting.
            for (CustomerDepart cd : assigned) {
                String code = byCustomer ? cd.CD_CUSTOMER : cd.CD_DEPART;
                // one row per customer (or department)
                if (listView.row(byCustomer ? DefHeader.CD_CUSTOMER : DefHeader.CD_DEPART, code) != null) continue;
                Row row = listView.newRow();
                row.cell(byCustomer ? DefHeader.CD_CUSTOMER : DefHeader.CD_DEPART).setText(code);
                row.cell(byCustomer ? DefHeader.DS_CUSTOMER : DefHeader.DS_DEPART).setText(byCustomer ? cd.DS_CUSTOMER : cd.DS_DEPART);
                row.setTag(cd);
            }
            // Refreshes the list once, after all rows are added.
            listView.notifyDataSetChanged();
        }).removePositiveButton().setNegativeButton().show();
    }

    /** how long the PDA has run since it started */
    public static void viewOperationHour(Context context) {
        // uptimeMillis counts from boot and does not count deep sleep. Example: 9,000,000 ms gives
        // 2 hours, and 150 total minutes minus 120 gives 30 minutes.
        long uptime = SystemClock.uptimeMillis();
        long hours = TimeUnit.MILLISECONDS.toHours(uptime);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(uptime) - TimeUnit.HOURS.toMinutes(hours);
        UsDlgSimple.build(context)
                .setTitle(R.string.submenu_title_cmn_pda_operation_time)
                .setMsg(context.getString(R.string.ui_msg_operation_hour, hours, minutes))
                .show();
    }

    /**
     * Same as below with no keepIf, so clearing always removes the product and its row.
     */
    public static <T> void modifyOrDeleteRowProductTag(Context context, UsListView listView, Row row, ProductList<T> productList, boolean isRfid) {
        modifyOrDeleteRowProductTag(context, listView, row, productList, isRfid, null);
    }

    /**
     * The row's product: an RFID line can only be cleared, a barcode line can have its quantity
     * changed (0 clears it). Clearing keeps the product with no reads when keepIf says so (e.g. it
     * has a target quantity), else removes it from the list.
     */
    public static <T> void modifyOrDeleteRowProductTag(Context context, UsListView listView, Row row, ProductList<T> productList,
                                                       boolean isRfid, Function.P1<Product<T>, Boolean> keepIf) {
        modifyOrDeleteRowProductTag(context, listView, row, productList, isRfid, keepIf, null);
    }

    /**
     * As above; onCleared runs on a product that is kept, before its reads are cleared (e.g. to
     * forget its tags elsewhere).
     */
    public static <T> void modifyOrDeleteRowProductTag(Context context, UsListView listView, Row row, ProductList<T> productList,
                                                       boolean isRfid, Function.P1<Product<T>, Boolean> keepIf, Action.P1<Product<T>> onCleared) {
        // The row's tag must be the Product; a row without one opens no dialog.
        final Product<T> product = row.getTag();
        if (product == null) return;
        // Shared by every path that clears. A kept product loses its codes and quantity but keeps
        // its row; any other product is taken out of both the list and the view. The view is
        // redrawn either way.
        final Action.P0 delete = () -> {
            if (keepIf != null && keepIf.apply(product)) {
                if (onCleared != null) onCleared.apply(product);
                product.getCodes().clear();
                product.qty = 0;
            } else {
                productList.remove(product);
                listView.removeRow(row);
            }
            listView.reDraw();
        };

        // RFID lines get no quantity editor, only a clear confirmation whose build action is
        // delete; the return keeps the editor below from opening as well.
        if (isRfid) {
            UsDlgSimple.build(context, delete::apply)
                    .setMsg(R.string.msg_confirm_clear_selected_line)
                    .setNegativeButton()
                    .show();
            return;
        }

        UsDlgModify.build(context, new UsDlgModify.OnModifyListener() {
            // Set while the views are built and read when OK is pressed.
            UsEditText etQty;

            @Override
            public void onInitializeModifyViews(UsDlgModify dlg, Context c) {
                dlg.newDisplayView(row, DefHeader.CD_PROD);
                etQty = dlg.addModifyView(UsEditText.class, row, DefHeader.QTY);
                etQty.setTitle(R.string.header_qt);
                etQty.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Overrides the cell text addModifyView copied in, so the field starts from the
                // product's own quantity.
                etQty.setText(String.valueOf(product.qty));
            }

            @Override
            public void onOkButtonClick(UsDlgModify dlg) {
                // A blank field counts as 0 and so clears the line, just as typing 0 does; digits
                // beyond the int range make parseInt throw NumberFormatException.
                int qty = StringUtils.isBlank(etQty.getText()) ? 0 : Integer.parseInt(etQty.getText());
                if (qty == 0) {
                    delete.apply();
                } else {
                    // Any other value replaces qty and leaves the codes as they are.
                    product.qty = qty;
                    listView.reDraw();
                }
            }

            @Override
            public void onNeutralButtonClick(UsDlgModify dlg) {
                // Delete asks again, then runs the same clear as a quantity of 0.
                UsDlgSimple.build(context, delete::apply).setMsg(R.string.msg_confim_delete).setNegativeButton().show();
            }
        }).setPositiveButtonTitle(R.string.common_modify).setNeutralButton(R.string.common_delete).show();
    }

    /**
     * A search field over a list of products: the listener's query fills the list, a row picked
     * goes to the listener's onClick and closes the popup.
     */
    public static void searchProduct(Context context, String search, Product.Field field, OnSearchListener listener) {
        UsDlgListView.build(context, (dialog, listView) -> {
            // The search box goes above the list and starts with the given text.
            UsEditText etSearch = dialog.addView(UsEditText.class);
            etSearch.setAllCaps(true);
            etSearch.useSideButton(true);
            etSearch.setText(search);
            listView.setAdapter(adapter -> {
                adapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(170))
                        .addHeader(DefHeader.DS_STYLE, Properties.build().setWidth(200))
                        .isSelectRow(true)
                        .setOnRowSelctedChangeListener((before, row) -> {
                            // The popup is dismissed first, then the row's JSON object (its tag)
                            // goes to onClick.
                            dialog.dismiss();
                            listener.onClick(row.getTag());
                        });
                // Called last, so the listener's changes come after the two standard columns and
                // row selection.
                listener.onInitialize(dialog, adapter);
            });
            // One search clears the list, asks the listener with the current box text, adds one
            // row per result and refreshes once; each element must be a JSON object, or
            // getAsJsonObject throws IllegalStateException.
            Action.P0 run = () -> {
                listView.clear();
                JsonArray array = listener.onExecute(field, etSearch.getText());
                if (array != null) {
                    for (JsonElement element : array) {
                        JsonObject json = element.getAsJsonObject();
                        Row row = listView.newRow();
                        // The code column shows the value of the chosen field, so the same popup
                        // can list different product codes.
                        row.cell(DefHeader.CD_PROD).setText(Product.get(field, json));
                        row.cell(DefHeader.DS_STYLE).setText(json, "DS_STYLE");
                        row.setTag(json);
                        listener.onDrawRow(row, json);
                    }
                }
                listView.notifyDataSetChanged();
            };
            etSearch.setOnButtonClickListener(v -> run.apply());
            // With blank start text the user must press the button; otherwise the first search
            // runs while the dialog is built, before it is shown.
            if (!StringUtils.isBlank(search)) run.apply();
        }).setTitle(R.string.ui_title_search_product).removePositiveButton().setNegativeButton().show();
    }

    /**
     * The product barcodes that match the text (local data). Single: the product picked is
     * handed on; multiple: the products checked, with OK.
     */
    public static void searchBarcodePopup(Context context, String search, boolean isMultiple, Product.Field field, OnBarcodeSearchListener listener) {
        // An anonymous class is used because the positive button callback has to be overridden as
        // well, which a lambda cannot do.
        UsDlgListView.build(context, new UsDlgListView.OnLayoutInflateListener() {
            @Override
            public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
                UsEditText etSearch = dialog.addView(UsEditText.class);
                etSearch.setAllCaps(true);
                etSearch.useSideButton(true);
                etSearch.setText(search);
                listView.setAdapter(adapter -> {
                    // With multiple, a check column comes first and row selection is off, so picks
                    // are collected with OK. With single, selecting a row closes the popup and
                    // hands its element on with a null list.
                    if (isMultiple) adapter.addHeader(DefHeader.Check);
                    adapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(170))
                            .addHeader(DefHeader.DS_STYLE, Properties.build().setWidth(200))
                            .isSelectRow(!isMultiple);
                    if (!isMultiple) {
                        adapter.setOnRowSelctedChangeListener((before, row) -> {
                            dialog.dismiss();
                            listener.onSearched(row.getTag(), null);
                        });
                    }
                });
                Action.P0 run = () -> {
                    listView.clear();
                    // The query gets only the box text; the field decides just which code is shown
                    // in the row.
                    JsonArray array = DefStaticQueryService.CMN.searchProductCode(etSearch.getText()).execute();
                    if (array != null) {
                        for (JsonElement element : array) {
                            Row row = listView.newRow();
                            row.cell(DefHeader.CD_PROD).setText(Product.get(field, element));
                            row.cell(DefHeader.DS_STYLE).setText(element, "DS_STYLE");
                            // The raw element is the tag, and it is what onSearched receives in
                            // both modes.
                            row.setTag(element);
                        }
                    }
                    listView.notifyDataSetChanged();
                };
                etSearch.setOnButtonClickListener(v -> run.apply());
                if (!StringUtils.isBlank(search)) run.apply();
            }

            @Override
            public void onPositiveBtnClick(UsListView listView) {
                // In single mode OK hands nothing on.
                if (!isMultiple) return;
                UsList<JsonElement> checked = new UsList<>();
                // Checked rows are taken in getCheckedRow order; with none checked the listener
                // gets an empty list, not null.
                for (Row row : listView.getCheckedRow()) checked.add(row.getTag());
                listener.onSearched(null, checked);
            }
        }).setTitle(R.string.ui_title_search_product).setNegativeButton().show();
    }
}

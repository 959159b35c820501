/*
 * Builds the body of the product-search dialog: two read-only fields that open code-pick dialogs
 * for seasons and items, a style field that starts a search, and a checkable result list. The
 * picks are written to the form's selectedSeasonList and selectedItemList, and ProductSearchTask
 * reads those lists to shape its queries before it fills the result list. Confirming the dialog
 * hands the checked rows to ProductSelectTask, so the confirm has nothing to pass on until a
 * search has filled the list.
 */
package com.ixmenex.fnf.form;

import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.WmsInventoryService;

import org.apache.commons.lang3.StringUtils;

class ProductSearchLayoutListener implements UsDlgListView.OnLayoutInflateListener {

    /**
     * Shared with the tasks, which read its selection lists and root from it; the confirm path
     * ends in its downloadViewRfidStocks call.
     */
    final Form_Wms_Inventory_Regist_New form;

    UsEditText etSeason;
    UsEditText etItem;
    UsEditText etStyle;
    /**
     * Kept from onLayoutInflated as the result list that the search task fills and the select task
     * reads checked rows from.
     */
    UsListView listView;

    ProductSearchLayoutListener(Form_Wms_Inventory_Regist_New form) {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dlg, UsListView listView) {
        this.listView = listView;

        // 시즌
        etSeason = dlg.addView(UsEditText.class);
        etSeason.setAllCaps(true);
        etSeason.setTitle(R.string.header_season);
        etSeason.useSideButton(true);
        // Read-only, so the season text changes only through the pick dialog below, which keeps it
        // in step with selectedSeasonList.
        etSeason.setReadOnly(true);
        etSeason.setOnButtonClickListener(v -> {
            UsDlgListView.build(form.root, new UsDlgListView.OnLayoutInflateListener() {

                @Override
                public void onLayoutInflated(UsDlgListView dlg, UsListView listView) {
                    listView.setAdapter(adapter -> adapter.addHeader(DefHeader.Check)
                            .addHeader(Header.COL01, Properties.build(R.string.common_code, 100))
                            .addHeader(Header.COL02, Properties.build(R.string.common_display, 150)));

                    // 시즌 코드정보 조회
                    WmsInventoryService.getCodeMstByType(form.root, "SN", result -> {
                        if (result != null) {
                            for (JsonElement element : result) {
                                Row row = listView.newRow();
                                row.cell(1).setText(Rest.getString(element, "CD_CODE"));
                                row.cell(2).setText(Rest.getString(element, "DS_CODE"));
                            }
                            listView.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onPositiveBtnClick(UsListView listView) {

                    // Cleared first so each confirm replaces the earlier pick instead of adding to
                    // it; confirming with nothing checked leaves the list empty, which the search
                    // treats as no season filter.
                    form.selectedSeasonList.clear();

                    // 선택된 시즌 코드
                    for (Row row : listView.getCheckedRow()) {
                        String CD_SEASON = row.cell(1).getText();
                        form.selectedSeasonList.add(CD_SEASON);
                    }
                    // Joined with '/', so checked codes A and B show as "A/B".
                    etSeason.setText(StringUtils.join(form.selectedSeasonList, '/'));
                }
            }).setTitle(R.string.header_season).show();
        });

        // 아이템
        etItem = dlg.addView(UsEditText.class);
        etItem.setAllCaps(true);
        etItem.setTitle(R.string.header_item);
        etItem.useSideButton(true);
        etItem.setReadOnly(true);
        etItem.setOnButtonClickListener(v -> {
            UsDlgListView.build(form.root, new UsDlgListView.OnLayoutInflateListener() {

                @Override
                public void onLayoutInflated(UsDlgListView dlg, UsListView listView) {
                    listView.setAdapter(adapter -> adapter.addHeader(DefHeader.Check)
                            .addHeader(Header.COL01, Properties.build(R.string.common_code, 100))
                            .addHeader(Header.COL02, Properties.build(R.string.common_display, 150)));

                    // 아이템 코드정보 조회
                    WmsInventoryService.getCodeMstByType(form.root, "IT", result -> {
                        if (result != null) {
                            for (JsonElement element : result) {
                                Row row = listView.newRow();
                                row.cell(1).setText(Rest.getString(element, "CD_CODE"));
                                row.cell(2).setText(Rest.getString(element, "DS_CODE"));
                            }
                            listView.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onPositiveBtnClick(UsListView listView) {

                    // Replaced on each confirm, like the season list; an empty list means no item
                    // filter.
                    form.selectedItemList.clear();

                    // 선택된 아이템 코드
                    for (Row row : listView.getCheckedRow()) {
                        String CD_ITEM = row.cell(1).getText();
                        form.selectedItemList.add(CD_ITEM);
                    }
                    etItem.setText(StringUtils.join(form.selectedItemList, '/'));
                }
            }).setTitle(R.string.header_item).show();
        });

        // 상품검색
        etStyle = dlg.addView(UsEditText.class);
        etStyle.setAllCaps(true);
        etStyle.setTitle(R.string.common_style_and_name);
        etStyle.useSideButton(true);
        etStyle.setOnButtonClickListener(v -> {
            // A search starts only when no UsAsync task is running, so a tap or Enter during a
            // running search is ignored.
            if (!UsAsync.isRunning()) searchProduct(listView, etStyle.getText().trim());
        });
        etStyle.setOnKeyEnterDownListener(value -> {
            if (!UsAsync.isRunning()) searchProduct(listView, value.trim());
        });

        // 상품정보
        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.Check)
                .addHeader(Header.COL01, Properties.build(R.string.cmn_style_code, 120))
                .addHeader(Header.COL02, Properties.build(R.string.cmn_color, 80))
                .addHeader(Header.COL03, Properties.build(R.string.cmn_size, 80))
                .addHeader(Header.COL04, Properties.build(R.string.header_ds_barcode, 0).setVisible(false))
        );
    }

    /**
     * Clearing before the task runs means each search replaces the previous results instead of
     * appending to them.
     */
    public void searchProduct(UsListView listView, String styleName) {
        listView.clear();
        UsAsync.execute(form.root, new ProductSearchTask(this, styleName, listView));
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        // The checked rows are turned into products by ProductSelectTask, which then starts the
        // stock download on the form.
        UsAsync.execute(form.root, new ProductSelectTask(this, listView));
    }
}

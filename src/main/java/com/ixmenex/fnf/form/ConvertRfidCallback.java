/*
 * Sends the form's read tag UIDs to the REST service, which groups them by style/color/size and
 * returns one group per product. The background step collects the UIDs of groups with a blank
 * style, color or size. On the UI thread, groups outside the form's selected targets are dropped
 * when target mode is on. Each UID not already confirmed is then merged into the form's
 * read-product map, keyed by the group's barcode, and the save is started only if that map ends up
 * non-empty. Failed UIDs are listed in a popup afterwards.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

class ConvertRfidCallback extends UsAsync.OnExecuteCallback<UsList<Sdcs<UsList<String>>>> {

    final Form_Shop_Inventory_Regist_New form;
    /**
     * Filled during the background step; it must be empty on entry, or earlier entries will show
     * in the popup.
     */
    final UsList convertFailedList;
    final UsAsyncProgress asyncProgress;

    ConvertRfidCallback(Form_Shop_Inventory_Regist_New form, UsList convertFailedList, UsAsyncProgress asyncProgress) {
        this.form = form;
        this.convertFailedList = convertFailedList;
        this.asyncProgress = asyncProgress;
    }

    @Override
    public UsList<Sdcs<UsList<String>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // Sends the UID list with the "Sdcs" type so the service answers with SCS groups, each
        // carrying its UIDs in INFO.
        Response<Apply<UsList<Sdcs<UsList<String>>>>> response = Rest.USUNG_COMMON.convertRfidToProducts("Sdcs", form.mReadDuveticaUidList).execute();

        if (response.isSuccessful()) {
            Apply<UsList<Sdcs<UsList<String>>>> apply = response.body();
            // A negative YN_APPLY only shows the message; the groups are still returned and
            // processed.
            if (!apply.YN_APPLY) {
                UsToast.show(form.root, apply.DS_MSG); // 작업 진행 가능 여부 및 메시지 확인
            }

            // 스타일, 칼라, 사이즈가 없는 경우 convertFailedList에 추가
            for (Sdcs<UsList<String>> sdcs : apply.INFO) {
                for (String code : sdcs.INFO) {
                    // The check is made per UID, so every UID of an incomplete group goes into the
                    // failed list.
                    if (StringUtils.isBlank(sdcs.CD_STYLE) || StringUtils.isBlank(sdcs.CD_COLOR) || StringUtils.isBlank(sdcs.CD_SIZE)) {
                        convertFailedList.add(code);
                    }
                }
            }
            // Incomplete groups stay in the returned list; they are skipped later by the
            // blank-code test in onPostExecute.
            return apply.INFO;

        } else {
            UsToast.show(form.root, response.errorBody().string());
            // A null result skips all merging and saving in onPostExecute, but any failed UIDs are
            // still shown.
            return null;
        }
    }

    @Override
    protected void onPostExecute(UsList<Sdcs<UsList<String>>> productGroupList) {
        if (productGroupList != null) {
            // Filtering runs only when target mode is on and the target map has entries; otherwise
            // every group is kept.
            if (form.mTargetMap != null && !form.mTargetMap.isEmpty() && form.isClickedTarget) {
                productGroupList.forEachIterator((iterator, product) -> {
                    if (!form.mTargetMap.keySet().contains(product.CD_STYLE)) {
                        product.INFO.clear();
                    } else {
                        form.mColorSizeSet = form.mTargetMap.get(product.CD_STYLE);
                        // The target set stores color and size joined with no separator, e.g.
                        // color "BK" and size "095" are matched as "BK095".
                        String codeColorSize = product.CD_COLOR + product.CD_SIZE;

                        // A style whose set is null keeps all of its colors and sizes.
                        if (form.mColorSizeSet != null && !form.mColorSizeSet.contains(codeColorSize)) {
                            product.INFO.clear();
                        }
                    }

                    // Emptied groups are removed through the iterator so that the later loop never
                    // sees them.
                    if (product.INFO.isEmpty())
                        iterator.remove();
                });
            }

            // 바코드를 확인하면서 실제로 읽은 Duvetica(RFID Tag) Code Set을 읽은 상품과 매칭 시킨다.
            Product confirmProduct;
            Product readProduct;
            for (Sdcs<UsList<String>> product : productGroupList) {
                if (!StringUtils.isBlank(product.CD_STYLE) && !StringUtils.isBlank(product.CD_COLOR) && !StringUtils.isBlank(product.CD_SIZE)) {
                    // TEMP0 is the group's barcode and the key shared by the confirmed-product and
                    // read-product maps.
                    confirmProduct = (Product) form.confirmProductList.get(product.TEMP0);

                    for (String duveticaCode : product.INFO) {
                        // 확인된 Product가 없거나, 이미 추가된 상품인지 확인
                        if (confirmProduct == null || !confirmProduct.containsCodeSet(duveticaCode)) {
                            // A UID is merged only if the confirmed product with the same barcode
                            // doesn't already hold it, so UIDs saved earlier aren't counted twice.
                            readProduct = (Product) form.readProductList.get(product.TEMP0);
                            if (readProduct == null) {
                                // The first new UID for a barcode creates the read product with
                                // its SCS codes; later UIDs are only added to its code set.
                                readProduct = new Product<>();
                                readProduct.style = product.CD_STYLE;
                                readProduct.color = product.CD_COLOR;
                                readProduct.size = product.CD_SIZE;
                                readProduct.INFO = product.TEMP0; // RFID Barcode

                                readProduct.addCodeSet(duveticaCode);
                                form.readProductList.put(product.TEMP0, readProduct);
                            } else {
                                readProduct.addCodeSet(duveticaCode);
                            }
                        }
                    }
                }
            }

            // Nothing new to save: the read UIDs and the reading counter are reset so the user can
            // scan again.
            if (form.readProductList.isEmpty()) {
                form.mReadDuveticaUidList.clear();
                form.counterView.setReadingCnt(0);
                UsToast.show(form.root, "변환 이후 저장 가능한 상품이 없습니다.\n태그 확인 후 재작업해주세요.");
            } else {
                // The progress dialog passed to the constructor is handed on to the save.
                form.saveMethod(asyncProgress);
            }
        }

        // Runs whether or not the conversion succeeded or a save started.
        if (!convertFailedList.isEmpty()) {
            showFailedSdcsPopup(convertFailedList);
        }
    }

    /**
     * Builds a two-column list dialog with one error-highlighted row per UID that could not be
     * converted. The cancel button is removed, so the dialog can only be confirmed.
     */
    private void showFailedSdcsPopup(UsList<String> duveticaUidList) {
        UsDlgListView.build(form.root, (dialog, listView) -> {
            listView.setAdapter(adapter -> adapter
                    .addHeader(DefHeader.CD_PROD, Properties.build().setTitleRes(R.string.cmn_rfid_code))
                    .addHeader(DefHeader.DS_REMARK));

            Row row;
            for (String duveticaUid : duveticaUidList) {
                row = listView.newRow();
                row.cell(DefHeader.CD_PROD).setText(duveticaUid);
                row.cell(DefHeader.DS_REMARK).setText(form.root.getString(R.string.msg_validate_failed_convert_duvedica));
                // The UID is also stored as the row tag.
                row.setTag(duveticaUid);
                row.setErrorBackgroundColor();
            }
            listView.notifyDataSetChanged();
        })
                .removeNegativeButton()
                .setTitle("저장 실패 리스트")
                .show();
    }
}

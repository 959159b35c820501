/*
 * Abstract base fragment for inspection screens that share one layout and scan-driven workflow.
 * Views are bound to fields through annotations, and the scanner is set to read continuously and
 * report only new tags. After the views exist, onAfterViews calls a fixed sequence of hooks, most
 * of them empty here, so subclasses can set visibility, titles, buttons and the list adapter.
 * mProductList is the shared product collection that getCollection exposes and that helper dialogs
 * inspect. Subclasses must implement onInitializeListAdapter; the other hooks are optional
 * overrides.
 */
package com.ixmenex.fnf.form;

import android.view.View;

import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioButton;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.UsListView;

import java.util.Collection;

@LayoutById(R.layout.form_default_inspection_layout_mst)
public abstract class Form_Default_Inspection_Layout_Mst<PRODUCT_INFO>
    extends AbstAnnotationSubMenuFragment implements ConfirmCloseable {
    
    @ViewById(R.id.dv_bill) protected UsDateView mDvBill;
    
    @ViewById(R.id.et_serial) protected UsEditText mEtSerial;
    @ViewById(R.id.et_product_barcode) protected UsEditText mEtProductBarcode;
    @ViewById(R.id.et_first) protected UsEditText mEtFirst;
    @ViewById(R.id.et_second) protected UsEditText mEtSecond;
    @ViewById(R.id.et_third) protected UsEditText mEtThird;
    @ViewById(R.id.countView) protected UsCountView mCountView;
    
    @ViewById(R.id.rb_tp_rfid) protected UsRadioButton mRbTpRfid;
    @ViewById(R.id.rb_tp_style) protected UsRadioButton mRbTpStyle;
    @ViewById(R.id.rg_tp_view) protected UsRadioGroup mRgTpView;
    @ViewById(R.id.listView) protected UsListView mListView;
    
    /**
     * Element type comes from PRODUCT_INFO. SearchDialogListener checks its size to decide whether
     * loading a bill needs a confirmation first.
     */
    protected ProductList<PRODUCT_INFO> mProductList = new ProductList<>();
    
    @Override public Collection getCollection() { return mProductList; }
    /**
     * Returns false without using the code; subclasses that handle RFID reads override this.
     */
    @Override public boolean onScannerRfidcode(String rfidcode) { return false; }
    
    /**
     * The superclass runs first, then the scanner is set up with the menu type's option and the
     * project's default filter. Continuous reading with only-new-tag filtering follows, and true
     * is returned in every case.
     */
    @Override public boolean initializeScanner(boolean isMainMenuFragment) {
        super.initializeScanner(isMainMenuFragment);
        
        ScannerHelper.Initialize( this, getManutype().getOption(),
            ProjectManager.onScannerSettingListener().getDefaultFilter() );
        
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }
    
    /**
     * Hook order matters: setViewsVisibility runs before the radio-group check below, so a
     * subclass that hides mRgTpView there ends up with no checked-change listener attached. The
     * adapter is created before setBottomButtons runs.
     */
    @Override protected void onAfterViews(View view) {
        super.onAfterViews(view);
        
        setScannerStatusView(mCountView);
        setTextReadOnly();
        setViewsVisibility();
        setViewsTitle();
        enableButtons();
        enableOtherFeatures();
    
        onInitializeListAdapter();
        setBottomButtons();
        
        // The checked radio id is passed straight to changeAdapter, so each radio button's id
        // chooses the list presentation.
        if (mRgTpView.getVisibility() == View.VISIBLE)
            mRgTpView.setOnCheckedChangeListener((group, checkedId) -> mListView.changeAdapter(checkedId) );
    }
    
    /**
     * Only the first and second fields become read-only; the third, serial and barcode fields stay
     * editable unless a subclass overrides this.
     */
    protected void setTextReadOnly() { mEtFirst.setReadOnly(true); mEtSecond.setReadOnly(true); }
    
    /**
     * The fail sound plays only when error is true, and the message is shown either way. For
     * example, error=false and simpleDialog=true gives a silent dialog with a single button, while
     * error=true and simpleDialog=false gives a sound plus a toast.
     */
    protected final void toastOrDlgShowWithSound( boolean error,
        boolean simpleDialog, String msg) {
        
        if (error) ScannerHelper.playSound(SoundHelper.Type.FAIL);
        if (simpleDialog)
            UsDlgSimple.build(root).setMsg(msg).removeNegativeButton().show();
        else
            UsToast.show(root, msg);
    }
    
    @Override protected void onCustomerDepartChanged() { /* Override */ }
    
    protected void enableButtons() { /* Override */ }
    
    protected void enableOtherFeatures() { /* Override */ }
    
    protected void setBottomButtons() { /* Override */ }
    
    protected void setViewsTitle() { /* Override */ }
    
    protected void setViewsVisibility() { /* Override */ }
    
    /**
     * Called from onAfterViews after the title, button and feature hooks and before
     * setBottomButtons; it must give mListView its adapter.
     */
    protected abstract void onInitializeListAdapter();
}

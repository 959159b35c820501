package com.ixmenex.fnf.form;

import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.views.UsRadioGroup;

/**
 * <h1>태블릿 > 태블릿 / PC 모드 전환 화면</h1>
 */
@LayoutById(R.layout.form_tablet_switch_mode)
public class Form_Tablet_Switch_Mode extends AbstAnnotationSubMenuFragment {
    //***********************************************************************//
    // 멤버변수
    //***********************************************************************//
    /** 태블릿/PC 선택 라디오 버튼 */
    @ViewById(R.id.rg_type)
    private UsRadioGroup mRgType;
    // 바코드 이미지 뷰
    @ViewById(R.id.iv_barcode)
    private ImageView mIvBarcode;


    /**
     * <h3>초기화 작업을 한다.</h3>
     * @param sender 생성된 뷰.
     */
    @Override
    protected void onAfterViews(View sender) {
        super.onAfterViews(sender);

        // rb_tablet shows the tablet image; any other checked id shows the PC image. The image
        // changes only when the checked id changes.
        mRgType.setOnCheckedChangeListener((group, checkedId) ->
            mIvBarcode.setImageDrawable(root.getDrawable(checkedId == R.id.rb_tablet ? R.drawable.mode_tablet : R.drawable.mode_pc)));
    }

    /**
     * <h3>상태를 저장한다.</h3>
     * @param jsonObject 상태를 기록할 Json 객체.
     * @return {@code true}이면 상태를 저장했고 그렇지 않으면 {@code false}이다.
     */
    @Override
    protected boolean saveState(JsonObject jsonObject) {
        // Always false because this screen keeps no state, so nothing is written to jsonObject.
        return false;
    }

    /**
     * <h3>상태를 복원한다.</h3>
     * @param jsonObject 상태를 복원할 Json 객체.
     */
    @Override
    protected void restoreState(JsonObject jsonObject) {

    }

    /**
     * <h3>입점 정보를 변경된 것을 처리한다.</h3>
     */
    @Override
    protected void onCustomerDepartChanged() {

    }
}

package com.ixmenex.common.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonObject;
import com.ixmenex.common.utils.preference.DefPref;

/**
 * 서브메뉴 화면: 화면은 클래스의 @LayoutById 로 만들고 @ViewById 필드를 바인딩한다.
 * 화면을 떠날 때 작업 상태(saveState)를 저장하고, 다음에 열릴 때 되돌린다(restoreState).
 */
public abstract class AbstAnnotationSubMenuFragment extends AbstSubMenuFragment {

    @Override
    public View getContentView(LayoutInflater inflater) {
        return AnnotationFragment.createViewByAnnotation(root, getClass(), this);
    }

    /** 작업 상태를 기록한다. 남길 상태가 있으면 true. */
    protected abstract boolean saveState(JsonObject saveStateObject);

    /** saveState 로 기록한 상태를 되돌린다. */
    protected abstract void restoreState(JsonObject savedState);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DefPref.RestoreSubMenu.existLastState(getManutype())) {
            restoreState(DefPref.RestoreSubMenu.getLastState(getManutype()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        JsonObject state = new JsonObject();
        if (saveState(state)) {
            DefPref.RestoreSubMenu.setCurrentState(getManutype(), state);
        } else {
            DefPref.RestoreSubMenu.removeLastState(getManutype());
        }
    }
}

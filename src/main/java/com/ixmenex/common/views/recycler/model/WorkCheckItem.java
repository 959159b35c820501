package com.ixmenex.common.views.recycler.model;

/**
 * One line of the work check: the work it is about and the result text that the form's
 * onApplyOnlineWorkCheck adds to (one line per changed bill).
 */
public class WorkCheckItem {

    private final String mWorkName;
    private String mDsResult;

    public WorkCheckItem(String workName) {
        mWorkName = workName;
    }

    public String getWorkName() {
        return mWorkName;
    }

    public String getDsResult() {
        return mDsResult;
    }

    public void setDsResult(String dsResult) {
        mDsResult = dsResult;
    }
}

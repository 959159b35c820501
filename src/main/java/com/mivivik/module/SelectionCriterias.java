package com.mivivik.module;

import java.util.ArrayList;
import java.util.List;

/**
 * Select criteria of an inventory: each names a memory bank (0 EPC, 1 TID), a start byte and a
 * mask of a bit length; a tag answers only when its memory holds every mask.
 */
public class SelectionCriterias {

    private final List<Object> criteria = new ArrayList<>();

    public List<Object> getCriteria() {
        return criteria;
    }

    /** Adds a criterion; 0 on success, -3 on a mask shorter than its bit length. */
    public int makeCriteria(int selectAction, String selectMask, int selectStartPosByte, int selectMaskLengthBit, int selectMemType) {
        if (selectMask == null || selectMaskLengthBit <= 0 || selectMaskLengthBit > selectMask.length() * 4) {
            return -3;
        }
        criteria.add(new Criteria(selectAction, selectMask, selectStartPosByte, selectMaskLengthBit, selectMemType));
        return 0;
    }

    public static class Criteria {
        private final int selectAction;
        private final String selectMask;
        private final int selectStartPosByte;
        private final int selectMaskLengthBit;
        private final int selectMemType;

        public Criteria(int selectAction, String selectMask, int selectStartPosByte, int selectMaskLengthBit, int selectMemType) {
            this.selectAction = selectAction;
            this.selectMask = selectMask;
            this.selectStartPosByte = selectStartPosByte;
            this.selectMaskLengthBit = selectMaskLengthBit;
            this.selectMemType = selectMemType;
        }

        public int getSelectAction() { return selectAction; }
        public String getSelectMask() { return selectMask; }
        public int getSelectStartPosByte() { return selectStartPosByte; }
        public int getSelectMaskLengthBit() { return selectMaskLengthBit; }
        public int getSelectMemType() { return selectMemType; }
    }
}

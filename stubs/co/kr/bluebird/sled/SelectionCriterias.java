package co.kr.bluebird.sled;

import java.util.ArrayList;

/**
 * Stand-in for the Bluebird sled SDK (no device here): select criteria for an inventory; a tag is
 * read only if its memory (EPC or TID) holds each mask from the given byte position.
 */
public class SelectionCriterias {

    private final ArrayList<Object> criteria = new ArrayList<>();

    public ArrayList<Object> getCriteria() {
        return criteria;
    }

    /** Adds a criterion; 0 on success, -1 on a mask longer than its bit length allows. */
    public int makeCriteria(int selectAction, String selectMask, int selectStartPosByte, int selectMaskLengthBit, int selectMemType) {
        if (selectMask == null || selectMaskLengthBit > selectMask.length() * 4) return -1;
        criteria.add(new Criteria(selectAction, selectMask, selectStartPosByte, selectMaskLengthBit, selectMemType));
        return 0;
    }

    /** Whether a tag (EPC, TID) meets every criterion. */
    boolean matches(String epc, String tid) {
        for (Object o : criteria) {
            Criteria c = (Criteria) o;
            String memory = c.getSelectMemType() == 0 ? epc : tid;
            String mask = c.getSelectMask().substring(0, c.getSelectMaskLengthBit() / 4);
            int start = c.getSelectStartPosByte() * 2;
            if (memory == null || !memory.startsWith(mask, start)) return false;
        }
        return true;
    }

    public static class Criteria {
        private final int selectAction;
        private final String selectMask;
        private final int selectStartPosByte;
        private final int selectMaskLengthBit;
        private final int selectMemType;

        Criteria(int selectAction, String selectMask, int selectStartPosByte, int selectMaskLengthBit, int selectMemType) {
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

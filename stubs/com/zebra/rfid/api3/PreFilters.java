package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): a select pattern on a tag memory bank.
 * A reader with pre-filters reads only tags whose bank holds the pattern at the bit offset.
 */
public class PreFilters {

    private final java.util.List<PreFilter> filters = new java.util.ArrayList<>();

    public void add(PreFilter filter) throws InvalidUsageException, OperationFailureException {
        if (filter.getStringTagPattern() == null) throw new InvalidUsageException("no tag pattern");
        filters.add(filter);
    }

    public int length() {
        return filters.size();
    }

    public void deleteAll() throws InvalidUsageException, OperationFailureException {
        filters.clear();
    }

    /** Whether a tag passes every pre-filter. */
    boolean pass(String epc) {
        for (PreFilter filter : filters) if (!filter.matches(epc)) return false;
        return true;
    }

    public class PreFilter {
        private String tagPattern;
        private int bitOffset;
        private int tagPatternBitCount;
        private MEMORY_BANK memoryBank;
        private FILTER_ACTION filterAction;
        public final StateAwareAction StateAwareAction = new StateAwareAction();

        public void setTagPattern(String pattern) {
            tagPattern = pattern;
        }

        public String getStringTagPattern() {
            return tagPattern;
        }

        public void setBitOffset(int offset) {
            bitOffset = offset;
        }

        public int getBitOffset() {
            return bitOffset;
        }

        public void setTagPatternBitCount(int count) {
            tagPatternBitCount = count;
        }

        public int getTagPatternBitCount() {
            return tagPatternBitCount;
        }

        public void setMemoryBank(MEMORY_BANK bank) {
            memoryBank = bank;
        }

        public MEMORY_BANK getMemoryBank() {
            return memoryBank;
        }

        public void setFilterAction(FILTER_ACTION action) {
            filterAction = action;
        }

        public FILTER_ACTION getFilterAction() {
            return filterAction;
        }

        /** Whether an EPC (hex; bit offset counts the 32 PC/CRC bits before it) holds the pattern. */
        boolean matches(String epc) {
            if (tagPattern == null) return true;
            int start = (bitOffset - 32) / 4;
            return start >= 0 && epc.startsWith(tagPattern, start);
        }

        public class StateAwareAction {
            private TARGET target;
            private STATE_AWARE_ACTION action;

            public void setTarget(TARGET target) {
                this.target = target;
            }

            public void setStateAwareAction(STATE_AWARE_ACTION action) {
                this.action = action;
            }
        }
    }
}

package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): access operations; a read-access
 * inventory reports each tag with the bank it reads.
 */
public class TagAccess {

    private final RFIDReader reader;

    TagAccess(RFIDReader reader) {
        this.reader = reader;
    }

    public class ReadAccessParams {
        private int count;
        private int offset;
        private MEMORY_BANK memoryBank = MEMORY_BANK.MEMORY_BANK_EPC;

        public void setCount(int count) {
            this.count = count;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            this.memoryBank = memoryBank;
        }

        public MEMORY_BANK getMemoryBank() {
            return memoryBank;
        }
    }

    /** Starts an inventory that reads the given bank of every tag in the field. */
    public void readEvent(ReadAccessParams params, Object accessFilter, Object antennaInfo) throws InvalidUsageException, OperationFailureException {
        reader.startInventory(params.getMemoryBank());
    }

    public void stopAccess() throws InvalidUsageException, OperationFailureException {
        reader.stopInventory();
    }
}

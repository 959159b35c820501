/*
 * One singulation control and one RF config serve every antenna, since all four accessors ignore
 * the antenna index; getters return the stored object itself, and only the RF setter checks
 * anything, rejecting transmit power indexes outside 0 to 300.
 */
package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): antenna configuration of a reader.
 */
public class Antennas {

    private SingulationControl singulationControl = new SingulationControl();
    private AntennaRfConfig antennaRfConfig = new AntennaRfConfig();

    public SingulationControl getSingulationControl(int antenna) throws InvalidUsageException, OperationFailureException {
        return singulationControl;
    }

    public void setSingulationControl(int antenna, SingulationControl control) throws InvalidUsageException, OperationFailureException {
        singulationControl = control;
    }

    public AntennaRfConfig getAntennaRfConfig(int antenna) throws InvalidUsageException, OperationFailureException {
        return antennaRfConfig;
    }

    public void setAntennaRfConfig(int antenna, AntennaRfConfig config) throws InvalidUsageException, OperationFailureException {
        if (config.getTransmitPowerIndex() < 0 || config.getTransmitPowerIndex() > 300)
            throw new InvalidUsageException("transmit power index out of range: " + config.getTransmitPowerIndex());
        antennaRfConfig = config;
    }

    public static class AntennaRfConfig {
        private long transmitPowerIndex = 300;

        public long getTransmitPowerIndex() {
            return transmitPowerIndex;
        }

        public void setTransmitPowerIndex(long index) {
            transmitPowerIndex = index;
        }
    }

    public static class SingulationControl {
        private SESSION session = SESSION.SESSION_S0;
        public final Action Action = new Action();

        public SESSION getSession() {
            return session;
        }

        public void setSession(SESSION session) {
            this.session = session;
        }

        public static class Action {
            private INVENTORY_STATE inventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
            private SL_FLAG slFlag = SL_FLAG.SL_ALL;

            public INVENTORY_STATE getInventoryState() {
                return inventoryState;
            }

            public void setInventoryState(INVENTORY_STATE state) {
                inventoryState = state;
            }

            public SL_FLAG getSLFlag() {
                return slFlag;
            }

            public void setSLFlag(SL_FLAG flag) {
                slFlag = flag;
            }
        }
    }
}

package com.mivivik.module;

/**
 * The reader settings saved while a locating inventory overrides them, to be written back when it
 * stops. enabled says the overrides are in place.
 */
public class LocatingSettings {
    private boolean enabled;
    private int singulation, minSingulation, maxSingulation, dutyCycle, dwell, power, toggle, selectionFlag;

    /** Forgets the saved values. */
    public void reset() {
        enabled = false;
        singulation = minSingulation = maxSingulation = dutyCycle = dwell = power = toggle = selectionFlag = 0;
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getSingulation() { return singulation; }
    public void setSingulation(int singulation) { this.singulation = singulation; }
    public int getMinSingulation() { return minSingulation; }
    public void setMinSingulation(int minSingulation) { this.minSingulation = minSingulation; }
    public int getMaxSingulation() { return maxSingulation; }
    public void setMaxSingulation(int maxSingulation) { this.maxSingulation = maxSingulation; }
    public int getDutyCycle() { return dutyCycle; }
    public void setDutyCycle(int dutyCycle) { this.dutyCycle = dutyCycle; }
    public int getDwell() { return dwell; }
    public void setDwell(int dwell) { this.dwell = dwell; }
    public int getPower() { return power; }
    public void setPower(int power) { this.power = power; }
    public int getToggle() { return toggle; }
    public void setToggle(int toggle) { this.toggle = toggle; }
    public int getSelectionFlag() { return selectionFlag; }
    public void setSelectionFlag(int selectionFlag) { this.selectionFlag = selectionFlag; }
}

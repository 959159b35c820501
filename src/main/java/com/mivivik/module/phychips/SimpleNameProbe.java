/*
 * Holds only a static initializer that reads this class's simple name and discards it.
 */
package com.mivivik.module.phychips;

class SimpleNameProbe {

    static {
        SimpleNameProbe.class.getSimpleName();
    }
}

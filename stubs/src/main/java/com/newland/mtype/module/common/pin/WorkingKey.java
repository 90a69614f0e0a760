/* Stand-in for the terminal maker's SDK type WorkingKey (the N910 SDK can't be had). Names a key slot of the PIN pad. */
package com.newland.mtype.module.common.pin;

public class WorkingKey {
    private final int index;

    public WorkingKey(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

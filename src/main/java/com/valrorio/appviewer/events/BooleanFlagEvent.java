/*
 * Carries a boolean value plus a flag that records which of the two factories built the event.
 */
package com.valrorio.appviewer.events;

public class BooleanFlagEvent extends AppEvent {
    private boolean flag;
    private boolean value;

    private BooleanFlagEvent(boolean value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public static BooleanFlagEvent of(boolean value) {
        return new BooleanFlagEvent(value, false);
    }

    /**
     * The argument becomes the value and the flag is set to true; of stores its argument the same
     * way but leaves the flag false.
     */
    public static BooleanFlagEvent ofFlagged(boolean flag) {
        return new BooleanFlagEvent(flag, true);
    }


    public boolean getValue() {
        return value;
    }

    public boolean getFlag() {
        return flag;
    }
}
